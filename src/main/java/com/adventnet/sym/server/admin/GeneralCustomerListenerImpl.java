/*
 * Sets up per-customer defaults when a customer is added and removes that customer's CG data when
 * it is deleted. customerAdded makes a fixed, ordered series of calls that each take the new
 * customer's ID: default groups, mail, notification and enrollment settings, agent settings XML,
 * repository entries, software and scan defaults, a deployment template, rebrand values,
 * web-settings metadata and agent component flags. The whole series sits in one try block, so an
 * exception from any step is logged and every later step is skipped. Updates and first-customer
 * events do nothing here.
 */
package com.adventnet.sym.server.admin;

import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.agent.AgentUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.inventory.InvScanSettingsUtil;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.adventnet.sym.server.util.SoMApprovalUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.rebrand.core.RebrandDAOUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.som.core.SoMOnboardUtil;
import com.me.devicemanagement.framework.server.customer.CustomerEvent;
import com.me.devicemanagement.framework.server.customer.CustomerListener;
import com.me.devicemanagement.framework.start.util.WebServerUtil;
import com.me.ecp.deployment_policy.util.DeploymentTemplateHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GeneralCustomerListenerImpl implements CustomerListener {

	/**
	 * One static logger, shared by every instance, writes to the customer log.
	 */
	private static Logger logger = SyMLogger.getCustomerLogger();

	/**
	 * Steps run top to bottom and are not rolled back. If, say, generateAgentSettingsXML throws,
	 * the groups and mail templates made earlier stay, but no repository entries, templates or
	 * component settings are written.
	 */
	public void customerAdded(CustomerEvent earg) {
		try {
			Long customerID = earg.customerID;
			logger.log(Level.INFO, "GeneralCustomerListenerImpl () CustomerAdded called ");
			logger.log(Level.INFO, "GeneralCustomerListenerImpl () CustomerAdded  going to create All Managed Computer Group ");
			CustomGroupingHandler.createAllManagedComputersGroup(customerID);
			logger.log(Level.INFO, "GeneralCustomerListenerImpl () CustomerAdded  going to create All Managed User Group ");
			CustomGroupingHandler.createAllManagedUsersGroup(customerID);
			logger.log(Level.INFO, "GeneralCustomerListenerImpl () CustomerAdded  going to populateMailPropsTemplateForCust ");
			CustomerInfoUtil.getInstance().populateMailPropsTemplateForCust(customerID);
			SoMOnboardUtil.getInstance().populateMacNotificationWindowSettings(customerID); // For Mac
			logger.log(Level.INFO, "GeneralCustomerListenerImpl () CustomerAdded going to populate default Notification Window Settings for the customer");
			// populate MDM Enrollment Settings
			SoMOnboardUtil.getInstance().populateMDMEnrollmentSettings(customerID);
			logger.log(Level.INFO, "GeneralCustomerListenerImpl () CustomerAdded going to populate MDM Enrollment Profile Settings for the customer");
			// This block and the next check the same condition, so both run only in MSP or SAS
			// mode. The agent protection setting is also told whether the mode is SAS.
			if(CustomerInfoUtil.getInstance().isMSPorSAS()){
				logger.log(Level.INFO, "GeneralCustomerListenerImpl () CustomerAdded going to add New customer for agent security setting in MSP");
				AgentSettingsUtil.associateAgentProtectionSetting(customerID, CustomerInfoUtil.isSAS());
			}
			if(CustomerInfoUtil.getInstance().isMSPorSAS()){
				// Add New customer for approval setting.
				SoMApprovalUtil.getInstance().associateApprovalSettings(customerID,"false");
				logger.log(Level.INFO, "GeneralCustomerListenerImpl () CustomerAdded going to add New customer for approval setting");
			}
			//Added new customer to priority nginx
			logger.log(Level.INFO, "GeneralCustomerListenerImpl () CustomerAdded going to add PriorityNginx settings for customerID -{0}",customerID);
			DCApiFactoryProvider.getDCUtilAccessAPI().updatePriorityNginxForNewCustomer(customerID);
			logger.log(Level.INFO, "GeneralCustomerListenerImpl () CustomerAdded going to generateAgentSettingsXML ");
			DCMetaDataUtil.getInstance().generateAgentSettingsXML(customerID);
			logger.log(Level.INFO, "GeneralCustomerListenerImpl () CustomerAdded going to addMasterRepositoryEntries ");
			DCMetaDataUtil.getInstance().addMasterRepositoryEntries(customerID);
			logger.log(Level.INFO, "  () CustomerAdded going to addCustomerToUserMapping ");

			logger.log(Level.INFO, "GeneralCustomerListenerImpl () CustomerAdded going to mapDefaultSWCategoriesToCustomer ");
			CustomerInfoUtil.getInstance().mapDefaultSWCategoriesToCustomer(customerID);
			logger.log(Level.INFO, "GeneralCustomerListenerImpl () CustomerAdded going to mapDefaultScanSettingToCustomer ");
			CustomerInfoUtil.getInstance().mapDefaultScanSettingToCustomer(customerID);
			CustomerInfoUtil.getInstance().populateDefaultCertStoreSetting(customerID);
			InvScanSettingsUtil.generateInvWmiClassesXML(customerID);
			logger.log(Level.INFO, "GeneralCustomerListenerImpl () CustomerAdded going to add default template for customer  ::" + customerID);
			DeploymentTemplateHandler tempHandler = new DeploymentTemplateHandler();
			tempHandler.addDCDefaultTemplate(customerID);
			RebrandDAOUtil rebrandDAOUtil = new RebrandDAOUtil();
			// Backslashes become forward slashes on systems where File.separator is a backslash,
			// so a stored path like "a\b\icon.png" is saved as "a/b/icon.png". The tray icon flag
			// is then set to "true".
			rebrandDAOUtil.updateRebrandColumn("ICON_PATH", RebrandDAOUtil.defaultAgentIconPath.replace(File.separator, "/"), customerID); // default agent icon
			rebrandDAOUtil.updateRebrandColumn("IS_FOR_TRAY_ICON", "true", customerID); // show tray icon

			// Both messages are hidden for this customer only, keyed by their message IDs.
			MessageProvider.getInstance().hideMessage("MSP_ALLOCATED_LIMIT_REACHED_WRITE", customerID);
			MessageProvider.getInstance().hideMessage("DOMAIN_PASSWORD_CHANGED", customerID);
			
			// The path is built under the directory named by the server.home system property. The
			// AgentKeyChanged parameter, set to the current time in milliseconds, is written only
			// if agent-key.xml already exists there.
			String xmlFilepath = System.getProperty("server.home") + File.separator + "webapps" + File.separator + "DesktopCentral"+File.separator+"client-data"+File.separator+"agent-key.xml";
			Path filePath = Paths.get(xmlFilepath);
			if (Files.exists(filePath)) {
				DCMetaDataUtil.getInstance().addOrUpdateMasterMetaDataParam("AgentKeyChanged", String.valueOf(System.currentTimeMillis()), customerID);
			} 
			// A customer API key is made only when an implementation is registered under
			// DC_AUTHTOKEN_CLASS. Otherwise the step is skipped without logging.
			if(DCApiFactoryProvider.isSingleImplProductClassAvailable("DC_AUTHTOKEN_CLASS")) {
				DCApiFactoryProvider.getAuthTokenAPI().generateCustomerAPIKey(customerID);
			}
			// The changed flag is set and the DS web settings and routing URL are updated before
			// generateMasterMetaData runs for this customer.
			WebServerUtil.setDsWebSettingsFileChangedStatus("true");
			DCMetaDataUtil.getInstance().updateDsWebSettingsMetaDataForCustomer(customerID);
			DCMetaDataUtil.getInstance().updateDSRoutingRedirectionURL(customerID);
			DCMetaDataUtil.getInstance().generateMasterMetaData(customerID);
			AgentUtil agentutil = new AgentUtil();
			// Three component entries go out in one call: component 1 with flag 1, component 2
			// with flag 0, and component 5 with flag 1.
			List<Properties> agentComponents = new ArrayList<Properties>();
			Properties properties = new Properties();
			properties.put("componentID", "1");
			properties.put("componentFlag", "1");
			agentComponents.add(properties);
			
			properties = new Properties();
			properties.put("componentID", "2");
			properties.put("componentFlag", "0");
			agentComponents.add(properties);
			
			properties = new Properties();
			properties.put("componentID", "5");
			properties.put("componentFlag", "1");
			agentComponents.add(properties);
			
			agentutil.updateComponentSettings(customerID, agentComponents);
			
			SoMUtil.getInstance().addDefaultUnifiedSyncSettings(customerID);
			
			// This is the framework's CustomerInfoUtil, named in full, not the one in this package
			// used above. It checks MSP mode alone, so checksum-modified metadata is not made in
			// SAS-only setups.
			if (com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().isMSP()) {
				DCMetaDataUtil.getInstance().generateCustomerMetaForChecksumModified(customerID);
			}
		} catch (Exception exception) {
			logger.log(Level.SEVERE, "Exception in listener customersAdded", exception);
		}
	}

	/**
	 * Removes the customer's CG data through DCMetaDataUtil. The info line is logged only after
	 * the delete returns. On failure, only the exception's string form is added to the message,
	 * with no stack trace.
	 */
	public void customerDeleted(CustomerEvent customerEvent) {
		try {
			Long customerId = customerEvent.customerID;
			DCMetaDataUtil.getInstance().deleteCGForCustomer(customerId);
			logger.log(Level.INFO, "Deleting CG related files since customer is deleted....");
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while handling customer deleted listener.." + ex);
		}
	}

	/**
	 * Customer updates need no action from this listener.
	 */
	public void customerUpdated(CustomerEvent customerEvent) {
	}

	/**
	 * Nothing is done for the first customer here. customerAdded still handles setup.
	 */
	@Override
	public void firstCustomerAdded(CustomerEvent customerEvent) {
		
		
	}

}
