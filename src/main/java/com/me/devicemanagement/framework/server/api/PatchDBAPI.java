package com.me.devicemanagement.framework.server.api;

/**
 * The product's patch database, as the framework's callers reach it.
 */
public interface PatchDBAPI {

    /** Brings the patch and vulnerability definitions up to date now (a sync with the update server). */
    void updateDBSync();
}
