// Stands in for the maker's update manager settings of this installation (conf/um_instance.config, a
// properties file).
package com.adventnet.tools.update.installer;

import java.util.Properties;

public class InstanceConfig {

    private final Properties props;

    public InstanceConfig(Properties props) {
        this.props = props;
    }

    public String getKeyStorePassword() {
        return props.getProperty("KeyStorePassword");
    }
}
