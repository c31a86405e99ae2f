package com.adventnet.sym.server.deploy;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.util.GlobalMetaDataConstants;
import com.adventnet.sym.server.patch.util.PatchConstants;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.patch.util.QuickUpdatesUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.server.factory.DCMetaDataApi;
import com.me.dc.vulnerability.core.handler.VMPApplicationAddOnHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.orglock.FairLockImpAPI;
import com.me.devicemanagement.framework.server.orglock.FairLockInvocationHandler;
import com.me.devicemanagement.framework.server.util.QueryWrapperDBUtil;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Data access for MasterRepository, MasterMetaDataParams and GlobalMetaData rows, built on the
 * shared logic in DCMetaDataUtilCore.
 */
public class DCMetaDataUtil extends DCMetaDataUtilCore implements DCMetaDataApi {

    /**
     * Returns the MasterRepository rows whose REPOSITORY_NAME is in the given list, narrowed to
     * one customer when customerId is not null. Any failure is logged and rethrown as SyMException
     * code 1001.
     */
    public DataObject getMasterMetaData(List<String> repositoryNameList, Long customerId) throws SyMException {

        DataObject MasterMetaDataDO = null;
        String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();

        boolean flagSet = false;
        try {
            // The customer filter is lifted only when the thread-local value is exactly "false". A
            // null or "true" value is left as it is, so the finally block restores only what this
            // call changed.
            if (skipCustomerFilter != null && skipCustomerFilter.equals("false")) {
                CustomerInfoThreadLocal.setSkipCustomerFilter("true");
                flagSet = true;
            }

            //Criteria
            QueryWrapperDBUtil.getInstance();
            // The names go through a HashSet, so duplicates collapse. The result is a list of
            // criteria, each covering part of the names.
            List<Criteria> criteriaList = QueryWrapperDBUtil.getInCriteriaList(Column.getColumn("MasterRepository", "REPOSITORY_NAME"), new HashSet(repositoryNameList), false);

            // The customer condition has to be ANDed into every element. An element left without
            // it would return rows for all customers.
            if (customerId != null) {
                //Changing criteria to get updated value for particular customerID.
                for (int i = 0; i < criteriaList.size(); i++) {
                    Criteria customerCrit = new Criteria(Column.getColumn("MasterRepository", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                    criteriaList.set(i, criteriaList.get(i).and(customerCrit));
                }
            }

            QueryWrapperDBUtil.getInstance();
            MasterMetaDataDO = QueryWrapperDBUtil.getDataObject("MasterRepository", criteriaList);
        } catch (final Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while retrieving master meta data for given repository name : "+Arrays.toString(repositoryNameList.toArray())+" customerId: "+customerId, ex);
            throw new SyMException(1001, ex.getMessage(), ex.fillInStackTrace());
        } finally {
            // Puts the thread-local flag back even when the query throws, so later queries on this
            // thread are filtered by customer again.
            if (flagSet) {
                CustomerInfoThreadLocal.setSkipCustomerFilter("false");
            }
        }
        return MasterMetaDataDO;
    }

    /**
     * Deletes the params rows with this name. A null customerId removes them for every customer.
     * Failures are only logged, never rethrown.
     */
    public void deleteMasterMetaDataParam(final String paramName, final Long customerId) throws SyMException {
        try {
            Column pnCol = Column.getColumn("MasterMetaDataParams", "MMD_PARAM_NAME");
            Criteria criteria = new Criteria(pnCol, paramName, QueryConstants.EQUAL, false);
            if (customerId != null) {
                Criteria customerCrit = new Criteria(Column.getColumn("MasterMetaDataParams", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                criteria = criteria.and(customerCrit);
            }
            SyMUtil.getPersistence().delete(criteria);
        } catch (final Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while deleting master meta data params with paramName: "+paramName+"\t customerId: "+customerId, ex);
        }
    }

    /**
     * Registers the three fixed repositories for the customer. Failures are logged without the
     * exception and not rethrown.
     */
    public void addMasterRepositoryEntries(final Long customerId) throws SyMException {
        try {
            FairLockImpAPI fairLockImpAPI = obj -> {
                //global meta data
                addOrUpdateMasterRepository("globalmetadata", null, "global-meta-data.xml", DS_PREGLOBAL_DATA, customerId);

                addOrUpdateMasterRepository("agent-slot-info", null, "agent-slot-info.xml", DS_GLOBAL_DATA, customerId);
                //antivirus list
                addOrUpdateMasterRepository("InvAntivirusList", null, "antivirus_list.json", DS_GLOBAL_DATA, customerId);
                return null;
            };

            // The three writes run as one unit through the fair lock handler, with this instance
            // passed as the target.
            FairLockInvocationHandler.execute(this, fairLockImpAPI);
        } catch (final Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while adding master repository entries for customerID : "+customerId);
        }
    }

    @Override
    public Properties getDefinitionMetaDownloadProps(String fileName, String filePath) {
        return getDefinitionMetaDownloadProps(fileName, filePath, null);
    }

    /**
     * Builds the download URL and checksum for a definition file from its DefinitionMetaData row.
     * The row is read from the database, or from definitionDataObject when one is given. Returns
     * null when no row matches or when anything throws.
     */
    @Override
    public Properties getDefinitionMetaDownloadProps(String fileName, String filePath, DataObject definitionDataObject) {
        try {
            String definitionFileName = fileName;
            Row row = null;
            Criteria criteria = new Criteria(new Column("DefinitionMetaData", "DEFINITION_FILE_NAME"), definitionFileName, QueryConstants.EQUAL);
            if (definitionDataObject == null) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("DefinitionMetaData"));
                query.addSelectColumn(new Column("DefinitionMetaData", "*"));
                query.setCriteria(criteria);
                DataObject dataObject = DataAccess.get(query);
                if (!dataObject.isEmpty()) {
                    row = dataObject.getFirstRow("DefinitionMetaData");
                }
            } else {
                row = definitionDataObject.getRow("DefinitionMetaData", criteria);
            }
            if (row == null) {
                return null;
            }
            Properties properties = new Properties();
            String definitionFilePath = (String) row.get("DEFINITION_FILE_PATH");
            String crsBaseUrl = PatchAPIFactoryProvider.getPatchDBSyncApi().getCRSBaseUrl();
            // For example, base "B", path "defs/win" and file "a.gz" give "B/defs/win/a.gz".
            String downloadUrl = crsBaseUrl + "/" + definitionFilePath + "/" + fileName;
            String checksumType = (String) row.get("CHECKSUM_TYPE");
            String checksum = (String) row.get("CHECKSUM");
            // The checksum is computed from the local copy only when direct download is off and
            // the stored value is null, empty or "--". The local path is the client data parent
            // dir, then filePath, then fileName.
            if (!PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                if (checksum == null || checksum.isEmpty() || checksum.equals("--")) {
                    String fullFilePath = getInstance().getClientDataParentDir() + File.separator + filePath + File.separator + fileName;
                    checksum = PatchUtil.getInstance().getCheckSumByType(fullFilePath, checksumType, true);
                }
            }
            properties.setProperty("EXTERNAL_DOWNLOAD_URL", downloadUrl);
            // Properties rejects null values. A null checksum or checksum type therefore throws
            // here, ends in the catch, and the method returns null.
            properties.setProperty("CHECKSUM", checksum);
            properties.setProperty("CHECKSUM_TYPE", checksumType);
            return properties;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred when getting definition meta download props.", ex);
        }
        return null;
    }

    /**
     * Adds or updates global meta data
     *
     * @param properties which contain global meta data properties
     */
    @Override
    public void addOrUpdateGlobalMetaData(Properties properties) {
        DataObject globalMetaDO = null;
        try {

            logger.info("GlobalMetaData Being Updated With - " + properties);
            String key = (String) properties.get("DATA_KEY");
            List<String> dataKeynames = new ArrayList<String>();
            dataKeynames.add("patchresource");
            dataKeynames.add("dcdriverupdates-bin");
            dataKeynames.add("drvforceupdate-bin");
            dataKeynames.add("vulnerableresource");
            dataKeynames.add("complianceresource");
            dataKeynames.add("dcpatchutils-bin");
            dataKeynames.add("macpatchresource");
            dataKeynames.add("dctaskengine");
            dataKeynames.add("DCRepoListManager");
            dataKeynames.add("linuxcomplianceresource");
            dataKeynames.add("quarantinecomplianceresource");

            // Each flavor adds two keys. For example, flavor "x" adds "xpatchresource" and
            // "xvulresource".
            for (Map.Entry<Integer, String> entry : PatchConstants.FLAVOR_NAMES.entrySet()) {
                dataKeynames.add(entry.getValue() + "patchresource");
                dataKeynames.add(entry.getValue() + "vulresource");
            }

            if (dataKeynames.contains(key)) {
                String fileName = (String) properties.get("DATA_FILE_NAME");
                String filePath = (String) properties.get("DATA_FILE_PATH");
              // The URL and checksum are replaced only when direct download is on and the setup is
              // SAS or not a VMP product. Otherwise any values the caller supplied are kept.
              if(PatchUtil.getInstance().isDSDirectDownloadEnabled() && (CustomerInfoUtil.isSAS()||!CustomerInfoUtil.isVMPProduct())) {
                  Properties metaDownloadProps = getDefinitionMetaDownloadProps(fileName, filePath);
                  // When the definition lookup returns null, the caller's values stay unchanged.
                  if (metaDownloadProps != null && metaDownloadProps.containsKey("EXTERNAL_DOWNLOAD_URL")) {
                      properties.setProperty("EXTERNAL_DOWNLOAD_URL", metaDownloadProps.getProperty("EXTERNAL_DOWNLOAD_URL"));
                      properties.setProperty("CHECKSUM", metaDownloadProps.getProperty("CHECKSUM"));
                      properties.setProperty("CHECKSUM_TYPE", metaDownloadProps.getProperty("CHECKSUM_TYPE"));
                     }
                  }
                Criteria crit = new Criteria(Column.getColumn("GlobalMetaData", "DATA_FILE_NAME"), fileName, QueryConstants.EQUAL);
                globalMetaDO = SyMUtil.getPersistence().get("GlobalMetaData", crit);
            } else {
                Criteria crit = new Criteria(Column.getColumn("GlobalMetaData", "DATA_KEY"), key, QueryConstants.EQUAL);
                globalMetaDO = SyMUtil.getPersistence().get("GlobalMetaData", crit);
            }

            logger.info("GlobalMetaData Existing DO - " + globalMetaDO);

            if (globalMetaDO.isEmpty()) {
                globalMetaDO = SyMUtil.getPersistence().constructDataObject();
                Row globalMetaDataRow = new Row("GlobalMetaData");
                String fileName = (String) properties.get("DATA_FILE_NAME");
                // The id is chosen first. Then any other row already holding it is moved to a new
                // id, so the insert below does not reuse a taken DATA_ID.
                Integer dataId = getUniqueGlobalMetaDataId(fileName, key);
                updateUniqueGlobalMetaDataId(dataId,fileName,key);
                globalMetaDataRow.set("DATA_ID", dataId);
                globalMetaDataRow.set("DATA_KEY", key);
                globalMetaDataRow.set("DATA_FILE_NAME", fileName);
                globalMetaDataRow.set("DATA_FILE_PATH", (String) properties.get("DATA_FILE_PATH"));
                // DATA_VERSION is whole seconds since the epoch.
                globalMetaDataRow.set("DATA_VERSION", System.currentTimeMillis() / 1000L);
                // These casts need Integer objects stored with put, not strings. A string value
                // throws ClassCastException and the whole update is skipped by the catch.
                globalMetaDataRow.set("ORDER_OF_REPLICATION", (Integer) properties.get("ORDER_OF_REPLICATION"));
                globalMetaDataRow.set("DATA_STATUS", (Integer) properties.get("DATA_STATUS"));
                globalMetaDataRow.set("PLATFORM_ID", (Integer) properties.get("PLATFORM"));
                if (properties.containsKey("EXTERNAL_DOWNLOAD_URL")) {
                    globalMetaDataRow.set("EXTERNAL_DOWNLOAD_URL", properties.getProperty("EXTERNAL_DOWNLOAD_URL"));
                }
                if (properties.containsKey("CHECKSUM")) {
                    globalMetaDataRow.set("CHECKSUM", properties.getProperty("CHECKSUM"));
                    globalMetaDataRow.set("CHECKSUM_TYPE", properties.getProperty("CHECKSUM_TYPE"));
                }
                globalMetaDO.addRow(globalMetaDataRow);
                SyMUtil.getPersistence().add(globalMetaDO);

            } else {
                Row globalMetaDataRow = globalMetaDO.getRow("GlobalMetaData");
                String fileName = (String) properties.get("DATA_FILE_NAME");
                // Re-deriving the id here frees it if another row holds it, but this row keeps its
                // own DATA_ID.
                Integer dataId = getUniqueGlobalMetaDataId(fileName, key);
                updateUniqueGlobalMetaDataId(dataId,fileName,key);

                globalMetaDataRow.set("DATA_VERSION", System.currentTimeMillis() / 1000L);
                globalMetaDataRow.set("DATA_STATUS", (Integer) properties.get("DATA_STATUS"));
                globalMetaDataRow.set("DATA_FILE_NAME", fileName);
                globalMetaDataRow.set("DATA_FILE_PATH", (String) properties.get("DATA_FILE_PATH"));
                globalMetaDataRow.set("ORDER_OF_REPLICATION", (Integer) properties.get("ORDER_OF_REPLICATION"));
                globalMetaDataRow.set("DATA_STATUS", (Integer) properties.get("DATA_STATUS"));
                globalMetaDataRow.set("PLATFORM_ID", (Integer) properties.get("PLATFORM"));
                if (properties.containsKey("EXTERNAL_DOWNLOAD_URL")) {
                    globalMetaDataRow.set("EXTERNAL_DOWNLOAD_URL", properties.getProperty("EXTERNAL_DOWNLOAD_URL"));
                }
                if (properties.containsKey("CHECKSUM")) {
                    globalMetaDataRow.set("CHECKSUM", properties.getProperty("CHECKSUM"));
                    globalMetaDataRow.set("CHECKSUM_TYPE", properties.getProperty("CHECKSUM_TYPE"));
                }
                globalMetaDO.updateRow(globalMetaDataRow);
                SyMUtil.getPersistence().update(globalMetaDO);
            }
        } catch (Exception ee) {
            logger.log(Level.WARNING, "Exception in addOrUpdateGlobalMetaData : ", ee);

        }
    }

    /**
     * If a different row (other file name or key) holds dataID, that row is renumbered above the
     * current maximum. When the row holding dataID is the same file and key, or no row holds it,
     * nothing changes.
     */
    private void updateUniqueGlobalMetaDataId(Integer dataID,String fileName,String dataKey) throws Exception{
        Criteria crit = new Criteria(Column.getColumn("GlobalMetaData", "DATA_ID"), dataID, QueryConstants.EQUAL);
        DataObject globalMetaDO = SyMUtil.getPersistence().get("GlobalMetaData", crit);
        if(globalMetaDO.isEmpty()){
            return;
        }
        Row globalMetaDataRow = globalMetaDO.getRow("GlobalMetaData");
        String dbFileName = (String)globalMetaDataRow.get("DATA_FILE_NAME");
        String dbDataKey = (String) globalMetaDataRow.get("DATA_KEY");
        if(dbFileName.equals(fileName) && dbDataKey.equals(dataKey)){
            return;
        }
        // The renumbering starts at 10000. For example, a maximum of 9000 gives 10000, and a
        // maximum of 10004 gives 10005.
        Integer newDataID = (Integer)DBUtil.getMaxOfValue("GlobalMetaData","DATA_ID",null);
        if (newDataID < 10000) {
            newDataID = 10000;
        } else {
            newDataID = newDataID + 1;
        }
        globalMetaDataRow.set("DATA_ID",newDataID);
        globalMetaDO.updateRow(globalMetaDataRow);
        SyMUtil.getPersistence().update(globalMetaDO);
    }

    /**
     * Fixed ids come from GlobalMetaDataConstants, keyed by file name. Three file names shared
     * across keys are looked up with the key as a prefix: key "k" with "ProdDepMetaInfo.xml"
     * becomes "k_ProdDepMetaInfo.xml". The match ignores case, but the prefixed name always uses
     * the spelling shown here.
     */
    public Integer getUniqueGlobalMetaDataId(String fileName, String key) throws Exception{
        if(fileName.equalsIgnoreCase("ProdDepMetaInfo.xml")){
            fileName = key+"_"+"ProdDepMetaInfo.xml";
        }else if(fileName.equalsIgnoreCase("patch-database-settings.xml")){
            fileName = key+"_"+"patch-database-settings.xml";
        }else if(fileName.equalsIgnoreCase("patch-diff-scan-settings.xml")){
            fileName = key+"_"+"patch-diff-scan-settings.xml";
        }
        //GET ID FROM GLOBAL META DATA CONSTANTS
        Integer dataId = GlobalMetaDataConstants.globalMetaDataConstants.get(fileName);
        if (dataId == null) {
            //Otherwise use the next id above the current maximum, starting at 10000
            dataId = (Integer) DBUtil.getMaxOfValue("GlobalMetaData", "DATA_ID", null);
            if (dataId < 10000) {
                dataId = 10000;
            } else {
                dataId = dataId + 1;
            }
        }
        return dataId;
    }
    /**
     * Adds or updates global meta data
     *
     * @param dataKey, dataStatus, fileName, filePath, replicationOrder, platform
     */
    @Override
    public void addOrUpdateGlobalMetaData(String dataKey, int dataStatus, String fileName, String filePath, int replicationOrder, Integer platform) {
        DataObject globalMetaDO = null;
        try {

            logger.info("GlobalMetaData Being Updated With - " + dataKey + " - " + dataStatus + " - " + fileName + " - " + filePath + " - " + replicationOrder + " - " + platform);
            Criteria crit = new Criteria(Column.getColumn("GlobalMetaData", "DATA_KEY"), dataKey, QueryConstants.EQUAL);
            globalMetaDO = SyMUtil.getPersistence().get("GlobalMetaData", crit);

            logger.info("GlobalMetaData Existing DO - " + globalMetaDO);

            if (globalMetaDO.isEmpty()) {
                globalMetaDO = SyMUtil.getPersistence().constructDataObject();
                Row globalMetaDataRow = new Row("GlobalMetaData");
                globalMetaDataRow.set("DATA_ID", getUniqueGlobalMetaDataId(fileName,dataKey));
                globalMetaDataRow.set("DATA_KEY", dataKey);
                globalMetaDataRow.set("DATA_FILE_NAME", fileName);
                globalMetaDataRow.set("DATA_FILE_PATH", filePath);
                globalMetaDataRow.set("DATA_VERSION", System.currentTimeMillis() / 1000L);
                globalMetaDataRow.set("ORDER_OF_REPLICATION", replicationOrder);
                globalMetaDataRow.set("DATA_STATUS", dataStatus);
                globalMetaDataRow.set("PLATFORM_ID", platform);
                globalMetaDO.addRow(globalMetaDataRow);
                SyMUtil.getPersistence().add(globalMetaDO);

            } else {
                Row globalMetaDataRow = globalMetaDO.getRow("GlobalMetaData");
                globalMetaDataRow.set("DATA_FILE_NAME", fileName);
                globalMetaDataRow.set("DATA_VERSION", System.currentTimeMillis() / 1000L);
                globalMetaDataRow.set("DATA_STATUS", dataStatus);
                globalMetaDataRow.set("PLATFORM_ID", platform);
                globalMetaDO.updateRow(globalMetaDataRow);
                SyMUtil.getPersistence().update(globalMetaDO);
            }
        } catch (Exception ee) {
            logger.log(Level.WARNING, "Exception in addOrUpdateGlobalMetaData : ", ee);
        }
    }

    @Override
    public void generateGlobalMetaData() {
        try {
            VMPApplicationAddOnHandler vmpApplicationAddOnHandler = new VMPApplicationAddOnHandler();
            String globalMetaDataXMLFile = getClientDataDir() + File.separator + "global-meta-data.xml";
            Criteria criteria = null;
            ArrayList<String> fileNames = new ArrayList<String>();
            fileNames.add("vulnerable-patch-scan-data-gunzip.7z");
            fileNames.add("vulnerable-patch-scan-data.xml.gz");
            fileNames.add("quarantine-compliance.json.gz");
            fileNames.add("misconfig-scan-data.xml.gz");
            fileNames.add("MisconfigEngine.dll.gz");
            fileNames.add("ServerDetectionChecks.dll.gz");
            fileNames.add("WinSCAPChecks.dll.gz");
            fileNames.add("SCAPProcessor.exe.gz");
            fileNames.add("IndependentChecks.dll.gz");
            fileNames.add("compliance-data-gunzip.zip");
            fileNames.add("default-compliance-data.xml.gz");
            fileNames.add("linux-misconfig-scan-data.xml.gz");
            fileNames.add("linux-av-scan-data.xml.gz");
            fileNames.add("dctaskengine.zip");
            fileNames.add("linux-default-compliance-data.xml.gz");
            fileNames.add("linux-compliance-data-gunzip.zip");
            fileNames.add("LinuxIndependentChecks.so.gz");
            fileNames.add("LinuxSCAPProcessor.gz");
            fileNames.add("LinuxChecks.so.gz");
            fileNames.add("LinuxIndependentChecks64.so.gz");
            fileNames.add("LinuxSCAPProcessor64.gz");
            fileNames.add("LinuxChecks64.so.gz");
            fileNames.add("TrustAgent_x86.7z");
            fileNames.add("TrustAgent_x64.7z");
            //Adding Vul data
            for (Map.Entry<Integer, String> entry : PatchConstants.FLAVOR_NAMES.entrySet()) {
                String flavorName = entry.getValue();
                fileNames.add(flavorName + "-vulnerable-patch-scan-data-gunzip.zip");
                fileNames.add(flavorName + "-vulnerable-scan-data.xml.gz");
            }
            // When vulnerability is disabled, every vulnerability and compliance file listed
            // above, including the per-flavor ones, is left out of the XML.
            if (vmpApplicationAddOnHandler.isVulnerabilityDisabled()) {
                Criteria vulCriteria = new Criteria(new Column("GlobalMetaData", "DATA_FILE_NAME"), fileNames.toArray(), QueryConstants.NOT_IN);
                // Exclusions are joined with AND. A criteria still null after both checks selects
                // all rows.
                criteria = criteria == null ? vulCriteria : vulCriteria.and(criteria);
            }
            if (!QuickUpdatesUtil.allowQuickUpdates()) {
                // quick-updates.json appears only when quick updates are allowed.
                Criteria excludeQuickUpdatesCriteria = new Criteria(new Column("GlobalMetaData", "DATA_FILE_NAME"), new String[]{"quick-updates.json"}, QueryConstants.NOT_IN);
                criteria = criteria == null ? excludeQuickUpdatesCriteria : excludeQuickUpdatesCriteria.and(criteria);
            }
            DataObject metaDataDO = PatchAPIFactoryProvider.getPatchDBSyncApi().getGlobalMetaDataDo(criteria);
            generateXML(metaDataDO, globalMetaDataXMLFile);
            logger.log(Level.INFO, "generateGlobalMetaData::=> generate globalmetadata.xml");
            addOrUpdateMasterRepositoryForAllCustomers("globalmetadata", null, "global-meta-data.xml", DS_PREGLOBAL_DATA);
            generateMasterMetaDataForAllCustomers();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
