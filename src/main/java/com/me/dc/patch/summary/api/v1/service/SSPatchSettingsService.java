/*
 * Makes tech-summary generation report a status of notRequired for every customer and login id,
 * returning a new map on each call.
 */
package com.me.dc.patch.summary.api.v1.service;

import com.me.dc.patch.api.v1.service.PatchSettingsService;

import java.util.HashMap;

public class SSPatchSettingsService extends PatchSettingsService{
    
    @Override
    public HashMap getTechSummaryGeneration(Long customerId, Long loginId) {
    	HashMap hashMap = new HashMap<>();
    	hashMap.put("status", "notRequired");
        return hashMap;
    }

}
