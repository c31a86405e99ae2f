/*
 * Creates a DeviceEnrollmentRequest row and queues an Authenticate check-in for its id through
 * AuthenticateProcessor.processQueuedCommand. It then expects the check-in's UDID to be stored on
 * that same request row.
 */
package com.me.mdm.server.enrollment.checkin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.server.start.ServerStart;

import java.io.File;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AuthenticateProcessorTest {

    @Test
    void authenticateCheckinStoresTheDeviceUdidOnItsEnrollmentRequest() throws Exception {
        ServerStart.applySchema(new File("home"));
        DataObject dataObject = DataAccess.constructDataObject();
        Row request = new Row("DeviceEnrollmentRequest");
        request.set("REQUEST_STATUS", 1);
        request.set("PLATFORM_TYPE", 1);
        dataObject.addRow(request);
        // The object returned by add holds the generated ENROLLMENT_REQUEST_ID, which the next
        // line reads.
        dataObject = DataAccess.add(dataObject);
        Long erid = (Long) dataObject.getFirstValue("DeviceEnrollmentRequest", "ENROLLMENT_REQUEST_ID");

        // The request id is sent as a string. CUSTOMER_ID and reqTime are filled in, but only the
        // UDID is asserted.
        JSONObject queued = new JSONObject()
                .put("hashPlist", new JSONObject().put("MessageType", "Authenticate"))
                .put("ENROLLMENT_REQUEST_ID", String.valueOf(erid))
                .put("CUSTOMER_ID", 1L)
                .put("UDID", "00008030-AUTH-TEST")
                .put("reqTime", System.currentTimeMillis());
        new AuthenticateProcessor().processQueuedCommand(queued);

        // The row is read again by its id, so the UDID checked is the one the processor stored.
        DataObject stored = DataAccess.get("DeviceEnrollmentRequest", new Criteria(Column.getColumn("DeviceEnrollmentRequest", "ENROLLMENT_REQUEST_ID"), erid, QueryConstants.EQUAL));
        assertEquals("00008030-AUTH-TEST", stored.getFirstValue("DeviceEnrollmentRequest", "UDID"));
    }
}
