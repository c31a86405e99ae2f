/*
 * Declares the remote-control operations a deployment-specific service may provide, each as a
 * default that throws DCAPIException with INVALID_IMPL_CALL. An implementation overrides just the
 * methods it supports, and any other call fails at run time rather than at compile time.
 * ToolsFactoryProvider.getRDSImpl supplies the instance, cast to this type. Many methods take and
 * return raw Maps, so their keys and value types are agreed between implementation and caller and
 * are not checked by the compiler.
 */
package com.me.dc.tools.factory;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface RDSInterface {

    /*Request Remote control methods*/
    default Map showRemoteConnectionsPage(Map rcParamsMap, String actionFor, boolean isHttpsMode) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    default Map<String, Object> initiateRemoteControl(Map<String, Object> rdsParams, HttpServletRequest servletRequest) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    default Map showRDSSettings(Map rcParamsMap) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    default Map saveRDSSettings(Map rdsSettingsMap,HttpServletRequest servletRequest) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    default Map<String, Object> getSharedConnectionDetails(Long resourceId, Long customerId, String userName, Long userId, String techSessionId, HttpServletRequest servletRequest) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    default Map isAnyStatusWaiting( String updateVersion) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    /**
     * Throws with the string "dc.common.summaryserver.api.invalid_impl_call" instead of
     * "dc.common.api.invalid_impl_call", which most defaults here use, although the error code
     * INVALID_IMPL_CALL is the same.
     */
    default Map<String, Object> disconnect(Long resourceId, Long customerId, Long userId, boolean msiVersionFailure, String source,HttpServletRequest servletRequest) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.summaryserver.api.invalid_impl_call");
    }

    /*Remote Control Settings methods*/
    default void setPromptUser(String promptUserStr,Long customerId,String userName,HttpServletRequest servletRequest) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    default Map showRDSPromptSettings(Long customerID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    default Map showScrRecSettings(Long customerID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    default Map saveScrRecSettings(Map scrRecParams,Long customerID,String userName,Long loginID,HttpServletRequest servletRequest) throws DCAPIException {
        // Uses the same summaryserver string as disconnect; these two are the only defaults in
        // this interface that do.
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.summaryserver.api.invalid_impl_call");
    }

    default Map saveRDSPromptSettings(Map paramsMap, Long customerId,String userName,HttpServletRequest servletRequest) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    /*Enable Remote Control methods*/
    default Map showComputers(Map paramsMap) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    default Map addComputers(Map paramsMap, DCUser dcUser, Long customerID, HttpServletRequest servletRequest) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    /**
     * Returns a boxed Boolean, so an implementation may return null as well as true or false, and
     * unboxing a null into a boolean throws NullPointerException.
     */
    default Boolean deleteComputer(Long resourceID,String userName,Long customerID, HttpServletRequest servletRequest) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    /*Tools Advanced settings*/
    default void modifyPerformanceSettings(Map rdsPerformanceMap, HttpServletRequest servletRequest) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    default void modifyHistorySettings(Map rdsHisParams) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    /**
     * Returns a typed List of Maps instead of a raw Map, and takes no customer or request
     * argument.
     */
    default List<Map<String,Object>> getExcludedComputers() throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    /**
     * The servlet request is valid only for the duration of the HTTP call that supplied it, so an
     * implementation must not keep it for later use.
     */
    default Map<String, Object> getConnectionStatus(Long resourceId, HttpServletRequest httpServletRequest) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    default Map<String, Object> getRDSProperties(Long customerID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }
}
