package com.me.devicemanagement.onpremise.server.common;

import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.util.UpdatesParamUtil;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * The flash message: news from the updates feed shown on the console's login page. The feed is a JSON document
 * fetched from the product setting updates_check_url (conf/product.conf; no setting, no download). Its
 * "FlashNews" block holds the news as "html", with the "Conditions" the updatesAnalyzer checks; for a large
 * network customer a key of the block is read under the name fetchLargeNwKeyMap gives it, where the block has
 * that name. A large network waits before it sees the news: the block's getDivideByKey() value divides the
 * server's getDivideByServerKey() value into the number of daily runs to wait, FLASH_MSG_SHOW_AFTER, which
 * decrementShowAfterCounter counts down; while it is above 0 the news stays stopped (STOP_FLASH_MESSAGE "true",
 * which the login page reads). The news is written to images/flashmsg/flashMsg.html of the web application.
 * "OtherProps" carries product details that the products' update tasks keep.
 */
public abstract class FlashMessage {

    private static final Logger LOGGER = Logger.getLogger(FlashMessage.class.getName());

    public static final String SHOW_AFTER_COUNTER = "FLASH_MSG_SHOW_AFTER";

    /** The update details the last check kept; removed so that the next check stores them afresh. */
    private static final String[] UPDATE_PARAMS = {"showVersionMsg", "STOP_VERSION_MESSAGE", "UPDATE_DOWNLOAD_URL",
            "UPDATE_VERSION_TYPE", "LATEST_BUILD_VERSION", "PRODUCT_UPDATE_MSG", "PRODUCT_UPDATE_MSG_TITLE",
            "UPDATE_MESSAGE_PRIORITY", "UpdateMsgForCustomBuild", "STOP_FLASH_MESSAGE", SHOW_AFTER_COUNTER,
            "FLASH_MSG_FAILED_COUNT", "FLASH_MSG_IMG_FAILED_COUNT"};

    protected UpdatesAnalyzer updatesAnalyzer = new UpdatesAnalyzer();

    protected JSONObject updatesJSON = new JSONObject();

    /** Whether the server counts as a large network, which reads the news under the large network's names. */
    public abstract boolean isLargeNetworkCustomer();

    /** The feed key whose number divides the server's value into the days to wait; null for no wait. */
    public abstract String getDivideByKey();

    /** The condition key whose server value is divided; null for no wait. */
    public abstract String getDivideByServerKey();

    /** The names a large network customer reads the news block's keys under (key to name). */
    public Map fetchLargeNwKeyMap() {
        return new HashMap<String, String>();
    }

    /** The product details of the feed ("OtherProps"); null when it has none. */
    public JSONObject getOtherProps() {
        Object otherProps = updatesJSON.get("OtherProps");
        return otherProps instanceof JSONObject ? (JSONObject) otherProps : null;
    }

    public static File getFlashMessageFile() {
        return new File(SyMUtil.getInstallationDir(), "webapps" + File.separator + "DesktopCentral" + File.separator + "images"
                + File.separator + "flashmsg" + File.separator + "flashMsg.html");
    }

    /** Fetches the updates feed and puts its news in place; a failed download is counted (FLASH_MSG_FAILED_COUNT) and changes nothing else. */
    public void downloadAndInitialise() {
        String url = ProductUrlLoader.getInstance().getValue("updates_check_url");
        if (url == null || url.trim().isEmpty()) {
            LOGGER.log(Level.INFO, "No updates feed is set (updates_check_url); no flash message fetched");
            return;
        }
        File feed = new File(System.getProperty("server.home", "home"), "conf" + File.separator + "updates" + File.separator + "flashmsg.json");
        feed.getParentFile().mkdirs();
        DownloadStatus status = DownloadManager.getInstance().downloadFile(url.trim(), feed.getPath(), SyMUtil.getTrackingProps());
        if (status.getStatus() != 0 || !feed.isFile()) {
            String failed = UpdatesParamUtil.getUpdParameter("FLASH_MSG_FAILED_COUNT");
            UpdatesParamUtil.updateUpdParams("FLASH_MSG_FAILED_COUNT", String.valueOf(failed == null ? 1 : Integer.parseInt(failed) + 1));
            LOGGER.log(Level.WARNING, "Unable to fetch the updates feed: {0}", status.getErrorMessage());
            return;
        }
        try (Reader reader = Files.newBufferedReader(feed.toPath(), StandardCharsets.UTF_8)) {
            updatesJSON = (JSONObject) new JSONParser().parse(reader);
            UpdatesParamUtil.deleteUpdParameter("FLASH_MSG_FAILED_COUNT");
            initialise();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the updates feed " + feed, ex);
        }
    }

