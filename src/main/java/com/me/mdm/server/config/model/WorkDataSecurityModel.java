package com.me.mdm.server.config.model;

import java.util.List;

/**
 * The settings of a work data security payload item (configuration 568) that decide which apps
 * may connect across the work and personal profiles: allowConnectedApps 1 every app, 2 only the
 * apps listed (their package identifiers), any other value leaves the device's choice.
 */
public class WorkDataSecurityModel {

    private final Integer allowConnectedApps;
    private final List<String> identifiers;

    public WorkDataSecurityModel(Integer allowConnectedApps, List<String> identifiers) {
        this.allowConnectedApps = allowConnectedApps;
        this.identifiers = identifiers;
    }

    public Integer getAllowConnectedApps() {
        return allowConnectedApps;
    }

    public List<String> getIdentifiers() {
        return identifiers;
    }
}
