package com.me.devicemanagement.framework.winaccess;

import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.List;
import java.util.Map;

/**
 * The server's access to Active Directory as the framework asks for it (ApiFactoryProvider.getADAccessAPI, set
 * under DM_AD_ACCESS_API_CLASS): the domains users sign in with, and the bulk read of a domain's objects, which
 * hands what it reads to the class set under implClassKey and answers how many objects it read; and the domains the
 * server's own host belongs to and can reach (each domain Properties: domainName and its details).
 */
public interface ADAccessAPI {

    List nativeGetLocalDomain() throws SyMException;

    List nativeDiscoverValidDomains() throws SyMException;

    Map getADDomainNamesForLoginPage();

    int fetchBulkADdata(String netBIOSName, String dcName, String ldapPath, String bindUserName, String password, int resType,
            List attributes, String filter, int searchAllLevel, long modifiedTime, int fetchCount, boolean isReport,
            String implClassKey, boolean isSSL, int portNo) throws SyMException;
}
