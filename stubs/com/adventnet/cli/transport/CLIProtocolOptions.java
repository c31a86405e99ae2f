// Stands in for the maker's CLI library (a telnet/SSH client for device command lines): the options of
// a session's transport. A session is identified by host, port and login name.
package com.adventnet.cli.transport;

import java.util.Properties;

public interface CLIProtocolOptions {

    /** "host##port##loginName", the key under which sessions are shared. */
    String getID();

    void setProperties(Properties props);
}
