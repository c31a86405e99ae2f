package com.me.devicemanagement.onpremise.server.common;

import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.util.UpdatesParamUtil;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * The check for product updates (workflow UpdatesCheckerTask): fetches the updates feed from the product setting
 * updates_check_url (conf/product.conf; no setting, no check) and keeps what the console's check for updates
 * reads in UpdateParams. The feed's "LatestBuild" block gives the newest build ("BuildNumber"), the "Conditions"
 * under which it is offered (UpdatesAnalyzer) and its details ("Params": the UpdateParams names below with their
 * values); the update is shown (showVersionMsg) when that build is newer than the one running and the conditions
 * hold. The time of a successful fetch is kept as updatesLastModifiedAt (ms). Products add their own details
 * through updateProductSpecificDetails and judge the download through isFileDownloadedSuccessfully.
 */
public class ProductUpdatesCheckerTask implements SchedulerExecutionInterface {

    private static final Logger LOGGER = Logger.getLogger(ProductUpdatesCheckerTask.class.getName());

    /** The update details a feed may give. */
    private static final String[] FEED_PARAMS = {"LATEST_BUILD_VERSION", "UPDATE_VERSION_TYPE", "UPDATE_DOWNLOAD_URL",
            "PRODUCT_UPDATE_MSG", "PRODUCT_UPDATE_MSG_TITLE", "UPDATE_MESSAGE_PRIORITY", "UpdateMsgForCustomBuild",
            "ShowUpdatesForCustomBuild", "STOP_VERSION_MESSAGE", "EOL_DATE", "sgsUpdateVersion", "sgsUpdateTittle",
            "sgsUpdateMsg", "sgsUpdateUrl", "sgsUpdateType", "productMinCompatibleVersionToSgs"};

    @Override
    public void executeTask(java.util.Properties taskProps) {
        String url = ProductUrlLoader.getInstance().getValue("updates_check_url");
        if (url == null || url.trim().isEmpty()) {
            LOGGER.log(Level.INFO, "No updates feed is set (updates_check_url); no check for updates");
            return;
        }
        File feed = new File(System.getProperty("server.home", "home"), "conf" + File.separator + "updates" + File.separator + "updates.json");
        feed.getParentFile().mkdirs();
        try {
            Files.deleteIfExists(feed.toPath());
            DownloadManager.getInstance().downloadFile(url.trim(), feed.getPath(), SyMUtil.getTrackingProps());
            if (!isFileDownloadedSuccessfully(feed.getPath(), url.trim())) {
                return;
            }
            JSONObject updates;
            try (Reader reader = Files.newBufferedReader(feed.toPath(), StandardCharsets.UTF_8)) {
                updates = (JSONObject) new JSONParser().parse(reader);
            }
            storeUpdateDetails(updates);
            UpdatesParamUtil.updateUpdParams("updatesLastModifiedAt", String.valueOf(System.currentTimeMillis()));
            LOGGER.log(Level.INFO, "Check for updates done");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Check for updates failed", ex);
        }
    }

    private void storeUpdateDetails(JSONObject updates) {
        Object block = updates.get("LatestBuild");
        if (!(block instanceof JSONObject)) {
            UpdatesParamUtil.updateUpdParams("showVersionMsg", "false");
            return;
        }
        JSONObject latest = (JSONObject) block;
        Object params = latest.get("Params");
        if (params instanceof Map) {
            for (String param : FEED_PARAMS) {
                Object value = ((Map) params).get(param);
                if (value != null) {
                    UpdatesParamUtil.updateUpdParams(param, value.toString());
                } else {
                    UpdatesParamUtil.deleteUpdParameter(param);
                }
            }
        }
        boolean newer;
        try {
            newer = latest.get("BuildNumber") != null && Long.parseLong(latest.get("BuildNumber").toString().trim()) > SyMUtil.getCurrentBuildNumber();
        } catch (NumberFormatException ex) {
            LOGGER.log(Level.WARNING, "The feed's build number is no number: {0}", latest.get("BuildNumber"));
            newer = false;
        }
        boolean show = newer && new UpdatesAnalyzer().isApplicable((Map) latest.get("Conditions"));
        UpdatesParamUtil.updateUpdParams("showVersionMsg", String.valueOf(show));
    }

    /** Whether the feed reached the file: it is there and not empty. */
    public boolean isFileDownloadedSuccessfully(String outFileName, String updChkURL) {
        File file = new File(outFileName);
        boolean downloaded = file.isFile() && file.length() > 0;
        if (!downloaded) {
            LOGGER.log(Level.WARNING, "Unable to fetch the updates feed from {0}", updChkURL);
        }
        return downloaded;
    }

    /** The product's own details of the feed ("OtherProps"); none for the product as such. */
    public void updateProductSpecificDetails(JSONObject otherProps) {
    }
}
