/*
 * Serves the integration API: it reads and writes the settings of help-desk, asset, ticketing and
 * scanner integrations, and it also handles add-on toggles and MSP customer and remote-office
 * mapping. Most methods branch on an application-name string. A fixed set of names is handled
 * directly through the SolutionUtil, IntegrationDBUtil, SDPIntegrationDBUtil and ServiceNowUtil
 * singletons, and any other name goes to the implementation returned by
 * IntegrationFactoryProvider. Read paths assemble Hashtables of flags, often nested per product.
 * Write paths persist integration parameters and then notify integration listeners or create
 * scheduler tasks. Most failures are logged and rethrown as DCAPIException with an
 * internal-server-error status, while the MSP mapping methods and the parameter setters report
 * errors inside the returned table instead.
 */
package com.me.dc.integration.api.v1.service;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.mesolutions.util.SDPAssetStatusManageUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.reports.ReportBIDataCollector;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.integration.bsp.BSPIntegrationUtil;
import com.me.dc.integration.core.siem.splunk.api.v1.SplunkUtil;
import com.me.dc.integration.core.vulnintegration.VulnIntegrationUtil;
import com.me.dc.integration.factory.IntegrationServiceInterface;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import java.util.Hashtable;
import java.util.logging.Logger;
import javax.ws.rs.core.Response;
import com.adventnet.sym.security.Encoder;
import com.adventnet.sym.server.integration.servicenow.util.ServiceNowUtil;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.dc.integration.core.siem.dccore.SIEMIntegrationCoreService;
import com.me.dc.integration.factory.IntegrationFactoryProvider;
import com.me.dc.uac.api.v1.model.DCUser;
import java.util.Properties;
import org.json.JSONObject;
import com.adventnet.sym.server.sdp.HelpDeskFactory;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import java.util.logging.Level;
import com.me.devicemanagement.framework.compliance.fips.EMSFIPSUtils;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import com.adventnet.sym.server.mesolutions.task.CleanUpUnmanagedSDPAssetTask;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.dc.integration.core.SDPIntegrationDBUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.devicemanagement.framework.server.scheduler.SchedulerProviderInterface;
import com.me.integration.common.listeners.IntegrationEventListenerHandler;
import com.me.integration.common.model.UEMSIntegrationEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.dcapi.util.ApiImpl;
import com.adventnet.sym.server.sdp.SdpRequestImpl;
import com.adventnet.sym.server.sdp.factory.SdpFactoryProvider;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.adventnet.sym.server.integration.servicenow.sgc.batch.SGCBatchProcessorTask;
import com.adventnet.sym.server.integration.servicenow.sgc.batch.util.SGCBatchUtil;
import java.util.HashSet;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;
import com.adventnet.sym.server.admin.DCLicenseHandler;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.adventnet.sym.server.util.SchedulerUtil;
import com.me.dc.common.core.PrivacySettingsUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.DCPluginUtil;
import java.util.Iterator;
import org.json.JSONArray;
import com.adventnet.ds.query.Range;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.me.dc.patch.api.v1.model.settings.InternalSettingsResponse;
import com.me.devicemanagement.framework.addons.AddOnHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.webclient.factory.WebclientAPIFactoryProvider;
import java.io.ByteArrayOutputStream;
import java.util.List;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.inventory.SDPAssetFilesDownloadUtil;
import com.adventnet.sym.server.mesolutions.notification.SDPNotificationUtil;
import com.zoho.security.api.wrapper.URLWrapper;
import java.io.BufferedInputStream;
import java.net.HttpURLConnection;

/**
 * Each public method is one API operation. The methods that dispatch on appName handle a fixed set
 * of names here. For any other name they call the same method on the object from
 * IntegrationFactoryProvider.getIntegrationServiceImpl and return its result unchanged. The
 * instance itself keeps only loggers and one asset-state helper, so all persistent state lives
 * behind the shared singletons.
 */
public class IntegrationService implements IntegrationServiceInterface {
    /**
     * Static, so every instance passes the same class name as the source argument to
     * SyMLogger.error.
     */
    private static String sourceClass = IntegrationService.class.getName();
    private Logger logger = Logger.getLogger("IntegrationService");
    /**
     * Used only by updateAssetStateinfofromSDP, for the asset-state table update, the service-tag
     * lookup and the computer updates. Because it is protected, a subclass can read or replace it.
     */
    protected SDPAssetStatusManageUtil integAssetDAOUtil = new SDPAssetStatusManageUtil();
	/**
	 * A separate logger name for the vulnerability-scanner wrappers near the end of the class, so
	 * their output can be filtered apart from the general logger.
	 */
	private Logger threatScannerLogger = Logger.getLogger("ThreatScannerIntegrationLogger");

	@Override
	public Hashtable getIntegrationStatusList() throws DCAPIException {
		Hashtable integrationStatusList = new Hashtable();
		try {
			boolean bServiceDeskEnabled = SolutionUtil.getInstance().isIntegrationMode();
			integrationStatusList.put("isServiceDeskPlusEnabled", bServiceDeskEnabled);
			boolean bserviceDeskODEnabled = SolutionUtil.getInstance().isSDPODIntegrationMode();
			integrationStatusList.put("isServiceDeskPlusODEnabled", bserviceDeskODEnabled);
			// The returned instance is discarded; isSAS() on the next line is invoked through the
			// class.
			CustomerInfoUtil.getInstance();
			// On SAS the bundled flag is reported whatever its value. Elsewhere the key is added
			// only as true, when the service desk integration is on and bundled, and is left out
			// otherwise.
			if (CustomerInfoUtil.isSAS()) {
				boolean bBundledIntegrationEnabled = SolutionUtil.getInstance().isBundledIntegration();
				integrationStatusList.put("isBundledIntegrationEnabled", bBundledIntegrationEnabled);
			} else if (bServiceDeskEnabled && SolutionUtil.getInstance().isBundledIntegration()) {
				integrationStatusList.put("isBundledIntegrationEnabled", true);
			}
			boolean bAssetExplorerEnabled = SolutionUtil.getInstance().isAEIntegrationMode();
			integrationStatusList.put("isAssetExplorerEnabled", bAssetExplorerEnabled);
			boolean isAnalyticPlusEnabled = ReportBIDataCollector.getInstance().getReportBIConsent();
			integrationStatusList.put("isAnalyticPlusEnabled", isAnalyticPlusEnabled);

			// The BSP mode is reported as the raw string from the BSP API, and only outside SAS.
			if (!CustomerInfoUtil.isSAS()) {
				String isBSPIntegrationEnabled = BSPIntegrationUtil.getBspIntegrationAPI().getBSPIntegrationMode();
				integrationStatusList.put("isBSPEnabled", isBSPIntegrationEnabled);
			}

			// Only the exact lowercase value "enabled" yields true, and only the one other literal
			// tested below yields false. Any other stored value, including null or empty, leaves
			// the key out entirely.
			String spiceworksEnabled = SyMUtil.getSyMParameter("isSpiceworksEnabled");
			if (spiceworksEnabled != null && !spiceworksEnabled.isEmpty() && spiceworksEnabled.equals("enabled")) {
				integrationStatusList.put("isSpiceWorkEnabled", true);
			} else if (spiceworksEnabled != null && !spiceworksEnabled.isEmpty() && spiceworksEnabled.equals("disbled")) {
				integrationStatusList.put("isSpiceWorkEnabled", false);
			}

			// ServiceNow/Zendesk

			String servicenowEnabled = SolutionUtil.getInstance().getIntegrationParamsValue("SNOW_Plugin_Enabled");
			// A missing or empty parameter reports false. Otherwise Boolean.parseBoolean applies,
			// which is true only for "true" in any case, so a stored "yes" also reports false. The
			// next two plugin flags follow the same rule.
			if ((servicenowEnabled != null) && (!servicenowEnabled.isEmpty())) {
				integrationStatusList.put("isServiceNowEnabled", Boolean.parseBoolean(servicenowEnabled));
			} else {
				integrationStatusList.put("isServiceNowEnabled", false);
			}

			String zendeskEnabled = SolutionUtil.getInstance().getIntegrationParamsValue("Zendesk_Plugin_Enabled");
			if ((zendeskEnabled != null) && (!zendeskEnabled.isEmpty())) {
				integrationStatusList.put("isZendeskEnabled", Boolean.parseBoolean(zendeskEnabled));
			} else {
				integrationStatusList.put("isZendeskEnabled", false);
			}

			String jiraEnabled = SolutionUtil.getInstance().getIntegrationParamsValue("Jira_Plugin_Enabled");
			if ((jiraEnabled != null) && (!jiraEnabled.isEmpty())) {
				integrationStatusList.put("isJiraEnabled", Boolean.parseBoolean(jiraEnabled));
			} else {
				integrationStatusList.put("isJiraEnabled", false);
			}
			// The third-party threats key exists only when the threat scanner settings are shown.
			// It then carries the integrated product id string, or "" when none is stored, because
			// a null value would make Hashtable.put throw.
			if (VulnIntegrationUtil.showThreatScannerSettings()) {
				String thirdPartyIntegrationEnabled = SolutionUtil.getInstance().getIntegrationParamsValue("integratedProductId");
				integrationStatusList.put("isTPThreatsIntegrationEnabled", (thirdPartyIntegrationEnabled != null && !thirdPartyIntegrationEnabled.isEmpty()) ? thirdPartyIntegrationEnabled : "");
			}

			// The asset deletion value is reported only in on-premise service desk mode, and only
			// when it is non-empty.
			if (bServiceDeskEnabled) {
				String assetDelValue = SolutionUtil.getInstance().getAssetDelValue();
				if (assetDelValue != null && !assetDelValue.isEmpty()) {
					integrationStatusList.put("assetDelValue", assetDelValue);
				}
			}

            // Unlike the plugin flags above, this reads a boolean integration parameter directly
            // rather than parsing a stored string.
            boolean isCWManageEnabled = SolutionUtil.getInstance().getIntegrationParams("CW_MANAGE_ENABLED");
			integrationStatusList.put("isCWManageEnabled", isCWManageEnabled);

			boolean isCustomerSuggestionNeeded = bServiceDeskEnabled || isCWManageEnabled;//Should we show apply customers icon in firstPage
			integrationStatusList.put("isCustomerSuggestionNeeded", isCustomerSuggestionNeeded);

            boolean isSplunkIntegrated = SplunkUtil.getInstance().getSplunkIntegrationStatus();
            integrationStatusList.put("isSplunkIntegrated", isSplunkIntegrated);
			
			// The ServiceDeskPlusOP key is either true or absent, and isAssetEnabled is added only
			// alongside it.
			boolean isSDPOpEnabled= SolutionUtil.getInstance().isSDPOnPremIntegratioMode();
			if(isSDPOpEnabled){
				integrationStatusList.put("ServiceDeskPlusOP", isSDPOpEnabled);
				integrationStatusList.put("isAssetEnabled", SolutionUtil.getInstance().isSDPOnPremAssetEnabled());
			}
			return integrationStatusList;
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "getIntegrationStatusList", "Exception occurred while getting the integrated applications status ", e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Error occurred, please refer logs");
		}
	}

	@Override
	public Hashtable getAppFeatureStatusList() throws DCAPIException {
		// Returns four nested tables under the keys ServiceDeskPlus, ServiceDeskPlusOnDemand,
		// AssetExplorer and ServiceNow. For the first three, the top-level enabled flag is a
		// "true"/"false" String from String.valueOf, while their sub-flags are Booleans. Clients
		// therefore see two value types in the same table.
		Hashtable appFeaturesStatusList = new Hashtable();
		try {
			Hashtable sdpFeatureStatusList = new Hashtable();
			Hashtable sdpodFeatureStatusList = new Hashtable();
			Hashtable aeFeatureStatusList = new Hashtable();
			Hashtable serviceNowStatusList = new Hashtable();

			boolean bServiceDeskEnabled = SolutionUtil.getInstance().isIntegrationMode();
			sdpFeatureStatusList.put("isServiceDeskPlusEnabled", String.valueOf(bServiceDeskEnabled));
			// Sub-feature flags are collected only when the on-premise service desk is enabled;
			// otherwise its table holds just the enabled string.
			if (bServiceDeskEnabled) {
				boolean sdpInvEnabled = SolutionUtil.getInstance().isInvIntegrationMode();
				boolean sdpTemplateEnabled = SolutionUtil.getInstance().isTemplateConfigMode();
				boolean sdpMDMInvEnabled = SolutionUtil.getInstance().isMDMInvIntegrationMode();
				boolean sdpSWDEnabled = SolutionUtil.getInstance().isSWDIntegrationMode();
				boolean sdpHTREnabled = SolutionUtil.getInstance().isHTRIntegrationMode();
				boolean sdpRDSEnabled = SolutionUtil.getInstance().isRDSIntegrationMode();
				boolean sdpProhibitSWEnabled = SolutionUtil.getInstance().isProhibitIntegrationMode();
				boolean sdpInvHtrEnabled = SolutionUtil.getInstance().isInvHTRIntegrationMode();

				// The deletion and owner-mapping keys depend on inventory mode, and the deletion
				// value is added only when deletion mode is on. For example, inventory on with
				// deletion off gives sdpAssetDelEnabled=false and no sdpAssetDelValue key.
				if (sdpInvEnabled) {
					boolean sdpAssetDelEnabled = SolutionUtil.getInstance().isAssetDelIntegrationMode();
					sdpFeatureStatusList.put("sdpAssetDelEnabled", sdpAssetDelEnabled);
					if (sdpAssetDelEnabled) {
						String sdpAssetDelValue = SolutionUtil.getInstance().getAssetDelValue();
						sdpFeatureStatusList.put("sdpAssetDelValue", sdpAssetDelValue);
					}
					String postOwner = SolutionUtil.getInstance().getPostOwner();
					if ((postOwner != null) && (!postOwner.isEmpty())) {
						sdpFeatureStatusList.put("sdpAutoAssignUserMapping", postOwner);
					}
				}
				// MDM inventory has two independent modes, delete and dispose, and each mode's
				// value is read only when that mode is on.
				if (sdpMDMInvEnabled) {
					boolean sdpMDMAssetDelEnabled = SolutionUtil.getInstance().isMDMAssetDelIntegrationMode();
					sdpFeatureStatusList.put("sdpMDMAssetDelEnabled", sdpMDMAssetDelEnabled);
					if (sdpMDMAssetDelEnabled) {
						String sdpMDMAssetDelValue = SolutionUtil.getInstance().getMDMAssetDelValue();
						sdpFeatureStatusList.put("sdpMDMAssetDelValue", sdpMDMAssetDelValue);
					}
					boolean sdpMDMAssetDisposeEnabled = SolutionUtil.getInstance().isMDMAssetDisposeIntegrationMode();
					sdpFeatureStatusList.put("sdpMDMAssetDisposeEnabled",sdpMDMAssetDisposeEnabled);
					if (sdpMDMAssetDisposeEnabled) {
						String sdpMDMAssetDisposeValue = SolutionUtil.getInstance().getMDMAssetDisposeValue();
						sdpFeatureStatusList.put("sdpMDMAssetDisposeValue",sdpMDMAssetDisposeValue);
					}
					String mdmPostOwner = SolutionUtil.getInstance().getMDMPostOwner();
					if ((mdmPostOwner != null) && (!mdmPostOwner.isEmpty())) {
						sdpFeatureStatusList.put("sdpMDMAutoAssignUserMapping", mdmPostOwner);
					}
				}
				if (sdpTemplateEnabled) {
					String sdpTemplatePublishOption = SolutionUtil.getInstance().getTemplateConfig();
					sdpFeatureStatusList.put("sdpTemplatePublishOption",sdpTemplatePublishOption);
				}
				sdpFeatureStatusList.put("sdpInvEnabled",sdpInvEnabled);
				sdpFeatureStatusList.put("sdpTemplateEnabled",sdpTemplateEnabled);
				sdpFeatureStatusList.put("sdpMDMInvEnabled", sdpMDMInvEnabled);
				sdpFeatureStatusList.put("sdpSWDEnabled", sdpSWDEnabled);
				sdpFeatureStatusList.put("sdpHTREnabled", sdpHTREnabled);
				sdpFeatureStatusList.put("sdpRDSEnabled", sdpRDSEnabled);
				sdpFeatureStatusList.put("sdpProhibitSWEnabled", sdpProhibitSWEnabled);
				sdpFeatureStatusList.put("sdpInvHtrEnabled", sdpInvHtrEnabled);
			}
			
			// The on-demand table reads the same isInvIntegrationMode, isHTRIntegrationMode and
			// isInvHTRIntegrationMode flags as the on-premise table. These modes are not kept per
			// product, so the two tables show identical inventory and HTR values.
			boolean bserviceDeskODEnabled = SolutionUtil.getInstance().isSDPODIntegrationMode();
			sdpodFeatureStatusList.put("isServiceDeskPlusODEnabled",String.valueOf(bserviceDeskODEnabled));
			if(bserviceDeskODEnabled) {
				boolean sdpodInvEnabled =SolutionUtil.getInstance().isInvIntegrationMode();
				boolean sdpodHTREnabled = SolutionUtil.getInstance().isHTRIntegrationMode();
				boolean sdpodInvHtrEnabled = SolutionUtil.getInstance().isInvHTRIntegrationMode();
				sdpodFeatureStatusList.put("sdpodInvEnabled",sdpodInvEnabled);
				sdpodFeatureStatusList.put("sdpodHTREnabled",sdpodHTREnabled);
				sdpodFeatureStatusList.put("sdpodInvHtrEnabled",sdpodInvHtrEnabled);
                if (sdpodInvEnabled) {
                    boolean sdpAssetDelEnabled = SolutionUtil.getInstance().isAssetDelIntegrationMode();
                    sdpodFeatureStatusList.put("sdpodAssetDelEnabled", sdpAssetDelEnabled);
                    if (sdpAssetDelEnabled) {
                        String sdpAssetDelValue = SolutionUtil.getInstance().getAssetDelValue();
                        sdpodFeatureStatusList.put("sdpodAssetDelValue", sdpAssetDelValue);
                    }
                    String postOwner = SolutionUtil.getInstance().getPostOwner();
                    if ((postOwner != null) && (!postOwner.isEmpty())) {
                        sdpodFeatureStatusList.put("sdpodAutoAssignUserMapping", postOwner);
                    }
                }
			}
			

			// The asset inventory flags likewise come from the shared inventory and MDM inventory
			// modes.
			boolean bAssetExplorerEnabled = SolutionUtil.getInstance().isAEIntegrationMode();
			aeFeatureStatusList.put("isAssetExplorerEnabled", String.valueOf(bAssetExplorerEnabled));
			if (bAssetExplorerEnabled) {
				boolean aeInvEnabled = SolutionUtil.getInstance().isInvIntegrationMode();
				boolean aeMDMInvEnabled = SolutionUtil.getInstance().isMDMInvIntegrationMode();
				aeFeatureStatusList.put("aeInvEnabled", aeInvEnabled);
				aeFeatureStatusList.put("aeMDMInvEnabled", aeMDMInvEnabled);
			}
			
			// Here the plugin flag is passed on as the stored string, unlike
			// getIntegrationStatusList, which parses it; the fallback is the string "false". The
			// asset-data and user-mapping strings are added only when they are non-empty.
			String servicenowEnabled = SolutionUtil.getInstance().getIntegrationParamsValue("SNOW_Plugin_Enabled");
			if ((servicenowEnabled != null) && (!servicenowEnabled.isEmpty())) {
				serviceNowStatusList.put("isServiceNowEnabled", servicenowEnabled);
				String assetDataEnabled = SolutionUtil.getInstance().getIntegrationParamsValue("SERVICENOW_ASSET_DATA");
				String userMappingEnabled = SolutionUtil.getInstance().getIntegrationParamsValue("SERVICENOW_USERMAPPING");
				if ((assetDataEnabled != null) && (!assetDataEnabled.isEmpty())) {
					serviceNowStatusList.put("serviceNowAssetDataEnabled", assetDataEnabled);
				} 
				if ((userMappingEnabled != null) && (!userMappingEnabled.isEmpty())) {
					serviceNowStatusList.put("serviceNowUserMappingEnabled", userMappingEnabled);
				} 
			} else {
				serviceNowStatusList.put("isServiceNowEnabled", "false");
			}



			appFeaturesStatusList.put("ServiceDeskPlus", sdpFeatureStatusList);
			appFeaturesStatusList.put("ServiceDeskPlusOnDemand", sdpodFeatureStatusList);
			appFeaturesStatusList.put("AssetExplorer", aeFeatureStatusList);
			appFeaturesStatusList.put("ServiceNow", serviceNowStatusList);
			return appFeaturesStatusList;
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "getAppFeatureStatusList", "Exception occurred while getting the integrated applications feature status ", e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Error occurred, please refer logs");
		}
	}

