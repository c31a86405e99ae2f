package com.me.dc.integration.api.v1.service;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.integration.servicenow.util.ServiceNowUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.sdp.HelpDeskFactory;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.dc.integration.factory.IntegrationFactoryProvider;
import com.me.dc.integration.factory.IntegrationServiceInterface;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.ws.rs.core.Response;

/**
 * Builds the per-application integration feature map returned by the API. Keys are only added when
 * their feature applies, so callers must treat a missing key as not configured.
 */
public class IntegrationService implements IntegrationServiceInterface {

	private static String sourceClass = IntegrationService.class.getName();
	private Logger logger = Logger.getLogger("IntegrationService");

	@Override
	public Hashtable getFeatureSettings(DCUser dcUser, String appName)
			throws DCAPIException {
		// ConnectWise Manage is handed to its own implementation before the role check below, so
		// that implementation applies its own access rules.
		if(appName.equalsIgnoreCase("connectwiseManage")) {
			return IntegrationFactoryProvider.getIntegrationServiceImpl(appName).getFeatureSettings(dcUser, appName);
		}
		boolean isAdmin = dcUser.isAdminUser();
		boolean isSomAdmin = false;
		try {
			// A user passes with either the admin flag or the SOM_Write role. A failure while
			// reading the roles is reported as an internal error, not as a denial.
			isSomAdmin = ApiFactoryProvider.getAuthUtilAccessAPI().getRoles().contains("SOM_Write");
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, "getFeatureSettings",
					"Exception occurred while checking for the SOM_Admin role", ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"Internal Error occurred, please refer logs", new String[0]);
		}
		// A user without either right gets the same generic internal error as a real failure, so a
		// client cannot tell the two apart.
		if (!isAdmin && !isSomAdmin) {
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,
					DCAPIErrorCodes.INTERNAL_ERROR, "Internal Error occurred, please refer logs", new String[0]);
		}
		// Hashtable rejects null values, which is why each lookup below is null-checked or
		// defaulted before it is put.
		Hashtable appFeaturesSettings = new Hashtable();
		// Anything thrown in this block, including the DCAPIException for a missing name, is
		// logged and turned into the generic internal error. An unmatched appName falls through
		// and returns an empty map.
		try {
			if (appName == null) {
				throw new DCAPIException(DCAPIErrorCodes.HELPDESK_INPUT_MISSING, "APPName can't be empty", new String[0]);
			}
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
				// Template and mail settings are left out for MSP setups, so htrFeatures,
				// prohibitSWFeatures, swFeatures and the mail keys exist only outside MSP.
				if(!CustomerInfoUtil.getInstance().isMSP()) {
					Hashtable templateIncidentDetails = getTemplateDetails("SDP_INCIDENT_TEMPLATE",
							"SDP_INCIDENT_INACTIVE",
							"SDP_INCIDENT_MANDATED", null);
					appFeaturesSettings.put("htrFeatures", templateIncidentDetails);
					// The incident template has no type parameter, while the request and
					// self-service templates each carry one.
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
					ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured();
					if (mailAddress!=null && !mailAddress.isEmpty()){
						Hashtable mailFeatures = new Hashtable();
						mailFeatures.put("mailAddress", mailAddress);
						appFeaturesSettings.put("mailFeatures", mailFeatures);
					} else {
						// This overrides the stored MAIL_ENABLED flag. Mail is reported as enabled
						// only when an address is also stored.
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
						if (appName.equalsIgnoreCase("HelpDesk") && sdpAssetDelValue != null && sdpAssetDelValue.equalsIgnoreCase("dispose")) {
							String assetState = SolutionUtil.getInstance().getIntegrationParamsValue("SDP_ASSET_DEL_STATE_VALUE");
							// Reading the settings has a side effect. A missing delete state is
							// saved as "Disposed", so later reads return the stored value.
							if (assetState == null || assetState.equals("")) {
								assetState = "Disposed";
								SolutionUtil.getInstance().updateIntegrationParameter("SDP_ASSET_DEL_STATE_VALUE", assetState);
							}
							sdpInvFeatures.put("assetDelStatusName", assetState);
							Hashtable<String, String> assetStateStatus = HelpDeskFactory.getSDPRequestObject().isAssetStateActive(assetState);
							// The map from isAssetStateActive must hold "active", and
							// "ownershipRequired" when the state is active. A missing key throws
							// here and ends in the internal error.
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
							// MDM uses its own state parameter, so desktop and mobile asset
							// deletion can point at different states.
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
							// Dispose has its own state parameter separate from MDM delete, even
							// though both default to "Disposed".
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
						// When MDM dispose is off, "none" is written back on every read, so any
						// stored dispose value is reset.
						SolutionUtil.getInstance().updateIntegrationParameter("SDP_MDM_ASSET_DISPOSE_VALUE", none_str);
					}
					String mdmPostOwner = SolutionUtil.getInstance().getMDMPostOwner() ;
					if (mdmPostOwner!=null && !mdmPostOwner.isEmpty()){
						sdpMDMInvFeatures.put("mdmUserMappingValue", mdmPostOwner);
					}
					appFeaturesSettings.put("mdmInvFeatures", sdpMDMInvFeatures);
				}
				if(sdpTemplateEnabled){
					Hashtable sdpConfigFeatures = new Hashtable();
					String sdpTemplatePublishOption = SolutionUtil.getInstance().getTemplateConfig();
					if (sdpTemplatePublishOption!=null && !sdpTemplatePublishOption.isEmpty()){
						sdpConfigFeatures.put("templateOptionValue", sdpTemplatePublishOption);
					}
					else {
						// templateOptionValue is always present when templates are enabled, as an
						// empty string if nothing is stored.
						sdpConfigFeatures.put("templateOptionValue", "");
					}
					appFeaturesSettings.put("configFeatures", sdpConfigFeatures);
				}
				// These flags are always set for HelpDesk, even when the matching feature maps
				// above are absent.
				appFeaturesSettings.put("invEnabled", sdpInvEnabled);
				appFeaturesSettings.put("templateEnabled", sdpTemplateEnabled);
				appFeaturesSettings.put("mdmInvEnabled", sdpMDMInvEnabled);
				appFeaturesSettings.put("swEnabled", sdpSWDEnabled);
				appFeaturesSettings.put("htrEnabled", sdpHTREnabled);
				appFeaturesSettings.put("rdsEnabled", sdpRDSEnabled);
				appFeaturesSettings.put("prohibitSWEnabled", sdpProhibitSWEnabled);
				appFeaturesSettings.put("invHtrEnabled", sdpInvHtrEnabled);
			} else if (appName.equalsIgnoreCase("HelpDeskOD"))  {
				appFeaturesSettings.put("applicationName", "HelpDeskOD");
				boolean bServiceDeskODEnabled = SolutionUtil.getInstance().isSDPODIntegrationMode();
				appFeaturesSettings.put("isEnabled", bServiceDeskODEnabled);
				// HelpDeskOD reads the same inventory and HTR flags as HelpDesk, so both report
				// identical values for these.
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
						// A state id is looked up only when the action moves assets to a state.
						// For example, "dispose" yields sdpodAssetId, while "none" and "delete" do
						// not.
						if (sdpAssetDelValue!=null && !sdpAssetDelValue.isEmpty() && !sdpAssetDelValue.equalsIgnoreCase(none_str) && !sdpAssetDelValue.equalsIgnoreCase("delete")) {
							String assetDelValue = SolutionUtil.getInstance().getAssetStateId(); 
							if (assetDelValue!=null && !assetDelValue.isEmpty()){
								sdpodInvFeatures.put("sdpodAssetId", assetDelValue);
							}
						}
					}
					String postOwner = SolutionUtil.getInstance().getPostOwner();
					if (postOwner==null || postOwner.isEmpty()){
						// HelpDeskOD and AssetExplorer always send userMappingValue, falling back
						// to "none". HelpDesk leaves the key out when nothing is stored.
						postOwner = none_str;
					}
					sdpodInvFeatures.put("userMappingValue", postOwner);
					String swTypePost = SolutionUtil.getInstance().getIntegrationParamsValue("SDPOD_SWTYPE_POST");
					if (swTypePost==null || swTypePost.isEmpty()){
						swTypePost = none_str;
					}
					// The value is lowercased so callers compare against one spelling, e.g. "None"
					// becomes "none".
					swTypePost = swTypePost.toLowerCase();
					sdpodInvFeatures.put("swTypePost", swTypePost);
					appFeaturesSettings.put("invFeatures", sdpodInvFeatures);
				}
			} else if (appName.equalsIgnoreCase("AssetExplorer")){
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
					// IS_ENABLED must be stored as a Boolean. Any other type fails the cast and
					// ends in the internal error.
					appFeaturesSettings.put("isEnabled", (Boolean)servicenowProps.get("IS_ENABLED"));
					String assetDataEnabled = SolutionUtil.getInstance().getIntegrationParamsValue("SERVICENOW_ASSET_DATA");
					String userMappingEnabled = SolutionUtil.getInstance().getIntegrationParamsValue("SERVICENOW_USERMAPPING");
					Boolean invEnabled = false;
					Boolean userMappingValue = false;
					Boolean softwareUsageValue = serviceNowUtil.isSoftwareUsageEnabled();
					// Only "true", in any case, enables inventory and adds invFeatures. Other
					// values that are not "false" leave invEnabled false.
					if (assetDataEnabled != null && !assetDataEnabled.equalsIgnoreCase("false")) {
						if(assetDataEnabled.equalsIgnoreCase("true")){
							invEnabled = true;
							String assetDeletion = serviceNowUtil.getServiceNowParameter("SN_ASSET_DELETION");
							Hashtable servicenowInvFeatures = new Hashtable();
							// A missing SN_ASSET_DELETION counts as enabled, so null reports
							// "remove", the same as "true".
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
					// As with asset data, only "true" in any case turns user mapping on.
					if (userMappingEnabled != null && !userMappingEnabled.equalsIgnoreCase("false")) {
						if(userMappingEnabled.equalsIgnoreCase("true")){
							userMappingValue = true;
						}
					} else {
						userMappingValue = false;
					}
					appFeaturesSettings.put("invEnabled", invEnabled  );
					appFeaturesSettings.put("userMappingValue",userMappingValue  );
					// isSamEnabled and softwareUsage are only sent when Service Graph is on.
					// Otherwise only isSGCEnabled=false is present.
					if (serviceNowUtil.getIsServiceGraphEnabled() ) {
						appFeaturesSettings.put("isSGCEnabled", true);
						appFeaturesSettings.put("isSamEnabled", serviceNowUtil.isSAMEnabled());
						appFeaturesSettings.put("softwareUsage", softwareUsageValue);
					} else {
						appFeaturesSettings.put("isSGCEnabled", false);
					}
				} else {
					// Without stored credentials ServiceNow is reported as disabled, with SAM and
					// Service Graph both false.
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
		return appFeaturesSettings;
	}
}
