/*
 * Lists the login resource classes together with the loader provider they belong to.
 */
package com.me.ems.onpremise.login.api.v1.controller;

import com.me.ems.framework.common.core.JerseyControllerLoader;

import java.util.HashSet;
import java.util.Set;

public class LoginJerseyControllers {

	/**
	 * Always returns the EMSAPI provider constant of the framework loader.
	 */
	public static JerseyControllerLoader.Provider getProvider() {
		return JerseyControllerLoader.FWProvider.EMSAPI;
	}

	/**
	 * Returns a new set on each call holding exactly the two login controllers.
	 */
	public static Set<Class<?>> getJerseyControllers() {
		Set<Class<?>> jerseyControllers = new HashSet<>();
		jerseyControllers.add(LoginController.class);
		jerseyControllers.add(MobileAppAuthenticationController.class);
		return jerseyControllers;
	}
}
