/*
 * Reports Anti-Ransomware add-on data to the license plugin handler.
 * getModuleAddonDowngradeDetails returns one downgrade entry when a non-MSP customer currently
 * licensed for the add-on loads a new license without it. getLicenseDetails wraps the current
 * add-on license details under "arw" on DC setups. Any failure during the downgrade check becomes
 * an internal-error DCAPIException.
 */
package com.me.dcop.license.api.core;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dcop.license.api.v1.model.NewLicenseDetails;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.edr.core.license.arw.EDRARWLicenseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class EDRARWAddonPluginImpl implements LicensePluginsInterface {

    private static Logger logger = Logger.getLogger("EDRARWAddonLogger");

    @Override
    public List<Map<String, Object>> getModuleAddonDowngradeDetails(NewLicenseDetails newLicenseDetails) throws DCAPIException {
        try {
        	ApiFactoryProvider.getUtilAccessAPI().getInitialInstalledBuild();
        	boolean isArwEndpointAvail;
            List arwEndPointAddonDowngradeDetails = new ArrayList<>();
            // MSP setups skip the check and get an empty list.
            if(!CustomerInfoUtil.getInstance().isMSP()) {
                isArwEndpointAvail = EDRARWLicenseUtil.getInstance().isArwLicensedCustomer();
                // Example: currently licensed (true) and isARWPurchased false adds one entry. If
                // either value differs, the list stays empty.
                if (isArwEndpointAvail && !newLicenseDetails.isARWPurchased()) {
                    setARWAddOnDowngradeInfo(arwEndPointAddonDowngradeDetails);
                }
            
            }
            return arwEndPointAddonDowngradeDetails;
        } catch (Exception exception) {
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while finding the Module AddOn Downgrade Details");
        }
    }

    @Override
    public List<Map<String, Object>> getLicenseDetails() {
        List<Map<String, Object>> arwDetailsList = new ArrayList<>();
        Map<String, Object> arwLicenseWrapper = new HashMap<>();
        // Non-DC setups return an empty list, so the handler merges nothing from this plugin.
        if (CustomerInfoUtil.isDC()) {
            arwLicenseWrapper.put("arw", (Object) EDRARWLicenseUtil.getInstance().getArwLicenseDetails());
            arwDetailsList.add(arwLicenseWrapper);
        }
        return arwDetailsList;
    }

    /**
     * Appends one map with type, purchased=false and impact keys to the caller's list, modifying
     * it in place.
     */
    private void setARWAddOnDowngradeInfo(List secEndPointAddonDowngradeDetails) {
        Map secEndPointAddOnInfo = new HashMap();
        secEndPointAddOnInfo.put(LicenseConstants.ADDON_TYPE, "Anti-Ransomware");
        secEndPointAddOnInfo.put(LicenseConstants.ADDON_STATUS, false);
        secEndPointAddOnInfo.put(LicenseConstants.ADDON_IMPACT, "Ransomware protection disabled.");
        secEndPointAddonDowngradeDetails.add(secEndPointAddOnInfo);
    }

}
