/*
 * Adapts the flash message logic for this product. It installs a DCUpdatesAnalyzer as the updates
 * analyzer and decides whether the installation counts as a large network by comparing the
 * licensed computer count with the threshold in the "LargeNetwork" section of updatesJSON. It also
 * supplies the key names the base class uses for large-network lookups and for dividing by
 * computer count.
 */
package com.me.galderel.server.common;

import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.onpremise.server.common.FlashMessage;
import com.me.devicemanagement.onpremise.server.customersupport.upgrade.bean.UpgradeType;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

public class DCFlashMessage extends FlashMessage {

    private static Logger logger = Logger.getLogger(DCFlashMessage.class.getName());

    public DCFlashMessage(){
        updatesAnalyzer =new DCUpdatesAnalyzer();
    }
    
	@Override
	public boolean isLargeNetworkCustomer() {
		logger.log(Level.FINE,"Going to check if the Customer is an MSP or LargeNetwork");		
		JSONObject largeNWJSON=(JSONObject)updatesJSON.get("LargeNetwork");

        String noOfComp = LicenseProvider.getInstance().getNoOfComutersManaged() ;
        // A null or "unlimited" license count becomes 0, so such installs count as large only
        // through the regulated or bundled checks. For example, 500 managed computers against a
        // threshold of 1000 gives false unless the integration is bundled.
        Long numberOfComp = ((noOfComp == null) || (noOfComp.equalsIgnoreCase("unlimited"))) ? 0 : Long.valueOf(noOfComp);
        Long largeNwComp = Long.valueOf((String)largeNWJSON.get("lnw-computer-count"));
        UpgradeType upgradeType = ApiFactoryProvider.getUpgradeTypeIdentifier().getUpgradeType();
        // Regulated upgrades are reported as large networks without comparing counts.
        if(upgradeType == UpgradeType.REGULATED)
        {
        	logger.log(Level.INFO,"Upgrade Type is found to be {0}, so not fetching the value for the condition key: {1}", new Object[]{upgradeType, "noofcomp"} );
        	logger.log(Level.INFO,"And Setting isLargeNetworkCustomer as true");
        	return true;
        }
        return ((numberOfComp >= largeNwComp) || com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getIntegrationDMAPI().isBundledIntegration());
	}

	@Override
	public Map fetchLargeNwKeyMap() {
		// Extends the base key map with the computer-count threshold key and maps BuildSeries to
		// LnwBuildSeries.
		Map<String,String> largeNwKeyMap = super.fetchLargeNwKeyMap();
		largeNwKeyMap.put("lnw-computer-count", "lnw-computer-count");
		largeNwKeyMap.put("BuildSeries","LnwBuildSeries");
		return largeNwKeyMap;
	}

	@Override
	public String getDivideByKey() {
		return "NoOfCompDivideByValue";
	}

	@Override
	public String getDivideByServerKey() {
		// Matches the "noofcomp" condition key that DCUpdatesAnalyzer resolves to a Long.
		return "noofcomp";
	}

}
