package com.me.ems.framework.server.tabcomponents.core;

import java.util.List;
import java.util.Map;

/**
 * Supplies a product's tabs of the web console and its home page.
 */
public interface TabProvider {

    /** The product's tabs, one attribute map each. */
    List<Map<ServerAPIConstants.TabAttribute, Object>> getProductSpecificTabComponents();

    /** The URL of the product's home page. */
    String getHomePageUrl();
}
