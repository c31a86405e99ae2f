/*
 * The default method returns null until an implementer supplies the map.
 */
package com.me.ems.onpremise.apikeymgmt.api.v1.model;

import java.util.HashSet;
import java.util.Map;

public interface NotApplicableScopeModuleConstants {
    default Map<String,HashSet<String>> notApplicableScopeModules(){
        return null;
    }
}
