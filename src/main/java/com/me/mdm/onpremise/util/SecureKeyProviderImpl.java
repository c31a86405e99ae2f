/*
 * Supplies keys through SecureKeyProviderAPI from two stores. getFCMProjectDetails builds a
 * service-account JSON from the FCMProjectDetails row joined to an app code. getSecret reads one
 * named value from the properties file. Neither method throws: both log failures and return an
 * empty object or null. The file is reread on every call, so a value written to it later shows on
 * the next lookup.
 */
package com.me.mdm.onpremise.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.server.factory.SecureKeyProviderAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The keys of the on-premise server: the push notification projects' service accounts as the server stored
 * them (FCMProjectDetails, mapped to the app by UEMSAppToFCMProjectRel), and the other secrets from
 * conf/MDM/secure-keys.properties under the server home.
 */
public class SecureKeyProviderImpl implements SecureKeyProviderAPI {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    /**
     * The inner join keeps only projects tied to the app code. When several rows match,
     * getFirstRow takes whichever the DataObject holds first. An app without a project, or a
     * failed query, gives an empty JSONObject, so callers must check for keys rather than for
     * null.
     */
    @Override
    public JSONObject getFCMProjectDetails(int appCode) {
        JSONObject details = new JSONObject();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("FCMProjectDetails"));
            query.addJoin(new Join("FCMProjectDetails", "UEMSAppToFCMProjectRel", new String[]{"FCM_PROJECT_DETAILS_ID"}, new String[]{"FCM_PROJECT_DETAILS_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("FCMProjectDetails", "*"));
            query.setCriteria(new Criteria(Column.getColumn("UEMSAppToFCMProjectRel", "UEMS_APP_CODE"), appCode, QueryConstants.EQUAL));
            DataObject dataObject = MDMUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("FCMProjectDetails");
                // The service account form the Google credentials read.
                details.put("type", "service_account");
                details.put("project_id", row.get("FCM_PROJECT_ID"));
                details.put("project_sender_id", row.get("FCM_PROJECT_SENDER_ID"));
                details.put("private_key_id", row.get("PRIVATE_KEY_ID"));
                // A null column leaves its key out of the object, since org.json's put removes a
                // key given a null value.
                details.put("private_key", row.get("PRIVATE_KEY"));
                details.put("client_email", row.get("CLIENT_EMAIL"));
                details.put("client_id", row.get("CLIENT_ID"));
            }
        } catch (Exception ex) {
            // Swallowed after logging, so the caller gets whatever keys were filled before the
            // failure.
            LOGGER.log(Level.SEVERE, "Exception while reading the FCM project of app " + appCode, ex);
        }
        return details;
    }

    /**
     * Gives null in three cases: no file, an unreadable file, or a name not in the file. Callers
     * can tell them apart only through the log.
     */
    @Override
    public String getSecret(String secretName) {
        // Same path that AndroidAgentSecretsHandler writes to: server.home, or the working
        // directory when it is unset, then conf/MDM/secure-keys.properties.
        File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "MDM" + File.separator + "secure-keys.properties");
        if (!file.isFile()) {
            LOGGER.log(Level.WARNING, "No secure keys file {0}", file);
            return null;
        }
        Properties secrets = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            secrets.load(in);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to read " + file, ex);
            return null;
        }
        return secrets.getProperty(secretName);
    }
}
