/*
 * Caches the superseded-patches setting as a Boolean request attribute, so later calls on the same
 * request reuse it; a missing or non-Boolean value triggers a fresh PatchDBHandler lookup that
 * overwrites it.
 */
package com.me.dc.patch.webclient;

import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import javax.servlet.http.HttpServletRequest;

public class PatchTransformerUtil {
    public static boolean isPartiallySupersededEnabled(HttpServletRequest request)
    {
        String key="IncludeSupersededPatches";
        Object value = request.getAttribute(key);
        if (!(value instanceof Boolean)) {
        	boolean status = PatchDBHandler.isSupersededPatchesEnabled();
        	request.setAttribute(key, status);
        	return status;
        }
        return (boolean) request.getAttribute(key);
    }
    
}
