/*
 * Acts as the managed-service license service handler, run by the license framework at startup and
 * on license events. The migrate and reset hooks do nothing. StartUp resets application modules
 * and roles, then rebuilds the security add-on agent status tables. Each setup step is gated by a
 * stored parameter that is flipped before the work runs, so it acts once. The trial and
 * free-edition steps enable the Security add-on, or move managed computers to licensed, through
 * the add-on framework. Every step catches and logs its own exceptions so one failure does not
 * stop the others.
 */
package com.me.dc.server.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.manageengine.service.MEAgentHandler;
import com.manageengine.service.MEDynamicDBHandler;
import com.me.dc.server.addons.SecurityAddonHandler;
import com.me.dc.server.addons.license.SecurityLicenseFacade;
import com.me.dc.server.addons.license.listener.SecurityAddonLicenseListener;
import com.me.dc.server.addons.utils.AddonUtils;
import com.me.devicemanagement.framework.addons.AddOnHandler;
import com.me.devicemanagement.framework.server.common.DMApplicationHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.license.License;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.license.ServiceHandler;
import com.me.devicemanagement.framework.server.roles.handler.RoleHandlerImpl;
import com.me.devicemanagement.framework.server.util.ServiceConstants;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DCMSPLicenseHandler implements ServiceHandler {
	private Logger logger;

	public DCMSPLicenseHandler() {
		this.logger = Logger.getLogger(DCMSPLicenseHandler.class.getName());
	}

	@Override
	public void migrate(final JSONObject licenseDiffChecker, final License oldLicenseobject, final License newLicenseObject) {
	}

	@Override
	public void StartUp() {
		DMApplicationHandler.resetApplicationState();
		DMApplicationHandler.setDCModulesInExtn();
		RoleHandlerImpl.getInstance().handleUserModuleRoles();
		try {			
		// Summary and probe instances skip the table rebuild, which runs only on other server
		// instances.
		if(!SyMUtil.isSummaryInstance() && !SyMUtil.isProbeInstance()){
			this.bspMETableRecreationInPPM();
		}
	} catch (final Exception e) {
		this.logger.log(Level.SEVERE, "Exception while enabling security addons for trial edition  ppm" + e);
	   }

	}

	@Override
	public void reset(final JSONObject licenseDiffChecker, final License oldLicenseobject, final License newLicenseObject) {
	}

	/**
	 * Runs only when DC_MSP_INSTALL_STARTUP has never been stored and the license is an evaluation
	 * one. The parameter is written as "true" before enabling, so later calls do nothing even if
	 * enabling fails.
	 */
	public void initialTrialStartup() {
		try {
			final String isFirstStartUp = SyMUtil.getSyMParameterFromDB("DC_MSP_INSTALL_STARTUP");
			final boolean isTrialEdition = LicenseProvider.getGeneralLicenseAPI().isEvaluationLicense();
			this.logger.log(Level.INFO, "Entered DCMSP Initial Startup method. Not Applicable for Point Product startup.");			
			if (isFirstStartUp == null && isTrialEdition) {
				SyMUtil.updateSyMParameter("DC_MSP_INSTALL_STARTUP", "true");
				final JSONObject jsonObject = new JSONObject();
				jsonObject.put("add_on_name", "Security");
				jsonObject.put("status", "1");
				this.enableSecurityAddonsForSecurityEdition(jsonObject);
			}
		} catch (final Exception e) {
			this.logger.log(Level.SEVERE, "Exception while enabling security addons for trial edition " + e);
		}
	}

	/**
	 * The stored "true" flag is set to "false" before the Security add-on is enabled, making this
	 * a one-time step.
	 */
	public void trialEditionPPM() {
		try {
			String isExistingTrialEnabled = SyMUtil.getSyMParameterFromDB("MSP_SecurityAddon_Trial_Edition_Enabled");
			if ((isExistingTrialEnabled != null) && isExistingTrialEnabled.equalsIgnoreCase("true")) {
				SyMUtil.updateSyMParameter("MSP_SecurityAddon_Trial_Edition_Enabled", "false");
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("add_on_name", "Security");
				jsonObject.put("status", "1");
				this.enableSecurityAddonsForSecurityEdition(jsonObject);
			} else {
				this.logger.log(Level.INFO, "Trial Edition PPM not applicable");
			}
		} catch (Exception e) {
			this.logger.log(Level.SEVERE, "Exception while enabling security addons for trial edition  ppm" + e);
		}
	}

	/**
	 * Enabling is extended to all customers only when it succeeded and no customer_id narrows the
	 * request. The listener's pre/post handling runs whatever the status was.
	 */
	private void enableSecurityAddonsForSecurityEdition(final JSONObject jsonObject) {
		this.logger.log(Level.INFO, "DCLicenseHandler, Startup method invoked");
		try {
			final boolean status = AddOnHandler.getInstance().enableOrDisableAddOns(jsonObject);
			if (status && !jsonObject.has("customer_id")) {
				AddOnHandler.getInstance().enableOrDisableAddOnsForAllCustomers(jsonObject);
			}
			SecurityAddonLicenseListener.defaultPrePostHandlingImplementation(jsonObject);
		} catch (final Exception e) {
			this.logger.log(Level.SEVERE, "Exception while enabling security addons" + e);
		}
	}
	
	/**
	 * One-time step: after clearing the flag, every managed computer id from the security add-on
	 * is passed, as a JSON array, to be moved to licensed.
	 */
	public void freeEditionPPM() {
		try {
			String isExistingFreeEditionEnabled = SyMUtil.getSyMParameterFromDB("MSP_SecurityAddon_Free_Edition_Enabled");
			if (isExistingFreeEditionEnabled != null && isExistingFreeEditionEnabled.equalsIgnoreCase("true")) {
				SyMUtil.updateSyMParameter("MSP_SecurityAddon_Free_Edition_Enabled", "false");
				SecurityAddonHandler addonHandler = new SecurityAddonHandler();
				List<Long> freeEditionResIdList = addonHandler.getManagedComputerIdList();
				SecurityLicenseFacade licenseFacade = new SecurityLicenseFacade();
				licenseFacade.movedToLicensed(new AddonUtils().convertListToJSONArray(freeEditionResIdList));
			} else {
				this.logger.log(Level.INFO, "Free Edition PPM not applicable");
			}
		} catch (Exception e) {
			this.logger.log(Level.SEVERE, "Exception while enabling security addons for free edition ppm " + e);
		}
	}

	/**
	 * One-time rebuild gated by Addon_Enabled. It collects agent ids and statuses for
	 * BrowserSecurity and for each other licensed module in SECURITY_GROUP_MSP. It then empties
	 * three agent tables. Finally it writes one status row per collected entry for every customer.
	 */
	public void bspMETableRecreationInPPM(){
		try{
		String isBSPEnabled = SyMUtil.getSyMParameterFromDB("Addon_Enabled");
		if ((isBSPEnabled != null) && isBSPEnabled.equalsIgnoreCase("true")) {
			SyMUtil.updateSyMParameter("Addon_Enabled", "false");
			Long[] customerList = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();	
			ArrayList<HashMap<String,Integer>> agentWithStatus = new ArrayList<>();
			ArrayList<String> addonsName = new ArrayList<>(); 
			//check BSP Table
			Criteria bspAddonCriteria = new Criteria(Column.getColumn("MeApplicationAgent","APPLICATION_AGENT_NAME"),"BrowserSecurity",0);
			JSONArray addonsArray = MEAgentHandler.getInstance().getMeApplicationAgents(bspAddonCriteria, null);
			if(!addonsArray.isEmpty()){
				// Each row overwrites the same two keys, so this single map keeps the id and
				// status of the last BrowserSecurity row read.
				HashMap<String, Integer> moduleStatus = new HashMap<>();
				for(int i=0; i<addonsArray.length(); i++){
					JSONObject addonObj = addonsArray.getJSONObject(i);
					Long id = (Long) addonObj.get("APPLICATION_AGENT_ID");
					// The Long id is narrowed through its string form; an id beyond int range
					// throws and ends the whole rebuild in the outer catch.
					Integer agentId = Integer.parseInt(String.valueOf(id));
					Integer bspStatus = (Integer) addonObj.get("STATUS");
					addonsName.add("BrowserSecurity");
					moduleStatus.put("agent_id", agentId);
					moduleStatus.put("status", bspStatus);			
				}
				agentWithStatus.add(moduleStatus);
			}
			
			// collect the other licensed security modules and their agents
			for (int i = 0; i < ServiceConstants.SECURITY_GROUP_MSP.length; i++) {
				if(!ServiceConstants.SECURITY_GROUP_MSP[i].equalsIgnoreCase("BrowserSecurity")){
					
					// A module counts as licensed when the license provider returns any properties
					// for it.
					boolean isAddonModuleLicensed = LicenseProvider.getInstance()
							.getModuleProperties(ServiceConstants.SECURITY_GROUP_MSP[i]) != null;	
					if(isAddonModuleLicensed){
						Integer status = 1; // keeping status to enable since it's licensed.
						addonsName.add(ServiceConstants.SECURITY_GROUP_MSP[i]);
						Criteria addonCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_NAME"),ServiceConstants.SECURITY_GROUP_MSP[i], 0);
						JSONArray meApplicationAgents = MEAgentHandler.getInstance().getMeApplicationAgents(addonCriteria, null);
						HashMap<String, Integer> moduleStatus = new HashMap<>();
							for (int j = 0; j < meApplicationAgents.length(); j++) {
								JSONObject meApplicationAgent = meApplicationAgents.getJSONObject(j);
								Long id = (Long) meApplicationAgent.get("APPLICATION_AGENT_ID");
								Integer agentId = Integer.parseInt(String.valueOf(id));
								moduleStatus.put("agent_id", agentId);
								moduleStatus.put("status",status);
							}
							agentWithStatus.add(moduleStatus);
					}
				}
			}
			
			// delete the previous records from table and needs to recreate again
			DeleteQuery meStatus = (DeleteQuery) new DeleteQueryImpl("MeApplicationAgentStatus");
			// Deletes run with no criteria, clearing every row. They run even when no module was
			// collected, in which case nothing is recreated.
			SyMUtil.getPersistenceLite().delete((DeleteQuery) meStatus);
			DeleteQuery targetMapping = (DeleteQuery) new DeleteQueryImpl("MeApplicationAgentTargetMapping");
			SyMUtil.getPersistenceLite().delete((DeleteQuery) targetMapping);
			DeleteQuery tenantDetails = (DeleteQuery) new DeleteQueryImpl("MeTenantDetails");
			SyMUtil.getPersistenceLite().delete((DeleteQuery) tenantDetails);
						
			// update these modules status to default status by using MEDynamicDBHandler for each customer
			if(!addonsName.isEmpty()){
			JSONArray meApplicationStatusArray = new JSONArray();
			// The array is sent and then cleared per customer, so each update call carries only
			// that customer's rows, one per collected agent entry.
			for (Long customerId : customerList) {
				for (HashMap<String, Integer> agentIdWithStatus : agentWithStatus) {
					JSONObject obj = new JSONObject();
					Long agentID = Long.valueOf((long)agentIdWithStatus.get("agent_id"));
					obj.put("APPLICATION_AGENT_ID", agentID);
					obj.put("TENANT_REF_ID", customerId);
					obj.put("STATUS", agentIdWithStatus.get("status"));
					meApplicationStatusArray.put(obj);
				}
				MEDynamicDBHandler.getInstance().meApplicationStatusUpdate(meApplicationStatusArray);
				meApplicationStatusArray.clear();
			}
			}
		}
		}catch(Exception exp){
			this.logger.log(Level.SEVERE,"Exception while updating the METables for bsp trial/free version in ppm. Exception is "+exp.getMessage());
		}
	}
}
