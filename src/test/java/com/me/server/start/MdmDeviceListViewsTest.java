/*
 * Starts the server once on a free port, adds a user with administrator and inventory roles, and
 * reads the JSON rows of the /view/ servlet as that user to check what each device list shows.
 * Every test builds its own static group and devices straight in the database, with names carrying
 * System.nanoTime, and filters the views by that group, user, device or name so rows of other
 * tests stay out. Some tests also change state the way admins and devices do: they call the
 * lost-mode API and PUT Apple plist answers and check-in messages to the device endpoints, then
 * check that the views follow. rows asserts a 200 before parsing, and names projects the rows to
 * Resource.NAME in the order the view returns them, which the list asserts depend on.
 */
package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

/** The MDM device list views (DeviceList and the views on it, DeviceAlerts, the SIM report) served by the view servlet of the started server. */
class MdmDeviceListViewsTest {

    private static ServerStart server;
    private static TestUsers.User user;
    private static long customer;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server take any free port; every URL reads the chosen one back through
        // getPort.
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The inventory role is added on top of the device role; the login is unique per run
            // and every request uses the password given here.
            user = TestUsers.add(c, "mdmlist-" + System.nanoTime(), "s3cret", "Administrator", "All_Managed_Mobile_Devices", "MDM_Inventory_Admin");
        }
        // Every Resource row the tests insert uses this customer id.
        customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Runs one statement on a fresh connection and returns the single long TestUsers.id reads from
     * it, be it a RETURNING id or a COUNT(*).
     */
    private static long id(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            return TestUsers.id(c, sql, values);
        }
    }

    /** A static device group of the default customer, of which the devices made with it are members. */
    private static long group() throws Exception {
        // A Resource of type 101 with a CustomGroup of GROUP_TYPE 6; its id is what the views are
        // narrowed by through mdmGroupId.
        long groupId = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 101, ?) RETURNING RESOURCE_ID", "list-" + System.nanoTime(), customer);
        id("INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE) VALUES (?, 6) RETURNING RESOURCE_ID", groupId);
        return groupId;
    }

    /** A managed device of the platform with its user, in the group; its resource id. */
    private static long device(long group, String name, int platform) throws Exception {
        // Each device gets its own owner, a Resource of type 2 with a ManagedUser row, so views
        // that join the user have one to show.
        long userId = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 2, ?) RETURNING RESOURCE_ID", "owner-" + System.nanoTime(), customer);
        id("INSERT INTO ManagedUser (MANAGED_USER_ID, EMAIL_ADDRESS) VALUES (?, ?) RETURNING MANAGED_USER_ID", userId, "owner" + userId + "@example.com");
        long deviceId = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 120, ?) RETURNING RESOURCE_ID", name, customer);
        // The platform number is written to both PLATFORM_TYPE and AGENT_TYPE, and the UDID is
        // built from the resource id so it is unique.
        id("INSERT INTO ManagedDevice (RESOURCE_ID, UDID, PLATFORM_TYPE, MANAGED_STATUS, AGENT_TYPE) VALUES (?, ?, ?, 2, ?) RETURNING RESOURCE_ID", deviceId, "udid-" + deviceId, platform, platform);
        // Links the owner to the device; both rows must exist first, so this comes after the two
        // inserts above.
        id("INSERT INTO ManagedUserToDevice (MANAGED_USER_ID, MANAGED_DEVICE_ID) VALUES (?, ?) RETURNING MANAGED_DEVICE_ID", userId, deviceId);
        // Membership is what puts the device into views filtered by this group.
        id("INSERT INTO CustomGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) VALUES (?, ?) RETURNING MEMBER_RESOURCE_ID", group, deviceId);
        return deviceId;
    }

    private static JSONArray rows(String view) throws Exception {
        // Views are read with the basic credentials only, with no customer header.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/view/" + view))
                .header("Authorization", user.basic("s3cret")).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        // A non-200 fails with the body as message, so callers can parse the rows without
        // checking.
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body()).getJSONArray("rows");
    }

    /** The device names the view lists. */
    private static List<String> names(String view) throws Exception {
        JSONArray rows = rows(view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            // Row keys are table.column names; a row without Resource.NAME makes getString throw,
            // failing the test.
            names.add(rows.getJSONObject(i).getString("Resource.NAME"));
        }
        return names;
    }

    @Test
    void deviceListNarrowsTheGroupsDevicesByGeoStatusPlatformAndSearch() throws Exception {
        long group = group();
        String tag = "-" + System.nanoTime();
        // Three devices cover the three geoStatus values: one with a recent location, one with
        // location tracking turned off, one with neither.
        long located = device(group, "located" + tag, 1);
        long locationId = id("INSERT INTO MdDeviceLocationDetails (RESOURCE_ID, LATITUDE, LONGITUDE, LOCATED_TIME) VALUES (?, '1', '2', 1000) RETURNING LOCATION_DETAIL_ID", located);
        // The location detail row is tied to the device as its recent location through
        // DeviceRecentLocation.
        id("INSERT INTO DeviceRecentLocation (RESOURCE_ID, LOCATION_DETAIL_ID) VALUES (?, ?) RETURNING RESOURCE_ID", located, locationId);
        long untracked = device(group, "untracked" + tag, 2);
        id("INSERT INTO LocationDeviceStatus (MANAGED_DEVICE_ID, IS_ENABLED) VALUES (?, false) RETURNING MANAGED_DEVICE_ID", untracked);
        device(group, "waiting" + tag, 2);

        String list = "DeviceList?mdmGroupId=" + group;
        // The lists are compared in order, so the view must return the three names in this order.
        assertEquals(List.of("located" + tag, "untracked" + tag, "waiting" + tag), names(list));
        assertEquals(List.of("located" + tag), names(list + "&geoStatus=1"));
        assertEquals(List.of("untracked" + tag), names(list + "&geoStatus=2"));
        assertEquals(List.of("waiting" + tag), names(list + "&geoStatus=3"));
        // Platform 2 keeps the two devices made with platform 2 and drops the one made with 1.
        assertEquals(List.of("untracked" + tag, "waiting" + tag), names(list + "&platformType=2"));
        // lostModeStatus=all drops no device, though none of them is in lost mode.
        assertEquals(List.of("located" + tag, "untracked" + tag, "waiting" + tag), names(list + "&lostModeStatus=all"));
        // The platform column comes back as a display label, not the number 1 stored for this
        // device.
        assertEquals("iOS", rows(list + "&geoStatus=1").getJSONObject(0).getString("ManagedDevice.PLATFORM_TYPE"));

        // The criteria row names the Resource NAME column, and criteriaId points the search at it.
        long criteria = id("INSERT INTO SearchCriteria (TABLE_NAME, COLUMN_NAME) VALUES ('Resource', 'NAME') RETURNING CRITERIA_ID");
        // The search text is the whole unique name, so only that device can match.
        assertEquals(List.of("untracked" + tag), names("AdvancedDeviceSearch?mdmGroupId=" + group + "&criteriaId=" + criteria + "&searchText=untracked" + tag));
        // a request has its own controller: one without a search field (bad input) does not repeat the search before it
        HttpRequest plain = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/view/AdvancedDeviceSearch?mdmGroupId=" + group))
                .header("Authorization", user.basic("s3cret")).build();
        // The missing searchText makes this request fail rather than return the rows of the search
        // above.
        assertEquals(500, HttpClient.newHttpClient().send(plain, HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    @Test
    void simReportListsADualSimDeviceOnceWithItsSecondSlotBesideTheFirst() throws Exception {
        String name = "dual-" + System.nanoTime();
        long phone = device(group(), name, 2);
        id("INSERT INTO MdDeviceInfo (RESOURCE_ID, IMEI) VALUES (?, '350000000000001') RETURNING RESOURCE_ID", phone);
        // Two SIM rows in slots 1 and 2 for one device; slot 1's IMEI equals the device's IMEI
        // inserted above.
        id("INSERT INTO MdSIMInfo (RESOURCE_ID, SLOT, IMEI, PHONE_NUMBER) VALUES (?, 1, '350000000000001', '+100'), (?, 2, '350000000000002', '+200') RETURNING SIM_ID", phone, phone);
        // The search on the unique name keeps devices of other tests out of the report.
        JSONArray rows = rows("SimReportView?SEARCH_COLUMN=Resource.NAME&SEARCH_VALUE=" + name);
        assertEquals(1, rows.length(), rows.toString());
        // The three values are joined into one string so a failure shows all of them at once; slot
        // 2's number is expected in the MdSIM2Info columns of the same row.
        assertEquals("+100 +200 true", rows.getJSONObject(0).getString("MdSIMInfo.PHONE_NUMBER") + " " + rows.getJSONObject(0).getString("MdSIM2Info.PHONE_NUMBER")
                + " " + rows.getJSONObject(0).getBoolean("IS_DUAL_SIM"));
    }

    /** An OS version filter without a platform narrows the group's devices to that version. */
    @Test
    void deviceListNarrowsByOsVersionWithoutAPlatform() throws Exception {
        long group = group();
        String tag = "-" + System.nanoTime();
        // Both devices are platform 1, so only the OS version tells them apart; the 14* pattern is
        // expected to match 14.2 and not 13.1.
        id("INSERT INTO MdDeviceInfo (RESOURCE_ID, OS_VERSION) VALUES (?, '14.2') RETURNING RESOURCE_ID", device(group, "new" + tag, 1));
        id("INSERT INTO MdDeviceInfo (RESOURCE_ID, OS_VERSION) VALUES (?, '13.1') RETURNING RESOURCE_ID", device(group, "old" + tag, 1));
        assertEquals(List.of("new" + tag), names("DeviceList?mdmGroupId=" + group + "&osCategory=14*"));
    }

    /** One inactive date without the other lists the group's devices. */
    @Test
    void deviceListTakesOneInactiveDateAlone() throws Exception {
        long group = group();
        String name = "idle-" + System.nanoTime();
        device(group, name, 2);
        // Only the start date is given, with no end date, and the group's one device is still
        // listed.
        assertEquals(List.of(name), names("DeviceList?mdmGroupId=" + group + "&inactiveStartDate=1700000000000"));
    }

    /** The dual SIM filter keeps the platform filter: an Android phone with two SIMs is not an iOS one. */
    @Test
    void simReportNarrowsDualSimDevicesByPlatform() throws Exception {
        String name = "dual-" + System.nanoTime();
        long phone = device(group(), name, 2);
        id("INSERT INTO MdDeviceInfo (RESOURCE_ID, IMEI) VALUES (?, '350000000000003') RETURNING RESOURCE_ID", phone);
        // Two slots make the device dual-SIM; the phone numbers are left out here.
        id("INSERT INTO MdSIMInfo (RESOURCE_ID, SLOT, IMEI) VALUES (?, 1, '350000000000003'), (?, 2, '350000000000004') RETURNING SIM_ID", phone, phone);
        String search = "&SEARCH_COLUMN=Resource.NAME&SEARCH_VALUE=" + name;
        // The device was made with platform 2, so the same dual-SIM search finds it under platform
        // 2 and nothing under platform 1.
        assertEquals(List.of(name), names("SimReportView?platform=2&isDualSim=true" + search));
        assertEquals(List.of(), names("SimReportView?platform=1&isDualSim=true" + search));
    }

    @Test
    void lostModeListHoldsTheDevicesSentIntoLostModeByTheirTrackingStatusUntilTheyRefuseIt() throws Exception {
        long group = group();
        String tag = "-" + System.nanoTime();
        long lost = device(group, "lost" + tag, 1);
        device(group, "kept" + tag, 1);
        // The lost-mode API is called directly, with no X-Customer header, to put the first device
        // into lost mode.
        HttpRequest send = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/api/v1/mdm/actions/enable_lost_mode"))
                .header("Authorization", user.basic("s3cret")).header("Accept", "application/mdm.v1+json, application/json").header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"devices\":[" + lost + "]}")).build();
        // 202 means accepted; the checks below see the command before any device answer.
        assertEquals(202, HttpClient.newHttpClient().send(send, HttpResponse.BodyHandlers.ofString()).statusCode());

        // ADDED_BY of the first row is the user who sent the command.
        assertEquals(user.userId(), rows("LostModeDeviceList?mdmGroupId=" + group + "&lostModeStatus=all").getJSONObject(0).getLong("ADDED_BY"));
        assertEquals(List.of("lost" + tag), names("LostModeDeviceList?mdmGroupId=" + group + "&lostModeStatus=all"));
        // Before the device answers, status 1 lists the device and status 0 lists none.
        assertEquals(List.of("lost" + tag), names("LostModeDeviceList?mdmGroupId=" + group + "&lostModeStatus=1"));
        assertEquals(List.of(), names("LostModeDeviceList?mdmGroupId=" + group + "&lostModeStatus=0"));

        // the device answers the command at its server address with an error: the command failed with it, the device is not lost
        String refusal = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>Status</key><string>Error</string><key>CommandUUID</key>"
                + "<string>EnableLostMode</string><key>UDID</key><string>udid-" + lost + "</string><key>ErrorChain</key><array><dict><key>ErrorCode</key>"
                + "<integer>12067</integer><key>LocalizedDescription</key><string>Not supervised</string></dict></array></dict></plist>";
        // The device endpoint is called without credentials; the UDID in the plist names the
        // device, and the remark checked below comes from the LocalizedDescription of the
        // ErrorChain.
        assertEquals(200, HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/mdm/client/v1/ios/server"))
                .PUT(HttpRequest.BodyPublishers.ofString(refusal)).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
        // A COMMAND_STATUS of 0 on the history row with that remark marks the command as failed.
        assertEquals(0, id("SELECT COMMAND_STATUS FROM CommandHistory WHERE RESOURCE_ID = ? AND REMARKS = 'Not supervised'", lost));
        // After the refusal the device is in neither lost list, and status 0 lists it.
        assertEquals(List.of(), names("LostModeDeviceList?mdmGroupId=" + group + "&lostModeStatus=true"));
        assertEquals(List.of(), names("DeviceList?mdmGroupId=" + group + "&lostModeStatus=true"));
        assertEquals(List.of("lost" + tag), names("LostModeDeviceList?mdmGroupId=" + group + "&lostModeStatus=0"));
    }

    @Test
    void aDeviceInLostModeThatRefusesAnotherLostModeCommandKeepsTheLostModeItAcknowledged() throws Exception {
        long group = group();
        String tag = "-" + System.nanoTime();
        long lost = device(group, "locked" + tag, 1);
        // The steps run in order on one device: an acknowledged enable, then a refused enable,
        // then a refused disable; after each step the device must still be listed as lost.
        for (String[] step : new String[][] {{"enable", "Acknowledged"}, {"enable", "Error"}, {"disable", "Error"}}) {
            HttpRequest send = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/api/v1/mdm/actions/" + step[0] + "_lost_mode"))
                    .header("Authorization", user.basic("s3cret")).header("Accept", "application/mdm.v1+json, application/json").header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString("{\"devices\":[" + lost + "]}")).build();
            assertEquals(202, HttpClient.newHttpClient().send(send, HttpResponse.BodyHandlers.ofString()).statusCode());
            // The CommandUUID is EnableLostMode or DisableLostMode by step; this answer has no
            // ErrorChain.
            String answer = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>Status</key><string>" + step[1] + "</string><key>CommandUUID</key><string>"
                    + (step[0].equals("enable") ? "Enable" : "Disable") + "LostMode</string><key>UDID</key><string>udid-" + lost + "</string></dict></plist>";
            assertEquals(200, HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/mdm/client/v1/ios/server"))
                    .PUT(HttpRequest.BodyPublishers.ofString(answer)).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
            // the device stays in the lock it acknowledged first, whichever command it refuses afterwards
            assertEquals(List.of("locked" + tag), names("DeviceList?mdmGroupId=" + group + "&lostModeStatus=true"), step[0] + " " + step[1]);
            // The step's action and status go into the failure message to show which step broke.
            assertEquals(List.of("locked" + tag), names("LostModeDeviceList?mdmGroupId=" + group + "&lostModeStatus=1"), step[0] + " " + step[1]);
        }
    }

    /** Status of an Apple check-in message of the type and device, PUT to the check-in address of the platform (ios, mac) for the enrollment request. */
    private static int checkIn(String platform, long erid, String messageType, String udid) throws Exception {
        // The plist carries MessageType, Topic, UDID and Token; the test later expects the listed
        // device names to equal the UDIDs sent here.
        String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>MessageType</key><string>" + messageType
                + "</string><key>Topic</key><string>com.example.mgmt</string><key>UDID</key><string>" + udid + "</string><key>Token</key><data>q83vEjRWeJA=</data></dict></plist>";
        // The erid in the query string ties the check-in to the enrollment request.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/mdm/client/v1/" + platform + "/checkin?erid=" + erid))
                .header("Content-Type", "application/x-apple-aspen-mdm-checkin").PUT(HttpRequest.BodyPublishers.ofString(plist)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    @Test
    void devicesCheckedInForAnEnrollmentRequestAreListedWithTheirUserAndPlatformsAgentType() throws Exception {
        String tag = "-" + System.nanoTime();
        // The owner is made with DOMAIN_NETBIOS_NAME 'MDM', and its id is the userId the list is
        // filtered by.
        long userId = id("INSERT INTO Resource (NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 'MDM', 2, ?) RETURNING RESOURCE_ID", "owner" + tag, customer);
        id("INSERT INTO ManagedUser (MANAGED_USER_ID, EMAIL_ADDRESS) VALUES (?, ?) RETURNING MANAGED_USER_ID", userId, "owner" + tag + "@example.com");
        // The enrollment request is for the owner with PLATFORM_TYPE 1, and both the ios and the
        // mac check-ins use it.
        long erid = id("INSERT INTO DeviceEnrollmentRequest (MANAGED_USER_ID, PLATFORM_TYPE, OWNED_BY, REQUEST_STATUS) VALUES (?, 1, 1, 1) RETURNING ENROLLMENT_REQUEST_ID", userId);
        for (String[] device : new String[][] {{"ios", "iphone" + tag}, {"mac", "mac" + tag}}) {
            // Each device sends Authenticate and then TokenUpdate to its platform's endpoint, in
            // that order.
            assertEquals(200, checkIn(device[0], erid, "Authenticate", device[1]));
            assertEquals(200, checkIn(device[0], erid, "TokenUpdate", device[1]));
        }
        // the licence stand-in refuses every licence, so the devices wait for one; a licence makes them managed
        id("UPDATE ManagedDevice SET MANAGED_STATUS = 2 WHERE UDID IN (?, ?) RETURNING RESOURCE_ID", "iphone" + tag, "mac" + tag);

        // The rows come with iphone first and mac second, so row 0 is the device checked in at
        // ios, expected with AGENT_TYPE 1, and row 1 the one checked in at mac, expected with 8.
        JSONArray rows = rows("DeviceList?userId=" + userId);
        assertEquals(List.of("iphone" + tag, "mac" + tag), names("DeviceList?userId=" + userId));
        assertEquals(1, rows.getJSONObject(0).getInt("ManagedDevice.AGENT_TYPE"));
        assertEquals(8, rows.getJSONObject(1).getInt("ManagedDevice.AGENT_TYPE"));
        // UserResource holds the owner's Resource row, named from the enrollment request's user.
        assertEquals("owner" + tag, rows.getJSONObject(0).getString("UserResource.NAME"));
    }

    @Test
    void deviceAlertsListTheDevicesAlertsByTypeAndDay() throws Exception {
        long device = device(group(), "alerting-" + System.nanoTime(), 1);
        // An alert is built as a chain: a rule of the customer, a criteria of type 3 linked to it
        // with alert type 5, the device's compliance row for the rule, a history entry of status
        // 802, and the link from that entry to the compliance row.
        long rule = id("INSERT INTO RuleEngine (CUSTOMER_ID) VALUES (?) RETURNING RULE_ID", customer);
        long criteria = id("INSERT INTO RuleCriteria (RULE_CRITERIA_TYPE) VALUES (3) RETURNING RULE_CRITERIA_ID");
        id("INSERT INTO RulesToRuleCriteria (RULE_ID, RULE_CRITERIA_ID) VALUES (?, ?) RETURNING RULE_ID", rule, criteria);
        id("INSERT INTO DeviceAlertRuleCriteria (RULE_CRITERIA_ID, ALERT_TYPE) VALUES (?, 5) RETURNING RULE_CRITERIA_ID", criteria);
        // COMPLIANCE_STATUS_ID is given a nanoTime value so it is unique per run.
        long status = id("INSERT INTO ComplianceToResource (COMPLIANCE_ID, RESOURCE_ID, COMPLIANCE_STATUS_ID) VALUES (?, ?, ?) RETURNING COMPLIANCE_STATUS_ID", rule, device, System.nanoTime());
        long history = id("INSERT INTO RuleStatusHistory (RULE_ID, RULE_STATUS, RULE_EVALUATED_TIME) VALUES (?, 802, '2026-03-04T10:00:00Z') RETURNING RULE_STATUS_HISTORY_ID", rule);
        id("INSERT INTO RuleToDeviceStatus (RULE_STATUS_HISTORY_ID, COMPLIANCE_STATUS_ID) VALUES (?, ?) RETURNING RULE_STATUS_HISTORY_ID", history, status);

        // Start and end are the same day as the history entry, so the one-day range holds it.
        JSONArray alerts = rows("DeviceAlerts?deviceId=" + device + "&alertType=5&alertStartTime=2026-03-04&alertEndTime=2026-03-04");
        assertEquals(1, alerts.length(), alerts.toString());
        // The alert type is shown as a label, not the stored 5.
        assertEquals("Device restarted", alerts.getJSONObject(0).getString("DeviceAlertRuleCriteria.ALERT_TYPE"));
        // A different alert type lists none of this device's alerts.
        assertEquals(0, rows("DeviceAlerts?deviceId=" + device + "&alertType=1").length());
        // A start date the day after the entry lists none.
        assertEquals(0, rows("DeviceAlerts?deviceId=" + device + "&alertStartTime=2026-03-05").length());
    }
}
