/*
 * Applies the schema and makes sure a test customer exists. It then adds a remote office without a
 * master agent and runs BranchOfficeMSTCreator for it with a fixed time. It checks the transform
 * file written under the customer's agent directory and the time stored on the office row. The
 * finally block deletes the office row and its directory, then tries to remove the two parent
 * directories.
 */
package com.me.galderel.server.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.DCServerSpec;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.server.start.ServerStart;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A remote office's agent installer settings are made for the office and the office records the regeneration time. */
class BranchOfficeMSTCreatorTest {

    /**
     * Fixed customer ID; the insert uses ON CONFLICT DO NOTHING so that repeated runs reuse the
     * existing row.
     */
    private static final Long CUSTOMER = 990471L;

    @BeforeAll
    static void setUp() throws Exception {
        ServerStart.applySchema(new File("home"));
        try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection(); java.sql.Statement st = c.createStatement()) {
            st.execute("INSERT INTO CustomerInfo (CUSTOMER_ID, CUSTOMER_NAME) VALUES (" + CUSTOMER + ", 'BranchOfficeMSTCreatorTest') ON CONFLICT DO NOTHING");
        }
    }

    @Test
    void anOfficeWithoutDistributionServerGetsItsAgentTransform() throws Exception {
        // BRANCH_OFFICE_ID is left unset, and the ID generated on add is read back from the
        // returned data object.
        Row office = new Row("BranchOfficeDetails");
        // A nanoTime suffix keeps the office name distinct between runs.
        office.set("BRANCH_OFFICE_NAME", "mst-office-" + System.nanoTime());
        office.set("CUSTOMER_ID", CUSTOMER);
        // false gives an office without a distribution server, the case under test, for which the
        // transform is expected to carry the WAN install type.
        office.set("HAS_MASTERAGENT", false);
        DataObject added = SyMUtil.getPersistence().constructDataObject();
        added.addRow(office);
        Long officeId = (Long) SyMUtil.getPersistence().add(added).getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_ID");
        Criteria officeCriteria = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), officeId, QueryConstants.EQUAL);
        // The creator writes into a folder named by the office ID inside the customer's agent
        // directory.
        File officeDir = new File(BranchOfficeUtil.getAgentDir(CUSTOMER), String.valueOf(officeId));
        try {
            // 4242 is passed as the regeneration time and later read back from DB_UPDATED_TIME.
            new BranchOfficeMSTCreator(String.valueOf(officeId), new DCServerSpec(Logger.getLogger("MSTCreationLogger")), 4242L, false).run();

            File transform = new File(officeDir, officeId + "_Agent.mst");
            assertTrue(transform.isFile());
            String content = new String(Files.readAllBytes(transform.toPath()), StandardCharsets.UTF_8);
            assertTrue(content.contains("BRANCH_OFFICE_ID=" + officeId), content);
            assertTrue(content.contains("INSTALL_TYPE=WAN"), content);
            // The stored value equals 4242L only if the creator saved exactly the time it was
            // given.
            assertEquals(4242L, SyMUtil.getPersistence().get("BranchOfficeDetails", officeCriteria).getFirstValue("BranchOfficeDetails", "DB_UPDATED_TIME"));
        } finally {
            SyMUtil.getPersistence().delete(officeCriteria);
            FileUtils.deleteDirectory(officeDir);
            // File.delete removes only empty directories, so each parent goes only when nothing
            // else is left in it.
            officeDir.getParentFile().delete();
            officeDir.getParentFile().getParentFile().delete();
        }
    }
}
