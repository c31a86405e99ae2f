/*
 * Checks that a crawler parameter can be stored, overwritten, read back and deleted through
 * DBCrawlerSyncUtil. It also checks that a static parameter stays separate from the plain crawler
 * parameter of the same name.
 */
package com.adventnet.sym.server.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.db.api.RelationalAPI;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The crawler sync keeps its state (retry flags, versions) in these parameters between runs. */
class DBCrawlerSyncUtilTest {

    @BeforeAll
    static void applySchema() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            ServerStart.applySchema(new File("home"));
            // Both tables are cleared so the first null check holds even after an earlier run
            // stopped midway.
            st.execute("DELETE FROM StaticCrawlerParams WHERE PARAM_NAME = 'SymTestRetry'");
            st.execute("DELETE FROM CrawlerParams WHERE PARAM_NAME = 'SymTestRetry'");
        }
    }

    @Test
    void staticParamIsStoredOverwrittenAndDeleted() {
        assertNull(DBCrawlerSyncUtil.getStaticCrawlerParam("SymTestRetry"));
        DBCrawlerSyncUtil.updateStaticCrawlerParam("SymTestRetry", "true");
        // The second update replaces the first value instead of adding a second entry.
        DBCrawlerSyncUtil.updateStaticCrawlerParam("SymTestRetry", "false");
        assertEquals("false", DBCrawlerSyncUtil.getStaticCrawlerParam("SymTestRetry"));
        // the two kinds of parameter are kept apart
        assertNull(DBCrawlerSyncUtil.getCrawlerParam("SymTestRetry"));
        // After the delete the static read returns null again, which also leaves the table as it
        // was before the test.
        DBCrawlerSyncUtil.deleteStaticCrawlerParam("SymTestRetry");
        assertNull(DBCrawlerSyncUtil.getStaticCrawlerParam("SymTestRetry"));
    }
}
