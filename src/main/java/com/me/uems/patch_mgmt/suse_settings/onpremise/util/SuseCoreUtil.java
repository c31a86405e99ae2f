/*
 * Answers a customer's SUSE questions for the UI. It checks whether registration codes are stored
 * and whether the missing-code message must be shown (no stored code, but matching SUSE
 * computers). It also asks the SUSE Customer Center whether a code is accepted, and logs saved
 * codes to the event log. The read checks catch exceptions, log them and answer false, while
 * validation turns every failure into an error result instead of throwing.
 */
package com.me.uems.patch_mgmt.suse_settings.onpremise.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedMap;

import org.json.simple.JSONObject;

/**
 * SUSE patching of a customer: its registration codes (SuseProductKeys, one per OS edition) and
 * the checks made with them against the SUSE Customer Center (SuseSettingsUtil.getSCCUrl).
 */
public class SuseCoreUtil {

    private static final Logger LOGGER = Logger.getLogger("PatchManagementLogger");
    /**
     * Matched against OSFamily.OSFLAVOR_ID when looking for the customer's SUSE computers.
     */
    static final int SUSE_FLAVOR_ID = 128;

    public static boolean isProductKeysExist(Long customerId) {
        try {
            DataObject keys = SyMUtil.getPersistence().get("SuseProductKeys",
                    new Criteria(Column.getColumn("SuseProductKeys", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            // True as soon as one row exists for the customer, whatever its edition.
            return !keys.isEmpty();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while reading the SUSE product keys of " + customerId, ex);
            // A read failure counts as no keys, which lets isSuseMessageBoxRequired go on to its
            // computer query.
            return false;
        }
    }

    /**
     * The SUSE message is needed while the customer manages SUSE computers and has given no product
     * key for them.
     */
    public static boolean isSuseMessageBoxRequired(Long customerID, MultivaluedMap<String, String> uriParams) {
        // Any stored code, for any edition, is enough to hide the message.
        if (isProductKeysExist(customerID)) {
            return false;
        }
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Computer"));
            query.addJoin(new Join("Computer", "OSFamily", new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("Computer", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("Computer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            // A computer counts only if its OS flavour equals SUSE_FLAVOR_ID, its MANAGED_STATUS
            // is 61 and its resource belongs to this customer; the three inner joins drop
            // computers that lack any of those rows.
            Criteria criteria = new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), SUSE_FLAVOR_ID, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("Computer", "RESOURCE_ID"));
            return !SyMUtil.getPersistence().get(query).isEmpty();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while looking for SUSE computers of " + customerID, ex);
            // On a query failure the message is not shown.
            return false;
        }
    }

    /**
     * Asks the SUSE Customer Center whether the registration code is valid: status "success", or
     * "error" with the reason (the answer's HTTP code, or that the center was not reached).
     */
    public static JSONObject validateSUSEProductKey(String productKey, String osEdition) {
        JSONObject result = new JSONObject();
        result.put("osEdition", osEdition);
        HttpURLConnection connection = null;
        try {
            // A single GET with the code as its token; the answer's body is never read, and only
            // the HTTP status decides.
            connection = (HttpURLConnection) new URL(SuseSettingsUtil.getSCCUrl() + "/connect/subscriptions/info").openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Authorization", "Token token=" + productKey.trim());
            connection.setRequestProperty("Accept", "application/json");
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                result.put("status", "success");
            } else {
                result.put("status", "error");
                result.put("errorCode", String.valueOf(code));
                // Example: 401 gives errorCode "401" with "Invalid product key", while 403 or 500
                // give their own code with "Product key not validated".
                result.put("errorMessage", code == HttpURLConnection.HTTP_UNAUTHORIZED ? "Invalid product key" : "Product key not validated");
            }
        } catch (Exception ex) {
            // Any exception here ends as errorCode "unreachable", including a settings file
            // getSCCUrl cannot read or a 30-second timeout.
            LOGGER.log(Level.WARNING, "SUSE Customer Center not reached while validating the key of " + osEdition, ex);
            result.put("status", "error");
            result.put("errorCode", "unreachable");
            result.put("errorMessage", "SUSE Customer Center not reached");
        } finally {
            if (connection != null) {
                // Runs on every path, after an exception as well.
                connection.disconnect();
            }
        }
        return result;
    }

    /** Records in the event log that the user saved product keys for these editions. */
    public static void addSuseProductKeysToEvent(List<String> editions, Long customerId, String userName) {
        // Editions are joined with a comma and a space, so SLES and SLED give "SLES, SLED".
        DCEventLogUtil.getInstance().addEvent(3122, userName, null, "dc.patch.suse.product_keys_saved", String.join(", ", editions), false, customerId);
    }
}
