/*
 * Lets a legacy Android check-in through only when its parsed body's MessageType is AuthMode or
 * Authenticate. Any other message type fails authentication, as does a null DeviceRequest from
 * AuthenticationHandlerUtil. Authorization is not checked.
 */
package com.me.mdm.webclient.filter;

import com.me.ems.framework.common.factory.UnifiedAuthenticationService;
import com.me.mdm.agent.handlers.DeviceRequest;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MDMAndroidLegacyCheckinAuthHandler implements UnifiedAuthenticationService{
    @Override
    public void init() {
    }

    @Override
    public boolean authentication(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
        // A null DeviceRequest leaves no body to inspect and is treated as a failure.
        DeviceRequest deviceRequest = AuthenticationHandlerUtil.prepareDeviceRequest(httpServletRequest, Logger.getLogger("MDMEnrollment"));
        if(null != deviceRequest) {
        List<String> excludedMsgTypes = Arrays.asList("AuthMode", "Authenticate");
        JSONObject deviceJson = new JSONObject(deviceRequest.deviceRequestData.toString());
            // optString gives an empty string when MessageType is absent, which matches neither
            // allowed value, so such a body is rejected.
            String msgType = deviceJson.optString("MessageType");
            if (excludedMsgTypes.contains(msgType)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean authorization(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
        //Not implemented
        return true;
    }

}
