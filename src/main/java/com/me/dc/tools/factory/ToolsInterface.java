/*
 * Declares the common tools operations as defaults that throw DCAPIException with
 * INVALID_IMPL_CALL and the string "dc.common.api.invalid_impl_call". An implementation overrides
 * the ones it supports, and any other call fails at run time. ToolsFactoryProvider.getToolsImpl
 * returns that implementation cast to this type. Most results are raw Maps whose keys are agreed
 * with the caller.
 */
package com.me.dc.tools.factory;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface ToolsInterface {

    /*ToolsCommon Methods*/
    default Map getUsersList(String resourceID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    /**
     * getResfreshUsersList and getRefreshUsersListStatus take the resource id as a String, like
     * getUsersList, while getResourceUsers takes a Long.
     */
    default Map getResfreshUsersList(String  resourceIdStr) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    default Map getRefreshUsersListStatus(String resourceIdStr) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    /**
     * isSettingsSaved is a String rather than a boolean, so the values it accepts are set by the
     * implementation.
     */
    default Map showToolsComplianceSettings(Long customerID, Long loginID, String isSettingsSaved) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    default Map saveToolsComplianceSettings(Map paramsMap, String userName, Long login, Long customerID, HttpServletRequest servletRequest) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    default Map<String, Object> getWSPortDetails(Boolean isHttpsMode) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    /**
     * userResourceIDStr is a String while loginId is a Long, so parsing the string id is left to
     * the implementation.
     */
    default Map<String, Object> getComputerNamesForUserID(String userResourceIDStr, boolean isPatchEdition, Long loginId) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    default Map<String, Object> getResourceUsers(Long resourceID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    /**
     * portMap is a raw Map and the method returns nothing, so an implementation can report failure
     * only by throwing DCAPIException.
     */
    default void openPortInFirewall(Map portMap) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    default  Map<String, Object> getDisabledToolsStatus(Long customerId, DCUser dcUser) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }


}
