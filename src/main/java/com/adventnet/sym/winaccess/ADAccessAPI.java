package com.adventnet.sym.winaccess;

import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.List;

/**
 * The domains the server's own Windows host knows: the domain it belongs to, and the domains it
 * can reach. Each domain is Properties (domainName and its details).
 */
public interface ADAccessAPI {

    List nativeGetLocalDomain() throws SyMException;

    List nativeDiscoverValidDomains() throws SyMException;
}
