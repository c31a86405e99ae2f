/*
 * Checks the counts that the application control usage tracker reports. Each test inserts rows
 * straight into the database and compares two snapshots of
 * MEAppCtrlTrackCommonImpl.getTrackerProperties, one taken before the inserts and one after. Each
 * assertion reads one section JSONObject by key and checks how much one integer field changed, so
 * rows already in the shared database cancel out. Every inserted id is B plus a small offset, and
 * cleanUp removes all such rows after each test whether or not that test inserted them.
 */
package com.me.smp.applicationcontrol.metracker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.medc.MEAppCtrlTrackCommonImpl;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The application control usage tracker, run as the tracker framework runs it (getTrackerProperties):
 * an AppGroup policy deployed to a computer group whose computer ran two products, one of them
 * allowed by the policy's allow list; a remove-admin policy deployed to the customer's all computers
 * group.
 */
class MEAppCtrlTrackerTest {

    /**
     * Base id for every inserted row: the nanosecond clock modulo 1_000_000_000, times 100, plus
     * 7_000_000_000_000, so B is a multiple of 100 between 7_000_000_000_000 and
     * 7_099_999_999_900. For example, a remainder of 123_456_789 gives 7_012_345_678_900. The
     * offsets used stay below 100, so the rows of two runs with different B never share an id.
     */
    private static final long B = System.nanoTime() % 1_000_000_000L * 100 + 7_000_000_000_000L;

    @BeforeAll
    static void setUp() throws Exception {
        // Runs once for the class, before any test reads or writes the tables.
        ServerStart.applySchema(new File("home"));
    }

