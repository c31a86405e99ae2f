/*
 * Trims a result map in place using optional include and exclude key sets.
 */
package com.me.ems.framework.uac.aduserprovision;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ADUserProvisionHelper {

    /**
     * Deletes the excludes keys, or every key when excludes is null, except those in includes,
     * then returns the same map. With both sets null nothing changes. For keys {a,b,c}, includes
     * {a} leaves only a, while excludes {b,c} with includes {c} removes just b.
     */
    public static Map<String, Object> filterDetails(Map<String, Object> resultMap, Set<String> includes,
        Set<String> excludes) {

        if (excludes == null && includes == null)
            return resultMap;

        Set<String> deletableKeys = resultMap.keySet();
        if (excludes != null) {
            deletableKeys = excludes;
        }

        if (includes != null) {
            // Collecting into a new set detaches it from the keySet view before any keys are
            // removed.
            deletableKeys = deletableKeys.stream().filter(keys -> !includes.contains(keys)).collect(Collectors.toSet());
        }

        deletableKeys.forEach(resultMap::remove);
        return resultMap;
    }
}
