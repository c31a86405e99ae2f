/*
 * Builds the home page state for the on-premise console: the parent handler fills the response map
 * first, then this handler adds database lock details for admin users and refreshes banner
 * messages. Each refresher decides from parameters, cache values, the active database and a
 * corruption JSON file under the server logs whether to hide or unhide a keyed message in
 * MessageProvider. When database corruption is detected, one mail is sent at once and a weekly
 * scheduler is registered, starting on the next Wednesday computed here. The existence of that
 * scheduler keeps the immediate mail from repeating.
 */
package com.me.dcop.home.core;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.DCLicenseHandler;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.home.core.DCCoreHomePageHandler;
import com.me.galderel.server.authentication.util.AgentMstAccessUtil;
import com.me.dcop.maintenance.core.MaintenanceUtil;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.scheduler.SchedulerProviderInterface;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.task.ScheduledDBBackupTask;
import com.me.devicemanagement.onpremise.server.util.ScheduleDBBackupUtil;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.util.UpdatesParamUtil;
import com.me.devicemanagement.onpremise.start.servertroubleshooter.util.ServerTroubleshooterMailerUtil;
import com.me.devicemanagement.onpremise.start.servertroubleshooter.util.ServerTroubleshooterUtil;
import com.me.devicemanagement.onpremise.tools.backuprestore.action.DMDBBackupRestore;
import com.me.devicemanagement.onpremise.tools.backuprestore.util.BackupRestoreUtil;
import com.me.ems.framework.home.core.HomePageHandler;
import com.me.ems.framework.uac.api.v1.model.User;

