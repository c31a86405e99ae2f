package com.adventnet.sym.server.patch.util;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.sql.SQLProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class PatchUtil {

    private static final Logger logger = Logger.getLogger("PatchManagementLogger"); //NO OI18N
    private static String sourceClass = "PatchUtil";				//No I18N

    public void updateResDepStatus() {
        try {

            List resourceList = getAllDeploymentIncompleteResources();

            PatchConfigUtil configUtil = new PatchConfigUtil();
            // Process the resources in batches of at most 250
            do {
            int size = resourceList.size();
            if(size > 250){
                size = 250;
            }
            ArrayList<Long> tempLongList = new ArrayList<Long>();
            for (int i = 0; i < size; i++) {
                // Taking from the head of the list consumes it, so the do-while ends once every id
                // has been moved into a batch. For example, 600 ids run as batches of 250, 250 and
                // 100.
                tempLongList.add((Long) resourceList.get(0));
                resourceList.remove(0);
            }

            Long[] tempList = tempLongList.toArray(new Long[0]);
            ArrayList failedResList = configUtil.getPatchFailedResources(tempList);
            // The whole batch is read in one fetch. Each resource's row is then picked out of that
            // object in memory.
            Criteria crit = new Criteria(Column.getColumn("ResourceDeploymentStatus", "RESOURCE_ID"), tempList, 8); //No I18N
            DataObject resDeployStatusDO = SyMUtil.getPersistence().get("ResourceDeploymentStatus", crit); //No I18N
            if(!resDeployStatusDO.isEmpty()){
                // Every resource in the batch gets the same default state unless it appears in the
                // failed list for this batch.
                for (int i = 0; i < tempList.length; i++) {
                    int depStatus = 208; //No I18N
                    int status = 5;
                    if(failedResList.contains(tempList[i])){
                        depStatus = 206;
                        status = 0;
                    }
                    Criteria crit1 = new Criteria(Column.getColumn("ResourceDeploymentStatus", "RESOURCE_ID"), tempList[i], 0); //No I18N
                    Iterator rows = resDeployStatusDO.getRows("ResourceDeploymentStatus", crit1); //No I18N
                    Row resourceDeployRow = null;
                    if (rows.hasNext()) {
                        resourceDeployRow = (Row) rows.next();
                    } else {
                        continue;
                    }
                    resourceDeployRow.set("RESOURCE_ID", tempList[i]); //No I18N
                    resourceDeployRow.set("DEPLOY_STATUS", status); //No I18N;
                    resourceDeployRow.set("DEPLOY_STATUS_ID", depStatus); //No I18N;
                     resourceDeployRow.set("DB_UPDATED_TIME", System.currentTimeMillis());//No I18N
                    resDeployStatusDO.updateRow(resourceDeployRow); //No I18N
                }
                // Persist once per batch and refresh failed counts only for batches whose fetch
                // returned rows.
                SyMUtil.getPersistence().update(resDeployStatusDO); //No I18N
                ArrayList resList = new ArrayList(Arrays.asList(tempList));
                updateResourceFailedPatchCount(resList);
            }
            }while(resourceList.size() > 0);
            // This runs once, after all batches have been written.
            String updateTimeSQL = SQLProvider.getInstance().getSQLString(15010, null);
            RelationalAPI.getInstance().execute(updateTimeSQL);

        } catch (Exception e) {
            logger.warning("Trying to update value for last_patched_time as null in InstallPatchStatus");
            e.printStackTrace();
        }
    }

    /**
     * True only for a TASK_ID whose row has TYPE 4 and TASKNAME exactly "ScanDevice". A missing
     * row or any exception gives false.
     */
    public boolean isScanTask(Long taskId) {
        Row r;

        try {

            SelectQuery sq = new SelectQueryImpl(Table.getTable("TaskDetails"));
            Criteria crit = new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), (Object) taskId, 0);
            sq.addSelectColumn(Column.getColumn(null, "*"));
            sq.setCriteria(crit);
            DataObject dobj = SyMUtil.getPersistence().get(sq);
            if (dobj.isEmpty()) {
                return false;
            } else {
                r = dobj.getFirstRow("TaskDetails");
                Integer type = (Integer) r.get("TYPE");
                String taskName = (String) r.get("TASKNAME");
                // A null TYPE or TASKNAME throws here and ends in the catch, which returns false.
                if (type == 4 && taskName.equals("ScanDevice")) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
            logger.info(e.getMessage());
        }
        return false;
    }

    public static Object getMaxOfValue(SelectQuery query, String tableName, String columnName, Criteria criteria) throws Exception {
        String sourceMethod = "getMaxOfValue";
        // This changes the caller's query: it adds the MAXIMUM column and, when criteria is given,
        // replaces any criteria already set.
        Column selCol = new Column(tableName, columnName);
        selCol = selCol.maximum();
        selCol.setColumnAlias("MAXIMUM");
        query.addSelectColumn(selCol);
        if (criteria != null) {
            query.setCriteria(criteria);
        }
        Object resultVal = null;
        try {
            DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(query);
            // If several rows come back, the last value wins. If none come back, the method
            // returns null.
            while (ds.next()) {
                resultVal = ds.getValue("MAXIMUM");
            }
            return resultVal;
        } catch (Exception ex) {
            throw ex;
        }
    }
            
    /**
     * Returns the stored value, or null when no row matches or the lookup fails.
     */
    public static String getCrawlerParam(String paramKey){
        try {
            Column col = Column.getColumn("CrawlerParams", "PARAM_NAME");
            Criteria criteria = new Criteria(col, paramKey, 0, false);
            DataObject sharefolderDO = DataAccess.get("CrawlerParams", criteria);
            if (sharefolderDO.isEmpty()) {
                return null;
            }
            Row sfrow = sharefolderDO.getFirstRow("CrawlerParams");
            String paramValue = (String) sfrow.get("PARAM_VALUE");
            return paramValue;
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while getting data from table - CrawlerParams");
            ex.printStackTrace();
        }
        return null;
    }
    
    
    public static void updateCrawlerParam(String paramName, String paramValue) {
        try {

            // The whole table is loaded and the row is found in memory. A missing name becomes a
            // new row, so one call both inserts and updates.
            DataObject crawlerParamsDO = DataAccess.get("CrawlerParams", (Criteria) null);
    
            // This uses the same fourth argument as getCrawlerParam, so the read and the write
            // match the same row for a given name.
            Criteria criteria = new Criteria(Column.getColumn("CrawlerParams", "PARAM_NAME"), paramName, 0, false);
            Row crawlerParamRow = crawlerParamsDO.getRow("CrawlerParams", criteria);
            if (crawlerParamRow == null) {
            	crawlerParamRow = new Row("CrawlerParams");
            	crawlerParamRow.set("PARAM_NAME", paramName);
            	crawlerParamRow.set("PARAM_VALUE", paramValue);                
            	crawlerParamsDO.addRow(crawlerParamRow);
                logger.log(Level.FINER, "Parameter added in DB:- param name: " + paramName + "  param value: " + paramValue);
            } else {
            	crawlerParamRow.set("PARAM_VALUE", paramValue);  
                crawlerParamsDO.updateRow(crawlerParamRow);
                logger.log(Level.FINER, "Parameter updated in DB:- param name: " + paramName + "  param value: " + paramValue);
            }
            // The table write comes before the cache update, so a failed write throws past the
            // cache call and the cache is left unchanged.
            SyMUtil.getPersistence().update(crawlerParamsDO);
            addOrUpdateCrawlerParamsCache(paramName, paramValue);
            
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while updating Parameter:" + paramName + " in DB.", ex);
        }
    }
    
    /**
     * The first row with the name is updated, or a new row is added when none exists.
     */
    public void setPatchDBParam(String paramName,String paramValue){
        try {
            Criteria criteria = new Criteria(Column.getColumn("PatchDBDetails", "PARAM_NAME"), paramName, 0);
            DataObject dataObject = SyMUtil.getPersistence().get("PatchDBDetails", criteria);
            if (!dataObject.isEmpty()) {
                Row r = dataObject.getFirstRow("PatchDBDetails");
                r.set("PARAM_VALUE", paramValue);
                dataObject.updateRow(r);
            } else {
                Row r = new Row("PatchDBDetails");
                r.set("PARAM_NAME", paramName);
                r.set("PARAM_VALUE", paramValue);
                dataObject.addRow(r);
            }
            SyMUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * On SAS the XML is built in the calling thread. Otherwise the same work is queued to the
     * asynchThreadPool scheduler under operation type "102".
     */
    public void generateCpsXml(Long custId) {
        if (CustomerInfoUtil.isSAS()) {
            generateCpsXmlInAsyncThread(custId);
        } else {
            String taskClassName = "com.me.uems.patch_mgmt.task.AsynPatchTask";
            HashMap taskInfoMap = new HashMap();
            taskInfoMap.put("schedulerTime", System.currentTimeMillis());
            Properties taskProps = new Properties();
            taskProps.put("customerID", custId);
            taskProps.put("OPERATION_TYPE", "102");
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(taskClassName, taskInfoMap, taskProps, "asynchThreadPool");
        }
    }
    public void generateCpsXmlInAsyncThread(final Long custId) {
        try {
            // The file is produced only when the PATCH_APPROVAL setting is enabled for this
            // customer. Otherwise the method does nothing.
            boolean isManualApprovedEnabled = isgeneralPatchSettingsEnabled(custId, "PATCH_APPROVAL");
            if (isManualApprovedEnabled) {
                String fileName = "approved-patches.xml";
                String clientdatadir = DCMetaDataUtil.getInstance().getClientDataDir(custId);
                String fileNameAbsolute = clientdatadir + File.separator + fileName;
                SelectQuery sq = new SelectQueryImpl(Table.getTable("CustomerPatchStatus"));
                sq.addSelectColumn(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"));
                sq.addSelectColumn(Column.getColumn("CustomerPatchStatus", "PATCH_ID"));
                sq.addSelectColumn(Column.getColumn("CustomerPatchStatus", "UPDATED_TIME"));
                Criteria crit = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), (Object) 211, 0); //No I18N
                crit = crit.and(new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), custId, 0));
                sq.setCriteria(crit);
                DataObject dobj = SyMUtil.getPersistence().get(sq);
                Iterator rowIterator = dobj.getRows("CustomerPatchStatus");
                // Store the updated time in seconds instead of milliseconds
                while(rowIterator.hasNext()){
                	Row row = (Row) rowIterator.next();
                	Long timeInms = (Long) row.get("UPDATED_TIME");
                	// Only the in-memory rows are changed to seconds, and integer division drops
                	// the remainder: 5500 ms becomes 5. The object is never written back, so the
                	// stored column keeps milliseconds.
                	row.set("UPDATED_TIME",(timeInms/1000));
                	dobj.updateRow(row);
                }
                DCMetaDataUtil.getInstance().generateXML(dobj, fileNameAbsolute);
                    DCMetaDataUtil.getInstance().generateCompressedFileIfNeeded(fileNameAbsolute);
                String directory = "client-data" + File.separator + custId;
                DCMetaDataUtil metaDataUtil = DCMetaDataUtil.getInstance();
                metaDataUtil.addOrUpdateCustomerMeta("approved-patches", custId);
                metaDataUtil.generateCustomerMetaData(custId);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Unable to generate approvedpatches.xml");
            e.printStackTrace();
        }
    }
    public void updateMetaData(String mode, Long customerID) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDomain"));
        query.addJoin(new Join("ManagedDomain", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        query.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME"));
        Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), (Object) customerID, 0);
        query.setCriteria(criteria);
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        try {
            conn = relapi.getConnection();
            DataSet dataSet = relapi.executeQuery(query, conn);
            while (dataSet.next()) {
                // Index 1 is DOMAIN_NETBIOS_NAME, the only selected column.
                String domain = (String) dataSet.getValue(1);
                DCMetaDataUtil.getInstance().addOrUpdateMetaData(mode, customerID, domain);
            }
            dataSet.close();
        } catch (Exception ex) {
            logger.log(java.util.logging.Level.WARNING, "Exception while setting meta data params", ex);
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
                // This runs in finally, so metadata for the mode is generated even when the domain
                // query failed or returned no rows.
                DCMetaDataUtil.getInstance().generateMetaData(customerID, true, new String[]{mode}, "PATCH");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    public void generateCollnPatchVersionXML(Long customerId){
	    try{
	        if(customerId != null) {
	            String fileName = "collnpatchversion.xml";
	            String clientdatadir = DCMetaDataUtil.getInstance().getClientDataDir(customerId);
	             String directory = "client-data" + File.separator + customerId; //NOI18N
	            SelectQuery sq = new SelectQueryImpl(Table.getTable("CollnPatchVersion"));
	            Join join1 = new Join("CollnPatchVersion", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2);
	            sq.addJoin(join1);
	            Join join2 = new Join("Collection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2);
	            sq.addJoin(join2);
	            Criteria crit = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerId, 0);
	            sq.setCriteria(crit);
	            sq.addSelectColumn(Column.getColumn("CollnPatchVersion", "*"));
	            DataObject collPatchVersionDO = SyMUtil.getPersistence().get(sq);
	            // With no collection rows for the customer, the version data is removed and no XML
	            // is written, so no stale file stays behind.
	            if (collPatchVersionDO.isEmpty()) {
	                new PatchConfigUtil().deleteCollnVersionDataIfReq(customerId);
	                return;
	            }
	            String fileNameAbsolute = clientdatadir + File.separator + fileName;
	            // The old file is removed first, so the generated XML starts from a fresh file.
	            File f = new File(fileNameAbsolute);
	            if (f.exists()) {
	                f.delete();
	            }
	            DCMetaDataUtil metaDataUtil = DCMetaDataUtil.getInstance();
	            metaDataUtil.generateXML(collPatchVersionDO, fileNameAbsolute);
	            metaDataUtil.addOrUpdateMasterRepository("collnpatchversion", directory, fileName, DCMetaDataUtil.DS_GLOBAL_DATA, customerId); // NOI18N
	            metaDataUtil.generateMasterMetaData(customerId);
	        } else {
	            // A null customer id goes straight to the cleanup call with null and writes no
	            // file.
	            new PatchConfigUtil().deleteCollnVersionDataIfReq(null);
	        }
	    }catch (Exception e) {
	        e.printStackTrace();
	    }
	    
    }
    
    public void deleteCollnPatchVersionXML(Long customerId){
	    try {
	        // A null customer id does nothing.
	        if(customerId!=null){
	        String fileName = "collnpatchversion.xml";
	        String clientdatadir = DCMetaDataUtil.getInstance().getClientDataDir(customerId);
	        String fileNameAbsolute = clientdatadir + File.separator + fileName;
	        File file = new File(fileNameAbsolute);
	        if (file.exists()) {
	            file.delete();
	        }
	        // This delete matches on the file name alone, not on the customer.
	        Criteria crit = new Criteria(Column.getColumn("MasterRepository", "REPOSITORY_FILE_NAME"), fileName,0);			
	        SyMUtil.getPersistence().delete(crit);                    
	        DCMetaDataUtil.getInstance().generateMasterMetaData(customerId);
	    }
	    }catch (Exception e) {
	        e.printStackTrace();
	    }
    }
    
    public HashMap getPatchCountHash(Long loginID, Long customerID) {
        HashMap countMap = new HashMap();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ScopePatchReports"));
            selectQuery.addJoin(new Join("ScopePatchReports", "TechnicianScopeRel", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, 2));
            Criteria techCriteria = new Criteria(Column.getColumn("TechnicianScopeRel", "TECH_ID"), loginID, 0);
            selectQuery.addSelectColumn(Column.getColumn("ScopePatchReports", "*"));
            Criteria criteria = techCriteria;
            boolean isAllMgdTech = DCCoreUserHandler.isUserManagingAllComputers(loginID);
            // An MSP technician who manages all computers is further limited to the customer's
            // summary scope. Other technicians are filtered by TECH_ID alone.
            if (CustomerInfoUtil.getInstance().isMSP() && isAllMgdTech) {
                Criteria custCriteria = new Criteria(Column.getColumn("TechnicianScopeRel", "SUMMARY_SCOPE_ID"), getSummaryScopeIdForCustomer(customerID), 0);
                criteria = criteria.and(custCriteria);
            }
            selectQuery.setCriteria(criteria);
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                // Only the first matching row is used. With no rows, or on error, the map is
                // empty.
                Row row = dataObject.getFirstRow("ScopePatchReports");
                countMap.put("missingCount", (Integer) row.get("MISSING_PATCHES"));
                countMap.put("installedCount", (Integer) row.get("INSTALLED_PATCHES"));
                countMap.put("applicableCount", (Integer) row.get("APPLICABLE_PATCHES"));
                countMap.put("allSysCount", (Integer) row.get("TOTAL_SYSTEMS"));
                countMap.put("highlyVulCount", (Integer) row.get("HIGHLY_VULNERABLE_COUNT"));
                countMap.put("vulCount", (Integer) row.get("MODERATE_VULNERABLE_COUNT"));
                countMap.put("healthyCount", (Integer) row.get("HEALTHY_COUNT"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return countMap;
    }
    public HashMap getSuppPatchCountHash() {
        HashMap countMap = new HashMap();
        try {
            // Only these two names are read, and values stay strings. A name with no row is absent
            // from the map.
            Criteria criteria = new Criteria(Column.getColumn("PatchReportDetails", "PARAM_NAME"), (Object[]) new String[]{"NEW_PATCHES_COUNT", "ALL_PATCHES_COUNT"}, 8);
            DataObject dataObject = DataAccess.get("PatchReportDetails", criteria);
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("PatchReportDetails");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    countMap.put((String) row.get("PARAM_NAME"), (String) row.get("PARAM_VALUE"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return countMap;
    }
 
    public JSONObject convertPatchStringToJSONObject(String strXML) throws Exception
    {
        String sourceMethod = "convertPatchStringToJSONObject";
        SyMLogger.debug(logger, sourceClass, sourceMethod, "Entered the function!!");
        try{
            // Null input is rejected with a plain Exception before parsing. A parse failure is
            // rethrown as JSONException.
            if(strXML == null){
                SyMLogger.warning(logger, sourceClass, sourceMethod, "Converted PatchData is null!!");
                throw new Exception("Converted InputSource is null!!");
            }
            JSONObject patchData = new JSONObject(strXML);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Successfully converted the PatchData to JSONObject.");
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Leaving the function!!");
            return patchData;
        }
        catch(JSONException exp){
            SyMLogger.warning(logger, sourceClass, sourceMethod, "JSONException while converting data to JSONObject.");
            throw exp;
        }
        catch(Exception exp){
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while converting data to JSONObject. ", exp);
            throw exp;
        }
    }
    public Properties convertDOToProps(DataObject dataObject)
    {
        String sourceMethod = "convertDOToProps";
        Properties props = new Properties();
        try
        {
            Iterator iter = dataObject.getRows("AgentParams");
            while(iter.hasNext())
            {
                Row paramsRow = (Row)iter.next();
                String key = (String) paramsRow.get("PARAM_NAME");
                String value = (String) paramsRow.get("PARAM_VALUE");
                // A null name or value makes Properties.put throw NullPointerException. The catch
                // handles only DataAccessException, so that error reaches the caller.
                props.put(key, value);
            }
        }
        catch(DataAccessException ex)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod,
                    "Exception while converting agent-params-data to props", ex);
        }
        return props;
    }
    
    public Long[] getLongArrayFromDO(DataObject dataObject, String tableName, String columnName ){
        Long[] valueArray = null;
        try{
            List valueList = new ArrayList(); 
            Iterator iterator = dataObject.getRows(tableName);
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                // The row check guards against null rows from the iterator. A null cell value is
                // still added.
                if(row != null){
                    valueList.add((Long) row.get(columnName));
                }
            }
            // When there are no rows this returns null, not an empty array. Null column values are
            // kept as null entries.
            if(valueList != null && valueList.size() > 0){
               valueArray = (Long[])valueList.toArray(new Long[0]);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return valueArray;
    }
}
