package com.me.galderel.server.mesolutions.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.security.Encoder;
import com.adventnet.sym.server.mesolutions.util.SolutionUtilAPI;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.me.galderel.server.mesolutions.util.factory.SolutionFactoryProvider;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.mesolutions.util.SolutionUtil;
import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.simple.JSONObject;

/**
 * Solution utility implementation: integration flag and value accessors, the
 * server settings update and persistence logic, and the server settings row
 * builder.
 */
public class SolutionUtilImpl extends SolutionUtil implements SdpRequestConstants, SolutionUtilAPI {

	private static Logger sdpaccesslogger = Logger.getLogger("SDPAccessLog");
	private static String sourceClass = "SDPInvDataProcessor";
	private static String className = "SolutionUtilImpl | ";
	public static final String SDP_CONNECTIVITY = "SDP_CONNECTIVITY";
	private static final String hiddenUser = "DISABLED";
	private static final String ecManagedUser = "ACTIVE";

	private static final String SERVICEDESK = "ServiceDesk";
	private static final String SERVICEDESKPLUSMSP = "ServiceDesk Plus MSP";
	private static final String SERVICEDESKPLUS = "ServiceDesk Plus";
	private static final String SDP_PRODUCT_CODE = "SDP";
	private static final String AE_PRODUCT_CODE = "AE";
	private static final String SDPMSP_PRODUCT_CODE = "SDPMSP";
	private static final String SERVICEDESKPLUSCLOUD = "ServiceDesk Plus On-Demand";

	public static final String ENDPOINTCENTRAL_OP = "ENDPOINTCENTRAL_OP";
	public static final String SERVER = "SERVER";
	public static final String PORT = "PORT";
	public static final String PROTOCOL = "PROTOCOL";
	public static final String AUTHENDICATION_KEY = "AUTHENDICATION_KEY";

	@Override
	public void initializeDefaultValues() {

		// Defaults are set up before the integration mode is read for listener registration.
		super.initializeDefaultValues();

		registerConfigListener(com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().isIntegrationMode());
	}

	public static void registerConfigListener(boolean isSDPIntegrate) {
		try {

			// The delegate gets the current registration flag and returns the new one, which is
			// stored back for the next call.
			icConfigListenerRegistered = SolutionFactoryProvider.getSolutionUtilImplObject()
					.registerConfigListener(isSDPIntegrate, icConfigListenerRegistered);

		} catch (Exception e) {
			// Failures are logged and swallowed, so startup and settings saves continue without a
			// listener and the flag keeps its previous value.
			logger.log(Level.INFO, "Exception while registerConfigListener", e);
		}
	}

	@Override
	public boolean isSWDIntegrationMode() {
		return getIntegrationParams("SDP_SWD_INTEGRATION");
	}

	@Override
	public boolean isHTRIntegrationMode() {
		return getIntegrationParams("SDP_HTR_INTEGRATION");
	}

	@Override
	public boolean isDisableSWNotifyScan() {
		return getIntegrationParams("DISABLE_SWNOTIFY_SCAN");
	}

	@Override
	public boolean isInvHTRIntegrationMode() {
		return getIntegrationParams("SDP_INVHTR_INTEGRATION");
	}

	@Override
	public boolean isRDSIntegrationMode() {
		return getIntegrationParams("SDP_RDS_INTEGRATION");
	}

	@Override
	public boolean isProhibitIntegrationMode() {
		return getIntegrationParams("SDP_PROHIBIT_INTEGRATION");
	}

	@Override
	public boolean isAssetDelIntegrationMode() {
		return getIntegrationParams("SDP_ASSET_DEL_INTEGRATION");
	}

	@Override
	public String getAssetDelValue() {
		return getIntegrationParamsValue("SDP_ASSET_DEL_VALUE");
	}

	@Override
	public String getAssetStateId() {
		return getIntegrationParamsValue("SDP_ASSETSTATEID_VALUE");
	}

	@Override
	public String getPostOwner() {
		return getIntegrationParamsValue("SDP_POST_OWNER");
	}

	@Override
	public String getSWTypePostingtoSDPOD() {
		return getIntegrationParamsValue("SDPOD_SWTYPE_POST");
	}

	@Override
	public String getLastSWTypeUpdateTime() {
		return getIntegrationParamsValue("SDPOD_SWTYPE_UPDATETIME");
	}

	@Override
	public String getTemplateConfig() {
		return getIntegrationParamsValue("SDP_TEMPLATE_ACTION");
	}

	@Override
	public boolean isMDMAssetDelIntegrationMode() {
		return getIntegrationParams("SDP_MDM_ASSET_DEL_INTEGRATION");
	}

