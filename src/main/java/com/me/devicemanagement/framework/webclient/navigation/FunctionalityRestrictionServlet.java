/*
 * Turns module functionalities on or off from the POST parameters module, isEnabled and a
 * comma-separated paramsList. Each listed name is changed only when its current state, looked up
 * under the lowercased key module_name, differs from the requested one. A missing or empty list
 * switches the whole module instead. Any exception gives status 500; otherwise the status is 200.
 */
package com.me.devicemanagement.framework.webclient.navigation;

import com.me.ems.framework.common.api.utils.UEMFunctionalityUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FunctionalityRestrictionServlet extends HttpServlet{
    private static final Logger logger = Logger.getLogger(FunctionalityRestrictionServlet.class.getName());
    
    @Override
    public void doPost( HttpServletRequest request , HttpServletResponse response )
    {
        try {
			String paramsList = request.getParameter("paramsList");
			// Any value other than "true" in any letter case, including a missing parameter,
			// parses as false.
			boolean isEnabled = Boolean.parseBoolean(request.getParameter("isEnabled"));
			String module = request.getParameter("module");
			
			if(paramsList != null && !paramsList.isEmpty()) {
				String[] paramArray = paramsList.split(",");
				for (String paramName : paramArray) {
					// With isEnabled true, a name that is currently not allowed gives true == true
					// and is changed, while an allowed one is skipped. A missing module throws
					// here and ends as 500.
					if (isEnabled == !UEMFunctionalityUtil.isFunctionalityAllowed(module.toLowerCase() + "_" + paramName.toLowerCase())) {
						UEMFunctionalityUtil.changeUEMFunctionalityStatus(module, paramName, isEnabled);						
					} else {
						logger.log(Level.INFO, "Functionality is allowed/disabled already. Hence skipping enable/disable for functionality -- " + paramName);
					}
				}
			} else {
				UEMFunctionalityUtil.updateUEMModuleStatus(module, isEnabled);				
			}
	        response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while enabling/disabling functionalities - " + ex);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
    }
}
