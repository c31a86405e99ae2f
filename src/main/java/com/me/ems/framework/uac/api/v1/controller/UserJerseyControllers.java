/*
 * Collects the user-management controller classes and the shared bulk user deletion controller,
 * and pairs them with the EMSAPI provider of JerseyControllerLoader.
 */
package com.me.ems.framework.uac.api.v1.controller;

import com.me.ems.framework.common.api.v1.controller.BulkUserDeletionController;
import com.me.ems.framework.common.core.JerseyControllerLoader;

import java.util.HashSet;
import java.util.Set;

public class UserJerseyControllers {

	  public static JerseyControllerLoader.Provider getProvider()
	  {
		  return JerseyControllerLoader.FWProvider.EMSAPI;
	  }
	
	 public static Set<Class<?>> getJerseyControllers() {
	        // A HashSet keeps no order and collapses duplicates, so registration cannot rely on
	        // the order of the adds below.
	        Set<Class<?>> s = new HashSet<Class<?>>();
	        s.add(UserController.class);
	        s.add(UserAccountPolicyController.class);
	        s.add(UserActionController.class);
	        s.add(NotificationPolicyController.class);
	        s.add(PasswordPolicyController.class);
	        // Common apis
	        s.add(BulkUserDeletionController.class);
	        return s;
	    }
}
