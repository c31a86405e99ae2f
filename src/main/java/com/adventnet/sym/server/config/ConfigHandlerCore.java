package com.adventnet.sym.server.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.filter.FilterUtil;
import com.adventnet.sym.server.filter.TargetHandler;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.dc.configuration.api.v1.service.ConfigDeployService;
import com.me.dc.configuration.api.v1.util.ConfigCollectionUtil;
import com.me.dc.som.core.DcMetaDataObject;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The common life cycle of a configuration collection: building its property bundle, persisting
 * and modifying it (Collection rows, configurations through CfgDataToCollection, filters through
 * FilterToCollection), deploying, suspending, resuming, trashing and deleting it, its versions,
 * and the files agents read (config data files, filter.xml and the domains' metadata).
 *
 * The property bundle of a collection holds collectionId, collectionName, collectionDO,
 * configDOList (DataObjects, or Object[] whose first element is the DataObject), filterDOList
 * (likewise) and flags such as isModified, targetChanged and generateMetaData.
 */
public class ConfigHandlerCore {

    private static Logger coreLogger = Logger.getLogger("ConfigLogger");

    /** Collection status of a draft, a deployed and a suspended collection. */
    public static final int DRAFT = 1;
    public static final int DEPLOYED = 2;
    public static final int SUSPENDED = 5;

    /** Collection.COLLECTION_STATE of a live and a trashed collection. */
    public static final int STATE_ALIVE = 0;
    public static final int STATE_TRASHED = 3;

    /** Customizers that each config DataObject passes through before its files are written. */
    protected List configCustomizerList = new ArrayList();

    /**
     * The stored bundle of the collection: collectionId, collectionName, collectionDO,
     * configDOList, filterDOList and isModified false.
     */
    public Properties constructConfigProps(Long collectionID, Boolean isMigration) throws Exception {
        Properties props = new Properties();
        props.put("collectionId", collectionID);
        String collectionName = ConfigUtil.getCollectionName(collectionID);
        if (collectionName != null) {
            props.put("collectionName", collectionName);
        }
        props.put("collectionDO", CollectionUtil.getCollection(collectionID));
        props.put("configDOList", ConfigUtil.getConfigurations(collectionID));
        props.put("filterDOList", FilterUtil.getFilters(collectionID));
        props.put("isModified", false);
        return props;
    }

    /** Writes one data file per config DataObject into the folder, under its kind's file name (ConfigFileName of its CONFIG_ID). */
    public void createConfigDataFiles(List configDOList, String collnDataDirAbsolute, Boolean isMigration) throws SyMException {
        try {
            for (Object entry : configDOList) {
                DataObject configDO = toDataObject(entry);
                Integer configId = (Integer) configDO.getFirstValue("ConfigData", "CONFIG_ID");
                DCMetaDataUtil.getInstance().generateXML(configDO, collnDataDirAbsolute + File.separator
                        + DCMetaDataUtil.getInstance().getConfigFileName(configId));
            }
        } catch (SyMException ex) {
            throw ex;
        } catch (Exception ex) {
            coreLogger.log(Level.SEVERE, "Exception while writing the config data files into " + collnDataDirAbsolute, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }

    /** Generates the metadata of each collection moved to the trash again, without it. */
    public void reGenerateXMLForTrashAction(List<Long> collList) throws Exception {
        for (Long collectionId : collList) {
            regenerateMetaData(collectionId);
        }
    }

    public Properties constructConfigProps(Long collectionID) throws Exception {
        return constructConfigProps(collectionID, Boolean.FALSE);
    }

    public Properties constructConfigProps(long collectionID) throws Exception {
        return constructConfigProps(Long.valueOf(collectionID), Boolean.FALSE);
    }

    public void createConfigDataFiles(List configDOList, String collnDataDirAbsolute) throws SyMException {
        createConfigDataFiles(configDOList, collnDataDirAbsolute, Boolean.FALSE);
    }

    // ---------------------------------------------------------------- property bundle

    /**
     * The property bundle of a new single-configuration collection from its API object: the
     * Collection rows, one config DataObject per configuration (ConfigData rows and the settings
     * each configuration writes) and the target filters, with the status the action asks for.
     */
    public Properties constructSingleConfigProps(ConfigCollection collnObject, String action, Long loginId) throws DCAPIException {
        try {
            int status = SYMConfigUtil.getStatusFromAction(action);
            DataObject collectionDO = ConfigCollectionUtil.getInstance().createCollectionDO(collnObject, status);
            // The API's own builder: one ConfigData row per patch, package or "add more" entry where the kind has them.
            List configDOList = collnObject.configurationArray == null ? new ArrayList()
                    : new ConfigDeployService().constructConfigurationDO(collnObject, status);
            List filterDOList = ConfigCollectionUtil.addTargetData(collnObject, loginId);
            Properties props = new Properties();
            props.put("collectionDO", collectionDO);
            props.put("configDOList", configDOList);
            if (filterDOList != null) {
                props.put("filterDOList", filterDOList);
            }
            props.put("collectionName", collnObject.label);
            props.put("CONFIG_TYPE", collnObject.configType);
            props.put("actionToPerform", status);
            props.put("isModified", false);
            if (loginId != null) {
                props.put("loginId", loginId);
            }
            return props;
        } catch (DCAPIException ex) {
            throw ex;
        } catch (Exception ex) {
            coreLogger.log(Level.SEVERE, "Exception while constructing the properties of collection " + collnObject.label, ex);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }

    /** The DataObject of a configDOList or filterDOList entry (a DataObject or an Object[] holding it first). */
    protected static DataObject toDataObject(Object entry) {
        if (entry instanceof Object[]) {
            return (DataObject) ((Object[]) entry)[0];
        }
        return (DataObject) entry;
    }

    protected static List toDataObjects(List entries) {
        List dataObjects = new ArrayList();
        if (entries != null) {
            for (Object entry : entries) {
                dataObjects.add(toDataObject(entry));
            }
        }
        return dataObjects;
    }

    // ---------------------------------------------------------------- persist

    /**
     * Stores a new collection: its Collection rows, its configurations (each ConfigData row tied
     * to the collection in CfgDataToCollection, in order) and its filters, then starts the
     * population of its targets. The bundle's user (userID) is recorded as its creator. Puts
     * collectionId and collectionName into the bundle, and leaves its configDOList and filterDOList
     * holding the stored DataObjects that the deploy steps read.
     */
    public Properties persistCollection(Properties collectionProps) throws SyMException {
        try {
            DataObject collectionDO = (DataObject) collectionProps.get("collectionDO");
            DataAccess.add(collectionDO);
            Long collectionId = (Long) collectionDO.getFirstValue("Collection", "COLLECTION_ID");
            saveConfigData(collectionId, (List) collectionProps.get("configDOList"), 0);
            List filterDOList = (List) collectionProps.get("filterDOList");
            saveFilterData(collectionId, filterDOList);
            for (String list : new String[]{"configDOList", "filterDOList"}) {
                if (collectionProps.get(list) != null) {
                    collectionProps.put(list, toDataObjects((List) collectionProps.get(list)));
                }
            }
            collectionProps.put("collectionId", collectionId);
            recordUser(collectionId, collectionProps);
            Object name = collectionDO.getFirstValue("Collection", "COLLECTION_NAME");
            if (name != null) {
                collectionProps.put("collectionName", name);
            }
            updateTargets(collectionId, collectionDO, filterDOList, 1000);
            coreLogger.log(Level.INFO, "Collection {0} persisted", collectionId);
            return collectionProps;
        } catch (Exception ex) {
            coreLogger.log(Level.SEVERE, "Exception while persisting the collection: " + collectionProps, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }

    /**
     * Stores the changes of an existing collection (collectionId): its name and description, its
     * configurations (replaced by the bundle's, whose configDOList then holds the stored DataObjects
     * that the deploy steps read) and, when targetChanged, its filters and targets. The status it
     * had before is kept in the bundle (previousStatus).
     */
    public Properties persistModifiedCollection(Properties collectionProps) throws SyMException {
        try {
            Long collectionId = (Long) collectionProps.get("collectionId");
            collectionProps.put("previousStatus", CollectionUtil.getCollectionStatus(collectionId));
            long time = collectionProps.get("time") != null ? ((Number) collectionProps.get("time")).longValue() : System.currentTimeMillis();
            modifyAndUpdateCollectionData(collectionProps);
            List configDOList = (List) collectionProps.get("configDOList");
            if (configDOList != null) {
                collectionProps.put("configDOList", modifyAndSaveConfigData(collectionId, time, configDOList));
            }
            Object targetChanged = collectionProps.get("targetChanged");
            if (collectionProps.get("filterDOList") != null && (targetChanged == null || Boolean.TRUE.equals(targetChanged))) {
                modifyAndUpdateTargetData(collectionProps);
            }
            recordUser(collectionId, collectionProps);
            collectionProps.put("collectionName", String.valueOf(ConfigUtil.getCollectionName(collectionId)));
            collectionProps.put("isModified", true);
            return collectionProps;
        } catch (Exception ex) {
            coreLogger.log(Level.SEVERE, "Exception while persisting the modified collection: " + collectionProps, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }

    /** Records the bundle's user (userID) as the one who created or last changed the collection. */
    private void recordUser(Long collectionId, Properties collectionProps) {
        Object userId = collectionProps.get("userID");
        if (userId instanceof Long) {
            com.adventnet.sym.server.util.DCUserAuditUtilCore.getInstance().updateLastModifiedUserToCollection(collectionId, (Long) userId);
        }
    }

    /** Ties the bundle to the stored collection: collectionId, and COLLECTION_ID in the rows of its collectionDO. */
    public Properties updateCollectionProps(Properties collectionProps, Long collectionID) throws Exception {
        collectionProps.put("collectionId", collectionID);
        DataObject collectionDO = (DataObject) collectionProps.get("collectionDO");
        if (collectionDO != null) {
            for (Object table : collectionDO.getTableNames()) {
                Iterator rows = collectionDO.getRows((String) table);
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    if (row.getColumns().contains("COLLECTION_ID")) {
                        row.set("COLLECTION_ID", collectionID);
                    }
                }
            }
        }
        return collectionProps;
    }

    /**
     * Sets the collection's status to the one its bundle asks for: the status of the bundle's
     * CollectionStatus row, else actionToPerform.
     */
    public void updateCollectionStatus(Long collectionID, Properties collectionProps) throws Exception {
        Object status = collectionProps.get("actionToPerform");
        DataObject collectionDO = (DataObject) collectionProps.get("collectionDO");
        if (collectionDO != null && collectionDO.containsTable("CollectionStatus")
                && collectionDO.getFirstValue("CollectionStatus", "STATUS") != null) {
            status = collectionDO.getFirstValue("CollectionStatus", "STATUS");
        }
        if (status instanceof Number) {
            CollectionUtil.updateCollectionStatus(collectionID, ((Number) status).intValue());
        }
    }

    /** Copies the name, description and modified time of the bundle's Collection row to the stored one. */
    public Properties modifyAndUpdateCollectionData(Properties collectionProps) throws Exception {
        Long collectionId = (Long) collectionProps.get("collectionId");
        DataObject newCollectionDO = (DataObject) collectionProps.get("collectionDO");
        UpdateQuery query = new UpdateQueryImpl("Collection");
        query.setCriteria(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
        if (newCollectionDO != null && newCollectionDO.getRow("Collection") != null) {
            Row newRow = newCollectionDO.getRow("Collection");
            for (String column : new String[]{"COLLECTION_NAME", "DESCRIPTION", "APPLY_TYPE"}) {
                if (newRow.get(column) != null) {
                    query.setUpdateColumn(column, newRow.get(column));
                }
            }
        }
        long now = System.currentTimeMillis();
        query.setUpdateColumn("MODIFIED_TIME", now);
        query.setUpdateColumn("DB_UPDATED_TIME", now);
        DataAccess.update(query);
        collectionProps.put("collectionDO", CollectionUtil.getCollection(collectionId));
        return collectionProps;
    }

    /**
     * Replaces the collection's configurations by the given ones (the old configurations are
     * deleted, with the rows their kind keeps, and the agents' files of the kinds it no longer
     * holds) and returns the stored list. A configuration keeps
     * its id: each new one takes the CONFIG_DATA_ID of the old one of its kind at its place, so
     * what refers to a configuration by its id (a block policy's POLICY_ID) stays with it.
     */
    protected List modifyAndSaveConfigData(Long collectionID, long time, List configDOListCombined) throws Exception {
        List oldConfigDOList = ConfigUtil.getConfigurations(collectionID);
        List<Row> oldRows = new ArrayList<Row>();
        for (Object old : oldConfigDOList) {
            oldRows.add(((DataObject) old).getRow("ConfigData"));
            ConfigUtil.deleteConfiguration((DataObject) old);
        }
        List configDOList = toDataObjects(configDOListCombined);
        int place = 0;
        for (Object o : configDOList) {
            DataObject configDO = (DataObject) o;
            Iterator rows = configDO.getRows("ConfigData");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                row.set("MODIFIED_TIME", time);
                configDO.updateRow(row);
                Row oldRow = place < oldRows.size() ? oldRows.get(place++) : null;
                if (oldRow != null && row.get("CONFIG_DATA_ID") instanceof UniqueValueHolder && oldRow.get("CONFIG_ID").equals(row.get("CONFIG_ID"))) {
                    ((UniqueValueHolder) row.get("CONFIG_DATA_ID")).setValue(oldRow.get("CONFIG_DATA_ID"));
                }
            }
        }
        saveConfigData(collectionID, configDOList, 0);
        List keptConfigIds = ConfigUtil.getConfigIds(collectionID);
        List droppedConfigDOList = new ArrayList();
        for (Object old : oldConfigDOList) {
            if (!keptConfigIds.contains(((DataObject) old).getFirstValue("ConfigData", "CONFIG_ID"))) {
                droppedConfigDOList.add(old);
            }
        }
        cleanupConfigDataFiles(collectionID, droppedConfigDOList, TargetHandler.getInstance().getCustomerIDForCollnID(collectionID));
        return configDOList;
    }

    private void saveConfigData(Long collectionId, List configDOList, int firstOrder) throws DataAccessException {
        if (configDOList == null) {
            return;
        }
        int order = firstOrder;
        for (Object entry : configDOList) {
            DataObject configDO = toDataObject(entry);
            DataAccess.add(configDO);
            DataObject relDO = DataAccess.constructDataObject();
            Iterator rows = configDO.getRows("ConfigData");
            while (rows.hasNext()) {
                Row configRow = (Row) rows.next();
                Row relRow = new Row("CfgDataToCollection");
                relRow.set("CONFIG_DATA_ID", configRow.get("CONFIG_DATA_ID"));
                relRow.set("COLLECTION_ID", collectionId);
                relRow.set("ORDER_OF_EXECUTION", order++);
                relDO.addRow(relRow);
            }
            DataAccess.add(relDO);
            ConfigUtil.updateConfigTypeSummary(configDO);
        }
    }

    /** Stores the filters (those not stored yet) and ties each to the collection in FilterToCollection. */
    public void saveFilterData(Long collectionId, List filterDOList) throws Exception {
        if (filterDOList == null) {
            return;
        }
        for (Object entry : filterDOList) {
            DataObject filterDO = toDataObject(entry);
            DataAccess.add(filterDO);
            Iterator rows = filterDO.getRows("Filter");
            DataObject relDO = DataAccess.constructDataObject();
            while (rows.hasNext()) {
                Object filterId = ((Row) rows.next()).get("FILTER_ID");
                Criteria existing = new Criteria(Column.getColumn("FilterToCollection", "FILTER_ID"), filterId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("FilterToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
                if (DataAccess.get("FilterToCollection", existing).isEmpty()) {
                    Row relRow = new Row("FilterToCollection");
                    relRow.set("FILTER_ID", filterId);
                    relRow.set("COLLECTION_ID", collectionId);
                    relDO.addRow(relRow);
                }
            }
            DataAccess.add(relDO);
        }
    }

    /**
     * Replaces the collection's filters by the bundle's filterDOList (the old ones go to
     * oldFilterDOList) and recomputes its targets, keeping the targets that remain.
     */
    public Properties modifyAndUpdateTargetData(Properties targetProps) throws Exception {
        Long collectionId = (Long) targetProps.get("collectionId");
        List oldFilterDOList = FilterUtil.getFilters(collectionId);
        if (targetProps.get("oldFilterDOList") == null) {
            targetProps.put("oldFilterDOList", oldFilterDOList);
        }
        com.adventnet.sym.server.filter.FilterHandler.getInstance().deleteFiltersForCollection(collectionId);
        List filterDOList = (List) targetProps.get("filterDOList");
        saveFilterData(collectionId, filterDOList);
        updateTargets(collectionId, CollectionUtil.getCollection(collectionId), filterDOList, 1001);
        return targetProps;
    }

    private void updateTargets(Long collectionId, DataObject collectionDO, List filterDOList, int updateType) throws Exception {
        Integer collectionType = (Integer) collectionDO.getFirstValue("Collection", "COLLECTION_TYPE");
        Integer platform = (Integer) collectionDO.getFirstValue("Collection", "PLATFORM_ID");
        Long customerId = collectionDO.containsTable("CollnToCustomerRel")
                ? (Long) collectionDO.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID")
                : TargetHandler.getInstance().getCustomerIDForCollnID(collectionId);
        int configId = CollectionUtil.getConfigIdForCollectionId(collectionId);
        TargetHandler.getInstance().updateTargets(collectionId, toDataObjects(filterDOList),
                CollectionUtil.getTargetTypeForCollectionType(collectionType), updateType, customerId,
                platform == null ? 1 : platform, configId);
    }

    /** Persists a new collection and deploys it. */
    public Properties persistAndDeployCollection(Properties collectionProps) throws SyMException {
        collectionProps = persistCollection(collectionProps);
        return deployCollection(collectionProps);
    }

    /** Persists the changes of a collection and deploys it again. */
    public Properties persistAndDeployModifiedCollection(Properties collectionProps) throws SyMException {
        collectionProps = persistModifiedCollection(collectionProps);
        collectionProps.put("generateMetaData", "true");
        return deployCollection(collectionProps);
    }

    // ---------------------------------------------------------------- deploy

    /**
     * Deploys the collection of the bundle: its status (and its configurations') becomes deployed,
     * its versions move on, and unless generateMetaData is "false" its files and the domains'
     * metadata are generated.
     */
    public Properties deployCollection(Properties collectionProps) throws SyMException {
        Long collectionId = (Long) collectionProps.get("collectionId");
        try {
            CollectionUtil.updateCollectionStatus(collectionId, DEPLOYED);
            for (Object configDataId : ConfigUtil.getConfigurationIds(collectionId)) {
                ConfigUtil.updateConfigStatus((Long) configDataId, DEPLOYED);
            }
            updateCollectionVersion(collectionId, Boolean.FALSE);
            updateTargetVersion(collectionId, Boolean.FALSE, Boolean.FALSE);
            if (!"false".equalsIgnoreCase(String.valueOf(collectionProps.get("generateMetaData")))) {
                Properties props = constructConfigProps(collectionId);
                if (collectionProps.get("oldFilterDOList") != null) {
                    props.put("oldFilterDOList", collectionProps.get("oldFilterDOList"));
                }
                generateAllDependentXMLs(props);
            }
            collectionProps.put("collectionName", String.valueOf(ConfigUtil.getCollectionName(collectionId)));
            collectionProps.put("isDeployed", true);
            coreLogger.log(Level.INFO, "Collection {0} deployed", collectionId);
            return collectionProps;
        } catch (Exception ex) {
            coreLogger.log(Level.SEVERE, "Exception while deploying collection " + collectionId, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }

    /** Deploys a stored (draft) collection on behalf of the user. */
    public Properties deployCollection(Long collectionId, String userName) throws SyMException {
        Properties props = new Properties();
        props.put("collectionId", collectionId);
        if (userName != null) {
            props.put("userName", userName);
        }
        return deployCollection(props);
    }

    /** Stops deploying the collection; its present status is kept to resume with. */
    public Properties suspendCollection(Long collectionId, Long userId) throws SyMException {
        int oldStatus = CollectionUtil.getCollectionStatus(collectionId);
        if (oldStatus != SUSPENDED) {
            CollectionUtil.addToSuspendedCollnList(collectionId, oldStatus);
            CollectionUtil.updateCollectionStatus(collectionId, SUSPENDED);
        }
        updateTargetVersion(collectionId, Boolean.FALSE, Boolean.FALSE);
        regenerateMetaData(collectionId);
        return resultProps(collectionId, userId);
    }

    public Properties suspendCollection(Long collectionId) throws SyMException {
        return suspendCollection(collectionId, null);
    }

    /** Gives a suspended collection back the status it had when suspended. */
    public Properties resumeCollection(Long collectionId, Long userId) throws SyMException {
        int oldStatus = CollectionUtil.deleteFromSuspendedCollnList(collectionId);
        if (CollectionUtil.getCollectionStatus(collectionId) == SUSPENDED) {
            CollectionUtil.updateCollectionStatus(collectionId, oldStatus);
        }
        updateTargetVersion(collectionId, Boolean.FALSE, Boolean.FALSE);
        regenerateMetaData(collectionId);
        return resultProps(collectionId, userId);
    }

    public Properties resumeCollection(Long collectionId) throws SyMException {
        return resumeCollection(collectionId, null);
    }

    private Properties resultProps(Long collectionId, Long userId) {
        Properties props = new Properties();
        props.put("collectionId", collectionId);
        String name = ConfigUtil.getCollectionName(collectionId);
        if (name != null) {
            props.put("collectionName", name);
        }
        if (userId != null) {
            props.put("userID", userId);
        }
        return props;
    }

    private void regenerateMetaData(Long collectionId) {
        try {
            Properties props = constructConfigProps(collectionId);
            props.put("skipConfigDataXMLGeneration", true);
            generateAllDependentXMLs(props);
        } catch (Exception ex) {
            coreLogger.log(Level.WARNING, "Exception while regenerating the metadata of collection " + collectionId, ex);
        }
    }

    // ---------------------------------------------------------------- trash and delete

    /**
     * Moves the collections to the trash: COLLECTION_STATE 3 and a CollectionDeleted row with the
     * user and time; their metadata is regenerated without them.
     */
    public Properties moveCollectionsToTrash(List collectionIds, Long userId) throws SyMException {
        List<Long> trashed = new ArrayList<Long>();
        try {
            long now = System.currentTimeMillis();
            for (Object id : collectionIds) {
                Long collectionId = (Long) id;
                UpdateQuery query = new UpdateQueryImpl("Collection");
                query.setCriteria(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
                query.setUpdateColumn("COLLECTION_STATE", STATE_TRASHED);
                query.setUpdateColumn("DB_UPDATED_TIME", now);
                DataAccess.update(query);
                DataObject deletedDO = DataAccess.get("CollectionDeleted",
                        new Criteria(Column.getColumn("CollectionDeleted", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
                if (deletedDO.isEmpty()) {
                    Row row = new Row("CollectionDeleted");
                    row.set("COLLECTION_ID", collectionId);
                    row.set("DC_USER_ID", userId);
                    row.set("DELETED_TIME", now);
                    deletedDO.addRow(row);
                    DataAccess.add(deletedDO);
                }
                trashed.add(collectionId);
            }
            reGenerateXMLForTrashAction(trashed);
        } catch (Exception ex) {
            coreLogger.log(Level.SEVERE, "Exception while moving collections to trash: " + collectionIds, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
        Properties props = new Properties();
        props.put("collectionIds", trashed);
        if (userId != null) {
            props.put("userID", userId);
        }
        return props;
    }

    /**
     * Deletes the collection: its metadata entries, folders, filters, configurations and rows;
     * the domains it was in get their metadata again.
     */
    public Properties deleteCollection(Long collectionId) throws SyMException {
        Properties props = resultProps(collectionId, null);
        Long customerId = TargetHandler.getInstance().getCustomerIDForCollnID(collectionId);
        List domains = getCollectionDomains(collectionId);
        // The collection as it was, for the metadata that is generated once it is gone.
        Properties collectionProps = new Properties();
        try {
            collectionProps = constructConfigProps(collectionId, Boolean.FALSE);
        } catch (Exception ex) {
            coreLogger.log(Level.WARNING, "Exception while reading collection " + collectionId + " before deleting it", ex);
        }
        try {
            DataAccess.delete(new Criteria(Column.getColumn("CollectionMetaData", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
        } catch (DataAccessException ex) {
            coreLogger.log(Level.WARNING, "Exception while deleting the metadata entries of collection " + collectionId, ex);
        }
        if (customerId != null) {
            List folders = new ArrayList();
            folders.add(DCMetaDataUtil.getInstance().getCollnDirFullPath(customerId, collectionId));
            deleteCollectionMetaDataFolders(folders);
        }
        CollectionUtil.deleteCollection(collectionId);
        if (customerId != null && !domains.isEmpty()) {
            collectionProps.put("isdeleteCollection", Boolean.TRUE);
            generateMetaDataXMLs(domains, collectionId, null, null, customerId, null, collectionProps);
        }
        props.put("isDeleted", true);
        coreLogger.log(Level.INFO, "Collection {0} deleted", collectionId);
        return props;
    }

    public Properties deleteCollection(long collectionId) throws SyMException {
        return deleteCollection(Long.valueOf(collectionId));
    }

    /** Deletes the given collection folders (absolute paths) with their files. */
    public void deleteCollectionMetaDataFolders(List collnFolders) {
        for (Object folder : collnFolders) {
            try {
                ApiFactoryProvider.getFileAccessAPI().deleteDirectory(String.valueOf(folder));
            } catch (Exception ex) {
                coreLogger.log(Level.WARNING, "Exception while deleting the folder " + folder, ex);
            }
        }
    }

    /**
     * Deletes the config data files of the given configurations from the collection's folder and
     * its "applynow" folder, where both are written (generateAllDependentXMLs).
     */
    public void cleanupConfigDataFiles(Long collectionId, List configDOList, Long customerId) {
        String collnDir = DCMetaDataUtil.getInstance().getCollnDirFullPath(customerId, collectionId);
        for (Object entry : configDOList) {
            try {
                Integer configId = (Integer) toDataObject(entry).getFirstValue("ConfigData", "CONFIG_ID");
                if (configId != null) {
                    String fileName = DCMetaDataUtil.getInstance().getConfigFileName(configId);
                    ApiFactoryProvider.getFileAccessAPI().deleteFile(collnDir + File.separator + fileName);
                    ApiFactoryProvider.getFileAccessAPI().deleteFile(collnDir + File.separator + "applynow" + File.separator + fileName);
                }
            } catch (Exception ex) {
                coreLogger.log(Level.WARNING, "Exception while deleting a config data file of collection " + collectionId, ex);
            }
        }
    }

    // ---------------------------------------------------------------- versions

    /**
     * Moves the collection's VERSION on (to the present time in seconds) and returns the
     * collection's bundle, with which its files are generated when isGenerateXML.
     */
    public Properties updateCollectionVersion(Long collectionId, Boolean isGenerateXML) throws SyMException {
        updateVersions(collectionId, true, false, false);
        return bundleAfterVersionChange(collectionId, Boolean.TRUE.equals(isGenerateXML));
    }

    private Properties bundleAfterVersionChange(Long collectionId, boolean generateXML) throws SyMException {
        try {
            Properties props = constructConfigProps(collectionId);
            if (generateXML) {
                generateAllDependentXMLs(props);
            }
            return props;
        } catch (SyMException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }

    /**
     * Moves the collection's TARGET_VERSION on, so agents apply it again to its targets, and
     * returns the collection's bundle, with which its files are generated when asked.
     */
    public Properties updateTargetVersion(Long collectionId, Boolean isGenerateXML, Boolean isGenerateCollnXML) throws SyMException {
        updateVersions(collectionId, false, true, false);
        return bundleAfterVersionChange(collectionId, Boolean.TRUE.equals(isGenerateXML) || Boolean.TRUE.equals(isGenerateCollnXML));
    }

    /** Moves the chosen versions (VERSION, TARGET_VERSION, RESET_VERSION) of each collection on. */
    public void updateCollectionAndTargetVersions(ArrayList<Long> collectionIds, Boolean collectionVersion,
            Boolean targetVersion, Boolean resetVersion) throws SyMException {
        for (Long collectionId : collectionIds) {
            updateVersions(collectionId, Boolean.TRUE.equals(collectionVersion), Boolean.TRUE.equals(targetVersion),
                    Boolean.TRUE.equals(resetVersion));
        }
    }

    public void updateCollectionAndTargetVersions(ArrayList<Long> collectionIds, boolean collectionVersion,
            boolean targetVersion, boolean resetVersion) throws SyMException {
        updateCollectionAndTargetVersions(collectionIds, Boolean.valueOf(collectionVersion), Boolean.valueOf(targetVersion),
                Boolean.valueOf(resetVersion));
    }

    private void updateVersions(Long collectionId, boolean version, boolean targetVersion, boolean resetVersion) throws SyMException {
        if (!version && !targetVersion && !resetVersion) {
            return;
        }
        try {
            int now = (int) (System.currentTimeMillis() / 1000L);
            UpdateQuery query = new UpdateQueryImpl("CollectionVersion");
            query.setCriteria(new Criteria(Column.getColumn("CollectionVersion", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
            if (version) {
                query.setUpdateColumn("VERSION", now);
            }
            if (targetVersion) {
                query.setUpdateColumn("TARGET_VERSION", now);
            }
            if (resetVersion) {
                query.setUpdateColumn("RESET_VERSION", now);
            }
            DataAccess.update(query);
        } catch (DataAccessException ex) {
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Moves both versions of each collection on and generates its files again; a collection that
     * fails is logged and the others go on.
     */
    public void updateVersionsAndGenerateXml(ArrayList collectionIds) {
        for (Object collectionId : collectionIds) {
            try {
                updateVersionsAndGenerateXml(((Long) collectionId).longValue());
            } catch (Exception ex) {
                coreLogger.log(Level.WARNING, "Exception while updating the versions of collection " + collectionId, ex);
            }
        }
    }

    public void updateVersionsAndGenerateXml(long collectionId) throws SyMException {
        updateVersions(collectionId, true, true, false);
        generateAllDependentXMLs(Long.valueOf(collectionId));
    }

    /** Generates the files of each collection again. */
    public void regenerateVersionDependentXMLs(ArrayList<Long> collectionIds) throws SyMException {
        for (Long collectionId : collectionIds) {
            generateAllDependentXMLs(collectionId);
        }
    }

    /** Generates the files of each collection again, after the chosen versions were moved on. */
    public void regenerateVersionDependentXMLs(ArrayList<Long> collectionIds, Boolean collectionVersion,
            Boolean targetVersion, Boolean resetVersion) throws SyMException {
        for (Long collectionId : collectionIds) {
            generateAllDependentXMLs(collectionId);
        }
    }

    // ---------------------------------------------------------------- files and metadata

    /** Generates the files of the collection from its stored bundle. */
    public void generateAllDependentXMLs(Long collectionId) throws SyMException {
        try {
            generateAllDependentXMLs(constructConfigProps(collectionId));
        } catch (SyMException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }

    /**
     * Writes the collection's files into its folder (config data files and apply-now files unless
     * skipConfigDataXMLGeneration, and filter.xml), records the collection under each domain of
     * its targets (and of oldFilterDOList) and generates those domains' metadata.
     */
    public void generateAllDependentXMLs(Properties props) throws Exception {
        Long collectionId = (Long) props.get("collectionId");
        try {
            DataObject collnDO = (DataObject) props.get("collectionDO");
            if (collnDO == null || collnDO.isEmpty()) {
                collnDO = CollectionUtil.getCollection(collectionId);
            }
            Long customerID = collnDO.containsTable("CollnToCustomerRel")
                    ? (Long) collnDO.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID")
                    : TargetHandler.getInstance().getCustomerIDForCollnID(collectionId);
            Integer collectionType = (Integer) collnDO.getFirstValue("Collection", "COLLECTION_TYPE");
            Integer platFormID = (Integer) collnDO.getFirstValue("Collection", "PLATFORM_ID");
            Integer applyType = (Integer) collnDO.getFirstValue("Collection", "APPLY_TYPE");
            Integer collnState = (Integer) collnDO.getFirstValue("Collection", "COLLECTION_STATE");
            Boolean rwType = collnDO.containsTable("CollectionRWStatus")
                    ? (Boolean) collnDO.getFirstValue("CollectionRWStatus", "IS_REPWINDOW_ENABLED") : Boolean.FALSE;
            String collnDataDir = DCMetaDataUtil.getInstance().checkAndCreateCollnDir(customerID, collectionId);
            if (!Boolean.TRUE.equals(props.get("skipConfigDataXMLGeneration"))) {
                List configDOList = customizeConfigDO(mergeConfigDOForFiles(props));
                createConfigDataFiles(configDOList, collnDataDir, Boolean.FALSE);
                createApplyNowConfigDataFiles(configDOList, collnDataDir, collectionId);
            }
            List filterDOList = toDataObjects((List) props.get("filterDOList"));
            generateFilterXML(DBUtil.mergeDOs(filterDOList), collectionId, customerID);

            List nameSpaces = getDomainNetBIOSNames(filterDOList);
            List oldFilterDOList = (List) props.get("oldFilterDOList");
            if (oldFilterDOList != null) {
                for (Object ns : getDomainNetBIOSNames(toDataObjects(oldFilterDOList))) {
                    if (!nameSpaces.contains(ns)) {
                        nameSpaces.add(ns);
                    }
                }
            }
            String collnPath = DCMetaDataUtil.getInstance().getCollnFolderPath(customerID, collectionId);
            for (Object ns : nameSpaces) {
                addorUpdateCollectionMetaData(collectionId, collnPath, (String) ns);
                if (collectionType != null) {
                    addOrUpdateAffectedMetaData(toDataObjects((List) props.get("configDOList")), collectionId, collectionType,
                            customerID, (String) ns, rwType);
                }
            }
            generateMetaDataXMLs(nameSpaces, collectionId, collectionType, platFormID, customerID, collnState, props);
        } catch (Exception ex) {
            coreLogger.log(Level.SEVERE, "Exception while generating the files of collection " + collectionId, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }

    /** Records the collection in the domain's collection metadata, with its apply type and platform. */
    protected void addOrUpdateAffectedMetaData(List configDOList, Long collectionId, int collectionType, Long customerID,
            String domainName, Boolean rwType) throws SyMException {
        if (collectionId == null) {
            return;
        }
        DataObject collnDO = CollectionUtil.getCollection(collectionId);
        try {
            Integer applyType = (Integer) collnDO.getFirstValue("Collection", "APPLY_TYPE");
            Integer platFormID = (Integer) collnDO.getFirstValue("Collection", "PLATFORM_ID");
            DCMetaDataUtil.getInstance().addOrUpdateMetaData(collectionId, collectionType, applyType == null ? -1 : applyType,
                    applyType == null ? -1 : applyType, domainName, customerID, platFormID == null ? 1 : platFormID, rwType, rwType);
        } catch (DataAccessException ex) {
            throw new SyMException(1001, ex);
        }
    }

    /** Writes the merged filters of the collection to filter.xml in its folder. */
    protected void generateFilterXML(DataObject allFilterDO, Long collectionID, Long customerID) throws Exception {
        String collnDataDir = DCMetaDataUtil.getInstance().checkAndCreateCollnDir(customerID, collectionID);
        DCMetaDataUtil.getInstance().generateXML(allFilterDO, collnDataDir + File.separator + "filter.xml");
    }

    /**
     * Writes the config data files that an apply-now request sends, into the collection folder's
     * "applynow" folder.
     */
    public void createApplyNowConfigDataFiles(List configDOList, String collnDataDirAbsolute, Long collectionId) throws SyMException {
        String applyNowDir = collnDataDirAbsolute + File.separator + "applynow";
        new File(applyNowDir).mkdirs();
        createConfigDataFiles(configDOList, applyNowDir, Boolean.FALSE);
    }

    /**
     * Generates the metadata of the given domains and the customer's master metadata, whose
     * version is kept for the collection (COLLECTION_MASTER_DATA_VERSION) for apply-now requests.
     */
    protected void generateMetaDataXMLs(List nameSpaces, Long collectionID, Integer collnType, Integer platFormID,
            Long customerID, Integer collnState, Properties collectionProps) throws SyMException {
        try {
            if (collectionProps != null && Boolean.TRUE.equals(collectionProps.get("genereteTrashMeta"))) {
                for (Object ns : nameSpaces) {
                    DCMetaDataUtil.getInstance().generateTrashMetaData(customerID, (String) ns);
                }
            }
            DcMetaDataObject metaDataObject = new DcMetaDataObject(customerID, new HashSet(nameSpaces), Boolean.FALSE,
                    Boolean.FALSE, new String[0], getModuleFromCollectionId(Arrays.asList(new Long[]{collectionID})));
            DCMetaDataUtil.getInstance().generateMetaData(metaDataObject);
            Long masterMetaDataVersion = DCMetaDataUtil.getInstance().generateMasterMetaData(customerID);
            HashMap cachedCollection = (HashMap) ApiFactoryProvider.getCacheAccessAPI().getCache("COLLECTION_MASTER_DATA_VERSION", 2);
            if (cachedCollection == null) {
                cachedCollection = new HashMap();
            }
            cachedCollection.put(collectionID, masterMetaDataVersion);
            ApiFactoryProvider.getCacheAccessAPI().putCache("COLLECTION_MASTER_DATA_VERSION", cachedCollection, 2);
        } catch (Exception ex) {
            coreLogger.log(Level.WARNING, "Exception while generating metadata for collection " + collectionID, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }

    /** Generates the files of the collection of the bundle (collectionId). */
    public void generateMetaDataForCollProps(Properties collectionProps) throws SyMException {
        try {
            generateAllDependentXMLs(collectionProps);
        } catch (SyMException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }

    /** One DataObject per kind of configuration (CONFIG_ID), holding the rows of all its configurations. */
    public List mergeConfigDOForFiles(Properties props) throws DataAccessException {
        Map<Object, DataObject> byConfigId = new LinkedHashMap<Object, DataObject>();
        for (Object o : toDataObjects((List) props.get("configDOList"))) {
            DataObject configDO = (DataObject) o;
            Object configId = configDO.getFirstValue("ConfigData", "CONFIG_ID");
            DataObject merged = byConfigId.get(configId);
            if (merged == null) {
                byConfigId.put(configId, (DataObject) configDO.clone());
            } else {
                merged.merge(configDO);
            }
        }
        return new ArrayList(byConfigId.values());
    }

    /**
     * Puts the rows the DataObject holds under an alias table name (as a query with table aliases
     * reads them) back under the table's own name, so the data file shows the table.
     */
    public void changeAliasTableToOriginalTableName(DataObject dataObject, String aliasName, String tableName) throws DataAccessException {
        List aliasRows = new ArrayList();
        Iterator rows = dataObject.getRows(aliasName);
        while (rows.hasNext()) {
            aliasRows.add(rows.next());
        }
        for (Object o : aliasRows) {
            Row aliasRow = (Row) o;
            Row row = new Row(tableName);
            for (Object column : aliasRow.getColumns()) {
                row.set((String) column, aliasRow.get((String) column));
            }
            dataObject.deleteRow(aliasRow);
            dataObject.addRow(row);
        }
    }

    /** Each config DataObject after the customizers of this handler. */
    public List customizeConfigDO(List configDOList) {
        List customized = new ArrayList();
        for (Object entry : configDOList) {
            DataObject configDO = toDataObject(entry);
            for (Object customizer : configCustomizerList) {
                configDO = ((ConfigValueCustomizer) customizer).customize(configDO);
            }
            customized.add(configDO);
        }
        return customized;
    }

    /** The path of the collection's folder relative to the client data parent (CollectionMetaData); null when not recorded. */
    public String getcollectionPathfromMeta(Long collectionId) {
        try {
            DataObject metaDO = DataAccess.get("CollectionMetaData",
                    new Criteria(Column.getColumn("CollectionMetaData", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
            if (!metaDO.isEmpty()) {
                return (String) metaDO.getFirstValue("CollectionMetaData", "COLLECTION_PATH");
            }
        } catch (Exception ex) {
            coreLogger.log(Level.WARNING, "Exception while reading the path of collection " + collectionId, ex);
        }
        return null;
    }

    public String getcollectionPathfromMeta(long collectionId) {
        return getcollectionPathfromMeta(Long.valueOf(collectionId));
    }

    /** Records (or updates) the collection's folder path under the domain (CollectionMetaData). */
    public void addorUpdateCollectionMetaData(Long collectionId, String collnPath, String domainNetBIOSName) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("CollectionMetaData", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("CollectionMetaData", "DOMAIN_NETBIOS_NAME"), domainNetBIOSName, QueryConstants.EQUAL, false));
        DataObject metaDO = DataAccess.get("CollectionMetaData", criteria);
        Row row = metaDO.getRow("CollectionMetaData");
        if (row == null) {
            row = new Row("CollectionMetaData");
            row.set("COLLECTION_ID", collectionId);
            row.set("DOMAIN_NETBIOS_NAME", domainNetBIOSName);
            row.set("COLLECTION_PATH", collnPath);
            metaDO.addRow(row);
            DataAccess.add(metaDO);
        } else {
            row.set("COLLECTION_PATH", collnPath);
            metaDO.updateRow(row);
            DataAccess.update(metaDO);
        }
    }

    /** Records the collection under each of the domains it is not recorded under yet. */
    public void addCollectionMetaDataIfNotPresent(Long collectionId, String collnPath, ArrayList domainList) throws DataAccessException {
        List present = getCollectionDomains(collectionId);
        for (Object domain : domainList) {
            if (!present.contains(domain)) {
                addorUpdateCollectionMetaData(collectionId, collnPath, (String) domain);
            }
        }
    }

    /**
     * Records each collection under the domain (or removes it from the domain when isRemove) and
     * generates that domain's metadata.
     */
    public void updateMetaDataForMultipleCollnForSpecificDomain(List collectionIds, Long customerId, Boolean isRemove,
            String domainNetBIOSName) throws Exception {
        for (Object id : collectionIds) {
            Long collectionId = (Long) id;
            if (Boolean.TRUE.equals(isRemove)) {
                DataAccess.delete(new Criteria(Column.getColumn("CollectionMetaData", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("CollectionMetaData", "DOMAIN_NETBIOS_NAME"), domainNetBIOSName, QueryConstants.EQUAL, false)));
            } else {
                addorUpdateCollectionMetaData(collectionId, DCMetaDataUtil.getInstance().getCollnFolderPath(customerId, collectionId),
                        domainNetBIOSName);
            }
        }
        DCMetaDataUtil.getInstance().generateMetaData(new DcMetaDataObject(customerId,
                new HashSet(Arrays.asList(new String[]{domainNetBIOSName})), Boolean.TRUE, Boolean.FALSE, new String[0],
                getModuleFromCollectionId(collectionIds)));
    }

    private List getCollectionDomains(Long collectionId) {
        List domains = new ArrayList();
        try {
            DataObject metaDO = DataAccess.get("CollectionMetaData",
                    new Criteria(Column.getColumn("CollectionMetaData", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
            Iterator rows = metaDO.getRows("CollectionMetaData");
            while (rows.hasNext()) {
                Object domain = ((Row) rows.next()).get("DOMAIN_NETBIOS_NAME");
                if (!domains.contains(domain)) {
                    domains.add(domain);
                }
            }
        } catch (Exception ex) {
            coreLogger.log(Level.WARNING, "Exception while reading the domains of collection " + collectionId, ex);
        }
        return domains;
    }

    /**
     * Moves the files uploaded for the bundle's configurations (rows of the given file mapping
     * table) from the upload folder into the collection's folder, under
     * collectionId/configDataId/; a cloned collection gets copies.
     */
    protected void moveUploadedFiles(Properties collProps, String fileMappingTable) throws Exception {
        boolean isClone = Boolean.TRUE.equals(collProps.get("clonedConfig")) || Boolean.TRUE.equals(collProps.get("isTemplateClone"));
        Long collectionId = (Long) collProps.get("collectionId");
        DataObject collectionDO = (DataObject) collProps.get("collectionDO");
        Long customerId = collectionDO != null && collectionDO.containsTable("CollnToCustomerRel")
                ? (Long) collectionDO.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID") : null;
        String collnDir = customerId != null
                ? DCMetaDataUtil.getInstance().getCollnDirFullPath(customerId, collectionId)
                : DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "client-data" + File.separator
                        + "collections" + File.separator + collectionId;
        String parentDir = new File(collnDir).getParent();
        for (Object entry : toDataObjects((List) collProps.get("configDOList"))) {
            DataObject configDO = (DataObject) entry;
            Object configDataId = configDO.getFirstValue("ConfigData", "CONFIG_DATA_ID");
            String destFolder = parentDir + File.separator + collectionId + File.separator + configDataId + File.separator;
            List mappingRows = new ArrayList();
            Iterator rows = configDO.getRows(fileMappingTable);
            while (rows.hasNext()) {
                mappingRows.add(rows.next());
            }
            for (Object row : mappingRows) {
                if (customerId != null) {
                    ((ConfigHandler) this).moveUploadedFileToCollectionSpecificDir(configDO, (Row) row, isClone, customerId, destFolder);
                } else {
                    ((ConfigHandler) this).moveUploadedFileToCollnSpecificDirForAllCust(configDO, (Row) row, isClone, destFolder, null);
                }
            }
        }
    }

    // ---------------------------------------------------------------- lookups

    /**
     * The rows of the collection agents read from collection.xml: Collection with its status,
     * versions, customer, replication window, schedule and active period.
     */
    public DataObject getCollectionDO(Long collectionId) throws DataAccessException {
        com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("Collection"));
        for (String table : new String[]{"CollectionStatus", "CollectionVersion", "CollnToCustomerRel", "CollectionRWStatus",
            "CollSchExecution", "CollnActivePeriod"}) {
            query.addJoin(new com.adventnet.ds.query.Join("Collection", table, new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"},
                    com.adventnet.ds.query.Join.LEFT_JOIN));
        }
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
        return DataAccess.get(query);
    }

    /** The CONFIG_ID of the collection's first configuration; -1 when it has none. */
    public Integer getConfigDataID(Long collectionId) {
        return CollectionUtil.getConfigIdForCollectionId(collectionId);
    }

    public Integer getConfigDataID(long collectionId) {
        return getConfigDataID(Long.valueOf(collectionId));
    }

    /** The domains (NetBIOS names) the filters target, each once. */
    public List getDomainNetBIOSNames(List filterDOList) throws SyMException {
        List names = new ArrayList();
        try {
            for (Object o : toDataObjects(filterDOList)) {
                DataObject filterDO = (DataObject) o;
                Iterator filterRows = filterDO.getRows("Filter");
                while (filterRows.hasNext()) {
                    Object name = ((Row) filterRows.next()).get("DOMAIN_NETBIOS_NAME");
                    if (name != null && !names.contains(name)) {
                        names.add(name);
                    }
                }
                Iterator valueRows = filterDO.getRows("FilterComponentValue");
                while (valueRows.hasNext()) {
                    Object name = ((Row) valueRows.next()).get("DOMAIN_NAME");
                    if (name != null && !"DOMAIN_NOT_APPLICABLE".equals(name) && !names.contains(name)) {
                        names.add(name);
                    }
                }
            }
        } catch (DataAccessException ex) {
            throw new SyMException(1001, ex);
        }
        return names;
    }

    /** All domains (NetBIOS names) of the customer's managed domains. */
    public List getDomainNetBIOSNames(Long customerID) throws SyMException {
        List names = new ArrayList();
        try {
            Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 5, QueryConstants.EQUAL);
            if (customerID != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            }
            DataObject domainDO = DataAccess.get("Resource", criteria);
            Iterator rows = domainDO.getRows("Resource");
            while (rows.hasNext()) {
                Object name = ((Row) rows.next()).get("NAME");
                if (name != null && !names.contains(name)) {
                    names.add(name);
                }
            }
        } catch (DataAccessException ex) {
            throw new SyMException(1001, ex);
        }
        return names;
    }

    /** The module of the collections' kind of configuration (ConfigurationParams.MODULE); null when not known. */
    public String getModuleFromCollectionId(List<Long> collectionIds) {
        for (Long collectionId : collectionIds) {
            int configId = CollectionUtil.getConfigIdForCollectionId(collectionId);
            if (configId != -1) {
                Object module = ConfigUtil.getConfigurationParams(configId).get("MODULE");
                if (module != null) {
                    return module.toString();
                }
            }
        }
        return null;
    }
}
