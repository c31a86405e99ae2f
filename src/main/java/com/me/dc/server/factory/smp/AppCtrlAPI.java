package com.me.dc.server.factory.smp;

import java.util.Properties;

/**
 * The application control module, as its licence handler uses it. Its implementation comes with the
 * module (settings key APP_CTRL_API_CLASS); without the module there is none.
 */
public interface AppCtrlAPI {

    /** Turns the module's schedulers on or off. */
    void changeAppCtrlSchedulerState(Boolean enable);

    /** Rewrites the agents' settings of the module: "migrate" when it is licensed, "reset" when not. */
    void modifyAgentSettings(String mode);

    /** The module's server information (help address and the like). */
    Properties getServerInfo();
}
