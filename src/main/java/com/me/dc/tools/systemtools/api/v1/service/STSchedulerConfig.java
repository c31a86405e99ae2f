/*
 * Turns a scheduled-task form into database rows and turns stored rows back into a form map.
 * setConfigProps runs first: it copies typed values from the input map into this object's fields,
 * filling in defaults. getDataObject then reads those fields from each entry of a SystemTools
 * array. It writes one SchedulerConfig row plus child rows for trigger, application, schedule
 * pattern and advanced properties, all keyed by the parent's SCHEDULER_CONFIG_ID.
 * populateConfigDetails does the reverse, mapping stored codes and bitmasks back to the strings
 * and arrays the form uses.
 */
package com.me.dc.tools.systemtools.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.security.Encoder;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.adventnet.sym.start.util.DateTime;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.tools.systemtools.core.SystemTools;
import com.me.devicemanagement.framework.server.authentication.AuthUtilAccessAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class STSchedulerConfig implements SystemTools {
	/**
	 * Shared by all instances; used for the missing-input error, row-building failures and i18n
	 * lookup warnings.
	 */
	private static Logger logger = Logger.getLogger("STSchedulerConfig");

	/**
	 * Time-period codes stored in TIME_PERIOD; getValueForTimePeriod and getStrValueForTimePeriod
	 * translate between these codes and the form strings. MONTHLYDAYOFWEEK (4) never comes from
	 * the form directly and is derived in getDataObject from a monthly period with monthlyType 2.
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
	 * Action codes; getStrValueForAction maps 1, 2 and 3 back to "create", "modify" and "delete",
	 * and only codes 1 and 2 get child rows in getDataObject.
	 */
	public static final int CREATETASK = 1;
	public static final int DELETETASK = 3;
	public static final int MODIFYTASK = 2;

	/**
	 * One bit per weekday, starting at Sunday, so a set of days is stored as their OR; for example
	 * MON|WED|FRI is 0x02|0x08|0x20 = 0x2A = 42.
	 */
	public static final int SUN=0x01;
	public static final int MON=0x02;
	public static final int TUE=0x04;
	public static final int WED=0x08;
	public static final int THU=0x10;
	public static final int FRI=0x20;
	public static final int SAT=0x40;

	/**
	 * DAYS, DISPLAYDAYS and DISPLAYDAYS_I18N are parallel arrays, and populateConfigDetails relies
	 * on index i meaning the same weekday in all three.
	 */
	public static final int[] DAYS={SUN,MON,TUE,WED,THU,FRI,SAT};

	public static final String[] DISPLAYDAYS={"SUN","MON","TUE","WED","THU","FRI","SAT"};
	public static final String[] DISPLAYDAYS_I18N={"dc.common.SUNDAY","dc.common.MONDAY","dc.common.TUESDAY","dc.common.WEDNESDAY","dc.common.THURSDAY","dc.common.FRIDAY","dc.common.SATURDAY"};

	/**
	 * One bit per month, January in the lowest bit, so twelve months fit in the low 12 bits; all
	 * months set gives 0xFFF = 4095.
	 */
	public static final int JAN=0x01;
	public static final int FEB=0x02;
	public static final int MAR=0x04;
	public static final int APR=0x08;
	public static final int MAY=0x10;
	public static final int JUN=0x20;
	public static final int JUL=0x40;
	public static final int AUG=0x80;
	public static final int SEP=0x100;
	public static final int OCT=0x200;
	public static final int NOV=0x400;
	public static final int DEC=0x800;

	/**
	 * MONTHS, DISPLAYMONTHS and DISPLAYMONTHS_I18N are parallel arrays indexed by month position 0
	 * to 11; getMonths hard-codes the same bit values for the same names.
	 */
	public static final int[] MONTHS = {JAN, FEB, MAR, APR, MAY, JUN, JUL, AUG, SEP, OCT, NOV, DEC};

	public static final String[] DISPLAYMONTHS = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};
	public static final String[] DISPLAYMONTHS_I18N = {"dc.common.JANUARY", "desktopcentral.common.February", "dc.common.MARCH", "dc.common.month.APRIL", "dc.common.MAY", "dc.common.JUNE", "dc.common.JULY", "dc.common.month.AUGUST", "dc.common.SEPTEMBER", "dc.common.OCTOBER", "dc.common.NOVEMBER", "dc.common.DECEMBER"};


	/**
	 * Keys of the form map; setConfigProps reads them and populateConfigDetails writes them, so
	 * renaming one changes the map contract in both directions.
	 */
	public static final String NAME_OF_TASK="taskName";
	public static final String APPLN_NAME="applicationName";
	public static final String APPLN_ARGS="applicationArgs";
	public static final String ACTION="action";
	public static final String OVERWRITE="overwrite";
	public static final String USER_NAME="userName";
	public static final String PASSWD="password";
	public static final String RETAIN_OLD_PASSWORD="retainOldPassword";
	public static final String IS_PASSWORD_AVAIL="isPasswordAvail";
	public static final String START_TIME="startTime";

	public static final String TIME_PERIOD="timePeriod";

	public static final String DAILY_TYPE="dailyType";
	public static final String DAILY_DAY="dailyDay";
	public static final String DAILY_START_TIME="dailyStartTime";

	public static final String WEEK_INTERVAL="weekInterval";
	public static final String DAYS_OF_THE_WEEK="daysOfTheWeek";
	public static final String DAYS_OF_THE_WEEK_STRING="daysOfTheWeekString";
	public static final String WEEK_START_TIME="weekStartTime";

	public static final String MONTHLY_TYPE="monthlyType";
	public static final String MONTHLY_DAY="monthlyDay";
	public static final String MONTHLY_WEEKS="monthlyWeeks";
	public static final String MONTHLY_WEEKS_STRING="monthlyWeeksString";
	public static final String MONTHLY_DAYS_OF_THE_WEEK="monthlyDaysOfTheWeek";
	public static final String MONTHLY_DAYS_OF_THE_WEEK_STRING="monthlyDaysOfTheWeekString";
	public static final String MONTHLY_MONTHS="monthlyMonths";
	public static final String MONTHLY_MONTHS_STRING="monthlyMonthsString";
	public static final String MONTHLY_START_TIME="monthlyStartTime";

	public static final String TASK_STATUS="taskStatus";
	public static final String TASK_ONLY_LOGGEDON="taskOnlyLoggedOn";
	public static final String ONCOMPLETE_DELETE="onCompleteDelete";
	public static final String ONCOMPLETE_STOP="onCompleteStop";
	public static final String ONCOMPLETE_STOP_HOURS="onCompleteStopHrs";
	public static final String ONCOMPLETE_STOP_MINS="onCompleteStopMins";

	public static final String IDLE_START="idleStart";
	public static final String IDLE_STOP="idleStop";
	public static final String IDLE_MINS="idleMins";
	public static final String DEADLINE_MINS= "deadlineMins";

	public static final String BATTERY_DONT_START="batteryDontStart";
	public static final String BATTERY_STOP="batteryStop";
	public static final String WAKE_COMPUTER="wakeComputer";
	public static final String STORE_USER_PASSWORD="storeUserPassword";
	public static final String RUN_WITH_PRIVILEGES="runWithPrivileges";

	public static final String END_AT_DURATION="endAtDuration";
	public static final String TASK_HIDDEN="hideTask";
	public static final String DELETE_TASK_AFTER="deleteTaskAfter";
	public static final String RANDOM_DELAY="randomDelay";
	public static final String REPEAT_DURATION="repeatDuration";
	public static final String REPEAT_INTERVAL="repeatInterval";
	public static final String EXPIRY_DATE="expiryDate";
	public static final String SYNCHRONIZE_FOR_EXPIRE="synchronizeForExpire"; 
	public static final String RESTART_IF_IDLE_RESUMES="restartIfIdleResumes";
	public static final String SYNCHRONIZE_FOR_SCHEDULE="synchronizeForSchedule";
	public static final String REBOOT_VALUE= "rebootValue";

	/**
	 * Written as APPLN_NAME for every SchedulerApplnConfig row, with empty arguments; the
	 * APPLN_NAME and APPLN_ARGS keys of the input map are never read.
	 */
	private final String applicationName ="wscript.exe";
	/**
	 * Read from the Properties argument, not the form map; it defaults to 0 when absent.
	 */
	private Integer rebootValue;
	/**
	 * Fixed at 1, so getDataObject always writes SCHEDULER_ACTION 1 and takes the create/modify
	 * branches; the value of the ACTION key in the input is only checked for presence.
	 */
	private final Integer action=1;
	private String taskName;
	/**
	 * Fixed at false, so the OVERWRITE column is always written as 0.
	 */
	private final boolean overwrite=false;
	private String userName;
	private String password;
	/**
	 * When true and an earlier configuration id is known, getDataObject reuses the stored password
	 * instead of encoding the one in the form.
	 */
	public Boolean retainOldPassword = false;
	private String startTime;
	/**
	 * Codes from the ONCE..ATLOGON constants; 1 (daily) is the default when the form omits or
	 * sends an unknown period.
	 */
	private Integer timePeriod=1;
	private Integer dailyType=1;
	private Integer dailyDay=1;
	private String dailyStartTime;
	private Integer weekInterval;
	/**
	 * Raw list of weekday names such as "MON"; getDataObject folds it into a bitmask for weekly
	 * schedules.
	 */
	private ArrayList daysOfTheWeek;
	private String weekStartTime;
	private Integer monthlyType;
	private Integer monthlyDay;
	private Integer monthlyWeeks;
	private Integer monthlyDaysOfTheWeek;
	/**
	 * Raw list of month names such as "JAN", folded into a bitmask by getMonths for both monthly
	 * variants.
	 */
	private ArrayList monthlyMonths;
	private String monthlyStartTime;
	/**
	 * true means enabled; it is stored inverted as TASK_DISABLED.
	 */
	private boolean taskStatus=true;
	private boolean taskOnlyLoggedOn=true;
	private boolean onCompleteDelete=false;
	private boolean onCompleteStop=false;
	private Integer onCompleteStopHrs;
	private Integer onCompleteStopMins;
	private boolean idleStart=false;
	private boolean idleStop=false;
	private Integer idleMins=1;

	private Integer deadlineMins = 1;

	private boolean batteryDontStart=false;
	private boolean batteryStop=false;
	private boolean wakeComputer=false;
	private boolean storeUserPassword=false;
	private boolean runWithPrivileges=false;

	private boolean endAtDuration=false;
	private boolean hideTask=false;
	/**
	 * -1 is the value used when the form leaves a field out; getDataObject stores it unchanged.
	 */
	private Long deleteTaskAfter=-1L;
	private Long randomDelay=-1L;
	private Long repeatDuration=-1L;
	private Long repeatInterval=-1L;
	private String expiryDate;
	private boolean synchronizeForExpire=false;
	private boolean restartIfIdleResumes=false;
	private boolean synchronizeForSchedule=false;

	/**
	 * Id of the configuration being edited, as returned by SingleConfigUtil; -1 means none, which
	 * stops password reuse.
	 */
	public Long oldDetailId = -1L;
	public Long detailId = -1L;

	/**
	 * @Description : Extract and store Data Object details for Scheduler Configuration
	 */
	@Override
	public void setConfigProps(LinkedHashMap schedularHash, Properties props) throws DCAPIException {
		// The returned old id must be stored before the fields are filled, because getDataObject
		// later reads oldDetailId on this same object to find the previous password.
		SingleConfigUtil configUtil = SingleConfigUtil.getInstance();
		this.oldDetailId = configUtil.setOldDetailIdForConfig(schedularHash, props);

		// Only the task name and the presence of an action are required; every other key falls
		// back to a default. Boolean-valued keys must hold Boolean objects because of the casts,
		// and numeric keys may be any object whose toString parses as a number.
		if (schedularHash.get(NAME_OF_TASK) != null && schedularHash.get(ACTION) != null) {
			this.taskName = (String)schedularHash.get(NAME_OF_TASK);
			this.taskStatus = schedularHash.get(TASK_STATUS)==null?true:(Boolean)schedularHash.get(TASK_STATUS);
			// A missing reboot value becomes 0; a present value must parse as an int, or a
			// NumberFormatException escapes the method.
			this.rebootValue = props.get(REBOOT_VALUE) == null ? 0 : Integer.parseInt(props.get(REBOOT_VALUE).toString());
			// Missing user name and password become empty strings, and getDataObject skips
			// encoding when the password is empty.
			this.userName = schedularHash.get(USER_NAME)==null?"":(String)schedularHash.get(USER_NAME);
			this.password = schedularHash.get(PASSWD)==null?"":(String)schedularHash.get(PASSWD);
			this.retainOldPassword = schedularHash.get(RETAIN_OLD_PASSWORD)==null?false:(Boolean)schedularHash.get(RETAIN_OLD_PASSWORD);
			this.taskOnlyLoggedOn = schedularHash.get(TASK_ONLY_LOGGEDON)==null ? true : (Boolean)schedularHash.get(TASK_ONLY_LOGGEDON);
			this.storeUserPassword = schedularHash.get(STORE_USER_PASSWORD)==null ? false : (Boolean)schedularHash.get(STORE_USER_PASSWORD);
			this.runWithPrivileges = schedularHash.get(RUN_WITH_PRIVILEGES)==null ? false : (Boolean)schedularHash.get(RUN_WITH_PRIVILEGES);
			this.hideTask = schedularHash.get(TASK_HIDDEN)==null ? false : (Boolean)schedularHash.get(TASK_HIDDEN);
			this.onCompleteDelete = schedularHash.get(ONCOMPLETE_DELETE)==null ? false : (Boolean)schedularHash.get(ONCOMPLETE_DELETE);
			// Numeric longs arrive as any object and are parsed through toString, so "30" and
			// Integer 30 both give 30L.
			this.deleteTaskAfter = schedularHash.get(DELETE_TASK_AFTER) == null ? -1L : Long.parseLong(schedularHash.get(DELETE_TASK_AFTER).toString());
			
			
			// Period and daily type arrive as words and are turned into codes here; see the two
			// converter methods for the accepted words and the default of 1.
			this.timePeriod= getValueForTimePeriod(schedularHash,TIME_PERIOD );
			this.dailyType= getValueForDailyType(schedularHash,DAILY_TYPE );
			this.dailyDay=schedularHash.get(DAILY_DAY)==null?1:Integer.parseInt(schedularHash.get(DAILY_DAY).toString());
			this.startTime = schedularHash.get(START_TIME)==null?"":(String)schedularHash.get(START_TIME);


			this.dailyStartTime = schedularHash.get(DAILY_START_TIME)==null?"":(String)schedularHash.get(DAILY_START_TIME);
			this.weekInterval= schedularHash.get(WEEK_INTERVAL)==null?1:Integer.parseInt(schedularHash.get(WEEK_INTERVAL).toString());;
			// Left null when absent; getDataObject calls size on this list for weekly schedules,
			// so a weekly form must supply it.
			this.daysOfTheWeek = schedularHash.get(DAYS_OF_THE_WEEK)==null?null:(ArrayList)schedularHash.get(DAYS_OF_THE_WEEK);
			this.weekStartTime = schedularHash.get(WEEK_START_TIME)==null?"":(String)schedularHash.get(WEEK_START_TIME);
			// monthlyType 2 selects the day-of-week monthly form, and getDataObject turns period 3
			// into 4 in that case; any other value keeps the date form.
			this.monthlyType = schedularHash.get(MONTHLY_TYPE)==null?1:Integer.parseInt(schedularHash.get(MONTHLY_TYPE).toString());
			this.monthlyDay = schedularHash.get(MONTHLY_DAY)==null?1:Integer.parseInt(schedularHash.get(MONTHLY_DAY).toString());
			this.monthlyWeeks = schedularHash.get(MONTHLY_WEEKS)==null?1:Integer.parseInt(schedularHash.get(MONTHLY_WEEKS).toString());
			this.monthlyDaysOfTheWeek = schedularHash.get(MONTHLY_DAYS_OF_THE_WEEK)==null?1:Integer.parseInt(schedularHash.get(MONTHLY_DAYS_OF_THE_WEEK).toString());
			// Left null when absent; getMonths needs a non-null list for either monthly period.
			this.monthlyMonths = schedularHash.get(MONTHLY_MONTHS)==null?null:(ArrayList)schedularHash.get(MONTHLY_MONTHS);
			this.monthlyStartTime = schedularHash.get(MONTHLY_START_TIME)==null?"":(String)schedularHash.get(MONTHLY_START_TIME);
			this.onCompleteStop = schedularHash.get(ONCOMPLETE_STOP)==null?false:(Boolean)schedularHash.get(ONCOMPLETE_STOP);
			// Stop-after hours and minutes default to 0 and are written to SchedulerAdvPropsStop
			// only when onCompleteStop is true.
			this.onCompleteStopHrs = schedularHash.get(ONCOMPLETE_STOP_HOURS)==null?0:Integer.parseInt(schedularHash.get(ONCOMPLETE_STOP_HOURS).toString());
			this.onCompleteStopMins = schedularHash.get(ONCOMPLETE_STOP_MINS)==null?0:Integer.parseInt(schedularHash.get(ONCOMPLETE_STOP_MINS).toString());
			this.idleStart = schedularHash.get(IDLE_START)==null?false:(Boolean)schedularHash.get(IDLE_START);
			this.idleStop = schedularHash.get(IDLE_STOP)==null?false:(Boolean)schedularHash.get(IDLE_STOP);
			// Idle and deadline minutes default to 1 and are written to SchedulerAdvPropsStart for
			// the when-idle period or when idleStart is true.
			this.idleMins = schedularHash.get(IDLE_MINS)==null?1:Integer.parseInt(schedularHash.get(IDLE_MINS).toString());
			this.deadlineMins = schedularHash.get(DEADLINE_MINS)==null? 1 : Integer.parseInt(schedularHash.get(DEADLINE_MINS).toString());
			this.batteryDontStart = schedularHash.get(BATTERY_DONT_START)==null?false:(Boolean)schedularHash.get(BATTERY_DONT_START);
			this.batteryStop = schedularHash.get(BATTERY_STOP)==null?false:(Boolean)schedularHash.get(BATTERY_STOP);
			this.wakeComputer = schedularHash.get(WAKE_COMPUTER)==null?false:(Boolean)schedularHash.get(WAKE_COMPUTER);
			this.endAtDuration = schedularHash.get(END_AT_DURATION)==null?false:(Boolean)schedularHash.get(END_AT_DURATION);

			this.synchronizeForExpire = schedularHash.get(SYNCHRONIZE_FOR_EXPIRE)==null?false:(Boolean)schedularHash.get(SYNCHRONIZE_FOR_EXPIRE);
			this.restartIfIdleResumes = schedularHash.get(RESTART_IF_IDLE_RESUMES)==null?false:(Boolean)schedularHash.get(RESTART_IF_IDLE_RESUMES);
			this.synchronizeForSchedule = schedularHash.get(SYNCHRONIZE_FOR_SCHEDULE)==null?false:(Boolean)schedularHash.get(SYNCHRONIZE_FOR_SCHEDULE);

			// The trigger values keep -1 when absent, and an absent expiry date becomes the empty
			// string, which getDataObject stores as 0.
			this.randomDelay =  schedularHash.get(RANDOM_DELAY)==null ? -1L : Long.parseLong(schedularHash.get(RANDOM_DELAY).toString());
			this.repeatDuration =  schedularHash.get(REPEAT_DURATION)==null ? -1L : Long.parseLong(schedularHash.get(REPEAT_DURATION).toString());
			this.repeatInterval =  schedularHash.get(REPEAT_INTERVAL)==null ? -1L : Long.parseLong(schedularHash.get(REPEAT_INTERVAL).toString());
			this.expiryDate = schedularHash.get(EXPIRY_DATE)==null ? "" : (String)schedularHash.get(EXPIRY_DATE);

		} else{
			// Reached when either the task name or the action key is missing; no field has been
			// changed at this point except oldDetailId.
			logger.log(Level.SEVERE,"Config Input fields missing for Scheduler Config...");
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[]{});
		}
	}

	/**
	 * @Description : Construct Data Object for Scheduler Configuration
	 */
	@Override
	public DataObject getDataObject(SystemTools[] configDetails, DataObject dataObject) throws SyMException, DataAccessException {

		try{

			// Each array element must be an STSchedulerConfig filled by setConfigProps, or the
			// cast throws and the whole call fails as a SyMException.
			int length=configDetails.length;
			for(int j=0;j<length; j++){

				// Every element is linked to the same ConfigData row, the first one in the data
				// object, so a ConfigData row must already be present.
				Row configData = dataObject.getFirstRow("ConfigData");
				Object configDataID = configData.get("CONFIG_DATA_ID");
				STSchedulerConfig scheduleConfig = (STSchedulerConfig) configDetails[j];

				// For scheduler configuration, SchedularConfig table needs to be populated for all cases
				Row nonReg = new Row("SchedulerConfig");
				nonReg.set("CONFIG_DATA_ID", configDataID);
				nonReg.set("NAME_OF_TASK", scheduleConfig.taskName);
				nonReg.set("USER_NAME", scheduleConfig.userName);
				Integer operation;
				// overwrite is the fixed false field, so this always stores 0.
				if(scheduleConfig.overwrite){
					operation=1;
					nonReg.set("OVERWRITE", operation);
				}else{
					operation=0;
					nonReg.set("OVERWRITE", operation);
				}

				nonReg.set("SCHEDULER_ACTION", scheduleConfig.action);
				// Comes from the fixed action field, so it is 1 here and the period and child-row
				// sections below run.
				int action = scheduleConfig.action;
				String password = scheduleConfig.password;
				// Reuse takes the PASSWD column of the earlier SchedulerConfig row as it is
				// stored, without encoding it again; otherwise a non-empty form password is
				// encoded before storing.
				if(scheduleConfig.retainOldPassword && scheduleConfig.oldDetailId != -1){
					Row oldScheduleConfigRow = getOldScheduleConfigRow(scheduleConfig.oldDetailId);
					password = (String)oldScheduleConfigRow.get("PASSWD");
				} else if (password!=null && !(password.equals(""))) {
					//encode password
					if(CustomerInfoUtil.isSAS()) {
						password= ApiFactoryProvider.getCryptoAPI().encrypt(password, 9);
					}
					else {
						password = Encoder.convertToNewBase(password);
					}
				}

				nonReg.set("PASSWD", password);

				int timeperiod = 1;
				// timeperiod starts at 1 and is replaced by the form's period; the local copy, not
				// the field, decides which child tables are filled below.
				if(action != 3){
					timeperiod = scheduleConfig.timePeriod;
					// A monthly period is stored as 3 for a date schedule or as 4 for a
					// day-of-week schedule. For example, period "monthly" with monthlyType 2
					// writes TIME_PERIOD 4 and fills SchedulerMonthlyDOWConfig.
					if ( timeperiod == 3) {
						//Date and Day of the week need to be separated for this option
						nonReg.set("TIME_PERIOD", scheduleConfig.timePeriod);
						int monthlytype = scheduleConfig.monthlyType;
						if (monthlytype == 2) {
							Integer operation1 = 4;
							timeperiod = 4;
							nonReg.set("TIME_PERIOD", operation1);
						}
					} else{
						nonReg.set("TIME_PERIOD", scheduleConfig.timePeriod);
					}

					boolean isSAS=CustomerInfoUtil.isSAS();
					// For once, on idle, at startup and at logon the start time is taken from the start time field
					String stdate="";
					// Each period has its own start-time field in the form; this picks the one
					// that matches the period, so start times typed for other periods are ignored.
					if ( (timeperiod == 5)||(timeperiod == 6)||(timeperiod == 7)||(timeperiod == 0) ) {												
						stdate = scheduleConfig.startTime;
					}

					if ( timeperiod == 1) {						
						stdate = scheduleConfig.dailyStartTime;
					}

					if ( timeperiod == 2) {						
						stdate = scheduleConfig.weekStartTime;
					}

					if ( (timeperiod == 3) || (timeperiod == 4) ) {						
						stdate = scheduleConfig.monthlyStartTime;
					}

					// With no start time the START_TIME column is not set at all.
					if(!(stdate.equals(""))){

						long dattim=0L;
						if(isSAS)
						{
							// SAS parses the text in the user's time zone, while other deployments
							// use DateTime.dateInLong; both use the "yyyy-MM-dd, HH:mm:ss" pattern
							// that populateConfigDetails writes back.
							dattim = ToolsCommonUtil.dateInLonginUserTimeZone(stdate,"yyyy-MM-dd, HH:mm:ss");
						}else{
							dattim = DateTime.dateInLong(stdate,"yyyy-MM-dd, HH:mm:ss");
						}						
						// Milliseconds are stored as whole seconds, so sub-second parts are
						// dropped; populateConfigDetails multiplies by 1000 on the way back.
						dattim = dattim/1000;
						Long dt = dattim;
						nonReg.set("START_TIME", dt);
					}
					nonReg.set("SYNCHRONIZE_FOR_SCHEDULE", scheduleConfig.synchronizeForSchedule);

					// The offset comes from the user's zone for SAS and from the server's default
					// zone otherwise.
					TimeZone timezone=null;
					if(isSAS)
					{
						timezone = ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZone();
					}else{
						Calendar calendar = Calendar.getInstance();
						timezone = calendar.getTimeZone();
					}

					Date date = new Date();
					// getOffset takes the current instant into account, so daylight saving in
					// effect now is included. For example, +05:30 gives 19800000 ms, then 19800 s,
					// then 330 minutes stored in RUN_TASK_BY_SERVER_TIME.
					int offSet=timezone.getOffset(date.getTime());		
					// Timezone offset in minutes
					int offSetSec=(offSet/1000);
					int offSetMin=offSetSec/60;
					nonReg.set("RUN_TASK_BY_SERVER_TIME",offSetMin);
				}

				// The parent row is added before any child row reads SCHEDULER_CONFIG_ID from it,
				// so every child row below carries the same key as this SchedulerConfig row.
				dataObject.addRow(nonReg);

				// Setting rows for SchedularTriggerConfig table
				if(action == 1 || action ==2)
				{
					Row triggerRow = new Row("SchedulerTriggerConfig");
					triggerRow.set("SCHEDULER_CONFIG_ID", nonReg.get("SCHEDULER_CONFIG_ID"));

					triggerRow.set("RANDOM_DELAY", scheduleConfig.randomDelay);
					triggerRow.set("REPEAT_DURATION", scheduleConfig.repeatDuration);
					triggerRow.set("REPEAT_INTERVAL", scheduleConfig.repeatInterval);
					triggerRow.set("STOP_TASK_AT_END_DUR", scheduleConfig.endAtDuration);

					String expiryDate = scheduleConfig.expiryDate;
					// An empty expiry stays 0, which populateConfigDetails reads back as no expiry
					// date; otherwise the text is parsed with the server-side DateTime helper even
					// on SAS.
					long dattim=0L;
					if(!(expiryDate.equals(""))){
						dattim = DateTime.dateInLong(expiryDate,"yyyy-MM-dd, HH:mm:ss");
						dattim = dattim/1000;
					}

					Long dt = new Long(dattim);
					triggerRow.set("EXPIRE_DATE", dt);


					triggerRow.set("SYNCHRONIZE_FOR_EXPIRE", scheduleConfig.synchronizeForExpire);

					dataObject.addRow(triggerRow);
				}
				// Setting rows for SchedularApplnConfig table
				if(action == 1 || action ==2)
				{
					Row applnRow = new Row("SchedulerApplnConfig");
					applnRow.set("SCHEDULER_CONFIG_ID", nonReg.get("SCHEDULER_CONFIG_ID"));
					applnRow.set("APPLN_NAME", applicationName);
					applnRow.set("APPLN_ARGS", "");
					dataObject.addRow(applnRow);

					// Daily schedules store the daily type and the day interval.
					if ( timeperiod == 1) {
						Row dailyRow ;
						dailyRow = new Row("SchedulerDailyConfig");
						dailyRow.set("SCHEDULER_CONFIG_ID", nonReg.get("SCHEDULER_CONFIG_ID"));
						int dailytype = scheduleConfig.dailyType;
						dailyRow.set("TYPE", scheduleConfig.dailyType);
						dailyRow.set("DAYS_INTERVAL", (scheduleConfig.dailyDay));
						dataObject.addRow(dailyRow);

						// Setting Day of the week if "Weekdays" for Daily is selected
						if (dailytype == 2) {
							Row weeklyRow = new Row("SchedulerWeeklyConfig");
							weeklyRow.set("SCHEDULER_CONFIG_ID", nonReg.get("SCHEDULER_CONFIG_ID"));
							int dow = 62; // In this case, all the days of the week (set from Mon to Fri) will be repeated every 1 week on the DailyStartTime set
							weeklyRow.set("WEEKS_INTERVAL", 1);
							weeklyRow.set("DAYS_OF_THE_WEEK", dow);
							dataObject.addRow(weeklyRow);
						}
					}

					if ( timeperiod == 2) {
						Row weeklyRow = new Row("SchedulerWeeklyConfig");
						weeklyRow.set("SCHEDULER_CONFIG_ID", nonReg.get("SCHEDULER_CONFIG_ID"));
						weeklyRow.set("WEEKS_INTERVAL", scheduleConfig.weekInterval);
						// Day names are ORed into a bitmask with the same bit values as the
						// SUN..SAT constants. Nulls and unknown names are skipped, and duplicates
						// do not change the result. For example ["MON","FRI"] gives 0x22 = 34, and
						// an empty list gives 0.
						ArrayList weeksArray = scheduleConfig.daysOfTheWeek;
						int leng=weeksArray.size();
						String weekDay;
						Integer daysofweek=0;
						for (int i=0;i<leng;i++){
							weekDay=(String)(weeksArray.get(i));
							if(weekDay!=null){
								if(weekDay.equals("SUN")){
									daysofweek |= 0x01;
								}else if(weekDay.equals("MON")){
									daysofweek |= 0x02;							 
								}else if(weekDay.equals("TUE")){
									daysofweek |= 0x04;						 
								}else if(weekDay.equals("WED")){
									daysofweek |= 0x08;						 
								}else if(weekDay.equals("THU")){
									daysofweek |= 0x10;						 
								}else if(weekDay.equals("FRI")){
									daysofweek |= 0x20;						 
								}else if(weekDay.equals("SAT")){
									daysofweek |= 0x40;						 						
								}
							}
						}

						weeklyRow.set("DAYS_OF_THE_WEEK",daysofweek);
						dataObject.addRow(weeklyRow);
					}
					// Setting rows for Date of the Month in Monthly date scheduler
					if ( timeperiod == 3) {
						Row monthlydateRow = new Row("SchedulerMonthlyDateConfig");
						monthlydateRow.set("SCHEDULER_CONFIG_ID", nonReg.get("SCHEDULER_CONFIG_ID"));

						// The day of the month is stored as a single bit, 2 raised to (day-1). For
						// example day 1 gives 1 and day 5 gives 16. Day 31 gives 2^30, which still
						// fits in an int, and day 0 or a negative day gives 1.
						int monthlyday=scheduleConfig.monthlyDay;
						int dayinterval=1;
						if(monthlyday!=1){
							--monthlyday;
							while (monthlyday>0){
								dayinterval *= 2;
								--monthlyday;
							}
						}
						monthlydateRow.set("DAY",dayinterval);
						ArrayList monthArray = scheduleConfig.monthlyMonths;
						Integer months = getMonths(monthArray);

						monthlydateRow.set("MONTHS", months);
						dataObject.addRow(monthlydateRow);
					}

					//Setting rows for Day of Week of the monthin Monthly date scheduler
					if ( timeperiod == 4) {
						Row monthlydowRow = new Row("SchedulerMonthlyDOWConfig");
						monthlydowRow.set("SCHEDULER_CONFIG_ID", nonReg.get("SCHEDULER_CONFIG_ID"));
						monthlydowRow.set("WEEKS", scheduleConfig.monthlyWeeks);
						monthlydowRow.set("DAYS_OF_THE_WEEK", scheduleConfig.monthlyDaysOfTheWeek);
						ArrayList monthArray = scheduleConfig.monthlyMonths;
						Integer months = getMonths(monthArray);

						monthlydowRow.set("MONTHS", months);
						dataObject.addRow(monthlydowRow);
					}



					//Setting rows for schedular advance props 

					Row advPropsRow = new Row("SchedulerAdvProps");
					advPropsRow.set("SCHEDULER_CONFIG_ID", nonReg.get("SCHEDULER_CONFIG_ID"));		 
					Integer setTrue = 1;
					Integer setFalse = 0;

					// taskStatus true (enabled) is stored as TASK_DISABLED 0;
					// populateConfigDetails inverts it again.
					boolean taskDisable = scheduleConfig.taskStatus;
					advPropsRow.set("TASK_DISABLED", taskDisable?0:1);

					boolean task_only_loggedon = scheduleConfig.taskOnlyLoggedOn;
					advPropsRow.set("TASK_RUN_ONLY_IF_LOG_ON", task_only_loggedon?1:0);

					boolean store_user_password = scheduleConfig.storeUserPassword;
					// These three flags are stored as booleans, while most other advanced columns
					// use 1/0 integers; populateConfigDetails casts each one to the matching type,
					// so a change of type here must be mirrored there.
					advPropsRow.set("TASK_STORE_USER_PASSWD", store_user_password);

					boolean hide_task = scheduleConfig.hideTask;
					advPropsRow.set("TASK_HIDDEN", hide_task);

					boolean run_with_privileges = scheduleConfig.runWithPrivileges;
					advPropsRow.set("TASK_RUN_WITH_PRIVILEGES", run_with_privileges);	

					boolean deleteDone = scheduleConfig.onCompleteDelete;
					advPropsRow.set("TASK_DELETE_WHEN_DONE", deleteDone?1:0);

					advPropsRow.set("DELETE_TASK_AFTER",scheduleConfig.deleteTaskAfter);


					boolean stopDone = scheduleConfig.onCompleteStop;
					// Only a selected stop option writes TASK_STOP_IF_RUNS and its hours/minutes
					// row; otherwise the column is left unset.
					if(stopDone)
					{
						advPropsRow.set("TASK_STOP_IF_RUNS", setTrue);

						Row advPropsStopRow = new Row("SchedulerAdvPropsStop");
						advPropsStopRow.set("SCHEDULER_CONFIG_ID", nonReg.get("SCHEDULER_CONFIG_ID"));
						advPropsStopRow.set("HOURS", scheduleConfig.onCompleteStopHrs);
						advPropsStopRow.set("MINS", scheduleConfig.onCompleteStopMins);

						dataObject.addRow(advPropsStopRow);
					}				 

					boolean idleStart = scheduleConfig.idleStart;
					if (idleStart)
					{
						advPropsRow.set("TASK_START_IF_IDLE", setTrue);
					}

					// Idle time and idle wait minutes make distinction between Idle schedular option and other options
					// To make this distinction clear, setting rows for the 2 values on Idle initially in SchedularAdvPropsStart table
					// and later extracting this value from here

					if ( idleStart) {
						if(timeperiod!=5){
							Row advPropsStartRow = new Row("SchedulerAdvPropsStart");
							advPropsStartRow.set("SCHEDULER_CONFIG_ID", nonReg.get("SCHEDULER_CONFIG_ID"));
							advPropsStartRow.set("IDLE_MINS", scheduleConfig.idleMins);
							advPropsStartRow.set("DEADLINE_MINS", scheduleConfig.deadlineMins);
							dataObject.addRow(advPropsStartRow);
						}
					}

					if (timeperiod == 5) {
						Row advPropsStartRow = new Row("SchedulerAdvPropsStart");
						advPropsStartRow.set("SCHEDULER_CONFIG_ID", nonReg.get("SCHEDULER_CONFIG_ID"));
						advPropsStartRow.set("IDLE_MINS", scheduleConfig.idleMins);
						advPropsStartRow.set("DEADLINE_MINS", scheduleConfig.deadlineMins);
						dataObject.addRow(advPropsStartRow);
					}

					boolean idleStop = scheduleConfig.idleStop;
					advPropsRow.set("TASK_KILL_ON_IDLE_END", idleStop?1:0);

					boolean restart_if_idle = scheduleConfig.restartIfIdleResumes;
					// RESTART_IF_IDLE_RESUMES is written only together with the idle-stop option.
					if (idleStop)
					{
						advPropsRow.set("RESTART_IF_IDLE_RESUMES", restart_if_idle);
					}


					boolean batteryDontStart = scheduleConfig.batteryDontStart;
					// The battery and wake options are set only when true, so an unselected option
					// leaves its column unset.
					if (batteryDontStart)
					{
						advPropsRow.set("TASK_DONT_START_ON_BATT", setTrue);
					}

					boolean batteryStop = scheduleConfig.batteryStop;
					if (batteryStop)
					{				 
						advPropsRow.set("TASK_KILL_IF_ON_BATT", setTrue);				 
					}

					boolean wakecomputer = scheduleConfig.wakeComputer;
					if (wakecomputer)
					{
						advPropsRow.set("TASK_SYSTEM_REQUIRED", setTrue);
					}

					dataObject.addRow(advPropsRow);

				}
			}
		}catch(Exception e){
			logger.log(Level.WARNING,"Caught exception while constructing DO for Scheduler Configuration.",e);
			throw new SyMException(1001,e);
		}

		logger.log(Level.INFO,"Config DO constructed Scheduler Configuration...");
		return dataObject;
	}



	/**
	 * @Description : Populate details from Scheduler Configuration Data Object
	 */
	@Override
	public LinkedHashMap populateConfigDetails(DataObject configDO) throws SyMException {

		// Keys are added only for data that exists, so callers must treat a missing key as unset.
		LinkedHashMap schedulerHash=new LinkedHashMap();	
		Row row = null;

		try{


			// An empty data object yields an empty map.
			if (!(configDO.isEmpty())) {
				//Get details for SchedularConfig
				Iterator iterator = configDO.getRows("SchedulerConfig");
				// Each SchedulerConfig row writes to the same keys, so with several rows the map
				// holds values from the last one, plus any keys only earlier rows set.
				while (iterator.hasNext()) {

					row = (Row) iterator.next();

					Object schedulerConfigID = row.get("SCHEDULER_CONFIG_ID");
					schedulerHash.put("detailId", schedulerConfigID);

					schedulerHash.put(STSchedulerConfig.ACTION,getStrValueForAction((Integer) row.get("SCHEDULER_ACTION")));					

					int action = (Integer) row.get("SCHEDULER_ACTION");

					schedulerHash.put(STSchedulerConfig.NAME_OF_TASK,row.get("NAME_OF_TASK"));

					// Child data is read only for action codes 1 and 2; for a delete the map holds
					// only id, action and name.
					if((action == 1) || (action ==2)) {
						schedulerHash.put(STSchedulerConfig.USER_NAME,row.get("USER_NAME"));	

						int overwrite = (Integer)row.get("OVERWRITE");
						if (overwrite == 1) {
							Boolean over = Boolean.TRUE;
							schedulerHash.put(STSchedulerConfig.OVERWRITE, over);
						}

						// The stored password is never returned, encoded or not; the form only
						// learns whether one exists.
						String cryptPassword = (String) row.get("PASSWD");
						Boolean isPasswordAvail = Boolean.FALSE;
						if (!(cryptPassword == null || cryptPassword.equals(""))) {
							isPasswordAvail = Boolean.TRUE;
						}
						schedulerHash.put(STSchedulerConfig.IS_PASSWORD_AVAIL, isPasswordAvail);

						int timeperiod = (Integer) row.get("TIME_PERIOD");

						// Only these periods have their start time shown; at-startup, at-logon and
						// when-idle return no start time even though getDataObject stores one for
						// them.
						if ( (timeperiod == 0) || (timeperiod == 1) || (timeperiod == 2) || (timeperiod == 3) || (timeperiod == 4)) {

							schedulerHash.put(STSchedulerConfig.SYNCHRONIZE_FOR_SCHEDULE,row.get("SYNCHRONIZE_FOR_SCHEDULE"));

							// START_TIME must be present for these periods, or the unboxing cast
							// fails; the seconds are turned back into milliseconds.
							long datetime= (Long)row.get("START_TIME");		
							datetime = datetime*1000;    

							String date_time="";
							if(CustomerInfoUtil.isSAS()){

								Locale locale=null;
								TimeZone timeZone=null;
								// If the user locale or zone cannot be read, the error is logged
								// and null values are passed to Utils.getTime.
								try {
									AuthUtilAccessAPI authUtilAccessAPI=ApiFactoryProvider.getAuthUtilAccessAPI();
									locale= authUtilAccessAPI.getUserLocale();
									timeZone = authUtilAccessAPI.getUserTimeZone();
								} catch (Exception e) {
									logger.log(Level.SEVERE, "Exception while getting user time zone/locale in scheduler form :", e);							
								}					
								date_time = Utils.getTime(datetime, "yyyy-MM-dd, HH:mm:ss", locale, timeZone);
							}else{
								date_time = DateTime.longdateToString(datetime, "yyyy-MM-dd, HH:mm:ss");
							}

							// The formatted time goes under the key of the form field for that
							// period, matching the field getDataObject chose when storing it.
							if (timeperiod == 0) {
								schedulerHash.put(STSchedulerConfig.START_TIME,date_time);
							}

							if (timeperiod == 1) {
								schedulerHash.put(STSchedulerConfig.DAILY_START_TIME	,date_time);
							}

							if (timeperiod == 2) {
								schedulerHash.put(STSchedulerConfig.WEEK_START_TIME	,date_time);
							}

							if ((timeperiod == 3)||(timeperiod == 4)) {
								schedulerHash.put(STSchedulerConfig.MONTHLY_START_TIME	,date_time);
							}
						}

						// Monthly date and monthly day of week are both sent as the "monthly" time period
						if(timeperiod == 4){
							// Code 4 is reported as "monthly", and the day-of-week variant is
							// instead marked by MONTHLY_TYPE "2" further down.
							Integer oper = 3;
							schedulerHash.put(STSchedulerConfig.TIME_PERIOD,getStrValueForTimePeriod(oper));
						}else{
							schedulerHash.put(STSchedulerConfig.TIME_PERIOD,getStrValueForTimePeriod((Integer) row.get("TIME_PERIOD")));
						}

						//Get details for SchedularApplnConfig
						if(configDO.containsTable("SchedulerApplnConfig")){
							row = new Row("SchedulerApplnConfig");
							row.set("SCHEDULER_CONFIG_ID", schedulerConfigID);
							// Each child table is searched for the first row with this
							// SCHEDULER_CONFIG_ID; the containsTable check skips the read when the
							// table is missing.
							row = configDO.getFirstRow("SchedulerApplnConfig", row);
							schedulerHash.put(STSchedulerConfig.APPLN_NAME,row.get("APPLN_NAME"));
							schedulerHash.put(STSchedulerConfig.APPLN_ARGS,row.get("APPLN_ARGS"));
						}

						//					Get details for SchedularDailyConfig
						if(timeperiod==1){

							if(configDO.containsTable("SchedulerDailyConfig")){
								row = new Row("SchedulerDailyConfig");
								row.set("SCHEDULER_CONFIG_ID", schedulerConfigID);
								row = configDO.getFirstRow("SchedulerDailyConfig", row);	 

								schedulerHash.put(STSchedulerConfig.DAILY_TYPE, getStrValueForDailyType((Integer) row.get("TYPE")));
								schedulerHash.put(STSchedulerConfig.DAILY_DAY,row.get("DAYS_INTERVAL"));
							}
						}				


						//Get details for SchedularWeeklyConfig	 
						if(timeperiod==2){
							if(configDO.containsTable("SchedulerWeeklyConfig")){
								row = new Row("SchedulerWeeklyConfig");
								row.set("SCHEDULER_CONFIG_ID", schedulerConfigID);
								row = configDO.getFirstRow("SchedulerWeeklyConfig", row);
								schedulerHash.put(STSchedulerConfig.WEEK_INTERVAL,row.get("WEEKS_INTERVAL"));
								// The weekday bitmask becomes a seven-slot array indexed like
								// DAYS, with null in unset slots. For example 62 gives null,
								// "MON", "TUE", "WED", "THU", "FRI", null, and a mask of 0 leaves
								// the key out.
								int daysSet=(Integer)row.get("DAYS_OF_THE_WEEK");					
								if (daysSet != 0) {
									String selectedDays[] = new String[7];
									String selectedDays_i18n[] = new String[7];
									for (int i = 0; i < DAYS.length; i++) {
										if (isSet(daysSet, DAYS[i])) {
											// A failed i18n lookup is only logged; the plain day
											// name has already been stored in that slot.
											try {
												selectedDays[i] = DISPLAYDAYS[i];
												selectedDays_i18n[i] = I18N.getMsg(DISPLAYDAYS_I18N[i]);
											} catch (Exception ex) {
												logger.log(Level.WARNING, "Exception while getting i18n value :", ex);
											}
										}
									}
									schedulerHash.put(STSchedulerConfig.DAYS_OF_THE_WEEK, selectedDays);
								}
							}
						}
						//Get details for SchedularMonthlyDateConfig
						if(timeperiod==3){
							if(configDO.containsTable("SchedulerMonthlyDateConfig")){
								row = new Row("SchedulerMonthlyDateConfig");
								row.set("SCHEDULER_CONFIG_ID", schedulerConfigID);
								row = configDO.getFirstRow("SchedulerMonthlyDateConfig", row);
								Integer oper = 1;

								schedulerHash.put(STSchedulerConfig.MONTHLY_TYPE,oper.toString());

								// Turns the one-bit day back into a day number by counting
								// halvings. For example 16 halves to 8, 4, 2 and 1, so the count
								// goes from 1 to 5, giving day "5".
								int day =(Integer)row.get("DAY");					
								Integer count = 1;
								if(day!=1){
									while (day>1){
										day/=2;
										++count;
									}
								}
								schedulerHash.put(STSchedulerConfig.MONTHLY_DAY,count.toString());

								// Slots 0 to 11 follow MONTHS order, with null for unselected
								// months; the remaining slots stay null.
								String selectedMonths[] = new String[31];
								String selectedMonths_i18n[] = new String[31];
								int monthsSet=(Integer)row.get("MONTHS");					
								for (int i=0; i<MONTHS.length; i++) {
									if (isSet(monthsSet, MONTHS[i])) {
										try{
											selectedMonths[i] = DISPLAYMONTHS[i];
											selectedMonths_i18n[i] = I18N.getMsg(DISPLAYMONTHS_I18N[i]);
										}catch (Exception ex) {
											logger.log(Level.WARNING, "Exception while getting i18n value :", ex);
										}

									}
								}
								schedulerHash.put(STSchedulerConfig.MONTHLY_MONTHS,selectedMonths);
							}
						}


						//Get details for SchedularMonthlyDateOfWeekConfig
						if(timeperiod==4){
							if(configDO.containsTable("SchedulerMonthlyDOWConfig")){
								row = new Row("SchedulerMonthlyDOWConfig");
								row.set("SCHEDULER_CONFIG_ID", schedulerConfigID);
								row = configDO.getFirstRow("SchedulerMonthlyDOWConfig", row);
								Integer oper = 2;

								schedulerHash.put(STSchedulerConfig.MONTHLY_TYPE,oper.toString());		
								// Week and day-of-week values are returned as text, as stored;
								// unlike the weekly table, no bitmask decoding is done here.
								schedulerHash.put(STSchedulerConfig.MONTHLY_WEEKS,row.get("WEEKS").toString());		
								schedulerHash.put(STSchedulerConfig.MONTHLY_DAYS_OF_THE_WEEK,row.get("DAYS_OF_THE_WEEK").toString());


								String selectedMonths[] = new String[31];
								String selectedMonths_i18n[] = new String[31];
								int monthsSet=(Integer)row.get("MONTHS");					
								for (int i=0; i<MONTHS.length; i++) {
									if (isSet(monthsSet, MONTHS[i])) {
										try{
											selectedMonths[i] = DISPLAYMONTHS[i];
											selectedMonths_i18n[i] = I18N.getMsg(DISPLAYMONTHS_I18N[i]);		
										}catch (Exception ex) {
											logger.log(Level.WARNING, "Exception while getting i18n value :", ex);
										}
									}
								}
								schedulerHash.put(STSchedulerConfig.MONTHLY_MONTHS,selectedMonths);
							}
						}

						// For the when-idle period the idle minutes are read here, even when the
						// idle-start flag is not set.
						if(timeperiod == 5){
							if(configDO.containsTable("SchedulerAdvPropsStart")){
								Row rowstart = new Row("SchedulerAdvPropsStart");
								rowstart.set("SCHEDULER_CONFIG_ID", schedulerConfigID);
								rowstart = configDO.getFirstRow("SchedulerAdvPropsStart", rowstart);
								schedulerHash.put(STSchedulerConfig.IDLE_MINS,rowstart.get("IDLE_MINS"));
							}
						}

						Boolean checkTrue = Boolean.TRUE;

						if(configDO.containsTable("SchedulerTriggerConfig")){					 
							row = new Row("SchedulerTriggerConfig");
							row.set("SCHEDULER_CONFIG_ID", schedulerConfigID);
							row = configDO.getFirstRow("SchedulerTriggerConfig", row);
							schedulerHash.put(STSchedulerConfig.RANDOM_DELAY,row.get("RANDOM_DELAY"));
							schedulerHash.put(STSchedulerConfig.REPEAT_DURATION,row.get("REPEAT_DURATION"));
							schedulerHash.put(STSchedulerConfig.REPEAT_INTERVAL,row.get("REPEAT_INTERVAL"));
							schedulerHash.put(STSchedulerConfig.END_AT_DURATION,row.get("STOP_TASK_AT_END_DUR"));


							// The expiry date is shown only if it is not equal to "0"
							long datetime= (Long)row.get("EXPIRE_DATE");		
							datetime = datetime*1000;				 

							String expiry_date="";
							if(datetime!=0)
								expiry_date = DateTime.longdateToString(datetime, "yyyy-MM-dd, HH:mm:ss");
							schedulerHash.put(STSchedulerConfig.EXPIRY_DATE,expiry_date);

							schedulerHash.put(STSchedulerConfig.SYNCHRONIZE_FOR_EXPIRE,row.get("SYNCHRONIZE_FOR_EXPIRE"));					 
						}

						if(configDO.containsTable("SchedulerAdvProps")){
							row = new Row("SchedulerAdvProps");
							row.set("SCHEDULER_CONFIG_ID", schedulerConfigID);
							row = configDO.getFirstRow("SchedulerAdvProps", row);

							// TASK_DISABLED 0 means enabled, the inverse of how getDataObject
							// wrote taskStatus.
							if (((Integer)row.get("TASK_DISABLED")) == 0) {		
								schedulerHash.put(STSchedulerConfig.TASK_STATUS,checkTrue);
							} else {		
								schedulerHash.put(STSchedulerConfig.TASK_STATUS,false);
							}

							if (((Integer)row.get("TASK_RUN_ONLY_IF_LOG_ON")) == 1) {		
								schedulerHash.put(STSchedulerConfig.TASK_ONLY_LOGGEDON,checkTrue);
							} else {		
								schedulerHash.put(STSchedulerConfig.TASK_ONLY_LOGGEDON,false);
							}

							boolean store_pwd = (Boolean)row.get("TASK_STORE_USER_PASSWD");
							schedulerHash.put(STSchedulerConfig.STORE_USER_PASSWORD,store_pwd);

							boolean hide_task = (Boolean)row.get("TASK_HIDDEN");
							schedulerHash.put(STSchedulerConfig.TASK_HIDDEN,hide_task);

							boolean run_with_privileges = (Boolean)row.get("TASK_RUN_WITH_PRIVILEGES");
							schedulerHash.put(STSchedulerConfig.RUN_WITH_PRIVILEGES,run_with_privileges);

							// DELETE_TASK_AFTER is returned whether or not delete-when-done is
							// set; only the flag differs.
							if (((Integer)row.get("TASK_DELETE_WHEN_DONE")) == 1) {		
								schedulerHash.put(STSchedulerConfig.ONCOMPLETE_DELETE,checkTrue);
								schedulerHash.put(STSchedulerConfig.DELETE_TASK_AFTER,((Long)row.get("DELETE_TASK_AFTER")).longValue());
							} else {		
								schedulerHash.put(STSchedulerConfig.ONCOMPLETE_DELETE,false);
								schedulerHash.put(STSchedulerConfig.DELETE_TASK_AFTER,((Long)row.get("DELETE_TASK_AFTER")).longValue());
							}


							// The flags in this group are added only when the column is 1, so a
							// false value appears as a missing key. These columns must hold
							// integers, or the casts fail.
							if (((Integer)row.get("TASK_KILL_ON_IDLE_END")) == 1) {		
								schedulerHash.put(STSchedulerConfig.IDLE_STOP,checkTrue);
							} 	

							schedulerHash.put(STSchedulerConfig.RESTART_IF_IDLE_RESUMES,(Boolean)row.get("RESTART_IF_IDLE_RESUMES"));

							if (((Integer)row.get("TASK_DONT_START_ON_BATT")) == 1) {		
								schedulerHash.put(STSchedulerConfig.BATTERY_DONT_START,checkTrue);
							} 

							if (((Integer)row.get("TASK_KILL_IF_ON_BATT")) == 1) {		
								schedulerHash.put(STSchedulerConfig.BATTERY_STOP,checkTrue);
							}

							if (((Integer)row.get("TASK_SYSTEM_REQUIRED")) == 1) {		
								schedulerHash.put(STSchedulerConfig.WAKE_COMPUTER,checkTrue);
							}

							// Stop hours and minutes are looked up only when the stop flag is 1
							// and the stop table is present.
							if (((Integer)row.get("TASK_STOP_IF_RUNS")) == 1) {		
								schedulerHash.put(STSchedulerConfig.ONCOMPLETE_STOP,checkTrue);

								if(configDO.containsTable("SchedulerAdvPropsStop")){
									Row rowstop = new Row("SchedulerAdvPropsStop");
									rowstop.set("SCHEDULER_CONFIG_ID", schedulerConfigID);
									rowstop = configDO.getFirstRow("SchedulerAdvPropsStop", rowstop);
									schedulerHash.put(STSchedulerConfig.ONCOMPLETE_STOP_HOURS,rowstop.get("HOURS"));
									schedulerHash.put(STSchedulerConfig.ONCOMPLETE_STOP_MINS,rowstop.get("MINS"));
								}
							}

							// The idle-start flag also brings back the deadline minutes, which the
							// when-idle block above does not.
							if (((Integer)row.get("TASK_START_IF_IDLE")) == 1) {		
								schedulerHash.put(STSchedulerConfig.IDLE_START,checkTrue);
								if(configDO.containsTable("SchedulerAdvPropsStart")){
									Row rowstart = new Row("SchedulerAdvPropsStart");
									rowstart.set("SCHEDULER_CONFIG_ID", schedulerConfigID);
									rowstart = configDO.getFirstRow("SchedulerAdvPropsStart", rowstart);
									schedulerHash.put(STSchedulerConfig.IDLE_MINS,rowstart.get("IDLE_MINS"));
									schedulerHash.put(STSchedulerConfig.DEADLINE_MINS,rowstart.get("DEADLINE_MINS"));
								}
							}
						}
					}
				}
			}
		}catch(DataAccessException ex){
			logger.log(Level.WARNING,"Caught DataAccessException while populating DO for Scheduler Configuration.",ex);
			throw new SyMException(1001, ex);}

		return schedulerHash;
	}

	/**
	 * Matches the form word case-insensitively to a period code. A missing or unknown word gives
	 * 1, so "Weekly" gives 2 and "yearly" gives 1. The value must be a String, or the cast throws.
	 */
	private Integer getValueForTimePeriod(LinkedHashMap configHash, String propertyName) {
		Integer value = 1; // Type has "Days" as default value

		if (configHash.get(propertyName) != null) {
			String actionString = (String) configHash.get(propertyName);

			if (actionString.equalsIgnoreCase("days")) {
				value = 1;
			} else if (actionString.equalsIgnoreCase("weekly")) {
				value = 2;
			} else if (actionString.equalsIgnoreCase("monthly")) {
				value = 3;
			} else if (actionString.equalsIgnoreCase("once")) {
				value = 0;
			}else if (actionString.equalsIgnoreCase("atStartup")) {
				value = 6;
			}else if (actionString.equalsIgnoreCase("atLogon")) {
				value = 7;
			}else if (actionString.equalsIgnoreCase("whenIdle")) {
				value = 5;
			}
		}
		return value;
	}

	/**
	 * Maps "everyday", "weekdays" and "onceInEveryDays", in any case, to 1, 2 and 3; a missing or
	 * unknown value gives 1.
	 */
	private Integer getValueForDailyType(LinkedHashMap configHash, String propertyName) {
		Integer value = 1; // Type has "everyday" as default value

		if (configHash.get(propertyName) != null) {
			String actionString = (String) configHash.get(propertyName);

			if (actionString.equalsIgnoreCase("everyday")) {
				value = 1;
			}else if (actionString.equalsIgnoreCase("weekdays")) {
				value = 2;
			}else if (actionString.equalsIgnoreCase("onceInEveryDays")) {
				value = 3;
			}
		}
		return value;
	}

	/**
	 * ORs each month name into the bit used by the MONTHS constants. Matching is case-sensitive,
	 * the text "null" and real nulls are skipped, and unknown names are ignored. For example
	 * ["JAN","MAR","DEC"] gives 0x805 = 2053. The list itself must not be null.
	 */
	public int getMonths(ArrayList months){
		int leng=months.size();
		Integer month=0;
		String monthName = null;

		for(int i=0;i<leng;i++){
			monthName = (String)(months.get(i));			

			if(monthName!=null){

				if(monthName.equalsIgnoreCase("null")){
					continue;
				}

				if(monthName.equals("JAN")){
					month |= 0x01;
				}else if(monthName.equals("FEB")){
					month |= 0x02;
				}else if(monthName.equals("MAR")){
					month |= 0x04;
				}else if(monthName.equals("APR")){
					month |= 0x08;
				}else if(monthName.equals("MAY")){
					month |= 0x10;
				}else if(monthName.equals("JUN")){
					month |= 0x20;
				}else if(monthName.equals("JUL")){
					month |= 0x40;
				}else if(monthName.equals("AUG")){
					month |= 0x80;
				}else if(monthName.equals("SEP")){
					month |= 0x100;
				}else if(monthName.equals("OCT")){
					month |= 0x200;
				}else if(monthName.equals("NOV")){
					month |= 0x400;
				}else if(monthName.equals("DEC")){
					month |= 0x800;
				}

			}
		}
		return month;
	}
	/**
	 * Loads the SchedulerConfig row whose SCHEDULER_CONFIG_ID matches the given id, with all
	 * columns, so getDataObject can copy its stored PASSWD.
	 */
	private Row getOldScheduleConfigRow(Long scheduleConfigId) throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(new Table("SchedulerConfig"));
		Criteria crit = new Criteria(new Column("SchedulerConfig", "SCHEDULER_CONFIG_ID"), scheduleConfigId, 0);
		selectQuery.setCriteria(crit);
		selectQuery.addSelectColumn(new Column(null, "*"));
		DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
		// The returned row is the one held in the fetched data object; the caller reads PASSWD
		// from it directly.
		Row scheduleConfigRow = dataObject.getRow("SchedulerConfig");
		return scheduleConfigRow;
	}
	
	/**
	 * Reverse of the action codes; any code other than 2 or 3 gives "create".
	 */
	private String getStrValueForAction(Integer property) {
		String value = "create";
		if (property == 1) {
			value = "create";
		} else if (property == 2) {
			value = "modify";
		} else if (property == 3) {
			value = "delete";
		}

		return value;
	}

	/**
	 * Reverse of getValueForTimePeriod; any code not listed, including 4, gives "days", which is
	 * why populateConfigDetails passes 3 for a code of 4.
	 */
	private String getStrValueForTimePeriod(Integer property) {
		String value = "days";
		if (property == 1) {
			value = "days";
		} else if (property == 2) {
			value = "weekly";
		} else if (property == 3) {
			value = "monthly";
		} else if (property == 0) {
			value = "once";
		} else if (property == 6) {
			value = "atStartup";
		}  else if (property == 7) {
			value = "atLogon";
		} else if (property == 5) {
			value = "whenIdle";
		}

		return value;
	}

	/**
	 * Reverse of getValueForDailyType; any code other than 2 or 3 gives "everyday".
	 */
	private String getStrValueForDailyType(Integer property) {
		String value = "everyday";
		if (property == 1) {
			value = "everyday";
		} else if (property == 2) {
			value = "weekdays";
		} else if (property == 3) {
			value = "onceInEveryDays";
		}

		return value;
	}

	/**This method is used to check whether given type argument is of given predefined 
	 * type
	 * @param typeArg the type argument
	 * @param preDefinedType one of the predefined types
	 * @return true if the typeArg is representing given predefined type. 
	 * else false.
	 */
	public static final boolean isSet(int typeArg,int preDefinedType) {
		// Every bit of preDefinedType must be present in typeArg. For example isSet(62, MON) is
		// true since 62 & 2 = 2, and isSet(62, SUN) is false since 62 & 1 = 0. A preDefinedType of
		// 0 is always reported as set.
		return (typeArg & preDefinedType) ==  preDefinedType;
	}
}
