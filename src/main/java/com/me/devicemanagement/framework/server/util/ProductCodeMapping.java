package com.me.devicemanagement.framework.server.util;

/**
 * The product code that a licence's product name stands for. The names this server knows are its own: the product
 * settings' productname and displayname (conf/product.conf), which stand for its productcode. A name that is itself a
 * known product code (product-code-bits.properties) stands for itself.
 */
public class ProductCodeMapping {

    /** The product code of the product name; null for a name this server does not know. */
    public static String getSingleProductCode(String productName) {
        if (productName == null || productName.trim().isEmpty()) {
            return null;
        }
        String name = productName.trim();
        java.util.Properties product = SyMUtil.getProductProperties();
        if (name.equalsIgnoreCase(product.getProperty("productname", "").trim()) || name.equalsIgnoreCase(product.getProperty("displayname", "").trim())) {
            return product.getProperty("productcode");
        }
        return EMSProductUtil.getBitwiseValueForProductCode(name) != 0L ? name : null;
    }
}
