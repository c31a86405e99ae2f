/*
 * Addon callbacks for the "EI" addon. Pre-handling stores the addon state as the
 * INTEL_ADDON_STATUS customer parameter and in the org cache. Post-handling switches the EI,
 * SENSOR and WORKFLOW applications and their nine roles on or off, then regenerates customer
 * metadata when the agent meta file is present. Many other callbacks are empty or return fixed
 * values such as false, 0 or null.
 */
package com.me.intelligence.core.addon;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.manageengine.service.MEDynamicDBHandler;
import com.manageengine.service.MeAgentServerConstants;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.common.DMApplicationHandler;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.roles.handler.RoleHandlerImpl;

import java.io.File;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

@Deprecated
public class EndpointIntelligenceAddonHandler implements AddOnsApplicationHandler {
	
	private static final Logger EA_LOGGER = Logger.getLogger("EAServerLogger");
	private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

	@Override
	public boolean addOnStatusUpdated(int status, JSONObject addonHandlingDetails) {
		// No work is done on a status change; success is always reported.
		return true;
	}

	@Override
	public boolean addOnPreHandlingForCustomer(int status, JSONObject jsonObject) {
		// Stays false if the customer lookup throws, so that failure is reported as failed
		// pre-handling.
		boolean preHandlingStatus=false;
		try {
			// The customer comes from the current context; the JSON argument is not read.
			Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
			// Status 1 or 2 stores true; every other value stores false.
			if (status == 1 || status == 2) {
				//Changing only the addon status parameter of the customer
				preHandlingStatus = updateIntelligenceModuleStatus(customerId, true);
			}
			else {
				//Changing only the addon status parameter of the customer
				preHandlingStatus = updateIntelligenceModuleStatus(customerId, false);
			}
		}
		catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception during EI addon pre handling: ", e);
		}
		return preHandlingStatus;
	}

	@Override
	public boolean addOnPostHandlingForCustomer(int status, JSONObject addonHandlingDetails) {
		try {
			// Roles are handled before metadata, so an exception in handleRoles skips the metadata
			// step. Either way the method returns true.
			handleRoles(status);

			/*Regenerate the customer meta data when the meFwAgent meta file exists*/
			updateCustomerMetaStatus();
			
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while executing addon post-handling tasks: ",e);
		}
		return true;
	}

	@Override
	public void addOnPreHandlingRevert(int status, JSONObject addonHandlingDetails) {

	}

	@Override
	public void addOnPostHandlingRevert(int status, JSONObject addonPostHandlingDetails) {
		
	}

	@Override
	public void addOrModifyAddonsForBulkResources(JSONObject addOrRemoveAddonJSON) {
		
		
	}

	/**
	 * Always false, so no resource is applicable; isGroupApplicableForAddon below does the same
	 * for groups.
	 */
	public boolean isResourceApplicableForAddon(Long resourceId) {
		return false;
	}
	
	public boolean isGroupApplicableForAddon(Long groupId) {
		return false;
	}

	@Override
	public void addAddonForResource(Long resourceId) {

	}
	
	@Override
	public void removeAddonForResource(Long resourceId) {
		
		
	}

	/**
	 * Always reports zero licensed resources.
	 */
	public int getLicensedResourceCountForAddon() {
		return 0;
	}

	public void addOnResourceLimitExceedHandling() {
		
		
	}

	@Override
	public String getAddonApplicationName() {
		// This name is also the application whose status handleRoles updates alongside SENSOR and
		// WORKFLOW.
		String intelligenceAddon = "EI";
		return intelligenceAddon;
	}

	public String[] getListOfApplicationRolesToBeHandled() {
		// All nine roles are added or deleted together by handleRoles; a new array is built on
		// each call.
		String[] listOfapplicationRoles = new String[]{"EndpointIntelligence_Admin", "EndpointIntelligence_Write", "EndpointIntelligence_Read",
				"Sensor_Admin", "Sensor_Write", "Sensor_Read", "UEMSWorkflow_Admin", "UEMSWorkflow_Write",
				"UEMSWorkflow_Read"};
		return listOfapplicationRoles;
	}

	public void generateAddonMetaFile() {
		
	}

	@Override
	public void rolesUpdated() {
		EA_LOGGER.log(Level.INFO, "Roles update done for Endpoint Intelligence module roles");
		
	}

	@Override
	public Set<Long> getViewIdListToBeHandled() {
		// Returns null rather than an empty set.
		return null;
	}
	
	/**
	 * Status 0 disables the three applications and deletes the roles, and 1 or 2 enables them and
	 * populates the roles. Any other status does nothing here, although pre-handling stores false
	 * for it.
	 */
	public void handleRoles(int status) throws DataAccessException
	{
		String moduleApplicationName = getAddonApplicationName();
		String[] moduleSpecificRoles = getListOfApplicationRolesToBeHandled();
		
		if(moduleApplicationName != null && moduleSpecificRoles != null)
		{
			if(status == 0)
			{
				DMApplicationHandler.updateDMApplicationStatus(moduleApplicationName, Boolean.FALSE);
				DMApplicationHandler.updateDMApplicationStatus("SENSOR", Boolean.FALSE);
				DMApplicationHandler.updateDMApplicationStatus("WORKFLOW", Boolean.FALSE);
				// Application statuses are changed first, so if this role call throws they stay
				// disabled while the roles remain.
				RoleHandlerImpl.getInstance().deleteRolesFromAAAAuthorizedTable(moduleSpecificRoles);
			}
			else if(status == 1 || status == 2)
			{
				DMApplicationHandler.updateDMApplicationStatus(moduleApplicationName, Boolean.TRUE);
				DMApplicationHandler.updateDMApplicationStatus("SENSOR", Boolean.TRUE);
				DMApplicationHandler.updateDMApplicationStatus("WORKFLOW", Boolean.TRUE);
				RoleHandlerImpl.getInstance().populateRolesinAAAAuthorizedTable(moduleSpecificRoles);
			}
		}
	}

	public boolean updateIntelligenceModuleStatus(Long customerId, boolean status) {
		try {
			// With a null customer id nothing is written, yet true is still returned; only an
			// exception returns false.
			if(customerId!=null) {
				// The value is stored as the string "true" or "false", first as the persisted
				// customer parameter and then in the org cache.
				CustomerParamsHandler.getInstance().addOrUpdateParameter("INTEL_ADDON_STATUS", String.valueOf(status),customerId);
				CacheAccess.getStringImpl().OrgCache.key("INTEL_ADDON_STATUS").set(String.valueOf(status));
			}
			return true;
		}
		catch(Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while updating addon status for module Endpoint Intelligence: ", e);
		}
		return false;
	}
	
	public void updateCustomerMetaStatus() throws Exception{
		DCMetaDataUtil metadataUtil = DCMetaDataUtil.getInstance();
		Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
		// The tenant id returned here selects the client data directory in which the meta file is
		// looked for.
		Long tenant_id = MEDynamicDBHandler.getInstance().addOrUpdateTenantDetails(customerId);
		// Metadata is added and regenerated only when that meta file exists; otherwise the method
		// does nothing. Exceptions propagate to addOnPostHandlingForCustomer, which logs them.
		if(ApiFactory.getFileAccessAPI().isFileExists(MeAgentServerConstants.getFullClientDataDirByTargetId(tenant_id) + File.separator + MeAgentServerConstants.meFwAgentMetaFile)){
			metadataUtil.addOrUpdateCustomerMeta("me-fw-agent", customerId.longValue());
			metadataUtil.generateCustomerMetaData(customerId);
		}
	}
}
