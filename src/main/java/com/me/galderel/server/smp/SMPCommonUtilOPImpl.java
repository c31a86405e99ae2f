/*
 * Implements SMPCommonUtilAPI so that generating add-on component meta files just triggers
 * application agent provisioning through the MeAgent provisioning API.
 */
package com.me.galderel.server.smp;

import com.manageengine.meagent.exception.MEAgentException;
import com.manageengine.service.MeAgentApiFactoryProvider;
import com.me.dc.server.addons.utils.SMPCommonUtilAPI;

public class SMPCommonUtilOPImpl implements SMPCommonUtilAPI {

    @Override
    public void generateAddonComponentMetaFiles() throws MEAgentException {
        MeAgentApiFactoryProvider.getMeAgentProvisioningAPI().applicationAgentProvisioning();
    }
	
}
