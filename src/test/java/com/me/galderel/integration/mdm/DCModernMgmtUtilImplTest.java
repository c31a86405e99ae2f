/*
 * Seeds one computer, whose ID is drawn from a range by nanoTime, with two MAC addresses. Each
 * address gets a DeployedMACAddresses row and a server-type DeployedMachines row: the first with
 * the deployed live status, the second with the next status value. The tests ask the modern
 * management API for device IDs and for MAC validation by machine type, and the second test
 * briefly marks the computer as managed. All tests share the rows through static fields set in
 * setUp. clean deletes machines first, then addresses, then the computer's MAC relations.
 */
package com.me.galderel.integration.mdm;

import com.adventnet.db.api.RelationalAPI;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.osd.server.constants.OSDConstants;
import com.me.server.start.ServerStart;
import com.me.server.start.TestUsers;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A computer's OS deployment devices are its MAC addresses that were deployed with an image, by machine type; a deployed MAC
 * address is offered as a new device until its computer is managed.
 */
class DCModernMgmtUtilImplTest {

    /**
     * The base plus the nanoTime remainder gives an ID from 980000000 to 980999999; for example, a
     * remainder of 123456 gives 980123456.
     */
    private static final long COMPUTER = 980000000L + (System.nanoTime() % 1000000L);
    /**
     * The hex form of nanoTime is appended to each MAC string, so addresses seeded by separate
     * runs differ from each other.
     */
    private static final String SUFFIX = Long.toHexString(System.nanoTime());
    /**
     * MAC_ADDRESS_ID of the address with the deployed live status; it is expected back as the one
     * server device.
     */
    private static long deployed;
    /**
     * MAC_ADDRESS_ID of the address whose live status is one past the deployed value, so it stands
     * for a status other than deployed.
     */
    private static long pending;

