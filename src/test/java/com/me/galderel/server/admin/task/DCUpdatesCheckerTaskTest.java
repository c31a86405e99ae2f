/*
 * Two tests of DCUpdatesCheckerTask on an applied schema. The first sets the updates parameter to
 * started, runs the check, and expects success. The second clears the stored API ticket, passes
 * product details holding a ticket and a build number, and expects the ticket to be stored.
 */
package com.me.galderel.server.admin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.me.devicemanagement.framework.server.util.UpdatesParamUtil;
import com.me.server.start.ServerStart;
import com.me.server.start.TestUsers;

import java.io.File;
import java.sql.Connection;
import java.util.Properties;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

class DCUpdatesCheckerTaskTest {

    @Test
    void aCheckStartedFromTheConsoleIsMarkedDone() throws Exception {
        // CheckForUpdatesUtil.reInvokeTask marks the task "started" and waits for it to finish the check
        ServerStart.applySchema(new File("home"));
        // Puts the parameter in the state a console-started check leaves it in before executeTask
        // runs.
        UpdatesParamUtil.updateUpdParams("UpdatesCheckerTask", "started");
        new DCUpdatesCheckerTask().executeTask(new Properties());
        assertEquals("success", UpdatesParamUtil.getUpdParameter("UpdatesCheckerTask"));
    }

    @Test
    void theFirstCommercialSoftwareTicketIsStored() throws Exception {
        ServerStart.applySchema(new File("home"));
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Removing any stored API_TICKET makes the ticket given below the first one, which is
            // the case under test.
            TestUsers.update(c, "DELETE FROM InvCommSWParams WHERE PARAM_NAME = ?", "API_TICKET");
        }
        JSONObject otherProps = new JSONObject();
        otherProps.put("comm_sw_ticket", "ticket-1");
        otherProps.put("BuildNumber", "100");
        new DCUpdatesCheckerTask().updateProductSpecificDetails(otherProps);
        assertEquals("ticket-1", InvDBUtil.getCommSWParameter("API_TICKET"));
    }
}
