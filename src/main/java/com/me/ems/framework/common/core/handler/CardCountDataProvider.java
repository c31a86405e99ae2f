package com.me.ems.framework.common.core.handler;

import java.util.Properties;

import org.json.simple.JSONArray;

/**
 * Supplies the counts a dashboard count card shows. The card's generator class (its GEN_CLASS) names
 * the module's subclass.
 */
public abstract class CardCountDataProvider {

    /** A new instance of the named subclass, which needs an accessible no-argument constructor. */
    public static CardCountDataProvider getInstance(String implClassName) throws Exception {
        return (CardCountDataProvider) Class.forName(implClassName).getDeclaredConstructor().newInstance();
    }

    /** The counts of the card, in the order the card shows them. */
    public abstract JSONArray getCountDataArray(String cardName, Properties cardProps);
}
