/*
 * Replaces numeric credential references with generated CREDENTIAL_UUID values and rebuilds the
 * files that depend on those credentials. The populate path fills Credential and
 * DCConfigCredentials first. It then copies each UUID into the mapping tables through joined
 * updates, so the base tables must be filled before any mapping update runs.
 * getCollectionIDsUsingCredentialID then finds the live collections whose configurations reach a
 * credential mapping, and regenerateConfigXMLs and reGenerateSDXMLs rewrite their files. A second
 * path only sets SyM parameters and registers a daily regeneration schedule and a one-time
 * enforcement schedule; the instance carries no state beyond its loggers.
 */
package com.adventnet.sym.server.credentialuuid;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.credentialuuid.task.CredentialUUIDEnforcementTask;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.swpackage.SWPackageHandler;
import com.adventnet.sym.server.util.DBUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.dcm.api.v1.service.DCMBeanProcessService;
import com.me.smp.dcm.core.handler.DCMConfigHandler;

import java.sql.Connection;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Instances hold only loggers, so one instance can serve any sequence of these calls.
 */
public class CredentialUUIDMigrationUtil {

    public static final String CREDENTIAL_ID_ALLOWED = "CREDENTIAL_ID_ALLOWED";
    /**
     * Used as the work engine, workflow, scheduler and task name, and as the key for the existence
     * check before the one-time schedule is created.
     */
    public static final String CREDENTIAL_UUID_ENFORCEMENT_TASK = "CredentialUUIDEnforcementTask";
    /**
     * Used as every name of the daily schedule and as the key that setSchedulerForOP removes
     * before recreating it.
     */
    public static final String CONFIG_XML_REGENERATION_TASK = "ConfigXMLRegenerationTask";
    /**
     * Prefixed to log messages so each line names the class it came from.
     */
    private static final String sourceClass = CredentialUUIDMigrationUtil.class.getName();
    /**
     * Receives UUID population and scheduling logs for the Credential path.
     */
    private final Logger adminLogger = Logger.getLogger("AdminLogger");
    /**
     * Receives logs for collection lookup and configuration XML regeneration.
     */
    private final Logger configLogger = Logger.getLogger("ConfigLogger");
    /**
     * Receives logs for device policy file regeneration.
     */
    private final Logger DCMLogger = Logger.getLogger("DCMLogger");
    /**
     * Receives logs for the DCConfigCredentials and repository settings work.
     */
    private final Logger SWSettingsLogger = Logger.getLogger("SWSettingsLogger");
    
    /**
     * Fills Credential UUIDs, appends eleven fixed table names to mappingTables, and runs one
     * joined UPDATE per table. Each UPDATE copies Credential.CREDENTIAL_UUID into that table's
     * CREDENTIAL_UUID where CREDENTIAL_ID matches. A table named twice is updated twice with the
     * same result.
     */
    public void populateCredentialUUID(ArrayList<String> mappingTables) throws Exception {

        adminLogger.log(Level.INFO, "In " + sourceClass + " : populateCredentialUUID function");
        // Must run before the mapping loop, because every mapping update reads the value written
        // here.
        populateCredentialUUIDForBaseTable("Credential");

        adminLogger.log(Level.INFO, "Generated UUID and updated credentials");

        // A null list is replaced so the fixed tables are still processed. A non-null list is
        // changed in place, and its own tables are updated before the appended ones.
        if (mappingTables == null) {
            mappingTables = new ArrayList<String>();
        }
        mappingTables.add("FilePairsCredMapping");
        mappingTables.add("BranchOfficeCredentialMapping");
        mappingTables.add("ConfigDataCredMapping");
        mappingTables.add("ConfigDataItemCredMapping");
        mappingTables.add("CustomKeyCredMapping");
        mappingTables.add("CustomValueCredMapping");
        mappingTables.add("LinuxAgentSettings");
        mappingTables.add("MacAgentSettings");
        mappingTables.add("RegistryConfigCredMapping");
        mappingTables.add("UserCredentialMapping");
        mappingTables.add("ManagedDomainCredentialRel");


        // The inner join leaves mapping rows untouched when their CREDENTIAL_ID has no matching
        // Credential row.
        for (String table : mappingTables) {
            UpdateQuery credMappingTableUQ = new UpdateQueryImpl(table);
            credMappingTableUQ.addJoin(new Join(table, "Credential", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.INNER_JOIN));
            credMappingTableUQ.setUpdateColumn("CREDENTIAL_UUID", new Column("Credential", "CREDENTIAL_UUID"));
            DataAccess.update(credMappingTableUQ);
        }

        // The repository mapping is handled separately because its IDs point at
        // DCConfigCredentials rather than Credential.
        populateCredentialUUIDForSDNetworkShareRepo();

        adminLogger.log(Level.INFO, "Updated all mapping tables");
    }



