/*
 * Checks the data usage profile API for one customer against rows stored under fixed ids. The rows
 * are the customer's profile with its collection and recent collection, and another profile owned
 * by CUSTOMER + 1 with no collection. Requests come from a proxy that answers only the X-Customer
 * property. The test reads the profile through IndividualDataTrackingController and expects
 * COM0008 for the other customer's profile. It then associates the profile to GROUP through
 * DataUsageController and checks the stored association and the group count.
 */
package com.me.mdm.server.profiles.api.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.db.api.RelationalAPI;
import com.me.mdm.api.controller.datatracking.IndividualDataTrackingController;
import com.me.mdm.api.controller.datausage.DataUsageController;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.api.model.ProfileDetailsModel;
import com.me.mdm.server.profiles.api.model.ProfileAssociationToGroupModel;
import com.me.server.start.ServerStart;

import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;

import javax.ws.rs.container.ContainerRequestContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A customer's data usage policy is read through the API and associated to a group, and another
 * customer's policy is not found.
 */
class DataUsageProfileApiTest {

    /**
     * The ids are fixed and do not change between runs, so setUp first deletes any rows they left
     * behind.
     */
    private static final long CUSTOMER = 9730001L;
    private static final long PROFILE = 9730002L;
    private static final long COLLECTION = 9730003L;
    private static final long GROUP = 9730004L;
    /**
     * Linked to CUSTOMER + 1, so it belongs to another customer than the one the request names.
     */
    private static final long OTHER_PROFILE = 9730005L;

    @BeforeAll
    static void setUp() throws Exception {
        ServerStart.applySchema(new File("home"));
        // Running clean first means a run that stopped before @AfterAll does not make the next
        // run's inserts collide on the fixed ids.
        clean();
        sql("INSERT INTO Profile (PROFILE_ID, PROFILE_NAME, PROFILE_TYPE, PLATFORM_TYPE) VALUES (" + PROFILE + ", 'Roaming limit', 8, 2), (" + OTHER_PROFILE + ", 'Other', 8, 2)");
        sql("INSERT INTO ProfileToCustomerRel (PROFILE_ID, CUSTOMER_ID) VALUES (" + PROFILE + ", " + CUSTOMER + "), (" + OTHER_PROFILE + ", " + (CUSTOMER + 1) + ")");
        sql("INSERT INTO ProfileToCollection (COLLECTION_ID, PROFILE_ID) VALUES (" + COLLECTION + ", " + PROFILE + ")");
        sql("INSERT INTO RecentProfileToColln (COLLECTION_ID, PROFILE_ID) VALUES (" + COLLECTION + ", " + PROFILE + ")");
    }

    @AfterAll
    static void clean() throws Exception {
        // The association row the test creates goes first, then the collection and customer links,
        // and Profile last, after every row that names it.
        sql("DELETE FROM RecentProfileForGroup WHERE GROUP_ID = " + GROUP);
        sql("DELETE FROM RecentProfileToColln WHERE PROFILE_ID IN (" + PROFILE + ", " + OTHER_PROFILE + ")");
        sql("DELETE FROM ProfileToCollection WHERE PROFILE_ID IN (" + PROFILE + ", " + OTHER_PROFILE + ")");
        sql("DELETE FROM ProfileToCustomerRel WHERE PROFILE_ID IN (" + PROFILE + ", " + OTHER_PROFILE + ")");
        sql("DELETE FROM Profile WHERE PROFILE_ID IN (" + PROFILE + ", " + OTHER_PROFILE + ")");
    }

    private static void sql(String statement) throws Exception {
        // Executes the statement text as built; every value spliced into these statements is one
        // of the numeric constants above.
        RelationalAPI.getInstance().execute(statement);
    }

    /** The request of a console user of the customer. */
    private static ContainerRequestContext request() {
        // Every call returns null except getProperty("X-Customer"), which returns CUSTOMER as a
        // string. The && checks the method name before reading args[0], so calls without
        // arguments, where args is null, never index it.
        return (ContainerRequestContext) Proxy.newProxyInstance(DataUsageProfileApiTest.class.getClassLoader(), new Class[]{ContainerRequestContext.class},
                (proxy, method, args) -> "getProperty".equals(method.getName()) && "X-Customer".equals(args[0]) ? String.valueOf(CUSTOMER) : null);
    }

    @Test
    void policyIsReadAndAssociatedForItsCustomerOnly() throws Exception {
        ProfileDetailsModel profile = new IndividualDataTrackingController().getDataTracking(request(), PROFILE);
        assertEquals("Roaming limit", profile.getProfileName());
        assertEquals(Integer.valueOf(8), profile.getProfileType());
        assertEquals(Long.valueOf(COLLECTION), profile.getCollectionId());
        // No group association exists yet, so the count starts at 0; after the association below
        // it must be 1.
        assertEquals(Integer.valueOf(0), profile.getProfileAssociatedGroupCount());

        APIHTTPException notFound = assertThrows(APIHTTPException.class, () -> new IndividualDataTrackingController().getDataTracking(request(), OTHER_PROFILE));
        assertEquals("COM0008", notFound.getErrorCode());

        ProfileAssociationToGroupModel association = new ProfileAssociationToGroupModel();
        association.setProfileIds(Collections.singletonList(PROFILE));
        association.setGroupIds(Collections.singletonList(GROUP));
        // Status 202 is expected, and the stored row is then read directly to show that the
        // association used the profile's recent collection, COLLECTION.
        assertEquals(202, new DataUsageController().associationDataUsageProfileToGroup(request(), association).getStatus());
        try (Statement statement = RelationalAPI.getInstance().getConnection().createStatement();
             ResultSet rows = statement.executeQuery("SELECT COLLECTION_ID FROM RecentProfileForGroup WHERE GROUP_ID = " + GROUP + " AND PROFILE_ID = " + PROFILE)) {
            rows.next();
            assertEquals(COLLECTION, rows.getLong(1));
        }
        assertEquals(Integer.valueOf(1), new IndividualDataTrackingController().getDataTracking(request(), PROFILE).getProfileAssociatedGroupCount());
    }
}
