/*
 * Reacts to integration events for the application named "helpdesk". Deleting that integration, or
 * updating its features with prohibitSWEnabled set to false, calls
 * ProhibitSoftwareInvHandler.moveSdpReqsToDcReqs. Events for other application names are ignored,
 * and integration-added events are read but trigger nothing.
 */
package com.adventnet.sym.server.inventory.listener;

import com.adventnet.sym.server.inventory.ProhibitSoftwareInvHandler;
import com.me.integration.common.listeners.UEMSIntegrationEventListener;
import com.me.integration.common.model.UEMSIntegrationEvent;

import java.util.Properties;

public class InvIntegEventSubscriber implements UEMSIntegrationEventListener {

    private static final String HELPDESK = "helpdesk";

    @Override
    public void applicationIntegrated(UEMSIntegrationEvent uemsIntegEvent) {
        String appName = uemsIntegEvent.getAppName();
        switch (appName) {
            default:
                break;
        }
    }

    @Override
    public void integrationFeatureUpdated(UEMSIntegrationEvent uemsIntegEvent) {
        String appName = uemsIntegEvent.getAppName();
        Properties featureProps = uemsIntegEvent.getProperties();
        // The null check is needed because a switch on a null String throws NullPointerException.
        if (appName != null) {
            switch (appName) {
                case HELPDESK:
                    // containsKey keeps a missing key from being unboxed as null; the value must
                    // be stored as a Boolean, since a String such as "false" would fail the cast
                    // with ClassCastException.
                    if (featureProps.containsKey("prohibitSWEnabled") && !(Boolean) featureProps.get("prohibitSWEnabled")) {
                        com.adventnet.sym.server.inventory.ProhibitSoftwareInvHandler.getInstance().moveSdpReqsToDcReqs();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void integrationDeleted(UEMSIntegrationEvent uemsIntegEvent) {
        String appName = uemsIntegEvent.getAppName();
        if (appName != null) {
            switch (appName) {
                case HELPDESK:
                    com.adventnet.sym.server.inventory.ProhibitSoftwareInvHandler.getInstance().moveSdpReqsToDcReqs();
                    break;
                default:
                    break;
            }
        }
    }
}
