package com.me.ems.onpremise.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.onpremise.server.silentupdate.ondemand.SilentUpdateHelper;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.util.UpdatesParamUtil;

import java.io.File;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * What the console tells its users about product updates and the end of support of the running
 * version, from what the check for updates stored (UpdateParams: showVersionMsg,
 * STOP_VERSION_MESSAGE, LATEST_BUILD_VERSION, UPDATE_DOWNLOAD_URL, EOL_DATE in milliseconds), and
 * the administrator's choices about those notices, kept beside them.
 */
public class NotifyUpdatesUtil {

    private static final Logger LOGGER = Logger.getLogger(NotifyUpdatesUtil.class.getName());

    static final String PRODUCT_UPDATES_NOTIFICATION = "PRODUCT_UPDATES_NOTIFICATION_IN_LOGIN";
    static final String FLASH_MSG_NOTIFICATION = "FLASH_MSG_NOTIFICATION_IN_LOGIN";
    static final String UPDATES_NOTIFICATION_ADMIN_ONLY = "UPDATES_NOTIFICATION_ADMIN_ONLY";
    static final String NOTIFICATION_REMOVED_FOR_BUILD = "UPDATE_NOTIFICATION_REMOVED_FOR_BUILD";
    static final String REMIND_LATER_UNTIL = "UPDATE_REMIND_LATER_UNTIL";
    static final String EOS_REMIND_LATER_UNTIL = "EOS_REMIND_LATER_UNTIL";

    private static NotifyUpdatesUtil notifyUpdatesUtil = null;

    public static synchronized NotifyUpdatesUtil getInstance() {
        if (notifyUpdatesUtil == null) {
            notifyUpdatesUtil = new NotifyUpdatesUtil();
        }
        return notifyUpdatesUtil;
    }

