package com.adventnet.sym.webclient.configurations;

import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Where the files of configurations live and what the configuration screens ask of the directory.
 * A configuration's files are kept in the server data repository (server-data, or
 * server-data/&lt;customer&gt; for a customer) under cfg: cfg/&lt;collection&gt;/&lt;config data&gt;/ in
 * general, cfg/ffconfig/... for file and folder configurations and cfg/wireless/... for wireless
 * profiles. Folder paths end with the separator.
 */
public class ConfigurationUtil {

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
}
