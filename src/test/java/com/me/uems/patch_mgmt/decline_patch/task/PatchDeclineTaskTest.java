/*
 * Submits PatchDeclineTask through the scheduler API with properties naming one fresh patch id and
 * a user. It then polls the database until CustomerPatchStatus holds that patch with status 212
 * for the current customer. It also checks for one DeclinedPatches row that links the patch, the
 * customer and the all-managed-computers group. The finally block removes the rows for the patch
 * in every case. It deletes the group's DeclinedPatchGroups rows only when none existed before the
 * test. count and execute share prepare, which binds arguments by position.
 */
package com.me.uems.patch_mgmt.decline_patch.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The patch API's decline, handed to the scheduler, declines the patches for all the customer's managed computers. */
class PatchDeclineTaskTest {

    @Test
    void thePatchesAreDeclinedForTheCustomerAndItsAllComputersGroup() throws Exception {
        ServerStart.applySchema(new File("home"));
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        // The returned id is the GROUP_RESOURCE_ID that the DeclinedPatches and
        // DeclinedPatchGroups queries match on.
        Long allComputers = CustomGroupingHandler.createAllManagedComputersGroup(customerId);
        // A patch id that differs from run to run; nanoTime 123456789012 gives 123456789012 %
        // 100000000 = 56789012, so the id is 956789012. Because nanoTime may be negative, the id
        // can also fall below 900000000.
        long patchId = 900000000L + System.nanoTime() % 100000000L;
        ArrayList<Long> patchList = new ArrayList<>();
        patchList.add(patchId);
        Properties taskProps = new Properties();
        taskProps.put("patchList", patchList);
        taskProps.put("userID", 1L);
        taskProps.put("userName", "admin");
        // Read before the task runs, so the cleanup deletes the group's declining rows only if
        // this test created them.
        boolean groupWasDeclining = count("SELECT COUNT(*) FROM DeclinedPatchGroups WHERE GROUP_RESOURCE_ID = ?", allComputers) > 0;
        HashMap taskInfoMap = new HashMap();
        taskInfoMap.put("taskName", "PatchDeclineTask");
        taskInfoMap.put("schedulerTime", System.currentTimeMillis());
        try {
            // The task runs asynchronously, so the checks below must wait for its rows to appear.
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.uems.patch_mgmt.decline_patch.task.PatchDeclineTask", taskInfoMap, taskProps);
            String declined = "SELECT COUNT(*) FROM CustomerPatchStatus WHERE PATCH_ID = ? AND CUSTOMER_ID = ? AND STATUS_ID = 212";
            // Polls up to 100 times, 100 ms apart (about 10 seconds), and stops as soon as the
            // status row exists; if it never appears, the next assertion fails with 0.
            for (int i = 0; i < 100 && count(declined, patchId, customerId) == 0; i++) {
                Thread.sleep(100);
            }
            // Requires exactly one row, so a duplicated status row also fails the test.
            assertEquals(1, count(declined, patchId, customerId));
            assertEquals(1, count("SELECT COUNT(*) FROM DeclinedPatches WHERE PATCH_ID = ? AND CUSTOMER_ID = ? AND GROUP_RESOURCE_ID = ?", patchId, customerId, allComputers));
        } finally {
            // Deletes by patch id alone, which the run-specific id keeps to this test's rows.
            execute("DELETE FROM CustomerPatchStatus WHERE PATCH_ID = ?", patchId);
            execute("DELETE FROM DeclinedPatches WHERE PATCH_ID = ?", patchId);
            if (!groupWasDeclining) {
                execute("DELETE FROM DeclinedPatchGroups WHERE GROUP_RESOURCE_ID = ?", allComputers);
            }
        }
    }

    /**
     * COUNT(*) returns one row, so count reads the first column of that row without checking
     * next().
     */
    private static int count(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement st = prepare(c, sql, values); ResultSet rs = st.executeQuery()) {
            rs.next();
            return rs.getInt(1);
        }
    }

    private static void execute(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement st = prepare(c, sql, values)) {
            st.execute();
        }
    }

    /**
     * Binds values to placeholders 1..n in order with setObject; the caller's try-with-resources
     * closes the statement.
     */
    private static PreparedStatement prepare(Connection c, String sql, Object... values) throws Exception {
        PreparedStatement st = c.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            st.setObject(i + 1, values[i]);
        }
        return st;
    }
}
