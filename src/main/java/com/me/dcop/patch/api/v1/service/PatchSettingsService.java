/*
 * Validates and saves the patch store directory, and reads the push notification recipients for a
 * module. updatePatchStoreLocation first runs isValidStoreLocation, which canonicalizes the path,
 * gets a base result from validatePatchStoreLocation and then applies three more path checks that
 * can each turn that result into a failure; any failure ends as a DCAPIException. Validation
 * results travel as a map whose "status" key holds PATCH_STORE_SUCCESS or PATCH_STORE_FAILURE and
 * whose "msg" key holds the message. A location that passes is written to the web server settings
 * and, when it differs from the stored parameters, saved as a parameter and recorded in the event
 * log.
 */
package com.me.dcop.patch.api.v1.service;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.fos.FOS;
import com.adventnet.sym.server.alerts.DCPushNotificationUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.api.v1.model.settings.PushNotificationSettings;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.util.ScheduleDBBackupUtil;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.devicemanagement.onpremise.webclient.common.SYMClientUtil;
import com.me.uems.patch_mgmt.cleanup_settings.onpremise.cleanup.CleanupUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class PatchSettingsService {
    /**
     * Receives validation outcomes and the store change record, while logger receives exceptions.
     */
    private Logger actionLogger = Logger.getLogger("PatchActionLogger");
    private Logger logger = Logger.getLogger("PatchManagementLogger");
    /**
     * These two values are the only ones put under "status", and callers compare against them with
     * equals.
     */
    private static final String PATCH_STORE_SUCCESS = "Success";
    private static final String PATCH_STORE_FAILURE = "Failure";

    /**
     * Returns the status map only when every check passes; on any failure it throws instead, so a
     * returned map always has status Success.
     */
    public HashMap isValidStoreLocation(String storeLocation, Locale locale, Long userID) throws DCAPIException
    {
        try {
            // The checks below run on the canonical path, but the caller's own variable keeps the
            // string as it was passed in.
            storeLocation =ApiFactoryProvider.getFileAccessAPI().getCanonicalPath(storeLocation);
            HashMap storeStatus =validatePatchStoreLocation(storeLocation, locale, userID);
            // The three extra checks run even when the base result already failed, and each
            // failing one overwrites "msg", so the message reported is the one from the last check
            // that fails.
            if(CleanupUtil.getInstance().isRestrictedStorePath(storeLocation)) {
                actionLogger.log(Level.WARNING, "Given Path is identified as standard sensitive location");
                storeStatus.put("status",PATCH_STORE_FAILURE);
                storeStatus.put("msg",I18N.getMsg("dc.patch.storepath.sensitive_location_msg",new Object[0]));
            }
            if(ScheduleDBBackupUtil.isEqualToScheduleBackupDir(storeLocation)) {
                actionLogger.log(Level.WARNING, "Given Path is already reserved for Scheduled DB Backup");
                storeStatus.put("status",PATCH_STORE_FAILURE);
                storeStatus.put("msg",I18N.getMsg("dc.admin.scheduleDBBackup.reserved",new Object[]{I18N.getMsg("desktopcentral.patch.storedPatches.REPOSITORY",new Object[0])}));
            }
            if(isNetworkSharedPathContainSpace(storeLocation)) {
                actionLogger.log(Level.WARNING, "Given path is a network shared path with space");
                storeStatus.put("status",PATCH_STORE_FAILURE);
                storeStatus.put("msg",I18N.getMsg("dc.patch.storepath.network_share_path_with_space",new Object[0]));
            }
            if(storeStatus.get("status").equals(PATCH_STORE_FAILURE)) {
                actionLogger
                        .log(Level.INFO, "can't change....the patch store location is not valid" + storeStatus.get("msg"));
                // The failure reaches the client as a bad request that carries the localized
                // message.
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INTERNAL_ERROR, (String)storeStatus.get("msg"));
            }
            // The notice is hidden only after the path has passed every check.
            MessageProvider.getInstance().hideMessage("UPDATE_NETWORK_SHARED_LOCATION");
            return storeStatus;
        }
        catch(DCAPIException ex){
            throw ex;
        }
        catch(Exception ex){
            logger.log(Level.INFO, "Exception while validating the storelocation of scheduleDB patchUtil", ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Internal server error", new String[0]);
        }
    }

    /**
     * Validation throws on failure, so the code after it runs only for an accepted location.
     */
    public void updatePatchStoreLocation(String storeLocation, Locale locale, Long userID) throws DCAPIException {
        try {
            HashMap storeStatus = isValidStoreLocation(storeLocation, locale, userID);
            if (storeStatus.get("status").equals(PATCH_STORE_FAILURE)) {
                actionLogger
                        .log(Level.INFO, "can't change....the patch store location is not valid" + storeStatus.get("msg"));
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, (String) storeStatus.get("msg"));
            }
            Properties webServerProps = new Properties();

            // Backslash form used for the parameter comparisons and logs, e.g. "D:/patches/store"
            // becomes "D:\patches\store".
            String newStoreLoc = storeLocation.replaceAll("/", "\\\\");
            String oldStoreLoc = (String) SyMUtil.getSyMParameter("storedir");
            String tempstoreloc = null;
            File f = new File(".");

            // Builds the default store path from the parent of the working directory, e.g. working
            // directory "C:\Prod\bin" gives "C:\Prod\webapps\DesktopCentral\store".
            String path = f.getCanonicalPath();
            File f1 = new File(path);
            path = f1.getParent();

            tempstoreloc = "/webapps/DesktopCentral/store";
            tempstoreloc = tempstoreloc.replaceAll("/", "\\\\");
            path += tempstoreloc;

            // The default location is saved as a path relative to the working directory; any other
            // location is saved as its canonical absolute path.
            if (storeLocation.equalsIgnoreCase(path)) {
                storeLocation = storeLocation.replace(storeLocation, "../webapps/DesktopCentral/store");
            } else {
                storeLocation = new File(storeLocation).getCanonicalPath();
            }

            // The web server setting is written with forward slashes.
            webServerProps.setProperty("store.loc", storeLocation.replaceAll("\\\\", "/"));


            // Settings are stored first and then refreshed, so the refresh picks up the new
            // store.loc.
            WebServerUtil.storeProperWebServerSettings(webServerProps);
            WebServerUtil.refreshWebServerSettings();

            String tempstoredir = (String) SyMUtil.getSyMParameter("tempstoredir");

            // Records the change when the stored storedir differs from the new location, or when a
            // tempstoredir exists and differs from it; only tempstoredir is updated here.
            if (!oldStoreLoc.equals(newStoreLoc) || (tempstoredir != null && !tempstoredir.equals(newStoreLoc))) {
                SyMUtil.updateSyMParameter("tempstoredir", newStoreLoc);

                DCEventLogUtil eventUtil = new DCEventLogUtil();
                String userName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                String i18n1 = "desktopcentral.webclient.patch.PatchStoreConfiguration.PATCH_STORE_MODIFIED";
                // Remarks hold the location and the login name, separated by "@@@".
                Object remarksArgs = (storeLocation.replaceAll("/", "\\\\") + "@@@" + userName);
                eventUtil.addEvent(
                        123, userName, null, i18n1,
                        remarksArgs, false);

                MessageProvider.getInstance().hideMessage("PATCH_STORE_CHANGE");

                actionLogger.log(Level.INFO, "Patch Store Location is Modified :: Old Location :: " + oldStoreLoc + ", New Location :: " + newStoreLoc);
            }
        }
        catch (DCAPIException e){
            logger.log(Level.INFO, "Exception while storing the patch store location", e);
            throw e;
        }
        catch(Exception ex){
            logger.log(Level.INFO, "Exception while storing the patch store location", ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, ex.getMessage(), new String[0]);
        }
    }

    /**
     * Builds the base status map without throwing for an unusable location; it throws only when a
     * check itself raises an exception.
     */
    private HashMap validatePatchStoreLocation(String location,Locale locale,Long userID) throws DCAPIException
    {
        HashMap<String,String> storeStatus =new HashMap<String, String>();
        // With direct download enabled the location is reported as available without any disk
        // check.
        if(PatchUtil.getInstance().isDSDirectDownloadEnabled()){
            storeStatus.put("status", PATCH_STORE_SUCCESS);
            storeStatus.put("msg", "Available");
            return  storeStatus;
        }
        try {
            // When FOS is enabled, only a remote location is accepted.
            if(FOS.isEnabled() && !SYMClientUtil.isRemote(location)){
                storeStatus.put("status", PATCH_STORE_FAILURE);
                storeStatus.put("msg", I18N.getMsg("desktopcentral.webclient.patch.PatchStoreConfiguration.ENTER_FOS_REMOTE_SHARE",new Object[]{locale,userID}));
            }
            else{
                // A bare drive such as "C:" becomes "C:\" so that it names the drive root rather
                // than the current directory on that drive.
                if (location.length() == 2) {
                    location += "\\";
                }
                File file = new File(location);
                boolean exists = file.isDirectory();

                if (exists) {
                    // An existing directory still fails without write access.
                    if(WebServerUtil.hasWriteAccess(location)) {
                            storeStatus.put("status",PATCH_STORE_SUCCESS);
                            storeStatus.put("msg","Available");
                    }
                    else {
                        storeStatus.put("status",PATCH_STORE_FAILURE);
                        storeStatus.put("msg",I18N.getMsg("desktopcentral.webclient.patch.PatchStoreConfiguration.ENTER_FULL_SHARE",new Object[]{locale,userID}));
                    }
                } else {
                    storeStatus.put("status",PATCH_STORE_FAILURE);
                    storeStatus.put("msg",I18N.getMsg("desktopcentral.webclient.patch.PatchStoreConfiguration.ENTER_VALID_LOC",new Object[]{locale,userID}));
                }
            }
            return storeStatus;
        }
        catch (Exception ex) {
            logger.log(Level.INFO,"Exception while validating the patch store location",ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, ex.getMessage(), new String[0]);
        }
    }

    /**
     * Recipients are stored as one comma-separated string of user IDs; null or blank yields a
     * disabled setting with no user list set.
     */
    public PushNotificationSettings getPushNotificationSettings(String moduleName){
        String pushNotifyUsers = DCPushNotificationUtil.getInstance().getPushNotifyUsersByModuleName(moduleName);
        PushNotificationSettings pushNotificationSettings = new PushNotificationSettings();
        if(pushNotifyUsers == null || pushNotifyUsers.trim().isEmpty()){
            pushNotificationSettings.setEnabled(false);
        } else {
            pushNotificationSettings.setEnabled(true);
            String[] users = pushNotifyUsers.split(",");
            List<Long> userList = new ArrayList<Long>();
            for (String userId : users) {
                // Entries are parsed without trimming, so "5,7" gives [5, 7] while "5, 7" throws
                // NumberFormatException.
                userList.add(Long.parseLong(userId));
            }
            pushNotificationSettings.setUserList(userList);
        }
        return pushNotificationSettings;
    }

    /**
     * True only for a UNC path that contains a space after trimming, e.g. "\\server\my share" is
     * true and "D:\my share" is false; null gives false.
     */
    public boolean isNetworkSharedPathContainSpace(String location) {
        if (location != null) {
            location = location.trim();
            return location.startsWith("\\\\") && location.contains(" ");
        }
        return false;
    }
}
