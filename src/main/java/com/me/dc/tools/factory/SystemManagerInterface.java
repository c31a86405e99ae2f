/*
 * Declares the system manager operations an implementation may supply. Every default throws
 * DCAPIException with INVALID_IMPL_CALL, and ToolsFactoryProvider.getSystemManagerImpl returns the
 * instance cast to this type.
 */
package com.me.dc.tools.factory;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.Map;

public interface SystemManagerInterface {

    /*System Manager methods*/
    default Map showSystemManager(DCUser dcUser, Long cusID, Boolean showExport, boolean isHttpsMode) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    /**
     * The resource id is a String here, while getIsDomainComputer takes a Long, so callers must
     * convert between the two forms.
     */
    default Map getComputerDetails(String resourceID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    default void closeBannnerMsg(Long loginID, String paramName) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    default Boolean getIsDomainComputer(Long resourceID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }
}
