package com.me.ecp.deployment_policy.factory;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What a module that deploys through deployment policies does when a policy changes: it regenerates
 * the configuration XML of the collections given (grouped by the map's keys) so that they follow the
 * changed policy.
 */
public interface DeploymentPolicyAPIFactory {

    void regeneratePatchConfigXML(HashMap<String, ArrayList<Long>> collectionMap) throws Exception;
}