    private static boolean getSetting(String name, boolean defaultValue) {
        String value = UpdatesParamUtil.getUpdParameter(name);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    private static long getTime(String name) {
        String value = UpdatesParamUtil.getUpdParameter(name);
        return value == null ? 0L : Long.parseLong(value);
    }

    // ---- the administrator's choices

    /** Whether the login page tells of product updates; on until turned off. */
    public static boolean getProductUpdatesNotificationSettings() {
        return getSetting(PRODUCT_UPDATES_NOTIFICATION, true);
    }

    /** Whether the login page shows the flash news; on until turned off. */
    public static boolean getFlashMsgNotificationSettings() {
        return getSetting(FLASH_MSG_NOTIFICATION, true);
    }

    /** Whether only administrators are told of updates; off until turned on. */
    public static boolean getUpdatesNotificationAdminOnlySettings() {
        return getSetting(UPDATES_NOTIFICATION_ADMIN_ONLY, false);
    }

    public void updateProductUpdatesNotificationSettings(Boolean enabled) {
        UpdatesParamUtil.updateUpdParams(PRODUCT_UPDATES_NOTIFICATION, String.valueOf(enabled));
    }

    public void updateFlashMsgNotificationSettings(Boolean enabled) {
        UpdatesParamUtil.updateUpdParams(FLASH_MSG_NOTIFICATION, String.valueOf(enabled));
    }

    public void updateUpdatesMsgNotificationSettings(Boolean adminOnly) {
        UpdatesParamUtil.updateUpdParams(UPDATES_NOTIFICATION_ADMIN_ONLY, String.valueOf(adminOnly));
    }

    /**
     * Whether a custom fix is installed: an id of conf/JarTracker/fixes_id.properties (unique_id,
     * comma separated) that no completed silent update (SilentUpdateDetailsExtn, TASK_STATUS 3)
     * brought. False when it cannot be told.
     */
    public static boolean hasCustomPPM() {
        try {
            Properties fixes = FileAccessUtil.readProperties(System.getProperty("server.home") + File.separator + "conf" + File.separator + "JarTracker" + File.separator + "fixes_id.properties");
            String uniqueIds = fixes.getProperty("unique_id");
            if (uniqueIds == null || uniqueIds.trim().isEmpty()) {
                return false;
            }
            List<String> fixIds = new ArrayList<>(Arrays.asList(uniqueIds.split(",")));
            DataObject updates = SilentUpdateHelper.getInstance().getQPPMDetails(new Criteria(Column.getColumn("SilentUpdateDetailsExtn", "TASK_STATUS"), 3, QueryConstants.EQUAL), false);
            if (updates != null && !updates.isEmpty()) {
                Iterator rows = updates.getRows("SilentUpdateDetailsExtn");
                while (rows.hasNext() && !fixIds.isEmpty()) {
                    Object updateFixIds = ((Row) rows.next()).get("QPPM_FIXES_ID");
                    if (updateFixIds != null) {
                        fixIds.removeAll(Arrays.asList(updateFixIds.toString().split(",")));
                    }
                }
            }
            return !fixIds.isEmpty();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot tell whether a custom fix is installed", ex);
            return false;
        }
    }

    // ---- the notice of a newer build

    /**
     * "show_build_notification": the check found a newer build to tell of, it is not stopped, the
     * notice was not removed for that build and it is not put off.
     */
    public JSONObject isBuildNotificationAvailable() {
        String latestBuild = UpdatesParamUtil.getUpdParameter("LATEST_BUILD_VERSION");
        boolean show = Boolean.parseBoolean(UpdatesParamUtil.getUpdParameter("showVersionMsg"))
                && !Boolean.parseBoolean(UpdatesParamUtil.getUpdParameter("STOP_VERSION_MESSAGE"))
                && (latestBuild == null || !latestBuild.equals(UpdatesParamUtil.getUpdParameter(NOTIFICATION_REMOVED_FOR_BUILD)))
                && getTime(REMIND_LATER_UNTIL) <= SyMUtil.getCurrentTimeInMillis();
        JSONObject notification = new JSONObject();
        notification.put("show_build_notification", show);
        return notification;
    }

    /** Removes the notice until a build newer than the one it tells of is found. */
    public void removeNotificationIcon() {
        String latestBuild = UpdatesParamUtil.getUpdParameter("LATEST_BUILD_VERSION");
        UpdatesParamUtil.updateUpdParams(NOTIFICATION_REMOVED_FOR_BUILD, latestBuild == null ? "" : latestBuild);
    }

    /** Puts the notice off for the given milliseconds. */
    public void enableRemindMeLater(long notificationFrequency) {
        UpdatesParamUtil.updateUpdParams(REMIND_LATER_UNTIL, String.valueOf(SyMUtil.getCurrentTimeInMillis() + notificationFrequency));
    }

    // ---- end of support

    /**
     * 0 when no end of support is known or it is more than monthsSpan months away, 1 within those
     * months before it, 2 once it is reached.
     */
    public int getEOSState(int monthsSpan) {
        String eolDate = UpdatesParamUtil.getUpdParameter("EOL_DATE");
        if (eolDate == null) {
            return 0;
        }
        long now = SyMUtil.getCurrentTimeInMillis();
        LocalDateTime eol = Instant.ofEpochMilli(Long.parseLong(eolDate)).atZone(ZoneId.systemDefault()).toLocalDateTime();
        LocalDateTime current = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDateTime();
        if (!current.isBefore(eol)) {
            return 2;
        }
        return current.isBefore(eol.minusMonths(monthsSpan)) ? 0 : 1;
    }

    /** Puts the end of support notices off for the given milliseconds; a negative value (no end of support known) changes nothing. */
    public void enableRemindMeLaterForEOS(long notificationFrequency) {
        if (notificationFrequency >= 0) {
            UpdatesParamUtil.updateUpdParams(EOS_REMIND_LATER_UNTIL, String.valueOf(SyMUtil.getCurrentTimeInMillis() + notificationFrequency));
        }
    }

    /** The end of support state (eosState, eolDate) and where the newer build is (servicePackUrl); empty while not applicable. */
    private Map<String, Object> getEOSDetail(int monthsSpan) {
        Map<String, Object> detail = new HashMap<>();
        int eosState = getEOSState(monthsSpan);
        if (eosState != 0) {
            detail.put("eosState", eosState);
            detail.put("eolDate", Long.parseLong(UpdatesParamUtil.getUpdParameter("EOL_DATE")));
            detail.put("servicePackUrl", UpdatesParamUtil.getUpdParameter("UPDATE_DOWNLOAD_URL"));
        }
        return detail;
    }

    private boolean isEOSPutOff() {
        return getTime(EOS_REMIND_LATER_UNTIL) > SyMUtil.getCurrentTimeInMillis();
    }

    /** The end of support pop-up: shown ("showEOSPopup") while applicable and not put off. */
    public Map<String, Object> getEOSPopupNotificationDetail() {
        Map<String, Object> detail = getEOSDetail(6);
        if (!detail.isEmpty()) {
            detail.put("showEOSPopup", !isEOSPutOff());
        }
        return detail;
    }

    /** The end of support alert ("showEosVHAlert", "eosVHTitleHtml", "eosVHMsgHtml"). */
    public Map<String, Object> getEOSVHDetail() {
        Map<String, Object> detail = getEOSDetail(6);
        if (!detail.isEmpty()) {
            boolean ended = ((Integer) detail.get("eosState")) == 2;
            detail.put("showEosVHAlert", !isEOSPutOff());
            detail.put("eosVHTitleHtml", ended ? "Support for this version has ended" : "Support for this version ends soon");
            detail.put("eosVHMsgHtml", "Upgrade to the latest build to keep receiving fixes and security updates.");
        }
        return detail;
    }

    /** The end of support banner ("showEosTBAlert"). */
    public Map<String, Object> getEOSTBDetail() {
        Map<String, Object> detail = getEOSDetail(6);
        if (!detail.isEmpty()) {
            detail.put("showEosTBAlert", !isEOSPutOff());
        }
        return detail;
    }

    /** Whether support of this version has ended ("isSupportEnded") and since or until when ("eolDate"). */
    public Map<String, Object> getEosSupportDetail() {
        Map<String, Object> detail = getEOSDetail(6);
        detail.put("isSupportEnded", Integer.valueOf(2).equals(detail.get("eosState")));
        return detail;
    }
}
