/*
 * Sends notifications about the latest security feeds for a product. It emails each feed to the
 * address registered for SecurityFeed, then sends push notifications to the users subscribed to
 * that module. Email rows come from SecurityFeedEmailAlerts.getLatestDBData, while the push path
 * builds its own data object through createEmailAlertDO from a JSON object that carries only the
 * email address. Exceptions in the push path are logged and swallowed, so a push failure does not
 * reach the caller.
 */
package com.adventnet.sym.server.patch.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.alerts.DCPushNotificationUtil;
import com.adventnet.sym.server.patch.alerts.SecurityFeedEmailAlerts;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertsHandler;
import com.me.devicemanagement.framework.server.mailmanager.EMailAddressHandler;
import com.me.devicemanagement.framework.server.pushnotification.PushNotificationUtil;
import com.me.uems.patch_mgmt.task.SecurityFeedDownloadTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class SecurityFeedsNotificationUtil {

    /**
     * Records go to the logger named after SecurityFeedDownloadTask, so they appear alongside that
     * task's log output.
     */
    private static Logger logger = Logger.getLogger(SecurityFeedDownloadTask.class.getName());

    /**
     * Returns a new instance on each call. The class keeps no instance state, so instances are
     * interchangeable.
     */
    public static SecurityFeedsNotificationUtil getInstance() {
        return new SecurityFeedsNotificationUtil();
    }

    /**
     * If the address lookup throws, its stack trace is printed and email stays null, which skips
     * both the email and push steps. The product argument is only passed on to getLatestDBData.
     */
    public void sendSecurityFeedEmailAlert(String product) throws Exception {
        String email = null;
        
        try {
			 email = EMailAddressHandler.getInstance().getEMailAddress("SecurityFeed");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
        if (email != null && !email.isEmpty()) {
        		JSONObject jsonObject = new JSONObject();
        		jsonObject.put("Email", email);
        		ArrayList feedIds = new ArrayList();
	            SecurityFeedEmailAlerts sfea = new SecurityFeedEmailAlerts();
	            DataObject emailNotificationDetails = sfea.getLatestDBData(jsonObject, product);
	            // Collects FEED_ID from each SecurityFeed row. An empty result sends no email but
	            // still triggers the push step below.
	            Iterator feedIdIter = emailNotificationDetails.getRows("SecurityFeed");
	            while (feedIdIter.hasNext()) {
	                Row feedIdRow = (Row) feedIdIter.next();
	                feedIds.add(feedIdRow.get("FEED_ID"));
	            }
	            logger.log(Level.INFO,"Latest security feeds to be mailed: {0}",feedIds);
	            // Each feed gets its own email, built from a fresh JSON object holding FeedId and
	            // Email.
	            for (int iter = 0; iter < feedIds.size(); iter++) {
	                JSONObject jsonObj = new JSONObject();
	                jsonObj.put("FeedId", feedIds.get(iter));
	                jsonObj.put("Email", email);
	                DCEMailAlertsHandler.getInstance().sendEMailAlerts("security-feed-alert", "SecurityFeed", jsonObj);
	            }
	            sendMobileNotification(jsonObject);
    		}
    }

    private void sendMobileNotification(JSONObject jsonObj) {
        JSONObject messageObject = new JSONObject();
        JSONObject customPayLoad = new JSONObject();
        try {
            logger.log(Level.INFO, "SecurityFeedDownloadTask - Started sendMobileNotification ");
            String userIds = DCPushNotificationUtil.getInstance().getPushNotifyUsersByModuleName("SecurityFeed");
            // Splits the comma-separated user ids and drops empty pieces; for example, 12,,34
            // gives [12, 34]. A non-numeric piece throws NumberFormatException, which the catch
            // below logs, and no push is sent.
            List<Long> userIdList = Stream.of(userIds.split(",")).filter(StringUtils::isNotEmpty).map(Long::parseLong).collect(Collectors.toList());
            updateCustomPayLoadAndPushNotification(customPayLoad, jsonObj, messageObject, userIdList);
            logger.log(Level.INFO, "SecurityFeedDownloadTask - Completed sendMobileNotification ");
        } catch (Exception e) {
            logger.log(Level.WARNING, "SecurityFeedDownloadTask - Exception in sending mobile Notification ", e);
        }
    }

    private void updateCustomPayLoadAndPushNotification(JSONObject customPayLoad, JSONObject jsonObj, JSONObject messageObject, List<Long> userIdList) throws DataAccessException {
    	try{
        SecurityFeedEmailAlerts sfea = new SecurityFeedEmailAlerts();
        DataObject dataObject = null;
        dataObject = sfea.createEmailAlertDO(jsonObj, dataObject);
        Iterator iterator = dataObject.getRows("SecurityFeed");
        // The same messageObject and customPayLoad are reused and overwritten for each row. One
        // push goes out per row with that row's description, link and severity, and the message
        // body is the published time.
        while (iterator.hasNext()) {
        	Row row = (Row) iterator.next();
        	String desc = row.get("DESCRIPTION").toString();
        	String pubTime = row.get("PUBLISHED_TIME").toString();
        	String link = row.get("LINK").toString();
        	String severity = row.get("SEVERITY").toString();
        	messageObject.put("title","Security News ");
        	messageObject.put("message", pubTime);
        	customPayLoad.put("n_type","prod");
        	customPayLoad.put("moduleId",13);//Module id for the SecurityFeeds hard coded
        	customPayLoad.put("Description",desc);
        	customPayLoad.put("Link",link);
        	customPayLoad.put("Severity",severity);
        	PushNotificationUtil.getInstance().sendPushNotification(userIdList, messageObject, customPayLoad);
        }
        } catch (Exception e){
        	logger.log(Level.WARNING, "SecurityFeedDownloadTask - Exception in updateCustomPayLoadAndPushNotification "+e);
        }
    }
}
