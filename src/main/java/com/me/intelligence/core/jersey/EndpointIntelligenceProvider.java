package com.me.intelligence.core.jersey;

import com.me.ems.framework.common.core.JerseyControllerLoader;

/**
 * A single-constant provider that identifies the Endpoint Intelligence API controller set.
 */
public enum EndpointIntelligenceProvider implements JerseyControllerLoader.Provider {
    EIAPI
}
