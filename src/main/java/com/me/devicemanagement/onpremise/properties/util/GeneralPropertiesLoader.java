package com.me.devicemanagement.onpremise.properties.util;

import com.me.devicemanagement.onpremise.start.StartupUtil;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The product's general properties (conf/general_properties.conf under the server home): its code, its name
 * and the products it runs as.
 */
public class GeneralPropertiesLoader {
    private static GeneralPropertiesLoader loader = null;

    public static synchronized GeneralPropertiesLoader getInstance() {
        if (loader == null) {
            loader = new GeneralPropertiesLoader();
        }
        return loader;
    }

    public Properties getProperties() {
        return StartupUtil.getProperties(WebServerUtil.getServerHomeCanonicalPath() + File.separator + "conf" + File.separator + "general_properties.conf");
    }

    /**
     * The codes of the products the server runs as (products, comma separated); the product's own code when
     * none are listed.
     */
    public static String[] getAllActiveProduct() {
        Properties props = getInstance().getProperties();
        List<String> products = new ArrayList<>();
        for (String product : props.getProperty("products", "").split(",")) {
            if (!product.trim().isEmpty()) {
                products.add(product.trim());
            }
        }
        if (products.isEmpty() && props.getProperty("productcode") != null) {
            products.add(props.getProperty("productcode").trim());
        }
        return products.toArray(new String[0]);
    }
}