	@Override
	public String getMDMAssetDelValue() {
		return getIntegrationParamsValue("SDP_MDM_ASSET_DEL_VALUE");
	}

	@Override
	public boolean isMDMAssetDisposeIntegrationMode() {
		return getIntegrationParams("SDP_MDM_ASSET_DISPOSE_INTEGRATION");
	}

	@Override
	public String getMDMAssetDisposeValue() {
		return getIntegrationParamsValue("SDP_MDM_ASSET_DISPOSE_VALUE");
	}

	@Override
	public String getMDMPostOwner() {
		return getIntegrationParamsValue("SDP_MDM_POST_OWNER");
	}

	@Override
	public void deleteIntegrationParameter(String paramName) {
		// A null name is ignored; nothing is deleted.
		if (paramName != null) {
			Criteria deleteCri = new Criteria(Column.getColumn("IntegrationParams", "PARAM_NAME"), paramName,
					0);
			try {
				// The row is removed before the cached entry; if the delete throws, the cache
				// entry is kept and the error is only logged.
				DataAccess.delete("IntegrationParams", deleteCri);
				CacheAccess.getStringImpl().OrgCache.key(paramName).remove();
			} catch (Exception ex) {
				logger.log(Level.WARNING,
						className + "Caught exception while deleting Parameter:" + paramName + " in DB."
								+ ex.getMessage());
			}
		}
	}

	@Override
	public boolean removeSDPLinkEnabled() {
		return Boolean.valueOf(getIntegrationParams("removeSDPLink"));
	}

	@Override
	public boolean isTemplateConfigMode() {
		return getIntegrationParams("SDP_TEMPLATE_INTEGRATION");
	}

	/**
	 * Stores whether the SDP link is removed; a null value is stored as false.
	 */
	@Override
	public void setRemoveSDPLink(Boolean bool) {
		logger.log(Level.INFO, className + "Setting Remove SDP Link value = " + bool);
		try {
			// Null is stored as false, so the parameter always holds "true" or "false".
			if (bool == null) {
				bool = Boolean.FALSE;
			}
			updateIntegrationParameter("removeSDPLink", bool.toString());
			logger.log(Level.INFO, "{0} Value set in removeSDPLink = {1} ", new Object[] { className, bool });
		} catch (Exception ex) {
			logger.log(Level.WARNING,
					"SolutionUtilImpl | Caught exception while setting Remove SDP Link value. Setting default value: false",
					ex);
		}
	}

	@Override
	public void updateServerDetails(String serverName, String serverPort, String serverProtocol, String sdpAuthKey,
			boolean isSDPEnabled, String action, String productName) throws Exception {

		Properties serverProps = new Properties();
		// Missing product, server, port or protocol makes the call a silent no-op: nothing saved
		// and no build lookup.
		if (productName == null || serverName == null || serverPort == null || serverProtocol == null) {
			return;
		}

		serverProps.put("serverName", serverName);
		serverProps.put("serverPort", serverPort);
		serverProps.put("serverProtocol", serverProtocol);
		serverProps.put("sdpEnabled", Boolean.toString(isSDPEnabled));
		if (sdpAuthKey != null) {
			// The key is converted before saving, so callers pass it in its incoming form and must
			// not convert it again.
			sdpAuthKey = Encoder.convertToNewBase(sdpAuthKey);
			serverProps.put("sdpAuthKey", sdpAuthKey);
		}
		// With "init" the settings are written only when none exist yet, so a startup default
		// never overwrites saved settings; any other action, or none, always writes.
		if (action != null && action.equals("init")) {
			Properties props = getServerSettings(productName);
			if (props == null) {
				addOrUpdateServerSettings(productName, serverProps);
			}
		} else {
			addOrUpdateServerSettings(productName, serverProps);
		}

		logger.log(Level.INFO, "Successfully saved the help desk Server settings ");
		// hit the build api to get the sdpBuild version
		getBuildNumberFromSDP();
	}

