/*
 * Holds the string keys, date patterns, numeric codes and boolean flags used for announcement
 * handling, all as public static constants. The class has no instance state, and getInstance only
 * hands out one lazily created object.
 */
package com.adventnet.sym.server.tools;

public class AnnouncementVariable 
{
	private static AnnouncementVariable instance	= null;
	public 	static final 	String 	ANNOUNCEMENT	= "ANNOUNCEMENT";
	public 	static final 	String 	BRANCH			= "Branch";
	public 	static final 	String 	COLLECTION_ID	= "collectionID";
	public 	static final 	String 	COLLECTION_TYPE = "collectionType";
	public 	static final 	String 	COLLECTION_IDS  = "collectionIDs";
	public 	static final 	String 	CUSTOM_GROUP	= "CustomGroup";
	public 	static final 	String 	CREATED_ON		= "createdOn";
	public 	static final 	String 	CG_ID			= "cgId";
	/**
	 * Day-month-four-digit-year pattern followed by 24-hour hours and minutes, separated by a
	 * comma and a space.
	 */
	public 	static final 	String 	DATE_TYPE		= "dd-MM-yyyy, HH:mm";   //NO I18N
	
	/**
	 * Abbreviated month name, day without padding, year, then 12-hour time with an AM/PM marker.
	 */
	public 	static final 	String 	UI_DATE_FORMAT  = "MMM d, yyyy hh:mm aaa"; // NO I18N
	public 	static final 	String 	DOMAIN			= "Domain";
	public 	static final 	String 	DELETE_BEFORE	= "deleteBefore";
	public 	static final 	String 	DEFAULT_DAY		= "defaultDay";
	public 	static final 	String 	DELETE_PARENT	= "deleteParent";
	public 	static final 	String 	END				= "end";
	public 	static final 	String 	EXPIRY_TIME		= "expiryTime";
	public 	static final 	String 	END_DATE		= "endDate";
	/**
	 * Boolean result flag, the counterpart of SUCCESS below.
	 */
	public 	static final 	boolean FAILURE			= false;
	public 	static final 	String 	FREQUENCY		= "frequency";
	public 	static final 	String 	FREQ_VALUE		= "freqValue";
	/**
	 * The FORM_ keys are upper-case names, unlike the camel-case request keys such as START_TIME
	 * and END_TIME further down.
	 */
	public 	static final 	String 	FORM_END_TIME	= "END_TIME";
	
	public 	static final 	String 	FORM_TITLE      = "TITLE";
	
	public 	static final 	String 	FORM_MESSAGE    = "MESSAGE";
	
	public 	static final 	String 	FORM_RPT_TYPE   = "REPEAT_FREQUENCY";
	
	public 	static final 	String 	FORM_RPT_DURATION   = "REPEAT_DURATION";
	
