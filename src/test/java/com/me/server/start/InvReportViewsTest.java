/*
 * Checks the list views of a running server by seeding rows straight into the database and reading
 * the JSON the view servlet returns under /view/<name>. One ServerStart, one administrator and the
 * default customer id are set up once for the class, and the seeding helpers tie resources,
 * software and licences to that customer. Each test takes a base id from unique() and spaces its
 * rows at small offsets from it, so runs do not collide, and nothing is cleaned up afterwards.
 * Requests go through get, rows, column and rowWith, which reduce an answer to its rows array, one
 * column's values or a single matching row. The assertions then check which seeded rows a request
 * parameter lets through and how a cell is rendered.
 */
package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The views of inventory, reports, configurations, USB, compliance, custom columns, privacy and customer summaries,
 * served by the view servlet of the started server: a few rows in, the controller's criteria narrowing them, a
 * transformer's cell.
 */
class InvReportViewsTest {

    /**
     * Started once in start; get reads its port to build each URI.
     */
    private static ServerStart server;
    /**
     * The default requester; tests add other users where they need fewer roles or different ones.
     */
    private static TestUsers.User admin;
    /**
     * The default customer id, written into every Resource row the tests insert and into the
     * software and licence rows.
     */
    private static long customer;

    @BeforeAll
    static void start() throws Exception {
        // Set before the server is built; requests read the actual port back from getPort.
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Roles for the views here, including All_Managed_Computer; get sends the password
            // s3cret for whichever user it is given.
            admin = TestUsers.add(c, "invreport-" + System.nanoTime(), "s3cret", "Administrator", "Common_Write", "Common_Read", "All_Managed_Computer",
                "Inventory_Read", "Report_Read", "CA_Write");
        }
        // Read once, after the server has started, and reused by the seeding helpers.
        customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** A number no other run uses. */
    private static long unique() {
        // Adds nanoTime modulo 100,000,000,000 to 700,000,000,000: with nanoTime 1,234,567,890,123
        // the remainder is 34,567,890,123 and the result is 734,567,890,123. Tests add offsets of
        // up to 12, so two calls stay apart only while their nanoTime values differ by more than
        // that.
        return 700_000_000_000L + System.nanoTime() % 100_000_000_000L;
    }

