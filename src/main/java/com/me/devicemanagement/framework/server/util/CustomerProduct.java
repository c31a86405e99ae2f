/*
 * Tells which product the server runs as: the MDM, MDMP, RAP and UES checks compare the
 * productcode product setting (trimmed, case ignored), while the other checks defer to
 * CustomerInfoUtil. The class keeps no state and has only static checks.
 */
package com.me.devicemanagement.framework.server.util;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

/**
 * Which product the server runs as: the product code of the product settings (productcode, case ignored).
 */
public class CustomerProduct {

    private CustomerProduct() {
    }

    /**
     * A missing productcode reads as empty, so every code check is false then instead of failing;
     * a setting of " mdm " matches "MDM" after the trim.
     */
    private static boolean isProduct(String code) {
        return code.equalsIgnoreCase(SyMUtil.getProductProperties().getProperty("productcode", "").trim());
    }

    /**
     * Decided by CustomerInfoUtil, not by the productcode read here.
     */
    public static boolean isDC() {
        return CustomerInfoUtil.isDC();
    }

    public static boolean isMDM() {
        return isProduct("MDM");
    }

    public static boolean isMDMP() {
        return isProduct("MDMP");
    }

    public static boolean isPMP() {
        return CustomerInfoUtil.isPMP();
    }

    public static boolean isPMPProduct() {
        return CustomerInfoUtil.isPMPProduct();
    }

    public static boolean isRAP() {
        return isProduct("RAP");
    }

    public static boolean isUESProduct() {
        return isProduct("UES");
    }

    public static boolean isVMPProduct() {
        return CustomerInfoUtil.isVMPProduct();
    }

    public static boolean isOSDProduct() {
        return CustomerInfoUtil.isOSDProduct();
    }

    public static boolean isACPProduct() {
        return CustomerInfoUtil.isACPProduct();
    }

    public static boolean isDCPProduct() {
        return CustomerInfoUtil.isDCPProduct();
    }

    public static boolean isBSPProduct() {
        return CustomerInfoUtil.isBSPProduct();
    }

    public static boolean isDLPProduct() {
        return CustomerInfoUtil.isDLPProduct();
    }
}
