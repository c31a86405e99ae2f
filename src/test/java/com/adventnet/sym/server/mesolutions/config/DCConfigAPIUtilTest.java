/*
 * Tests of DCConfigAPIUtil against rows inserted with fixed ids in the 9976xx range. The first
 * test seeds one AD domain and one workgroup. It checks that getDomainEnvObject maps each domain
 * name to its IS_AD_DOMAIN flag, and that getGroup offers the workgroup as its own single group
 * but offers nothing for the AD domain. The second test relates one package to two customers and
 * checks that fetchCustomerToPackageDetails, given the customer names, returns both relation rows.
 */
package com.adventnet.sym.server.mesolutions.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/** The configuration API's environments: the managed domains with their kind, and a workgroup as the group target it offers; the packages' customers. */
class DCConfigAPIUtilTest {

    @Test
    void environmentsListTheManagedDomainsAndAWorkgroupIsItsOwnGroup() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            ServerStart.applySchema(new File("home"));
            // The ids are fixed, so rows left by an interrupted earlier run are deleted before the
            // inserts.
            st.execute("DELETE FROM ManagedDomain WHERE RESOURCE_ID IN (997601, 997602)");
            st.execute("DELETE FROM Resource WHERE RESOURCE_ID IN (997601, 997602)");
            st.execute("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE) VALUES (997601, 'ENVTESTAD', 'ENVTESTAD', 5), (997602, 'ENVTESTWG', 'ENVTESTWG', 5)");
            st.execute("INSERT INTO ManagedDomain (RESOURCE_ID, IS_AD_DOMAIN) VALUES (997601, TRUE), (997602, FALSE)");
            try {
                DCConfigAPIUtil util = new DCConfigAPIUtil();
                // The test starts from an empty TreeMap, and the result holds a Boolean per domain
                // name taken from IS_AD_DOMAIN.
                TreeMap environments = util.getDomainEnvObject(new TreeMap());
                assertEquals(Boolean.TRUE, environments.get("ENVTESTAD"));
                assertEquals(Boolean.FALSE, environments.get("ENVTESTWG"));

                // A workgroup yields one group entry whose name property is the workgroup's own
                // name.
                List workgroup = util.getGroup("ENVTESTWG");
                assertEquals(1, workgroup.size());
                assertEquals("ENVTESTWG", ((Properties) workgroup.get(0)).get("name"));
                assertTrue(util.getGroup("ENVTESTAD").isEmpty());
            } finally {
                st.execute("DELETE FROM ManagedDomain WHERE RESOURCE_ID IN (997601, 997602)");
                st.execute("DELETE FROM Resource WHERE RESOURCE_ID IN (997601, 997602)");
            }
        }
    }

    @Test
    void aPackageOfTwoRequestedCustomersIsRelatedToBoth() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            ServerStart.applySchema(new File("home"));
            st.execute("INSERT INTO CustomerInfo (CUSTOMER_ID, CUSTOMER_NAME) VALUES (997611, 'PKGCUSTA'), (997612, 'PKGCUSTB')");
            st.execute("INSERT INTO SWPackage (PACKAGE_ID, PACKAGE_NAME, PACKAGE_TYPE, PACKAGE_STATE, IS_FOR_ALL_CUSTOMERS) VALUES (997613, 'PKGTWO', 1, 0, FALSE)");
            st.execute("INSERT INTO SWPkgToCustomerRel (PACKAGE_ID, CUSTOMER_ID) VALUES (997613, 997611), (997613, 997612)");
            try {
                // The customers are requested by name, not by id.
                DataObject relations = new DCConfigAPIUtil().fetchCustomerToPackageDetails(new String[] {"PKGCUSTA", "PKGCUSTB"});
                // The criteria value is a long (997613L), and only this package's relation rows
                // are counted.
                Iterator rows = relations.getRows("SWPkgToCustomerRel", new Criteria(Column.getColumn("SWPkgToCustomerRel", "PACKAGE_ID"), 997613L, QueryConstants.EQUAL));
                int count = 0;
                // rows.next() sits in the update clause, so the loop body only counts and each row
                // is consumed once.
                for (; rows.hasNext(); rows.next()) {
                    count++;
                }
                assertEquals(2, count);
            } finally {
                // The relation rows are deleted first, then the package, then the customers.
                st.execute("DELETE FROM SWPkgToCustomerRel WHERE PACKAGE_ID = 997613");
                st.execute("DELETE FROM SWPackage WHERE PACKAGE_ID = 997613");
                st.execute("DELETE FROM CustomerInfo WHERE CUSTOMER_ID IN (997611, 997612)");
            }
        }
    }
}
