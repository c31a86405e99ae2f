package com.me.dc.server.factory.smp;

import java.util.Properties;

/**
 * The unified endpoint security module, as the licence handlers and the custom group checks use it.
 * Its implementation comes with the module (settings key UES_API_CLASS); without the module there
 * is none.
 */
public interface UESAPI {

    /** Writes the help address of the module's server information into the server's properties. */
    void updateHelpUrlInServerInfoProps(Properties serverInfo);

    /** Whether the custom group is a target of a collection of a security module. */
    boolean isCGMappedToSecurityCollection(Long customGroupId);
}
