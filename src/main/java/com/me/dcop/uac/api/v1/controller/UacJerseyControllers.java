/*
 * Supplies the controller loader with the DCAPI provider tag and a new set of the two controller
 * classes in this package to register.
 */
package com.me.dcop.uac.api.v1.controller;

import com.me.dc.common.core.DCProvider;
import com.me.ems.framework.common.core.JerseyControllerLoader;

import java.util.HashSet;
import java.util.Set;

public class UacJerseyControllers {

	public static JerseyControllerLoader.Provider getProvider() {
		return DCProvider.DCAPI;
	}

	public static Set<Class<?>> getJerseyControllers() {
		Set<Class<?>> jerseyControllers = new HashSet<>();
		jerseyControllers.add(ADDomainAccountController.class);
		jerseyControllers.add(UserAccountController.class);
		return jerseyControllers;
	}

}
