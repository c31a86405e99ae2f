/*
 * Starts the server once for the class. The test then stores a ReportBIQueryExtn row that marks a
 * new table ID as this product's table with alias "Patches", and checks that
 * ReportBIQueryUtil.getSelectQuery returns a query whose first table is Patch. The table ID is
 * unique per run, and the row is deleted whatever the outcome. The server is stopped after all
 * tests.
 */
package com.adventnet.sym.webclient.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.integration.ReportBIQueryUtil;
import com.me.server.start.ServerStart;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The started server answers the report BI tables of this product (code DC) with their own queries. */
class ReportBIQueryStartTest {

    /**
     * Held so that the stop hook shuts down the same instance the start hook created.
     */
    private static ServerStart server;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void aProductTableIsBuiltByItsQueryMethod() throws Exception {
        // IDs from 8000000000 plus up to 999999 keep this row apart from other runs and from the
        // 7000000000 range used for the BI deletion records.
        long tableID = 8_000_000_000L + System.nanoTime() % 1_000_000L;
        DataObject dataObject = DataAccess.constructDataObject();
        Row extn = new Row("ReportBIQueryExtn");
        extn.set("TABLE_ID", tableID);
        extn.set("PRODUCT", "DC");
        extn.set("TABLE_ALIAS", "Patches");
        dataObject.addRow(extn);
        DataAccess.add(dataObject);
        try {
            SelectQuery query = ReportBIQueryUtil.getSelectQuery(tableID);
            assertEquals("Patch", query.getTableList().get(0).getTableName());
        } finally {
            DataAccess.delete(new Criteria(Column.getColumn("ReportBIQueryExtn", "TABLE_ID"), tableID, QueryConstants.EQUAL));
        }
    }
}
