/*
 * Serves the deployment policy factory interface for patches by passing each config regeneration
 * request, a map of string keys to lists of IDs, to a new PatchConfigHandler.
 */
package com.me.uems.patch_mgmt.deployment.common;

import com.me.ecp.deployment_policy.factory.DeploymentPolicyAPIFactory;
import com.me.uems.patch_mgmt.deployment.manual_deployment.core.PatchConfigHandler;

import java.util.ArrayList;
import java.util.HashMap;

public class DeploymentPolicyPatchImpl implements DeploymentPolicyAPIFactory {
    public void regeneratePatchConfigXML(HashMap<String, ArrayList<Long>> collectionMap) throws Exception {
        PatchConfigHandler patchConfigHandler = new PatchConfigHandler();
        // Any exception from the handler propagates unchanged to the caller.
        patchConfigHandler.regeneratePatchConfigXML(collectionMap);
    }
}
