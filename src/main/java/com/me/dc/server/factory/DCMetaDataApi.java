/*
 * Declares how agent meta data is kept. It looks up a file name by key, adds or updates master
 * repositories (for one customer or all of them), and adds or updates meta data and its
 * parameters. It also generates the agent settings XML and the master meta data. Every method
 * except the file-name lookup fails with SyMException.
 */
package com.me.dc.server.factory;

import com.me.devicemanagement.framework.server.exception.SyMException;

/**
 * The meta data the agents download: the files of each collection, customer and repository, and the parameters in them.
 */
public interface DCMetaDataApi {

    String getMetaDataFileNameForKey(String metaDataKey);

    void addOrUpdateMasterRepository(String repositoryName, String repositoryDirectory, String metaDataFileName, Integer order, Long customerId) throws SyMException;

    /**
     * There are two addOrUpdateMetaData overloads. This one takes a key, a customer and one domain
     * name. The other takes a collection with its type, old and new apply types, domain, customer,
     * platform and a nullable Integer config id.
     */
    void addOrUpdateMetaData(String metaDataKey, long customerID, String domainNetBIOSName) throws SyMException;

    void generateAgentSettingsXML(Long customerId) throws SyMException;

    void addOrUpdateMetaDataParam(String paramName, String paramValue) throws SyMException;

    void generateMasterMetaDataForAllCustomers() throws SyMException;

    void addOrUpdateMetaData(Long collectionId,int collectionType,int oldApplyType,int newApplyType,String domainNetBIOSName,long customerID,int platFormID,Integer configId) throws SyMException;

    /**
     * Unlike the all-customers variant, this returns a long for the one customer it generates for.
     */
    long generateMasterMetaData(Long customerId) throws SyMException;

    void addOrUpdateMasterRepositoryForAllCustomers(String repositoryName, String repositoryDirectory, String metaDataFileName, Integer order) throws SyMException;
}
