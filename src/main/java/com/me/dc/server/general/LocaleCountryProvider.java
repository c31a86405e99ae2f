package com.me.dc.server.general;

import com.adventnet.sym.server.common.CountryProviderApi;

import java.util.Locale;

/**
 * The country the server is set up in (DC_COUNTRY_PROVIDER): the country of the server's locale, as the remote
 * tools read it for their connections; empty when the locale names none.
 */
public class LocaleCountryProvider implements CountryProviderApi {

    @Override
    public String getCountryCode() {
        return Locale.getDefault().getCountry();
    }
}
