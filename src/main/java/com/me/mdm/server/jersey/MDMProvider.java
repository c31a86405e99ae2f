/*
 * Declares MDMAPI as the only JerseyControllerLoader provider constant defined here.
 */
package com.me.mdm.server.jersey;

import com.me.ems.framework.common.core.JerseyControllerLoader;

public enum MDMProvider implements JerseyControllerLoader.Provider {
	MDMAPI
}
