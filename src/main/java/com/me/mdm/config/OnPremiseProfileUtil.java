/*
 * Extends the inherited allowed-payload map by loading the parent's entries first, then mapping
 * keys 569 and 614 both to AllowNATMigration.
 */
package com.me.mdm.config;

import com.adventnet.sym.server.mdm.config.ProfileUtil;

public class OnPremiseProfileUtil extends ProfileUtil {
    @Override
    protected void loadAllowedPayloads() {

        super.loadAllowedPayloads();

        allowedPayloads.put(569, "AllowNATMigration");
        allowedPayloads.put(614, "AllowNATMigration");
    }
}
