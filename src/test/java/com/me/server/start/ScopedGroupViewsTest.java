/*
 * Runs each scoped view of a running server against rows the test writes straight into the
 * database, and checks which rows the view answers. One server and one administrator are created
 * before any test and shared by all of them. Each test makes ids with unique() plus small offsets,
 * inserts rows with sql(), and fetches a view over HTTP as some user through get(). It then checks
 * the view's "rows" array, or one column of it via rows() and column(), against the rows that
 * user's roles or managed computers should let through. Only the customer-list test deletes the
 * rows it adds.
 */
package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

/** The views that their controllers name, served by the view servlet of the started server: a computer's printers and group members, quarantine and policy groups, packages published in groups, criteria groups, managed and prohibited software, scoped alerts, group users and the customer list. */
class ScopedGroupViewsTest {

    /**
     * Started once in start() and shared by every test; get() reads its port to build each request
     * URL.
     */
    private static ServerStart server;
    /**
     * Administrator with broad write and read roles, used by most tests to look at rows without a
     * per-computer mapping; several inserted groups also name this user as creator and owner.
     */
    private static TestUsers.User admin;

    @BeforeAll
    static void start() throws Exception {
        // The port property is set to 0 before the server is built, and requests go to whatever
        // port getPort() then reports rather than a fixed number.
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The nanoTime suffix gives each run its own login name; the password "s3cret" here
            // must match the one get() sends for every user.
            admin = TestUsers.add(c, "views3-" + System.nanoTime(), "s3cret", "Administrator", "Common_Write", "Common_Read", "All_Managed_Computer", "SWDeploy_Write");
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** A number no other run uses. */
    private static long unique() {
        // For example, a nanoTime of 123_456_789_012_345 gives 56_789_012_345 after the remainder,
        // so the id is 656_789_012_345. Tests add offsets of up to 12 to this value to get related
        // ids, such as computers, collections and components.
        return 600_000_000_000L + System.nanoTime() % 100_000_000_000L;
    }

    private static void sql(String sql, Object... values) throws Exception {
        // Each call opens its own connection and closes it with the statement. Each value binds to
        // the parameter at its index plus one, since JDBC parameters start at 1.
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.execute();
        }
    }

    private static HttpResponse<String> get(String path, TestUsers.User user) throws Exception {
        // Every request goes to the loopback address on the started server's port and carries HTTP
        // Basic credentials built from the shared test password.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
            .header("Authorization", user.basic("s3cret")).build();
        // A new client is made for each call. The status is not checked here, so the 403 check in
        // the package test calls this directly, while rows() asserts 200.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** The rows the view answers for the path, as the server rendered them for the user. */
    private static JSONArray rows(String path, TestUsers.User user) throws Exception {
        HttpResponse<String> response = get(path, user);
        // The body is the assertion message, so a failed status shows what the server answered.
        assertEquals(200, response.statusCode(), response.body());
        // getJSONArray throws if the body has no "rows" key, which fails the test.
        return new JSONObject(response.body()).getJSONArray("rows");
    }

    /** The values of the column in the rows the view answers for the path. */
    private static List<Object> column(String path, TestUsers.User user, String alias) throws Exception {
        JSONArray rows = rows(path, user);
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            // org.json's get throws if the alias is missing from a row. Small numbers come back as
            // Integer and large ones as Long, which is why expectations such as List.of(5) use int
            // literals while ids from unique() compare as longs.
            values.add(rows.getJSONObject(i).get(alias));
        }
        // The values keep the server's row order, so list equality in the tests also checks
        // ordering.
        return values;
    }

