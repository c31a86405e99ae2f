/*
 * Extends the on-premise AD access provider with two native methods, for the local domain and for
 * valid domains, each returning a List.
 */
package com.me.galderel.winaccess;

import com.adventnet.sym.winaccess.ADAccessAPI;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.List;

public class ADAccessProvider extends com.me.devicemanagement.onpremise.winaccess.ADAccessProvider implements ADAccessAPI {

    @Override
    public native List nativeGetLocalDomain() throws SyMException;
    public native List nativeDiscoverValidDomains() throws SyMException;
}
