package com.me.uems.dashboard.core.handler;

import java.util.Properties;

import org.json.simple.JSONArray;

/**
 * Supplies the sub-cards of a dashboard multi-card. The card's generator class (its GEN_CLASS)
 * names the module's subclass.
 */
public abstract class MultiCardDataProvider {

    /** A new instance of the named subclass, which needs an accessible no-argument constructor. */
    public static MultiCardDataProvider getInstance(String implClassName) throws Exception {
        return (MultiCardDataProvider) Class.forName(implClassName).getDeclaredConstructor().newInstance();
    }

    /** One entry per sub-card of the named card. */
    public abstract JSONArray getMultiCardData(String cardId, Properties cardInfo, Properties addProps);
}
