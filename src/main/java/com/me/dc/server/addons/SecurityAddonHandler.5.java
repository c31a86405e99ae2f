package com.me.dc.server.addons;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.manageengine.service.MEAgentHandler;
import com.me.dc.server.addons.utils.SecurityAddonHandlerUtil;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.ServiceConstants;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;
import com.me.smp.common.api.v1.service.SMPResourceService;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler for the security add-on; all of its output goes to the SecurityAddonLogger.
 */
public class SecurityAddonHandler implements AddOnsApplicationHandler {
    private static String className = "SecurityAddonHandler";
    private static Logger logger = Logger.getLogger("SecurityAddonLogger");

    /**
     * Builds the license summary for the security add-on. Any exception is logged and the map is
     * returned with whatever was added before it. Keys appear only when their branch applies, so
     * callers must treat each one as optional.
     */
    private Map<String, Object> getLicenseAddonDetails(boolean isFreeEditionApplicable, boolean isSecurityAddonLicensed) {
        Map<String, Object> secLicenseDetails = new HashMap<>();
        
    	
    	try {
    	    
    	    SecurityAddOnFlags securityAddOnFlags = SecurityAddOnFlags.getInstance();
            SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
    		boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
    		DataObject addonsDO = securityAddonHandlerUtil.getAddonsDO(Boolean.FALSE, null);

    		int evaluationDaysLeft = securityAddOnFlags.getTrialEditionEvaluationDays();
    		String securityFreeEditionValueStr = SyMUtil.getSyMParameter("security_free_edition_computer_defined");
    		List<String> moduleNames = new ArrayList<>();
    		boolean isAddonTrialStarted = securityAddOnFlags.isAddOnTrialEnabled("Security");
    		// Only the exact string "true" counts as migrated; a missing parameter counts as not
    		// migrated.
    		boolean freeEditionMigrated = securityFreeEditionValueStr != null && securityFreeEditionValueStr.equals("true");
    		boolean isTrial = isAddonTrialStarted && evaluationDaysLeft > 0;
    		// Free edition and expired trial differ only in whether the free-edition parameter was
    		// migrated. Both need the trial started, zero days left and isFreeEditionApplicable. A
    		// negative day count, or a trial never started, sets none of the three flags.
    		boolean isFreeEdition =  isAddonTrialStarted && evaluationDaysLeft == 0 && isFreeEditionApplicable && freeEditionMigrated;
    		boolean trialExpired = evaluationDaysLeft == 0 && isAddonTrialStarted && isFreeEditionApplicable && !freeEditionMigrated;
    		
    		boolean isSecModuleLicensed=securityAddOnFlags.isSecurityModulesLicensed();
    		
    		String licenseEditionMsg = "";
    		
    		// The two layouts differ: the UI one names an edition and reports servers separately,
    		// while the other only sets device counts.
    		if(ApiFactoryProvider.getSecurityAddonLicenseAPI().isSecurityAddonUIApplicable())
    		{
    		    HashMap<String, Integer> endpointCount = new HashMap(); 
    		    Map<String,Object> serverDetailsMap = new HashMap<>();
    		    // Either an add-on license or any per-module license leads to the registered
    		    // branch.
    		    if (!isSecurityAddonLicensed && !isSecModuleLicensed) {
                    if (isTrial) {
        		        licenseEditionMsg = "dc.admin.trial_edition";

                        // Managed adds add-on computers and managed servers, e.g. 40 computers and
                        // 10 servers give 50.
                        int managedCount = this.getAddOnInstalledComputersCount() + this.getManagedServersCount();
                        endpointCount.put("managed", managedCount);
                        secLicenseDetails.put("evaluationDaysLeft", evaluationDaysLeft);
                        secLicenseDetails.put("endpointSecurityDevices", endpointCount);
                    }
                    else if (isFreeEdition) {
                        licenseEditionMsg = "dc.admin.free_edition";
                        int licensedCount = this.getLicensedResourceCountForAddon();
                        int managedCount = this.getAddOnInstalledComputersCount() + this.getManagedServersCount();
                        endpointCount.put("purchased", licensedCount);
                        endpointCount.put("managed", managedCount);
                        secLicenseDetails.put("endpointSecurityDevices", endpointCount);
                    }
                    else if (trialExpired) {
                        licenseEditionMsg = "dc.admin.trial_expired";
                        int managedCount = this.getAddOnInstalledComputersCount() + this.getManagedServersCount();
                        // For an expired trial, purchased is a fixed count, not read from the
                        // license.
                        endpointCount.put("purchased", 25);
                        endpointCount.put("managed", managedCount);
                        secLicenseDetails.put("endpointSecurityDevices", endpointCount);
                    }
    		    }
    		    else {
    		        licenseEditionMsg = "dc.admin.registered";
    	        	int licensedCount = this.getLicensedResourceCountForAddon();
                    int managedCount = this.getAddOnInstalledComputersCount() + this.getManagedServersCount();
                    // A licensed workstation component overrides the add-on count for purchased,
                    // and managed below then drops the server count, so both sides count
                    // workstations only. Integer.parseInt throws on a non-numeric value, which
                    // lands in the outer catch and returns the map with only the entries added so
                    // far.
                    if(LicenseProvider.getInstance().securityWorkstationComponent() != null){
                    	licensedCount = Integer.parseInt(LicenseProvider.getInstance().securityWorkstationComponent());
                    	endpointCount.put("purchased", licensedCount);
                    }else{
                    	endpointCount.put("purchased", licensedCount);
                    }
					if (LicenseProvider.getInstance().securityWorkstationComponent() != null) {
						managedCount = this.getAddOnInstalledComputersCount();// servers are counted separately for the workstation license
						endpointCount.put("managed", managedCount);
					} else {
						endpointCount.put("managed", managedCount);
					}
                    
                    // The shortfall key is present only when managed exceeds purchased. With 30
                    // managed and 25 purchased it holds 5; with 25 or fewer managed it is absent.
                    if (managedCount > licensedCount) {
                        endpointCount.put("shortfall", managedCount - licensedCount);
                    }
                    secLicenseDetails.put("endpointSecurityDevices", endpointCount);
                    // The servers entry is added only when a server component is licensed, and its
                    // managed value is the server count alone.
                    if(LicenseProvider.getInstance().securityServerComponent()!= null){
                    	int secServerCount = Integer.parseInt(LicenseProvider.getInstance().securityServerComponent());
                    	serverDetailsMap.put("purchased", secServerCount);
                    	serverDetailsMap.put("managed",getManagedServersCount());
                    	secLicenseDetails.put("servers", serverDetailsMap);
                    }
    		    }
    
                // No edition is chosen when the add-on is unlicensed and none of trial, free
                // edition or expired applies. The map then has no licenseEdition key.
                if (!licenseEditionMsg.isEmpty()) {
                    secLicenseDetails.put("licenseEdition", I18N.getMsg(licenseEditionMsg, new Object[0]));
                }
    		} else {
    		    HashMap<String, Integer> endpointCount = new HashMap();
                if (isTrial) {
                    int managedCount = this.getAddOnInstalledComputersCount() + this.getManagedServersCount();
                    endpointCount.put("managed", managedCount);
                    secLicenseDetails.put("endpointSecurityDevices", endpointCount);
                } else if (!isSecurityAddonLicensed && !isSecModuleLicensed) {
                            if (trialExpired || isFreeEdition) {
                                int licensedCount = this.getLicensedResourceCountForAddon();
                                int managedCount = this.getAddOnInstalledComputersCount() + this.getManagedServersCount();
                                if (LicenseProvider.getInstance().securityWorkstationComponent() != null) {
                                    licensedCount = Integer.parseInt(LicenseProvider.getInstance().securityWorkstationComponent());
                                    endpointCount.put("purchased", licensedCount);
                                } else if (LicenseProvider.getInstance().getSecurityEndpointsCount() != null) {
                                    endpointCount.put("purchased", licensedCount);
                                }
                                if (LicenseProvider.getInstance().securityWorkstationComponent() != null) {
                                    managedCount = this.getAddOnInstalledComputersCount();// servers are counted separately for the workstation license
                                    endpointCount.put("managed", managedCount);
                                } else if (LicenseProvider.getInstance().getSecurityEndpointsCount() != null) {
                                    endpointCount.put("managed", managedCount);
                                }
                            }
                        } else {
						int licensedCount = this.getLicensedResourceCountForAddon();
                	    int managedCount = this.getAddOnInstalledComputersCount() + this.getManagedServersCount();
                        endpointCount.put("purchased", licensedCount);
						endpointCount.put("managed", managedCount);
						if (managedCount > licensedCount) {
							endpointCount.put("shortfall", managedCount - licensedCount);
						}
						secLicenseDetails.put("endpointSecurityDevices", endpointCount);
				}
    		}

            if (addonsDO != null && !addonsDO.isEmpty()) {
                Iterator<Row> addonRowIterator = addonsDO.getRows("AddOns");
                while (addonRowIterator.hasNext()) {
                    Row addonRow = addonRowIterator.next();
                    String addonName = (String) addonRow.get("ADD_ON_NAME");

                    if(ApiFactoryProvider.getSecurityAddonLicenseAPI().isSecurityAddonUIApplicable()) {
                    	// With the whole add-on licensed, MSP setups list every module that is not
                    	// disabled, while other setups skip only a disabled EndpointDLP. Without
                    	// it, each module is listed only if its own flag reports it licensed.
                    	if(isSecurityAddonLicensed){
	                        if (isMSP && !securityAddonHandlerUtil.isAddonDisabled(addonName)) {
	                            moduleNames.add(getUserFriendlyName(addonName));
	                        }
	                        else if (!isMSP) {
	                            if (addonName.equals("EndpointDLP") && securityAddonHandlerUtil.isAddonDisabled("EndpointDLP")){
	                                continue;
	                            }
	                            moduleNames.add(getUserFriendlyName(addonName));
	                        }
                    	}else{//Enable add ons based on feature flag
							boolean isSecurityModuleLicensed = securityAddOnFlags.isAddonLicensed(addonName);
							if(isSecurityModuleLicensed){
								moduleNames.add(getUserFriendlyName(addonName));
							}
						}
                    }
                    else{
                    	Criteria securityAddonCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_NAME"), ServiceConstants.SECURITY_GROUP, 8);
                    	JSONArray addonsArray = MEAgentHandler.getInstance().getMeApplicationAgents(securityAddonCriteria,null);
                    	// Modules are listed only when at least one application agent matches the
                    	// criteria. An unlicensed module adds evaluationDaysLeft only if it
                    	// belongs to the MSP group, is not disabled and the trial is running.
                    	if(addonsArray != null && addonsArray.length() > 0){
                    		boolean isSecurityModuleLicensed = securityAddOnFlags.isAddonLicensed(addonName);
                    		SecurityAddonHandlerUtil addonHandlerUtil = new SecurityAddonHandlerUtil();
							if(isSecurityModuleLicensed){
								moduleNames.add(getUserFriendlyName(addonName));
							}else if(Arrays.asList(ServiceConstants.SECURITY_GROUP_MSP).contains(addonName) &&
									 !addonHandlerUtil.isAddonDisabled(addonName) &&
									 evaluationDaysLeft > 0 && isTrial) {
								secLicenseDetails.put("evaluationDaysLeft", evaluationDaysLeft);
							}
						}
                    }
                }
                
            }
            // licensedModules is left out rather than stored as an empty list.
            if (moduleNames.size() > 0) {
                secLicenseDetails.put("licensedModules", moduleNames);
            }    
            
    	} catch(Exception e) {
    		logger.log(Level.SEVERE, "Exception while getting SecAddon modules for license", e);
    	}
        
        return secLicenseDetails;
    }

