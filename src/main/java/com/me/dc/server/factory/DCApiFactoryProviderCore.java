package com.me.dc.server.factory;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

/**
 * The base of DCApiFactoryProvider: the framework's factory, so the DC getters resolve their
 * implementations through the same settings and the framework's getters stand beside them.
 */
public class DCApiFactoryProviderCore extends ApiFactoryProvider {
}
