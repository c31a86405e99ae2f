package com.me.dc.common.core;

import com.me.ems.framework.common.core.JerseyControllerLoader;

/**
 * The JAX-RS application of the DC REST API: the services register its controllers under DCAPI and
 * DCApplicationLoader serves them.
 */
public enum DCProvider implements JerseyControllerLoader.Provider {
    DCAPI
}
