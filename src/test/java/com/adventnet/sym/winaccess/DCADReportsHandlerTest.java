/*
 * Passes a one-entry batch describing a directory domain object to
 * DCADReportsHandler.convertADDataAndAddToQueue, then checks what ends up stored. There must be a
 * Resource row with the domain's name, a ManagedDomain row flagged as an AD domain whose
 * AD_DOMAIN_NAME comes from the distinguished name, and an ADResource row with the object's GUID.
 * The reads follow the call directly, so the rows must already be written when it returns. All
 * three rows are deleted by resource ID afterwards.
 */
package com.adventnet.sym.winaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.server.start.ServerStart;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A batch of a domain's objects read from the directory is stored, the domain marked as an AD domain by its DNS name. */
class DCADReportsHandlerTest {

    @BeforeAll
    static void setUp() throws Exception {
        ServerStart.applySchema(new File("home"));
    }

    @Test
    void aDomainBatchIsStoredAsAManagedADDomain() throws Exception {
        String name = "adrep" + System.nanoTime();
        Properties domain = new Properties();
        domain.put("name", name);
        domain.put("objectGUID", "guid-" + name);
        // The distinguished name DC=<name>,DC=example,DC=test is expected to become
        // <name>.example.test, its DC parts joined with dots.
        domain.put("distinguishedName", "DC=" + name + ",DC=example,DC=test");
        ArrayList batch = new ArrayList();
        batch.add(domain);

        // The domain name is passed upper-cased, while the stored Resource is looked up by the
        // lower-case name from the batch.
        DCADReportsHandler.getInstance(500).convertADDataAndAddToQueue(batch, name.toUpperCase(), 5, 1, 0, 0, true, true);

        DataObject resource = SyMUtil.getPersistence().get("Resource", new Criteria(Column.getColumn("Resource", "NAME"), name, QueryConstants.EQUAL));
        // getFirstValue gives null when no Resource row matched, so the assertion fails before the
        // try block and no cleanup runs.
        Long resourceId = (Long) resource.getFirstValue("Resource", "RESOURCE_ID");
        assertNotNull(resourceId);
        try {
            Row managedDomain = SyMUtil.getPersistence().get("ManagedDomain",
                    new Criteria(Column.getColumn("ManagedDomain", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)).getRow("ManagedDomain");
            assertEquals(name + ".example.test", managedDomain.get("AD_DOMAIN_NAME"));
            assertEquals(Boolean.TRUE, managedDomain.get("IS_AD_DOMAIN"));
            assertEquals("guid-" + name, SyMUtil.getPersistence().get("ADResource",
                    new Criteria(Column.getColumn("ADResource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)).getFirstValue("ADResource", "GUID"));
        } finally {
            // ManagedDomain and ADResource rows are removed before the Resource row they refer to.
            for (String table : new String[]{"ManagedDomain", "ADResource", "Resource"}) {
                SyMUtil.getPersistence().delete(new Criteria(Column.getColumn(table, "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
            }
        }
    }
}
