/*
 * Manages the lifecycle of quarantine compliance collections: deploying new or modified ones,
 * deleting them, suspending and resuming them, and refreshing their version stamps. A deploy first
 * persists the collection, then deployCollection sets statuses, can rebuild targets and makes sure
 * a replication-window row exists. It then calls generateAllDependentXMLs, which cleans up
 * namespaces that were dropped, records metadata for each namespace and writes config data files.
 * Last, generateMetaDataXMLs builds per-namespace compliance metadata and the customer's master
 * metadata. One Properties map carries collectionDO, configDOList and filterDOList through every
 * step, and suspend and updateTargetVersion rebuild that map from the stored collection before
 * running the same metadata steps.
 */
package com.me.dc.compliance.intermediate.compliance;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.alerts.AlertsUtil;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.CollectionUtilCore;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.config.TargetBasedConfigHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.filter.FilterUtil;
import com.adventnet.sym.server.filter.TargetHandler;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.DCUserAuditUtilCore;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.som.core.DcMetaDataObject;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Config handler for quarantine compliance collections; it overrides the deploy, delete, suspend,
 * resume and version paths of ConfigHandler so that metadata is generated through
 * TargetBasedConfigHandler under the "COMPLIANCE" type.
 */
public class QuarantinePolicyGrpConfigHandler extends ConfigHandler {

    private Logger logger = Logger.getLogger(PolicyGrpConfigHandler.class.getName());
    /**
     * Set in the constructor; deployCollection uses it to log one success or failure event per
     * deploy.
     */
    private DCEventLogUtil dcEventLogutil = null;

    public QuarantinePolicyGrpConfigHandler(){
        dcEventLogutil = new DCEventLogUtil();
    }

    /**
     * Builds a new handler on every call, so callers never share an instance or its event-log
     * helper; the lock only serialises construction.
     */
    public static synchronized QuarantinePolicyGrpConfigHandler getInstance()
    {
        return new QuarantinePolicyGrpConfigHandler();
    }

