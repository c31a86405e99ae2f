/*
 * Declares the server settings operations: reading the settings and a domain list as maps, saving
 * a submitted configuration with its request, and opening a port in the firewall.
 */
package com.me.ems.onpremise.server.factory;

import com.me.ems.framework.common.api.utils.APIException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public interface ServerSettingsService {

    Map<String, Object> getServerSettings();

    Map<String, Object> getDomainList();

    Response saveServerSettings(Map<String, Object> configuration,
            HttpServletRequest httpServletRequest) throws APIException;

    Response openNSPortInFirewall() throws APIException;

}
