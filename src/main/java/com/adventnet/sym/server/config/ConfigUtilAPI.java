/*
 * Declares the lookups as abstract methods only, so callers compile against these signatures
 * alone. Three of them, getConfigurationDO, getFileBackupPairIds and
 * getCollectionMetaDataBaseQuery, declare SyMException.
 */
package com.adventnet.sym.server.config;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.Hashtable;
import java.util.List;

/**
 * The configuration lookups other modules use without depending on the configuration module
 * (ConfigUtilImpl).
 */
public interface ConfigUtilAPI {

    /**
     * Takes the Long id of one configuration; the four table-name lookups below take the Integer
     * id of a kind of configuration.
     */
    DataObject getConfigurationDO(Long configDataId) throws SyMException;

    List getTableNamesForConfigItem(Integer configId);

    List getTableNames(Integer configId);

    List getTableNamesForFilter(Integer configId);

    List getTableNamesForFileIdMapping(Integer configId);

    List getFileBackupPairIds(Long configDataId) throws SyMException;

    Long getBranchIdFromBranchLabel(String branchLabel);

    SelectQuery getCollectionMetaDataBaseQuery(Long customerID, String domainNBName, int targetType, int applyType, int platFormId,
            Boolean collnRWType) throws SyMException;

    String getXMLFilePathForDomain(Long customerID, String domainName, String fileName);

    Hashtable getDeploymentSettings(Hashtable configFieldMap, Long collectionId);

    boolean isAgentGzipCompressionEnabled();

    String getMetaDataFileNameForKey(String metaDataKey);
}
