package com.me.intelligence.core.factory;

/**
 * The product side of the Endpoint Intelligence core, implemented by the product's EI class
 * (ENDPOINT_INTELLIGENCE_CLASS). Every method that class overrides is declared by
 * EndpointIntelligenceCommonAPI, and nothing in this tree calls through this type, so it declares
 * no member of its own.
 */
public interface EndpointIntelligenceCoreAPI {
}
