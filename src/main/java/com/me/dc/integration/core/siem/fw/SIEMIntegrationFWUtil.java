/*
 * Helpers for a SIEM integration that turn stored server settings into Properties, build a URL
 * from them and send JSON requests through SyMUtil's HTTP executor, returning status and body as a
 * JSONObject. callEventLogAnalyzer resolves an action key to a URI from the "siem" then "ela"
 * section of the framework configurations, checks that URI against a fixed pattern, adds bearer
 * and JSON headers, and then calls sendRequest, which calls constructURL. Separate methods create,
 * enable or re-time the periodic "ActionLogSender" schedule and join the configured SIEM e-mail
 * addresses. Every member is static, and the only shared state is the logger.
 */
package com.me.dc.integration.core.siem.fw;

import static com.me.dc.integration.core.siem.fw.SIEMConstants.AUTH_KEY;
import static com.me.dc.integration.core.siem.fw.SIEMConstants.DATA_TRANSFER_INTERVAL_PROP;
import static com.me.dc.integration.core.siem.fw.SIEMConstants.ENABLE_ALERT;
import static com.me.dc.integration.core.siem.fw.SIEMConstants.SERVER_NAME;
import static com.me.dc.integration.core.siem.fw.SIEMConstants.SERVER_PORT;
import static com.me.dc.integration.core.siem.fw.SIEMConstants.SERVER_PROTOCOL;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.scheduler.SchedulerConstants;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.httpclient.DMHttpRequest;
import com.me.devicemanagement.framework.server.httpclient.DMHttpResponse;
import com.me.devicemanagement.framework.utils.FrameworkConfigurations;
import com.me.integration.common.logger.UEMSIntegLoggerConstants;
import com.me.integration.common.logger.UEMSIntegrationLoggerUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SIEMIntegrationFWUtil {
	
	private static final UEMSIntegrationLoggerUtil SIEM_LOGGER = UEMSIntegrationLoggerUtil
			.getLogger(SIEMIntegrationFWUtil.class.getName(), UEMSIntegLoggerConstants.SIEM_INTEGRATION);
	
	public static  String constructURL(Properties serverProps, String serverURI) {
		String urlToHit = serverProps.containsKey("SERVER") ? serverProps.getProperty("SERVER") : serverProps.getProperty(SERVER_NAME);
		if(urlToHit != null){
			String port = serverProps.containsKey("PORT") ? serverProps.getProperty("PORT") : serverProps.getProperty(SERVER_PORT);
			urlToHit = port != null ? urlToHit.concat(":" + port.toString()) : urlToHit;
			String serverProtocol = serverProps.containsKey("PROTOCOL") ? serverProps.getProperty("PROTOCOL") : serverProps.getProperty(SERVER_PROTOCOL);
			if(serverProtocol != null){
				urlToHit = serverProtocol.equalsIgnoreCase("HTTP") ? "http://" + urlToHit : "https://" + urlToHit;
			}
		}
		if(serverURI != null){
			urlToHit = urlToHit.concat(serverURI);
		}
		SIEM_LOGGER.log(Level.INFO, "constructig URL SIEM ELA {0}", new Object[] { urlToHit });
		return urlToHit;
	}
	
	/**
	 * Returns an empty Properties for a null map. Because Properties rejects null values, the
	 * server name and port must be present in the map. The values stored under the cast keys must
	 * also have the cast types, or a ClassCastException is thrown.
	 */
	public static Properties constructServerProps(Map appServerDetails) {
		Properties serverProps=new Properties();
		if(appServerDetails != null) {
			serverProps.put("serverName", (String) appServerDetails.get(SERVER_NAME));
			serverProps.put("serverPort", (String) appServerDetails.get(SERVER_PORT));
			if(appServerDetails.containsKey(AUTH_KEY)) {
				// callEventLogAnalyzer reads the bearer token back from this key.
				serverProps.put("AUTHENDICATION_KEY", (String) appServerDetails.get(AUTH_KEY));	
			}
			// The interval defaults to 15. updateSchedulerTimingELA and createOrModifyELAScheduler
			// multiply such an interval by 60, which suggests it is in minutes.
			serverProps.put("dataTransferInterval",(Integer) appServerDetails.getOrDefault(DATA_TRANSFER_INTERVAL_PROP,15));
	        serverProps.put("enableAlert", (Boolean) appServerDetails.getOrDefault(ENABLE_ALERT,false));
	        // Missing e-mail and notification settings are stored as the text "null", not as
	        // absent keys.
	        serverProps.put("emailAddress", appServerDetails.getOrDefault("emailID", "null"));
	        serverProps.put("appNotification", appServerDetails.getOrDefault("appNotification", "null"));
	        serverProps.put("serverProtocol", (String) appServerDetails.getOrDefault(SERVER_PROTOCOL, "https"));
	        serverProps.put("ELAEnabled", true);
		}
        return serverProps;
	}	
	
	/**
	 * Any exception is only logged, and the result is then an empty JSONObject rather than null.
	 * Callers should check for "responseCode" before reading it.
	 */
	public static JSONObject sendRequest(Properties serverProps, String httpMethod, String serverURI,JSONObject inputJson,JSONObject headers)
    {
        JSONObject responseJson=new JSONObject();
        try {
        	String urlToHit= constructURL(serverProps, serverURI);
        	SIEM_LOGGER.log(Level.INFO, "Going to call url : {0}", new Object[] {urlToHit});
			DMHttpRequest dmHttpRequest = new DMHttpRequest();
			if (inputJson != null) {
				// getBytes() without an argument encodes the JSON text in the platform default
				// charset.
				dmHttpRequest.data = inputJson.toString().getBytes();
			}
            dmHttpRequest.url = urlToHit;
            dmHttpRequest.method = httpMethod;
            if(headers != null) {
            	dmHttpRequest.headers = headers;
            }
            dmHttpRequest.useProxy = false;
            dmHttpRequest.internalTrueUrl= true;
            DMHttpResponse dmHttpResponse= SyMUtil.executeDMHttpRequest(dmHttpRequest);
            SIEM_LOGGER.log(Level.INFO, "response code {0}", new Object[] {dmHttpResponse.status});
            responseJson.put("responseCode",dmHttpResponse.status);
            responseJson.put("responseData",dmHttpResponse.responseBodyAsString);

        }catch(Exception e){ SIEM_LOGGER.log(Level.WARNING, "Exception while sending Request", e);}
        return responseJson;
    }
	
	/**
	 * Returns null when the action key has no configured URI or the URI fails the pattern.
	 * Otherwise it returns whatever sendRequest produced.
	 */
	public static JSONObject callEventLogAnalyzer(JSONObject inputJson, String httpMethod, Properties serverProps,String actionToCall)
	{
		JSONObject responseJson=null;
		SIEM_LOGGER.log(Level.INFO, "Going to initiate ELA connection for the ActionToCall value: {0}", actionToCall);
		String uri= getELAProperty(actionToCall);
		if(uri != null){
			// Accepts only "/RestAPI/v1/HTTP" or "/RestAPI/v1/HTTP/LogCollector" followed by
			// "?mTCall=" and one or more word characters. For example,
			// "/RestAPI/v1/HTTP/LogCollector?mTCall=abc" passes, while an extra path segment or a
			// second query parameter fails.
			String regex = "^\\/RestAPI\\/v1\\/HTTP(/LogCollector)?\\?mTCall=\\w+$";
			if(!Pattern.matches(regex, uri)){
				SIEM_LOGGER.log(Level.SEVERE, "invalid url found");
				return null;
			}
			JSONObject headers = new JSONObject();
			String authKey = serverProps.getProperty("AUTHENDICATION_KEY");
			headers.put("Authorization", "Bearer " + authKey);
			headers.put("Content-Type", "application/json");
			responseJson = sendRequest(serverProps, httpMethod,uri, inputJson, headers);
			SIEM_LOGGER.log(Level.INFO, "Response JSON as {0}", new Object[] {responseJson.toString()});
		}
        return responseJson;
	}
	
	/**
	 * Throws a ClassCastException if "siem" exists but is not a JSON object.
	 */
	public static JSONObject getSIEMProperty(){
        JSONObject frameworkConfigurations = FrameworkConfigurations.getFrameworkConfigurations();
        if(frameworkConfigurations.has("siem")){
        	return (JSONObject) frameworkConfigurations.get("siem");
        }
        return null;
	}
	
    public static JSONObject getELAProperty(){
        JSONObject siemJsonObject = getSIEMProperty();
        if(siemJsonObject !=null && siemJsonObject.has("ela")){
        	return (JSONObject) siemJsonObject.get("ela");
        }
        return null;
	}
    
    /**
     * Non-string values such as numbers come back as their text form through String.valueOf. An
     * absent "siem" or "ela" section, or an absent key, gives null.
     */
    public static String getELAProperty(String key){
        String value = null;
        JSONObject siemProperty = getELAProperty();
        if(siemProperty !=null && siemProperty.has(key)){
        	value = String.valueOf(siemProperty.get(key));
        }
        return value;
	}
    
    public static void updateSchedulerTimingELA(int intervalTime) {
        HashMap schedulerProps = new HashMap();
        schedulerProps.put("SCHEDULE_NAME", "ActionLogSender");
        // Converts the interval to seconds as a long, so 15 becomes 900.
        schedulerProps.put("TIME_PERIOD", (long) (intervalTime*60));
        ApiFactoryProvider.getSchedulerAPI().updatePeriodicSchedule(schedulerProps);
        SIEM_LOGGER.log(Level.INFO, "Updated scheduler timing for EventLog export to {0}", new Object[]{intervalTime});
 
    }
    /**
     * Handles three cases for the "ActionLogSender" schedule. If it does not exist, it is created
     * with the period in seconds and missed runs skipped. If it exists and is enabled, only its
     * period is updated. If it is disabled, it is enabled first and then re-timed. Failures are
     * logged and not rethrown.
     */
    public static void createOrModifyELAScheduler(int intervalTime) {
        try {
        	SIEM_LOGGER.log(Level.INFO, "Creating Event Log Export Scheduler");
        	Boolean isCreated = ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("ActionLogSender");
        	if(!isCreated) {
        		HashMap schedulerProps = new HashMap();
                schedulerProps.put("workflowName", "ActionLogSender");
                schedulerProps.put("operationType", String.valueOf(95));
                schedulerProps.put("schedulerName", "ActionLogSender");
                schedulerProps.put("taskName", "ActionLogSender");
                schedulerProps.put("className", "com.me.dc.integration.core.siem.dccore.SIEMEventLogExport");
                schedulerProps.put("description", "Exporting actionlog to ELA");
                schedulerProps.put("schType", "Hourly");
                schedulerProps.put("timePeriod", String.valueOf(intervalTime * 60));
                schedulerProps.put("unitOfTime", "seconds");
                schedulerProps.put("skip_missed_schedule", "true");
                ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
        	} else if(!ApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled("ActionLogSender")){
        		updateSchedulerTimingELA(intervalTime);
        	} else if (ApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled("ActionLogSender")) {
        		SIEM_LOGGER.log(Level.INFO, "Enabling Event Log Export Scheduler");
                ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.ENABLE.booleanValue(), "ActionLogSender");
                updateSchedulerTimingELA(intervalTime);
        	}
        } catch (Exception ex) {
        	SIEM_LOGGER.log(Level.WARNING, " Exception in creating ActionLog Schedular...: ", ex);
        }
    }
    
    /**
     * Appends every EMAIL_ADDR row followed by a comma, so two rows give "first,second," with a
     * trailing comma. The result is null when no SIEM e-mail rows are stored.
     */
    public static String getEMailAddress() throws Exception {
		String strEMailAddr = null;
		DataObject dobj = SyMUtil.getEmailAddDO("SIEM");
		if (!dobj.isEmpty()) {
			StringBuffer buffer = new StringBuffer();
			Iterator iter = dobj.getRows("EMailAddr");
			Row row = null;
			while (iter.hasNext()) {
				row = (Row) iter.next();
				buffer.append((String) row.get("EMAIL_ADDR"));
				buffer.append(",");
			}
			strEMailAddr = buffer.toString();
		}else {
			SIEM_LOGGER.log(Level.WARNING, "GetEMailAddress Email address configuration is Empty for SIEM");
		}
		return strEMailAddr;
	}
    
}
