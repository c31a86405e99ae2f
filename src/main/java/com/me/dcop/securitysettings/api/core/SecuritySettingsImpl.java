/*
 * Returns upgraded agent details straight from SecurityUtil. Any exception is logged to
 * AgentServerAuthLogger and replaced with a DCAPIException carrying HTTP 500 and
 * SS_INTERNAL_ERROR, and the original cause is not passed to that exception.
 */
package com.me.dcop.securitysettings.api.core;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.securitysettings.core.SecuritySettingsAPI;
import com.me.galderel.security.util.SecurityUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class SecuritySettingsImpl implements SecuritySettingsAPI {

    @Override
    public Map getUpgradedAgentDetails() throws DCAPIException {
        try {
            return SecurityUtil.getupgradedAgentDetails();
        } catch (Exception e) {
            Logger.getLogger("AgentServerAuthLogger").log(Level.SEVERE, "Exception while getting agent upgraded count.", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.SS_INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
        }
    }
}
