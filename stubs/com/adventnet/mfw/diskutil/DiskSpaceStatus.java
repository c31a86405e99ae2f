// Stands in for the maker's disk space monitor report: the state of the last disk check.
package com.adventnet.mfw.diskutil;

public class DiskSpaceStatus {

    private final DiskSpaceMonitorConstants.DISKSPACE_STATUS status;

    public DiskSpaceStatus(DiskSpaceMonitorConstants.DISKSPACE_STATUS status) {
        this.status = status;
    }

    public DiskSpaceMonitorConstants.DISKSPACE_STATUS getDiskSpaceStatusConstant() {
        return status;
    }
}
