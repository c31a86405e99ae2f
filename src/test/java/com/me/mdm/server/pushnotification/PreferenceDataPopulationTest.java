/*
 * Tests preference population for one customer. Rows are inserted for a new event, a template, a
 * customer and a relation of the event to the email medium that is already linked to the customer.
 * A notification list naming the event is written to a temporary home, and a new user is linked to
 * that relation. The test then checks that the user got a link to the existing relation and that
 * no second relation was made for the event.
 */
package com.me.mdm.server.pushnotification;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.server.start.ServerStart;
import com.me.server.start.TestUsers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The alert preferences of the EMS alerts notification list are buffered for a customer and written at the end:
 * the event-template relations of the notify-all mediums and the users they are sent to.
 */
class PreferenceDataPopulationTest {

    @Test
    void aUserIsLinkedToTheCustomersExistingRelationOfTheEvent(@TempDir Path home) throws Exception {
        ServerStart.applySchema(new File("home"));
        // A per-run event code below 1,000,000,000: a nanoTime of 5,123,456,789,012 gives
        // 456,789,012. The same value also goes into the names inserted below.
        long code = System.nanoTime() % 1_000_000_000L;
        long customer, relation, user, medium;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            long systemUser = DMUserHandler.getDCSystemUserId();
            long subCategory = TestUsers.id(c, "INSERT INTO EMSEventSubCategory (SUB_CATEGORY_NAME) VALUES (?) RETURNING SUB_CATEGORY_ID", "pref-" + code);
            long event = TestUsers.id(c, "INSERT INTO EMSEvents (EVENT_CODE, EVENT_NAME, SUB_CATEGORY_ID) VALUES (?, ?, ?) RETURNING EVENT_ID", code, "pref-" + code, subCategory);
            long template = TestUsers.id(c, "INSERT INTO NotificationTemplate (TEMPLATE_NAME, SUB_CATEGORY_ID, CREATED_BY) VALUES (?, ?, ?) RETURNING TEMPLATE_ID", "pref-" + code, subCategory, systemUser);
            medium = TestUsers.id(c, "SELECT MEDIUM_ID FROM EventMediums WHERE MEDIUM_NAME = 'EMAIL'");
            customer = TestUsers.id(c, "INSERT INTO CustomerInfo (CUSTOMER_NAME) VALUES (?) RETURNING CUSTOMER_ID", "pref-" + code);
            // the relation of the event's email alerts, already linked to the customer and sent to one user
            relation = TestUsers.id(c, "INSERT INTO EventToTemplateRel (EVENT_ID, TEMPLATE_ID, MEDIUM_ID, CREATED_BY) VALUES (?, ?, ?, ?) RETURNING EVENT_TEMPLATE_REL_ID", event, template, medium, systemUser);
            TestUsers.update(c, "INSERT INTO EventTemplateCustomerRel (EVENT_TEMPLATE_REL_ID, CUSTOMER_ID) VALUES (?, ?)", relation, customer);
            TestUsers.update(c, "INSERT INTO EventUserDetails (EVENT_TEMPLATE_REL_ID, USER_ID) VALUES (?, ?)", relation, systemUser);
            // A new user, not yet linked to the relation.
            user = TestUsers.add(c, "pref-" + code, "s3cret", null).userId();
        }
        Files.createDirectories(home.resolve("conf/MDM"));
        // Notify-all on the email medium for this event code only, written under conf/MDM of the
        // temporary home.
        Files.writeString(home.resolve("conf/MDM/emsAlertsNotification.json"), "[{\"eventCode\":" + code + ",\"isNotifyAll\":true,\"notifyAllMedium\":[\"EMAIL\"]}]");
        String serverHome = System.getProperty("server.home");
        PreferenceDataPopulation population;
        // server.home points at the temporary home only while the constructor runs, so the test
        // relies on the list being read there and not in the later calls.
        System.setProperty("server.home", home.toString());
        try {
            population = new PreferenceDataPopulation(customer);
        } finally {
            System.setProperty("server.home", serverHome);
        }

        // The relation found for the event code is passed on to the user link; updatePreferenceDB
        // then writes what the two calls collected.
        population.populateEventUserDetailsData(population.populateEventToTempRelData(new JSONObject().put("eventCode", code), medium), user);
        population.updatePreferenceDB();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            assertEquals(1, TestUsers.id(c, "SELECT COUNT(*) FROM EventUserDetails WHERE EVENT_TEMPLATE_REL_ID = ? AND USER_ID = ?", relation, user));
            // Still one relation for the event code: the user was linked to the existing relation,
            // not to a new one.
            assertEquals(1, TestUsers.id(c, "SELECT COUNT(*) FROM EventToTemplateRel r JOIN EMSEvents e ON e.EVENT_ID = r.EVENT_ID WHERE e.EVENT_CODE = ?", code));
        }
    }
}