    private void initialise() throws Exception {
        File htmlFile = getFlashMessageFile();
        Object block = updatesJSON.get("FlashNews");
        if (!(block instanceof JSONObject)) {
            Files.deleteIfExists(htmlFile.toPath());
            UpdatesParamUtil.updateUpdParams("STOP_FLASH_MESSAGE", "true");
            return;
        }
        JSONObject news = new JSONObject();
        news.putAll((JSONObject) block);
        if (isLargeNetworkCustomer()) {
            Map<?, ?> keyMap = fetchLargeNwKeyMap();
            for (Map.Entry<?, ?> entry : keyMap.entrySet()) {
                if (((JSONObject) block).containsKey(entry.getValue())) {
                    news.put(entry.getKey(), ((JSONObject) block).get(entry.getValue()));
                }
            }
        }
        Object html = news.get("html");
        if (html == null || !updatesAnalyzer.isApplicable((Map) news.get("Conditions"))) {
            Files.deleteIfExists(htmlFile.toPath());
            UpdatesParamUtil.updateUpdParams("STOP_FLASH_MESSAGE", "true");
            return;
        }
        htmlFile.getParentFile().mkdirs();
        Files.write(htmlFile.toPath(), html.toString().getBytes(StandardCharsets.UTF_8));
        long showAfter = getShowAfter(news);
        UpdatesParamUtil.updateUpdParams(SHOW_AFTER_COUNTER, String.valueOf(showAfter));
        UpdatesParamUtil.updateUpdParams("STOP_FLASH_MESSAGE", String.valueOf(showAfter > 0));
        LOGGER.log(Level.INFO, "Flash message written; shown after {0} daily run(s)", showAfter);
    }

    /** The daily runs to wait: the server's value of getDivideByServerKey() divided by the news' getDivideByKey() number; 0 when either is missing. */
    private long getShowAfter(JSONObject news) {
        String divideByKey = getDivideByKey();
        String serverKey = getDivideByServerKey();
        Object divideBy = divideByKey == null ? null : news.get(divideByKey);
        Object serverValue = serverKey == null ? null : updatesAnalyzer.fetchServerValueFor(serverKey);
        try {
            long divisor = divideBy == null ? 0 : Long.parseLong(divideBy.toString().trim());
            return divisor <= 0 || serverValue == null ? 0 : Long.parseLong(serverValue.toString().trim()) / divisor;
        } catch (NumberFormatException ex) {
            LOGGER.log(Level.WARNING, "The flash message wait is no number: {0} / {1}", new Object[]{serverValue, divideBy});
            return 0;
        }
    }

    /**
     * One daily step of the flash message's wait: FLASH_MSG_SHOW_AFTER goes down by one; when it reaches 0 the
     * message is no longer stopped. Nothing happens when no wait is kept or it is not a number.
     */
    public static void decrementShowAfterCounter() {
        String counter = UpdatesParamUtil.getUpdParameter(SHOW_AFTER_COUNTER);
        if (counter == null || counter.trim().isEmpty()) {
            return;
        }
        int showAfter;
        try {
            showAfter = Integer.parseInt(counter.trim());
        } catch (NumberFormatException ex) {
            LOGGER.log(Level.WARNING, "The flash message wait is no number: {0}", counter);
            return;
        }
        if (showAfter <= 0) {
            return;
        }
        showAfter--;
        UpdatesParamUtil.updateUpdParams(SHOW_AFTER_COUNTER, String.valueOf(showAfter));
        if (showAfter == 0) {
            UpdatesParamUtil.updateUpdParams("STOP_FLASH_MESSAGE", "false");
        }
        LOGGER.log(Level.INFO, "Flash message shown after {0} more run(s)", showAfter);
    }

    /** Removes the update details and the flash message state that the last check for updates kept. */
    public static void ResetUpdateParams() {
        for (String param : UPDATE_PARAMS) {
            UpdatesParamUtil.deleteUpdParameter(param);
        }
        LOGGER.log(Level.INFO, "Update parameters reset");
    }

    /**
     * Makes the next check for updates start afresh: the markers of the last download
     * (updateIfModifiedSinceAt, updatesLastModifiedAt, UPDATE_MSG_VERSION) and the update details go.
     */
    public static void resetUpdates() {
        UpdatesParamUtil.deleteUpdParameter("updateIfModifiedSinceAt");
        UpdatesParamUtil.deleteUpdParameter("updatesLastModifiedAt");
        UpdatesParamUtil.deleteUpdParameter("UPDATE_MSG_VERSION");
        ResetUpdateParams();
    }
}
