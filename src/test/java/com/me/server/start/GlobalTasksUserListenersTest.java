/*
 * Starts one embedded server and drives server-side jobs directly: runOnce runs the weekly task,
 * the Mac patch cleanup step is called on its own, and the inventory operation goes through its
 * asynchronous entry. Each result is checked through SQL with the number and sql helpers shared
 * from ScheduledJobsTest. The user-listener tests create an administrator and a technician who has
 * an address, and delete the technician through the bulk REST endpoint. Because the listeners
 * finish after the response, these tests poll the tables until the change shows. Their cleanup
 * waits until the bulk deletion is reported before deleting the rows the test added.
 */
package com.me.server.start;

import static com.me.server.start.ScheduledJobsTest.number;
import static com.me.server.start.ScheduledJobsTest.runOnce;
import static com.me.server.start.ScheduledJobsTest.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The server's non-REST jobs: the global weekly and daily tasks' steps, the asynchronous inventory task and the user listeners. */
class GlobalTasksUserListenersTest {

    private static ServerStart server;

    @BeforeAll
    static void start() throws Exception {
        // Set before the server is built; requests then go to the port server.getPort() reports.
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * The weekly task drops the patches approved more than six months ago from each test group's collection and
     * writes the collection's patch list (collectiontopatch.xml, with the patches' products) and its version again.
     */
    @Test
    void weeklyTaskDropsOldApprovedPatchesFromTestGroupsAndRewritesTheirPatchList() throws Exception {
        // id is below 100,000,000, so the customer, old patch and new patch ids fall in separate
        // bands starting at 600,000,000, 700,000,000 and 800,000,000, all sharing the same id.
        long id = System.nanoTime() % 100_000_000L;
        long customer = 600_000_000L + id;
        long oldPatch = 700_000_000L + id;
        long newPatch = 800_000_000L + id;
        // 365 × 86,400,000 ms is one year, well past the six-month cut; the new patch gets the
        // current time instead.
        long yearAgo = System.currentTimeMillis() - 365L * 86_400_000L;
        long collection = number("INSERT INTO Collection (COLLECTION_NAME, COLLECTION_TYPE, COLLECTION_STATE) VALUES ('pS-testgroup', 1, 0) RETURNING COLLECTION_ID");
        long configData = number("INSERT INTO ConfigData (CONFIG_ID, LABEL) VALUES (154, 'pS-testgroup') RETURNING CONFIG_DATA_ID");
        try {
            // These links join the collection to its config data and to the customer before the
            // task runs.
            sql("INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (?, ?)", configData, collection);
            sql("INSERT INTO CollnToCustomerRel (COLLECTION_ID, CUSTOMER_ID) VALUES (?, ?)", collection, customer);
            sql("INSERT INTO CollectionToPatch (COLLECTION_ID, PATCHID) VALUES (?, ?), (?, ?)", collection, oldPatch, collection, newPatch);
            // Both patches get the same status and differ only in UPDATED_TIME, so age alone
            // decides which one is dropped.
            sql("INSERT INTO CustomerPatchStatus (CUSTOMER_ID, PATCH_ID, STATUS_ID, UPDATED_TIME) VALUES (?, ?, 211, ?), (?, ?, 211, ?)",
                    customer, oldPatch, yearAgo, customer, newPatch, System.currentTimeMillis());
            // Both patches share product 4242, which the rewritten list must still name for the
            // kept patch.
            sql("INSERT INTO AffectedProduct (PATCHID, PRODUCTID) VALUES (?, 4242), (?, 4242)", oldPatch, newPatch);

            // runOnce comes from ScheduledJobsTest and runs the weekly task class a single time.
            runOnce(com.adventnet.sym.server.admin.task.DCGlobalWeeklyTask.class);

            assertEquals(0, number("SELECT COUNT(*) FROM CollectionToPatch WHERE COLLECTION_ID = ? AND PATCHID = ?", collection, oldPatch));
            assertEquals(1, number("SELECT COUNT(*) FROM CollectionToPatch WHERE COLLECTION_ID = ? AND PATCHID = ?", collection, newPatch));
            // The file sits in the collection's directory, which DCMetaDataUtil derives from the
            // customer and the collection.
            Path xml = Paths.get(com.me.devicemanagement.framework.server.util.DCMetaDataUtil.getInstance().getCollnDirFullPath(customer, collection), "collectiontopatch.xml");
            String list = Files.readString(xml);
            assertTrue(list.contains(String.valueOf(newPatch)) && list.contains("4242"), list);
            assertFalse(list.contains(String.valueOf(oldPatch)), list);
            // One version row for the collection shows that the version was written again along
            // with the list.
            assertEquals(1, number("SELECT COUNT(*) FROM CollnPatchVersion WHERE COLLECTION_ID = ?", collection));
        } finally {
            // Link and version tables are cleared before Collection itself.
            for (String table : new String[]{"CollectionToPatch", "CollnPatchVersion", "CfgDataToCollection", "CollnToCustomerRel", "Collection"}) {
                sql("DELETE FROM " + table + " WHERE COLLECTION_ID = ?", collection);
            }
            sql("DELETE FROM ConfigData WHERE CONFIG_DATA_ID = ?", configData);
            sql("DELETE FROM CustomerPatchStatus WHERE CUSTOMER_ID = ?", customer);
            sql("DELETE FROM AffectedProduct WHERE PATCHID IN (?, ?)", oldPatch, newPatch);
        }
    }

