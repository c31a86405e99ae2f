package com.me.ems.onpremise.security.securegatewayserver.constants;

import java.io.File;

/**
 * Names shared by the secure gateway server's settings code.
 */
public class SecureGatewayServerConstants {

    /** The gateway's settings (build, host, status, forwarding), relative to the server home. */
    public static final String SGS_SETTINGS_FILE = "conf" + File.separator + "sgs-settings.props";

    /** The state of the gateway's synchronisation (last syncs, frequencies), relative to the server home. */
    public static final String SGS_SYNC_SETTINGS_FILE = "conf" + File.separator + "sgs-sync-settings.props";
}
