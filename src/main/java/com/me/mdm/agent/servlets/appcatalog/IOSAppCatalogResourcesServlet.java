package com.me.mdm.agent.servlets.appcatalog;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.mdm.util.JSONUtil;
import com.me.ems.framework.common.api.utils.I18NForModulesUtil;
import com.me.mdm.agent.handlers.DeviceRequest;
import com.me.mdm.webclient.filter.DeviceAuthenticatedRequestServlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to serve resources for iOS Self-service app catalog
 */
public class IOSAppCatalogResourcesServlet extends DeviceAuthenticatedRequestServlet
{
	public Logger accesslogger = Logger.getLogger("MDMAppCatalogAccess");
	
	/**
	 * Method to perform GET method request (serving the resources)
	 * @param request request from client
	 * @param response response from servlet to client
	 * @param deviceRequest request pointing to parsed device information 
	 */
	@Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest) throws ServletException, IOException {
		// The parsed device information is not used, so the response depends only on the request
		// locale.
		this.processRequest(request, response);
	}
	
	/**
	 * Writes the i18n strings of the iOS app catalog module to the response as JSON
	 * @param request request from client
	 * @param response response from servlet to client
	 */
	public void processRequest(HttpServletRequest request, HttpServletResponse response) 
	{	
		try{
			List<String> moduleList = new ArrayList<String>();
            // Only keys of this one module are served.
            moduleList.add("ios_app_catalog");            
            // The strings come back in the locale of the current request.
            Map<String, String> i18nMap = I18NForModulesUtil.getI18NForLoginModule(moduleList, null, null, I18N.getRequestLocale());
            // Written as one JSON object of key to translated text.
            response.getWriter().write(JSONUtil.mapToJSON(i18nMap).toString());
        } catch (Exception e) {
        	// Any failure is logged and an error status is set while the response is not yet
        	// committed; a body already sent may be partial.
        	accesslogger.log(Level.WARNING, "Exception in IOSAppCatalogResourcesServlet.processRequest",e);
        	if (!response.isCommitted()) {
        		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        	}
        }
	}
}
