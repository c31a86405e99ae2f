/*
 * Applies a license change to the product's modules, security add-ons, schedulers and search data,
 * and runs one-time add-on steps at server start. migrate and reset both read a diff JSON
 * ("isProductChanged", "diff", and either "isModulepropertiesChanged" or "isModulesDisabled").
 * migrate turns module application statuses on, disables schedulers for modules missing from the
 * new license and handles the Security add-on trial. reset turns statuses off and disables
 * add-ons. Both end by refreshing application state and regenerating the agent product-module
 * JSON. StartUp consumes SyM parameters as one-shot flags, so each trial or free-edition step runs
 * at most once.
 */
package com.me.dc.server.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.RowIterator;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.util.PatchSummaryUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.scheduler.SchedulerConstants;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.compliance.core.utils.ComplianceUtil;
import com.me.dc.server.addons.SecurityAddonHandler;
import com.me.dc.server.addons.license.SecurityLicenseFacade;
import com.me.dc.server.addons.license.listener.SecurityAddonLicenseListener;
import com.me.dc.server.addons.listener.handler.SecurityAddonListenerHandler;
import com.me.dc.server.addons.utils.AddonUtils;
import com.me.dc.server.addons.utils.SecurityAddonHandlerUtil;
import com.me.dc.vulnerability.api.v1.service.NetworkDevicesService;
import com.me.dc.vulnerability.core.utils.VulUtil;
import com.me.devicemanagement.framework.addons.AddOnHandler;
import com.me.devicemanagement.framework.server.common.DMApplicationHandler;
import com.me.devicemanagement.framework.server.common.DMModuleHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.License;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.license.ServiceHandler;
import com.me.devicemanagement.framework.server.roles.handler.RoleHandlerImpl;
import com.me.devicemanagement.framework.server.search.AdvSearchProductSpecificHandler;
import com.me.devicemanagement.framework.server.search.AdvSearchUtil;
import com.me.devicemanagement.framework.server.search.SearchConfiguration;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;
import com.me.smp.common.util.SMPAddonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings(value = {"unchecked", "unused", "rawtypes"})
public class DCELicenseHandler implements ServiceHandler {
	// Per-instance logger used for every log line; the static className below only feeds the
	// messages in disableAddons and truncateAddonsAndSecurityManagedResources.
	private Logger logger = Logger.getLogger(DCELicenseHandler.class.getName());
	private static String className = DCELicenseHandler.class.getSimpleName();

