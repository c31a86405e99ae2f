/*
 * Serves two GET endpoints for the login page that are open under role checks. One wraps the page
 * metadata in an OK response and the other returns the translated strings as a plain map. Both
 * first resolve the browser locale from the request through the shared service.
 */
package com.me.ems.onpremise.login.api.v1.controller;

import com.me.ems.onpremise.login.api.v1.service.LoginService;

import java.util.Locale;
import java.util.Map;

import javax.annotation.security.PermitAll;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("login")
public class LoginController {

	/**
	 * Fetched through getInstance when the controller object is created.
	 */
	LoginService loginService = LoginService.getInstance();

	@GET
	@Path("loginMeta")
	@Produces("application/loginMeta.v1+json")
	@PermitAll
	public Response getLoginMetaDetails(@Context HttpServletRequest request){
		Locale browserLocale = loginService.getBrowserLocale(request);
		return Response.status(Response.Status.OK).entity(loginService.getLoginMeta(browserLocale,request)).build();
	}

	@GET
	@Path("i18n")
	@Produces("application/i18nForLogin.v1+json")
	@PermitAll
	public Map<String, String> getI18NForLoginDetails(@Context HttpServletRequest request){
		Locale browserLocale = loginService.getBrowserLocale(request);
		// The map is returned directly, so Jersey writes it with an OK status and the declared
		// media type.
		return loginService.getI18NForLogin(browserLocale);
	}
}
