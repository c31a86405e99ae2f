/*
 * Holds the vocabulary and state of a scheduled task. It defines schedule-type codes, task action
 * codes, and bit-flag values for weekdays and months with parallel display and i18n-key arrays. It
 * also defines the string keys for each setting, and instance fields carrying one task's settings
 * with their defaults. The class declares no methods.
 */
package com.me.dc.tools.systemtools.api.v1.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.logging.Logger;

public class SystemToolsSchedular {

	private static Logger logger = Logger.getLogger("SystemToolsSchedular");

	/**
	 * Schedule types are consecutive values 0 to 7, not powers of two, so unlike the day and month
	 * flags they can't be combined with OR: DAILY | WEEKLY gives 3, which is MONTHLYDATE.
	 */
	public static final int ONCE = 0;
	public static final int DAILY = 1;
	public static final int WEEKLY = 2;
	public static final int MONTHLYDATE = 3;
	public static final int MONTHLYDAYOFWEEK = 4;
	public static final int ONIDLE = 5;
	public static final int ATSYSTEMSTART = 6;
	public static final int ATLOGON = 7;

	/**
	 * MODIFYTASK is 2 and DELETETASK is 3, although DELETETASK is declared first.
	 */
	public static final int CREATETASK = 1;
	public static final int DELETETASK = 3;
	public static final int MODIFYTASK = 2;

	/**
	 * Each weekday is its own bit, so a set of days is their OR: MON | WED | FRI = 2 + 8 + 32 =
	 * 42, and all seven days give 127.
	 */
	public static final int SUN = 1;
	public static final int MON = 2;
	public static final int TUE = 4;
	public static final int WED = 8;
	public static final int THU = 16;
	public static final int FRI = 32;
	public static final int SAT = 64;

	/**
	 * DAYS, DISPLAYDAYS and DISPLAYDAYS_I18N are parallel arrays with Sunday at index 0 in each,
	 * so DAYS[i] is the flag labelled by DISPLAYDAYS[i]; reordering one means reordering all
	 * three.
	 */
	public static final int[] DAYS = {1, 2, 4, 8, 16, 32, 64};

