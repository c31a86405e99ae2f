/*
 * REST endpoints under personalization/userImage let the signed-in user upload, delete and fetch
 * their profile image. Each handler casts the security principal to DCUser and hands the work to
 * one shared PersonalizationService, which builds the Response that goes back to the client.
 */
package com.me.dcop.personalization.api.v1.controller;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dcop.personalization.factory.PersonalizationService;
import com.me.dcop.personalization.factory.PersonalizationServiceOPFactoryProvider;
import com.me.ems.framework.common.api.annotations.RestrictMatched;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("personalization")
public class PersonalizationController {
	/**
	 * Static and set once when the class loads, so every request on every instance goes through
	 * the same service object from the provider.
	 */
	private static PersonalizationService service;
	
	static{
		service = PersonalizationServiceOPFactoryProvider.getPersonalizationService();
	}

	@POST
	@Path("userImage")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@RestrictMatched(value = "Probe")
	public Response saveUserImage(@Context HttpServletRequest request,@Context SecurityContext securityContext) throws DCAPIException {
		
		
		DCUser dcUser=(DCUser) securityContext.getUserPrincipal();
		// Every form parameter is copied into a flat map. Because getParameter returns only the
		// first value, a repeated parameter keeps just its first value.
		Enumeration<String> parameterNames=request.getParameterNames();
		Map<String,String> imageDetails=new HashMap<String,String>();
		while(parameterNames.hasMoreElements()) {
			String key=parameterNames.nextElement();
			imageDetails.put(key, request.getParameter(key));
		}
		return service.saveUserImage(imageDetails,dcUser,request);
	}
	
	@DELETE
    @Path("userImage")
    @RestrictMatched(value = "Probe")
    public Response deleteUserImage(@Context SecurityContext securityContext, @Context HttpServletRequest request) throws DCAPIException {
        DCUser dcUser=(DCUser) securityContext.getUserPrincipal();
        return service.deleteUserImage(dcUser,request);
    }
	
	@GET
	@Path("userImage")
    @Produces({"image/png"})
    public Response getUserImage(@Context SecurityContext securityContext,@QueryParam("fullImage") Boolean isFullImage) throws DCAPIException {
		DCUser dcUser=(DCUser) securityContext.getUserPrincipal();
		// An absent fullImage parameter arrives as null and is handled like false, so only an
		// explicit true asks for the full image.
		if(isFullImage!= null && isFullImage) {
		return service.getUserImage(dcUser,true);
		}
		return service.getUserImage(dcUser,false);
    }
}
