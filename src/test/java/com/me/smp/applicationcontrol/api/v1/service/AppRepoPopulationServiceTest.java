/*
 * Exercises DLPMetaDataApiImpl against a database whose schema is applied once per class, then
 * checks the resulting rows with plain JDBC counts filtered by a customer id unique to each test
 * instance. The pair test resolves names through getOrAddProductVendorID and getProductVendorID
 * and removes its rows in a finally block. The unknown-application test resolves a blank name and
 * compares the id with the one the unknown-application cache returns.
 */
package com.me.smp.applicationcontrol.api.v1.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.server.dlp.DLPMetaDataApiImpl;
import com.me.dc.server.factory.DLPMetaDataApi;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The product-vendor pairs that product rules name, as the DLP metadata API hands them out: each pair is added
 * once per customer, only a technician's pair is a custom repository entry, and missing names stand for the
 * unknown application.
 */
class AppRepoPopulationServiceTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own id. For example
     * a nanoTime remainder of 678,901,234 gives 7,100,678,901,234; because nanoTime may be
     * negative, the id lies within a billion either side of the base.
     */
    private final Long customer = 7_100_000_000_000L + System.nanoTime() % 1_000_000_000L;

    private final DLPMetaDataApi api = new DLPMetaDataApiImpl();

    @BeforeAll
    static void setUp() throws Exception {
        // Static because @BeforeAll runs before any instance exists; the schema must be in place
        // before the first API call.
        ServerStart.applySchema(new File("home"));
    }

    private static JSONObject rule(String product, String vendor) {
        return new JSONObject().put("productName", product).put("vendorName", vendor);
    }

    /**
     * Expects SQL with exactly one placeholder, bound to this instance's customer id, and returns
     * the first column of the first row. COUNT(*) always yields one row, so the result of next()
     * is not checked.
     */
    private int count(String sql) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setLong(1, customer);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    @Test
    void pairsAreAddedOnceAndOnlyTechniciansPairsAreCustom() throws Exception {
        try {
            // Three calls: a technician id of 5, a lookup of the same names with 6, and a new
            // vendor with no technician id.
            String first = api.getOrAddProductVendorID(customer, 5L, rule("Editor", "Acme"));
            String again = api.getProductVendorID(customer, 6L, rule("Editor", "Acme"));
            String otherVendor = api.getOrAddProductVendorID(customer, null, rule("Editor", "Other"));

            // The same product and vendor names under one customer resolve to one id, whether
            // through the adding method or the plain lookup.
            assertEquals(first, again);
            assertNotEquals(first, otherVendor);
            // Editor appears under two vendors, yet only one product row exists for the customer.
            assertEquals(1, count("SELECT COUNT(*) FROM ACPProductDetails WHERE CUSTOMER_ID = ?"));
            assertEquals(1, count("SELECT COUNT(*) FROM RepoToCustomRulesRel WHERE CUSTOMER_ID = ?"));
            // Exactly one of the customer's pairs records 6, the id passed to the plain lookup, as
            // MODIFIED_BY.
            assertEquals(1, count("SELECT COUNT(*) FROM ACPProductVendorRel r JOIN ACPProductDetails p ON p.PRODUCT_ID = r.PRODUCT_ID WHERE p.CUSTOMER_ID = ? AND r.MODIFIED_BY = 6"));
        } finally {
            // Children go first: the pair rows are found through a subquery on the customer's
            // products, so they must be deleted before those products.
            try (Connection connection = RelationalAPI.getInstance().getConnection()) {
                for (String sql : new String[]{
                        "DELETE FROM RepoToCustomRulesRel WHERE CUSTOMER_ID = ?",
                        "DELETE FROM ACPProductVendorRel WHERE PRODUCT_ID IN (SELECT PRODUCT_ID FROM ACPProductDetails WHERE CUSTOMER_ID = ?)",
                        "DELETE FROM ACPProductDetails WHERE CUSTOMER_ID = ?",
                        "DELETE FROM ACPVendorDetails WHERE CUSTOMER_ID = ?"}) {
                    try (PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setLong(1, customer);
                        ps.execute();
                    }
                }
            }
        }
    }

    /** Its rows (the customer's unknown product, vendor and pair) stay: the unknown-application cache keeps their ids. */
    @Test
    void missingNamesStandForTheUnknownApplication() throws Exception {
        String unnamed = api.getOrAddProductVendorID(customer, null, new JSONObject().put("productName", " "));

        // The first argument, 1, is passed as it stands; the cache map's productVendorID is turned
        // into a string to compare with the id the API returned.
        assertEquals(unnamed, String.valueOf(api.getUnknownAppIDsFromCache(1, customer).get("productVendorID")));
        // The blank product name and the absent vendor key both end up as unknown-acp, in exactly
        // one pair of this customer.
        assertEquals(1, count("SELECT COUNT(*) FROM ACPProductVendorRel r JOIN ACPProductDetails p ON p.PRODUCT_ID = r.PRODUCT_ID JOIN ACPVendorDetails v ON v.VENDOR_ID = r.VENDOR_ID"
                + " WHERE p.CUSTOMER_ID = ? AND p.PRODUCT_NAME = 'unknown-acp' AND v.VENDOR_NAME = 'unknown-acp'"));
    }
}
