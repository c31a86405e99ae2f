// Stands in for the maker's update manager: names the sub-product of this installation, the
// "productname" of product.conf in the given conf folder under the server home.
package com.adventnet.tools.update.installer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class UpdateManager {

    public static String getSubProductName(String confDir) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(System.getProperty("server.home"), confDir + File.separator + "product.conf"))) {
            props.load(in);
        }
        return props.getProperty("productname");
    }
}
