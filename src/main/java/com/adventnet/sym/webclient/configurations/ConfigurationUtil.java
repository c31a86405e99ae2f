package com.adventnet.sym.webclient.configurations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.me.devicemanagement.framework.server.exception.SyMException;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Where the files of configurations live and what the configuration screens ask of the directory.
 * A configuration's files are kept in the server data repository (server-data, or
 * server-data/&lt;customer&gt; for a customer) under cfg: cfg/&lt;collection&gt;/&lt;config data&gt;/ in
 * general, cfg/ffconfig/... for file and folder configurations and cfg/wireless/... for wireless
 * profiles. Folder paths end with the separator.
 */
public class ConfigurationUtil {

    private static final Logger LOGGER = Logger.getLogger(ConfigurationUtil.class.getName());
    private static ConfigurationUtil configurationUtil = null;

    /** Directory attributes read for each object the configuration screens list. */
    private static final List<String> AD_ATTRIBUTES = Arrays.asList("name", "objectGUID", "distinguishedName");

    public static synchronized ConfigurationUtil getInstance() {
        if (configurationUtil == null) {
            configurationUtil = new ConfigurationUtil();
        }
        return configurationUtil;
    }

    /** Same as com.me.dc.configuration.api.v1.util.ConfigurationUtil.isCollectionOnDemand. */
    public static boolean isCollectionOnDemand(long collectionID) {
        return com.me.dc.configuration.api.v1.util.ConfigurationUtil.isCollectionOnDemand(collectionID);
    }

    public List getAttributesList() {
        return new ArrayList<>(AD_ATTRIBUTES);
    }

    /** The group tree also shows where a group sits: its canonical name. */
    public List getAttributesListForADGroupTree() {
        List attributes = getAttributesList();
        attributes.add("canonicalName");
        return attributes;
    }

    private String repositoryRelative(Long customerID) {
        return customerID == null ? "server-data" : DCMetaDataUtil.getInstance().getClientDataRepocitoryName(customerID);
    }

    private String repositoryAbsolute(Long customerID) {
        return customerID == null ? DCMetaDataUtil.getInstance().getClientDataRepocitoryDirAbsolute()
                : DCMetaDataUtil.getInstance().getClientDataRepocitoryDirAbsolute(customerID);
    }

    private static String folders(Object... names) {
        StringBuilder path = new StringBuilder();
        for (Object name : names) {
            path.append(File.separator).append(name);
        }
        return path.append(File.separator).toString();
    }

    public String getConfigDataCollectionDirectory(Long collectionID, Long configDataID) {
        return getConfigDataCollectionDirectory(null, collectionID, configDataID);
    }

    public String getConfigDataCollectionDirectory(Long customerID, Long collectionID, Long configDataID) {
        return repositoryAbsolute(customerID) + folders("cfg", collectionID, configDataID);
    }

    /** The file and folder configuration's folder of the collection, outside any customer's repository. */
    public String getFileFolderConfigRepAbsoluteDir(Long collectionID) {
        return getFileFolderConfigRepAbsoluteDir(null, collectionID);
    }

    /** The file and folder configuration's folder of the collection. */
    public String getFileFolderConfigRepAbsoluteDir(Long customerID, Long collectionID) {
        return repositoryAbsolute(customerID) + folders("cfg", "ffconfig", collectionID);
    }

    public String getFileFolderConfigRepAbsoluteDir(Long customerID, Long collectionID, Long configDataID, Long configDataItemID) {
        return repositoryAbsolute(customerID) + folders("cfg", "ffconfig", collectionID, configDataID, configDataItemID);
    }

    /** The same folder relative to the client data parent, as the files' HTTP paths are. */
    public String getFileFolderConfigRepRelativeDir(Long collectionID, Long configDataID, Long configDataItemID) {
        return getFileFolderConfigRepRelativeDir(null, collectionID, configDataID, configDataItemID);
    }

    public String getFileFolderConfigRepRelativeDir(Long customerID, Long collectionID, Long configDataID, Long configDataItemID) {
        return repositoryRelative(customerID) + folders("cfg", "ffconfig", collectionID, configDataID, configDataItemID);
    }

    public String getWirelessConfigCollectionDirectory(Long customerID, Long collectionID, Long configDataID, Long configDataItemID) {
        return repositoryAbsolute(customerID) + folders("cfg", "wireless", collectionID, configDataID, configDataItemID);
    }

    /** The wireless profile templates shipped with the server: conf/wifi-config-templates under the server home, ending with a separator as the other folders do. */
    public String getWirelessConfigTemplateDirectory() throws Exception {
        return new File(System.getProperty("server.home"), "conf" + File.separator + "wifi-config-templates").getCanonicalPath() + File.separator;
    }

