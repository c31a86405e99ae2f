/*
 * Assigns int ids to inventory background operations such as summary generation, detail
 * collection, XML generation and scheduled file scans. Each value is distinct, but they are not
 * kept in numeric order.
 */
package com.me.dc.inventory.constants;

public interface InvOperationConstant {
    public static final int INV_SUMMARY_GENERATION = 98;
    public static final int COLLECT_COMMERCIAL_SW_DETAILS = 190;
    public static final int COLLECT_PSW_BLOCKEXE_DETAILS = 191;
    public static final int PROHIBITED_SW_COUNT_SUMMARY = 1907;
    public static final int INV_CSW_SYNC = 1908;
    public static final int PRE_APP_DEFN_DETAILS_TASK = 2480;
    public static final int COLLECT_SOFT_GROUP_DETAILS = 192;
    public static final int INV_SW_XML_GENERATION = 6101;
    public static final int INV_SW_FILTER_XML_GENERATION = 6102;
    public static final int INV_COMPLETE_SUMMARY_WITH_COUNT = 6131;
    public static final int INV_COMPLETE_SUMMARY = 6132;
    public static final int INV_TECHNICIAN_SUMMARY = 6133;
	public static final int INV_PSW_EXCLUSION_UPDATE = 6138;
	public static final int EVENT_BASED_INITIAL_SETTING = 6139;
	public static final int WMI_CLASS_GENERATION_AND_DATA_CLEANUP = 7101;
	public static final int INV_FILE_SCAN_SCHEDULE_TASK = 9000;

	/**
	 * The optimized variants have their own ids, 6141 and 6142, rather than reusing 6131 and 6133
	 * from the summaries they mirror by name.
	 */
	public static final int INV_COMPLETE_SUMMARY_WITH_COUNT_OPTIMIZED = 6141;
    public static final int INV_TECHNICIAN_SUMMARY_OPTIMIZED = 6142;

}
