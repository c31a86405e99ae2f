/*
 * Fills a ResCountBean of system counts for one customer and technician. It takes scan-health
 * counts from PatchUtil's count map and the managed computer count. It adds vulnerability,
 * misconfiguration and risky-software counts only when the vulnerability add-on is enabled. It
 * adds the unmapped BIOS credential count only when BIOS support is enabled. Counts that are not
 * fetched keep their preset 0, and the BIOS count is then left unset.
 */
package com.me.dc.patch.api.v1.service;

import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.dc.patch.api.v1.model.systems.ResCountBean;
import com.me.dc.vulnerability.core.handler.VMPApplicationAddOnHandler;
import com.me.dc.vulnerability.core.utils.MCUtil;
import com.me.dc.vulnerability.core.utils.VulUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.uems.patch_mgmt.bios.utils.PatchBIOSUtils;

import java.util.HashMap;
import java.util.logging.Logger;

public class ResourceCountService{
    private static Logger logger = Logger.getLogger(ResourceCountService.class.getName());
    /**
     * Returns a new instance on every call; the class holds no instance state.
     */
    public static ResourceCountService getInstance() {
       return new ResourceCountService();
    }
    public ResCountBean getSystemTypeCounts(Long custId, Long techId) throws Exception {
        ResCountBean resCountBean = new ResCountBean();
        Integer scanSystems = 0;
        Integer managedSystems = 0;
        Integer vulManagedSystems=0;
        Integer highlyVulSystems = 0;
        Integer vulSystems = 0;
        Integer healthySystems = 0;
        Integer misconfiguredSystems = 0;
        Integer webMisconfiguredSys = 0;
        Integer riskySWSystems = 0;

        HashMap sysCounts = PatchUtil.getInstance().getPatchCountHash(techId, custId);
        // A null or empty map keeps the four scan counts at 0. If the map exists but lacks a key,
        // that count becomes null.
        if(sysCounts !=null && !sysCounts.isEmpty()){
            scanSystems = (Integer) sysCounts.get("allSysCount");
            highlyVulSystems = (Integer) sysCounts.get("highlyVulCount");
            vulSystems = (Integer) sysCounts.get("vulCount");
            healthySystems = (Integer) sysCounts.get("healthyCount");
        }
        // Always fetched, passing whether the server runs in MSP mode.
        managedSystems = PatchUtil.getInstance().getManagedConputerCountForTech(techId,custId,CustomerInfoUtil.getInstance().isMSP());
        if(VMPApplicationAddOnHandler.isVulnerabilityEnabled()){
            misconfiguredSystems = MCUtil.getInstance().getMCAffectedSysCount(custId, techId);
            webMisconfiguredSys = MCUtil.getInstance().getWebHardeningCount(custId, techId, true, false);
            riskySWSystems = VulUtil.getInstance().getRiskySWSysCount(techId, custId);
            // This count is taken with custId first, while getRiskySWSysCount above takes techId
            // first.
            vulManagedSystems=VulUtil.getInstance().getAffectedSystemsCount(custId,techId);
        }
        resCountBean.setTechId(techId);
        resCountBean.setCustId(custId);
        resCountBean.setScanSystems(scanSystems);
        resCountBean.setManagedSystems(managedSystems);
        resCountBean.setVulManagedSystems(vulManagedSystems);
        resCountBean.setHighlyVulnerable(highlyVulSystems);
        resCountBean.setVulnerableSystems(vulSystems);
        resCountBean.setHealthySystems(healthySystems);
        resCountBean.setMisconfiguredSystems(misconfiguredSystems);
        resCountBean.setWebMisconfiguredSys(webMisconfiguredSys);
        resCountBean.setRiskySWSystems(riskySWSystems);

        // The BIOS check and the count each use a separate PatchBIOSUtils, and the count is taken
        // by techId alone.
        if(new PatchBIOSUtils().isBiosEnabled()){
            resCountBean.setBiosCredentialUnmapped(new PatchBIOSUtils().fetchUnmappedSystemCount(techId));
        }
        return resCountBean;

    }
}