    /**
     * Applies the same two steps to the software repository credentials. It fills
     * DCConfigCredentials UUIDs first, then copies them into RepositoryCredentialRel by matching
     * CREDENTIAL_ID.
     */
    public void populateCredentialUUIDForSDNetworkShareRepo() throws Exception {
        SWSettingsLogger.log(Level.INFO, "In " + sourceClass + " : populateCredentialUUIDForSDNetworkShareRepo function");
        populateCredentialUUIDForBaseTable("DCConfigCredentials");
        UpdateQuery updateQuery = new UpdateQueryImpl("RepositoryCredentialRel");
        updateQuery.addJoin(new Join("RepositoryCredentialRel","DCConfigCredentials",new String[]{"CREDENTIAL_ID"},new String[]{"CREDENTIAL_ID"},Join.INNER_JOIN));
        updateQuery.setUpdateColumn("CREDENTIAL_UUID",new Column("DCConfigCredentials","CREDENTIAL_UUID"));
        DataAccess.update(updateQuery);
        SWSettingsLogger.log(Level.INFO,"Updated mapping table of SDNetworkShareRepo");
    }

    /**
     * Pages through the table 1000 rows at a time and gives every row a new value: a random UUID,
     * a hyphen, then the row's CREDENTIAL_ID. For example, ID 42 becomes "<random uuid>-42".
     * Existing CREDENTIAL_UUID values are overwritten, so every call produces fresh values for all
     * rows.
     */
    private void populateCredentialUUIDForBaseTable(String baseTableName) throws Exception {

        // DCConfigCredentials work is logged with the software settings logs; any other table goes
        // to the admin log.
        Logger logger = baseTableName.equals("DCConfigCredentials") ? SWSettingsLogger : adminLogger;
        logger.log(Level.INFO, "In " + sourceClass + " : populateCredentialUUIDForBaseTable function");

        // The count, read once, bounds the paging loop. With 2500 rows the offsets are 0, 1000 and
        // 2000, and 3000 ends the loop. With 2000 rows the offset 2000 still runs and returns an
        // empty page.
        int credentialDetailsCount = DBUtil.getRecordCount(baseTableName, "CREDENTIAL_ID", null);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(baseTableName));
        selectQuery.addSelectColumn(Column.getColumn(baseTableName, "CREDENTIAL_ID"));
        selectQuery.addSelectColumn(Column.getColumn(baseTableName, "CREDENTIAL_UUID"));
        // Sorting on CREDENTIAL_ID gives the offset paging a fixed order. Only CREDENTIAL_UUID
        // changes between pages, so each row lands in exactly one page.
        SortColumn sortCol = new SortColumn(Column.getColumn(baseTableName, "CREDENTIAL_ID"), true);
        selectQuery.addSortColumn(sortCol, 0);