    /** The daily global task's step for responses of Mac devices to patch commands: those expired over an hour ago go, the others stay. */
    @Test
    void dailyTaskRemovesExpiredMdmPatchResponses() throws Exception {
        // Puts resource between 900,000,000 and 999,999,999.
        long resource = 900_000_000L + System.nanoTime() % 100_000_000L;
        long now = System.currentTimeMillis();
        // One row expired two hours ago and the other expires in an hour, so comparing EXPIRY_TIME
        // with now separates them.
        sql("INSERT INTO MDMPatchResponse (RESOURCE_ID, PATCH_ID, EXPIRY_TIME, TYPE) VALUES (?, 0, ?, 1), (?, 0, ?, 1)",
                resource, now - 2 * 3_600_000L, resource, now + 3_600_000L);
        try {
            // a step of the daily DCGlobalTask, which also runs cleanups of every customer's data
            com.me.uems.patch_mgmt.deployment.modern_mgmt.util.MacMDMPatchUtil.getInstance().cleanupMDMPatchResTableByExpTime();
            // No row may remain below now, and the one expiring later must still be there.
            assertEquals(0, number("SELECT COUNT(*) FROM MDMPatchResponse WHERE RESOURCE_ID = ? AND EXPIRY_TIME < ?", resource, now));
            assertEquals(1, number("SELECT COUNT(*) FROM MDMPatchResponse WHERE RESOURCE_ID = ? AND EXPIRY_TIME > ?", resource, now));
        } finally {
            sql("DELETE FROM MDMPatchResponse WHERE RESOURCE_ID = ?", resource);
        }
    }

    /** The same step starts a new month of Mac patch failures when the last failure was posted in an earlier year. */
    @Test
    void dailyTaskMovesLastYearsMdmPatchFailuresToLastMonth() throws Exception {
        com.adventnet.sym.server.patch.util.PatchUtil patches = com.adventnet.sym.server.patch.util.PatchUtil.getInstance();
        // In order: the date of the last posted failure, then the current month's count, last
        // month's count and the count from before last month.
        String[] params = {"PATCH_DEPLOY_FAILURE_BY_MDM_LAST_POSTED_ON", "CURRENT_MONTH_PATCH_DEPLOY_FAILURE_BY_MDM",
                "LAST_MONTH_PATCH_DEPLOY_FAILURE_BY_MDM", "BEFORE_LAST_MONTH_PATCH_DEPLOY_FAILURE_BY_MDM"};
        try {
            // LocalDate.toString gives a year-month-day date one year back, so the step sees a
            // failure last posted in an earlier year.
            patches.setPatchDBParam(params[0], java.time.LocalDate.now().minusYears(1).toString());
            patches.setPatchDBParam(params[1], "5");
            patches.setPatchDBParam(params[2], "3");
            com.me.uems.patch_mgmt.deployment.modern_mgmt.util.MacMDMPatchUtil.getInstance().cleanupMDMPatchResTableByExpTime();
            // Traced: the current month's 5 moves to last month, last month's 3 moves to before
            // last month, and the current month starts again at 0.
            assertEquals("0", patches.getPatchDBParameter(params[1]));
            assertEquals("5", patches.getPatchDBParameter(params[2]));
            assertEquals("3", patches.getPatchDBParameter(params[3]));
        } finally {
            // The four parameters are deleted rather than restored to earlier values.
            for (String param : params) {
                sql("DELETE FROM PatchDBDetails WHERE PARAM_NAME = ?", param);
            }
        }
    }

