/*
 * Manages each customer's inventory scan settings. It reads InvScanSetting rows, joined with their
 * sub-component rows and WMIClass names, into JSON, and it writes enabled flags and sub-component
 * values back. Each customer's disabled class IDs are kept in a shared cache, and that list
 * filters which WMI classes go into the generated XML and which stored inventory data is deleted.
 * Sub-component values are read and written by SubComponentFetcher classes that are named in the
 * VALUE_FETCHER column and created by reflection. regenerateWMIClassAndCleanUpData chains the
 * file, metadata and cleanup steps in a fixed order.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.deploy.DCMetaDataConstants;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.dc.server.factory.SoMApiFactoryProvider;
import com.me.dc.som.core.DcMetaDataObject;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvScanSettingsUtil {

    /**
     * Key names for the component JSON that getScanSettingsData produces and that
     * addOrUpdateScanSettings and updateSubComponentSettings read back; changing one breaks the
     * round trip.
     */
    public static final String COMPONENT_ID = "componentID";
    public static final String COMPONENT_NAME = "componentName";
    public static final String IS_ENABLED = "isEnabled";
    public static final String SUB_COMPONENTS = "subComponents";
    public static final String COMPONENTS = "components";
    public static final String SUB_COMPONENT_ID = "subComponentID";
    public static final String SUB_COMPONENT_NAME = "subComponentName";
    public static final String VALUES = "values";
    /**
     * Label passed as the source class to every SyMLogger call in this class.
     */
    private static String sourceClass = "InvCustomScanUtil";
    private static Logger logger = Logger.getLogger("InventoryLog");
    /**
     * Relative directory under the customer's client data folder that holds the scan-setting JSON
     * written by regenerateScanSettings.
     */
    public static final String SCAN_SETTING_DIR = "inventory" + File.separator + "settings";
    public static final String SCAN_SETTING_FILE_NAME = "invScanSetting.json";

    /**
     * Builds clientDataDir/customerID/INV_WMI_CLASSES_PATH/fileName and creates the folder if it
     * is missing. A failure to check or create the folder is only logged, and the path is still
     * returned, so the later XML write is where such a failure would surface.
     */
    public static String getXMLFilePath(final Long customerID) {
        String sourceMethod = "getXMLFilePath";
        final String folderName = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + customerID + File.separator + DCMetaDataConstants.INV_WMI_CLASSES_PATH;

        // The file name comes from the metadata API under the key "InvScanData", the same key that
        // generateInvWmiClassesXML registers, so the XML file and its metadata entries refer to
        // one file.
        final String metaDataFileName = SoMApiFactoryProvider.getDcMetaDataAPI().getMetaDataFileNameForKey("InvScanData");

        try {
            if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(folderName)) {
                ApiFactoryProvider.getFileAccessAPI().createDirectory(folderName);
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "obtained filename to save WMI class is : " + folderName);
        } catch (final Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while creating WMI class XML file path", ex);
        }
        return folderName + File.separator + metaDataFileName;
    }

    /**
     * Same pattern as getXMLFilePath with a fixed name. For customer 3 this gives
     * clientDataDir/3/inventory/settings/invScanSetting.json, joined with the platform separator,
     * and the folder is created on demand.
     */
    public static String getScanSettingFilePath(Long customerID) {

        String sourceMethod = "getScanSettingFilePath";
        final String folderName = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + customerID + File.separator + SCAN_SETTING_DIR;
        try {
            if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(folderName)) {
                ApiFactoryProvider.getFileAccessAPI().createDirectory(folderName);
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "obtained filename to save Scan settings is : " + folderName);
        } catch (final Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while creating Scan setting file path", ex);
        }
        return folderName + File.separator + SCAN_SETTING_FILE_NAME;
    }


    /**
     * Selects every WMIClass row with SCAN_MODE 1 whose class is not disabled for this customer,
     * inner-joined with WMIClassProps so that classes without properties drop out. Errors are
     * logged and rethrown, so generateWMIClassesXML and its callers stop.
     */
    public static DataObject getWMIClassDO(final Long customerID) throws Exception {
        final String sourceMethod = "getWMIClassDO";
        final String baseTblName = "WMIClass";
        DataObject wmiClassDO = null;
        // Fetched before the query is built; it comes from the cache or is rebuilt from
        // InvScanSetting when the cache has no entry for this customer.
        ArrayList<Integer> excludedList = InvScanSettingsUtil.getExcludedClassList(customerID);

        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTblName));
            query.addJoin(new Join("WMIClass", "WMIClassProps", new String[]{"CLASS_ID"}, new String[]{"CLASS_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(new Column(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn(baseTblName, "SCAN_MODE"), new Integer(1), QueryConstants.EQUAL);
            final Criteria excludeClassCri = new Criteria(Column.getColumn("WMIClass", "CLASS_ID"), excludedList.toArray(), QueryConstants.NOT_IN);
            query.setCriteria(criteria.and(excludeClassCri));
            List list = new ArrayList();
            // Sorting by namespace, then by class ID, keeps the rows grouped by namespace in a
            // fixed order in the returned DataObject that generateXML receives.
            list.add(new SortColumn("WMIClass", "CLASS_NAMESPACE", true));
            list.add(new SortColumn("WMIClass", "CLASS_ID", true));
            query.addSortColumns(list);
            wmiClassDO = SyMUtil.getPersistence().get(query);
            return wmiClassDO;
        } catch (final Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting WMI class DO object", ex);
            throw ex;
        }
    }

    /**
     * Reads the shared cache "invExcludedClassMap", which maps customer ID to disabled class IDs.
     * A missing or empty cache, or no entry for this customer, triggers a rebuild from the
     * database. The rebuild also stores an empty list when nothing is disabled, so the next call
     * is served from the cache.
     */
    public static ArrayList<Integer> getExcludedClassList(final Long customerID) {
        String cacheName = "invExcludedClassMap";
        HashMap<Long, ArrayList<Integer>> classMap = (HashMap<Long, ArrayList<Integer>>) ApiFactoryProvider.getCacheAccessAPI().getCache(cacheName, 2);
        if (classMap == null || classMap.isEmpty() || !classMap.containsKey(customerID)) {
            classMap = InvScanSettingsUtil.updateExcludedClassList(customerID);
        }
        return classMap.get(customerID);
    }

    /**
     * Produces {"components":[{componentID, componentName, isEnabled,
     * subComponents:[{subComponentID, subComponentName, values}]}]}, with one component per
     * setting row. If any step throws, the error is logged and the object is returned before
     * "components" is added, so callers then get an empty JSON object.
     */
    public static JSONObject getScanSettingsData(Long customerID) {

        String sourceMethod = "getScanSettingsData";
        JSONObject scanSettingsData = new JSONObject();
        JSONArray componentsList = new JSONArray();

        try {
            DataObject scanSettingDO = InvScanSettingsUtil.getScanSettingDO(customerID);
            if (!scanSettingDO.isEmpty()) {
                // Class names come from the WMIClass rows already joined into the same DataObject,
                // so no extra query is made.
                HashMap<Integer, String> wmiClassMap = getWMIClassIDNameMap(scanSettingDO);
                Iterator rows = scanSettingDO.getRows("InvScanSetting");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    JSONObject componentJSON = new JSONObject();
                    Integer classID = (Integer) row.get("CLASS_ID");
                    componentJSON.put(COMPONENT_ID, classID);
                    componentJSON.put(COMPONENT_NAME, wmiClassMap.get(classID));
                    componentJSON.put(IS_ENABLED, row.get("IS_SCAN_ENABLED"));
                    SubComponentFetcher subComponentFetcher;
                    JSONArray subCompArray = new JSONArray();
                    Criteria subCompCrit = new Criteria(Column.getColumn("InvScanSettingExtn", "CLASS_ID"), classID, QueryConstants.EQUAL);
                    // Filters the extension rows for this class from the loaded DataObject,
                    // without another database call.
                    Iterator subCompRows = scanSettingDO.getRows("InvScanSettingExtn", subCompCrit);
                    while (subCompRows.hasNext()) {
                        Row subCompRow = (Row) subCompRows.next();
                        JSONObject subCompJSON = new JSONObject();
                        Integer propID = (Integer) subCompRow.get("PROPERTY_ID");
                        subCompJSON.put(SUB_COMPONENT_ID, propID);
                        subCompJSON.put(SUB_COMPONENT_NAME, subCompRow.get("PROPERTY_NAME"));
                        // The fetcher class named in VALUE_FETCHER is loaded and created through
                        // its no-arg constructor on every row. A bad class name or a failing
                        // fetcher aborts the whole response through the outer catch.
                        subComponentFetcher = (SubComponentFetcher) Class.forName((String) subCompRow.get("VALUE_FETCHER")).newInstance();
                        subCompJSON.put(VALUES, subComponentFetcher.getSubComponentValues(customerID));
                        subCompArray.put(subCompJSON);
                    }

                    // subComponents is added only when the class has at least one extension row,
                    // so clients must treat the key as optional.
                    if (subCompArray.length() > 0) {
                        componentJSON.put(SUB_COMPONENTS, subCompArray);
                    }
                    componentsList.put(componentJSON);
                }
            }
            scanSettingsData.put(COMPONENTS, componentsList);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Scan setting for customerID " + customerID + " is " + componentsList);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting  included optional class list", ex);
        }
        return scanSettingsData;
    }

    /**
     * Loads the customer's InvScanSetting rows. Extension rows and their WMIClassProps are
     * left-joined, so settings without sub-components stay in the result. The inner join to
     * WMIClass drops settings whose class has no WMIClass row. The extension join matches on
     * CLASS_ID only.
     */
    public static DataObject getScanSettingDO(Long customerID) throws DataAccessException {

        SelectQuery query = new SelectQueryImpl(Table.getTable("InvScanSetting"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        Criteria customerCriteria = new Criteria(Column.getColumn("InvScanSetting", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        query.addJoin(new Join("InvScanSetting", "InvScanSettingExtn", new String[]{"CLASS_ID"}, new String[]{"CLASS_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("InvScanSettingExtn", "WMIClassProps", new String[]{"PROPERTY_ID"}, new String[]{"PROPERTY_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("InvScanSetting", "WMIClass", new String[]{"CLASS_ID"}, new String[]{"CLASS_ID"}, Join.INNER_JOIN));
        query.setCriteria(customerCriteria);
        return SyMUtil.getPersistence().get(query);
    }

    /**
     * Maps CLASS_ID to CLASS_NAME for the WMIClass rows of the given DataObject; if a class ID
     * repeats, the last row read wins.
     */
    public static HashMap<Integer, String> getWMIClassIDNameMap(DataObject wmiDO) throws DataAccessException {
        HashMap<Integer, String> wmiMap = new HashMap<Integer, String>();
        Iterator rows = wmiDO.getRows("WMIClass");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            wmiMap.put((Integer) row.get("CLASS_ID"), (String) row.get("CLASS_NAME"));
        }
        return wmiMap;
    }

    /**
     * Reads every CLASS_ID in InvDefaultScanSetting, with no filter. These are the only classes
     * that addOrUpdateScanSettings will change. On error the list may be empty or partial, and the
     * error is only logged.
     */
    public static ArrayList<Integer> getOptionalClassList() {

        String sourceMethod = "getOptionalClassList";
        ArrayList<Integer> optionalList = new ArrayList<Integer>();
        try {
            DataObject dobj = SyMUtil.getPersistence().get("InvDefaultScanSetting", (Criteria) null);
            if (!dobj.isEmpty()) {
                Iterator rows = dobj.getRows("InvDefaultScanSetting");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    optionalList.add((Integer) row.get("CLASS_ID"));
                }
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting  optional class list", ex);
        }
        return optionalList;
    }

    /**
     * Deleting inventory details for excluded classes
     */

    private static void deleteInvClassDetails(final Long customerID) throws Exception {
        final String sourceMethod = "deleteInvClassDetails";

        // Uses the cached list of disabled classes. addOrUpdateScanSettings rebuilds that cache
        // after saving, so this list reflects the last saved flags.
        ArrayList<Integer> excludedList = getExcludedClassList(customerID);
        DeleteQuery dquery = null;
        try {
            for (int classID : excludedList) {
                // Class ID 47 keeps its data in InvCertToComputerRel, so its rows for this
                // customer's computers are deleted there, found through Resource.COMPUTER_ID,
                // instead of through InvComponent.
                if (classID == 47) {
                    dquery = new DeleteQueryImpl("InvCertToComputerRel");
                    dquery.addJoin(new Join("InvCertToComputerRel", "Resource", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                    Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
                    dquery.setCriteria(criteria);
                } else {
                    // For other classes, InvComponent rows of this customer's computers are
                    // deleted. The extra inner join on the class's own table limits the delete to
                    // components that have a row in that table.
                    dquery = new DeleteQueryImpl("InvComponent");
                    dquery.addJoin(new Join("InvComponent", "Resource", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                    Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
                    String strTableName = InvDBUtil.getTableName(classID);
                    // Classes for which InvDBUtil has no table name are skipped before any delete
                    // runs, so the query built in this pass is dropped.
                    if (strTableName == null) {
                        continue;
                    }

                    dquery.addJoin(new Join("InvComponent", strTableName, new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.INNER_JOIN));
                    dquery.setCriteria(criteria);
                }
                DBHandlerFactoryProvider.getDBHandler().delete(dquery);
                SyMLogger.info(logger, sourceClass, sourceMethod, "Component data deleted for customerID " + customerID + " for classID " + classID);

            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while deleting the inventory data for excluded class list", ex);
            // Rethrowing ends the loop at the first failure; deletes already run for earlier
            // classes stay applied.
            throw ex;
        }
    }

    /**
     * Each array item needs componentID and isEnabled, and subComponents is optional. Items whose
     * class is not in InvDefaultScanSetting are ignored. Flag changes collect in the loaded
     * DataObject and are saved in one update, after which the disabled-class cache is rebuilt.
     * Returns true only when every step succeeds; any exception is logged and gives false.
     */
    public static boolean addOrUpdateScanSettings(JSONArray components, Long customerID) {
        String sourceMethod = "addOrUpdateScanSettings";
        boolean success = false;
        try {
            DataObject scanSettingDO = getScanSettingDO(customerID);
            ArrayList<Integer> optionalList = getOptionalClassList();
            int compArrayLen = components.length();
            for (int i = 0; i < compArrayLen; i++) {
                JSONObject component = components.getJSONObject(i);
                Integer classID = component.getInt(COMPONENT_ID);
                if (optionalList.contains(classID)) {
                    Criteria scanSettingCrit = new Criteria(Column.getColumn("InvScanSetting", "CLASS_ID"), classID, QueryConstants.EQUAL);
                    // Looks up the customer's setting row for this class inside the loaded
                    // DataObject. If there is none, the flag is skipped, but sub-components are
                    // still processed.
                    Row scanSettingRow = scanSettingDO.getRow("InvScanSetting", scanSettingCrit);
                    if (scanSettingRow != null) {
                        // getBoolean throws when isEnabled is missing or not a boolean, which ends
                        // the whole update with false before anything is saved.
                        Boolean isEnabled = component.getBoolean(IS_ENABLED);
                        scanSettingRow.set("IS_SCAN_ENABLED", isEnabled);
                        scanSettingDO.updateRow(scanSettingRow);
                    }
                    if (component.has(SUB_COMPONENTS)) {
                        // Fetchers write their sub-component values here, before DataAccess.update
                        // saves the row flags, so those writes are already made if the later save
                        // fails.
                        InvScanSettingsUtil.updateSubComponentSettings(scanSettingDO, classID, customerID, component.getJSONArray(SUB_COMPONENTS));
                    }
                }
            }
            DataAccess.update(scanSettingDO);
            // Rebuilt after saving so that getExcludedClassList, getWMIClassDO and
            // deleteInvClassDetails see the new set of disabled classes.
            InvScanSettingsUtil.updateExcludedClassList(customerID);
            success = true;

        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while updating  inventory scan setting", ex);
            success = false;
        }
        return success;
    }

    /**
     * For each entry, finds the extension row matching this class and the entry's subComponentID
     * in the loaded DataObject. If found, the fetcher named in that row receives the entry's
     * values array. Unknown property IDs are ignored. Any failure, including a missing values key,
     * is logged and rethrown as SyMException 1001.
     */
    private static void updateSubComponentSettings(DataObject scanSettingDO, Integer classID, Long customerID, JSONArray subComponents) throws SyMException {
        String sourceMethod = "updateSubComponentSettings";
        try {
            Criteria subCompCrit = new Criteria(Column.getColumn("InvScanSettingExtn", "CLASS_ID"), classID, QueryConstants.EQUAL);
            int subComponentsLen = subComponents.length();
            for (int i = 0; i < subComponentsLen; i++) {
                JSONObject subComponent = subComponents.getJSONObject(i);
                Integer propID = subComponent.getInt(SUB_COMPONENT_ID);
                Criteria propCrit = subCompCrit.and(new Criteria(Column.getColumn("InvScanSettingExtn", "PROPERTY_ID"), propID, QueryConstants.EQUAL));
                Row scanSettingExtnRow = scanSettingDO.getRow("InvScanSettingExtn", propCrit);
                if (scanSettingExtnRow != null) {
                    SubComponentFetcher subComponentFetcher = (SubComponentFetcher) Class.forName((String) scanSettingExtnRow.get("VALUE_FETCHER")).newInstance();
                    subComponentFetcher.updateSubComponentValues(customerID, subComponent.getJSONArray(VALUES));
                }
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while updating  inventory scan setting", e);
            throw new SyMException(1001, e);
        }
    }

    /**
     * Queries the customer's InvScanSetting rows with IS_SCAN_ENABLED false and stores their class
     * IDs under the customer ID. Example: if classes 12 and 30 are disabled for customer 5, the
     * map gets 5 -> [12, 30].
     */
    private static HashMap<Long, ArrayList<Integer>> updateExcludedClassList(final Long customerID) {
        String sourceMethod = "updateExcludedClassList";
        HashMap<Long, ArrayList<Integer>> excludedMap = (HashMap<Long, ArrayList<Integer>>) ApiFactoryProvider.getCacheAccessAPI().getCache("invExcludedClassMap", 2);
        // An existing cached map is reused, so other customers' entries are kept; only a missing
        // or empty cache starts a new map.
        if (excludedMap == null || excludedMap.isEmpty()) {
            excludedMap = new HashMap<Long, ArrayList<Integer>>();
        }
        ArrayList<Integer> excludedList = new ArrayList<Integer>();
        try {
            Criteria customerCriteria = new Criteria(Column.getColumn("InvScanSetting", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            Criteria excludeCrit = new Criteria(Column.getColumn("InvScanSetting", "IS_SCAN_ENABLED"), false, QueryConstants.EQUAL);
            DataObject dobj = SyMUtil.getPersistence().get("InvScanSetting", customerCriteria.and(excludeCrit));
            if (!dobj.isEmpty()) {
                Iterator rows = dobj.getRows("InvScanSetting");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    excludedList.add((Integer) row.get("CLASS_ID"));
                }
            }
            // Reached only when the query succeeds. On failure the customer's previous entry, if
            // any, is kept, and the map is still written back below.
            excludedMap.put(customerID, excludedList);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting  excluded class list", ex);
        }
        ApiFactoryProvider.getCacheAccessAPI().putCache("invExcludedClassMap", excludedMap, 2);
        return excludedMap;
    }

    /**
     * Writes the WMI class XML first. Then, for each managed domain of the customer, it registers
     * "InvScanData" metadata and generates that domain's metadata. Finally it registers the master
     * repository entry with file name "wmi-classes.xml" and regenerates the master metadata.
     */
    public static void generateInvWmiClassesXML(final Long customerID) throws Exception {

        InvScanSettingsUtil.generateWMIClassesXML(customerID);
        final Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        // Managed domains are selected by Resource.CUSTOMER_ID; with no domains the loop is
        // skipped and only the master entries are updated.
        List domainNames = SoMADUtil.getInstance().getManagedDomainNames(criteria);
        for (Object domainName : domainNames) {
            SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMetaData("InvScanData", customerID.longValue(), (String) domainName);
            DcMetaDataObject metaDataObject = new DcMetaDataObject(customerID, new HashSet(Arrays.asList((String) domainName)), Boolean.valueOf(false), Boolean.valueOf(true), new String[]{"InvScanData"}, "INVENTORY");

            DCMetaDataUtil.getInstance().generateMetaData(metaDataObject);
        }
        SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMasterRepository("InvScanData", DCMetaDataConstants.INV_WMI_CLASSES_PATH, "wmi-classes.xml", 292, customerID);
        SoMApiFactoryProvider.getDcMetaDataAPI().generateMasterMetaData(customerID);
    }

    /**
     * Queries the enabled, non-excluded WMI classes and writes them as XML to the customer's
     * metadata path. An exception from either step propagates to the caller.
     */
    public static void generateWMIClassesXML(final Long customerID) throws Exception {
        logger.log(Level.INFO, "going to regenerate wmi-classes");
        DataObject resultDO = InvScanSettingsUtil.getWMIClassDO(customerID);
        String metaDataFilePath = InvScanSettingsUtil.getXMLFilePath(customerID);
        DCMetaDataUtil.getInstance().generateXML(resultDO, metaDataFilePath);
    }

    /**
     * Runs in this order: enable a one-time full scan, rewrite the scan-setting JSON, regenerate
     * the XML and metadata, then delete stored data of disabled classes. An exception in one step
     * is logged and skips the steps after it. regenerateScanSettings catches its own errors, so it
     * does not stop the chain.
     */
    public static void regenerateWMIClassAndCleanUpData(Long customerID) {
        String sourceMethod = "regenerateWMIClass";

        try {
            InvDBUtil.enableOneTimeFullScan(customerID);
            InvScanSettingsUtil.regenerateScanSettings(customerID);
            InvScanSettingsUtil.generateInvWmiClassesXML(customerID);
            InvScanSettingsUtil.deleteInvClassDetails(customerID);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while generating wmi xml and data clean up", ex);
        }
    }

    /**
     * Builds {classID: {propertyID: array}} only for enabled classes that have at least one
     * sub-component, using each fetcher's getSubComponentForAgent(customerID, true). Example:
     * class 12 enabled with property 3 gives {"12":{"3":[...]}}. Classes without extension rows
     * are left out.
     */
    private static void regenerateScanSettings(Long customerID) {

        String sourceMethod = "regenerateScanSettings";

        JSONObject scanSetting = new JSONObject();
        try {
            DataObject scanSettingDO = InvScanSettingsUtil.getScanSettingDO(customerID);
            if (!scanSettingDO.isEmpty()) {
                Iterator rows = scanSettingDO.getRows("InvScanSetting");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    JSONObject componentJSON = new JSONObject();
                    Integer classID = (Integer) row.get("CLASS_ID");
                    Boolean isEnabled = (Boolean) row.get("IS_SCAN_ENABLED");
                    if (isEnabled) {
                        Criteria subCompCrit = new Criteria(Column.getColumn("InvScanSettingExtn", "CLASS_ID"), classID, QueryConstants.EQUAL);
                        Iterator subCompRows = scanSettingDO.getRows("InvScanSettingExtn", subCompCrit);
                        while (subCompRows.hasNext()) {
                            Row subCompRow = (Row) subCompRows.next();
                            Integer propID = (Integer) subCompRow.get("PROPERTY_ID");
                            SubComponentFetcher subComponentFetcher;
                            subComponentFetcher = (SubComponentFetcher) Class.forName((String) subCompRow.get("VALUE_FETCHER")).newInstance();
                            JSONArray enabledArray = subComponentFetcher.getSubComponentForAgent(customerID, true);
                            componentJSON.put(String.valueOf(propID), enabledArray);
                        }
                        // An enabled class with no sub-component rows adds nothing, so the file
                        // lists only classes that carry sub-component data.
                        if (componentJSON.length() > 0) {
                            scanSetting.put(String.valueOf(classID), componentJSON);
                        }
                    }
                }
            }
            // The old file is deleted and the new one written even when no class qualifies, in
            // which case the file contains {}. An exception earlier in the loop skips this write
            // and leaves the previous file in place.
            String scanSettingFilePath = InvScanSettingsUtil.getScanSettingFilePath(customerID);
            if (ApiFactoryProvider.getFileAccessAPI().isFileExists(scanSettingFilePath)) {
                ApiFactoryProvider.getFileAccessAPI().deleteFile(scanSettingFilePath);
            }
            ApiFactoryProvider.getFileAccessAPI().writeFile(scanSettingFilePath, scanSetting.toString().getBytes());
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while generating scan setting json", e);
        }
    }

}
