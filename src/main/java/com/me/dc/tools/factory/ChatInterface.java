/*
 * Declares the chat operations a deployment-specific service may provide, each as a default method
 * that throws DCAPIException with error code INVALID_IMPL_CALL and the string
 * "dc.common.api.invalid_impl_call". An implementing class overrides only the operations it
 * supports, and a call to any other one compiles but fails at run time with that exception.
 * ToolsFactoryProvider.getChatImpl returns the instance that callers use, cast to this type.
 */
package com.me.dc.tools.factory;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

/**
 * Every member is a default method, so an implementing class compiles even if it overrides none of
 * them, and missing overrides only show up when a call throws.
 */
public interface ChatInterface {

    /*Chat Common tab methods*/
    default Map getChatRemarks(String updateVersion) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    default Map<String, Object> getChatHomepageDetails(DCUser dcUser, boolean isHttpsMode) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    default Map<String, Object> getSettingsDetails(Long customerID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    /**
     * Returns nothing, so an implementation can report failure to the caller only by throwing
     * DCAPIException.
     */
    default void updateSettingsDetails(Map paramsMap, HttpServletRequest servletRequest, Long customerID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    default Map<String, Object> getComputerNamesForLoginName(String loginName, String domainName, Long loginId) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }
    default Map<String, Object> getResourceIDForComputer(String userResourceID, String computerName, Long loginId) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    default void disconnectChat(Map paramsMap, HttpServletRequest servletRequest) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    default void updateRemarks(Map<String, Object> paramsMap) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    /**
     * Unlike the other methods here, this one returns a JAX-RS Response and also receives the
     * servlet response, so the implementation shapes the HTTP reply itself instead of handing back
     * a Map.
     */
    default Response readChatMessage(String chatHistSessionID, String userName, Long probeID, HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    default Map<String, Object> establishChatConnection(Map<String, Object> chatInitParams, HttpServletRequest servletRequest) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }


    /**
     * Both ids are boxed Longs, so a caller can pass null, and how null is handled is left to the
     * implementation.
     */
    default Map<String, Object> getChatConnectionStatus(Long sessionID, Long userID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }















}
