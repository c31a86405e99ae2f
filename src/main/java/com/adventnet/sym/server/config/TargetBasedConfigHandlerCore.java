package com.adventnet.sym.server.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.dc.som.core.DcMetaDataObject;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Collections whose targets are given by a custom group rather than by filters (self service
 * portal, blocked executables, compliance): their metadata is kept per domain of the group, under
 * the metadata key of their kind of configuration.
 */
public class TargetBasedConfigHandlerCore extends ConfigHandler {

    private static Logger coreLogger = Logger.getLogger("ConfigLogger");

    /**
     * Records the collection's kind of configuration in the metadata of the domain. The key is
     * chosen by addOrUpdateAffectedMetaData from the configuration id.
     */
    public void generateTargetBasedCollectionMetaData(Long customerID, Integer configId, String domainName, Integer applyType,
            Integer collectionType, Integer platFormID) throws SyMException {
        try {
            DataObject configDO = DataAccess.constructDataObject();
            Row configRow = new Row("ConfigData");
            configRow.set("CONFIG_ID", configId);
            configDO.addRow(configRow);
            List configDOList = new ArrayList();
            configDOList.add(configDO);
            addOrUpdateAffectedMetaData(configDOList, null, collectionType == null ? 1 : collectionType, customerID, domainName, Boolean.FALSE);
        } catch (SyMException ex) {
            throw ex;
        } catch (Exception ex) {
            coreLogger.log(Level.WARNING, "Exception while generating the metadata of configuration " + configId + " for " + domainName, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }

    /**
     * After the custom group of the collection changed its domains (cgProperties: newDomainAdded
     * with newlyAddedDomains, domainRemoved with removedDomains), records the collection under the
     * new domains, drops it from the removed ones and generates the metadata of both.
     */
    public void updateCollectionMetaDataDuringCGModify(Long collectionId, Long customerId, Properties cgProperties) {
        try {
            Set<String> affected = new HashSet<String>();
            DataObject collnDO = CollectionUtil.getCollection(collectionId);
            Integer collectionType = (Integer) collnDO.getFirstValue("Collection", "COLLECTION_TYPE");
            Integer applyType = (Integer) collnDO.getFirstValue("Collection", "APPLY_TYPE");
            Integer platFormID = (Integer) collnDO.getFirstValue("Collection", "PLATFORM_ID");
            Integer configId = getConfigDataID(collectionId);
            if (Boolean.TRUE.equals(cgProperties.get("newDomainAdded")) && cgProperties.get("newlyAddedDomains") != null) {
                String collnPath = DCMetaDataUtil.getInstance().getCollnFolderPath(customerId, collectionId);
                for (String domain : (String[]) cgProperties.get("newlyAddedDomains")) {
                    addorUpdateCollectionMetaData(collectionId, collnPath, domain);
                    generateTargetBasedCollectionMetaData(customerId, configId, domain, applyType, collectionType, platFormID);
                    affected.add(domain);
                }
            }
            if (Boolean.TRUE.equals(cgProperties.get("domainRemoved")) && cgProperties.get("removedDomains") != null) {
                for (String domain : (String[]) cgProperties.get("removedDomains")) {
                    DataAccess.delete(new Criteria(Column.getColumn("CollectionMetaData", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL)
                            .and(new Criteria(Column.getColumn("CollectionMetaData", "DOMAIN_NETBIOS_NAME"), domain, QueryConstants.EQUAL, false)));
                    affected.add(domain);
                }
            }
            if (!affected.isEmpty()) {
                DCMetaDataUtil.getInstance().generateMetaData(new DcMetaDataObject(customerId, affected, Boolean.FALSE, Boolean.FALSE,
                        new String[0], getModuleFromCollectionId(Arrays.asList(new Long[]{collectionId}))));
            }
        } catch (Exception ex) {
            coreLogger.log(Level.WARNING, "Exception while updating the metadata of collection " + collectionId + " after its group changed", ex);
        }
    }
}
