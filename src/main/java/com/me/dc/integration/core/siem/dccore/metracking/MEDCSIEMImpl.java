/*
 * Builds a flat JSON summary of the ELA integration settings and its notification options for
 * usage tracking. getTrackerProperties first reads the enabled ELA row of ApplnServerSettings to
 * record product, auth-key presence, protocol code and creation time. It then checks the SIEM
 * email record and the push-notification users to record Y/N flags. Every value lands in one
 * static JSONObject that is overwritten key by key and never cleared. A failure in either step is
 * logged, and keys that step had not yet written keep their earlier values.
 */
package com.me.dc.integration.core.siem.dccore.metracking;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.alerts.DCPushNotificationUtil;
import com.adventnet.sym.server.util.SyMUtil;

import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MEDCSIEMImpl {
	
	private static Logger logger = Logger.getLogger("METrackLog");
	private static String sourceClass = "MEDCSIEMImpl";
	
	public static final String ENABLED_TIME = "Enabled_Time";
	public static final String CONNECTION_TYPE = "Conn_Type";
	public static final String AUTH_KEY = "Auth_Key";
	public static final String PRODUCT = "Pro";
	public static final String TOTALACTIONLOGPOSTED = "TotalActionLogPosted";
	public static final String MOBILENOTICATIONENABLED = "MailNotificationEnabled";
	public static final String PUSHNOTIFICATIONENABLED = "PushNotificationEnabled";
	public static final String ELA_SETTING = "ELA_Setting";
	/**
	 * Shared by all calls and returned directly, so a caller that edits the returned object
	 * changes what later calls start from.
	 */
	private static JSONObject siemTrackerProperties = new JSONObject();
		
	public static JSONObject getTrackerProperties() {
		
		String sourceMethod = "getTrackerProperties";

		SyMLogger.info(logger, sourceClass, sourceMethod, "######################################### ELA-DC ME Tracking Summary Start #################################");

        SyMLogger.info(logger, sourceClass, sourceMethod, "ELA-DC ME Tracking Implementation starts...");
		
		addELASettingProperty();
		getAppAndPushNotificationDetails();

		SyMLogger.info(logger, sourceClass, sourceMethod, "ELA-DC ME Tracking Details Summary : " + siemTrackerProperties);
        SyMLogger.info(logger, sourceClass, sourceMethod, "ELA-DC ME Tracking Implementation ends...");
        SyMLogger.info(logger, sourceClass, sourceMethod, "######################################### ELA-DC ME Tracking Summary End #################################");
		
		// The returned object is this same static instance, not a copy.
		return siemTrackerProperties;
		
	}

	private static void getAppAndPushNotificationDetails() {
		
		String sourceMethod = "getAppAndPushNotificationDetails";

		try {
			DataObject dataObject = SyMUtil.getEmailAddDO("SIEM");
			// No SIEM email record counts as mail notification off, the same as SEND_MAIL being
			// false.
			if(!dataObject.isEmpty())
			{
				Row emailAlertRow = dataObject.getRow("EMailAddr");
				// If SEND_MAIL is null, unboxing throws, the catch logs it, and neither
				// notification key is updated on this call.
				final boolean isEmailNotifyEnabled = (Boolean) emailAlertRow.get("SEND_MAIL");
				if(!isEmailNotifyEnabled)
				{
					siemTrackerProperties.put(MOBILENOTICATIONENABLED, "N");			
				}else {
					siemTrackerProperties.put(MOBILENOTICATIONENABLED, "Y");
				}
			}
			else {
				siemTrackerProperties.put(MOBILENOTICATIONENABLED, "N");
			}
			// Push is "Y" only for a non-null, non-empty user string; a null or "" result both
			// give "N".
			String notifyUsers = DCPushNotificationUtil.getInstance().getPushNotifyUsersByModuleName("SIEM");
			if (notifyUsers != null && !notifyUsers.isEmpty()) {
				siemTrackerProperties.put(PUSHNOTIFICATIONENABLED, "Y");
			}
			else {
				siemTrackerProperties.put(PUSHNOTIFICATIONENABLED, "N");
			}
		}catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Error: ", e);
		}
		
	}

	private static void addELASettingProperty() {
		
		String sourceMethod = "addELASettingProperty";
		SyMLogger.info(logger,sourceClass, sourceMethod, "Adding ELA Settings into the props");
		
		// These defaults are what gets stored when no enabled ELA row exists: Conn_Type and
		// Auth_Key stay "-", and Enabled_Time becomes "0".
		String productType = "ELA";
		String protocolIntegrated = "-";
		String authKeyAvailable = "-";
		String protocol = "";
		String authKey = "";
		Long enabledTime = 0L;
		
		try {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ApplnServerSettings"));
			query.addSelectColumn(new Column("ApplnServerSettings","APPNAME"));
	    	query.addSelectColumn(new Column("ApplnServerSettings","PROTOCOL"));
	    	query.addSelectColumn(new Column("ApplnServerSettings","AUTHENDICATION_KEY"));
	    	query.addSelectColumn(new Column("ApplnServerSettings","IS_ENABLED"));
	    	query.addSelectColumn(new Column("ApplnServerSettings","CREATED_TIME"));
	    	query.addSelectColumn(new Column("ApplnServerSettings","SKIP_AUTHENTICATION"));
	    	query.addSelectColumn(new Column("ApplnServerSettings","APPLNSERVERSETTINGS_ID"));
	    	
	    	// Only rows that are enabled and have the application name ELA are fetched.
	    	Criteria criteria = new Criteria(new Column("ApplnServerSettings","IS_ENABLED"), true, QueryConstants.EQUAL);
	        Criteria criteria1 = new Criteria(new Column("ApplnServerSettings","APPNAME"), "ELA", QueryConstants.EQUAL, false);
	        if (criteria != null) {
	            criteria = criteria.and(criteria1);
	        }
	        query.setCriteria(criteria);
	    	
	    	DataObject dataObject = SyMUtil.getPersistence().get(query);
        	Iterator rows = dataObject.getRows("ApplnServerSettings");
        	
        	// Only the first matching row is read; any further rows are ignored.
        	if (rows.hasNext()) {
            	Row row = (Row)rows.next();
            	protocol = (String) row.get("PROTOCOL");
            	authKey = (String) row.get("AUTHENDICATION_KEY");
            	// The value is converted through its string form, so a stored 1500 becomes 1500L
            	// and is later written out as "1500".
            	enabledTime =  Long.valueOf(String.valueOf(row.get("CREATED_TIME")));
            	// Any protocol other than HTTP or HTTPS, in any letter case, leaves the code at
            	// "-".
            	if(protocol.equalsIgnoreCase("HTTP")) {
            		protocolIntegrated = "HT";
            	}else if(protocol.equalsIgnoreCase("HTTPS")) {
            		protocolIntegrated = "HS";
            	}
            	// "--" is treated the same as a missing key. For example, "--" gives "N", while
            	// "abc" gives "Y".
            	if(authKey != null && !authKey.isEmpty() && !authKey.equalsIgnoreCase("--")) {
            		authKeyAvailable = "Y";
            	}else if(authKey == null || authKey.isEmpty() || authKey.equalsIgnoreCase("--")) {
            		authKeyAvailable = "N";
            	}
            	
        	}
        	// All four keys are written together after the query, so an exception anywhere above
        	// leaves all four unchanged from the previous call.
        	siemTrackerProperties.put(PRODUCT, productType);
        	siemTrackerProperties.put(AUTH_KEY, authKeyAvailable);
        	siemTrackerProperties.put(CONNECTION_TYPE, protocolIntegrated);
        	siemTrackerProperties.put(ENABLED_TIME, String.valueOf(enabledTime));

        	
		}catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Error: ", e);
		}
	}
	
}
