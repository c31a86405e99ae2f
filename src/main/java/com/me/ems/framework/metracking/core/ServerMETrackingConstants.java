package com.me.ems.framework.metracking.core;

public class ServerMETrackingConstants {
    // For client side ME tracking - users events sent from client side - values in json attribute
    public static final String SERVER = "server";
    public static final String PARAM_NAME = "paramName";
    /**
     * Goes between the first dot-separated segment and the rest of a paramName, e.g. "SUPPORT" +
     * this + "CHAT".
     */
    public static final String INTERACTED_TECHS_SUFFIX = "_INTERACTED_TECHS.";

    // rebranding table attribute values 
    public static final String IS_REBRANDED = "isRebranded";
    
    /**
     * Key for the rebranding flag in SyM parameters, as opposed to IS_REBRANDED used in JSON.
     */
    public static final String IS_REBRANDED_FROM_DB = "IS_REBRANDED";
	public static final String IS_DEFAULT_LOGO = "IS_DEFAULT_LOGO";
}