	@Override
	public void updateServerDetails(Properties serverProps) throws Exception {

		// Same rules as the other overload; here the settings come in one Properties object that
		// also carries productName and action.
		if (((String) serverProps.get("productName") == null) || serverProps.get("serverName") == null
				|| serverProps.get("serverPort") == null || serverProps.get("serverProtocol") == null) {
			return;
		}

		String sdpAuthKey = (String) serverProps.get("sdpAuthKey");
		if (sdpAuthKey != null) {
			// The caller's Properties object is changed in place: its sdpAuthKey is replaced by
			// the converted value.
			sdpAuthKey = Encoder.convertToNewBase(sdpAuthKey);
			serverProps.put("sdpAuthKey", sdpAuthKey);
		}

		String action = (String) serverProps.get("action");

		if (action != null && action.equals("init")) {
			Properties props = getServerSettings((String) serverProps.get("productName"));
			if (props == null) {
				addOrUpdateServerSettings((String) serverProps.get("productName"), serverProps);
			}
		} else {
			addOrUpdateServerSettings((String) serverProps.get("productName"), serverProps);
		}

		logger.log(Level.INFO, "Successfully saved the help desk Server settings ");

		// hit the build api to get the sdpBuild version
		getBuildNumberFromSDP();
	}

	@Override
	public String getSDPBuildNumber() throws Exception {
		String sdpBuildNumberDB = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance()
				.getIntegrationParamsValue("SDP_BUILD_NUMBER");
		logger.log(Level.WARNING, "sdpBuildNumberCache : {0} ", new Object[] { sdpBuildNumberDB });
		// A null or empty stored value triggers a live fetch from the help desk server.
		if ((sdpBuildNumberDB == null) || sdpBuildNumberDB.isEmpty()) {
			sdpBuildNumberDB = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance()
					.getBuildNumberFromSDP();
		}
		return sdpBuildNumberDB;
	}

	@Override
	public String getBuildNumberFromSDP() throws Exception {
		return SolutionFactoryProvider.getSolutionUtilImplObject().getBuildNumberFromSDP();
	}

	@Override
	public String getECSource() {
		return ENDPOINTCENTRAL_OP;
	}

	/**
	 * resultMap must not be null; only a "Result" of "Success", in any case, counts as valid, and
	 * a missing entry is invalid.
	 */
	public boolean isValid(Map resultMap) {
		String result = (String) resultMap.get("Result");
		if (result != null && result.equalsIgnoreCase("Success")) {
			return true;
		}
		return false;
	}

	@Override
	public String validateKey(String baseURL, String sdpAuthKey) {
		String errorMessage = null;
		// An exception from the delegate is logged and yields null, the same value returned when
		// the delegate itself returns null.
		try {

			errorMessage = SolutionFactoryProvider.getSolutionUtilImplObject().validateKey(baseURL, sdpAuthKey);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in validateKey", e);
		}

		return errorMessage;
	}