    /**
     * Runs one statement on its own connection, binding params in order to the 1-based ?
     * placeholders; execute serves both the INSERTs of the tests and the DELETEs of cleanUp. The
     * statement and the connection are closed even when execution throws, and the exception fails
     * the test.
     */
    static void sql(String statement, Object... params) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = connection.prepareStatement(statement)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.execute();
        }
    }

    /**
     * A missing key yields null, and delta then fails with a NullPointerException.
     */
    private static JSONObject section(Properties props, String key) {
        return (JSONObject) props.get(key);
    }

    /**
     * How much one field grew between the snapshots; for example, 41 before and 42 after gives 1.
     * getInt throws JSONException when either snapshot lacks the field.
     */
    private static int delta(Properties before, Properties after, String key, String field) {
        return section(after, key).getInt(field) - section(before, key).getInt(field);
    }

    @Test
    void policyGroupsRulesGreylistAndElevationsAreCounted() throws Exception {
        // The baseline is taken before any insert, so only this test's rows make up the delta.
        Properties before = new MEAppCtrlTrackCommonImpl().getTrackerProperties();

        // computer group B+1 with computer B+2; policy B+3 (high flexibility, privilege) deployed to it
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, 101, ?), (?, ?, 1, ?)", B + 1, "acp cg " + B, B, B + 2, "acp pc " + B, B);
        sql("INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE, GROUP_CATEGORY) VALUES (?, 1, 1)", B + 1);
        sql("INSERT INTO CustomGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) VALUES (?, ?)", B + 1, B + 2);
        sql("INSERT INTO Computer (RESOURCE_ID, IS_SERVER_OS) VALUES (?, FALSE)", B + 2);
        sql("INSERT INTO Policy (POLICY_ID, POLICY_NAME, POLICY_TYPE, CUSTOMER_ID) VALUES (?, ?, 'AppGroup', ?)", B + 3, "acp policy " + B, B);
        // FLEXIBILITY 3 and NEED_PRIVILEGE TRUE are what the HighFlexibility and
        // PolicyWithPrivCount assertions expect to rise by one.
        sql("INSERT INTO ApplicationPolicyDetails (APP_POLICY_ID, FLEXIBILITY, NEED_PRIVILEGE) VALUES (?, 3, TRUE)", B + 3);
        // The policy reaches group B+1 through config data B+4, collection B+5 and filter B+6.
        // CFGDataToPolicy ties the config data to the policy and CfgDataToCollection ties it to
        // the collection. FilterToCollection and FilterToCustomGroupRel then tie that collection
        // to the group. The second test builds the same chain.
        sql("INSERT INTO ConfigData (CONFIG_DATA_ID, CONFIG_ID) VALUES (?, 0)", B + 4);
        sql("INSERT INTO CFGDataToPolicy (CONFIG_DATA_ID, POLICY_ID) VALUES (?, ?)", B + 4, B + 3);
        sql("INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (?, ?)", B + 4, B + 5);
        sql("INSERT INTO Filter (FILTER_ID) VALUES (?)", B + 6);
        sql("INSERT INTO FilterToCollection (FILTER_ID, COLLECTION_ID) VALUES (?, ?)", B + 6, B + 5);
        sql("INSERT INTO FilterToCustomGroupRel (FILTER_ID, GROUP_RESOURCE_ID) VALUES (?, ?)", B + 6, B + 1);
        // products B+10 (allowed) and B+11 of vendor B+12; one executable and file hash each, both seen on B+2
        sql("INSERT INTO ACPProductDetails (PRODUCT_ID, PRODUCT_NAME) VALUES (?, 'allowed'), (?, 'other')", B + 10, B + 11);
        sql("INSERT INTO ACPVendorDetails (VENDOR_ID, VENDOR_NAME) VALUES (?, 'vendor')", B + 12);
        // Each product has its own product-vendor row, B+13 for the allowed product and B+14 for
        // the other. The chain runs on through executable, file hash and resource mapping to
        // computer B+2.
        sql("INSERT INTO ACPProductVendorRel (PRODUCT_VENDOR_ID, PRODUCT_ID, VENDOR_ID) VALUES (?, ?, ?), (?, ?, ?)", B + 13, B + 10, B + 12, B + 14, B + 11, B + 12);
        sql("INSERT INTO ACPExecutableDetails (EXECUTABLE_ID, EXECUTABLE_NAME) VALUES (?, 'a.exe'), (?, 'b.exe')", B + 15, B + 16);
        sql("INSERT INTO ACPExeProductVendorRel (EXE_PRODUCT_VENDOR_ID, EXECUTABLE_ID, PRODUCT_VENDOR_ID) VALUES (?, ?, ?), (?, ?, ?)", B + 17, B + 15, B + 13, B + 18, B + 16, B + 14);
        sql("INSERT INTO ACPFileHashDetails (FILE_HASH_ID, FILE_HASH) VALUES (?, 'h1'), (?, 'h2')", B + 19, B + 20);
        sql("INSERT INTO ACPHashExeProductVendorRel (HASH_EXE_PROD_VENDOR_ID, FILE_HASH_ID, EXE_PRODUCT_VENDOR_ID) VALUES (?, ?, ?), (?, ?, ?)", B + 21, B + 19, B + 17, B + 22, B + 20, B + 18);
        // Mapping B+23 leads to the allowed product and B+24 to the other one; the event reports
        // below refer to these mapping ids.
        sql("INSERT INTO ACPResourceExecutableList (RESOURCE_EXE_MAP_ID, RESOURCE_ID, HASH_EXE_PROD_VENDOR_ID) VALUES (?, ?, ?), (?, ?, ?)", B + 23, B + 2, B + 21, B + 24, B + 2, B + 22);
        // the policy's custom allow list B+7 holds a product rule B+8 on the allowed product
        sql("INSERT INTO ApplicationGroupDetails (APP_GROUP_ID, GROUP_NAME, GROUP_TYPE, GROUP_CATEGORY) VALUES (?, 'allow', 0, 0)", B + 7);
        sql("INSERT INTO ApplicationPolicyToGroupRel (APP_POLICY_ID, APP_GROUP_ID) VALUES (?, ?)", B + 3, B + 7);
        sql("INSERT INTO ACPApplicationRules (APP_RULE_ID, RULE_TYPE) VALUES (?, 1)", B + 8);
        // The rule points at product-vendor row B+13, so only product B+10 is covered and B+11
        // stays off the allow list.
        sql("INSERT INTO ACPProductRules (APP_RULE_ID, PRODUCT_VENDOR_ID) VALUES (?, ?)", B + 8, B + 13);
        sql("INSERT INTO ACPApplicationGroupToRulesRel (APP_GROUP_ID, APP_RULE_ID) VALUES (?, ?)", B + 7, B + 8);
        // the other product ran elevated twice
        sql("INSERT INTO ACPEventReport (RESOURCE_EXE_MAP_ID, EVENT_TYPE_ID) VALUES (?, 3), (?, 3)", B + 24, B + 24);

        Properties after = new MEAppCtrlTrackCommonImpl().getTrackerProperties();

        assertEquals(1, delta(before, after, "DeploymentSummary", "HighFlexibility"));
        assertEquals(1, delta(before, after, "DeploymentSummary", "PolicyWithPrivCount"));
        // One of the two products seen in group B+1 is not covered by the allow list. So the group
        // counts once for grey products and once for grey executables, and GreylistClearedCGCount
        // stays unchanged.
        assertEquals(1, delta(before, after, "DeploymentSummary", "CGwithNonZeroGreyProductCount"));
        assertEquals(1, delta(before, after, "DeploymentSummary", "CGwithNonZeroGreyExeCount"));
        assertEquals(0, delta(before, after, "DeploymentSummary", "GreylistClearedCGCount"));
        // Allow list B+7 is expected to add one group, one associated group and one product rule
        // under WhiteListAppGroup, and nothing under BlackListAppGroup.
        assertEquals(1, delta(before, after, "WhiteListAppGroup", "AppGroupCount"));
        assertEquals(1, delta(before, after, "WhiteListAppGroup", "AssociatedAppGroupCount"));
        assertEquals(1, delta(before, after, "WhiteListAppGroup", "ACPProductRules"));
        assertEquals(0, delta(before, after, "BlackListAppGroup", "ACPProductRules"));
        assertEquals(2, delta(before, after, "RepoCount", "ProductCount"));
        assertEquals(1, delta(before, after, "ElevatedApplicationDetails", "ElevatedApplicationCount"));
    }

    @Test
    void removeAdminPoliciesOnTheAllComputersGroupAreCounted() throws Exception {
        // These rows carry the current customer's id, matching the all computers group of that
        // customer in the class comment.
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        Properties before = new MEAppCtrlTrackCommonImpl().getTrackerProperties();

        // the customer's all computers group B+31 with computer B+32; automatic remove-admin policy B+33 deployed to it
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, 101, ?), (?, ?, 1, ?)", B + 31, "acp all " + B, customerID, B + 32, "acp pc2 " + B, customerID);
        sql("INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE, GROUP_CATEGORY) VALUES (?, 1, 10)", B + 31);
        sql("INSERT INTO CustomGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) VALUES (?, ?)", B + 31, B + 32);
        sql("INSERT INTO Policy (POLICY_ID, POLICY_NAME, POLICY_TYPE, CUSTOMER_ID) VALUES (?, ?, 'RemoveAdmin', ?)", B + 33, "acp remove admin " + B, customerID);
        // The assertions expect TYPE 1 to count as automatic, not manual.
        sql("INSERT INTO DiscoveryAndRemediation (POLICY_ID, TYPE) VALUES (?, 1)", B + 33);
        // This is the same deployment chain as the first test, but it has no ConfigData row for
        // B+34.
        sql("INSERT INTO CFGDataToPolicy (CONFIG_DATA_ID, POLICY_ID) VALUES (?, ?)", B + 34, B + 33);
        sql("INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (?, ?)", B + 34, B + 35);
        sql("INSERT INTO Filter (FILTER_ID) VALUES (?)", B + 36);
        sql("INSERT INTO FilterToCollection (FILTER_ID, COLLECTION_ID) VALUES (?, ?)", B + 36, B + 35);
        sql("INSERT INTO FilterToCustomGroupRel (FILTER_ID, GROUP_RESOURCE_ID) VALUES (?, ?)", B + 36, B + 31);

        Properties after = new MEAppCtrlTrackCommonImpl().getTrackerProperties();

        assertEquals(1, delta(before, after, "RemoveAdminDetails", "RemoveAdminAutomaticPolicyCount"));
        assertEquals(0, delta(before, after, "RemoveAdminDetails", "RemoveAdminManualPolicyCount"));
        assertEquals(1, delta(before, after, "RemoveAdminDetails", "RemAdminDeployedResourceCount"));
        // A boolean cannot be diffed, so only the after snapshot is checked; it may already have
        // been true before the inserts.
        assertEquals(true, section(after, "RemoveAdminDetails").getBoolean("ACGPolicyDeploymentStatus"));
    }

    @Test
    void onlyElevationsAreCountedOnServers() throws Exception {
        Properties before = new MEAppCtrlTrackCommonImpl().getTrackerProperties();

        // server B+40 ran two executables: B+41 elevated, B+42 with another event
        sql("INSERT INTO Computer (RESOURCE_ID, IS_SERVER_OS) VALUES (?, TRUE)", B + 40);
        sql("INSERT INTO ACPResourceExecutableList (RESOURCE_EXE_MAP_ID, RESOURCE_ID, HASH_EXE_PROD_VENDOR_ID) VALUES (?, ?, ?), (?, ?, ?)", B + 41, B + 40, B + 21, B + 42, B + 40, B + 22);
        // EVENT_TYPE_ID 3 on B+41 and 1 on B+42; the assertion expects only the first to add to
        // the server count.
        sql("INSERT INTO ACPEventReport (RESOURCE_EXE_MAP_ID, EVENT_TYPE_ID) VALUES (?, 3), (?, 1)", B + 41, B + 42);

        Properties after = new MEAppCtrlTrackCommonImpl().getTrackerProperties();

        assertEquals(1, delta(before, after, "ElevatedApplicationDetails", "ApplicationsElevatedInServerOSCount"));
    }

    @AfterEach
    void cleanUp() throws Exception {
        sql("DELETE FROM DiscoveryAndRemediation WHERE POLICY_ID = ?", B + 33);
        sql("DELETE FROM FilterToCustomGroupRel WHERE FILTER_ID = ?", B + 36);
        sql("DELETE FROM FilterToCollection WHERE FILTER_ID = ?", B + 36);
        sql("DELETE FROM Filter WHERE FILTER_ID = ?", B + 36);
        sql("DELETE FROM CfgDataToCollection WHERE CONFIG_DATA_ID = ?", B + 34);
        sql("DELETE FROM CFGDataToPolicy WHERE CONFIG_DATA_ID = ?", B + 34);
        sql("DELETE FROM Policy WHERE POLICY_ID = ?", B + 33);
        sql("DELETE FROM CustomGroupMemberRel WHERE GROUP_RESOURCE_ID = ?", B + 31);
        sql("DELETE FROM CustomGroup WHERE RESOURCE_ID = ?", B + 31);
        sql("DELETE FROM Resource WHERE RESOURCE_ID IN (?, ?)", B + 31, B + 32);
        // Event reports are removed before the resource mappings they refer to.
        sql("DELETE FROM ACPEventReport WHERE RESOURCE_EXE_MAP_ID = ?", B + 24);
        sql("DELETE FROM ACPEventReport WHERE RESOURCE_EXE_MAP_ID IN (?, ?)", B + 41, B + 42);
        // Deleting by resource id removes both mappings B+41 and B+42.
        sql("DELETE FROM ACPResourceExecutableList WHERE RESOURCE_ID = ?", B + 40);
        sql("DELETE FROM Computer WHERE RESOURCE_ID = ?", B + 40);
        sql("DELETE FROM ACPApplicationGroupToRulesRel WHERE APP_GROUP_ID = ?", B + 7);
        sql("DELETE FROM ACPProductRules WHERE APP_RULE_ID = ?", B + 8);
        sql("DELETE FROM ACPApplicationRules WHERE APP_RULE_ID = ?", B + 8);
        sql("DELETE FROM ApplicationPolicyToGroupRel WHERE APP_POLICY_ID = ?", B + 3);
        sql("DELETE FROM ApplicationGroupDetails WHERE APP_GROUP_ID = ?", B + 7);
        // Deleting by computer B+2 removes both mappings B+23 and B+24.
        sql("DELETE FROM ACPResourceExecutableList WHERE RESOURCE_ID = ?", B + 2);
        sql("DELETE FROM ACPHashExeProductVendorRel WHERE HASH_EXE_PROD_VENDOR_ID IN (?, ?)", B + 21, B + 22);
        sql("DELETE FROM ACPFileHashDetails WHERE FILE_HASH_ID IN (?, ?)", B + 19, B + 20);
        sql("DELETE FROM ACPExeProductVendorRel WHERE EXE_PRODUCT_VENDOR_ID IN (?, ?)", B + 17, B + 18);
        sql("DELETE FROM ACPExecutableDetails WHERE EXECUTABLE_ID IN (?, ?)", B + 15, B + 16);
        sql("DELETE FROM ACPProductVendorRel WHERE PRODUCT_VENDOR_ID IN (?, ?)", B + 13, B + 14);
        sql("DELETE FROM ACPVendorDetails WHERE VENDOR_ID = ?", B + 12);
        sql("DELETE FROM ACPProductDetails WHERE PRODUCT_ID IN (?, ?)", B + 10, B + 11);
        sql("DELETE FROM FilterToCustomGroupRel WHERE FILTER_ID = ?", B + 6);
        sql("DELETE FROM FilterToCollection WHERE FILTER_ID = ?", B + 6);
        sql("DELETE FROM Filter WHERE FILTER_ID = ?", B + 6);
        sql("DELETE FROM CfgDataToCollection WHERE CONFIG_DATA_ID = ?", B + 4);
        sql("DELETE FROM CFGDataToPolicy WHERE CONFIG_DATA_ID = ?", B + 4);
        sql("DELETE FROM ConfigData WHERE CONFIG_DATA_ID = ?", B + 4);
        sql("DELETE FROM ApplicationPolicyDetails WHERE APP_POLICY_ID = ?", B + 3);
        sql("DELETE FROM Policy WHERE POLICY_ID = ?", B + 3);
        sql("DELETE FROM Computer WHERE RESOURCE_ID = ?", B + 2);
        sql("DELETE FROM CustomGroupMemberRel WHERE GROUP_RESOURCE_ID = ?", B + 1);
        sql("DELETE FROM CustomGroup WHERE RESOURCE_ID = ?", B + 1);
        sql("DELETE FROM Resource WHERE RESOURCE_ID IN (?, ?)", B + 1, B + 2);
    }
}
