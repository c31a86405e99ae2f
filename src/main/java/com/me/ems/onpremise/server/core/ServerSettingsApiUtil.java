/*
 * Reads and saves the general server settings behind an admin settings API: HTTPS enforcement,
 * default login domain, browser launch, silent update auto-approve, start on boot, log level with
 * a timed DEBUG expiry, notification message and a web console access notice, plus the e-mail
 * alert for server startup failure. commonServerSettingsParameters builds the map the client
 * reads, and saveCommonServerSettingsData takes a map with the same keys, compares most values
 * with the stored ones, writes only the changed ones and records an event through updateEvent for
 * most changes. Choosing DEBUG schedules a task through enableDebugLevel that reverts the level
 * after a number of hours checked against getDebugLevelTimeRange. The startup-failure alert is
 * kept both as a database e-mail row and, with encrypted SMTP fields, in a properties file under
 * conf/user-conf.
 */
package com.me.ems.onpremise.server.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.admin.LogLevelDisableTask;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;
import com.me.devicemanagement.onpremise.server.silentupdate.ondemand.SilentUpdateHandler;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.start.StartupUtil;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.devicemanagement.onpremise.webclient.admin.UserController;
import com.me.devicemanagement.onpremise.webclient.admin.certificate.CertificateUtil;
import com.me.devicemanagement.onpremise.winaccess.WinAccessProvider;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.core.utils.JacksonUtils;
import com.me.ems.onpremise.server.util.ServerSettingsUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ServerSettingsApiUtil {
	private static Logger logger = Logger.getLogger("ServerSettingsLogger");
	
	/**
	 * Writes the alert and SMTP settings to mail-settings.props, encrypting host, port and
	 * password with CryptoUtil first; user name and password are written only when mail.smtp.auth
	 * parses as true. Every exception is logged and swallowed, so a caller such as
	 * updateEmailAlertInfo never learns that the file was not written.
	 */
	public static void saveSmtpConfigIntoFile(Properties prop) {
		 try {
	            String mailConfig = SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + "user-conf" + File.separator + "mail-settings.props";
	            File mailSettingsFile = new File(mailConfig);
	            // mkdir creates only the last directory, so if conf itself is missing it returns
	            // false, which is only logged, and the write below then fails into the catch.
	            if (!mailSettingsFile.getParentFile().exists()) {
	                logger.log(Level.INFO, "Folder not available : {0}", mailSettingsFile.getParentFile().exists());
	                logger.log(Level.INFO, "Is Folder Created : {0}", mailSettingsFile.getParentFile().mkdir());
	            }
	            if (!mailSettingsFile.exists()) {
	                mailSettingsFile.createNewFile();
	            }
	            String password = CryptoUtil.encrypt(prop.getProperty("mail.smtp.password"));
	            String host = CryptoUtil.encrypt(prop.getProperty("mail.smtp.host"));
	            String port = CryptoUtil.encrypt(prop.getProperty("mail.smtp.port"));

	            // Only the keys set below reach the file; other entries of prop are not copied.
	            // Properties.setProperty throws NullPointerException on a null value, so a missing
	            // isEmailAlertEnabled or receiverAddress aborts the write into the catch.
	            Properties tmp = new Properties();
	            tmp.setProperty("isEmailAlertEnabled",prop.getProperty("isEmailAlertEnabled"));
	            tmp.setProperty("smtpHost", host);
	            tmp.setProperty("smtpPort", port);
	            String smtpAuthProperty = prop.getProperty("mail.smtp.auth");
				boolean isAuthenticationNeeded = smtpAuthProperty != null && Boolean.parseBoolean(smtpAuthProperty);
	            tmp.setProperty("needAuthentication", String.valueOf(isAuthenticationNeeded));
	            if (isAuthenticationNeeded) {
					String smtpUser = prop.getProperty("mail.smtp.user");
					tmp.setProperty("smtpUserName", smtpUser != null ? smtpUser : "");
					tmp.setProperty("smtpPassword", password != null ? password : "");
				}
	            
	            	 if (prop.containsKey("mail.fromAddress")) {
	                 tmp.setProperty("senderAddress", prop.getProperty("mail.fromAddress"));
	             }
	            tmp.setProperty("receiverAddress",prop.getProperty("receiverAddress"));
	            // String.valueOf on an absent key stores the text "null" rather than failing.
	            tmp.setProperty("tlsEnabled", String.valueOf(prop.get("mail.smtp.starttls.enable")));
	            tmp.setProperty("smtpsEnabled", String.valueOf(prop.get("mail.smtp.isSMTPSEnabled")));
	            StartupUtil.storeProperties(tmp, mailConfig);
	        } catch (Exception e) {
	            logger.log(Level.SEVERE, "Exception occurred while creating mail-config file..", e);
	        }
	}
	
	/**
	 * Adds the login-page domain map under defaultDomainSettingList only when one is returned;
	 * otherwise returnMap is left unchanged.
	 */
	public void authenticationDomainList(Map<String, Object> returnMap) {
		UserController userController = new UserController();
		TreeMap domainList = userController.getADDomainNamesForLoginPage();
		if (domainList != null) {
			returnMap.put("defaultDomainSettingList", domainList);
		}
	}

	/**
	 * Gathers the current value of every general setting into one map for the client. An exception
	 * in the main block stops filling, and the partly filled map is still returned.
	 */
	public Map<String, Object> commonServerSettingsParameters(){
		Map<String, Object> returnMap = new HashMap() ;
		// Falls back to the relative path ".." when the server home cannot be resolved to a
		// canonical path.
		String serverHome = "..";
		try {
			serverHome = new File(ApiFactoryProvider.getUtilAccessAPI().getServerHome()).getCanonicalPath();
		}
		catch (Exception ex) {
			logger.log(Level.INFO, "Exception while getting serverHome location", ex);
		}

		try {
			boolean isSilentUpdateDisabled = WinAccessProvider.getInstance().
					isSilentUpdateDisabled(serverHome);
			// When silent update is disabled for this installation, auto-approve is reported as
			// off and isEMMDisabled as true, whatever the handler's stored state.
			if(isSilentUpdateDisabled) {
				returnMap.put("silentUpdateSettings",false);
				returnMap.put("isEMMDisabled",true);
			}
			else {
				returnMap.put("silentUpdateSettings",new SilentUpdateHandler().isAutoApproveEnabled());
				returnMap.put("isEMMDisabled",false);
			}

			returnMap.put("launchDefaultBrowser",ServerSettingsUtil.getDefaultClientSettings());
			returnMap.put("logLevel",SyMUtil.getCurrentLogLevel());
			returnMap.put("logLevelDisableRange", getDebugLevelTimeRange());

			String enableHttps = SyMUtil.getSyMParameter("ENABLE_HTTPS");
			// A missing or empty ENABLE_HTTPS reads as false, and so does any value
			// Boolean.valueOf does not take as "true".
			if(enableHttps != null && !enableHttps.equals("")) {
				returnMap.put("enableHttps",Boolean.valueOf(enableHttps));
			}
			else {
				returnMap.put("enableHttps", Boolean.FALSE);
			}
			CertificateUtil certificateUtil = CertificateUtil.getInstance();
			String serverCertificatePath = certificateUtil.getServerCertificateWebSettingsFilePath();
			// Certificate details are added only when both the certificate path and its details
			// are found.
			if (serverCertificatePath !=null) {
				Map<String, Object> certificateDetails = certificateUtil.getCertificateDetails(serverCertificatePath);
				if (certificateDetails != null) {
					returnMap.put("certificateDetails", certificateDetails);
				}
			}

			CustomerInfoUtil customerInfoUtil = CustomerInfoUtil.getInstance();
			boolean isMSP = customerInfoUtil.isMSP();
			// Domain keys are sent only for non-MSP setups; saveCommonServerSettingsData reads
			// them under the same condition.
			if(!isMSP){
				// parseBoolean gives false for a missing parameter.
				Boolean hideLoginDomainList = Boolean.parseBoolean(SyMUtil.getServerParameter("HIDE_LOGIN_DOMAIN_LIST"));
				if(hideLoginDomainList == null) {
					hideLoginDomainList = Boolean.FALSE;
				}
				returnMap.put("hideLoginDomainList", hideLoginDomainList);

				String defaultDomain = SyMUtil.getSyMParameter("DEFAULT_DOMAIN");
				if (defaultDomain == null) {
					defaultDomain = "dcLocal";
				}
				returnMap.put("defaultDomainName", defaultDomain);
			}

			returnMap.put("startServerOnBootup", ServerSettingsUtil.isStartServerOnBootup());
			String showMessage = SyMUtil.getSyMParameter("SHOW_NOTIFICATION_MESSAGE");
			if (showMessage != null) {
				returnMap.put("showNotificationMessage", showMessage);
			} else {
				returnMap.put("showNotificationMessage", "true");
			}
			
			// The notice's fields are merged at the top level of the map, so its keys share one
			// namespace with the settings above.
			returnMap.putAll(WebConsoleAccessNotice.fromSyMParameters().toMap());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception : ", e);
		}
		return returnMap;
	}

	public void getEmailAlertConfigInfo(Map<String, Object> dynaForm) {
		try {
			DataObject mailDObj = SyMUtil.getEmailAddDO("ServerStartupFailure");
			// An existing startup-failure address row is returned as stored in EMAIL_ADDR.
			if(!mailDObj.isEmpty()) {
				Row row = mailDObj.getRow("EMailAddr");
				String emailIDS = (String) row.get("EMAIL_ADDR");
				dynaForm.put("emailID", emailIDS);
			} else {
				// No address configured yet: suggest the e-mail addresses of up to three administrators
				try {
					// Joins contact info to login, role mapping and role, keeping users whose role
					// name is one of the administrator roles, then loads their AaaContactInfo rows
					// by CONTACTINFO_ID.
					List<String> getAdministratorRole = DMUserHandler.getAdminRoles();
					SelectQuery selectQuery = new SelectQueryImpl(new Table("AaaUserContactInfo"));
					selectQuery.addSelectColumn(new Column("AaaUserContactInfo","CONTACTINFO_ID"));
					selectQuery.addSelectColumn(new Column("AaaUserContactInfo","USER_ID"));
					selectQuery.addJoin(new Join("AaaUserContactInfo","AaaLogin",new String[] {"USER_ID"},new String[] {"USER_ID"},Join.INNER_JOIN));
					selectQuery.addJoin(new Join("AaaLogin","UsersRoleMapping",new String[] {"LOGIN_ID"},new String[] {"LOGIN_ID"},Join.INNER_JOIN));
					selectQuery.addJoin(new Join("UsersRoleMapping","UMRole",new String[] {"UM_ROLE_ID"},new String[] {"UM_ROLE_ID"},Join.INNER_JOIN));
					selectQuery.setCriteria(new Criteria(new Column("UMRole","UM_ROLE_NAME"),getAdministratorRole.toArray(),QueryConstants.IN));
					DataObject dataObject = SyMUtil.getPersistenceLite().get(selectQuery);
					ArrayList<Long> userContactInfoID = new ArrayList<>();
					Iterator userList = dataObject.getRows("AaaUserContactInfo");
					while(userList.hasNext()){
						Row row = (Row)userList.next();
						userContactInfoID.add(Long.parseLong(row.get("CONTACTINFO_ID").toString()));
					}
					Criteria criteria = new Criteria(new Column("AaaContactInfo", "CONTACTINFO_ID"),userContactInfoID.toArray(new Long[userContactInfoID.size()]),QueryConstants.IN);
					DataObject userContactInfo = DataAccess.get("AaaContactInfo", criteria);
					if(!userContactInfo.isEmpty()) {
						Iterator iterator = userContactInfo.getRows("AaaContactInfo");
						// LinkedHashSet keeps first-seen order and drops repeats, so the result
						// holds up to three distinct addresses; rows a@x, a@x, b@x, c@x, d@x give
						// "a@x,b@x,c@x".
						Set<String> emailIDList = new LinkedHashSet<String>();
						while (iterator.hasNext()) {
							Row row = (Row) iterator.next();
							String mailID = (String)row.get("EMAILID");
							// A null EMAILID throws here; the inner catch logs without the
							// exception and emailID is left unset.
							mailID = mailID.trim();
							emailIDList.add(mailID);
							if (emailIDList.size() == 3){
								break;
							}
						}
						dynaForm.put("emailID", String.join(",", emailIDList));
					}else{
						dynaForm.put("emailID", "");
					}
				}catch (Exception ex) {
					logger.log(Level.SEVERE, "Exception occurred ");
				}
			}
		}catch (Exception exp) {
			logger.log(Level.WARNING, "Exception while getting email-address for server failure notification page ", exp);
		}
	}
	
	/**
	 * Expects showNotificationMessage, enableHttps, launchDefaultBrowser, silentUpdateSettings and
	 * startServerOnBootup (the last four Boolean), logLevel as a String, defaultDomainName and
	 * hideLoginDomainList for non-MSP, and an optional Integer disableLogLevelInHours. A missing
	 * key or wrong type fails with an unchecked exception that becomes APIException GENERIC0005;
	 * steps already applied stay saved, as there is no rollback.
	 */
	public void saveCommonServerSettingsData(Map<String,Object> dataMap) throws Exception {
		try {
			String showMessage = SyMUtil.getSyMParameter("SHOW_NOTIFICATION_MESSAGE");
			// Compared with String.equals, so a value that is not a String is rewritten on every
			// save.
			if (showMessage == null || !showMessage.equals(dataMap.get("showNotificationMessage"))) {
				SyMUtil.updateSyMParameter("SHOW_NOTIFICATION_MESSAGE", dataMap.get("showNotificationMessage").toString());
			}
			String enableHttpsDb = SyMUtil.getSyMParameter("ENABLE_HTTPS");
			// HTTPS can be changed only while insecure communication is not disabled, and only
			// when the request differs from the stored value or none is stored.
			if (!EnforceSecurePortUtil.isInsecureCommDisabled() && ((enableHttpsDb == null) || (Boolean.valueOf(enableHttpsDb).booleanValue()
					!= ((Boolean) dataMap.get("enableHttps")).booleanValue()))) {
				SyMUtil.updateSyMParameter("ENABLE_HTTPS", ((Boolean) dataMap.get("enableHttps")).toString());
				if((Boolean)dataMap.get("enableHttps")) {
					ServerSettingsUtil.updateHttpsEnabledStatus(true);
					updateEvent("ems.admin.generalsettings.Enable_Https", null);
				}
				else {
					ServerSettingsUtil.updateHttpsEnabledStatus(false);
					updateEvent("ems.admin.generalsettings.Disable_Https", null);
				}
				// The web server property and the restart-message flag follow the database change;
				// if this part fails, the parameter and HTTPS status have already been updated.
				try {
					WebServerUtil.addOrUpdateWebServerProps("enforce.https.communication", dataMap.get("enableHttps").toString());
					System.setProperty("showInsecureCommRestartMsg", "true");
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Exception while updating web server setting of enforce.https.communication", e);
				}
			}

			CustomerInfoUtil customerInfoUtil = CustomerInfoUtil.getInstance();
			boolean isMSP = customerInfoUtil.isMSP();
			if(!isMSP) {
				String defaultDomainName = SyMUtil.getSyMParameter("DEFAULT_DOMAIN");
				if ((defaultDomainName == null) || !defaultDomainName.equals(dataMap.get("defaultDomainName").toString())) {
					SyMUtil.updateSyMParameter("DEFAULT_DOMAIN", dataMap.get("defaultDomainName").toString());
					updateEvent("ems.admin.generalsettings.Default_Domain", dataMap.get("defaultDomainName").toString());
				}

				String hideLoginDomainList = SyMUtil.getServerParameter("HIDE_LOGIN_DOMAIN_LIST");
				// Unlike the domain name, a change here is saved without an event log entry.
				if((hideLoginDomainList == null) || !hideLoginDomainList.equals(dataMap.get("hideLoginDomainList").toString())) {
					SyMUtil.updateServerParameter("HIDE_LOGIN_DOMAIN_LIST", dataMap.get("hideLoginDomainList").toString());
				}
			}

			boolean clientSetting = ServerSettingsUtil.getDefaultClientSettings();
			Boolean launchDefaultBrowser = (Boolean) dataMap.get("launchDefaultBrowser");
			// The Boolean from the map is unboxed for this comparison.
			if(clientSetting != launchDefaultBrowser) {
				ServerSettingsUtil.clientSettings(launchDefaultBrowser);
				if(launchDefaultBrowser) {
					updateEvent("ems.admin.generalsettings.Enable_Launch_Client", null);
				}
				else {
					updateEvent("ems.admin.generalsettings.Disable_Launch_Client", null);
				}
			}

			boolean isSilentUpdateEnabled = new SilentUpdateHandler().isAutoApproveEnabled();
			if(isSilentUpdateEnabled != (Boolean)dataMap.get("silentUpdateSettings")) {
				setSilentUpdateSettings((Boolean)dataMap.get("silentUpdateSettings"));
				if((Boolean)dataMap.get("silentUpdateSettings")) {
					updateEvent("ems.admin.generalsettings.Enable_Silent_Update", null);
				}
				else {
					updateEvent("ems.admin.generalsettings.Disable_Silent_Update", null);
				}
			}
			boolean startServerCurrVal = ServerSettingsUtil.isStartServerOnBootup();
			boolean startServerNewVal = (Boolean)dataMap.get("startServerOnBootup");
			if (startServerCurrVal != startServerNewVal) {
				ServerSettingsUtil.setServerStartOnBootup(startServerNewVal);
				if (startServerNewVal) {
					updateEvent("ems.admin.generalsettings.Enable_Start_Server", null);
				} else {
					updateEvent("ems.admin.generalsettings.Disable_Start_Server", null);
				}
			}

			String oldLogLevel = SyMUtil.getCurrentLogLevel();
			String newLogLevel = (String) dataMap.get("logLevel");
			// The change check ignores case, so "debug" over a stored "DEBUG" is no change; moving
			// to NORMAL also clears the DEBUG expiry parameters.
			if(!oldLogLevel.equalsIgnoreCase(newLogLevel)) {
				SyMUtil.changeLogLevel(newLogLevel);
				updateEvent("ems.admin.generalsettings.Log_Level", newLogLevel);
				if (newLogLevel.equals("NORMAL")){
					SyMUtil.deleteSyMParameter("DISABLE_DEBUG_TASK_TIME");
					SyMUtil.deleteSyMParameter("DISABLE_DEBUG_TASK_HOURS");
				}
			}

			String disableDebugTaskHoursInDB = SyMUtil.getSyMParameter("DISABLE_DEBUG_TASK_HOURS");
			Integer disableDebugTaskHoursFromRequest = (Integer) dataMap.getOrDefault("disableLogLevelInHours",2);
			// Runs whenever the requested level is DEBUG and the hours differ from the stored
			// ones, even if the level did not change; already in DEBUG with stored "4", a request
			// for 8 schedules a new expiry 8 hours from now. A value outside the allowed set falls
			// back to the smallest, so 5 becomes 2 with the default set.
			if (newLogLevel.equals("DEBUG") && !String.valueOf(disableDebugTaskHoursFromRequest).equals(disableDebugTaskHoursInDB)) {
				SortedSet<Integer> timeRange = getDebugLevelTimeRange();
				logger.log(Level.INFO, "Hours to disable DEBUG log level chosen in UI is : {0}",
						disableDebugTaskHoursFromRequest);
				disableDebugTaskHoursFromRequest = timeRange.contains(disableDebugTaskHoursFromRequest) ? disableDebugTaskHoursFromRequest
						: timeRange.first();
				logger.log(Level.INFO, "Hours to disable DEBUG log level after server validation is : {0}", disableDebugTaskHoursFromRequest);
				enableDebugLevel(disableDebugTaskHoursFromRequest);
			}
			saveWebConsoleAccessNotice(dataMap);
		} catch(Exception e) {
			logger.log(Level.WARNING, "Exception while saving server settings ", e);
			throw new APIException("GENERIC0005");
		}
	}

	/**
	 * Wraps the checked exception from updateEvent in a RuntimeException so it can be called from
	 * the lambda passed to compareAndUpdateInDatabase.
	 */
	public void updateEventSilently(String args, String argVal) {
		try {
			updateEvent(args, argVal);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return;
	}
	
	/**
	 * Records event 121 under the current login name, with args as the message key and argVal as
	 * its optional argument.
	 */
	public void updateEvent(String args,String argVal) throws Exception {
		String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
		DCEventLogUtil.getInstance().addEvent(121, loginName, null, args, argVal, true);
	}

	/**
	 * Builds the client's notice from the request map with Jackson and lets it compare itself with
	 * the stored copy, logging an update event through the callback.
	 */
	public void saveWebConsoleAccessNotice(Map<String, Object> dataMap) {
		WebConsoleAccessNotice dataFromClient  = JacksonUtils.fromMap(dataMap, WebConsoleAccessNotice.class);
		WebConsoleAccessNotice dataFromServer = WebConsoleAccessNotice.fromSyMParameters();
		dataFromClient.compareAndUpdateInDatabase(dataFromServer, argVal -> updateEventSilently("ems.admin.generalsettings.access_notice_updated", argVal));

		// Enable and disable events and the tracking parameter are sent only when the enabled
		// state flips; a notice that stays enabled produces neither.
		boolean isEnabledNow = dataFromClient.isEnabled() && !dataFromServer.isEnabled();
		boolean isDisabledNow = dataFromServer.isEnabled() && !dataFromClient.isEnabled();
		if (isEnabledNow) {
			updateEventSilently("ems.admin.generalsettings.access_notice_enabled", null);
			METrackerUtil.addOrUpdateMETrackParams("webConsoleAccessNotice", Boolean.TRUE.toString());
		}
		if (isDisabledNow) {
			updateEventSilently("ems.admin.generalsettings.access_notice_disabled", null);
			METrackerUtil.addOrUpdateMETrackParams("webConsoleAccessNotice", Boolean.FALSE.toString());
		}
	}

	protected void setSilentUpdateSettings(boolean isSilentUpdateEnabled) {
		SilentUpdateHandler silentUpdate = new SilentUpdateHandler();
		if (isSilentUpdateEnabled) {
			silentUpdate.enableAutoApprove();
		} else {
			silentUpdate.disableAutoApprove();
		}
	}	

	public void updateEmailAlertInfo(boolean isEmailAlertEnabled, String emailIDs) throws Exception {
		try {
			// A null emailIDs throws here, so nothing is saved. The database
			// row is updated before the mail file is written.
			emailIDs = emailIDs.trim();
			SyMUtil.addOrUpdateEmailAddr("ServerStartupFailure", isEmailAlertEnabled, emailIDs);
			// Overlays the receiver and flag on the current mail server properties and rewrites
			// the file; file errors are swallowed inside saveSmtpConfigIntoFile, so only the
			// database or property lookup errors are rethrown.
			Properties props = ApiFactoryProvider.getMailSettingAPI().getMailServerDetailsProps();
			props.setProperty("receiverAddress", emailIDs);
			props.setProperty("isEmailAlertEnabled", String.valueOf(isEmailAlertEnabled));
			saveSmtpConfigIntoFile(props);
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while updating the email alert info for server startup failure..", e);
			throw e;
		}
	}


	/**
	 * Computes the absolute expiry as now plus the hours; for 4 hours that is now + 14,400,000 ms.
	 * The task gets it as a Long in the info map and as a String in its properties, and the hours,
	 * the expiry time and the allowed range are then stored, the range from the database value or
	 * the default list.
	 */
	private void enableDebugLevel(long hoursToDisable) {
		long currentTime = System.currentTimeMillis();
		String logLevelDisableTime = String.valueOf(currentTime + TimeUnit.HOURS.toMillis(hoursToDisable));
		HashMap<String, Object> taskInfoMap = new HashMap<>();
		taskInfoMap.put("taskName", "LogLevelDisableTask");
		taskInfoMap.put("schedulerTime", currentTime + TimeUnit.HOURS.toMillis(hoursToDisable));
		Properties taskProps = new Properties();
		taskProps.setProperty("schedulerTime", logLevelDisableTime);
		ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(LogLevelDisableTask.class.getName(),
				taskInfoMap, taskProps, "asynchThreadPool");
		logger.log(Level.INFO, "Log level will be disabled at {0}", new Date(currentTime + TimeUnit.HOURS.toMillis(hoursToDisable)));
		SyMUtil.updateSyMParameter("DISABLE_DEBUG_TASK_HOURS", String.valueOf(hoursToDisable));
		SyMUtil.updateSyMParameter("DISABLE_DEBUG_TASK_TIME", logLevelDisableTime);
		String disableDebugTimeRange = SyMUtil.getSyMParameterFromDB("DISABLE_DEBUG_TIME_RANGE");
		SyMUtil.updateSyMParameter("DISABLE_DEBUG_TIME_RANGE", disableDebugTimeRange==null?"2,4,8,12,24,48":disableDebugTimeRange);
	}

	/**
	 * Parses the comma-separated allowed hours into a sorted set, so first() is the smallest;
	 * "8,2,4" gives {2, 4, 8}. Missing or empty text uses 2, 4, 8, 12, 24, 48, and an entry
	 * Integer.parseInt cannot read, such as " 4", throws NumberFormatException.
	 */
	private SortedSet<Integer> getDebugLevelTimeRange() {
		String disableDebugTimeRange = SyMUtil.getSyMParameter("DISABLE_DEBUG_TIME_RANGE");
		int[] rangeArray = disableDebugTimeRange != null && !disableDebugTimeRange.isEmpty() ? Stream.of(disableDebugTimeRange.split(",")).mapToInt(Integer::parseInt).toArray() : new int[]{2, 4, 8, 12, 24, 48};
		return Arrays.stream(rangeArray).boxed().collect(Collectors.toCollection(TreeSet::new));
	}

}
