package com.me.dc.configuration.api.v1.model;

/**
 * When a patch collection may install and when it expires, each as "yyyy-MM-dd HH:mm" text, empty
 * when not set.
 */
public class ConfigSchedulerSettings {
    public boolean enableInstallAfter = false;
    public String installAfterDateTime = "";
    public boolean enableExpiry = false;
    public String expiryDateTime = "";
}
