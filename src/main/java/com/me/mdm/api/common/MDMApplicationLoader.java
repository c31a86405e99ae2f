/*
 * Supplies the JAX-RS application's resource classes by asking the shared JerseyControllerLoader
 * for the controllers registered under the MDMAPI provider.
 */
package com.me.mdm.api.common;

import com.me.ems.framework.common.core.JerseyControllerLoader;
import com.me.mdm.server.jersey.MDMProvider;

import java.util.Set;

import javax.ws.rs.core.Application;

public class MDMApplicationLoader extends Application {

	@Override
	public Set<Class<?>> getClasses() {
		return JerseyControllerLoader.getInstance().getAllControllersForProvider(MDMProvider.MDMAPI);
	}

}
