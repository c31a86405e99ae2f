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
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.inventory.SDPInvDataPopulator;
import com.adventnet.sym.server.mesolutions.notification.NotificationTaskUtil;
import com.adventnet.sym.server.util.ModifyMCColumnTrimUtils;
import com.me.galderel.server.authentication.DCUserHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.DMSecurityUtil;
import com.me.devicemanagement.framework.webclient.reportcriteria.ReportCriteriaUtil;
import com.me.devicemanagement.onpremise.server.authentication.DMOnPremiseUserUtil;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import javax.xml.parsers.DocumentBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.mesolutions.notification.SDPNotificationUtil;
import com.adventnet.sym.server.sdp.SdpRequestImpl;
import com.me.galderel.webclient.admin.DCSDPImpl;
import com.me.devicemanagement.framework.server.certificate.CertificateUtils;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import org.json.JSONArray;
import com.adventnet.sym.server.agent.AgentUtil;
import com.adventnet.sym.server.tools.RDSUtil;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.dc.integration.core.SDPIntegrationDBUtil;
import com.me.dc.integration.core.siem.dccore.SIEMIntegrationCoreService;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.integration.constants.IntegrationUtilConstants;
import com.me.devicemanagement.onpremise.server.mesolutions.notification.PAMNotificationUtil;
import com.me.devicemanagement.onpremise.server.sdp.DCCredentialHandler;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import javax.net.ssl.SSLException;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.me.dc.integration.core.connectwise.service.CWManageCoreService;
import com.zoho.security.api.wrapper.URLWrapper;
import org.apache.commons.lang3.StringUtils;
import com.me.dc.msp.core.CustomerUtil;
import com.me.galderel.webclient.mesolutions.DCPluginUtil;
import com.adventnet.persistence.Persistence;
import java.io.DataOutputStream;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.sym.server.inventory.SDPInvDataPost;
import com.me.dc.msp.api.v1.service.MSPCustomerService;
import com.me.galderel.webclient.sdp.standalone.SDPDCRequestHandler;
import com.me.devicemanagement.framework.server.integration.IntegrationUtilAPI;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;
import java.util.Optional;
import java.util.Set;

/**
 * Solution utility implementation: integration flag and value accessors, the
 * server settings update and persistence logic, and the server settings row
 * builder.
 */
public class SolutionUtilImpl extends SolutionUtil implements SdpRequestConstants, SolutionUtilAPI {

	/**
	 * Logger named "SDPAccessLog" that receives the fixed-width access table rows written by the
	 * doAccessLog methods; doAccessFileHandling writes the table's header row and border line to
	 * it.
	 */
	private static Logger sdpaccesslogger = Logger.getLogger("SDPAccessLog");
	/**
	 * Passed as the source class argument to the SyMLogger calls in doAccessFileHandling, so those
	 * entries carry this label rather than the name of this class.
	 */
	private static String sourceClass = "SDPInvDataProcessor";
	/**
	 * Prefix added to several log messages so their entries can be traced to this class in a
	 * shared log.
	 */
	private static String className = "SolutionUtilImpl | ";
	public static final String SDP_CONNECTIVITY = "SDP_CONNECTIVITY";
	/**
	 * Status value matched against AaaUserStatus.STATUS in getDisabledUsers to find the users
	 * hidden from the integrated application.
	 */
	private static final String hiddenUser = "DISABLED";
	/**
	 * Status value of users the integrated application manages; getUsersQueryWithRange filters on
	 * the same literal for users that are not hidden.
	 */
	private static final String ecManagedUser = "ACTIVE";
	/**
	 * Whether the config listener has been registered. registerConfigListener passes the current
	 * value to the factory object and stores the value it returns, so the state carries over
	 * between calls; it stays unchanged when that call throws.
	 */
	private static boolean icConfigListenerRegistered = false;

	/**
	 * Product names and product codes that getPluginParams maps to the plugin flag and that
	 * getProductAppName maps to a settings module name.
	 */
	private static final String SERVICEDESK = "ServiceDesk";
	private static final String SERVICEDESKPLUSMSP = "ServiceDesk Plus MSP";
	private static final String SERVICEDESKPLUS = "ServiceDesk Plus";
	private static final String SDP_PRODUCT_CODE = "SDP";
	private static final String AE_PRODUCT_CODE = "AE";
	private static final String SDPMSP_PRODUCT_CODE = "SDPMSP";
	private static final String SERVICEDESKPLUSCLOUD = "ServiceDesk Plus On-Demand";

	/**
	 * Returned by getECSource as the source name of this on-premise server.
	 */
	public static final String ENDPOINTCENTRAL_OP = "ENDPOINTCENTRAL_OP";
	/**
	 * Same strings as the ApplnServerSettings column names that constructServerSettingsRow writes.
	 */
	public static final String SERVER = "SERVER";
	public static final String PORT = "PORT";
	public static final String PROTOCOL = "PROTOCOL";
	public static final String AUTHENDICATION_KEY = "AUTHENDICATION_KEY";

	@Override
	public void initializeDefaultValues() {

		// Superclass defaults are set up first, so the integration mode read on the next line
		// reflects them.
		super.initializeDefaultValues();

		// The mode is read through the com.adventnet SolutionUtil singleton and not through this
		// instance, and decides whether the factory object registers the listener.
		registerConfigListener(com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().isIntegrationMode());
	}

	/**
	 * Static so it can run both from instance setup and after settings are saved. The factory
	 * object decides whether to register, using isSDPIntegrate and whether registration has
	 * already happened; any exception is logged at INFO and leaves the flag as it was.
	 */
	public static void registerConfigListener(boolean isSDPIntegrate) {
		try {

			icConfigListenerRegistered = SolutionFactoryProvider.getSolutionUtilImplObject()
					.registerConfigListener(isSDPIntegrate, icConfigListenerRegistered);

		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while registerConfigListener", e);
		}
	}

	/**
	 * The boolean getters below each read one IntegrationParams name through the inherited
	 * getIntegrationParams; how a stored value becomes true or false is decided there.
	 */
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

	/**
	 * The String getters below return the stored value of one IntegrationParams name through the
	 * inherited getIntegrationParamsValue; what comes back when the name is not stored is decided
	 * there.
	 */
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

