/*
 * Checks that the factory hands out the DC build version implementation and that its details
 * mirror product properties. productVersion must equal the productversion property, and the nested
 * versionsMap must carry buildNumber from buildnumber. The agentVersion and linuxAgentVersion keys
 * only need to be present, whatever their values.
 */
package com.me.dcop.common.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.core.BuildVersionAPI;

import java.util.Map;

import org.junit.jupiter.api.Test;

class DCBuildVersionImplTest {

    /** The header banner reads the build versions through the factory; the agents' versions join the server's. */
    @Test
    @SuppressWarnings("unchecked")
    void buildVersionsComeFromProductConfWithTheAgentVersions() throws Exception {
        BuildVersionAPI api = ApiFactoryProvider.getBuildVersionAPI();
        assertTrue(api instanceof DCBuildVersionImpl);
        Map<String, Object> details = api.getBuildVersionDetails();
        assertEquals(SyMUtil.getProductProperty("productversion"), details.get("productVersion"));
        // This unchecked cast is why the method suppresses the warning. A value that is not a map
        // fails here with ClassCastException.
        Map<String, Object> versions = (Map<String, Object>) details.get("versionsMap");
        assertEquals(SyMUtil.getProductProperty("buildnumber"), versions.get("buildNumber"));
        assertTrue(versions.containsKey("agentVersion") && versions.containsKey("linuxAgentVersion"));
    }
}
