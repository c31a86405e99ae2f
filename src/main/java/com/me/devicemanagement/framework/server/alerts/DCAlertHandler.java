package com.me.devicemanagement.framework.server.alerts;

import java.util.Hashtable;
import java.util.Properties;

/**
 * A module's handler of its scheduled alert: given the alert's parameters (the alert name, the id it is about, the
 * mail address and the like), it checks what the alert reports on and sends it.
 */
public abstract class DCAlertHandler {

    /** Handles the alert; the outcome (as the module reports it). */
    public abstract Hashtable handleAlert(Properties getAlertParams) throws Exception;
}
