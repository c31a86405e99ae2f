/*
 * Reacts to customer lifecycle events by setting Security add-on status for a tenant. On
 * customerAdded it derives a status from the license type, the BrowserSecurity agent's STATUS, and
 * a feature flag or the event's isAddonEnabled property. It then builds a list of add-ons to
 * switch on and enables or disables each SECURITY_GROUP_MSP application agent for the new
 * customer. On customerDeleted it refreshes the security add-on cache and removes the tenant's
 * CustomerInfo details; update and first-customer events do nothing.
 */
package com.me.dc.server.addons.customer.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.util.SyMUtil;
import com.manageengine.service.MEAgentHandler;
import com.manageengine.service.MEDynamicDBHandler;
import com.me.devicemanagement.framework.addons.AddOnHandler;
import com.me.devicemanagement.framework.server.customer.CustomerEvent;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customer.CustomerListener;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.ServiceConstants;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecurityAddonCustomerListener implements CustomerListener{
	private static String className = SecurityAddonCustomerListener.class.getSimpleName();
	private static Logger logger = Logger.getLogger("SecurityAddonLogger");

	@Override
	public void customerAdded(CustomerEvent customerEvent) {

		String methodName = "customerAdded";
		logger.log(Level.INFO,"Entered customerAdded");
		try {
			String licenseType = LicenseProvider.getInstance().getLicenseType();
			// bspStatus stays 0 when no BrowserSecurity agent row exists. With several rows, only
			// the last row's STATUS is kept.
			Integer bspStatus=0;
			Criteria securityAddonCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_NAME"), "BrowserSecurity", 0);
			JSONArray addonsArray = MEAgentHandler.getInstance().getMeApplicationAgents(securityAddonCriteria,null);
			if(addonsArray != null && !addonsArray.isEmpty()) {
				for(int i=0; i < addonsArray.length(); i++) {
					JSONObject addonObj = addonsArray.getJSONObject(i);
					bspStatus =  (Integer) addonObj.get("STATUS");
				}
			}
			// With license T and bspStatus 1 or 2 the status is 1; with F it is 2. With T or F and
			// any other bspStatus it stays 0. With R and the registered-edition flag it is 1.
			// Otherwise it comes from isAddonEnabled and defaults to 0.
			Integer status=0;
			if(licenseType.equalsIgnoreCase("T")|| licenseType.equalsIgnoreCase("F")) {
				if(bspStatus==1 || bspStatus==2) {
					status = licenseType.equalsIgnoreCase("T") ? 1 : 2;
				}
			}else if(licenseType.equalsIgnoreCase("R") && SecurityAddOnFlags.getInstance().isSecurityRegisteredEdition()){
				status=1;
			}else{
				if(customerEvent.customerProperties.get("isAddonEnabled")!=null){
					status = (Integer) customerEvent.customerProperties.get("isAddonEnabled");
				}
			}
			// For R licenses the list holds each SECURITY_GROUP_MSP module that has license
			// properties. For other licenses it can hold only BrowserSecurity, and only when
			// bspStatus is nonzero.
			List<String> addOnsList=new ArrayList<String>();
			for(int i=0;i<ServiceConstants.SECURITY_GROUP_MSP.length;i++){
				if(licenseType.equalsIgnoreCase("R")){
					boolean isAddonModuleLicensed = LicenseProvider.getInstance().getModuleProperties(ServiceConstants.SECURITY_GROUP_MSP[i]) != null;
					if(isAddonModuleLicensed){
						addOnsList.add(ServiceConstants.SECURITY_GROUP_MSP[i]);
					}
				}else{
					if(ServiceConstants.SECURITY_GROUP_MSP[i].equalsIgnoreCase("BrowserSecurity") && bspStatus!=0 ){
						addOnsList.add("BrowserSecurity");
					}
				}
			}
			JSONArray agentArray = MEAgentHandler.getInstance().getMeApplicationAgentsForTenantByNames(ServiceConstants.SECURITY_GROUP_MSP);
			Long customerID = customerEvent.customerID;
			if(agentArray!=null && !agentArray.isEmpty()){
				for(int i=0; i < agentArray.length(); i++) {
					JSONObject meAgentObj = agentArray.getJSONObject(i);
					String addonName = (String) meAgentObj.get("APPLICATION_AGENT_NAME");
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("add_on_name", addonName);
					// A non-empty list overrides the derived status per agent: 1 if the agent's
					// name is listed, else 0. For example, an R license with only BrowserSecurity
					// licensed gives BrowserSecurity 1 and every other agent 0. An empty list
					// applies the derived status to every agent.
					if(addOnsList!=null && !addOnsList.isEmpty()){
						status=addOnsList.contains(addonName)?1:0;
						jsonObject.put("status", status);
					}else{
						jsonObject.put("status", status);
					}
					// Each agent is updated separately, so an exception partway leaves earlier
					// agents changed and later ones untouched.
					AddOnHandler.getInstance().enableOrDisableAddOnsForSpecificCustomer(jsonObject, customerID);
				}
			}
		} catch (Exception exp) {
			logger.log(Level.SEVERE,"Exception occurred in Class : "+className+" ::  Method : "+methodName+".  Exception is :: "+exp.getMessage());
		}
		
	}

	@Override
	public void customerDeleted(CustomerEvent customerEvent) {
		CustomerInfoUtil.updateAllSecurityAddOnDetailsCache();
		MEDynamicDBHandler.getInstance().deleteTenantDetails(customerEvent.customerID, "CustomerInfo");
	}

	@Override
	public void customerUpdated(CustomerEvent customerEvent) {

	}

	@Override
	public void firstCustomerAdded(CustomerEvent customerEvent) {

	}
	
	/**
	 * Reads every column of every AddOns row, and returns null when the query throws.
	 */
	private DataObject getCurrentlyManagedAddons(){
		
		String methodName = "getCurrentlyManagedAddons";
		DataObject addonsDataObj = null;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AddOns"));
			selectQuery.addSelectColumn(Column.getColumn("AddOns", "*"));
			addonsDataObj = SyMUtil.getPersistence().get(selectQuery);
		}catch(Exception exp){
			logger.log(Level.SEVERE,"Exception occurred in Class : "+className+" ::  Method : "+methodName+".  Exception is :: "+exp.getMessage());
		}
		return addonsDataObj;
	}

}
