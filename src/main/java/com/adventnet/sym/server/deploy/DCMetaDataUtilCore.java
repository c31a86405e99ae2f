package com.adventnet.sym.server.deploy;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.som.core.DcMetaDataObject;
import com.me.devicemanagement.framework.server.exception.SyMException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The base of DCMetaDataUtil: where the files that agents and distribution servers replicate live
 * (webapps/DesktopCentral/client-data under the server home, one folder a customer, domains and
 * collections below it), the meta data parameters kept in the database (MetaDataParams a domain,
 * MasterMetaDataParams and CustomerMetaDataParams a customer) and the files generated from them:
 * meta-data.xml a domain and master-meta-data.xml a customer, which lists every repository
 * (MasterRepository) in its order of replication.
 */
public abstract class DCMetaDataUtilCore {

    protected static Logger logger = Logger.getLogger("DCMetaDataUtil");
    protected static Logger xmlCreationLogger = Logger.getLogger("XMLCreationLogger");
    protected static Logger cglogger = Logger.getLogger("CustomGroupLogger");

    /** Orders of replication of a repository: pre-global data first, then global, then the customer's own. */
    public static final Integer DS_PREGLOBAL_DATA = 1;
    public static final Integer DS_GLOBAL_DATA = 2;
    public static final Integer DS_CUSTOMER_WISE_DATA = 3;
    /** CG_STATUS of a custom group whose meta data is live. */
    public static final Integer CG_ACTIVE = 1;

    protected static final Object MASTER_REPOSITORY_LOCK = new Object();

    public static final String CLIENT_DATA = "client-data";
    public static final String SERVER_DATA = "server-data";
    public static final String MASTER_META_DATA_FILE = "master-meta-data.xml";
    public static final String DOMAIN_META_DATA_FILE = "meta-data.xml";

    public abstract void addOrUpdateMasterRepository(String repositoryName, String repositoryDirectory, String metaDataFileName, Integer order, Long customerId) throws SyMException;

    public abstract Properties getDefinitionMetaDownloadProps(String fileName, String filePath);

    public abstract Properties getDefinitionMetaDownloadProps(String fileName, String filePath, DataObject definitionDataObject);

    public abstract void addOrUpdateGlobalMetaData(Properties properties);

    public abstract void addOrUpdateGlobalMetaData(String dataKey, int dataStatus, String fileName, String filePath, int replicationOrder, Integer platform);

    public abstract void generateGlobalMetaData();

    public abstract void generateCustomerMetaData(Long customerID) throws SyMException;

    public abstract void generateCustomerMetaData(Long customerID, boolean genMasterMD) throws SyMException;

    public abstract void generateCustomerMetaDataForAllCustomers() throws SyMException;

    public abstract void addOrUpdateCustomerMetaDataParamForAllCustomers(String paramName, String paramValue) throws SyMException;

    public abstract void addOrUpdateCustomerMetaDataParam(String paramName, String paramValue, Long customerId) throws SyMException;

    public abstract void addOrUpdateMetaDataParam(String paramName, String paramValue, boolean managedDomainsOnly) throws SyMException;

    public abstract void generateMetaData(String metaDataKey, Long customerID, boolean givenCustomer, boolean managedDomainsOnly);

    // ---- folders ----

    /** The folder that holds client-data and server-data: webapps/DesktopCentral under the server home. */
    public String getClientDataParentDir() {
        return SyMUtil.getServerHomeDir() + File.separator + "webapps" + File.separator + "DesktopCentral";
    }

    public String getClientDataDir() {
        return getClientDataParentDir() + File.separator + CLIENT_DATA;
    }

    public String getClientDataDir(Long customerID) {
        return getClientDataDir() + File.separator + customerID;
    }

    public String getClientDataDir(long customerID) {
        return getClientDataDir(Long.valueOf(customerID));
    }

    /** The folder of the customer's own logo (customer-logo.png), uploaded for the customer's reports and mails. */
    public String getCustomerLogoFolderPath(Long customerID) {
        return getClientDataDir(customerID) + File.separator + "customer-data" + File.separator + "logo";
    }

