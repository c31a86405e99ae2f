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

    /** The wireless profile templates shipped with the server: conf/wifi-config-templates under the server home. */
    public String getWirelessConfigTemplateDirectory() throws Exception {
        return new File(System.getProperty("server.home"), "conf" + File.separator + "wifi-config-templates").getCanonicalPath();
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
}
