package com.adventnet.sym.webclient.configurations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * The product's base of SYMConfigUtil: look-ups of configurations by name (Configuration), of their
 * keys (ConfigKey), of credentials and of the user of a request.
 */
public class SYMConfigUtilCore {

    protected static Logger out = Logger.getLogger("ConfigLogger");

    /** Configuration.CONFIG_ID of the configuration with the name; -1 when there is none. */
    public static int getConfigID(String configName) {
        try {
            DataObject dataObject = SyMUtil.getPersistence().get("Configuration", new Criteria(Column.getColumn("Configuration", "CONFIG_NAME"), configName, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                return ((Number) dataObject.getFirstValue("Configuration", "CONFIG_ID")).intValue();
            }
        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception while reading configuration " + configName, ex);
        }
        return -1;
    }

    /** Configuration.CONFIG_NAME of the configuration; null when there is none. */
    public static String getConfigName(Integer configID) {
        try {
            return (String) DBUtil.getValueFromDB("Configuration", "CONFIG_ID", configID, "CONFIG_NAME");
        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception while reading configuration " + configID, ex);
        }
        return null;
    }

    /** The id (ConfigKey.CONFIG_KEY_ID) of the configuration key with the label; -1 when there is none (as OfficeConfig reads it). */
    public static Integer getConfigKeyID(String label) {
        try {
            Object keyID = DBUtil.getValueFromDB("ConfigKey", "LABEL", label, "CONFIG_KEY_ID");
            return keyID == null ? -1 : ((Number) keyID).intValue();
        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception while reading configuration key " + label, ex);
        }
        return null;
    }

    /** The label of the configuration key; null when there is none. */
    public static String getConfigKeyName(Integer keyID) {
        try {
            return (String) DBUtil.getValueFromDB("ConfigKey", "CONFIG_KEY_ID", keyID, "LABEL");
        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception while reading configuration key " + keyID, ex);
        }
        return null;
    }

    /** The name a credential is shown with (Credential.CREDENTIAL_NAME); null when there is none. */
    public static String getCredentialDisplayValue(Long credentialID) {
        try {
            return (String) DBUtil.getValueFromDB("Credential", "CREDENTIAL_ID", credentialID, "CREDENTIAL_NAME");
        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception while reading credential " + credentialID, ex);
        }
        return null;
    }

    /** The signed-in user of the request. */
    public static Long getUserID(HttpServletRequest request) {
        try {
            return ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception while reading the signed-in user", ex);
        }
        return null;
    }

    /**
     * The collection status (and request action) of a configuration action: "ApplyNow" and
     * "Deploy" deploy (2), a number is taken as the status itself, and any other action ("Save", "SaveTemplate")
     * saves a draft (1).
     */
    public static int getStatusFromAction(String action) {
        if ("ApplyNow".equalsIgnoreCase(action) || "Deploy".equalsIgnoreCase(action)) {
            return 2;
        }
        if (action != null && action.trim().matches("[0-9]+")) {
            return Integer.parseInt(action.trim());
        }
        return 1;
    }

    /** The registry settings of a configuration: each RegistryConfig row's key label with its VALUE_DATA. */
    public static Hashtable getRegistryConfigProps(DataObject configDO) throws DataAccessException {
        Hashtable props = new Hashtable();
        Iterator rows = configDO.getRows("RegistryConfig");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            String keyName = getConfigKeyName((Integer) row.get("CONFIG_KEY_ID"));
            if (keyName != null && row.get("VALUE_DATA") != null) {
                props.put(keyName, row.get("VALUE_DATA"));
            }
        }
        return props;
    }
}