	// Order: product-change work, per-module enabling and scheduler disabling (own try), trial
	// handling on a product-name change, security table cleanup, then application refresh. Any
	// exception outside the inner try skips every later step and is only printed.
	@Override
	public void migrate(JSONObject licenseDiffChecker, License oldLicenseobject, License newLicenseObject) {
		try {
			// org.json get throws when the key is absent, which lands in the outer catch.
			// equals(Boolean.TRUE) matches only a Boolean value, not the string "true".
			if (licenseDiffChecker.get("isProductChanged").equals(Boolean.TRUE)) {
				AdvSearchProductSpecificHandler searchProductSpecificHandler = ApiFactoryProvider.getSearchProductSpecificHandler();
				searchProductSpecificHandler.updateMainIndexFile(Boolean.TRUE, "Migrated to DC");
                // The doc and static file checkers are refreshed only when search is enabled; the
                // index file is updated either way.
                if(SearchConfiguration.getConfiguration().isSearchEnabled()) {
                    AdvSearchUtil.getInstance().setDocFileChecker();
                    AdvSearchUtil.getInstance().setStaticFileChecker();
                }
				Properties taskProps = new Properties();
				// Queues the agent MSI creation task to run now; the operation code is passed
				// through unchanged.
				taskProps.put("operationType", 6002);
				String taskClassName = "com.adventnet.sym.server.agent.task.AsynAgentMSICreationTask";
				HashMap taskInfo = new HashMap();
				taskInfo.put("schedulerTime", System.currentTimeMillis());
				ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(taskClassName, taskInfo, taskProps);
				// updateSearchParams can throw DataAccessException, and that would skip the module
				// block and all later steps of migrate.
				updateSearchParams();
			}
			// Failures here, such as a missing "diff" key or a wrong cast, are logged and the
			// trial and refresh steps below still run.
			try {
				JSONObject isModulepropertiesChanged = (JSONObject) licenseDiffChecker.get("isModulepropertiesChanged");
				JSONObject granularDiffObj = (JSONObject) licenseDiffChecker.get("diff");
				JSONArray jArray = (JSONArray) granularDiffObj.get("newlyEnabledModules");
				ArrayList<String> newlyEnabledModules = new ArrayList<String>();
				if (jArray != null) {
					for (int i = 0; i < jArray.length(); i++) {
						newlyEnabledModules.add(jArray.getString(i));
					}
				}
				// && binds tighter than ||, so each test reads (flag present and TRUE) or (listed
				// as newly enabled). Example: {"Vulnerability": false} with newlyEnabledModules
				// ["Vulnerability"] still runs the three updates.
				if (isModulepropertiesChanged.has("Vulnerability") && isModulepropertiesChanged.get("Vulnerability").equals(Boolean.TRUE) || (newlyEnabledModules.contains("Vulnerability"))) {
					// Vulnerability enabling refreshes the scan data versions first, then the
					// compliance data zip and the patch diff settings.
					this.updateVulScanZip();
					ComplianceUtil.getInstance().updateComplianceDataZip();
					PatchSummaryUtil.getInstance().updateDiffSettings("1", "1");
				}
				if (isModulepropertiesChanged.has("OSDeployer") && isModulepropertiesChanged.get("OSDeployer").equals(Boolean.TRUE) || (newlyEnabledModules.contains("OSDeployer"))) {
					DMApplicationHandler.updateDMApplicationStatus("OSD", true);
				}
				if (isModulepropertiesChanged.has("MobileDevices") && isModulepropertiesChanged.get("MobileDevices").equals(Boolean.TRUE) || (newlyEnabledModules.contains("MobileDevices"))) {
					DMApplicationHandler.updateDMApplicationStatus("MDM", true);
				}
				if (isModulepropertiesChanged.has("BrowserSecurity") && isModulepropertiesChanged.get("BrowserSecurity").equals(Boolean.TRUE) || (newlyEnabledModules.contains("BrowserSecurity"))) {
					DMApplicationHandler.updateDMApplicationStatus("BSP", true);
				}
				// Keys of the new license's module map; any module absent here has its schedulers
				// disabled below, while a "Security" key keeps them all.
				Set<String> usedModules = newLicenseObject.getModulePropertiesMap().keySet();
				ArrayList<String> schedulerNames = new ArrayList<String>();
				// Example: modules {Vulnerability, BitLocker} disable the browser, application
				// control, device control and DLP schedulers, keep the vulnerability and BitLocker
				// ones, and leave the weekly task alone.
				if (!usedModules.contains("Security") && !usedModules.contains("Vulnerability")) {
					schedulerNames.add("VulSummaryGeneration");
					schedulerNames.add("VulDailyTasks");
					schedulerNames.add("MCSummaryGeneration");
				}
				if (!usedModules.contains("Security") && !usedModules.contains("BrowserSecurity")) {
					schedulerNames.add("BSPConfigStatusUpdateNew");
					schedulerNames.add("BSPDownloadHistoryCleanNew");
				}
				if (!usedModules.contains("Security") && !usedModules.contains("BitLocker")) {
					schedulerNames.add("BLMTrashCleanupDailyTasks");
				}
				if (!usedModules.contains("Security") && !usedModules.contains("ApplicationControl")) {
					schedulerNames.add("EventFeedCleanupTask");
					schedulerNames.add("AppCtrlSummaryComputationTask");
				}
				if (!usedModules.contains("Security") && !usedModules.contains("DeviceControl")) {
					schedulerNames.add("DCMDeviceAuditDailyTasks");
					schedulerNames.add("DCMFileAuditDailyTasks");
					schedulerNames.add("DCMTrashCleanupDailyTasks");
					schedulerNames.add("DCMFileShadowDailyTasks");
				}
				if (!usedModules.contains("Security") && !usedModules.contains("EndpointDLP")) {
					schedulerNames.add("DLPDailyTask");
				}
				// The weekly task goes only when none of the seven security-related keys is
				// present; removeSecurityManagerResourceData uses the same test.
				if (!usedModules.contains("Security") && !usedModules.contains("Vulnerability") && !usedModules.contains("BrowserSecurity") && !usedModules.contains("BitLocker") && !usedModules.contains("ApplicationControl") && !usedModules.contains("DeviceControl") && !usedModules.contains("EndpointDLP")) {
					schedulerNames.add("SecurityAddonWeeklyTasks");
				}
				if (schedulerNames.isEmpty() == false) {
					for (String schedulerName : schedulerNames) {
						ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE.booleanValue(), schedulerName);
					}
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception occurred while checking isModulepropertiesChanged; app status updation skipped", e);
			}
			// Runs only when the product name differs. With the trial flag off it just records
			// ENABLE_ADDON_TRIAL; with it on it may register managed computers, then always
			// disables the add-ons.
			if (!oldLicenseobject.getProductName().equals(newLicenseObject.getProductName())) {
				if (!(SecurityAddOnFlags.getInstance()).isAddOnTrialEnabled("Security")) {
					SyMUtil.updateSyMParameter("ENABLE_ADDON_TRIAL", "Yes");
				} else {
					// Registration and the SECURITY_ADDON_ENABLED_ONCE marker happen only while
					// evaluation days remain; with 0 days disableAddons still runs.
					if (SecurityAddOnFlags.getInstance().getTrialEditionEvaluationDays() > 0) {
						SecurityAddonHandler addonHandler = new SecurityAddonHandler();
						addonHandler.addMultipleSecurityManagedResources(addonHandler.getManagedComputerIdList());
						addonHandler.addMultipleSecurityManagedEntity(addonHandler.getManagedComputerIdList(), false);
						SyMUtil.updateSyMParameter("SECURITY_ADDON_ENABLED_ONCE", "True");
					}
					disableAddons();
				}
			}
			// Runs after the trial step, so resources added just above are deleted again when the
			// new license has none of the security modules.
			removeSecurityManagerResourceData(newLicenseObject.getModulePropertiesMap().keySet());
			// DC is marked active before the application state is reset and DC modules are
			// published, then the agent JSON and user roles are rebuilt.
			DMApplicationHandler.updateDMApplicationStatus("DC", true);
			DMApplicationHandler.resetApplicationState();
			DMApplicationHandler.setDCModulesInExtn();
			PatchUtil.getInstance().generateAgentProdutModuleJSON();
			RoleHandlerImpl.getInstance().handleUserModuleRoles();
			DMModuleHandler.updateDMModuleStateInDB("OSDeployer", true);
		} catch (Exception ee) {
			// Errors go only to standard error, and the caller gets a normal return.
			ee.printStackTrace();
		}
	}

