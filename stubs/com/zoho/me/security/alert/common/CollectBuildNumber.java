// Stand-in for the maker's security-alert subscription client (the maker's service is not reachable here): the product's build number, from the product's
// settings (server.home/conf/product.conf, key buildnumber).
package com.zoho.me.security.alert.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class CollectBuildNumber {

    /** Null when the settings name no build number. */
    public String getBuildNumber() {
        File conf = new File(System.getProperty("server.home", "."), "conf" + File.separator + "product.conf");
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(conf)) {
            props.load(in);
        } catch (Exception e) {
            return null;
        }
        return props.getProperty("buildnumber");
    }
}
