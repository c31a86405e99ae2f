/*
 * Registers LicenseOpController as the only Jersey controller, served under the DC API provider
 * returned by getProvider.
 */
package com.me.dcop.license.api.v1.controller;

import com.me.dc.common.core.DCProvider;
import com.me.ems.framework.common.core.JerseyControllerLoader;

import java.util.HashSet;
import java.util.Set;

public class LicenseJerseyControllers {

  public static JerseyControllerLoader.Provider getProvider(){
    return DCProvider.DCAPI;
  }
	public static Set<Class<?>> getJerseyControllers()
	{
		Set<Class<?>> hashSet = new HashSet<>();
		     hashSet.add(LicenseOpController.class);
		return hashSet;
	}
}