	@Override
	public void addOrUpdateServerSettings(String appName, Properties props) throws SyMException {

		String remarksText = new String();
		// A missing sdpEnabled parses as false, so remarks and plugin_properties.conf treat it as
		// disabled even though constructServerSettingsRow then leaves IS_ENABLED untouched.
		Boolean isenabled = Boolean.valueOf(props.getProperty("sdpEnabled"));
		Properties logProperties = new Properties();
		try {
			// Log-only copy with both key properties removed; every log line below prints this
			// copy, never props.
			logProperties.putAll(props);
			logProperties.remove("sdpAuthKey"); // Removing secure information from log file
			logProperties.remove("AUTHENDICATION_KEY");
			String userName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
			if (userName == null) {
				userName = "SDP-SYSTEM-USER";
			}
			JSONObject jsonObject = new JSONObject();
			logger.log(Level.INFO,
					"addOrUpdateServerSettings() ApplnServerSettings row updated successfully for the given props: {0}",
					logProperties);
			DataObject dataObject = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance()
					.getServerSettingsDO(appName);
			Row helpDeskSettingsRow = null;
			// No stored row for appName means an insert with CREATED_TIME; otherwise the first
			// existing row is updated and CREATED_TIME is kept.
			if (dataObject.isEmpty()) {
				helpDeskSettingsRow = new Row("ApplnServerSettings");
				helpDeskSettingsRow = constructServerSettingsRow(helpDeskSettingsRow, appName, props);

				helpDeskSettingsRow.set("CREATED_TIME", Long.valueOf(System.currentTimeMillis()));
				dataObject.addRow(helpDeskSettingsRow);
				SyMUtil.getPersistence().add(dataObject);
				if (appName.equalsIgnoreCase("HelpDesk") && isenabled) {
					remarksText = I18N.getMsg(
							"desktopcentral.webclient.admin.HelpDeskServerSettingsAction.Enabled_Successfully",
							new Object[0]);
					// split("@")[0] keeps only the text before the first '@' of the login name; a
					// name without '@' is kept whole.
					jsonObject.put("REMARK",
							"ServiceDesk Plus On-Premise Settings enabled by " + String.valueOf(userName).split("@")[0]);
				} else if (appName.equalsIgnoreCase("HelpDeskOD") && isenabled) {
					remarksText = I18N.getMsg(
							"desktopcentral.webclient.admin.HelpDeskServerODSettingsAction.Enabled_Successfully",
							new Object[0]);
					jsonObject.put("REMARK",
							"ServiceDesk Plus On-Demand Settings enabled by " + String.valueOf(userName).split("@")[0]);
				} else if (appName.equalsIgnoreCase("AssetExplorer") && isenabled) {
					remarksText = I18N.getMsg(
							"desktopcentral.webclient.admin.HelpDeskServerSettingsAction.AE_enable_Successfully",
							new Object[0]);
					jsonObject.put("REMARK", "AssetExplorer Settings enabled by " + String.valueOf(userName).split("@")[0]);
				} else if (appName.equalsIgnoreCase("PrivilegedAccessManagement") && isenabled) {
					remarksText = "Privilege Access Management Integrated enabled successfully.";
					jsonObject.put("REMARK",
							"Privilege Access Management Integrated Enabled by " + String.valueOf(userName).split("@")[0]);
				}
			} else {
				helpDeskSettingsRow = dataObject.getFirstRow("ApplnServerSettings");
				helpDeskSettingsRow = constructServerSettingsRow(helpDeskSettingsRow, appName, props);
				dataObject.updateRow(helpDeskSettingsRow);
				SyMUtil.getPersistence().update(dataObject);
				if (appName.equalsIgnoreCase("HelpDesk")) {
					if (isenabled) {
						remarksText = I18N.getMsg(
								"desktopcentral.webclient.admin.HelpDeskServerSettingsAction.Updated_Successfully",
								new Object[0]);
						jsonObject.put("REMARK",
								"ServiceDesk Plus On-Premise Settings updated by "
										+ String.valueOf(userName).split("@")[0]);
					} else if (!isenabled) {
						remarksText = I18N.getMsg(
								"desktopcentral.webclient.admin.HelpDeskServerSettingsAction.Disabled_Successfully",
								new Object[0]);
						jsonObject.put("REMARK",
								"ServiceDesk Plus On-Premise Settings disabled by "
										+ String.valueOf(userName).split("@")[0]);
					}
				} else if (appName.equalsIgnoreCase("HelpDeskOD")) {
					if (isenabled) {
						remarksText = I18N.getMsg(
								"desktopcentral.webclient.admin.HelpDeskServerODSettingsAction.Updated_Successfully",
								new Object[0]);
						jsonObject.put("REMARK",
								"ServiceDesk Plus On-Demand Settings updated by " + String.valueOf(userName).split("@")[0]);
					} else if (!isenabled) {
						remarksText = I18N.getMsg(
								"desktopcentral.webclient.admin.HelpDeskServerODSettingsAction.Disabled_Successfully",
								new Object[0]);
						jsonObject.put("REMARK",
								"ServiceDesk Plus On-Demand Settings disabled by " + String.valueOf(userName).split("@")[0]);
					}
				} else if (appName.equalsIgnoreCase("AssetExplorer")) {
					if (isenabled) {
						remarksText = I18N.getMsg(
								"desktopcentral.webclient.admin.HelpDeskServerSettingsAction.AE_Enabled_Successfully",
								new Object[0]);
						jsonObject.put("REMARK", "AssetExplorer Settings updated by " + String.valueOf(userName).split("@")[0]);
					} else if (!isenabled) {
						remarksText = I18N.getMsg(
								"desktopcentral.webclient.admin.HelpDeskServerSettingsAction.AE_disable_Successfully",
								new Object[0]);
						jsonObject.put("REMARK", "AssetExplorer Settings disabled by " + String.valueOf(userName).split("@")[0]);
					}
				} else if (appName.equalsIgnoreCase("PrivilegedAccessManagement")) {
					if (isenabled) {
						remarksText = "Privilege Access Management Integrated enabled successfully.";
						jsonObject.put("REMARK",
								"Privilege Access Management Integrated enabled by" + String.valueOf(userName).split("@")[0]);
					} else {
						remarksText = "Privilege Access Management Integrated disabled successfully.";
						jsonObject.put("REMARK",
								"Privilege Access Management Integrated disabled by " + String.valueOf(userName).split("@")[0]);
					}
				}
			}
			// The plugin flags are mirrored only for HelpDesk, AssetExplorer and
			// PrivilegedAccessManagement; HelpDeskOD and other apps leave the file as read but
			// still rewrite it.
			String integSettingsFile = System.getProperty("server.home") + File.separator + "conf" + File.separator
					+ "plugin_properties.conf";
			Properties integProps = FileAccessUtil.readProperties(integSettingsFile);
			if (appName.equalsIgnoreCase("HelpDesk") && isenabled) {
				integProps.put("isSDPEnabled", "true");
			} else if (appName.equalsIgnoreCase("HelpDesk") && !isenabled) {
				integProps.put("isSDPEnabled", "false");
			} else if (appName.equalsIgnoreCase("AssetExplorer") && isenabled) {
				integProps.put("isAEEnabled", "true");
			} else if (appName.equalsIgnoreCase("AssetExplorer") && !isenabled) {
				integProps.put("isAEEnabled", "false");
			} else if (appName.equalsIgnoreCase("PrivilegedAccessManagement") && isenabled) {
				integProps.put("isPAMEnabled", "true");
			} else if (appName.equalsIgnoreCase("PrivilegedAccessManagement") && !isenabled) {
				integProps.put("isPAMEnabled", "false");
			}
			FileAccessUtil.storeProperties(integProps, integSettingsFile, false);
			SecurityOneLineLogger.log("DC_Integration", "DC_Integration_Products", jsonObject, Level.INFO);
			// For an app not matched above, remarksText stays empty and the event is still
			// recorded.
			DCEventLogUtil.getInstance().addEvent(121, userName, null, remarksText, null, true);
			logger.log(Level.INFO, "ApplnServerSettings row updated successfully for the given props: {0}",
					logProperties);
		} catch (Exception ex) {
			String logMessage = "Caught exception while add/update of ApplnServerSettings. Given props: "
					+ logProperties;
			logger.log(Level.SEVERE, logMessage, ex);
			// Any failure, including a DB write that already succeeded before the file step,
			// surfaces as SyMException code 1002 and skips the listener registration below.
			throw new SyMException(1002, ex.getMessage(), ex.fillInStackTrace());
		}
		// Starting listener as soon as the integration mode is enabled
		boolean isSDPIntegrate = getSDPIntegrationMode();

		registerConfigListener(isSDPIntegrate);

	}

