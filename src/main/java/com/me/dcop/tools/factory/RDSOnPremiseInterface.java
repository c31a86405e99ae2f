package com.me.dcop.tools.factory;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

/**
 * Remote desktop operations for on-premise deployments. Every method defaults to throwing
 * INVALID_IMPL_CALL. An implementation overrides only the operations its deployment supports, and
 * callers of the rest get an error rather than a silent no-op or an empty map.
 */
public interface RDSOnPremiseInterface {

    /**
     * This method is to get the RDS connection info
     * @return Tools RDS Connection Info Map
     */

    default Map<String, Object> getConnectionDetails(Long resourceId , String protocol , String userName , String clientIP , Long loginId , String isAlreadyConnectTech , String sdpTicketId ,boolean forceViewOnly , HttpServletRequest servletRequest)throws DCAPIException{
        // Nothing here validates the arguments. All checks on the resource, user and client IP
        // belong to the implementation that overrides this.
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }


    /**
     * This method is to get the RDS Chat Status Info
     */

    default Map<String, Object> getChatStatus(String userName, Long userId, String techSessionId)throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    /**
     * This method is to validate the password with its policies
     * @param paramsMap
     */

    default Map validatePassword(Map paramsMap) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    /**
     * This method is to get the proxy user tracking information
     * @param trackingType
     */

    default void getRDSRunAsMETracking(String trackingType) throws DCAPIException {
        // This void overload and the Map overload below each throw on their own, so an
        // implementation must override the one its callers actually use.
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }


    /**
     * This method is to update the file transfer port status
     */

    default void updateFileTransferPortStatus(String paramName,String paramValue,DCUser dcUser) throws DCAPIException {
        // Callers that expect this update to succeed quietly will get an exception from any
        // implementation that does not override it.
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }


    /**
     * This method is to edit the web socket settings
     */

    default void editWsSettings(Map wsParams) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    /**
     * This method is to set the viewer value
     */

    default void setViewerValue(String viewer,Long customerId, HttpServletRequest servletRequest) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    /**
     * This method is to get the clipboard data
     */

    default Map<String, Object> getClipboardData(String sessionIDStr,String viewerIDStr) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    /**
     * This method is to get the run as user domains and credentials
     */

    default Map<String, Object> getRDSRunAsDomainsAndCreds(String credentialID)throws DCAPIException{
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    /**
     * This method is to perform the RDS actions
     */

    default void toolsRDSActions(Map<String, Object> rdsParams) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    /**
     * This method is to get the run as user credentials
     * @return Map
     */

    default Map<String, Object> getRDSRunAsUserCredentials(DCUser dcUser,String requestType,String credentialName) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    /**
     * This method is to get the proxy user tracking information
     */

    default Map<String, Object> getRDSRunAsMETracking(Map<String, Object> rdsParams) throws DCAPIException{
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    /**
     * This method is to extract RDS screen recorded video file from Summary Server
     * @throws DCAPIException
     */
    default void extractRDSScreenRecVideoFile(Long resourceID, Map<String, Object> extractParams,Long customerId, DCUser dcUser, HttpServletRequest servletRequest) throws DCAPIException {
        // The summary-server methods use the summaryserver message key, unlike the other defaults,
        // so callers see a different error text for them.
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.summaryserver.api.invalid_impl_call");
    }


    /**
     * This method is to get extraction status of a RDS session.
     * @param connectionId of RDS Session
     * @return extraction status map
     */
    default Map<String, Object> getExtractionStatus(Long resourceID,Long connectionId, Long customerId, HttpServletRequest servletRequest) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.summaryserver.api.invalid_impl_call");
    }

    /**
     * This method is to download RDS screen recorded file from Summary Server
     * @param resourceID
     * @param connectionId
     * @param customerID
     * @param dcUser
     * @param servletRequest
     * @param servletResponse
     * @return Response
     */
    default Response downloadExtractedVideoFile(Long resourceID,String connectionId,Long customerID, DCUser dcUser, HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws DCAPIException {
        // Returns a JAX-RS Response when overridden. The default never builds one and always
        // throws.
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.summaryserver.api.invalid_impl_call");
    }

}