	public 	static final 	String 	KEY 			= "key";
	public 	static final 	String 	MESSAGE			= "message";
	public 	static final 	String 	SAVE_AS_NEW		= "saveAsNew";
	public 	static final 	String 	START			= "start";
	public 	static final 	String 	FORM_START_TIME	= "START_TIME";
	public 	static final 	String 	SESSION			= "session";
	public  static final    String  DETAILED_TARGETS= "detailed_targets";
	public 	static final 	String 	SUMMARY			= "summary";
	public 	static final 	String 	SERVER_TIME		= "serverTime";
	public 	static final 	String 	USER			= "User";
	public 	static final 	String 	COMPUTER		= "Computer";
	public 	static final 	String 	VALUE			= "value";
	public 	static final 	String 	ANNOUNCEMENT_ID	= "announcementID";
	public 	static final 	String 	SHOWFORM		= "showAnnounForm";
	public 	static final 	String 	ISMODIFY		= "isModify";
	public 	static final 	String 	SERVER_ENV		= "serverEnv";
	public 	static final 	String 	SELECTEDTYPE	= "selectType";
	public 	static final 	String 	SEARCHTEXT		= "searchText";
	public 	static final 	String 	SCHEDULE		= "schedule";
	public 	static final 	String 	SCOPE_CG		= "scopeCg";
	/**
	 * True, the counterpart of FAILURE above.
	 */
	public 	static final 	boolean SUCCESS			= true;
	public 	static final 	String 	CHOOSE_TARGET	= "chooseTarget";
	public 	static final 	String 	TITLE			= "title";
	public 	static final 	String 	TARGETS			= "targets";
	public 	static final 	String 	TARGET_TYPE		= "targetType";
	public 	static final 	String 	TARGET_COUNT	= "targetCount";
	public 	static final 	String 	TARGET_DETAILS	= "targetDetails";
	public 	static final 	String 	START_TIME		= "startTime";
	public 	static final 	String 	END_TIME		= "endTime";
	public 	static final 	String 	CREATED_BY		= "createdBy";
	/**
	 * The value is used exactly as spelled, so any lookup must use this constant rather than a
	 * retyped string.
	 */
	public 	static final 	String 	ASSIGNED_TO		= "assigneedTo";
	public 	static final 	String 	SHOW_DETAILS	= "showDetails";
	public 	static final 	String 	NO_OF_DAYS_TO_MAINTAIN_ANNOUNCEMENT = "NO_OF_DAYS_TO_MAINTAIN_ANNOUNCEMENT";
	public 	static final 	String 	START_DATE		= "startDate";
	public 	static final 	String 	STATUS			= "status";
	public 	static final 	String 	STATUSSTRING	= "statusString";
	/**
	 * Fully qualified class name kept as a string, so it must be changed together with that
	 * class's package or name.
	 */
	public 	static final 	String 	CLASS_FOR_EXPIRY= "com.adventnet.sym.webclient.tools.AnnouncementExpiryTask";
	/**
	 * Batch size of 500 announcements.
	 */
	public 	static final 	int 	ANNOUNCEMENT_COUNT_AT_ATIME=500;
	/**
	 * Codes 1 to 3 select among the title, the unique id and the data object.
	 */
	public 	static final 	int 	ANNOUNCEMENT_TITLE			=1;
	public 	static final 	int 	ANNOUNCEMENT_UNIQUE_ID		=2;
	public 	static final 	int 	ANNOUNCEMENT_DATAOBJECT		=3;
	/**
	 * Status codes: EXPIRED is 0, STARTED 1, STOPPED 2 and YETTOSTART 3.
	 */
	public 	static final 	int 	STARTED						=1;
	public 	static final 	int 	STOPPED						=2;
	public 	static final 	int 	EXPIRED						=0;
	public 	static final 	int 	YETTOSTART					=3;
	/**
	 * Action codes 1 to 4 reuse the same numbers as the status codes above, e.g. ALIVE and STARTED
	 * are both 1, so a bare number cannot tell which set it came from.
	 */
	public 	static final 	int 	ALIVE						=1;
	public 	static final 	int 	SUSPEND						=2;
	public 	static final 	int 	RESUME						=3;
	public 	static final 	int 	DELETE						=4;
	/**
	 * Keys from here to MAXIMUM_COUNT label tracking counts and details for scheduling, frequency,
	 * targets and totals.
	 */
	public 	static final 	String 	TOTAL_ANNOUNCEMENT_COUNT 	="Total_Announcement_Count";
	public 	static final 	String 	SCHEDULE_DETAILS_TRACKING	="Announcement_Schedule_Details";
	public 	static final 	String 	FREQUENCY_PARAMS  			="Announcement_Freq_params";
	public 	static final 	String 	CONFIGURED_ENDTIME_COUNT 	="Configured_Endtime_Count";
	public 	static final 	String 	CONFIGURED_MULTIPLE_COUNT 	="Configured_Multiple_Count";
	public 	static final 	String 	MAXIMUM_TIME_GAP 			="Maximum_Time_Gap";
	public 	static final 	String 	MINIMUM_TIME_GAP 			="Minimum_Time_Gap";
	public 	static final 	String 	REPEAT_TYPE 				="Repeat_Type";
	public 	static final 	String 	RO_DETAILS_TRACKING			="Announcement_RO_Details";
	public	static final 	String	DOMAIN_DETAILS_TRACKING  	="Announcement_Domain_Details";
	public	static final 	String 	CG_DETAILS_TRACKING 		="Announcement_CG_Details";
	public	static final	String	USER_DETAILS_TRACKING		="Announcement_User_Details";
	public	static final	String	COMPUTER_DETAILS_TRACKING	="Announcement_Computer_Details";
	public 	static final 	String 	TOTAL_COUNT 				="Total";
	public 	static final 	String 	TOTAL_COUNT_FOR_MULTIPLE 	="Multiple_Count";
	public 	static final 	String 	MAXIMUM_COUNT 				="Maximum";
	public static final 	String 	CONFIG_NAME 				= "configName";
	public static final 	String 	REPEAT_FREQ 				= "repeatFrequency";
	public static final 	String 	REPEAT_DURATION 			= "repeatDuration";
	public static final 	String 	DEPLOY_ACTION 				= "deployAction";
	public static final 	String 	TOOLS_DETAILS 				= "toolDetails";
	public static final 	String 	CONFIG_DETAILS 				= "configDetails";
	public static final 	String 	TARGET_VALUE 				= "targetValue";
	public static final 	String 	ENV_TYPE 					= "envType";
	public static final 	String 	LABEL 						= "label";
	public static final 	String 	CONFIG_TYPE 				= "configType";
	/**
	 * The value is "orgin" as written, and it must match wherever this key is read.
	 */
	public static final 	String 	ORIGIN 						= "orgin";
	public static final 	String 	RESPONSE_MESSAGE 			= "responseMessage";
	public static final 	String 	ADDED_USER 					= "addedUser";
	public static final 	String 	COLLECTION_NAME 			= "collectionName";
	/**
	 * Private so that instances come only from getInstance.
	 */
	private AnnouncementVariable()
	{}
	/**
	 * Synchronized so that concurrent first calls create only one instance; later calls return
	 * that same object.
	 */
	public synchronized static AnnouncementVariable getInstance()
	{
		if(instance==null)
		{
			instance=new AnnouncementVariable();
		}
		return instance;
	}
}
