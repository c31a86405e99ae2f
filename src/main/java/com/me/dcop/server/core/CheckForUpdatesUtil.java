/*
 * Answers the product's "check for updates" request from update parameters already stored by a
 * background checker task, and also manages update and end-of-support notification settings.
 * checkForUpdates calls checkInDBAndValidate, which walks a fixed order of checks: custom build,
 * proxy, fresh build, stop version, download staleness, and then the available update. Each
 * outcome is counted in the CheckforUpdatesStatusClicks table through updateClicks before it
 * returns or throws. A NO_INTERNET outcome makes checkForUpdates restart the checker task through
 * reInvokeTask and validate once more. The success map can carry a product update part and a
 * Secure Gateway Server part, which getSgsUpdateDetails builds.
 */
package com.me.dcop.server.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.webclient.common.ProductUrlLoader;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.api.utils.I18N;
import com.me.galderel.server.common.DCFlashMessageConstants;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.util.UpdatesParamUtil;
import com.me.devicemanagement.onpremise.server.silentupdate.ondemand.SilentUpdateHelper;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.ems.onpremise.security.securegatewayserver.core.SecureGatewayServerPropertiesUtils;
import com.me.ems.onpremise.security.securegatewayserver.core.SecureGatewayServerUtils;
import com.me.ems.onpremise.server.util.NotifyUpdatesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class CheckForUpdatesUtil {
    /**
     * Measured in minutes, because isThresholdExceeded compares elapsed minutes against it; the
     * system property downloadThreshold overrides it.
     */
    private static final long DOWNLOAD_THRESHOLD = 120;
    private static Logger logger = Logger.getLogger(CheckForUpdatesUtil.class.getName());

    public Map<String, Object> checkForUpdates() throws DCAPIException {
        Map<String, Object> responseMap = null;
        logger.info("Inside checkForUpdates");
        try {
            responseMap = checkInDBAndValidate();
        } catch (DCAPIException dcApiEx) {
            // Only NO_INTERNET is retried; any other API error is rethrown unchanged to the
            // caller.
            logger.log(Level.WARNING, "Error Status: {0}", dcApiEx.getErrorMsg());
            if (dcApiEx.getErrorCode().equals(DCAPIErrorCodes.NO_INTERNET)) {
                // Run the updates checker task again, then validate once more
                reInvokeTask();
                // Exceptions from this second attempt are thrown from inside a catch block, so the
                // generic catch below does not wrap them and they reach the caller as they are.
                responseMap = checkInDBAndValidate();

            } else {
                throw dcApiEx;
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred in CheckForUpdatesUtil: ", ex);
            // Any non-API failure from the first attempt, such as a number that fails to parse,
            // becomes a generic internal error.
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }

        return responseMap;
    }

    /**
     * The checks run in order, and the first one that fails ends the call. Every branch calls
     * updateClicks with its status word before it throws or returns, so each request is counted
     * exactly once.
     */
    private Map<String,Object> checkInDBAndValidate() throws DCAPIException {

        String referenceURI;

        String errorMsg;

        //For updateStatus
        String msgStatusForDB;

        // Check Proxy configuration and Fresh build , internet connectivity

        boolean hasCustomPPM = hasCustomPPM();
        String showUpdatesForCustomBuild = UpdatesParamUtil.getUpdParameter("ShowUpdatesForCustomBuild");
        // A null or empty value counts as "false"; only a case-insensitive "true" lets a custom
        // build see updates.
        showUpdatesForCustomBuild = (showUpdatesForCustomBuild == null || showUpdatesForCustomBuild.equalsIgnoreCase("")) ? "false" : showUpdatesForCustomBuild;
        // A custom build without that override gets an error that points to the support page, and
        // no update details.
        if (hasCustomPPM && !showUpdatesForCustomBuild.equalsIgnoreCase("true")) {

            msgStatusForDB = "Error";
            updateClicks(msgStatusForDB);
            Long errorCode = DCAPIErrorCodes.HAS_CUSTOM_PPM;
            referenceURI = "/webclient#/uems/support";
            errorMsg = I18N.getMsg("dc.common.api.customPPMError");

            throw new DCAPIException(Response.Status.BAD_REQUEST, referenceURI, errorCode, errorMsg);
        }

        boolean proxyDefined = Boolean.parseBoolean(SyMUtil.getSyMParameter("proxy_defined"));
        // A missing or non-"true" proxy_defined parameter is treated as no proxy configured.
        if (!proxyDefined) {
            msgStatusForDB = "Error";
            updateClicks(msgStatusForDB);
            Long errorCode = DCAPIErrorCodes.PROXY_NOT_DEFINED;
            referenceURI = "/webclient#/uems/admin/proxy-settings";
            errorMsg = I18N.getMsg("dc.common.api.proxyNotConfiguredError");
            throw new DCAPIException(Response.Status.BAD_REQUEST, referenceURI, errorCode, errorMsg);
        }

        String updatesLastModified = UpdatesParamUtil.getUpdParameter("updatesLastModifiedAt");
        String stopVersionMsgStr = UpdatesParamUtil.getUpdParameter("STOP_VERSION_MESSAGE");
        Map<String, Object> serverUpdateDetail = new HashMap<>();
        // When neither the last-modified time nor the stop flag has been stored, the update data
        // is treated as never fetched. This NO_INTERNET code is the one that checkForUpdates
        // retries.
        if (updatesLastModified == null && stopVersionMsgStr == null) {
            msgStatusForDB = "Error";
            updateClicks(msgStatusForDB);
            Long errorCode = DCAPIErrorCodes.NO_INTERNET;
            errorMsg = "dc.common.fresh_build_err";
            throw new DCAPIException(Response.Status.BAD_REQUEST, errorCode, errorMsg);
        }

        // Check for stop hotfix version
        boolean stopVersionMsg = Boolean.parseBoolean(stopVersionMsgStr);
        // A stored stop flag blocks any update detail, even when a download URL is present.
        if (stopVersionMsg) {
            msgStatusForDB = "Stop_Version";
            updateClicks(msgStatusForDB);
            Long errorCode = DCAPIErrorCodes.STOP_VERSION_MSG;
            errorMsg = "dc.common.stop_hotfix_msg";
            throw new DCAPIException(Response.Status.BAD_REQUEST, errorCode, errorMsg);
        }
        String showUpdate = UpdatesParamUtil.getUpdParameter("showVersionMsg");
        String updateDownloadUrl = UpdatesParamUtil.getUpdParameter("UPDATE_DOWNLOAD_URL");
        String updateType = UpdatesParamUtil.getUpdParameter("UPDATE_VERSION_TYPE");
        String downloadThreshold = System.getProperty("downloadThreshold");

        // A non-numeric downloadThreshold property throws NumberFormatException, and the first
        // attempt reports that as an internal error.
        long threshold = (downloadThreshold != null && !downloadThreshold.isEmpty()) ? Long.parseLong(downloadThreshold) : DOWNLOAD_THRESHOLD;

        // When none of the URL, show flag or type is stored, there is no update to offer. Stale
        // data is then reported as a failed download, and fresh data as Up-to-Date, with only the
        // gateway part, if any, in the response.
        if (updateDownloadUrl == null && showUpdate == null && updateType == null) {
            if (isThresholdExceeded(updatesLastModified, threshold)) { //on download error
                msgStatusForDB = "Error";
                updateClicks(msgStatusForDB);
                Long errorCode = DCAPIErrorCodes.DOWNLOAD_FAILED;
                errorMsg = "dc.common.download_error";
                throw new DCAPIException(Response.Status.BAD_REQUEST, errorCode, errorMsg);
            }
            msgStatusForDB = "Up-to-Date";
            updateClicks(msgStatusForDB);
            // false here means only the gateway version comparison applies, not the
            // product-compatibility rule.
            return formatUpdateDetailsResponseData(serverUpdateDetail, this.getSgsUpdateDetails(false));
        }
        String updateVersion = UpdatesParamUtil.getUpdParameter("LATEST_BUILD_VERSION");
        String checkForUpdatesMsg = UpdatesParamUtil.getUpdParameter("PRODUCT_UPDATE_MSG");
        String trackingCode = ProductUrlLoader.getInstance().getValue("tracking-checkforupdates");
        String updatesMsgPriority = UpdatesParamUtil.getUpdParameter("UPDATE_MESSAGE_PRIORITY");
        String displayTitle = UpdatesParamUtil.getUpdParameter("PRODUCT_UPDATE_MSG_TITLE");
        // An unset priority defaults to "0", the value the inline comment calls low priority.
        updatesMsgPriority = updatesMsgPriority != null ? updatesMsgPriority : "0";//low priority

        // At least one of the three values above is stored here. A show flag that is absent or
        // anything other than "true" is answered as a stopped version.
        if (!Boolean.parseBoolean(showUpdate)) {
            msgStatusForDB = "Stop_Version";
            updateClicks(msgStatusForDB);
            Long errorCode = DCAPIErrorCodes.STOP_VERSION_MSG;
            errorMsg = "dc.common.stop_hotfix_msg";
            throw new DCAPIException(Response.Status.BAD_REQUEST, errorCode, errorMsg);
        }
        String downloadUrl = (updateDownloadUrl + "&" + trackingCode);
        // With a URL on hand, stale data still yields a download link, but with a generic message,
        // no priority or title, and an Error count.
        if (isThresholdExceeded(updatesLastModified, threshold)) { //on download error
            msgStatusForDB = "Error";
            updateClicks(msgStatusForDB);
            serverUpdateDetail.put( "displayMsg",  I18N.getMsg("dc.common.api.hotfix_updates_withoutBuildnumber") );
            serverUpdateDetail.put("url", downloadUrl);
            serverUpdateDetail.put("urlMsg", "Download Now");
            return formatUpdateDetailsResponseData(serverUpdateDetail, this.getSgsUpdateDetails(false));
        }
        String responseMsg;

        if ("HotFix".equalsIgnoreCase(updateType)) {
            msgStatusForDB = "Updates Available";
            updateClicks(msgStatusForDB);
            // For a HotFix, the stored message is used only when the latest build version is
            // known; otherwise a generic message without a build number is used.
            responseMsg = (updateVersion != null) ? checkForUpdatesMsg : I18N.getMsg("dc.common.api.hotfix_updates_withoutBuildnumber");
            serverUpdateDetail.put( "displayMsg",  responseMsg);
        } else {
            msgStatusForDB = "Updates Available";
            updateClicks(msgStatusForDB);
            serverUpdateDetail.put( "displayMsg", checkForUpdatesMsg );
        }
        serverUpdateDetail.put("url", downloadUrl);
        serverUpdateDetail.put("urlMsg", "Download Now");
        serverUpdateDetail.put("updatesMsgPriority", updatesMsgPriority);
        serverUpdateDetail.put("displayTitle", displayTitle);
        // Reached only when the override at the top let a custom build through. It replaces
        // displayMsg with the stored custom-build message, or with a default text when that
        // message is empty.
        if (hasCustomPPM && showUpdatesForCustomBuild.equalsIgnoreCase("true")) {
            logger.log(Level.INFO, "This is a customized setup but showUpdatesForCustomBuild is found to be true, So going to show update notification");
            String updateMsgForCustomBuild = UpdatesParamUtil.getUpdParameter("UpdateMsgForCustomBuild");
            if (updateMsgForCustomBuild != null && !updateMsgForCustomBuild.equalsIgnoreCase("")) {
                serverUpdateDetail.put( "displayMsg",  updateMsgForCustomBuild);
            } else {
                serverUpdateDetail.put( "displayMsg",  I18N.getMsg("dc.common.api.customPPMErrorForCriticalUpdate") );
            }
        }
        return formatUpdateDetailsResponseData(serverUpdateDetail, this.getSgsUpdateDetails(false));
    }

    /**
     * Empty parts are left out. For example, an up-to-date server with no gateway update yields an
     * empty map.
     */
    private Map<String, Object> formatUpdateDetailsResponseData(Map<String, Object> serverUpdateDetail, Map<String, Object> sgsUpdateDetails) {
        Map<String, Object> updateDetail = new HashMap<>();
        if(serverUpdateDetail.size() > 0 ) {
            updateDetail.put("serverUpdate", serverUpdateDetail);
        }
        if(sgsUpdateDetails.size() > 0) {
            updateDetail.put("sgsUpdate", sgsUpdateDetails);
        }
        return  updateDetail;
    }

    /**
     * Returns an empty map unless a Secure Gateway Server is configured and an update applies. The
     * caller's flag turns on the second condition, where the product build is below the gateway's
     * minimum compatible version.
     */
    public Map<String, Object> getSgsUpdateDetails(boolean isProductIncompatibleUpdateNeed){
        Map<String, Object> sgsUpdateDetails = new HashMap<>();
        if(SecureGatewayServerUtils.isSecureGatewayServerConfigured()) {
            String localSGSVersion = SecureGatewayServerPropertiesUtils.getSGSProperty("buildNumber");
            String remoteSgsVersion = UpdatesParamUtil.getUpdParameter("sgsUpdateVersion");
            // Parsed before either condition is tested, so a missing product build number throws
            // even when only the version comparison matters.
            long localServerVersion = Long.parseLong(SyMUtil.getProductProperty("buildnumber"));
            String productMinCompatibleVersionStr = UpdatesParamUtil.getUpdParameter("productMinCompatibleVersionToSgs");
            // Example: a local gateway build of 1000 and a remote build of 1010 give 1000 < 1010,
            // so details are added. With flag true, a product build of 500 against a minimum of
            // 600 also qualifies.
            if ((localSGSVersion != null && remoteSgsVersion != null && Long.parseLong(localSGSVersion) < Long.parseLong(remoteSgsVersion)) || (productMinCompatibleVersionStr != null && isProductIncompatibleUpdateNeed && localServerVersion < Long.parseLong(productMinCompatibleVersionStr))) {
                String title = UpdatesParamUtil.getUpdParameter("sgsUpdateTittle");
                String displayMsg = UpdatesParamUtil.getUpdParameter("sgsUpdateMsg");
                String updateUrl =  UpdatesParamUtil.getUpdParameter("sgsUpdateUrl");
                String updateType = UpdatesParamUtil.getUpdParameter("sgsUpdateType");
                String updatesMsgPriority = "0";
                // Only an update type of exactly "1" raises the priority to "1"; any other or
                // missing type stays at "0".
                if("1".equalsIgnoreCase(updateType) ){
                    updatesMsgPriority = "1";
                }
                sgsUpdateDetails.put("title", title);
                sgsUpdateDetails.put("displayMsg", displayMsg);
                // An empty stored URL is sent as null, so the client gets no link text that points
                // to an empty address.
                sgsUpdateDetails.put("url", (updateUrl != null && !updateUrl.isEmpty()) ? updateUrl : null);
                sgsUpdateDetails.put("urlMsg",  I18N.getMsg("desktopcentral.common.download_now"));
                sgsUpdateDetails.put("updatesMsgPriority", updatesMsgPriority);
            }
        }
        return sgsUpdateDetails;
    }

    /**
     * Reports a custom build when fixes_id.properties lists fix IDs that no
     * SilentUpdateDetailsExtn row with TASK_STATUS equal to 3 accounts for. A missing or blank
     * unique_id gives false, and any exception is logged and also gives false.
     */
    public static boolean hasCustomPPM() {
        try {
            String uniqueIdPropsPath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "JarTracker" + File.separator + "fixes_id.properties";
            Properties uniqueIdProps=FileAccessUtil.readProperties(uniqueIdPropsPath);
            boolean returnVal = false;
            if(uniqueIdProps.containsKey("unique_id") && uniqueIdProps.getProperty("unique_id").trim().length() > 0) {
                // Copied into an ArrayList because removeAll cannot shrink the fixed-size list
                // returned by Arrays.asList.
                List<String> fixesIdListFromProps = new ArrayList<String>(Arrays.asList(uniqueIdProps.getProperty("unique_id").split(",")));
                DataObject dataObject = SilentUpdateHelper.getInstance().getQPPMDetails(new Criteria(Column.getColumn("SilentUpdateDetailsExtn", "TASK_STATUS"), 3, QueryConstants.EQUAL), false);
                if(dataObject != null && !dataObject.isEmpty()) {
                    Iterator extnRows = dataObject.getRows("SilentUpdateDetailsExtn");
                    // The loop stops early once every listed ID is accounted for.
                    while(extnRows.hasNext() && !fixesIdListFromProps.isEmpty()) {
                        Row extnRow = (Row) extnRows.next();
                        if(extnRow.get("QPPM_FIXES_ID") != null) {
                            List<String> fixesIdListFromSU = Arrays.asList(extnRow.get("QPPM_FIXES_ID").toString().split(","));
                            // Example: a unique_id of "a,b" and a row whose QPPM_FIXES_ID is "a"
                            // leave ["b"], so the result is true. The IDs are split on commas
                            // without trimming, so "b" and " b" do not match.
                            fixesIdListFromProps.removeAll(fixesIdListFromSU);
                        }
                    }
                }
                returnVal= !fixesIdListFromProps.isEmpty();
            }
            return returnVal;
        } catch (Exception e){
            logger.log(Level.WARNING, "Exception occurred while checking is custom build : ", e);
        }
        return false;
    }

    private boolean isThresholdExceeded(String updatesLastModified, long downloadThreshold) {

        // A null or empty value becomes 0, the epoch, so the elapsed time is huge and the
        // threshold always counts as exceeded. A non-numeric value throws NumberFormatException.
        updatesLastModified = (updatesLastModified != null && !updatesLastModified.isEmpty()) ? updatesLastModified : "0";
        long lastModified = Long.parseLong(updatesLastModified);
        Date currentDate = new Date();
        Date fileLastModifiedDate = new Date(lastModified);

        // Example: a last modification 3 hours ago gives 10,800 seconds, which is 180 minutes;
        // with the default threshold, 180 >= 120 returns true.
        long diffInSeconds = (currentDate.getTime() - fileLastModifiedDate.getTime()) / 1000; //Find the difference in milli seconds and convert to seconds
        long diffInMinutes = (diffInSeconds / 60); //Converting difference in minutes for easy understanding in log file

        logger.log(Level.INFO, "Data not modified for " + diffInMinutes + " minutes");

        return diffInMinutes >= downloadThreshold;
    }

    /**
     * Keeps one counter row per status word. Failures are logged and swallowed, so counting never
     * changes the outcome of the update check.
     */
    private void updateClicks(String msgForDB) {
        try {
            long noOfClicks = 0;
            Criteria criteria = new Criteria(Column.getColumn("CheckforUpdatesStatusClicks", "STATUS"), msgForDB, QueryConstants.EQUAL, false);
            DataObject updParamsDO = DataAccess.get("CheckforUpdatesStatusClicks", criteria);
            // The first occurrence of a status creates its row with COUNT 1; later occurrences
            // read COUNT and add one.
            if (updParamsDO.isEmpty()) {
                Row r = new Row("CheckforUpdatesStatusClicks");
                r.set("STATUS", msgForDB);
                r.set("COUNT", ++noOfClicks);
                updParamsDO.addRow(r);
            } else {
                Row r = updParamsDO.getRow("CheckforUpdatesStatusClicks", criteria);
                noOfClicks = (Long) r.get("COUNT");
                noOfClicks += 1;
                r.set("COUNT", noOfClicks);
                updParamsDO.updateRow(r);
            }
            // Writes the new or changed row from the same DataObject in a single update.
            DataAccess.update(updParamsDO);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred while updating clicks in DB : ", ex);
        }
    }

    /**
     * Finds the scheduler entry for the UpdatesCheckerTask workflow, starts it asynchronously and
     * then blocks briefly so the retry in checkForUpdates can see fresh parameters. All errors are
     * logged and swallowed, so the retry runs anyway.
     */
    private void reInvokeTask() {
        try {
            Table table = new Table("SchedulerClasses");
            SelectQuery sq = new SelectQueryImpl(table);
            Column c1 = new Column("SchedulerClasses", "SCHEDULER_CLASS_ID");
            Column c2 = new Column("SchedulerClasses", "SCHEDULER_NAME");
            Column c3 = new Column("SchedulerClasses", "CLASS_NAME");
            ArrayList colList = new ArrayList();
            colList.add(c1);
            colList.add(c2);
            colList.add(c3);
            sq.addSelectColumns(colList);
            Criteria criteria = new Criteria(new Column("SchedulerClasses", "WORKFLOW_NAME"), "UpdatesCheckerTask", QueryConstants.EQUAL);
            sq.setCriteria(criteria);
            // These defaults stay in place when no row matches: id 0 and empty name and class.
            Long schedulerClassId = 0L;
            String schedulerName = "";
            String className = "";
            Persistence per = SyMUtil.getPersistence();
            DataObject dataObject = per.get(sq);
            // When more than one row matches, the values from the last row are used.
            for (Iterator i = dataObject.getRows("SchedulerClasses"); i.hasNext(); ) {
                Row row = (Row) i.next();
                schedulerClassId = (Long) row.get("SCHEDULER_CLASS_ID");
                schedulerName = (String) row.get("SCHEDULER_NAME");
                className = (String) row.get("CLASS_NAME");
            }

            logger.info("id: " + schedulerClassId + ", name: " + schedulerName + ", class: " + className);
            HashMap taskInfoMap = new HashMap();
            taskInfoMap.put("taskName", schedulerName);
            long start_time = System.currentTimeMillis();
            taskInfoMap.put("schedulerTime", start_time);
            Properties prop = new Properties();
            prop.setProperty("schedulerClassID", String.valueOf(schedulerClassId));
            prop.setProperty("scheduleName", schedulerName);

            logger.info("Setting the value in updateparams");
            // Marks the checker task as started in the update parameters before it is launched.
            UpdatesParamUtil.updateUpdParams("UpdatesCheckerTask", "started");

            logger.info("Reinvoking the task");

            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(className, taskInfoMap, prop);
            //Rexecute the task asynchronously
            synchronized (DCFlashMessageConstants.TASKCHECKER) {
                try {
                    // Returns when another thread notifies TASKCHECKER, after 10 seconds, or on a
                    // spurious wakeup, and the code does not tell these apart. The monitor must be
                    // held to call wait, hence the synchronized block.
                    DCFlashMessageConstants.TASKCHECKER.wait(10000L);// Wait up to 10 seconds for the task to signal
                    logger.info("waiting for a thread signal");
                } catch (InterruptedException e) {
                    logger.log(Level.WARNING, "Exception occurred inside synchronized block: ", e);
                }

            }
            logger.info("Reinvoking the method for updates");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred in while re-invoking: ", ex);
        }
    }

    public Boolean notifyCustomer() {
        // Reads only the show_build_notification flag from the notification status that
        // NotifyUpdatesUtil reports.
        return NotifyUpdatesUtil.getInstance().isBuildNotificationAvailable().optBoolean("show_build_notification");
    }

    public Map<String, Object> notifyEndOfSupport(){
        return NotifyUpdatesUtil.getInstance().getEOSPopupNotificationDetail();
    }
    public Map<String, Object> getEOSVHDetail(){
        return NotifyUpdatesUtil.getInstance().getEOSVHDetail();
    }
    public Map<String, Object> getEOSTBDetail(){
        return NotifyUpdatesUtil.getInstance().getEOSTBDetail();
    }
    public Map<String, Object> getEosSupportDetail(){
        return NotifyUpdatesUtil.getInstance().getEosSupportDetail();
    }
    /**
     * Removes the notification icon first and then records an event-log entry under the given user
     * name; a failure in either step reaches the caller.
     */
    public void removeNotification(String userName) throws Exception {
        NotifyUpdatesUtil.getInstance().removeNotificationIcon();
        DCEventLogUtil.getInstance().addEvent(12022,
                userName, null, "dc.chk_for_update_remove_notification", null, true); // No I18N
    }

    /**
     * Returns the three current login-banner flags, keyed by the names that
     * updateLoginBannerNotificationSettings takes as its parameters.
     */
    public Map getLoginBannerNotificationSettings() throws Exception {
        Map updatesNotificationJSON = new HashMap();
        updatesNotificationJSON.put("isUpdateNotificationEnabledInLogin",NotifyUpdatesUtil.getProductUpdatesNotificationSettings());
        updatesNotificationJSON.put("isFlashMessageEnabledInLogin",NotifyUpdatesUtil.getFlashMsgNotificationSettings());
        updatesNotificationJSON.put("isEnabledUpdateNotificationAdminOnly",NotifyUpdatesUtil.getUpdatesNotificationAdminOnlySettings());

        return updatesNotificationJSON;
    }

    /**
     * Each of the three settings is saved, and an event logged under userName, only when the
     * requested value differs from the current one, so an unchanged save writes nothing. The
     * method returns true whenever nothing throws.
     */
    public boolean updateLoginBannerNotificationSettings(Boolean isUpdateNotificationEnabledInLogin,
    		Boolean isFlashMessageEnabledInLogin, Boolean isEnabledUpdateNotificationAdminOnly, String userName
    		) throws Exception {
        logger.log(Level.INFO, "updateLoginBannerNotificationSettings method called");
        if(NotifyUpdatesUtil.getProductUpdatesNotificationSettings() != isUpdateNotificationEnabledInLogin) {
            NotifyUpdatesUtil.getInstance().updateProductUpdatesNotificationSettings(isUpdateNotificationEnabledInLogin);
            DCEventLogUtil.getInstance().addEvent(12020,
                    userName, null, "dc.chk_for_update_saved_notification_settings_for_login", null, true); // No I18N      
        }
        
        if(NotifyUpdatesUtil.getFlashMsgNotificationSettings() != isFlashMessageEnabledInLogin) {
            NotifyUpdatesUtil.getInstance().updateFlashMsgNotificationSettings(isFlashMessageEnabledInLogin);
            DCEventLogUtil.getInstance().addEvent(12021,
                    userName, null, "dc.flash_msg_saved_notification_settings_for_login", null, true); // No I18N     
        }
        
        if(NotifyUpdatesUtil.getUpdatesNotificationAdminOnlySettings() != isEnabledUpdateNotificationAdminOnly) {
            NotifyUpdatesUtil.getInstance().updateUpdatesMsgNotificationSettings(isEnabledUpdateNotificationAdminOnly);
            DCEventLogUtil.getInstance().addEvent(12025,
                    userName, null, "dc.updates_msg_saved_notification_settings", null, true); // No I18N  
        }

        logger.log(Level.INFO, "Saved Login Notification Banner settings ");
        return true;
    }

    public boolean doItLaterForUpdate(String userName) throws Exception {
        logger.log(Level.INFO, "doItLaterForUpdate method called");
        String updatesMsgPriority = UpdatesParamUtil.getUpdParameter("UPDATE_MESSAGE_PRIORITY");
        updatesMsgPriority = updatesMsgPriority != null ? updatesMsgPriority : "0";
        // A non-numeric priority throws NumberFormatException to the caller.
        int message_priority = Integer.parseInt(updatesMsgPriority);
        long notificationFrequency = 0L;
        // Priority 0 delays the reminder by 86,400,000 ms (24 hours) and priority 1 by 10,800,000
        // ms (3 hours); any other value passes 0.
        if(message_priority == 0){
            notificationFrequency = 24l * 3600 * 1000;
        } else if(message_priority == 1){
            notificationFrequency = 3 *  3600 * 1000;
        } 
        NotifyUpdatesUtil.getInstance().enableRemindMeLater(notificationFrequency);
        DCEventLogUtil.getInstance().addEvent(12023,
                userName, null, "dc.chk_for_update_do_it_later", null, true); // No I18N
        logger.log(Level.INFO, "enabled RemindMeLater of notification");
        return true;
    }

    /**
     * Returns -1 when EOL_DATE is unset. Otherwise the reminder is daily within 30 days of end of
     * life, and every 15 days before that. A 15-day wait is shortened when it would run past the
     * day before the 30-day mark.
     */
    private Long getEosNotificationFrequency(){
        Long notificationFrequency = -1L;
        String eolDateStr = UpdatesParamUtil.getUpdParameter("EOL_DATE");       //in millis
        if(eolDateStr !=  null) {
            Long eolTime = Long.parseLong(eolDateStr);
            Long currentTime = SyMUtil.getCurrentTimeInMillis();
            // Example: with end of life 20 days away, eol minus 30 days is already in the past, so
            // the reminder repeats every 24 hours.
            if (eolTime - (30l * 24 * 60 * 60 * 1000) <= currentTime) {
                notificationFrequency = 24l * 3600 * 1000;
            } else {
                notificationFrequency = 15l * 24 * 60 * 60 * 1000;
                if( (currentTime + notificationFrequency) > (eolTime - (29l * 24 * 60 * 60 * 1000)) ){   //remaining 29 days
                    // Example: with the 30-day mark 10 days away, now plus 15 days passes eol
                    // minus 29 days. The wait becomes 10 days plus now modulo one day, so it lands
                    // on the 30-day mark at the same time-of-day offset as now.
                    notificationFrequency = eolTime - (30l * 24 * 60 * 60 * 1000) + (currentTime % (24l *3600 * 1000 )) - currentTime;
                }
            }
        }
        return notificationFrequency;
    }

    public boolean remindMeLaterForEOS(String userName) throws Exception {
        logger.log(Level.INFO, "remindMeLaterForEOS method called");
        // Unboxes the Long from getEosNotificationFrequency; the -1 for an unset end-of-life date
        // is passed on unchanged.
        long notificationFrequency = getEosNotificationFrequency();
        NotifyUpdatesUtil.getInstance().enableRemindMeLaterForEOS(notificationFrequency);
        DCEventLogUtil.getInstance().addEvent(12024,
                userName, null, "dc.chk_for_eos_remind_me_later", null, true); // No I18N
        logger.log(Level.INFO, "Enabled RemindMeLater for EOS Notification");
        return true;
    }
}
