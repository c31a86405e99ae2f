package com.me.dc.integration.api.v1.service;
import com.adventnet.sym.server.integration.servicenow.util.ServiceNowUtil;
import com.adventnet.sym.server.mesolutions.task.CleanUpUnmanagedSDPAssetTask;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.dc.integration.core.SDPIntegrationDBUtil;
import com.me.dc.integration.factory.IntegrationFactoryProvider;
import com.me.dc.integration.factory.IntegrationServiceInterface;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.devicemanagement.framework.server.scheduler.SchedulerProviderInterface;
import com.me.integration.common.listeners.IntegrationEventListenerHandler;
import com.me.integration.common.model.UEMSIntegrationEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

/**
 * Updates feature settings for the built-in help desk and ServiceNow integrations and hands other
 * applications to their own implementation.
 */
public class IntegrationService implements IntegrationServiceInterface {
	private static String sourceClass = IntegrationService.class.getName();

	private Logger logger = Logger.getLogger("IntegrationService");

	/**
	 * Writes each setting as soon as it is read, so a failure part-way leaves earlier settings
	 * saved. Returns 200 only after listeners have been notified.
	 */
	@Override
	public Response updateappFeatureSettings(DCUser dcUser, String appName, Map appServerdetails,
			Long customerID, HttpServletRequest servletRequest) throws DCAPIException {
		try {

			// A null map is rejected before any setting is read or written.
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

			ArrayList<String> integrationApps = new ArrayList();

			Collections.addAll(integrationApps, new String[]{"HelpDesk", "AssetExplorer"});


			String none_str = "none";

			// for unhandled integration, it depends on application

			if ((appName.equalsIgnoreCase("HelpDesk")) || (appName.equalsIgnoreCase("HelpDeskOD")) || (appName.equalsIgnoreCase("AssetExplorer"))) {
				boolean requestTemplateEnabled = false;
				// Asset features

				if (appServerdetails.containsKey("invEnabled")) {
					// Each feature flag must be a Boolean and each features entry a LinkedHashMap.
					// Other types throw ClassCastException, which becomes the internal-error
					// response.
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
				if ((appServerdetails.containsKey("invEnabled")) && ((Boolean) appServerdetails.get("invEnabled")).booleanValue()) {

					if (appServerdetails.containsKey("invFeatures")) {
						LinkedHashMap invFeatures = new LinkedHashMap();
						invFeatures = (LinkedHashMap) appServerdetails.get("invFeatures");

						String assetDelValue = "";
						if (invFeatures.containsKey("assetDelValue")) {
							assetDelValue = (String) invFeatures.get("assetDelValue");
						}

						// A null assetDelValue or "none" (in any case) turns deletion integration
						// off; any other value turns it on. The value is stored below either way.
						if ((assetDelValue != null) && (!assetDelValue.equalsIgnoreCase("none"))) {
							SolutionUtil.getInstance().setIntegrationMode(Boolean.valueOf(true), "SDP_ASSET_DEL_INTEGRATION");
						} else {
							SolutionUtil.getInstance().setIntegrationMode(Boolean.valueOf(false), "SDP_ASSET_DEL_INTEGRATION");
						}
						SolutionUtil.getInstance().updateIntegrationParameter("SDP_ASSET_DEL_VALUE", assetDelValue);

						if (invFeatures.containsKey("assetDelValue")) {

							// Dispose state names are kept for HelpDesk and AssetExplorer only.
							// HelpDeskOD stores an asset state id instead.
							if (((appName.equalsIgnoreCase("HelpDesk")) || (appName.equalsIgnoreCase("AssetExplorer"))) && (assetDelValue.equalsIgnoreCase("dispose")) && (invFeatures.containsKey("assetDelStatusName"))) {

								SolutionUtil.getInstance().updateIntegrationParameter("SDP_ASSET_DEL_STATE_VALUE", invFeatures.get("assetDelStatusName").toString());
							}


							if (appName.equalsIgnoreCase("HelpDeskOD")) {
								if (invFeatures.containsKey("sdpodAssetId")) {
									String delAssetId = (String) invFeatures.get("sdpodAssetId");
									SolutionUtil.getInstance().updateIntegrationParameter("SDP_ASSETSTATEID_VALUE", delAssetId);
								}
							}
						}

						if (invFeatures.containsKey("userMappingValue")) {
							String userMappingValue = (String) invFeatures.get("userMappingValue");
							SolutionUtil.getInstance().updateIntegrationParameter("SDP_POST_OWNER", userMappingValue);
							featureProps.put("userMappingValue", userMappingValue);
						}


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

							// Unlike the inventory block, the MDM dispose state is stored only for
							// HelpDesk.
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


						if (templateFeatures.containsKey("templateOptionValue")) {
							String createTemplate = (String) templateFeatures.get("templateOptionValue");
							SolutionUtil.getInstance().updateIntegrationParameter("SDP_TEMPLATE_ACTION", createTemplate);
						}
					}
				}

				// Consents are saved under the caller's login name, so dcUser must be non-null
				// here. A null consentDetails value is skipped.
				if (appServerdetails.containsKey("consentDetails")) {
					String consentDetails = (String) appServerdetails.get("consentDetails");

					Long userID = dcUser.getUserID();
					String loginUserName = SYMClientUtil.getUserNameforUserID(userID);
					if (consentDetails != null) {
						String errorMessage = IntegrationDBUtil.getInstance().saveConsents(consentDetails, loginUserName, userID, customerID);
						// A null result counts as success, as does "success". Settings saved
						// earlier in this call stay saved when this throws.
						if ((errorMessage != null) && (!errorMessage.equals("success"))) {
							throw new DCAPIException(DCAPIErrorCodes.INTEGRATED_APP_DISABLE_SPC, "Unable to update feature details");
						}
					}
				}


				// Incident Request features
				if ((appServerdetails.containsKey("invHtrEnabled")) || (appServerdetails.containsKey("htrEnabled"))) {
					// When either flag is sent, both are unboxed, so a request must carry both. A
					// missing one ends as the internal-error response. When both are false, the
					// SDP_INCIDENT template rows are deleted.
					if ((!((Boolean) appServerdetails.get("invHtrEnabled")).booleanValue()) && (!((Boolean) appServerdetails.get("htrEnabled")).booleanValue())) {
						sdpIntegrationDBUtil.deleteTemplateRows("SDP_INCIDENT");
					} else if (appServerdetails.containsKey("htrFeatures")) {
						LinkedHashMap incidentFeatures = new LinkedHashMap();

						incidentFeatures = (LinkedHashMap) appServerdetails.get("htrFeatures");

						if (incidentFeatures.containsKey("SDPRequestTemplate")) {
							requestTemplateEnabled = true;
							String sdpIncidentRequest = (String) incidentFeatures.get("SDPRequestTemplate");
							// Each template parameter is stored only when handleTemplateDiff
							// accepts the template. A rejected template leaves the previous
							// parameter in place.
							boolean validTemplate = sdpIntegrationDBUtil.handleTemplateDiff(sdpIncidentRequest, "SDP_INCIDENT");
							if (validTemplate) {
								SolutionUtil.getInstance().updateIntegrationParameter("SDP_INCIDENT_TEMPLATE", sdpIncidentRequest);
							}
						}
					}
				}
				// Prohibit SW Request features
				if ((appServerdetails.containsKey("prohibitSWEnabled"))) {
					// Enabled without prohibitSWFeatures also deletes the SDP_REQUEST template
					// rows, the same as disabled.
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
					// Disabling software requests, or enabling them without swFeatures, deletes
					// the SDP_SSP rows and clears the SSP template.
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
					// Mail settings are kept only when mail is on and one of the incident,
					// prohibit or software blocks above found an SDPRequestTemplate in this same
					// call. That flag is set even when the template fails validation. Otherwise
					// MAIL_ENABLED is turned off and the stored address removed, so this block
					// must stay after those three.
					if ((mailEnabled) && (requestTemplateEnabled)) {
						if (appServerdetails.containsKey("mailFeatures")) {
							LinkedHashMap mailFeatures = new LinkedHashMap();

							mailFeatures = (LinkedHashMap) appServerdetails.get("mailFeatures");
							if (mailFeatures.containsKey("mailAddress")) {
								String mailAddress = (String) mailFeatures.get("mailAddress");
								String buildNum = SolutionUtil.getInstance().getSDPBuildNumber();
								if (buildNum != null) {
									Long buildno = Long.parseLong(buildNum);
									// Builds at or below 11111 reject mail features with
									// BAD_REQUEST. A non-numeric build string throws
									// NumberFormatException and becomes the internal error. A null
									// build number leaves mail settings untouched.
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

				// featureProps must already hold every flag and value set above, because the
				// dependency changes and WMI class generation read it.
				sdpIntegrationDBUtil.enableDependencyChanges(featureProps, customerID, dcUser);
				sdpIntegrationDBUtil.generateWMIClassesUtil(featureProps);

				// The unmanaged-asset cleanup runs only for on-premise HelpDesk or AssetExplorer,
				// never on a summary or probe instance. An existing schedule is re-enabled;
				// otherwise one is created.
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

				// ServiceNow settings are accepted only when the stored credentials have
				// IS_ENABLED set to true. Otherwise the request is rejected before any parameter
				// is written.
				boolean isAppIntegrated = (servNowProps.containsKey("IS_ENABLED")) && (((Boolean) servNowProps.get("IS_ENABLED")).booleanValue());

				this.logger.log(Level.INFO, "ServiceNow Integration status - {0}", Boolean.valueOf(isAppIntegrated));

				if (!isAppIntegrated) {
					throw new DCAPIException(DCAPIErrorCodes.INTEGRATED_APP_DISABLE_SPC, "Unable to update feature details");
				}

				if (appServerdetails.containsKey("invEnabled")) {
					Boolean serviceNowAssetEnabled = (Boolean) appServerdetails.get("invEnabled");
					// The flag is stored as the text "true" or "false". A null value is stored as
					// "null" and then fails on unboxing.
					SolutionUtil.getInstance().updateIntegrationParameter("SERVICENOW_ASSET_DATA", String.valueOf(serviceNowAssetEnabled));
					if (serviceNowAssetEnabled.booleanValue()) {

						LinkedHashMap invFeatures = new LinkedHashMap();
						invFeatures = (LinkedHashMap) appServerdetails.get("invFeatures");
						// If invFeatures is absent or lacks assetDelValue, SN_ASSET_DELETION is
						// left as it was.
						if ((invFeatures != null) && (invFeatures.containsKey("assetDelValue")) && (!invFeatures.isEmpty())) {

							String assetDelValue = (String) invFeatures.get("assetDelValue");
							if ((assetDelValue != null) && (!assetDelValue.equalsIgnoreCase("none"))) {
								// With Service Graph enabled, asset deletion is always stored as
								// false, whatever deletion value was sent.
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
				String statusMessage = integrationDBUtil.saveSNFeatures(appServerdetails, customerID, dcUser);

				// A null status or either "success" or "updated successfully" counts as success;
				// any other text fails the request. Parameters written above are not rolled back.
				if ((statusMessage != null) && (!statusMessage.equals("success")) && (!statusMessage.equalsIgnoreCase("updated successfully"))){

					throw new DCAPIException(DCAPIErrorCodes.INTEGRATED_APP_DISABLE_SPC, "Unable to update feature details");
				}

			} else {
				// Any other application is handled by its own implementation and returned
				// directly, skipping the connection-status reset and the listener event below.
				return IntegrationFactoryProvider.getIntegrationServiceImpl(appName).updateappFeatureSettings(dcUser, appName, appServerdetails, customerID,servletRequest);
			}

			// ArrayList.contains is case-sensitive, so only the exact names "HelpDesk" and
			// "AssetExplorer" reset the connection status. "helpdesk", "HelpDeskOD" and ServiceNow
			// never do.
			if (integrationApps.contains(appName)) {
				ApiFactoryProvider.getIntegrationUtilAPI().updateConnectionStatus("connectionStatus", "0", "connectionModified", true);
			}

			// Listeners receive featureProps. For ServiceNow it holds only applicationName.
			uemsIntegEvent.setProperties(featureProps);

			IntegrationEventListenerHandler.getInstance().invokeIntegrationFeatureUpdateListeners(uemsIntegEvent);

		} catch (DCAPIException e) {
			SyMLogger.error(this.logger, sourceClass, "updateappFeatureSettings", "DCAPIException occurred while updating application feature details", e);
			throw e;
		} catch (Exception e) {
			SyMLogger.error(this.logger, sourceClass, "updateappFeatureSettings", "Exception occurred while updating application feature details in Database", e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Error occurred, please refer logs");
		}

		return Response.ok().build();

	}


}
