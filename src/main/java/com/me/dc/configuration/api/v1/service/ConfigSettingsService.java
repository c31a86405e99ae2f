/*
 * Stores and reads per-customer settings held in the ConfigurationSettings, InvUSBUsageSettings,
 * USBAlertSettings and USBEndUserAlert tables, and drives a reminder about device friendly names.
 * Each save method looks up the customer's row and fills it through a private construct method
 * that supplies defaults for absent keys. It then adds the row when the lookup came back empty or
 * updates it otherwise, and regenerates the agent-facing XML for that customer. The map-returning
 * get methods read the same rows and use the same keys the save methods accept, with fixed
 * defaults when no row exists. Failures in those map-returning methods are logged and rethrown as
 * a DCAPIException with one internal-error code. The two friendly-name methods share per-user
 * parameters: one writes a dismissal count and next-show time, and the other reads them.
 */
package com.me.dc.configuration.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.usb.USBDataUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

public class ConfigSettingsService
{
	/**
	 * Shared by the static and instance methods alike, so every message from this service goes to
	 * the same named logger.
	 */
	static Logger logger = Logger.getLogger("ConfigLogger");
	SingleConfigUtil cfgUtil = SingleConfigUtil.getInstance();
	private static String sourceClass = ConfigService.class.getName();
	/**
	 * Default end-user alert subject, returned by the alert getter when no USBEndUserAlert row
	 * holds a custom title.
	 */
	private static final String ALERT_SUBJECT = "USB Access Restricted";
	/**
	 * Default end-user alert body, paired with the subject above in setDefaultAlertSettings.
	 */
	private static final String ALERT_MESSAGE = "Usage of USB devices has been restricted. Contact your System Administrator.";

	/**
	 * User-parameter key holding how many times this user has dismissed the friendly-name
	 * reminder, stored as a decimal string.
	 */
	private static final String DEVICE_FRIENDLY_NAME_SKIP_COUNT = "DEVICE_FRIENDLY_NAME_SKIP_COUNT";
	/**
	 * User-parameter key holding the epoch-millisecond time before which the reminder stays
	 * hidden, stored as a decimal string.
	 */
	private static final String DEVICE_FRIENDLY_NAME_SKIP_TIME = "DEVICE_FRIENDLY_NAME_SKIP_TIME";