    public void addActionLogEntry(int eventId) {
        String methodName = "addActionLogEntry";
        logger.log(Level.INFO, "Entered " + methodName);
        try 
        {
            String i18n = "";
            
            // Event ids outside 31000 to 31005 leave the key empty.
            switch (eventId) {
                case 31000:
                    i18n = "dc.admin.addon.trial_enabled";
                    break;
                case 31001:
                    i18n = "dc.admin.addon.disabled";
                    break;
                case 31002:
                    i18n = "dc.admin.addon.licensed";
                    break;
                case 31003:
                    i18n = "dc.admin.addon.free_edition_enabled";
                    break;
                case 31004:
                    i18n = "dc.admin.addon.modified";
                    break;
                case 31005:
                    i18n = "dc.admin.addon.limited_computer_activated";
                    break;
            }
            ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class : " + className + " ::  Method : " + methodName + ".  Exception is :: " + exp.getMessage() );
        }
    }
    /* 
     * For handling add on resources in customer client data location. 
     */
    public void customerMetaDataGen(Long customerID) {
        String sourceMethod = "customerMetaDataGen";
        logger.log(Level.INFO,sourceMethod + ":: invoked");
        try  {
            // The entry is added or updated first and generation runs after it. A null customerID
            // throws here and is only logged.
            DCMetaDataUtil.getInstance().addOrUpdateCustomerMeta("Addons-Resources",customerID.longValue());
            DCMetaDataUtil.getInstance().generateCustomerMetaData(customerID);
        } 
        catch (Exception ex) {
            logger.log(Level.SEVERE,sourceMethod + "::  *** Exception while updating meta - Exception *** ",ex);
        }
    }
    