    /**
     * Opens its own connection per statement and binds the values to the ? markers in order,
     * 1-based as JDBC counts them.
     */
    private static void sql(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.execute();
        }
    }

    /**
     * Sends the given user's Basic credentials with the shared password; no Accept header is set.
     */
    private static HttpResponse<String> get(String path, TestUsers.User user) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
            .header("Authorization", user.basic("s3cret")).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** The rows the view answers for the path, as the server rendered them for the user. */
    private static JSONArray rows(String path, TestUsers.User user) throws Exception {
        HttpResponse<String> response = get(path, user);
        // The status is asserted before parsing, so an error page fails with its body in the
        // message rather than as a JSON parse error.
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body()).getJSONArray("rows");
    }

    /** The values of the column in the rows the view answers for the path. */
    private static List<Object> column(String path, TestUsers.User user, String alias) throws Exception {
        JSONArray rows = rows(path, user);
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            // opt gives null for a row that lacks the alias, so the list keeps one entry per row,
            // in the view's order.
            values.add(rows.getJSONObject(i).opt(alias));
        }
        return values;
    }

    /** The row of the path's answer whose column holds the value; null when none does. */
    private static JSONObject rowWith(String path, TestUsers.User user, String alias, Object value) throws Exception {
        JSONArray rows = rows(path, user);
        for (int i = 0; i < rows.length(); i++) {
            // Both sides are compared as text, so a long id matches whether the JSON holds it as a
            // number or as a string; a null value matches the first row lacking the column, since
            // both read as "null".
            if (String.valueOf(value).equals(String.valueOf(rows.getJSONObject(i).opt(alias)))) {
                return rows.getJSONObject(i);
            }
        }
        // A caller that reads from the result without checking it throws NullPointerException when
        // no row matched.
        return null;
    }

    /** A managed Windows computer of the default customer in the domain. */
    private static void computer(long id, String name, String domain) throws Exception {
        // Resource type 1 with the default customer; the domain goes into DOMAIN_NETBIOS_NAME,
        // which the views' domain filters compare against.
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, ?, 1, ?)", id, name, domain, customer);
        sql("INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM, OS_NAME) VALUES (?, 1, 'Windows 11')", id);
        // Every computer this helper writes starts with MANAGED_STATUS 61; one test changes it to
        // 62 to set a computer apart.
        sql("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) VALUES (?, 61)", id);
    }

    @Test
    void computersByOperatingSystemAreNarrowedByDomainAndLinkToTheComputer() throws Exception {
        long id = unique();
        String domain = "irv" + id;
        computer(id, "irv-a", domain);
        // The second domain is the first plus x, so a prefix or substring match would let it in;
        // getting a single row shows the domain is matched as a whole.
        computer(id + 1, "irv-b", domain + "x");
        JSONArray inDomain = rows("/view/InvComputersByOS?toolID=1110&domain=" + domain, admin);
        assertEquals(1, inDomain.length());
        assertEquals(id, inDomain.getJSONObject(0).getLong("Resource.RESOURCE_ID"));
        // The name cell is rendered as a link whose path holds /computers/<id>/.
        assertTrue(inDomain.getJSONObject(0).getString("Resource.NAME").contains("/computers/" + id + "/"), inDomain.toString());
    }

    /** A days-left that is no number lists none of the computers a user does not manage in the warranty report. */
    @Test
    void soonToExpireWarrantyKeepsToTheUsersComputersWhenDaysLeftIsNoNumber() throws Exception {
        long id = unique();
        computer(id, "irvw-" + id, "irvw" + id);
        sql("INSERT INTO InvComputer (COMPUTER_ID) VALUES (?)", id);
        // Expiry ten days from now, inside the 30 days the admin asks for.
        sql("INSERT INTO InvComputerExtn (COMPUTER_ID, WARRANTY_EXPIRY_DATE) VALUES (?, ?)", id, System.currentTimeMillis() + 10 * 86_400_000L);
        TestUsers.User user;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // No role and no All_Managed_Computer, so this user manages none of the computers.
            user = TestUsers.add(c, "invreport-" + System.nanoTime(), "s3cret", null, "Common_Read", "Inventory_Read", "Report_Read");
        }
        assertTrue(column("/view/SoonToExpireWarranty?daysLeft=30", admin, "Resource.RESOURCE_ID").contains(id));
        // A daysLeft that does not parse as a number must still keep the list to the user's own
        // computers.
        assertFalse(column("/view/SoonToExpireWarranty?daysLeft=soon", user, "Resource.RESOURCE_ID").contains(id));
    }

    @Test
    void groupsOfUsersOnlyAreListedByDomainWithTheirMemberCount() throws Exception {
        long id = unique();
        String domain = "irvad" + id;
        // Two groups, a type-2 member and a type-1 member, at id to id + 3.
        long users = id, mixed = id + 1, alice = id + 2, pc = id + 3;
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 'Users', ?, 7, ?), (?, 'Mixed', ?, 7, ?), (?, 'alice', ?, 2, ?), (?, 'pc', ?, 1, ?)",
            users, domain, customer, mixed, domain, customer, alice, domain, customer, pc, domain, customer);
        sql("INSERT INTO ADGroup (RESOURCE_ID) VALUES (?), (?)", users, mixed);
        sql("INSERT INTO ADUser (RESOURCE_ID) VALUES (?)", alice);
        // Users holds only alice; Mixed holds alice and pc, and pc has type 1 like the computers
        // computer() writes, so Mixed is left out.
        sql("INSERT INTO ADGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) VALUES (?, ?), (?, ?), (?, ?)", users, alice, mixed, alice, mixed, pc);
        JSONArray groups = rows("/view/UsersOnlyGroupReportView?domainName=" + domain, admin);
        assertEquals(1, groups.length(), groups.toString());
        assertEquals("Users", groups.getJSONObject(0).get("Resource.NAME"));
        // Users counts one member, alice.
        assertEquals(1, groups.getJSONObject(0).getInt("MEMBER_COUNT"));
        // The domain plus x names no seeded group, so the list is empty.
        assertEquals(List.of(), column("/view/UsersOnlyGroupReportView?domainName=" + domain + "x", admin, "Resource.NAME"));
    }

    @Test
    void localUserAccountsShowTheirFlagsAsYesOrNo() throws Exception {
        long id = unique();
        computer(id, "irv-accounts", "irvacc" + id);
        // Two components of the same computer, each carrying one account row.
        sql("INSERT INTO InvComponent (COMPONENT_ID, COMPUTER_ID) VALUES (?, ?), (?, ?)", id, id, id + 1, id);
        // Guest is local, disabled and needs no password; the Domain account is not local.
        sql("INSERT INTO InvSystemUsers (COMPONENT_ID, COMPUTER_ID, NAME, IS_LOCAL_ACCOUNT, IS_DISABLED, IS_PASSWORD_REQUIRED) VALUES (?, ?, 'Guest', TRUE, TRUE, FALSE), (?, ?, 'Domain', FALSE, FALSE, TRUE)",
            id, id, id + 1, id);
        JSONObject guest = rowWith("/view/ADLocalUserAccountComputers?_PL=1000000", admin, "Resource.RESOURCE_ID", id);
        assertEquals("Guest", guest.get("InvSystemUsers.NAME"));
        // Boolean flags are rendered as Yes or No.
        assertEquals("Yes", guest.get("InvSystemUsers.IS_DISABLED"));
        assertEquals("No", guest.get("InvSystemUsers.IS_PASSWORD_REQUIRED"));
        // Exactly one row for the computer: the Domain account, which is not local, is left out.
        assertEquals(1, column("/view/ADLocalUserAccountComputers?_PL=1000000", admin, "Resource.RESOURCE_ID").stream().filter(v -> String.valueOf(id).equals(String.valueOf(v))).count());
    }

    @Test
    void configurationStatusOfACollectionIsNarrowedToItAndWordsTheRemarks() throws Exception {
        long id = unique();
        long collection = id, configData = id + 1, pc = id + 2;
        computer(pc, "irv-status", "irvst" + id);
        // A second collection, collection + 10, also holds the same computer but has no
        // configuration data or history.
        sql("INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME, COLLECTION_STATE) VALUES (?, 'irv-collection', 0), (?, 'irv-other', 0)", collection, collection + 10);
        sql("INSERT INTO CollnToCustomerRel (COLLECTION_ID, CUSTOMER_ID) VALUES (?, ?)", collection, customer);
        sql("INSERT INTO ConfigData (CONFIG_DATA_ID, CONFIG_ID) VALUES (?, 0)", configData);
        sql("INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (?, ?)", configData, collection);
        sql("INSERT INTO CollnToResources (COLLECTION_ID, RESOURCE_ID) VALUES (?, ?), (?, ?)", collection, pc, collection + 10, pc);
        // One history row with status 7 and a message key as its remark.
        sql("INSERT INTO AppliedConfigHistory (HISTORY_ID, CONFIG_DATA_ID, RESOURCE_ID, STATUS, REMARKS) VALUES (?, ?, ?, 7, 'dc.common.ERROR')", id + 3, configData, pc);
        JSONArray status = rows("/view/CollectionStatusDetailView?collectionID=" + collection, admin);
        // collectionID narrows the view to the first collection, so the computer appears only
        // once.
        assertEquals(1, status.length(), status.toString());
        assertEquals(pc, status.getJSONObject(0).getLong("Resource.RESOURCE_ID"));
        // The remark key is rendered as the word Error.
        assertEquals("Error", status.getJSONObject(0).get("AppliedConfigHistory.REMARKS"));
    }

    @Test
    void configurationStatusWordsATrimmedRemarkWithItsArguments() throws Exception {
        long id = unique();
        long collection = id, configData = id + 1, pc = id + 2;
        computer(pc, "irv-args", "irvar" + id);
        sql("INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME, COLLECTION_STATE) VALUES (?, 'irv-args', 0)", collection);
        sql("INSERT INTO CollnToCustomerRel (COLLECTION_ID, CUSTOMER_ID) VALUES (?, ?)", collection, customer);
        sql("INSERT INTO ConfigData (CONFIG_DATA_ID, CONFIG_ID) VALUES (?, 0)", configData);
        sql("INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (?, ?)", configData, collection);
        sql("INSERT INTO CollnToResources (COLLECTION_ID, RESOURCE_ID) VALUES (?, ?)", collection, pc);
        // The remark key together with its argument, 'name', in REMARKS_ARGS.
        sql("INSERT INTO AppliedConfigHistory (HISTORY_ID, CONFIG_DATA_ID, RESOURCE_ID, STATUS, REMARKS, REMARKS_ARGS) VALUES (?, ?, ?, 7, 'dc.rest.api_param_missing', 'name')", id + 3, configData, pc);
        JSONArray status = rows("/view/CollectionStatusDetailView?isExport=true&collectionID=" + collection, admin);
        assertEquals(1, status.length(), status.toString());
        // The argument is filled into the worded message.
        assertEquals("The parameter name is missing", status.getJSONObject(0).get("AppliedConfigHistory.REMARKS"));
    }

    /** Needs the USB reports allowed outside the Professional edition (ConfigurationFeatureFlags.isUSBAllowed). */
    @Test
    void usbUseAndUsbPoliciesAreNarrowedByDomainDeviceTypeAndComputer() throws Exception {
        long id = unique();
        String domain = "irvusb" + id;
        // Two computers, a user, a device, configuration data and a collection at id to id + 5;
        // history ids start at id + 6.
        long pc = id, other = id + 1, user = id + 2, device = id + 3, configData = id + 4, collection = id + 5;
        computer(pc, "irv-usb", domain);
        computer(other, "irv-usb-other", domain + "x");
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 'irv-usb-user', ?, 2, ?)", user, domain, customer);
        sql("INSERT INTO InvUSBDeviceDetails (USB_DEVICE_ID, USB_DEVICE_TYPE_ID, DEVICE_NAME) VALUES (?, 2, 'stick')", device);
        // pc has two events, at times 10 and 20 with statuses 1 and 0; the computer in the x
        // domain has one event at 30.
        sql("INSERT INTO InvUSBDeviceEvents (RESOURCE_ID, USB_DEVICE_ID, DEVICE_INSERTED_TIME, DEVICE_EVENT_DBUPDATED_TIME, STATUS) VALUES (?, ?, 10, 10, 1), (?, ?, 20, 20, 0), (?, ?, 30, 30, 1)",
            pc, device, pc, device, other, device);
        JSONArray use = rows("/view/USBReportSummaryView?domain=" + domain, admin);
        assertEquals(1, use.length(), use.toString());
        // For the domain: two events, one of them counted as blocked, and one distinct device.
        assertEquals(List.of(2, 1, 1), List.of(use.getJSONObject(0).getInt("EVENT_COUNT"), use.getJSONObject(0).getInt("BLOCKED_COUNT"), use.getJSONObject(0).getInt("DEVICE_COUNT")));
        // fromDate 15 and toDate 25 leave only the event at 20, so the count drops to 1.
        assertEquals(List.of(1), column("/view/USBReportSummaryView?domain=" + domain + "&fromDate=15&toDate=25", admin, "EVENT_COUNT"));

        // pc lists DiskDrive as blocked and Mouse as unblocked, the other computer the reverse;
        // the user row has Printer and --.
        sql("INSERT INTO ResourceUSBDeviceDetails (RESOURCE_ID, BLOCKED_LIST, UNBLOCKED_LIST) VALUES (?, 'DiskDrive', 'Mouse'), (?, 'Mouse', 'DiskDrive'), (?, 'Printer', '--')", pc, other, user);
        sql("INSERT INTO ConfigData (CONFIG_DATA_ID, CONFIG_ID) VALUES (?, 171)", configData);
        // The USB configuration data, marked IS_FOR_USB_REPORT and applied through the collection
        // below.
        sql("INSERT INTO SecureUSBConfig (CONFIG_DATA_ID, DISABLE_LIST, IS_FOR_USB_REPORT) VALUES (?, 'DiskDrive', TRUE)", configData);
        sql("INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME, COLLECTION_STATE, SHOW_IN_VIEW) VALUES (?, 'irv-usb', 0, TRUE)", collection);
        sql("INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (?, ?)", configData, collection);
        sql("INSERT INTO CollectionStatus (COLLECTION_ID, STATUS) VALUES (?, 1)", collection);
        // The collection is mapped to the admin, who makes the requests.
        sql("INSERT INTO DCUsersCollectionMapping (COLLECTION_ID, DC_USER_ID) VALUES (?, ?)", collection, admin.userId());
        long history = id + 6;
        // pc, the other computer and the user each get an applied and an updated history row
        // sharing one history id, id + 6 to id + 8.
        for (long resource : new long[]{pc, other, user}) {
            sql("INSERT INTO AppliedConfigHistory (HISTORY_ID, CONFIG_DATA_ID, RESOURCE_ID, STATUS) VALUES (?, ?, ?, 6)", history, configData, resource);
            sql("INSERT INTO UpdatedConfigHistory (RESOURCE_ID, CONFIG_DATA_ID, HISTORY_ID) VALUES (?, ?, ?)", resource, configData, history++);
        }
        // Links the user to pc for the user-to-computer view.
        sql("INSERT INTO UserComputerMappingRel (USER_RESOURCE_ID, COMPUTER_RESOURCE_ID) VALUES (?, ?)", user, pc);
        // Only irv-usb: the other computer lies in the x domain, and the user resource appears in
        // the user view instead.
        assertEquals(List.of("irv-usb"), column("/view/ComputerUSBPolicyReportView?domain=" + domain, admin, "Resource.NAME"));
        // Mouse appears only in pc's unblocked list, so status filter 0 with Mouse yields nothing.
        assertEquals(List.of(), column("/view/ComputerUSBPolicyReportView?domain=" + domain + "&statusFilter=0&deviceFilter=Mouse", admin, "Resource.NAME"));
        // Status filter 1 with Mouse yields pc, with its one configuration counted.
        assertEquals(List.of(1), column("/view/ComputerUSBPolicyReportView?domain=" + domain + "&statusFilter=1&deviceFilter=Mouse", admin, "ConfigCount"));
        assertEquals(List.of("irv-usb-user"), column("/view/UserUSBPolicyReportView?domain=" + domain, admin, "Resource.NAME"));
        assertEquals(List.of(user), column("/view/UserListOfComputerView?compResourceId=" + pc, admin, "Resource.RESOURCE_ID"));
        // The configuration on pc, shown by its collection's name.
        assertEquals(List.of("irv-usb"), column("/view/ConfiguraionsListForResource?RESOURCE_ID=" + pc, admin, "Collection.COLLECTION_NAME"));
    }

    @Test
    void customerPatchSummaryCountsTheManagedComputersAndShowsPatchCountsToPatchReadersOnly() throws Exception {
        long id = unique();
        computer(id, "irv-summary", "irvsum" + id);
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            TestUsers.User reader = TestUsers.add(c, "invreport-" + System.nanoTime(), "s3cret", "Administrator", "Common_Read", "All_Managed_Computer", "PatchMgmt_Read");
            // Has the same roles as the reader except PatchMgmt_Read.
            TestUsers.User other = TestUsers.add(c, "invreport-" + System.nanoTime(), "s3cret", "Administrator", "Common_Read", "All_Managed_Computer");
            // The default customer's row, looked up by its name.
            JSONObject forReader = rowWith("/view/CustomerPatchSummaryEmber", reader, "CustomerInfo.CUSTOMER_NAME", CustomerInfoUtil.getInstance().getCustomerNameFromID(customer));
            assertTrue(forReader != null, "no row of the default customer");
            // At least one, since the computer seeded above is managed; earlier runs may have
            // added more.
            assertTrue(forReader.getInt("MANAGED_COMPUTERS_COUNT") >= 1, forReader.toString());
            assertTrue(forReader.has("ScopePatchReports.MISSING_PATCHES"), forReader.toString());
            JSONObject forOther = rows("/view/CustomerPatchSummaryEmber", other).getJSONObject(0);
            // The first row returned to the user without PatchMgmt_Read must lack the patch
            // column.
            assertFalse(forOther.has("ScopePatchReports.MISSING_PATCHES"), forOther.toString());
            // The inventory summary still shows the managed count to that user.
            assertTrue(rowWith("/view/CustomerInventorySummary", other, "CustomerInfo.CUSTOMER_NAME", CustomerInfoUtil.getInstance().getCustomerNameFromID(customer))
                    .getInt("MANAGED_COMPUTERS_COUNT") >= 1);
        }
    }

    @Test
    void customColumnsAreTheDynamicOnesOfTheKindAskedWithTheKindWorded() throws Exception {
        long id = unique();
        sql("INSERT INTO TableDetails (TABLE_ID, TABLE_NAME) VALUES (?, ?)", id, "IrvTable" + id);
        // One table with a dynamic text column, a dynamic integer column and a non-dynamic integer
        // column.
        sql("INSERT INTO ColumnDetails (COLUMN_ID, TABLE_ID, COLUMN_NAME, DISPLAY_NAME, IS_DYNAMIC) VALUES (?, ?, 'IRV_TEXT', ?, TRUE), (?, ?, 'IRV_INT', ?, TRUE), (?, ?, 'IRV_STATIC', ?, FALSE)",
            id + 1, id, "irv-text-" + id, id + 2, id, "irv-int-" + id, id + 3, id, "irv-static-" + id);
        // Extended types CHAR, INTEGER and INTEGER for id + 1 to id + 3.
        sql("INSERT INTO ColumnDetailsExtn (COLUMN_ID, EXTENDED_DATA_TYPE_NAME, IS_PII) VALUES (?, 'CHAR', FALSE), (?, 'INTEGER', FALSE), (?, 'INTEGER', FALSE)", id + 1, id + 2, id + 3);
        JSONObject integer = rowWith("/view/CustomColumnView?format=integer&_PL=1000000", admin, "ColumnDetails.COLUMN_ID", id + 2);
        // INTEGER is rendered as Number.
        assertEquals("Number", integer.get("ColumnDetailsExtn.EXTENDED_DATA_TYPE_NAME"));
        List<Object> ids = column("/view/CustomColumnView?format=integer&_PL=1000000", admin, "ColumnDetails.COLUMN_ID");
        // format=integer drops both the CHAR column and the non-dynamic integer column.
        assertFalse(ids.contains(id + 1) || ids.contains(id + 3), ids.toString());
        // Without format, the text column is listed too.
        assertTrue(column("/view/CustomColumnView?_PL=1000000", admin, "ColumnDetails.COLUMN_ID").contains(id + 1));
    }

    @Test
    void policiesOfAPolicyGroupAreNarrowedByDeprecationAndPlatformWithTheirRulesCounted() throws Exception {
        long id = unique();
        // The group, two policies and a profile at id to id + 3; items at id + 4 and id + 5.
        long group = id, windows = id + 1, mac = id + 2, profile = id + 3;
        sql("INSERT INTO PolicyGrpDetails (POLICY_GRP_ID, POLICY_GRP_NAME, PLATFORM_ID) VALUES (?, 'irv-cis', 1)", group);
        sql("INSERT INTO CISPolicyDetails (POLICYID, POLICYNAME, OSPLATFORM_ID, IS_VIEW) VALUES (?, 'CIS_Win-xccdf.xml', 1, 1), (?, 'CIS_Mac-oval.xml', 2, 1)", windows, mac);
        sql("INSERT INTO XCCDFPolicyToProfiles (PROFILE_ID, POLICYID) VALUES (?, ?)", profile, windows);
        // The Windows policy joins the group through its profile with profile type 1; the Mac
        // policy is linked directly, with its own id as PROFILE_ID and type 0.
        sql("INSERT INTO PolicyGrpToProfiles (POLICY_GRP_ID, PROFILE_ID, PROFILE_TYPE) VALUES (?, ?, 1), (?, ?, 0)", group, profile, group, mac);
        // One rule item and one group item under the Windows policy, both attached to the profile.
        sql("INSERT INTO XCCDFCommonItemProperties (ITEM_ID, POLICYID, TYPE) VALUES (?, ?, 'rule'), (?, ?, 'group')", id + 4, windows, id + 5, windows);
        sql("INSERT INTO XCCDFProfileToItems (PROFILE_ID, ITEM_ID) VALUES (?, ?), (?, ?)", profile, id + 4, profile, id + 5);
        // The Mac policy gets a superseding policy, id + 6, which isDeprecated=false later filters
        // out.
        sql("INSERT INTO PolicySupersede (POLICYID, SUPERCEDE_POLICYID) VALUES (?, ?)", mac, id + 6);
        String ofGroup = "/view/DefaultPolicyGroupDetailView?policyGrpId=" + group;
        // Both policies, in the order the view answers, Mac first.
        assertEquals(List.of(mac, windows), column(ofGroup, admin, "POLICYID"));
        JSONArray current = rows(ofGroup + "&isDeprecated=false", admin);
        assertEquals(1, current.length());
        assertEquals("Windows", current.getJSONObject(0).get("PLATFORM"));
        // Only the rule item is counted; the cell may carry spaces, hence the trim.
        assertEquals(1, Integer.parseInt(current.getJSONObject(0).get("TOTAL_RULES").toString().trim()));
        // platform=mac narrows the list to the Mac policy.
        assertEquals(List.of("Mac"), column(ofGroup + "&platform=mac", admin, "PLATFORM"));
        // The other group view lists none of these policies.
        assertEquals(List.of(), column("/view/PolicyGroupDetailView?policyGrpId=" + group, admin, "POLICYID"));
    }

    @Test
    void deprecationWithAPlatformCodeOutsideTheNamesNarrowsThePoliciesByDeprecationAlone() throws Exception {
        long id = unique();
        sql("INSERT INTO PolicyGrpDetails (POLICY_GRP_ID, POLICY_GRP_NAME, PLATFORM_ID) VALUES (?, 'irv-cis', 1)", id);
        sql("INSERT INTO CISPolicyDetails (POLICYID, POLICYNAME, OSPLATFORM_ID, IS_VIEW) VALUES (?, 'CIS_Win-oval.xml', 1, 1)", id + 1);
        // Linked directly with type 0, and no superseding entry exists.
        sql("INSERT INTO PolicyGrpToProfiles (POLICY_GRP_ID, PROFILE_ID, PROFILE_TYPE) VALUES (?, ?, 0)", id, id + 1);
        // A numeric platform still returns the policy, so the narrowing here is by deprecation
        // alone.
        assertEquals(List.of(id + 1), column("/view/DefaultPolicyGroupDetailView?policyGrpId=" + id + "&isDeprecated=false&platform=1", admin, "POLICYID"));
    }

    @Test
    void eventsOfAConsentAreItsOwnWithTheEventWorded() throws Exception {
        long id = 1_000_000_000L + System.nanoTime() % 1_000_000_000L; // ConsentController reads the consent id as an int
        // The remainder stays below 1,000,000,000, so even id + 3 stays under 2,000,000,003,
        // within Integer.MAX_VALUE of 2,147,483,647; the consents are id and id + 1.
        sql("INSERT INTO Consent (CONSENT_ID, CONSENT_NAME) VALUES (?, ?), (?, ?)", id, "irv-consent-" + id, id + 1, "irv-other-" + id);
        sql("INSERT INTO EventLog (EVENT_LOG_ID, EVENT_ID, LOGON_USER_NAME, EVENT_TIMESTAMP) VALUES (?, 2302, 'irv', 2), (?, 2301, 'irv', 1)", id + 2, id + 3);
        // The event at id + 2 belongs to this consent; the one at id + 3 belongs to id + 1.
        sql("INSERT INTO EventLogAndConsentsRel (EVENT_LOG_ID, CONSENT_ID) VALUES (?, ?), (?, ?)", id + 2, id, id + 3, id + 1);
        // Only the event linked to this consent is listed.
        assertEquals(List.of(2), column("/view/ConsentHistoryView?consentId=" + id, admin, "EventLog.EVENT_ID"));
    }
    @Test
    void userDefinedTemplatesAreNarrowedByTheirConfigurationsKind() throws Exception {
        long id = unique();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // A user with configuration and software deployment read roles; the collections below
            // are mapped to this user.
            TestUsers.User user = TestUsers.add(c, "invreport-" + System.nanoTime(), "s3cret", "Administrator", "Common_Read", "All_Managed_Computer", "Configurations_Read", "SWDeploy_Read");
            // One configuration id per template, and these are the values the category filter is
            // given.
            int[] configIds = {121, 124};
            for (int i = 0; i < 2; i++) {
                // Each round places the template, its collection and its configuration data at
                // offsets 0, 1 and 2 from id + 10 * i, giving id to id + 2 and id + 10 to id + 12.
                long template = id + 10 * i, collection = template + 1, configData = template + 2;
                sql("INSERT INTO DCTemplate (TEMPLATE_ID, TEMPLATE_NAME, TEMPLATE_TYPE, TEMPLATE_SOURCE) VALUES (?, ?, 2, 1)", template, "irv-template-" + template);
                sql("INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME, COLLECTION_STATE) VALUES (?, 'irv-template', 0)", collection);
                sql("INSERT INTO CollectionTemplate (COLLECTION_ID, TEMPLATE_ID) VALUES (?, ?)", collection, template);
                sql("INSERT INTO DCUsersCollectionMapping (COLLECTION_ID, DC_USER_ID) VALUES (?, ?)", collection, user.userId());
                sql("INSERT INTO ConfigData (CONFIG_DATA_ID, CONFIG_ID, CONFIG_TYPE) VALUES (?, ?, 1)", configData, configIds[i]);
                sql("INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (?, ?)", configData, collection);
            }
            // category=121 keeps only the template whose configuration id is 121.
            List<Object> scripts = column("/view/ConfigUserDefinedTemplateView?_PL=1000000&category=121", user, "DCTemplate.TEMPLATE_ID");
            assertTrue(scripts.contains(id) && !scripts.contains(id + 10), scripts.toString());
            // A colon-separated category list admits both templates.
            List<Object> both = column("/view/ConfigUserDefinedTemplateView?_PL=1000000&category=121:124", user, "DCTemplate.TEMPLATE_ID");
            assertTrue(both.contains(id) && both.contains(id + 10), both.toString());
        }
    }

    @Test
    void powerHistoryOfTheComputersOfADomainWordsTheirRunningTime() throws Exception {
        long id = unique();
        String domain = "irvpow" + id;
        computer(id, "irv-power", domain);
        computer(id + 1, "irv-power-other", domain + "x");
        long day = 1_700_006_400_000L; // 2023-11-15; boot and shutdown times are of the day
        // pc boots at 3,600,000 ms and shuts down at 7,200,000 ms, one hour of running; the
        // computer in the x domain runs 600,000 ms.
        sql("INSERT INTO ComputerPowerEvtHistory (RESOURCE_ID, DATE, BOOTUP_TIME, SHUTDOWN_TIME) VALUES (?, ?, ?, ?), (?, ?, ?, ?)",
            id, day, 3_600_000L, 7_200_000L, id + 1, day, 0L, 600_000L);
        // The start and end dates both name the day stored in DATE.
        JSONArray power = rows("/view/PowerComputerHistory?startDate=2023-11-15&endDate=2023-11-15&domain=" + domain, admin);
        assertEquals(1, power.length(), power.toString());
        assertEquals("irv-power", power.getJSONObject(0).get("name"));
        // One hour and no minutes; the pattern accepts hours and minutes with or without a leading
        // zero.
        assertTrue(power.getJSONObject(0).getString("Comp_booted_duration").matches("0?1Hours\\s+0?0Minutes"), power.toString());
    }

    @Test
    void powerHistoryOfAllComputersFromAStartDateLeavesOutTheUnmanagedOnes() throws Exception {
        long id = unique();
        String domain = "irvpwa" + id;
        computer(id, "irv-power-managed", domain);
        computer(id + 1, "irv-power-unmanaged", domain);
        // The second computer's status goes from 61 to 62, and it drops out of the list.
        sql("UPDATE ManagedComputer SET MANAGED_STATUS = 62 WHERE RESOURCE_ID = ?", id + 1);
        long day = 1_700_006_400_000L; // 2023-11-15
        sql("INSERT INTO ComputerPowerEvtHistory (RESOURCE_ID, DATE, BOOTUP_TIME, SHUTDOWN_TIME) VALUES (?, ?, ?, ?), (?, ?, ?, ?)",
            id, day, 3_600_000L, 7_200_000L, id + 1, day, 3_600_000L, 7_200_000L);
        // Only a start date is given, and both rows share the same day.
        assertEquals(List.of("irv-power-managed"), column("/view/PowerAllDetailHistory?startDate=2023-11-15&domain=" + domain, admin, "name"));
    }

    @Test
    void systemsMissingAPatchAreTheOnesItAffects() throws Exception {
        long id = unique();
        String domain = "irvpat" + id;
        computer(id, "irv-pat-affected", domain);
        computer(id + 1, "irv-pat-other", domain);
        // Only the first computer has an affected-status row for the patch, with status 202; the
        // patch id reuses the base id.
        sql("INSERT INTO AffectedPatchStatus (RESOURCE_ID, PATCH_ID, STATUS_ID) VALUES (?, ?, 202)", id, id);
        assertEquals(List.of("irv-pat-affected"), column("/view/systemPMViewTable?patchId=" + id + "&domain=" + domain, admin, "Resource.NAME"));
    }

    /** The user's logon or logoff on the computer as its agent reports it, once the agents' queue has stored it with that log-off time. */
    private static void agentReports(long computer, String name, String user, String param, long time) throws Exception {
        // The agent parameters in a DATA element: computer, customer, logon server, user and one
        // time parameter.
        String body = "<DATA>" + agentParam("RESOURCE_ID", computer) + agentParam("CUSTOMER_ID", customer) + agentParam("LOGONSERVER", "DC1") + agentParam("USER_NAME", user)
            + agentParam(param, time) + "</DATA>";
        // Posted the way an agent would post it, with the computer's name, customer and id in the
        // query; the status code must be 200.
        assertEquals(200, AgentQueueAgent.post(server, "/ImagedComputerCheckServlet?computerName=" + name + "&customerId=" + customer + "&resourceId=" + computer,
            "application/xml", body, false));
        // A logon leaves LOGOFF_TIME at 0 and a logoff stores its time, so the query looks for the
        // row this report should produce.
        long logoff = "LOGOFF_TIME".equals(param) ? time : 0;
        // The user is found by joining Resource on USER_RESOURCE_ID and matching NAME, so the
        // stored name must equal the one sent.
        assertEquals(1, AgentQueueAgent.awaited(1, "SELECT COUNT(*) FROM UserLogonInfo i JOIN Resource u ON u.RESOURCE_ID = i.USER_RESOURCE_ID"
            + " WHERE i.COMPUTER_RESOURCE_ID = ? AND u.NAME = ? AND i.LOGOFF_TIME = ?", computer, user, logoff));
    }

    private static String agentParam(String name, Object value) {
        // Each parameter carries AGENT_PARAM_ID 1, and the value is written into the attribute in
        // its string form.
        return "<AgentParams AGENT_PARAM_ID=\"1\" PARAM_NAME=\"" + name + "\" PARAM_VALUE=\"" + value + "\"/>";
    }

    @Test
    void usersLoggedOnNowAreThoseTheAgentsReportWithoutLogOffByDomainWithTheirComputersCounted() throws Exception {
        long id = unique();
        String domain = "irvlog" + id;
        computer(id, "irv-logon-a", domain);
        computer(id + 1, "irv-logon-b", domain);
        // irv-on logs on to both computers; irv-off logs on to the first computer and then off at
        // 20.
        agentReports(id, "irv-logon-a", "irv-on", "LOGON_TIME", 10);
        agentReports(id + 1, "irv-logon-b", "irv-on", "LOGON_TIME", 10);
        agentReports(id, "irv-logon-a", "irv-off", "LOGON_TIME", 10);
        agentReports(id, "irv-logon-a", "irv-off", "LOGOFF_TIME", 20);
        JSONArray on = rows("/view/CommonCurrentlyUserLogonView?toolID=9010&domain=" + domain, admin);
        // Only the user who is still logged on is listed.
        assertEquals(1, on.length(), on.toString());
        assertEquals("irv-on", on.getJSONObject(0).get("Resource.NAME"));
        // Both computers that user is logged on to are counted.
        assertEquals(2, on.getJSONObject(0).getInt("USER_LOGON_COUNT"));
    }

    @Test
    void logonHistoryOfTheLastDaysKeepsToThemWhenNoTimeOfDayIsGiven() throws Exception {
        long id = unique();
        computer(id, "irv-logon-day", "irvday" + id);
        // One record logged on a minute ago and never logged off, and one running from 10 to 20 ms
        // after the epoch.
        sql("INSERT INTO UserLogonInfo (RECORD_ID, COMPUTER_RESOURCE_ID, LOGON_TIME, LOGOFF_TIME) VALUES (?, ?, ?, 0), (?, ?, 10, 20)",
            id, id, System.currentTimeMillis() - 60_000L, id + 1, id);
        List<Object> records = column("/view/UserLogonToComputerHistoryView?toolID=9000&type=logonTime&PERIOD=2&_PL=1000000", admin, "UserLogonInfo.RECORD_ID");
        // The recent record is listed and the old one is not.
        assertTrue(records.contains(id) && !records.contains(id + 1), records.toString());
    }

    @Test
    void logonHistoryOfAComputerOpenedFromItsInventoryWithoutAToolIdListsItsOwnLogons() throws Exception {
        long id = unique();
        computer(id, "irv-logon-inv", "irvinv" + id);
        // Both computers share the domain, so only RESOURCE_ID keeps the second computer out.
        computer(id + 1, "irv-logon-inv2", "irvinv" + id);
        sql("INSERT INTO UserLogonInfo (RECORD_ID, COMPUTER_RESOURCE_ID, LOGON_TIME, LOGOFF_TIME) VALUES (?, ?, 10, 20), (?, ?, 10, 20)", id, id, id + 1, id + 1);
        // Opened with viewLocation=inventory and no toolID.
        List<Object> records = column("/view/InvUserLogonHistoryView?viewLocation=inventory&RESOURCE_ID=" + id + "&_PL=1000000", admin, "UserLogonInfo.RECORD_ID");
        assertEquals(List.of(id), records);
    }

    @Test
    void licencesOfASoftwareAreItsOwnWithTheirCostInTheCurrency() throws Exception {
        long id = unique();
        long software = id, licence = id + 1;
        // Two software rows, software and software + 10, each with its own licence and details.
        sql("INSERT INTO InvSW (SOFTWARE_ID, SOFTWARE_NAME, DISPLAY_NAME, CUSTOMER_ID) VALUES (?, 'irv-sw', 'irv-sw', ?), (?, 'irv-sw2', 'irv-sw2', ?)", software, customer, software + 10, customer);
        sql("INSERT INTO InvSWLicense (LICENSE_ID, CUSTOMER_ID) VALUES (?, ?), (?, ?)", licence, customer, licence + 10, customer);
        sql("INSERT INTO InvLicenseToSWRel (MANAGED_SW_ID, LICENSE_ID) VALUES (?, ?), (?, ?)", software, licence, software + 10, licence + 10);
        sql("INSERT INTO InvSWLicenseDetails (LICENSE_DETAILS_ID, LICENSE_ID, LICENSE_NAME, COST) VALUES (?, ?, 'irv-lic', 12.5), (?, ?, 'irv-lic2', 1)", id + 2, licence, id + 3, licence + 10);
        JSONArray licences = rows("/view/InvSWLicDetailsSummary?toolID=1140&swID=" + software, admin);
        assertEquals(1, licences.length(), licences.toString());
        assertEquals("irv-lic", licences.getJSONObject(0).get("InvSWLicenseDetails.LICENSE_NAME"));
        // 12.5 is rendered with two decimals; whatever follows 12.50 is not checked.
        assertTrue(licences.getJSONObject(0).getString("InvSWLicenseDetails.COST").startsWith("12.50"), licences.toString());
    }

    @Test
    void softwareOfAComputerIsNarrowedToTheUserWhoInstalledIt() throws Exception {
        long id = unique();
        computer(id, "irv-sw-pc", "irvsw" + id);
        // Two software rows, with SW_FAMILY 1 and 3.
        sql("INSERT INTO InvSW (SOFTWARE_ID, SOFTWARE_NAME, CUSTOMER_ID, SW_FAMILY) VALUES (?, 'irv-desktop', ?, 1), (?, 'irv-store', ?, 3)", id, customer, id + 1, customer);
        // Five components of the computer: installations at id + 2 to id + 5 and the user's
        // component at id + 6.
        sql("INSERT INTO InvComponent (COMPONENT_ID, COMPUTER_ID) VALUES (?, ?), (?, ?), (?, ?), (?, ?), (?, ?)", id + 2, id, id + 3, id, id + 4, id, id + 5, id, id + 6, id);
        // id + 2 and id + 3 install the first software; id + 4 and id + 5 install the second.
        sql("INSERT INTO InvSWInstalled (COMPONENT_ID, COMPUTER_ID, SOFTWARE_ID) VALUES (?, ?, ?), (?, ?, ?), (?, ?, ?), (?, ?, ?)",
            id + 2, id, id, id + 3, id, id, id + 4, id, id + 1, id + 5, id, id + 1);
        // Only id + 3 and id + 5 are tied to the user component id + 6.
        sql("INSERT INTO InvSWInstalledToUserRel (SW_INSTALLED_ID, USER_COMPONENT_ID) VALUES (?, ?), (?, ?)", id + 3, id + 6, id + 5, id + 6);
        // installedUser keeps that user's two installations.
        assertEquals(List.of(id + 3, id + 5), column("/view/InvSWDetailslive?resourceID=" + id + "&installedUser=" + (id + 6), admin, "InvSWInstalled.COMPONENT_ID"));
        // This view lists only id + 5, the installation of the software with SW_FAMILY 3.
        assertEquals(List.of(id + 5), column("/view/InvMetroAppDetails?RESOURCE_ID=" + id + "&installedUser=" + (id + 6), admin, "InvSWInstalled.COMPONENT_ID"));
    }

    @Test
    void licencesToRenewAreThoseExpiringWithinTheDaysInTheListAndItsSummary() throws Exception {
        long id = unique();
        // One day in milliseconds, 86,400,000.
        long day = 24L * 60 * 60 * 1000;
        String name = "irv-renew-" + id;
        sql("INSERT INTO InvSW (SOFTWARE_ID, SOFTWARE_NAME, DISPLAY_NAME, CUSTOMER_ID) VALUES (?, ?, ?, ?)", id, name, name, customer);
        sql("INSERT INTO InvSWLicense (LICENSE_ID, CUSTOMER_ID) VALUES (?, ?)", id, customer);
        sql("INSERT INTO InvLicenseToSWRel (MANAGED_SW_ID, LICENSE_ID) VALUES (?, ?)", id, id);
        // Two licence details, expiring in 20 and in 90 days.
        sql("INSERT INTO InvSWLicenseDetails (LICENSE_DETAILS_ID, LICENSE_ID, EXPIRY_DATE) VALUES (?, ?, ?), (?, ?, ?)",
            id + 1, id, System.currentTimeMillis() + 20 * day, id + 2, id, System.currentTimeMillis() + 90 * day);
        // Searching on the unique display name keeps out rows left by other runs.
        String search = "&SEARCH_COLUMN=InvSW.DISPLAY_NAME&SEARCH_VALUE=" + name;
        // days=60 takes in the 20-day expiry but not the 90-day one.
        assertEquals(List.of(id + 1), column("/view/InvLicToRenewTemp?toolID=1144&days=60" + search, admin, "InvSWLicenseDetails.LICENSE_DETAILS_ID"));
        assertEquals(List.of(id + 1), column("/view/InvLicToRenewTempSummary?toolID=1144&days=60" + search, admin, "InvSWLicenseDetails.LICENSE_DETAILS_ID"));
        // With the other toolID and no days value, both details are listed.
        assertEquals(2, column("/view/InvLicToRenewTempSummary?toolID=1136" + search, admin, "InvSWLicenseDetails.LICENSE_DETAILS_ID").size());
    }

    @Test
    void queryReportListHoldsTheQueryReportsOnly() throws Exception {
        long id = unique();
        // Two saved views of the admin: one holding a query and one with QR_QUERY NULL, whose
        // display name also contains the searched text.
        sql("INSERT INTO CRSaveViewDetails (CRSAVEVIEW_ID, CRVIEWNAME, DISPLAY_CRVIEWNAME, QR_QUERY, USER_ID) VALUES (?, ?, ?, 'SELECT 1', ?), (?, ?, ?, NULL, ?)",
            id, "irv-qr-" + id, "irv-qr-" + id, admin.userId(), id + 1, "irv-cr-" + id, "irv-qr-" + id + "-custom", admin.userId());
        // The search alone would match both views, so listing only the one with a query shows that
        // the other is filtered out.
        assertEquals(List.of(id), column("/view/QueryReportListView?SEARCH_COLUMN=CRSaveViewDetails.DISPLAY_CRVIEWNAME&SEARCH_VALUE=irv-qr-" + id, admin, "CRSaveViewDetails.CRSAVEVIEW_ID"));
    }

    @Test
    void inventorySearchListsTheSoftwareInstalledSomewhereWithItsCount() throws Exception {
        long id = unique();
        sql("INSERT INTO InvSW (SOFTWARE_ID, SOFTWARE_NAME, CUSTOMER_ID) VALUES (?, ?, ?), (?, ?, ?)", id, "irv-found-" + id, customer, id + 1, "irv-unused-" + id, customer);
        sql("INSERT INTO InvManagedSW (SOFTWARE_ID, MANAGED_SW_ID) VALUES (?, ?), (?, ?)", id, id, id + 1, id + 1);
        // The summary count is 3 for the first software and 0 for the second.
        sql("INSERT INTO InvSWSummary (SOFTWARE_ID, SW_COUNT) VALUES (?, 3), (?, 0)", id, id + 1);
        // A search criterion on InvSW.SOFTWARE_NAME.
        sql("INSERT INTO SearchCriteria (CRITERIA_ID, TABLE_NAME, COLUMN_NAME) VALUES (?, 'InvSW', 'SOFTWARE_NAME')", id);
        // The search text is the base id, which both software names contain.
        JSONArray found = rows("/view/InvSWSummarySearch?criteriaId=" + id + "&searchText=" + id, admin);
        // Only the software with a non-zero count is found.
        assertEquals(1, found.length(), found.toString());
        assertEquals("irv-found-" + id, found.getJSONObject(0).get("InvSW.SOFTWARE_NAME"));
        assertEquals(3, found.getJSONObject(0).getInt("InvSWSummary.SW_COUNT"));
    }

    @Test
    void directoryReportOfAllUsersIsNarrowedByTheOrganizationalUnit() throws Exception {
        long id = unique();
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 'irv-alice', 'irvad', 2, ?), (?, 'irv-bob', 'irvad', 2, ?)",
            id, customer, id + 1, customer);
        sql("INSERT INTO ADUser (RESOURCE_ID) VALUES (?), (?)", id, id + 1);
        // alice sits in an OU named Sales plus the base id, and bob in OU IT.
        sql("INSERT INTO ADResource (RESOURCE_ID, GUID, DN) VALUES (?, ?, ?), (?, ?, ?)", id, "g" + id, "CN=alice,OU=Sales" + id + ",DC=irv", id + 1, "g" + (id + 1), "CN=bob,OU=IT,DC=irv");
        // ouName narrows the list to alice.
        assertEquals(List.of("irv-alice"), column("/view/ADAllUsersView?ouName=Sales" + id, admin, "Resource.NAME"));
    }
}