        for (int baseCount = 0; baseCount <= credentialDetailsCount; baseCount = baseCount + 1000) {
            logger.log(Level.INFO, baseTableName + " Query is Executing from index " + baseCount + " to " + (baseCount + 1000));

            // Start offset plus a page size of 1000, reused on the same query object for each
            // page.
            Range rangeLimit = new Range(baseCount, 1000);
            selectQuery.setRange(rangeLimit);
            DataObject credDo = DataAccess.get(selectQuery);

            // A null or empty page, such as the extra last offset, is skipped without an update.
            if (credDo != null && !credDo.isEmpty()) {
                Iterator iterator = credDo.getRows(baseTableName);

                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    String newUUID = UUID.randomUUID().toString();
                    row.set("CREDENTIAL_UUID", newUUID.concat("-").concat(row.get("CREDENTIAL_ID").toString()));
                    credDo.updateRow(row);
                }
                // All rows changed in this page are written back in a single update.
                DataAccess.update(credDo);
            }
        }
        logger.log(Level.INFO, "Generated UUID for table " + baseTableName);

    }

    /**
     * Runs four queries on one connection and returns the distinct IDs of non-deleted collections
     * whose configurations reach a credential mapping. Each query joins CfgDataToCollection to
     * ConfigData, CollnToCustomerRel and Collection, and filters on IS_DELETED false plus its own
     * CONFIG_ID values. A HashSet merges the results, so a collection found by several queries
     * appears once, in no set order. Failures are logged and rethrown.
     */
    public ArrayList<Long> getCollectionIDsUsingCredentialID() throws Exception {

        configLogger.log(Level.INFO, "In " + sourceClass + " : getCollectionIDsUsingCredentialID function");

        RelationalAPI relationalAPI = null;
        Connection conn = null;

        HashSet<Long> uniqueCollIDset = new HashSet<>();

        try {

            Join join1 = new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN);
            Join join2 = new Join("CfgDataToCollection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
            Join join3 = new Join("CfgDataToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
            // Base filter shared by all four queries; each query ANDs its own CONFIG_ID condition
            // onto it.
            Criteria criteria = new Criteria(new Column("Collection", "IS_DELETED"), false, QueryConstants.EQUAL);

            Column collIDColumn = new Column("Collection", "COLLECTION_ID");
            Column customerIDColumn = new Column("CollnToCustomerRel", "CUSTOMER_ID");
            // The aliases let each result row be read with getValue("COLLECTION_ID").
            collIDColumn.setColumnAlias("COLLECTION_ID");
            customerIDColumn.setColumnAlias("CUSTOMER_ID");
            collIDColumn.distinct();

            relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();

            SelectQuery sq1 = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));

            // CONFIG_ID values for the first query, whose ConfigData rows are mapped directly in
            // ConfigDataCredMapping.
            ArrayList<Integer>  configs1 = new ArrayList<>();
            configs1.add(Integer.valueOf(815));
            configs1.add(Integer.valueOf(415));
            configs1.add(Integer.valueOf(121));
            configs1.add(Integer.valueOf(409));
            configs1.add(Integer.valueOf(124));
            configs1.add(Integer.valueOf(119));

            // Joining on CONFIG_DATA_ID keeps only configuration data that has a credential
            // mapping row.
            Join join4 = new Join("CfgDataToCollection", "ConfigDataCredMapping", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN);


            sq1.addJoin(join1);
            sq1.addJoin(join2);
            sq1.addJoin(join3);
            sq1.addJoin(join4);
            sq1.addSelectColumn(collIDColumn);
            sq1.addSelectColumn(customerIDColumn);
            sq1.setCriteria(criteria.and(new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), configs1.toArray(), QueryConstants.IN)));

            DataSet ds = relationalAPI.executeQuery(sq1, conn);

            while (ds.next()) {
                // The value is cast straight to Long and added to the set, which drops repeats
                // across rows and queries.
                Long collID = (Long) ds.getValue("COLLECTION_ID");
                uniqueCollIDset.add(collID);

            }
            if (ds != null) {
                ds.close();
            }
            if (ds != null) {
                ds.close();
            }
            // The same list is cleared and reused for the second query's CONFIG_ID values.
            configs1.clear();

            configs1.add(Integer.valueOf(130));
            configs1.add(Integer.valueOf(120));



            // Second query: credentials mapped per configuration item, through ConfigDataItem to
            // ConfigDataItemCredMapping.
            SelectQuery sq2 = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));

            sq2.addJoin(join1);
            sq2.addJoin(join2);
            sq2.addJoin(join3);
            sq2.addJoin(new Join("ConfigData", "ConfigDataItem", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            sq2.addJoin(new Join("ConfigDataItem", "ConfigDataItemCredMapping", new String[]{"CONFIG_DATA_ITEM_ID"}, new String[]{"CONFIG_DATA_ITEM_ID"}, Join.INNER_JOIN));
            sq2.setCriteria(criteria.and(new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), configs1.toArray(), QueryConstants.IN)));
            sq2.addSelectColumn(collIDColumn);
            sq2.addSelectColumn(customerIDColumn);

            DataSet ds1 = relationalAPI.executeQuery(sq2, conn);

            while (ds1.next()) {
                Long collID = (Long) ds1.getValue("COLLECTION_ID");
                uniqueCollIDset.add(collID);
            }
            if (ds1 != null) {
                ds1.close();
            }
            if (ds1 != null) {
                ds1.close();
            }


            // Third query: file backup pairs, reached through ConfigDataItem, FileBackupConfig and
            // FilePairsCredMapping by PAIR_ID, for one CONFIG_ID.
            SelectQuery sq3 = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
            sq3.addJoin(join1);
            sq3.addJoin(join2);
            sq3.addJoin(join3);
            sq3.addJoin(new Join("ConfigData", "ConfigDataItem", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            sq3.addJoin(new Join("ConfigDataItem", "FileBackupConfig", new String[]{"CONFIG_DATA_ITEM_ID"}, new String[]{"CONFIG_DATA_ITEM_ID"}, Join.INNER_JOIN));
            sq3.addJoin(new Join("FileBackupConfig", "FilePairsCredMapping", new String[]{"PAIR_ID"}, new String[]{"PAIR_ID"}, Join.INNER_JOIN));
            sq3.setCriteria(criteria.and(new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), Integer.valueOf(136), QueryConstants.EQUAL)));
            sq3.addSelectColumn(collIDColumn);
            sq3.addSelectColumn(customerIDColumn);

            DataSet ds2 = relationalAPI.executeQuery(sq3, conn);

            while (ds2.next()) {
                Long collID = (Long) ds2.getValue("COLLECTION_ID");
                uniqueCollIDset.add(collID);
            }
            if (ds2 != null) {
                ds2.close();
            }
            if (ds2 != null) {
                ds2.close();
            }


            // Fourth query: configuration data mapped in RegistryConfigCredMapping, for one
            // CONFIG_ID.
            SelectQuery sq4 = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));

            sq4.addJoin(join1);
            sq4.addJoin(join2);
            sq4.addJoin(join3);
            sq4.addJoin(new Join("ConfigData", "RegistryConfigCredMapping", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            sq4.setCriteria(criteria.and(new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), Integer.valueOf(110), QueryConstants.EQUAL)));
            sq4.addSelectColumn(collIDColumn);
            sq4.addSelectColumn(customerIDColumn);

            DataSet ds3 = relationalAPI.executeQuery(sq4, conn);

            while (ds3.next()) {
                Long collID = (Long) ds3.getValue("COLLECTION_ID");
                uniqueCollIDset.add(collID);
            }
            if (ds3 != null) {
                ds3.close();
            }
            if (ds3 != null) {
                ds3.close();
            }
        }
        catch (Exception e) {

            // The exception is logged and rethrown, and the finally block still closes the
            // connection.
            configLogger.log(Level.SEVERE, "Exception in getCollectionIDsUsingCredentialID function" + e);
            throw e;
        }

        finally{
            // A failure while closing is only printed, so it neither replaces a pending exception
            // nor blocks the return.
            try {
                if(conn!=null){
                    conn.close();
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        // The set is copied into a list for callers that expect an ArrayList.
        ArrayList<Long> uniqueCollID = new ArrayList<Long>(uniqueCollIDset);

        return uniqueCollID;

    }

    /**
     * Looks up each collection's customer in CollnToCustomerRel and rewrites that collection's
     * configuration files. The rows found drive the loop, so an ID with no customer row is
     * skipped. For each row it loads the configurations, merges them per file, and writes them
     * into the directory returned by checkAndCreateCollnDir.
     */
    public void regenerateConfigXMLs(ArrayList<Long> collnList) throws Exception {

        configLogger.log(Level.INFO, "In regenerateConfigXML function");

            SelectQuery sq = new SelectQueryImpl(Table.getTable("CollnToCustomerRel"));
            sq.setCriteria(new Criteria(new Column("CollnToCustomerRel", "COLLECTION_ID"), collnList.toArray(), QueryConstants.IN));
            sq.addSelectColumn(new Column(null, "*"));
            DataObject dataObject = DataAccess.get(sq);

            Iterator iterator = dataObject.getRows("CollnToCustomerRel");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Long collID = (Long) row.get("COLLECTION_ID");
                Long custID = (Long) row.get("CUSTOMER_ID");

                //regenerate XML files for each collection
                List configDOList = ConfigUtil.getConfigurations(collID);
                // mergeConfigDOForFiles receives the configuration list under the key
                // "configDOList".
                Properties properties = new Properties();
                properties.put("configDOList", configDOList);
                String collnDataDir = DCMetaDataUtil.getInstance().checkAndCreateCollnDir(custID, collID);
                List DOList = ConfigHandler.getInstance().mergeConfigDOForFiles(properties);
                ConfigHandler.getInstance().createConfigDataFiles(DOList, collnDataDir);
            }
            configLogger.log(Level.INFO, "Regenerated XMLs for " + collnList);
    }

    /**
     * Bumps MODIFIED_TIME by 1000 on matching policies, then rebuilds the device policy JSON for
     * each matching row. A policy matches when IS_DELETED is false, STATUS is 2, POLICY_TYPE is
     * "Device" and it has a file shadow linked to a credential and a customer. It then regenerates
     * XML and metadata for the collections of those policies and writes the meta JSON for the
     * default customer.
     */
    public void generateDCMPolicyFiles() throws Exception {

        DCMLogger.log(Level.INFO, "In generateDCMPolicyFiles function");

        UpdateQuery modifiedTimeUQ = new UpdateQueryImpl("Policy");
        Criteria criteria = new Criteria(Column.getColumn("Policy", "IS_DELETED"), false, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("Policy", "STATUS"), 2, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(new Column("Policy", "POLICY_TYPE"), "Device", QueryConstants.EQUAL));

        Join join1 = new Join("PolicyToFileShadowRel", "PolicyToCredentialRel", new String[]{"POLICY_FILESHADOW_ID"}, new String[]{"POLICY_FILESHADOW_ID"}, Join.INNER_JOIN);
        Join join2 = new Join("PolicyToFileShadowRel", "PolicyToCustomerRel", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN);

        modifiedTimeUQ.addJoin(new Join("Policy", "PolicyToFileShadowRel", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
        modifiedTimeUQ.addJoin(join1);
        modifiedTimeUQ.addJoin(join2);
        modifiedTimeUQ.setCriteria(criteria);
        // Builds MODIFIED_TIME + 1000 as a column expression, so the database adds it per row;
        // 1700000000000 becomes 1700000001000.
        Column modifyTime = Column.createOperation(Operation.operationType.ADD, Column.getColumn("Policy", "MODIFIED_TIME"), 1000L);
        // Types the expression as BIGINT so the summed value is treated as a long.
        modifyTime.setType(Types.BIGINT);
        modifiedTimeUQ.setUpdateColumn("MODIFIED_TIME", modifyTime);

        DataAccess.update(modifiedTimeUQ);

        // Uses the same joins and criteria as the update, so the policies read here are the ones
        // just bumped.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("PolicyToFileShadowRel"));
        sq.addSelectColumn(new Column("Policy", "POLICY_ID"));
        sq.addSelectColumn(new Column("PolicyToCustomerRel", "CUSTOMER_ID"));
        sq.addJoin(new Join("PolicyToFileShadowRel", "Policy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
        sq.addJoin(join1);
        sq.addJoin(join2);
        sq.setCriteria(criteria);

        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection conn = relationalAPI.getConnection();
        DataSet ds = null;
        try {
            ds = relationalAPI.executeQuery(sq, conn);

            DCMBeanProcessService dcmBeanProcessService = new DCMBeanProcessService();
            ArrayList<Long> policyIDs = new ArrayList<>();
            while (ds.next()) {
                Long policyID = (Long) ds.getValue("POLICY_ID");
                Long customerID = (Long) ds.getValue("CUSTOMER_ID");

                dcmBeanProcessService.generateDevicePolicyJSON(policyID, customerID);
                policyIDs.add(policyID);
            }
            // Metadata and meta JSON use the default customer, not the CUSTOMER_ID read from each
            // row.
            Long customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();

            // Collection lookup and XML generation run only when at least one policy matched. The
            // meta JSON below is generated in either case.
            if(!policyIDs.isEmpty()){
                DCMConfigHandler dcmConfigHandler = new DCMConfigHandler();
                ArrayList<Long> collectionIds = new ArrayList<>(new SMPPolicyDataProvider().getCollectionAssociatedToPolicy(policyIDs,false).keySet());
                dcmConfigHandler.updateVersionsAndGenerateXml(collectionIds);
                for(Long colId : collectionIds){
                    dcmConfigHandler.generateDCMMetaData(colId,customerID,  4);
                }
            }
            dcmBeanProcessService.generateDevicePolicyMetaJSON(customerID);
        } finally {
            // The nested finally closes the connection even when closing the data set throws.
            try {
                if (ds != null) {
                    ds.close();
                }
            } finally {
                conn.close();
            }
        }
        DCMLogger.log(Level.INFO, "Regenerated all DCP policy JSON files using credential_id");
    }

    /**
     * Selects repositories whose IS_SWREPOSITORY_LOCKED is true and calls generateSWSettingsXML
     * with each row's CUSTOMER_ID and a null second argument. A customer with several such
     * repositories gets one call per repository.
     */
    public void reGenerateSDXMLs() throws Exception {

        SWSettingsLogger.log(Level.INFO,"Inside reGenerateSDXML function");

        SelectQuery sq = new SelectQueryImpl(Table.getTable("SWPackageRepository"));
        sq.addSelectColumn(new Column("SWPackageRepository", "SWREPOSITORY_ID"));
        sq.addSelectColumn(new Column("SWPackageRepository", "CUSTOMER_ID"));
        sq.setCriteria(new Criteria(Column.getColumn("SWPackageRepository", "IS_SWREPOSITORY_LOCKED"), true, QueryConstants.EQUAL));

        DataObject dataObject = DataAccess.get(sq);

        Iterator iterator = dataObject.getRows("SWPackageRepository");
        SWPackageHandler swPackageHandler = new SWPackageHandler();

        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            Long customerID= (Long) row.get("CUSTOMER_ID");

            swPackageHandler.generateSWSettingsXML(customerID, null);
        }
        SWSettingsLogger.log(Level.INFO,"Regenerated Software Repository Settings XMLs");
    }
    /**
     * Creates the one-time enforcement schedule only when no schedule with that name exists, so
     * repeated calls leave the first one in place. Creation errors are logged and not thrown, so
     * callers continue.
     */
    public void createCredentialUUIDEnforcementTask() {

        String sourceMethod = "createCredentialUUIDEnforcementTask";

        adminLogger.log(Level.INFO, "In " + sourceClass + " : " + sourceMethod + " function");

        if (ApiFactoryProvider.getSchedulerAPI().isScheduleCreated(CREDENTIAL_UUID_ENFORCEMENT_TASK)) {
            adminLogger.log(Level.INFO, new StringBuilder().append(sourceClass).append(" : ").append(sourceMethod)
                    .append("::").append(CREDENTIAL_UUID_ENFORCEMENT_TASK)
                    .append(" scheduler already created").toString());
        } else {
            try {
                adminLogger.log(Level.INFO, new StringBuilder().append(sourceClass).append(" : ").append(sourceMethod)
                        .append(": going to create ").append(CREDENTIAL_UUID_ENFORCEMENT_TASK)
                        .append(" scheduler").toString());

//schedule enforcement task for 90 days from now
                createOneTimeScheduler(CREDENTIAL_UUID_ENFORCEMENT_TASK, 90, CredentialUUIDEnforcementTask.class.getName());

                adminLogger.log(Level.INFO, sourceClass + " : " + sourceMethod + "::Created Credential_UUID enforcement scheduler.");
            }
            catch (Exception ex) {
                adminLogger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "::Exception while creating scheduler for " + CREDENTIAL_UUID_ENFORCEMENT_TASK + " " + ex);
            }
        }

    }

    /**
     * Registers a run-once schedule. Its date is today plus numberOfDays in MM-dd-yyyy form, and
     * its time is the current time of day in HH:mm:ss. A call at 14:05:30 with 90 gives a date 90
     * calendar days ahead at 14:05:30. Calendar.add rolls over month and year ends.
     */
    private void createOneTimeScheduler(String schedulerName, int numberOfDays, String className) {
        adminLogger.log(Level.INFO, "In " + sourceClass + " : createOneTimeScheduler function");

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, numberOfDays);
        String scheduledTime = new SimpleDateFormat("HH:mm:ss").format(Calendar.getInstance().getTime());
        String scheduledDate = new SimpleDateFormat("MM-dd-yyyy").format(calendar.getTime());

        adminLogger.log(Level.INFO, sourceClass + " : createOneTimeScheduler ::  scheduledDate " + scheduledDate + "scheduledTime " + scheduledTime);
        HashMap<String,Object> schedulerProps=new HashMap<String,Object>();
        schedulerProps.put("workEngineId",schedulerName);
        schedulerProps.put("workflowName",schedulerName);
        schedulerProps.put("schedulerName",schedulerName);
        schedulerProps.put("taskName", schedulerName);
        schedulerProps.put("className", className);
        schedulerProps.put("operationType", String.valueOf(20004));
        schedulerProps.put("description" , "Credential UUID Enforcement Task ******* Completion");
        schedulerProps.put("schType","Once");
        schedulerProps.put("time",scheduledTime);
        schedulerProps.put("date",scheduledDate);
        // Passed as "false", so a missed run is not skipped.
        schedulerProps.put("skip_missed_schedule","false");
        schedulerProps.put("schedStatus",Boolean.TRUE);
            // Uses the JVM default zone. In SAS mode the user's zone is used instead and is also
            // sent as taskTimeZone.
            String timezone = TimeZone.getDefault().getID();
            if (CustomerInfoUtil.isSAS()) {
                timezone = SyMUtil.getUserTimeZoneID();
                    schedulerProps.put("taskTimeZone",timezone);
            }
            schedulerProps.put("timezone",timezone);
        ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);

    }

    /**
     * Removes any existing daily regeneration schedule, then creates a new one. Repeated calls
     * therefore leave a single schedule that runs every day at 00:45:00 in the JVM default time
     * zone.
     */
    public void setSchedulerForOP() throws Exception {
        adminLogger.log(Level.INFO, "In " + sourceClass + " : setSchedulerForOP function");
        boolean scheduleExists = ApiFactoryProvider.getSchedulerAPI().isScheduleCreated(CONFIG_XML_REGENERATION_TASK);
        if (scheduleExists) {
            ApiFactoryProvider.getSchedulerAPI().removeScheduler(CONFIG_XML_REGENERATION_TASK);
        }
        String className = "com.adventnet.sym.server.credentialuuid.task.ConfigXMLRegenerationTask";
        String scheduleTime = "00:45:00";
        HashMap<String,Object> schedulerProps=new HashMap<String,Object>();
        schedulerProps.put("workEngineId",CONFIG_XML_REGENERATION_TASK);
        schedulerProps.put("workflowName",CONFIG_XML_REGENERATION_TASK);
        schedulerProps.put("schedulerName",CONFIG_XML_REGENERATION_TASK);
        schedulerProps.put("operationType", String.valueOf(20004));
        schedulerProps.put("taskName", CONFIG_XML_REGENERATION_TASK);
        schedulerProps.put("className", className);
        schedulerProps.put("description" , "Config XML Regeneration Task");
        schedulerProps.put("schType","Daily");
        schedulerProps.put("time",scheduleTime);
        schedulerProps.put("timezone", TimeZone.getDefault().getID());
        schedulerProps.put("dailyIntervalType", "everyDay");
        ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
        adminLogger.log(Level.INFO, sourceClass + " : setSchedulerForOP ::" + CONFIG_XML_REGENERATION_TASK + " scheduler created.");
    }

    /**
     * Copies each element of the array in index order into a new list; a null array yields an
     * empty list.
     */
    public ArrayList convertJSONArrayToArrayList(JSONArray jsonArray) throws Exception {
        ArrayList arrayList = new ArrayList();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                arrayList.add(jsonArray.get(i));
            }
        }
        return arrayList;
    }

    /**
     * Records the regeneration flags in SyM parameters, then sets up both schedules.
     * isDCPFilesNeedToGenerate is set only when the customer setup is not MSP. The daily schedule
     * is recreated on every call, while the enforcement schedule is created only once.
     */
    public void setSchedulerForPopulateUUIDAndRegenerateConfigXMLs() throws Exception {

        adminLogger.log(Level.INFO, "In " + sourceClass + " : setSchedulerForPopulateUUIDAndRegenerateConfigXMLs function");
        SyMUtil.updateSyMParameter("isConfigXMLNeedToGenerate", "true");
        SyMUtil.updateSyMParameter("regenerateSDSettings","true");
        if(!com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().isMSP()){
            SyMUtil.updateSyMParameter("isDCPFilesNeedToGenerate", "true");
        }
        adminLogger.log(Level.INFO, "Params updated for Credential_UUID Migration");
        setSchedulerForOP();
        createCredentialUUIDEnforcementTask();
    }

    /**
     * Runs the whole migration in order: populate UUIDs, find the affected collections, regenerate
     * their configuration XMLs, then the repository settings XMLs. Each step throws, so a failure
     * stops the later steps. Passing an empty list limits the mapping updates to the built-in
     * tables.
     */
    public void populateCredentialUUIDAndRegenerateConfigXMLs() throws Exception {

        adminLogger.log(Level.INFO, "Inside populateCredentialUUIDAndRegenerateConfigXMLs function");
        populateCredentialUUID(new ArrayList<String>());
        ArrayList<Long> collIDs = getCollectionIDsUsingCredentialID();
        regenerateConfigXMLs(collIDs);
        reGenerateSDXMLs();
    }

}
