/*
 * Holds the fully qualified class names of three PersonalizationService implementations, which the
 * factory provider hands to ImplementationFactory so one is chosen at runtime.
 */
package com.me.dcop.personalization.factory;

public interface PersonalizationServiceOPFactoryConstant {

    String PS_PERSONALIZATION_SERVICE = "com.me.dcop.personalization.summaryserver.probe.api.v1.service.PSPersonalizationServiceImpl";
    String SS_PERSONALIZATION_SERVICE = "com.me.dcop.personalization.summaryserver.summary.api.v1.service.SSPersonalizationServiceImpl";
    String DC_PERSONALIZATION_SERVICE = "com.me.dcop.personalization.api.v1.service.PersonalizationServiceImpl";
}
