/*
 * Shared home-page string constants; pairs such as GRAPH and GRAPH_CONTENT differ only in letter
 * case, so callers must pick the right one.
 */
package com.me.ems.framework.home.core;

public class HomePageConstants {
    public static final String GRAPH = "graph";
    public static final String PROPERTY = "property";
    public static final String VIEW = "view";
    public static final String GRAPH_CONTENT = "GRAPH";
    public static final String HTML_CONTENT = "HTML";
    public static final String VIEW_CONTENT = "CC";
    public static final String CARDS = "cards";
    public static final String DYNAMIC_CONTENT = "DYNAMIC";
    public static final String DYNAMIC = "dynamic";
}