import java.io.File;
import java.io.FileReader;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class GaldeRelHomePageHandler extends DCCoreHomePageHandler implements HomePageHandler
{
	private static Logger logger = Logger.getLogger(GaldeRelHomePageHandler.class.getName());
	@Override
	public void setHomePageMessagesAndDetails(User user, Map<String,Object> responseMap) throws Exception
	{
		// The parent runs first, so any key put below replaces a same-named entry it may have set
		// in responseMap.
		super.setHomePageMessagesAndDetails(user, responseMap);

		String licenseType = DCLicenseHandler.getInstance().getLicenseType();
		boolean isAdminUser = user.isAdminUser();
		// Lock and active database details go only to admin users whose license type is anything
		// other than "T", compared case-insensitively.
		if(isAdminUser && !licenseType.equalsIgnoreCase("T")) {
			responseMap.put("notifyDBLock", SyMUtil.notifyDBLockToUser());
			responseMap.put("activeDB", DBUtil.getActiveDBName());
		}
		// The message refresh runs for every user, admin or not, because message visibility is
		// held in MessageProvider rather than in the per-user response map.
		setOnpremiseHomePageMessages();
	}

	/**
	 * Runs the refreshers in a fixed order. An exception thrown by one of them propagates and
	 * skips every refresher after it.
	 */
	public static void setOnpremiseHomePageMessages() throws Exception
	{
		String licenseType = DCLicenseHandler.getInstance().getLicenseType();
		setEvaluatorInfo(licenseType);
		hideOrUnhideHotfixMsg();
	        hideOrUnhideNewFeatureMsg();
		AgentMstAccessUtil.handleAgentServerAuthenticationMessage();
		//Indexcorruption and Page Corruption Msg
		hideOrUnhideCorruptionMsg();
		hideOrUnhideMssqlMsg();
		ToolsCommonUtil.getInstance().showOrHideFTPortRemovalMessage();
	}

	private static void hideOrUnhideMssqlMsg() {
		// The backup permission warning only matters when MSSQL is active and the .bak backup
		// format is enabled. In every other case it is hidden.
		if(DBUtil.getActiveDBName().equalsIgnoreCase("mssql") && DMDBBackupRestore.isBakFormatEnabled) {
			try {
				if (ScheduleDBBackupUtil.isMssqlDBPermissionsAvailableToTakeBakBackup(false)) {
					MessageProvider.getInstance().hideMessage("NO_BACKUP_PERMISSION_WARNING");
				}else {
					MessageProvider.getInstance().unhideMessage("NO_BACKUP_PERMISSION_WARNING");
				}
			}catch(Exception ex) {
				// A failed permission check is treated like missing permission, so the warning is
				// shown rather than silently hidden.
				MessageProvider.getInstance().unhideMessage("NO_BACKUP_PERMISSION_WARNING");
			}
		}else {
			MessageProvider.getInstance().hideMessage("NO_BACKUP_PERMISSION_WARNING");
		}
	}

	/**
	 * Only a "T" license resets EvaluatorInfoModified. Boolean.parseBoolean returns false for null
	 * or any text other than "true" in any case, so in those cases nothing is written.
	 */
	public static void setEvaluatorInfo(String licenseType) {
		if(licenseType.equals("T")){
			String evaluatorInfoChanged = SyMUtil.getSyMParameter("EvaluatorInfoModified");
			if(Boolean.parseBoolean(evaluatorInfoChanged)){
				SyMUtil.updateSyMParameter("EvaluatorInfoModified", "false");
			}
		}
	}

	/**
	 * Hides the hotfix message and, for plugin logins, shows it again when the product update message details are available.
	 */
	public static void hideOrUnhideHotfixMsg()
	{
		// Hiding first means the message stays hidden unless every condition below holds.
		MessageProvider.getInstance().hideMessage("HOTFIX_AVAILABLE_MSG");
		String isPuginLogin = CacheAccess.getStringImpl().OrgCache.key("isPuginLogin").get();
		// A null cache value counts as a non-plugin login.
		if (isPuginLogin !=null && isPuginLogin.equalsIgnoreCase("PLUGIN_LOGIN")) {
			HashMap updateProductMsg = UpdatesParamUtil.getUpdateProductMsg();
			String updateMsg = (String) updateProductMsg.get("PRODUCT_UPDATE_MSG");
			String updateURL = (String) updateProductMsg.get("UPDATE_DOWNLOAD_URL");
			String updateTitle = (String) updateProductMsg.get("PRODUCT_UPDATE_MSG_TITLE");
			// All three values must be non-null and non-empty. For example, an empty title keeps
			// the message hidden even when the URL is present.
			if (updateMsg!=null && updateURL!=null && updateTitle!=null && !updateMsg.isEmpty() && !updateURL.isEmpty() && !updateTitle.isEmpty()){
				MessageProvider.getInstance().unhideMessage("HOTFIX_AVAILABLE_MSG");
			}
		}
	}

        public static void hideOrUnhideNewFeatureMsg() {
            String showFeatureMessage = SoMUtil.getSoMParameter("SHOW_NEW_FEATURE");
            // Customers that are neither MSP nor SAS never see the new feature message, whatever
            // SHOW_NEW_FEATURE holds.
            if (!CustomerInfoUtil.getInstance().isMSPorSAS()) {
                showFeatureMessage = Boolean.FALSE.toString();
            }
            if (Boolean.parseBoolean(showFeatureMessage)) {
                String isNewFtMsgHidden = SyMUtil.getSyMParameter("IS_NEW_FEATURE_MSG_HIDDEN");
                // Null or "true" unhides the message and "false" hides it. Any other value, such
                // as "TRUE", matches neither exact comparison and leaves visibility unchanged.
                if (isNewFtMsgHidden == null || "true".equals(isNewFtMsgHidden)) {
                    MessageProvider.getInstance().unhideMessage("DC_NEW_FEATURE_MSG");
                } else if ("false".equals(isNewFtMsgHidden)) {
                    MessageProvider.getInstance().hideMessage("DC_NEW_FEATURE_MSG");
                }
            } else {
                MessageProvider.getInstance().hideMessage("DC_NEW_FEATURE_MSG");
            }
        } 

	public static void hideOrUnhideCorruptionMsg() {

		boolean isIndexCorruptionOccured = false;
		boolean isPageCorruptionOccured = false;
		String flagForSendingMail=null;
		logger.log(Level.INFO,"*******Checking For Database Index and Page corruption *****");

		final String jsonPath = System.getProperty("server.home") + File.separator + "logs" + File.separator + "corruptionInfo.json";
		logger.log(Level.FINE,"corruptionInfo.json file path : " + jsonPath);
		final File jsonFile = new File(jsonPath);
		// Three outcomes are possible. If the file is missing, or the database is not postgres,
		// all three corruption messages are hidden; only postgres with the file present reads its
		// contents.
		if (jsonFile.exists()) {
			if(DBUtil.getActiveDBName().equals("postgres")) {
				logger.log(Level.FINE,"corruptionInfo.json file exists");
				final JSONParser jsonParser = new JSONParser();
				try (FileReader reader = new FileReader(jsonFile)) {
					final Object jsonValue = jsonParser.parse(reader);
					final JSONObject object = (JSONObject) jsonValue;
					// The file is expected to be an object whose "current" array holds objects
					// with an "id". A parse error, bad cast or missing key goes to the catch
					// below, and any flags already set by earlier entries are kept.
					final JSONArray current_array = (JSONArray) object.get("current");
					for (final Object i : current_array) {
						final JSONObject json = (JSONObject) i;
						// Ids 1 and 8 mark index corruption and id 2 marks page corruption. The
						// mail flag takes the last match: for current = [{id:1},{id:2}] both flags
						// are true and the mail is about page corruption.
						if (Integer.parseInt(json.get("id").toString()) == 8 || Integer.parseInt(json.get("id").toString()) == 1) {
							logger.log(Level.WARNING, "Index corruption found. Need to run the server maintenance."
									+"Going to show the alert message in home page");
							isIndexCorruptionOccured = true;
							flagForSendingMail = "Index_Corruption";
						}
						if (Integer.parseInt(json.get("id").toString()) == 2) {
							logger.log(Level.WARNING, "Page corruption in database found. Need to restore the latest dump backup to"
									+ "resolve the issue");
							isPageCorruptionOccured = true;
							flagForSendingMail = "Page_Corruption";
						}
					}
				} catch (Exception e) {
					logger.log(Level.INFO,"Exception occured while reading the corruptionInfo.json file ",e);
				}
				// Mail scheduling happens before the messages are updated, and it catches its own
				// exceptions, so a mail failure does not block the message changes.
				if (isIndexCorruptionOccured || isPageCorruptionOccured) {
				scheduleCorruptionEmail(flagForSendingMail);
		       }
				if (isIndexCorruptionOccured) {
					// With maintenance scheduled, the run message replaces the configure message.
					// Otherwise only the configure message is unhidden and RUN_MAINTENANCE_WINDOW
					// is left as it was.
					if (MaintenanceUtil.isMaintenanceScheduled()) {
						MessageProvider.getInstance().unhideMessage("RUN_MAINTENANCE_WINDOW");
						MessageProvider.getInstance().hideMessage("CONFIGURE_MAINTENANCE_WINDOW_INDEX_CORRUPTION");
					} else {
						MessageProvider.getInstance().unhideMessage("CONFIGURE_MAINTENANCE_WINDOW_INDEX_CORRUPTION");
					}
				} else {
					MessageProvider.getInstance().hideMessage("RUN_MAINTENANCE_WINDOW");
					MessageProvider.getInstance().hideMessage("CONFIGURE_MAINTENANCE_WINDOW_INDEX_CORRUPTION");
				}
				if (isPageCorruptionOccured) {
					MessageProvider.getInstance().unhideMessage("PAGE_CORRUPTION");
				} else { 
					MessageProvider.getInstance().hideMessage("PAGE_CORRUPTION");
				}
			}else {
				MessageProvider.getInstance().hideMessage("RUN_MAINTENANCE_WINDOW");
				MessageProvider.getInstance().hideMessage("CONFIGURE_MAINTENANCE_WINDOW_INDEX_CORRUPTION");
				MessageProvider.getInstance().hideMessage("PAGE_CORRUPTION");
			}
		} else {
			logger.log(Level.INFO,"corruptionInfo.json does not exists. No exceptions or corruption found.");
			MessageProvider.getInstance().hideMessage("RUN_MAINTENANCE_WINDOW");
			MessageProvider.getInstance().hideMessage("CONFIGURE_MAINTENANCE_WINDOW_INDEX_CORRUPTION");
			MessageProvider.getInstance().hideMessage("PAGE_CORRUPTION");
		}
	}

	/**
	 * The named scheduler serves as a once-only guard. Only when it does not yet exist is a mail
	 * sent at once and the scheduler created, so later home page loads skip both steps.
	 */
	private static void scheduleCorruptionEmail(String corruptionString) {

		try {
              logger.log(Level.INFO,"going to create scheduler for corruption email");
			String schedulerName = "WeeklyDBCorruptionEmail";
			SchedulerProviderInterface scheduler = ApiFactoryProvider.getSchedulerAPI();
				if (!scheduler.isScheduleCreated(schedulerName)) {
                logger.log(Level.INFO,"Send mail now ");
				// sendMail swallows its own exceptions, so the scheduler is still created when the
				// immediate mail fails.
				sendMail(corruptionString);	
                logger.log(Level.INFO,"mail sent for index/page corription");
				String date =getDate();
				HashMap schedulerProps = new HashMap();
				schedulerProps.put("workEngineId", "DesktopCentral");
				schedulerProps.put("operationType", String.valueOf(5004));
				schedulerProps.put("workflowName", "WeeklyCorruptionEmailTask");
				schedulerProps.put("schedulerName", schedulerName);
				schedulerProps.put("taskName", "WeeklyCorruptionEmail");
				schedulerProps.put("className", "com.me.galderel.server.task.WeeklyCorruptionEmailTask");
				schedulerProps.put("description", "Corruption Email Weekly Task");
				schedulerProps.put("schType", "Weekly");
				// The scheduler is set to weekly on Wednesday at 11:00:00, starting on the date
				// from getDate, which is the next Wednesday or today if today is Wednesday.
				schedulerProps.put("daysOfWeek", String.valueOf(Calendar.WEDNESDAY));
				schedulerProps.put("time", "11:00:00");
				schedulerProps.put("date", date);
                logger.log(Level.INFO,"adding corruption scheduler ");
				scheduler.createScheduler(schedulerProps);
                logger.log(Level.INFO,"scheduler created for index/ page corruption ");
			}else {
				logger.log(Level.INFO,"Scheduler for weekly mail corruption is akready created");
			}
		}catch(Exception ex) {
			logger.log(Level.WARNING,"Exception while sending alert mail",ex);
		}
	}

	/**
	 * An argument other than the two corruption strings, compared case-insensitively, leaves both
	 * the subject and the content null. Those nulls are still passed on to the mail steps.
	 */
	public static void sendMail(String corruptionString) {
		try{
			logger.log(Level.INFO,"inside send mail ");
			String mailSubject = null;
			String mailContent = null;
			ServerTroubleshooterUtil obj=new ServerTroubleshooterUtil();
			if (corruptionString.equalsIgnoreCase("Index_Corruption")) {
				mailSubject = I18N.getMsg("dc.admin.common.index_Corruption_Subject");
				mailContent = I18N.getMsg("dc.admin.common.index_Corruption_Content");
			} else if (corruptionString.equalsIgnoreCase("Page_Corruption") ){
				mailSubject = I18N.getMsg("dc.admin.common.page_Corruption_Subject");
				String dumpBackupPath = BackupRestoreUtil.getInstance().getDefaultBackupLocation() + File.separator + "DumpBackup";
				// Page corruption content depends on whether the last dump backup properties under
				// the default backup location's DumpBackup folder record a non-empty dumpFileName.
				// When they do, the content includes that folder path.
				Properties lastDumpBackupProp = new ScheduledDBBackupTask().getLastDumpBackupProp(dumpBackupPath);
				String dumpFileName = lastDumpBackupProp.getProperty("dumpFileName");
				if(dumpFileName !=null && dumpFileName.length() > 0){
					mailContent = I18N.getMsg("dc.admin.common.page_Corruption_Content_1",dumpBackupPath);
				}else{
					mailContent = I18N.getMsg("dc.admin.common.page_Corruption_Content_2");
				}
			}
			// The content is wrapped into a map, then turned into XML, then into HTML before it is
			// mailed.
			HashMap troubleShootMap = obj.getHashMapToGenerateEmailContent(mailContent);
			String bodyContentXML = obj.generateXMLFromHashMap(troubleShootMap, "root", "troubleshoot");
			String bodyContent = ServerTroubleshooterUtil.getHTMLContentFromXML(bodyContentXML);
			ServerTroubleshooterMailerUtil.sendMail(bodyContent, mailSubject);
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception occured ",e);
		}
	}	
	// Start date (month/day/year) for the weekly corruption mail scheduler.
	private static String getDate() {
		Calendar c = Calendar.getInstance();
		int day = c.get(Calendar.DAY_OF_WEEK);
		int count = 0;
		// Calendar numbers the days from SUNDAY=1 to SATURDAY=7, so day stays in 1..7 and the loop
		// ends only at the break. From Friday (6) it steps 7, wraps to 1, then 2, 3, 4, giving
		// count 5.
		while (day > 0) {
			if (day == Calendar.WEDNESDAY) {
				break;
			}
			count++;
			day++;
			if (day > Calendar.SATURDAY) {
				day = Calendar.SUNDAY;
			}
		}
		// Calendar.add rolls the date over into the next month or year. For example, Friday 29
		// December plus 5 days gives 01/03 of the next year.
		c.add(Calendar.DATE, count);
		String dd = getNumber(c.get(Calendar.DATE));
		// Calendar.MONTH is zero-based, so 1 is added: January 0 becomes "01".
		String mn = getNumber(c.get(Calendar.MONTH) + 1);
		int yyyy = c.get(Calendar.YEAR);
		String date = mn + "/" + dd + "/" + yyyy;
		logger.log(Level.FINE,"Date for task "+date);
		return date;
	}

	/**
	 * Pads single digits to two characters, for example 7 becomes "07" while 12 stays "12".
	 */
	private static String getNumber(int num) {
		String number = "00";
		if (num < 10) {
			number = "0" + num;
		} else {
			number = String.valueOf(num);
		}
		return number;
	}
}
