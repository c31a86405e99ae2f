package com.me.osd.server.api;

import com.me.devicemanagement.framework.server.exception.SyMException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * What the OS deployment module takes from the server: executables carrying custom data,
 * distribution server authentication, requests to connected clients, Active Directory lookups, web
 * server settings and downloads.
 */
public interface OSDAPI {

    /** The bytes of the executable at filePath with argument written into it as custom data. */
    byte[] writeCustomDataToExe(String argument, String filePath) throws Exception;

    Properties getDSAuthProps(Long branchId, Long customerID) throws Exception;

    /** Sends the request to the client through its distribution server (target DS) or the notification server. */
    boolean sendNSRequest(Long clientID, String requestJson, String target) throws Exception;

    /** Ids of the clients of the target connected now. */
    ArrayList<Long> getLiveConnectionList(String target) throws Exception;

    boolean isDSLive(Long dsID);

    List getADObjects(String innerDomain, int domainType, String domainGUID, List ldapAttributes, int searchLevel) throws SyMException;

    String getDomainGUID(String domainName, Long customerId) throws SyMException;

    List searchAndFetchADObject(String domainName, Integer searchByFields, List returnfields, String strSearchKey) throws SyMException;

    boolean isValidADObjectName(String domainName, String objectName, int objectType) throws SyMException;

    Properties getWebServerSettings() throws Exception;

    String getServerOS() throws Exception;

    InputStream sendRequestToReadStream(String urlToDownload) throws Exception;

    void updateDefaultProxyDetails();
}
