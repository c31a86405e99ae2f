// Stand-in for the maker's failover service (two servers sharing one database); no registry serves it.
package com.adventnet.persistence.fos;

import java.util.Properties;

/** The failover settings of this server (conf/fos.conf): its own address and the other node's. */
public class FOSConfig {
    private final Properties props;

    public FOSConfig(Properties props) {
        this.props = props;
    }

    /** This server's address (key "ipaddr"; default 127.0.0.1). */
    public String ipaddr() {
        return props.getProperty("ipaddr", "127.0.0.1").trim();
    }

    /** The other server's address (key "peerIP"); null when none is configured. */
    public String peerIpaddr() {
        String p = props.getProperty("peerIP");
        return p == null || p.trim().isEmpty() ? null : p.trim();
    }

    public Properties getProperties() {
        return props;
    }
}