    /**
     * Reads the Boolean stored under "isQuarantineComplianceBasedConfig" and returns false when
     * the key is absent; a value of another type would throw ClassCastException.
     */
    public boolean isQuarantineComplianceBasedConfig(Properties prop){
                boolean returnType = false;
                Boolean isQuarantineComplianceBasedConfig = (Boolean) prop.get("isQuarantineComplianceBasedConfig");
                if (isQuarantineComplianceBasedConfig != null) {
                    returnType = isQuarantineComplianceBasedConfig;
                }
                return returnType;
            }
    @Override
    public Properties deleteCollection(Long collectionId) throws SyMException
        {
            // The customer ID is looked up before the base deletion runs, because it is needed
            // afterwards to build the client data folder path.
            long customerID =CustomerInfoUtil.getInstance().getCustomerIDForCollnID(collectionId);
            Properties props = super.deleteCollection(collectionId);
            // Removes the alert registered under "quarantine-alert" for this collection.
            AlertsUtil.getInstance().deleteAlert("quarantine-alert", collectionId);
            List collnFolders = new ArrayList();
            // Builds the collection's data folder, for example "<clientDataDir>/collections/42"
            // for collection 42, and hands it to the base folder cleanup.
            collnFolders.add(DCMetaDataUtil.getInstance().getClientDataDir(customerID)+ File.separator+"collections" + File.separator + collectionId);
            super.deleteCollectionMetaDataFolders(collnFolders);
            return props;
        }
    @Override
    public Properties persistAndDeployCollection(Properties collectionProps) throws SyMException
        {
            // Deploy reads collectionId, collectionDO, configDOList and filterDOList from the map
            // that persistCollection returns, so persistence has to run first.
            collectionProps = persistCollection(collectionProps);
            collectionProps = deployCollection(collectionProps);
            return collectionProps;
        }
    @Override
    public Properties deployCollection(Properties props) throws SyMException
        {
           Long taskId = (Long) props.get("taskId");
           Long collectionId = (Long) props.get("collectionId");
           String collectionName= (String) props.get("collectionName");
           String userName = (String) props.get("userName");
           // This lookup runs before the try block, so if it throws, the failure event and status
           // update in the catch block are skipped.
           int configId = CollectionUtil.getConfigIdForCollectionId(collectionId);
           Integer eventID = 14073;
           try {
               // Deploys with no user are logged under "DC-SYSTEM-USER".
               if(userName == null) {
                   userName = "DC-SYSTEM-USER";
               }

               List configDOList = (List) props.get("configDOList");
               List filterDOList = (List) props.get("filterDOList");
               // The collection DO is required; if it is missing, the next line throws, and the
               // catch block logs a failure, sets status 25 and rethrows.
               DataObject collnDO = (DataObject) props.get("collectionDO");

               Integer collectionType = (Integer) collnDO.getFirstValue("Collection", "COLLECTION_TYPE");
               Integer platFormID = (Integer) collnDO.getFirstValue("Collection", "PLATFORM_ID");
               Long customerID = (Long) collnDO.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID");
               int targetType = CollectionUtil.getTargetTypeForCollectionType(collectionType);

               // Marks every ConfigData row in the list with status 2 before the collection status
               // changes; an empty or null list only logs.
               updateConfigDataStatus(configDOList, 2);
               String generateTargetData = props.getProperty("generateTargetData");
               CollectionUtil.updateCollectionStatus(collectionId, 2,
                           Boolean.valueOf(true));
               // Targets are rebuilt unless "generateTargetData" is set to something other than
               // "true", ignoring case: a null value or "TRUE" rebuilds, while "false" skips.
               if((generateTargetData == null) || (generateTargetData.equalsIgnoreCase("true")))
               {
                   // The target type comes from the collection type, and the filters decide which
                   // targets are added.
                   TargetHandler.getInstance().updateTargets(collectionId,
                                 filterDOList,
                                                                         targetType,
                                                                         1000,
                                                                         customerID,
                                                                         platFormID,configId);
               }

               // Makes sure the collection has a replication-window status, taken from the
               // config's applicability, when none is stored yet.
               if (!collnDO.containsTable("CollectionRWStatus")) {
                   boolean rwStatus = ConfigUtil.getRWApplicableStatus(configId);
                   Row rwStatusRow = new Row("CollectionRWStatus");
                   rwStatusRow.set("COLLECTION_ID", collectionId);
                   rwStatusRow.set("IS_REPWINDOW_ENABLED", rwStatus);
                   DataObject rwStatusDO = new WritableDataObject();
                   rwStatusDO.addRow(rwStatusRow);
                   SyMUtil.getPersistence().add(rwStatusDO);
                   // The row also goes into the in-memory DO, because generateAllDependentXMLs
                   // reads IS_REPWINDOW_ENABLED from collnDO and not from the database.
                   collnDO.addRow(rwStatusRow);
                   props.put("collectionDO", collnDO);
               }

               generateAllDependentXMLs(props);
               // A null IS_SINGLE_CONFIG value throws here and ends in the failure path.
               String isSingleConfig = collnDO.getFirstValue("Collection","IS_SINGLE_CONFIG").toString();
               String configName = "Collection";
               // For a single-config collection the event uses the config's LABEL instead of
               // "Collection"; with label X and name Y, the text becomes X - "Y".
               if(isSingleConfig.equalsIgnoreCase("true")){
                   Properties configProp = ConfigUtil.getConfigurationParams(configId);
                   configName = (String)configProp.get("LABEL");
               }
               if(props.containsKey("collectionName") && (props.getProperty("collectionName") != null)){
                                 configName= configName+" - \""+props.getProperty("collectionName")+"\"";
               }
               String i18n = "desktopcentral.server.patch.task.config_deploy_success";
               // The remarks join the display name and the collection name with "@@@", for example
               // X - "Y"@@@Y.
               Object remarksArgs = configName+"@@@"+collectionName;
               dcEventLogutil.addEventToCollection(taskId, collectionId, eventID, userName, null, i18n, remarksArgs, false);
           }
           catch (Exception ex) {
        	   // Any failure in deploy is logged as event 102 with the collection name and the
        	   // error message, the collection status is set to 25, and the error is rethrown as
        	   // SyMException 1002 with the original as its cause.
        	   String i18n = "desktopcentral.server.patch.config_deploy_failure";
                   Object remarksArgs = collectionName+"@@@"+ex.getMessage();
                   dcEventLogutil.addEventToCollection(taskId, collectionId, 102, userName, null, i18n, remarksArgs, false);
               CollectionUtil.updateCollectionStatus(collectionId, 25);
               throw new SyMException(1002, ex.getMessage(), ex);
           }
           return props;
       }
    @Override
    public void generateAllDependentXMLs(Properties props) throws Exception {
        Long collectionId = (Long) props.get("collectionId");
        List configDOList = (List) props.get("configDOList");
        List filterDOList = (List) props.get("filterDOList");
        // The filter DOs are merged before their namespaces are read further down.
        DBUtil.mergeDOs(filterDOList);
        List deletedConfigDOList = (List) props.get("deletedConfigDOList");
        Long policyGrpId = (Long) props.get("policyGrpId");
        DataObject collnDO = (DataObject) props.get("collectionDO");
        Integer collectionType = (Integer) collnDO.getFirstValue("Collection", "COLLECTION_TYPE");
        Integer newApplyType = (Integer) collnDO.getFirstValue("Collection", "APPLY_TYPE");
        Integer platFormID = (Integer) collnDO.getFirstValue("Collection", "PLATFORM_ID");
        Integer collnState = (Integer) collnDO.getFirstValue("Collection", "COLLECTION_STATE");
        // Read from the CollectionRWStatus row that deployCollection guarantees is in collnDO.
        Boolean newRWType = (Boolean) collnDO.getFirstValue("CollectionRWStatus", "IS_REPWINDOW_ENABLED");
        Integer oldApplyType = (Integer)props.get("OLD_APPLY_TYPE");
        Boolean oldRWType = (Boolean) props.get("OLD_REPWINDOW_TYPE");

        Long customerID = (Long) collnDO.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID");
        // With no old values supplied, as for a new collection, the old apply type and RW flag
        // default to the new ones, so the metadata calls see no change.
        if (oldApplyType == null) {
            oldApplyType = newApplyType;
        }
        if (oldRWType == null) {
            oldRWType = newRWType;
        }
        List oldFilterDOList = (List) props.get("oldFilterDOList");
        /* For modified collection process deleted namespaces alone */
        if (oldFilterDOList != null && oldFilterDOList.size() > 0) {
            cleanupCollectionData(collectionId, filterDOList, oldFilterDOList, collectionType, oldApplyType, newApplyType, customerID, platFormID, oldRWType, newRWType);
        }
        configDOList = customizeConfigDO(configDOList);
        Object targetBasedConfig = props.get("isQuarantineComplianceBasedConfig");
        // configId stays -1 unless the props flag this as a quarantine compliance based config;
        // only then is the collection's real config ID looked up and passed to the metadata
        // update.
        Boolean isTargetBasedConfig = targetBasedConfig == null ? false : (Boolean) targetBasedConfig;
        int configId = -1;
        if (isTargetBasedConfig) {
            configId = CollectionUtil.getConfigIdForCollectionId(collectionId);
        }
        /*
         * Clean up the data files of configs removed from the collection
         */
        if (deletedConfigDOList != null && deletedConfigDOList.size() > 0) {
            cleanupConfigDataFiles(collectionId, deletedConfigDOList, customerID);
        }

        // The first call makes sure the folder exists and returns the directory for the data
        // files; the second returns the path stored in collection metadata for each namespace.
        String collnDataDir = DCMetaDataUtil.getInstance().checkAndCreateCollnDir(customerID, collectionId);
        String collnDataDirPath = DCMetaDataUtil.getInstance().getCollnFolderPath(customerID, collectionId);
        Integer filterType = FilterUtil.getFilterType(collectionId);
        List nameSpaces;
        // These filter types cover all namespaces of the customer
         if((filterType == 12) || (filterType == 10)) {
            nameSpaces = getDomainNetBIOSNames(customerID);
         } else {
            nameSpaces = getDomainNetBIOSNames(filterDOList);
         }

        configDOList = mergeConfigDOForFiles(props);
        // For each namespace, the collection metadata path is recorded first, and then the
        // metadata row is added or updated with the old and new apply types and RW flags.
        for (int s = 0, nsSize = nameSpaces.size(); s < nsSize; s++) {
            String ns = (String) nameSpaces.get(s);
            this.addorUpdateCollectionMetaData(collectionId, collnDataDirPath, ns);
            DCMetaDataUtil.getInstance().addOrUpdateMetaData(collectionId, collectionType.intValue(), oldApplyType.intValue(), newApplyType.intValue(), ns, customerID.longValue(), 1, configId, oldRWType, newRWType);
        }
        // Config data files are written once for the collection, after the loop, not once per
        // namespace.
        createApplyNowConfigDataFiles(configDOList, collnDataDir, collectionId);

        // XML generation comes last, after every namespace has its metadata row.
        generateMetaDataXMLs(nameSpaces, collectionId, collectionType, platFormID, customerID, collnState, props);
    }
    @Override
    public Properties updateCollectionVersion(Long collectionId, Boolean isGenerateXML) {
           Properties props = null;
           try {
               DataObject collnDO = SyMUtil.getPersistence().get("CollectionVersion", new Criteria(Column.getColumn("CollectionVersion", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
               long time = System.currentTimeMillis();
               if (collnDO.isEmpty()) {
                   Row collnVersionRow = new Row("CollectionVersion");
                   collnVersionRow.set("COLLECTION_ID", collectionId);
                   collnVersionRow.set("VERSION", Integer.valueOf((int) (time / 1000L)));
                   collnVersionRow.set("TARGET_VERSION", Integer.valueOf((int) (time / 1000L)));
                   collnVersionRow.set("RESET_VERSION", Integer.valueOf((int) (time / 1000L)));
                   collnDO.addRow(collnVersionRow);
                   SyMUtil.getPersistence().add(collnDO);
               } else {
                   Row collnVersionRow = collnDO.getRow("CollectionVersion");
                   collnVersionRow.set("VERSION", Integer.valueOf((int) (time / 1000L)));
                   collnVersionRow.set("TARGET_VERSION", Integer.valueOf((int) (time / 1000L)));
                   collnDO.updateRow(collnVersionRow);
                   SyMUtil.getPersistence().update(collnDO);
               } 
               props = constructConfigProps(collectionId);
           } catch (Exception exp) {
               // Failures are only logged: the method returns null if the error comes before the
               // props are rebuilt, and the caller gets no exception.
               this.logger.log(Level.WARNING, "Exception occurred while updating collection version", exp);
           } 
           return props;
       }
    /**
     * Sets the status of each config's ConfigData row. DOs without that row are skipped, and a
     * failure partway is rethrown as SyMException 1002 without undoing updates already made in
     * this loop.
     */
    private void updateConfigDataStatus(List configDOList, int status) throws SyMException 
        {
        if (configDOList == null || configDOList.isEmpty()) {
            logger.log(Level.INFO,
                    "Unable to update the status in ConfigDataStatus from configDOList. Value given: " + configDOList);
            return;
        }
        try {
            for (int s = 0, size = configDOList.size(); s < size; s++) {
                DataObject configDO = (DataObject) configDOList.get(s);
                Row cfgRow = configDO.getRow("ConfigData");
                if (cfgRow != null) {
                    Long configDataID = (Long) cfgRow.get("CONFIG_DATA_ID");
                    ConfigUtil.updateConfigStatus(configDataID, status);
                }
            }
        } catch (Exception ex) {
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }
    @Override
    public Properties persistAndDeployModifiedCollection(Properties collectionProps) throws SyMException
        {
            // "generateMetaData" is "false" while the modified collection is persisted and "true"
            // again before deploy, so each step sees its own value.
            collectionProps.put("generateMetaData", "false");
            collectionProps = persistModifiedCollection(collectionProps);
            collectionProps.put("generateMetaData", "true");
            // The modify marker is set only on the deploy step, together with the restored
            // "generateMetaData" flag.
            collectionProps.put("isModifyQuarantineCompliancexml", true);
            collectionProps = deployCollection(collectionProps);
            return collectionProps;
        }
    @Override
    protected void generateMetaDataXMLs(List nameSpaces, Long collectionID, Integer collnType, Integer platFormID, Long customerID, Integer collnState, Properties collectionProps) throws SyMException {
        try {
            DataObject collnDO = (DataObject) collectionProps.get("collectionDO");
            Integer applyType = (Integer) collnDO.getFirstValue("Collection", "APPLY_TYPE");
            List configDOList = (List) collectionProps.get("configDOList");
            // Every namespace gets the same config ID, taken from the first non-empty config DO.
            Integer configId = getConfigID(configDOList);

            for (int s = 0, nsSize = nameSpaces.size(); s < nsSize; s++) {
                String ns = (String) nameSpaces.get(s);
                // For each namespace, target-based collection metadata is generated, then the
                // SSPComputerMetaData and SSPUserMetaData sets for that namespace alone.
                TargetBasedConfigHandler.getInstance().generateTargetBasedCollectionMetaData(customerID, configId, ns, applyType, collnType, platFormID);
                DcMetaDataObject metaDataObject = new DcMetaDataObject(customerID, new HashSet(Arrays.asList( new String[]{ ns } ) ), Boolean.FALSE, Boolean.FALSE, new String[]{"SSPComputerMetaData", "SSPUserMetaData"}, "COMPLIANCE");
                DCMetaDataUtil.getInstance().generateMetaData(metaDataObject);
            }
            // Master metadata is generated once per customer after all namespaces are done, and
            // its version is stored in the COLLECTION_MASTER_DATA_VERSION cache map under the
            // collection ID.
            long masterMetaDataVersion = DCMetaDataUtil.getInstance().generateMasterMetaData(customerID);
            HashMap cachedCollection = (HashMap) ApiFactory.getCacheAccessAPI().getCache("COLLECTION_MASTER_DATA_VERSION",
                    2);
            // When the cache holds no map yet, a new one is created so the first collection can be
            // recorded.
            if (cachedCollection == null) {
                cachedCollection = new HashMap();
            }
            cachedCollection.put(collectionID, masterMetaDataVersion);
            ApiFactory.getCacheAccessAPI().putCache("COLLECTION_MASTER_DATA_VERSION", cachedCollection,
                    2);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while generating quarantine  meta data with collection: " + collectionProps, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }
    /**
     * Returns the CONFIG_ID of the first non-empty DO, for example 7 for [empty, 7, 9]. It returns
     * 0 when the list is empty, every DO is empty or a DataAccessException occurs; a null list
     * throws.
     */
    private Integer getConfigID(final List configDOList) {
        int configID = 0;
        try {
            int configSize = configDOList.size();
            for (int k = 0; k < configSize; ++k) {
                final DataObject configDO = (DataObject) configDOList.get(k);
                if (!configDO.isEmpty()) {
                    configID = (Integer) configDO.getFirstValue("ConfigData", "CONFIG_ID");
                    break;
                }
            }
        }
        catch (DataAccessException ex) {
            this.logger.log(Level.WARNING, "Exception while getting configId from configDoList :", ex);
        }
        return configID;
    }

    /**
     * Cleans up a modified collection. If the stored folder path no longer contains the current
     * one, the folders under the old namespaces are deleted. Namespaces in the old filters but not
     * the new ones then lose their metadata rows and get trash metadata.
     */
    private void cleanupCollectionData(Long collectionId, List newFilterDOList, List oldFilterDOList, int collnType, int oldApplyType, int newApplyType, Long customerID, int platFormID, Boolean oldRWType, Boolean newRWType) throws SyMException {
        try {
            List newNS = getDomainNetBIOSNames(newFilterDOList);
            List oldNS = getDomainNetBIOSNames(oldFilterDOList);
            if(oldFilterDOList != null && oldFilterDOList.size() > 0){
                String oldPath = getcollectionPathfromMeta(collectionId);
                if(oldPath != null ){
                    String newPath = DCMetaDataUtil.getInstance().getCollnFolderPath(customerID, collectionId);
                    if(!oldPath.contains(newPath)){
                        List collnFoldersToDelete = DCMetaDataUtil.getInstance().getCollectionFoldersinNS(collectionId,oldNS,customerID);
                        deleteCollectionMetaDataFolders(collnFoldersToDelete);
                    }
                }
            }
            List NStoCleanup = new ArrayList();
            // Only namespaces dropped from the filters are processed: old [A, B] and new [B, C]
            // clean up A alone.
            for (int s = 0, size = oldNS.size(); s < size; s++) {
                String ns = (String) oldNS.get(s);
                if (!newNS.contains(ns)) {
                    deleteCollectionMetaData(collectionId, ns);
                    DCMetaDataUtil.getInstance().addOrUpdateMetaData(collectionId, collnType, newApplyType, oldApplyType, ns, customerID.longValue(), platFormID, oldRWType, newRWType);

                    NStoCleanup.add(ns);
                }
            }
            logger.log(Level.INFO, "Collection data to be cleaned for the Namespaces: " + NStoCleanup + " for the collectionId: " + collectionId + " customerID: " + customerID);
            Integer collectionType = CollectionUtil.getCollectionType(collectionId);
            // Regenerates collection and trash metadata for the dropped namespaces without trash
            // metadata, using the collection type read back from the database.
            generateMetaData(customerID, NStoCleanup, collectionType, platFormID, true, false, oldRWType, newRWType, oldApplyType, newApplyType, true);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while cleaningup the collection data for collectionId: " + collectionId);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }

    /**
     * For each namespace, generates trash metadata when generateTrash is true, collection metadata
     * when generateCollnMetedata is true, and the COMPLIANCE TrashMetaData set when
     * generateDomainmeta is true. An empty list does nothing.
     */
    private void generateMetaData(Long customerID, List nameSpaces, Integer collectionType, Integer platFormID, Boolean generateCollnMetedata, Boolean generateTrash, Boolean oldRWType, Boolean newRWType, int oldApplyType, int newApplyType, Boolean generateDomainmeta) throws SyMException {
        try {
            for (int s = 0, nsSize = nameSpaces.size(); s < nsSize; s++) {
                String ns = (String) nameSpaces.get(s);
                if (generateTrash != null && generateTrash) {
                    DCMetaDataUtil.getInstance().generateTrashMetaData(customerID, ns);
                }
                if (generateCollnMetedata){
                    DCMetaDataUtil.getInstance().generateCollectionMetaData(customerID, ns, collectionType, platFormID, oldRWType, newRWType, oldApplyType, newApplyType);
                }
                if(generateDomainmeta){
                   DcMetaDataObject metaDataObject = new DcMetaDataObject(customerID, new HashSet(Arrays.asList( new String[]{ns})), Boolean.FALSE, Boolean.FALSE, new String[]{ "TrashMetaData" }, "COMPLIANCE" );
                   DCMetaDataUtil.getInstance().generateMetaData(metaDataObject);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while generating meta data for namespaces: " + nameSpaces + " customerID: " + customerID, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }

    private void deleteCollectionMetaData(Long collectionId, String domainNBName) throws SyMException {
        try {
            Column dnNameCol = Column.getColumn("CollectionMetaData", "DOMAIN_NETBIOS_NAME");
            Criteria dnNameCri = new Criteria(dnNameCol, domainNBName, QueryConstants.EQUAL,false);

            Column collnIdCol = Column.getColumn("CollectionMetaData", "COLLECTION_ID");
            Criteria collnIdCri = new Criteria(collnIdCol, collectionId, QueryConstants.EQUAL);

            // Both conditions must match, so rows of other collections in the same namespace are
            // kept.
            dnNameCri = dnNameCri.and(collnIdCri);

            DataAccess.delete(dnNameCri);
            logger.log(Level.INFO, "Deleted: CollectionMetaData for given collectionId: " + collectionId + "\t with domainNetBIOSName: " + domainNBName);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while deleting CollectionMetaData for given collectionId: " + collectionId + "\t with domainNetBIOSName: " + domainNBName, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }
    @Override
    public Properties suspendCollection(Long collectionId, Long userId) throws SyMException {
        Properties props = null;
        try {
            props = constructConfigProps(collectionId);
            int oldStatus = CollectionUtilCore.getCollectionStatus(collectionId);
            CollectionUtilCore.updateCollectionModifiedTime(collectionId);
            // The current status is saved in the suspended list before it is set to 5, so
            // resumeCollection can restore it.
            CollectionUtilCore.addToSuspendedCollnList(collectionId, oldStatus);
            CollectionUtilCore.updateCollectionStatus(collectionId, 5);
            // The last-modified user is recorded only when a user ID is given.
            if(userId != null) {
            	DCUserAuditUtilCore.getInstance().updateLastModifiedUserToCollection(collectionId,userId);
            }
            DataObject collectionDO = (DataObject) props.get("collectionDO");
            if (collectionDO != null && !collectionDO.isEmpty()) {
                Integer collectionType = (Integer) collectionDO.getFirstValue("Collection", "COLLECTION_TYPE");
                Integer applyType = (Integer) collectionDO.getFirstValue("Collection", "APPLY_TYPE");
                Integer platFormID = (Integer) collectionDO.getFirstValue("Collection", "PLATFORM_ID");
                Integer collnState = (Integer) collectionDO.getFirstValue("Collection", "COLLECTION_STATE");
                // Without a CollectionRWStatus row, the RW flag is treated as false.
                Boolean collectionRWType = Boolean.FALSE;
                Row collRWRow = collectionDO.getRow("CollectionRWStatus");
                if (collRWRow != null) {
                    collectionRWType = (Boolean) collRWRow.get("IS_REPWINDOW_ENABLED");
                }

                int configId = CollectionUtil.getConfigIdForCollectionId(collectionId);
                Long customerID = (Long) collectionDO.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID");
                List filterDOList = (List) props.get("filterDOList");
                List nameSpaces = getDomainNetBIOSNames(filterDOList);
                for (int s = 0, nsSize = nameSpaces.size(); s < nsSize; s++) {
                    String ns = (String) nameSpaces.get(s);
                    // The apply type and RW flag are passed as both old and new, so the metadata
                    // records no change in them.
                    DCMetaDataUtil.getInstance().addOrUpdateMetaData(collectionId, collectionType.intValue(), applyType.intValue(), applyType.intValue(), ns, customerID.longValue(), 1, configId, collectionRWType, collectionRWType);
                }
                List configDOList = (List) props.get("configDOList");
                configDOList = customizeConfigDO(configDOList);
                // The data file path is the client data parent folder joined with the relative
                // path stored in metadata; files are written only when that path exists.
                String collnRelPath = this.getcollectionPathfromMeta(collectionId);
                if(collnRelPath != null ){
                    String collnAbsolutePath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + collnRelPath;
                    createApplyNowConfigDataFiles(configDOList, collnAbsolutePath, collectionId);
                }
                generateMetaDataXMLs(nameSpaces, collectionId, collectionType, platFormID, customerID, collnState, props);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while suspending a collection with collectionId: " + collectionId, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }

        return props;
    }
    @Override
    public Properties resumeCollection(Long collectionId, Long userId) throws SyMException {
        Properties props = null;
        try {
            props = constructConfigProps(collectionId);
            int oldStatus = CollectionUtilCore.deleteFromSuspendedCollnList(collectionId);
            int currStatus = CollectionUtilCore.getCollectionStatus(collectionId);
            // The saved status is restored only while the collection is still at 5, so a status
            // set by another path meanwhile is not overwritten.
            if (currStatus == 5) {
                CollectionUtilCore.updateCollectionStatus(collectionId, oldStatus);
            }
            CollectionUtilCore.updateCollectionModifiedTime(collectionId);
            // Both flags are true, so this step regenerates metadata XMLs and config data files.
            updateTargetVersion(collectionId, true, true);
            if(userId != null) {
            	DCUserAuditUtilCore.getInstance().updateLastModifiedUserToCollection(collectionId,userId);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while resuming a suspended collection with collectionId: " + collectionId, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }

        return props;
    }
    @Override
    public Properties updateTargetVersion(Long collectionId, Boolean isGenerateXML,Boolean isGenerateCollnXML) throws SyMException {
        Properties props = null;
        try {
            Row collnVerRow = new Row("CollectionVersion");
            collnVerRow.set("COLLECTION_ID", collectionId);
            DataObject collnVerDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get("CollectionVersion", collnVerRow);
            // Without a CollectionVersion row, nothing is regenerated and null is returned.
            if (!collnVerDO.isEmpty()) {
                collnVerRow = collnVerDO.getRow("CollectionVersion");
                collnVerRow.set("TARGET_VERSION", Integer.valueOf( (int) (System.currentTimeMillis() / 1000L)));
                collnVerDO.updateRow(collnVerRow);
                com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().update(collnVerDO);
                props = constructConfigProps(collectionId);


                DataObject collectionDO = (DataObject) props.get("collectionDO");
                if (collectionDO != null && !collectionDO.isEmpty()) {
                    Integer collectionType = (Integer) collectionDO.getFirstValue("Collection", "COLLECTION_TYPE");
                    Integer applyType = (Integer) collectionDO.getFirstValue("Collection", "APPLY_TYPE");
                    Integer platFormID = (Integer) collectionDO.getFirstValue("Collection", "PLATFORM_ID");
                    Integer collnState = (Integer) collectionDO.getFirstValue("Collection", "COLLECTION_STATE");
                    Long customerID = (Long) collectionDO.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID");
                    Boolean collectionRWType = Boolean.FALSE;
                    Row collRWRow = collectionDO.getRow("CollectionRWStatus");
                    if (collRWRow != null) {
                        collectionRWType = (Boolean) collRWRow.get("IS_REPWINDOW_ENABLED");
                    }
                    int configId = CollectionUtil.getConfigIdForCollectionId(collectionId);

                    List filterDOList = (List) props.get("filterDOList");
                    List nameSpaces = getDomainNetBIOSNames(filterDOList);
                    for (int s = 0, nsSize = nameSpaces.size(); s < nsSize; s++) {
                        String ns = (String) nameSpaces.get(s);
                        DCMetaDataUtil.getInstance().addOrUpdateMetaData(collectionId, collectionType.intValue(), applyType.intValue(), applyType.intValue(), ns, customerID.longValue(), 1, configId, collectionRWType, collectionRWType);
                    }
                    if (isGenerateXML) {
                        generateMetaDataXMLs(nameSpaces, collectionId, collectionType, platFormID, customerID, collnState, props);
                    }
                }

                if(isGenerateCollnXML){
                    List configDOList = (List) props.get("configDOList");
                    configDOList = customizeConfigDO(configDOList);
                    String collnRelPath = this.getcollectionPathfromMeta(collectionId);
                    // Files are written only when the metadata holds a stored relative path for
                    // this collection.
                    if(collnRelPath != null ){
                        String collnAbsolutePath = com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + collnRelPath;
                        createApplyNowConfigDataFiles(configDOList, collnAbsolutePath, collectionId);
                    }
                }
            } else {
                this.logger.log(Level.INFO, "No collection version present for the collection id : {0}", collectionId);
            }
        } catch (Exception ex) {
            this.logger.log(Level.SEVERE, "Caught exception while updating the target version of collection : " + collectionId, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
        return props;
    }
}