    public String getClientDataDirRelative() {
        return CLIENT_DATA;
    }

    public String getClientDataDirRelative(Long customerID) {
        return CLIENT_DATA + File.separator + customerID;
    }

    public String getClientDataDirRelative(long customerID) {
        return getClientDataDirRelative(Long.valueOf(customerID));
    }

    public String getServerDataDir(Long customerID) {
        return getClientDataParentDir() + File.separator + SERVER_DATA + File.separator + customerID;
    }

    public String getServerDataDir(long customerID) {
        return getServerDataDir(Long.valueOf(customerID));
    }

    /** The customer's collections folder, relative to the client-data parent: client-data/&lt;customer&gt;/collections. */
    public String getCollnHomeDirRelative(Long customerID) {
        return getClientDataDirRelative(customerID) + File.separator + "collections";
    }

    public String getCollnHomeDirFullPath(Long customerID) {
        return getClientDataParentDir() + File.separator + getCollnHomeDirRelative(customerID);
    }

    /** The collections folder of the current customer. */
    public String getCollnHomeDirFullPath() {
        return getCollnHomeDirFullPath(CustomerInfoUtil.getInstance().getCustomerId());
    }

    /** A collection's folder relative to the client-data parent. */
    public String getCollnFolderPath(Long customerID, Long collectionID) {
        return getCollnHomeDirRelative(customerID) + File.separator + collectionID;
    }

    public String getCollnDirFullPath(Long customerID, Long collectionID) {
        return getClientDataParentDir() + File.separator + getCollnFolderPath(customerID, collectionID);
    }

    /** A collection's folder for the current customer. */
    public String getCollnDirFullPath(Long collectionID) {
        return getCollnDirFullPath(CustomerInfoUtil.getInstance().getCustomerId(), collectionID);
    }

    /** Creates the collection's folder when missing; answers its full path. */
    public String checkAndCreateCollnDir(Long customerID, Long collectionID) {
        String collnDir = getCollnDirFullPath(customerID, collectionID);
        if (!ApiFactory.getFileAccessAPI().isFileExists(collnDir)) {
            ApiFactory.getFileAccessAPI().createDirectory(collnDir);
        }
        return collnDir;
    }

    /** The folder of the apple configuration profiles of a collection. */
    public String getMobileconfigDir(Long customerID, Long collectionID) {
        return getClientDataDir(customerID) + File.separator + "mobileconfigs" + File.separator + collectionID;
    }

    /** A domain's meta data file: client-data/&lt;customer&gt;/domains/&lt;domain, lower case&gt;/&lt;fileName&gt;. */
    public String getXMLFilePathForDomain(Long customerID, String domainName, String fileName) {
        return getClientDataParentDir() + File.separator + getDomainsPathRelative(customerID, domainName) + File.separator + fileName;
    }

    private String getDomainsPathRelative(Long customerID, String domainName) {
        return getClientDataDirRelative(customerID) + File.separator + "domains" + File.separator + domainName.toLowerCase(Locale.ROOT);
    }

    /** The folder of a distribution server's (branch office's) data, created when missing: client-data/&lt;customer&gt;/ds-data/&lt;branch&gt;. */
    public String createDSInfoDir(String branchID, String customerID) {
        String dsDir = getClientDataDir() + File.separator + customerID + File.separator + "ds-data" + File.separator + branchID;
        if (!ApiFactory.getFileAccessAPI().isFileExists(dsDir)) {
            ApiFactory.getFileAccessAPI().createDirectory(dsDir);
        }
        return dsDir;
    }

