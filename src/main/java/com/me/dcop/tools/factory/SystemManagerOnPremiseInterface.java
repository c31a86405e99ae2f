package com.me.dcop.tools.factory;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * System Manager operations. Each default throws INVALID_IMPL_CALL until the chosen implementation
 * overrides it.
 */
public interface SystemManagerOnPremiseInterface {

    /**
     * This method is to initiate the System Manager
     * @param smParamsMap
     */

    default Map initiateSystemManager(Map smParamsMap) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    /**
     * This method is to show the export settings
     * @param isAdmin
     * @param cusID
     */

    default Map showExportDetails(Boolean isAdmin , Long cusID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }


    /**
     * This method is to save the export settings
     * @param smParamsMap
     * @param servletRequest
     */

    default boolean saveExportSettings(Map smParamsMap,HttpServletRequest servletRequest) throws DCAPIException {
        // Throws rather than returning false, so a missing implementation is not read as a failed
        // save.
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    
}
