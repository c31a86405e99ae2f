package com.me.dc.inventory.constants;

/**
 * String literals are inlined into calling classes, so changing these values requires recompiling
 * those classes.
 */
public interface PlainTextSecrets {

    /*
     * Please ensure you replace the contents with your intended Client ID and Client Secret Key.
     * Warning: It's important to keep in mind that without encryption, these sensitive password details are accessible to unauthorized individuals
     */
    String DELL_CLIENT_ID = "YOUR_DELL_CLIENT_ID";
    String DELL_CLIENT_SECRET = "YOUR_DELL_CLIENT_SECRET";
}
