package com.me.devicemanagement.framework.server.api;

/**
 * Values the product receives with its common updates (for example the end-of-life operating
 * system lists "eolOS", "servicePack", "end_of_life_os", or "virtualMachines"), each as text
 * (JSON for lists and objects).
 */
public interface CommonUpdatesAPI {

    /** The value kept for the key; null when none is kept. */
    String getValue(String key);
}
