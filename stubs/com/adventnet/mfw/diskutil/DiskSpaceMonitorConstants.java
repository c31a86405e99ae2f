// Stands in for the maker's disk space monitor constants: the states a disk check reports.
package com.adventnet.mfw.diskutil;

public class DiskSpaceMonitorConstants {

    public enum DISKSPACE_STATUS {
        THRESHOLD_NOT_REACHED,
        CRITICAL_LIMIT_REACHED
    }
}