	@Override
	public Hashtable getServerConfigurationSettings(DCUser user, String appname) throws DCAPIException {

		boolean isAdmin = user.isAdminUser();
		Hashtable<String, Object> applicationSettings = new Hashtable<>();

		try{

			// This throw sits inside the try, so the catch at the end replaces it with the generic
			// internal-error response rather than the input-missing code.
			if(appname == null) {
				throw new DCAPIException(DCAPIErrorCodes.HELPDESK_INPUT_MISSING, "APPName can't be empty", new String[0]);
			}
			else if(appname.equalsIgnoreCase("HelpDesk")){

				Properties sdpProp = SolutionUtil.getInstance().getServerSettings("HelpDesk");
				if(sdpProp != null && !sdpProp.isEmpty()){
					// The cast needs IS_ENABLED to be a Boolean. A null could not be put into
					// applicationSettings in any case, since it is a Hashtable.
					applicationSettings.put("isEnabled", (Boolean)sdpProp.get("IS_ENABLED"));
					applicationSettings.put("applicationName", appname);
					applicationSettings.put("serverURL", sdpProp.getProperty("PROTOCOL").toLowerCase()+"://"+sdpProp.getProperty("SERVER").toLowerCase()+":"+sdpProp.getProperty("PORT").toLowerCase());
					if(isAdmin) {
						if(sdpProp.getProperty("AUTHENDICATION_KEY") != null && !sdpProp.getProperty("AUTHENDICATION_KEY").isEmpty()){
							// The stored key is decoded with Encoder.convertFromBase and then
							// masked, so even admins receive only its first and last three
							// characters.
							applicationSettings.put("apiKey",getMaskedAPIKey(Encoder.convertFromBase(sdpProp.getProperty("AUTHENDICATION_KEY"))));
						}
						else{
							applicationSettings.put("apiKey","");
						}
					}
					applicationSettings.put("installationType",sdpProp.getProperty("INSTALLATION_TYPE"));
					applicationSettings.put("authenticationType", "apikeyAuthentication");
				}
				else{
					applicationSettings.put("isEnabled", false);
				}

			}

			else if(appname.equalsIgnoreCase("HelpDeskOD")){

				Properties sdpodProp = SolutionUtil.getInstance().getServerSettings("HelpDeskOD");
				if(sdpodProp != null && !sdpodProp.isEmpty()){
					applicationSettings.put("isEnabled", (Boolean)sdpodProp.get("IS_ENABLED"));
					applicationSettings.put("applicationName", appname);
					// The on-demand URL is built without a port part.
					applicationSettings.put("serverURL", sdpodProp.getProperty("PROTOCOL").toLowerCase()+"://"+sdpodProp.getProperty("SERVER").toLowerCase());

					if(!CustomerInfoUtil.isSAS){
						// The first put stores the decoded key unmasked, but both inner branches
						// overwrite apiKey. The value returned is therefore either the masked key
						// (enabled, with no OAuth client ID stored) or "".
						if(isAdmin) {
							if(sdpodProp.getProperty("AUTHENDICATION_KEY") != null){
								applicationSettings.put("apiKey",Encoder.convertFromBase(sdpodProp.getProperty("AUTHENDICATION_KEY")));
								String clientID = SolutionUtil.getInstance().getIntegrationParamsValue("SDPODOAUTH_CLIENTID");
								// oldIntegratedCustomer marks an enabled integration that has no
								// SDPODOAUTH_CLIENTID stored, and only those callers get the
								// masked key. The cast requires IS_ENABLED to be present at this
								// point.
								if((Boolean)sdpodProp.get("IS_ENABLED") && (clientID == null || clientID.isEmpty())){
									applicationSettings.put("oldIntegratedCustomer",true);
									applicationSettings.put("apiKey",getMaskedAPIKey(Encoder.convertFromBase(sdpodProp.getProperty("AUTHENDICATION_KEY"))));
								} else {
									applicationSettings.put("oldIntegratedCustomer",false);
									applicationSettings.put("apiKey","");
								}
							}
							else{
								applicationSettings.put("oldIntegratedCustomer",false);
								applicationSettings.put("apiKey","");
							}
						}
						applicationSettings.put("installationType",sdpodProp.getProperty("INSTALLATION_TYPE"));

						String fileID = "";
						String fileName = "";
						String oldFile = "";

						fileName = SolutionUtil.getInstance().getIntegrationParamsValue("SDPOD_FILENAME");
						oldFile = SolutionUtil.getInstance().getIntegrationParamsValue("SDPOD_FILEID");
						String datacenter = "";
						datacenter = SolutionUtil.getInstance().getIntegrationParamsValue("SDPOD_DATACENTER");

						if(datacenter != null && !datacenter.isEmpty()){
							applicationSettings.put("dataCenter", datacenter);
						}
						// clientFile is reported only when both the stored file name and the file
						// ID are non-empty.
						if(fileName != null && !fileName.isEmpty() && oldFile != null && !oldFile.isEmpty()){
							fileID = oldFile;
							Hashtable clientFile = new Hashtable<>();
							clientFile.put("fileID", fileID);
							clientFile.put("fileName", fileName);
							applicationSettings.put("clientFile", clientFile);
						}
						applicationSettings.put("authenticationType", "apikeyAuthentication");
					}
					else{
						applicationSettings.put("isEnabled", SolutionUtil.getInstance().isSDPODIntegrationMode());
						// getIntegrationParams yields a boolean, so String.valueOf always gives
						// "true" or "false". The null and empty checks therefore always pass, and
						// the key is added only when the value is true.
						String sdpodApprovalPending = String.valueOf(SolutionUtil.getInstance().getIntegrationParams("SDPOD_INTEGRATION_APPROVAL_PENDING"));
						if(sdpodApprovalPending != null && !sdpodApprovalPending.isEmpty() && Boolean.valueOf(sdpodApprovalPending)) {
							applicationSettings.put("sdpodIntegrationApprovalPending",Boolean.valueOf(sdpodApprovalPending));
						}
						applicationSettings.put("isBundledIntegrationEnabled", SolutionUtil.getInstance().isBundledIntegration());
					}

				}
			}

			else if(appname.equalsIgnoreCase("AssetExplorer")){
				Properties aeProp = SolutionUtil.getInstance().getServerSettings("AssetExplorer");      
				if(aeProp != null && !aeProp.isEmpty()){
					applicationSettings.put("isEnabled", (Boolean)aeProp.get("IS_ENABLED"));
					applicationSettings.put("applicationName", appname);
					applicationSettings.put("serverURL", aeProp.getProperty("PROTOCOL").toLowerCase()+"://"+aeProp.getProperty("SERVER").toLowerCase()+":"+aeProp.getProperty("PORT").toLowerCase());
					if(isAdmin) {
						if(aeProp.getProperty("AUTHENDICATION_KEY") != null && !aeProp.getProperty("AUTHENDICATION_KEY").isEmpty()){
							applicationSettings.put("apiKey",getMaskedAPIKey(Encoder.convertFromBase(aeProp.getProperty("AUTHENDICATION_KEY"))));
						}
						else{
							applicationSettings.put("apiKey","");
						}
					}
					applicationSettings.put("authenticationType", "apikeyAuthentication");
					applicationSettings.put("installationType", aeProp.getProperty("INSTALLATION_TYPE"));
				}
				else{
					applicationSettings.put("isEnabled", false);
				}
			}
			else if(appname.equalsIgnoreCase("Jira")){

				// Only the account name is returned, and only to admins; no secret is put in the
				// table.
				Properties jiraProps = 	IntegrationDBUtil.getInstance().getJiraCredential();
				if(jiraProps != null && !jiraProps.isEmpty()){
					applicationSettings.put("isEnabled", (Boolean)jiraProps.get("IS_ENABLED"));
					applicationSettings.put("applicationName", appname);
					applicationSettings.put("serverURL", jiraProps.getProperty("jiraUrl").toLowerCase());
					applicationSettings.put("authenticationType", "accountAuthentication");
					if(isAdmin) {
						applicationSettings.put("userName", jiraProps.getProperty("jiraAdmin"));
					}
					applicationSettings.put("installationType",jiraProps.getProperty("installationType"));		
				}else{
					applicationSettings.put("isEnabled", false);
				}
			}	

			else if(appname.equalsIgnoreCase("ServiceNow")){

				// installationType echoes appname exactly as passed in, so its case follows the
				// request.
				Properties servicenowProps = 	IntegrationDBUtil.getInstance().getServiceNowCredentials();
				if(servicenowProps != null && !servicenowProps.isEmpty()){
					applicationSettings.put("isEnabled", (Boolean)servicenowProps.get("IS_ENABLED"));
					applicationSettings.put("applicationName", appname);
					applicationSettings.put("serverURL", servicenowProps.getProperty("serviceNowURL").toLowerCase());
					applicationSettings.put("authenticationType", "accountAuthentication");
					if(ServiceNowUtil.getInstance().getIsServiceGraphEnabled()){
						applicationSettings.put("isSGCEnabled",true);
					}else{
						applicationSettings.put("isSGCEnabled",false);
					}
					if(isAdmin) {
						applicationSettings.put("userName", servicenowProps.getProperty("userName"));
					}
					applicationSettings.put("installationType",appname);		
				}else{
					applicationSettings.put("isEnabled", false);
					applicationSettings.put("isSGCEnabled",false);
				}
			}	
			else if(appname.equalsIgnoreCase("bsp")){
				// A null JSON object, or one with no keys, returns an empty table with no
				// isEnabled key at all. After that point, getBoolean and getString throw for
				// missing keys, while the two optBoolean reads default to false.
				JSONObject bspProps = BSPIntegrationUtil.getBspIntegrationAPI().getBSPServerDetails();
				if(bspProps == null || !bspProps.keys().hasNext()){
					return applicationSettings;
				}
				applicationSettings.put("isEnabled", bspProps.getBoolean("bsp_enable"));
				applicationSettings.put("applicationName", "BrowserSecurityPlus");
				applicationSettings.put("serverURL", bspProps.getString("bsp_protocol").toLowerCase()+"://"+bspProps.getString("bsp_host").toLowerCase()+":"+bspProps.getString("bsp_port").toLowerCase());
				applicationSettings.put("authenticationType", "apikeyAuthentication");
				applicationSettings.put("installationType","BrowserSecurityPlus");
				if(isAdmin) {
					// This key is masked as it is stored, without the Encoder decoding applied to
					// the help-desk keys.
					applicationSettings.put("apiKey", getMaskedAPIKey(bspProps.getString("bsp_auth_key")));
				}
				applicationSettings.put("restart_server", bspProps.optBoolean("restart_server"));
				applicationSettings.put("demo_mode", bspProps.optBoolean("demo_mode"));
			}
			else if(appname.equalsIgnoreCase("ELA")){
				// The ELA result and the factory result replace the table built so far instead of
				// being merged into it.
				applicationSettings = SIEMIntegrationCoreService.getSIEMServerConfigurationSettings();
			} else{
				IntegrationServiceInterface factoryObj =  IntegrationFactoryProvider.getIntegrationServiceImpl(appname);
				applicationSettings = factoryObj.getServerConfigurationSettings(user, appname);
			}
		}
		catch(Exception ex){
			SyMLogger.error(logger, sourceClass, "getServerConfigurationSettings", "Exception occurred while getting the integrated application server configuration", ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Error occurred, please refer logs", new String[0]);
		}
		return applicationSettings;
	}

	/**
	 * Replaces every character that has at least three characters before it and three after it. So
	 * "abcdefgh" becomes "abc**fgh", and keys of six characters or fewer come back unchanged. A
	 * null key gives "".
	 */
	private String getMaskedAPIKey(String authenticationKey) {
		if(authenticationKey != null){
			return authenticationKey.replaceAll("(?<=.{3}).(?=.{3})", "*");
		}
		else{
			return "";
		}
	}

	@Override
	public Hashtable getFeatureSettings(DCUser dcUser, String appName)
			throws DCAPIException {
		// connectwiseManage is delegated before the role check below, so access control for it is
		// left to the factory implementation.
		if(appName.equalsIgnoreCase("connectwiseManage")) {
			return IntegrationFactoryProvider.getIntegrationServiceImpl(appName).getFeatureSettings(dcUser, appName);
		}
		boolean isAdmin = dcUser.isAdminUser();
		boolean isSomAdmin = false;
		try {
			// The caller needs admin rights or the SOM_Write role. The roles come from the auth
			// util for the current request, not from dcUser. A failure to read the roles is
			// reported as an internal error.
			isSomAdmin = ApiFactoryProvider.getAuthUtilAccessAPI().getRoles().contains("SOM_Write");
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, "getFeatureSettings",
					"Exception occurred while checking for the SOM_Admin role", ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"Internal Error occurred, please refer logs", new String[0]);
		}
		// Denied callers receive the same internal-error response as genuine failures.
		if (!isAdmin && !isSomAdmin) {
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,
					DCAPIErrorCodes.INTERNAL_ERROR, "Internal Error occurred, please refer logs", new String[0]);
		}
		Hashtable appFeaturesSettings = new Hashtable();
		try {
			if (appName == null) {
				throw new DCAPIException(DCAPIErrorCodes.HELPDESK_INPUT_MISSING, "APPName can't be empty", new String[0]);
			}
			// These literals are matched against the table returned by isAssetStateActive
			// ("active", "no", "log"), and "none" is the stored off marker.
			String none_str = "none";
			String log_str = "log";
			String active_str = "active";
			String no_str = "no";
			if (appName.equalsIgnoreCase("HelpDesk")){
				boolean bServiceDeskEnabled = SolutionUtil.getInstance().isIntegrationMode();
				appFeaturesSettings.put("isEnabled", bServiceDeskEnabled);
				appFeaturesSettings.put("applicationName", "HelpDesk");
				boolean sdpInvEnabled = SolutionUtil.getInstance().isInvIntegrationMode();
				boolean sdpTemplateEnabled = SolutionUtil.getInstance().isTemplateConfigMode();
				boolean sdpMDMInvEnabled =SolutionUtil.getInstance().isMDMInvIntegrationMode();
				boolean sdpSWDEnabled = SolutionUtil.getInstance().isSWDIntegrationMode();
				boolean sdpHTREnabled = SolutionUtil.getInstance().isHTRIntegrationMode();
				boolean sdpRDSEnabled = SolutionUtil.getInstance().isRDSIntegrationMode();
				boolean sdpProhibitSWEnabled = SolutionUtil.getInstance().isProhibitIntegrationMode();
				boolean sdpInvHtrEnabled = SolutionUtil.getInstance().isInvHTRIntegrationMode();
				// Template and mail details are built only for non-MSP setups.
				if(!CustomerInfoUtil.getInstance().isMSP()) {
					// The arguments name the template parameter, its inactive flag, its mandated
					// flag and its type parameter. Passing null as the type, as for incidents,
					// leaves out the type and serviceApplicable keys.
					Hashtable templateIncidentDetails = getTemplateDetails("SDP_INCIDENT_TEMPLATE",
							"SDP_INCIDENT_INACTIVE",
							"SDP_INCIDENT_MANDATED", null);
					appFeaturesSettings.put("htrFeatures", templateIncidentDetails);
					Hashtable templateProhibitDetails = getTemplateDetails("SDP_REQUEST_TEMPLATE",
							"SDP_REQUEST_INACTIVE",
							"SDP_REQUEST_MANDATED", "SDP_REQUEST_TYPE");
					appFeaturesSettings.put("prohibitSWFeatures", templateProhibitDetails);
					Hashtable templateComercialDetails = getTemplateDetails("SDP_SSP_TEMPLATE",
							"SDP_SSP_INACTIVE",
							"SDP_SSP_MANDATED", "SDP_SSP_TYPE");
					appFeaturesSettings.put("swFeatures", templateComercialDetails);
					boolean mailEnabled = SolutionUtil.getInstance()
							.getIntegrationParams("MAIL_ENABLED");
					appFeaturesSettings.put("mailAddressEnabled", mailEnabled);
					String mailAddress = SolutionUtil.getInstance().getIntegrationParamsValue("MAIL_ADDRESS");
					// The result of this call is not used.
					ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured();
					// When no address is stored, mailAddressEnabled is reset to false even if
					// MAIL_ENABLED is on, and no mailFeatures table is added.
					if (mailAddress!=null && !mailAddress.isEmpty()){
						Hashtable mailFeatures = new Hashtable();
						mailFeatures.put("mailAddress", mailAddress);
						appFeaturesSettings.put("mailFeatures", mailFeatures);
					} else {
						appFeaturesSettings.put("mailAddressEnabled", false);
					}
				}
				if (sdpInvEnabled){
					Hashtable sdpInvFeatures = new Hashtable();
					boolean sdpAssetDelEnabled = SolutionUtil.getInstance().isAssetDelIntegrationMode();
					sdpInvFeatures.put("assetDelEnabled", sdpAssetDelEnabled);
					if(sdpAssetDelEnabled){
						String sdpAssetDelValue = SolutionUtil.getInstance().getAssetDelValue();
						if (sdpAssetDelValue!=null && !sdpAssetDelValue.isEmpty()){
							sdpInvFeatures.put("assetDelValue", sdpAssetDelValue);
						}
						// In dispose mode the target asset state name is read, and if none is
						// stored, "Disposed" is written back, so this read has a persistent side
						// effect. The state is then checked on the help desk. If "active" equals
						// "no", the state is marked deleted; otherwise "mandated" follows whether
						// ownershipRequired equals "true". Both keys must be present in the
						// returned table, or the get calls throw.
						if (appName.equalsIgnoreCase("HelpDesk") && sdpAssetDelValue != null && sdpAssetDelValue.equalsIgnoreCase("dispose")) {
							String assetState = SolutionUtil.getInstance().getIntegrationParamsValue("SDP_ASSET_DEL_STATE_VALUE");
							if (assetState == null || assetState.equals("")) {
								assetState = "Disposed";
								SolutionUtil.getInstance().updateIntegrationParameter("SDP_ASSET_DEL_STATE_VALUE", assetState);
							}
							sdpInvFeatures.put("assetDelStatusName", assetState);
							Hashtable<String, String> assetStateStatus = HelpDeskFactory.getSDPRequestObject().isAssetStateActive(assetState);
							if (assetStateStatus.get(active_str).equalsIgnoreCase(no_str)) {
								sdpInvFeatures.put("isAssetDelStatusDeleted", true);
							} else {
								sdpInvFeatures.put("isAssetDelStatusDeleted", false);
								if (assetStateStatus.get("ownershipRequired").equals("true")) {
									sdpInvFeatures.put("isAssetDelStatusMandated", true);
								} else {
									sdpInvFeatures.put("isAssetDelStatusMandated", false);
								}
							}
							logger.log(Level.INFO, assetStateStatus.get(log_str ));
						}
					}
					String postOwner = SolutionUtil.getInstance().getPostOwner();
					if (postOwner!=null && !postOwner.isEmpty()){
						sdpInvFeatures.put("userMappingValue", postOwner);
					}
					appFeaturesSettings.put("invFeatures", sdpInvFeatures);
				}
				// MDM deletion and MDM disposal each repeat the dispose-state lookup above, each
				// with its own stored state parameter.
				if (sdpMDMInvEnabled){
					boolean sdpMDMAssetDelEnabled =  SolutionUtil.getInstance().isMDMAssetDelIntegrationMode();
					boolean sdpMDMAssetDisposeEnabled = SolutionUtil.getInstance().isMDMAssetDisposeIntegrationMode();
					Hashtable sdpMDMInvFeatures = new Hashtable();
					sdpMDMInvFeatures.put("mdmAssetDelEnabled", sdpMDMAssetDelEnabled);
					sdpMDMInvFeatures.put("mdmAssetDisposeEnabled", sdpMDMAssetDisposeEnabled);
					if(sdpMDMAssetDelEnabled){
						String sdpMDMAssetDelValue = SolutionUtil.getInstance().getMDMAssetDelValue();
						if (sdpMDMAssetDelValue!=null && !sdpMDMAssetDelValue.isEmpty()){
							sdpMDMInvFeatures.put("mdmAssetDelValue", sdpMDMAssetDelValue);
						}
						if (appName.equalsIgnoreCase("HelpDesk") && sdpMDMAssetDelValue != null && sdpMDMAssetDelValue.equalsIgnoreCase("dispose")) {
							String assetState = SolutionUtil.getInstance().getIntegrationParamsValue("SDP_MDM_ASSET_DEL_STATE_VALUE");
							if (assetState == null || assetState.equals("")) {
								assetState = "Disposed";
								SolutionUtil.getInstance().updateIntegrationParameter("SDP_MDM_ASSET_DEL_STATE_VALUE", assetState);
							}
							sdpMDMInvFeatures.put("mdmAssetDelStatusName", assetState);
							Hashtable<String, String> assetStateStatus = HelpDeskFactory.getSDPRequestObject().isAssetStateActive(assetState);
							if (assetStateStatus.get(active_str).equalsIgnoreCase(no_str)) {
								sdpMDMInvFeatures.put("isMdmAssetDelStatusDeleted", true);
							} else {
								sdpMDMInvFeatures.put("isMdmAssetDelStatusDeleted", false);
								if (assetStateStatus.get("ownershipRequired").equals("true")) {
									sdpMDMInvFeatures.put("isMdmAssetDelStatusMandated", true);
								} else {
									sdpMDMInvFeatures.put("isMdmAssetDelStatusMandated", false);
								}
							}
							logger.log(Level.INFO, assetStateStatus.get(log_str ));
						}
					}
					if(sdpMDMAssetDisposeEnabled){
						String sdpMDMAssetDisposeValue = SolutionUtil.getInstance().getMDMAssetDisposeValue();
						if (sdpMDMAssetDisposeValue!=null && !sdpMDMAssetDisposeValue.isEmpty()){
							sdpMDMInvFeatures.put("mdmAssetDisposeValue", sdpMDMAssetDisposeValue);
						}
						if (appName.equalsIgnoreCase("HelpDesk") && sdpMDMAssetDisposeValue != null && sdpMDMAssetDisposeValue.equalsIgnoreCase("dispose")) {
							String assetState = SolutionUtil.getInstance().getIntegrationParamsValue("SDP_MDM_ASSET_DISPOSE_STATE_VALUE");
							if (assetState == null || assetState.equals("")) {
								assetState = "Disposed";
								SolutionUtil.getInstance().updateIntegrationParameter("SDP_MDM_ASSET_DISPOSE_STATE_VALUE", assetState);
							}
							sdpMDMInvFeatures.put("mdmAssetDisposeStatusName", assetState);
							Hashtable<String, String> assetStateStatus = HelpDeskFactory.getSDPRequestObject().isAssetStateActive(assetState);
							if (assetStateStatus.get(active_str).equalsIgnoreCase(no_str)) {
								sdpMDMInvFeatures.put("isMdmAssetDisposeStatusDeleted", true);
							} else {
								sdpMDMInvFeatures.put("isMdmAssetDisposeStatusDeleted", false);
								if (assetStateStatus.get("ownershipRequired").equals("true")) {
									sdpMDMInvFeatures.put("isMdmAssetDisposeStatusMandated", true);
								} else {
									sdpMDMInvFeatures.put("isMdmAssetDisposeStatusMandated", false);
								}
							}
							logger.log(Level.INFO, assetStateStatus.get(log_str ));
						}
					}else {
						// When MDM disposal is off, every read resets SDP_MDM_ASSET_DISPOSE_VALUE
						// to "none" in storage.
						SolutionUtil.getInstance().updateIntegrationParameter("SDP_MDM_ASSET_DISPOSE_VALUE", none_str);
					}
					String mdmPostOwner = SolutionUtil.getInstance().getMDMPostOwner() ;
					if (mdmPostOwner!=null && !mdmPostOwner.isEmpty()){
						sdpMDMInvFeatures.put("mdmUserMappingValue", mdmPostOwner);
					}
					appFeaturesSettings.put("mdmInvFeatures", sdpMDMInvFeatures);
				}
				// An unset template publish option is reported as "" so the key is always present
				// when templates are enabled.
				if(sdpTemplateEnabled){
					Hashtable sdpConfigFeatures = new Hashtable();
					String sdpTemplatePublishOption = SolutionUtil.getInstance().getTemplateConfig();
					if (sdpTemplatePublishOption!=null && !sdpTemplatePublishOption.isEmpty()){
						sdpConfigFeatures.put("templateOptionValue", sdpTemplatePublishOption);
					}
					else {
						sdpConfigFeatures.put("templateOptionValue", "");
					}
					appFeaturesSettings.put("configFeatures", sdpConfigFeatures);
				}
				// These flat flags are added no matter which sub-tables were built above.
				appFeaturesSettings.put("invEnabled", sdpInvEnabled);
				appFeaturesSettings.put("templateEnabled", sdpTemplateEnabled);
				appFeaturesSettings.put("mdmInvEnabled", sdpMDMInvEnabled);
				appFeaturesSettings.put("swEnabled", sdpSWDEnabled);
				appFeaturesSettings.put("htrEnabled", sdpHTREnabled);
				appFeaturesSettings.put("rdsEnabled", sdpRDSEnabled);
				appFeaturesSettings.put("prohibitSWEnabled", sdpProhibitSWEnabled);
				appFeaturesSettings.put("invHtrEnabled", sdpInvHtrEnabled);
			} else if (appName.equalsIgnoreCase("HelpDeskOD"))  {
				// The on-demand branch returns no template, mail or MDM details.
				appFeaturesSettings.put("applicationName", "HelpDeskOD");
				boolean bServiceDeskODEnabled = SolutionUtil.getInstance().isSDPODIntegrationMode();
				appFeaturesSettings.put("isEnabled", bServiceDeskODEnabled);
				boolean sdpodInvEnabled = SolutionUtil.getInstance().isInvIntegrationMode();
				boolean sdpodHTREnabled = SolutionUtil.getInstance().isHTRIntegrationMode();
				boolean sdpodInvHtrEnabled = SolutionUtil.getInstance().isInvHTRIntegrationMode();
				appFeaturesSettings.put("invEnabled", sdpodInvEnabled);
				appFeaturesSettings.put("htrEnabled", sdpodHTREnabled);
				appFeaturesSettings.put("invHtrEnabled", sdpodInvHtrEnabled);
				if (sdpodInvEnabled) {
					boolean sdpAssetDelEnabled = SolutionUtil.getInstance().isAssetDelIntegrationMode();
					Hashtable sdpodInvFeatures = new Hashtable();
					sdpodInvFeatures.put("assetDelEnabled", sdpAssetDelEnabled);
					if (sdpAssetDelEnabled) {
						String sdpAssetDelValue = SolutionUtil.getInstance().getAssetDelValue();
						sdpodInvFeatures.put("assetDelValue", sdpAssetDelValue);
						// For any deletion value other than empty, "none" or "delete" (for example
						// "dispose"), the stored asset state ID is also returned as sdpodAssetId
						// when one exists.
						if (sdpAssetDelValue!=null && !sdpAssetDelValue.isEmpty() && !sdpAssetDelValue.equalsIgnoreCase(none_str) && !sdpAssetDelValue.equalsIgnoreCase("delete")) {
							String assetDelValue = SolutionUtil.getInstance().getAssetStateId(); 
							if (assetDelValue!=null && !assetDelValue.isEmpty()){
								sdpodInvFeatures.put("sdpodAssetId", assetDelValue);
							}
						}
					}
					// Missing owner-mapping or software-type values are reported as "none". The
					// software type is lowercased, so a stored "All" is read as "all".
					String postOwner = SolutionUtil.getInstance().getPostOwner();
					if (postOwner==null || postOwner.isEmpty()){
						postOwner = none_str;
					}
					sdpodInvFeatures.put("userMappingValue", postOwner);
					String swTypePost = SolutionUtil.getInstance().getIntegrationParamsValue("SDPOD_SWTYPE_POST");
					if (swTypePost==null || swTypePost.isEmpty()){
						swTypePost = none_str;
					}
					swTypePost = swTypePost.toLowerCase();
					sdpodInvFeatures.put("swTypePost", swTypePost);
					appFeaturesSettings.put("invFeatures", sdpodInvFeatures);
				}
			} else if (appName.equalsIgnoreCase("AssetExplorer")){
				// Uses the same inventory handling as HelpDesk and shares the
				// SDP_ASSET_DEL_STATE_VALUE parameter, so changing the dispose state for one
				// product changes it for the other.
				appFeaturesSettings.put("applicationName", "AssetExplorer");
				boolean bAssetExplorerEnabled = SolutionUtil.getInstance().isAEIntegrationMode();
				appFeaturesSettings.put("isEnabled", bAssetExplorerEnabled);
				boolean aeInvEnabled = SolutionUtil.getInstance().isInvIntegrationMode();
				boolean aeMDMInvEnabled = SolutionUtil.getInstance().isMDMInvIntegrationMode();
				appFeaturesSettings.put("invEnabled", aeInvEnabled);
				appFeaturesSettings.put("mdmInvEnabled", aeMDMInvEnabled);
				if (aeInvEnabled) {
					Hashtable aeInvFeatures = new Hashtable();
					boolean aeAssetDelEnabled = SolutionUtil.getInstance().isAssetDelIntegrationMode();
					aeInvFeatures.put("assetDelEnabled", aeAssetDelEnabled);
					if (aeAssetDelEnabled) {
						String aeAssetDelValue = SolutionUtil.getInstance().getAssetDelValue();
						if (aeAssetDelValue!=null && !aeAssetDelValue.isEmpty()){
							aeInvFeatures.put("assetDelValue", aeAssetDelValue);
						}
						if (appName.equalsIgnoreCase("AssetExplorer") && aeAssetDelValue != null && aeAssetDelValue.equalsIgnoreCase("dispose")) {
							String assetState = SolutionUtil.getInstance().getIntegrationParamsValue("SDP_ASSET_DEL_STATE_VALUE");
							if (assetState == null || assetState.equals("")) {
								assetState = "Disposed";
								SolutionUtil.getInstance().updateIntegrationParameter("SDP_ASSET_DEL_STATE_VALUE", assetState);
							}
							aeInvFeatures.put("assetDelStatusName", assetState);
							Hashtable<String, String> assetStateStatus = HelpDeskFactory.getSDPRequestObject().isAssetStateActive(assetState);
							if (assetStateStatus.get(active_str).equalsIgnoreCase(no_str)) {
								aeInvFeatures.put("isAssetDelStatusDeleted", true);
							} else {
								aeInvFeatures.put("isAssetDelStatusDeleted", false);
								if (assetStateStatus.get("ownershipRequired").equals("true")) {
									aeInvFeatures.put("isAssetDelStatusMandated", true);
								} else {
									aeInvFeatures.put("isAssetDelStatusMandated", false);
								}
							}
							logger.log(Level.INFO, assetStateStatus.get(log_str ));
						}
					}
					String postOwner = SolutionUtil.getInstance().getPostOwner();
					if (postOwner==null || postOwner.isEmpty()){
						postOwner = none_str;
					}
					aeInvFeatures.put("userMappingValue", postOwner);
					appFeaturesSettings.put("invFeatures", aeInvFeatures);
				}
			} else if (appName.equalsIgnoreCase("ServiceNow")) {
				ServiceNowUtil serviceNowUtil = ServiceNowUtil.getInstance();
				appFeaturesSettings.put("applicationName", "ServiceNow");
				Properties servicenowProps = IntegrationDBUtil.getInstance().getServiceNowCredentials();
				if (servicenowProps != null && !servicenowProps.isEmpty()) {
					appFeaturesSettings.put("isEnabled", (Boolean)servicenowProps.get("IS_ENABLED"));
					String assetDataEnabled = SolutionUtil.getInstance().getIntegrationParamsValue("SERVICENOW_ASSET_DATA");
					String userMappingEnabled = SolutionUtil.getInstance().getIntegrationParamsValue("SERVICENOW_USERMAPPING");
					Boolean invEnabled = false;
					Boolean userMappingValue = false;
					Boolean softwareUsageValue = serviceNowUtil.isSoftwareUsageEnabled();
					// invEnabled becomes true only for "true" in any case. Null or "false" leaves
					// it false, and any other value also leaves it false without building
					// invFeatures.
					if (assetDataEnabled != null && !assetDataEnabled.equalsIgnoreCase("false")) {
						if(assetDataEnabled.equalsIgnoreCase("true")){
							invEnabled = true;
							String assetDeletion = serviceNowUtil.getServiceNowParameter("SN_ASSET_DELETION");
							Hashtable servicenowInvFeatures = new Hashtable();
							// A missing SN_ASSET_DELETION counts as deletion on and reports
							// "remove"; any value other than "true" reports "none".
							if (assetDeletion == null || assetDeletion.equalsIgnoreCase("true")){
								servicenowInvFeatures.put("assetDelValue", "remove");
							} else {
								servicenowInvFeatures.put("assetDelValue", none_str);
							}
							appFeaturesSettings.put("invFeatures",servicenowInvFeatures);
						}
					} else {
						invEnabled = false;
					}
					if (userMappingEnabled != null && !userMappingEnabled.equalsIgnoreCase("false")) {
						if(userMappingEnabled.equalsIgnoreCase("true")){
							userMappingValue = true;
						}
					} else {
						userMappingValue = false;
					}
					appFeaturesSettings.put("invEnabled", invEnabled  );
					appFeaturesSettings.put("userMappingValue",userMappingValue  );
					// SAM and software-usage flags are reported only when the service graph
					// connector is enabled.
					if (serviceNowUtil.getIsServiceGraphEnabled() ) {
						appFeaturesSettings.put("isSGCEnabled", true);
						appFeaturesSettings.put("isSamEnabled", serviceNowUtil.isSAMEnabled());
						appFeaturesSettings.put("softwareUsage", softwareUsageValue);
					} else {
						appFeaturesSettings.put("isSGCEnabled", false);
					}
				} else {
					appFeaturesSettings.put("isEnabled", false);
					appFeaturesSettings.put("isSamEnabled", false);
					appFeaturesSettings.put("isSGCEnabled", false);
				}
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "getFeatureSettings",
					"Exception occurred while getting the integrated application features details", e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,
					DCAPIErrorCodes.INTERNAL_ERROR, "Internal Error occurred, please refer logs", new String[0]);
		}
		// An appName that matches no branch, other than connectwiseManage, returns an empty table;
		// this method does not consult the factory for it.
		return appFeaturesSettings;
	}

    /*
     * Routes application settings updates to the matching backend (ServiceNow, Jira, ELA,
     * help desk products, or a factory-provided implementation) and maps failures to API errors.
     */
    @Override
    public Hashtable updateApplicationSettings(DCUser dcUser,Map appServerdetails, Long customerID,
			String appName, HttpServletRequest request) throws DCAPIException {
    	// The login ID is read before any validation and is passed as the owner of the saved
    	// ServiceNow and Jira credentials.
    	Long login_id = dcUser.getLoginID();
		 Hashtable<String, Object> serverResponse = new Hashtable<>();
	        if (appServerdetails == null) {
	            throw new DCAPIException(DCAPIErrorCodes.HELPDESK_INPUT_MISSING, "Server details can't be empty or null."
	                    + "Please provide correct values", new String[0]);
	        }
	        if (appName == null) {
	            throw new DCAPIException(DCAPIErrorCodes.HELPDESK_INPUT_MISSING, "APPName can't be empty", new String[0]);
	        }
	        else if (appName.equalsIgnoreCase("HelpDesk") || appName.equalsIgnoreCase("HelpDeskOD")
	                || appName.equalsIgnoreCase("AssetExplorer")
	        		|| appName.equalsIgnoreCase("ServiceDeskPlusOP")) {
                // In FIPS mode the help-desk URL must start with "https" after lowercasing;
                // ServiceDeskPlusOP is exempt. serverURL has to be present for this check to run.
                if (EMSFIPSUtils.isFIPSModeEnabled() && !appServerdetails.get("serverURL").toString().toLowerCase().startsWith("https") &&
						!appName.equalsIgnoreCase("ServiceDeskPlusOP")) {
						throw new DCAPIException(Response.Status.EXPECTATION_FAILED, DCAPIErrorCodes.INVAILD_FIPS_PROTOCOL, "dc.admin.heldesk.invalid_fips_protocol", new String[0]);
					}
				try{
					// The helper may replace serverResponse with its own table, and that returned
					// table is what the error check below inspects.
					serverResponse = updateHelpDeskApplicationSettings(appServerdetails, customerID, appName, request, serverResponse);
				}
				catch (Exception ex) {
					SyMLogger.error(logger,sourceClass, "updateApplicationSettings", "Exception occurred while updating application details in Database", ex);
					// A DCAPIException from the helper is rethrown wrapped, which keeps it apart
					// from the generic 500 used for every other failure.
					if (ex instanceof DCAPIException) {
						throw new DCAPIException(ex);
					}
					throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Error occurred, please refer logs", new String[0]);
				}
				// The helper can also report a failure in the table instead of throwing. To turn
				// it into a 400, both keys must be present and errorCode must be a Long for the
				// cast.
				if(serverResponse.containsKey("errorMsg") && serverResponse.containsKey("errorCode"))
				{
					throw new DCAPIException(Response.Status.BAD_REQUEST, (Long) serverResponse.get("errorCode"), (String) serverResponse.get("errorMsg"), new String[0]);

				}
	        } else if (appName.equalsIgnoreCase("ServiceNow")) {
					try {
						// The request keys serverURL, username, password and dataPosting are
						// renamed to the stored property names. Properties rejects null values, so
						// all four must be present. Otherwise the put throws and the catch reports
						// an internal error.
						Properties serverProps = new Properties();
						serverProps.put("serviceNowURL", appServerdetails.get("serverURL"));
						serverProps.put("userName", appServerdetails.get("username"));
						serverProps.put("passWord", appServerdetails.get("password"));
						serverProps.put("dataPosting", appServerdetails.get("dataPosting"));
						HashMap responseMap = IntegrationDBUtil.getInstance().saveServiceNWCredCheckConnection(serverProps, login_id, customerID);
						serverResponse.putAll(responseMap);
					} catch (Exception e) {
						SyMLogger.error(logger,sourceClass, "updateApplicationSettings", "Exception occurred while updating application details in Database", e);
						throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Error occurred, please refer logs", new String[0]);
					}
				}
            else if (appName.equalsIgnoreCase("Jira")) {
                // This FIPS test only requires "https" somewhere in the lowercased URL, whereas
                // the help-desk test above requires the URL to start with it.
                if (EMSFIPSUtils.isFIPSModeEnabled() && !appServerdetails.get("serverURL").toString().toLowerCase().contains("https")) {
                    throw new DCAPIException(Response.Status.EXPECTATION_FAILED, DCAPIErrorCodes.INVAILD_FIPS_PROTOCOL, "dc.admin.heldesk.invalid_fips_protocol", new String[0]);
                }
                try{
                    // The validator's status code is returned as an int under "status"; the login
                    // ID is passed to it as a string.
                    int serverStatusCode = IntegrationDBUtil.getInstance().validateJiraServerDetails(appServerdetails, login_id.toString(), customerID);
                    serverResponse.put("status", serverStatusCode);
                }
                catch (Exception ex) {
                    SyMLogger.error(logger,sourceClass, "updateApplicationSettings", "Exception occurred while updating application details in Database", ex);
                    throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Error occurred, please refer logs", new String[0]);
                }
            }
			else if (appName.equalsIgnoreCase("ELA")) {
				try {
					serverResponse = SIEMIntegrationCoreService.updateSIEMApplicationSettings(dcUser, appServerdetails, customerID, appName, request);
				} catch (Exception e) {
					// DCAPIExceptions from the ELA service pass through rewrapped without being
					// logged here; other exceptions are logged and become a 500.
					if (e instanceof DCAPIException) {
						throw new DCAPIException(e);
					}
					SyMLogger.error(logger, sourceClass, "updateApplicationSettings", "Exception occurred while updating application details in Database", e);
					throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Error occurred, please refer logs", new String[0]);
				}
			}
        else {
			// Other names are delegated without any wrapping of their exceptions.
			serverResponse = IntegrationFactoryProvider.getIntegrationServiceImpl(appName).updateApplicationSettings(dcUser,appServerdetails, customerID, appName, request);
		}
		return serverResponse;
    }

	/**
	 * Applies feature toggles for one integration. For the help-desk names it copies toggle flags
	 * into featureProps, persists each feature's parameters, then runs dependency changes and
	 * scheduling; for ServiceNow it persists that product's own parameters. It then resets the
	 * connection status where needed and notifies feature-update listeners with featureProps. Each
	 * sub-map read below must be a LinkedHashMap and each flag a Boolean, or the cast throws and
	 * the request ends as an internal error.
	 */
	@Override
	public Response updateappFeatureSettings(DCUser dcUser, String appName, Map appServerdetails,
			Long customerID, HttpServletRequest servletRequest) throws DCAPIException {
		try {

			// Although thrown inside the try, this is caught by the DCAPIException clause below,
			// which rethrows it unchanged, so the input-missing code reaches the client.
			if (appServerdetails == null) {
				throw new DCAPIException(DCAPIErrorCodes.HELPDESK_INPUT_MISSING, "Server details can't be empty or null.Please provide correct values");
			}

			UEMSIntegrationEvent uemsIntegEvent = new UEMSIntegrationEvent(appName);

			SDPIntegrationDBUtil sdpIntegrationDBUtil = SDPIntegrationDBUtil.getInstance();

			Properties featureProps = new Properties();

			featureProps.put("applicationName", appName);

			if (appName == null) {
				throw new DCAPIException(DCAPIErrorCodes.HELPDESK_INPUT_MISSING, "APPName can't be empty");
			}

			// Names are compared with ArrayList.contains, which is case-sensitive. "helpdesk"
			// passes the case-insensitive branch test but does not trigger the connection-status
			// reset at the end.
			ArrayList<String> integrationApps = new ArrayList();

			Collections.addAll(integrationApps, new String[]{"HelpDesk", "AssetExplorer"});


			String none_str = "none";

			// for unhandled integration, it depends on application

			if ((appName.equalsIgnoreCase("HelpDesk")) || (appName.equalsIgnoreCase("HelpDeskOD")) || (appName.equalsIgnoreCase("AssetExplorer"))) {
				// Set when any request template section (incident, prohibit or SSP) carries
				// SDPRequestTemplate; the mail settings further down depend on it.
				boolean requestTemplateEnabled = false;
				// Asset features

				if (appServerdetails.containsKey("invEnabled")) {
					featureProps.put("invEnabled", (Boolean) appServerdetails.get("invEnabled"));
				}
				if (appServerdetails.containsKey("mdmInvEnabled")) {
					featureProps.put("mdmInvEnabled", (Boolean) appServerdetails.get("mdmInvEnabled"));
				}
				if (appServerdetails.containsKey("htrEnabled")) {
					featureProps.put("htrEnabled", (Boolean) appServerdetails.get("htrEnabled"));
				}
				if (appServerdetails.containsKey("invHtrEnabled")) {
					featureProps.put("invHtrEnabled", (Boolean) appServerdetails.get("invHtrEnabled"));
				}
				if (appServerdetails.containsKey("swEnabled")) {
					featureProps.put("swEnabled", (Boolean) appServerdetails.get("swEnabled"));
				}
				if (appServerdetails.containsKey("rdsEnabled")) {
					featureProps.put("rdsEnabled", (Boolean) appServerdetails.get("rdsEnabled"));
				}
				if (appServerdetails.containsKey("prohibitSWEnabled")) {
					featureProps.put("prohibitSWEnabled", (Boolean) appServerdetails.get("prohibitSWEnabled"));
				}
				if (appServerdetails.containsKey("templateEnabled")) {
					featureProps.put("templateEnabled", (Boolean) appServerdetails.get("templateEnabled"));
				}
				// Inventory parameters are written only when invEnabled is sent as true and
				// invFeatures is present.
				if ((appServerdetails.containsKey("invEnabled")) && ((Boolean) appServerdetails.get("invEnabled")).booleanValue()) {

					if (appServerdetails.containsKey("invFeatures")) {
						LinkedHashMap invFeatures = new LinkedHashMap();
						invFeatures = (LinkedHashMap) appServerdetails.get("invFeatures");

						String assetDelValue = "";
						if (invFeatures.containsKey("assetDelValue")) {
							assetDelValue = (String) invFeatures.get("assetDelValue");
						}

						// Deletion mode is on unless the value is "none". A request without
						// assetDelValue leaves "", which enables the mode and stores "" as the
						// value. Apart from "none", only an explicit null turns the mode off.
						if ((assetDelValue != null) && (!assetDelValue.equalsIgnoreCase("none"))) {
							SolutionUtil.getInstance().setIntegrationMode(Boolean.valueOf(true), "SDP_ASSET_DEL_INTEGRATION");
						} else {
							SolutionUtil.getInstance().setIntegrationMode(Boolean.valueOf(false), "SDP_ASSET_DEL_INTEGRATION");
						}
						SolutionUtil.getInstance().updateIntegrationParameter("SDP_ASSET_DEL_VALUE", assetDelValue);

						if (invFeatures.containsKey("assetDelValue")) {

							// The dispose target state is stored only for HelpDesk and
							// AssetExplorer, and only when a state name is sent.
							if (((appName.equalsIgnoreCase("HelpDesk")) || (appName.equalsIgnoreCase("AssetExplorer"))) && (assetDelValue.equalsIgnoreCase("dispose")) && (invFeatures.containsKey("assetDelStatusName"))) {

								SolutionUtil.getInstance().updateIntegrationParameter("SDP_ASSET_DEL_STATE_VALUE", invFeatures.get("assetDelStatusName").toString());
							}


							// The on-demand product stores the chosen asset state ID instead of a
							// state name.
							if (appName.equalsIgnoreCase("HelpDeskOD")) {
								if (invFeatures.containsKey("sdpodAssetId")) {
									String delAssetId = (String) invFeatures.get("sdpodAssetId");
									SolutionUtil.getInstance().updateIntegrationParameter("SDP_ASSETSTATEID_VALUE", delAssetId);
								}
							}
						}

						// The owner mapping is also copied into featureProps so that dependency
						// handling and the listeners see it.
						if (invFeatures.containsKey("userMappingValue")) {
							String userMappingValue = (String) invFeatures.get("userMappingValue");
							SolutionUtil.getInstance().updateIntegrationParameter("SDP_POST_OWNER", userMappingValue);
							featureProps.put("userMappingValue", userMappingValue);
						}


						// swTypePost is stored exactly as sent; getFeatureSettings lowercases it
						// when reading.
						if (invFeatures.containsKey("swTypePost")) {
							String swTypePost = (String) invFeatures.get("swTypePost");
							SolutionUtil.getInstance().updateIntegrationParameter("SDPOD_SWTYPE_POST", swTypePost);
							featureProps.put("swTypePost", swTypePost);
						}
					}
				}

				// MDM Asset features
				if ((appServerdetails.containsKey("mdmInvEnabled")) && ((Boolean) appServerdetails.get("mdmInvEnabled")).booleanValue()) {
					if (appServerdetails.containsKey("mdmInvFeatures")) {
						LinkedHashMap mdmInvFeatures = new LinkedHashMap();

						mdmInvFeatures = (LinkedHashMap) appServerdetails.get("mdmInvFeatures");

						String assetMDMDelValue = "";

						if (mdmInvFeatures.containsKey("mdmAssetDelValue")) {
							assetMDMDelValue = (String) mdmInvFeatures.get("mdmAssetDelValue");
						}

						String assetMDMDisposeValue = "";
						if (mdmInvFeatures.containsKey("mdmAssetDisposeValue")) {
							assetMDMDisposeValue = (String) mdmInvFeatures.get("mdmAssetDisposeValue");
						}

						// The MDM delete and dispose modes are set independently, with the same
						// rule that "none" means off; a missing value again counts as on.
						if ((assetMDMDelValue != null) && (!assetMDMDelValue.equalsIgnoreCase("none"))) {
							SolutionUtil.getInstance().setIntegrationMode(Boolean.valueOf(true), "SDP_MDM_ASSET_DEL_INTEGRATION");
						} else {
							SolutionUtil.getInstance().setIntegrationMode(Boolean.valueOf(false), "SDP_MDM_ASSET_DEL_INTEGRATION");
						}
						if ((assetMDMDisposeValue != null) && (!assetMDMDisposeValue.equalsIgnoreCase("none"))) {
							SolutionUtil.getInstance().setIntegrationMode(Boolean.valueOf(true), "SDP_MDM_ASSET_DISPOSE_INTEGRATION");
						} else {
							SolutionUtil.getInstance().setIntegrationMode(Boolean.valueOf(false), "SDP_MDM_ASSET_DISPOSE_INTEGRATION");
						}


						if (mdmInvFeatures.containsKey("mdmAssetDelValue")) {
							SolutionUtil.getInstance().updateIntegrationParameter("SDP_MDM_ASSET_DEL_VALUE", assetMDMDelValue);

							// MDM dispose state names are stored only for HelpDesk.
							if ((appName.equalsIgnoreCase("HelpDesk")) && (assetMDMDelValue.equalsIgnoreCase("dispose")) && (mdmInvFeatures.containsKey("mdmAssetDelStatusName"))) {

								SolutionUtil.getInstance().updateIntegrationParameter("SDP_MDM_ASSET_DEL_STATE_VALUE", mdmInvFeatures.get("mdmAssetDelStatusName").toString());
							}


							if (appName.equalsIgnoreCase("HelpDeskOD")) {}
						}

						if (mdmInvFeatures.containsKey("mdmAssetDisposeValue")) {
							SolutionUtil.getInstance().updateIntegrationParameter("SDP_MDM_ASSET_DISPOSE_VALUE", assetMDMDisposeValue);

							if ((appName.equalsIgnoreCase("HelpDesk")) && (assetMDMDisposeValue.equalsIgnoreCase("dispose")) && (mdmInvFeatures.containsKey("mdmAssetDisposeStatusName"))) {

								SolutionUtil.getInstance().updateIntegrationParameter("SDP_MDM_ASSET_DISPOSE_STATE_VALUE", mdmInvFeatures.get("mdmAssetDisposeStatusName").toString());
							}


							if (appName.equalsIgnoreCase("HelpDeskOD")) {}
						}

						if (mdmInvFeatures.containsKey("mdmUserMappingValue")) {
							String userMappingValue = (String) mdmInvFeatures.get("mdmUserMappingValue");
							SolutionUtil.getInstance().updateIntegrationParameter("SDP_MDM_POST_OWNER", userMappingValue);
						}
					}

				}

				if ((appServerdetails.containsKey("templateEnabled")) && ((Boolean) appServerdetails.get("templateEnabled")).booleanValue()) {
					if (appServerdetails.containsKey("configFeatures")) {
						LinkedHashMap templateFeatures = new LinkedHashMap();

						templateFeatures = (LinkedHashMap) appServerdetails.get("configFeatures");


						// The template action is stored as sent, without validation.
						if (templateFeatures.containsKey("templateOptionValue")) {
							String createTemplate = (String) templateFeatures.get("templateOptionValue");
							SolutionUtil.getInstance().updateIntegrationParameter("SDP_TEMPLATE_ACTION", createTemplate);
						}
					}
				}

				// A saveConsents result other than null or "success" aborts the request with
				// INTEGRATED_APP_DISABLE_SPC. Parameters already written above stay written.
				if (appServerdetails.containsKey("consentDetails")) {
					String consentDetails = (String) appServerdetails.get("consentDetails");

					Long userID = dcUser.getUserID();
					String loginUserName = SYMClientUtil.getUserNameforUserID(userID);
					if (consentDetails != null) {
						String errorMessage = IntegrationDBUtil.getInstance().saveConsents(consentDetails, loginUserName, userID, customerID);
						if ((errorMessage != null) && (!errorMessage.equals("success"))) {
							throw new DCAPIException(DCAPIErrorCodes.INTEGRATED_APP_DISABLE_SPC, "Unable to update feature details");
						}
					}
				}


				// Incident Request features
				if ((appServerdetails.containsKey("invHtrEnabled")) || (appServerdetails.containsKey("htrEnabled"))) {
					// With both incident features off, the incident template rows are deleted.
					// Otherwise a sent template is stored only if handleTemplateDiff accepts it,
					// but requestTemplateEnabled is set whether or not it does.
					if ((!((Boolean) appServerdetails.get("invHtrEnabled")).booleanValue()) && (!((Boolean) appServerdetails.get("htrEnabled")).booleanValue())) {
						sdpIntegrationDBUtil.deleteTemplateRows("SDP_INCIDENT");
					} else if (appServerdetails.containsKey("htrFeatures")) {
						LinkedHashMap incidentFeatures = new LinkedHashMap();

						incidentFeatures = (LinkedHashMap) appServerdetails.get("htrFeatures");

						if (incidentFeatures.containsKey("SDPRequestTemplate")) {
							requestTemplateEnabled = true;
							String sdpIncidentRequest = (String) incidentFeatures.get("SDPRequestTemplate");
							boolean validTemplate = sdpIntegrationDBUtil.handleTemplateDiff(sdpIncidentRequest, "SDP_INCIDENT");
							if (validTemplate) {
								SolutionUtil.getInstance().updateIntegrationParameter("SDP_INCIDENT_TEMPLATE", sdpIncidentRequest);
							}
						}
					}
				}
				// Prohibit SW Request features
				if ((appServerdetails.containsKey("prohibitSWEnabled"))) {
					// When enabled with features, the template and its type are stored after
					// validation. When disabled, or enabled without prohibitSWFeatures, the
					// request template rows are deleted.
					if (((Boolean) appServerdetails.get("prohibitSWEnabled")).booleanValue() && (appServerdetails.containsKey("prohibitSWFeatures"))) {
						LinkedHashMap prohibitFeatures = new LinkedHashMap();

						prohibitFeatures = (LinkedHashMap) appServerdetails.get("prohibitSWFeatures");


						if (prohibitFeatures.containsKey("SDPRequestTemplate")) {
							requestTemplateEnabled = true;
							String sdpProhibitTemplate = (String) prohibitFeatures.get("SDPRequestTemplate");

							boolean validTemplate = sdpIntegrationDBUtil.handleTemplateDiff(sdpProhibitTemplate, "SDP_REQUEST");
							if (validTemplate) {
								String sdpProhibitType = (String) prohibitFeatures.get("type");
								SolutionUtil.getInstance().updateIntegrationParameter("SDP_REQUEST_TEMPLATE", sdpProhibitTemplate);
								SolutionUtil.getInstance().updateIntegrationParameter("SDP_REQUEST_TYPE", sdpProhibitType);
							}

						}

					} else {
						sdpIntegrationDBUtil.deleteTemplateRows("SDP_REQUEST");
					}
				}

				if ((appServerdetails.containsKey("swEnabled"))) {
					// The SSP template follows the same pattern and is also pushed with
					// addSSPTemplateToSSP. Turning the feature off pushes "" to clear the template
					// there.
					if (((Boolean) appServerdetails.get("swEnabled")).booleanValue() && (appServerdetails.containsKey("swFeatures"))) {
						LinkedHashMap sspFeatures = new LinkedHashMap();

						sspFeatures = (LinkedHashMap) appServerdetails.get("swFeatures");


						if (sspFeatures.containsKey("SDPRequestTemplate")) {
							requestTemplateEnabled = true;
							String sdpCommercialTemplate = (String) sspFeatures.get("SDPRequestTemplate");

							boolean validTemplate = sdpIntegrationDBUtil.handleTemplateDiff(sdpCommercialTemplate, "SDP_SSP");
							if (validTemplate) {
								String sdpCommercialType = (String) sspFeatures.get("type");
								SolutionUtil.getInstance().updateIntegrationParameter("SDP_SSP_TEMPLATE", sdpCommercialTemplate);
								SolutionUtil.getInstance().updateIntegrationParameter("SDP_SSP_TYPE", sdpCommercialType);
								sdpIntegrationDBUtil.addSSPTemplateToSSP(sdpCommercialTemplate);
							}
						}

					} else {
						sdpIntegrationDBUtil.deleteTemplateRows("SDP_SSP");
						sdpIntegrationDBUtil.addSSPTemplateToSSP("");
					}

				}

				if (appServerdetails.containsKey("mailAddressEnabled")) {
					boolean mailEnabled = ((Boolean) appServerdetails.get("mailAddressEnabled")).booleanValue();
					// Mail stays on only when this same request also sent a request template. A
					// request with mailAddressEnabled true but no template section disables mail
					// and deletes the stored address.
					if ((mailEnabled) && (requestTemplateEnabled)) {
						if (appServerdetails.containsKey("mailFeatures")) {
							LinkedHashMap mailFeatures = new LinkedHashMap();

							mailFeatures = (LinkedHashMap) appServerdetails.get("mailFeatures");
							if (mailFeatures.containsKey("mailAddress")) {
								String mailAddress = (String) mailFeatures.get("mailAddress");
								String buildNum = SolutionUtil.getInstance().getSDPBuildNumber();
								// If no build number is stored, nothing changes, and a non-numeric
								// one throws and ends as an internal error. Builds at or below
								// 11111 are refused with BUILD_INCOMPATIBLE, so 11111 is refused
								// while 11112 proceeds.
								if (buildNum != null) {
									Long buildno = Long.parseLong(buildNum);
									if (buildno <= 11111L) {
										throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.BUILD_INCOMPATIBLE, "dc.admin.helpdeskserver.mail_build_incompat");
									} else {
										SolutionUtil.getInstance().setIntegrationMode(Boolean.valueOf(true), "MAIL_ENABLED");
										if ((mailAddress != null) && (!mailAddress.isEmpty())) {
											SolutionUtil.getInstance().updateIntegrationParameter("MAIL_ADDRESS", mailAddress);
										}
									}
								}
							}
						}
					} else {
						SolutionUtil.getInstance().setIntegrationMode(Boolean.valueOf(false), "MAIL_ENABLED");
						SolutionUtil.getInstance().deleteIntegrationParameter("MAIL_ADDRESS");
					}

				}

				// Runs after all the parameters above are persisted, so dependency handling and
				// WMI class generation see the new values together with featureProps.
				sdpIntegrationDBUtil.enableDependencyChanges(featureProps, customerID, dcUser);
				sdpIntegrationDBUtil.generateWMIClassesUtil(featureProps);

				// The unmanaged-asset cleanup schedule is enabled if it exists, or created
				// otherwise. This happens only for HelpDesk or AssetExplorer with inventory sent
				// as true, and never on summary or probe instances.
				if (((appName.equalsIgnoreCase("HelpDesk")) || (appName.equalsIgnoreCase("AssetExplorer"))) && (
						!SyMUtil.isSummaryInstance()) && (!SyMUtil.isProbeInstance())) {
					if ((appServerdetails.containsKey("invEnabled")) && ((Boolean) appServerdetails.get("invEnabled")).booleanValue()) {
						SchedulerProviderInterface schedulerAPI = ApiFactoryProvider.getSchedulerAPI();
						new CleanUpUnmanagedSDPAssetTask();
						if (schedulerAPI.isScheduleCreated("RemoveUnmanagedSDPAssetScheduler")) {
							SchedulerProviderInterface schedulerAPI1 = ApiFactoryProvider.getSchedulerAPI();
							new CleanUpUnmanagedSDPAssetTask();
							schedulerAPI1.setSchedulerState(SchedulerConstants.ENABLE, "RemoveUnmanagedSDPAssetScheduler");
						} else {
							new CleanUpUnmanagedSDPAssetTask().createOrUpdateRemoveUnmanagedSDPAssetTask(null, 1);
						}
					}
				}

			} else if (appName.equalsIgnoreCase("ServiceNow")) {
				ServiceNowUtil serviceNowUtil = ServiceNowUtil.getInstance();
				Properties servNowProps = IntegrationDBUtil.getInstance().getServiceNowCredentials();
				IntegrationDBUtil integrationDBUtil = IntegrationDBUtil.getInstance();

				// The stored credentials must exist, because containsKey on a null table would
				// throw. Feature changes are refused unless IS_ENABLED is true.
				boolean isAppIntegrated = (servNowProps.containsKey("IS_ENABLED")) && (((Boolean) servNowProps.get("IS_ENABLED")).booleanValue());

				this.logger.log(Level.INFO, "ServiceNow Integration status - {0}", Boolean.valueOf(isAppIntegrated));

				if (!isAppIntegrated) {
					throw new DCAPIException(DCAPIErrorCodes.INTEGRATED_APP_DISABLE_SPC, "Unable to update feature details");
				}

				if (appServerdetails.containsKey("invEnabled")) {
					Boolean serviceNowAssetEnabled = (Boolean) appServerdetails.get("invEnabled");
					// The flag is stored as "true" or "false". The unboxing in the if needs
					// invEnabled to be a non-null Boolean.
					SolutionUtil.getInstance().updateIntegrationParameter("SERVICENOW_ASSET_DATA", String.valueOf(serviceNowAssetEnabled));
					if (serviceNowAssetEnabled.booleanValue()) {

						LinkedHashMap invFeatures = new LinkedHashMap();
						invFeatures = (LinkedHashMap) appServerdetails.get("invFeatures");
						if ((invFeatures != null) && (invFeatures.containsKey("assetDelValue")) && (!invFeatures.isEmpty())) {

							String assetDelValue = (String) invFeatures.get("assetDelValue");
							if ((assetDelValue != null) && (!assetDelValue.equalsIgnoreCase("none"))) {
								// Any deletion choice other than "none" stores "true" only when
								// the service graph connector is off; with the connector on, the
								// stored value is "false" either way.
								if (serviceNowUtil.getIsServiceGraphEnabled()) {
									serviceNowUtil.updateServiceNowParameter("SN_ASSET_DELETION", "false");
								} else {
									serviceNowUtil.updateServiceNowParameter("SN_ASSET_DELETION", "true");
								}
							} else {
								serviceNowUtil.updateServiceNowParameter("SN_ASSET_DELETION", "false");
							}
						}
					} else {
						// Turning asset data off removes the deletion parameter instead of storing
						// "false".
						serviceNowUtil.deleteServiceNowParameter("SN_ASSET_DELETION");
					}

				}

				if (appServerdetails.containsKey("userMappingValue")) {

					Boolean userMappingEnabled = (Boolean) appServerdetails.get("userMappingValue");
					SolutionUtil.getInstance().updateIntegrationParameter("SERVICENOW_USERMAPPING", String.valueOf(userMappingEnabled));
				}

				if (appServerdetails.containsKey("softwareUsage")) {

					Boolean softwareUsageEnabled = (Boolean) appServerdetails.get("softwareUsage");
					SolutionUtil.getInstance().updateIntegrationParameter("SERVICENOW_SOFTWARE_USAGE", String.valueOf(softwareUsageEnabled));
				}
				// The whole request map goes to saveSNFeatures. Null, "success" or "updated
				// successfully" (the last in any case) count as success.
				String statusMessage = integrationDBUtil.saveSNFeatures(appServerdetails, customerID, dcUser);

				if ((statusMessage != null) && (!statusMessage.equals("success")) && (!statusMessage.equalsIgnoreCase("updated successfully"))){

					throw new DCAPIException(DCAPIErrorCodes.INTEGRATED_APP_DISABLE_SPC, "Unable to update feature details");
				}

			} else {
				// Delegated results return directly, so the connection-status reset and the
				// listener notification below are skipped for them.
				return IntegrationFactoryProvider.getIntegrationServiceImpl(appName).updateappFeatureSettings(dcUser, appName, appServerdetails, customerID,servletRequest);
			}

			if (integrationApps.contains(appName)) {
				ApiFactoryProvider.getIntegrationUtilAPI().updateConnectionStatus("connectionStatus", "0", "connectionModified", true);
			}

			// For ServiceNow, featureProps holds only applicationName, because the copying above
			// runs only in the help-desk branch.
			uemsIntegEvent.setProperties(featureProps);

			IntegrationEventListenerHandler.getInstance().invokeIntegrationFeatureUpdateListeners(uemsIntegEvent);

		} catch (DCAPIException e) {
			SyMLogger.error(this.logger, sourceClass, "updateappFeatureSettings", "DCAPIException occurred while updating application feature details", e);
			// Keeps DCAPIException codes intact; anything else becomes a generic 500 below.
			throw e;
		} catch (Exception e) {
			SyMLogger.error(this.logger, sourceClass, "updateappFeatureSettings", "Exception occurred while updating application feature details in Database", e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Error occurred, please refer logs");
		}

		return Response.ok().build();

	}

    /**
     * Saves server settings for HelpDesk, HelpDeskOD, AssetExplorer or ServiceDeskPlusOP and
     * returns the table the caller checks for errorMsg and errorCode. When one of the first three
     * is enabled for the first time, the other two are registered through
     * createIntegrationApplication with 2 and the chosen one with 1. Integrated users are moved
     * with changeIntegratedUsers as part of that step.
     */
    public Hashtable updateHelpDeskApplicationSettings(final Map appServerdetails, final Long customerID, final String appName, final HttpServletRequest request, Hashtable serverResponse) throws Exception {
        Properties serverProps = new Properties();
        // Replaces the empty Properties created on the line above.
        serverProps = SolutionUtil.getInstance().constructServerProps(appName, appServerdetails);
        if (appName.equalsIgnoreCase("HelpDesk") || appName.equalsIgnoreCase("AssetExplorer")) {
            ApiFactoryProvider.getIntegrationUtilAPI().updateConnectionStatus("connectionStatus", "0", "connectionModified", true);
            // The compatibility result becomes the response and is not examined here; the caller
            // checks it only after the settings below have been saved.
            serverResponse = SolutionUtil.getInstance().checkIntegrationCompatablity(appName, serverProps, true);
        }
        final Properties sdpProps = SolutionUtil.getInstance().getServerSettings("HelpDesk");
        boolean isSDPEnabled = false;
        boolean isAEnabled = false;
        boolean isSDPODEnabled = false;
        boolean isSDPOnpremEnabled = false;
        // A per-product suffix is added to this key, which is then passed to
        // updateIntegrationFirstCreatedTime; ServiceDeskPlusOP leaves the prefix unchanged.
        String meTrackKey = "INTEGRATIONS_SETTINGS.sdp.";
        if (sdpProps != null) {
            // When a settings entry exists, its IS_ENABLED must be a non-null Boolean. Otherwise
            // unboxing throws. The same applies to the reads below, except HelpDeskOD's, where a
            // null counts as false.
            isSDPEnabled = (boolean)sdpProps.get("IS_ENABLED");
        }
        final Properties props = SolutionUtil.getInstance().getServerSettings("AssetExplorer");
        if (props != null) {
            isAEnabled = (boolean)props.get("IS_ENABLED");
        }
        final Properties sdpodProps = SolutionUtil.getInstance().getServerSettings("HelpDeskOD");
        if (sdpodProps != null && sdpodProps.get("IS_ENABLED") != null) {
            isSDPODEnabled = (boolean)sdpodProps.get("IS_ENABLED");
        }
        final Properties sdpophybridProps = SolutionUtil.getInstance().getServerSettings("ServiceDeskPlusOP");
        if (sdpophybridProps != null) {
            isSDPOnpremEnabled = (boolean)sdpophybridProps.get("IS_ENABLED");
        }
        // If HelpDesk was not enabled yet, the other two products are registered first and
        // HelpDesk last.
        if (appName.equalsIgnoreCase("HelpDesk")) {
            Long appId = -1L;
            if (!isSDPEnabled) {
                SolutionUtil.getInstance().createIntegrationApplication("HelpDeskOD", 2);
                appId = SolutionUtil.getInstance().getIntegratedApplicationId("HelpDeskOD");
                SolutionUtil.getInstance().changeIntegratedUsers(appId);
                SolutionUtil.getInstance().createIntegrationApplication("AssetExplorer", 2);
                appId = SolutionUtil.getInstance().getIntegratedApplicationId("AssetExplorer");
                SolutionUtil.getInstance().changeIntegratedUsers(appId);
                SolutionUtil.getInstance().createIntegrationApplication("HelpDesk", 1);
            }
            SolutionUtil.getInstance().addOrUpdateServerSettings("HelpDesk", serverProps);
            // Creates an ApiImpl by reflection and reports a started status to the help desk once
            // the settings are saved.
            ApiImpl.class.newInstance().postDCStatustoSDP(200, "started", "Successfully started");
            meTrackKey += "configureSDP";
            // The cached base URL is dropped so that the next connection uses the new settings.
            CacheAccess.getStringImpl().ServerCache.key("helpDeskBaseURLForConnection").remove();
        }
        else if (appName.equalsIgnoreCase("HelpDeskOD")) {
            // Refused before anything changes, including the keystore deletion below, while the
            // on-premise hybrid integration is active.
            if (isSDPOnpremEnabled) {
                throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(110041L), "ServiceDeskOP Integrated..Delete the Integration to proceed with ServiceDeskOnDemand Integration", new String[0]);
            }
            Long appId = -1L;
            SolutionUtil.getInstance().deleteIntegKeystoreFile();
            if (!isSDPODEnabled) {
                SolutionUtil.getInstance().createIntegrationApplication("HelpDesk", 2);
                appId = SolutionUtil.getInstance().getIntegratedApplicationId("HelpDesk");
                SolutionUtil.getInstance().changeIntegratedUsers(appId);
                appId = SolutionUtil.getInstance().getIntegratedApplicationId("AssetExplorer");
                SolutionUtil.getInstance().createIntegrationApplication("AssetExplorer", 2);
                SolutionUtil.getInstance().changeIntegratedUsers(appId);
                SolutionUtil.getInstance().createIntegrationApplication("HelpDeskOD", 1);
            }
            // Merges the constructed properties into the caller's map before enabling. The
            // settings are stored only when the response has no errorCode or has errorCode 0.
            appServerdetails.putAll(serverProps);
            serverResponse = SolutionUtil.getInstance().enableIntegration(appName, appServerdetails, request, customerID);
            if (!serverResponse.containsKey("errorCode") || (long)serverResponse.get("errorCode") == 0L) {
                SolutionUtil.getInstance().addOrUpdateServerSettings("HelpDeskOD", serverProps);
            }
            meTrackKey += "configureSDPOD";
        }
        else if (appName.equalsIgnoreCase("AssetExplorer")) {
            Long appId = -1L;
            // Unlike HelpDesk, AssetExplorer saves its settings before registering the
            // applications.
            SolutionUtil.getInstance().addOrUpdateServerSettings("AssetExplorer", serverProps);
            if (!isAEnabled) {
                SolutionUtil.getInstance().createIntegrationApplication("HelpDeskOD", 2);
                appId = SolutionUtil.getInstance().getIntegratedApplicationId("HelpDeskOD");
                SolutionUtil.getInstance().changeIntegratedUsers(appId);
                SolutionUtil.getInstance().createIntegrationApplication("HelpDesk", 2);
                appId = SolutionUtil.getInstance().getIntegratedApplicationId("HelpDesk");
                SolutionUtil.getInstance().changeIntegratedUsers(appId);
                SolutionUtil.getInstance().createIntegrationApplication("AssetExplorer", 1);
            }
            CacheAccess.getStringImpl().ServerCache.key("helpDeskBaseURLForConnection").remove();
            meTrackKey += "configureAE";
        }
        else if (appName.equalsIgnoreCase("ServiceDeskPlusOP")) {
            // The mirror rule: the hybrid integration is refused while on-demand is enabled. Its
            // settings are saved whatever enableIntegration returns.
            if (isSDPODEnabled) {
                throw new DCAPIException(Response.Status.FORBIDDEN, Long.valueOf(110041L), "ServiceDeskOnDemand Integrated..Delete the Integration to proceed with ServiceDeskOP Integration", new String[0]);
            }
            serverResponse = SolutionUtil.getInstance().enableIntegration(appName, appServerdetails, request, customerID);
            SolutionUtil.getInstance().addOrUpdateServerSettings("ServiceDeskPlusOP", serverProps);
        }
        SolutionUtil.getInstance().updateIntegrationFirstCreatedTime(meTrackKey);
        return serverResponse;
    }

    /**
     * Describes one request template feature as a table with SDPRequestTemplate, isDeleted and
     * isMandated, plus type and serviceApplicable when a type parameter is given. As a side effect
     * it may write a fetched SSP template, a detected template type or the inactive flag.
     */
    public Hashtable getTemplateDetails(final String templateFeatureName, final String templDeletedParamName, final String templMandatedParamName, final String templateFeatureType) throws DataAccessException {
        final Hashtable templateDetails = new Hashtable();
        boolean templateInactive = SolutionUtil.getInstance().getIntegrationParams(templDeletedParamName);
        final boolean templateHasMandatory = SolutionUtil.getInstance().getIntegrationParams(templMandatedParamName);
        String templateName = SolutionUtil.getInstance().getIntegrationParamsValue(templateFeatureName);
        final String sdpLicense = SolutionUtil.getInstance().getIntegrationParamsValue("SDP_LICENSE");
        final SDPIntegrationDBUtil sdpIntegrationDBUtil = SDPIntegrationDBUtil.getInstance();
        if (templateFeatureType != null) {
            String templateType = "";
            boolean serviceApplicable = true;
            // Standard and Professional help-desk licenses mark service templates as not
            // applicable; any other license, or none, leaves them applicable.
            if (sdpLicense != null && !sdpLicense.isEmpty() && (sdpLicense.equalsIgnoreCase("Standard") || sdpLicense.equalsIgnoreCase("Professional"))) {
                serviceApplicable = false;
            }
            // For the SSP feature with no stored template, the package template from
            // getSDPRequestTemplate(1L) is pushed to the help desk and used as the name. Failures
            // are only logged, and the name then stays empty.
            if (templateFeatureName.contains("SDP_SSP_TEMPLATE") && (templateName == null || templateName.isEmpty())) {
                try {
                    final String sspTemplate = SWPackageUtil.getInstance().getSDPRequestTemplate(1L);
                    if (!sspTemplate.isEmpty()) {
                        sdpIntegrationDBUtil.addSSPTemplateToSDP(sspTemplate);
                        templateName = sspTemplate;
                    }
                }
                catch (Exception e) {
                    SyMLogger.error(this.logger, IntegrationService.sourceClass, "getTemplateDetails", "Exception while updating Template Details to SSP ", e);
                }
            }
            // The default template name, or no name at all, always has type "incident".
            if (templateName == null || templateName.equalsIgnoreCase("Default Request") || templateName.isEmpty()) {
                templateType = "incident";
            }
            else {
                templateType = SolutionUtil.getInstance().getIntegrationParamsValue(templateFeatureType);
                if (templateType == null || templateType.isEmpty()) {
                    // With no stored type, the type is looked up. "deleted" persistently sets the
                    // inactive flag and falls back to "incident". "incident" or "service" is
                    // cached into the type parameter, and any other value is returned without
                    // caching.
                    templateType = sdpIntegrationDBUtil.getTemplateType(templateName);
                    if (templateType.equalsIgnoreCase("deleted")) {
                        SolutionUtil.getInstance().setIntegrationMode(Boolean.valueOf(true), templDeletedParamName);
                        templateInactive = true;
                        templateType = "incident";
                    }
                    else if (templateType.equalsIgnoreCase("incident") || templateType.equalsIgnoreCase("service")) {
                        SolutionUtil.getInstance().updateIntegrationParameter(templateFeatureType, templateType);
                    }
                }
            }
            templateDetails.put("type", templateType);
            templateDetails.put("serviceApplicable", serviceApplicable);
        }
        // An empty name is reported as "Default Request" whether or not a type was resolved.
        if (templateName == null || templateName.isEmpty()) {
            templateName = "Default Request";
        }
        templateDetails.put("SDPRequestTemplate", templateName);
        templateDetails.put("isDeleted", templateInactive);
        templateDetails.put("isMandated", templateHasMandatory);
        return templateDetails;
    }

    @Override
    public Hashtable checkServerstatus(final String appName) throws DCAPIException {
        Hashtable serverStatus = new Hashtable();
        if (appName != null) {
            final SDPIntegrationDBUtil sdpIntegrationDBUtil = SDPIntegrationDBUtil.getInstance();
            if (appName.equalsIgnoreCase("HelpDesk")) {
                serverStatus = sdpIntegrationDBUtil.checkSDPserverStatus();
            }
            else if (appName.equalsIgnoreCase("HelpDeskOD")) {
                serverStatus = sdpIntegrationDBUtil.checkSDPODserverStatus();
            }
            else if (appName.equalsIgnoreCase("AssetExplorer")) {
                serverStatus = sdpIntegrationDBUtil.checkAEServerStatus();
            }
            else if (appName.equalsIgnoreCase("ServiceNow")) {
                serverStatus = IntegrationDBUtil.getInstance().checkServiceNowStatus();
            }
            else if (appName.equalsIgnoreCase("Jira")) {
                serverStatus = IntegrationDBUtil.getInstance().checkJiraStatus();
            }
            else if (appName.equalsIgnoreCase("ELA")) {
                try {
                    serverStatus = SIEMIntegrationCoreService.checkSIEMServerStatus();
                }
                catch (Exception e) {
                    // ELA failures that are already DCAPIExceptions are rewrapped; all others
                    // become a generic 500.
                    if (e instanceof DCAPIException) {
                        throw new DCAPIException(e);
                    }
                    this.logger.log(Level.SEVERE, "Exception ");
                    throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal server error", new String[0]);
                }
            }
            else {
                serverStatus = IntegrationFactoryProvider.getIntegrationServiceImpl(appName).checkServerstatus(appName);
            }
            return serverStatus;
        }
        throw new DCAPIException(DCAPIErrorCodes.HELPDESK_INPUT_MISSING, "APPName can't be empty", new String[0]);
    }

    @Override
    public Map getConnectionStatus(final String appName, final boolean isRetryConnect) throws DCAPIException {
        final boolean isIntegrated = ApiFactoryProvider.getIntegrationUtilAPI().isProductIntegrated(appName);
        Map<String, String> response = new HashMap<String, String>();
        if (isIntegrated) {
            final ArrayList<String> integrationApps = new ArrayList<String>();
            Collections.addAll(integrationApps, "AssetExplorer", "ServiceDeskPlus");
            if (integrationApps.contains(appName)) {
                response = this.verifyAppChecks(appName);
                if (isRetryConnect) {
                    // a user lacking the required role gets no retry
                    if (response != null && !response.isEmpty() && !Boolean.valueOf(response.get("connectionStatus").toString()) && response.get("errorCode").toString().equalsIgnoreCase(DCAPIErrorCodes.INSUFFICIENT_ROLE.toString())) {
                        return response;
                    }
                    // The retry replaces the response, which is empty if the retry failed;
                    // IntegratedServer is added either way.
                    response = this.getRetryConnectionStatus(appName);
                }
                response.put("IntegratedServer", SolutionUtil.getInstance().getBaseUrlForAppName(appName));
            }
            else {
                response.put("connectionStatus", Boolean.TRUE.toString());
            }
        }
        else {
            response.put("connectionStatus", Boolean.FALSE.toString());
            response.put("errorCode", DCAPIErrorCodes.NOT_INTEGRATED.toString());
            response.put("errorMessage", I18N.getMsg("dc.common.application.not.integrated", new Object[] { appName }));
        }
        return response;
    }

    /**
     * Checks preconditions before reporting connection details and records each failure as the
     * stored connectionStatus. connectionStatus is read first, so the final reset sees the state
     * from before this call.
     */
    private Map<String, String> verifyAppChecks(final String appName) {
        this.logger.log(Level.INFO, "verifyBundledAppChecks() for appName : {0}", appName);
        final String connectionStatus = SolutionUtil.getInstance().getIntegrationParamsValue("connectionStatus");
        if (SolutionUtil.getInstance().isBundledIntegration()) {
            Long loginID = null;
            try {
                loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            }
            catch (Exception e) {
                this.logger.log(Level.INFO, "Exception while loginID for the user.");
            }
            // In bundled mode, an unknown login, or a point-product setup where the user lacks
            // Integ_Asset, stores INSUFFICIENT_ROLE and returns immediately.
            if (loginID == null || (SolutionUtil.getInstance().isPointProductIntegration() && !DMUserHandler.isUserInRole(loginID, "Integ_Asset"))) {
                ApiFactoryProvider.getIntegrationUtilAPI().updateConnectionStatus("connectionStatus", DCAPIErrorCodes.INSUFFICIENT_ROLE.toString(), "connectionModified", false);
                return ApiFactoryProvider.getIntegrationUtilAPI().getConnectionDetails(appName);
            }
        }
        Long buildNumber = null;
        // If the build-number lookup for ServiceDeskPlus throws, the build number stays null.
        // AssetExplorer uses the AE build number, and any other name gets 0 so that it passes the
        // null check.
        switch (appName) {
            case "ServiceDeskPlus": {
                try {
                    buildNumber = SdpFactoryProvider.getSdpRequestObj().getSDPBuildNumber();
                    break;
                }
                catch (Exception e) {
                    this.logger.log(Level.INFO, "Exception while getting the SDP build number.");
                    break;
                }
            }
            case "AssetExplorer": {
                buildNumber = SdpRequestImpl.getInstance().getAEBuildNumber();
                break;
            }
            default: {
                buildNumber = 0L;
                break;
            }
        }
        // A missing build number stores BUILDNO_NOT_UPDATED and returns the details.
        if (buildNumber == null) {
            ApiFactoryProvider.getIntegrationUtilAPI().updateConnectionStatus("connectionStatus", DCAPIErrorCodes.BUILDNO_NOT_UPDATED.toString(), "connectionModified", false);
            return ApiFactoryProvider.getIntegrationUtilAPI().getConnectionDetails(appName);
        }
        // Once the checks pass, a stored failure code from either check is cleared back to "0";
        // any other stored code is left as it is.
        if (connectionStatus != null && !connectionStatus.equals("0") && (connectionStatus.equals(DCAPIErrorCodes.BUILDNO_NOT_UPDATED.toString()) || connectionStatus.equals(DCAPIErrorCodes.INSUFFICIENT_ROLE.toString()))) {
            ApiFactoryProvider.getIntegrationUtilAPI().updateConnectionStatus("connectionStatus", "0", "connectionModified", true);
        }
        return ApiFactoryProvider.getIntegrationUtilAPI().getConnectionDetails(appName);
    }

    @Override
    public Response disableSettings(final DCUser dcUser, final Long customerID, final Map appServerdetails, final String appName, final HttpServletRequest servletRequest) throws DCAPIException {
        String status = "success";
        final UEMSIntegrationEvent uemsIntegEvent = new UEMSIntegrationEvent(appName);
        if (appName != null) {
            status = SolutionUtil.getInstance().disableIntegration(dcUser, customerID, appServerdetails, appName);
            if (!status.equalsIgnoreCase("success")) {
                throw new DCAPIException(DCAPIErrorCodes.INTEGRATED_APP_DISABLE_SPC, "Unable to disable application integration", new String[0]);
            }
            IntegrationEventListenerHandler.getInstance().invokeIntegrationDeletedListeners(uemsIntegEvent);
            return Response.ok().build();
        }
        throw new DCAPIException(DCAPIErrorCodes.HELPDESK_INPUT_MISSING, "APPName can't be empty", new String[0]);
    }

    @Override
    public Hashtable addIntegrationParam(DCUser user, String param_name, String param_value) {
        final Hashtable responseMap = new Hashtable();
        final ServiceNowUtil util = ServiceNowUtil.getInstance();
        
        try {
            if (param_name != null && param_value != null) {
                if (param_name.equalsIgnoreCase("MODELID_POSTING_NEWFLOW")) {
                    util.updateServiceNowParameter("MODELID_POSTING_NEWFLOW", param_value);
                } else if (param_name.equalsIgnoreCase("IS_SWITCH_TO_SERVER") && Boolean.valueOf(param_value)) {
                    util.updateServiceNowParameter("IS_SWITCH_TO_SERVER", param_value);
                } else if (param_name.equalsIgnoreCase("MODIFY_PERIODIC_TIME")) {
                    // The cache entry of the same name is dropped before the stored value is read.
                    // param_value is not used in this branch.
                    ApiFactoryProvider.getCacheAccessAPI().removeCache("modifyPeriodicTime");
                    final String time_in_hrs = SolutionUtil.getInstance().getIntegrationParamsValue("modifyPeriodicTime");
                    // Reschedule the unmanaged SDP asset cleanup only for periods of at least 24 hours
                    if (time_in_hrs != null && !time_in_hrs.isEmpty() && StringUtils.isNumeric(time_in_hrs) && Integer.parseInt(time_in_hrs) >= 24) {
                        final SchedulerProviderInterface schedulerAPI = ApiFactoryProvider.getSchedulerAPI();
                        new CleanUpUnmanagedSDPAssetTask();
                        if (schedulerAPI.isScheduleCreated("RemoveUnmanagedSDPAssetScheduler") && SolutionUtil.getInstance().isBundledIntegration()) {
                            final SchedulerProviderInterface schedulerAPI1 = ApiFactoryProvider.getSchedulerAPI();
                            new CleanUpUnmanagedSDPAssetTask();
                            schedulerAPI1.removeScheduler("RemoveUnmanagedSDPAssetScheduler");
                            // The old schedule is removed and recreated with the stored hour
                            // count, for example "48". The parameter is then overwritten with
                            // "Task Rescheduled", which fails isNumeric, so later calls do nothing
                            // until a new number is stored. Without an existing schedule or
                            // bundled mode nothing happens, yet the result is still "success".
                            new CleanUpUnmanagedSDPAssetTask().createOrUpdateRemoveUnmanagedSDPAssetTask(time_in_hrs, 1);
                            SolutionUtil.getInstance().updateIntegrationParameter("modifyPeriodicTime", "Task Rescheduled");
                        }
                    }
                } else if (param_name.equalsIgnoreCase("INTEGRATION_DISABLED")) {
                    SolutionUtil.getInstance().updateIntegrationParameter("INTEGRATION_DISABLED", param_value);
                } else if (param_name.equalsIgnoreCase("showSGCBanner")) {
                    ServiceNowUtil.getInstance().setSgcBannerStatus(user.getUserID(), Boolean.parseBoolean(param_value));
                } else if (param_name.equalsIgnoreCase("MSP_BUNDLED")) {
                    SolutionUtil.getInstance().updateIntegrationParameter("MSP_BUNDLED", param_value);
                } else if (param_name.equalsIgnoreCase("SKIP_CUSTOMER_ASSOCIATION")) {
                    SolutionUtil.getInstance().updateIntegrationParameter("SKIP_CUSTOMER_ASSOCIATION", param_value);
                } else if (param_name.equalsIgnoreCase("ONPREM_DIRECT")) {
                    SolutionUtil.getInstance().updateIntegrationParameter("ONPREM_DIRECT", param_value);
                } else if (param_name.equalsIgnoreCase("CUSTOM_ASSET_TAG_FIELD")) {
                    util.updateServiceNowParameter("CUSTOM_ASSET_TAG_FIELD", param_value);
                } else if (param_name.equalsIgnoreCase("CUSTOM_ASSIGNED_TO_FIELD")) {
                    util.updateServiceNowParameter("CUSTOM_ASSIGNED_TO_FIELD", param_value);
                } else if (param_name.equalsIgnoreCase("SERVICENOW_USERMAPPING_CRITERIA")) {
                    util.updateServiceNowParameter("SERVICENOW_USERMAPPING_CRITERIA", param_value);
                } else if (param_name.equalsIgnoreCase("SGC_BATCH_SIZE")) {
                    // A non-numeric size throws and gives "failed", and zero or negative sizes are
                    // refused the same way.
                    final int batchSize = Integer.parseInt(param_value);
                    if (batchSize <= 0) {
                        throw new Exception("Batch Size is invalid");
                    }
                    SGCBatchUtil.setBatchSize(batchSize);
                } else if (param_name.equalsIgnoreCase("SGC_BATCH_SCHEDULER_INTERVAL")) {
                    // The interval is stored, and the batch scheduler enabled, only when the
                    // service graph connector and asset data sync are both on. Otherwise only a
                    // log entry is written and the result is still "success".
                    if (ServiceNowUtil.getInstance().getIsServiceGraphEnabled() && ServiceNowUtil.getInstance().isAssetDataSyncEnabled()) {
                        final int minuteInterval = Integer.parseInt(param_value);
                        if (minuteInterval <= 0) {
                            throw new Exception("Scheduler interval is invalid");
                        }
                        ServiceNowUtil.getInstance().updateServiceNowParameter("SGC_BATCH_SCHEDULER_INTERVAL", String.valueOf(minuteInterval));
                        SGCBatchProcessorTask.setSchedulerState(true);
                    }
                    else {
                        logger.log(Level.SEVERE, "Unable to update batch scheduler interval - Service Graph Connector is not enabled");
                    }
                }
                else if (param_name.equalsIgnoreCase("AP_SUPPORTED_MODULES")) {
                    SolutionUtil.getInstance().updateIntegrationParameter("AP_SUPPORTED_MODULES", param_value);
                }
                else if (CustomerInfoUtil.getInstance().isMSP() && param_name.equalsIgnoreCase("ASSET_SYNC_CUST_IDS")) {
                    final String[] customerIdStrArr = param_value.split(",");
                    final Set<Long> customerIds = new HashSet<>();
                    final StringBuilder validatedCustomerIdStr = new StringBuilder();
                    // Each ID must parse and name an existing customer, or the whole update fails
                    // and nothing is stored. Duplicates are dropped in first-seen order, so "5, 7,
                    // 5" is stored as "5,7". An empty value fails because "" cannot be parsed,
                    // while "," splits into no elements and stores nothing.
                    for (final String customerIdStr : customerIdStrArr) {
                        final Long customerId = Long.parseLong(customerIdStr.trim());
                        final String customerName = CustomerInfoUtil.getInstance().getCustomerName(customerId);
                        if (customerName == null || customerName.isEmpty()) {
                            throw new Exception("CustomerID - " + customerId + " is invalid");
                        }
                        if(!customerIds.contains(customerId)) {
                            customerIds.add(customerId);
                            validatedCustomerIdStr.append(customerId).append(",");
                        }
                    }
                    if (validatedCustomerIdStr.length() > 0) {
                        // substring drops the trailing comma appended after the last ID.
                        ServiceNowUtil.getInstance().updateServiceNowParameter("ASSET_SYNC_CUST_IDS", validatedCustomerIdStr.substring(0, validatedCustomerIdStr.length() - 1));
                    }
                } else {
                    final String result = "Invalid Parameter Name";
                    responseMap.put("result", result);
                }
                if (!responseMap.containsKey("result")) {
                    final String result = "success";
                    responseMap.put("result", result);
                }
            }
        } catch (final Exception e) {
            SyMLogger.error(this.logger, IntegrationService.sourceClass, "addIntegrationParam", "Exception occurred while adding Custom Integrationparam ", e);
            final String result = "failed";
            responseMap.put("result", result);
        }
        return responseMap;
    }

    @Override
    public Hashtable updateIntegParam(String param_name, String param_value) throws DCAPIException {
        final Hashtable responseMap = new Hashtable();
        boolean status = false;
        try {
            this.logger.log(Level.INFO, "updateIntegParam method invoked for param_name : {0}", param_name);
            if (param_name != null && param_value != null && (param_value.equalsIgnoreCase(Boolean.TRUE.toString()) || param_value.equalsIgnoreCase(Boolean.FALSE.toString()))) {
                if (param_name.equalsIgnoreCase("MSP_BUNDLED")) {
                    SolutionUtil.getInstance().updateIntegrationParameter("MSP_BUNDLED", param_value.toLowerCase());
                    status = true;
                } else if (param_name.equalsIgnoreCase("SKIP_CUSTOMER_ASSOCIATION")) {
                    SolutionUtil.getInstance().updateIntegrationParameter("SKIP_CUSTOMER_ASSOCIATION", param_value);
                    status = true;
                }
            }
        } catch (final Exception e) {
            this.logger.log(Level.WARNING, "exception in updateIntegParam for param_name : {0}. {1}", new Object[] { param_name, e });
        }
        final String result = status ? "success" : "failed";
        responseMap.put("result", result);
        return responseMap;
    }

    @Override
    public Hashtable setAssetLimit(String limit) {
        final ServiceNowUtil util = ServiceNowUtil.getInstance();
        util.updateServiceNowParameter("ASSET_LIMIT", limit);
        return null;
    }

    @Override
    public Hashtable checkJiraAddonStatus() throws DCAPIException {
        final Hashtable response = new Hashtable();
        int code = 0;
        try {
            // The add-on status code from IntegrationDBUtil is returned unchanged under
            // addonStatus.
            code = IntegrationDBUtil.getInstance().checkAddOnStatus();
        } catch (final Exception e) {
            SyMLogger.error(this.logger, IntegrationService.sourceClass, "checkjiraddonstatus", "Exception occurred while checking jiraaddon status", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Error occurred, please refer logs", new String[0]);
        }
        response.put("addonStatus", code);
        return response;
    }

    @Override
    public Hashtable checkServicenowPrivileges(DCUser user, Long customerID) throws DCAPIException {
        final Hashtable response = new Hashtable();
        String responseStr = "";
        try {
            // With the service graph connector enabled, a fixed message is returned without
            // querying the server.
            if(ServiceNowUtil.getInstance().getIsServiceGraphEnabled()) {
                responseStr = "Table access enabled for web services";
            } else {
                responseStr = IntegrationDBUtil.getInstance().checkServicenowPrivileges(customerID, user.getLoginID());
            }
        } catch (Exception e) {
            SyMLogger.error(this.logger, IntegrationService.sourceClass, "checkServicenowPrivileges", "Exception occurred while checking servicenow privileges", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Error occurred, please refer logs", new String[0]);
        }
        response.put("status", responseStr);
        return response;
    }

    @Override
    public Hashtable helpdeskAdditionalSettings(DCUser dcUser, Long customerID, String appName) throws DCAPIException {
        Hashtable helpdeskAdditionalSettings = new Hashtable<>();
        try {

            if(appName == null) {
                throw new DCAPIException(DCAPIErrorCodes.HELPDESK_INPUT_MISSING, "APPName can't be empty", new String[0]);
            }else if(appName.equalsIgnoreCase("ServiceNow")) {
                ServiceNowUtil serviceNowUtil = ServiceNowUtil.getInstance();
                // String.valueOf turns a missing parameter into the string "null".
                helpdeskAdditionalSettings.put("isDataSyncFailed", String.valueOf(serviceNowUtil.getServiceNowParameter("IS_DATA_SYNC_FAILED")));
                Properties proxyProps = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration();
                String proxyDefined = SyMUtil.getSyMParameter("proxy_defined");
                String groupList[] = {"ServiceNow"};
                JSONArray consentList = PrivacySettingsUtil.getConsentByGroup(groupList);
                ArrayList listdata = new ArrayList();
                // Each consent JSON object is copied into a HashMap key by key, and the values
                // keep their JSON types.
                if(consentList != null && consentList.length() > 0) {
                    for (int i = 0; i < consentList.length(); i++) {
                        JSONObject consent = consentList.getJSONObject(i);
                        HashMap map = new HashMap();
                        Iterator<String> keysItr = consent.keys();
                        while (keysItr.hasNext()) {
                            String key = keysItr.next();
                            Object value = consent.get(key);
                            map.put(key, value);
                        }
                        listdata.add(map);
                    }
                }
                helpdeskAdditionalSettings.put("consentList", listdata);
                Boolean proxy = true;
                Boolean closedNetwork = false;
                // A defined proxy always reports proxy true, plus closedNetwork when
                // DownloadManager.proxyType is 3; the DownloadManager instance itself is not kept.
                // Without a defined proxy, proxy is false only when the proxy configuration is
                // empty.
                if(proxyDefined != null && !proxyDefined.equalsIgnoreCase("false")) {
                    DownloadManager.getInstance();
                    if(DownloadManager.proxyType == 3) {
                        closedNetwork = true;
                    }
                }
                else {
                    logger.log(Level.FINE, "proxyDefisDataSyncFailedined : "+proxyDefined);
                    if(proxyProps.isEmpty()) {
                        logger.log(Level.INFO, "proxyProps.isEmpty() : "+proxyProps.isEmpty());
                        proxy = false;
                    }
                }
                helpdeskAdditionalSettings.put("proxy", proxy);
                helpdeskAdditionalSettings.put("closedNetwork", closedNetwork);
                helpdeskAdditionalSettings.put("showSGCBanner", serviceNowUtil.isSgcBannerEnabled(dcUser.getUserID()));
            }else if(appName.equalsIgnoreCase("Jira")) {
                SolutionUtil solutionUtil = SolutionUtil.getInstance();
                String isJiraPluginEnabled = solutionUtil.getIntegrationParamsValue("Jira_Plugin_Enabled");
                // A missing plugin parameter is reported as the string "null".
                if(isJiraPluginEnabled != null) {
                    helpdeskAdditionalSettings.put("isJiraPluginEnabled", isJiraPluginEnabled);
                }
                else{
                    helpdeskAdditionalSettings.put("isJiraPluginEnabled", "null");
                }
            }else if(appName.equalsIgnoreCase("HelpDesk") || appName.equalsIgnoreCase("HelpDeskOD") || appName.equalsIgnoreCase("AssetExplorer")) {
                CustomerInfoUtil custInfoUtil = CustomerInfoUtil.getInstance();
                boolean isMSP = custInfoUtil.isMSP();
                SolutionUtil solutionUtil = SolutionUtil.getInstance();
                Properties sdpProps = solutionUtil.getServerSettings("HelpDesk");
                boolean isSDPEnabled = false;
                boolean isAEnabled = false;
                boolean isSDPODEnabled = false;
                SDPIntegrationDBUtil sdpIntegrationDBUtil = SDPIntegrationDBUtil.getInstance();
                // Each IS_ENABLED flag stays false when its settings are absent. A present
                // settings object without IS_ENABLED makes the boolean cast throw, except for
                // HelpDeskOD, whose flag then stays false. So isSDPEnabled
                // or isAEnabled being true also means sdpProps or props is non-null, which the
                // protocol lookup below relies on.
                if(sdpProps != null) {
                    isSDPEnabled = (boolean)sdpProps.get("IS_ENABLED");
                }
                Properties props = solutionUtil.getServerSettings("AssetExplorer");
                if(props != null) {
                    isAEnabled = (boolean) props.get("IS_ENABLED");
                }
                Properties sdpodProps = solutionUtil.getServerSettings("HelpDeskOD");
                if(sdpodProps != null && sdpodProps.get("IS_ENABLED") != null) {
                    isSDPODEnabled = (boolean)sdpodProps.get("IS_ENABLED");
                }
                String sdpAssetDelValue = solutionUtil.getAssetDelValue();
                helpdeskAdditionalSettings.put("isSDPEnabled", isSDPEnabled);
                helpdeskAdditionalSettings.put("isAEnabled", isAEnabled);
                helpdeskAdditionalSettings.put("isSDPODEnabled", isSDPODEnabled);
                // The SDP build compatibility check runs only when neither AssetExplorer nor
                // on-demand is enabled.
                if(!isAEnabled && !isSDPODEnabled) {
                    IntegrationDBUtil integrationDBUtil = IntegrationDBUtil.getInstance();
                    boolean isSDPCompatible = integrationDBUtil.checkSDPBuildCompatabilityAPIKey();
                    helpdeskAdditionalSettings.put("isSDPCompatible", isSDPCompatible);
                }
                if(isSDPODEnabled) {
                    String assetDelValue = null;
                    // Same rule as the on-demand branch of getFeatureSettings, except that a
                    // missing state ID is reported as "" instead of the key being left out.
                    if(sdpAssetDelValue != null && !sdpAssetDelValue.isEmpty() && !sdpAssetDelValue.equalsIgnoreCase("none") && !sdpAssetDelValue.equalsIgnoreCase("delete")) {
                        assetDelValue = solutionUtil.getAssetStateId();
                        if(assetDelValue != null && !assetDelValue.isEmpty()) {
                            helpdeskAdditionalSettings.put("sdpodAssetId", assetDelValue);
                        }
                        else {
                            helpdeskAdditionalSettings.put("sdpodAssetId", "");
                        }
                    }
                }
                // The SSP approval check runs only for users with the Ssp_Epr role.
                if(dcUser.isUserInRole("Ssp_Epr")) {
                    SWPackageUtil spw = SWPackageUtil.getInstance();
                    helpdeskAdditionalSettings.put("isSSPApprovalUsed", spw.checkIsSSPPkgPublishedWithApproval());
                }else{
                    helpdeskAdditionalSettings.put("isSSPApprovalUsed", false);
                }
                String proxyDefined = SyMUtil.getSyMParameter("proxy_defined");
                if((proxyDefined != null) && (proxyDefined.equalsIgnoreCase("true"))) {
                    helpdeskAdditionalSettings.put("proxyDefined", true);
                }
                else {
                    helpdeskAdditionalSettings.put("proxyDefined", false);
                }

                Properties prop = AgentSettingsUtil.getAgentSettings(customerID);
                if(prop != null) {
                    // SHOW_SEND_REQ_MENU must be a non-null Boolean whenever agent settings exist.
                    helpdeskAdditionalSettings.put("showHelpDeskInfoMSG", (boolean)prop.get("SHOW_SEND_REQ_MENU"));
                }
                else {
                    helpdeskAdditionalSettings.put("showHelpDeskInfoMSG", false);
                }
                helpdeskAdditionalSettings.put("roadMapLinkStatus", SyMUtil.getSyMParameter("SDPRoadMapLink"));

                if(solutionUtil.isHTRIntegrationMode()) {
                    helpdeskAdditionalSettings.put("ticketsasRequest", "success");
                }
                boolean isMailServerConfigured = ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured();
                helpdeskAdditionalSettings.put("isMailServerConfigured", isMailServerConfigured);
                Hashtable productDetails = new Hashtable();
                JSONArray consentList = new JSONArray();
                // Point-product setups report status and consents for two products; other setups
                // report all three products and four consent groups.
                if (solutionUtil.isPointProductIntegration()) {
                    String pointProductList[] = {"helpdesk", "assetexplorer"};
                    String pointProductGroupList[] = {"ServiceDeskPlus", "AssetExplorer"};
                    productDetails = sdpIntegrationDBUtil.getProductStatus(pointProductList);
                    consentList = PrivacySettingsUtil.getConsentByGroup(pointProductGroupList);
                } else {
                    String productList[] = {"helpdeskod", "helpdesk", "assetexplorer"};
                    String groupList[] = {"ServiceDeskPlus", "ServiceDeskPlusOD", "AssetExplorer", "HelpDesk" };
                    productDetails = sdpIntegrationDBUtil.getProductStatus(productList);
                    consentList = PrivacySettingsUtil.getConsentByGroup(groupList);
                }
                helpdeskAdditionalSettings.put("productDetails", productDetails);
                ArrayList listdata = new ArrayList();
                if(consentList != null && consentList.length() > 0) {
                    for (int i = 0; i < consentList.length(); i++) {
                        JSONObject consent = consentList.getJSONObject(i);
                        HashMap map = new HashMap();
                        Iterator<String> keysItr = consent.keys();
                        while (keysItr.hasNext()) {
                            String key = keysItr.next();
                            Object value = consent.get(key);
                            map.put(key, value);
                        }
                        listdata.add(map);
                    }
                }
                helpdeskAdditionalSettings.put("consentList", listdata);
                String license = solutionUtil.getIntegrationParamsValue("SDP_LICENSE");
                String sdpLicense = solutionUtil.getIntegrationParamsValue("SDP_LICENSE_STANDARD");
                if((sdpLicense != null) && (sdpLicense.equalsIgnoreCase("true"))) {
                    helpdeskAdditionalSettings.put("isStandard", true);
                } else {
                    helpdeskAdditionalSettings.put("isStandard", false);
                }
                String sdpLicenseCngInfo;
                boolean isLicenseChanged;
                // Detects a license change once. A stored license "Standard" with SDP enabled and
                // SDP_LICENSE_STANDARD "false" flips the flag to "true" and reports
                // "Enterprise-standard" with isLicenseChanged false. Because the flag is updated,
                // the next call falls into the else branch.
                if(license != null && !license.isEmpty() && license.equalsIgnoreCase("Standard") && isSDPEnabled && (sdpLicense != null && !sdpLicense.isEmpty() && sdpLicense.equalsIgnoreCase("false"))) {
                    isLicenseChanged = false;
                    helpdeskAdditionalSettings.put("isLicenseChanged", isLicenseChanged);
                    sdpLicenseCngInfo = "Enterprise-standard";
                    helpdeskAdditionalSettings.put("sdpLicenseCngInfo", sdpLicenseCngInfo);
                    solutionUtil.updateIntegrationParameter("SDP_LICENSE_STANDARD","true");
                    helpdeskAdditionalSettings.put("isStandard", true);
                }
                else if(license != null && !license.isEmpty() && !license.equalsIgnoreCase("Standard") && isSDPEnabled && sdpLicense != null && sdpLicense.equalsIgnoreCase("true")){
                    sdpLicenseCngInfo = "With your Enterprise Edition, You can Perceive complete details on your Asset data.";
                    helpdeskAdditionalSettings.put("sdpLicenseCngInfo", sdpLicenseCngInfo);
                    isLicenseChanged = true;
                    helpdeskAdditionalSettings.put("isLicenseChanged", isLicenseChanged);
                    solutionUtil.updateIntegrationParameter("SDP_LICENSE_STANDARD","false");
                    solutionUtil.setIntegrationMode(true,"SDP_INV_INTEGRATION");
                    helpdeskAdditionalSettings.put("isStandard", false);
                }
                else {
                    helpdeskAdditionalSettings.put("isLicenseChanged", false);
                }
                boolean showTemplate = true;
                boolean sdpTemplateEnabled = solutionUtil.isTemplateConfigMode();
                // Template options stay visible unless SDP with templates is enabled and the
                // help-desk build fails the compatibility check, which uses 9420 for MSP and 9325
                // otherwise.
                if(isSDPEnabled && sdpTemplateEnabled) {
                    if(isMSP) {
                        showTemplate = sdpIntegrationDBUtil.checkSDPCompatablity(9420);
                    }
                    else {
                        showTemplate = sdpIntegrationDBUtil.checkSDPCompatablity(9325);
                    }
                }
                helpdeskAdditionalSettings.put("showTemplate", showTemplate);
                String protocol = null;
                // The SDP protocol is preferred. The AssetExplorer protocol is used only when SDP
                // is not enabled or has no stored protocol.
                if(isSDPEnabled && (sdpProps.getProperty("PROTOCOL") != null)) {
                    protocol = sdpProps.getProperty("PROTOCOL");
                }else if(isAEnabled && (props.getProperty("PROTOCOL") != null)){
                    protocol = props.getProperty("PROTOCOL");
                }
                // Only an http connection gets a secure-communication message, and AssetExplorer's
                // message takes precedence when it is enabled, even if SDP is enabled too.
                // enableSecureComm is false when the user's parameter is missing, empty or
                // "false", and true otherwise. https, or no enabled product, always gives true.
                if((protocol != null) && (protocol.equalsIgnoreCase("http")) && (isSDPEnabled || isAEnabled)) {
                    String msgString = "false";
                    if(isAEnabled) {
                        msgString = SyMUtil.getUserParameter(dcUser.getUserID(), "ASSETEX_ENABLE_SECURE_MSG");
                        helpdeskAdditionalSettings.put("enableSecurecomMsg", I18N.getMsg("dc.admin.helpdeskserversecuremsg", new Object[0]));
                        helpdeskAdditionalSettings.put("secureCommLink", "https://www.vendor.example/products/asset-explorer/help/introduction/change-web-server-port.html");
                    }
                    else {
                        msgString = SyMUtil.getUserParameter(dcUser.getUserID(), "SDP_ENABLE_SECURE_MSG");
                        if(!isMSP) {
                            helpdeskAdditionalSettings.put("enableSecurecomMsg", I18N.getMsg("dc.admin.helpdeskserversecuresdpmsg", new Object[0]));
                            helpdeskAdditionalSettings.put("secureCommLink", "https://help.vendor.example/introduction/install-ssl.html");
                        }
                        else {
                            helpdeskAdditionalSettings.put("enableSecurecomMsg", I18N.getMsg("dc.admin.helpdeskserversecuremsgmsp", new Object[0]));
                            helpdeskAdditionalSettings.put("secureCommLink", "https://www.vendor.example/products/service-desk-msp/help/installation-guide/documents/install-ssl.html");
                        }
                    }
                    if(msgString == null || msgString.equals("")) {
                        msgString = "false";
                    }
                    if(msgString != null && msgString.equalsIgnoreCase("false")) {
                        helpdeskAdditionalSettings.put("enableSecureComm", false);
                    }
                    else {
                        helpdeskAdditionalSettings.put("enableSecureComm", true);
                    }
                }
                else {
                    helpdeskAdditionalSettings.put("enableSecureComm", true);
                }
                LicenseProvider licenseProvider = LicenseProvider.getInstance();
                boolean isProfEdition = licenseProvider.isProfessionalEdition();
                helpdeskAdditionalSettings.put("isProfEdition", isProfEdition);
                boolean isToolsAddon = false;
                // getProductType must not return null for this comparison.
                if(DCLicenseHandler.getInstance().getProductType().equalsIgnoreCase("TOOLSADDON")) {
                    isToolsAddon = true;
                }
                else {
                    isToolsAddon = false;
                }
                helpdeskAdditionalSettings.put("isToolsAddon", isToolsAddon);
                boolean isPluginMode = DCPluginUtil.getInstance().isPlugin();
                helpdeskAdditionalSettings.put("isPluginMode", isPluginMode);
                helpdeskAdditionalSettings.put("invSchScanMsg","desktopcentral.admin.helpdeskserver.ITAssetScanTime");
                helpdeskAdditionalSettings.put("deviceScanMsg","desktopcentral.admin.helpdeskserver.MDMAssetScanTime");

                boolean bRemoveSDPLink = solutionUtil.removeSDPLinkEnabled();
                bRemoveSDPLink = bRemoveSDPLink || SyMUtil.isOEMMigratedBuild();
                String integModuleDisabled = solutionUtil.getIntegrationParamsValue("INTEGRATION_DISABLED");
                // removeSDPLink is true in any of three cases: the setting is on, the build is
                // OEM-migrated, or neither isDC() nor isMSP() holds and INTEGRATION_DISABLED is
                // "true". helpdeskIframeSettings applies the same rule.
                if(!CustomerInfoUtil.isDC() && !CustomerInfoUtil.getInstance().isMSP()){
                    if(!(integModuleDisabled == null || integModuleDisabled.isEmpty())){
                        if(integModuleDisabled.equalsIgnoreCase("true")){
                            bRemoveSDPLink = true;
                        }
                    }
                }
                helpdeskAdditionalSettings.put("removeSDPLink", bRemoveSDPLink);
                boolean disabled = ApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled("ADUpdateScheduler");
                helpdeskAdditionalSettings.put("disableADUpdateScheduler", disabled);
                SchedulerUtil schedulerUtil = new SchedulerUtil();
                // executionTime must return a Properties object for the nextScheduledTime read.
                Properties executionTime = schedulerUtil.executionTime("ADUpdateScheduler");
                helpdeskAdditionalSettings.put("adUpdateSchedulerDetails", executionTime.getProperty("nextScheduledTime"));
                boolean showSDPAutoAssignOwner= true;
                String postOwner = solutionUtil.getPostOwner();
                // The auto-assign owner option is hidden only for MSP with SDP enabled and owner
                // mapping "post", and only when the build fails the 9420 check.
                if(isSDPEnabled && postOwner != null && !postOwner.isEmpty() && postOwner.equalsIgnoreCase("post") && isMSP) {
                    showSDPAutoAssignOwner= sdpIntegrationDBUtil.checkSDPCompatablity(9420);
                }
                helpdeskAdditionalSettings.put("showSDPAutoAssignOwner", showSDPAutoAssignOwner);
            }else {
                IntegrationServiceInterface integrationServiceInterface = IntegrationFactoryProvider.getIntegrationServiceImpl(appName);
                // Factory results are merged into the still-empty table, so only the delegate's
                // keys are returned.
                helpdeskAdditionalSettings.putAll(integrationServiceInterface.helpdeskAdditionalSettings(dcUser, customerID, appName));
            }
        } catch (Exception e) {
            SyMLogger.error(logger,sourceClass,"helpdeskAdditionalSettings","Exception occurred while updating application feature details in Database",e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,DCAPIErrorCodes.INTERNAL_ERROR,"Internal Error occurred, please refer logs",new String[0]);
        }
        return helpdeskAdditionalSettings;
    }

    @Override
    public Hashtable checkBSPAddonStatus() throws DCAPIException {
        Hashtable response = new Hashtable();
        int addonstatus = 0;
        try {
            JSONArray addOnsArray = AddOnHandler.getInstance().getAddOnsDetails();
            if (addOnsArray != null && addOnsArray.length() > 0) {
                for (int it = 0; it < addOnsArray.length(); it++) {
                    JSONObject addOnJSON = addOnsArray.getJSONObject(it);
                    if (addOnJSON.has("add_on_name") && addOnJSON.getString("add_on_name").equalsIgnoreCase("BrowserSecurity")) {
                       addonstatus= addOnJSON.getInt("add_on_status");
                    }
                }

            }
        } catch (Exception e) {
           logger.log(Level.INFO,"Exception while getting bsp addon status",e);
        }
        Boolean status = false;
        if(addonstatus == 1 || addonstatus == 2)  {
            status = true;
        }
            
        response.put("addonStatus", status);
        return response;
    }

    @Override
    public Hashtable enableOrDisableBSPAddOn(DCUser dcUser, Map appServerdetails, Long customerID) throws DCAPIException {
        Hashtable response = new Hashtable();
        boolean status = false;
        try {
            Properties bspProps= SolutionUtil.getInstance().getServerSettings("BrowserSecurityPlus");
            if (bspProps!=null && !bspProps.isEmpty()) {
                response.put("updated_addon_status", status);
                response.put("error", "Integration details are already configured");
                return response;
            }
        }
        catch(SyMException e) {
            logger.log(Level.INFO,"Exception while getting bsp integration properties",e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Error occurred, while getting bsp integration details");
        }
        
        try {
            Set<String> keys = appServerdetails.keySet();
            // The request map is copied into a JSONObject, which the add-on handlers read.
            JSONObject jsonObject = new JSONObject();
            for(String key:keys) {
                jsonObject.put(key, appServerdetails.get(key));
            }
            status = AddOnHandler.getInstance().enableOrDisableAddOns(jsonObject);
            // After a successful toggle, MSP requests with apply_for_all_customers true apply it
            // to all customers; otherwise the per-customer status is updated. The final status is
            // the result of that second call.
            if(status) {
                boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
                if (isMSP && jsonObject.has("apply_for_all_customers") && jsonObject.getBoolean("apply_for_all_customers")) {
                    status = AddOnHandler.getInstance().enableOrDisableAddOnsForAllCustomers(jsonObject);
                } else {
                    status = AddOnHandler.getInstance().updateAddOnStatusForCustomers(jsonObject);
                }
            }
            response.put("updated_addon_status", status);
            if (!status) {
                // The error text is read from the same JSONObject passed to the handlers, with a
                // generic message as fallback when it has no "error" key.
                response.put("error", jsonObject.optString("error", "something went wrong"));
            }
        }catch(Exception e) {
            logger.log(Level.SEVERE, " *** Exception while updating status *** ", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Error occurred, when enable/disable bsp addon please refer logs");
        }
        return response;
    }

    @Override
    public Hashtable helpdeskIframeSettings(DCUser dcUser, Long customerID, HttpServletRequest servletRequest) throws DCAPIException {
        Hashtable helpdeskIframeSettings = new Hashtable();
        String jumpToaccess = (String) WebclientAPIFactoryProvider.getSessionAPI().getSessionAttribute(servletRequest, "jumpto");
        String isPuginLogin = (String) WebclientAPIFactoryProvider.getSessionAPI().getSessionAttribute(servletRequest, "isPuginLogin");
        String isJiraLogin = (String) WebclientAPIFactoryProvider.getSessionAPI().getSessionAttribute(servletRequest, "isJiraLogin");
        String isPam = (String) WebclientAPIFactoryProvider.getSessionAPI().getSessionAttribute(servletRequest, "isPam");

        if(isPuginLogin == null && isJiraLogin == null){
            isPuginLogin = "false";
        } else if((isPuginLogin!=null && isPuginLogin.equalsIgnoreCase("PLUGIN_LOGIN")) || (isJiraLogin!=null && isJiraLogin.equalsIgnoreCase("PLUGIN_LOGIN"))){
            isPuginLogin = "true";
        }
        if(Boolean.parseBoolean(isPam)){
            isPuginLogin = "true";
        }
        // The else-if leaves the value unchanged, so isJumpToAccess is true only when the
        // attribute is "true" in any case.
        if(jumpToaccess == null){
            jumpToaccess = "false";
        } else if(jumpToaccess.equalsIgnoreCase("true")){
            jumpToaccess = "true";
        }
        helpdeskIframeSettings.put("isJumpToAccess", Boolean.parseBoolean(jumpToaccess));
        helpdeskIframeSettings.put("isIframeLogin", Boolean.parseBoolean(isPuginLogin));
        // Same removeSDPLink rule as in helpdeskAdditionalSettings.
        boolean bRemoveSDPLink =SolutionUtil.getInstance().removeSDPLinkEnabled() ||  com.adventnet.sym.server.util.SyMUtil.isOEMMigratedBuild();
        //Disable integration module via server settings
        String integModuleDisabled= SolutionUtil.getInstance().getIntegrationParamsValue("INTEGRATION_DISABLED");
        if (!CustomerInfoUtil.isDC() && !CustomerInfoUtil.getInstance().isMSP() && integModuleDisabled != null && !integModuleDisabled.isEmpty() && integModuleDisabled.equalsIgnoreCase("true")) {
            bRemoveSDPLink = true;
        }
        helpdeskIframeSettings.put("removeSDPLink", bRemoveSDPLink);
        
        return helpdeskIframeSettings;
    }

    @Override
    public HashMap getApplicableFeatures(DCUser dcUser, Boolean userCheck) throws DCAPIException {
        HashMap supportedActions = new HashMap();
        Long loginId = 0L;
        try
        {
        	// Login ID 0 is passed to getIntegrationActions unless userCheck is true.
        	if(userCheck != null && userCheck)
        	{
        		loginId =  dcUser.getLoginID();
        	}
        	supportedActions = IntegrationDBUtil.getInstance().getIntegrationActions(loginId);
        }
        catch(Exception ex)
        {
        	logger.log(Level.WARNING, "Exception in getApplicableFeatures()", ex);
            // The failure's own message is passed through as the API error message.
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, ex.getMessage());
        }
        return supportedActions;
    }

	@Override
	public Hashtable getVulnIntegrationSettings() throws DCAPIException {
		try {
            // Thin wrappers follow: each vulnerability call delegates to IntegrationDBUtil and
            // turns any exception into a 500, logged under the threat-scanner logger.
            Hashtable response = IntegrationDBUtil.getInstance().getVulnIntegrationSettings();
			return response;
		}
		catch (Exception e) {
				SyMLogger.error(this.threatScannerLogger,sourceClass,"getVulnIntegrationSettings", "Exception occurred while getting vulnerability integration settings", e);
				throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,"Internal Error occurred, please refer logs");
		}
	}

	@Override
	public Hashtable getSyncDetails(Boolean isAdmin) throws DCAPIException {
		try {
            Hashtable response = IntegrationDBUtil.getInstance().getSyncDetails(isAdmin);
			return response;
		}
		catch (Exception e) {
				SyMLogger.error(this.threatScannerLogger,sourceClass,"getSyncDetails", "Exception occurred while getting vulnerability integration settings", e);
				throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,"Internal Error occurred, please refer logs");
		}
	}

	@Override
	public Hashtable getTenableIOVulnDetails(Long pluginId) throws DCAPIException {
		try {
            Hashtable response = IntegrationDBUtil.getInstance().getTenableIOVulnDetails(pluginId);
			return response;
		}
		catch (Exception e) {
				SyMLogger.error(this.threatScannerLogger,sourceClass,"getTenableIOVulnDetails", "Exception occurred while getting vulnerability integration settings", e);
				throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,"Internal Error occurred, please refer logs");
		}
	}

	@Override
	public Hashtable saveVulnIntegrationSettings(DCUser dcUser, Long customerID, Map appServerdetails) throws DCAPIException {
		Hashtable response = new Hashtable();;
		try
		{
			Hashtable integparams = new Hashtable();
			// Hashtable.putAll rejects null keys and values, so the request map must not contain
			// nulls. Such input ends as an internal error carrying the exception's message.
			integparams.putAll(appServerdetails);
			response = IntegrationDBUtil.getInstance().saveVulnIntegrationSettings(customerID, dcUser.getName(), integparams);
			return response;
		}
		catch(Exception ex)
		{
			threatScannerLogger.log(Level.WARNING, "Exception in saveVulnIntegrationSettings", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, ex.getMessage());
		}
	}

	@Override
	public Hashtable modifyVulnIntegScheduler(DCUser dcUser, Long customerID, Map appServerdetails) throws DCAPIException {
		Hashtable response = new Hashtable();;
		try
		{
			Hashtable integparams = new Hashtable();
			// Same copying rule as saveVulnIntegrationSettings: the map must be free of null keys
			// and values.
			integparams.putAll(appServerdetails);
			response = IntegrationDBUtil.getInstance().modifyVulnIntegScheduler(customerID, dcUser.getName(), integparams);
			return response;
		}
		catch(Exception ex)
		{
			threatScannerLogger.log(Level.WARNING, "Exception in modifyVulnIntegScheduler", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, ex.getMessage());
		}
	}

	@Override
	public Hashtable disableVulnIntegration(DCUser dcUser, Long customerID, Integer integratedProductId) throws DCAPIException {
		Hashtable response = new Hashtable();;
		try
		{
			response = IntegrationDBUtil.getInstance().disableVulnIntegration(customerID, dcUser.getName(), integratedProductId);
			return response;
		}
		catch(Exception ex)
		{
			threatScannerLogger.log(Level.WARNING, "Exception in disableVulnIntegration", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, ex.getMessage());
		}
	}

	@Override
	public Hashtable initiateSync(DCUser dcUser, Long customerID, Map appServerdetails) throws DCAPIException {
		Hashtable response = new Hashtable();;
		try
		{
			// integratedProductId must be present, and its toString must parse as an int.
			Integer integratedProductId = Integer.parseInt(appServerdetails.get("integratedProductId").toString());
			// The sync starts before the event is logged, so a failure while logging reports an
			// error even though the sync already began.
			response = IntegrationDBUtil.getInstance().initiateSync(dcUser.getName(), integratedProductId);
			
			long loginId=dcUser.getLoginID();
			String owner = DMUserHandler.getDCUser(loginId);
			// IDs 1 to 5 log a sync event with a product label, with 4 and 5 sharing one label;
			// any other ID logs nothing.
			switch(integratedProductId){
	            case 1: DCEventLogUtil.getInstance().addEvent(1824, owner, null, "pmp.tpthreats.sync_initiated", "Tenable VM", false, customerID);
	                break;
	            case 2: DCEventLogUtil.getInstance().addEvent(1824, owner, null, "pmp.tpthreats.sync_initiated", "Tenable SC", false, customerID);
	                break;
	            case 3: DCEventLogUtil.getInstance().addEvent(1824, owner, null, "pmp.tpthreats.sync_initiated", "CrowdStrike", false, customerID);
	                break;
	            case 4:
	            case 5: DCEventLogUtil.getInstance().addEvent(1824, owner, null, "pmp.tpthreats.sync_initiated", "InsightVM", false, customerID);
	                break;
	        }
			return response;
		}
		catch(Exception ex)
		{
			threatScannerLogger.log(Level.WARNING, "Exception in initiateSync", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, ex.getMessage());
		}
	}

	@Override
	public ByteArrayOutputStream getUnmanagedAssetCSV(DCUser dcUser, Long customerID, Integer integratedProductId) throws DCAPIException {
		ByteArrayOutputStream response = null;
		try
		{
			response = IntegrationDBUtil.getInstance().getUnmanagedAssetCSV(dcUser, customerID, integratedProductId);
			return response;
		}
		catch(Exception ex)
		{
			threatScannerLogger.log(Level.WARNING, "Exception in getUnmanagedAssetCSV", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, ex.getMessage());
		}
	}

	@Override
	public InternalSettingsResponse initiateVulnIntegrationFullSync(DCUser dcUser, Integer productId) throws DCAPIException {
		try {
			return IntegrationDBUtil.getInstance().initiateVulnIntegrationFullSync(dcUser.getName(), productId);
		}
		catch(Exception ex)
		{
			threatScannerLogger.log(Level.WARNING, "Exception in initiateVulnIntegrationFullSync", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, ex.getMessage());
		}
	}

    @Override
    public List getUsersList(Map userListParams) throws DCAPIException {
        try {
            Integer page = null;
            Integer size = null;
            String sortBy = null;
            String filterStr = null;
            Long modifiedTime = null;
            Boolean fromSDP = null;
            Boolean isHiddenUser = null;
            ArrayList<String> domainNames = null;
            ArrayList<String> moduleNames = null;
            if (userListParams != null) {
                // getOrDefault applies only to missing keys, so a key present with a null value
                // stays null and is defaulted further down. page and size must be Integers because
                // they are cast.
                page = (Integer) userListParams.getOrDefault("page", 1);
                size = (Integer) userListParams.getOrDefault("size", 50);
                sortBy = (String) userListParams.getOrDefault("sortBy", null);
                filterStr = (String) userListParams.getOrDefault("filterStr", null);
                domainNames = (ArrayList) userListParams.getOrDefault("domainNames", null);
                Object modifiTime = userListParams.getOrDefault("fromModifiedTime", null);
                // Any value type is accepted as long as its toString parses as a long.
                modifiedTime = modifiTime != null ? Long.valueOf(modifiTime.toString()) : (Long)modifiTime;
                moduleNames = (ArrayList) userListParams.getOrDefault("moduleNames", null);
                fromSDP = (Boolean) userListParams.getOrDefault("fromSDP", null);
                isHiddenUser =  (Boolean) userListParams.getOrDefault("isHiddenUser", null);
            }
            int startIndex = 1;
            Range range = null;
            page = (page== null) ? 1 : page;
            size = (size== null) ? 50 : size;
            if (page != null && size != null) {
                size = Math.max(1, size);
                page = Math.max(1, page);
                // One-based start row: page 3 with size 50 gives 3*50-50+1 = 101, so Range(101,
                // 50).
                startIndex = Math.max(page * size - size + 1, 1);
                range = new Range(startIndex, size);
            }
            if(fromSDP != null && fromSDP) {
                return IntegrationDBUtil.getInstance().getUsersWithRoles(sortBy, filterStr, range, domainNames, modifiedTime, moduleNames, isHiddenUser);
            }
        } catch(Exception e) {
            logger.log(Level.WARNING, "Exception in getUsersList() ", e.getStackTrace());
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, e.getMessage());
        }
        return null;
    }

	/**
	 * 
	 * @param action mapped / unmapped
	 */
	@Override
	public Hashtable getCustomers(
			String action,
			String integratedProductName,
			int pageLimit,
			int pageIndex,
			String searchValue)
			throws Exception {
		// Lists customers either unmapped (paged and searchable) or mapped to the product
		// (ignoring paging and search). Errors inside the try are reported under errorCode and
		// errorMsg instead of being thrown.
		Hashtable customers = null;
		Hashtable response = new Hashtable();
		// Zero selects the default page size 15 and page 1; negative values pass through
		// unchanged.
		if (pageLimit == 0) {
			pageLimit = 15;
		}
		if (pageIndex == 0) {
			pageIndex = 1;
		}
		// Resolved before the try, so failures here propagate to the caller.
		Long integratedProductId = IntegrationDBUtil.getIntegrationIdOfIntegrationName(integratedProductName);
		try {
			
			if (action.equalsIgnoreCase("unmapped")) {
				customers = SolutionUtil.getInstance().getUnMappedCustomers(pageIndex, pageLimit, searchValue);
				
			} else if (action.equalsIgnoreCase("mapped")) {
				customers = SolutionUtil.getInstance().getMappedCustomers(integratedProductId);
			}
			
			response.put("result", customers);
			
		} catch (DCAPIException ex) {
			logger.log(Level.WARNING, "Exception in getCustomers", ex);
			response.put("errorCode", DCAPIErrorCodes.INTERNAL_ERROR);
			response.put("errorMsg", ex.getErrorMsg());
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in getCustomers", e);
			response.put("errorCode", DCAPIErrorCodes.INTERNAL_ERROR);
			response.put("errorMsg", e.getMessage());
		}
		return response;
	}

	/**
	 * Adds, maps or updates the given integrated MSP customers in DC.
	 * @param customerDetailsMap holds the product name and the integrated customer details
	 */
	@Override
	public Hashtable mapIntegratedMSPCustomerInDC(Map customerDetailsMap) throws Exception {
		// Handles each entry by its action (addCustomer, mapCustomer or updateCustomer) and keys
		// each result by integratedCustomerName. Only "SDP" is accepted as the product name, in
		// any case.
		ArrayList customerDetails = (ArrayList)customerDetailsMap.get("integratedCustomerDetail");
		String integratedProductName = (String)customerDetailsMap.get("productName");
		Long integratedProductId = IntegrationDBUtil.getIntegrationIdOfIntegrationName(integratedProductName);
		Hashtable response = new Hashtable();
		boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
		boolean isBundleIntegration = SolutionUtil.getInstance().isBundledIntegration();
		if(!integratedProductName.equalsIgnoreCase("SDP")){
			response.put("errorCode", DCAPIErrorCodes.INVALID_PRODUCT_ID_TO_INTEGRATE);
			response.put("errorMsg", "Given Product name is Invalid!!!");
			return response;
		}
		Hashtable customerResponse = new Hashtable();
		List<Long> mappedCustomerIDs = new ArrayList<>();
		Hashtable mapCustomerResponse = null;
		try {
			for(int i=0;i<customerDetails.size();i++) {
				Map customerMap = (Map)customerDetails.get(i);
				JSONObject customerJSON = new JSONObject(customerMap);
				String action = (String)customerJSON.get("action");
				String integratedCustomerName = (String)customerJSON.get("integratedCustomerName");
				if(action.equalsIgnoreCase("addCustomer")) {
					mapCustomerResponse = SolutionUtil.getInstance().addIntegratedMSPCustomerInDC(customerJSON,integratedProductId,integratedProductName);
					// Only add and map results that carry customerID feed the user sync below;
					// updates never do.
					if(mapCustomerResponse.containsKey("customerID")){
						mappedCustomerIDs.add((Long) mapCustomerResponse.get("customerID"));
					}
				} else if (action.equalsIgnoreCase("mapCustomer")) {
					mapCustomerResponse = SolutionUtil.getInstance().mapIntegratedMSPCustomerInDC(customerJSON,integratedProductId,integratedProductName);
					if(mapCustomerResponse.containsKey("customerID")) {
						mappedCustomerIDs.add((Long) mapCustomerResponse.get("customerID"));
					}
				} else if (action.equalsIgnoreCase("updateCustomer")) {
					mapCustomerResponse = SolutionUtil.getInstance().updateIntegratedMSPCustomerInDC(customerJSON,integratedProductId,integratedProductName);
				}
				customerResponse.put(integratedCustomerName, mapCustomerResponse);
			}
			// In MSP bundled mode the mapped customers are queued for the asynchronous user sync.
			if (isMSP && isBundleIntegration && mappedCustomerIDs.size() > 0) {
				integrationManagedUsersCustomerSync(mappedCustomerIDs, true);
			}
			// Success needs at least one result and no result table holding errorCode. On failure,
			// an errorMsg entry is added to the result table itself.
			if(!customerResponse.isEmpty() && (!hasErrorEntry(customerResponse))){
				response.put("status", "success");
			} else {
				response.put("status", "failure");
				customerResponse.put("errorMsg", "Insufficient Details!!!!");
			}
			response.put("result", customerResponse);
			
		} catch (DCAPIException ex) {
			logger.log(Level.WARNING, "Exception in mapIntegratedMSPCustomerInDC", ex);
			response.put("errorCode", DCAPIErrorCodes.INTERNAL_ERROR);
			response.put("errorMsg", ex.getErrorMsg());
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in mapIntegratedMSPCustomerInDC", e);
			response.put("errorCode", DCAPIErrorCodes.INTERNAL_ERROR);
			response.put("errorMsg", e.getMessage());
		}
		return response;
	}

	@Override
	public Hashtable getRemoteOffices(
			Long customerId,
			String action,
			String integratedProductName,
			int pageLimit, 
			int pageIndex,
			String searchValue) throws Exception {
		// Lists remote offices, only for an existing customer and only for "SDP". Invalid
		// customers are reported under errorMessage, unlike the errorMsg key used by the other
		// branches.
		Hashtable remoteOffices = new Hashtable();
		Hashtable response = new Hashtable();
		String customerName = CustomerInfoUtil.getInstance().getCustomerName(customerId);
		Long integratedProductId = IntegrationDBUtil.getIntegrationIdOfIntegrationName(integratedProductName);
		if(!integratedProductName.equalsIgnoreCase("SDP")){
			response.put("errorCode", DCAPIErrorCodes.INVALID_PRODUCT_ID_TO_INTEGRATE);
			response.put("errorMsg", "Given Product name is Invalid!!!");
			return response;
		}
		// A customer ID of -1, or an unknown customer name, means the customer does not exist.
		if (customerId != -1 && (customerName != null)) {
			try {
				if (action.equalsIgnoreCase("mapped")) {
					remoteOffices = SolutionUtil.getInstance().getMappedRemoteOffices(customerId, integratedProductId);
					if (remoteOffices.isEmpty()) {
						remoteOffices.put("msg", "No Remote Offices are Mapped under the given Customer");
					}
					
				} else if (action.equalsIgnoreCase("unmapped")) {
					remoteOffices = SolutionUtil.getInstance().getUnMappedRemoteOffices(customerId, searchValue, pageLimit, pageIndex);
					if (remoteOffices.isEmpty()) {
						// The empty-result message depends on whether a search value was given.
						if(searchValue != null) {
							remoteOffices.put("msg", "No unmapped customers are present under given criteria");
						} else {
							remoteOffices.put("msg", "All Remote Offices are Mapped under the given Customer");
						}
						
					}
				}
				response.put("result", remoteOffices);
				
			} catch (DCAPIException ex) {
				logger.log(Level.WARNING, "Exception in getUnMappedRemoteOffices", ex);
				response.put("errorCode", DCAPIErrorCodes.INTERNAL_ERROR);
				response.put("errorMsg", ex.getErrorMsg());
			} catch (Exception e) {
				logger.log(Level.WARNING, "Exception in getUnMappedRemoteOffices", e);
				response.put("errorCode", DCAPIErrorCodes.INTERNAL_ERROR);
				response.put("errorMsg", e.getMessage());
			}
		} else {
			logger.log(Level.SEVERE, "Invalid Customer Id, Given Customer does not exists in Endpoint Central!!!");
			String errorMessage = "Invalid Customer Id, Given Customer Id does not exists in Endpoint Central!!!";
			response.put("errorCode", DCAPIErrorCodes.CUSTOMER_NOT_FOUND);
			response.put("errorMessage", errorMessage);
		}
		return response;
	}

	@Override
	public Hashtable mapIntegratedMSPOfficeInDC(Map remoteOfficeDetailsMap)
			throws Exception {
		// Maps or adds remote offices one entry at a time. Each entry's customerId must be a
		// string holding a number because of the cast.
		ArrayList remoteOfficeDetails = (ArrayList)remoteOfficeDetailsMap.get("integratedRemoteOfficeDetail");
		String integratedProductName = (String)remoteOfficeDetailsMap.get("productName");
		Long integratedProductId = IntegrationDBUtil.getIntegrationIdOfIntegrationName(integratedProductName);
		String errorMessage = "Invalid Customer Id, Given Customer Id does not exists in Endpoint Central!!!";
		Hashtable response = new Hashtable();
		if(!integratedProductName.equalsIgnoreCase("SDP")){
			response.put("errorCode", DCAPIErrorCodes.INVALID_PRODUCT_ID_TO_INTEGRATE);
			response.put("errorMsg", "Given Product name is Invalid!!!");
			return response;
		}
		Hashtable remoteOfficeResponse = new Hashtable();
		Hashtable mapRemoteResponse = new Hashtable();
		try {
			for(int i=0;i<remoteOfficeDetails.size();i++) {
				Map ROMap = (Map)remoteOfficeDetails.get(i);
				JSONObject remoteOfficeJSON = new JSONObject(ROMap);
				String action = (String)remoteOfficeJSON.get("action");
				String integratedROName = (String)remoteOfficeJSON.get("integratedROName");
				Long customerId = Long.valueOf((String)remoteOfficeJSON.get("customerId"));
				String customerName = CustomerInfoUtil.getInstance().getCustomerName(customerId);
				// A customer for which isScopeAvailable(customerId, 0x0002) is true is refused
				// unless bundled integration is on. The whole request then returns immediately
				// with INVALID_SCOPE_FOR_CUSTOMER, dropping the results of earlier entries.
				boolean result = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().isScopeAvailable(customerId, 0x0002);
				if(result && (!SolutionUtil.getInstance().isBundledIntegration())) {
					response.put("errorCode", DCAPIErrorCodes.INVALID_SCOPE_FOR_CUSTOMER);
					response.put("errorMsg", "Invalid Scope For Customer");
					logger.log(Level.WARNING, "MSP Bundling is not enabled. Creating customer as SDP MSP managed will not be allowed.");
					return response;
				}
				// An unknown customer gets CUSTOMER_NOT_FOUND under errorCode and errorMessage in
				// its result table.
				if (customerId == -1 || (customerName == null)) {
					logger.log(Level.SEVERE, "Invalid Customer_Id / Customer_Name = {0} / {1} , Given Customer does not exists in Endpoint Central!!!",
							new Object[] { customerId, customerName });
					mapRemoteResponse.put("errorCode", DCAPIErrorCodes.CUSTOMER_NOT_FOUND);
					mapRemoteResponse.put("errorMessage", errorMessage);
				} else if (action.equalsIgnoreCase("addRO")) {
					mapRemoteResponse = SolutionUtil.getInstance().addMSPRemoteOfficeInDC(remoteOfficeJSON, customerId,integratedProductId,integratedProductName,customerName);
				} else if (action.equalsIgnoreCase("mapRO")) {
					mapRemoteResponse = SolutionUtil.getInstance().mapMSPRemoteOfficeInDC(remoteOfficeJSON, customerId,integratedProductId,integratedProductName,customerName);
				}
				if (response.get("errorCode") == null) {
					remoteOfficeResponse.put(integratedROName, mapRemoteResponse);
				}
			}
			// The status depends only on mapRemoteResponse after the loop, which is the last
			// entry's table, rather than on hasErrorEntry as in the customer methods.
			if(mapRemoteResponse.isEmpty()){
				response.put("status", "failure");
				remoteOfficeResponse.put("errorMsg", "Insufficient Details!!!!");
			} else {
				response.put("status", "success");
			}
			response.put("result", remoteOfficeResponse);
			
		} catch (DCAPIException ex) {
			logger.log(Level.WARNING, "Exception in mapIntegratedMSPOfficeInDC", ex);
			response.put("errorCode", DCAPIErrorCodes.INTERNAL_ERROR);
			response.put("errorMsg", ex.getErrorMsg());
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in mapIntegratedMSPOfficeInDC", e);
			response.put("errorCode", DCAPIErrorCodes.INTERNAL_ERROR);
			response.put("errorMsg", e.getMessage());
		}
		return response;
	}

	/**
	 * Deletes the mapping between the integrated MSP customers and the existing DC customers.
	 * @param customerDetailsMap holds the product name and the customer ids
	 * @throws Exception
	 */
	@Override
	public Hashtable deleteIntegratedCustomer(Map customerDetailsMap) throws Exception {
		// Unmaps each listed customer ID. String.valueOf lets both numbers and numeric strings
		// parse.
		ArrayList customerDetails = (ArrayList)customerDetailsMap.get("customerIds");
		String integratedProductName = (String)customerDetailsMap.get("productName");
		Long integratedProductId = IntegrationDBUtil.getIntegrationIdOfIntegrationName(integratedProductName);
		boolean isMSP= CustomerInfoUtil.getInstance().isMSP();
		boolean isBundleIntegration = SolutionUtil.getInstance().isBundledIntegration();
		ArrayList<Long> unmappedCustomerIDs = new ArrayList();
		Hashtable response = new Hashtable();
		if(!integratedProductName.equalsIgnoreCase("SDP")){
			response.put("errorCode", DCAPIErrorCodes.INVALID_PRODUCT_ID_TO_INTEGRATE);
			response.put("errorMsg", "Given Product name is Invalid!!!");
			return response;
		}
		Hashtable customerResponse = new Hashtable();
		try {
			for(int i=0;i<customerDetails.size();i++) {
				Long customerId = Long.valueOf(String.valueOf(customerDetails.get(i)));
				Hashtable deleteCustomerResponse = SolutionUtil.getInstance().deleteIntegratedMSPCustomerInDC(customerId, integratedProductId);
				// Only results carrying both customerId and result count as unmapped for the sync
				// and cleanup below. Results are keyed by the returned customerId, which Hashtable
				// requires to be non-null.
				if (deleteCustomerResponse.containsKey("customerId") && deleteCustomerResponse.containsKey("result")) {
					unmappedCustomerIDs.add((Long) deleteCustomerResponse.get("customerId"));
				}
				customerResponse.put(deleteCustomerResponse.get("customerId"), deleteCustomerResponse);
			}
			// In MSP bundled mode the unmapped customers are queued for the asynchronous user
			// sync. Their ManagedComputer rows with MANAGED_STATUS 65 are also deleted through a
			// join on RESOURCE_ID. A failure in that delete is only logged and does not change the
			// status.
			if (isMSP && isBundleIntegration && unmappedCustomerIDs.size() > 0) {
				integrationManagedUsersCustomerSync(unmappedCustomerIDs, false);
				try {
					Criteria sdpManagedComputer = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(65), 0);
					Criteria resourcesForCustomer = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), unmappedCustomerIDs.toArray(new Long[unmappedCustomerIDs.size()]), 8);
					DeleteQuery deleteQuery = new DeleteQueryImpl("ManagedComputer");
					deleteQuery.addJoin(new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
					deleteQuery.setCriteria(sdpManagedComputer.and(resourcesForCustomer));
					DataAccess.delete(deleteQuery);
					logger.log(Level.INFO, "Removing the SDP managed computers for the association removed customers");
				} catch (Exception e) {
					logger.log(Level.WARNING, "Exception while removing the SDP managed computers for the association removed customers ", e);
				}
			}
			if(!customerResponse.isEmpty() && (!hasErrorEntry(customerResponse))){
				response.put("status", "success");
			} else {
				response.put("status", "failure");
				customerResponse.put("errorMsg", "Insufficient Details!!!!");
			}
			response.put("result", customerResponse);
			
		} catch (DCAPIException ex) {
			logger.log(Level.WARNING, "Exception in deleteIntegratedCustomer", ex);
			response.put("errorCode", DCAPIErrorCodes.INTERNAL_ERROR);
			response.put("errorMsg", ex.getErrorMsg());
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in deleteIntegratedCustomer", e);
			response.put("errorCode", DCAPIErrorCodes.INTERNAL_ERROR);
			response.put("errorMsg", e.getMessage());
		}
		return response;
	}

    @Override
    public Map<String, Object> updateAssetStateinfofromSDP(String assetStateId, String assetState, List assetStateListInfo, String ownership) throws DCAPIException {
        Map<String, Object> response = new HashMap<>();
        try {
            JSONArray responseJson = new JSONArray(assetStateListInfo);
            List<Long> resourceIDs = new ArrayList<>();
            List<String> serviceTagList = new ArrayList<>();
            List<Properties> integComputerAssetList = new ArrayList<>();
            Map<String, String> assetStateinfo = new HashMap<>();
            DataObject resourceDO = null;
            if(assetStateId == null || ownership == null || assetState == null) {
                logger.log(Level.WARNING, "Failure while update AssetState info in SDPAssetState Table ");
                response.put("notUpdated", resourceIDs);
                response.put("errorCode", DCAPIErrorCodes.INVALID_PRODUCT_ID_TO_INTEGRATE);
                response.put("errorMsg", "INVALID INPUT");
                return response;
            }
            // Fills assetStateinfo, which maps state names to IDs; it must come back non-empty for
            // the per-asset loop to run.
            integAssetDAOUtil.updateAssetStateInfo(assetStateId, assetState, ownership, assetStateinfo);
            logger.log(Level.INFO,"assetState updated into Database : assetState {0} ", assetStateId);
            if(responseJson.length() > 0 && assetStateinfo.size() >0) {
                // Every entry needs resourceID and serviceTag, and each entry's state ID is looked
                // up in assetStateinfo by assetState.
                for (int i = 0; i < responseJson.length(); i++) {
                    Properties assetProp = new Properties();
                    JSONObject assetstatesJSON = responseJson.getJSONObject(i);
                    resourceIDs.add(assetstatesJSON.getLong("resourceID"));
                    assetProp.put("resourceID", assetstatesJSON.getLong("resourceID"));
                    assetProp.put("assetStateId", assetStateinfo.get(assetState));
                    assetProp.put("assetState", assetState);
                    assetProp.put("serviceTag", assetstatesJSON.getString("serviceTag"));
                    serviceTagList.add(assetstatesJSON.getString("serviceTag"));
                    integComputerAssetList.add(assetProp);
                }
            }else {
                logger.log(Level.WARNING, "Failure while update AssetState info in SDPAssetState Table ");
                response.put("notUpdated", resourceIDs);
                response.put("errorCode", DCAPIErrorCodes.INVALID_PRODUCT_ID_TO_INTEGRATE);
                response.put("errorMsg", "Error While Asset State update");
                return response;
            }
            // Summary and probe instances stop after the state-table update and report every
            // resource as not updated.
            if(SyMUtil.isSummaryInstance() || SyMUtil.isProbeInstance()) {
                response.put("notUpdated", resourceIDs);
                response.put("errorCode", DCAPIErrorCodes.INVALID_PRODUCT_ID_TO_INTEGRATE);
                response.put("errorMsg", "Given Product name is Invalid!!!");
                return response;
            }
            try {
                Criteria criteria = new Criteria(Column.getColumn("InvComputer", "SERVICETAG"), serviceTagList.toArray(), 8);
                List<Column> colList = new ArrayList<>();
                colList.add(new Column("InvComputer", "COMPUTER_ID"));
                colList.add(new Column("ManagedComputer", "MANAGED_STATUS"));
                colList.add(new Column("InvComputer", "SERVICETAG"));
                resourceDO = integAssetDAOUtil.getComputerByServiceTag(criteria,colList);
            }catch(DataAccessException e) {
                // A failed lookup is only logged, which leaves resourceDO null when it is passed
                // to generateAssetStatusByState.
                logger.log(Level.SEVERE,"Error Occur While Fetch Managed compters Status ", e);
            }
            Set<String> removableAssetList = integAssetDAOUtil.getDeletableAssetStateList();
            ArrayList<Hashtable> assetToTable = integAssetDAOUtil.generateAssetStatusByState(integComputerAssetList, resourceDO,removableAssetList);
            HashSet<String> updatedinfo = integAssetDAOUtil.updateIntegrateApplicationComputers(assetToTable);
            // The IDs come back as strings. Long.parseLong returns a primitive long, which cannot
            // narrow to the int index overload, so remove(Object) is chosen and removes by value.
            // For example, [11, 12, 13] minus {"11", "13"} leaves [12].
            updatedinfo.stream().forEach(i -> resourceIDs.remove(Long.parseLong(i)));
            // dataNotUpdated tells whether some resource IDs were not reported as updated; those IDs
            // are returned under notUpdated.
            response.put("dataNotUpdated", !resourceIDs.isEmpty());
            if(!resourceIDs.isEmpty()) {
                response.put("notUpdated", resourceIDs);
            }
            logger.log(Level.INFO, "update AssetState Successfully ");
            return response;
        }catch(Exception e) {
            logger.log(Level.SEVERE,"Error Occur While update AssetState info from SDP ", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, e.getMessage(), new String[0]);
        }
    }

    @Override
    public HashMap enableOnpremiseIntegration(String appName, String baseUrl, String authkey, String accName) {
        try {
            HashMap<String,String> result = new HashMap<>();
            String opBuildNumber = null;
            if(!SolutionUtil.getInstance().isSDPODIntegrationMode()) {
                if(baseUrl != null && !baseUrl.isEmpty()) {
                    try {
                        // A GET to the build-info path under the given base URL, with the token
                        // sent in the AUTHTOKEN header.
                        String sdpApi = baseUrl+"/api/v3/app_resources/build_info";
                        URLWrapper basicDetailsApi = new URLWrapper(sdpApi);
                        basicDetailsApi.setRequestMethod("GET");
                        basicDetailsApi.setDoInput(true);
                        basicDetailsApi.setRequestProperty("AUTHTOKEN", authkey);
                        HttpURLConnection urlConnect = (HttpURLConnection) SDPNotificationUtil.getInstance().createURLWrapperConnection(basicDetailsApi);
                        if(urlConnect != null) {
                            int responseCode = urlConnect.getResponseCode();
                            if(responseCode == 200) {
                                try(BufferedInputStream responseReader = new BufferedInputStream(urlConnect.getInputStream())) {
                                    int line = 0;
                                    StringBuilder response = new StringBuilder();
                                    // The body is read one byte at a time, and each byte is
                                    // appended as one char.
                                    while ((line = responseReader.read()) != -1) {
                                        response.append((char) line);
                                    }
                                    logger.log(Level.INFO, "ONPREM Integration Server Basic {0}", response);
                                    JSONObject responseJson = new JSONObject(String.valueOf(response));
                                    JSONObject responseStatus = responseJson.optJSONObject("response_status");
                                    Long sdpStatus = responseStatus.getLong("status_code");
                                    // Only status_code 2000 yields a build number. Any other code
                                    // leaves it null, and the result then carries no response
                                    // message.
                                    if(sdpStatus != null && sdpStatus == 2000L) {
                                        JSONObject sdpBasicDetails = responseJson.getJSONObject("result");
                                        opBuildNumber = String.valueOf(sdpBasicDetails.getLong("build_number"));
                                    }
                                }catch (Exception ex) {
                                    logger.log(Level.SEVERE, "Exception connecting Onprem Integration ", ex);
                                    result.put("response", ex.getMessage());
                                }finally {
                                    urlConnect.disconnect();
                                }
                            }else {
                                // A non-200 code is recorded in the response, and the error body
                                // is only logged.
                                result.put("response", "Server returened response Code "+responseCode);
                                try(BufferedInputStream responseReader = new BufferedInputStream(urlConnect.getErrorStream())) {
                                    int line = 0;
                                    StringBuilder response = new StringBuilder();
                                    while ((line = responseReader.read()) != -1) {
                                        response.append((char) line);
                                    }
                                    logger.log(Level.INFO, "ONPREM Integration Server Basic {0}", response);
                                }catch (Exception ex) {
                                    logger.log(Level.SEVERE, "Exception connecting Onprem Integration ", ex);
                                    result.put("response", ex.getMessage());
                                }finally {
                                    urlConnect.disconnect();
                                }
                            }
                        }else {
                            result.put("response", "Cant make URL Connection with SDP MSP Null returned");
                        }
                    }catch (Exception ex) {
                        // Connection failures here are only logged. opBuildNumber stays null, so
                        // nothing is saved and the result has no response message.
                        logger.log(Level.SEVERE, "Exception connecting Onprem Integration ", ex);
                    }
                }else {
                    opBuildNumber = SolutionUtil.getInstance().getSDPBuildNumber();
                }
                if(opBuildNumber != null && !opBuildNumber.isEmpty()) {
                    SolutionUtil.getInstance().updateIntegrationParameter("SDP_BUILD_NUMBER", opBuildNumber);
                    if (appName != null) {
                        SolutionUtil.getInstance().updateIntegrationParameter("ONPREM_APPNAME", appName);
                    }
                    if (baseUrl != null && !baseUrl.isEmpty()) {
                        SolutionUtil.getInstance().updateIntegrationParameter("ONPREM_SERVER", baseUrl);
                    } else {
                        baseUrl = SolutionUtil.getInstance().getIntegrationParamsValue("ONPREM_SERVER");
                    }
                    if (authkey != null && !authkey.isEmpty()) {
                        // The token is stored only after Encoder.convertToNewBase.
                        SolutionUtil.getInstance().updateIntegrationParameter("ONPREM_AUTHTOKEN", Encoder.convertToNewBase(authkey));
                    }
                    if (accName != null && !accName.isEmpty()) {
                        SolutionUtil.getInstance().updateIntegrationParameter("SDP_ACCOUNT_NAME", accName);
                    }
                    SolutionUtil.getInstance().updateIntegrationParameter("ONPREM_INTEG", String.valueOf(Boolean.TRUE));
                    result.put("response", "Integration Enabled Successfully");
                    result.put("serverUrl", baseUrl);
                }
            }else {
                result.put("response", "SDPOD Integration already enabled");
            }
            return result;
        }catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception enabling Onprem Integration ", ex);
            return null;
        }
    }

    @Override
    public HashMap disableOnpremiseIntegration() {
        try {
            HashMap result = new HashMap();
            // Removes the stored build number, app name, server, token and ONPREM_INTEG flag; any
            // failure returns null instead of a result.
            SolutionUtil.getInstance().deleteIntegrationParameter("SDP_BUILD_NUMBER");
            SolutionUtil.getInstance().deleteIntegrationParameter("ONPREM_APPNAME");
            SolutionUtil.getInstance().deleteIntegrationParameter("ONPREM_SERVER");
            SolutionUtil.getInstance().deleteIntegrationParameter("ONPREM_AUTHTOKEN");
            SolutionUtil.getInstance().deleteIntegrationParameter("ONPREM_INTEG");
            result.put("response", "Integration Disabled Successfully");
            return result;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception disabling Onprem Integration ", ex);
            return null;
        }
    }

    /**
     * True when any value is a Map that contains errorCode; for example {A: {customerID: 5}, B:
     * {errorCode: 1}} gives true. Values that are not Maps are ignored.
     */
    private boolean hasErrorEntry(Hashtable results) {
        for (Object value : results.values()) {
            if (value instanceof Map && ((Map) value).containsKey("errorCode")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks SdpSyncInProgress in the cache and then schedules the named SDPSyncTask
     * asynchronously. The task receives the customer IDs and a flag named after the task, which
     * tells mapping from unmapping.
     */
    private void integrationManagedUsersCustomerSync(List<Long> customerIDs, boolean isMapping) {
        logger.log(Level.INFO, "Invoking the Async task integrationManagedUsersCustomerSync() for mapping/unmapping IntegrationManagedAccounts for users.");
        String taskname = "unMappingIntegratedCustomer";
        if (isMapping) {
            taskname = "mappingIntegratedCustomer";
        }
        HashMap taskInfoMap = new HashMap();
        Properties prop = new Properties();
        taskInfoMap.put("taskName", taskname);
        taskInfoMap.put("schedulerTime", System.currentTimeMillis());
        prop.put("customerIDs", customerIDs);
        prop.put(taskname, true);
        ApiFactoryProvider.getCacheAccessAPI().putCache("SdpSyncInProgress", "true");
        ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.galderel.webclient.sdp.SDPSyncTask", taskInfoMap, prop);
    }

    @Override
    public HashMap configureScanSettings(DCUser dcUser, Map postData) throws DCAPIException {
        HashMap response = new HashMap();
        boolean status = false;
        try {
            if (!SolutionUtil.getInstance().isSDPOnPremIntegratioMode()) {
                throw new DCAPIException(DCAPIErrorCodes.NOT_INTEGRATED, "Integration Not Enabled...", new String[0]);
            }
            if (postData == null) {
                throw new DCAPIException(DCAPIErrorCodes.HELPDESK_INPUT_MISSING, "Scan Configuration Details can't be empty or null.Please provide correct values", new String[0]);
            }
            Long resourceId = Long.parseLong(postData.get("resourceId").toString());
            int scanStatus = Integer.parseInt(postData.get("status").toString());
            status = new SDPAssetFilesDownloadUtil().updateFullScanNeededForSDPOP(resourceId, scanStatus);
        } catch (DCAPIException ex) {
            throw ex;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred in configureScanSettings Method", ex);
        }
        response.put("status", status);
        return response;
    }

    public Map getRetryConnectionStatus(String appName) {
        Map response = new HashMap();
        try {
            // Refreshes the build number first so that the returned details reflect it; any
            // exception yields an empty map.
            SolutionUtil.getInstance().getBuildNumberFromSDP();
            response = ApiFactoryProvider.getIntegrationUtilAPI().getConnectionDetails(appName);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred in getCurrentConnectionStatus Method {0}", new Object[]{ex});
        }
        return response;
    }

    @Override
    public Map saveIntegrationSettings(String appName, Map postData, DCUser dcUser) throws DCAPIException {
        Map response = new HashMap();
        Long userID = dcUser.getUserID();
        String loginUserName = SYMClientUtil.getUserNameforUserID(userID);
        logger.log(Level.INFO, "{0} Integration Initiated  By User {1}", new Object[] {appName, loginUserName});
        if (postData == null) {
            throw new DCAPIException(DCAPIErrorCodes.HELPDESK_INPUT_MISSING, "Server details can't be empty or null.Please provide correct values", new String[0]);
        }
        if (appName == null) {
            throw new DCAPIException(DCAPIErrorCodes.HELPDESK_INPUT_MISSING, "AppName can't be empty", new String[0]);
        } else if (!appName.equalsIgnoreCase("AssetExplorer") && !appName.equalsIgnoreCase("ServiceDeskPlus")) {
            throw new DCAPIException(Long.valueOf(110048L), "AppName is Invalid", new String[0]);
        }
        // In FIPS mode serverProtocol must be present and must not be "http" in any case.
        if (EMSFIPSUtils.isFIPSModeEnabled() && postData.get("serverProtocol").toString().equalsIgnoreCase("http")) {
           throw new DCAPIException(Response.Status.EXPECTATION_FAILED, DCAPIErrorCodes.INVAILD_FIPS_PROTOCOL, "dc.admin.heldesk.invalid_fips_protocol", new String[0]);
        }
        // With on-demand integrated, license type "R" refuses the configuration.
        if (SolutionUtil.getInstance().isSDPODIntegrationMode()) {
            String licenseType = LicenseProvider.getInstance().getLicenseType();
            if (licenseType != null && !licenseType.isEmpty() && (licenseType.equals("R"))) {
               throw new DCAPIException(Response.Status.EXPECTATION_FAILED, Long.valueOf(110049L), "SDPOnDemand Integrated, EC in {0} License."+appName + " Integration cant be proceed", new String[0]);
            }
        }
        response = SolutionUtil.getInstance().configureSettings(postData, appName);
        // Keystore handling runs after configureSettings and receives its response table.
        SolutionUtil.getInstance().handleKeyStoreForBundle(postData.get("serverProtocol").toString(), appName,response);
        return response;
    }

    @Override
    public void updateMICSForApp(String app, Hashtable data) {
        if (app.equalsIgnoreCase("servicenow")) {
            HashMap<String, String> micsData = new HashMap<>();
            if ((Boolean) data.get("isEnabled")) {
                micsData.put("ENABLED", "true");
                if ((Boolean) data.get("isSGCEnabled")) {
                    micsData.put("SGC", "true");
                } else {
                    micsData.put("SOAP", "true");
                }
            } else {
                micsData.put("VISITED", "true");
            }
            try {
                ApiFactoryProvider.getMicsCustomFeatureAPI().addTrackingData("SERVICENOW SETTINGS", micsData);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occured while posting mics data for integration ", e);
            }
        }
    }
}