    @BeforeAll
    static void setUp() throws Exception {
        // server.home is set before the schema is applied, pointing at home under the working
        // directory.
        System.setProperty("server.home", new File("home").getAbsolutePath());
        ServerStart.applySchema(new File("home"));
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            deployed = addMac(c, "aa:" + SUFFIX, OSDConstants.TARGET_DEPLOYED_STATUS);
            pending = addMac(c, "bb:" + SUFFIX, OSDConstants.TARGET_DEPLOYED_STATUS + 1);
        }
    }

    /**
     * Links the MAC to COMPUTER, records it as a deployed address, and adds a server-type machine
     * row with the given status. It returns the generated address ID, which the machine row also
     * holds.
     */
    private static long addMac(Connection c, String mac, int liveStatus) throws Exception {
        TestUsers.id(c, "INSERT INTO ManagedComputerMacRel (RESOURCE_ID, MAC_ADDRESS) VALUES (?, ?) RETURNING RESOURCE_ID", COMPUTER, mac);
        long id = TestUsers.id(c, "INSERT INTO DeployedMACAddresses (MAC_ADDRESS) VALUES (?) RETURNING MAC_ADDRESS_ID", mac);
        TestUsers.id(c, "INSERT INTO DeployedMachines (MAC_ADDRESS_ID, LIVE_STATUS, MACHINE_TYPE) VALUES (?, ?, ?) RETURNING MACHINE_ID",
                id, liveStatus, OSDConstants.SERVER_OS_STATUS);
        return id;
    }

    @AfterAll
    static void clean() throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Machine rows go first because they hold the address ID; both statements bind the
            // same two IDs.
            for (String sql : new String[]{"DELETE FROM DeployedMachines WHERE MAC_ADDRESS_ID IN (?, ?)", "DELETE FROM DeployedMACAddresses WHERE MAC_ADDRESS_ID IN (?, ?)"}) {
                try (PreparedStatement ps = c.prepareStatement(sql)) {
                    ps.setLong(1, deployed);
                    ps.setLong(2, pending);
                    ps.executeUpdate();
                }
            }
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM ManagedComputerMacRel WHERE RESOURCE_ID = ?")) {
                ps.setLong(1, COMPUTER);
                ps.executeUpdate();
            }
        }
    }

    @Test
    void onlyTheDeployedMacAddressesOfTheTypeCount() throws Exception {
        // Only the deployed address qualifies for the server type; the pending one is left out
        // because of its live status.
        List<String> servers = DCApiFactoryProvider.getModernManagementUtilAPI().getOSDDeviceIds(new Long[]{COMPUTER}, OSDConstants.SERVER_OS_STATUS);
        assertEquals(1, servers.size());
        // Both sides are turned into strings so the check holds whatever type the list element has
        // at run time.
        assertEquals(String.valueOf(deployed), String.valueOf(servers.get(0)));
        // Every seeded machine is of server type, so asking for the desktop type finds nothing.
        assertEquals(0, DCApiFactoryProvider.getModernManagementUtilAPI().getOSDDeviceIds(new Long[]{COMPUTER}, OSDConstants.DESKTOP_OS_STATUS).size());
    }

    @Test
    void deployedMacAddressesAreOfferedUntilTheirComputerIsManaged() throws Exception {
        // A mutable copy is passed in, since List.of alone gives an immutable list.
        Map found = DCApiFactoryProvider.getModernManagementUtilAPI().validateMacAddress(new ArrayList<>(List.of("aa:" + SUFFIX, "bb:" + SUFFIX)), OSDConstants.SERVER_OS_STATUS);
        List succeeded = (List) found.get("succeededEntries");
        assertEquals(1, succeeded.size());
        // The one succeeded entry is a map whose isServer flag matches the server machine type
        // that was asked for.
        assertEquals(Boolean.TRUE, ((Map) succeeded.get(0)).get("isServer"));
        // The pending address is not deployed, so it comes back under notFoundData exactly as it
        // was given.
        assertEquals(List.of("bb:" + SUFFIX), found.get("notFoundData"));
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Adding COMPUTER to ManagedComputer stops the deployed address from being offered;
            // the finally block removes the row again so the other tests see an unmanaged
            // computer.
            TestUsers.id(c, "INSERT INTO ManagedComputer (RESOURCE_ID) VALUES (?) RETURNING RESOURCE_ID", COMPUTER);
        }
        try {
            found = DCApiFactoryProvider.getModernManagementUtilAPI().validateMacAddress(new ArrayList<>(List.of("aa:" + SUFFIX)), OSDConstants.SERVER_OS_STATUS);
            assertEquals(0, ((List) found.get("succeededEntries")).size());
        } finally {
            try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement("DELETE FROM ManagedComputer WHERE RESOURCE_ID = ?")) {
                ps.setLong(1, COMPUTER);
                ps.executeUpdate();
            }
        }
    }

    @Test
    void anUpperCaseMacAddressFoundAsAskedIsNotAlsoNotFound() throws Exception {
        // Uppercased so the address is stored and asked for in the same case; the test checks that
        // it lands in succeeded and not also in notFoundData.
        String mac = ("cc:" + SUFFIX).toUpperCase();
        long id;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            id = TestUsers.id(c, "INSERT INTO DeployedMACAddresses (MAC_ADDRESS) VALUES (?) RETURNING MAC_ADDRESS_ID", mac);
            TestUsers.id(c, "INSERT INTO DeployedMachines (MAC_ADDRESS_ID, LIVE_STATUS, MACHINE_TYPE) VALUES (?, ?, ?) RETURNING MACHINE_ID",
                    id, OSDConstants.TARGET_DEPLOYED_STATUS, OSDConstants.SERVER_OS_STATUS);
        }
        try {
            Map found = DCApiFactoryProvider.getModernManagementUtilAPI().validateMacAddress(new ArrayList<>(List.of(mac)), OSDConstants.SERVER_OS_STATUS);
            assertEquals(1, ((List) found.get("succeededEntries")).size());
            assertEquals(List.of(), found.get("notFoundData"));
        } finally {
            try (Connection c = RelationalAPI.getInstance().getConnection()) {
                TestUsers.update(c, "DELETE FROM DeployedMachines WHERE MAC_ADDRESS_ID = ?", id);
                TestUsers.update(c, "DELETE FROM DeployedMACAddresses WHERE MAC_ADDRESS_ID = ?", id);
            }
        }
    }
}
