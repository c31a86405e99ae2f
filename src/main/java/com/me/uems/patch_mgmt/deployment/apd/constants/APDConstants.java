/*
 * Holds shared string keys and integer identifiers for the APD feature. Most string constants
 * repeat their own names. The numbers are push-notification types and ids grouped into ranges for
 * APD and APD-task views and reports. Nothing here has behavior: callers compare or pass these
 * values, so changing one changes what every user of it matches.
 */
package com.me.uems.patch_mgmt.deployment.apd.constants;

public class APDConstants
{
	public static final String GENERATE_APD_XML= "GENERATE_APD_XML";
	/**
	 * Unlike the string constants around it, this value is a string of digits rather than its own
	 * name, so code using it compares strings, not ints.
	 */
	public static final String APD_COLLN_VER_CHANGES= "101"; 
	public static final String ENABLE_BIOS_FOR_APD = "ENABLE_BIOS_FOR_APD";
	public static final String APD_CREATION_PAGE="Apd_Creation_Page";
	public static final String VUL_DB_NOT_UPTODATE_APD="VUL_DB_NOT_UPTODATE_APD";
	public static final String AV_DEF_APD_MSG="AV_DEF_APD_MSG";

	
	public static final String APD_NOT_CONFIGURED="APD_NOT_CONFIGURED";
	public static final String APD_NOT_CONFIGURED_WRITE="APD_NOT_CONFIGURED_WRITE";
	
	public static final int APD_FAILURE_PUSH_NOTIFICATION = 8 ;
	public static final int APD_STATUS_PUSH_NOTIFICATION = 9 ;
	public static final int APD_EXPIRY_PUSH_NOTIFICATION = 10 ;
	
	public static final int SOM_APD_REPLICATION_SUMMARY = 402;
	public static final int APD_DOWNLOADED_PATCH  = 30021;


	/**
	 * The APD view ids run without gaps from 35100 to 35106.
	 */
	public static final int APD_DETAILS = 35100;
	public static final int APD_SCAN_DETAILS = 35101;
	public static final int APD_SYSTEM_DETAILS = 35102;
	public static final int APD_PATCH_DETAILS = 35103;
	public static final int APD_LIST_VIEW = 35104;
	public static final int APD_MISSING_PATCH_DETAILS = 35105;
	public static final int APD_DETAILED_VIEW = 35106;
	
	
	/**
	 * Task ids run 91000 to 91006, then 91009, 91008, 91010 and 91012; a new id should be checked
	 * against this whole list to avoid a clash.
	 */
	public static final int APDTASK_DETAILS = 91000;
	public static final int APDTASK_LIST_VIEW = 91001;
	public static final int APDTASK_SCAN_DETAILS = 91002;
	public static final int APDTASK_DOWNLOADED_PATCH = 91003;
	public static final int APDTASK_SYSTEM_DETAILS = 91004;
	public static final int APDTASK_PATCH_DETAILS = 91005;
	public static final int APDTASK_DETAILED_VIEW = 91006;
	public static final int APDTASK_DEPPACK_DLOAD_FAILED = 91009;
	public static final int APDTASK_DEPFILE_DLOAD_FAILED = 91008;
	public static final int APDTASK_DD_DOWNLOADED_PATCH = 91010;	
	public static final int APDTASK_DD_DEPFILE_DLOAD_FAILED = 91012;
	
	public static final int APD_FAILED_SYSTEMS = 17091;
	public static final int APD_MISSING_SYSTEMS = 17092;
	
	

}