    public void generateAddonsResourceMeta(){
    	 try {
             Long []customerIdList = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
             if (customerIdList != null) {
                 // Each per-customer call catches its own exceptions, so one customer's failure
                 // does not stop the rest. A null id list generates nothing.
                 for (Long customerid : customerIdList) {
                 	generateAddonsResourceMeta(customerid);
                 }
             }
         } 
         catch (SyMException e) {
        	 // A failure to read the customer ids is rethrown unchecked after logging, unlike
        	 // per-customer failures.
        	 logger.log(Level.INFO,"Exception Occured while generating resourceMeta", e);
             throw new RuntimeException(e);
         }
    }
    /*
     * JSON file generation - addons-resources.json
     * Contains the Security Addon managed resources of the customer.
     */
    public void generateAddonsResourceMeta(Long customerId) {
    	logger.log(Level.INFO,"Entered generateAddonsResourceMeta");
    	try{
    		// The file is written for a free license, or when the limited-computer feature is on
    		// and the customer id is non-null and not negative. Every other case only logs.
    		if(LicenseProvider.getGeneralLicenseAPI().isFreeLicense() || (SecurityAddOnFlags.getInstance().isLimitedComputerFeatureEnabled() && customerId != null && customerId > -1)){
	    		String addOnJSONFile;
	    		
	    		// The metadata is regenerated only after the file write succeeds; a failed write
	    		// jumps to the catch and skips customerMetaDataGen. A failure inside
	    		// getAddOnsResourceDetails does not stop the write, so the file may hold an empty
	    		// or partial object.
	    		JSONObject addOnResDetailsArray = getAddOnsResourceDetails(customerId);
	    		addOnJSONFile = DCMetaDataUtil.getInstance().getClientDataDir(customerId) + File.separator + "addons-resources.json";
	    		ApiFactoryProvider.getFileAccessAPI().writeFile(addOnJSONFile, addOnResDetailsArray.toString().getBytes());
	    		customerMetaDataGen(customerId);
    		}else{
    			logger.log(Level.INFO,"Skipped Addons-resource.json generation for OLD Flow");
    		}
    	} catch (IOException ex) {
    		logger.log(Level.SEVERE,"error occured while exception writing the meta file", ex);
    	} catch (Exception e) {
			logger.log(Level.SEVERE,"error occured while exception writing the meta file", e);
		}
    }
    
    
    /**
     * Add on resource details :
     *  0 Security managed resources
     *  1 Security managed custom groups of category 1
     *  5 Security managed custom groups of category 5
     */
    private JSONObject getAddOnsResourceDetails(Long customerId) {
        String sourceMethod = "getAddOnsResourceDetails";
        JSONObject addonsResDetails = new JSONObject();
        Connection conn = null;
        DataSet ds = null;
        try {
            List<Long> resourceList = getSecurityManagedResourceList();
            List<Long> staticCgList = new ArrayList<>();
            List<Long> staticUniqueCgList = new ArrayList<>();
            List<Long> cgsList = getSecurityManagedCGsList();
            HashMap cgCategory = new SMPResourceService().getCustomGroupCategory(cgsList);

            for (Long cgId : cgsList) {
                // A group missing from cgCategory unboxes null and throws, ending the loop. The
                // caught exception then leaves the returned object without any keys. Groups of
                // categories other than 1 and 5 are dropped, and the contains checks keep each id
                // once even if cgsList repeats it.
                if (((int)cgCategory.get(cgId)) == 1 && !staticCgList.contains(cgId)) {
                    staticCgList.add(cgId);
                }
                if (((int)cgCategory.get(cgId)) == 5 && !staticUniqueCgList.contains(cgId)) {
                    staticUniqueCgList.add(cgId);
                }
            }
            addonsResDetails.put("0", resourceList);
            putSecurtiyResourceCache(resourceList);
            addonsResDetails.put("1", staticCgList);      
            addonsResDetails.put("5", staticUniqueCgList);

        } catch (Exception e) {
            logger.log(Level.INFO,"error occurred while fetching resource info for resource meta file", e);
        } finally {
            try {
                if (conn != null) { conn.close(); }
                if (ds != null) { ds.close(); }} catch (Exception e) {
                    logger.log(Level.WARNING, "Exception occurred while closing connections method name : "+ sourceMethod + " Exception : ", e);
            }
        }
        return addonsResDetails;
    }
    
