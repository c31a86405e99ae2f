/*
 * Fills a SecuritySettingsModel with a customer's basic and advanced security settings and scores
 * each one. setSecureSettings first resolves agent protection properties. It uses the global
 * settings when the thread-local summary page flag is true; otherwise it uses the customer's
 * post-install settings and falls back to the protection settings table. It then scores approval,
 * uninstall and stop restrictions unless the product is OSD, and scores share locking only for a
 * narrower set of products. Each set helper adds one to a total score, and adds one to a secure
 * score only when the setting is on.
 */
package com.me.dc.securitysettings.core;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.swpackage.SWPackageHandler;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.adventnet.sym.server.util.SecurityUtil;
import com.adventnet.sym.server.util.SoMApprovalUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.ems.framework.securitysettings.api.v1.model.SecuritySettingsModel;

import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class DCCoreSecuritySettingsImpl {

	protected static Logger logger = Logger.getLogger("SecurityLogger");

	public void setSecureSettings(SecuritySettingsModel securitySettingsModel) throws Exception {
		Long customerID = securitySettingsModel.getCustomerId();
		Properties installationProps;
		// The summary page flag comes from a thread-local, so it must be set on the current thread
		// before this runs. Only the exact string true selects the global settings.
		String summaryPage = CustomerInfoThreadLocal.getSummaryPage();
		boolean isUES = CustomerInfoUtil.isUESProduct();
		if (summaryPage != null && summaryPage.equals("true")) {
			installationProps = AgentSettingsUtil.getGlobalAgentProtectionSetting();
		} else {
			// A null result means no post-install properties exist, so the protection table is
			// read instead.
			installationProps = AgentSettingsUtil.getAgentPostInstSettings(customerID);
			if (installationProps == null) {
				installationProps = new Properties();
				DataObject protectionSettings;
				Row row;
				// A null ID or -1 selects the global protection row, and any other ID reads that
				// customer's own row.
				if (customerID != null && !Long.valueOf(-1L).equals(customerID)) {
					protectionSettings = AgentSettingsUtil.getAgentProtectionSettingDO(customerID);
					row = protectionSettings.getRow("AgentProtectionSettings");
				} else {
					protectionSettings = AgentSettingsUtil.getGlobalAgentProtectionSettingDO();
					row = protectionSettings.getRow("GlobalAgentProtectionSettings");
				}
				// With no row the properties stay empty, so both restrictions later score as off.
				if (row != null) {
					// Restrict codes 1 and 3 count as enabled, so 3 gives true and 2 gives false.
					// The stored Boolean is later read back through String.valueOf and
					// parseBoolean.
					installationProps.put("HIDE_UNINSTALL",
							(row.get("AGENT_UNINSTALL_RESTRICT").equals(Integer.valueOf(1)))
									|| (row.get("AGENT_UNINSTALL_RESTRICT").equals(Integer.valueOf(3))));

					installationProps.put("SERVICE_PROTECT",
							(row.get("AGENT_STOP_RESTRICT").equals(Integer.valueOf(1)))
									|| (row.get("AGENT_STOP_RESTRICT").equals(Integer.valueOf(3))));
				}
			}
		}
		// OSD products skip all three basic settings, so no basic scores are added for them.
		if (!CustomerInfoUtil.isOSDProduct()) {
			String customerId = null;
			// The approval util takes a string ID. A null customer stays null here instead of
			// becoming the text null, which String.valueOf would produce.
			if(customerID != null) {
				customerId = String.valueOf(customerID);
			}
			setApprovalEnabledStatus(securitySettingsModel, SoMApprovalUtil.getInstance().isDevicesForApprovalEnabled(customerId));
			setAgentDisabled(securitySettingsModel, installationProps);
			setStopAgent(securitySettingsModel, installationProps);
		}
		// Share locking is scored only when none of these product checks match. Because isUES is
		// part of the condition, setShareLocked always receives false.
		if ((!CustomerInfoUtil.getInstance().isMSP()) && (!CustomerInfoUtil.isPMP()) && (!CustomerInfoUtil.isVMPProduct())
				&& (!CustomerInfoUtil.isDCPProduct()) && (!CustomerInfoUtil.isOSDProduct())
				&& (!CustomerInfoUtil.getInstance().isRAP()) && (!CustomerInfoUtil.isACPProduct()) && (!isUES)) {
			setShareLocked(securitySettingsModel, isUES);
		}
	}

	public void saveSecureSettings(Map securitySettingsDetails, String userName, Long customerId)
			throws Exception {
	}

	public void getSecuritySettingAlertDetails(SecuritySettingsModel securitySettingsModel) throws Exception {
	}

	private void setStopAgent(SecuritySettingsModel securitySettingsModel, Properties installationProps) {
		// Each call counts the setting toward the total, and the secure score counts it only when
		// it is enabled.
		securitySettingsModel.incrementBasicSettingTotalScore(Double.valueOf(1));
		// A null property or a missing key makes String.valueOf return the text null, which parses
		// as false, so the setting reads as off.
		if ((installationProps != null) && (Boolean.parseBoolean(String.valueOf(installationProps.get("SERVICE_PROTECT"))))) {
			securitySettingsModel.setBasicSettings("stopAgent", Boolean.valueOf(true));
			securitySettingsModel.incrementBasicSettingSecureScore(Double.valueOf(1));
		}else {
			securitySettingsModel.setBasicSettings("stopAgent", Boolean.valueOf(false));
		}
	}

	private void setAgentDisabled(SecuritySettingsModel securitySettingsModel, Properties installationProps) {
		securitySettingsModel.incrementBasicSettingTotalScore(Double.valueOf(1));
		if (isAgentDisabled(installationProps)) {
			securitySettingsModel.setBasicSettings("isAgentDisabled", Boolean.valueOf(true));
			securitySettingsModel.incrementBasicSettingSecureScore(Double.valueOf(1));
		}else {
			securitySettingsModel.setBasicSettings("isAgentDisabled", Boolean.valueOf(false));
		}
	}

	private void setApprovalEnabledStatus(SecuritySettingsModel securitySettingsModel, boolean isApprovalEnabled) {
		securitySettingsModel.incrementBasicSettingTotalScore(Double.valueOf(1));
		if(isApprovalEnabled) {
			securitySettingsModel.setBasicSettings("somApprovalEnabled", Boolean.valueOf(true));
			securitySettingsModel.incrementBasicSettingSecureScore(Double.valueOf(1));
		}else {
			securitySettingsModel.setBasicSettings("somApprovalEnabled", Boolean.valueOf(false));
		}
	}

	/**
	 * Reads the HIDE_UNINSTALL flag, which the fallback path sets from the uninstall restriction
	 * code.
	 */
	private boolean isAgentDisabled(Properties installationProps) {
		return (installationProps != null)
				&& (Boolean.parseBoolean(String.valueOf(installationProps.get("HIDE_UNINSTALL"))));
	}

	private void setShareLocked(SecuritySettingsModel securitySettingsModel, boolean isUES)
			throws Exception {
		// Advanced scores are kept apart from the basic ones.
		securitySettingsModel.incrementAdvancedSettingTotalScore(Double.valueOf(1));
		Boolean isShareLocked = new SWPackageHandler().isShareLocked(securitySettingsModel.getCustomerId());
		if(isShareLocked) {
			securitySettingsModel.incrementAdvancedSettingSecureScore(Double.valueOf(1));
			securitySettingsModel.setAdvancedSettings("isShareLocked", Boolean.valueOf(true));
		}else {
			securitySettingsModel.setAdvancedSettings("isShareLocked", Boolean.valueOf(false));
		}
	}

	/**
	 * Acts only when the map contains the key. The value is cast and unboxed, so it must be a
	 * non-null Boolean. Enabling logs event 11005 and disabling logs 11006 under the given user
	 * name.
	 */
	private void updateAgentDisabledStatus(Map saveSecuritySettingsDetails, String userName,
										   Long customerId) throws Exception {
		if (saveSecuritySettingsDetails.containsKey("isAgentDisabled")) {
			boolean disableAgent = (Boolean) saveSecuritySettingsDetails.get("isAgentDisabled");
			SecurityUtil.secureAgentUninstall(disableAgent, customerId);
			if (disableAgent) {
				DCEventLogUtil.getInstance().addEvent(11005, userName, null, "dc.admin.security.settings.enable.agent", null, true);
			} else {
				DCEventLogUtil.getInstance().addEvent(11006, userName, null, "dc.admin.security.settings.disable.agent", null, true);
			}
		}
	}

	/**
	 * Follows the same pattern for the stop restriction, logging 11007 when it is enabled and
	 * 11008 when it is disabled.
	 */
	private void updateStopAgent(Map saveSecuritySettingsDetails, String userName, Long customerId) throws Exception {
		if (saveSecuritySettingsDetails.containsKey("stopAgent")) {
			boolean stopAgent = (Boolean) saveSecuritySettingsDetails.get("stopAgent");
			SecurityUtil.secureAgentStop(stopAgent, customerId);
			if (stopAgent) {
				DCEventLogUtil.getInstance().addEvent(11007, userName, null, "dc.admin.security.settings.enable.restriction_to_stop_agent_service", null, true);
			} else {
				DCEventLogUtil.getInstance().addEvent(11008, userName, null, "dc.admin.security.settings.disable.restriction_to_stop_agent_service", null, true);
			}
		}
	}
}