    /** A folder of its own in the customer's temp folder for one profile generation. */
    public String getWirelessConfigTmpDirectory(Long customerID, String uniqueName) throws Exception {
        String tmpFolder = DCMetaDataUtil.getInstance().getDCTempDirectory(customerID) + folders(uniqueName);
        new File(tmpFolder).mkdirs();
        return tmpFolder;
    }

    /**
     * The apply-now limits of the feature category (TOTAL_COMPUTER, NO_OF_COMPUTER_PER_LOT,
     * TIME_DELAY_PER_LOT) from the cache ConfigHandler fills from ApplyNowParams; filled first
     * when the cache has none. Null for a category without limits.
     */
    public Hashtable getApplyNowParams(int featureCategory) {
        Map applyNowParams = (Map) ApiFactory.getCacheAccessAPI().getCache("APPLY_NOW_CONFIG_PRAMAS", 2);
        if (applyNowParams == null) {
            new ConfigHandler().setApplyNowConfigParams();
            applyNowParams = (Map) ApiFactory.getCacheAccessAPI().getCache("APPLY_NOW_CONFIG_PRAMAS", 2);
        }
        return applyNowParams == null ? null : (Hashtable) applyNowParams.get(featureCategory);
    }

    /**
     * What the collection configures: its name (collectionName), type (configType, 1 for
     * computers) and platform (platFormID). Empty when the collection holds no configuration any
     * more; null when it cannot be read.
     */
    public Hashtable getConfiguredCollection(Long collectionID) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));
            query.addJoin(new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("Collection", "*"));
            query.setCriteria(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL));
            DataObject collectionDO = DataAccess.get(query);
            Hashtable collectionDetails = new Hashtable();
            if (!collectionDO.isEmpty()) {
                Row collectionRow = collectionDO.getFirstRow("Collection");
                collectionDetails.put("collectionName", collectionRow.get("COLLECTION_NAME"));
                collectionDetails.put("configType", collectionRow.get("COLLECTION_TYPE"));
                collectionDetails.put("platFormID", collectionRow.get("PLATFORM_ID"));
            }
            return collectionDetails;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read collection " + collectionID, ex);
            return null;
        }
    }

    /** Configurations whose collections take their targets from a custom group (ConfigData.CONFIG_ID). */
    private static final List<Integer> TARGET_BASED_CONFIGS = Arrays.asList(452, 1902, 2002, 2003);

    /**
     * Deletes the collection on behalf of the user through the configuration requests (request 6),
     * by the handler of its kind of configuration.
     */
    public java.util.Properties deleteConfiguration(Long collectionID, String userName) throws SyMException {
        java.util.Properties request = new java.util.Properties();
        request.put("collectionId", collectionID);
        if (userName != null) {
            request.put("userName", userName);
        }
        int configId = com.adventnet.sym.server.config.CollectionUtil.getConfigIdForCollectionId(collectionID);
        request.put("isTargetBasedConfig", TARGET_BASED_CONFIGS.contains(configId));
        return new com.adventnet.sym.server.config.ConfigRequestHandler().handleRequest(6, request);
    }

    /**
     * Records the collection's extension details (CollectionExtn): template, clone type, deploy
     * immediately with its target count (see SingleConfigUtil.addConfigExtnDetails), and the size
     * of the files it deploys (FILE_SIZE).
     */
    public static void addConfigExtnDetails(Long collectionID, long templateID, int cloneType, boolean isDeployImmediately, int targetCount,
            long fileSize) {
        com.me.dc.configuration.core.SingleConfigUtil.addConfigExtnDetails(collectionID, templateID, cloneType, isDeployImmediately, targetCount);
        try {
            com.adventnet.ds.query.UpdateQuery query = new com.adventnet.ds.query.UpdateQueryImpl("CollectionExtn");
            query.setCriteria(new Criteria(Column.getColumn("CollectionExtn", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL));
            query.setUpdateColumn("FILE_SIZE", fileSize);
            DataAccess.update(query);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot store the file size of collection " + collectionID, ex);
        }
    }

    /** The target counts of the collection by status (keys *_TARGETS_COUNT), as last summarised. */
    public Hashtable getCollectionStatus(Long collectionID) {
        com.adventnet.sym.server.config.CollectionUtil.computeAndUpdateCollectionStatusSummary(collectionID);
        return com.adventnet.sym.server.config.CollectionUtil.getTargetResourcesCountWithStatusFromSummaryTable(collectionID);
    }

    /** The label of the collection's status. */
    public static String getCollectionStatusDef(Long collectionID) {
        return com.adventnet.sym.server.config.CollectionUtil.getConfigurationStatusDefn(collectionID);
    }

    /** The label of a collection status. */
    public String getConfigurationStatus(int status) {
        return com.adventnet.sym.server.status.StatusUtil.getStatusLabel(status);
    }

    /** The collection a template was made from (CollectionTemplate); null when there is none. */
    public Long getCollectionID(Long templateID) {
        try {
            DataObject templateDO = DataAccess.get("CollectionTemplate",
                    new Criteria(Column.getColumn("CollectionTemplate", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL));
            return templateDO.isEmpty() ? null : (Long) templateDO.getFirstValue("CollectionTemplate", "COLLECTION_ID");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the collection of template " + templateID, ex);
            return null;
        }
    }

    /** The name of the kind of configuration the collection holds; null when it holds none. */
    public String getConfigNamefromCollId(Long collectionID) {
        int configId = com.adventnet.sym.server.config.CollectionUtil.getConfigIdForCollectionId(collectionID);
        return configId == -1 ? null : SYMConfigUtil.getConfigName(configId);
    }

    /** The source rows (DCFFConfigSrcDetails) of the file and folder configuration that match the criteria. */
    public ArrayList getDCFFConfigRowList(DataObject configDataDO, Criteria criteria) throws com.adventnet.persistence.DataAccessException {
        ArrayList rows = new ArrayList();
        java.util.Iterator iterator = configDataDO.getRows("DCFFConfigSrcDetails", criteria);
        while (iterator.hasNext()) {
            rows.add(iterator.next());
        }
        return rows;
    }

    /** The id of the software package with the name (SWPackage.PACKAGE_NAME); null when there is none. */
    public String getPackageId(String packageName) {
        try {
            DataObject packageDO = DataAccess.get("SWPackage",
                    new Criteria(Column.getColumn("SWPackage", "PACKAGE_NAME"), packageName, QueryConstants.EQUAL, false));
            return packageDO.isEmpty() ? null : String.valueOf(packageDO.getFirstValue("SWPackage", "PACKAGE_ID"));
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the package " + packageName, ex);
            return null;
        }
    }

    /** Directory object types of the target browser's object types (computer, user, group, organizational unit, site). */
    private static final int[][] BROWSER_AD_TYPES = {{1, 1}, {2, 2}, {3, 7}, {4, 6}, {5, 4}};

    /**
     * The objects of a target browser type in the domain, each a Hashtable with name, domainName,
     * objectGUID and type: custom groups (6) of the customer, computers (1) and users (2) the
     * server manages in the domain, and other directory objects from the directory. A search key
     * keeps the names containing it (case ignored); names in the exclude list are left out.
     */
    public List getValueList(int browser, String domainName, Long customerID, Long branchID, String searchKey, int searchLevel,
            ArrayList excludeList, Long userID) throws SyMException {
        List valueList = new ArrayList();
        try {
            if (browser == 6 || browser == 1 || browser == 2) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
                Criteria criteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false);
                if (browser == 6) {
                    query.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                } else {
                    criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), browser, QueryConstants.EQUAL));
                }
                if (customerID != null) {
                    criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
                }
                query.addSelectColumn(Column.getColumn(null, "*"));
                query.setCriteria(criteria);
                java.util.Iterator rows = DataAccess.get(query).getRows("Resource");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    addValue(valueList, (String) row.get("NAME"), domainName, String.valueOf(row.get("RESOURCE_ID")), browser, searchKey, excludeList);
                }
            } else {
                for (int[] type : BROWSER_AD_TYPES) {
                    if (type[0] == browser) {
                        List objects = com.me.dc.server.factory.DCApiFactoryProvider.getDCADAccessAPI().getADObjects(domainName, type[1], null,
                                getAttributesList(), searchLevel);
                        for (Object object : objects) {
                            Map props = (Map) object;
                            addValue(valueList, (String) props.get("name"), domainName, (String) props.get("objectGUID"), browser, searchKey, excludeList);
                        }
                    }
                }
            }
        } catch (SyMException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SyMException(1001, ex);
        }
        return valueList;
    }

    private static void addValue(List valueList, String name, String domainName, String objectGUID, int type, String searchKey, List excludeList) {
        if (name == null || (excludeList != null && excludeList.contains(name))) {
            return;
        }
        if (searchKey != null && !searchKey.isEmpty() && !name.toLowerCase().contains(searchKey.toLowerCase())) {
            return;
        }
        Hashtable value = new Hashtable();
        value.put("name", name);
        value.put("domainName", domainName);
        value.put("objectGUID", objectGUID);
        value.put("type", type);
        valueList.add(value);
    }
}
