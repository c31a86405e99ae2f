/*
 * Serves the software deployment dashboard: counts of all packages, manual packages and
 * software-install configurations, plus package details per custom group, each delegated to core
 * utilities.
 */
package com.me.dc.softwaredeployment.api.v1.service;

import com.me.dc.configuration.core.ConfigCoreUtil;
import com.me.dc.softwaredeployment.core.SDCoreUtil;
import com.me.dc.softwaredeployment.core.SDDashboardDataUtilImpl;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDDashboardService
{

    private SDCoreUtil sdCoreUtil = new SDCoreUtil();
    private ConfigCoreUtil configCoreUtil = ConfigCoreUtil.getInstance();
    private SDDashboardDataUtilImpl sdDashboardDataUtilImpl = new SDDashboardDataUtilImpl();
    
    private Logger swDeployLogger = Logger.getLogger("SWDeploymentLogger");

    /**
     * queryParams reaches each count unchanged, and each count is cast to int. If a call throws,
     * the map keeps only the counts put before it.
     */
    public HashMap getDashboardTopCountDetails(HashMap queryParams) 
    {
        HashMap <String, Integer> topCountDetails = new HashMap<>();
        try {
            // Passes null where the manual count passes the manual-package criteria, so
            // totalPackages is counted without that filter.
            topCountDetails.put("totalPackages", (int)sdCoreUtil.getSWPackagesCount(null, queryParams));
            topCountDetails.put("manualPackages", (int)sdCoreUtil.getSWPackagesCount(sdCoreUtil.getManualPackageCriteria(), queryParams));
            topCountDetails.put("swConfigurations", (int)configCoreUtil.getConfigurationsCount(configCoreUtil.getInstallSoftwareCollectionCriteria(), queryParams, false));
        } catch (Exception e) {
            swDeployLogger.log(Level.SEVERE, "Exception while getting top count for sd dashboard", e);
        }
        return topCountDetails;
    }
    
    public List<HashMap> getCustomGroupWisePackagesDetails(HashMap params)  
    {
        return sdDashboardDataUtilImpl.getCustomGroupWisePackagesDetails(params);
    }
    
}
