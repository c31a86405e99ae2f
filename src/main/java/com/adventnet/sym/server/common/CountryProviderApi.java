package com.adventnet.sym.server.common;

/**
 * Tells the country the server is set up in; DCApiFactoryProvider.getCountryProviderApi() hands
 * out the implementation that the DC_COUNTRY_PROVIDER setting names.
 */
public interface CountryProviderApi {

    /** The two-letter code of the country; callers upper-case it. */
    String getCountryCode();
}
