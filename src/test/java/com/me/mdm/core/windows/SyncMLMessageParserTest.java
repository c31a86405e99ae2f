/*
 * Tests parsing of inbound SyncML text: XML2SyncMLMessageConverter turns it into a SyncMLMessage,
 * and SyncMLMessageParser reads that message's header or alerts into JSON. The header test takes
 * its server address from a NAT-change payload, so the customer and IDs put into that address come
 * back out of the header. The alert test passes the parsed alerts through WindowsSyncMLAlert. The
 * remaining tests check response commands and input that must be refused.
 */
package com.me.mdm.core.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.mdm.agent.handlers.windows.WindowsSyncMLAlert;
import com.me.mdm.framework.syncml.core.SyncMLMessage;
import com.me.mdm.framework.syncml.core.data.Item;
import com.me.mdm.framework.syncml.responsecmds.ResultsResponseCommand;
import com.me.mdm.framework.syncml.responsecmds.StatusResponseCommand;
import com.me.mdm.framework.syncml.xml.XML2SyncMLMessageConverter;
import com.me.mdm.server.windows.profile.payload.WindowsPayload;
import com.me.mdm.server.windows.profile.payload.transform.DO2WindowsNATChangePayload;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SyncMLMessageParserTest {

    @BeforeAll
    public static void schema() throws Exception {
        // Creates the schema from the home folder once, before any test in this class runs.
        com.me.server.start.ServerStart.applySchema(new java.io.File("home"));
    }

    /**
     * Wraps a body in a minimal SyncML 1.2 envelope. The target LocURI is the given server address
     * and the source is always DEVICE-1, which is the UDID the tests expect back. The body is
     * placed before <Final/>, so every message built here is marked as the final one.
     */
    private static String message(String serverAddress, String body) {
        return "<SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1.2</VerDTD><VerProto>DM/1.2</VerProto>"
                + "<SessionID>1</SessionID><MsgID>2</MsgID><Target><LocURI>" + serverAddress + "</LocURI></Target>"
                + "<Source><LocURI>DEVICE-1</LocURI></Source></SyncHdr><SyncBody>" + body + "<Final/></SyncBody></SyncML>";
    }

    @Test
    void headerOfDevicePostingToTheAddressTheNatChangeProfileSets() throws Exception {
        WritableDataObject dataObject = new WritableDataObject();
        // The NAT row supplies the address and HTTPS port, and the customer row supplies ID 7,
        // which the header later reports as the string "7".
        Row nat = new Row("NATChangePolicy");
        nat.set("NEW_NAT_ADDRESS", "127.0.0.1");
        nat.set("NEW_NAT_HTTPS_PORT", 8443);
        dataObject.addRow(nat);
        Row customer = new Row("CollnToCustomerRel");
        customer.set("CUSTOMER_ID", 7L);
        dataObject.addRow(customer);
        WindowsPayload payload = new DO2WindowsNATChangePayload().createPayload(dataObject);
        // The address carries %erid%, %muid% and %authtoken% placeholders, filled here with 11, 12
        // and key. The & is escaped as &amp; because the address is spliced into XML text, where a
        // bare & would not parse.
        String address = payload.getReplacePayloadCommand().getRequestItems().get(0).getData().toString()
                .replace("%erid%", "11").replace("%muid%", "12").replace("%authtoken%", "key").replace("&", "&amp;");

        SyncMLMessage syncML = new XML2SyncMLMessageConverter().transform(message(address, ""));
        JSONObject header = new SyncMLMessageParser().parseSyncMLMessageHeader(syncML);

        assertEquals("DEVICE-1", header.getString("UDID"));
        assertEquals("7", header.getString("CUSTOMER_ID"));
        assertEquals("11", header.getString("ENROLLMENT_REQUEST_ID"));
        assertEquals("12", header.getString("MANAGED_USER_ID"));
        assertTrue(syncML.getSyncBody().isFinalMessage());
    }

    @Test
    void alertItemsBindToWindowsSyncMLAlertsAndSessionAlertsAddNone() throws Exception {
        // The first Alert has no Item and the second has two. Only the two items should become
        // alerts, and both come from the second Alert.
        String body = "<Alert><CmdID>1</CmdID><Data>1201</Data></Alert>"
                + "<Alert><CmdID>2</CmdID><Data>1224</Data><Item><Source><LocURI>./Vendor/MSFT/DMClient/Provider/MEMDM/Push/ChannelURI</LocURI></Source>"
                + "<Meta><Type xmlns=\"syncml:metinf\">com.microsoft:mdm.pushchannelrenew</Type><Format xmlns=\"syncml:metinf\">chr</Format></Meta>"
                + "<Data>https://wns.example/?token=a</Data></Item>"
                + "<Item><Meta><Type xmlns=\"syncml:metinf\">com.microsoft/MDM/LoginStatus</Type></Meta><Data>user</Data></Item></Alert>";
        SyncMLMessage syncML = new XML2SyncMLMessageConverter().transform(message("https://127.0.0.1/mdm/client/v1/wpserver", body));

        // The UDID and customer passed here are copied into each alert; the customer comes back as
        // the string "7".
        JSONArray alerts = new SyncMLMessageParser().parseSyncMLAlertRequest(syncML, "DEVICE-1", 7L);
        List<WindowsSyncMLAlert> list = new WindowsSyncMLAlert().getSyncMLAlertList(alerts);

        assertEquals(2, list.size());
        // The item's Meta Type becomes the alert meta, and its Source LocURI becomes the alert
        // source.
        assertEquals("com.microsoft:mdm.pushchannelrenew", list.get(0).getAlertItemMeta());
        assertEquals("./Vendor/MSFT/DMClient/Provider/MEMDM/Push/ChannelURI", list.get(0).getAlertItemSource());
        assertEquals("https://wns.example/?token=a", list.get(0).getAlertItemData());
        assertEquals("DEVICE-1", list.get(0).getDeviceUDID());
        assertEquals("7", list.get(0).getCustomerId());
        assertEquals("user", list.get(1).getAlertItemData());
        // The second item has no Source element, so its source stays null.
        assertNull(list.get(1).getAlertItemSource());
    }

    @Test
    void resultsAndStatusesAreResponsesWithTheirItems() throws Exception {
        // A Status with no Item is followed by a Results element with one Item. Both are expected
        // among the response commands in document order.
        String body = "<Status><CmdID>1</CmdID><MsgRef>1</MsgRef><CmdRef>0</CmdRef><Cmd>SyncHdr</Cmd><Data>200</Data></Status>"
                + "<Results><CmdID>3</CmdID><MsgRef>1</MsgRef><CmdRef>MDMQuickScan</CmdRef>"
                + "<Item><Source><LocURI>./DevDetail/Ext/WlanIPv4Address</LocURI></Source><Data>10.0.0.2</Data></Item></Results>";
        SyncMLMessage syncML = new XML2SyncMLMessageConverter().transform(message("https://127.0.0.1/", body));

        StatusResponseCommand status = assertInstanceOf(StatusResponseCommand.class, syncML.getSyncBody().getResponseCmds().get(0));
        assertEquals("200", status.getData());
        // A Status without items yields a null item list, not an empty one.
        assertNull(status.getResponseItems());
        ResultsResponseCommand results = assertInstanceOf(ResultsResponseCommand.class, syncML.getSyncBody().getResponseCmds().get(1));
        // CmdRef is kept as text even when it is not a number.
        assertEquals("MDMQuickScan", results.getCmdRef());
        Item item = results.getResponseItems().get(0);
        assertEquals("./DevDetail/Ext/WlanIPv4Address", item.getSource().getLocUri());
        assertEquals("10.0.0.2", item.getData());
    }

    @Test
    void notSyncMLOrWithADoctypeIsRefused() {
        // A root element other than SyncML is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new XML2SyncMLMessageConverter().transform("<Envelope/>"));
        // A document that declares a DOCTYPE with an external entity must fail. Only the fact that
        // some exception is thrown is checked, not its type.
        assertThrows(Exception.class, () -> new XML2SyncMLMessageConverter().transform(
                "<!DOCTYPE SyncML [<!ENTITY x SYSTEM \"file:///etc/passwd\">]><SyncML><SyncHdr/></SyncML>"));
    }
}
