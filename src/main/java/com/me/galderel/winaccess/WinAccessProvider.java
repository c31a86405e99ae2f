/*
 * Extends the on-premise Windows access provider with a native lookup of non-SSL computers and two
 * delegating methods. The client root CA certificate path comes from the ClientCertificateUtil
 * singleton. The server locale comes from the singleton of
 * com.adventnet.sym.winaccess.WinAccessProvider, a different class with the same simple name.
 */
package com.me.galderel.winaccess;

import com.adventnet.sym.winaccess.WinAccessAPI;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.onpremise.server.certificate.client.ClientCertificateUtil;

import java.nio.file.Path;
import java.util.List;

public class WinAccessProvider extends com.me.devicemanagement.onpremise.winaccess.WinAccessProvider implements WinAccessAPI {

    public native List getComputersNonSSL(String domainName, boolean excludeRemoteOffice, boolean excludeMDMDevices, int lookUpMode) throws SyMException;

    public Path getClientRootCACertificatePath() {
        ClientCertificateUtil clientCertificateUtil = ClientCertificateUtil.getInstance();
        return clientCertificateUtil.getClientRootCACertificatePath();
    }
    
    public String getServerLocale() throws SyMException {
    	return com.adventnet.sym.winaccess.WinAccessProvider.getInstance().getServerLocale();
    }
}
