package com.me.dcop.tools.factory;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

/**
 * Registry tool operations. Every default throws INVALID_IMPL_CALL, and
 * ToolsFactoryProvider.getRegistryImpl picks the standalone, probe or summary implementation.
 */
public interface Registryinterface {
    /**
     * This method is to get the mail send status as per customer 
     * @return mail send status map
     */

    default Map getMailSendStatus(String sessionID, Long customerID, Long loginId, String requestedUser) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }


    /**
     * This method is to update the mail send status as per customer 
     */

    default boolean updateMailSendStatus(Map paramsMap, Long cusID, String requestedUser) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    /**
     * THis method is to view key value data in registry tool
     * @param regParams registry parameter
     */

    default Map viewKeyValueData(Map regParams) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }


    /**
     * THis method is to remove registry key data from user machine
     * @param regParams registry parameter
     * @return deletion success status
     */

    default Boolean removeKeyValueData(Map regParams) throws DCAPIException {
        // Throws instead of returning false, so callers cannot mistake a missing implementation
        // for a failed deletion.
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }

    /**
     * This method is to view the registry information export through setting in user Machine
     * @return registry export file content
     */

    default Response openRegistryExportFile(String resourceID, String uniqueID, DCUser dcUser, HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call");
    }
}
