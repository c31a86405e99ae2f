/*
 * Tests run CustomReportModificationOneTimeTask on a custom report built only of a column shown as
 * xml.report.OU_Name, with product.conf switched to msp=true and the task's done flag removed from
 * SoMParams. Each setUp reads the shipped product.conf and the current flag, and creates a module,
 * a sub module and that column, and each test saves a view of it for a chosen user. tearDown
 * writes the shipped file and the old flag back and deletes the created rows, relation and view
 * before column, sub module and module.
 */
package com.adventnet.sym.server.admin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.server.start.ServerStart;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The one-time task rebuilds the MSP custom reports that use the removed OU columns, and then marks itself done. */
class CustomReportModificationOneTimeTaskTest {

    /**
     * Binds the values as parameters 1, 2 and so on and returns the first column of the first row,
     * or null when there is none; INSERT ... RETURNING also goes through it to get a generated id.
     */
    static Object one(String query, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(query)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    /**
     * Binds the values the same way and runs the statement without reading any result.
     */
    static void sql(String statement, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.execute();
        }
    }

    /**
     * Set in setUp or saveView and read again in tearDown to put the file and the database back as
     * they were.
     */
    private Path product;
    private String shipped;
    private Object status;
    private long column;
    private Object module;
    private Object subModule;
    private Object view;

    @BeforeEach
    void setUp() throws Exception {
        ServerStart.applySchema(new File("home"));
        product = Path.of(System.getProperty("server.home"), "conf", "product.conf");
        shipped = Files.readString(product);
        status = one("SELECT PARAM_VALUE FROM SoMParams WHERE PARAM_NAME = 'CR_SYNC_TASK_STATUS'");
        // Always between 9,900,000,000 and 9,999,999,999 for a positive nanoTime: a nanoTime of
        // 123,456,789,012 gives 9,900,000,000 + 56,789,012 = 9,956,789,012.
        column = 9_900_000_000L + System.nanoTime() % 100_000_000L;
        module = one("INSERT INTO CRModule (MODULE_NAME) VALUES ('Inventory') RETURNING MODULE_ID");
        subModule = one("INSERT INTO CRSubModule (MODULE_ID, SUB_MODULE_NAME) VALUES (?, 'Computers') RETURNING SUB_MODULE_ID", module);
        sql("INSERT INTO CRColumns (COLUMN_ID, SUB_MODULE_ID, DISPLAY_NAME) VALUES (?, ?, 'xml.report.OU_Name')", column, subModule);
        // The flag is removed so the run starts with no recorded status; the second test expects
        // the run to set it to "true".
        sql("DELETE FROM SoMParams WHERE PARAM_NAME = 'CR_SYNC_TASK_STATUS'");
        // If the shipped text has no "msp=false", replace leaves it unchanged and MSP mode is not
        // turned on.
        Files.writeString(product, shipped.replace("msp=false", "msp=true"));
    }

    /** A report of the user, of the OU column alone. */
    private void saveView(Object user) throws Exception {
        // The view name carries the column id so each setup gets a new name; the view id is kept
        // in the field for tearDown, and the view is linked to the default customer.
        view = one("INSERT INTO CRSaveViewDetails (CRVIEWNAME, DISPLAY_CRVIEWNAME, USER_ID, SUB_MODULE_ID) VALUES (?, 'OU report', ?, ?) RETURNING CRSAVEVIEW_ID",
                "oureport" + column, user, subModule);
        sql("INSERT INTO CRSaveColumnDetails (CRSAVEVIEW_ID, COLUMN_ID, DISPLAY_ORDER) VALUES (?, ?, 1)", view, column);
        sql("INSERT INTO CRToCustomerRel (CR_VIEW_ID, CUSTOMER_ID) VALUES (?, ?)", view, CustomerInfoUtil.getInstance().getDefaultCustomer());
    }

    @AfterEach
    void tearDown() throws Exception {
        // The shipped text goes back first, so product.conf is restored even if a later delete
        // fails.
        Files.writeString(product, shipped);
        sql("DELETE FROM SoMParams WHERE PARAM_NAME = 'CR_SYNC_TASK_STATUS'");
        // The flag is put back only if it existed before the test.
        if (status != null) {
            sql("INSERT INTO SoMParams (PARAM_NAME, PARAM_VALUE) VALUES ('CR_SYNC_TASK_STATUS', ?)", status);
        }
        sql("DELETE FROM CRToCustomerRel WHERE CR_VIEW_ID = ?", view);
        sql("DELETE FROM CRSaveViewDetails WHERE CRSAVEVIEW_ID = ?", view);
        sql("DELETE FROM CRColumns WHERE COLUMN_ID = ?", column);
        sql("DELETE FROM CRSubModule WHERE SUB_MODULE_ID = ?", subModule);
        sql("DELETE FROM CRModule WHERE MODULE_ID = ?", module);
    }

    @Test
    void aReportOfOnlyRemovedColumnsIsDeleted() throws Exception {
        saveView(one("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = 'admin'"));

        new CustomReportModificationOneTimeTask().executeTask(new Properties());

        // The view row must be gone; COUNT(*) comes back as a Number, so it is compared as a long.
        assertEquals(0L, ((Number) one("SELECT COUNT(*) FROM CRSaveViewDetails WHERE CRSAVEVIEW_ID = ?", view)).longValue());
    }

    @Test
    void aReportOfADeletedUserDoesNotStopTheTaskFromBeingMarkedDone() throws Exception {
        // A user id 1000 above the largest in AaaUser, so no user has it.
        saveView(one("SELECT COALESCE(MAX(USER_ID), 0) + 1000 FROM AaaUser"));

        new CustomReportModificationOneTimeTask().executeTask(new Properties());

        assertEquals("true", one("SELECT PARAM_VALUE FROM SoMParams WHERE PARAM_NAME = 'CR_SYNC_TASK_STATUS'"));
    }
}