	public Hashtable saveConfigSettings(final Map settingsMap, final String loginName, final Long customerId) throws DCAPIException 
	{
		final Hashtable returnHash = new Hashtable();
		JSONObject oneLineLogData = new JSONObject();
		try {
			// A null map is reported through the returned status rather than an exception, and the
			// finally block still writes a one-line log entry that has no REMARKS.
			if(settingsMap == null){
				returnHash.put("status", "User input is Empty");
				return returnHash;
			}

			// The caller's map is changed in place; constructConfigSettingsRow parses customerID
			// from it, and the INFO log below prints it with the settings.
			settingsMap.put("customerID", customerId);
			final String tableName = "ConfigurationSettings";
			final Criteria custCrit = new Criteria(
					new Column(tableName, "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
			final DataObject resultDO = SyMUtil.getPersistence().get(
					tableName, custCrit);
			Row configSettingsRow  = null;
			// An empty lookup means this customer has no settings yet, so a fresh row is built and
			// added; otherwise the existing row is modified and updated, which keeps at most the
			// one row this code reads back.
			if (resultDO.isEmpty()) {
				configSettingsRow = new Row("ConfigurationSettings");
				configSettingsRow = constructConfigSettingsRow(configSettingsRow,settingsMap, oneLineLogData);
				resultDO.addRow(configSettingsRow);
				SyMUtil.getPersistence().add(resultDO);
			} else {
				configSettingsRow = resultDO.getRow("ConfigurationSettings");
				configSettingsRow = constructConfigSettingsRow(configSettingsRow,settingsMap, oneLineLogData);
				resultDO.updateRow(configSettingsRow);
				SyMUtil.getPersistence().update(resultDO);
			}

			// Parsed with the same rule as in constructConfigSettingsRow, so an absent value
			// becomes -1 and a non-numeric value throws into the catch below.
			final Integer trashCleanupDays = ((settingsMap.get("trashCleanupDays") == null) ? -1 :
				Integer.parseInt(settingsMap.get("trashCleanupDays").toString()));
			// Only a retention of 30 days or more hides the trash-delete message; for example 30
			// hides it, while 29 or the -1 default leaves it shown.
			if(trashCleanupDays > 29){
				MessageProvider.getInstance().hideMessage("TRASH_DELETE_MSG", customerId);
			}

			DCEventLogUtil.getInstance().addEvent(145, loginName, null, "dc.admin.configSettings.setting_success", "", true);
			logger.log(Level.INFO,"AddorUpdateConfigSettings row updated successfully for the given props: " + settingsMap);
			// Runs after the row is persisted so the generated XML reflects the new values; errors
			// inside it are only logged, so a save can still report success when XML generation
			// fails.
			generateConfigSettingsXMLs(customerId);
			returnHash.put("status","success");
			oneLineLogData.put("REMARKS","Success");
			return returnHash;
		} catch (final Exception ex) {
			returnHash.put("status","failed");
			oneLineLogData.put("REMARKS","Failure");
			logger.log(Level.WARNING, "Caught exception while saving Config settings",ex);
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error");
		}finally {
			// Runs on success, failure and the null-input return alike, so every call leaves
			// exactly one security log entry with whatever fields were collected.
			SecurityOneLineLogger.log("Configuration", "Settings_save", oneLineLogData, Level.INFO);
		}
	}

	public Hashtable getConfigSettings(final Long customerId) throws DCAPIException
	{
		final Hashtable settingsProps = new Hashtable();
		try {
			logger.log(Level.WARNING, "Entered into configuration settings action ");

			// Defaults used when the customer has no ConfigurationSettings row; they match the
			// defaults constructConfigSettingsRow applies to absent keys.
			Boolean enable_startupDetection =Boolean.valueOf(true);
			Boolean enable_refreshDetection = Boolean.valueOf(true);
			Integer detectionInterval = 6;
			Integer maxInActiveDays = -1;
			Integer maxNoDaysForTrashCleanup = -1;
			Boolean dtDomainAlert =  Boolean.valueOf(true);
			Boolean dtROAlert = Boolean.valueOf(false);
			Boolean enableDeviceFriendlyName = Boolean.FALSE;
			// A null row, whether from no match or a swallowed lookup error, leaves all the
			// defaults above in place.
			final Row row = getConfigurationSettings(customerId);
			if(row != null){
				enable_startupDetection = (Boolean)row.get("ENABLE_STARTUP_DETECTION");
				enable_refreshDetection = (Boolean)row.get("ENABLE_REFRESH_DETECTION");
				detectionInterval = (Integer)row.get("DETECTION_INTERVAL");
				maxInActiveDays = (Integer)row.get("MAX_IDLE_DAYS");
				maxNoDaysForTrashCleanup = (Integer)row.get("TRASH_CLEANUP_DAYS");
				dtDomainAlert = (Boolean) row.get("DT_DOMAIN_ALERT");
				dtROAlert = (Boolean) row.get("DT_RO_ALERT");
				enableDeviceFriendlyName = (Boolean) row.get("ENABLE_DEVICE_FRIENDLY_NAME");
			}

			// These keys are the same ones saveConfigSettings reads, so the returned table can be
			// sent back to it unchanged.
			settingsProps.put("isApplyAtStartup", enable_startupDetection);
			settingsProps.put("isApplyAtInterval", enable_refreshDetection);
			settingsProps.put("intervalDuration", detectionInterval);
			settingsProps.put("maxIdleConfigAliveDays", maxInActiveDays);
			settingsProps.put("trashCleanupDays", maxNoDaysForTrashCleanup);
			settingsProps.put("domainDeployAlert", dtDomainAlert);
			settingsProps.put("roDeployAlert", dtROAlert);
			settingsProps.put("enableDeviceFriendlyName", enableDeviceFriendlyName);

		} catch (final Exception exp) {
			logger.log(Level.WARNING, "Caught exception while getting configuration settings details.", exp);
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
		}
		return settingsProps;
	}



	/**
	 * Swallows lookup errors and returns null, so callers cannot tell a failed query from a
	 * customer with no settings.
	 */
	private static Row getConfigurationSettings(final Long customerId) {
		Row row = null;
		try {
			final String tableName = "ConfigurationSettings";
			final Criteria custCrit = new Criteria(new Column(tableName, "CUSTOMER_ID"), customerId,
					QueryConstants.EQUAL);
			final DataObject resultDO = SyMUtil.getPersistence()
					.get(tableName, custCrit);
			row = resultDO.getRow(tableName);
		} catch (final Exception ex) {
			logger.log(Level.WARNING,"Exception got while getting configuration settings Row ", ex);
		}
		return row;
	}

	//generates the agent settings XML and regenerates the metadata with the tray last-modified time
	public static void generateConfigSettingsXMLs(Long customerId)
	{
		try {			
			// Seconds since the epoch, stored as the tray's last-modified time so agents can
			// detect that the configuration changed.
			final Long startTime = Long.valueOf(System.currentTimeMillis() / 1000L);
			final String mdParamName = "TrayLastModifiedTime";
			final String mdParamValue = startTime.toString();
			DCMetaDataUtil metaDataUtil = DCMetaDataUtil.getInstance();
			// Order matters: the settings XML is written first, then the timestamp parameter is
			// stored, then metadata is regenerated naming that parameter so it carries the new
			// value.
			metaDataUtil.generateAgentSettingsXML(customerId);
			metaDataUtil.addOrUpdateMetaDataParam(mdParamName, mdParamValue);
			metaDataUtil.generateMetaData(new String[]{mdParamName}, "CONFIGURATION");
		} catch (final Exception ex) {
			logger.log(Level.WARNING,"Exception while creating agent-settings.xml :", ex);
		}

	}

	private static Row constructConfigSettingsRow( Row configSettingsRow
			,Map settingsMap,JSONObject oneLineLogData){

		// Each absent key falls back to a default: startup and interval detection true, interval
		// 6, idle days and trash cleanup -1, domain alert true, RO alert false, friendly name
		// false.
		final Boolean isApplyAtStartup = ((settingsMap.get("isApplyAtStartup")==null) ? Boolean.valueOf(true) : (Boolean)settingsMap.get("isApplyAtStartup"));
		final Boolean isApplyAtInterval = ((settingsMap.get("isApplyAtInterval")==null) ? Boolean.valueOf(true) : (Boolean)settingsMap.get("isApplyAtInterval"));
		final Integer intervalDuration = ((settingsMap.get("intervalDuration")==null) ? 6 :  
			Integer.parseInt(settingsMap.get("intervalDuration").toString()));
		final Integer maxIdleDays = ((settingsMap.get("maxIdleConfigAliveDays") == null) ? -1 :  
			Integer.parseInt(settingsMap.get("maxIdleConfigAliveDays").toString()));
		final Integer trashCleanupDays = ((settingsMap.get("trashCleanupDays") == null) ? -1 :  
			Integer.parseInt(settingsMap.get("trashCleanupDays").toString()));
		// customerID has no default; saveConfigSettings always puts it into the map before calling
		// this method.
		final Long customerId = Long.parseLong(settingsMap.get("customerID").toString());
		final Boolean domainDeployAlert = ((settingsMap.get("domainDeployAlert")==null) ? Boolean.valueOf(true) : (Boolean) settingsMap.get("domainDeployAlert"));
		final Boolean roDeployAlert = ((settingsMap.get("roDeployAlert")==null) ? Boolean.valueOf(false) : (Boolean) settingsMap.get("roDeployAlert"));
		// Parsed from the value's string form, so both a Boolean and the text "true" (any case)
		// turn the feature on.
		Boolean enableDeviceFriendlyName = ((settingsMap.get("enableDeviceFriendlyName")==null) ? Boolean.FALSE : Boolean.parseBoolean(settingsMap.get("enableDeviceFriendlyName").toString()));
		// This stays on if this customer's ConfigurationSettings row already has the feature
		// enabled, whatever the request says.
		if (Boolean.TRUE.equals(configSettingsRow.get("ENABLE_DEVICE_FRIENDLY_NAME"))) {
			enableDeviceFriendlyName = true;
		}
		if(isApplyAtStartup != null){
			configSettingsRow.set("ENABLE_STARTUP_DETECTION", isApplyAtStartup);
			oneLineLogData.put("ENABLE_STARTUP_DETECTION", isApplyAtStartup);
		}
		oneLineLogData.put("CUSTOMER_ID",customerId );
		if (isApplyAtInterval != null ) {
			configSettingsRow.set("ENABLE_REFRESH_DETECTION", isApplyAtInterval);
			oneLineLogData.put("ENABLE_REFRESH_DETECTION",isApplyAtInterval );
		}
		// A supplied interval of -1 leaves DETECTION_INTERVAL as it was; any other value,
		// including the default 6, is written.
		if (intervalDuration != -1) {
			configSettingsRow.set("DETECTION_INTERVAL", intervalDuration);
			oneLineLogData.put("REFRESH_INTERVAL",intervalDuration );
		}
		// -1 is logged as the option being off; any other value is logged as on, together with the
		// day count.
		if(maxIdleDays != -1){
			oneLineLogData.put("AUTO_MOVE_CONFIG_TO_TRASH","Yes" );
			oneLineLogData.put("AUTO_MOVE_CONFIG_TO_TRASH_NO_OF_DAYS",maxIdleDays );
		}else{
			oneLineLogData.put("AUTO_MOVE_CONFIG_TO_TRASH","NO" );
		}
		if(trashCleanupDays != -1){
			oneLineLogData.put("AUTO_TRASH_CLEANUP","Yes" );
			oneLineLogData.put("AUTO_TRASH_CLEANUP_NO_OF_DAYS", trashCleanupDays);
		}else{
			oneLineLogData.put("AUTO_TRASH_CLEANUP","No" );
		}
		// False is never written, so a request cannot turn the feature off, and a new row leaves
		// the column unset unless the feature is on.
		if(enableDeviceFriendlyName) {
			configSettingsRow.set("ENABLE_DEVICE_FRIENDLY_NAME", enableDeviceFriendlyName);
		}

		// Unlike the interval, these four columns are always written, so -1 for idle days or trash
		// cleanup is stored as-is.
		configSettingsRow.set("MAX_IDLE_DAYS", maxIdleDays);
		configSettingsRow.set("TRASH_CLEANUP_DAYS", trashCleanupDays);
		configSettingsRow.set("DT_DOMAIN_ALERT", domainDeployAlert);
		configSettingsRow.set("DT_RO_ALERT", roDeployAlert);
		if(customerId != null){	
			configSettingsRow.set("CUSTOMER_ID", customerId);
		}
		return configSettingsRow;
	}

	public Hashtable saveUsbReportValues(final Map settingsMap,final Long customerID) throws DCAPIException {
		final Hashtable returnHash = new Hashtable();
		try
		{
			if(settingsMap == null){
				returnHash.put("status", "User input is Empty");
				return returnHash;
			}

			final String tableName = "InvUSBUsageSettings";
			final Criteria custCrit = new Criteria(new Column(tableName, "CUSTOMER_ID"), customerID,
					QueryConstants.EQUAL);
			final DataObject resultDO = SyMUtil.getPersistence().get(tableName, custCrit);
			// Added after the lookup but before the row is built, because constructUsbSettingsRow
			// parses customerID from the map.
			settingsMap.put("customerID", customerID);
			Row usbSettingsRow = null;
			if (resultDO.isEmpty()) {
				usbSettingsRow = new Row(tableName);
				usbSettingsRow = constructUsbSettingsRow(usbSettingsRow,settingsMap);
				resultDO.addRow(usbSettingsRow);
				SyMUtil.getPersistence().add(resultDO);
			}
			else {
				usbSettingsRow = resultDO.getRow(tableName);
				usbSettingsRow = constructUsbSettingsRow(usbSettingsRow,settingsMap);
				resultDO.updateRow(usbSettingsRow);
				SyMUtil.getPersistence().update(resultDO);
			}
			logger.log(Level.INFO, "[addorupdateUsbReportSettings] row updated successfully for the given props: " + (settingsMap) );
			// Regenerated only after the add or update succeeds, so agents get the settings just
			// stored.
			USBDataUtil.getInstance().generateUsbReportSettingsXMLs(customerID,(String)null);
			returnHash.put("status","success");
			return returnHash;
		}
		catch(final Exception e)
		{
			returnHash.put("status","failed");
			logger.log(Level.WARNING,"Exception while saving Reports Settings",e);
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error");
		}
	}

	public Hashtable getUSBReportValues(final Long customerID) throws DCAPIException {
		final Hashtable returnHash = new Hashtable();
		try
		{
			// Defaults when no InvUSBUsageSettings row exists: reporting on, 30 days of history,
			// interval 1, matching the save defaults for absent keys.
			Boolean isUsbEnabled = Boolean.valueOf(true);
			Integer historyMaintaingDays = 30;
			Integer dataCollnInterval = 1;
			final Row usbSettingsRow = getUSBReportSettings(customerID);
			if(usbSettingsRow != null){
				isUsbEnabled = ((Boolean)usbSettingsRow.get("USB_REPORT_ENABLED"));
				historyMaintaingDays = ((Integer)usbSettingsRow.get("DAYS_TO_MAINTAIN"));
				dataCollnInterval = ((Integer)usbSettingsRow.get("DATA_COLLN_INTERVAL"));
			}
			returnHash.put("enableReport",isUsbEnabled);
			returnHash.put("maintenanceDays",historyMaintaingDays);
			returnHash.put("frequency",dataCollnInterval);

			return returnHash;
		}
		catch(final Exception exp)
		{
			logger.log(Level.WARNING, "Caught exception while getting USB Report settings details.", exp);
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
		}
	}

	/**
	 * Writes two tables: USBAlertSettings always gets the enabled flag, while USBEndUserAlert gets
	 * subject, message and frequency only when alerts are enabled.
	 */
	public Hashtable saveUsbAlertReportValues(final Map settingsMap,final Long customerID) throws DCAPIException {
		final Hashtable returnHash = new Hashtable();
		try
		{
			if(settingsMap == null){
				returnHash.put("status", "User input is Empty");
				return returnHash;
			}
			String tableName = "USBAlertSettings";
			Criteria custCrit = new Criteria(new Column(tableName, "CUSTOMER_ID"), customerID,
					QueryConstants.EQUAL);
			DataObject resultDO = SyMUtil.getPersistence().get(tableName, custCrit);
			// Set before either construct method runs, since both parse CUSTOMER_ID from the map.
			settingsMap.put("customerID", customerID);
			if (resultDO.isEmpty()) {
				Row usbSettingsRow = new Row(tableName);
				usbSettingsRow = constructUsbAlertSettingsRow(usbSettingsRow,settingsMap);
				resultDO.addRow(usbSettingsRow);
				SyMUtil.getPersistence().add(resultDO);
			}
			else {
				Row usbSettingsRow = resultDO.getRow(tableName);
				usbSettingsRow = constructUsbAlertSettingsRow(usbSettingsRow,settingsMap);
				resultDO.updateRow(usbSettingsRow);
				SyMUtil.getPersistence().update(resultDO);
			}
			tableName = "USBEndUserAlert";
			custCrit = new Criteria(new Column(tableName, "CUSTOMER_ID"), customerID,
					QueryConstants.EQUAL);
			resultDO = SyMUtil.getPersistence().get(tableName, custCrit);
			// enableAlert is unboxed by the checks below, so an absent value throws and the catch
			// reports an internal error; by then the USBAlertSettings row has already been
			// written.
			final Boolean isUsbEnabled = (Boolean) settingsMap.get("enableAlert");
			if (resultDO.isEmpty()) {
				// With alerts disabled the end-user row is neither created nor touched, so an
				// existing custom message survives and is still returned by the getter.
				if(isUsbEnabled){
					Row usbAlertSettingsRow = new Row(tableName);
					usbAlertSettingsRow = constructUsbAlertMsgSettingsRow(usbAlertSettingsRow,settingsMap);
					resultDO.addRow(usbAlertSettingsRow);
					SyMUtil.getPersistence().add(resultDO);	
				}
			}
			else {
				if(isUsbEnabled){	
					Row usbAlertSettingsRow = resultDO.getRow(tableName);
					usbAlertSettingsRow = constructUsbAlertMsgSettingsRow(usbAlertSettingsRow,settingsMap);
					resultDO.updateRow(usbAlertSettingsRow);
					SyMUtil.getPersistence().update(resultDO);
				}
			}
			// Regenerated after both tables are written so the alert XML matches the stored state.
			USBDataUtil.getInstance().generateUsbAlertReportSettingsXMLs(customerID,(String)null);
			logger.log(Level.FINE, "[addorupdateUsbAlertReportSettings] row updated successfully for the given props: " + (settingsMap) );
			returnHash.put("status","success");
			return returnHash;
		}
		catch(final Exception ex)
		{
			returnHash.put("status","failed");
			logger.log(Level.SEVERE,"Caught exception while add/update of usb alert report settings. Given props: "+settingsMap,ex);
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error");
		}
	}

	public Hashtable getUSBAlertReportValues(final Long customerID) throws DCAPIException {
		Hashtable returnHash = new Hashtable();
		try
		{
			final Row alertRow = getUSBAlertSettingsRow(customerID);
			// The end-user row is read only when the alert row exists; a missing alert row reports
			// alerts off with the default subject, message and frequency.
			if(alertRow != null) {
				returnHash.put("enableAlert",alertRow.get("USB_ALERT_ENABLED"));
				final Row userAlertRow = getUSBEndUserAlertSettingsRow(customerID);
				if(userAlertRow != null) {
					// Maps the stored flag back to the request value that
					// constructUsbAlertMsgSettingsRow accepts: true gives "once", anything else
					// "everyTime".
					final String frequency = (Boolean.parseBoolean(userAlertRow.get("USB_NOTIFY_ONCE_ENABLED").toString()))? "once" : "everyTime";
					// Trimmed on read, while the save path stores the text as given.
					returnHash.put("subject",userAlertRow.get("ALERT_TITLE").toString().trim());
					returnHash.put("message",userAlertRow.get("ALERT_MESSAGE").toString().trim());
					returnHash.put("frequency",frequency);
				}else {
					setDefaultAlertSettings(returnHash);
				}
			}else {
				returnHash.put("enableAlert",Boolean.FALSE);
				setDefaultAlertSettings(returnHash);
			}
			return returnHash;

		} catch(final Exception exp)
		{
			logger.log(Level.WARNING, "Caught exception while getting USB Alert settings details.", exp);
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
		}
	}

	private Row constructUsbSettingsRow( Row usbSettingsRow, final Map settingsMap){

		// An empty map leaves the row untouched; otherwise every column is written, using defaults
		// for absent values.
		if(settingsMap.isEmpty()){
			return usbSettingsRow;
		}else {
			final Boolean isUsbEnabled = ((settingsMap.get("enableReport") == null) ? Boolean.FALSE : (Boolean)settingsMap.get("enableReport"));
			// Both null and the empty string fall back to the default, so "" gives 30 days; any
			// other value must already be an Integer or the cast throws.
			final Integer maintaing_days = ( ((settingsMap.get("maintenanceDays") != null) && (!settingsMap.get("maintenanceDays").equals(""))) ? (Integer)settingsMap.get("maintenanceDays") : 30);
			// Same rule as maintenance days, with a default interval of 1.
			final Integer colln_interval = ( (settingsMap.get("frequency") != null) && (!settingsMap.get("frequency").equals(""))  ? (Integer)settingsMap.get("frequency") : 1);
			final Long customerId = Long.parseLong(settingsMap.get("customerID").toString());
			usbSettingsRow.set("USB_REPORT_ENABLED", isUsbEnabled);
			usbSettingsRow.set("DAYS_TO_MAINTAIN", maintaing_days);
			usbSettingsRow.set("DATA_COLLN_INTERVAL", colln_interval);
			usbSettingsRow.set("CUSTOMER_ID", customerId);
		}
		return usbSettingsRow;
	}

	private Row constructUsbAlertSettingsRow(Row usbSettingsRow,
			final Map settingsMap){
		if(!settingsMap.isEmpty()){
			// Stored as given, so an absent enableAlert writes a null flag into the row.
			final Boolean isUsbEnabled = (Boolean)settingsMap.get("enableAlert");
			final Long customerId = Long.parseLong(settingsMap.get("customerID").toString());
			usbSettingsRow.set("USB_ALERT_ENABLED", isUsbEnabled);
			usbSettingsRow.set("CUSTOMER_ID",customerId);
		}
		return usbSettingsRow;
	}

	private Row constructUsbAlertMsgSettingsRow(Row usbSettingsRow,
			final Map settingsMap){
		if(!settingsMap.isEmpty()){
			// subject, message and frequency are all required; an absent one throws on toString
			// and the caller reports an internal error.
			final String alertTitle = settingsMap.get("subject").toString();
			final String alertMessage = settingsMap.get("message").toString();
			final Long customerId = Long.parseLong(settingsMap.get("customerID").toString());
			final String frequency = settingsMap.get("frequency").toString();
			// Only "once", in any case, turns notify-once on; "everyTime" or any other text stores
			// false.
			final Boolean isNotifyOnceEnabled = ((frequency != null && frequency.equalsIgnoreCase("once"))? Boolean.TRUE : Boolean.FALSE);
			usbSettingsRow.set("ALERT_TITLE", alertTitle);
			usbSettingsRow.set("ALERT_MESSAGE", alertMessage);
			usbSettingsRow.set("USB_NOTIFY_ONCE_ENABLED", isNotifyOnceEnabled);
			usbSettingsRow.set("CUSTOMER_ID",customerId);
		}
		return usbSettingsRow;
	}

	/**
	 * Public counterpart to the private lookups, returning null on no row or on a logged lookup
	 * error.
	 */
	public Row getUSBReportSettings(final Long customerId){
		Row row = null;
		try {
			final String tableName = "InvUSBUsageSettings";
			final Criteria custCrit = new Criteria(new Column(tableName, "CUSTOMER_ID"), customerId,
					QueryConstants.EQUAL);
			final DataObject resultDO = SyMUtil.getPersistence()
					.get(tableName, custCrit);
			row = resultDO.getRow(tableName);
		} catch (final Exception ex) {
			logger.log(Level.WARNING,"Exception got while getting InvUSBUsageSettings Row ", ex);
		}
		return row;
	}

	private Row getUSBAlertSettingsRow(final Long customerID){
		Row alertRow = null;
		try{
			final Criteria custCri = new Criteria(Column.getColumn("USBAlertSettings", "CUSTOMER_ID"),customerID,
					QueryConstants.EQUAL);
			final DataObject alertDO = SyMUtil.getPersistence().get("USBAlertSettings", custCri);
			// Guards against a null or empty result and then takes the first row, so several rows
			// for one customer would still yield a single answer.
			if(alertDO !=null && !alertDO.isEmpty()){
				alertRow = alertDO.getFirstRow("USBAlertSettings");
			}
		}catch(final Exception ex){
			logger.log(Level.WARNING,"Exception got while getting USBALERTSETTINGS Row ", ex);
		}
		return alertRow;
	}

	private Row getUSBEndUserAlertSettingsRow(final Long customerID){
		Row userAlertRow = null;
		try{
			final Criteria custCri = new Criteria(Column.getColumn("USBEndUserAlert", "CUSTOMER_ID"),customerID,
					QueryConstants.EQUAL);
			final DataObject userAlertDO = SyMUtil.getPersistence().get("USBEndUserAlert", custCri);
			if(userAlertDO != null && !userAlertDO.isEmpty()){
				userAlertRow = userAlertDO.getFirstRow("USBEndUserAlert");
			}
		}catch(final Exception ex){
			logger.log(Level.WARNING,"Exception got while getting USBENDUSERALERT Row ", ex);
		}
		return userAlertRow;
	}

	/**
	 * Fills the same keys the alert getter fills from a stored row, so callers see one shape
	 * either way.
	 */
	private void setDefaultAlertSettings(final Map settingsMap){
		settingsMap.put("subject", ALERT_SUBJECT);
		settingsMap.put("message", ALERT_MESSAGE);
		settingsMap.put("frequency", "everyTime");
	}

	public Map getDeviceFriendlyNameDetail(DCUser dcUser, Long customerId) throws Exception {
		Map notificationDetails = new HashMap();
		boolean show = false;
		boolean isNetworkHasCompWithSameName = false;
		// A null user skips every check, and the result is just show=false.
		if (dcUser != null) {
			Map configSetting = getConfigSettings(customerId);
			// Any computer whose name is duplicated in this customer's network makes the reminder
			// relevant.
			int duplicationComputerCount = SoMUtil.getInstance().getNoOfDuplicateComputersCount(customerId);
			if (duplicationComputerCount > 0) {
				isNetworkHasCompWithSameName = true;
			}
			boolean isAdminUser = dcUser.isAdminUser();
			boolean isCustomerAdmin = DCCoreUserHandler.isUserInRole(dcUser.getUserID(), "CA_Write");
			// Read through getConfigSettings, so a customer without a settings row counts as not
			// enabled.
			boolean isDeviceFriendlyNameEnabled = (boolean)configSetting.get("enableDeviceFriendlyName");
			// Shown only when duplicates exist, the feature is still off, and the user is an
			// administrator or holds the CA_Write role.
			if (isNetworkHasCompWithSameName && !isDeviceFriendlyNameEnabled && (isAdminUser || isCustomerAdmin)) {
				String skipTimeStr = SyMUtil.getUserParameter(dcUser.getUserID(), DEVICE_FRIENDLY_NAME_SKIP_TIME);
				Long skipTime = -1L;
				if (skipTimeStr != null && !skipTimeStr.isEmpty()) {
					skipTime = Long.parseLong(skipTimeStr);
				}
				String skipCountStr = SyMUtil.getUserParameter(dcUser.getUserID(), DEVICE_FRIENDLY_NAME_SKIP_COUNT);
				Integer skipCount = -1;
				if(skipCountStr != null && !skipCountStr.isEmpty()){
					skipCount = Integer.parseInt(skipCountStr);
				}
				// -1 defaults mean nothing was dismissed yet, so the time test passes and the
				// count test passes; for example, after one dismissal the count is 1 and the
				// reminder returns one month later marked final, and after a second dismissal the
				// count of 2 hides it for good.
				if (System.currentTimeMillis() >= skipTime && skipCount < 2) {
					show = true;
					if (skipCount == 1) {
						notificationDetails.put("isFinalAlert", true);
					}
				}
			}
		}
		notificationDetails.put("show", show);
		return notificationDetails;
	}

	/**
	 * Records a dismissal: the count starts at 1 or increases by one, and the next-show time moves
	 * one calendar month ahead.
	 */
	public Map setDeviceFriendlyNameDetail(DCUser dcUser) {
		Map returnMap = new HashMap();
		String status = "failed";
		TimeZone timeZone = ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZone();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// Applying the user's time zone before adding a month makes the step follow that zone's
		// calendar; Calendar clamps the day, so 31 January moves to the last day of February.
		calendar.setTimeZone(timeZone);
		calendar.add(Calendar.MONTH, 1);
		try {
			String skipCountStr = SyMUtil.getUserParameter(dcUser.getUserID(), DEVICE_FRIENDLY_NAME_SKIP_COUNT);
			Integer skipCount = 1;
			if(skipCountStr != null && !skipCountStr.isEmpty()){
				skipCount = Integer.parseInt(skipCountStr);
				skipCount += 1;
			}
			// The count is written before the time; if the second write fails, the status stays
			// failed even though the count already changed.
			SyMUtil.updateUserParameter(dcUser.getUserID(),DEVICE_FRIENDLY_NAME_SKIP_COUNT,String.valueOf(skipCount));
			SyMUtil.updateUserParameter(dcUser.getUserID(), DEVICE_FRIENDLY_NAME_SKIP_TIME, String.valueOf(calendar.getTimeInMillis()));
			status = "success";
		} catch (SyMException ex) {
			logger.log(Level.SEVERE, "Exception while updating device friendly name skip details in userparams table for user id = " + dcUser.getUserID() +". ", ex);
		}
		returnMap.put("status", status);
		return returnMap;
	}

	/**
	 * Reads the flag from every customer's row with no filter, so the result is the value of the
	 * last row iterated, and false when the table is empty or a data access error occurs.
	 */
	public static boolean isDeviceFriendlyNameEnabled(){
		boolean returnBool = false;
		try{
			String baseTableName = "ConfigurationSettings";
			Table baseTable = Table.getTable(baseTableName);
			SelectQuery query = new SelectQueryImpl(baseTable);
			query.addSelectColumn(Column.getColumn(baseTableName,"SETTINGS_ID"));
			query.addSelectColumn(Column.getColumn(baseTableName,"ENABLE_DEVICE_FRIENDLY_NAME"));
			DataObject dataSharingDO = SyMUtil.getPersistence().get(query);
			Iterator it = dataSharingDO.getRows(baseTableName);
			while (it.hasNext()){
				Row row = (Row) it.next();
				returnBool=(Boolean) row.get("ENABLE_DEVICE_FRIENDLY_NAME");					
			}
		}catch(DataAccessException ex){
			logger.log(Level.SEVERE,"Exception while calculating device friendly name  "+ex);
		}
		return  returnBool;
	}
}