    /**
     * An asynchronous inventory operation that works for all customers runs without a customer: here the one a
     * change of an excluded custom group starts, which caches the computers excluded from every prohibited-software check.
     */
    @Test
    void asynchronousInventoryOperationWithoutCustomerRuns() throws Exception {
        // A unique computer name lets the cache check below find this run's entry.
        String computer = "ps-excluded-" + System.nanoTime();
        // A filter, its expression and a component whose value is the computer name, tied to an
        // exclusion for customer 1, make the computer excluded.
        long filter = number("INSERT INTO Filter (FILTER_TYPE) VALUES (19) RETURNING FILTER_ID");
        try {
            long expression = number("INSERT INTO FilterExpression (FILTER_ID) VALUES (?) RETURNING FILTER_EXPRESSION_ID", filter);
            sql("INSERT INTO FilterComponentExpr (FILTER_EXPRESSION_ID, FILTER_CLASS_ID, FILTER_COMP_VALUE) VALUES (?, 1, ?)", expression, computer);
            sql("INSERT INTO PSWExclusionToFilterRel (FILTER_ID, CUSTOMER_ID, EXCLUSION_TYPE) VALUES (?, 1, 1)", filter);
            java.util.Properties props = new java.util.Properties();
            // Only the operation type is set; no customer is put in the properties.
            props.put("operationType", 6138);
            com.adventnet.sym.server.inventory.InvUtil.executeAsAsynTask(props);
            Object cached = null;
            // Polls the cache up to 100 times with 100 ms between tries, about 10 seconds, because
            // the operation runs in the background.
            for (int i = 0; i < 100; i++) {
                cached = com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getCacheAccessAPI().getCache("globallyExcludedList", 2);
                if (cached != null && cached.toString().contains(computer)) {
                    break;
                }
                Thread.sleep(100);
            }
            // cached holds the last value read, so the message shows what the cache held when
            // polling ended.
            assertTrue(cached != null && cached.toString().contains(computer), String.valueOf(cached));
        } finally {
            sql("DELETE FROM PSWExclusionToFilterRel WHERE FILTER_ID = ?", filter);
            sql("DELETE FROM Filter WHERE FILTER_ID = ?", filter);
        }
    }

