package com.me.devicemanagement.onpremise.server.settings.nat;

import java.util.HashMap;

/**
 * NAT settings as they pass between the NAT handler and its listeners: the address asked for, its ports
 * (NAT_HTTPS_PORT, NAT_NS_PORT, NAT_RDS_HTTPS_PORT, NAT_CHAT_PORT), and what saving them changed.
 */
public class NATObject {
    public String givenNATAddress;
    public HashMap natPorts;
    /** The address or the https port changed, so the agents' installers must be made again. */
    public boolean isRegenerateRequired;
    /** The server's secondary address may no longer be the NAT address. */
    public boolean isSecondaryMismatch;
    public String statusOnSavingNATdetails;
}