    /** The resource id of the customer's domain of that name (Resource of type 5), or null. */
    public Long getDomainId(String domainName, Long customerID) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("Resource", "NAME"), domainName, QueryConstants.EQUAL, false)
                    .and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 5, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            DataObject resourceDO = SyMUtil.getPersistence().get("Resource", criteria);
            return resourceDO.isEmpty() ? null : (Long) resourceDO.getFirstValue("Resource", "RESOURCE_ID");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot find domain " + domainName + " of customer " + customerID, ex);
            return null;
        }
    }

    // ---- files ----

    /** The root tag of a generated file: its name without folder and extensions ("a/meta-data.xml" gives "meta-data"). */
    public String getRootTagName(String fileName) {
        String name = new File(fileName).getName();
        int dot = name.indexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public void generateXML(DataObject data, String fileName) throws SyMException {
        generateXML(data, fileName, getRootTagName(fileName));
    }

    /** Writes the data object as XML under the root tag; failures are logged, not thrown. */
    public void generateXML(DataObject data, String fileName, String rootTagName) throws SyMException {
        try {
            writeXML(data, fileName, rootTagName);
        } catch (Exception ex) {
            xmlCreationLogger.log(Level.WARNING, "Caught exception while generating XML {0}: {1}",
                    new Object[]{convertAbsPathToRelativePathForLogs(fileName), createNewFileNotFoundExceptionForRelPath(ex, fileName)});
        }
    }

    /** Writes the data object as XML under the root tag; failures are thrown. */
    private void writeXML(DataObject data, String fileName, String rootTagName) throws Exception {
        ((WritableDataObject) data).clearOperations();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Do2XmlConverter.transform(data, os, rootTagName, true);
        createParentDir(fileName);
        ApiFactory.getFileAccessAPI().writeFile(fileName, os.toByteArray());
    }

    /** Writes the data object as JSON; failures are logged, not thrown. */
    public void generateJSONFromDataObject(DataObject data, String fileName) {
        try {
            ((WritableDataObject) data).clearOperations();
            createParentDir(fileName);
            ApiFactory.getFileAccessAPI().writeFile(fileName, Do2JsonConverter.getJsonString(data).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            xmlCreationLogger.log(Level.WARNING, "Caught exception while generating JSON {0}: {1}",
                    new Object[]{convertAbsPathToRelativePathForLogs(fileName), createNewFileNotFoundExceptionForRelPath(ex, fileName)});
        }
    }

    private void createParentDir(String fileName) {
        String parent = new File(fileName).getParent();
        if (parent != null && !ApiFactory.getFileAccessAPI().isFileExists(parent)) {
            ApiFactory.getFileAccessAPI().createDirectory(parent);
        }
    }

    /** The path as logs show it: relative to the server home. */
    public String convertAbsPathToRelativePathForLogs(String path) {
        String home = SyMUtil.getServerHomeDir();
        if (path != null && home != null && path.startsWith(home)) {
            return path.substring(home.length()).replaceFirst("^[/\\\\]", "");
        }
        return path;
    }

    /** A file-not-found failure restated with the path relative to the server home; any other failure as it is. */
    public Exception createNewFileNotFoundExceptionForRelPath(Exception ex, String path) {
        if (ex instanceof FileNotFoundException) {
            return new FileNotFoundException(convertAbsPathToRelativePathForLogs(path) + " (not found)");
        }
        return ex;
    }

    // ---- domain meta data ----

    /** Sets the parameter in the meta data of every domain. */
    public void addOrUpdateMetaDataParam(String paramName, String paramValue) throws SyMException {
        addOrUpdateMetaDataParam(paramName, paramValue, false);
    }

    /** Sets the parameter in the meta data of every domain of the customer. */
    public void addOrUpdateMetaDataParam(String paramName, String paramValue, Long customerID) throws SyMException {
        addOrUpdateMetaDataParam(paramName, paramValue, customerID, false);
    }

    public abstract void addOrUpdateMetaDataParam(String paramName, String paramValue, Long customerID, boolean managedDomainsOnly) throws SyMException;

    /** Regenerates the meta data of the customer's domains (all domains when it names none) and, when asked, the master meta data. */
    public void generateMetaData(DcMetaDataObject metaDataObject) {
        Long customerID = metaDataObject.getCustomerID();
        try {
            Criteria criteria = new Criteria(Column.getColumn("MetaDataParams", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            DataObject paramsDO = SyMUtil.getPersistence().get("MetaDataParams", customerID == null ? null : criteria);
            Set<String> domains = metaDataObject.getDomainSet();
            Set<String> customers = new HashSet<>();
            Iterator<Row> rows = paramsDO.getRows("MetaDataParams");
            Set<String> seen = new HashSet<>();
            while (rows.hasNext()) {
                Row row = rows.next();
                String domain = (String) row.get("DOMAIN_NETBIOS_NAME");
                Long rowCustomer = (Long) row.get("CUSTOMER_ID");
                if ((domains != null && !domains.isEmpty() && !domains.contains(domain)) || !seen.add(rowCustomer + "/" + domain)) {
                    continue;
                }
                Criteria domainCri = new Criteria(Column.getColumn("MetaDataParams", "DOMAIN_NETBIOS_NAME"), domain, QueryConstants.EQUAL, false)
                        .and(new Criteria(Column.getColumn("MetaDataParams", "CUSTOMER_ID"), rowCustomer, QueryConstants.EQUAL));
                generateXML(paramsDO.getDataObject("MetaDataParams", domainCri), getXMLFilePathForDomain(rowCustomer, domain, DOMAIN_META_DATA_FILE));
                customers.add(String.valueOf(rowCustomer));
            }
            if (Boolean.TRUE.equals(metaDataObject.isGenMasterMD())) {
                for (String customer : customers) {
                    addOrUpdateMasterRepositoryForMetaData(Long.valueOf(customer));
                    generateMasterMetaData(Long.valueOf(customer));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while generating meta data for customer " + customerID, ex);
        }
    }

    /** Regenerates every domain's meta data and the master meta data of every customer. */
    public void generateMetaData() {
        generateMetaData(new DcMetaDataObject(null, null, Boolean.TRUE, Boolean.FALSE, new String[0], ""));
    }

    public void generateMetaData(String[] metaDataParams, String module) {
        generateMetaData(true, metaDataParams, module);
    }

    public void generateMetaData(boolean genMasterMD, String[] metaDataParams, String module) {
        generateMetaData(new DcMetaDataObject(null, null, genMasterMD, Boolean.FALSE, metaDataParams, module));
    }

    /** Registers each domain that has meta data as a repository of its customer (all customers when null). */
    public void addOrUpdateMasterRepositoryForMetaData(Long customerID) throws SyMException {
        try {
            Criteria criteria = customerID == null ? null : new Criteria(Column.getColumn("MetaDataParams", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            Iterator<Row> rows = SyMUtil.getPersistence().get("MetaDataParams", criteria).getRows("MetaDataParams");
            Set<String> done = new HashSet<>();
            while (rows.hasNext()) {
                Row row = rows.next();
                String domain = (String) row.get("DOMAIN_NETBIOS_NAME");
                Long rowCustomer = (Long) row.get("CUSTOMER_ID");
                if (done.add(rowCustomer + "/" + domain)) {
                    // a directory under the customer's client data: client-data/<customer>/domains/<domain>
                    addOrUpdateMasterRepository(domain, "domains" + File.separator + domain.toLowerCase(Locale.ROOT), DOMAIN_META_DATA_FILE, DS_CUSTOMER_WISE_DATA, rowCustomer);
                }
            }
        } catch (Exception ex) {
            throw new SyMException(1001, ex.getMessage(), ex);
        }
    }

    public void addOrUpdateMasterRepositoryForMetaData() throws SyMException {
        addOrUpdateMasterRepositoryForMetaData(null);
    }

    /** Drops the domain meta data parameter everywhere and regenerates the meta data. */
    public void deleteClientMetaData(String paramName) throws SyMException {
        try {
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("MetaDataParams", "MD_PARAM_NAME"), paramName, QueryConstants.EQUAL, false));
        } catch (Exception ex) {
            throw new SyMException(1001, ex.getMessage(), ex);
        }
        generateMetaData();
    }

    /** Regenerates the meta data of every domain of the customer, and its master meta data. */
    public void generateMetaData(Long customerID) {
        generateMetaData(new DcMetaDataObject(customerID, null, Boolean.TRUE, Boolean.FALSE, new String[0], ""));
    }

    /** Regenerates the meta data of the customer's domain, and its master meta data when asked. */
    public void generateMetaData(Long customerID, String domainName, boolean genMasterMD) {
        generateMetaData(new DcMetaDataObject(customerID, new HashSet<>(java.util.Collections.singleton(domainName)), genMasterMD, Boolean.FALSE, new String[0], ""));
    }

    /** Regenerates the meta data of the given domains of the customer, and its master meta data when asked. */
    public void generateMetaData(Long customerID, Set<String> domainSet, boolean genMasterMD) {
        generateMetaData(new DcMetaDataObject(customerID, domainSet, genMasterMD, Boolean.FALSE, new String[0], ""));
    }

    /** The folders the collection's files are deployed in: its folder in the customer's client data, when present. */
    public java.util.List<String> getDeployedCollectionFolders(Long collectionID, Long customerID) {
        java.util.List<String> folders = new java.util.ArrayList<>();
        String collnDir = getCollnDirFullPath(customerID, collectionID);
        if (ApiFactory.getFileAccessAPI().isFileExists(collnDir)) {
            folders.add(collnDir);
        }
        return folders;
    }

    /** Regenerates the meta data of the given domains of the customer, and its master meta data. */
    public void generateMetaData(Long customerID, Set<String> domainSet) {
        generateMetaData(new DcMetaDataObject(customerID, domainSet, Boolean.TRUE, Boolean.FALSE, new String[0], ""));
    }

    // ---- custom groups ----

    public void generateCGMetaDataXML(DataObject cgMetaDO, String cgMetaPath) throws SyMException {
        generateXML(cgMetaDO, cgMetaPath);
    }

    /**
     * Deletes the customer's custom group meta data files: in the new flow the cg-meta-data.xml of
     * each of its domains, otherwise the one of the customer.
     */
    public void deleteCGFileForCustomer(Long customerID, boolean isNewFlow) throws Exception {
        if (!isNewFlow) {
            ApiFactory.getFileAccessAPI().deleteFile(getClientDataDir(customerID) + File.separator + "cg-meta-data.xml");
            return;
        }
        File[] domainDirs = new File(getClientDataDir(customerID) + File.separator + "domains").listFiles(File::isDirectory);
        for (File domainDir : domainDirs == null ? new File[0] : domainDirs) {
            ApiFactory.getFileAccessAPI().deleteFile(domainDir.getPath() + File.separator + "cg-meta-data.xml");
        }
    }

    // ---- agent versions ----

    /**
     * The agent version bundled with the server for the platform (1 windows, 2 mac, 3 linux) or,
     * with isDS, of the distribution server.
     */
    public String getQFixAgentVersion(int platform, Boolean isDS) {
        if (Boolean.TRUE.equals(isDS)) {
            return SyMUtil.getProductProperty("distributionserversion");
        }
        switch (platform) {
            case 1:
                return SyMUtil.getProductProperty("agentversion");
            case 2:
                return SyMUtil.getProductProperty("macagentversion");
            case 3:
                return SyMUtil.getProductProperty("linuxagentversion");
            default:
                return null;
        }
    }

    // ---- master meta data ----

    public String getMasterMetaDataParam(String paramName, Long customerID) {
        try {
            DataObject paramDO = SyMUtil.getPersistence().get("MasterMetaDataParams", masterParamCriteria(paramName, customerID));
            return paramDO.isEmpty() ? null : (String) paramDO.getFirstValue("MasterMetaDataParams", "MMD_PARAM_VALUE");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot read master meta data param " + paramName + " of customer " + customerID, ex);
            return null;
        }
    }

    /** Sets a master meta data parameter of the customer (added when missing) and regenerates its master meta data. */
    public void addOrUpdateMasterMetaDataParam(String paramName, String paramValue, Long customerID) throws SyMException {
        try {
            DataObject paramDO = SyMUtil.getPersistence().get("MasterMetaDataParams", masterParamCriteria(paramName, customerID));
            if (paramDO.isEmpty()) {
                Row row = new Row("MasterMetaDataParams");
                row.set("MMD_PARAM_NAME", paramName);
                row.set("MMD_PARAM_VALUE", paramValue);
                row.set("CUSTOMER_ID", customerID);
                paramDO.addRow(row);
                SyMUtil.getPersistence().add(paramDO);
            } else {
                Row row = paramDO.getFirstRow("MasterMetaDataParams");
                row.set("MMD_PARAM_VALUE", paramValue);
                paramDO.updateRow(row);
                SyMUtil.getPersistence().update(paramDO);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while updating master meta data param " + paramName + " of customer " + customerID, ex);
            throw new SyMException(1001, ex.getMessage(), ex);
        }
        generateMasterMetaData(customerID);
    }

    public void addOrUpdateMasterMetaDataParam(String paramName, String paramValue, long customerID) throws SyMException {
        addOrUpdateMasterMetaDataParam(paramName, paramValue, Long.valueOf(customerID));
    }

    public void addOrUpdateMasterMetaDataParamForAllCustomers(String paramName, String paramValue) throws SyMException {
        for (Long customerID : CustomerInfoUtil.getInstance().getCustomerIdsFromDB()) {
            addOrUpdateMasterMetaDataParam(paramName, paramValue, customerID);
        }
    }

    private Criteria masterParamCriteria(String paramName, Long customerID) {
        return new Criteria(Column.getColumn("MasterMetaDataParams", "MMD_PARAM_NAME"), paramName, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("MasterMetaDataParams", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
    }

    public void addOrUpdateMasterRepositoryForAllCustomers(String repositoryName, String repositoryDirectory, String metaDataFileName, Integer order) throws SyMException {
        for (Long customerID : CustomerInfoUtil.getInstance().getCustomerIdsFromDB()) {
            addOrUpdateMasterRepository(repositoryName, repositoryDirectory, metaDataFileName, order, customerID);
        }
    }

    /**
     * Writes the customer's master-meta-data.xml: its repositories (MasterRepository, in order of
     * replication) and its master meta data parameters. Answers the generation time in seconds.
     */
    public long generateMasterMetaData(Long customerID) throws SyMException {
        synchronized (MASTER_REPOSITORY_LOCK) {
            try {
                DataObject masterDO = SyMUtil.getPersistence().get("MasterRepository",
                        new Criteria(Column.getColumn("MasterRepository", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
                masterDO.sortRows("MasterRepository", new com.adventnet.ds.query.SortColumn[]{
                        new com.adventnet.ds.query.SortColumn(Column.getColumn("MasterRepository", "ORDER_OF_REPLICATION"), true)});
                masterDO.merge(SyMUtil.getPersistence().get("MasterMetaDataParams",
                        new Criteria(Column.getColumn("MasterMetaDataParams", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));
                String fileName = getClientDataDir(customerID) + File.separator + MASTER_META_DATA_FILE;
                writeXML(masterDO, fileName, getRootTagName(fileName));
                return System.currentTimeMillis() / 1000;
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Caught exception while generating master meta data of customer " + customerID, ex);
                throw new SyMException(1002, ex.getMessage(), ex);
            }
        }
    }

    public long generateMasterMetaData(long customerID) throws SyMException {
        return generateMasterMetaData(Long.valueOf(customerID));
    }

    public void generateMasterMetaDataForAllCustomers() throws SyMException {
        for (Long customerID : CustomerInfoUtil.getInstance().getCustomerIdsFromDB()) {
            generateMasterMetaData(customerID);
        }
    }

    // ---- customer meta data ----

    /** Sets the customer meta data parameter for each customer, then regenerates their customer meta data. */
    public void addorUpdateCustomerMetaDataParams(String paramName, String paramValue, Long[] customerIDs) throws SyMException {
        for (Long customerID : customerIDs) {
            addOrUpdateCustomerMetaDataParam(paramName, paramValue, customerID);
        }
        generateCustomerMetaData(customerIDs);
    }

    public void generateCustomerMetaData(Long[] customerIDs) throws SyMException {
        for (Long customerID : customerIDs) {
            generateCustomerMetaData(customerID);
        }
    }
}