    /** A console user without roles who manages the computer. */
    private static TestUsers.User userManaging(long resourceId) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // A null role is passed, so this user's access comes only from the mapping inserted
            // next.
            TestUsers.User user = TestUsers.add(c, "views3-" + System.nanoTime(), "s3cret", null);
            // The mapping goes through TestUsers.id with a RETURNING clause; the returned login id
            // is not needed and is dropped.
            TestUsers.id(c, "INSERT INTO UserResourceMapping (LOGIN_ID, RESOURCE_ID) VALUES (?, ?) RETURNING LOGIN_ID", user.loginId(), resourceId);
            return user;
        }
    }

    @Test
    void printersAndGroupMembersOfAComputerAreListedOnlyToAUserWhoManagesIt() throws Exception {
        long computer = unique();
        // The printer row for computer + 1 belongs to a computer the user does not manage and must
        // never show.
        sql("INSERT INTO CurrentPrintersList (RESOURCE_ID) VALUES (?), (?)", computer, computer + 1);
        // The computer is in groups 5 and 6, and computer + 1 is in group 5, so the group filter
        // and the managed-computer check can each be seen on its own.
        sql("INSERT INTO CurrentGroupMemberList (RESOURCE_ID, GROUP_ID) VALUES (?, 5), (?, 6), (?, 5)", computer, computer, computer + 1);
        TestUsers.User user = userManaging(computer);
        assertEquals(List.of(computer), column("/view/showPrinters?resourceID=" + computer, user, "CurrentPrintersList.RESOURCE_ID"));
        // Only group 5 comes back although the computer is also in group 6, so the groupID
        // parameter narrows the rows.
        assertEquals(List.of(5), column("/view/showGroupMember?resourceID=" + computer + "&groupID=5", user, "CurrentGroupMemberList.GROUP_ID"));
        // Without groupID the view answers nothing, even for a computer the user manages.
        assertEquals(List.of(), column("/view/showGroupMember?resourceID=" + computer, user, "CurrentGroupMemberList.GROUP_ID"));
        // Rows exist for computer + 1, but the user has no mapping to it, so both views answer
        // empty.
        assertEquals(List.of(), column("/view/showPrinters?resourceID=" + (computer + 1), user, "CurrentPrintersList.RESOURCE_ID"));
        assertEquals(List.of(), column("/view/showGroupMember?resourceID=" + (computer + 1) + "&groupID=5", user, "CurrentGroupMemberList.GROUP_ID"));
    }

    @Test
    void quarantineViewsListTheGroupsComputersInTheirQuarantineStateAndTheGroupsOfAnActionWithTheirCount() throws Exception {
        long group = unique();
        long collection = group + 1;
        long customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
        String groupName = "views3-quarantine-" + group;
        // Resource type 101 is used for the group rows here and in later tests, and 1 for
        // computers.
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, 101, ?)", group, groupName, customer);
        sql("INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE, GROUP_CATEGORY, IS_EDITABLE) VALUES (?, 1, 1, TRUE)", group);
        sql("INSERT INTO CustomGroupExtn (RESOURCE_ID, CREATED_BY, OWNED_BY, IS_SHARED) VALUES (?, ?, ?, FALSE)", group, admin.userId(), admin.userId());
        sql("INSERT INTO QuarantineCustomGrp (GROUP_RESOURCE_ID, COLLECTION_ID) VALUES (?, ?)", group, collection);
        // compliance status, quarantine status (0: none), to-be-isolated time; one computer each
        long[][] states = {{24, 26, 0}, {24, 25, 0}, {24, 0, 5}, {23, 0, 0}};
        for (int i = 0; i < states.length; i++) {
            long computer = group + 2 + i;
            sql("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, 'views3', 1, ?)", computer, "q" + i, customer);
            sql("INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (?, 1)", computer);
            sql("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) VALUES (?, 61)", computer);
            sql("INSERT INTO QuarantinePolicyStatus (RESOURCE_ID, COLLECTION_ID, COMPLIANCE_STATUS, TO_BE_ISOLATED_TIME) VALUES (?, ?, ?, ?)", computer, collection, (int) states[i][0], states[i][2]);
            // A quarantine status of 0 means no QuarantineResourceStatus row is written, so q2 and
            // q3 have none.
            if (states[i][1] != 0) {
                sql("INSERT INTO QuarantineResourceStatus (RESOURCE_ID, QUARANTINE_STATUS) VALUES (?, ?)", computer, states[i][1]);
            }
        }
        String ofGroup = "?groupResourceId=" + group;
        // All four computers share the group's collection through QuarantinePolicyStatus, so the
        // execution view lists each of them.
        assertEquals(List.of("q0", "q1", "q2", "q3"), column("/view/QuarantineExecutionStatusView" + ofGroup, admin, "Resource.NAME"));
        assertEquals(List.of("q3"), column("/view/QuarantineExecutionStatusView" + ofGroup + "&compliantStatus=23", admin, "Resource.NAME"));
        // The three views below each pick one computer: q0 with status 26, q1 with status 25, and
        // q2 with a nonzero to-be-isolated time.
        assertEquals(List.of("q0"), column("/view/QuarantineResourceView" + ofGroup, admin, "Resource.NAME"));
        assertEquals(List.of("q1"), column("/view/ExcludeFromQuarantineResView" + ofGroup, admin, "Resource.NAME"));
        assertEquals(List.of("q2"), column("/view/ToBeQuarantineResourceView" + ofGroup, admin, "Resource.NAME"));
        // group + 4 is q2, so giving it an exclusion row empties the to-be-quarantined list that
        // held only q2.
        sql("INSERT INTO ExcludeQuarantinePolicy (RESOURCE_ID, DAYS) VALUES (?, 1)", group + 4);
        assertEquals(List.of(), column("/view/ToBeQuarantineResourceView" + ofGroup, admin, "Resource.NAME"));
        // group + 6 lies past the four computer ids (group + 2 to group + 5), so it cannot collide
        // with them.
        long policy = group + 6;
        sql("INSERT INTO QuarantinePolicyGrpToCG (GROUP_RESOURCE_ID, POLICY_GRP_ID) VALUES (?, ?)", group, policy);
        sql("INSERT INTO QuarantinePolicyActions (POLICY_GRP_ID, ACTION) VALUES (?, 2)", policy);
        sql("INSERT INTO SecurityManagedResource (RESOURCE_ID) VALUES (?), (?)", group + 2, group + 3);
        // Searching on the group's run-specific name keeps other groups in the database out of the
        // counted rows.
        String named = "SEARCH_COLUMN=Resource.NAME&SEARCH_VALUE=" + groupName;
        // The expected count of 2 matches the two computers, q0 and q1, just inserted into
        // SecurityManagedResource.
        assertEquals(List.of(2), column("/view/QuarantineCGView?" + named, admin, "ComputerCount"));
        // The policy's only action is 2, so filtering on action type 1 answers no row.
        assertEquals(List.of(), column("/view/QuarantineCGView?actionType=1&" + named, admin, "ComputerCount"));
    }
    @Test
    void policyGroupViewsListThePolicyGroupsOfTheCategoryAndPlatformWithTheirCountsAndTheGroupsAssociatedWithOne() throws Exception {
        long group = unique();
        long customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
        // nanoTime % 1_000_000_000 stays within ±999_999_999, so the category fits in an int and
        // differs between runs. Both policy groups use it, so only they match categoryFilter.
        int category = 1_000_000_000 + (int) (System.nanoTime() % 1_000_000_000L);
        String groupName = "views3-policy-group-" + group;
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, 101, ?)", group, groupName, customer);
        sql("INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE, GROUP_CATEGORY, IS_EDITABLE) VALUES (?, 1, 1, TRUE)", group);
        sql("INSERT INTO CustomGroupExtn (RESOURCE_ID, CREATED_BY, OWNED_BY, IS_SHARED) VALUES (?, ?, ?, FALSE)", group, admin.userId(), admin.userId());
        // group + 1 and group + 2 are the group's two members, which PolicyGroupCGView later
        // counts.
        sql("INSERT INTO CustomGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) VALUES (?, ?), (?, ?)", group, group + 1, group, group + 2);
        sql("INSERT INTO PoliciesCustomGroup (COLLECTION_ID, GROUP_RESOURCE_ID) VALUES (?, ?)", group + 3, group);
        long windows = group + 4;
        long mac = group + 5;
        sql("INSERT INTO CustomPolicyGrpDetails (POLICY_GRP_ID, POLICY_GRP_NAME, PLATFORM_ID, POLICY_GRP_TYPE, CUSTOMER_ID) VALUES (?, 'views3-win', 1, ?, ?), (?, 'views3-mac', 2, ?, ?)",
            windows, category, customer, mac, category, customer);
        sql("INSERT INTO PolicyGrpToCustomGrpRel (POLICY_GRP_ID, GROUP_RESOURCE_ID, CUSTOMER_ID) VALUES (?, ?, ?)", windows, group, customer);
        // The mac group comes first here, and its association count below is 0, against 1 for the
        // windows group, which is linked to the custom group.
        assertEquals(List.of("views3-mac", "views3-win"), column("/view/PolicyGroupsView?categoryFilter=" + category, admin, "CustomPolicyGrpDetails.POLICY_GRP_NAME"));
        assertEquals(List.of(0, 1), column("/view/PolicyGroupsView?categoryFilter=" + category, admin, "AssociatedGrps"));
        assertEquals(List.of("views3-win"), column("/view/PolicyGroupsView?categoryFilter=" + category + "&platform=1", admin, "CustomPolicyGrpDetails.POLICY_GRP_NAME"));
        // The windows policy group reaches the custom group through PolicyGrpToCustomGrpRel, and
        // the count of 2 equals that group's two members.
        assertEquals(List.of(2), column("/view/PolicyGroupCGView?policyGrpId=" + windows, admin, "ComputerCount"));
        // Both members get a percentage row for the group's collection, one with 95 and one with
        // 40.
        sql("INSERT INTO ResToCGCompliancePercentage (RESOURCE_ID, COLLECTION_ID, Percentage) VALUES (?, ?, 95), (?, ?, 40)", group + 1, group + 3, group + 2, group + 3);
        JSONObject withPolicies = rows("/view/PoliciesCustomGroupView?SEARCH_COLUMN=Resource.NAME&SEARCH_VALUE=" + groupName, admin).getJSONObject(0);
        // The expected 1, 2, 1 pair with the one linked policy group, the two percentage rows, and
        // one of those two rows.
        assertEquals(List.of(1, 2, 1), List.of(withPolicies.get("PolicyGrpCount"), withPolicies.get("ScannedResCount"), withPolicies.get("SecureResourceCount")));
        long builtIn = group + 6;
        sql("INSERT INTO PolicyGrpDetails (POLICY_GRP_ID, POLICY_GRP_NAME, PLATFORM_ID) VALUES (?, 'views3-built-in', 3)", builtIn);
        sql("INSERT INTO PolicyGrpToProfiles (POLICY_GRP_ID, PROFILE_ID, PROFILE_TYPE) VALUES (?, 1, 1), (?, 2, 1)", builtIn, builtIn);
        JSONArray defaults = rows("/view/DefaultPolicyGroupsView?platform=3", admin);
        JSONObject builtInRow = null;
        for (int i = 0; i < defaults.length(); i++) {
            // getLong throws if a row lacks the id column. If the built-in group is absent,
            // builtInRow stays null and the test fails on getInt below.
            if (defaults.getJSONObject(i).getLong("PolicyGrpDetails.POLICY_GRP_ID") == builtIn) {
                builtInRow = defaults.getJSONObject(i);
            }
            // Each row for platform 3 must name "Linux", not only the one inserted here.
            assertEquals("Linux", defaults.getJSONObject(i).get("OSPlatformType.OS_PLATFORM_NAME"));
        }
        // The count of 2 matches the two profile rows inserted for the built-in group.
        assertEquals(2, builtInRow.getInt("PoliciesCount"));
        // The mac policy group has no linked custom group, so its computer view is empty.
        assertEquals(List.of(), column("/view/PolicyGroupCGView?policyGrpId=" + mac, admin, "ComputerCount"));
    }
    @Test
    void packagesPublishedInAGroupAndTheGroupsOfAPublishedPackageAreListedWithinTheUsersScope() throws Exception {
        long group = unique();
        long customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 'views3-portal', 101, ?)", group, customer);
        sql("INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE, GROUP_CATEGORY, IS_EDITABLE) VALUES (?, 1, 1, TRUE)", group);
        long pkg = group + 1;
        long collection = group + 2;
        long configData = group + 3;
        long filter = group + 4;
        // The package reaches the group through config data, then collection, then filter, then
        // filter-to-group. The collection is also tied to the default customer and to the
        // administrator.
        sql("INSERT INTO SWPackage (PACKAGE_ID, PACKAGE_NAME, PACKAGE_STATE) VALUES (?, 'views3-published', 0)", pkg);
        sql("INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME, COLLECTION_STATE, COLLECTION_TYPE) VALUES (?, 'views3-publish', 0, 1)", collection);
        sql("INSERT INTO SWPackageCollection (COLLECTION_ID, PACKAGE_COUNT) VALUES (?, 1)", collection);
        sql("INSERT INTO CollnToCustomerRel (COLLECTION_ID, CUSTOMER_ID) VALUES (?, ?)", collection, customer);
        sql("INSERT INTO DCUsersCollectionMapping (COLLECTION_ID, DC_USER_ID) VALUES (?, ?)", collection, admin.userId());
        sql("INSERT INTO ConfigData (CONFIG_DATA_ID, CONFIG_ID) VALUES (?, 0)", configData);
        sql("INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (?, ?)", configData, collection);
        sql("INSERT INTO SWPublishPkgConfig (CONFIG_DATA_ID, PUBLISH_PACKAGE_ID) VALUES (?, ?)", configData, pkg);
        sql("INSERT INTO Filter (FILTER_ID) VALUES (?)", filter);
        sql("INSERT INTO FilterToCollection (FILTER_ID, COLLECTION_ID) VALUES (?, ?)", filter, collection);
        sql("INSERT INTO FilterToCustomGroupRel (FILTER_ID, GROUP_RESOURCE_ID) VALUES (?, ?)", filter, group);
        assertEquals(List.of("views3-published"), column("/view/PublishedPackagesInGroupView?groupResourceID=" + group, admin, "SWPackage.PACKAGE_NAME"));
        // group + 5 names no group, so the view answers no package.
        assertEquals(List.of(), column("/view/PublishedPackagesInGroupView?groupResourceID=" + (group + 5), admin, "SWPackage.PACKAGE_NAME"));
        TestUsers.User technician;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            technician = TestUsers.add(c, "views3-" + System.nanoTime(), "s3cret", "Technician", "Common_Read");
        }
        // A Technician with only Common_Read is refused the published-packages view outright.
        assertEquals(403, get("/view/PublishedPackagesInGroupView?groupResourceID=" + group, technician).statusCode());
        assertEquals(List.of("views3-portal"), column("/view/AssociatedGroupView?packageID=" + pkg, admin, "Resource.NAME"));
        // The same technician is allowed the associated-group view but sees no row.
        assertEquals(List.of(), column("/view/AssociatedGroupView?packageID=" + pkg, technician, "Resource.NAME"));
    }
    @Test
    void criteriaGroupComputersAreTheManagedComputersMeetingTheDynamicGroupsCriteria() throws Exception {
        long group = unique();
        // This local long shares its name with the column(...) helper. Java keeps methods and
        // variables apart, so the call below still reaches the helper.
        long column = group + 1;
        long criterion = group + 2;
        long managed = group + 3;
        long unmanaged = group + 4;
        String name = "views3-dcg-" + group;
        long customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
        sql("INSERT INTO CRColumns (COLUMN_ID, TABLE_NAME, COLUMN_NAME, TABLE_NAME_ALIAS, COLUMN_NAME_ALIAS, DATA_TYPE) VALUES (?, 'Resource', 'NAME', 'Resource', 'NAME', 'CHAR')", column);
        // The criterion compares Resource.NAME for equality with this run's name.
        sql("INSERT INTO CriteriaColumnDetails (CRITERIA_COLUMN_ID, COLUMN_ID, COMPARATOR, SEARCH_VALUE, LOGICAL_OPERATOR, CRITERIA_ORDER) VALUES (?, ?, 'equal', ?, 'and', 1)", criterion, column, name);
        sql("INSERT INTO CustomGroupToCriteriaRel (GROUP_RESOURCE_ID, CRITERIA_COLUMN_ID) VALUES (?, ?)", group, criterion);
        // Both computers carry the criterion's name, but only the first gets a ManagedComputer row
        // below, so the expected result shows unmanaged computers are left out.
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, 1, ?), (?, ?, 1, ?)", managed, name, customer, unmanaged, name, customer);
        sql("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) VALUES (?, 61)", managed);
        assertEquals(List.of(managed), column("/view/SWPublishCriteriaGroupComputers?customGroupId=" + group, admin, "Resource.RESOURCE_ID"));
    }
    @Test
    void computersWithAManagedSoftwareAreListedForItsDomainAndToTheirTechnician() throws Exception {
        long software = unique();
        long first = software + 1;
        long second = software + 2;
        long customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 'views3-a', 'views3dom', 1, ?), (?, 'views3-b', 'views3other', 1, ?)",
            first, customer, second, customer);
        sql("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) VALUES (?, 61), (?, 61)", first, second);
        // The second computer also has a different managed software (software + 3), which must not
        // add a row for it.
        sql("INSERT INTO InvComputerToManagedSWRel (COMPUTER_ID, MANAGED_SW_ID, INSTALLATION_COUNT) VALUES (?, ?, 1), (?, ?, 1), (?, ?, 1)", first, software, second, software, second, software + 3);
        String ofSoftware = "/view/InvCompByProhbSWView?softwareID=" + software;
        assertEquals(List.of("views3-a", "views3-b"), column(ofSoftware, admin, "Resource.NAME"));
        // Only views3-a lies in the domain views3dom.
        assertEquals(List.of("views3-a"), column(ofSoftware + "&domainFilter=views3dom", admin, "Resource.NAME"));
        TestUsers.User technician;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            technician = TestUsers.add(c, "views3-" + System.nanoTime(), "s3cret", "Technician", "Common_Read");
            // The technician is mapped to the second computer only, so only views3-b should show
            // to them.
            TestUsers.id(c, "INSERT INTO UserResourceMapping (LOGIN_ID, RESOURCE_ID) VALUES (?, ?) RETURNING LOGIN_ID", technician.loginId(), second);
        }
        assertEquals(List.of("views3-b"), column(ofSoftware, technician, "Resource.NAME"));
    }
    @Test
    void installedVersionsOfAManagedSoftwareAndTheProhibitedSoftwareOfAComputerWithItsExceptionRequestAreListed() throws Exception {
        long managedSoftware = unique();
        long first = managedSoftware + 1;
        long second = managedSoftware + 2;
        long prohibited64 = managedSoftware + 3;
        long prohibited86 = managedSoftware + 4;
        long allowed = managedSoftware + 5;
        long customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 'views3-c', 1, ?), (?, 'views3-d', 1, ?)", first, customer, second, customer);
        sql("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) VALUES (?, 61), (?, 61)", first, second);
        // Two versions of views3-tool are marked prohibited with 2 and share one managed software
        // id. views3-fine is marked 0 and maps to itself.
        sql("INSERT INTO InvSW (SOFTWARE_ID, SOFTWARE_NAME, SOFTWARE_VERSION, IS_USAGE_PROHIBITED) VALUES (?, 'views3-tool', '1', 2), (?, 'views3-tool', '2', 2), (?, 'views3-fine', '1', 0)",
            prohibited64, prohibited86, allowed);
        sql("INSERT INTO InvManagedSW (SOFTWARE_ID, MANAGED_SW_ID) VALUES (?, ?), (?, ?), (?, ?)", prohibited64, managedSoftware, prohibited86, managedSoftware, allowed, allowed);
        // Each extension row reuses its software id as its own id, which lets the install rows
        // below pass the same value for SOFTWARE_EXTN_ID.
        sql("INSERT INTO InvSWExtn (SOFTWARE_EXTN_ID, SOFTWARE_ID, ARCHITECTURE) VALUES (?, ?, 'x64'), (?, ?, 'x86')", prohibited64, prohibited64, prohibited86, prohibited86);
        long[][] installed = {{first, prohibited64}, {second, prohibited86}, {first, allowed}};
        for (int i = 0; i < installed.length; i++) {
            // Component ids start at offset 10, clear of the ids at offsets 1 to 5.
            long component = managedSoftware + 10 + i;
            sql("INSERT INTO InvComponent (COMPONENT_ID, COMPUTER_ID) VALUES (?, ?)", component, installed[i][0]);
            sql("INSERT INTO InvSWInstalled (COMPONENT_ID, COMPUTER_ID, SOFTWARE_ID, SOFTWARE_EXTN_ID) VALUES (?, ?, ?, ?)", component, installed[i][0], installed[i][1],
                installed[i][1] == allowed ? null : installed[i][1]);
        }
        sql("INSERT INTO InvSWProhibitedExcReq (RESOURCE_ID, SOFTWARE_ID, APPROVAL_STATUS, PSW_APPROVAL_STATUS) VALUES (?, ?, 'Waiting for approval', 0)", second, prohibited86);
        String versions = "/view/InvCompByProhbSWDetailView?softwareID=" + managedSoftware;
        // The first computer has the x64 version and the second the x86 version, so filtering on
        // x86 leaves only views3-d.
        assertEquals(List.of("views3-c", "views3-d"), column(versions, admin, "Resource.NAME"));
        assertEquals(List.of("views3-d"), column(versions + "&architecture=x86", admin, "Resource.NAME"));
        // The first computer also has the allowed software, yet only the prohibited x64 version is
        // listed.
        assertEquals(List.of(prohibited64), column("/view/InvProhSWForCompDetail?resID=" + first, admin, "InvSW.SOFTWARE_ID"));
        assertEquals(List.of("Waiting for approval"), column("/view/InvProhSWForCompDetail?resID=" + second + "&approvalStatus=Requested", admin, "InvSWProhibitedExcReq.APPROVAL_STATUS"));
        // The second computer's one prohibited software has an exception request, and the
        // approvalStatus value "null" answers no row for it.
        assertEquals(List.of(), column("/view/InvProhSWForCompDetail?resID=" + second + "&approvalStatus=null", admin, "InvSW.SOFTWARE_ID"));
    }
    @Test
    void scopedAlertsNameTheRemoteOfficeOrGroupOfEachTargetOfTheChosenTypeToAUserWhoManagesIt() throws Exception {
        long group = unique();
        long office = group + 1;
        long customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 'views3-alert-group', 101, ?)", group, customer);
        sql("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (?, 'views3-alert-office', ?)", office, customer);
        long groupTarget;
        long officeTarget;
        TestUsers.User technician;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Scope type 2 points the target at the custom group and type 1 at the branch office;
            // TestUsers.id hands back each generated TARGET_ID.
            groupTarget = TestUsers.id(c, "INSERT INTO Target (SCOPE_ID, SCOPE_TYPE, CUSTOMER_ID) VALUES (?, 2, ?) RETURNING TARGET_ID", group, customer);
            officeTarget = TestUsers.id(c, "INSERT INTO Target (SCOPE_ID, SCOPE_TYPE, CUSTOMER_ID) VALUES (?, 1, ?) RETURNING TARGET_ID", office, customer);
            technician = TestUsers.add(c, "views3-" + System.nanoTime(), "s3cret", "Technician", "Common_Read");
        }
        assertEquals("views3-alert-office", scopeName(rows("/view/ScopedAlerts?targetType=1", admin), officeTarget));
        // With targetType 1, the group's target is not among the rows, so scopeName returns null.
        assertEquals(null, scopeName(rows("/view/ScopedAlerts?targetType=1", admin), groupTarget));
        assertEquals("views3-alert-group", scopeName(rows("/view/ScopedAlerts?targetType=2", admin), groupTarget));
        // Without targetType, the group's target is listed with the group's name.
        assertEquals("views3-alert-group", scopeName(rows("/view/ScopedAlerts", admin), groupTarget));
        // The technician manages neither scope and gets no rows, so the alias is never read.
        assertEquals(List.of(), column("/view/ScopedAlerts", technician, "SCOPE_NAME"));
    }

    /** The scope name of the target's row, null when the rows do not hold the target. */
    private static Object scopeName(JSONArray rows, long target) {
        // A linear scan that returns the first row with the target id. getLong throws if a row
        // lacks the id column.
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getLong("Target.TARGET_ID") == target) {
                return rows.getJSONObject(i).get("SCOPE_NAME");
            }
        }
        return null;
    }
    @Test
    void groupUsersOfAGroupWhoseNameContainsTheSearchedTextAreListedWhateverItsCase() throws Exception {
        long computer = unique();
        long group = computer + 1;
        long user = computer + 2;
        // The computer id in the domain name keeps other computers out of this run's results.
        String domain = "views3grp" + computer;
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 'views3-grp', ?, 1, ?)",
            computer, domain, CustomerInfoUtil.getInstance().getDefaultCustomer());
        sql("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) VALUES (?, 61)", computer);
        // The group and user components are both tied to the same computer, at offsets 1 and 2.
        sql("INSERT INTO InvComponent (COMPONENT_ID, COMPUTER_ID) VALUES (?, ?), (?, ?)", group, computer, user, computer);
        sql("INSERT INTO InvGroups (COMPONENT_ID, COMPUTER_ID, NAME) VALUES (?, ?, 'Administrators')", group, computer);
        // The Java literal gives the caption a single backslash between domain and name.
        sql("INSERT INTO InvSystemUsers (COMPONENT_ID, COMPUTER_ID, NAME, CAPTION) VALUES (?, ?, 'bob', 'views3\\bob')", user, computer);
        sql("INSERT INTO InvGroupMembers (GROUP_COMPONENT_ID, USER_COMPONENT_ID, MEMBER_TYPE) VALUES (?, ?, 1)", group, user);
        // The search text "admin" differs in case from "Administrators" and with like matches only
        // part of it, yet the group is found.
        assertEquals(List.of("Administrators"), column("/view/InvSystemGrpUser?domain=" + domain + "&groupName=admin&groupCriteria=like", admin, "InvGroups.NAME"));
    }
    @Test
    void customerListHoldsTheConsolesCustomersButNotTheIntegratedProductsOnes() throws Exception {
        String name = "views3-customer-" + System.nanoTime();
        long own;
        long integrated;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Scope 1 is the console's own customer and scope 2 the integrated one; only the first
            // name must be listed.
            own = TestUsers.id(c, "INSERT INTO CustomerInfo (CUSTOMER_NAME, SCOPE) VALUES (?, 1) RETURNING CUSTOMER_ID", name);
            integrated = TestUsers.id(c, "INSERT INTO CustomerInfo (CUSTOMER_NAME, SCOPE) VALUES (?, 2) RETURNING CUSTOMER_ID", name + "-integrated");
        }
        // The delete sits in finally, so both customer rows are removed even when an assertion
        // fails.
        try {
            // The request passes _PL=100000, and the check only asks whether each name is present,
            // not in what order.
            List<Object> names = column("/view/customerList?_PL=100000", admin, "CustomerInfo.CUSTOMER_NAME");
            assertEquals(true, names.contains(name));
            assertEquals(false, names.contains(name + "-integrated"));
        } finally {
            sql("DELETE FROM CustomerInfo WHERE CUSTOMER_ID IN (?, ?)", own, integrated);
        }
    }
}
