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

/**
 * Builds the status maps for the v1 integration API. Each call builds a fresh Hashtable from the
 * current settings, and any failure is reported to the caller as a generic internal error.
 */
public class IntegrationService implements IntegrationServiceInterface {
    private static String sourceClass = IntegrationService.class.getName();
    private Logger logger = Logger.getLogger("IntegrationService");
    protected SDPAssetStatusManageUtil integAssetDAOUtil = new SDPAssetStatusManageUtil();
	private Logger threatScannerLogger = Logger.getLogger("ThreatScannerIntegrationLogger");

	@Override
	public Hashtable getIntegrationStatusList() throws DCAPIException {
		Hashtable integrationStatusList = new Hashtable();
		try {
			boolean bServiceDeskEnabled = SolutionUtil.getInstance().isIntegrationMode();
			integrationStatusList.put("isServiceDeskPlusEnabled", bServiceDeskEnabled);
			boolean bserviceDeskODEnabled = SolutionUtil.getInstance().isSDPODIntegrationMode();
			integrationStatusList.put("isServiceDeskPlusODEnabled", bserviceDeskODEnabled);
			CustomerInfoUtil.getInstance();
			// On SAS the bundled flag is always present, as true or false. Elsewhere it is added
			// only when it is true and ServiceDeskPlus is also enabled.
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

			// The BSP mode is reported only outside SAS, and it is stored as the string it is
			// returned as, not as a boolean.
			if (!CustomerInfoUtil.isSAS()) {
				String isBSPIntegrationEnabled = BSPIntegrationUtil.getBspIntegrationAPI().getBSPIntegrationMode();
				integrationStatusList.put("isBSPEnabled", isBSPIntegrationEnabled);
			}

			String spiceworksEnabled = SyMUtil.getSyMParameter("isSpiceworksEnabled");
			// Only the exact value "enabled" yields true. A null, empty or unrecognised value
			// leaves isSpiceWorkEnabled out of the map.
			if (spiceworksEnabled != null && !spiceworksEnabled.isEmpty() && spiceworksEnabled.equals("enabled")) {
				integrationStatusList.put("isSpiceWorkEnabled", true);
			} else if (spiceworksEnabled != null && !spiceworksEnabled.isEmpty() && spiceworksEnabled.equals("disbled")) {
				integrationStatusList.put("isSpiceWorkEnabled", false);
			}

			// ServiceNow/Zendesk

			String servicenowEnabled = SolutionUtil.getInstance().getIntegrationParamsValue("SNOW_Plugin_Enabled");
			// Boolean.parseBoolean gives true only for "true" in any case, so any other stored
			// text reports false. Unlike SpiceWorks, this key is always present.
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
			if (VulnIntegrationUtil.showThreatScannerSettings()) {
				String thirdPartyIntegrationEnabled = SolutionUtil.getInstance().getIntegrationParamsValue("integratedProductId");
				// When the settings are shown, this key is always present, holding the product id
				// or "" if none is stored.
				integrationStatusList.put("isTPThreatsIntegrationEnabled", (thirdPartyIntegrationEnabled != null && !thirdPartyIntegrationEnabled.isEmpty()) ? thirdPartyIntegrationEnabled : "");
			}

			if (bServiceDeskEnabled) {
				String assetDelValue = SolutionUtil.getInstance().getAssetDelValue();
				// Hashtable rejects null values, so this guard keeps a missing value from failing
				// the whole call.
				if (assetDelValue != null && !assetDelValue.isEmpty()) {
					integrationStatusList.put("assetDelValue", assetDelValue);
				}
			}

            boolean isCWManageEnabled = SolutionUtil.getInstance().getIntegrationParams("CW_MANAGE_ENABLED");
			integrationStatusList.put("isCWManageEnabled", isCWManageEnabled);

			// For example, CW Manage on with ServiceDeskPlus off still gives true.
			boolean isCustomerSuggestionNeeded = bServiceDeskEnabled || isCWManageEnabled;//Should we show apply customers icon in firstPage
			integrationStatusList.put("isCustomerSuggestionNeeded", isCustomerSuggestionNeeded);

            boolean isSplunkIntegrated = SplunkUtil.getInstance().getSplunkIntegrationStatus();
            integrationStatusList.put("isSplunkIntegrated", isSplunkIntegrated);
			
			boolean isSDPOpEnabled= SolutionUtil.getInstance().isSDPOnPremIntegratioMode();
			// Both keys are added only when on-prem mode is on, so ServiceDeskPlusOP is never
			// false, only present or absent.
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
		Hashtable appFeaturesStatusList = new Hashtable();
		try {
			Hashtable sdpFeatureStatusList = new Hashtable();
			Hashtable sdpodFeatureStatusList = new Hashtable();
			Hashtable aeFeatureStatusList = new Hashtable();
			Hashtable serviceNowStatusList = new Hashtable();

			boolean bServiceDeskEnabled = SolutionUtil.getInstance().isIntegrationMode();
			// The top-level flag is stored as the string "true" or "false", while the feature
			// flags below are Boolean objects, so consumers see two value types.
			sdpFeatureStatusList.put("isServiceDeskPlusEnabled", String.valueOf(bServiceDeskEnabled));
			if (bServiceDeskEnabled) {
				boolean sdpInvEnabled = SolutionUtil.getInstance().isInvIntegrationMode();
				boolean sdpTemplateEnabled = SolutionUtil.getInstance().isTemplateConfigMode();
				boolean sdpMDMInvEnabled = SolutionUtil.getInstance().isMDMInvIntegrationMode();
				boolean sdpSWDEnabled = SolutionUtil.getInstance().isSWDIntegrationMode();
				boolean sdpHTREnabled = SolutionUtil.getInstance().isHTRIntegrationMode();
				boolean sdpRDSEnabled = SolutionUtil.getInstance().isRDSIntegrationMode();
				boolean sdpProhibitSWEnabled = SolutionUtil.getInstance().isProhibitIntegrationMode();
				boolean sdpInvHtrEnabled = SolutionUtil.getInstance().isInvHTRIntegrationMode();

				if (sdpInvEnabled) {
					boolean sdpAssetDelEnabled = SolutionUtil.getInstance().isAssetDelIntegrationMode();
					sdpFeatureStatusList.put("sdpAssetDelEnabled", sdpAssetDelEnabled);
					if (sdpAssetDelEnabled) {
						// Hashtable.put throws on a null value, so a null here turns the whole
						// response into the internal error.
						String sdpAssetDelValue = SolutionUtil.getInstance().getAssetDelValue();
						sdpFeatureStatusList.put("sdpAssetDelValue", sdpAssetDelValue);
					}
					String postOwner = SolutionUtil.getInstance().getPostOwner();
					if ((postOwner != null) && (!postOwner.isEmpty())) {
						sdpFeatureStatusList.put("sdpAutoAssignUserMapping", postOwner);
					}
				}
				if (sdpMDMInvEnabled) {
					boolean sdpMDMAssetDelEnabled = SolutionUtil.getInstance().isMDMAssetDelIntegrationMode();
					sdpFeatureStatusList.put("sdpMDMAssetDelEnabled", sdpMDMAssetDelEnabled);
					if (sdpMDMAssetDelEnabled) {
						// As above, a null value here throws from Hashtable.put and the call
						// fails.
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
					// A null option from getTemplateConfig would also throw from Hashtable.put.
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
			
			boolean bserviceDeskODEnabled = SolutionUtil.getInstance().isSDPODIntegrationMode();
			sdpodFeatureStatusList.put("isServiceDeskPlusODEnabled",String.valueOf(bserviceDeskODEnabled));
			if(bserviceDeskODEnabled) {
				// These are the same mode getters used in the ServiceDeskPlus block, so both maps
				// report identical inventory and HTR values when both integrations are on.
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
			

			boolean bAssetExplorerEnabled = SolutionUtil.getInstance().isAEIntegrationMode();
			aeFeatureStatusList.put("isAssetExplorerEnabled", String.valueOf(bAssetExplorerEnabled));
			if (bAssetExplorerEnabled) {
				boolean aeInvEnabled = SolutionUtil.getInstance().isInvIntegrationMode();
				boolean aeMDMInvEnabled = SolutionUtil.getInstance().isMDMInvIntegrationMode();
				aeFeatureStatusList.put("aeInvEnabled", aeInvEnabled);
				aeFeatureStatusList.put("aeMDMInvEnabled", aeMDMInvEnabled);
			}
			
			String servicenowEnabled = SolutionUtil.getInstance().getIntegrationParamsValue("SNOW_Plugin_Enabled");
			if ((servicenowEnabled != null) && (!servicenowEnabled.isEmpty())) {
				// ServiceNow values are passed through as stored strings, not parsed to booleans
				// as in getIntegrationStatusList. The sub-keys appear only when non-empty.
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
				// The string "false" keeps the type consistent with the stored string used when
				// the value is set.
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
}