	@Override
	public Row constructServerSettingsRow(Row serverSettingsRow, String appName, Properties props) {
		// Only values present in props are written, so on an update every column whose property is
		// absent keeps its stored value.
		if (appName != null) {
			serverSettingsRow.set("APPNAME", appName);
		}
		if (props.getProperty("serverName") != null) {
			serverSettingsRow.set("SERVER", props.getProperty("serverName"));
		}
		if (props.getProperty("serverPort") != null) {
			serverSettingsRow.set("PORT", props.getProperty("serverPort"));
		}
		if (props.getProperty("serverProtocol") != null) {
			serverSettingsRow.set("PROTOCOL", props.getProperty("serverProtocol"));
		}
		if (props.getProperty("installationType") != null) {
			serverSettingsRow.set("INSTALLATION_TYPE", props.getProperty("installationType"));
		}
		// Blank keys are skipped as well as missing ones, so an empty field submitted from a form
		// never wipes a stored key.
		if (props.getProperty("sdpAuthKey") != null && !props.getProperty("sdpAuthKey").equals("")) {
			serverSettingsRow.set("AUTHENDICATION_KEY", props.getProperty("sdpAuthKey"));
		}
		// Boolean.valueOf yields true only for "true" in any case; any other text stores false.
		if (props.getProperty("sdpEnabled") != null) {
			serverSettingsRow.set("IS_ENABLED", Boolean.valueOf(props.getProperty("sdpEnabled")));
		}
		if (props.getProperty("isShowLeftTree") != null && !props.getProperty("isShowLeftTree").equals("")) {
			serverSettingsRow.set("IS_LEFT_TREE_ENABLE", props.getProperty("isShowLeftTree"));
		}
		// For ELA this runs after the sdpAuthKey step, so a non-empty AUTHENDICATION_KEY wins when
		// both are given.
		if ("ELA".equalsIgnoreCase(appName) && props.getProperty("AUTHENDICATION_KEY") != null
				&& !props.getProperty("AUTHENDICATION_KEY").equals("")) {
			serverSettingsRow.set("AUTHENDICATION_KEY", props.getProperty("AUTHENDICATION_KEY"));
		}
		// For ELA this overrides the IS_ENABLED set from sdpEnabled, and the value is stored as
		// given, not parsed into a Boolean.
		if ("ELA".equalsIgnoreCase(appName) && props.get("ELAEnabled") != null) {
			serverSettingsRow.set("IS_ENABLED", props.get("ELAEnabled"));
		}
		return serverSettingsRow;
	}

}
