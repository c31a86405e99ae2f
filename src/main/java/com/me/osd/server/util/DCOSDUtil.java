package com.me.osd.server.util;

import com.me.devicemanagement.onpremise.server.util.SyMUtil;

/**
 * Details of the OS deployment module for the support chat.
 */
public class DCOSDUtil {

    private static DCOSDUtil instance = null;

    public static synchronized DCOSDUtil getInstance() {
        if (instance == null) {
            instance = new DCOSDUtil();
        }
        return instance;
    }

    /**
     * The OS deployment part of the customer details (the "osd" entry of the product info, as the
     * "som" and "mdm" parts are), led by " || "; null when the product info has none.
     */
    public String getOSDInfoForCustomer() {
        String osd = SyMUtil.getProductInfo().getProperty("osd", "");
        return osd.isEmpty() ? null : " || ".concat(osd);
    }
}
