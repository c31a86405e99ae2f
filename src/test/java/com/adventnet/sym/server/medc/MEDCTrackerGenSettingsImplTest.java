/*
 * Tests that seed rows with PreparedStatements, call
 * MEDCTrackerGenSettingsImpl.getTrackerProperties, and check the JSON held in its properties. The
 * update helper binds any number of values by position. smsSuccessCount saves the stored SMS
 * count, or null, so the first test can restore it. clientCertDetails picks the nested client
 * certificate object out of Prod_Cert_Details. Each test applies the schema before it touches the
 * tables and undoes its inserts in a finally block.
 */
package com.adventnet.sym.server.medc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The general-settings usage figures: a managed agent without an issued certificate has never worked with client
 * certificate authentication, one whose certificate must be replaced has stopped working; the SMS figures are the
 * alerts' own tracking values.
 */
class MEDCTrackerGenSettingsImplTest {

    @Test
    void clientCertificateStandingAndSmsFiguresAreReported() throws Exception {
        // The id lies within one million of 964000000. Two resources are used: id has a managed
        // computer row and no certificate, and id + 1 has a certificate row and no managed
        // computer row.
        long id = 964000000L + System.nanoTime() % 1000000L;
        long withoutCertificate = id, withUnreadableCertificate = id + 1;
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            ServerStart.applySchema(new File("home"));
            JSONObject before = clientCertDetails(new MEDCTrackerGenSettingsImpl().getTrackerProperties().getProperty("Prod_Cert_Details"));
            // The existing SMS success value is kept so the finally block can put it back.
            String earlierSmsCount = smsSuccessCount(conn);
            try {
                // This managed computer has no ClientCertificateDetails row. The test expects it
                // to raise the never-worked count by one.
                update(conn, "INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, INSTALLATION_STATUS) VALUES (?, 61, 22)", withoutCertificate);
                // The certificate text is not a certificate. The test expects this resource to
                // raise the stopped-working count by one.
                update(conn, "INSERT INTO ClientCertificateDetails (RESOURCE_ID, IS_DS, CERTIFICATE) VALUES (?, FALSE, 'no certificate')", withUnreadableCertificate);
                // Deleting before inserting leaves exactly one SMS_SUCCESS_COUNT row, holding the
                // id as text.
                update(conn, "DELETE FROM AlertsTrackingParams WHERE PARAM_NAME = 'SMS_SUCCESS_COUNT'");
                update(conn, "INSERT INTO AlertsTrackingParams (PARAM_NAME, PARAM_VALUE) VALUES ('SMS_SUCCESS_COUNT', ?)", String.valueOf(id));

                Properties after = new MEDCTrackerGenSettingsImpl().getTrackerProperties();

                JSONObject clientCert = clientCertDetails(after.getProperty("Prod_Cert_Details"));
                assertEquals(1, clientCert.getInt("CLIENT_CERT_AUTH_NEVER_WORKED_COUNT") - before.getInt("CLIENT_CERT_AUTH_NEVER_WORKED_COUNT"));
                assertEquals(1, clientCert.getInt("CLIENT_CERT_AUTH_STOPPED_WORKING_COUNT") - before.getInt("CLIENT_CERT_AUTH_STOPPED_WORKING_COUNT"));
                // Neither new resource should count as working, so the working figure must be
                // unchanged.
                assertEquals(before.getInt("CLIENT_CERT_AUTH_WORKING_COUNT"), clientCert.getInt("CLIENT_CERT_AUTH_WORKING_COUNT"));
                assertEquals(String.valueOf(id), new JSONObject(after.getProperty("SMSSettingsDetails")).getString("SMSSuccessCount"));
            } finally {
                // The original value is restored if one existed. If there was none, the parameter
                // is left absent.
                update(conn, "DELETE FROM AlertsTrackingParams WHERE PARAM_NAME = 'SMS_SUCCESS_COUNT'");
                if (earlierSmsCount != null) {
                    update(conn, "INSERT INTO AlertsTrackingParams (PARAM_NAME, PARAM_VALUE) VALUES ('SMS_SUCCESS_COUNT', ?)", earlierSmsCount);
                }
                update(conn, "DELETE FROM ClientCertificateDetails WHERE RESOURCE_ID = ?", withUnreadableCertificate);
                update(conn, "DELETE FROM ManagedComputer WHERE RESOURCE_ID = ?", withoutCertificate);
            }
        }
    }

    @Test
    void syncObjectsAreCountedUnderTheirSyncSetting() throws Exception {
        long id = 965000000000L + System.nanoTime() % 1000000000L;
        // All three ids come from one random base. The customer id is used only as a key and has
        // no CustomerInfo row.
        long setting = id, syncObject = id + 1, customer = id + 2;
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            ServerStart.applySchema(new File("home"));
            try {
                update(conn, "INSERT INTO CGSyncSettings (CG_SYNC_SETTING_ID, SYNC_OU, SYNC_AD_GROUP, CG_NAME_FORMAT, CUSTOMER_ID) VALUES (?, TRUE, FALSE, '$objectName$_$parentObjectName$_$domainName$', ?)", setting, customer);
                update(conn, "INSERT INTO CGSyncObjects (CG_SYNC_OBJECTS_ID, CG_SYNC_SETTING_ID, GUID) VALUES (?, ?, ?)", syncObject, setting, "guid" + id);
                // This row shares the sync object's GUID. The assertions expect it to be counted
                // as one OU under the setting.
                update(conn, "INSERT INTO ContainerADObjectRel (ADOBJECT_ID, GUID, RESOURCE_TYPE) VALUES (?, ?, 6)", id, "guid" + id);

                JSONObject customGroups = new JSONObject(new MEDCTrackerGenSettingsImpl().getTrackerProperties().getProperty("CustomGroup_Details_New"));
                // SyncSettingCG holds JSON as a string, keyed by the customer id in text form.
                JSONObject syncSetting = new JSONObject(customGroups.getString("SyncSettingCG")).getJSONObject(String.valueOf(customer));

                assertEquals(1, syncSetting.getInt("syncObjectCount"));
                assertEquals(1, syncSetting.getInt("ouCount"));
            } finally {
                // Rows are deleted in the reverse of insertion order, with the sync setting last.
                update(conn, "DELETE FROM ContainerADObjectRel WHERE ADOBJECT_ID = ?", id);
                update(conn, "DELETE FROM CGSyncObjects WHERE CG_SYNC_OBJECTS_ID = ?", syncObject);
                update(conn, "DELETE FROM CGSyncSettings WHERE CG_SYNC_SETTING_ID = ?", setting);
            }
        }
    }

    /**
     * Each value is bound with setObject at its 1-based position, so the placeholders must match
     * the values in number and order. With no values, the SQL runs as it stands.
     */
    private static void update(Connection conn, String sql, Object... params) throws Exception {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
    }

    private static String smsSuccessCount(Connection conn) throws Exception {
        try (PreparedStatement ps = conn.prepareStatement("SELECT PARAM_VALUE FROM AlertsTrackingParams WHERE PARAM_NAME = 'SMS_SUCCESS_COUNT'");
             ResultSet rs = ps.executeQuery()) {
            // Returns null when no row exists, and the caller treats that as "nothing to restore".
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private static JSONObject clientCertDetails(String prodCertDetails) {
        return new JSONObject(prodCertDetails).getJSONObject("clientCertificateAuthenticationDetails");
    }
}
