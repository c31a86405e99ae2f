/*
 * Resolves the PersonalizationService implementation by passing the three constant class names to
 * ImplementationFactory and casting the result; a chosen class that does not implement the
 * interface fails with ClassCastException.
 */
package com.me.dcop.personalization.factory;

import com.me.ems.framework.server.factory.ImplementationFactory;

public class PersonalizationServiceOPFactoryProvider {

    public static PersonalizationService getPersonalizationService() {
        return (PersonalizationService) ImplementationFactory.getImplementationClass(PersonalizationServiceOPFactoryConstant.DC_PERSONALIZATION_SERVICE,
                PersonalizationServiceOPFactoryConstant.PS_PERSONALIZATION_SERVICE,
                PersonalizationServiceOPFactoryConstant.SS_PERSONALIZATION_SERVICE);
    }
}
