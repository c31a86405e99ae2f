package com.me.uems.dashboard.core.handler;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * Supplies the feed entries a dashboard feed card shows. The card's generator class (its
 * GEN_CLASS) names the module's subclass.
 */
public abstract class SecurityFeedDataProvider {

    /** A new instance of the named subclass, which needs an accessible no-argument constructor. */
    public static SecurityFeedDataProvider getInstance(String implClassName) throws Exception {
        return (SecurityFeedDataProvider) Class.forName(implClassName).getDeclaredConstructor().newInstance();
    }

    /** One map per feed entry, in the order the card shows them. */
    public abstract List<HashMap> getSecurityFeeds(Properties htmlContentProperties);
}
