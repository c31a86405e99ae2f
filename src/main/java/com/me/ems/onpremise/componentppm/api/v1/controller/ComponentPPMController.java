package com.me.ems.onpremise.componentppm.api.v1.controller;

import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.onpremise.componentppm.api.v1.service.ComponentPPMService;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

/**
 * Exposes component PPM state under the "componentppm" path; the one endpoint only reads status
 * and starts no installation.
 */
@Path("componentppm")
public class ComponentPPMController {

	ComponentPPMService service = new ComponentPPMService();

	/**
	 * This method used to get the component ppm installation status.
	 
	 * @return the Map
	 * @throws APIException
	 */
	@GET
	@CustomerSegmented
	@Path("status")
	@Produces("application/componentppmstatus.v1+json")
	public Map getComponentPPMStatus() throws APIException {
		// Errors are already turned into an APIException by the service.
		return service.getComponentPPMStatus();
	}
}
