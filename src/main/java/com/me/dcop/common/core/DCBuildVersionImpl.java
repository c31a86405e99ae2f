/*
 * Adds four agent and distribution server versions, read from the inherited productProperties, to
 * the inherited build version details.
 */
package com.me.dcop.common.core;

import com.me.ems.framework.common.core.BuildVersionAPI;
import com.me.ems.onpremise.common.core.BuildVersionImpl;

import java.util.Map;

public class DCBuildVersionImpl extends BuildVersionImpl implements BuildVersionAPI {

    @Override
    public Map<String, Object> getBuildVersionDetails() throws Exception {
        Map<String, Object> buildVersionMap = super.getBuildVersionDetails();
        // The nested versionsMap from the parent result is changed in place, so the new entries
        // appear in the returned map without putting it back; the parent must supply that map, or
        // the put calls fail.
        Map<String,Object> componentVersionsMap = (Map<String, Object>) buildVersionMap.get("versionsMap");
        componentVersionsMap.put("distributionServerVersion", productProperties.get("distributionserversion"));
        componentVersionsMap.put("agentVersion", productProperties.get("agentversion"));
        componentVersionsMap.put("macAgentVersion", productProperties.get("macagentversion"));
        componentVersionsMap.put("linuxAgentVersion", productProperties.get("linuxagentversion"));
        return buildVersionMap;
    }
}
