/*
 * Each test gives a DeviceCommand a command UUID, has a query generator render the command plist
 * for it, and parses that text with the dd-plist parser. The parsed dictionary is what a device
 * would receive. The certificate-list test needs no database. The hybrid name test first writes a
 * ManagedDeviceExtn row for id 97101 and passes that id to the generator, so the expected names
 * come from the stored row.
 */
package com.adventnet.sym.server.mdm.ios.payload;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.server.mdm.command.DeviceCommand;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.me.mdm.server.command.ios.QueryGenerator.MacOSHybridDeviceNameCommandQueryGenerator;
import com.me.mdm.server.command.ios.QueryGenerator.ScepPreCertListCmdQueryGenerator;
import com.me.server.start.ServerStart;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/** The Apple MDM commands the query generators hand to a device, read back as the device reads them. */
class PayloadHandlerTest {

    /**
     * Encodes the text as UTF-8 bytes and casts the parsed root to NSDictionary; a root of any
     * other type throws ClassCastException.
     */
    private static NSDictionary parse(String plist) throws Exception {
        return (NSDictionary) PropertyListParser.parse(plist.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void certificateListCommandCarriesTheDeviceCommandsUUID() throws Exception {
        DeviceCommand deviceCommand = new DeviceCommand();
        // The UUID, with its suffix, is expected back unchanged in CommandUUID.
        deviceCommand.commandUUID = "ScepPreCertList;Collection=42";

        NSDictionary root = parse(new ScepPreCertListCmdQueryGenerator().createCmdQuery(deviceCommand, "udid-1", 1L, new HashMap()));

        assertEquals("ScepPreCertList;Collection=42", root.objectForKey("CommandUUID").toString());
        NSDictionary command = (NSDictionary) root.objectForKey("Command");
        assertEquals("CertificateList", command.objectForKey("RequestType").toString());
        // toJavaObject turns the plist boolean into a Boolean, so it can be compared with false.
        assertEquals(false, command.objectForKey("ManagedOnly").toJavaObject());
    }

    @Test
    void hybridNameCommandSetsHostAndDeviceNameFromTheStoredName() throws Exception {
        ServerStart.applySchema(new File("home"));
        // Deleting before inserting keeps a rerun from hitting a duplicate key.
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            st.execute("DELETE FROM ManagedDeviceExtn WHERE MANAGED_DEVICE_ID = 97101");
            st.execute("INSERT INTO ManagedDeviceExtn (MANAGED_DEVICE_ID, NAME) VALUES (97101, 'design-mac')");
        }
        DeviceCommand deviceCommand = new DeviceCommand();
        deviceCommand.commandUUID = "MacOSHybridDeviceName";

        // The 97101L argument matches the seeded MANAGED_DEVICE_ID, which links the generator to
        // the stored name.
        NSDictionary root = parse(new MacOSHybridDeviceNameCommandQueryGenerator().createCmdQuery(deviceCommand, "udid-2", 97101L, new HashMap()));

        NSDictionary command = (NSDictionary) root.objectForKey("Command");
        assertEquals("Settings", command.objectForKey("RequestType").toString());
        NSArray settings = (NSArray) command.objectForKey("Settings");
        // Exactly two entries are expected, HostName first and then DeviceName, and both carry the
        // stored name.
        assertEquals(2, settings.count());
        NSDictionary hostName = (NSDictionary) settings.objectAtIndex(0);
        NSDictionary deviceName = (NSDictionary) settings.objectAtIndex(1);
        assertEquals("HostName", hostName.objectForKey("Item").toString());
        assertEquals("design-mac", hostName.objectForKey("HostName").toString());
        assertEquals("DeviceName", deviceName.objectForKey("Item").toString());
        assertEquals("design-mac", deviceName.objectForKey("DeviceName").toString());
    }
}
