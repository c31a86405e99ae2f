/*
 * Feeds rows that hold more than one entry to transformProperties and checks the first entry is
 * kept in place.
 */
package com.adventnet.sym.server.integration.servicenow.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The ServiceNow row transforms through the overload that takes no array for the extra rows.
 */
class ServiceNowInvPropertyHandlerTest {

    @Test
    void rowsThatWouldGiveExtraRowsAreStillTransformedWithoutAnArrayForThem() {
        // Each field holds two comma-separated entries: an IPv4 and an IPv6 address, and their
        // netmask and prefix.
        JSONObject ip = new JSONObject().put("u_ip_address", "10.0.0.5, fe80::5").put("u_netmask", "255.255.255.0, 64");
        ServiceNowInvPropertyHandler.transformProperties("ipAddresses", ip);
        // Only the first entry of each field stays, and the version field is set to ipv4 to match
        // it.
        assertEquals("10.0.0.5", ip.getString("u_ip_address"));
        assertEquals("255.255.255.0", ip.getString("u_netmask"));
        assertEquals("ipv4", ip.getString("u_ip_version"));

        // A row with both a BIOS and a base board serial number.
        JSONObject serial = new JSONObject().put("u_serial_number", "BIOS-1").put("u_base_board_serial_number", "BOARD-1");
        ServiceNowInvPropertyHandler.transformProperties("serialNumbers", serial);
        // The BIOS number is written to u_serial_no with type bios.
        assertEquals("BIOS-1", serial.getString("u_serial_no"));
        assertEquals("bios", serial.getString("u_serial_no_type"));
    }
}
