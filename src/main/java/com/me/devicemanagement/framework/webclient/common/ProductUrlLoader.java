package com.me.devicemanagement.framework.webclient.common;

import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Properties;

/**
 * The product's names, codes and links, read from the product's settings (conf/product.conf under the server
 * home). A value kept for one product only is written "product.key".
 */
public class ProductUrlLoader {

    private static ProductUrlLoader productUrlLoader = null;

    public static synchronized ProductUrlLoader getInstance() {
        if (productUrlLoader == null) {
            productUrlLoader = new ProductUrlLoader();
        }
        return productUrlLoader;
    }

    public Properties getGeneralProperites() {
        return SyMUtil.getProductProperties();
    }

    public String getValue(String key) {
        return getGeneralProperites().getProperty(key);
    }

    public String getValue(String key, String defaultValue) {
        return getGeneralProperites().getProperty(key, defaultValue);
    }

    /**
     * The product's own value for the key, else the one all products share.
     */
    public String getValueForProduct(String product, String key) {
        Properties props = getGeneralProperites();
        String value = product == null ? null : props.getProperty(product + "." + key);
        return value != null ? value : props.getProperty(key);
    }
}
