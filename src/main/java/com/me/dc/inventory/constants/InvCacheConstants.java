package com.me.dc.inventory.constants;

/**
 * The value, not the field name, is the cache key, so the values must stay distinct.
 */
public interface InvCacheConstants {
    /* cache key for default os list */
    public static final String INV_DEFAULT_OS_LIST = "INV_DEFAULT_OS_LIST";
    /* cache key for os abbreviation */
    public static final String INV_OS_ABBR_LIST  = "INV_OS_ABBR_LIST";
    public static final String INV_SCAN_TASK_LIST = "InvScanTaskList";
}
