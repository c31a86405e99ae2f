package com.me.mdm.server.apps.android.afw;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * A customer's Google enterprise settings, one row a customer and service (managed Google Play, or Chrome
 * management) in GoogleForWorkSettings: the business store, the enterprise, the service account and the
 * domain admin.
 */
public class GoogleForWorkSettings {

    private static final Logger LOGGER = Logger.getLogger("MDMGoogleMgmtLogger");

    private static final String TABLE = "GoogleForWorkSettings";

    private static final String[] COLUMNS = {"CUSTOMER_ID", "BUSINESSSTORE_ID", "ESA_EMAIL_ID", "ESA_CREDENTIAL_JSON_PATH", "DOMAIN_ADMIN_EMAIL_ID",
            "ENTERPRISE_ID", "ENTERPRISE_TYPE", "OAUTH_TYPE"};

    public static final Integer SERVICE_TYPE_AFW = 1;

    public static final Integer SERVICE_TYPE_CHROME_MGMT = 2;

    /**
     * The settings of the customer's service, with isConfigured true; only isConfigured, false, when the
     * customer has not set the service up.
     */
    public static JSONObject getGoogleForWorkSettings(Long customerId, Integer serviceType) throws DataAccessException {
        DataObject dataObject = DataAccess.get(TABLE, settingsCriteria(customerId, serviceType));
        JSONObject settings = new JSONObject();
        if (dataObject.isEmpty()) {
            settings.put("isConfigured", false);
            return settings;
        }
        Row row = dataObject.getRow(TABLE);
        for (String column : COLUMNS) {
            Object value = row.get(column);
            if (value != null) {
                settings.put(column, value);
            }
        }
        settings.put("isConfigured", true);
        return settings;
    }

    public static boolean isGoogleForWorkSettingsConfigured(Long customerId, Integer serviceType) {
        try {
            return !DataAccess.get(TABLE, settingsCriteria(customerId, serviceType)).isEmpty();
        } catch (DataAccessException ex) {
            LOGGER.log(Level.SEVERE, "Cannot read the Google settings of customer " + customerId, ex);
            return false;
        }
    }

    /**
     * Whether the customer has set up managed Google Play.
     */
    public static boolean isAFWSettingsConfigured(Long customerId) {
        return isGoogleForWorkSettingsConfigured(customerId, SERVICE_TYPE_AFW);
    }

    public Boolean isAFWConfigured(Long customerId) {
        return isAFWSettingsConfigured(customerId);
    }

    private static Criteria settingsCriteria(Long customerId, Integer serviceType) {
        return new Criteria(Column.getColumn(TABLE, "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(TABLE, "SERVICE_TYPE"), serviceType, QueryConstants.EQUAL));
    }
}
