/*
 * Hands the framework's Jersey controller loader the set of controllers for this module, which is
 * the single account action controller, and the EMS API provider they belong to.
 */
package com.me.ems.onpremise.useraccount.api.v1.controller;

import com.me.ems.framework.common.core.JerseyControllerLoader;

import java.util.HashSet;
import java.util.Set;

public class AccountJerseyControllers {
	
	public static JerseyControllerLoader.Provider getProvider() {
		
        return JerseyControllerLoader.FWProvider.EMSAPI;
		
    }
	
	public static Set<Class<?>> getJerseyControllers(){
		
		Set<Class<?>> clssList = new HashSet<Class<?>>();
		clssList.add(AccountActionController.class);
		return clssList;
		
	}

}
