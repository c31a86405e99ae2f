/*
 * Returns the web client's service implementations: ApiFactoryProvider resolves the instance
 * configured for each settings key, and each getter casts it to its interface.
 */
package com.me.devicemanagement.framework.webclient.factory;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.authorization.RBCAQueryAPI;
import com.me.devicemanagement.framework.webclient.cache.SessionAPI;
import com.me.devicemanagement.framework.webclient.file.FormFileAPI;

/**
 * Hands out the web client's implementations, each the class set for its settings key (see ApiFactoryProvider).
 */
public class WebclientAPIFactoryProvider {

    public static SessionAPI getSessionAPI() {
        // A key set to a class that does not implement the interface makes this cast throw
        // ClassCastException when called.
        return (SessionAPI) ApiFactoryProvider.getImplClassInstance("DM_SESSION_API_CLASS");
    }

    public static FormFileAPI getFormFileAPI() {
        return (FormFileAPI) ApiFactoryProvider.getImplClassInstance("DM_FORM_FILE_API_CLASS");
    }

    public static RBCAQueryAPI getRBCAQuery() {
        return (RBCAQueryAPI) ApiFactoryProvider.getImplClassInstance("DM_RBCA_QUERY_API_CLASS");
    }
}
