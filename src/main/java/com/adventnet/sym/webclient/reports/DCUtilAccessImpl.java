package com.adventnet.sym.webclient.reports;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

/**
 * The console's address as the reports and mail alerts link to it.
 */
public class DCUtilAccessImpl {

    /** The base address of the console for links in mails (scheme, server name and port). */
    public String getServerURL() {
        return ApiFactoryProvider.getUtilAccessAPI().getServerBaseUrlForMail();
    }
}
