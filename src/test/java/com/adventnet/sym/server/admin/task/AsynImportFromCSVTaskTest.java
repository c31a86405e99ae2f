/*
 * Tests feed CSV text to AsynImportFromCSVTask through a UEMSCSVReader put into the task
 * properties, with an operation type that picks the remote office or the IP scope import. They
 * then read the counters and status the task saves as user parameters for the given user id, and
 * the branch office rows in the database. Setup inserts the two customers the imports use, and the
 * class ends by deleting the csvimport directory of each user id the tests run under.
 */
package com.adventnet.sym.server.admin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.me.devicemanagement.framework.server.csv.UEMSCSVReader;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.server.start.ServerStart;

import java.io.File;
import java.io.StringReader;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The remote office CSV import the task runs: each named office is added to the customer once, and
 * rows without a name or naming an office the customer has fail and are counted.
 */
class AsynImportFromCSVTaskTest {

    @BeforeAll
    static void setUp() throws Exception {
        ServerStart.applySchema(new File("home"));
        try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection(); java.sql.Statement st = c.createStatement()) {
            // ON CONFLICT DO NOTHING is PostgreSQL syntax; it lets the insert run again when the
            // customers remain from a previous run.
            st.execute("INSERT INTO CustomerInfo (CUSTOMER_ID, CUSTOMER_NAME) VALUES (990602, 'AsynImportFromCSVTaskTest'), (990605, 'AsynImportFromCSVTaskTest scoped') ON CONFLICT DO NOTHING");
        }
    }

    @AfterAll
    static void removeErrorFiles() throws Exception {
        // 990606 is the user the scope test uses to create its office, so its directory is removed
        // as well.
        for (String userID : new String[]{"990601", "990603", "990604", "990606"}) {
            FileUtils.deleteDirectory(new File(SyMUtil.getServerHomeDir(), "csvimport" + File.separator + userID));
        }
    }

    /**
     * Builds the properties for a remote office import under operation type 6405: the CSV reader,
     * the user id under which the counters are saved, the user name and the customer.
     */
    private static Properties roImport(Long userID, Long customerID, String csv) throws Exception {
        Properties props = new Properties();
        props.put("operationType", 6405);
        props.put("roCSV_userID", userID);
        props.put("roCSV_reader", new UEMSCSVReader(new StringReader(csv)));
        props.put("roCSV_userName", "admin");
        props.put("customerId", customerID);
        return props;
    }

    @Test
    void remoteOfficesOfTheCsvAreAddedOnce() throws Exception {
        Long userID = 990601L;
        Long customerID = 990602L;
        // The nanoTime suffix gives each run a new office name, so an office left from an earlier
        // run is never the one counted here.
        String office = "Office " + System.nanoTime();
        new AsynImportFromCSVTask().executeTask(roImport(userID, customerID,
                "BRANCH_OFFICE_NAME,DESCRIPTION\n" + office + ",first\n" + office + ",again\n,no name\n"));

        // getBranchOfficeID is treated as returning -1 when the customer has no office of that
        // name.
        assertNotEquals(-1L, BranchOfficeUtil.getBranchOfficeID(office, customerID));
        assertEquals("3", SyMUtil.getUserParameter(userID, "RO_IMPORT_TOTAL_COUNT"));
        assertEquals("1", SyMUtil.getUserParameter(userID, "RO_IMPORT_SUCCESS_COUNT"));
        assertEquals("2", SyMUtil.getUserParameter(userID, "RO_IMPORT_FAIL_COUNT"));
        assertEquals("FINISHED", SyMUtil.getUserParameter(userID, "RO_IMPORT_STATUS"));
    }

    @Test
    void aCsvWithoutTheNameColumnImportsNothing() throws Exception {
        Long userID = 990603L;
        // Without the BRANCH_OFFICE_NAME header no row is imported: the fail count is "-1", the
        // total "0", and the status still reaches FINISHED.
        new AsynImportFromCSVTask().executeTask(roImport(userID, 990602L, "DESCRIPTION\nsomething\n"));

        assertEquals("-1", SyMUtil.getUserParameter(userID, "RO_IMPORT_FAIL_COUNT"));
        assertEquals("0", SyMUtil.getUserParameter(userID, "RO_IMPORT_TOTAL_COUNT"));
        assertEquals("FINISHED", SyMUtil.getUserParameter(userID, "RO_IMPORT_STATUS"));
    }

    @Test
    void ipScopesAreAddedToTheirOfficeAndBadRangesFail() throws Exception {
        Long userID = 990604L;
        Long customerID = 990605L;
        String office = "Scoped " + System.nanoTime();
        // The office is created under user id 990606, so the remote office counters stay apart
        // from the scope counters saved under 990604.
        new AsynImportFromCSVTask().executeTask(roImport(990606L, customerID, "BRANCH_OFFICE_NAME\n" + office + "\n"));

        // The IP scope import uses operation type 6402 and its own property keys, not those built
        // by roImport.
        Properties props = new Properties();
        props.put("operationType", 6402);
        props.put("ipCSVUserID", userID);
        // Row one is a valid range, row two runs from .9 down to .2, and row three names an office
        // the customer lacks; so success 1 and fail 2.
        props.put("ipCsvReader", new UEMSCSVReader(new StringReader("BRANCH_OFFICE_NAME,START_IP,END_IP\n"
                + office + ",10.0.0.1,10.0.0.50\n" + office + ",10.0.0.9,10.0.0.2\nNo such office,10.0.1.1,10.0.1.2\n")));
        props.put("ipCsvUserName", "admin");
        props.put("customerId", customerID);
        new AsynImportFromCSVTask().executeTask(props);

        assertEquals("1", SyMUtil.getUserParameter(userID, "IPSCOPE_IMPORT_SUCCESS_COUNT"));
        assertEquals("2", SyMUtil.getUserParameter(userID, "IPSCOPE_IMPORT_FAIL_COUNT"));
        // Only the valid range is stored, so exactly one BranchOfficeIPScope row belongs to the
        // new office.
        assertEquals(1, com.adventnet.persistence.DataAccess.get("BranchOfficeIPScope", new com.adventnet.ds.query.Criteria(
                com.adventnet.ds.query.Column.getColumn("BranchOfficeIPScope", "BRANCH_OFFICE_ID"),
                BranchOfficeUtil.getBranchOfficeID(office, customerID), com.adventnet.ds.query.QueryConstants.EQUAL)).size("BranchOfficeIPScope"));
    }
}
