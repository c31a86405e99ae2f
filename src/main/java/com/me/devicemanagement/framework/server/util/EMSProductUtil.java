package com.me.devicemanagement.framework.server.util;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The products this server runs as.
 */
public class EMSProductUtil {

    /**
     * The codes of the products the server runs as (the product settings' "products" list, else the
     * product's own code), in the order they are listed.
     */
    public static List<String> getEMSProductCode() {
        return new ArrayList<>(ApiFactoryProvider.getUtilAccessAPI().getProductList());
    }
}
