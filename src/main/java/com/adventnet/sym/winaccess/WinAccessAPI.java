package com.adventnet.sym.winaccess;

import com.me.devicemanagement.framework.server.exception.SyMException;
import java.nio.file.Path;
import java.util.List;

/**
 * The server's access to the Windows network that the product's own Windows access provider
 * (com.me.galderel.winaccess.WinAccessProvider) gives: the computers of a domain, the root
 * certificate the agents trust and the server's locale.
 */
public interface WinAccessAPI {

    List getComputersNonSSL(String domainName, boolean excludeRemoteOffice, boolean excludeMDMDevices, int lookUpMode) throws SyMException;

    Path getClientRootCACertificatePath();

    String getServerLocale() throws SyMException;
}