	// A DeleteQuery without criteria removes every row of both tables. If the first delete fails,
	// the second is skipped, and only the message is logged.
	private void removeSecurityManagerResourceData(Set<String> usedModules) {
		logger.log(Level.INFO, "Invoke the removeSecurityManagerResourceData method. Module details " + usedModules);
		try {
			if (!usedModules.contains("Security") && !usedModules.contains("Vulnerability") && !usedModules.contains("BrowserSecurity") && !usedModules.contains("BitLocker") && !usedModules.contains("ApplicationControl") && !usedModules.contains("DeviceControl") && !usedModules.contains("EndpointDLP")) {
				DeleteQuery securityManagedResourceDeleteQuery = new DeleteQueryImpl("SecurityManagedResource");
				DeleteQuery securityManagedEntityDeleteQuery = new DeleteQueryImpl("SecurityManagedEntity");
				SyMUtil.getPersistence().delete(securityManagedResourceDeleteQuery);
				SyMUtil.getPersistence().delete(securityManagedEntityDeleteQuery);
				logger.log(Level.INFO, "Delete SMR table data");
			}
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception occurred deleting the Security Manager Resource Data" + exp.getMessage());
		}
		logger.log(Level.INFO, "Executed the removeSecurityManagerResourceData method");
	}

