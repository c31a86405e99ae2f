package com.adventnet.sym.webclient.common;

/**
 * The product's URL and product settings; the framework's ProductUrlLoader under this package.
 */
public class ProductUrlLoader extends com.me.devicemanagement.framework.webclient.common.ProductUrlLoader {

    private static ProductUrlLoader productUrlLoader = null;

    public static synchronized ProductUrlLoader getInstance() {
        if (productUrlLoader == null) {
            productUrlLoader = new ProductUrlLoader();
        }
        return productUrlLoader;
    }
}
