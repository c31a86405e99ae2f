/*
 * Checks that ACME templates are stored as certificate entries of a customer. setUp clears earlier
 * rows and adds an ACME SCEP server; cleanUp also runs after each test. The test adds a template
 * with no id, maps it to the server, then saves a changed name under the same id. It then reads
 * the template back for the owner, counts the customer's active type 7 entries, and looks it up
 * for a second customer who owns nothing.
 */
package com.adventnet.sym.server.mdm.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.db.api.RelationalAPI;
import com.me.mdm.server.certificate.acme.AcmeConfig;
import com.me.mdm.server.certificate.acme.AcmeConfigDAO;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * An ACME template is a certificate entry of the customer: adding one makes an active entry of
 * type 7 whose id keys the template, and modifying it keeps that id.
 */
class ProfileCertificateUtilTest {

    /**
     * OTHER_CUSTOMER has no rows, so it only serves the lookup that must find nothing.
     */
    private static final long CUSTOMER = 97101L, OTHER_CUSTOMER = 97109L, SERVER = 97102L;

    @BeforeEach
    void setUp() throws Exception {
        ServerStart.applySchema(new File("home"));
        // Cleaning before the insert clears rows left by a run that stopped before cleanUp.
        cleanUp();
        sql("INSERT INTO SCEPServers (SERVER_ID, CUSTOMER_ID, SERVER_NAME, SERVER_URL, TYPE) VALUES (" + SERVER + ", " + CUSTOMER + ", 'acme', 'https://127.0.0.1/acme', 101)");
    }

    @AfterEach
    void cleanUp() throws Exception {
        // The template mapping goes first, then the ACME rows whose id is one of the customer's
        // certificate resource ids, then those certificates and the server.
        sql("DELETE FROM SCEPServerToTemplate WHERE SCEP_SERVER_ID = " + SERVER,
            "DELETE FROM AcmeConfiguration WHERE ACME_CONFIG_ID IN (SELECT CERTIFICATE_RESOURCE_ID FROM Certificates WHERE CUSTOMER_ID = " + CUSTOMER + ")",
            "DELETE FROM Certificates WHERE CUSTOMER_ID = " + CUSTOMER,
            "DELETE FROM SCEPServers WHERE SERVER_ID = " + SERVER);
    }

    @Test
    void addingAndModifyingATemplateKeepsOneActiveCertificateEntry() throws Exception {
        // A null id adds a new template and returns the id it was stored under.
        long templateId = AcmeConfigDAO.addOrUpdateAcmeConfig(null, CUSTOMER, config("Wi-Fi certificates"));
        // The mapping to SERVER is what getAcmeServerId later reports for the template.
        sql("INSERT INTO SCEPServerToTemplate (SCEP_SERVER_ID, SCEP_CONFIG_ID) VALUES (" + SERVER + ", " + templateId + ")");

        // Passing the existing id updates that template and returns the same id.
        assertEquals(templateId, AcmeConfigDAO.addOrUpdateAcmeConfig(templateId, CUSTOMER, config("VPN certificates")));

        assertEquals("VPN certificates", AcmeConfigDAO.getAcmeConfig(templateId, CUSTOMER).getAcmeConfigName());
        assertEquals(SERVER, (long) AcmeConfigDAO.getAcmeConfig(templateId, CUSTOMER).getAcmeServerId());
        // An add followed by an update leaves a single active entry of type 7 for the customer.
        assertEquals(1L, queryLong("SELECT COUNT(*) FROM Certificates WHERE CUSTOMER_ID = " + CUSTOMER + " AND IS_ACTIVE AND CERTIFICATE_TYPE = 7"));
        assertNull(AcmeConfigDAO.getAcmeConfig(templateId, OTHER_CUSTOMER), "another customer's template is not found");
    }

    /**
     * Every field is fixed except the name, so the update only changes the name.
     */
    private static AcmeConfig config(String name) {
        AcmeConfig config = new AcmeConfig();
        config.setAcmeConfigName(name);
        config.setDirectoryUrl("https://127.0.0.1/acme/directory");
        config.setClientIdentifier("%ClientIdentifier%");
        config.setSubject("CN=%udid%");
        config.setKeySize(256);
        config.setKeyType(1);
        config.setKeyUsage(1);
        return config;
    }

    private static void sql(String... statements) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            for (String statement : statements) {
                st.execute(statement);
            }
        }
    }

    private static Long queryLong(String query) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(query)) {
            return rs.next() ? rs.getLong(1) : null;
        }
    }
}
