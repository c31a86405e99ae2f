/*
 * Checks, against a live database, the OS deployment lookups that SoM and licensing read. Setup
 * adds an inventory computer with a service tag and one MAC address. The test confirms the tag is
 * not yet deployed, inserts a deployed MAC address and a machine for it, then expects the tag to
 * count as deployed and the type-2 machine count to rise by one. Cleanup removes the deployed rows
 * by the generated MAC address ID, then the computer's rows.
 */
package com.me.dc.som.core;

import com.adventnet.db.api.RelationalAPI;
import com.me.dc.server.factory.SoMApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A service tag counts as deployed by OS deployment once one of its computer's MAC addresses is a deployed machine's, and the
 * product's OS deployment licence API counts that machine.
 */
class SoMDependenciesApiImplTest {

    /**
     * Mixes nanoTime into a fixed base so each run uses fresh IDs, and the tag and MAC are built
     * from it. For example, 970000000 plus 123456 gives ST-970123456 and 0A:970123456.
     */
    private static final long COMPUTER = 970000000L + (System.nanoTime() % 1000000L);
    private static final String TAG = "ST-" + COMPUTER;
    private static final String MAC = "0A:" + COMPUTER;
    /**
     * Set in the test from the generated key and read by clean; it stays 0 if the test stops
     * before the insert.
     */
    private static long macAddressId;

    @BeforeAll
    static void setUp() throws Exception {
        // server.home is set to the same home directory before the schema is applied.
        System.setProperty("server.home", new File("home").getAbsolutePath());
        ServerStart.applySchema(new File("home"));
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO InvComputer (COMPUTER_ID, SERVICETAG) VALUES (?, ?)")) {
                insert.setLong(1, COMPUTER);
                insert.setString(2, TAG);
                insert.executeUpdate();
            }
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO ManagedComputerMacRel (RESOURCE_ID, MAC_ADDRESS) VALUES (?, ?)")) {
                insert.setLong(1, COMPUTER);
                insert.setString(2, MAC);
                insert.executeUpdate();
            }
        }
    }

    @AfterAll
    static void clean() throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            // The machine row is deleted before the MAC address row it refers to.
            for (String sql : new String[]{"DELETE FROM DeployedMachines WHERE MAC_ADDRESS_ID = ?", "DELETE FROM DeployedMACAddresses WHERE MAC_ADDRESS_ID = ?"}) {
                try (PreparedStatement delete = connection.prepareStatement(sql)) {
                    delete.setLong(1, macAddressId);
                    delete.executeUpdate();
                }
            }
            for (String sql : new String[]{"DELETE FROM ManagedComputerMacRel WHERE RESOURCE_ID = ?", "DELETE FROM InvComputer WHERE COMPUTER_ID = ?"}) {
                try (PreparedStatement delete = connection.prepareStatement(sql)) {
                    delete.setLong(1, COMPUTER);
                    delete.executeUpdate();
                }
            }
        }
    }

    @Test
    void serviceTagDeployedOnlyOnceItsMacAddressWasDeployed() throws Exception {
        assertFalse(SoMApiFactoryProvider.getSoMDependenciesApi().isServiceTagDeployedByOSD(TAG));
        // Read before inserting, so the later check measures only this test's machine even if
        // other machines exist.
        int workstationsBefore = LicenseProvider.getInstance().getOSDLicenseAPI().getDeployedMachinesCount(2);
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            // RETURNING reads back the generated MAC_ADDRESS_ID from the same statement.
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO DeployedMACAddresses (MAC_ADDRESS) VALUES (?) RETURNING MAC_ADDRESS_ID")) {
                insert.setString(1, MAC);
                try (ResultSet rs = insert.executeQuery()) {
                    rs.next();
                    macAddressId = rs.getLong(1);
                }
            }
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO DeployedMachines (MAC_ADDRESS_ID, LIVE_STATUS, MACHINE_TYPE) VALUES (?, 1, 2)")) {
                insert.setLong(1, macAddressId);
                insert.executeUpdate();
            }
        }
        // The lower-cased tag must still match, so the lookup does not depend on letter case.
        assertTrue(SoMApiFactoryProvider.getSoMDependenciesApi().isServiceTagDeployedByOSD(TAG.toLowerCase()));
        // the licence API counts the deployed workstation; a licence naming no OS deployment allows none
        assertEquals(workstationsBefore + 1, LicenseProvider.getInstance().getOSDLicenseAPI().getDeployedMachinesCount(2));
        assertEquals("0", LicenseProvider.getInstance().getOSDLicenseAPI().getLicensedMachineCount(2));
    }
}
