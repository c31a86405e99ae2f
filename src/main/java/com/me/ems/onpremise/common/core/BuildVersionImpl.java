package com.me.ems.onpremise.common.core;

import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.core.BuildVersionAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The server's build versions, read from conf/product.conf. A product's subclass adds the versions
 * of its own components to "versionsMap".
 */
public class BuildVersionImpl implements BuildVersionAPI {

    /** The settings of conf/product.conf, read when this object is made. */
    protected Properties productProperties = SyMUtil.getProductProperties();

    /**
     * "productVersion" and "buildNumber" of the server, and "versionsMap", a mutable map of the
     * versions by component that starts with the same two.
     */
    @Override
    public Map<String, Object> getBuildVersionDetails() throws Exception {
        Map<String, Object> versionsMap = new HashMap<>();
        versionsMap.put("productVersion", productProperties.getProperty("productversion"));
        versionsMap.put("buildNumber", productProperties.getProperty("buildnumber"));
        Map<String, Object> buildVersionMap = new HashMap<>(versionsMap);
        buildVersionMap.put("versionsMap", versionsMap);
        return buildVersionMap;
    }
}
