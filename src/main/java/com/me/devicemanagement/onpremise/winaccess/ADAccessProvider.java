package com.me.devicemanagement.onpremise.winaccess;

import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.winaccess.ADAccessAPI;
import com.me.devicemanagement.onpremise.webclient.admin.UserController;

import java.util.List;
import java.util.Map;

/**
 * The on-premise server's access to Active Directory domains; the work is done by the server's AD
 * access provider. The sign-in domains are those the server keeps (UserController); a bulk read goes to the
 * domain's controller, which this server cannot reach, so it fails as every read of the provider does.
 */
public class ADAccessProvider extends com.adventnet.sym.winaccess.ADAccessProvider implements ADAccessAPI {

    @Override
    public Map getADDomainNamesForLoginPage() {
        return UserController.getADDomainNamesForLoginPage();
    }

    @Override
    public int fetchBulkADdata(String netBIOSName, String dcName, String ldapPath, String bindUserName, String password, int resType,
            List attributes, String filter, int searchAllLevel, long modifiedTime, int fetchCount, boolean isReport,
            String implClassKey, boolean isSSL, int portNo) throws SyMException {
        throw new SyMException(DC_NOT_REACHABLE, "The domain controller " + dcName + " of the domain " + netBIOSName + " is not reachable");
    }
}
