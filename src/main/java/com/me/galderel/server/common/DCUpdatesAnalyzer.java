/*
 * Supplies values and data types for update condition keys that the base UpdatesAnalyzer cannot
 * resolve. fetchServerValueFor asks the base class first and only on null falls back to product
 * lookups for computer count, architecture, server OS, SDP integration mode and agent OS list.
 * fetchDataTypeFor likewise consults the base class and only on an empty result maps these same
 * keys to "Long" or "String". A key resolved by neither yields null as its value and "" as its
 * type.
 */
package com.me.galderel.server.common;

import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.scalability.LNWPropertiesLoader;
import com.me.devicemanagement.onpremise.server.common.UpdatesAnalyzer;
import com.me.devicemanagement.onpremise.server.customersupport.upgrade.bean.UpgradeType;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.mesolutions.util.SolutionUtil;
import com.me.devicemanagement.onpremise.server.scalability.ScalabilityOnPremiseUtil;
import com.me.devicemanagement.onpremise.start.StartupUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DCUpdatesAnalyzer extends UpdatesAnalyzer
{
	private static Logger logger = Logger.getLogger(DCUpdatesAnalyzer.class.getName());
	
    @Override
    public Object fetchServerValueFor(String conditionKey){
    	logger.log(Level.FINE,"Going to Fetch the Server Value for Key:"+conditionKey);
    	// A non-null base result always wins, so the cases below only cover keys the parent leaves
    	// unresolved.
    	Object serverValue=super.fetchServerValueFor(conditionKey);
        if (serverValue==null){
            switch (conditionKey) {
            case "noofcomp":
            	 UpgradeType upgradeType = ApiFactoryProvider.getUpgradeTypeIdentifier().getUpgradeType();
                 if(upgradeType == UpgradeType.REGULATED)
                 {
                 	logger.log(Level.INFO,"Upgrade Type is found to be {0}, so not fetching the value for the condition key: {1}", new Object[]{upgradeType, conditionKey} );
                 	// Regulated upgrades skip the license lookup and report the LNW parameter
                 	// build.regulatedUpgrade.endpoint.min, defaulting to 10000 when it is unset. A
                 	// non-numeric setting makes parseLong throw out of this method.
                 	long endpointLimit = Long.parseLong(LNWPropertiesLoader.getLNWParam("build.regulatedUpgrade.endpoint.min", "10000"));
                 	logger.log(Level.INFO,"Value for {0} returned as {1}", new Object[]{conditionKey, endpointLimit} );
                 	ScalabilityOnPremiseUtil.getScalabilityAuditLogger().log(Level.INFO,"Upgrade Type : {0}, No of Computers set as : {1}", new Object[]{upgradeType.getCode(), endpointLimit});
                 	return endpointLimit;
                 }
                String noOfComp = LicenseProvider.getInstance().getNoOfComutersManaged() ;

                // A licensed count such as "250" returns 250L. A null count, or "unlimited" in any
                // case, falls through to break, and the method then returns null.
                if((noOfComp != null) && (!noOfComp.equalsIgnoreCase("unlimited"))) {
                     return Long.valueOf(noOfComp);
                }
                logger.log(Level.INFO,"Couldn't Fetch Value for No of Computer as the value is either null or unlimited");
                break;
            case "dcarchitecture":
                try {
                    return StartupUtil.dcProductArch();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while Fetching DC Product Arch", e);
                    // The break inside the catch leaves the switch, so a failed lookup returns
                    // null instead of propagating; the server OS case below behaves the same way.
                    break;
                }

            case "serveros":
                try {
                    return SyMUtil.getServerOS();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while Fetching Server OS Name", e);
                    break;
                }

            case "sdpintegrated":
                // The integration mode is returned in string form, which matches the "String" type
                // declared for it below.
                return String.valueOf(SolutionUtil.getInstance().getSDPIntegrationMode());
            case "agentos":
                return DCUpdatesAnalyzerUtil.getInstance().getAgentOSList();
            default:
                break;
            }
        }
        else{
            return serverValue;
        }
        return null;
    }

    @Override
    public String fetchDataTypeFor(String conditionKey) {
        logger.log(Level.FINE,"Going to Fetch DataType for conditon:"+conditionKey);
    	String dataType=super.fetchDataTypeFor(conditionKey);
       // The parent's result is compared with equals, so the parent must return "" rather than
       // null for keys it does not know.
       if (dataType.equals("")){
    	 switch(conditionKey){
           case "noofcomp":
               return "Long";
           case "agentos":
           case "serveros":
           case "dcarchitecture":
        	   case "sdpintegrated":	
               return "String";
               default:
            	   // Unknown keys are logged at INFO and reported with an empty type, mirroring
            	   // the null value from fetchServerValueFor.
            	   logger.log(Level.INFO,"Couldn't Fetch DataType for"+conditionKey+" as no Proper Definition was found");
               return "";
    	 	  }
       	}
		return dataType;
    }
}
