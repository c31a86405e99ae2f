/*
 * Checks IntegrationDBUtil's customer mappings and proxy handling against the database and a local
 * stub server. Before each test, the mappings of the two test customers are cleared and the
 * integration's ID is looked up by name; if the IntegrationDetails row is missing, it is created
 * with a TYPE. Every test therefore starts from the same product ID and no mappings. The mapping
 * tests add, replace and delete customer mappings and read them back through the lookup methods.
 * The proxy test writes a proxy.conf under home/conf, restores the old file afterwards, and checks
 * that the proxy credentials never reach the target server.
 */
package com.me.dc.integration.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.server.start.ServerStart;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class IntegrationDBUtilTest {

    /**
     * The customer IDs are fixed, so the delete in the BeforeEach hook keeps a rerun from seeing
     * earlier mappings.
     */
    private static final Long CUSTOMER = 7001L;
    private static final Long OTHER_CUSTOMER = 7002L;

    /**
     * Set by the BeforeEach hook and read by each test.
     */
    private static Long productId;

    @BeforeAll
    static void schema() throws Exception {
        ServerStart.applySchema(new File("home"));
    }

    @BeforeEach
    void integration() throws Exception {
        DataAccess.delete(new Criteria(Column.getColumn("IntegratedProductCustomerMapping", "CUSTOMER_ID"), new Long[]{CUSTOMER, OTHER_CUSTOMER}, QueryConstants.IN));
        // A null ID means the row is missing. It is then added, and the name is looked up again to
        // learn the ID it was given.
        productId = IntegrationDBUtil.getIntegrationIdOfIntegrationName("ConnectWise PSA");
        if (productId == null) {
            DataObject dataObject = DataAccess.constructDataObject();
            Row row = new Row("IntegrationDetails");
            row.set("NAME", "ConnectWise PSA");
            // Every integration the product stores has a TYPE (the API key views skip the rest).
            row.set("TYPE", 1);
            dataObject.addRow(row);
            DataAccess.add(dataObject);
            productId = IntegrationDBUtil.getIntegrationIdOfIntegrationName("ConnectWise PSA");
        }
    }

    @Test
    void mappingACustomerAgainReplacesItsCompany() throws Exception {
        // CWManageIntegrationService maps by suggestion; the customer then answers for the latest company.
        IntegrationDBUtil.addCustomerProductDataMapping(CUSTOMER, 11L, productId, "Acme", Boolean.TRUE);
        IntegrationDBUtil.addCustomerProductDataMapping(CUSTOMER, 12L, productId, "Acme Ltd", Boolean.TRUE);

        // After mapping company 11 and then company 12 for the same customer, the lookup must give
        // 12, and of IDs 11 and 12 only 12 may remain among the product's customer IDs.
        assertEquals(12L, IntegrationDBUtil.getIntegratedCustomerID(CUSTOMER, productId));
        // The filter narrows the list to this test's two IDs, since other mappings for the same
        // product can exist.
        assertEquals(Arrays.asList(12L), IntegrationDBUtil.getIntegratedProductCustomerIDs(productId).stream()
                .filter(id -> id == 11L || id == 12L).toList());
        assertEquals("ConnectWise PSA", IntegrationDBUtil.getIntegratedProductNameOfCustomer(CUSTOMER));
    }

    @Test
    void dissociatedCustomerHasNoProduct() throws Exception {
        // MSPCustomerService reads an empty name as "not another product's customer".
        IntegrationDBUtil.addCustomerProductDataMapping(CUSTOMER, 21L, productId, "Acme", Boolean.TRUE);
        IntegrationDBUtil.addCustomerProductDataMapping(OTHER_CUSTOMER, 22L, productId, "Beta", Boolean.TRUE);

        // Only CUSTOMER is dissociated. OTHER_CUSTOMER's mapping to 22 must survive, as the last
        // assertion shows.
        IntegrationDBUtil.deleteCustomerProductDataMapping(new Long[]{CUSTOMER}, productId);

        assertNull(IntegrationDBUtil.getIntegratedCustomerID(CUSTOMER, productId));
        // A customer with no product must give an empty string, not null.
        assertEquals("", IntegrationDBUtil.getIntegratedProductNameOfCustomer(CUSTOMER));
        assertTrue(IntegrationDBUtil.getIntegratedProductDetailsOfCustomer(CUSTOMER).isEmpty());
        assertEquals(22L, IntegrationDBUtil.getIntegratedCustomerID(OTHER_CUSTOMER, productId));
    }

    @Test
    void proxyUserIsGivenToTheProxyOnly() throws Exception {
        // the integrations take the proxy (and so register its user) before they call the product, e.g. the Jira check
        List<String> authorizations = new CopyOnWriteArrayList<>();
        HttpServer jira = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler records each Authorization header, or the text "null" when there is none,
        // then answers 401 with a Basic challenge. A client holding credentials for that challenge
        // would retry with them and be recorded.
        jira.createContext("/", exchange -> {
            authorizations.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"jira\"");
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        jira.start();
        Path proxyConf = Path.of("home", "conf", "proxy.conf");
        // Any existing proxy.conf is kept in memory and written back in the finally block. If
        // there was none, the test's file is deleted instead.
        byte[] before = Files.exists(proxyConf) ? Files.readAllBytes(proxyConf) : null;
        try {
            // Writes a proxy configuration naming a user and password for getProxy to pick up.
            Files.writeString(proxyConf, "proxyHost=127.0.0.1\nproxyPort=3128\nproxyUser=proxyuser\nproxyPass=proxypass\n");
            assertNotNull(IntegrationDBUtil.getProxy());
            // The stub listens on a port the system chose, and the request carries no credentials
            // of its own. Any Authorization header the stub sees must therefore come from a
            // process-wide authenticator answering the challenge.
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + jira.getAddress().getPort() + "/rest/api/2/permissions").openConnection();
            assertEquals(401, connection.getResponseCode());
            // This is the header that the proxy user and password would produce, and it must not
            // be among those the stub recorded.
            String proxyCredentials = "Basic " + Base64.getEncoder().encodeToString("proxyuser:proxypass".getBytes());
            assertFalse(authorizations.contains(proxyCredentials), authorizations.toString());
        } finally {
            if (before == null) {
                Files.deleteIfExists(proxyConf);
            } else {
                Files.write(proxyConf, before);
            }
            // Authenticator.setDefault is process-wide. Resetting it to null keeps later tests
            // from answering challenges with whatever was registered during this one.
            Authenticator.setDefault(null);
            jira.stop(0);
        }
    }

    @Test
    void unknownIntegrationHasNoId() {
        // An unknown integration name gives null rather than an exception.
        assertNull(IntegrationDBUtil.getIntegrationIdOfIntegrationName("No Such Product"));
    }
}
