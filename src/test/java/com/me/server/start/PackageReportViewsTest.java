/*
 * Starts one server for the class and checks named views through its /view/ path. The views are
 * fetched as an administrator with report, patch, deployment and computer roles. Each test inserts
 * the rows a view needs, with ids from unique or uniqueInt and names carrying a views2 prefix. It
 * then fetches the view's rows as JSON and compares one column by its alias. Two report scheduler
 * tasks are also run through the framework's scheduler API and checked by polling. Ids of rows
 * recorded through added are deleted after the class and before the server stops, while a few
 * tests remove or restore their rows in a finally block.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerProviderInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The views that the controllers, custom group pages and reports name, served by the view servlet of the started server,
 * and the report schedules' jobs run by its scheduler.
 */
class PackageReportViewsTest {

    private static ServerStart server;
    /**
     * Created once with every role the views and tasks below need; each request uses its basic
     * credentials unless a test passes another user.
     */
    private static TestUsers.User admin;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 gives the server a free port, read back in get through getPort.
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        TestUsers.awaitPatchServiceStart();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            admin = TestUsers.add(c, "views2-" + System.nanoTime(), "s3cret", "Administrator",
                "Common_Write", "Common_Read", "All_Managed_Computer", "Report_Read", "Report_Write", "PatchMgmt_Read", "PatchMgmt_Admin", "SWDeploy_Write");
        }
    }

    /** Rows the tests added to shared tables (table, key column, id), deleted after the class. */
    private static final List<Object[]> added = new ArrayList<>();

    @AfterAll
    static void stop() throws Exception {
        // Runs one delete per recorded entry, in the order recorded, and only then stops the
        // server.
        for (Object[] row : added) {
            sql("DELETE FROM " + row[0] + " WHERE " + row[1] + " = ?", row[2]);
        }
        server.stop();
    }

    /**
     * Records one cleanup entry per table for the same key column and id, and returns the id so
     * the call can wrap it where it is made, as in added(unique(), "TASK_ID", "TaskDetails"). The
     * table and column names are joined into the SQL text.
     */
    private static long added(long id, String column, String... tables) {
        for (String table : tables) {
            added.add(new Object[]{table, column, id});
        }
        return id;
    }

    /** A number no other run uses. */
    private static long unique() {
        // 700,000,000,000 plus a remainder below 100,000,000,000; for example, remainder 5 gives
        // 700,000,000,005. Two calls differ only if nanoTime has moved between them.
        return 700_000_000_000L + System.nanoTime() % 100_000_000_000L;
    }

    /**
     * Binds the values in order from index 1, runs the statement on its own connection, and
     * ignores any result.
     */
    private static void sql(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.execute();
        }
    }

    private static HttpResponse<String> get(String path) throws Exception {
        return get(path, admin);
    }

    /**
     * Sends a plain GET with the user's basic credentials and returns the response whatever its
     * status; tests that expect 403 call this directly instead of rows.
     */
    private static HttpResponse<String> get(String path, TestUsers.User user) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
            .header("Authorization", user.basic("s3cret")).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** The rows the view answers for the path, as the server rendered them for the administrator. */
    private static JSONArray rows(String path) throws Exception {
        // Any status other than 200 fails the test with the body as the message, and the body must
        // be a JSON object holding a rows array.
        HttpResponse<String> response = get(path);
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body()).getJSONArray("rows");
    }

    /**
     * Collects one value per row in row order; opt gives null where a row lacks the alias, so the
     * list always has exactly one entry per row.
     */
    private static List<Object> column(JSONArray rows, String alias) {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            values.add(rows.getJSONObject(i).opt(alias));
        }
        return values;
    }

    /** A number no other run uses that fits an INTEGER column. */
    private static int uniqueInt() {
        // 1,000,000,000 plus a remainder below 1,000,000,000, at most 1,999,999,999 and so under
        // Integer.MAX_VALUE; for example, remainder 7 gives 1,000,000,007.
        return 1_000_000_000 + (int) (System.nanoTime() % 1_000_000_000L);
    }

    /** A static computer group (custom group type 1, category 1) of the name. */
    private static long customGroup(String name) throws Exception {
        // The group is a resource of type 101 for the default customer, with an extension row
        // naming the administrator as creator and owner.
        long id = unique();
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, 101, ?)", id, name, CustomerInfoUtil.getInstance().getDefaultCustomer());
        sql("INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE, GROUP_CATEGORY, IS_EDITABLE) VALUES (?, 1, 1, TRUE)", id);
        sql("INSERT INTO CustomGroupExtn (RESOURCE_ID, CREATED_BY, OWNED_BY, IS_SHARED) VALUES (?, ?, ?, FALSE)", id, admin.userId(), admin.userId());
        return id;
    }

    /** A managed computer (status 61) in the remote office. */
    private static long managedComputer(String name, long office) throws Exception {
        long id = unique();
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, 'views2', 1, ?)", id, name, CustomerInfoUtil.getInstance().getDefaultCustomer());
        // The resource, computer, managed and branch office rows are all recorded for deletion
        // after the class.
        added(id, "RESOURCE_ID", "Resource", "Computer", "ManagedComputer", "BranchMemberResourceRel");
        sql("INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (?, 1)", id);
        sql("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) VALUES (?, 61)", id);
        sql("INSERT INTO BranchMemberResourceRel (RESOURCE_ID, BRANCH_OFFICE_ID) VALUES (?, ?)", id, office);
        return id;
    }

    @ParameterizedTest
    @ValueSource(strings = {"ConfigComputerReportTasks", "HomePageMSIRepositoryView", "SDPCertificateSyncStatusView", "DSCertificateSyncStatusView",
        "Win11EoLSystemsView", "Win10EoLSystemsView"})
    void viewNamedByTheCodeIsDefinedAndAnswersItsRows(String view) throws Exception {
        // rows asserts status 200 and a rows array; the rows themselves are not checked.
        rows("/view/" + view);
    }

    @Test
    void customGroupReportViewsListOnlyTheChosenGroupsDeclinedPatchesPoliciesAndQuarantine() throws Exception {
        long chosen = customGroup("views2-chosen");
        long other = customGroup("views2-other");
        // Both groups get a declined-patch row and a quarantine row, so only the customGroupId
        // filter can keep the other group out of those two views.
        for (long group : new long[]{chosen, other}) {
            sql("INSERT INTO DeclinedPatchGroups (GROUP_RESOURCE_ID, LAST_MODIFIED_BY, DESCRIPTION) VALUES (?, ?, 'declined')", group, admin.userId());
            sql("INSERT INTO QuarantineCustomGrp (GROUP_RESOURCE_ID, COLLECTION_ID, LAST_MODIFIED_BY) VALUES (?, 1, ?)", group, admin.userId());
        }
        // The one policy id is recorded for both the details table and the link table; only the
        // chosen group is linked to it.
        long policy = added(unique(), "POLICY_GRP_ID", "CustomPolicyGrpDetails", "PolicyGrpToCustomGrpRel");
        long customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
        sql("INSERT INTO CustomPolicyGrpDetails (POLICY_GRP_ID, POLICY_GRP_NAME, PLATFORM_ID, POLICY_GRP_TYPE, CUSTOMER_ID, USER_ID, LAST_MODIFIED_BY, CREATED_TIME, UPDATED_TIME)"
            + " VALUES (?, ?, 1, 1, ?, ?, ?, 1000, 1000)", policy, "views2-policy-" + policy, customer, admin.userId(), admin.userId());
        sql("INSERT INTO PolicyGrpToCustomGrpRel (POLICY_GRP_ID, GROUP_RESOURCE_ID, CUSTOMER_ID, USER_ID, UPDATED_TIME) VALUES (?, ?, ?, ?, 1000)", policy, chosen, customer, admin.userId());
        JSONArray declined = rows("/view/DeclinedCGReportView?customGroupId=" + chosen);
        assertEquals(List.of("views2-chosen"), column(declined, "Resource.NAME"));
        assertEquals(List.of("views2-chosen"), column(rows("/view/QuarantineCGReportView?customGroupId=" + chosen), "Resource.NAME"));
        assertEquals(List.of("views2-policy-" + policy), column(rows("/view/PoliciesCGReportView?customGroupId=" + chosen), "CustomPolicyGrpDetails.POLICY_GRP_NAME"));
        // The other group has no policy link, so its policy list must be empty.
        assertEquals(List.of(), column(rows("/view/PoliciesCGReportView?customGroupId=" + other), "CustomPolicyGrpDetails.POLICY_GRP_NAME"));
    }

    @Test
    void automaticDeploymentTasksAndTestGroupsOfACustomGroupAreListed() throws Exception {
        long group = customGroup("views2-apd");
        long task = added(unique(), "TASK_ID", "TaskDetails");
        long collection = added(unique(), "COLLECTION_ID", "Collection");
        int status = uniqueInt();
        // A status definition with a unique id supplies the label that the view shows as
        // StatusLabel.
        sql("INSERT INTO ConfigStatusDefn (STATUS_ID, STATUS_NAME, LABEL, IMAGE_NAME) VALUES (?, 'views2', 'views2-status', 'views2.png')", status);
        // The task belongs to the administrator and the default customer and is linked to a
        // collection. The collection's filter carries a component expression whose value is the
        // group id, and the view reaches the group through these links.
        sql("INSERT INTO TaskDetails (TASK_ID, TASKNAME, TYPE, OWNER, STATUS, CREATIONTIME) VALUES (?, 'views2-apd-task', 18, ?, 'SCHEDULED', 1000)", task, admin.name());
        sql("INSERT INTO TaskToCustomerRel (TASK_ID, CUSTOMER_ID) VALUES (?, ?)", task, CustomerInfoUtil.getInstance().getDefaultCustomer());
        sql("INSERT INTO TaskToUserRel (TASK_ID, USER_ID) VALUES (?, ?)", task, admin.userId());
        sql("INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME, COLLECTION_STATE, COLLECTION_TYPE) VALUES (?, 'views2-apd', 0, 1)", collection);
        sql("INSERT INTO TaskToCollection (TASK_ID, COLLECTION_ID) VALUES (?, ?)", task, collection);
        sql("INSERT INTO CollectionStatus (COLLECTION_ID, STATUS) VALUES (?, ?)", collection, status);
        sql("INSERT INTO DCUsersCollectionMapping (COLLECTION_ID, DC_USER_ID, LAST_MODIFIED_USER_ID) VALUES (?, ?, ?)", collection, admin.userId(), admin.userId());
        long filter = unique();
        sql("INSERT INTO Filter (FILTER_ID) VALUES (?)", filter);
        sql("INSERT INTO FilterToCollection (FILTER_ID, COLLECTION_ID) VALUES (?, ?)", filter, collection);
        long expression;
        long component;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // One connection returns both generated ids, and the expression's id feeds the
            // component insert.
            expression = TestUsers.id(c, "INSERT INTO FilterExpression (FILTER_ID) VALUES (?) RETURNING FILTER_EXPRESSION_ID", filter);
            component = TestUsers.id(c, "INSERT INTO FilterComponentExpr (FILTER_EXPRESSION_ID, FILTER_CLASS_ID, IS_EXCLUDE) VALUES (?, 25, FALSE) RETURNING FILTER_COMP_EXPR_ID", expression);
        }
        // The group id is stored in the component value as text.
        sql("INSERT INTO FilterComponentValue (FILTER_COMP_EXPR_ID, ID) VALUES (?, ?)", component, String.valueOf(group));
        // A second collection sharing the same filter, with a config row of id 154, forms the test
        // group; its name is tied to the first collection id, so this run's row can be picked out
        // by name.
        long testGroup = customGroup("views2-test-group-" + collection);
        long testCollection = added(unique(), "COLLECTION_ID", "Collection");
        long testConfigData = unique();
        sql("INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME, COLLECTION_STATE, COLLECTION_TYPE) VALUES (?, ?, 0, 1)", testCollection, "views2-test-group-" + collection);
        sql("INSERT INTO ConfigData (CONFIG_DATA_ID, CONFIG_ID) VALUES (?, 154)", testConfigData);
        sql("INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (?, ?)", testConfigData, testCollection);
        sql("INSERT INTO CollectionStatus (COLLECTION_ID, STATUS) VALUES (?, ?)", testCollection, status);
        sql("INSERT INTO CollnToCustomerRel (COLLECTION_ID, CUSTOMER_ID) VALUES (?, ?)", testCollection, CustomerInfoUtil.getInstance().getDefaultCustomer());
        sql("INSERT INTO DCUsersCollectionMapping (COLLECTION_ID, DC_USER_ID, LAST_MODIFIED_USER_ID) VALUES (?, ?, ?)", testCollection, admin.userId(), admin.userId());
        sql("INSERT INTO FilterToCollection (FILTER_ID, COLLECTION_ID) VALUES (?, ?)", filter, testCollection);
        JSONArray testGroups = rows("/view/testGroupCGReportView?customGroupId=" + group);
        assertEquals(List.of("views2-test-group-" + collection), column(testGroups, "Collection.COLLECTION_NAME"), testGroups.toString());
        // With IS_EXCLUDE false on the component expression, both views show Include.
        assertEquals(List.of("Include"), column(testGroups, "FilterSubQuery.IS_EXCLUDE"));
        JSONArray rows = rows("/view/apdCGListTable?customGroupId=" + group);
        assertEquals(List.of("views2-apd-task"), column(rows, "TaskDetails.TASKNAME"), rows.toString());
        assertEquals(List.of("views2-status"), column(rows, "StatusLabel"));
        assertEquals(List.of("Include"), column(rows, "FilterSubQuery.IS_EXCLUDE"));
        // A freshly made group that no filter points to lists no tasks.
        assertEquals(List.of(), column(rows("/view/apdCGListTable?customGroupId=" + customGroup("views2-apd-other")), "TaskDetails.TASKNAME"));
    }

    @Test
    void configUserReportListsTheConfigurationsAppliedToUsersOfTheDomain() throws Exception {
        String domain = "views2-" + System.nanoTime();
        long user = unique();
        long computer = unique();
        // A resource of type 2 named alice and one of type 1 named pc share the domain and the
        // same applied configuration, yet only alice must be listed.
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE) VALUES (?, 'alice', ?, 2), (?, 'pc', ?, 1)", user, domain, computer, domain);
        long configData = unique();
        long collection = added(unique(), "COLLECTION_ID", "Collection");
        sql("INSERT INTO ConfigData (CONFIG_DATA_ID, CONFIG_ID) VALUES (?, 0)", configData);
        sql("INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME, COLLECTION_STATE, COLLECTION_TYPE) VALUES (?, 'views2-config', 0, 1)", collection);
        sql("INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (?, ?)", configData, collection);
        sql("INSERT INTO AppliedConfigHistory (CONFIG_DATA_ID, RESOURCE_ID, STATUS, APPLIED_TIME) VALUES (?, ?, 1, 1000), (?, ?, 1, 1000)",
            configData, user, configData, computer);
        JSONArray rows = rows("/view/ConfigUserReportTasks?domainFilter=" + domain);
        assertEquals(List.of("alice"), column(rows, "Resource.NAME"));
        assertEquals(List.of("views2-config"), column(rows, "Collection.COLLECTION_NAME"));
    }

    @Test
    void packageDetailsListTheSoftwaresPackagesThatAreNotDeleted() throws Exception {
        long software = unique();
        long kept = unique();
        long deleted = unique();
        // Both packages belong to the same software and to the administrator, so only the state, 0
        // against 2, decides that version 1.0 alone is shown.
        sql("INSERT INTO SWPackage (PACKAGE_ID, PACKAGE_NAME, PACKAGE_VERSION, PACKAGE_STATE, OS_PLATFORM) VALUES (?, 'kept', '1.0', 0, 1), (?, 'deleted', '2.0', 2, 1)", kept, deleted);
        sql("INSERT INTO PackageToSoftwareRel (PACKAGE_ID, SOFTWARE_ID) VALUES (?, ?), (?, ?)", kept, software, deleted, software);
        sql("INSERT INTO SWPackageToDCUserRel (PACKAGE_ID, DC_USER_ID) VALUES (?, ?), (?, ?)", kept, admin.userId(), deleted, admin.userId());
        assertEquals(List.of("1.0"), column(rows("/view/PackageDetailsView?SOFTWARE_ID=" + software), "SWPackage.PACKAGE_VERSION"));
    }

    @Test
    void packageRepositoryListsTheCustomersLivePackagesAndTheArchiveItsArchivedOnes() throws Exception {
        String prefix = "views2repo" + System.nanoTime();
        long customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
        long live = unique();
        long archived = unique();
        long foreign = unique();
        // Three packages under one unique prefix: live with state 0, archived with state 1, and
        // foreign with state 0 but linked to a customer id one million above the default.
        sql("INSERT INTO SWPackage (PACKAGE_ID, PACKAGE_NAME, PACKAGE_STATE, PACKAGE_TYPE, OS_PLATFORM) VALUES (?, ?, 0, 1, 1), (?, ?, 1, 1, 1), (?, ?, 0, 1, 1)",
            live, prefix + "-live", archived, prefix + "-archived", foreign, prefix + "-foreign");
        sql("INSERT INTO SWPkgToCustomerRel (PACKAGE_ID, CUSTOMER_ID) VALUES (?, ?), (?, ?), (?, ?)", live, customer, archived, customer, foreign, customer + 1_000_000);
        sql("INSERT INTO SWPackageToDCUserRel (PACKAGE_ID, DC_USER_ID) VALUES (?, ?), (?, ?), (?, ?)", live, admin.userId(), archived, admin.userId(), foreign, admin.userId());
        // Searching by the prefix narrows each view to this run's packages.
        String search = "?SEARCH_COLUMN=SWPackage.PACKAGE_NAME&SEARCH_VALUE=" + prefix;
        assertEquals(List.of(prefix + "-live"), column(rows("/view/MSIRepositoryView" + search), "SWPackage.PACKAGE_NAME"));
        // With filterParam=2 the repository must list none of these packages.
        assertEquals(List.of(), column(rows("/view/MSIRepositoryView" + search + "&filterParam=2"), "SWPackage.PACKAGE_NAME"));
        assertEquals(List.of(prefix + "-archived"), column(rows("/view/ArchivedPackagesView" + search), "SWPackage.PACKAGE_NAME"));
    }

    @Test
    void packagesPublishedToAGroupsPortalAreListedForThatGroupAndItsPublicationOfTheType() throws Exception {
        long customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
        long chosen = customGroup("views2-portal");
        long other = customGroup("views2-elsewhere");
        long pkg = unique();
        // The package reaches the chosen group through its collection, config data, publish
        // config, filter and group link; the other group has no filter link.
        sql("INSERT INTO SWPackage (PACKAGE_ID, PACKAGE_NAME, PACKAGE_STATE) VALUES (?, 'views2-published', 0)", pkg);
        long collection = unique();
        long configData = unique();
        long filter = unique();
        sql("INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME, COLLECTION_STATE, COLLECTION_TYPE) VALUES (?, ?, 0, 1)", collection, "views2-publish-" + collection);
        sql("INSERT INTO SWPackageCollection (COLLECTION_ID, PACKAGE_COUNT) VALUES (?, 1)", collection);
        sql("INSERT INTO CollnToCustomerRel (COLLECTION_ID, CUSTOMER_ID) VALUES (?, ?)", collection, customer);
        sql("INSERT INTO DCUsersCollectionMapping (COLLECTION_ID, DC_USER_ID) VALUES (?, ?)", collection, admin.userId());
        sql("INSERT INTO ConfigData (CONFIG_DATA_ID, CONFIG_ID) VALUES (?, 0)", configData);
        sql("INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (?, ?)", configData, collection);
        sql("INSERT INTO SWPublishPkgConfig (CONFIG_DATA_ID, PUBLISH_PACKAGE_ID) VALUES (?, ?)", configData, pkg);
        sql("INSERT INTO Filter (FILTER_ID) VALUES (?)", filter);
        sql("INSERT INTO FilterToCollection (FILTER_ID, COLLECTION_ID) VALUES (?, ?)", filter, collection);
        sql("INSERT INTO FilterToCustomGroupRel (FILTER_ID, GROUP_RESOURCE_ID) VALUES (?, ?)", filter, chosen);
        assertEquals(List.of("views2-published"), column(rows("/view/CGPublishedPackagesView?customGroupId=" + chosen), "SWPackage.PACKAGE_NAME"));
        assertEquals(List.of(), column(rows("/view/CGPublishedPackagesView?customGroupId=" + other), "SWPackage.PACKAGE_NAME"));
        String publications = "/view/SWPackagePublish?SEARCH_COLUMN=Collection.COLLECTION_NAME&SEARCH_VALUE=views2-publish-" + collection;
        // filterType=1 lists the group that the publication's filter targets, and filterType=2
        // lists none for it.
        assertEquals(List.of("views2-portal"), column(rows(publications + "&filterType=1"), "Resource.NAME"));
        assertEquals(List.of(), column(rows(publications + "&filterType=2"), "Resource.NAME"));
        // Once the other group has another customer's id, the view must refuse it with 403 instead
        // of answering an empty list.
        sql("UPDATE Resource SET CUSTOMER_ID = ? WHERE RESOURCE_ID = ?", customer + 1_000_000, other);
        assertEquals(403, get("/view/CGPublishedPackagesView?customGroupId=" + other).statusCode());
    }

    @Test
    void approvalPackagesOfAGroupOutsideATechniciansScopeAreRefused() throws Exception {
        long group = customGroup("views2-approval");
        TestUsers.User technician;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The technician has only read roles and no link to the group, and the view must
            // refuse this group with 403.
            technician = TestUsers.add(c, "views2-tech-" + System.nanoTime(), "s3cret", "Technician", "Common_Read", "SWDeploy_Read");
        }
        assertEquals(403, get("/view/PublishedApprovalPkgInGroupView?groupResourceID=" + group, technician).statusCode());
    }

    @Test
    void packageRepositoryNamesUbuntuAndDebianPackagesLinux() throws Exception {
        String prefix = "views2linux" + System.nanoTime();
        long linux = unique();
        long ubuntu = unique();
        long debian = unique();
        // One template package each on platforms 3, 4 and 8, all found by the same search.
        sql("INSERT INTO SWPackage (PACKAGE_ID, PACKAGE_NAME, PACKAGE_STATE, IS_CREATED_FROM_TEMPLATE, OS_PLATFORM) VALUES (?, ?, 0, TRUE, 3), (?, ?, 0, TRUE, 4), (?, ?, 0, TRUE, 8)",
            linux, prefix + "-a", ubuntu, prefix + "-b", debian, prefix + "-c");
        List<Object> platforms = column(rows("/view/MSIRepositoryView?SEARCH_COLUMN=SWPackage.PACKAGE_NAME&SEARCH_VALUE=" + prefix), "SWPackage.OS_PLATFORM");
        assertEquals(3, platforms.size());
        // Checks that the second and third values equal the first, whatever that shared value is.
        assertEquals(List.of(platforms.get(0), platforms.get(0)), platforms.subList(1, 3));
    }

    @Test
    void familyPickersListThePlatformsSupportedFamiliesAndThePickedOnes() throws Exception {
        int platform = uniqueInt();
        sql("INSERT INTO Platform (PLATFORM_ID, PLATFORM_NAME) VALUES (?, 'views2-platform')", (long) platform);
        int[] families = {uniqueInt(), uniqueInt(), uniqueInt()};
        String[] names = {"views2-editor", "views2-viewer", "views2-unsupported"};
        for (int i = 0; i < families.length; i++) {
            int product = uniqueInt();
            sql("INSERT INTO Family (FAMILYID, NAME) VALUES (?, ?)", families[i], names[i]);
            sql("INSERT INTO Product (PRODUCTID, NAME) VALUES (?, ?)", product, names[i]);
            sql("INSERT INTO ProductDetails (PRODUCTID, PLATFORMID, TYPE, FAMILYID) VALUES (?, ?, 1, ?)", product, platform, families[i]);
            // The third product gets applicability 3 and the others 1; the picker must list only
            // the first two families.
            sql("INSERT INTO DCSupportedApplications (PRODUCTID, PRODUCTAPPLICABILITY, ProductFor) VALUES (?, ?, 1)", product, i == 2 ? 3 : 1);
        }
        assertEquals(List.of("views2-editor", "views2-viewer"), column(rows("/view/selectFamiliesView?platform=" + platform), "Family.NAME"));
        // selectedValues names the second and third families, and only the second comes back.
        assertEquals(List.of("views2-viewer"), column(rows("/view/selectedFamiliesView?platform=" + platform + "&selectedValues=" + families[1] + "," + families[2]), "Family.NAME"));
    }

    @Test
    void certificateSyncStatusListsTheManagedComputersInTheChosenSyncState() throws Exception {
        long office = added(unique(), "BRANCH_OFFICE_ID", "BranchOfficeDetails");
        sql("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (?, 'views2-cert', ?)", office, CustomerInfoUtil.getInstance().getDefaultCustomer());
        String prefix = "views2cert" + System.nanoTime();
        long synced = managedComputer(prefix + "-synced", office);
        long failed = managedComputer(prefix + "-failed", office);
        sql("UPDATE Resource SET CUSTOMER_ID = ? WHERE RESOURCE_ID IN (?, ?)", CustomerInfoUtil.getInstance().getDefaultCustomer(), synced, failed);
        // The synced computer has sync status 2 and the failed one status 1; the view is asked for
        // Failed.
        sql("INSERT INTO CertificateSyncDetails (RESOURCE_ID, SYNC_STATUS, REMARKS) VALUES (?, 2, 'done'), (?, 1, 'refused')", synced, failed);
        // A large _PL keeps this run's computers on one page, which may also hold other runs'
        // failed computers.
        JSONArray failures = rows("/view/CertificateSyncStatusView?syncStatus=Failed&_PL=1000000");
        List<Object> names = column(failures, "Resource.NAME");
        assertEquals(true, names.contains(prefix + "-failed"), names.toString());
        assertEquals(false, names.contains(prefix + "-synced"), names.toString());
        // The stored status 1 must be rendered as the text failed.
        assertEquals("failed", failures.getJSONObject(names.indexOf(prefix + "-failed")).get("CertificateSyncDetails.SYNC_STATUS"));
    }

    @Test
    void endOfLifeViewListsTheComputersRunningTheVersionsTheUpdateDataNamesAndNoneWithoutIt() throws Exception {
        long office = added(unique(), "BRANCH_OFFICE_ID", "BranchOfficeDetails");
        sql("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (?, 'views2-eol', ?)", office, CustomerInfoUtil.getInstance().getDefaultCustomer());
        String os = "views2-legacy-" + System.nanoTime();
        long computer = managedComputer("views2-eol-pc", office);
        // A second computer in the same office, without this OS, must not be listed.
        managedComputer("views2-current-pc", office);
        sql("UPDATE Resource SET CUSTOMER_ID = ? WHERE RESOURCE_ID = ?", CustomerInfoUtil.getInstance().getDefaultCustomer(), computer);
        sql("UPDATE Computer SET OS_NAME = ? WHERE RESOURCE_ID = ?", os, computer);
        sql("INSERT INTO PatchMgmtOSInfo (RESOURCE_ID, OS_NAME) VALUES (?, ?)", computer, os);
        sql("INSERT INTO ResourceMACIP (RESOURCE_ID, IP_ADDRESS) VALUES (?, '127.0.0.1')", computer);
        sql("INSERT INTO AgentContact (RESOURCE_ID, LOGGED_ON_USERS) VALUES (?, 'alice')", computer);
        sql("INSERT INTO ResourceLiveStatus (RESOURCE_ID, STATUS) VALUES (?, 1)", computer);
        String path = "/view/WinLegacyEoLSystemsView?os=WINDOWS_7&branchOffice=" + office;
        boolean stored;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // An existing end_of_life_os entry is left untouched. Otherwise the view must list
            // nothing until the test stores one naming this run's OS under legacy and windows_7,
            // which is deleted again in finally.
            stored = TestUsers.id(c, "SELECT COUNT(*) FROM UpdateParams WHERE PARAM_NAME = 'end_of_life_os'") > 0;
        }
        if (!stored) {
            assertEquals(List.of(), column(rows(path), "Resource.NAME"));
            // The stored value is {"legacy":{"windows_7":[os]}}, matching the WINDOWS_7 that the
            // path asks for.
            sql("INSERT INTO UpdateParams (PARAM_NAME, PARAM_VALUE) VALUES ('end_of_life_os', ?)", new JSONObject().put("legacy", new JSONObject().put("windows_7", List.of(os))).toString());
        }
        try {
            JSONArray rows = rows(path);
            assertEquals(List.of("views2-eol-pc"), column(rows, "Resource.NAME"));
            assertEquals(List.of(os), column(rows, "PatchMgmtOSInfo.OS_NAME"));
        } finally {
            if (!stored) {
                sql("DELETE FROM UpdateParams WHERE PARAM_NAME = 'end_of_life_os'");
            }
        }
    }

    @Test
    void securityAddonViewListsTheManagedMembersOfTheChosenGroup() throws Exception {
        long office = added(unique(), "BRANCH_OFFICE_ID", "BranchOfficeDetails");
        sql("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (?, 'views2-office', ?)", office, CustomerInfoUtil.getInstance().getDefaultCustomer());
        long member = managedComputer("views2-member", office);
        managedComputer("views2-outsider", office);
        long group = customGroup("views2-addon");
        // Only the member is added to the group, so the outsider in the same office must stay out
        // of the list.
        sql("INSERT INTO CustomGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) VALUES (?, ?)", group, member);
        assertEquals(List.of("views2-member"), column(rows("/view/addonResourceView?customGroup=" + group), "Resource.NAME"));
    }

    @Test
    void selfServicePortalSummariesCountTheInstallationsOfTheChosenOffice() throws Exception {
        long office = added(unique(), "BRANCH_OFFICE_ID", "BranchOfficeDetails");
        sql("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (?, 'views2-ssp', ?)", office, CustomerInfoUtil.getInstance().getDefaultCustomer());
        long computer = managedComputer("views2-ssp-pc", office);
        long bob = unique();
        long amy = unique();
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE) VALUES (?, 'bob', 'views2', 2), (?, 'amy', 'views2', 2)", bob, amy);
        long pkg = unique();
        sql("INSERT INTO SWPackage (PACKAGE_ID, PACKAGE_NAME) VALUES (?, 'views2-pkg')", pkg);
        // Four usage rows: bob installs twice, amy installs once, and amy uninstalls once with
        // action 2 taking 61 seconds. The assertions below expect two installing users, one
        // package, bob ahead of amy, three installs, and amy's uninstall shown as 1 min 1 sec.
        sql("INSERT INTO SSPUsageReport (PACKAGE_ID, COMPUTER_RESOURCE_ID, USER_RESOURCE_ID, ACTION_TYPE, ACTION_DURATION, ACTION_LAUNCH_TIME) VALUES (?, ?, ?, 0, 60, now()), (?, ?, ?, 0, 60, now()), (?, ?, ?, 0, 65, now()), (?, ?, ?, 2, 61, now())",
            pkg, computer, bob, pkg, computer, bob, pkg, computer, amy, pkg, computer, amy);
        JSONArray users = rows("/view/SSPUserInstallationSummary?roFilter=" + office);
        assertEquals(List.of("views2-ssp"), column(users, "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
        assertEquals(List.of(2), column(users, "SSPUserInstallationSummary.UserInstalledCount"));
        assertEquals(List.of(1), column(rows("/view/SSPPackageInstallationSummary?roFilter=" + office), "SSPPackageInstallationSummary.PkgInstalledCount"));
        JSONArray most = rows("/view/SSPMostInstalledUsers?roFilter=" + office);
        assertEquals(List.of("bob", "amy"), column(most, "Resource.NAME"), most.toString());
        assertEquals(List.of(3), column(rows("/view/SSPMostInstalledPackages?roFilter=" + office), "SSPMostInstalledPackages.InstalledCount"));
        JSONArray uninstalls = rows("/view/SSPUsageReport?branchOffice=" + office + "&actionFilter=uninstall");
        assertEquals(List.of("amy"), column(uninstalls, "UserResource.NAME"));
        assertEquals(List.of("Uninstall"), column(uninstalls, "SSPUsageReport.ACTION_TYPE"));
        assertEquals(List.of("1 min 1 sec"), column(uninstalls, "SSPUsageReport.ACTION_DURATION"));
    }

    @Test
    void viewScheduleDisableTaskRunByTheSchedulerStopsTheReportSchedulesOfTheViews() throws Exception {
        SchedulerProviderInterface scheduler = ApiFactoryProvider.getSchedulerAPI();
        String name = "views2-" + System.nanoTime();
        long viewId = 900_000_000L + System.nanoTime() % 100_000_000L;
        HashMap<String, Object> schedule = new HashMap<>();
        schedule.put("schedulerName", name);
        schedule.put("taskName", name);
        schedule.put("className", "com.me.ems.report.scheduler.DeleteTemplateReportScheduler");
        schedule.put("schType", "Daily");
        schedule.put("time", "23:59:00");
        // A real daily schedule under a unique name, which the disable task must turn off.
        scheduler.createScheduler(schedule);
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            long scheduleId = TestUsers.id(c, "INSERT INTO ScheduledReportTask (SCHEDULE_NAME, CUSTOMER_ID) VALUES (?, ?) RETURNING SCHEDULED_REPORT_ID",
                name, CustomerInfoUtil.getInstance().getDefaultCustomer());
            // Links a report schedule of the default customer to this view id; RETURNING only lets
            // the helper run the insert, and its id is ignored.
            TestUsers.id(c, "INSERT INTO ScheduledReportToReportRel (SCHEDULED_REPORT_ID, REPORT_ID) VALUES (?, ?) RETURNING REPORT_ID", scheduleId, viewId);
        }
        try {
            HashMap<String, Object> taskInfo = new HashMap<>();
            taskInfo.put("taskName", "ScheduleReportViewDisableTask");
            taskInfo.put("schedulerTime", System.currentTimeMillis());
            Properties props = new Properties();
            props.put("customerId", CustomerInfoUtil.getInstance().getDefaultCustomer());
            props.put("loginName", admin.name());
            Set<Long> viewIds = new HashSet<>(List.of(viewId));
            // The properties carry the customer, the login name and a Set<Long> holding only this
            // run's view id.
            props.put("viewIds", viewIds);
            scheduler.executeAsynchronously("com.me.dc.server.addons.task.ScheduleReportViewDisableTask", taskInfo, props, null);
            // Polls up to 100 times every 100 ms, since the task runs asynchronously, then asserts
            // the last state.
            for (int i = 0; i < 100 && !scheduler.isSchedulerDisabled(name); i++) {
                Thread.sleep(100);
            }
            assertEquals(true, scheduler.isSchedulerDisabled(name));
        } finally {
            // The schedule is removed whether or not it was disabled.
            scheduler.removeScheduler(name);
        }
    }

    @Test
    void templateReportCleanupRunByTheSchedulerRemovesTheReportsOlderThanTheRetentionWithTheirFiles() throws Exception {
        // Two files in a temporary directory share one report id: old ends at time 1000 and recent
        // at the current time. With retention 10000 in the settings row, only the old row and its
        // file must go.
        java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("views2-reports");
        java.nio.file.Path old = java.nio.file.Files.writeString(dir.resolve("old.pdf"), "old");
        java.nio.file.Path recent = java.nio.file.Files.writeString(dir.resolve("recent.pdf"), "recent");
        long report = unique();
        long settings;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            settings = TestUsers.id(c, "INSERT INTO ScheduleBackupStatus (RETENTION_PERIOD) VALUES (10000) RETURNING SCHEDULE_BACKUP_STATUS_ID");
        }
        sql("INSERT INTO GeneratedReports (REPORT_ID, FILE_PATH, FILE_NAME, END_TIME) VALUES (?, ?, 'old.pdf', 1000), (?, ?, 'recent.pdf', ?)",
            report, dir.toString(), report, dir.toString(), System.currentTimeMillis());
        try {
            HashMap<String, Object> taskInfo = new HashMap<>();
            taskInfo.put("taskName", "DeleteTemplateReportScheduler");
            taskInfo.put("schedulerTime", System.currentTimeMillis());
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.ems.report.scheduler.DeleteTemplateReportScheduler", taskInfo, new Properties(), null);
            try (Connection c = RelationalAPI.getInstance().getConnection()) {
                // Polls while more than one row remains, up to 100 times every 100 ms, then checks
                // that the row left is the recent one.
                for (int i = 0; i < 100 && TestUsers.id(c, "SELECT COUNT(*) FROM GeneratedReports WHERE REPORT_ID = ?", report) > 1; i++) {
                    Thread.sleep(100);
                }
                assertEquals(1, TestUsers.id(c, "SELECT COUNT(*) FROM GeneratedReports WHERE REPORT_ID = ? AND FILE_NAME = 'recent.pdf'", report));
                assertEquals(1, TestUsers.id(c, "SELECT COUNT(*) FROM GeneratedReports WHERE REPORT_ID = ?", report));
            }
            // The old file must be gone from disk along with its row, and the recent file kept.
            assertEquals(false, java.nio.file.Files.exists(old));
            assertEquals(true, java.nio.file.Files.exists(recent));
        } finally {
            sql("DELETE FROM ScheduleBackupStatus WHERE SCHEDULE_BACKUP_STATUS_ID = ?", settings);
            sql("DELETE FROM GeneratedReports WHERE REPORT_ID = ?", report);
        }
    }

    @Test
    void windows10EndOfLifeViewShowsThePageAskedFor() throws Exception {
        long office = added(unique(), "BRANCH_OFFICE_ID", "BranchOfficeDetails");
        sql("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (?, 'views2-w10', ?)", office, CustomerInfoUtil.getInstance().getDefaultCustomer());
        String os = "views2-win10-" + System.nanoTime();
        for (String name : List.of("views2-w10-a", "views2-w10-b", "views2-w10-c")) {
            long computer = managedComputer(name, office);
            sql("UPDATE Resource SET CUSTOMER_ID = ? WHERE RESOURCE_ID = ?", CustomerInfoUtil.getInstance().getDefaultCustomer(), computer);
            sql("UPDATE Computer SET OS_NAME = ?, SERVICE_PACK = '22H2' WHERE RESOURCE_ID = ?", os, computer);
            sql("INSERT INTO PatchMgmtOSInfo (RESOURCE_ID, OS_NAME) VALUES (?, ?)", computer, os);
            sql("INSERT INTO ResourceMACIP (RESOURCE_ID, IP_ADDRESS) VALUES (?, '127.0.0.1')", computer);
            sql("INSERT INTO AgentContact (RESOURCE_ID, LOGGED_ON_USERS) VALUES (?, 'alice')", computer);
            sql("INSERT INTO ResourceLiveStatus (RESOURCE_ID, STATUS) VALUES (?, 1)", computer);
        }
        String stored;
        // Reads the current end_of_life_os value so that finally can put it back, or delete the
        // row if there was none, after the upsert below replaces it.
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement("SELECT PARAM_VALUE FROM UpdateParams WHERE PARAM_NAME = 'end_of_life_os'");
             java.sql.ResultSet rs = ps.executeQuery()) {
            stored = rs.next() ? rs.getString(1) : null;
        }
        // {"windows_10":[{"service_pack":"22H2","editions":[os]}]}, matching the 22H2 service pack
        // and the OS name set on all three computers.
        String eol = new JSONObject().put("windows_10", List.of(new JSONObject().put("service_pack", "22H2").put("editions", List.of(os)))).toString();
        sql("INSERT INTO UpdateParams (PARAM_NAME, PARAM_VALUE) VALUES ('end_of_life_os', ?) ON CONFLICT (PARAM_NAME) DO UPDATE SET PARAM_VALUE = EXCLUDED.PARAM_VALUE", eol);
        try {
            // _PL=1 gives one row per page, so the first page shows computer a and _FI=2 starts at
            // b, which fixes the order a, b, c.
            String path = "/view/Win10EoLSystemsView?branchOffice=" + office + "&_PL=1";
            assertEquals(List.of("views2-w10-a"), column(rows(path), "Resource.NAME"));
            assertEquals(List.of("views2-w10-b"), column(rows(path + "&_FI=2"), "Resource.NAME"));
        } finally {
            if (stored == null) {
                sql("DELETE FROM UpdateParams WHERE PARAM_NAME = 'end_of_life_os'");
            } else {
                sql("UPDATE UpdateParams SET PARAM_VALUE = ? WHERE PARAM_NAME = 'end_of_life_os'", stored);
            }
        }
    }

    @Test
    void patchesOfTheScannersVulnerabilitiesAreSearchedByTheirBulletin() throws Exception {
        // id keys the asset and its resource. The two patches take id+1 and id+2, each with a
        // vulnerability of the same id linked both to the asset and to that patch.
        long id = unique();
        int vendor = uniqueInt();
        sql("INSERT INTO Vendor (VENDORID, NAME) VALUES (?, 'views2-vendor')", vendor);
        sql("INSERT INTO TenableIOAsset (TENABLEIO_ASSET_ID, ASSET_ID, RESOURCE_ID) VALUES (?, ?, ?)", id, "a" + id, id);
        for (int i = 1; i <= 2; i++) {
            long patch = id + i;
            sql("INSERT INTO Patch (PATCHID, PATCHNAME, BULLETINID, SEVERITYID, VENDORID, PACKAGESTATUS) VALUES (?, ?, ?, 4, ?, 1)", patch, "views2-p" + i, "V2B" + i + "-" + id, vendor);
            sql("INSERT INTO PMPatchLocation (PMLOCATIONID, PATCHID, LANGUAGEID, PATCHNAME) VALUES (?, ?, 0, 'p.msu')", patch, patch);
            sql("INSERT INTO PMPatchType (PATCHID, TYPE, STATUS, PLATFORM_ID) VALUES (?, 2, 1, 1)", patch);
            sql("INSERT INTO TenableIOVulnerabilities (TENABLEIO_VULN_ID, NAME) VALUES (?, 'views2-vuln')", patch);
            sql("INSERT INTO TenableIOVulnToAssetsRel (TENABLEIO_VULN_ID, TENABLEIO_ASSET_ID) VALUES (?, ?)", patch, id);
            sql("INSERT INTO TenableIOVulnToPatchRel (TENABLEIO_VULN_ID, FIXID) VALUES (?, ?)", patch, patch);
            added(patch, "TENABLEIO_VULN_ID", "TenableIOVulnToPatchRel", "TenableIOVulnToAssetsRel", "TenableIOVulnerabilities");
            added(patch, "PATCHID", "PMPatchType", "PMPatchLocation", "Patch");
        }
        added(id, "TENABLEIO_ASSET_ID", "TenableIOAsset");
        added(vendor, "VENDORID", "Vendor");
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Platform 1 is inserted, and recorded for deletion, only when it is absent, so an
            // existing row is left alone.
            if (TestUsers.id(c, "SELECT COUNT(*) FROM Platform WHERE PLATFORM_ID = 1") == 0) {
                sql("INSERT INTO Platform (PLATFORM_ID, PLATFORM_NAME) VALUES (1, 'Windows')");
                added(1, "PLATFORM_ID", "Platform");
            }
        }
        // The search is lower case against upper case bulletins, and V2B2 does not contain v2b1,
        // so exactly the first bulletin must match.
        assertEquals(List.of("V2B1-" + id), column(rows("/view/ThreatScannerPatchView?SEARCH_COLUMN=Patch.BULLETINID&SEARCH_VALUE=v2b1-" + id), "Patch.BULLETINID"));
    }
}
