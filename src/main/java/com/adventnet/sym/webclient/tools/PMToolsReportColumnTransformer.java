/*
 * Turns raw cells of tools report views into display text. For the schedule column it builds a
 * localized sentence from TIME_PERIOD, START_TIME and the day and month bit masks. The tools
 * column's comma-separated message keys become localized names, and the collid column is blanked
 * or marked not authorized. In one summary view, collection_name also gets a JSON payload linking
 * to the task details page. The constants encode schedule periods, task types and day and month
 * flags, and isSet tests a flag against a mask.
 */
package com.adventnet.sym.webclient.tools;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class PMToolsReportColumnTransformer extends ToolsTransformer {

	private Logger logger = Logger.getLogger(PMToolsReportColumnTransformer.class.getName());

	/**
	 * Schedule time periods
	 */
	public static final int ONCE            = 0;
	public static final int DAILY           = 1;
	public static final int WEEKLY          = 2;
	public static final int MONTHLYDATE     = 3;
	public static final int MONTHLYDAYOFWEEK= 4;
	public static final int ONIDLE          = 5;
	public static final int ATSYSTEMSTART   = 6;
	public static final int ATLOGON         = 7;
	/**
	 * TaskType
	 */

	public static final int CREATETASK = 1;
	public static final int DELETETASK = 3;
	public static final int MODIFYTASK = 2;

	/**
	 * Day-of-week bit flags
	 **/
	public static final int SUN = 0x01;
	public static final int MON = 0x02;
	public static final int TUE = 0x04;
	public static final int WED = 0x08;
	public static final int THU = 0x10;
	public static final int FRI = 0x20;
	public static final int SAT = 0x40;

	/**
	 * These are parallel arrays, with Sunday first. DAYS[i] is the flag labelled DISPLAYDAYS[i],
	 * so an index matches its bit position: SUN is bit 0 and SAT is bit 6.
	 */
	public static final int DAYS[] = {SUN,MON,TUE,WED,THU,FRI,SAT};
	public static final String DISPLAYDAYS[] = {"SUN","MON","TUE","WED","THU","FRI","SAT"};
	public static final String DISPLAYDAYS_I18N[]= {"dc.common.SUNDAY",
		"dc.common.MONDAY",
		"dc.common.TUESDAY",
		"dc.common.WEDNESDAY",
		"dc.common.THURSDAY",
		"dc.common.FRIDAY",
		"dc.common.SATURDAY"};

	/**
	 * Each month has one bit, starting with January at bit 0, so MONTHS[i] equals 1 << i and lines
	 * up with DISPLAYMONTHS[i] and DISPLAYMONTHS_I18N[i].
	 */
	public static final int JAN = 0x00000001;
	public static final int FEB = 0x00000002;
	public static final int MAR = 0x00000004;
	public static final int APR = 0x00000008;
	public static final int MAY = 0x00000010;
	public static final int JUN = 0x00000020;
	public static final int JUL = 0x00000040;
	public static final int AUG = 0x00000080;
	public static final int SEP = 0x00000100;
	public static final int OCT = 0x00000200;
	public static final int NOV = 0x00000400;
	public static final int DEC = 0x00000800;

	public static final int MONTHS[] = {JAN, FEB, MAR, APR, MAY, JUN,
		JUL, AUG, SEP, OCT, NOV, DEC};

	public static final String DISPLAYMONTHS[] = {"JAN", "FEB", "MAR",
		"APR", "MAY", "JUN",
		"JUL", "AUG", "SEP",
		"OCT", "NOV", "DEC"};

	public static final String DISPLAYMONTHS_I18N[]= {"dc.common.JANUARY",
		"desktopcentral.common.February",
		"dc.common.MARCH",
		"dc.common.month.APRIL",
		"dc.common.MAY",
		"dc.common.JUNE",
		"dc.common.JULY",
		"dc.common.month.AUGUST",
		"dc.common.SEPTEMBER",
		"dc.common.OCTOBER",
		"dc.common.NOVEMBER",
		"dc.common.DECEMBER"};



	/**
	 * The parent renders first. This method then overwrites VALUE only for the column aliases it
	 * handles, and any other column keeps the parent's output.
	 */
	public void renderCell(TransformerContext tableContext) {
		try {
			super.renderCell(tableContext);
			HashMap columnProperties = tableContext.getRenderedAttributes();
			Object data = tableContext.getPropertyValue();
			String columnalais = tableContext.getPropertyName();
			ViewContext viewContext = tableContext.getViewContext();
			HttpServletRequest request = viewContext.getRequest();
			String isExport = request.getParameter("isExport");
			if(columnalais.equals("schedule")){
				// These casts unbox, so a null TIME_PERIOD or START_TIME throws, and the catch
				// block sets the cell to --.
				int timeperiod =  (Integer)tableContext.getAssociatedPropertyValue("TIME_PERIOD");
				String message ="";
				long datetime = (Long)tableContext.getAssociatedPropertyValue("START_TIME");
				// START_TIME is multiplied by 1000, treating the stored value as seconds and
				// giving milliseconds to the formatter.
				datetime = datetime *1000;
				String date_time = "";
				String date_date = "";
				String timeFormat = DMUserHandler.getUserTimeFormat();
				String dateFormat = DMUserHandler.getUserDateFormat();
				if(isExport!=null && isExport.equalsIgnoreCase("true"))
				{
					date_time = Utils.getTime(datetime,timeFormat);
					date_date = Utils.getTime(datetime,dateFormat);
				}
				else
				{
					date_time = Utils.getTime(datetime,timeFormat);
					date_date = Utils.getTime(datetime,dateFormat);
				}

				String date = date_date;
				// If the user's time format also prints the date, removing the formatted date
				// leaves only the time. Otherwise time equals date_time unchanged.
				String time = date_time.replace(date_date,"");

				// Idle, startup and logon schedules get fixed text. The idle text is wrapped again
				// further down with the idle minutes.
				if(timeperiod == ONIDLE ){
					message =I18N.getMsg("dc.systools.reportcolTrans.runsIdle");
				}
				else if(timeperiod == ATSYSTEMSTART ){
					message =I18N.getMsg("dc.systools.reportcolTrans.runsStartup");
				}
				else if(timeperiod == ATLOGON ){
					message =I18N.getMsg("dc.systools.reportcolTrans.runsuserlogon");
				}
				else if(timeperiod == DAILY ){
					message = I18N.getMsg("dc.common.SCHEDULED_AT")+ " " +time;
					// TYPE reuses the period constants as codes: 1 means every day, 2 means
					// weekdays, and 3 means every DAYS_INTERVAL days. Any other value keeps only
					// the scheduled-at text before the start date is appended.
					int daily_type = (Integer)tableContext.getAssociatedPropertyValue("TYPE");

					if(daily_type == DAILY){
						message =I18N.getMsg("dc.systools.reportcolTrans.everyDay", new Object[]{message} );
					}else if(daily_type == WEEKLY){
						message =I18N.getMsg("dc.systools.reportcolTrans.everyWeekdays", new Object[]{message} );
					}else if(daily_type == MONTHLYDATE){
						int daily_days = (Integer)tableContext.getAssociatedPropertyValue("DAYS_INTERVAL");
						message =I18N.getMsg("dc.systools.reportcolTrans.everydailydays", new Object[]{message,daily_days} );
					}
					message = I18N.getMsg("dc.systools.reportcolTrans.startingdate", new Object[]{message,date} );
				}
				else if(timeperiod == WEEKLY){
					message =I18N.getMsg("dc.systools.reportcolTrans.schduleAt", new Object[]{time} )+" ";
					String week_days ="";
					String display_days[]=new String[DAYS.length];
                    // DAYS_OF_THE_WEEK is a mask of day flags. For example, 0x22 (MON|FRI) appends
                    // "MON, FRI, " in Sunday-first order, and a null mask lists no days.
                    Integer daysOfTheWeek = (Integer)tableContext.getAssociatedPropertyValue("DAYS_OF_THE_WEEK");
					if(daysOfTheWeek != null) {
						int daysSet = daysOfTheWeek.intValue();
                        for (int i = 0; i < DAYS.length;i++) {
                            if (isSet(daysSet, DAYS[i])) {
                                // Check to see if the integer is one of the days
                                display_days[i] = DISPLAYDAYS[i];
                            }
                        }
                        for(int i=0;i<display_days.length;i++){
                            if(display_days[i] != null) {
                                message +=display_days[i] +", ";
                            }
                        }
                    }

					String msg = I18N.getMsg("dc.common.OF_EVERY");
					// The day list already ends with ", " and is followed by the WEEKS_INTERVAL
					// text and the start date.
					message = message + week_days+" "+ msg +" "+tableContext.getAssociatedPropertyValue("WEEKS_INTERVAL") +" "+I18N.getMsg("dc.common.WEEK_STARTING") +" "+date;
				}
				else if(timeperiod == MONTHLYDATE || timeperiod == MONTHLYDAYOFWEEK){
					message = I18N.getMsg("dc.common.SCHEDULED_AT")+ " " + time;
					int day=0;
					// The array is sized by months and collects month labels from either the DAY
					// branch or the WEEKS branch below.
					String display_days[]=new String[MONTHS.length];
					if(tableContext.getAssociatedPropertyValue("DAY") != null) {
						day = (Integer)tableContext.getAssociatedPropertyValue("DAY");
						int start=1;
						// Convert the day bit flag into its 1-based position
						if(day != 1) {
							// Halving counts up to the highest set bit. For DAY 8 the steps are 8,
							// 4, 2, 1, so start is 4. For 12 the steps are 6, 3, 1, also giving 4.
							// A value of 0 or 1 leaves start at 1.
							while(day>1) {
								day=day/2;
								start++;
							}
						}
						message =I18N.getMsg("dc.systools.reportcolTrans.onDay", new Object[]{message,start})+" ";
						// DATE_MONTHS is a month mask. For example, 0x05 selects JAN and MAR.
						int month = (Integer)tableContext.getAssociatedPropertyValue("DATE_MONTHS");
						for (int i = 0; i < MONTHS.length;i++)
						{
							if (isSet(month, MONTHS[i]))
							{
								// Check to see if the integer is one of the months
								display_days[i] = DISPLAYMONTHS[i];
							}
						}
					}

					// WEEKS gives the ordinal, 1 to 4 or 5 for last, and DOW is a single day flag
					// from 1 to 64. Any other value adds no word but still leaves the surrounding
					// spaces.
					if(tableContext.getAssociatedPropertyValue("WEEKS") != null) {
						message +=" "+I18N.getMsg("dc.common.ON_THE")+ " ";
						int nweek = (Integer)tableContext.getAssociatedPropertyValue("WEEKS");
						int dayofweek = (Integer)tableContext.getAssociatedPropertyValue("DOW");
						if(nweek==1) message +=" "+I18N.getMsg("dc.systools.taskwizardsum.first")+ " ";
						else if(nweek==2) message +=" "+I18N.getMsg("dc.systools.taskwizardsum.second")+ " ";
						else if(nweek==3) message +=" "+I18N.getMsg("dc.systools.taskwizardsum.third")+ " ";
						else if(nweek==4) message +=" "+I18N.getMsg("dc.systools.taskwizardsum.fourth")+ " ";
						else if(nweek==5) message +=" "+I18N.getMsg("dc.systools.taskwizardsum.last")+ " ";

						if(dayofweek==1) message +=" "+I18N.getMsg("dc.common.SUNDAY")+ " ";
						else if(dayofweek==2) message +=" "+I18N.getMsg("dc.common.MONDAY")+ " ";
						else if(dayofweek==4) message +=" "+I18N.getMsg("dc.common.TUESDAY")+ " ";
						else if(dayofweek==8) message +=" "+I18N.getMsg("dc.common.WEDNESDAY")+ " ";
						else if(dayofweek==16) message +=" "+I18N.getMsg("dc.common.THURSDAY")+ " ";
						else if(dayofweek==32) message +=" "+I18N.getMsg("dc.common.FRIDAY")+ " ";
						else if(dayofweek==64) message +=" "+I18N.getMsg("dc.common.SATURDAY")+ " ";
						message +=" " + I18N.getMsg("dc.common.OF_THE_MONTHS") + " ";
						// DOW_MONTHS is a month mask and fills the same label array as
						// DATE_MONTHS.
						int month = (Integer)tableContext.getAssociatedPropertyValue("DOW_MONTHS");
						for (int i = 0; i < MONTHS.length;i++) {
							if (isSet(month, MONTHS[i])) {
								// Check to see if the integer is one of the months
								display_days[i] = DISPLAYMONTHS[i];
							}
						}
					}
					// Month labels are appended in January-first order, each followed by ", ".
					for(int i=0;i<display_days.length;i++){
						if(display_days[i] != null) {
							message +=display_days[i] +", ";
						}
					}

					message = message + I18N.getMsg("dc.common.STARTING") +" "+date;
				}
				// These are separate ifs placed after the chain. ONCE builds its whole text here,
				// and ONIDLE wraps the earlier idle text together with IDLE_MINS.
				if(timeperiod == ONCE){
					message =I18N.getMsg("dc.systools.reportcolTrans.scheduleOn", new Object[]{time,date} );
				}
				if(timeperiod == ONIDLE){
					message =I18N.getMsg("dc.systools.reportcolTrans.startTask_Idle", new Object[]{message} )+" "+tableContext.getAssociatedPropertyValue("IDLE_MINS") +" "+I18N.getMsg("dc.systools.taskwizardsum.minutes");
				}
				// The schedule text is written only when the cell has a value. Otherwise the
				// parent's output stays.
				if(data!=null){
					logger.log(Level.FINEST,"Scheduler details {0}",message);
					columnProperties.put("VALUE",message);
				}
			}
			if(columnalais.equals("tools")){
				if(data!= null){
					String tools = (String)data;
					// Each comma-separated entry is used as a message key without trimming, so
					// "a,b" becomes the two messages joined by ", ".
					String[] tool = tools.split(",");
					String value = "";
					for(int i =0;i<tool.length;i++){
						if(i==0){
							value = I18N.getMsg(tool[i]);
						}else{
							value = value+", "+I18N.getMsg(tool[i]);
						}
					}
					columnProperties.put("VALUE",value);
				}
			}
			if(columnalais.equals("collid")){
				if(data!=null){
					long coll_id = (Long)data;
					ArrayList adminUserList = (ArrayList)request.getAttribute("adminUserList");
					ArrayList excludeROCGUserID = (ArrayList)request.getAttribute("excludeROCGUserID");
					ArrayList excludecollID = (ArrayList)request.getAttribute("excludecollID");
					Long user_ID = (Long)tableContext.getAssociatedPropertyValue("userid");
					// Users in the All_Managed_Computer role always see an empty value. For any
					// other user, the value is empty only if the row's user is in neither the
					// admin list nor the excluded-user list and the collection ID is not excluded;
					// otherwise it is the not-authorized text. Because || short-circuits, the
					// three request-attribute lists are read only for users without the role.
					Boolean isAdmin = DCCoreUserHandler.isUserInRole(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID(), "All_Managed_Computer");
					if (isAdmin || (!adminUserList.contains(user_ID) && !excludeROCGUserID.contains(user_ID) && !excludecollID.contains(coll_id) ) ){
						columnProperties.put("VALUE","");
					} else {
						columnProperties.put("VALUE",I18N.getMsg("dc.common.not_authorized"));
					}
				}
			}
			// In PMToolsSummaryCGReportView, the raw name becomes VALUE and PAYLOAD carries it
			// together with a details link. The link's taskId is the row's URL-encoded collid.
			if("collection_name".equals(columnalais) &&  "PMToolsSummaryCGReportView".equals(viewContext.getUniqueId())){
				columnProperties.put("VALUE",data);
				JSONObject payload = new JSONObject();
				payload.put("deploymentName",data);
				String collectionId = tableContext.getAssociatedPropertyValue("collid").toString();
				payload.put("redirectLink","/webclient#/uems/tools/system-tools/details-task?taskId="+ IAMEncoder.encodeURL(collectionId));
				columnProperties.put("PAYLOAD",payload);
			}			
		} catch(Exception ex) {
			logger.log(Level.WARNING,"Exception occured while rendering cell value for scheduler ", ex);
			// On any failure the cell shows -- in place of partial text.
			HashMap columnProperties = tableContext.getRenderedAttributes();
			columnProperties.put("VALUE", "--");
		}
	}

	/**
	 * Returns true only when every bit of preDefinedType is present in typeArg. For example,
	 * isSet(0x22, MON) is true and isSet(0x22, TUE) is false.
	 */
	private static boolean isSet(int typeArg, int preDefinedType) {
		return (typeArg & preDefinedType) == preDefinedType;
	}
}