	/**
	 * Put and get must use the same key and the same third argument to reach the same entry.
	 */
	public void putSecurtiyResourceCache(List<Long> resourceList) {
		ApiFactoryProvider.getCacheAccessAPI().putCache("SecurityResourceList", resourceList, 2);
	}

    public List<Long> getSecurtiyResourceCache() {
		return (List<Long>)ApiFactoryProvider.getCacheAccessAPI().getCache("SecurityResourceList", 2);
	}
	/**
     * Fetches the security managed resources that are custom groups.
     * @return List of security managed custom group ids
     */
    public List<Long> getSecurityManagedCGsList(){
        String methodName = "getSecurityManagedCGsList";
        logger.log(Level.INFO,"Entered " + methodName);
        List<Long> securityManagedCGsList = new ArrayList<>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SecurityManagedEntity"));
            selectQuery.addJoin(new Join("SecurityManagedEntity", "CustomGroup",new String[] { "RESOURCE_ID" },  new String[] { "RESOURCE_ID" }, 2));
            selectQuery.addSelectColumn(Column.getColumn("SecurityManagedEntity", "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if(dataObject != null && !dataObject.isEmpty()){
                Iterator<Row> securityManagedCGsIterator = (Iterator<Row>)dataObject.getRows("SecurityManagedEntity");
		        securityManagedCGsList = DBUtil.getColumnValuesAsList(securityManagedCGsIterator, "RESOURCE_ID");
            }
        } catch (Exception exp){
            logger.log(Level.SEVERE,"Exception occurred in "+ methodName + ".  Exception is :: " + exp.getMessage() );
        } 

        return securityManagedCGsList;
    }
    
