/*
 * Ties SUSE downloads to the customer's repository auth tokens. The SuseAuthtokenTask schedule,
 * set up by createSuseTokenScheduler, runs refreshAuthTokens, which works through the stored
 * registration codes. For each code it registers this server with the SUSE Customer Center through
 * post, activates the code's edition, takes the token from a repository address and keeps one
 * SuseAuthTokens row per customer and edition. appendSUSEToken later adds the newest stored token,
 * read by getAuthToken, as the query of a download address.
 */
package com.me.uems.patch_mgmt.suse_settings.onpremise.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.uems.patch_mgmt.suse_settings.constants.SuseSettingsConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SUSE update downloads: the repository auth token of the customer is appended to each SUSE
 * download address. The tokens (SuseAuthTokens) are fetched from the SUSE Customer Center with
 * the customer's registration codes (SuseProductKeys) by the SuseAuthtokenTask schedule.
 */
public class SuseSettingsUtil {

    private static final Logger LOGGER = Logger.getLogger("PatchManagementLogger");
    /**
     * Used as the workflow, scheduler and task name alike.
     */
    public static final String SCHEDULE_NAME = "SuseAuthtokenTask"; //No I18N
    static final String SETTINGS_FILE = "suse-settings.conf"; //No I18N

    /** The address with the current customer's SUSE token as its query; unchanged when there is none. */
    public static String appendSUSEToken(String url) {
        // The token belongs to whatever customer CustomerInfoUtil reports for the current call,
        // and is looked up even when url is null.
        String token = getAuthToken(CustomerInfoUtil.getInstance().getCustomerId());
        if (url == null || token == null) {
            return url;
        }
        // The token is already a query string, so it follows "?", or "&" when the address has a
        // query. Example: token "abc" turns ".../a.rpm" into ".../a.rpm?abc" and ".../a.rpm?x=1"
        // into ".../a.rpm?x=1&abc".
        return url + (url.contains("?") ? "&" : "?") + token;
    }

    /** The download address of a SUSE patch or dependency package with the customer's token. */
    public static String appendSUSEToken(Long patchId, String path, boolean isDependency) {
        String tokenised = appendSUSEToken(path);
        // Reference comparison is enough here: the one-argument method returns the very same
        // object when it adds nothing, and a new string otherwise.
        if (tokenised == path) {
            LOGGER.log(Level.WARNING, "No SUSE auth token for {0} {1}", new Object[]{isDependency ? "dependency" : "patch", patchId});
        }
        return tokenised;
    }

    /**
     * (Re)creates the schedule that fetches the SUSE auth tokens, every frequency hours.
     */
    public static void createSuseTokenScheduler(int frequency) {
        HashMap schedulerProps = new HashMap();
        schedulerProps.put("workflowName", SCHEDULE_NAME);
        schedulerProps.put("schedulerName", SCHEDULE_NAME);
        schedulerProps.put("taskName", SCHEDULE_NAME);
        schedulerProps.put("operationType", String.valueOf(SuseSettingsConstants.SUSE_AUTHTOKEN_TASK));
        schedulerProps.put("className", "com.me.uems.patch_mgmt.suse_settings.onpremise.util.SuseAuthTokenTask"); //No I18N
        schedulerProps.put("description", "Fetches the SUSE repository auth tokens every " + frequency + " hours");
        // With timePeriod set to frequency, a frequency of 6 runs the task every six hours; missed
        // runs are flagged to be skipped.
        schedulerProps.put("schType", "Hourly");
        schedulerProps.put("timePeriod", String.valueOf(frequency));
        schedulerProps.put("unitOfTime", "hours");
        schedulerProps.put("skip_missed_schedule", "true");
        ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
        LOGGER.log(Level.INFO, "SUSE auth token schedule set to every {0} hours", frequency);
    }