	public static final String[] DISPLAYDAYS = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};
	public static final String[] DISPLAYDAYS_I18N = {"dc.common.SUNDAY", "dc.common.MONDAY", "dc.common.TUESDAY",
			"dc.common.WEDNESDAY", "dc.common.THURSDAY", "dc.common.FRIDAY", "dc.common.SATURDAY"};

	/**
	 * Months are bits too, JAN at bit 0 through DEC at bit 11; JAN | JUL = 65 and all twelve
	 * months give 4095.
	 */
	public static final int JAN = 1;
	public static final int FEB = 2;
	public static final int MAR = 4;
	public static final int APR = 8;
	public static final int MAY = 16;
	public static final int JUN = 32;
	public static final int JUL = 64;
	public static final int AUG = 128;
	public static final int SEP = 256;
	public static final int OCT = 512;
	public static final int NOV = 1024;
	public static final int DEC = 2048;

	/**
	 * MONTHS, DISPLAYMONTHS and DISPLAYMONTHS_I18N line up by index in the same way as the day
	 * arrays, January first.
	 */
	public static final int[] MONTHS = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048};

	public static final String[] DISPLAYMONTHS = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT",
			"NOV", "DEC"};
	public static final String[] DISPLAYMONTHS_I18N = {"dc.common.JANUARY", "desktopcentral.common.February",
			"dc.common.MARCH", "dc.common.month.APRIL", "dc.common.MAY", "dc.common.JUNE", "dc.common.JULY",
			"dc.common.month.AUGUST", "dc.common.SEPTEMBER", "dc.common.OCTOBER", "dc.common.NOVEMBER",
			"dc.common.DECEMBER"};
	/**
	 * Each of these key values equals the name of the instance field below that holds the setting,
	 * apart from isPasswordAvail, which has no field.
	 */
	public static final String TOOL_DETAILS = "toolsDetails";
	public static final String NAME_OF_TASK = "taskName";
	public static final String APPLN_NAME = "applicationName";
	public static final String APPLN_ARGS = "applicationArgs";
	public static final String ACTION = "action";
	public static final String OVERWRITE = "overwrite";
	public static final String USER_NAME = "userName";
	public static final String PASSWD = "password";
	public static final String RETAIN_OLD_PASSWORD = "retainOldPassword";
	public static final String IS_PASSWORD_AVAIL = "isPasswordAvail";
	public static final String START_TIME = "startTime";
	public static final String TIME_PERIOD = "timePeriod";
	public static final String DAILY_TYPE = "dailyType";
	public static final String DAILY_DAY = "dailyDay";
	public static final String DAILY_START_TIME = "dailyStartTime";
	public static final String WEEK_INTERVAL = "weekInterval";
	public static final String DAYS_OF_THE_WEEK = "daysOfTheWeek";
	public static final String WEEK_START_TIME = "weekStartTime";
	public static final String MONTHLY_TYPE = "monthlyType";
	public static final String MONTHLY_DAY = "monthlyDay";
	public static final String MONTHLY_WEEKS = "monthlyWeeks";
	public static final String MONTHLY_DAYS_OF_THE_WEEK = "monthlyDaysOfTheWeek";
	public static final String MONTHLY_MONTHS = "monthlyMonths";
	public static final String MONTHLY_START_TIME = "monthlyStartTime";
	public static final String TASK_STATUS = "taskStatus";
	public static final String TASK_ONLY_LOGGEDON = "taskOnlyLoggedOn";
	public static final String ONCOMPLETE_DELETE = "onCompleteDelete";
	public static final String ONCOMPLETE_STOP = "onCompleteStop";
	public static final String ONCOMPLETE_STOP_HOURS = "onCompleteStopHrs";
	public static final String ONCOMPLETE_STOP_MINS = "onCompleteStopMins";
	public static final String IDLE_START = "idleStart";
	public static final String IDLE_STOP = "idleStop";
	public static final String IDLE_MINS = "idleMins";
	public static final String DEADLINE_MINS = "deadlineMins";
	public static final String BATTERY_DONT_START = "batteryDontStart";
	public static final String BATTERY_STOP = "batteryStop";
	public static final String WAKE_COMPUTER = "wakeComputer";
	public static final String STORE_USER_PASSWORD = "storeUserPassword";
	public static final String RUN_WITH_PRIVILEGES = "runWithPrivileges";
	public static final String END_AT_DURATION = "endAtDuration";
	public static final String TASK_HIDDEN = "hideTask";
	public static final String DELETE_TASK_AFTER = "deleteTaskAfter";
	public static final String RANDOM_DELAY = "randomDelay";
	public static final String REPEAT_DURATION = "repeatDuration";
	public static final String REPEAT_INTERVAL = "repeatInterval";
	public static final String EXPIRY_DATE = "expiryDate";
	public static final String SYNCHRONIZE_FOR_EXPIRE = "synchronizeForExpire";
	public static final String RESTART_IF_IDLE_RESUMES = "restartIfIdleResumes";
	public static final String SYNCHRONIZE_FOR_SCHEDULE = "synchronizeForSchedule";

	private LinkedHashMap toolsDetails;
	/**
	 * applicationName, action and overwrite are final, so every instance carries wscript.exe,
	 * action 1 (CREATETASK) and overwrite false.
	 */
	private final String applicationName = "wscript.exe";
	private final Integer action = Integer.valueOf(1);
	private String taskName;
	private final boolean overwrite = false;
	private String userName;
	private String password;
	public Boolean retainOldPassword = Boolean.valueOf(false);
	private String startTime;
	/**
	 * timePeriod starts at 1, the DAILY schedule type; dailyType and dailyDay also start at 1.
	 */
	private Integer timePeriod = Integer.valueOf(1);
	private Integer dailyType = Integer.valueOf(1);
	private Integer dailyDay = Integer.valueOf(1);
	private String dailyStartTime;
	private Integer weekInterval;
	private ArrayList daysOfTheWeek;
	private String weekStartTime;
	private Integer monthlyType;
	private Integer monthlyDay;
	private Integer monthlyWeeks;
	private Integer monthlyDaysOfTheWeek;
	private ArrayList monthlyMonths;
	private String monthlyStartTime;
	private boolean taskStatus = true;
	private boolean taskOnlyLoggedOn = true;
	private boolean onCompleteDelete = false;
	private boolean onCompleteStop = false;
	private Integer onCompleteStopHrs;
	private Integer onCompleteStopMins;
	private boolean idleStart = false;
	private boolean idleStop = false;
	/**
	 * idleMins and deadlineMins both start at 1 rather than null, unlike onCompleteStopHrs and
	 * onCompleteStopMins above.
	 */
	private Integer idleMins = Integer.valueOf(1);
	private Integer deadlineMins = Integer.valueOf(1);
	private boolean batteryDontStart = false;
	private boolean batteryStop = false;
	private boolean wakeComputer = false;
	private boolean storeUserPassword = false;
	private boolean runWithPrivileges = false;
	private boolean endAtDuration = false;
	private boolean hideTask = false;
	/**
	 * The four Long settings from here to repeatInterval start at -1, not null.
	 */
	private Long deleteTaskAfter = Long.valueOf(-1L);
	private Long randomDelay = Long.valueOf(-1L);
	private Long repeatDuration = Long.valueOf(-1L);
	private Long repeatInterval = Long.valueOf(-1L);
	private String expiryDate;
	private boolean synchronizeForExpire = false;
	private boolean restartIfIdleResumes = false;
	private boolean synchronizeForSchedule = false;
	/**
	 * oldDetailId and detailId are public, have no matching key constant, and start at -1 like the
	 * Long settings above.
	 */
	public Long oldDetailId = Long.valueOf(-1L);
	public Long detailId = Long.valueOf(-1L);

}