    /**
     * Same query, joined with ManagedComputer instead. No rows or a failed query give an empty
     * list.
     */
    public List<Long> getSecurityManagedResourceEntityList(){
        String methodName = "getSecurityManagedResourceEntityList";
        logger.log(Level.INFO,"Entered " + methodName);
        List<Long> securityManagedResourceEntityList = new ArrayList<>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SecurityManagedEntity"));
            selectQuery.addJoin(new Join("SecurityManagedEntity", "ManagedComputer",new String[] { "RESOURCE_ID" },  new String[] { "RESOURCE_ID" }, 2));
            selectQuery.addSelectColumn(Column.getColumn("SecurityManagedEntity", "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if(dataObject != null && !dataObject.isEmpty()){
                Iterator<Row> securityManagedResourceIterator = (Iterator<Row>)dataObject.getRows("SecurityManagedEntity");
		        securityManagedResourceEntityList = DBUtil.getColumnValuesAsList(securityManagedResourceIterator, "RESOURCE_ID");
            }
	    }catch (Exception exp){
            logger.log(Level.SEVERE,"Exception occurred in Method Name " + methodName + "  Exception is :: " + exp.getMessage() );
        }
        return securityManagedResourceEntityList;
    }
 
    /***
     * Checks whether the resource is a security managed entity.
     * @param resourceId
     * @return Boolean
     */
	public Boolean isEntityApplicableForAddon(Long resourceId){
		boolean applicable = false;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SecurityManagedEntity"));
			selectQuery.addSelectColumn(Column.getColumn("SecurityManagedEntity", "*"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("SecurityManagedEntity", "RESOURCE_ID"), resourceId, 0));
			DataObject doj = SyMUtil.getPersistence().get(selectQuery);
			if (doj != null && !doj.isEmpty()) {
				applicable = true;
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception occurred in Class : " + className + " ::  Method : isEntityApplicableForAddon.  Exception is :: " + e.getMessage());
		}
		logger.log(Level.INFO,"Entity resID : " + resourceId + " ApplicableForAddon - " + applicable);
		return applicable;
	}

	public List<Long> fetchResourcesForCG(Long cgId) {
		String methodName = "fetchResourceForCG";
		logger.log(Level.INFO, "Entered " + methodName);
		List resIds = new ArrayList();
		try {
			// The group id is expanded through getAllMappedCGIds, and members of every resulting
			// group are collected. Any failure is logged and an empty list returned.
			Set<Long> cgList = CustomGroupUtil.getAllMappedCGIds(new ArrayList(Collections.singletonList(cgId)));
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgList.toArray(),8));
			selectQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "*"));
			DataObject doj = SyMUtil.getPersistence().get(selectQuery);
			if(!doj.isEmpty()) {
				Iterator<Row> cgResources = doj.getRows("CustomGroupMemberRel");
				resIds = DBUtil.getColumnValuesAsList(cgResources, "MEMBER_RESOURCE_ID");
			}
		}
		catch(Exception e) {
			logger.log(Level.SEVERE,"Exception occurred in Class : " + className + " ::  Method : " + methodName + ".  Exception is :: " + e.getMessage() );	
		}
		return resIds;
	}


}
