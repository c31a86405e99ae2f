/*
 * Defaults report no bundle integration: null bundle details and URLs, and false for
 * isIntegratedWithBundle, unless an implementation overrides them.
 */
package com.me.devicemanagement.framework.server.zohoone;

import java.util.HashMap;

public interface DCCloudZohoOneAPI {

    default HashMap<String, Object> getBundleDetails(){
        return null;
    }

    default String getUnifiedUIUrl(){
        return null;
    }

    default boolean isIntegratedWithBundle(){
        return false;
    }

    default String getZohoOneRedirectURL(){
        return null;
    }
}
