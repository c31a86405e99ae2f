/*
 * Serves the help-desk integration API by checking a few inputs, reshaping some results and
 * handing most work to SDPIntegrationDBUtil, the HelpDeskFactory request objects and SolutionUtil
 * settings. Most methods pass their arguments straight to the database utility and return its map
 * unchanged. The rest build small Hashtable or Response results themselves. checkHtrAlert and
 * getSDPODAssetStates swallow exceptions and return a default, while checkSDPEdition and
 * closeSecureEnableMessage turn failures into DCAPIException. No state is kept between calls apart
 * from the logger.
 */
package com.me.dc.integration.api.v1.service;

import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.sdp.HelpDeskFactory;
import com.adventnet.sym.server.sdp.SDPODSoftwareTypeChangeTask;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.admin.SettingsUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.integration.core.SDPIntegrationDBUtil;
import com.me.dc.integration.factory.SDPIntegrationServiceInterface;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class SDPIntegrationService implements SDPIntegrationServiceInterface{
    private static String sourceClass = IntegrationService.class.getName();
	Logger logger = Logger.getLogger("SDPIntegrationService");
	@Override
	public Hashtable checkSDPEdition(Map appServerDetails) throws DCAPIException {
		String serverurl = null;
		String baseUrl = null;
		Hashtable statusResponse = new Hashtable();
		// Only the key's presence is checked. A null value makes the URL constructor throw, which
		// lands in the catch below and is reported as an input error.
		if (appServerDetails.containsKey("helpdeskServerURL")) {
			serverurl = (String) appServerDetails.get("helpdeskServerURL");
			try {
				URL url = new URL(serverurl);
				int port = url.getPort() > 0 ? url.getPort() : url.getDefaultPort();
				baseUrl = url.getProtocol() + "://" + url.getHost() + ":" + port + "/";
			} catch (Exception e) {
				logger.log(Level.WARNING, "Exception while handling HelpDeskServerUrl {0}", e.getStackTrace());
				throw new DCAPIException(DCAPIErrorCodes.HELPDESK_INPUT_MISSING, "Invalid Server Url", new String[0]);
			}
			// The edition check is keyed on this normalised base URL, not on the caller's full
			// URL.
			boolean editionEqual = SDPIntegrationDBUtil.getInstance().checkSDPEdition(baseUrl);
			statusResponse.put("isEditionMatched", editionEqual);
		} else {
			// A missing key gets the same error code and message as a malformed URL, so callers
			// cannot tell the two apart.
			throw new DCAPIException(DCAPIErrorCodes.HELPDESK_INPUT_MISSING, "Invalid Server Url", new String[0]);
		}
		return statusResponse;
	}

	/**
	 * Delegates with no exception handling of its own, so anything the request object throws
	 * reaches the caller.
	 */
	public Hashtable isAssetIdActive(String assetState) throws DCAPIException {
		return HelpDeskFactory.getSDPRequestObject().isAssetStateActive(assetState);
	}

	@Override
	public ArrayList getSDPODAssetStates() throws DCAPIException {
		Hashtable assetState = new Hashtable();
		ArrayList asset = new ArrayList();
		try {
			// The null argument is passed through unchanged. A null result is treated as having no
			// states.
			assetState = HelpDeskFactory.getSDPODRequestObject().getAssetStates(null);
			if (assetState != null) {
				// Each entry becomes its own map with keys assetID and assetState. Hashtable
				// enumeration order is unspecified, so the list order is not stable.
				for (Enumeration enumKeys = assetState.keys(); enumKeys.hasMoreElements();) {
					Hashtable sdpodAssetStates=new Hashtable();
					String colName = enumKeys.nextElement().toString();
					String colValue = (String) assetState.get(colName);
					sdpodAssetStates.put("assetID", colName);
					sdpodAssetStates.put("assetState", colValue);
					asset.add(sdpodAssetStates);
				}
			}
		} catch (Exception e) {
			// The exception is only logged, so the caller gets whatever entries were added before
			// the failure, possibly an empty list.
			logger.log(Level.SEVERE, "Integration : Exception while getting servicedesk plus ondemand asset state" + e);
		}
		return asset;
	}

	@Override
	public Hashtable checkProhibitSWAlert(Map appServerDetails) throws DCAPIException {
		Hashtable prohibitSWAlert = new Hashtable();
		// The empty table built above is discarded. The utility's result, including any exception,
		// is returned as is.
		prohibitSWAlert = SDPIntegrationDBUtil.getInstance().checkProhibitSWAlert(appServerDetails);
		return prohibitSWAlert;
	}

	@Override
	public HashMap additionToSDPRequest(JSONObject postData) throws DCAPIException {
		HashMap resultStatus = SDPIntegrationDBUtil.getInstance().additionToSDPRequest(postData);
		return resultStatus;
	}

	@Override
	public HashMap addResolution(JSONObject postData) {
		HashMap resultStatus = SDPIntegrationDBUtil.getInstance().addResolution(postData);
		return resultStatus;
	}

	@Override
	public HashMap addNotes(JSONObject postData)  {
		HashMap resultStatus = SDPIntegrationDBUtil.getInstance().addNotes(postData);
		return resultStatus;
	}

	@Override
	public HashMap addRequest(JSONObject postData, String loggedInUser) {
		HashMap resultStatus = SDPIntegrationDBUtil.getInstance().addRequest(postData,loggedInUser);
		return resultStatus;
	}

	@Override
	public Hashtable checkHtrAlert(String enableHtr, String sdpEnabled, String aeEnabled, String sdpodEnabled,
			Long customerID) throws DCAPIException {
		Hashtable status = new Hashtable();
		try {
			// The alert can only be on in HTR integration mode. It also needs either Asset
			// Explorer enabled, or HTR not enabled while SDP or SDP on-demand is enabled. All
			// flags are compared case-insensitively to "true", and a null flag throws into the
			// catch below, giving false.
			boolean sdpHtrEnabled = SolutionUtil.getInstance().isHTRIntegrationMode();
			if (sdpHtrEnabled
					&& (aeEnabled.equalsIgnoreCase("true") || (enableHtr.equalsIgnoreCase("false")
							&& (sdpEnabled.equalsIgnoreCase("true") || sdpodEnabled.equalsIgnoreCase("true"))))) {
				String emailAddr = SettingsUtil.getEmailAddress(IntegrationServiceConstants.HELP_DESK_MODULE_NAME,
						customerID);
				Boolean showSendReqMenu = false;
				// A null or zero customer ID skips the agent settings, leaving the menu flag false
				// and so the alert off even when an email address exists.
				if (customerID != null && !customerID.equals(new Long(0))) {
					Properties props = AgentSettingsUtil.getAgentSettings(customerID);
					if (props != null) {
						// If the settings lack this key, the null Boolean fails to unbox in the
						// check below, and the catch reports the alert as off.
						showSendReqMenu = (Boolean) props
								.get(IntegrationServiceConstants.SHOW_SEND_REQ_MENU);
					}
				}
				if (emailAddr != null && showSendReqMenu) {
					status.put("htrAlertEnabled", true);
				} else {
					status.put("htrAlertEnabled", false);
				}
			} else {
				status.put("htrAlertEnabled", false);
			}
		} catch (Exception e) {
			// Any failure while deciding yields htrAlertEnabled false instead of an error.
			try {
				status.put("htrAlertEnabled", false);
			} catch (Exception ex) {
				logger.log(Level.WARNING, "Exception while getting the htr alert message");
			}
		}
		return status;
	}

	@Override
	public Response closeSecureEnableMessage(DCUser dcUser, HttpServletRequest servletRequest) throws DCAPIException {
		try {
			Properties sdpProps = SolutionUtil.getInstance().getServerSettings(IntegrationServiceConstants.APPNAME);
			if (sdpProps != null) {
				// Each product's flag is handled separately. A missing IS_ENABLED value fails the
				// unboxing cast and ends in the internal-error exception, and a failure on the SDP
				// settings means the Asset Explorer settings are never read.
				boolean isSDPEnabled = (boolean) sdpProps.get("IS_ENABLED");
				if (isSDPEnabled) {
					SyMUtil.updateUserParameter(dcUser.getUserID(), "SDP_ENABLE_SECURE_MSG", "true");
				}
			}

			Properties props = SolutionUtil.getInstance().getServerSettings(IntegrationServiceConstants.ASSETEXPLORER);
			if (props != null) {
				boolean isAEnabled = (boolean) props.get("IS_ENABLED");
				if (isAEnabled) {
					SyMUtil.updateUserParameter(dcUser.getUserID(), "ASSETEX_ENABLE_SECURE_MSG", "true");
				}
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "closeSecureEnableMessage",
					"Exception occurred while updating seucre message enable info", e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"Internal Error occurred, please refer logs", new String[] {});
		}

		return Response.ok().build();
	}

	@Override
	public Response updateSDPLinkStatus(Map postData, HttpServletRequest servletRequest) throws DCAPIException {
		String removeSDPLinkStr = (String) postData.get("removeSDPLink");
		// Boolean.valueOf is true only for "true" in any case. A missing value, null, or any other
		// text becomes false, so the link is switched to not removed.
		boolean removeSDPLink = Boolean.valueOf(removeSDPLinkStr).booleanValue();
        logger.log(Level.INFO, "removeSDPLink  "+removeSDPLinkStr);
		SolutionUtil.getInstance().setRemoveSDPLink(removeSDPLink);
		logger.log(Level.INFO, "Remove SDP link value has been set Successfully. Current status - " + removeSDPLink);

		return Response.ok().build();
	}

	@Override
	public Response fullSWTypeScanPosting(String enableFull) {
		try {
			Properties taskProps = new Properties();
			if (enableFull != null) {
				taskProps.put("fullSWTypeScan", enableFull);
			}
			// executeTask is called directly. Any exception it throws turns into a bare 500
			// response here rather than a DCAPIException. A null enableFull leaves fullSWTypeScan
			// unset in the task properties.
			new SDPODSoftwareTypeChangeTask().executeTask(taskProps);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Integration : Exception while posting software type to ServiceDesk Plus ondemand ", ex);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
		return Response.ok().build();
	}

	@Override
	public Hashtable checkapikeyusedforIntegration(Long loginId) throws DCAPIException {
		Hashtable apikeyCheck = new Hashtable();
		apikeyCheck = SDPIntegrationDBUtil.getInstance().checkapikeyusedforIntegration(loginId);
		return apikeyCheck;
	}

	@Override
	public HashMap addSDPTemplate(JSONObject postData) throws DCAPIException {
	    HashMap response = new HashMap();
	    response = SDPIntegrationDBUtil.getInstance().addTemplate(postData);
	    return response;
	}

	@Override
	public HashMap getSDPTemplate(String templateName,String startIndex,boolean serviceTemplate,String limit) throws DCAPIException {
	    HashMap response = new HashMap();
	    // Paging values are passed through as strings without being parsed or validated here.
	    response = SDPIntegrationDBUtil.getInstance().getTemplateData(templateName,startIndex,serviceTemplate,limit);
	    return response;
	}

	@Override
	public Hashtable getSDPTemplateStatus() throws Exception{
	    Hashtable response = new Hashtable();
	    response = SDPIntegrationDBUtil.getInstance().templateCheck();
	    return response;
	}

}