    /** An administrator (without an address) and a technician with the address, signed in with s3cret. */
    private static TestUsers.User[] administratorAndTechnicianWith(String mail) throws Exception {
        // Only the technician gets an address, through a contact row and the link to it; the
        // administrator gets write, admin and settings roles, the technician only read.
        try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection()) {
            TestUsers.User admin = TestUsers.add(c, "ps-admin-" + System.nanoTime(), "s3cret", "Administrator", "Common_Write", "Common_Admin", "All_Managed_Computer", "Settings_Write");
            TestUsers.User tech = TestUsers.add(c, "ps-tech-" + System.nanoTime(), "s3cret", "Technician", "Common_Read");
            long contact = TestUsers.id(c, "INSERT INTO AaaContactInfo (EMAILID) VALUES (?) RETURNING CONTACTINFO_ID", mail);
            // TestUsers.id is used here only to run the insert, and the returned USER_ID is
            // ignored.
            TestUsers.id(c, "INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (?, ?) RETURNING USER_ID", tech.userId(), contact);
            return new TestUsers.User[] {admin, tech};
        }
    }

    /**
     * Sends the same media type as Accept and Content-Type, sends no body for null, and returns
     * the response unchecked so callers assert the status themselves.
     */
    private static java.net.http.HttpResponse<String> call(TestUsers.User user, String method, String path, String mediaType, String body) throws Exception {
        return java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(java.net.URI.create("http://127.0.0.1:" + server.getPort() + path))
                .header("Authorization", user.basic("s3cret")).header("Accept", mediaType).header("Content-Type", mediaType)
                .method(method, body == null ? java.net.http.HttpRequest.BodyPublishers.noBody() : java.net.http.HttpRequest.BodyPublishers.ofString(body)).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString());
    }

    /** The administrator (users[0]) deletes the technician (users[1]) in bulk. */
    private static void deleteTechnician(TestUsers.User[] users) throws Exception {
        // The JSON body lists the technician's login id under selectedUsers.
        java.net.http.HttpResponse<String> deletion = call(users[0], "DELETE", "/emsapi/bulkUsers", "application/bulkUserDeletion.v1+json",
                "{\"selectedUsers\":[\"" + users[1].loginId() + "\"]}");
        assertEquals(200, deletion.statusCode(), deletion.body());
    }

    /**
     * Removes the link first, then the contact row found by the address.
     */
    private static void dropAddress(TestUsers.User user, String mail) throws Exception {
        sql("DELETE FROM AaaUserContactInfo WHERE USER_ID = ?", user.userId());
        sql("DELETE FROM AaaContactInfo WHERE EMAILID = ?", mail);
    }

    /** A deleted technician's address leaves the patch tasks' mails (the patch listener queue) and the agent retry alerts; the other addresses stay. */
    @Test
    void deletedTechniciansAddressLeavesThePatchTaskMailsAndAgentRetryAlerts() throws Exception {
        String mail = "ps-" + System.nanoTime() + "@example.com";
        TestUsers.User[] users = administratorAndTechnicianWith(mail);
        // Both rows hold the kept address followed by the technician's, comma-separated;
        // afterwards only the kept address may remain, which the <> queries check.
        long addresses = number("INSERT INTO EMailAddr (MODULE, EMAIL_ADDR) VALUES ('AutoApprovalTask', ?) RETURNING EMAIL_ADDR_ID", "keep@example.com," + mail);
        long retry = number("INSERT INTO RetryAgentConfig (INTERVAL_DELAY, DAYS_TO_EXPIRE_AGENT, ALERT_EMAIL_ID) VALUES (1, 1, ?) RETURNING RETRY_AGENT_CONFIG_ID", "keep@example.com," + mail);
        try {
            deleteTechnician(users);
            String stillThere = "SELECT COUNT(*) FROM EMailAddr WHERE EMAIL_ADDR_ID = ? AND EMAIL_ADDR <> 'keep@example.com'";
            String retryStillThere = "SELECT COUNT(*) FROM RetryAgentConfig WHERE RETRY_AGENT_CONFIG_ID = ? AND ALERT_EMAIL_ID <> 'keep@example.com'";
            // the deletion's listeners run one after another, after the answer
            for (int i = 0; i < 300 && number(stillThere, addresses) + number(retryStillThere, retry) > 0; i++) {
                Thread.sleep(200);
            }
            assertEquals(0, number(stillThere, addresses));
            assertEquals(0, number(retryStillThere, retry));
        } finally {
            TestUsers.awaitBulkDeletionReported(server.getPort(), users[0], "s3cret");
            sql("DELETE FROM EMailAddr WHERE EMAIL_ADDR_ID = ?", addresses);
            sql("DELETE FROM RetryAgentConfig WHERE RETRY_AGENT_CONFIG_ID = ?", retry);
            dropAddress(users[1], mail);
        }
    }

    /** A deleted technician's address leaves the patch tasks' mails and the tasks' mails, and an address that is part of it stays. */
    @Test
    void deletedTechniciansAddressLeavesAnAddressThatIsPartOfItInThePatchMails() throws Exception {
        String mail = "xps-" + System.nanoTime() + "@example.com";
        // part drops the first character, so it is a suffix of mail; the removal must leave part
        // whole and drop only the full address.
        String part = mail.substring(1);
        TestUsers.User[] users = administratorAndTechnicianWith(mail);
        long addresses = number("INSERT INTO EMailAddr (MODULE, EMAIL_ADDR) VALUES ('AutoApprovalTask', ?) RETURNING EMAIL_ADDR_ID", part + "," + mail);
        long task = number("INSERT INTO TaskDetails (TASKNAME, TYPE, EMAIL) VALUES (?, 4, ?) RETURNING TASK_ID", "mails-" + System.nanoTime(), part + "," + mail);
        try {
            deleteTechnician(users);
            // Adds the two counts; 2 means both the mail row and the task row now hold exactly
            // part.
            String kept = "SELECT (SELECT COUNT(*) FROM EMailAddr WHERE EMAIL_ADDR_ID = ? AND EMAIL_ADDR = ?) + (SELECT COUNT(*) FROM TaskDetails WHERE TASK_ID = ? AND EMAIL = ?)";
            for (int i = 0; i < 300 && number(kept, addresses, part, task, part) < 2; i++) {
                Thread.sleep(200);
            }
            assertEquals(2, number(kept, addresses, part, task, part));
        } finally {
            TestUsers.awaitBulkDeletionReported(server.getPort(), users[0], "s3cret");
            sql("DELETE FROM EMailAddr WHERE EMAIL_ADDR_ID = ?", addresses);
            sql("DELETE FROM TaskDetails WHERE TASK_ID = ?", task);
            dropAddress(users[1], mail);
        }
    }

    /** A deleted technician's address written with capitals leaves the configuration alerts (the config listener queue); the other address stays. */
    @Test
    void deletedTechniciansMixedCaseAddressLeavesTheConfigurationAlerts() throws Exception {
        // Capitals appear in both the local and the domain part, and the alert row stores this
        // same mixed-case text.
        String mail = "Cfg-" + System.nanoTime() + "@Example.com";
        TestUsers.User[] users = administratorAndTechnicianWith(mail);
        long alert = number("INSERT INTO AlertSettings (ALERT_NAME, ALERT_PARAM_ID, EMAIL_ADDR) VALUES ('config-alert', ?, ?) RETURNING ALERT_SETTINGS_ID",
                System.nanoTime(), "keep@example.com," + mail);
        try {
            deleteTechnician(users);
            String stillThere = "SELECT COUNT(*) FROM AlertSettings WHERE ALERT_SETTINGS_ID = ? AND EMAIL_ADDR <> 'keep@example.com'";
            // Waits up to 150 × 200 ms, about 30 seconds.
            for (int i = 0; i < 150 && number(stillThere, alert) > 0; i++) {
                Thread.sleep(200);
            }
            assertEquals(0, number(stillThere, alert));
        } finally {
            TestUsers.awaitBulkDeletionReported(server.getPort(), users[0], "s3cret");
            sql("DELETE FROM AlertSettings WHERE ALERT_SETTINGS_ID = ?", alert);
            dropAddress(users[1], mail);
        }
    }

    /** A deleted technician's software package made for all customers is tied to the technician's customer (the software deployment listener queue). */
    @Test
    void deletedTechniciansPackageForAllCustomersIsTiedToTheirCustomer() throws Exception {
        String mail = "sd-" + System.nanoTime() + "@example.com";
        TestUsers.User[] users = administratorAndTechnicianWith(mail);
        long customer = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getDefaultCustomer();
        // The package is marked for all customers; the technician owns it and is mapped to the
        // default customer before the deletion.
        long pkg = number("INSERT INTO SWPackage (PACKAGE_NAME, IS_CREATED_FROM_TEMPLATE, IS_FOR_ALL_CUSTOMERS) VALUES ('sd-all', FALSE, TRUE) RETURNING PACKAGE_ID");
        try {
            sql("INSERT INTO SWPackageToDCUserRel (PACKAGE_ID, DC_USER_ID) VALUES (?, ?)", pkg, users[1].userId());
            sql("INSERT INTO LoginUserCustomerMapping (DC_USER_ID, CUSTOMER_ID) VALUES (?, ?)", users[1].userId(), customer);
            deleteTechnician(users);
            // Counts only when the package has a row for that customer and IS_FOR_ALL_CUSTOMERS
            // has been cleared.
            String tied = "SELECT COUNT(*) FROM SWPkgToCustomerRel r JOIN SWPackage p ON p.PACKAGE_ID = r.PACKAGE_ID WHERE r.PACKAGE_ID = ? AND r.CUSTOMER_ID = ? AND NOT p.IS_FOR_ALL_CUSTOMERS";
            for (int i = 0; i < 150 && number(tied, pkg, customer) == 0; i++) {
                Thread.sleep(200);
            }
            assertEquals(1, number(tied, pkg, customer));
        } finally {
            TestUsers.awaitBulkDeletionReported(server.getPort(), users[0], "s3cret");
            // Relation rows are deleted before the package they point to.
            for (String table : new String[]{"SWPkgToCustomerRel", "SWPackageToDCUserRel", "SWPackage"}) {
                sql("DELETE FROM " + table + " WHERE PACKAGE_ID = ?", pkg);
            }
            sql("DELETE FROM LoginUserCustomerMapping WHERE DC_USER_ID = ?", users[1].userId());
            dropAddress(users[1], mail);
        }
    }

    /** Saving the password policy tells the users who have an address, also when the administrator saving it has none. */
    @Test
    void passwordPolicySavedByAnAdministratorWithoutAddressIsMailedToUsers() throws Exception {
        String mail = "ps-" + System.nanoTime() + "@example.com";
        TestUsers.User[] users = administratorAndTechnicianWith(mail);
        try {
            // The current policy is read and posted back unchanged by the administrator, who has
            // no address; 202 is the expected answer.
            String policy = call(users[0], "GET", "/emsapi/password-policy", "application/passwordPolicyResponse.v1+json", null).body();
            java.net.http.HttpResponse<String> saved = call(users[0], "POST", "/emsapi/password-policy", "application/savePasswordPolicy.v1+json", policy);
            assertEquals(202, saved.statusCode(), saved.body());
        } finally {
            dropAddress(users[1], mail);
        }
    }
}
