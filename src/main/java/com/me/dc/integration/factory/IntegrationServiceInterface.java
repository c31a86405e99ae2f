/*
 * Defines an integration service contract as default methods, so an implementing class overrides
 * only the operations it supports. Every default except two throws DCAPIException with the
 * INVALID_IMPL_CALL code, so a call the implementation does not override fails with that error
 * instead of returning an empty result. isEnabled instead returns false, and saveConsentDetails
 * does real work: it looks up the caller's login name and hands the consent text to
 * IntegrationDBUtil. Results are raw Hashtable, HashMap, Map, List, Response or byte-stream types
 * whose contents are set by each implementation.
 */
package com.me.dc.integration.factory;

import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.dc.patch.api.v1.model.settings.InternalSettingsResponse;
import com.me.dc.uac.api.v1.model.DCUser;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

/**
 * Any method here, including ones that read like plain getters, throws INVALID_IMPL_CALL at run
 * time unless the concrete class overrides it, and the compiler does not force that override.
 */
public interface IntegrationServiceInterface {

	/**
	 * Read-only lookups like this one fail the same way as updates when not overridden, with the
	 * common invalid_impl_call message key.
	 */
	default Hashtable getIntegrationStatusList() throws DCAPIException {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	default Hashtable getAppFeatureStatusList() throws DCAPIException {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	default Hashtable getServerConfigurationSettings(DCUser dcUser, String appName) throws DCAPIException {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	default Hashtable getFeatureSettings(DCUser dcUser, String appName) throws DCAPIException {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	default Hashtable checkServerstatus(String appName) throws DCAPIException  {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	/**
	 * isRetryConnect only matters to an overriding implementation; the default throws before
	 * looking at either argument.
	 */
	default Map getConnectionStatus(String appName, boolean isRetryConnect) throws DCAPIException {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	/**
	 * The raw Map of server details and the servlet request go untouched to implementations; the
	 * default reads neither.
	 */
	default Hashtable updateApplicationSettings(DCUser dcUser, Map appServerdetails, Long customerID,
			String appName, HttpServletRequest request) throws DCAPIException {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	/**
	 * Returns a JAX-RS Response rather than a Hashtable, so an override builds the HTTP reply
	 * itself; the default throws instead.
	 */
	default Response updateappFeatureSettings(DCUser dcUser, String appName, Map appServerdetails,
			Long customerID, HttpServletRequest servletRequest) throws DCAPIException {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	default Response disableSettings(DCUser dcUser, Long customerID, Map appServerdetails, String appName,
			HttpServletRequest servletRequest) throws DCAPIException {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	default Hashtable checkJiraAddonStatus() throws DCAPIException  {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}
	
	default Hashtable checkServicenowPrivileges(DCUser dcUser, Long customerId) throws DCAPIException {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}
	
	default Hashtable helpdeskAdditionalSettings(DCUser dcUser, Long customerID, String appName) throws DCAPIException  {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}
	
	default Hashtable checkBSPAddonStatus() throws DCAPIException  {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}
	
	default Hashtable enableOrDisableBSPAddOn(DCUser dcUser, Map appServerdetails, Long customerID)
			throws DCAPIException {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}
	
	default Hashtable helpdeskIframeSettings(DCUser dcUser, Long customerID, HttpServletRequest servletRequest)
			throws DCAPIException {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	default Hashtable addIntegrationParam(DCUser dcUser, String paramName, String paramValue) throws DCAPIException  {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	default Hashtable updateIntegParam(String paramName, String paramValue) throws DCAPIException  {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	default Hashtable setAssetLimit(String limit) throws DCAPIException {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	default HashMap getApplicableFeatures(DCUser dcUser, Boolean forUser) throws DCAPIException {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	default Hashtable getVulnIntegrationSettings() throws DCAPIException {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	/**
	 * Uses the summaryserver message key rather than the common one; the error code is the same
	 * INVALID_IMPL_CALL, so only the message text lookup differs.
	 */
	default Hashtable getTenableIOVulnDetails(Long pluginId) throws DCAPIException {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.summaryserver.api.invalid_impl_call");
	}

	default Hashtable getSyncDetails(Boolean isAdmin) throws DCAPIException {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.summaryserver.api.invalid_impl_call");
	}

	default Hashtable saveVulnIntegrationSettings(DCUser dcUser, Long customerID, Map appServerdetails) throws DCAPIException {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	default Hashtable modifyVulnIntegScheduler(DCUser dcUser, Long customerID, Map appServerdetails) throws DCAPIException {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	default Hashtable disableVulnIntegration(DCUser dcUser, Long customerID, Integer integratedProductId) throws DCAPIException {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	default Hashtable initiateSync(DCUser dcUser, Long customerID, Map appServerdetails) throws DCAPIException {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	/**
	 * Throws before any stream is created, so a caller gets no partial CSV data from the default.
	 */
	default ByteArrayOutputStream getUnmanagedAssetCSV(DCUser dcUser, Long customerID, Integer integratedProductId) throws DCAPIException{
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");

	}

	default List getUsersList(Map userListParams) throws DCAPIException{
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	/**
	 * The only default that neither throws nor calls other classes: an implementation that does
	 * not override it reads as disabled, so callers can probe any implementation without catching.
	 */
	default boolean isEnabled() {
		return false;
	}

	default InternalSettingsResponse initiateVulnIntegrationFullSync(DCUser dcUser, Integer productId)
			throws DCAPIException {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	/**
	 * dcUser must be non-null, since getUserID is called before any check; the user-name lookup
	 * runs even when consentDetails is null.
	 */
	public default void saveConsentDetails(String consentDetails, DCUser dcUser, Long customerID) throws DCAPIException{
		Long loginID = dcUser.getUserID();
		String loginName = SYMClientUtil.getUserNameforUserID(loginID);
		// A null consentDetails makes the method a no-op apart from the lookup above, with no
		// error raised.
		if (consentDetails != null) {
			// saveConsents reports by string: both null and "success" count as success, while any
			// other value, for example "failed", leads to INTEGRATED_APP_DISABLE_SPC with a fixed
			// message, so the returned text is not passed on.
			String errorMessage = IntegrationDBUtil.getInstance().saveConsents(consentDetails, loginName, loginID,
					customerID);
			if (errorMessage != null && !errorMessage.equals("success"))
				throw new DCAPIException(DCAPIErrorCodes.INTEGRATED_APP_DISABLE_SPC, "Unable to update feature details");
		}
	}

	/**
	 * Declares throws Exception, wider than the DCAPIException the stub raises, so callers of this
	 * and the next four methods must catch Exception.
	 */
	public default Hashtable getCustomers( String action, String productName, int pageLimit, int pageIndex, String searchValue) throws Exception {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.summaryserver.api.invalid_impl_call");
	}

	public default Hashtable mapIntegratedMSPCustomerInDC(Map postData) throws Exception {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.summaryserver.api.invalid_impl_call");
	}

	/**
	 * pageLimit and pageIndex are plain ints passed on to implementations; the default applies no
	 * range check.
	 */
	public default Hashtable getRemoteOffices(Long customerId, String action, String productName, int pageLimit, int pageIndex, String searchValue) throws Exception {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.summaryserver.api.invalid_impl_call");
	}

	public default Hashtable mapIntegratedMSPOfficeInDC(Map postData) throws Exception {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.summaryserver.api.invalid_impl_call");
	}

	public default Hashtable deleteIntegratedCustomer(Map postData) throws Exception {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.summaryserver.api.invalid_impl_call");
	}

	/**
	 * Shares the summaryserver message key with the customer and office mapping stubs above.
	 */
	default Map updateAssetStateinfofromSDP(String assetStateId, String assetState, List listInfo, String ownership) throws DCAPIException{
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.summaryserver.api.invalid_impl_call");
	}

	default HashMap enableOnpremiseIntegration(String appname,String baseUrl,String authKey,String sdpAccName) throws DCAPIException{
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	default HashMap disableOnpremiseIntegration() throws DCAPIException{
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	default HashMap configureScanSettings(DCUser dcUser, Map postData) throws DCAPIException{
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	/**
	 * Also declares throws Exception although the default raises only DCAPIException.
	 */
	default HashMap getCompetitorMICSData() throws Exception{
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}
	/**
	 * Returns nothing, so an override can signal failure only by throwing DCAPIException.
	 */
	default void updateMICSForApp(String app, Hashtable data) throws DCAPIException{
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	/**
	 * postData is a raw Map; the default throws before reading appName or dcUser.
	 */
	default Map saveIntegrationSettings(String appName, Map postData, DCUser dcUser) throws DCAPIException {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}
}
