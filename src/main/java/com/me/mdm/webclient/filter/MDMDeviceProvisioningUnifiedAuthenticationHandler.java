/*
 * Accepts device provisioning requests without any check. It builds the DeviceRequest through
 * AuthenticationHandlerUtil under the MDMEnrollment logger, discards the result and returns true.
 * Authorization likewise always passes.
 */
package com.me.mdm.webclient.filter;

import com.me.ems.framework.common.factory.UnifiedAuthenticationService;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MDMDeviceProvisioningUnifiedAuthenticationHandler implements UnifiedAuthenticationService
{
    @Override
    public void init()
    {
    }
    @Override
    public boolean authentication(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException
    {
        // The returned DeviceRequest is not used, and a null result does not fail authentication.
        AuthenticationHandlerUtil.prepareDeviceRequest(httpServletRequest,Logger.getLogger("MDMEnrollment"));
        return true;
    }
    
    @Override
    public boolean authorization(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException
    {
        return true;
    }
}
