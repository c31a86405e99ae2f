/*
 * Checks SharedIpadUserDeleteHandler.checkIfUserLoggedIn against logon data. It makes a device
 * resource and a user resource and asks first with no logon rows, where the answer must be false.
 * It then adds a logon record for that user on the device and marks it as the device's current
 * logon. After that, the user's name must count as logged in and another name must not. The
 * finally block removes the logon rows and both resources.
 */
package com.adventnet.sym.server.mdm.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.server.start.ServerStart;

import java.io.File;

import org.junit.jupiter.api.Test;

/** Only the user logged on to the device now counts as logged in; a device without a current logon has none. */
class SharedIpadUserDeleteHandlerTest {

    @Test
    void onlyTheCurrentLogonUserIsLoggedIn() throws Exception {
        ServerStart.applySchema(new File("home"));
        // The clock stamp keeps the resource names of this run apart from other rows with the same
        // prefixes.
        long stamp = System.nanoTime();
        Long deviceId = null;
        Long userId = null;
        try {
            DataObject resources = DataAccess.constructDataObject();
            Row device = new Row("Resource");
            device.set("NAME", "ipad-" + stamp);
            // Type 120 marks the device and type 2 the user, as in the other device setups here.
            device.set("RESOURCE_TYPE", 120);
            Row user = new Row("Resource");
            user.set("NAME", "user-" + stamp);
            user.set("RESOURCE_TYPE", 2);
            resources.addRow(device);
            resources.addRow(user);
            DataAccess.add(resources);
            deviceId = (Long) device.get("RESOURCE_ID");
            userId = (Long) user.get("RESOURCE_ID");
            SharedIpadUserDeleteHandler handler = new SharedIpadUserDeleteHandler();
            // With no CurrentComputerLogon row the device has no logged-in user, whatever name is
            // asked for.
            assertFalse(handler.checkIfUserLoggedIn(deviceId, "user-" + stamp));

            DataObject logon = DataAccess.constructDataObject();
            // A logon record alone is history; the CurrentComputerLogon row that points at its
            // RECORD_ID makes it the device's current logon.
            Row record = new Row("UserLogonInfo");
            record.set("COMPUTER_RESOURCE_ID", deviceId);
            record.set("USER_RESOURCE_ID", userId);
            record.set("LOGON_TIME", 1000L);
            logon.addRow(record);
            DataAccess.add(logon);
            DataObject current = DataAccess.constructDataObject();
            Row currentRow = new Row("CurrentComputerLogon");
            currentRow.set("COMPUTER_RESOURCE_ID", deviceId);
            currentRow.set("RECORD_ID", record.get("RECORD_ID"));
            current.addRow(currentRow);
            DataAccess.add(current);

            assertTrue(handler.checkIfUserLoggedIn(deviceId, "user-" + stamp));
            // A name that does not match the current logon's user is not logged in, even on a
            // device with a current logon.
            assertFalse(handler.checkIfUserLoggedIn(deviceId, "other-" + stamp));
        } finally {
            // deviceId and userId are set together after the add, so null means nothing was
            // written and there is nothing to delete.
            if (deviceId != null) {
                DataAccess.delete(new Criteria(Column.getColumn("CurrentComputerLogon", "COMPUTER_RESOURCE_ID"), deviceId, QueryConstants.EQUAL));
                DataAccess.delete(new Criteria(Column.getColumn("UserLogonInfo", "COMPUTER_RESOURCE_ID"), deviceId, QueryConstants.EQUAL));
                DataAccess.delete(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), new Long[]{deviceId, userId}, QueryConstants.IN));
            }
        }
    }
}
