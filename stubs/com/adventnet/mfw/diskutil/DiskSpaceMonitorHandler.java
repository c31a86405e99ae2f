// Stands in for the maker's disk space monitor callback: told each disk check's result, and asked
// before the server shuts down for want of space.
package com.adventnet.mfw.diskutil;

public interface DiskSpaceMonitorHandler {

    void monitoredDiskUsage(DiskSpaceStatus diskSpaceStatus);

    DiskSpaceMonitorConstants.DISKSPACE_STATUS preInvokeServerShutDown();
}
