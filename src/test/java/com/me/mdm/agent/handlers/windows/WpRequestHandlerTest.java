/*
 * Drives WpRequestHandler.processRequest with hand-built DeviceRequest objects and checks the XML
 * text it returns. The discovery test needs no database: the same SOAP Discover envelope is
 * answered with an OnPremise or a Federated policy depending on whether requestMap carries
 * genericID. The session test stores a managed device and sends a SyncML message first from its
 * UDID, then from an unknown UDID. It deletes the device's rows afterwards.
 */
package com.me.mdm.agent.handlers.windows;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.mdm.agent.handlers.DeviceRequest;
import com.me.mdm.agent.handlers.WpRequestHandler;
import com.me.server.start.ServerStart;

import java.io.File;

import org.junit.jupiter.api.Test;

/** Windows device requests through WpRequestHandler: discovery by enrollment kind, and a management session. */
class WpRequestHandlerTest {

    /**
     * A SOAP Discover request with a fixed MessageID and RequestVersion 5.0. The answer must echo
     * the version as EnrollmentVersion and the id as RelatesTo.
     */
    private static final String DISCOVER = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\">"
            + "<s:Header><a:MessageID>urn:uuid:m1</a:MessageID></s:Header><s:Body><Discover xmlns=\"http://schemas.microsoft.com/windows/management/2012/01/enrollment\">"
            + "<request><EmailAddress>u@example.org</EmailAddress><RequestVersion>5.0</RequestVersion></request></Discover></s:Body></s:Envelope>";

    /**
     * Only the request type and body are set here. The discovery test uses requestMap on a new
     * DeviceRequest directly, so it must already exist.
     */
    private static DeviceRequest request(String type, String body) {
        DeviceRequest deviceRequest = new DeviceRequest();
        deviceRequest.deviceRequestType = type;
        deviceRequest.deviceRequestData = body;
        return deviceRequest;
    }

    @Test
    void discoveryTellsTheAuthenticationOfTheEnrollmentKind() throws Exception {
        String userEnrollment = new WpRequestHandler().processRequest(request("discover", DISCOVER));
        assertTrue(userEnrollment.contains("<AuthPolicy>OnPremise</AuthPolicy>"), userEnrollment);
        assertTrue(userEnrollment.contains("<EnrollmentVersion>5.0</EnrollmentVersion>"), userEnrollment);
        assertTrue(userEnrollment.contains("<a:RelatesTo>urn:uuid:m1</a:RelatesTo>"), userEnrollment);

        DeviceRequest modern = request("discover", DISCOVER);
        // A genericID entry in requestMap is the only difference from the first request, and it
        // must switch the policy to Federated.
        modern.requestMap.put("genericID", "g1");
        assertTrue(new WpRequestHandler().processRequest(modern).contains("<AuthPolicy>Federated</AuthPolicy>"));
    }

    @Test
    void aManagementSessionIsAnsweredCommandByCommand() throws Exception {
        // The schema is applied inside this test because only this test uses the database.
        ServerStart.applySchema(new File("home"));
        // A nanoTime customer id, with the UDID derived from it, keeps this device apart from
        // other data.
        long customerId = System.nanoTime();
        String udid = "wp-server-" + customerId;
        DataObject dataObject = DataAccess.constructDataObject();
        Row resource = new Row("Resource");
        resource.set("NAME", udid);
        resource.set("RESOURCE_TYPE", 120);
        resource.set("CUSTOMER_ID", customerId);
        Row device = new Row("ManagedDevice");
        // The device row takes the unsaved resource row's RESOURCE_ID, and both rows are added in
        // one call; deviceId is read from the resource row after add.
        device.set("RESOURCE_ID", resource.get("RESOURCE_ID"));
        device.set("UDID", udid);
        device.set("PLATFORM_TYPE", 3);
        device.set("MANAGED_STATUS", 2);
        dataObject.addRow(resource);
        dataObject.addRow(device);
        DataAccess.add(dataObject);
        Long deviceId = (Long) resource.get("RESOURCE_ID");
        try {
            // The header targets the wpserver URL with cid set to this customer, and its source
            // LocURI is %s, filled with a UDID by String.format. The body holds an Alert with
            // CmdID 2 and a Replace with CmdID 3 that reports the device language.
            String syncML = "<SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1.2</VerDTD><VerProto>DM/1.2</VerProto><SessionID>7</SessionID><MsgID>1</MsgID>"
                    + "<Target><LocURI>https://127.0.0.1/wpserver?cid=" + customerId + "</LocURI></Target><Source><LocURI>" + "%s" + "</LocURI></Source></SyncHdr>"
                    + "<SyncBody><Alert><CmdID>2</CmdID><Data>1201</Data></Alert><Replace><CmdID>3</CmdID><Item><Source><LocURI>./DevInfo/Lang</LocURI></Source><Data>en-US</Data></Item></Replace><Final/></SyncBody></SyncML>";
            String answer = new WpRequestHandler().processRequest(request("wpserver", String.format(syncML, udid)));
            // Each Status in the answer points back by CmdRef, 0 for the header and 2 and 3 for
            // the commands, and each must carry 200. The answer must also be addressed to the
            // UDID, and an AgentContact row must now exist for the device.
            assertTrue(answer.contains("<CmdRef>0</CmdRef><Cmd>SyncHdr</Cmd><Data>200</Data>"), answer);
            assertTrue(answer.contains("<CmdRef>2</CmdRef><Cmd>Alert</Cmd><Data>200</Data>"), answer);
            assertTrue(answer.contains("<CmdRef>3</CmdRef><Cmd>Replace</Cmd><Data>200</Data>"), answer);
            assertTrue(answer.contains("<Target><LocURI>" + udid + "</LocURI></Target>"), answer);
            assertFalse(DataAccess.get("AgentContact", new Criteria(Column.getColumn("AgentContact", "RESOURCE_ID"), deviceId, QueryConstants.EQUAL)).isEmpty());

            // For an unknown UDID, the header must get 401 and the Replace command no status at
            // all.
            String refused = new WpRequestHandler().processRequest(request("wpserver", String.format(syncML, "unknown-" + udid)));
            assertTrue(refused.contains("<Cmd>SyncHdr</Cmd><Data>401</Data>") && !refused.contains("<Cmd>Replace</Cmd>"), refused);
        } finally {
            // The AgentContact and ManagedDevice rows are deleted before the Resource row whose id
            // they carry.
            DataAccess.delete(new Criteria(Column.getColumn("AgentContact", "RESOURCE_ID"), deviceId, QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), deviceId, QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), deviceId, QueryConstants.EQUAL));
        }
    }
}
