// Stands in for the maker's update manager utilities: reads this installation's update settings.
package com.adventnet.tools.update;

import com.adventnet.tools.update.installer.InstanceConfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class UpdateManagerUtil {

    public static InstanceConfig getInstanceConfig(String path) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            props.load(in);
        }
        return new InstanceConfig(props);
    }
}