	/**
	 * A null name is ignored. Rows whose PARAM_NAME matches are deleted first and the cached entry
	 * for the same name is removed next, so later reads cannot return the deleted value from the
	 * cache. A failing delete skips the cache removal and only logs a warning, so callers never
	 * see the exception.
	 */
	@Override
	public void deleteIntegrationParameter(String paramName) {
		if (paramName != null) {
			Criteria deleteCri = new Criteria(Column.getColumn("IntegrationParams", "PARAM_NAME"), paramName,
					0);
			try {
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
		// getIntegrationParams already returns a boolean, so wrapping it in Boolean.valueOf and
		// unboxing it again leaves the value unchanged.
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
			if (bool == null) {
				bool = Boolean.FALSE;
			}
			// The flag is stored as the text "true" or "false". When updateIntegrationParameter
			// throws, only the warning is logged; no value is written in that case.
			updateIntegrationParameter("removeSDPLink", bool.toString());
			logger.log(Level.INFO, "{0} Value set in removeSDPLink = {1} ", new Object[] { className, bool });
		} catch (Exception ex) {
			logger.log(Level.WARNING,
					"SolutionUtilImpl | Caught exception while setting Remove SDP Link value. Setting default value: false",
					ex);
		}
	}

	/**
	 * Returns without writing anything when productName, serverName, serverPort or serverProtocol
	 * is null. With action "init", settings are written only when none exist for the product, so a
	 * repeated init keeps the stored ones; any other action, including null, overwrites them. A
	 * null sdpAuthKey leaves the key out of serverProps, and constructServerSettingsRow then keeps
	 * the stored key. Exceptions from the save or the build number fetch reach the caller.
	 */
	@Override
	public void updateServerDetails(String serverName, String serverPort, String serverProtocol, String sdpAuthKey,
			boolean isSDPEnabled, String action, String productName) throws Exception {

		Properties serverProps = new Properties();
		if (productName == null || serverName == null || serverPort == null || serverProtocol == null) {
			return;
		}

		serverProps.put("serverName", serverName);
		serverProps.put("serverPort", serverPort);
		serverProps.put("serverProtocol", serverProtocol);
		// sdpEnabled is stored as the text "true" or "false"; addOrUpdateServerSettings and
		// constructServerSettingsRow parse it back with Boolean.valueOf.
		serverProps.put("sdpEnabled", Boolean.toString(isSDPEnabled));
		if (sdpAuthKey != null) {
			// The key is stored in the form Encoder.convertToNewBase produces;
			// getSDPAuthenticationKey and customerAssociationCon turn it back with
			// Encoder.convertFromBase before use.
			sdpAuthKey = Encoder.convertToNewBase(sdpAuthKey);
			serverProps.put("sdpAuthKey", sdpAuthKey);
		}
		// Example: action "init" while HelpDesk settings already exist writes nothing, but the
		// build number below is still fetched.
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

	/**
	 * Same rules as the other overload, but the values come from serverProps and the caller's
	 * Properties object is changed: its sdpAuthKey is replaced by the encoded form. All of
	 * serverProps, including productName and action, goes to addOrUpdateServerSettings, and
	 * constructServerSettingsRow only reads the keys it knows.
	 */
	@Override
	public void updateServerDetails(Properties serverProps) throws Exception {

		// Example: Properties with productName, serverName and serverPort but no serverProtocol
		// return at once, with no write and no build number fetch.
		if (((String) serverProps.get("productName") == null) || serverProps.get("serverName") == null
				|| serverProps.get("serverPort") == null || serverProps.get("serverProtocol") == null) {
			return;
		}

		String sdpAuthKey = (String) serverProps.get("sdpAuthKey");
		if (sdpAuthKey != null) {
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
		// Logged at WARNING even when a value is found, so the stored build number shows up in the
		// log on each call.
		logger.log(Level.WARNING, "sdpBuildNumberCache : {0} ", new Object[] { sdpBuildNumberDB });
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
	 * True only when the map's "Result" entry equals "Success" ignoring case; a missing entry
	 * gives false. Example: "SUCCESS" gives true, "Failed" gives false. resultMap itself must not
	 * be null.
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
		// Boolean.valueOf treats a missing or non-"true" sdpEnabled as false, so such calls take
		// the disabled branches for remarks and for plugin_properties.conf.
		Boolean isenabled = Boolean.valueOf(props.getProperty("sdpEnabled"));
		// A copy of props without the two key properties is what gets logged, so neither form of
		// the auth key reaches the log; props itself keeps them for the row.
		Properties logProperties = new Properties();
		try {
			logProperties.putAll(props);
			logProperties.remove("sdpAuthKey"); // Removing secure information from log file
			logProperties.remove("AUTHENDICATION_KEY");
			// Calls that run without a logged-in user, where getLoginName returns null, are
			// recorded under SDP-SYSTEM-USER.
			String userName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
			if (userName == null) {
				userName = "SDP-SYSTEM-USER";
			}
			JSONObject jsonObject = new JSONObject();
			// Logged before the row is written, so this line appears even when the write below
			// fails.
			logger.log(Level.INFO,
					"addOrUpdateServerSettings() ApplnServerSettings row updated successfully for the given props: {0}",
					logProperties);
			// The settings DataObject for appName comes from the singleton; an empty one means the
			// app has no row yet and the insert branch runs.
			DataObject dataObject = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance()
					.getServerSettingsDO(appName);
			Row helpDeskSettingsRow = null;
			if (dataObject.isEmpty()) {
				helpDeskSettingsRow = new Row("ApplnServerSettings");
				// The row gets its columns from props; CREATED_TIME is set only here, so updates
				// keep the original creation time.
				helpDeskSettingsRow = constructServerSettingsRow(helpDeskSettingsRow, appName, props);

				helpDeskSettingsRow.set("CREATED_TIME", Long.valueOf(System.currentTimeMillis()));
				dataObject.addRow(helpDeskSettingsRow);
				SyMUtil.getPersistence().add(dataObject);
				if (appName.equalsIgnoreCase("HelpDesk") && isenabled) {
					remarksText = I18N.getMsg(
							"desktopcentral.webclient.admin.HelpDeskServerSettingsAction.Enabled_Successfully",
							new Object[0]);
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
				// Only the first ApplnServerSettings row of the DataObject is changed, and only
				// the columns present in props are overwritten.
				helpDeskSettingsRow = dataObject.getFirstRow("ApplnServerSettings");
				helpDeskSettingsRow = constructServerSettingsRow(helpDeskSettingsRow, appName, props);
				dataObject.updateRow(helpDeskSettingsRow);
				SyMUtil.getPersistence().update(dataObject);
				// In the update branch both enabled and disabled states get a remark; the "else if
				// (!isenabled)" branches cover every case the "if" does not.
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
					// PrivilegedAccessManagement uses fixed English remark text instead of I18N
					// keys.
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
			// plugin_properties.conf sits under the server.home system property's conf folder; it
			// is read, changed and written back as a whole.
			String integSettingsFile = System.getProperty("server.home") + File.separator + "conf" + File.separator
					+ "plugin_properties.conf";
			Properties integProps = FileAccessUtil.readProperties(integSettingsFile);
			// Only HelpDesk, AssetExplorer and PrivilegedAccessManagement set a flag. For other
			// apps, such as HelpDeskOD, the file is written back without changes.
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
			// The JSON logged here holds REMARK only when one of the branches above set it.
			SecurityOneLineLogger.log("DC_Integration", "DC_Integration_Products", jsonObject, Level.INFO);
			// The event entry uses remarksText, which stays empty when no branch matched.
			DCEventLogUtil.getInstance().addEvent(121, userName, null, remarksText, null, true);
			logger.log(Level.INFO, "ApplnServerSettings row updated successfully for the given props: {0}",
					logProperties);
		} catch (Exception ex) {
			String logMessage = "Caught exception while add/update of ApplnServerSettings. Given props: "
					+ logProperties;
			logger.log(Level.SEVERE, logMessage, ex);
			throw new SyMException(1002, ex.getMessage(), ex);
		}
		// Starting listener as soon as the integration mode is enabled
		boolean isSDPIntegrate = getSDPIntegrationMode();

		registerConfigListener(isSDPIntegrate);

	}

	@Override
	public Row constructServerSettingsRow(Row serverSettingsRow, String appName, Properties props) {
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
		// An empty sdpAuthKey is treated like a missing one, so a form sent without a key keeps
		// the stored key.
		if (props.getProperty("sdpAuthKey") != null && !props.getProperty("sdpAuthKey").equals("")) {
			serverSettingsRow.set("AUTHENDICATION_KEY", props.getProperty("sdpAuthKey"));
		}
		if (props.getProperty("sdpEnabled") != null) {
			// IS_ENABLED is stored as a Boolean parsed from the text; any text other than "true"
			// ignoring case becomes false.
			serverSettingsRow.set("IS_ENABLED", Boolean.valueOf(props.getProperty("sdpEnabled")));
		}
		if (props.getProperty("isShowLeftTree") != null && !props.getProperty("isShowLeftTree").equals("")) {
			// IS_LEFT_TREE_ENABLE is stored as the given text, not as a parsed Boolean;
			// getLeftTreeOption parses it when reading.
			serverSettingsRow.set("IS_LEFT_TREE_ENABLE", props.getProperty("isShowLeftTree"));
		}
		// For the ELA app the generic sdpAuthKey and sdpEnabled values are applied first and these
		// ELA-specific ones last, so they win. Example: ELA with sdpEnabled "true" and ELAEnabled
		// false stores IS_ENABLED false.
		if ("ELA".equalsIgnoreCase(appName) && props.getProperty("AUTHENDICATION_KEY") != null
				&& !props.getProperty("AUTHENDICATION_KEY").equals("")) {
			serverSettingsRow.set("AUTHENDICATION_KEY", props.getProperty("AUTHENDICATION_KEY"));
		}
		if ("ELA".equalsIgnoreCase(appName) && props.get("ELAEnabled") != null) {
			// ELAEnabled is stored as the object given, without parsing, unlike sdpEnabled above.
			serverSettingsRow.set("IS_ENABLED", props.get("ELAEnabled"));
		}
		return serverSettingsRow;
	}

    @Override
    public void updatePasswordRule(){
        try {

            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaPasswordRule"));
            Criteria crit = new Criteria(Column.getColumn("AaaPasswordRule","NAME"),"Normal",0,false);
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn(null, "*"));
            DataObject userNameDO =  SyMUtil.getPersistence().get(sq);
            if(userNameDO.size("AaaPasswordRule")>0)
            {
                // getRow returns one row of the table; when several rows match, only that one is
                // changed.
                Row passRow = userNameDO.getRow("AaaPasswordRule");
                Integer minLength = (Integer) passRow.get("MIN_LENGTH");
                if(minLength.intValue() > 1)
                {
                    passRow.set("MIN_LENGTH", new Integer(1));
                    userNameDO.updateRow(passRow);
                    SyMUtil.getPersistence().update(userNameDO);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /** The install property "sdp": "true" while a help desk or asset integration is enabled, else "false". */
    private String getSDPPropertyForTracking() {
        return String.valueOf(isIntegrationMode() || isAEIntegrationMode());
    }

    /**
     * The integration flag (IntegrationParams) that records the plugin mode of each help desk
     * product name DCOperationsServlet may pass; all of them share SDP_PLUGIN_ENABLED.
     */
    private Map getPluginParams() {
        Map pluginParams = new HashMap();
        // A new map is built on each call. A name outside these seven gives null from get, and
        // addOrUpdatePluginParams passes that null on.
        for (String productName : new String[]{SDP_PRODUCT_CODE, SDPMSP_PRODUCT_CODE, AE_PRODUCT_CODE, SERVICEDESK, SERVICEDESKPLUS, SERVICEDESKPLUSMSP, SERVICEDESKPLUSCLOUD}) {
            pluginParams.put(productName, "SDP_PLUGIN_ENABLED");
        }
        return pluginParams;
    }

    @Override
    public void updateSDPPropertyForTracking() {
        Properties props = new Properties();
        String sdp=getSDPPropertyForTracking();
        props.setProperty("sdp", sdp);
        com.me.devicemanagement.onpremise.server.util.SyMUtil.writeInstallProps(props);
    }

    /**
     * Persists the plugin state based on plugin state
     * @param pname
     * @param isPlugInMode
     */
    @Override
    public void addOrUpdatePluginParams(String pname, String isPlugInMode) {
        boolean isSDPDCpluginMode = Boolean.FALSE;
        String integParam = (String)getPluginParams().get(pname);
        if(isPlugInMode != null && isPlugInMode.equalsIgnoreCase("true"))
        {
            isSDPDCpluginMode = Boolean.TRUE;
        }

        if(isSDPDCpluginMode)
        {
            updatePasswordRule();
        }
        setIntegrationMode(isSDPDCpluginMode, integParam);
    }

    /**
    *
    * To Show Fullname based on pluginmode details
    */
    @Override
	public void updateColumnTrimStatusForPulgin(String isPlugInMode) {
		boolean isSDPDCpluginMode = Boolean.FALSE;
        if(isPlugInMode != null && isPlugInMode.equalsIgnoreCase("true"))
        {
            isSDPDCpluginMode = Boolean.TRUE;
        }
		
		Boolean columntrimStatus = ReportCriteriaUtil.getTrimStatus();

		if (isSDPDCpluginMode) {
			// A null status counts as not yet set, so it leads to a change in either direction.
			if (columntrimStatus == null || !columntrimStatus) {
				// Remove the trim columns info from DB
				ModifyMCColumnTrimUtils.getInstance().removeAllViewTrimLength();
				// Update that we are showing the full name in MC in DB
				ReportCriteriaUtil.updateViewGlobalSettings(true);
			}
		}
		else{
			if(columntrimStatus ==null || columntrimStatus){
				// SDP plugin mode is off, so restore the old trim length values in MCViewTrim
				ModifyMCColumnTrimUtils.getInstance().restoreAllViewTrimLength();
				// Update that we are not showing the full name in MC in DB
				ReportCriteriaUtil.updateViewGlobalSettings(false);
			}
		}
	}

    /**
     * Asset data add to SDP queue
     * @param dcQData
     */
    @Override
    public synchronized void addSDPInvPostQueue(DCQueueData dcQData) {
        addAssetDataToSDPQueue(dcQData, dcQData.queueDataType);
    }

    /**
     * Update Endpoint details to Service Desk Plus
     * @param baseURL
     * @param authKey
     */
    @Override
    public String updateDCServerDetailsToSDP(String baseURL, String authKey) throws Exception {
    	// Delegation whose exceptions reach the caller, unlike getHowToAccessDC and validateKey.
    	return SolutionFactoryProvider.getSolutionUtilImplObject().updateDCServerDetailsToSDP(baseURL, authKey);
    }

    @Override
    public void changeIntegratedUsers(Long appID) {
        try{
            Criteria criteria = new Criteria(new Column("IntegratedApplicationUsers", "APPLICATION_ID"), appID, 0);
            DataObject existingDO = DataAccess.get("IntegratedApplicationUsers", criteria);
            Long defaultAdminUVHLoginID = (Long) DBUtil.getUVHValue("AaaLogin:login_id:0");
            // Only rows with STATUS 1 are deleted as users. The default admin, whose login id is
            // read from the UVH key, goes through the admin-delete handling first when
            // hideDefaultAdmin returns true. An exception from any deletion skips the remaining
            // users and deleteIntegratedUsers, and is logged.
            if(!existingDO.isEmpty()){
                Iterator integratedUser = existingDO.getRows("IntegratedApplicationUsers");
                while(integratedUser.hasNext()) {
                    Row row = (Row) integratedUser.next();
                    Long loginID =  (Long) row.get("LOGIN_ID");
                    // STATUS goes through String.valueOf before parsing, so it works whether the
                    // column value is held as an Integer or a Long.
                    int status = Integer.valueOf(String.valueOf(row.get("STATUS")));
                    if((status) == 1){
                        // Payload for DCUserHandler.deleteUser, marking the user as not a plugin
                        // user and the request as coming from SDP.
                        org.json.JSONObject deleteUserJObj = new org.json.JSONObject();
                        deleteUserJObj.put("loginID", loginID);
                        deleteUserJObj.put("isPluginUser", false);
                        deleteUserJObj.put("fromSDP", true);
                        if(loginID.equals(defaultAdminUVHLoginID)){
                            boolean defaultadm=DMOnPremiseUserUtil.hideDefaultAdmin(loginID);
                            if(defaultadm){
                                Long userID = DMUserHandler.getDCUserID(loginID);
                                DCUserHandler.getInstance().handleAdminUserDelete(loginID, DMUserHandler.getUserContactProps(userID, new HashMap()));
                            }
                        }
                        // The default admin also reaches this delete after its admin-delete
                        // handling.
                        DCUserHandler.getInstance().deleteUser(deleteUserJObj);
                    }
                }
            }
            SolutionUtil.getInstance().deleteIntegratedUsers(appID);
        } catch(Exception e){
            logger.log(Level.WARNING, "Exception while changing integrated users of application " + appID, e);
        }
    }

     @Override
    public void createIntegrationApplication(String applicationName,int status){
        try {
            Column applicationNameCol = Column.getColumn("IntegrationApplications", "APPLICATIONNAME");
            Criteria integApplnCriteria = new Criteria(applicationNameCol, applicationName, 0, false);
            DataObject existingDO = DataAccess.get("IntegrationApplications", integApplnCriteria);
            if (existingDO.isEmpty()) {
                Row  row = new Row("IntegrationApplications");
                row.set("APPLICATIONNAME",applicationName);
                row.set("STATUS", status);
                // The new row goes into an empty DataObject, and DataAccess.update then writes it.
                DataObject integrationDO = DataAccess.constructDataObject();
                integrationDO.addRow(row);
                DataAccess.update(integrationDO);
            }else{
                Row  row = existingDO.getFirstRow("IntegrationApplications");
                row.set("STATUS", status);
                existingDO.updateRow(row);
                DataAccess.update(existingDO);
                }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Error occurred in while creating integration application createIntegrationApplications()", e);
        }
    }

        @Override
    public long getIntegratedApplicationId(String appName){
       Long appID=-1L;
        try {
            Criteria integApplnCriteria = new Criteria(Column.getColumn("INTEGRATIONAPPLICATIONS", "APPLICATIONNAME"), appName, 0, false);
            DataObject existingDO = DataAccess.get("INTEGRATIONAPPLICATIONS", integApplnCriteria);
            if (!existingDO.isEmpty()) {
                Row  row = existingDO.getFirstRow("INTEGRATIONAPPLICATIONS");
                int status = Integer.valueOf(String.valueOf(row.get("STATUS")));
                if(status == 1){
                    appID = Long.parseLong(row.get("APPLICATION_ID").toString());
                    }
                }
        } catch(Exception e){
            logger.log(Level.SEVERE,"Error occurred while getting integrated application id");
        }
       return appID;
    }

    @Override
    public long getIntegratedApplicationId(String appName, boolean ignoreIntegrationStatus){
       return -1L;
    }

    /**
     * Get Endpoint access details to Service Desk Plus
     */
    @Override
    public HashMap getHowToAccessDC() {
        HashMap dcInfo = new HashMap();
        try {
            dcInfo = SolutionFactoryProvider.getSolutionUtilImplObject().getHowToAccessDC();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getHowToAccessDC", e);
        }
        return dcInfo;
    }

    @Override
    public  String encodeParameter(String param)
    {

        String encodedParam = "";
        try{
            if(param != null && !param.equals("")){
                encodedParam = URLEncoder.encode(param, "UTF-8");
            }
        }
        catch(Exception ex){
            logger.log(Level.WARNING, "encodeParameter Exception",ex);
        }
        return encodedParam;
    }

    @Override
    public boolean getResponseStatus(String responseText) {
        Properties responseProps = new Properties();
        getStatusProps(responseText, responseProps);
        String status = responseProps.getProperty("status");
        if(status != null && status.equalsIgnoreCase("Success")) {
            return true;
        }
        String message = responseProps.getProperty("message");
        if(message != null && message.equalsIgnoreCase("Operation VALIDATE_KEY is not supported.")) {
            throw new RuntimeException("Operation VALIDATE_KEY is not supported.");
        }
        return false;
    }

    @Override
    public void getStatusProps(String responseText, Properties responseProps) {

        try {
            DocumentBuilder builder = DMSecurityUtil.getDocumentBuilder();
            Document document = builder.parse(new InputSource(new StringReader(responseText)));

            Element element = document.getDocumentElement();

            NodeList nodelist = element.getElementsByTagName("result").item(0).getChildNodes();
            for(int k = 0; k < nodelist.getLength(); k++) {
                String nodeValue = null;
                Node subNode = nodelist.item(k);
                String nodeName = subNode.getNodeName();
                nodeValue = subNode.getTextContent();
                responseProps.put(nodeName, nodeValue);
            }
        }
        catch(Exception e) {
            logger.log(Level.WARNING, "getStatusProps Exception  parsing the text to XML  " + responseText, e);
        }

    }

    @Override
    public boolean isAuthuKeyAvailable() {
        try {
            String key = NotificationTaskUtil.getServiceDeskKey();
            if(key == null || key.trim().length() <= 0) {
                return false;
            }
            return true;
        }
        catch(Exception e) {
            logger.log(Level.WARNING, "getStatusProps Exception  parsing the text to XML  ", e);
        }
        return false;
    }

    /**
     * A missing key gives the text "null", so the access log columns are never empty and the
     * length() calls in doAccessLogTicketEntries do not meet a null.
     */
    private String getStringFromProperties(Properties propRequest,String key) {
        return propRequest.getProperty(key,"null");
    }

    @Override
    public void doAccessLogTicketEntries(Properties propRequest, boolean dataPosted) {
        doAccessFileHandling();
        String computerName = getStringFromProperties(propRequest, "asset");
        String feature = getStringFromProperties(propRequest, "feature");
        String domainName= getStringFromProperties(propRequest, "DOMAIN_NAME");
        String remotOfficeName= getStringFromProperties(propRequest, "site");
        String customerName= getStringFromProperties(propRequest, "account");
        Long customerId=CustomerInfoUtil.getInstance().getCustomerId(customerName);

        // Column widths and gaps; each column is padded with width - value length + gap spaces,
        // and a negative count adds none, so long values push later columns right.
        int lenIPAddress=6;
        int lenComputerName = 8;
        int lendomain = 6;
        int lenServiceTag = 8;
        int gaplen1=12;
        int gaplen2=6;

        String printstr = feature;
        // Example: feature "Asset" (5 characters) is followed by 6 - 5 + 12 = 13 spaces before the
        // computer name.
        printstr = fillgaps(printstr, lenIPAddress-feature.length()+gaplen1) + computerName;
        printstr = fillgaps(printstr, lenComputerName-computerName.length()+gaplen1) + domainName;
        printstr = fillgaps(printstr, lendomain-domainName.length()+gaplen1) + remotOfficeName;
        // The site and customer id columns reuse the computer name width of 8.
        printstr = fillgaps(printstr, lenComputerName-remotOfficeName.length()+gaplen1) + customerId;
        printstr = fillgaps(printstr, lenComputerName-customerId.toString().length()+gaplen1) + "";
        // The empty service tag column becomes 8 + 6 = 14 spaces before the YES or NO result.
        printstr = fillgaps(printstr, lenServiceTag-("".length())+gaplen2);
        if(dataPosted) {
            printstr += "YES";
        }else {
            printstr += "NO";
        }

        sdpaccesslogger.log(Level.INFO, printstr);
    }

    @Override
    public void doAccessLogEntriesforScanFailure(HashMap scanDetails) {
        try {
            String computerName=getStringFromHashmap(scanDetails, "computername");
            String errorMessage=getStringFromHashmap(scanDetails,"errorMessage");

            String domain=" ";
            String remotOfficeName="-1";
            String customerId="-1";
            String serviceTag="-1";
            doAccessFileHandling();
            // Widths and gaps as in doAccessLogTicketEntries, except that the customer id column
            // is padded with the smaller gap of 6.
            int lenIPAddress=6;
            int lenComputerName = 8;
            int lendomain = 6;
            int lenServiceTag = 8;
            int gaplen1=12;
            int gaplen2=6;

            String printstr = "Asset";
            // Example: "Asset" is followed by 6 - 5 + 12 = 13 spaces before the computer name.
            printstr = fillgaps(printstr, lenIPAddress-printstr.length()+gaplen1) + computerName;
            printstr = fillgaps(printstr, lenComputerName-computerName.length()+gaplen1) + domain;
            printstr = fillgaps(printstr, lendomain-domain.length()+gaplen1) + remotOfficeName;
            printstr = fillgaps(printstr, lenComputerName-remotOfficeName.length()+gaplen1) + customerId;
            printstr = fillgaps(printstr, lenComputerName-customerId.length()+gaplen2) + serviceTag;
            printstr = fillgaps(printstr, lenServiceTag-serviceTag.length()+gaplen2)+errorMessage;
            sdpaccesslogger.log(Level.INFO, printstr);
        } catch(Exception ex) {
            logger.log(Level.SEVERE,"Error occurred while adding access log entry for sdp asset data posting",ex);
        }
    }

    /**
     * String.valueOf gives the text "null" for a missing key, so the row still has a value in that
     * column.
     */
    private String getStringFromHashmap(HashMap map,String key) {
        return String.valueOf(map.get(key));
    }

    @Override
    public void doAccessLogEntries(org.json.JSONObject scanDetails, String remarks) {
        try {
            doAccessFileHandling();

            String accessHeaderOrder[] = {"ACTION", "ASSET_NAME", "AUDIT_ID", "SCAN_DATA_TYPE", "RESULT"};
            StringBuilder entryAssetDetails = new StringBuilder();
            StringBuilder exitAssetDetails = new StringBuilder();
            
            
            for (int index = 0; index < accessHeaderOrder.length; index++) {
                    String headerKey = accessHeaderOrder[index];
                    // remove both reads and drops the key, so the loop below does not list the
                    // column again. A missing key gives the text "null", which fillgaps keeps;
                    // only an empty value becomes "--".
                    entryAssetDetails = fillgaps(String.valueOf(scanDetails.remove(headerKey)), (SDPInvDataPopulator.sdpAccessLogEntries.getInt(headerKey)), entryAssetDetails);
                }

            // The iterator is taken after the removals, so it only walks the keys that are not
            // fixed columns.
            Iterator<String> scanData = scanDetails.keys();
            // Remarks come first in the trailing part, followed by ";" and three spaces.
            exitAssetDetails = exitAssetDetails.append(remarks).append(";   ");
            logger.log(Level.INFO, "scanDetails data : {0}", scanDetails.toString());
                
                
            while(scanData.hasNext()) {
                String headerKey = scanData.next();
                String dataValue = String.valueOf(scanDetails.get(headerKey));
                exitAssetDetails.append(headerKey).append(":").append(dataValue).append("; ");
            }
                // The key:value; part is appended after the padded columns, so the row reads
                // columns, remarks, then the extra details.
                entryAssetDetails=entryAssetDetails.append(exitAssetDetails);           
            sdpaccesslogger.log(Level.INFO, entryAssetDetails.toString());
            
        } catch(Exception ex) {
            logger.log(Level.SEVERE,"Error occurred while adding access log entry for sdp asset data posting",ex);
        }
    }

    /**
     * Appends gaplen spaces to strVal; zero or a negative gaplen returns strVal unchanged.
     * Example: ("ab", 3) gives "ab" followed by three spaces.
     */
    private String fillgaps(String strVal, int gaplen)
    {
        for(int i=0; i < gaplen; i++)
        {
            strVal += " ";
        }

        return strVal;
    }

    /**
     * Appends value to finalString, with null or empty shown as "--", then pads with spaces up to
     * length. Example: "Asset" with length 10 adds the word and 5 spaces; a value longer than
     * length is kept whole with no padding.
     */
    private StringBuilder fillgaps(String value,int length,StringBuilder finalString){
    	   if(value==null || value.isEmpty()){
    	       value = "--";
    	    }
    	   finalString =finalString.append(value);  
    	   int gaplen=length-value.length();
    	   for(int i=0; i < gaplen; i++)
    	    {
    	        finalString=finalString.append(" ");
    	    }
   return finalString;
    }

    /**
     *This method is used to create the access file and write the headers
     */
    private void doAccessFileHandling(){
        String sourceMethod="doAccessFileHandling";
        try{

            String logFilePath="";
            boolean dataPresent=false;

            logFilePath =System.getProperty("server.home")+"\\logs\\"+"sdpaccesslog0.txt";
            File file=new File(logFilePath);
            if(file.exists()){
                FileReader fileReader = new FileReader(file);
                LineNumberReader lineReader = new LineNumberReader(fileReader);
                String line="";
                int count=0;
                // Example: a file with just the header and the border (two lines) ends the loop
                // with count 2 and no third line, so dataPresent stays false and the header is
                // written again; only a data row on the third line stops that.
                while ((line = lineReader.readLine()) != null)
                {
                    if(count>=2)
                    {
                        dataPresent=true;
                        break;
                    }
                    count++;
                }
                lineReader.close();
                fileReader.close();
            }else{
                SyMLogger.info(logger, sourceClass, sourceMethod, "File does not exists!");
                dataPresent=false;
            }

            if(!dataPresent){

                // The header has a sixth REMARKS column that the data rows do not pad, since in
                // doAccessLogEntries remarks start the free-form trailing part.
                String accessHeaderOrder[] = {"ACTION", "ASSET_NAME", "AUDIT_ID", "SCAN_DATA_TYPE", "RESULT", "REMARKS"};

                SyMLogger.info(logger, sourceClass, sourceMethod, "sdpaccesslog0.log -> DATA ABSENT");
                    StringBuilder headerString = new StringBuilder();
                    for (int index = 0; index < accessHeaderOrder.length; index++)
                    {
                        String headerKey = accessHeaderOrder[index];
                        // Header names are padded to the same widths that doAccessLogEntries uses
                        // for its values, so the columns line up.
                        headerString = fillgaps(headerKey, (SDPInvDataPopulator.sdpAccessLogEntries.getInt(headerKey)), headerString);
                    }

                String headerBorder="---------------------------------------------------------------------------------------------------------------------------------------";
                sdpaccesslogger.log(Level.INFO, headerString.toString());
                sdpaccesslogger.log(Level.INFO, headerBorder);

            }
        }catch(Exception ex){
            SyMLogger.error(logger,sourceClass,sourceMethod,"Exception in doAccessFileHandling",ex);
        }
    }

    @Override
    public Map getValidationResultMap(String urlStr){
        Map resultMap=new HashMap();
        try {
            if(urlStr != null) {
                resultMap = SolutionFactoryProvider.getSolutionUtilImplObject().getValidationResultMap(urlStr);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getValidationResultMap", e);
        }
        return resultMap;
    }

    @Override
    public void addWorklogEnrtyToSDP(HashMap logmap,HashMap resPropMap){
        try {
            SolutionFactoryProvider.getSolutionUtilImplObject().addWorklogEnrtyToSDP(logmap, resPropMap);
        }
        catch(Exception e) {
            logger.log(Level.INFO, "Exception while addWorklogEnrtyToSDP", e);
        }
    }

    @Override
    public void addRDSHistoryToSDP(HashMap logmap,HashMap resPropMap) throws Exception{
        SolutionFactoryProvider.getSolutionUtilImplObject().addRDSHistoryToSDP(logmap, resPropMap);
    }

    /**
     * Post DC License Details to SDP
     */
    @Override
    public void postDCLicenseToSDP(){
        try{
            SolutionFactoryProvider.getSolutionUtilImplObject().postDCLicenseToSDP();
        }
        catch(Exception e){
            logger.log(Level.INFO, "Exception while postDCLicenseToSDP", e);
        }
    }

    /**
     * Postdata log entry update while posting data to SDP
     * @param resourceID
     * @param dataPostDescription
     * @param isDataPosted
     * @param isDiffData
     * @param isFullScanNeeded
     */
    @Override
    public void addOrUpdatePostTable(Long resourceID,String dataPostDescription,Boolean isDataPosted,Boolean isDiffData,Boolean isFullScanNeeded)
    {
        try{
            SolutionFactoryProvider.getSolutionUtilImplObject().addOrUpdatePostTable(resourceID, dataPostDescription, isDataPosted, isDiffData, isFullScanNeeded);
        }
        catch(Exception e){
            logger.log(Level.INFO, "Exception while addOrUpdatePostTable", e);
        }
    }

	@Override
	public void updateSkipAuthentiationValue(Boolean skipAuthentication)
	{
		try
		{
			logger.log(Level.INFO,"Updating the SKIP_AUTHENTICATION in ApplnServerSettings table");
			String baseTableName = "ApplnServerSettings";
			SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
			Column appNameColumn = Column.getColumn("ApplnServerSettings", "APPNAME");
			Criteria appNameCrit = new Criteria(appNameColumn,"HelpDesk",0);
			query.setCriteria(appNameCrit);
			query.addSelectColumn(Column.getColumn("ApplnServerSettings", "*"));
			DataObject applnServerDO = DataAccess.get(query);
			if (!applnServerDO.isEmpty()) {
				Iterator applSettingsRows  = applnServerDO.getRows(baseTableName);
				while(applSettingsRows.hasNext())
				{
					Row mdCommandsRow = (Row)applSettingsRows.next();
					mdCommandsRow.set("SKIP_AUTHENTICATION", skipAuthentication);
					// Rows are only marked in the DataObject inside the loop; the single
					// DataAccess.update after it writes all of them together.
					applnServerDO.updateRow(mdCommandsRow);		
				}
				DataAccess.update(applnServerDO);
			}
		}
		catch(Exception ee)
		{
			logger.log(Level.WARNING,"Caught exception while updating the SKIP_AUTHENTICATION in ApplnServerSettings",ee);
		}
		logger.log(Level.INFO,"Updated the SKIP_AUTHENTICATION in ApplnServerSettings suceessfully");
	}

	@Override
	public void updateHelpDeskVideoFileDetails(String videoFile,Long customer_id){
		try{
			SolutionFactoryProvider.getSolutionUtilImplObject().updateHelpDeskVideoFileDetails(videoFile, customer_id);
		}
		catch(Exception e){
			logger.log(Level.INFO, "Exception in updateHelpDeskVideoFileDetails",e);			
		}
	}

	@Override
	public String getVideoFileID(String videoFile){
		
		String videoId = null;
		
		try{		
		    videoId = SolutionFactoryProvider.getSolutionUtilImplObject().getVideoFileID(videoFile);
		}
		catch(Exception e){
			logger.log(Level.INFO, "Exception in getVideoFileID",e);			
		}		
		return videoId;
		
	}

	@Override
	public String getSDPAuthenticationKey(String appName) 
	{
		String sdpAuthKey = "";
		try 
		{
			Properties props=getServerSettings(appName);
	        if(props.getProperty("AUTHENDICATION_KEY")!=null){
	        	sdpAuthKey = props.getProperty("AUTHENDICATION_KEY");
	        	sdpAuthKey = Encoder.convertFromBase(sdpAuthKey);
	        }
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
			logger.log(Level.WARNING,className+"Exception while creating URL connection to SDP:",ex);
		}
		return sdpAuthKey;
	}

	@Override
	public void DeleteHelpDeskOlderVideos() {
		try {
			SolutionFactoryProvider.getSolutionUtilImplObject().DeleteHelpDeskOlderVideos();
		}catch(Exception e) {
			logger.log(Level.INFO, "Exception in DeleteHelpDeskOlderVideos",e);
		}
		
	}

	@Override
	public boolean isProductNew(String appname) {
		boolean isFirstTime = false;
		DataObject dataobject = null;

		try {
			String baseTableName1 = "ApplnServerSettings";
			SelectQuery query1 = new SelectQueryImpl(Table.getTable(baseTableName1));
			Column appNameColumn1 = Column.getColumn("ApplnServerSettings", "APPNAME");
			Criteria criteria = new Criteria(appNameColumn1, appname, 0, false);
			query1.setCriteria(criteria);
			query1.addSelectColumn(Column.getColumn("ApplnServerSettings", "*"));
			dataobject = DataAccess.get(query1);
			if (dataobject.size(baseTableName1) == -1 ) {
				isFirstTime = true;
			}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Exception while check for Product appears first time ," +e);
		}
		return isFirstTime;
	}

	@Override
	public JSONArray getIntegratedAppsProtocol() {
		JSONArray integrationProps = new JSONArray();
		try {
			Properties props = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().getServerSettings("HelpDesk");
			Boolean isSDPEnabled = false, isSDPODEnabled = false, isAEnabled = false;
			// The same JSON object serves the three help desk checks; it is safe to share because
			// at most one of them adds it. ServiceNow and Jira get new objects.
			org.json.JSONObject integrationValueProps = new org.json.JSONObject();
			if (props != null) {
				isSDPEnabled = (Boolean)props.get("IS_ENABLED");
				// IS_ENABLED is unboxed here without a null check, unlike the HelpDeskOD branch; a
				// null value ends the method through the catch below.
				if (isSDPEnabled) {
					integrationValueProps.put("APPNAME", "HelpDesk");
					integrationValueProps.put("PROTOCOL", props.getProperty("PROTOCOL"));
					integrationValueProps.put("URL_LINK","webclient#/uems/admin/integrations/service-desk-plus");
					integrationProps.put(integrationValueProps);
				}
			}
			if (!isSDPEnabled) {
				props= com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().getServerSettings("HelpDeskOD");
				if (props != null && props.get("IS_ENABLED") != null) {
					isSDPODEnabled = (Boolean)props.get("IS_ENABLED");
					if (isSDPODEnabled) {
						integrationValueProps.put("APPNAME", "HelpDeskOD");
						integrationValueProps.put("PROTOCOL", props.getProperty("PROTOCOL"));
						integrationValueProps.put("URL_LINK","webclient#/uems/admin/integrations/service-desk-plus");
						integrationProps.put(integrationValueProps);
					}
				}
			}
			if (!isSDPEnabled && !isSDPODEnabled) {
				props= com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().getServerSettings("AssetExplorer");
				if (props != null) {
					isAEnabled = (Boolean)props.get("IS_ENABLED");
					if (isAEnabled) {
						integrationValueProps.put("APPNAME", "AssetExplorer");
						integrationValueProps.put("PROTOCOL", props.getProperty("PROTOCOL"));
						integrationValueProps.put("URL_LINK","webclient#/uems/admin/integrations/service-desk-plus");
						integrationProps.put(integrationValueProps);
					}
				}
			}
			
			DataObject dataObject = DataAccess.get("ServiceNowCredentials", (Criteria)null);
			if (dataObject != null && !dataObject.isEmpty()) {
				integrationValueProps = new org.json.JSONObject();
				integrationValueProps.put("URL_LINK", "webclient#/uems/admin/integrations/service-now-settings");
				integrationValueProps.put("PROTOCOL", "HTTPS");
				integrationValueProps.put("APPNAME", "ServiceNow");
				integrationProps.put(integrationValueProps);
			}

			DataObject dataObj = DataAccess.get("JiraCredentials",(Criteria) null);
			if (dataObj != null && !dataObj.isEmpty()) {
				Row row = dataObj.getRow("JiraCredentials");
				integrationValueProps = new org.json.JSONObject();
				integrationValueProps.put("URL_LINK", "webclient#/uems/admin/integrations/jira-settings");
				String url = (String) row.get("JIRA_URL");
				integrationValueProps.put("APPNAME", "Jira");
				// Jira's protocol is guessed from its stored URL: any URL containing "https" gives
				// HTTPS, anything else, including null, gives HTTP.
				if (url != null && url.contains("https")) {
					integrationValueProps.put("PROTOCOL", "HTTPS");
				} else {
					integrationValueProps.put("PROTOCOL", "HTTP");
				}
				integrationProps.put(integrationValueProps);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while getting the intergated product details", e);
		}
		return integrationProps;
	}

	@Override
	public HttpsURLConnection setSSLFactoryforHttpsURLconnection(HttpsURLConnection uc1) {
		return super.setSSLFactoryforHttpsURLconnection(uc1);
	}

	@Override
	public boolean createKeystore(String urlStr) {
		BufferedInputStream is = null;
		ByteArrayOutputStream bos = null;
		boolean toReturn = false;
		try {
			// A fresh DCSDPImpl is created by reflection to prepare the keystore file; false from
			// it skips every server check.
			boolean isFileCreated = DCSDPImpl.class.newInstance().handleKeyStoreFile();
			if (isFileCreated) {
				Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
				// The SDP server status is checked through the V3 API only when not MSP
				if (!isMSP) {
					try {
						Long sdpStatus = SdpRequestImpl.getInstance().getSDPStatusV3API(urlStr);
						if(sdpStatus != null && sdpStatus.longValue() == 2000L) {
							toReturn = true;
						}
					}
					catch(Exception e) {
						logger.log(Level.WARNING, "getting sdp server running status  e : ",e);
					}
				}
				
				if(!toReturn) {
					URLConnection uc = null;
					// Fallback check through the SDP status servlet, used on MSP servers and
					// whenever the V3 check did not confirm the server.
					uc = SDPNotificationUtil.getInstance().createSDPURLConnection("/servlets/SDServerStatusServlet" ,"text/xml; charset=\"UTF-8\"",true,true,false);
					uc.connect();
					// true is set once connect() succeeds, before any bytes are read; the body
					// check below can only set true again, never false. An exception from
					// getInputStream still turns the result false through the catch.
					toReturn = true;
					InputStream ic = uc.getInputStream();
					is = new BufferedInputStream(ic);

					bos = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int length = -1;

					// The body is read only when bytes are already available, so an empty or slow
					// body leaves the result as it is.
					if(is.available() > 0) {
						while ((length = is.read(buffer, 0, buffer.length)) != -1) {
							bos.write(buffer, 0, length);
						}
						byte[] result = bos.toByteArray();
						if(result.length > 0){
							toReturn = true;
						}
					}
				}
			}
		} catch(Exception e) {
			logger.log(Level.WARNING, " Exception while creating URL connection to SDP" ,e);
			toReturn = false;
		} finally {
			try {
				if(is != null) {
					is.close();
				}
				if(bos != null) {
					bos.close();
				}
                        }
                        catch(Exception exp){            
                                exp.printStackTrace();
                        }
                }       
		return toReturn;
	}

	@Override
	public void handleKeystoreFile(String host, int port, String keyStoreFilePath, char[] keyStorePassPhrase, String certificateAlias) throws Exception {

		try {
			File file = new File(keyStoreFilePath);
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			if (file.exists() && file.length() != 0) {
				ApiFactoryProvider.getFileAccessAPI().deleteFile(keyStoreFilePath);
				ApiFactoryProvider.getFileAccessAPI().createNewFile(keyStoreFilePath);
				// KeyStore.load with a null stream creates an empty keystore protected by
				// keyStorePassPhrase.
				keyStore.load(null, keyStorePassPhrase);
			} else {
				ApiFactoryProvider.getFileAccessAPI().createNewFile(keyStoreFilePath);
				keyStore.load(null, keyStorePassPhrase);
			}

			// Create a CUstomized SSLContext which uses our keystore file

			SSLContext context = SSLContext.getInstance("TLS");
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// The trust manager factory is built on the empty keystore and its first trust manager
			// is wrapped in DCTrustManager, so the server chain seen during the handshake can be
			// read from tm afterwards.
			tmf.init(keyStore);
			X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
			DCTrustManager tm = new DCTrustManager(defaultTrustManager);
			context.init(null, new TrustManager[] { tm }, null);
			SSLSocketFactory factory = context.getSocketFactory();
			logger.log(Level.INFO, "Opening connection to {0}:{1}...", new Object[] { host, port });
			SSLSocket socket = (SSLSocket) factory.createSocket(host, port);
			// Reads on the socket wait at most 10000 ms, so a silent server makes the handshake
			// fail after 10 seconds instead of hanging.
			socket.setSoTimeout(10000);
			try {
				logger.log(Level.INFO, "Starting SSL handshake...");
				socket.startHandshake();
				socket.close();
				logger.log(Level.INFO, "No errors, certificate is already trusted");
			} catch (Exception ex) { // Handling this Exception extra will help us to store the wrong certificate in
										// keyStore file too.
				logger.log(Level.WARNING, "Exception in Handshake {0}", ex);
			} finally {
				try {
					socket.close();
				} catch (Exception closeEx) {
					logger.log(Level.INFO, "Error while closing the socket.", closeEx);
				}
			}
			// The first certificate of the chain, the server's own, is stored. When no chain was
			// captured, the exception is logged by the outer catch and the file stays as recreated
			// above.
			X509Certificate[] chain = tm.getCertificateChain();
			X509Certificate cert = chain[0];
			keyStore.setCertificateEntry(certificateAlias, cert);
			// The keystore is written with the same passphrase it was created with.
			OutputStream out = new FileOutputStream(keyStoreFilePath);
			keyStore.store(out, keyStorePassPhrase);
			out.close();
			logger.log(Level.INFO, "Added certificate to keystore using alias {0}", new Object[] { certificateAlias });

		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while creating keystore file {0}", ex);
		}

	}

	/**
	 * Classifies the server certificate: self-signed gives "SS"; otherwise a test HTTPS connection
	 * that returns any response code gives "CA", and one that returns none gives "CAKS". When
	 * sdpCert is null it is fetched from the server first; if it still is null, or an exception
	 * occurs, null is returned unless a type was already set.
	 */
	public String getSDPCertificateType(String host, Integer port,X509Certificate sdpCert) {
		String certificateType = null;
		boolean isSelfSigned = true;
		try
		{
			if(sdpCert == null) {
				sdpCert = getCertificateFromSocketConnection(host,port);
			}
			if(sdpCert != null) {
				isSelfSigned = CertificateUtils.isCertificateSelfSigned(sdpCert);
				if(!isSelfSigned) {
					// Example: a CA-issued certificate on a server that answers the test
					// connection with 404 still gives "CA", since only a missing code counts as
					// failure.
					Integer code = createTestConnectionForCA(host, port);	
					if(code != null) {
						certificateType = "CA";
					} else {
						certificateType = "CAKS";
					}
				}else {
					certificateType = "SS";	
				}	
			} 
			else {
				logger.log(Level.INFO, "Certificate is null hence proceed with defautl certificate type");
			}
			
		}catch(Exception e) {
			logger.log(Level.INFO, "Exception while validating SDP certificate {0}", e.getStackTrace());
		}
		logger.log(Level.INFO, "The Certificate type of {0} get from the Host {1} Port {2}", new Object[] {certificateType,host, port});
		return certificateType;
	}

	/**
	 * Sends a GET to the server root over HTTPS without a proxy, with 30000 ms connect and read
	 * timeouts, and returns the HTTP status code. Any failure, an SSL handshake failure included,
	 * is logged and gives null, which getSDPCertificateType maps to "CAKS".
	 */
	private Integer createTestConnectionForCA(String host,Integer port) {
		Integer code = null;
		try {
			String baseUrl = "https://" + host + ":" + port + "/";
			URL url = new URL(baseUrl);
			HttpsURLConnection uc = (HttpsURLConnection) url.openConnection(Proxy.NO_PROXY);
			uc.setDoOutput(true);
			uc.setDoInput(true);
			uc.setConnectTimeout(30000);
			uc.setReadTimeout(30000);
			uc.setRequestMethod("GET");
			code = uc.getResponseCode();
		} catch (SSLHandshakeException ssl) {
			logger.log(Level.INFO,"SSL Handshake exception while checking the CA certificate {0}",ssl.getStackTrace());
		} catch (Exception e) {
			logger.log(Level.INFO,"Error while making Connection with the host and port {0}",e.getStackTrace());
		} 
		return code;
	}

	/**
	 * Builds the certificate details list shown to users, as {displayName, value} entries in a
	 * fixed order: Issued To, Issued By, Subject Alternative Name, Certificate Fingerprint and
	 * Certificate Expires On. A parsing error in one section is logged and that section is still
	 * added with whatever was gathered, possibly nothing.
	 */
	private List getCertificateDetails(X509Certificate cert) throws Exception {
	
		String certificateType = null;
		List certDetails = new LinkedList();
		LinkedList listStruct = new LinkedList();
	
		try {
			issuedDataStruct(cert, listStruct, true);
		} catch (Exception e) {
			logger.log(Level.WARNING, "getDefaultKeystoreData() `Issued To` certificate parsing error. ", e);
		}
		addCertDetails("Issued To", listStruct, certDetails);

		listStruct = new LinkedList();
		try {
			issuedDataStruct(cert, listStruct, false);
		} catch (Exception e) {
			logger.log(Level.WARNING, "getDefaultKeystoreData() `Issued By` certificate parsing error. ", e);
		}
		addCertDetails("Issued By", listStruct, certDetails);

		ArrayList<String> sanList = new ArrayList<>();
		Iterator<List<?>> dnsIterator = null;
		listStruct = new LinkedList();
		try {
			// getSubjectAlternativeNames returns null when the certificate has no SAN extension;
			// the resulting exception is logged and the section stays empty. Each SAN entry is a
			// [type, value] list, and index 1 is the name.
			dnsIterator = cert.getSubjectAlternativeNames().iterator();
			dnsIterator.forEachRemaining(dnsData -> sanList.add(dnsData.get(1).toString()));
			listStruct.addAll(sanList);
		} catch (Exception e) {
			logger.log(Level.WARNING, "getDefaultKeystoreData() `DNS` certificate parsing error. ", e);
		}
		addCertDetails("Subject Alternative Name (SAN)", listStruct, certDetails);

		StringBuilder hexfingerprint = new StringBuilder();
		listStruct = new LinkedList();
		try {
			// The fingerprint uses the digest that matches the signature algorithm. Every two hex
			// characters are followed by a colon, and the last colon is deleted: "AB12CD" becomes
			// "AB:12:CD:" and then "AB:12:CD".
			hexfingerprint.append(CertificateUtils.getCertificateFingerPrint(cert, getAlgorithmUsed(cert.getSigAlgName())).replaceAll("(.{2})", "$1:"));
			hexfingerprint.deleteCharAt(hexfingerprint.length() - 1);
		} catch (IllegalArgumentException illegalArgumentException) {
			logger.log(Level.WARNING, "getDefaultKeystoreData() unsupported algorithm used. ", illegalArgumentException);
			// An unsupported signature algorithm, reported by getAlgorithmUsed, shows a localized
			// message in place of the fingerprint.
			hexfingerprint = new StringBuilder(I18N.getMsg("dc.admin.helpdesk.ssl.thumbprint.algorithm.not.supported", new Object[0]));
		} catch (Exception e) {
			logger.log(Level.WARNING, "getDefaultKeystoreData() unknown exception. ", e);
		}
		listStruct.add(hexfingerprint);
		// A localized thumbprint label is added as the second value, with double quotes changed to
		// single quotes.
		listStruct.add(I18N.getMsg("uems.webclient.integration.ssl.cert.thumbprint", new Object[0]).replace("\"", "'"));
		addCertDetails("Certificate Fingerprint", listStruct, certDetails);

		listStruct = new LinkedList();
		try {
			listStruct.add(cert.getNotAfter().toString());
		} catch (Exception e) {
			logger.log(Level.WARNING, "getDefaultKeystoreData() `expire date` certificate parsing error. ", e);
		}
		addCertDetails("Certificate Expires On", listStruct, certDetails);
		return certDetails;
	}

	/**
	 * Opens a TLSv1.3 socket to host:port with DCTrustManager in place, handshakes with a 10000 ms
	 * read timeout, and returns the first certificate of the chain that tm captured. A failed
	 * handshake is only logged, so the chain seen during it can still be read. An exception that
	 * leaves tm null is also only logged; reading the chain below then throws to the caller.
	 */
	private X509Certificate getCertificateFromSocketConnection(String host,Integer port) {
		DCTrustManager tm = null;
		SSLSocket socket = null;
		try
		{
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			String tlsProtocol = "TLSv1.3";
			SSLContext sslContext = SSLContext.getInstance(tlsProtocol);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);
			X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
			tm = new DCTrustManager(defaultTrustManager);
			sslContext.init(null, new TrustManager[] { tm }, null);
			SSLSocketFactory factory = sslContext.getSocketFactory();
			logger.log(Level.INFO, "Opening connection to {0}:{1}...", new Object[] { host, port });
			socket = (SSLSocket) factory.createSocket(host, port);
			socket.setSoTimeout(10000);
			logger.log(Level.INFO, "Starting SSL handshake...");
			socket.startHandshake();
			socket.close();
			logger.log(Level.INFO, "No errors, certificate is already trusted");
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while getting scoket connection ", ex);
			if(tm == null) {
				logger.log(Level.WARNING,"DCTrustManger is null");
			}
		} finally {
			if(socket != null) {
				try {
					socket.close();
				}catch(Exception e) {
					logger.log(Level.INFO,"Error while closing the socket.",e);
				}
			}
		}
		X509Certificate cert = tm.getCertificateChain()[0];
		return cert;
	}

    @Override
    public String sdpKeystoreHandling() {
        String certificateType = null;
        try {
            boolean isProbe = SyMUtil.isProbeServer();
            String connectionStatus = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().getIntegrationParamsValue("connectionStatus");
            boolean isPkixException = connectionStatus != null && connectionStatus.equalsIgnoreCase(IntegrationUtilConstants.PKIX_EXCEPTION_ERROR_CODE.toString());
            boolean isSdpIntegrated = isIntegrationMode();
            boolean isAeIntegrated = isAEIntegrationMode();
            if(isSdpIntegrated || isAeIntegrated) {
                String appName = isSdpIntegrated ? "HelpDesk" : "AssetExplorer";
                Properties props = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().getServerSettings(appName);
                if(props != null && !props.isEmpty()) {
                    String protocol = props.getProperty("PROTOCOL");
                    // A missing PROTOCOL value ends the method through the catch.
                    if(protocol.equalsIgnoreCase("https") && !isProbe){
                        String sdpCertTypeInDB = getIntegrationParamsValue("SDPCertificateType");
                        if (sdpCertTypeInDB == null || sdpCertTypeInDB.isEmpty() || isPkixException ) {
                            // Truncate the SDP keystore before fetching the certificate again
                            OutputStream out = (OutputStream) ApiFactoryProvider.getFileAccessAPI()
                                                                                .getOutputStream(SDP_KEYSTORE_PATH).get("outputstream");
                            out.close();
                            certificateType = sdpKeystoreHandling(props.getProperty("SERVER"), Integer.valueOf(props.getProperty("PORT")));
                            // Reset the connection status once the certificate is fetched after a PKIX failure
                            if (certificateType != null && isPkixException ) {
                               ApiFactoryProvider.getIntegrationUtilAPI().updateConnectionStatus("connectionStatus", "0", "connectionModified", false);
                            }
                        }
                    }
                }
               
            }
            else {
                logger.log(Level.INFO, "Skip SDP KeystoreHandling due to integration with AE and SDP not enabled");
            }

        } catch (Exception e) {
            logger.log(Level.WARNING,"Exception while SDPKeystoreHandling ", e);
        }
        return certificateType;
    }

    @Override
    public String sdpKeystoreHandling(String host, Integer port) {
        String certificateType = getSDPCertificateType(host, port, null);
        if (certificateType != null && !certificateType.isEmpty() && !SyMUtil.isProbeServer()) {
            logger.log(Level.INFO, "Entering in the Certification Type Saving");
            if (certificateType.equalsIgnoreCase("CA")) {
                logger.log(Level.INFO, "SDPCertType is CA hence delete the exisiting Keystore File");
                try {
                    ApiFactoryProvider.getFileAccessAPI().deleteFile(SDP_KEYSTORE_PATH);
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Exception while removing the sdp keystore certificate");
                }
            }
            updateIntegrationParameter("SDPCertificateType", certificateType);
        }
        return certificateType;
    }

	/**
	 * Adds one {displayName, value} entry to certDetails; LinkedHashMap keeps displayName before
	 * value when the entry is serialized.
	 */
	private void addCertDetails(String displayNamedata, List listStruct, List certDetails) 
    {
        String displayNameStr = "displayName";
        String valueStr = "value";
        LinkedHashMap<String, Object> mapStruct = new LinkedHashMap<String, Object>();
        mapStruct.put(displayNameStr, displayNamedata);
        mapStruct.put(valueStr, listStruct);
        certDetails.add(mapStruct);
    }

    /**
     * Splits the subject or issuer name on commas and keeps only the CN, O and OU parts as
     * {displayName, value} entries. Example: "CN=host,OU=IT,O=Org,C=US" gives Common Name "host",
     * Organization Unit "IT" and Organization "Org"; the C part is skipped.
     */
    private void issuedDataStruct(X509Certificate cert, LinkedList listStruct, boolean isIssuedTo)
    {
        String displayNameStr = "displayName";
        String valueStr = "value";
        Iterator<String> orgDetails;
        if(isIssuedTo){
            orgDetails = Arrays.stream(cert.getSubjectX500Principal().getName().split(",")).iterator();
        }else{
            orgDetails = Arrays.stream(cert.getIssuerX500Principal().getName().split(",")).iterator();
        }

        while (orgDetails.hasNext()) {
            String orgData = orgDetails.next();
            LinkedHashMap<String, String> issuedDetail = new LinkedHashMap<String, String>();

            String displayData, valueData;

            // CN= is tested before O= and OU=; "OU=x" does not contain "O=", so organization units
            // are not taken for organizations.
            if (orgData.contains("CN=")) {
                displayData = "Common Name (CN)";
                valueData = orgData.replace("CN=", "");
            } else if (orgData.contains("O=")) {
                displayData = "Organization (O)";
                valueData = orgData.replace("O=", "");
            } else if (orgData.contains("OU=")) {
                displayData = "Organization Unit (OU)";
                valueData = orgData.replace("OU=", "");
            } else {
                continue;
            }

            issuedDetail.put(displayNameStr, displayData);
            issuedDetail.put(valueStr, valueData);
            listStruct.add(issuedDetail);
        }
    }

    /**
     * Maps a signature algorithm name to the digest name used for the fingerprint. Example:
     * "SHA256withECDSA" gives "SHA-256". Other names throw IllegalArgumentException, which
     * getCertificateDetails shows as an unsupported algorithm.
     */
    private String getAlgorithmUsed(String algorithmUsed){
        switch (algorithmUsed) {
            case "SHA1withRSA":
            case "SHA1withDSA":
            case "SHA1withECDSA":
            return "SHA-1";

            case "SHA256withRSA":
            case "SHA256withDSA":
            case "SHA256withECDSA":
            return "SHA-256";

            case "SHA384withRSA":
            case "SHA384withDSA":
            case "SHA384withECDSA":
            return "SHA-384";

            case "SHA512withRSA":
            case "SHA512withDSA":
            case "SHA512withECDSA":
            return "SHA-512";

            case "MD5withRSA":
            return "MD5";
            
            default:
            throw new IllegalArgumentException("Unsupported signature algorithm: " + algorithmUsed);
        }
        
    }

    @Override
    public void deleteIntegKeystoreFile() {
        File file = new File(SDP_KEYSTORE_PATH);
        if(file.exists() && file.length() != 0){
            file.delete();
        }
    }

    @Override
    public void deleteIntegKeystoreFile(String productName) {
        File file = null;
        if (productName.equalsIgnoreCase("PAM")) {
            file = new File(PAMNotificationUtil.PAM_KEYSTORE_PATH);
        }
        if (file != null && file.exists() && file.length() != 0) {
            file.delete();
        }
    }

    @Override
    public long getSDPNewCustomerData(Long loginID, boolean fromRC){
        Long sdpUserStatus = -1L;
		String isOldSDPCustomer = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().getIntegrationParamsValue("isOldSDPCustomer");
		if(!fromRC || (com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().isInvIntegrationMode() && (isOldSDPCustomer == null || isOldSDPCustomer.equalsIgnoreCase("false")))){
			boolean bServiceDeskEnabled  = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().isIntegrationMode();
			boolean bAssetExplorerEnabled = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().isAEIntegrationMode();
			if(bServiceDeskEnabled){
				sdpUserStatus = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().getSDPUserStatus(loginID,"HelpDesk");
			}
			if(bAssetExplorerEnabled){
				sdpUserStatus = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().getSDPUserStatus(loginID,"AssetExplorer");
			}
		}
        return sdpUserStatus;
    }

    @Override
    public int getSDPODAssetLimt() {
        return 0;
    }

    @Override
    public void sdpModifyCredentialHandler() {
        if (com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().getIntegrationParams("SDP_PLUGIN_ENABLED")){
            DCCredentialHandler.init();
        }
    } 

    @Override
    public Properties constructServerProps(String appName, Map appServerdetails) throws Exception {
        Properties serverProps = new Properties();
        if (appServerdetails != null) {
            if (!appServerdetails.containsKey("serverURL")) {
                String displayAppName = "ServiceDesk Plus";
                if (appName.equalsIgnoreCase("AssetExplorer")) {
                    displayAppName = "AssetExplorer";
                } else if (appName.equalsIgnoreCase("HelpDeskOD")) {
                    displayAppName = "ServiceDesk Plus On-Demand";
                }
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.HELPDESK_INVALID_INPUT_DATA, I18N.getMsg("desktopcentral.webclient.admin.HelpDeskServerSettingsAction.Invalid_Server_Detail", new Object[] { displayAppName }));
            }
            String serverUrl = (String) appServerdetails.get("serverURL");
            URL url = new URL(serverUrl);
            serverProps.put("serverProtocol", url.getProtocol());
            serverProps.put("serverName", url.getHost());
            serverProps.put("serverPort", url.getPort() > 0 ? String.valueOf(url.getPort()) : "443");
        }
        // isTrustedConnection is kept only for HelpDesk and AssetExplorer and defaults to false
        // when absent.
        if(appName.equalsIgnoreCase("HelpDesk") || appName.equalsIgnoreCase("AssetExplorer")){
            Boolean isTrustedConnection = (Boolean) appServerdetails.get("isTrustedConnection");
            serverProps.put("isTrustedConnection", isTrustedConnection!=null && isTrustedConnection);
        }
        // HelpDesk and AssetExplorer store the given key in encoded form; HelpDeskOD stores an
        // empty key, which constructServerSettingsRow ignores, so its stored key stays; other apps
        // add no key.
        if (appName.equalsIgnoreCase("HelpDesk")) {
            serverProps.put("sdpAuthKey", Encoder.convertToNewBase((String) appServerdetails.get("authKey")));
        } else if (appName.equalsIgnoreCase("HelpDeskOD")) {
            serverProps.put("sdpAuthKey", "");
        } else if (appName.equalsIgnoreCase("AssetExplorer")) {
            serverProps.put("sdpAuthKey", Encoder.convertToNewBase((String) appServerdetails.get("authKey")));
        }
        // isEnabled and isShowLeftTree must be present as Booleans; a missing one makes the
        // unboxing throw NullPointerException to the caller.
        Boolean isenabled = (Boolean) appServerdetails.get("isEnabled");
        String isEnabled = "false";
        if (isenabled) {
            isEnabled = "true";
        }
        serverProps.put("sdpEnabled", isEnabled);
        serverProps.put("installationType", (String) appServerdetails.get("installationType"));
        Boolean isShowLeftTree = (Boolean) appServerdetails.get("isShowLeftTree");
        String isShowLeftTreeStr = "false";
        if (isShowLeftTree) {
            isShowLeftTreeStr = "true";
        }
        serverProps.put("isShowLeftTree", isShowLeftTreeStr);
        
        
        return serverProps;
    }

    @Override
    public Hashtable enableIntegration(String appName, Map appServerdetails, HttpServletRequest request, Long customerID) throws DCAPIException {
        // Only the three help desk apps go through the connection check in SDPIntegrationDBUtil;
        // any other appName gives null.
        if (appName.equalsIgnoreCase("HelpDesk") || appName.equalsIgnoreCase("HelpDeskOD") || appName.equalsIgnoreCase("AssetExplorer")) {
            return SDPIntegrationDBUtil.getInstance().checkHelpdeskServerConnection(appName, appServerdetails, request, customerID);
        }

        return null;
    }

    @Override
    public String disableIntegration(DCUser dcUser, Long customerID, Map appServerdetails, String appName) {
        String status = "success";
        if (appName.equalsIgnoreCase("HelpDesk") || appName.equalsIgnoreCase("HelpDeskOD") || appName.equalsIgnoreCase("AssetExplorer") || appName.equalsIgnoreCase("ServiceNow")) {
            Long appId = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().getIntegratedApplicationId("HelpDeskOD");
            com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().changeIntegratedUsers(appId);
            appId = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().getIntegratedApplicationId("HelpDesk");
            com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().changeIntegratedUsers(appId);
            appId = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().getIntegratedApplicationId("AssetExplorer");
            com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().changeIntegratedUsers(appId);
            if (appServerdetails.containsKey("consentList")) {
                ArrayList consentDetail = (ArrayList) appServerdetails.get("consentList");
                // The consent list is passed on as its JSON array text.
                JSONArray jsArray = new JSONArray(consentDetail);
                String consentDetails = jsArray.toString();
                SDPIntegrationDBUtil sdpIntegrationDBUtil = SDPIntegrationDBUtil.getInstance();
                if (appName.equalsIgnoreCase("HelpDesk")) {
                    status = sdpIntegrationDBUtil.disableHelpdeskIntegration(appName, consentDetails, customerID, dcUser.getLoginID());
                } else if (appName.equalsIgnoreCase("HelpDeskOD")) {
                    status = sdpIntegrationDBUtil.disableHelpdeskIntegration(appName, consentDetails, customerID, dcUser.getLoginID());
                } else if (appName.equalsIgnoreCase("AssetExplorer")) {
                    status = sdpIntegrationDBUtil.disableHelpdeskIntegration(appName, consentDetails, customerID, dcUser.getLoginID());
                } else if (appName.equalsIgnoreCase("ServiceNow")) {
                    status = IntegrationDBUtil.getInstance().disableServicenow(dcUser.getLoginID(), customerID, consentDetails);
                }
                // HelpDesk and AssetExplorer also drop the user mapping table and the cached
                // connection base URL. The connection status parameters are deleted except on a
                // probe server, and the computer and asset state tables and the unmanaged asset
                // scheduler are removed only on a server that is neither a summary nor a probe
                // server.
                if (appName.equalsIgnoreCase("HelpDesk") || appName.equalsIgnoreCase("AssetExplorer")) {
                    status = sdpIntegrationDBUtil.deleteUserMappingTable();
                    CacheAccess.getStringImpl().ServerCache.key("helpDeskBaseURLForConnection").remove();

                    if (!SyMUtil.isProbeServerOP()) {
                        com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().deleteIntegrationParameter("connectionStatus");
                        com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().deleteIntegrationParameter("connectionModified");
                    }
                    logger.log(Level.INFO, "delete UserMappingTable Status ", status);
                    if (!SyMUtil.isSummaryServerOP() && !SyMUtil.isProbeServerOP()) {
                        status = sdpIntegrationDBUtil.deleteIntegApplicationComputerTable();
                        logger.log(Level.INFO, "delete IntegApplicationComputer Status ", status);
                        status = sdpIntegrationDBUtil.deleteSdpAssetStateTable();
                        logger.log(Level.INFO, "delete SDPASSETSTATE Status ", status);
                        ApiFactoryProvider.getSchedulerAPI().removeScheduler("RemoveUnmanagedSDPAssetScheduler");
                    }
                }
            }
        } else if (appName.equalsIgnoreCase("Jira")) {
            status = IntegrationDBUtil.getInstance().disableJiraSettings(customerID, dcUser.getLoginID());
        } else if (appName.equalsIgnoreCase("ELA")) {
            try {
                return SIEMIntegrationCoreService.disableSIEMSettings(dcUser, customerID, appServerdetails, appName);
            } catch (Exception e) {
                logger.severe(e.getMessage());
                return "FAILURE";
            }
        }
        return status;
    }

    @Override
    public boolean MultipleAppAccountAPIExplorer() {
        return true;
    }

    @Override
    public boolean isUnifiedAgentWithBuildNo() {
        // Reports the bundled integration state of the com.adventnet SolutionUtil singleton.
        return com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().isBundledIntegration();
    }

    @Override
    public boolean isAPIExplorerEnabled() {
        return true;
    }  

    /**
     * The status of the user in the integrated application (appName, such as HelpDesk or
     * AssetExplorer) as recorded in IntegratedApplicationUsers, 1 for a user the application
     * manages; -1 when the user has no record there.
     */
    @Override
    public long getSDPUserStatus(Long loginID, String appName) {
        try {
            // For an application that is not active, getIntegratedApplicationId gives -1, so no
            // row matches and -1 is returned.
            long applicationID = getIntegratedApplicationId(appName);
            Criteria criteria = new Criteria(Column.getColumn("IntegratedApplicationUsers", "APPLICATION_ID"), applicationID, 0)
                    .and(new Criteria(Column.getColumn("IntegratedApplicationUsers", "LOGIN_ID"), loginID, 0));
            DataObject userDO = SyMUtil.getPersistence().get("IntegratedApplicationUsers", criteria);
            if (!userDO.isEmpty()) {
                // STATUS goes through String.valueOf so that any numeric column type parses to a
                // long.
                return Long.parseLong(String.valueOf(userDO.getFirstValue("IntegratedApplicationUsers", "STATUS")));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while getting the status of user " + loginID + " in " + appName, e);
        }
        return -1L;
    }

    /**
     * The settings module (application name) of the integrated product: HelpDesk for the service
     * desk products, HelpDeskOD for the cloud one, AssetExplorer for the asset product; any other
     * name is its own module.
     */
    @Override
    public String getProductAppName(String productType) {
        if (productType == null) {
            return null;
        }
        if (productType.equalsIgnoreCase(SDP_PRODUCT_CODE) || productType.equalsIgnoreCase(SDPMSP_PRODUCT_CODE) || productType.equalsIgnoreCase(SERVICEDESK)
                || productType.equalsIgnoreCase(SERVICEDESKPLUS) || productType.equalsIgnoreCase(SERVICEDESKPLUSMSP)) {
            return HELPDESK;
        }
        if (productType.equalsIgnoreCase(SERVICEDESKPLUSCLOUD)) {
            return HELPDESK_OD;
        }
        if (productType.equalsIgnoreCase(AE_PRODUCT_CODE)) {
            return "AssetExplorer";
        }
        return productType;
    }

    /** Whether the left tree is shown for the integrated application (IS_LEFT_TREE_ENABLE of its settings); defaultVal when not set or not readable. */
    @Override
    public boolean getLeftTreeOption(String appName, boolean defaultVal) {
        try {
            Properties settings = getServerSettings(appName);
            Object leftTree = settings == null ? null : settings.get("IS_LEFT_TREE_ENABLE");
            // Example: a stored "true" or Boolean TRUE gives true; "false" or any other text gives
            // false; no stored value gives defaultVal.
            return leftTree == null ? defaultVal : Boolean.parseBoolean(String.valueOf(leftTree));
        } catch (SyMException e) {
            logger.log(Level.WARNING, "Exception while reading the left tree option of " + appName, e);
            return defaultVal;
        }
    }

    /**
     * The cloud service desk's settings are shown while neither the on-premise service desk nor the
     * asset product is integrated, as one help desk is integrated at a time.
     */
    @Override
    public boolean showorhideSDPODSettings() {
        return !isIntegrationMode() && !isAEIntegrationMode();
    }

    /**
     * The login names of the users hidden from the integrated application (moduleName): those
     * whose status is DISABLED, where the users it manages are ACTIVE. Empty when they cannot be read.
     */
    @Override
    public List getDisabledUsers(String moduleName) {
        List<String> disabledUsers = new ArrayList<>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
            query.addJoin(new Join("AaaLogin", "AaaUserStatus", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.INNER_JOIN));
            // The status filter uses the DISABLED value from hiddenUser.
            query.setCriteria(new Criteria(Column.getColumn("AaaUserStatus", "STATUS"), hiddenUser, 0, Boolean.FALSE));
            query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            Iterator rows = SyMUtil.getPersistence().get(query).getRows("AaaLogin");
            while (rows.hasNext()) {
                disabledUsers.add((String) ((Row) rows.next()).get("NAME"));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while getting the disabled users for " + moduleName, e);
        }
        return disabledUsers;
    }

    @Override
    public void setAgentIntegrationSettings(boolean invScan) {
        Long[] customers = null;
        if(CustomerInfoUtil.getInstance().isMSP()){
            try{
                customers = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
            }catch(SyMException e){
                logger.log(Level.SEVERE, "Error in getCustomerIdsFromDB()", e);
            }
        }else{
            Long customerID= CustomerInfoUtil.getInstance().getDefaultCustomer();
            customers = new Long[1];
            customers[0] = customerID;
        }
        for(Long customerID : customers){
            Properties postInstallProps = new Properties();
            postInstallProps.setProperty("INVENTORY_SCAN", String.valueOf(invScan));
            postInstallProps.put("CUSTOMER_ID", customerID);
            try {
                AgentSettingsUtil.addOrUpdateAgentPostInstSettings(postInstallProps);
                Row rcIdleSession= RDSUtil.getInstance().getIdleSessionDetailRow(customerID);
                // Idle session defaults are written only when the customer has none, so stored
                // settings are not overwritten.
                if (rcIdleSession == null) {
                    Properties idleTimeOutProps = new Properties();
                    try {
                        idleTimeOutProps.put("IS_IDLE_SESSION_TIMEOUT", 1);
                        idleTimeOutProps.put("IDLE_TIMEOUT", 5);
                        idleTimeOutProps.put("TIMEOUT_ACTION", 0);
                        RDSUtil.getInstance().updateRCIdleSessionSettings(customerID, idleTimeOutProps);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while populating default idle session time out for remote control for the customer: {0} - {1}", new Object[] {customerID, e});
                    }
                }
                Properties agentSettings=null;
                try{
                    agentSettings = AgentSettingsUtil.getAgentSettings(customerID);
                    if(agentSettings!=null){
                        agentSettings.put("CUSTOMER_ID", customerID);
                        if(invScan){
                            agentSettings.setProperty("SHOW_INV_MENU", "true");
                        }else{
                            agentSettings.setProperty("SHOW_INV_MENU", "false");
                        }
                    }
                    // Settings are written and agents regenerated even when getAgentSettings
                    // returned null; a SyMException here is logged and skips the regeneration.
                    AgentSettingsUtil.addOrUpdateAgentSettings(agentSettings);
                    new AgentUtil().regenerateAgents(customerID);
                }catch(SyMException e){
                     logger.log(Level.SEVERE, "Exception while populating AgentSettings for Point Product Scan: ", e);
                }
            } catch (SyMException sye) {
                logger.log(Level.SEVERE, "Error in addOrUpdateAgentPostInstSettings", sye);
            }
        }
    }

     @Override
     public Hashtable checkIntegrationCompatablity(String appName, Properties integratedAppDetails, boolean retry)
        throws DCAPIException{
        String serverName = (String) integratedAppDetails.get("serverName");
        String port = (String) integratedAppDetails.get("serverPort");
        String protocol = (String) integratedAppDetails.get("serverProtocol");
        String authKey = (String) integratedAppDetails.get("sdpAuthKey");
        String installationType = (String)integratedAppDetails.get("installationType");
        boolean isProbe = SyMUtil.isProbeServer();
        // isTrustedConnection must be present; toString on a missing value throws before any
        // checks run.
        boolean isTrustedConnection = Boolean.parseBoolean(integratedAppDetails.get("isTrustedConnection").toString());
        String certificateDetails = "certificateDetails";
        X509Certificate cert = null;
        String sdpLicense = null;
        String sdpBuildNumber = null;
        String certificateType=null;
        Long buildNumber = 0l;
        Long errorCode =0L;
        String serverStatus = "";
        boolean isHelpdeskEnabled = false;
        Hashtable status = new Hashtable();
        try
        {
            Properties props = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().getServerSettings(appName);
            if(props !=null)
            {
                isHelpdeskEnabled=(Boolean)props.get("IS_ENABLED");
                // An empty auth key while the app is enabled reuses the stored key, which is
                // already in encoded form, and writes it back into integratedAppDetails for the
                // later role check.
                if(isHelpdeskEnabled && authKey.equals(""))
                {
                    authKey = (String)props.get("AUTHENDICATION_KEY");
                    integratedAppDetails.setProperty("sdpAuthKey", authKey);
                }
            }
        }
        catch (Exception e)
        {
           logger.log(Level.WARNING,"Exception while getting Helpdesk Server settings", e);
        }
        // All four values are needed to build the URL; a missing one gives a generic internal
        // error.
        if(serverName == null || port == null || protocol == null || authKey == null)
        {
          logger.log(Level.WARNING, "Helpdesk server details are not valid");
          throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Error occurred, please refer logs", new String []{});
        }
        String baseServerUrl = protocol+"://"+serverName+":"+port+"/";
        StringBuffer strbuff = new StringBuffer();
        BufferedReader rd =null;
        try{
             URL urlObj = new URL(baseServerUrl+"api/v3/app_resources/build_info");
             if(protocol.equalsIgnoreCase("https"))
             {
               // The certificate is classified only when no type is stored and the server is not a
               // probe; a type cached by an earlier call is reused before a new connection is
               // made.
               String sdpCertificateTypeDB = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().getIntegrationParamsValue("SDPCertificateType");
               boolean sdpCertDB = (sdpCertificateTypeDB != null && !sdpCertificateTypeDB.isEmpty());
               if(!sdpCertDB && !isProbe)
               {
                   String certificateTypeCache = CacheAccess.getStringImpl().ServerCache.key("SDPCertificateTypeCache").get();
                   if(certificateTypeCache !=null && !certificateTypeCache.isEmpty()){
                    certificateType = certificateTypeCache;
                   }
                   /****Collect certificate type only when it is not available in database or cache*****/
                   else {
                   try{
                      cert = getCertificateFromSocketConnection(serverName, Integer.valueOf(port));
                      Boolean isSelfSigned = CertificateUtils.isCertificateSelfSigned(cert);
                      // Only SS and CA come out here; CAKS is set later, when the request itself
                      // fails on SSL.
                      certificateType = isSelfSigned != null && isSelfSigned ? "SS" : "CA";
                      CacheAccess.getStringImpl().ServerCache.key("SDPCertificateTypeCache").set(certificateType);
                      /* Self-signed certificate: put its details into the status */
                      if(certificateType.equalsIgnoreCase("SS"))
                      {
                          List certDetails = getCertificateDetails(cert);
                          status.put("description",I18N.getMsg("uems.webclient.integration.ssl.error", new Object[]{appName.equalsIgnoreCase("HelpDesk") ? "ServiceDesk Plus" : "Asset Explorer"}));
                          status.put(certificateDetails, certDetails);
                          // Details of a self-signed certificate stay in status; any later failure
                          // that is not a DCAPIException is then reported as
                          // PKIX_PATH_BUILDING_FAILED with these details by the outer catch.
                          throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.PKIX_PATH_BUILDING_FAILED, status.toString(), new String[]{});
                      }
                   } catch(Exception e){
                     logger.log(Level.WARNING,"Exception while getting certificate Deatils ", e);  
                   }
                   }
                // SDPIsKeyStoreCache holds the type found, possibly null, for the request code
                // below; the finally block removes it.
                CacheAccess.getStringImpl().ServerCache.key("SDPIsKeyStoreCache").set(certificateType);
               }
                // For a trusted connection the old keystore is deleted and rebuilt with the
                // certificate the server presents now; otherwise isTrustedConnectionCache is set
                // false. The finally block removes that cache entry.
                if(isTrustedConnection){
                    deleteIntegKeystoreFile();
                    com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().handleKeystoreFile(serverName,
                                Integer.parseInt(port), SDP_KEYSTORE_PATH,
                                SDP_KEYSTORE_PASSPHRASE, "sdpCertificate");
                }
                 else {
                   CacheAccess.getBooleanImpl().ServerCache.key("isTrustedConnectionCache").set(false) ;
                }
             }
             URLConnection conn =  SdpRequestImpl.getInstance().createInitialSDPUrlConnection(urlObj, "application/json", true, true, true, false);
             if (authKey != null) {
                // The stored key is encoded, so it is decoded here before it is sent in the
                // AUTHTOKEN header.
                authKey = com.me.devicemanagement.framework.server.util.Encoder.convertFromBase(authKey);
                conn.setRequestProperty("AUTHTOKEN", authKey);
             }
             int code = 0;
                if (protocol.equalsIgnoreCase("https")) {
                    try 
                    {
                        // getResponseCode sends the request; an SSLException means the server
                        // certificate was not accepted.
                        code = ((HttpsURLConnection) conn).getResponseCode();
                    }
                    catch (SSLException sslException) 
                    {
                        logger.log(Level.INFO, "Exception due to ssl ", sslException);
                        // The stored type is dropped so that it is classified again.
                        com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().deleteIntegrationParameter("SDPCertificateType");
                        List certDetails = null;
                        try 
                        {
                            if (cert != null && certificateType != null && !certificateType.isEmpty() && !isProbe) {
                                // When a certificate was classified earlier in this call, CA is
                                // downgraded to CAKS in the cache and SS stays SS.
                                CacheAccess.getStringImpl().ServerCache.key("SDPCertificateTypeCache").set(certificateType.equalsIgnoreCase("CA") ? "CAKS" : "SS");
                            }
                            else if (!isProbe) {
                                if(cert == null ){
                                    cert= getCertificateFromSocketConnection(serverName, Integer.valueOf(port));
                                }
                                Boolean isSelfSigned = CertificateUtils.isCertificateSelfSigned(cert);
                                if(isSelfSigned != null){
                                    if(!isSelfSigned){
                                        // A CA certificate gets one retry: the cache is set to
                                        // "CA" and the check runs again with retry false, so a
                                        // second SSL failure sets CAKS instead of retrying. The
                                        // retry's result is returned directly, and this call's
                                        // finally block still runs afterwards.
                                        if (retry) {
                                            CacheAccess.getStringImpl().ServerCache.key("SDPCertificateTypeCache").set("CA");
                                            return checkIntegrationCompatablity(appName, integratedAppDetails, false);
                                        }
                                        else if (!retry) {
                                            certificateType = "CAKS";
                                        }
                                    }
                                    else {
                                        certificateType = "SS";
                                    }
                                    CacheAccess.getStringImpl().ServerCache.key("SDPCertificateTypeCache").set(certificateType);
                                }
                            }
                            certDetails = getCertificateDetails(cert);
                        } 
                        catch (DCAPIException dcapiException) 
                        {
                            throw dcapiException;
                        }
                        catch (Exception e) 
                        {
                            logger.log(Level.INFO, "Exception while getting Certificate type");
                            throw sslException;
                        }
                        // status is rebuilt with the localized SSL error and the certificate
                        // details; rethrowing the SSLException sends it to the outer catch, which
                        // turns it into PKIX_PATH_BUILDING_FAILED.
                        status = new Hashtable();
                        status.put("description",I18N.getMsg("uems.webclient.integration.ssl.error", new Object[]{appName.equalsIgnoreCase("HelpDesk") ? "ServiceDesk Plus" : "Asset Explorer"}));
                        status.put(certificateDetails, certDetails);
                        throw sslException;
                    }
                } 
                else {
                    code = ((HttpURLConnection) conn).getResponseCode();
                }
                // Body size is checked before each line is appended, so the body can pass 100000
                // characters by one line. Example: 99990 characters plus a 50-character line are
                // kept (100040); the next line raises the connection error.
                int bufferLimit =  100000;
                if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CREATED) 
                {
                     rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                     String line="";
                     while ((line = rd.readLine()) != null) 
                     {
                          if (strbuff.length() >= bufferLimit) {
                                logger.log(Level.WARNING,"HTTP entity too large to be buffered in memory  ");
                                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.CONNECTION_FAILURE, I18N.getMsg("desktopcentral.webclient.admin.HelpDeskServerSettingsAction.Could_Not_Establish_Connection", new Object[]{}), new String[]{});
                            }
                         strbuff.append(line);
                     }
                          rd.close();
                } 
                else {
                        if(protocol.equalsIgnoreCase("https")){
                              rd = new BufferedReader(new InputStreamReader(((HttpsURLConnection) conn).getErrorStream()));
                        }
                        else {
                             rd = new BufferedReader(new InputStreamReader(((HttpURLConnection) conn).getErrorStream()));
                        }
                        String line = "";
                         while ((line = rd.readLine()) != null) 
                         {
                            if (strbuff.length() >= bufferLimit) {
                                logger.log(Level.WARNING,"HTTP entity too large to be buffered in memory  ");
                                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.CONNECTION_FAILURE, I18N.getMsg("desktopcentral.webclient.admin.HelpDeskServerSettingsAction.Could_Not_Establish_Connection", new Object[]{}), new String[]{});
                            }
                             strbuff.append(line);
                         }
                         rd.close();
                }
                Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
                String sdpMSP = "false";
                String responseFromSDP = strbuff.toString();
                logger.log(Level.INFO,"---------------------Response from v3 SDP/AE----------------- {0}",responseFromSDP);
                // Product and license checks run only on a JSON reply that contains
                // response_status; a reply without it skips straight to the build number and
                // license steps.
                if(responseFromSDP != null && responseFromSDP.contains("response_status"))
                {
                    org.json.JSONObject responseJSON = new org.json.JSONObject(responseFromSDP);
                    org.json.JSONObject statusJSON = responseJSON.getJSONObject("response_status");
                    Long sdpStatus = statusJSON.getLong("status_code");
                    String productName="";
                    String productcode="";
                    if(sdpStatus != null && sdpStatus.longValue() == 2000L)
                    {
                        org.json.JSONObject jsonObject =new org.json.JSONObject();
                        jsonObject = responseJSON.getJSONObject("result");
                        if(jsonObject.has("product_code"))
                        {
                            productcode = jsonObject.getString("product_code");
                            // With product_code present, HelpDesk needs "SDPMSP" on an MSP server
                            // and "SDP" otherwise, and AssetExplorer needs "AE".
                            if(appName.equalsIgnoreCase("HelpDesk") && !productcode.equalsIgnoreCase(isMSP?"SDPMSP":"SDP"))
                            {
                                  throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.HELPDESK_INVALID_INPUT_DATA, I18N.getMsg("desktopcentral.webclient.admin.HelpDeskServerSettingsAction.Invalid_Server_Detail", new Object[]{isMSP? "ServiceDesk Plus MSP": "ServiceDesk Plus"}), new String[]{});
                            }
                            if(appName.equalsIgnoreCase("AssetExplorer") && !productcode.equalsIgnoreCase("AE"))
                            {
                                 throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.HELPDESK_INVALID_INPUT_DATA, I18N.getMsg("desktopcentral.webclient.admin.HelpDeskServerSettingsAction.Invalid_Server_Detail", new Object[]{"AssetExplorer"}), new String[]{});
                            }
                        }
                        else if(jsonObject.has("product_name"))
                        {
                            productName = jsonObject.getString("product_name");
                            //a rebranded server names neither product, so its name is not checked
                            boolean isSDPRebranded = !(productName.contains("ServiceDesk") || productName.contains("AssetExplorer"));
                            if (!isSDPRebranded) {
                                if (appName.equalsIgnoreCase("HelpDesk") && !productName.contains("ServiceDesk")) {
                                     throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.HELPDESK_INVALID_INPUT_DATA, I18N.getMsg("desktopcentral.webclient.admin.HelpDeskServerSettingsAction.Invalid_Server_Detail", new Object[]{isMSP ? "ServiceDesk Plus MSP" : "ServiceDesk Plus"}), new String[]{});
                                } else if (appName.equalsIgnoreCase("AssetExplorer") && !productName.contains("AssetExplorer")) {
                                    throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.HELPDESK_INVALID_INPUT_DATA, I18N.getMsg("desktopcentral.webclient.admin.HelpDeskServerSettingsAction.Invalid_Server_Detail", new Object[]{"AssetExplorer"}), new String[]{});
                                }
                            }
                        }
                        if(jsonObject.has("build_number"))
                        {
                            sdpBuildNumber = jsonObject.getString("build_number");
                        }
                        if(jsonObject.has("license_type"))
                        {
                            sdpLicense = jsonObject.getString("license_type");
                        }
                        if(jsonObject.has("is_msp_build"))
                        {
                            sdpMSP = String.valueOf(jsonObject.getBoolean("is_msp_build"));
                        }
                        //Checking MSP Licensing Particular for SDP integration
                        if(!isMSP)
                        {
                            if(sdpMSP.equalsIgnoreCase("true"))
                            {
                                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.HELPDESK_INVALID_INPUT_DATA, I18N.getMsg("dc.admin.Helpdesk.DC_Enterprise", new Object[]{}), new String[]{});
                            }
                        }
                        else
                        {
                            if(sdpMSP.equalsIgnoreCase("false"))
                            {
                                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.HELPDESK_INVALID_INPUT_DATA, I18N.getMsg("dc.admin.Helpdesk.DC_Msp", new Object[]{}), new String[]{});
                            }
                        }
                    }
                     else if(sdpStatus != null && sdpStatus == 4000)
                    {
                      JSONArray responseArray= statusJSON.getJSONArray("messages");
                      org.json.JSONObject statuscode= responseArray.getJSONObject(0);
                      int sPropertyValue=statuscode.getInt("status_code");
                      if (sPropertyValue== 401){
                        logger.log(Level.WARNING,"Invalid API Key while getting the build number from SDP");
                        throw new DCAPIException(Response.Status.UNAUTHORIZED,  DCAPIErrorCodes.SDPOD_KEY_INVALID, I18N.getMsg("desktopcentral.webclient.admin.HelpDeskServerSettingsAction.Authentication_Key_Invalid", new Object[]{}), new String[]{});
                      }
                    }
                    else 
                    {
                        logger.log(Level.WARNING,"Exception while checking SDP Server Settings");
                        // Any other status code gives a connection error whose text depends on the
                        // installation type.
                        if(installationType.equals("assetexplorer"))
                            {
                                 throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.CONNECTION_FAILURE, I18N.getMsg("desktopcentral.webclient.admin.HelpDeskServerSettingsAction.Could_Not_Establish_Connection_AE", new Object[]{}), new String[]{});
                            }
                         else{
                             throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.CONNECTION_FAILURE, I18N.getMsg("desktopcentral.webclient.admin.HelpDeskServerSettingsAction.Could_Not_Establish_Connection", new Object[]{}), new String[]{});
                         }
                    }
                }
                // Build limits apply only to point product integrations: a Standard license is
                // rejected, and HelpDesk needs build 14000 or later and AssetExplorer 6980 or
                // later. Example: HelpDesk build 13010 gives UEMS_SDP_BUILD_INVALID.
                if(sdpBuildNumber != null)
                {
                    buildNumber=Long.valueOf(sdpBuildNumber);
                    if(com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().isPointProductIntegration()){
                        if(sdpLicense!=null && sdpLicense.equalsIgnoreCase("Standard")){
                            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.UEMS_BUILD_STANDARD_EDITION, I18N.getMsg("uems.admin.helpdeskserver.integration.standard_edition", new Object[]{}), new String[]{});
                        }
                        if(appName.equalsIgnoreCase("HelpDesk") && buildNumber < 14000L){
                            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.UEMS_SDP_BUILD_INVALID, I18N.getMsg("uems.admin.helpdeskserver.sdp.build_incompatible", new Object[]{}), new String[]{});
                        }
                        if(appName.equalsIgnoreCase("AssetExplorer") && buildNumber < 6980L){
                             throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.UEMS_AE_BUILD_INVALID, I18N.getMsg("uems.admin.helpdeskserver.ae.build_incompatible", new Object[]{}), new String[]{});
                        }
                    }
                }
                // A Standard license turns off inventory integration for computers and mobile
                // devices and sets the post owner and asset delete values to "none".
                if(sdpLicense !=null && sdpLicense.equalsIgnoreCase("Standard"))
                {
                    com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().updateIntegrationParameter("SDP_LICENSE_STANDARD", "true");
                    com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().updateIntegrationParameter("SDP_LICENSE", "Standard");
                    //Standard license: inventory integration is disabled.
                    
                   com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().setIntegrationMode(false,"SDP_INV_INTEGRATION");
                   com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().setIntegrationMode(false,"SDP_MDM_INV_INTEGRATION");

                   com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().updateIntegrationParameter("SDP_POST_OWNER", "none");
                   com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().updateIntegrationParameter("SDP_MDM_POST_OWNER", "none");
                   com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().updateIntegrationParameter("SDP_ASSET_DEL_VALUE", "none");
                   com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().updateIntegrationParameter("SDP_MDM_ASSET_DEL_VALUE", "none");
                }

                else
                {
                    // Other licenses turn inventory integration on. A missing license is recorded
                    // as "Enterprise", and "Professional" is written twice with the same value.
                    if(sdpLicense !=null && sdpLicense.equalsIgnoreCase("Professional"))
                    {
                        com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().updateIntegrationParameter("SDP_LICENSE", "Professional");
                    }
                    com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().updateIntegrationParameter("SDP_LICENSE_STANDARD", "false");
                    if(sdpLicense == null)
                    {
                        sdpLicense = "Enterprise";
                    }
                    com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().updateIntegrationParameter("SDP_LICENSE", sdpLicense );
                    com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().setIntegrationMode(true,"SDP_INV_INTEGRATION");
                }
                // The flags returned are read back from the parameters just written, not from the
                // reply.
                String sdpStandardLicense = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().getIntegrationParamsValue("SDP_LICENSE_STANDARD");
                if(sdpStandardLicense.equalsIgnoreCase("true"))
                {
                   status.put("isStandard",true);
                }
                else
                {
                   status.put("isStandard",false);
                }
                String sdpProfessionalLicense = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().getIntegrationParamsValue("SDP_LICENSE");
                if(sdpProfessionalLicense != null && sdpProfessionalLicense.equalsIgnoreCase("Professional"))
                {
                   status.put("isProfessional",true); 
                 }
                 else
                 {
                  status.put("isProfessional",false);
                 }
                // The key's user must hold the SD admin role, checked with the build number found
                // above.
                boolean isSDAdmin = SdpRequestImpl.getInstance().isSDAdminRolefromSDP(integratedAppDetails, sdpBuildNumber);
                //Checking SDP Role Type
                 if(!isSDAdmin){
                        logger.log(Level.WARNING, " checkIntegrationCompatablity : User doesn't have sufficient Role to integrate SDP");
                        throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.SDP_NOPERMISSION_REQUEST_ERROR, I18N.getMsg("dc.admin.HelpDeskServerSettingsAction.no_permission_for_tech_role_admin", new Object[]{}), new String[]{});
                    }
                 // The type is saved only when both the cache and this call hold one; for CA the
                 // keystore is deleted as in sdpKeystoreHandling.
                 if(protocol.equalsIgnoreCase("https") && !isProbe ){
                     String sdpCertificate = CacheAccess.getStringImpl().ServerCache.key("SDPCertificateTypeCache").get();
                     if(sdpCertificate != null && !sdpCertificate.isEmpty() && certificateType != null && !certificateType.isEmpty()){
                         logger.log(Level.INFO,"Entering in the Certification Type Saving");
                         if (certificateType.equalsIgnoreCase("CA")) 
                         {
                                logger.log(Level.INFO,"SDPCertType is CA hence delete the exisiting Keystore File");
                                deleteIntegKeystoreFile();
                            }
                            updateIntegrationParameter("SDPCertificateType", certificateType);
                     }
                }
                 serverStatus = "running";
                 // The registration endpoint depends on the build: above 13001, or 13000 and up on
                 // an MSP server, uses the v3 servlet, otherwise the older servlet. Example: build
                 // 13001 on a non-MSP server uses the older one, build 13000 on an MSP server the
                 // v3 one; a missing build counts as 0.
                 if(sdpBuildNumber != null && (buildNumber > 13001L || (CustomerInfoUtil.getInstance().isMSP() && buildNumber >= 13000L))){
                     baseServerUrl = baseServerUrl+"api/v3/DCIntegrationServlet?operation"+
                             "="+"addConfig";
                 }
                 else{
                    baseServerUrl = baseServerUrl+"DcServlet?operation"+"="+"addConfig";
                 }
                 String errorMessage=null;
                 try{
                  // Failure to send this server's details is logged only and does not fail the
                  // check.
                  errorMessage = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().updateDCServerDetailsToSDP(baseServerUrl,authKey);
                 }
                 catch(Exception e){
                     logger.log(Level.WARNING, " updateDCServerDetailsToSDP Status:",e);
                 }
                 // The build number is stored even when it is null.
                 updateIntegrationParameter("SDP_BUILD_NUMBER",sdpBuildNumber);
                logger.log(Level.WARNING, " updateDCServerDetailsToSDP Status:",errorMessage);
        }
        catch(DCAPIException dcapiException)
        {
            throw dcapiException;
        }
        catch(Exception e)
        {
            // A failure after certificate details were gathered is reported as
            // PKIX_PATH_BUILDING_FAILED carrying status as JSON; other failures give a connection
            // error text based on the installation type.
            if (status.containsKey(certificateDetails)) {
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.PKIX_PATH_BUILDING_FAILED, new org.json.JSONObject(status).toString(), new String[]{});
            }
            logger.log(Level.WARNING, "Error while contacting Integrated App Server ",e);
            if(installationType.equals("assetexplorer")){
                 throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.CONNECTION_FAILURE, I18N.getMsg("desktopcentral.webclient.admin.HelpDeskServerSettingsAction.Could_Not_Establish_Connection_AE", new Object[]{}), new String[]{});
           }  
            else{
               throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.CONNECTION_FAILURE, I18N.getMsg("desktopcentral.webclient.admin.HelpDeskServerSettingsAction.Could_Not_Establish_Connection", new Object[]{}), new String[]{});
            }
        } finally{
            // Both per-call cache entries are cleared on every exit. SDPCertificateTypeCache is
            // cleared only for a trusted connection or after success; otherwise it stays for the
            // next call to reuse instead of connecting again.
            CacheAccess.getBooleanImpl().ServerCache.key("isTrustedConnectionCache").remove();
            CacheAccess.getStringImpl().ServerCache.key("SDPIsKeyStoreCache").remove();
            try
            {
              if(rd != null)
              {  
                rd.close();   
              }
            } 
            catch (Exception e)
            {
               logger.log(Level.INFO,"Error while closing the reader ",e);
            }
              if(isTrustedConnection || !serverStatus.isEmpty())
               CacheAccess.getStringImpl().ServerCache.key("SDPCertificateTypeCache").remove();
        } 
        status.put("serverStatus",serverStatus);
        // errorCode is never changed in this method, so callers get 0 here.
        status.put("errorCode",errorCode);
        return status;
    }

    @Override
    public URLWrapper setAuthDetailsForSDPConnection(URLWrapper connection) {
        return null;
    }

    /**
     * Puts the cloud service desk's OAuth access token on the connection when OAuth is set up (an
     * SDPODOAUTH_CLIENTID is stored), a new token when the stored one has expired; the connection
     * is returned as it was otherwise.
     */
    @Override
    public HttpURLConnection setAuthDetailsForSDPConnection(HttpURLConnection connection) {
        String clientId = getIntegrationParamsValue("SDPODOAUTH_CLIENTID");
        if (clientId != null && !clientId.isEmpty()) {
            String expiryTime = getIntegrationParamsValue("SDPODAUTH_ACCESSTOKEN_EXPIRYTIME");
            String token;
            // The expiry is stored as epoch milliseconds in text; a value at or before now, a
            // missing value or an empty one leads to a new token from the refresh token. Example:
            // a stored "1000" is long past, so a new token is fetched.
            if (expiryTime == null || expiryTime.isEmpty() || Long.parseLong(expiryTime) <= System.currentTimeMillis()) {
                token = new com.adventnet.sym.server.sdp.SdpodRequestImpl().generateAccessTokenfromRefreshToken();
            } else {
                token = getIntegrationParamsValue("SDPODOAUTH_ACCESSTOKEN");
            }
            // The token is sent in the Authorization header with the Zoho-oauthtoken prefix.
            connection.setRequestProperty("Authorization", "Zoho-oauthtoken " + token);
        }
        return connection;
    }

    @Override
    public boolean isSDPManagedComputer(String resourceID) {
        boolean isSDPManaged = false;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("ManagedComputer"));
            Criteria resoureCriteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), resourceID, 0);
            // 65 is the managed status of an SDP managed computer
            Criteria managedcriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(65), 0);
            selectQuery.setCriteria(resoureCriteria.and(managedcriteria));
            selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "MANAGED_STATUS"));
            DataObject dataObject = com.adventnet.sym.server.util.SyMUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                isSDPManaged = true;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while checking if the asset is SDP Managed", e);
        }
        return isSDPManaged;
    }

    @Override
    public SelectQuery getUsersQueryWithRange(Boolean isHiddenUser, String sortBy, String searchKey, ArrayList<String> domainNameList, Range range, List<String> moduleNames, Long lastSyncTime) {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("AaaLogin"));
        selectQuery.addJoin(new Join("AaaLogin", "AaaUserStatus", new String[] {"USER_ID"}, new String[] {"USER_ID"}, 2));
        selectQuery.addJoin(new Join("AaaLogin", "UsersRoleMapping", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, 2));
        SortColumn sortCol = new SortColumn(Column.getColumn("AaaLogin", "NAME"), StringUtils.isNotBlank(sortBy) ? sortBy.equalsIgnoreCase("asc") : Boolean.TRUE.booleanValue());
        selectQuery.addSortColumn(sortCol);
        selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));

        Criteria criteria = null;

        if (isHiddenUser != null && isHiddenUser) {
            Criteria disableStatusCriteria = new Criteria(Column.getColumn("AaaUserStatus", "STATUS"), "DISABLED", 0, Boolean.FALSE.booleanValue());
            criteria = disableStatusCriteria;
        } else {
            Criteria activeStatusCriteria = new Criteria(Column.getColumn("AaaUserStatus", "STATUS"), "ACTIVE", 0, Boolean.FALSE.booleanValue());
            criteria = activeStatusCriteria;
        }

        if (StringUtils.isNotBlank(searchKey)) {
            // The search text is matched against the login name without case sensitivity.
            criteria = criteria.and(new Criteria(new Column("AaaLogin", "NAME"), searchKey, 12, Boolean.FALSE.booleanValue()));
        }

        if (domainNameList != null && !domainNameList.isEmpty()) {
            criteria = criteria.and(new Criteria(new Column("AaaLogin", "DOMAINNAME"), domainNameList.toArray(), 8, Boolean.FALSE.booleanValue()));
        }

        // Logins are kept when one of their roles belongs to a given module; grouping the derived
        // table by LOGIN_ID means a login with several such roles joins only once.
        if (moduleNames != null && !moduleNames.isEmpty()) {
            SelectQuery selectRolesQuery = new SelectQueryImpl(new Table("AaaAccount"));
            selectRolesQuery.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
            selectRolesQuery.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, 2));
            selectRolesQuery.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, 2));
            selectRolesQuery.addJoin(new Join("AaaRole", "UMModule", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, 2));
            selectRolesQuery.addJoin(new Join("UMModule", "DCUserModule", new String[] {"DC_MODULE_ID"}, new String[] {"MODULE_ID"}, 2));
            Criteria moduleNamesCriteria = new Criteria(Column.getColumn("DCUserModule", "MODULE_NAME"), moduleNames.toArray(), 8, Boolean.FALSE.booleanValue());
            selectRolesQuery.setCriteria(moduleNamesCriteria);
            ArrayList<Column> groupByColumnsList = new ArrayList<Column>();
            groupByColumnsList.add(new Column("AaaAccount", "LOGIN_ID"));
            GroupByClause groupByColumn = new GroupByClause(groupByColumnsList);
            selectRolesQuery.setGroupByClause(groupByColumn);
            DerivedTable moduleDerviedTable = new DerivedTable("moduleDerviedTable", selectRolesQuery);
            selectQuery.addJoin(new Join(Table.getTable("AaaLogin"), moduleDerviedTable, new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, 2));
        }
        // A login counts as changed when any of four times compares past lastSyncTime: its login
        // extension, its DC login extension, its password creation time or its role's modified
        // time.
        if (lastSyncTime != null) {
            selectQuery.addJoin(new Join("AaaLogin", "AaaLoginExtn", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, 2));
            Criteria userModifiFilterCriteria = new Criteria(Column.getColumn("AaaLoginExtn", "MODIFIED_TIME"), lastSyncTime, 5);
            selectQuery.addJoin(new Join("AaaLogin", "DCLoginExtn", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, 2));
            Criteria dcLoginExtnCriteria = new Criteria(Column.getColumn("DCLoginExtn", "MODIFIED_TIME"), lastSyncTime, 5);

            selectQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, 2));
            selectQuery.addJoin(new Join("AaaAccount", "AaaAccPassword", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, 1));
            selectQuery.addJoin(new Join("AaaAccPassword", "AaaPassword", new String[] {"PASSWORD_ID"}, new String[] {"PASSWORD_ID"}, 1));
            Criteria activeFilterCriteria = new Criteria(Column.getColumn("AaaPassword", "CREATEDTIME"), lastSyncTime, 5);

            selectQuery.addJoin(new Join("UsersRoleMapping", "UMRole", new String[] {"UM_ROLE_ID"}, new String[] {"UM_ROLE_ID"}, 2));
            Criteria roleFilterCriteria = new Criteria(Column.getColumn("UMRole", "MODIFIED_TIME"), lastSyncTime, 5);

            Criteria timeFilterCriteria = userModifiFilterCriteria.or(roleFilterCriteria).or(activeFilterCriteria).or(dcLoginExtnCriteria);
            criteria = criteria.and(timeFilterCriteria);
        }
        selectQuery.setCriteria(criteria);
        selectQuery.setRange(range);
        return selectQuery;
    }

    @Override
    public boolean isHTREnabledForOtherIntegrations(Long customerId){
        // Delegates to CWManageCoreService, whose customer setting decides the result.
        return CWManageCoreService.getInstance().isHTREnabledForCustomer(customerId);
    }

    @Override
    public Hashtable addIntegratedMSPCustomerInDC(org.json.JSONObject customerDetails, Long integratedProductID, String integratedProduct) throws Exception {
        Long customerID = -1L;
        int scope = -1;
        String integratedCustomerName = customerDetails.optString("integratedCustomerName", null);
        String customerName = customerDetails.optString("accountName", null);
        // A missing integratedCustomerId becomes -1; text that is not a number throws
        // NumberFormatException to the caller.
        Long integratedCustomerId = Long.valueOf(customerDetails.optString("integratedCustomerId", "-1"));
        // optString gives "" for a missing scope, which takes the invalid scope branch.
        String scopeStr = customerDetails.optString("scope");
        Hashtable response = new Hashtable();
        boolean isBundleIntegration = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().isBundledIntegration();

        // A missing or empty accountName falls back to the integrated customer name.
        if (customerName == null || customerName.equalsIgnoreCase("")) {
            customerName = integratedCustomerName;
        }

        // "EC" maps to scope 1, "SDP" (only with MSP bundling) to scope 2
        if (scopeStr.equalsIgnoreCase("EC")) {
            scope = 1;
        } else if (scopeStr.equalsIgnoreCase("SDP")) {
            if(isBundleIntegration){
                scope = 2;
            } else {
                response.put("errorCode", DCAPIErrorCodes.INVALID_SCOPE_FOR_CUSTOMER);
                response.put("errorMsg", "Invalid Scope For Customer");
                logger.log(Level.WARNING, "MSP Bundling is not enabled. Creating customer as SDP MSP managed will not be allowed.");
                return response;
            }
        } else {
            response.put("errorCode", DCAPIErrorCodes.INVALID_SCOPE_FOR_CUSTOMER);
            response.put("errorMsg", "Invalid Scope For Customer");
            return response;
        }

        String integratedEmailID = customerDetails.optString("supportEmail", null);
        String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
        Properties customerInfo = new Properties();

        if (integratedEmailID != null) {
            customerInfo.put("CUSTOMER_EMAIL", integratedEmailID);
        }
        if (scope != -1) {
            customerInfo.put("SCOPE", scope);
        }

        // -1 from getCustomerId marks a name with no local customer and leads to creating one
        // below.
        customerID = CustomerInfoUtil.getInstance().getCustomerId(customerName);
        DataObject mappingObject = null;

        mappingObject = IntegrationDBUtil.getCustomerProductDataMapping(null, integratedCustomerId, integratedProductID, null, null);
        if (!mappingObject.containsTable("IntegratedProductCustomerMapping")) {
            String integratedROName = customerDetails.optString("integratedROName", null);
            Long integratedROId = Long.valueOf(customerDetails.optString("integratedROId", "-1"));

            if (customerID != -1) {
                mappingObject = IntegrationDBUtil.getCustomerProductDataMapping(customerID, null, integratedProductID, null, null);
                if (!mappingObject.containsTable("IntegratedProductCustomerMapping")) {
                    customerDetails.put("customerId", customerID);
                    // customerId is put into customerDetails because mapIntegratedMSPCustomerInDC
                    // reads it from there; its own response is not merged into the one returned
                    // here.
                    mapIntegratedMSPCustomerInDC(customerDetails, integratedProductID, integratedProduct);
                    Long defaultRemoteOfficeId = BranchOfficeUtil.getDefaultRemoteOfficeId(customerID);
                    String defaultBranchOfficeName = BranchOfficeUtil.getBranchNameFromBranchId(defaultRemoteOfficeId);
                    response.put("customerID", customerID);
                    response.put("customerName", customerName);
                    // The remote office mapping needs the integrated id and name and a default
                    // remote office that exists (not -1).
                    if (integratedROId != -1 && integratedROName != null && defaultRemoteOfficeId != -1) {
                        IntegrationDBUtil.addROProductDataMapping(defaultRemoteOfficeId, integratedROId, integratedProductID, integratedROName, Boolean.TRUE);
                        response.put("remoteOfficeID", defaultRemoteOfficeId);
                        response.put("remoteOfficeName", defaultBranchOfficeName);
                    }
                    logger.log(Level.INFO, "Integrated Customer: {0} is mapped with the Customer {1} by {2}", new Object[]{integratedCustomerName, customerName, integratedProduct});
                } else {
                    String errorMessage = "Customer Name : " + customerName + " already mapped to some other Integrated Customer in Endpoint Central";
                    logger.log(Level.INFO, errorMessage);
                    response.put("errorCode", DCAPIErrorCodes.CUSTOMER_ALREADY_MAPPED);
                    response.put("errorMsg", errorMessage);
                }
            } else {
                customerID = com.me.galderel.server.admin.CustomerInfoUtil.getInstance().addCustomer(customerName, customerInfo);
                IntegrationDBUtil.addCustomerProductDataMapping(customerID, integratedCustomerId, integratedProductID, integratedCustomerName, Boolean.TRUE);
                response.put("customerID", customerID);
                response.put("customerName", customerName);
                Long defaultRemoteOfficeId = BranchOfficeUtil.getDefaultRemoteOfficeId(customerID);
                String defaultBranchOfficeName = BranchOfficeUtil.getBranchNameFromBranchId(defaultRemoteOfficeId);
                if (integratedROId != -1 && integratedROName != null && defaultRemoteOfficeId != -1) {
                    IntegrationDBUtil.addROProductDataMapping(defaultRemoteOfficeId, integratedROId, integratedProductID, integratedROName, Boolean.TRUE);
                    response.put("remoteOfficeID", defaultRemoteOfficeId);
                    response.put("remoteOfficeName", defaultBranchOfficeName);
                }
                CustomerInfoUtil.getInstance().generateRootCertificateForCustomer(customerID);
                String remarks = "dc.webclient.admin.som.customer_added_success";
                // 2801: customer added event
                DCEventLogUtil.getInstance().addEvent(2801, loginName, null, remarks, customerName, false, customerID);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("REMARK", "Customer ".concat(customerName).concat(" has been added by ").concat(String.valueOf(loginName).split("@")[0]));
                SecurityOneLineLogger.log("DC_Integration", "DC_SDP_MSP", jsonObject, Level.INFO);
                logger.log(Level.INFO, "Customer {0} has been added from {1}", new Object[]{customerName, integratedProduct});
            }
        } else {
            String errorMessage = "Integrated Customer Name : " + integratedCustomerName + " already mapped to some other customer in Endpoint Central";
            logger.log(Level.INFO, errorMessage);
            response.put("errorCode", DCAPIErrorCodes.CUSTOMER_ALREADY_MAPPED);
            response.put("errorMsg", errorMessage);
        }
        return response;
    }

    @Override
    public Hashtable mapIntegratedMSPCustomerInDC(org.json.JSONObject customerDetails, Long integratedProductID, String integratedProduct) throws Exception {
        String integratedCustomerName = customerDetails.optString("integratedCustomerName", null);
        Long integratedCustomerId = Long.valueOf(customerDetails.optString("integratedCustomerId", "-1"));
        // customerId comes from the JSON, either from the caller or from
        // addIntegratedMSPCustomerInDC; a missing one becomes -1 and gives CUSTOMER_NOT_FOUND.
        Long customerID = Long.valueOf(customerDetails.optString("customerId", "-1"));
        String integratedEmailID = customerDetails.optString("supportEmail", null);
        String customerName = CustomerInfoUtil.getInstance().getCustomerName(customerID);
        String integratedROName = customerDetails.optString("integratedROName", null);
        Long integratedROId = Long.valueOf(customerDetails.optString("integratedROId", "-1"));
        Long defaultRemoteOfficeId = BranchOfficeUtil.getDefaultRemoteOfficeId(customerID);
        String defaultBranchOfficeName = BranchOfficeUtil.getBranchNameFromBranchId(defaultRemoteOfficeId);
        String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
        Hashtable response = new Hashtable();
        Properties customerInfo = new Properties();

        if (integratedEmailID != null) {
            customerInfo.put("CUSTOMER_EMAIL", integratedEmailID);
        }

        if (customerID != -1L && customerName != null) {
            // Looking up with the customer id and no integrated id finds a mapping of this
            // customer to any integrated customer of the product.
            DataObject mappingObject = IntegrationDBUtil.getCustomerProductDataMapping(customerID, null, integratedProductID, null, null);
            if (mappingObject.containsTable("IntegratedProductCustomerMapping")) {
                mappingObject = IntegrationDBUtil.getCustomerProductDataMapping(null, integratedCustomerId, integratedProductID, null, null);
                if (mappingObject.containsTable("IntegratedProductCustomerMapping")) {
                    Row mappingRow = mappingObject.getFirstRow("IntegratedProductCustomerMapping");
                    Long oldMappingCustomerId = (Long) mappingRow.get("CUSTOMER_ID");
                    // Equal Long values mean the mapping already links this exact pair, so nothing
                    // is written.
                    if (oldMappingCustomerId.equals(customerID)) {
                        response.put("customerID", customerID);
                        response.put("customerName", customerName);
                        logger.log(Level.INFO, "Customer: ({0}) already mapped to same Integrated Customer", new Object[]{customerName});
                    } else {
                        logger.log(Level.INFO, "Customer: ({0}) already mapped to some other Integrated Customer", new Object[]{customerName});
                        String errorMessage = "Customer: " + customerName + " already mapped to some other Integrated Customer";
                        response.put("errorCode", DCAPIErrorCodes.CUSTOMER_ALREADY_MAPPED);
                        response.put("errorMsg", errorMessage);
                    }
                } else {
                    logger.log(Level.INFO, "Customer: ({0}) already mapped to some other Integrated Customer and given Integrated Customer doesn't have any mappings", new Object[]{customerName});
                    String errorMessage = "Customer: " + customerName + " already mapped to some other Integrated Customer";
                    response.put("errorCode", DCAPIErrorCodes.CUSTOMER_ALREADY_MAPPED);
                    response.put("errorMsg", errorMessage);
                }
            } else {
                mappingObject = IntegrationDBUtil.getCustomerProductDataMapping(null, integratedCustomerId, integratedProductID, null, null);
                if (mappingObject.containsTable("IntegratedProductCustomerMapping")) {
                    logger.log(Level.INFO, "Integrate Customer Name ({0}) already mapped to some other Customer and given customer doesn't have any mappings", new Object[]{integratedCustomerName});
                    String errorMessage = "Integrate Customer Name " + integratedCustomerName + " already mapped to some other Customer";
                    response.put("errorCode", DCAPIErrorCodes.CUSTOMER_ALREADY_MAPPED);
                    response.put("errorMsg", errorMessage);
                } else {
                    IntegrationDBUtil.addCustomerProductDataMapping(customerID, integratedCustomerId, integratedProductID, integratedCustomerName, Boolean.TRUE);
                    response.put("customerID", customerID);
                    response.put("customerName", customerName);
                    // Unlike the add path, the default remote office id is not checked for -1
                    // before the mapping is added.
                    if (integratedROId != -1 && integratedROName != null) {
                        IntegrationDBUtil.addROProductDataMapping(defaultRemoteOfficeId, integratedROId, integratedProductID, integratedROName, Boolean.TRUE);
                        response.put("remoteOfficeID", defaultRemoteOfficeId);
                        response.put("remoteOfficeName", defaultBranchOfficeName);
                    }
                    String remarks = "dc.webclient.admin.som.customer_mod_success";
                    // 2805: customer modified event
                    DCEventLogUtil.getInstance().addEvent(2805, loginName, null, remarks, customerName, false, customerID);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("REMARK", "Customer ".concat(customerName).concat(" has been mapped by ").concat(String.valueOf(loginName).split("@")[0]));
                    SecurityOneLineLogger.log("DC_Integration", "DC_SDP_MSP", jsonObject, Level.INFO);
                    logger.log(Level.INFO, "Integrated Customer: {0} is mapped with the Customer {1} in {2}", new Object[]{integratedCustomerName, customerName, integratedProduct});
                }
            }
        } else {
            logger.log(Level.INFO, "Invalid Customer Id, Given Customer does not exists in Endpoint Central!!!");
            String errorMessage = "Invalid Customer Id, Given Customer Id does not exists in Endpoint Central!!!";
            response.put("errorCode", DCAPIErrorCodes.CUSTOMER_NOT_FOUND);
            response.put("errorMsg", errorMessage);
        }
        return response;
    }

    @Override
    public Hashtable updateIntegratedMSPCustomerInDC(org.json.JSONObject customerDetails,
            Long integratedProductId, String integratedProductName) throws Exception {
        int scope = -1;
        boolean isActive = true;

        String integratedCustomerName = customerDetails.optString("integratedCustomerName", null);
        Long integratedCustomerId = Long.valueOf(customerDetails.optString("integratedCustomerId", "-1"));

        Long customerID = Long.valueOf(customerDetails.optString("customerId", "-1"));
        String integratedEmailID = customerDetails.optString("supportEmail", null);

        // The customer row is read before the id is checked, so its name and scope are available
        // for the checks below.
        DataObject customerDetailsDO = new CustomerUtil().getCustomerDetails(customerID);
        Row customerInfoRow = customerDetailsDO.getFirstRow("CustomerInfo");
        String customerName = (String) customerInfoRow.get("CUSTOMER_NAME");
        // isActive must be present as text such as "true"; Boolean.valueOf makes any other text
        // false.
        isActive = Boolean.valueOf((String) customerDetails.get("isActive"));

        String scopeStr = customerDetails.optString("scope", "-1");
        String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();

        // scope 2 marks a customer managed through SDP, scope 1 one managed by Endpoint Central
        boolean isSDPCustomer = (((Long) customerInfoRow.get("SCOPE")).longValue() == 2L);

        Hashtable response = new Hashtable();
        Properties customerInfo = new Properties();

        if (scopeStr.equalsIgnoreCase("EC")) {
            scope = 1;
        } else if (scopeStr.equalsIgnoreCase("SDP")) {
            scope = 2;
        }

        if (customerID != -1 && customerName != null) {

            if (scope == -1) {
                String errorMessage = "Invalid scope provided for update customer.";
                logger.log(Level.SEVERE, errorMessage);
                response.put("errorCode", DCAPIErrorCodes.INVALID_SCOPE_FOR_CUSTOMER);
                response.put("errorMsg", errorMessage);
                return response;
            }

            if (isSDPCustomer) {
                customerInfo.put("SCOPE", scope);

                if (integratedEmailID != null) {
                    customerInfo.put("CUSTOMER_EMAIL", integratedEmailID);
                }
            } else {
                if (!isSDPCustomer && scope == 2) {
                    logger.log(Level.INFO, "Unable to change the service as the given Customer:{0} is EC Managed",
                            new Object[] { customerName });
                    String errorMessage = "Unable to change the service as the given Customer "
                            + customerName + " is EC Manged!!!";
                    response.put("errorCode", DCAPIErrorCodes.CUSTOMER_UPDATE_FAILED);
                    response.put("errorMsg", errorMessage);
                    return response;
                }
                customerInfo.put("CUSTOMER_EMAIL", customerInfoRow.get("CUSTOMER_EMAIL"));
            }

            DataObject mappingObject = IntegrationDBUtil.getCustomerProductDataMapping(customerID,
                    integratedCustomerId, integratedProductId, null, null);
            if (mappingObject
                    .containsTable("IntegratedProductCustomerMapping")) {
                // updateCustomer returns the customer id, which replaces customerID for the
                // mapping update and the response.
                customerID = com.me.galderel.server.admin.CustomerInfoUtil.getInstance()
                        .updateCustomer(customerID, customerName, customerInfo);
                DCPluginUtil.getInstance().updateNameAndStatusOfCustomerProductDataMapping(
                        customerID, integratedCustomerId, integratedProductId, isActive,
                        integratedCustomerName);
                response.put("customerID", customerID);
                response.put("customerName", customerName);

                JSONObject jsonObject = new JSONObject();
                String remarks = "dc.webclient.admin.som.customer_mod_success";

                jsonObject.put("REMARK", "Customer ".concat(customerName)
                        .concat(" has been updated by ")
                        .concat(String.valueOf(loginName).split("@")[0]));
                SecurityOneLineLogger.log("DC_Integration", "DC_SDP_MSP", jsonObject,
                        Level.INFO);
                DCEventLogUtil.getInstance().addEvent(2805,
                        loginName,
                        null, remarks, customerName, false, customerID);

                logger.log(Level.INFO, "Integrated Customer: {0} is updated with the Customer {1} in {2}",
                        new Object[] { integratedCustomerName, customerName, integratedProductName });

            } else {
                logger.log(Level.INFO, "Customer : {0} is not mapped with the given integratedCustomer in {1}",
                        new Object[] { customerName, integratedProductName });
                String errorMessage = "Given Customer and integratedCustomer are not Mapped in DC";
                response.put("errorCode", DCAPIErrorCodes.CUSTOMER_NOT_MAPPED_WITH_INTEGRATED_CUSTOMER);
                response.put("errorMsg", errorMessage);
            }
        } else {
            logger.log(Level.INFO, "Invalid Customer Id, Given Customer does not exists in Endpoint Central!!!");
            String errorMessage = "Invalid Customer Id, Given Customer does not exists in Endpoint Central!!!";
            response.put("errorCode", DCAPIErrorCodes.CUSTOMER_NOT_FOUND);
            response.put("errorMsg", errorMessage);
        }

        return response;
    }

    @Override
    public Hashtable getUnMappedCustomers(int pageIndex, int pageLimit, String searchValue)
            throws DCAPIException {
        Hashtable customerDetails = new Hashtable();
        ArrayList unmappedCustomersList = new ArrayList();
        try {

            SelectQuery query = new SelectQueryImpl(Table.getTable("CustomerInfo"));
            query.addJoin(new Join("CustomerInfo", "IntegratedProductCustomerMapping", new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, 1));

            query.addSelectColumn(Column.getColumn("CustomerInfo", "CUSTOMER_ID"));
            query.addSelectColumn(Column.getColumn("CustomerInfo", "CUSTOMER_NAME"));
            query.addSelectColumn(Column.getColumn("IntegratedProductCustomerMapping", "INTEGRATED_CUSTOMER_ID"));

            query.addSortColumn(new SortColumn(Column.getColumn("CustomerInfo", "CUSTOMER_NAME"), true));

            Criteria crit = new Criteria(new Column("IntegratedProductCustomerMapping", "INTEGRATED_CUSTOMER_ID"), null, 0);

            if (searchValue != null) {
                crit = crit.and(new Criteria(new Column("CustomerInfo", "CUSTOMER_NAME"), "*" + searchValue + "*", 2, false));
            }
            query.setCriteria(crit);

            // index of the first row of the requested page
            int startIndex = (pageLimit * pageIndex) - (pageLimit - 1);

            query.setRange(new Range(startIndex, pageLimit));
            DataObject custInfoDO = SyMUtil.getPersistence().get(query);
            Iterator dataItr = custInfoDO.getRows("CustomerInfo");

            while (dataItr.hasNext()) {
                Row customerInfoRow = (Row) dataItr.next();
                if (customerInfoRow != null) {
                    Hashtable unmappedCustomer = new Hashtable();
                    unmappedCustomer.put("customerId", customerInfoRow.get("CUSTOMER_ID"));
                    unmappedCustomer.put("customerName", customerInfoRow.get("CUSTOMER_NAME"));

                    unmappedCustomersList.add(unmappedCustomer);
                }
            }
            customerDetails.put("unMappedCustomers", unmappedCustomersList);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "getUnMappedCustomers --> Exception while getting unMappedCustomer Details", ex);
            customerDetails.put("errorCode", DCAPIErrorCodes.INTERNAL_ERROR);
            customerDetails.put("errorMsg", ex.getMessage());
        }

        return customerDetails;

    }

    @Override
    public Hashtable getUnMappedRemoteOffices(Long customerId, String searchValue, int pageLimit, int pageIndex)
            throws Exception {
        Hashtable remoteOfficeDetails = new Hashtable();
        ArrayList unmappedROList = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
            query.addJoin(new Join("BranchOfficeDetails", "IntegratedProductRemoteOfficeMapping", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, 1));

            query.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
            query.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
            query.addSelectColumn(Column.getColumn("IntegratedProductRemoteOfficeMapping", "INTEGRATED_BRANCH_OFFICE_ID"));

            query.addSortColumn(new SortColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), true));

            Criteria crit = new Criteria(new Column("IntegratedProductRemoteOfficeMapping", "INTEGRATED_BRANCH_OFFICE_ID"), null, 0);
            crit = crit.and(new Criteria(new Column("BranchOfficeDetails", "CUSTOMER_ID"), customerId, 0));
            if (searchValue != null) {
                crit = crit.and(new Criteria(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), "*" + searchValue + "*", 2, false));
            }
            query.setCriteria(crit);

            // index of the first row of the requested page
            int startIndex = (pageLimit * pageIndex) - (pageLimit - 1);

            query.setRange(new Range(startIndex, pageLimit));
            DataObject custInfoDO = SyMUtil.getPersistence().get(query);

            Iterator dataItr = custInfoDO.getRows("BranchOfficeDetails");
            while (dataItr.hasNext()) {
                Row ROInfoRow = (Row) dataItr.next();
                if (ROInfoRow != null) {
                    Hashtable unmappedRO = new Hashtable();
                    unmappedRO.put("remoteOfficeId", ROInfoRow.get("BRANCH_OFFICE_ID"));
                    unmappedRO.put("remoteOfficeName", ROInfoRow.get("BRANCH_OFFICE_NAME"));
                    unmappedROList.add(unmappedRO);
                }
            }
            remoteOfficeDetails.put("unmappedRemoteOffices", unmappedROList);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "getUnMappedRemoteOffices --> Exception while getting getUnMappedRemoteOffices Details", ex);
            remoteOfficeDetails.put("errorCode", DCAPIErrorCodes.INTERNAL_ERROR);
            remoteOfficeDetails.put("errorMsg", ex.getMessage());
        }

        return remoteOfficeDetails;

    }

    @Override
    public Hashtable addMSPRemoteOfficeInDC(org.json.JSONObject remoteOfficeDetails, Long customerId,
            Long integratedProductId, String integratedProductName, String customerName)
            throws Exception {

        Long branchId = -1l;

        String integratedROName = remoteOfficeDetails.optString("integratedROName", null);

        Long integratedROId = Long.valueOf(remoteOfficeDetails.optString("integratedROId", "-1"));

        Long integratedCustomerId = Long.valueOf(remoteOfficeDetails.optString("integratedCustomerId", "-1"));

        // A missing replicationPolicyID becomes -1 and is passed to addSdpBranchOffice as it is.
        Long replicationPolicyId = Long.valueOf(remoteOfficeDetails.optString("replicationPolicyID", "-1"));

        branchId = BranchOfficeUtil.getBranchOfficeID(integratedROName, customerId);
        String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
        Hashtable response = new Hashtable();

        DataObject mappingObject = IntegrationDBUtil.getCustomerProductDataMapping(customerId, integratedCustomerId, integratedProductId, null, null);
        if (mappingObject
                .containsTable("IntegratedProductCustomerMapping")) {
            mappingObject = IntegrationDBUtil.getROProductDataMapping(null, integratedROId, integratedProductId, null, null);
            if (!mappingObject.containsTable("IntegratedProductRemoteOfficeMapping")) {
                if (branchId != -1) {
                    mappingObject = IntegrationDBUtil.getROProductDataMapping(branchId, null, integratedProductId, null, null);
                    if (mappingObject.containsTable("IntegratedProductRemoteOfficeMapping")) {
                        logger.log(Level.INFO, "Remote Office: {0} already mapped to some other Integrated RO in EC ", new Object[] { integratedROName });
                        String errorMessage = "Integrated Remote Office Name " + integratedROName + " is already present in Endpoint Central and Mapped with another Remote Office";
                        response.put("errorCode", DCAPIErrorCodes.REMOTE_OFFICE_ALREADY_MAPPED);
                        response.put("errorMsg", errorMessage);
                    } else {
                        // The branch id is written into remoteOfficeDetails because
                        // mapMSPRemoteOfficeInDC reads remoteOfficeId from there.
                        remoteOfficeDetails.put("remoteOfficeId", branchId);
                        mapMSPRemoteOfficeInDC(remoteOfficeDetails, customerId, integratedProductId, integratedProductName, customerName);
                        logger.log(Level.INFO, "Customer ({2}): Integrated RemoteOffice: {0} has been mapped with RemoteOffice {0}  for {1}", new Object[] { integratedROName, integratedProductName, customerName });
                    }
                } else {
                    branchId = DCPluginUtil.getInstance().addSdpBranchOffice(customerId, integratedROName, loginName, replicationPolicyId);
                    IntegrationDBUtil.addROProductDataMapping(branchId, integratedROId, integratedProductId, integratedROName, Boolean.TRUE);

                    response.put("remoteOfficeId", branchId);
                    response.put("remoteOfficeName", integratedROName);

                    logger.log(Level.INFO, "Customer ({2}): Integrated RemoteOffice: {0} has been added to {1}", new Object[] { integratedROName, integratedProductName, customerName });
                }
            } else {
                logger.log(Level.INFO, "Integrated Remote Office: " + integratedROName + " is already present and mapped in Endpoint Central for the Given Customer");
                String errorMessage = "Integrated Remote Office: " + integratedROName + " is already present and mapped in Endpoint Central for the Given Customer";
                response.put("errorCode", DCAPIErrorCodes.REMOTE_OFFICE_ALREADY_MAPPED);
                response.put("errorMsg", errorMessage);
            }

        } else {
            logger.log(Level.INFO, "Customer : {0} is not mapped with the given integratedCustomer in {1}",
                    new Object[] { customerName, integratedProductName });
            String errorMessage = "Given Customer and integratedCustomer are not Mapped in DC";
            response.put("errorCode", DCAPIErrorCodes.CUSTOMER_NOT_MAPPED_WITH_INTEGRATED_CUSTOMER);
            response.put("errorMsg", errorMessage);
        }

        return response;
    }

    @Override
    public Hashtable mapMSPRemoteOfficeInDC(org.json.JSONObject remoteOfficeDetails, Long customerId,
            Long integratedProductId, String integratedProductName, String customerName)
            throws Exception {

        String integratedROName = remoteOfficeDetails.optString("integratedROName", null);

        Long integratedROId = Long.valueOf(remoteOfficeDetails.optString("integratedROId", "-1"));

        Long integratedCustomerId = Long.valueOf(remoteOfficeDetails.optString("integratedCustomerId", "-1"));

        Long branchId = Long.valueOf(remoteOfficeDetails.optString("remoteOfficeId", "-1"));
        String branchName = BranchOfficeUtil.getBranchNameFromBranchId(branchId);

        Hashtable response = new Hashtable();
        // -1 or a branch id without a name gives REMOTE_OFFICE_ID_MISSING.
        if (branchId != -1l && branchName != null) {
            DataObject mappingObject = IntegrationDBUtil.getCustomerProductDataMapping(customerId, integratedCustomerId, integratedProductId, null, null);
            if (mappingObject
                    .containsTable("IntegratedProductCustomerMapping")) {
                mappingObject = IntegrationDBUtil.getROProductDataMapping(branchId, null, integratedProductId, null, null);
                if (mappingObject.containsTable("IntegratedProductRemoteOfficeMapping")) {
                    mappingObject = IntegrationDBUtil.getROProductDataMapping(null, integratedROId, integratedProductId, null, null);
                    if (mappingObject.containsTable("IntegratedProductRemoteOfficeMapping")) {
                        Row mappingRow = mappingObject.getFirstRow("IntegratedProductRemoteOfficeMapping");
                        Long oldMappingBranchId = (Long) mappingRow.get("BRANCH_OFFICE_ID");
                        // oldMappingBranchId is the branch that integratedROId is mapped to now.
                        // When it is this branch, nothing is written and the existing branch is
                        // reported back.
                        if (oldMappingBranchId.equals(branchId)) {
                            response.put("remoteOfficeId", branchId);
                            response.put("remoteOfficeName", branchName);
                            logger.log(Level.INFO, "Remote Office: {0} already mapped to same Integrated RO in EC ", new Object[] { integratedROName });
                        } else {
                            DCPluginUtil.getInstance().deleteMappingForRemoteOffice(branchId, integratedProductId);
                            IntegrationDBUtil.addROProductDataMapping(branchId, integratedROId, integratedProductId, integratedROName, Boolean.TRUE);

                            response.put("remoteOfficeId", branchId);
                            response.put("remoteOfficeName", branchName);
                            logger.log(Level.INFO, "Customer ({2}): Integrated RemoteOffice: {0} has been mapped with RemoteOffice {0} for {1}", new Object[] { integratedROName, integratedProductName, customerName });
                        }
                    } else {
                        DCPluginUtil.getInstance().deleteMappingForRemoteOffice(branchId, integratedProductId);
                        IntegrationDBUtil.addROProductDataMapping(branchId, integratedROId, integratedProductId, integratedROName, Boolean.TRUE);

                        response.put("remoteOfficeId", branchId);
                        response.put("remoteOfficeName", branchName);
                        logger.log(Level.INFO, "Customer ({2}): Integrated RemoteOffice: {0} has been mapped with RemoteOffice {0} for {1}", new Object[] { integratedROName, integratedProductName, customerName });
                    }
                } else {
                    IntegrationDBUtil.addROProductDataMapping(branchId, integratedROId, integratedProductId, integratedROName, Boolean.TRUE);

                    response.put("remoteOfficeId", branchId);
                    response.put("remoteOfficeName", branchName);
                    logger.log(Level.INFO, "Customer ({2}): Integrated RemoteOffice: {0} has been mapped with RemoteOffice {0} for {1}", new Object[] { integratedROName, integratedProductName, customerName });
                }
            } else {
                logger.log(Level.INFO, "Customer : {0} is not mapped with the given integratedCustomer in {1}",
                        new Object[] { customerName, integratedProductName });
                String errorMessage = "Given Customer and Account are not Mapped in DC";
                response.put("errorCode", DCAPIErrorCodes.CUSTOMER_NOT_MAPPED_WITH_INTEGRATED_CUSTOMER);
                response.put("errorMsg", errorMessage);
            }
        } else {
            logger.log(Level.INFO, "Invalid Remote Office Id, Given Remote Office does not exists in Endpoint Central!!!");
            String errorMessage = "Invalid Remote Office Id, Given Remote Office does not exists in Endpoint Central!!!";
            response.put("errorCode", DCAPIErrorCodes.REMOTE_OFFICE_ID_MISSING);
            response.put("errorMsg", errorMessage);
        }

        return response;
    }

    // Handles customer deletion, customer and remote office mapping lookups, customer scope changes,
    // and the association requests sent to the integrated service.
	@Override
	public Hashtable deleteIntegratedMSPCustomerInDC(Long customerId, Long integratedProductId) throws Exception {
		String customerName = com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().getCustomerName(customerId);
		String deleteResponse = null;
		Hashtable response = new Hashtable();
		if ((customerId.longValue() != -1L) && customerName != null) {
			Properties customerProps = com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().getCustomerInfo(customerId);
			// SCOPE is read as a Long, so the stored value must be held as one.
			Long customerScope = (Long) customerProps.get("SCOPE");
			if (customerScope.longValue() != 1L) {
				deleteResponse = com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().deleteCustomer(customerId, null);
				DCPluginUtil.getInstance().deleteMappingForECCustomers(customerId, integratedProductId);
				if (deleteResponse.equals("success")) {
					response.put("status", "success");
					response.put("customerId", customerId);
					response.put("customerName", customerName);
				} else {
					response.put("status", "failure");
					response.put("customerId", customerId);
					response.put("errorCode", DCAPIErrorCodes.INTERNAL_ERROR);
					response.put("errorMsg", "Caught Exception while deleting Customer");
				}
			} else {
				DataObject mappingObject = IntegrationDBUtil.getCustomerProductDataMapping(customerId, null, integratedProductId, null, null);
				if (mappingObject.containsTable("IntegratedProductCustomerMapping")) {
					DCPluginUtil.getInstance().deleteMappingForECCustomers(customerId, integratedProductId);
					response.put("status", "success");
					response.put("customerId", customerId);
					response.put("result", "Given Customer is Managed by Endpoint Central, removed Mapping for the integrated product!!!");
				} else {
					response.put("status", "failure");
					response.put("customerId", customerId);
					response.put("errorCode", DCAPIErrorCodes.CUSTOMER_DELETION_FAILED);
					response.put("errorMsg", "Given Customer is Managed by Endpoint Central!!!");
				}
			}
			logger.log(Level.INFO, "Status for deleting customer {0} is {1}", new Object[] { customerName, response.get("status") });

		} else {
			logger.log(Level.INFO, "Invalid Customer Id, Given Customer does not exists in Endpoint Central!!!");
			String errorMessage = "Invalid Customer Id, Given Customer Id does not exists in Endpoint Central!!!";
			response.put("customerId", customerId);
			response.put("errorCode", DCAPIErrorCodes.CUSTOMER_NOT_FOUND);
			response.put("errorMsg", errorMessage);
		}
		return response;
	}

	@Override
	public Hashtable getMappedCustomers(Long integratedProductId) throws Exception {

		Hashtable<String, Object> customerDetails = new Hashtable<String, Object>();
		ArrayList mappedCustomersList = new ArrayList();
		try {
			Join defaultRO = new Join("IntegratedProductCustomerMapping", "DefaultBranchOffice",
					new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, 1);
			Join customerInfoTable = new Join("IntegratedProductCustomerMapping", "CustomerInfo",
					new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, 2);
			SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("IntegratedProductCustomerMapping"));
			query.addSelectColumn(Column.getColumn("IntegratedProductCustomerMapping", "CUSTOMER_ID"));
			query.addSelectColumn(Column.getColumn("IntegratedProductCustomerMapping", "INTEGRATED_CUSTOMER_ID"));
			query.addSelectColumn(Column.getColumn("IntegratedProductCustomerMapping", "INTEGRATED_PRODUCT_ID"));
			query.addSelectColumn(Column.getColumn("IntegratedProductCustomerMapping", "IS_ACTIVE"));
			query.addSelectColumn(Column.getColumn("DefaultBranchOffice", "CUSTOMER_ID"));
			query.addSelectColumn(Column.getColumn("DefaultBranchOffice", "BRANCH_OFFICE_ID"));
			query.addSelectColumn(Column.getColumn("CustomerInfo", "CUSTOMER_ID"));
			query.addSelectColumn(Column.getColumn("CustomerInfo", "SCOPE"));
			Criteria crit = new Criteria(new Column("IntegratedProductCustomerMapping", "INTEGRATED_PRODUCT_ID"),
					integratedProductId, 0);
			query.addJoin(defaultRO);
			query.addJoin(customerInfoTable);
			query.setCriteria(crit);
			DataObject custInfoDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get(query);
			Iterator dataItr = custInfoDO.getRows("IntegratedProductCustomerMapping");
			while (dataItr.hasNext()) {
				String scope = "EC";
				Row integratedProductCust = (Row) dataItr.next();
				String custID = String.valueOf(integratedProductCust.get("CUSTOMER_ID"));
				// The initial "EC" is replaced by the stored SCOPE as text, and 2 is rewritten to
				// "SDP"; other values, such as 1, are returned as their digits.
				scope = String.valueOf(custInfoDO.getValue("CustomerInfo", "SCOPE",
						new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), custID, 0)));
				if (scope != null && scope.equalsIgnoreCase(String.valueOf(2))) {
					scope = "SDP";
				}
				if (integratedProductCust != null) {
					Hashtable mappedCustomer = new Hashtable();
					mappedCustomer.put("IntegratedCustomerId",
							integratedProductCust.get("INTEGRATED_CUSTOMER_ID"));
					mappedCustomer.put("customerId", custID);
					mappedCustomer.put("isActive", integratedProductCust.get("IS_ACTIVE"));
					mappedCustomer.put("scope", scope);
					// The default remote office is looked up from the left-joined
					// DefaultBranchOffice row that belongs to this mapping row; a customer without
					// one gets "".
					Long defaultRoId = (Long) custInfoDO.getValue("DefaultBranchOffice", "BRANCH_OFFICE_ID",
							integratedProductCust);
					mappedCustomer.put("integratedROId", (defaultRoId == null) ? "" : defaultRoId);
					mappedCustomersList.add(mappedCustomer);
				}
			}
			customerDetails.put("mappedCustomers", mappedCustomersList);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "getMappedCustomers --> Exception while getting mappedCustomer Details", ex);
			customerDetails.put("errorCode", DCAPIErrorCodes.INTERNAL_ERROR);
			customerDetails.put("errorMsg", ex.getMessage());
		}
		return customerDetails;
	}

	@Override
	public Hashtable getMappedRemoteOffices(Long customerId, Long integratedProductId) throws DCAPIException {
		Hashtable remoteOfficeDetails = new Hashtable();
		ArrayList mappedROList = new ArrayList();
		try {
			SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
			query.addJoin(new Join("BranchOfficeDetails", "IntegratedProductRemoteOfficeMapping", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, 1));

			query.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
			query.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
			query.addSelectColumn(Column.getColumn("IntegratedProductRemoteOfficeMapping", "BRANCH_OFFICE_ID"));
			query.addSelectColumn(Column.getColumn("IntegratedProductRemoteOfficeMapping", "INTEGRATED_BRANCH_OFFICE_ID"));

			query.addSelectColumn(Column.getColumn("IntegratedProductRemoteOfficeMapping", "INTEGRATED_PRODUCT_ID"));
			Criteria crit = new Criteria(new Column("IntegratedProductRemoteOfficeMapping", "INTEGRATED_PRODUCT_ID"), integratedProductId, 0);
			crit = crit.and(new Criteria(new Column("BranchOfficeDetails", "CUSTOMER_ID"), customerId, 0));
			query.setCriteria(crit);
			DataObject custInfoDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get(query);
			Iterator dataItr = custInfoDO.getRows("IntegratedProductRemoteOfficeMapping");
			while (dataItr.hasNext()) {
				Row ROInfoRow = (Row) dataItr.next();
				if (ROInfoRow != null) {
					Hashtable mappedRO = new Hashtable();
					mappedRO.put("integratedRemoteOfficeId", ROInfoRow.get("INTEGRATED_BRANCH_OFFICE_ID"));
					mappedRO.put("remoteOfficeId", ROInfoRow.get("BRANCH_OFFICE_ID"));
					mappedROList.add(mappedRO);
				}
				remoteOfficeDetails.put("mappedRemoteOffices", mappedROList);
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "getMappedRemoteOffices --> Exception while getting getUnMappedRemoteOffices Details", ex);
			remoteOfficeDetails.put("errorCode", DCAPIErrorCodes.INTERNAL_ERROR);
			remoteOfficeDetails.put("errorMsg", ex.getMessage());
		}
		return remoteOfficeDetails;
	}

	@Override
	public String changeCustomerScope(Long customerId, int scope) {
		String status = "success";
		try {
			String customerName = com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().getCustomerName(customerId);
			if (customerId.longValue() != -1L && customerName != null && !customerName.equals("")) {
				Properties customerInfo = new Properties();
				customerInfo.put("SCOPE", scope);
				if ((scope == 1) || (scope == 2)) {
					com.me.galderel.server.admin.CustomerInfoUtil.getInstance().updateCustomer(customerId, customerName, customerInfo);
					
					// notifying SDP about Customer Scope change in Endpoint Central
					try {
						// The scope stored above is sent here. A failed
						// or unsuccessful notification is only logged, so the method still returns
						// "success" once the database update has run.
						String response = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().customerStatusUpdateToSDP(customerId, scope);
						// customerStatusUpdateToSDP returns "" when it fails, which lands in the
						// failure log branch.
						if(response.contains("success")) {
							logger.log(Level.INFO, "Customer Status updated to Integrated Product");
						}
						else {
							logger.log(Level.SEVERE, "Customer Status not updated to Integrated Product failure response");			
						}
					}
					catch(Exception exception) {
						logger.log(Level.SEVERE, "Exception while updating Customer status to Integrated Product ", exception);
					}
					logger.log(Level.INFO, "Customer Scope updated successfully");
				} else {
					status = "failure";
					logger.log(Level.INFO, "Invalid Scope provided to update Customer Scope");
				}
			} else {
				status = "failure";
				logger.log(Level.INFO, "Invalid Customer Id provided to update Customer Scope");
			}
		} catch (Exception e) {
			status = "failure";
			logger.log(Level.INFO, "Exception while updating the Scope for Customer in DB");
		}
		return status;
	}

	@Override
	public String postCustomersAssociationTOSDP(Long customerID) {

		logger.log(Level.INFO, "postCustomersAssociationTOSDP method invoked");
		String responseFromSDP = "";
		try {

			// Loading the Information of the required tables for fetch the required values

			SelectQuery selectCustomersData = new SelectQueryImpl(Table.getTable("CustomerInfo"));

			Join mappingTable = new Join("CustomerInfo", "IntegratedProductCustomerMapping", new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, 2);

			Join customerParam = new Join("IntegratedProductCustomerMapping", "CustomerParams", new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, 2);
			Join branchOffice = new Join("CustomerParams", "BranchOfficeDetails", new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, 2);

			ArrayList<Column> selectedColumns = new ArrayList<Column>();
			selectedColumns.add(Column.getColumn("CustomerInfo", "CUSTOMER_ID"));
			selectedColumns.add(Column.getColumn("CustomerParams", "CUSTOMER_ID"));
			selectedColumns.add(Column.getColumn("BranchOfficeDetails", "CUSTOMER_ID"));
			selectedColumns.add(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
			selectedColumns.add(Column.getColumn("CustomerParams", "PARAM_VALUE"));
			selectedColumns.add(Column.getColumn("CustomerParams", "PARAM_NAME"));
			selectedColumns.add(Column.getColumn("IntegratedProductCustomerMapping", "CUSTOMER_ID"));
			selectedColumns.add(Column.getColumn("CustomerInfo", "SCOPE"));
			selectedColumns.add(Column.getColumn("CustomerInfo", "CUSTOMER_NAME"));
			selectedColumns.add(Column.getColumn("IntegratedProductCustomerMapping", "INTEGRATED_CUSTOMER_ID"));
			selectedColumns.add(Column.getColumn("IntegratedProductCustomerMapping", "INTEGRATED_PRODUCT_ID"));

			Criteria defaultRemoteOfficeRow = new Criteria(Column.getColumn("CustomerParams", "PARAM_NAME"), "DEFAULT_RO_ID", 0, false);

			Criteria customerCriteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerID, 0);

			selectCustomersData.addSelectColumns(selectedColumns);
			selectCustomersData.addJoin(mappingTable);
			selectCustomersData.addJoin(customerParam);
			selectCustomersData.addJoin(branchOffice);
			selectCustomersData.setCriteria(customerCriteria.and(defaultRemoteOfficeRow));

			Persistence persistence = SyMUtil.getPersistence();
			DataObject dataObject = persistence.get(selectCustomersData);

			// Formatting the Customer related values in JSON format

			org.json.JSONObject jsonObject = new org.json.JSONObject();
			if (dataObject != null && !dataObject.isEmpty()) {
				Row customerInfoIterator = dataObject.getFirstRow("CustomerInfo");

				JSONArray customerJsonArray = new JSONArray();
				org.json.JSONObject jsonObjectBuilder = new org.json.JSONObject();

				org.json.JSONObject accountJsonObject = new org.json.JSONObject();
				// The integrated customer id goes under account.id, and the scope is sent as
				// service_type.
				accountJsonObject.put("id", dataObject.getFirstValue("IntegratedProductCustomerMapping", "INTEGRATED_CUSTOMER_ID"));

				jsonObjectBuilder.put("account", accountJsonObject);

				jsonObjectBuilder.put("customer_id", customerInfoIterator.get("CUSTOMER_ID"));
				jsonObjectBuilder.put("customer_name", customerInfoIterator.get("CUSTOMER_NAME"));
				jsonObjectBuilder.put("service_type", customerInfoIterator.get("SCOPE"));
				// default_roid is the BRANCH_OFFICE_ID of the first BranchOfficeDetails row in the
				// result.
				jsonObjectBuilder.put("default_roid", dataObject.getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_ID"));

				customerJsonArray.put(jsonObjectBuilder);
				jsonObject.put("dcassociation", customerJsonArray);
			}

			// Sending Customer Association request
			String apiUrl = "/api/v3/dcassociations/";
			// Ends with "boundary=" because getAssociationResponse appends the generated boundary.
			String contentType = "multipart/form-data; boundary=";
			String method = "POST";

			responseFromSDP = getAssociationResponse(apiUrl, jsonObject, contentType, method);
			logger.log(Level.INFO, "Customers associated to Integrated Application ");

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while associating Customers to Integrated Application ", e);
		}

		return responseFromSDP;
	}

	@Override
	public String customerStatusUpdateToSDP(Long customerID, int customerScope) {
		logger.log(Level.INFO, "customerStatusUpdateToSDP method invoked");
		String responseFromSDP = "";
		try {
			// Using customer Scope to update the customer status accordingly to the Integrated Product
			String apiUrl = "/api/v3/dcassociations/" + customerID;
			String contentType = "multipart/form-data; boundary=";
			String method = "PUT";
			org.json.JSONObject jsonObjectBuilder = new org.json.JSONObject();
			org.json.JSONObject jsonObject = new org.json.JSONObject();
			jsonObject.put("service_type", customerScope);
			jsonObjectBuilder.put("dcassociation", jsonObject);

			responseFromSDP = getAssociationResponse(apiUrl, jsonObjectBuilder, contentType, method);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while associating DC customer to SDP throw API ", e);
		}

		return responseFromSDP;
	}

	/**
	 * Sends jsonObject as the single input_data part of a multipart request and returns the reply
	 * lines joined without line breaks. Example: a timestamp of 1000 ms gives the boundary
	 * "--1000--", the header "multipart/form-data; boundary=--1000--", the opening delimiter
	 * "----1000--" and the closing one "----1000----". Exceptions reach the caller; streams are
	 * closed and the connection disconnected in either case.
	 */
	private String getAssociationResponse(String urlObj, org.json.JSONObject jsonObject, String contentType, String method) throws Exception {

		logger.log(Level.INFO, "getAssociationResponse method invoked");
		String line = "";
		StringBuffer stringBuffer = new StringBuffer();
		String symbol = "--";
		String space = "\r\n";
		stringBuffer.append(symbol).append(System.currentTimeMillis()).append(symbol);
		String boundary = stringBuffer.toString();
		contentType = new StringBuilder(contentType).append(boundary).toString();
		StringBuilder requestBody = new StringBuilder();
		requestBody.append(jsonObject.toString());

		// authToken null makes customerAssociationCon use the stored HelpDesk key, sent under the
		// TECHNICIAN_KEY header.
		URLConnection urlConnection = customerAssociationCon(urlObj, "TECHNICIAN_KEY", null, null, contentType, method, true);
		DataOutputStream outputStream = null;
		BufferedReader bufferedReader = null;
		try {
			outputStream = new DataOutputStream(urlConnection.getOutputStream());

			// Delimiter lines are "--" plus the boundary, and the closing one adds a trailing
			// "--"; parts are separated with CRLF.
			stringBuffer = new StringBuffer();
			stringBuffer.append(symbol).append(boundary).append(space);
			outputStream.writeBytes(stringBuffer.toString());
			outputStream.writeBytes("Content-Disposition: form-data; name=\"input_data\"\r\n");
			outputStream.writeBytes("Content-Type: application/json\r\n");
			outputStream.writeBytes(space);

			outputStream.writeBytes(jsonObject.toString());
			outputStream.writeBytes(space);

			stringBuffer = new StringBuffer();
			stringBuffer.append(symbol).append(boundary).append(symbol).append(space);
			outputStream.writeBytes(stringBuffer.toString());

			stringBuffer = new StringBuffer();

			// Reading the input stream sends the request; the reply is read only after the body is
			// fully written.
			bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

			while ((line = bufferedReader.readLine()) != null) {
				stringBuffer.append(line);
			}
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception e) {
					logger.log(Level.INFO, "Error while closing the output stream", e);
				}
			}
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (Exception e) {
					logger.log(Level.INFO, "Error while closing the reader", e);
				}
			}
			if (urlConnection instanceof HttpURLConnection) {
				((HttpURLConnection) urlConnection).disconnect();
			}
		}

		logger.log(Level.INFO, "getAssociationResponse method ends");
		return stringBuffer.toString();

	}

	@Override
	public List<Long> getSDPScopedComputerIdsForMsp(Long[] resourceIDArr) {
		List<Long> sdpComputers = new ArrayList<Long>();
		try {
			SelectQuery query = new SelectQueryImpl(new Table("Resource"));
			Column resourceIdColumn = Column.getColumn("Resource", "RESOURCE_ID");
			Column customerIdColumn = Column.getColumn("IntegratedProductCustomerMapping", "CUSTOMER_ID");
			Criteria criteria = new Criteria(Column.getColumn("IntegratedProductCustomerMapping", "IS_ACTIVE"), Boolean.valueOf(true), 0);

			query.addJoin(new Join(new Table("Resource"), new Table("ManagedComputer"), new Criteria(resourceIdColumn, Column.getColumn("ManagedComputer", "RESOURCE_ID"), 0), 2));
			query.addJoin(new Join(new Table("Resource"), new Table("IntegratedProductCustomerMapping"), new Criteria(customerIdColumn, Column.getColumn("Resource", "CUSTOMER_ID"), 0), 2));

			query.addSelectColumn(resourceIdColumn);
			query.setCriteria(criteria.and(new Criteria(resourceIdColumn, resourceIDArr, 8)));
			DataObject dataObject = SyMUtil.getPersistenceLite().get(query);
			if (!dataObject.isEmpty()) {
				Iterator<Row> iterator = dataObject.getRows("Resource");
				while (iterator.hasNext()) {
					sdpComputers.add((Long) (iterator.next().get("RESOURCE_ID")));
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception inside getSDPScopedComputerIdsForCustomer", e);
		}
		return sdpComputers;
	}

    @Override
    public URLConnection customerAssociationCon(String urlObj, String authName, String authToken, HashMap<String, String> headersMap, String contentType, String method, boolean isRequestBodyIncluded) throws Exception {
        logger.log(Level.INFO, "createURLConnectoinSDP() started, Customers associated to Integrated Application ");
        if (authToken == null || authToken.equals("")) {
            authToken = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().getServerSettings("HelpDesk").getProperty("AUTHENDICATION_KEY");
        }
        URLConnection urlConnection =  SDPNotificationUtil.getInstance().createSDPURLConnection(urlObj,contentType,isRequestBodyIncluded,true,true);
        urlConnection.setRequestProperty( authName,Encoder.convertFromBase(authToken));
        
       if(urlObj.toString().startsWith("https")){
                ((HttpsURLConnection) urlConnection).setRequestMethod(method);
        }else{
                ((HttpURLConnection) urlConnection).setRequestMethod(method);
        }
       
        if (headersMap != null && !headersMap.isEmpty()) {
            Set<String> requestPropertyParams = (Set) headersMap.keySet();
            for (String param : requestPropertyParams) {
                urlConnection.setRequestProperty(param, headersMap.get(param));
            }
        }
        logger.log(Level.INFO, "createURLConnectoinSDP() ends, Customers associated to Integrated Application ");
        return urlConnection;
    }

    @Override
    public void mspBundlePPMUpdateDBEntry() throws DataAccessException
    {
        if (com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().getSDPIntegrationMode() && CustomerInfoUtil.getInstance().isMSP()) {
            com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().createIntegrationApplication("HelpDesk", 1);
            String isMSPBundled = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().getIntegrationParamsValue("MSP_BUNDLED");
            if((isMSPBundled == null|| isMSPBundled.isEmpty()) || isMSPBundled.equalsIgnoreCase("false")) {
                com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().updateIntegrationParameter("SDP_INV_INTEGRATION", "true");
                UpdateQuery updateActive = new UpdateQueryImpl("IntegratedProductCustomerMapping");
                // The update has no criteria, so it marks every row of
                // IntegratedProductCustomerMapping active.
                updateActive.setUpdateColumn("IS_ACTIVE", true);
                SyMUtil.getPersistence().update(updateActive);
            }
        } else if (CustomerInfoUtil.getInstance().isMSP()) {
            com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().createIntegrationApplication("HelpDesk", 2);
        }
    }

    @Override
    public Map checkCustomerAllotment(List<Long> resourceIDs,Map addResponse,Long customerID) throws Exception
    {
    	int newComputerCount = resourceIDs.size();
    	Map<String, Integer> customerWiseEndpointCount = new MSPCustomerService().getAllManagedCount(customerID);
    	// managedComputerCount must be in the counts; unboxing a missing value throws to the
    	// caller.
    	int customerManagedComputerCount = customerWiseEndpointCount.get("managedComputerCount");
    	
    	int allocatedComputer = 0;
        
        CustomerUtil customerUtil = new CustomerUtil();
        Map<Long, Integer> customerManagedEndpointDetails = customerUtil.getAllottedComputerCount(Optional.of(customerID));
        
        if(customerManagedEndpointDetails.containsKey(customerID)) {
            allocatedComputer = customerManagedEndpointDetails.get(customerID);
        }
        
        int allocatedDevice = 0;
        customerManagedEndpointDetails = customerUtil.getAllottedDeviceCount(Optional.of(customerID));
        if(customerManagedEndpointDetails.containsKey(customerID)) {
            allocatedDevice = customerManagedEndpointDetails.get(customerID);
        }
        
        int allotedEndpointCount = allocatedComputer + allocatedDevice;
        
        if(allotedEndpointCount >0 && allocatedComputer <(customerManagedComputerCount+newComputerCount)){
            addResponse.put("customerEndpointAllotmentExceeded", Boolean.TRUE);	
            addResponse.put("excess_workstations", ((customerManagedComputerCount+newComputerCount)-allocatedComputer));
            addResponse.put("allotted_Endpoints", allocatedComputer);
            logger.log(Level.WARNING, "Customer : {0} endpoint allotment exceeds ",customerID);
        	return addResponse;
        }
    return addResponse;
    }

    @Override
    public String getBaseUrlForAppName(String appName) {
        String baseUrl ="Not configured";
        try{
            switch (appName) {
                case "ServiceDeskPlus":
                case "HelpDesk":
                baseUrl = SDPNotificationUtil.getInstance().getServiceDeskBaseURL();
                break;
                case "AssetExplorer":
                baseUrl = SDPNotificationUtil.getInstance().getAssetExplorerBaseURL();
                break;  
                default:
                logger.log(Level.INFO,"Invalid AppName {0}",appName);
                break;
            }
        } catch(Exception ex){
            logger.log(Level.SEVERE, "Exception occurred in getserverconfig method..",ex);
        }
        
        return baseUrl;
    }

    @Override
    public HashMap configureSettings(Map postData,String appName){
        HashMap result = new HashMap<>();
        String serverName  = postData.get("serverName").toString();
        String serverPort  = postData.get("serverPort").toString();
        String serverProtocol = postData.get("serverProtocol").toString();
        String sdpAuthKey = postData.get("sdpAuthKey").toString();
        
        String isPlugInMode = postData.getOrDefault("isPlugInMode","false").toString();
        // Any appName other than "ServiceDeskPlus" is saved as the AE product.
        String productName = appName.equalsIgnoreCase("ServiceDeskPlus") ? "SDP":"AE";
        IntegrationUtilAPI integrationUtilAPI = ApiFactoryProvider.getIntegrationUtilAPI();
        try{
            SDPDCRequestHandler sdpdcRequestHandler = new SDPDCRequestHandler();
            // The cached base URL and both enabled flags are cleared before the check, so lookups
            // during the check do not use the old settings.
            CacheAccess.getStringImpl().ServerCache.key("helpDeskBaseURLForConnection").remove();
            deleteIntegrationParameter("SDP_INTEGRATION_ENABLED");
            deleteIntegrationParameter("AE_INTEGRATION_ENABLED");
            if(serverProtocol.equalsIgnoreCase("https")){
                com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().handleKeystoreFile(serverName, Integer.parseInt(serverPort), SdpRequestConstants.SDP_KEYSTORE_PATH,SdpRequestConstants.SDP_KEYSTORE_PASSPHRASE,"sdpCertificate");
            }
            result = SdpRequestImpl.getInstance().getResponseForSDPUserDetails(serverName, serverPort, serverProtocol, sdpAuthKey, appName, true);
            if (result == null) {
                result = new HashMap();
                result.put("connectionStatus", "false");
                return result;
            }
            
            if(result == null || result.get("responseFromSDP").equals("SDPNotReached")){
                return integrationUtilAPI.gerErrorResponseForCode(Long.valueOf(result.get("errorCode").toString()), appName, result);
            }else{
                String responseFromSDP = result.get("responseFromSDP").toString();
                if (responseFromSDP.contains("response_status")) {
                    org.json.JSONObject responseJSON = new org.json.JSONObject(responseFromSDP);
                    org.json.JSONObject statusJSON = responseJSON.getJSONObject("response_status");
                    Long sdpStatus = statusJSON.getLong("status_code");
                    if (sdpStatus != null && sdpStatus == 2000) {
                        // A reply without SDAdmin means the key's user lacks the admin role:
                        // UNAUTHORIZED_KEY is returned with connectionStatus "true", so the server
                        // was reached.
                        if(responseFromSDP.contains("SDAdmin")){
                            integrationUtilAPI.updateConnectionStatus("connectionStatus", "0".toString(), "connectionModified", true);
                        }else{
                            result = integrationUtilAPI.gerErrorResponseForCode(DCAPIErrorCodes.UNAUTHORIZED_KEY, appName, result);
                            result.put("connectionStatus", "true");
                            return result;
                        }
                    } else if(sdpStatus != null && sdpStatus == 4000) {
                        // In a 4000 reply the first message's status code decides the error: 401
                        // gives INVALID_AUTH_KEY, 403 gives UNAUTHORIZED_KEY, and any other code
                        // passes -1.
                        Long errorCode = -1l;
                        JSONArray responseArray = statusJSON.getJSONArray("messages");
                        org.json.JSONObject statuscode = responseArray.getJSONObject(0);
                        int sPropertyValue = statuscode.getInt("status_code");
                        if(sPropertyValue==401){
                            errorCode = DCAPIErrorCodes.INVALID_AUTH_KEY;
                        }
                        else if (sPropertyValue==403) {
                            errorCode = DCAPIErrorCodes.UNAUTHORIZED_KEY;
                        }
                        return integrationUtilAPI.gerErrorResponseForCode(errorCode, appName, result);
                    }
                } 
            }
            sdpdcRequestHandler.saveIntegrationSettingsFromSDP(serverName, serverPort, serverProtocol, isPlugInMode, productName, sdpAuthKey);
            com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().setIntegrationMode(Boolean.valueOf("true"), "SDP_INV_INTEGRATION");
            getBuildNumberFromSDP();
            logger.log(Level.INFO,"{0} Integration Settings Saved Successfully...",appName);
            result.put("connectionStatus", "true");
        } catch(Exception ex){
            logger.log(Level.SEVERE, "Exception occurred while saving {0} integration settings...{1}",new Object[]{appName,ex});
            result.put("connectionStatus", "false");
        }
        
        // responseFromSDP is removed from the result of this path so the raw reply is not returned
        // to the caller.
        result.remove("responseFromSDP");
        return result;
    }

    @Override
    public void handleKeyStoreForBundle(String serverProtocol,String appName,Map response) {
        try{
            String keyStoreAppName = "";
            if(serverProtocol.equalsIgnoreCase("https") && response.containsKey("errorCode")){
                if (appName.equalsIgnoreCase("ServiceDeskPlus") && com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().isAEIntegrationMode()) {
                    keyStoreAppName = "AssetExplorer";
                } else if (appName.equalsIgnoreCase("AssetExplorer") && com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().isIntegrationMode()) {
                    keyStoreAppName = "ServiceDeskPlus";
                }
            }
            if(!keyStoreAppName.isEmpty()){
                String baseUrl = getBaseUrlForAppName(keyStoreAppName);
                if (!baseUrl.equalsIgnoreCase("Not configured")){
                    URL url = new URL(baseUrl);
                    String protocol = url.getProtocol();
                    if (protocol.equalsIgnoreCase("https")) {
                        String host = url.getHost();
                        int port = url.getPort();
                        com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().handleKeystoreFile(host, port, SdpRequestConstants.SDP_KEYSTORE_PATH, SdpRequestConstants.SDP_KEYSTORE_PASSPHRASE,"sdpCertificate");
                    }
                }
            }
        } catch(Exception ex){
            logger.log(Level.WARNING, "Error occurred in handleKeyStoreForBundle Method,", ex);
        }
    }

    @Override
    public void updateIntegrationFirstCreatedTime(String meTrackKey){
        METrackerUtil.updateIntegrationFirstCreatedTime(meTrackKey);
    }

    @Override
    public void assetFailedStatusToSDP(Properties taskProps) {
        logger.log(Level.INFO, "Entered into assetFailedStatusToSDP()");
        Long auditID = (Long) taskProps.get("auditID");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvClientScanStatus"));
        ArrayList<Column> columns = new ArrayList<Column>();
        columns.add(Column.getColumn("InvClientScanStatus", "RESOURCE_ID"));
        columns.add(Column.getColumn("InvClientScanStatus", "SCAN_STATUS"));
        columns.add(Column.getColumn("InvAuditToComputerRel", "RESOURCE_ID"));
        columns.add(Column.getColumn("InvAuditToComputerRel", "AUDIT_ID"));
        Criteria criteria = new Criteria(Column.getColumn("InvClientScanStatus", "SCAN_STATUS"), 4,0);
        criteria=criteria.and(new Criteria(Column.getColumn("InvAuditToComputerRel", "AUDIT_ID"), auditID,0));
        selectQuery.addJoin(new Join("InvClientScanStatus","InvAuditToComputerRel",new String[]{ "RESOURCE_ID" },new String[]{ "RESOURCE_ID"},2));
        selectQuery.addSelectColumns(columns);
        selectQuery.setCriteria(criteria);
        try{
            DataObject failedAssets = SyMUtil.getPersistence().get(selectQuery);
            if(!failedAssets.isEmpty()){
                String errorStatus = String.valueOf(taskProps.get("errorStatus"));
                Iterator<Row> assetIterator = failedAssets.getRows("InvClientScanStatus");
                // Post the failed status to SDP in batches of up to 100 resources
                while(assetIterator.hasNext()){
                    ArrayList<Long> failedPostingIDs = new ArrayList<>();
                    int assetBatchCount = 0;
                    // Example: 250 failed computers are posted as batches of 100, 100 and 50; a
                    // failed batch is logged and the next one is still posted.
                    while(assetBatchCount < 100 && assetIterator.hasNext()){
                        Row failedRow=assetIterator.next();
                        Long resId = (Long) failedRow.get("RESOURCE_ID");
                        failedPostingIDs.add(resId);
                        assetBatchCount = assetBatchCount+1;
                    }
                    try {
                        SDPInvDataPost.getInstance().postInvScanStatustoSDP(failedPostingIDs, auditID, "",errorStatus);
                    } catch (Exception e) {
                        logger.log(Level.WARNING, "Exception while assetFailedStatusToSDP() for resIDs: {0}. {1}", new Object[]{failedPostingIDs, e});
                    }
                }
            }
            logger.log(Level.INFO, "Exited from assetFailedStatusToSDP()");
        } catch(Exception e){logger.log(Level.WARNING, "Exception while assetFailedStatusToSDP() ", e);}
    }

    @Override
    public List getDCSDPManagedComputers(Long loginID, Long customerId) {
        List resIdList = new ArrayList();
        try {
            Criteria criteria = this.getIntegManagedScope();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            if (!DMUserHandler.isUserManagingAllComputers(loginID)) {
                query.addJoin(new Join("ManagedComputer", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
                criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, 0));
            }
            query.addJoin(new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
            query.addSelectColumn(new Column((String)null, "*"));
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0));
            query.setCriteria(criteria);
            DataObject managedCompDO = SyMUtil.getPersistence().get(query);
            if (!managedCompDO.isEmpty()) {
                Iterator mcRows = managedCompDO.getRows("ManagedComputer");
                while (mcRows.hasNext()) {
                    Row mcRow = (Row) mcRows.next();
                    resIdList.add(mcRow.get("RESOURCE_ID"));
                }
            }
        }catch(Exception e){logger.log(Level.WARNING, "Exception while getDCSDPManagedComputers() ", e);}
        return resIdList;
    }

    @Override
    public Criteria getIntegManagedScope() {
        Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), new Integer(61),0);
        criteria = criteria.or(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), new Integer(65),0));
        criteria = criteria.or(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), new Integer(66),0));
        return criteria;
    }

}