    /** The customer's latest SUSE auth token, or null. */
    static String getAuthToken(Long customerId) {
        try {
            DataObject tokens = SyMUtil.getPersistence().get("SuseAuthTokens",
                    new Criteria(Column.getColumn("SuseAuthTokens", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            String token = null;
            // Rows are compared against a start of Long.MIN_VALUE, so any row with a token wins
            // the first comparison; a row without UPDATED_TIME ranks at Long.MIN_VALUE + 1, below
            // every dated row.
            long latest = Long.MIN_VALUE;
            Iterator rows = tokens.getRows("SuseAuthTokens");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Long updated = (Long) row.get("UPDATED_TIME");
                // Rows whose token is null (codes the center refused) are passed over. Example: a
                // row dated 100 with "a" and one dated 200 with "b" give "b"; with equal dates the
                // first row read is kept, because the comparison is strict.
                if (row.get("AUTH_TOKEN") != null && (updated == null ? Long.MIN_VALUE + 1 : updated) > latest) {
                    latest = updated == null ? Long.MIN_VALUE + 1 : updated;
                    token = (String) row.get("AUTH_TOKEN");
                }
            }
            return token;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while reading the SUSE auth token of " + customerId, ex);
            // A read failure looks like a missing token, so addresses are then left unchanged.
            return null;
        }
    }

    /**
     * Fetches a token for every stored registration code and stores it for the code's customer
     * and edition. A code the center refuses keeps no token. Returns how many tokens were stored.
     */
    public static int refreshAuthTokens() {
        int stored = 0;
        try {
            Persistence persistence = SyMUtil.getPersistence();
            Iterator keys = persistence.get("SuseProductKeys", (Criteria) null).getRows("SuseProductKeys");
            while (keys.hasNext()) {
                Row key = (Row) keys.next();
                Long customerId = (Long) key.get("CUSTOMER_ID");
                String edition = (String) key.get("OS_EDITION");
                String token = null;
                try {
                    // A failed fetch for one code is logged and leaves token null, so the loop
                    // goes on with the other codes.
                    token = fetchAuthToken((String) key.get("PRODUCT_KEY"), edition);
                } catch (Exception ex) {
                    LOGGER.log(Level.WARNING, "SUSE auth token not fetched for " + edition + " of customer " + customerId, ex);
                }
                Criteria criteria = new Criteria(Column.getColumn("SuseAuthTokens", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("SuseAuthTokens", "OS_EDITION"), edition, QueryConstants.EQUAL));
                DataObject tokenDO = persistence.get("SuseAuthTokens", criteria);
                // The row is written even when token is null, which clears a token stored earlier
                // for this customer and edition; only the first matching row is updated.
                Row row = tokenDO.isEmpty() ? new Row("SuseAuthTokens") : tokenDO.getFirstRow("SuseAuthTokens");
                row.set("CUSTOMER_ID", customerId);
                row.set("OS_EDITION", edition);
                row.set("AUTH_TOKEN", token);
                row.set("UPDATED_TIME", System.currentTimeMillis());
                if (tokenDO.isEmpty()) {
                    tokenDO.addRow(row);
                } else {
                    tokenDO.updateRow(row);
                }
                persistence.update(tokenDO);
                if (token != null) {
                    stored++;
                }
            }
        } catch (Exception ex) {
            // A persistence failure ends the whole pass; rows already written stay, and the count
            // so far is returned.
            LOGGER.log(Level.SEVERE, "Exception while refreshing the SUSE auth tokens", ex);
        }
        return stored;
    }

    /**
     * Registers this server with the code (the center answers with the system's login and
     * password), activates the edition for it, and takes the token from the query of the first
     * repository address of the activated product.
     */
    private static String fetchAuthToken(String productKey, String edition) throws Exception {
        // The center registers the system under this server's host name, and its answer must hold
        // login and password, or getString throws and the fetch fails.
        JSONObject hostname = new JSONObject().put("hostname", InetAddress.getLocalHost().getHostName());
        JSONObject system = new JSONObject(post("/connect/subscriptions/systems", "Token token=" + productKey.trim(), hostname));
        String credentials = system.getString("login") + ":" + system.getString("password");
        // Basic credentials are the login and password joined by a colon, UTF-8 encoded, then
        // Base64; login "u" and password "p" give "Basic dTpw".
        String basic = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        // The edition is sent as the product identifier, with the architecture fixed to x86_64 for
        // every edition.
        JSONObject product = new JSONObject(post("/connect/systems/products", basic, new JSONObject().put("identifier", edition).put("arch", "x86_64")));
        // The activated product is read from a "product" member when the answer has one, and
        // otherwise from the answer itself.
        JSONObject activated = product.optJSONObject("product") != null ? product.getJSONObject("product") : product;
        JSONArray repositories = activated.optJSONArray("repositories");
        for (int i = 0; repositories != null && i < repositories.length(); i++) {
            String url = repositories.getJSONObject(i).optString("url", "");
            int query = url.indexOf('?');
            // Only a query with at least one character after "?" counts. Example: an address
            // ending in "/repo?abc" gives "abc", while one ending in "?" is passed over and the
            // next repository is tried. With no repositories, or none with a query, the result is
            // null.
            if (query >= 0 && query < url.length() - 1) {
                return url.substring(query + 1);
            }
        }
        return null;
    }

    /**
     * Sends body as UTF-8 JSON to the center's path with the given Authorization header and
     * returns the answer's body as text; connecting and reading each time out after 30 seconds.
     */
    private static String post(String path, String authorization, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(getSCCUrl() + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", authorization);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 throws before the body is read; 201 passes because 201
            // / 100 is 2, while 401 or 422 throw with the status in the message.
            if (code / 100 != 2) {
                throw new IllegalStateException("SUSE Customer Center answered " + code + " to " + path);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                in.transferTo(text);
                return text.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            connection.disconnect();
        }
    }

    /** The SUSE Customer Center's base address (scc_url of conf/suse-settings.conf), without a trailing slash. */
    static String getSCCUrl() throws Exception {
        Properties settings = new Properties();
        // The file is read on every call, so a changed scc_url takes effect on the next request; a
        // missing file throws.
        File file = new File(SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + SETTINGS_FILE);
        try (InputStream in = new FileInputStream(file)) {
            settings.load(in);
        }
        String url = settings.getProperty("scc_url", "").trim();
        // Only one trailing slash is removed, so paths that start with "/connect/" join without a
        // doubled slash; an absent scc_url gives an empty base.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