	// Hides the listed search params and makes every other one visible
	private void updateSearchParams() throws DataAccessException {
		// Reads every SearchParams row; visibility is stored as the strings "true" and "false".
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SearchParams"));
		selectQuery.addSelectColumn(Column.getColumn("SearchParams", "*"));
		// Entries are matched exactly against PARAM_NAME after a plain comma split, so they must
		// carry no spaces.
		String params = "dc.js.common.CONFIG,dc.js.common.SD,dc.js.common.TOOLS,dc.js.common.REP,dc.js.common.SOM,dc.js.common.RDS,dc.js.common.GENERAL";
		List<String> list = Arrays.asList(params.split(","));
		DataObject object = DataAccess.get(selectQuery);
		RowIterator rowIterator = (RowIterator) object.getRows("SearchParams");
		while (rowIterator.hasNext()) {
			Row row = (Row) rowIterator.next();
			String param = (String) row.get("PARAM_NAME");
			if (list.contains(param)) {
				row.set("IS_VISIBLE", "false");
				object.updateRow(row);
				continue;
			}
			row.set("IS_VISIBLE", "true");
			object.updateRow(row);
		}
		// All row changes are written in one update; a failure propagates to migrate.
		SyMUtil.getPersistence().update(object);
	}

	// Every start refreshes application state and roles. Only non-MSP setups run the three
	// one-shot steps, in this order; each catches its own errors, so the outer catch mainly covers
	// the isMSP lookup.
	@Override
	public void StartUp() {
		DMApplicationHandler.resetApplicationState();
		DMApplicationHandler.setDCModulesInExtn();
		RoleHandlerImpl.getInstance().handleUserModuleRoles();
		try {
			boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
			if (isMSP == false) {
				initialTrialStartup();
				freeEditionPPM();
				trialEditionPPM();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while enabling security addons for trial edition  ppm" + e);
		}
	}

	// Runs only when DC_INSTALL_STARTUP was never stored and the license is an evaluation one. The
	// flag is written before enabling, so a failed enable is not retried at the next start.
	public void initialTrialStartup() throws Exception {
		try {
			String isFirstStartUp = SyMUtil.getSyMParameterFromDB("DC_INSTALL_STARTUP");
			boolean isTrialEdition = LicenseProvider.getGeneralLicenseAPI().isEvaluationLicense();
			logger.log(Level.INFO, "Entered DC Initial Startup method. Not Applicable for Point Product startup.");
			if (isFirstStartUp == null && isTrialEdition) {
				SyMUtil.updateSyMParameter("DC_INSTALL_STARTUP", "true");
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("add_on_name", "Security");
				jsonObject.put("status", "1");
				enableSecurityAddonsForSecurityEdition(jsonObject);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while enabling security addons for trial edition " + e);
		}
	}

	// Consumes the flag only when it is stored as "true" in any letter case. It is reset to
	// "false" before enabling, so the step runs once even if enabling fails.
	public void trialEditionPPM() throws Exception {
		try {
			String isExistingTrialEnabled = SyMUtil.getSyMParameterFromDB("SecurityAddon_Trial_Edition_Enabled");
			if ((isExistingTrialEnabled != null) && (isExistingTrialEnabled.equalsIgnoreCase("true"))) {
				SyMUtil.updateSyMParameter("SecurityAddon_Trial_Edition_Enabled", "false");
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("add_on_name", "Security");
				jsonObject.put("status", "1");
				enableSecurityAddonsForSecurityEdition(jsonObject);
			} else {
				logger.log(Level.INFO, "Trial Edition PPM not applicable");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while enabling security addons for trial edition  ppm" + e);
		}
	}

	// Mutates the given JSON: a non-MSP call without customer_id gets the current customer id, and
	// the same object then reaches the listener. If enableOrDisableAddOns returns false, the
	// customer status is skipped but the listener still runs.
	private void enableSecurityAddonsForSecurityEdition(JSONObject jsonObject) throws Exception {
		logger.log(Level.INFO, "DCLicenseHandler, Startup method invoked");
		try {
			boolean status = AddOnHandler.getInstance().enableOrDisableAddOns(jsonObject);

			if (status) {
				boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
				if (!isMSP && !jsonObject.has("customer_id")) {
					jsonObject.put("customer_id", CustomerInfoUtil.getInstance().getCustomerId());
					AddOnHandler.getInstance().updateAddOnStatusForCustomers(jsonObject);
				}
			}

			SecurityAddonLicenseListener.defaultPrePostHandlingImplementation(jsonObject);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while enabling security addons" + e);
		}
	}

	// Same one-shot pattern: when the flag reads "true", every managed computer ID is converted to
	// a JSONArray and moved to licensed through the facade.
	public void freeEditionPPM() throws Exception {
		try {
			String isExistingFreeEditionEnabled = SyMUtil.getSyMParameterFromDB("SecurityAddon_Free_Edition_Enabled");
			if ((isExistingFreeEditionEnabled != null) && (isExistingFreeEditionEnabled.equalsIgnoreCase("true"))) {
				SyMUtil.updateSyMParameter("SecurityAddon_Free_Edition_Enabled", "false");
				SecurityAddonHandler addonHandler = new SecurityAddonHandler();
				List<Long> freeEditionResIdList = addonHandler.getManagedComputerIdList();
				SecurityLicenseFacade licenseFacade = new SecurityLicenseFacade();
				licenseFacade.movedToLicensed(new AddonUtils().convertListToJSONArray(freeEditionResIdList));
			} else {
				logger.log(Level.INFO, "Free Edition PPM not applicable");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while enabling security addons for free edition ppm " + e);
		}
	}

	// Unlike migrate, there is no inner try, so a missing "isModulesDisabled" or "diff" key aborts
	// everything after it, including the final refresh.
	@Override
	public void reset(JSONObject licenseDiffChecker, License oldLicenseobject, License newLicenseObject) {
		try {
			if (licenseDiffChecker.get("isProductChanged").equals(Boolean.TRUE)) {
				AdvSearchProductSpecificHandler searchProductSpecificHandler = ApiFactoryProvider.getSearchProductSpecificHandler();
				searchProductSpecificHandler.updateMainIndexFile(Boolean.FALSE, "Migrated from DC");
				Properties taskProps = new Properties();
				taskProps.put("operationType", 6002);
				String taskClassName = "com.adventnet.sym.server.agent.task.AsynAgentMSICreationTask";
				HashMap taskInfo = new HashMap();
				taskInfo.put("schedulerTime", System.currentTimeMillis());
				ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(taskClassName, taskInfo, taskProps);
			}
			// Only listed disabled modules are handled; disabling Vulnerability suspends
			// compliance configs instead of touching schedulers.
			if (licenseDiffChecker.get("isModulesDisabled").equals(Boolean.TRUE)) {
				JSONObject granularDiffObj = (JSONObject) licenseDiffChecker.get("diff");
				JSONArray disabledModulesArray = (JSONArray) granularDiffObj.get("disabledModules");
				ArrayList<String> disabledModules = new ArrayList<String>();
				JSONArray jArray = disabledModulesArray;
				if (jArray != null) {
					for (int i = 0; i < jArray.length(); i++) {
						disabledModules.add(jArray.getString(i));
					}
				}
				if (disabledModules.contains("OSDeployer")) {
					DMApplicationHandler.updateDMApplicationStatus("OSD", false);
				}
				if (disabledModules.contains("BrowserSecurity")) {
					DMApplicationHandler.updateDMApplicationStatus("BSP", false);
				}
				if (disabledModules.contains("MobileDevices")) {
					DMApplicationHandler.updateDMApplicationStatus("MDM", false);
				}
				if (disabledModules.contains("Vulnerability")) {
					ComplianceUtil.getInstance().suspendComplianceConfigs();
				}
			}
			// The OSDeployer module state is set to true here too, before any product-change
			// handling.
			DMModuleHandler.updateDMModuleStateInDB("OSDeployer", true);
			if (!oldLicenseobject.getProductName().equals(newLicenseObject.getProductName())) {
				// With the trial flag off, each listener-registered add-on that is still enabled
				// and has a non-empty data object is disabled. The security tables are then
				// emptied and the security manager is switched with 0.
				if (!(SecurityAddOnFlags.getInstance()).isAddOnTrialEnabled("Security")) {
					SyMUtil.updateSyMParameter("ENABLE_ADDON_TRIAL", "Yes");
					SecurityAddonHandler securityAddonHandler = new SecurityAddonHandler();
					SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
					for (HashMap<String, Object> addonHandlerMap : SecurityAddonListenerHandler.getHandlerClassMapList()) {
						String addonName = (String) addonHandlerMap.get("ADD_ON_NAME");
						if (!securityAddonHandlerUtil.isAddonDisabled(addonName)) {
							DataObject dataObject = securityAddonHandlerUtil.getAddonsDObyAddonName(addonName);
							if (dataObject != null && !dataObject.isEmpty()) {
								securityAddonHandler.disableAddon(dataObject);
							}
						}
					}
					truncateAddonsAndSecurityManagedResources();
					securityAddonHandlerUtil.enableOrDisableSecurityManager(0);
				} else {
					disableAddons();
				}
				// Either branch ends with the weekly security scheduler turned off.
				SecurityAddonHandler addonHandler = new SecurityAddonHandler();
				addonHandler.changeWeeklySchedulerState(Boolean.FALSE);
			}
			// Network devices are disabled with the new license's product code on every reset,
			// even when the product did not change.
			NetworkDevicesService.getInstance().disableNetworkDevices(newLicenseObject.getProductCode());
			DMApplicationHandler.updateDMApplicationStatus("DC", false);
			DMApplicationHandler.resetApplicationState();
			DMApplicationHandler.setDCModulesInExtn();
			PatchUtil.getInstance().generateAgentProdutModuleJSON();
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	// All five paths sit under the client data directory's vulnerable-resources folder. When both
	// base files exist, only the first missing file in the chain (misconfig scan data, misconfig
	// DLL, server detection DLL) gets a version reset, and with none missing nothing is reset.
	private void updateVulScanZip() throws Exception {
		String vulScanGunZipPath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + "vulnerable-resources" + File.separator + "vulnerable-patch-scan-data-gunzip.7z";
		String vulScanZipPath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + "vulnerable-resources" + File.separator + "vulnerable-patch-scan-data.xml.gz";
		String misconfigScanZipPath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + "vulnerable-resources" + File.separator + "misconfig-scan-data.xml.gz";
		String misconfigDllPath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + "vulnerable-resources" + File.separator + "MisconfigEngine.dll.gz";
		String serverDetectionDllPath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + "vulnerable-resources" + File.separator + "ServerDetectionChecks.dll.gz";
		if (ApiFactory.getFileAccessAPI().isFileExists(vulScanGunZipPath) && ApiFactory.getFileAccessAPI().isFileExists(vulScanZipPath)) {
			if (!ApiFactory.getFileAccessAPI().isFileExists(misconfigScanZipPath)) {
				// Resets the vulnerablepatchscan definition version because the misconfig scan
				// data file is absent.
				this.updateVersionForSync(new String[]{""}, new String[]{"vulnerablepatchscan"});
			} else if (!ApiFactory.getFileAccessAPI().isFileExists(misconfigDllPath)) {
				this.updateVersionForSync(new String[]{"MisconfigEngine"}, new String[]{"MisconfigEngine"});
			} else if (!ApiFactory.getFileAccessAPI().isFileExists(serverDetectionDllPath)) {
				this.updateVersionForSync(new String[]{"ServerDetectionChecks"}, new String[]{"ServerDetectionChecks"});
			}
		} else {
			// Example: if the gunzip archive is missing, the vulnerable-scan-data-gunzip module
			// and the vulnerablepatchscan definition are both reset.
			this.updateVersionForSync(new String[]{"vulnerable-scan-data-gunzip"}, new String[]{"vulnerablepatchscan"});
		}
		// DB sync and global metadata generation run whichever branch was taken, and their
		// exceptions reach migrate's inner catch.
		ApiFactoryProvider.getPatchDBAPI().updateDBSync();
		VulUtil.getInstance().generateVulGlobalMetaData();
	}

	// Two separate updates set DEFINITION_VERSION to -1 for matching DEFINITION_NAME rows. They
	// also set CRS_MODULE_VERSION to -1 for LocalCRSModuleData rows joined on CRS_MODULE_ID to
	// matching MODULE_NAME rows. If the first fails, the second is skipped, and errors are only
	// printed.
	private void updateVersionForSync(String[] moduleNames, String[] defNames) {
		try {
			Criteria verCrit;
			UpdateQuery updateQuery = new UpdateQueryImpl("DefinitionMetaData");
			Criteria defNameCriteira = new Criteria(new Column("DefinitionMetaData", "DEFINITION_NAME"), defNames, 8);
			updateQuery.setCriteria(defNameCriteira);
			updateQuery.setUpdateColumn("DEFINITION_VERSION", Integer.valueOf(-1));
			DataAccess.update(updateQuery);
			updateQuery = new UpdateQueryImpl("LocalCRSModuleData");
			Join crsModuleVersionJoin = new Join("LocalCRSModuleData", "CRSModuleVersions", new String[] { "CRS_MODULE_ID" }, new String[] { "CRS_MODULE_ID" }, 2);
			updateQuery.addJoin(crsModuleVersionJoin);
			verCrit = new Criteria(new Column("CRSModuleVersions", "MODULE_NAME"), moduleNames, 8);
			updateQuery.setCriteria(verCrit);
			updateQuery.setUpdateColumn("CRS_MODULE_VERSION", Integer.valueOf(-1));
			DataAccess.update(updateQuery);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Sets the Security add-on status to "0", for all customers under MSP or through the customer
	// status update otherwise. It then regenerates add-on and DS metadata per customer.
	private void disableAddons() {
		String methodName = "disableAddons";
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("add_on_name", "Security");
			jsonObject.put("status", "0");
			AddOnHandler.getInstance().enableOrDisableAddOns(jsonObject);

			if (CustomerInfoUtil.getInstance().isMSP() == true) {
				AddOnHandler.getInstance().enableOrDisableAddOnsForAllCustomers(jsonObject);
			} else {
				AddOnHandler.getInstance().updateAddOnStatusForCustomers(jsonObject);
			}

			Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
			// The customer list depends on the current login user's ID and is used only in the MSP
			// branch.
			List<Map> customerList = CustomerInfoUtil.getInstance().getCustomersForLoginUser(userId);
			SMPAddonUtil smpAddonUtil = new SMPAddonUtil();

			if (CustomerInfoUtil.getInstance().isMSP() == true) {
				for (Map customerMap : customerList) {
					// The id goes through string concatenation and parseLong, so a null
					// CUSTOMER_ID becomes "null" and throws. That stops the remaining customers
					// and is caught below.
					long customerId = Long.parseLong("" + customerMap.get("CUSTOMER_ID"));
					AddOnHandler.getInstance().generateAddonsMeta(customerId);
					smpAddonUtil.updatedDSMetaDataFiles(customerId);
				}
			} else {
				Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
				AddOnHandler.getInstance().generateAddonsMeta(customerId);
				smpAddonUtil.updatedDSMetaDataFiles(customerId);
			}
		} catch (Exception exp) {
			// Only the exception message is logged, without a stack trace.
			logger.log(Level.SEVERE, "Exception occurred in Class : " + className + " :: "
					+ " Method : " + methodName + ".  Exception is :: " + exp.getMessage());
		}
	}

	// Empties both security tables with no condition; reset calls it after disabling each add-on.
	// If the first delete fails, the second is skipped.
	private void truncateAddonsAndSecurityManagedResources() {
		String methodName = "truncateAddonsAndSecurityManagedResources";
		try {
			DeleteQuery securityManagedResourceDeleteQuery = new DeleteQueryImpl("SecurityManagedResource");
			DeleteQuery securityManagedEntityDeleteQuery = new DeleteQueryImpl("SecurityManagedEntity");
			SyMUtil.getPersistence().delete(securityManagedResourceDeleteQuery);
			SyMUtil.getPersistence().delete(securityManagedEntityDeleteQuery);
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception occurred in Class : " + className + " :: "
					+ " Method : " + methodName + ".  Exception is :: " + exp.getMessage());
		}
	}
}
