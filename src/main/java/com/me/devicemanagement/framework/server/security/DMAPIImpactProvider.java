/*
 * Resolves the impact of an HTTP request by reading the impact-provider attribute from the
 * request's URL action rule, loading that class by reflection and delegating to it. When no class
 * resolves or any step throws, it logs at SEVERE and returns a fixed default impact with user
 * scope.
 */
package com.me.devicemanagement.framework.server.security;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.zoho.security.apiimpact.APIImpact;
import com.zoho.security.apiimpact.APIImpactProvider;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DMAPIImpactProvider extends APIImpactProvider {
	private static final Logger LOGGER = Logger.getLogger(DMAPIImpactProvider.class.getName());
	@Override
	public APIImpact getAPIImpact(HttpServletRequest type) {
		String requestUri = type.getRequestURI();
		LOGGER.log(Level.INFO, "Getting API Impact for request : {0}", requestUri);
		APIImpact defaultImpact = new APIImpact(0, APIImpact.ImpactScope.USER);
		try {
			SecurityRequestWrapper securityRequestWrapper = SecurityRequestWrapper.getInstance(type);
			ActionRule rule = securityRequestWrapper.getURLActionRule();
			// If this attribute is null, Class.forName throws inside getClassInstance, which then
			// returns null, so the default impact is returned.
			String impactProviderClass = rule.getCustomAttribute("impact-provider");
			APIImpactProvider impactProvider = getClassInstance(impactProviderClass);
			if(impactProvider != null) {
				LOGGER.log(Level.INFO,"{0} class invoked to get API Impact", impactProviderClass);
				return impactProvider.getAPIImpact(securityRequestWrapper);
			}
			LOGGER.log(Level.SEVERE, "Impact Provider class is not configured for request : {0}", requestUri);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting Impact for request : {0}", requestUri);
		}
		return defaultImpact;
	}
	public APIImpactProvider getClassInstance(String className) {
		try {
			Class<?> getInstance = Class.forName(className);
	        Method method1 = getInstance.getMethod("getInstance");
	        // Looks up a public no-argument getInstance and invokes it; for a static method the
	        // String passed as the invoke target is ignored. Any reflection or cast failure is
	        // logged and null is returned.
	        APIImpactProvider impactProviderInstance = (APIImpactProvider) method1.invoke("getInstance");
	        return impactProviderInstance;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting Instance");
		}
		return null;
	}
}
