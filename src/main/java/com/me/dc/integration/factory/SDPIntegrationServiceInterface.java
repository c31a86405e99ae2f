/*
 * Declares a service contract for the SDP integration as default methods, each of which throws
 * DCAPIException with INVALID_IMPL_CALL, so an implementing class overrides only the calls it
 * serves and the rest fail with a uniform error. Request payloads arrive as raw maps, org.json
 * JSONObject bodies or plain strings, and results come back as Hashtable, HashMap, ArrayList or a
 * JAX-RS Response built by the implementation.
 */
package com.me.dc.integration.factory;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

public interface SDPIntegrationServiceInterface {

	default Hashtable checkSDPEdition(Map appServerDetails) throws DCAPIException {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	/**
	 * The JSONObject payload goes to the implementation as is; the default validates no fields.
	 */
	default HashMap additionToSDPRequest(JSONObject postData) throws DCAPIException{
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	default HashMap addResolution(JSONObject postData) throws DCAPIException{
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	default HashMap addNotes(JSONObject postData) throws DCAPIException{
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	/**
	 * loggedInUser is passed beside the payload rather than inside it; the default reads neither.
	 */
	default HashMap addRequest(JSONObject postData, String loggedInUser) throws DCAPIException {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	default ArrayList getSDPODAssetStates() throws DCAPIException {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	/**
	 * Uses the summaryserver message key, unlike the other stubs in this interface, which use the
	 * common key.
	 */
	default Hashtable isAssetStateActive(String assetState) throws DCAPIException {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.summaryserver.api.invalid_impl_call");
	}

	default Response updateSDPLinkStatus(Map postData, HttpServletRequest servletRequest) throws DCAPIException {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	default Hashtable checkProhibitSWAlert(Map appServerDetails) throws DCAPIException {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	/**
	 * The enable flags are Strings, not booleans, so an override must parse them; the default
	 * reads none of them.
	 */
	default Hashtable checkHtrAlert(String enableHtr, String sdpEnabled, String aeEnabled, String sdpodEnabled, Long customerID)
			throws DCAPIException {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	default Response closeSecureEnableMessage(DCUser dcUser, HttpServletRequest servletRequest) throws DCAPIException {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	default Response fullSWTypeScanPosting(String enableFull) throws DCAPIException {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	default Hashtable checkapikeyusedforIntegration(Long loginId) throws DCAPIException {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	default HashMap addSDPTemplate(JSONObject postData) throws DCAPIException {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	/**
	 * startIndex and limit arrive as Strings while serviceTemplate is a boolean, so any numeric
	 * parsing falls to the implementation.
	 */
	default HashMap getSDPTemplate(String templateName, String startIndex, boolean serviceTemplate, String limit) throws DCAPIException {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	/**
	 * The only method here that declares throws Exception, so callers must catch more than
	 * DCAPIException.
	 */
	default Hashtable getSDPTemplateStatus() throws Exception {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}
}
