/*
 * Holds the three class names that ConfigFactoryProvider hands to ImplementationFactory; the
 * default and PS entries name the same class.
 */
package com.me.dc.configuration.factory;

public class ConfigFactoryConstants {
    
    public static final String CONFIG_DATA_UTIL      = "com.me.dc.configuration.core.ConfigDataUtilImpl";
    public static final String PS_CONFIG_DATA_UTIL= "com.me.dc.configuration.core.ConfigDataUtilImpl";
    public static final String SS_CONFIG_DATA_UTIL = "com.me.uems.configurations.summaryserver.summary.util.SSConfigDataUtilImpl";
}
