/*
 * Holds the mobileApp path segment, which matches the controller's @Path value.
 */
package com.me.dcop.mobileappsettings.api.v1.miscellaneous;

public class MobileAppSettingsPaths {
    
    public static final String MOBILE_APP = "mobileApp";
}
