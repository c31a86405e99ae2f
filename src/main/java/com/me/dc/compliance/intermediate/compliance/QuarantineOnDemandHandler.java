/*
 * Keeps the ExcludeQuarantinePolicy table in step with on-demand quarantine exclusions and
 * publishes the result to agents. Each public method loads ExcludeQuarantinePolicy rows for the
 * given resource IDs and changes them in memory. It then commits them with DataAccess.update,
 * serialises the same DataObject to quarantine-exclusion.json in the customer's
 * quarantine-resources client-data folder, refreshes customer metadata and queues an agent request
 * of type 601. The methods share no instance state, and each wraps all its steps in one try block,
 * so a failure at any step is logged and the steps after it, such as the file write and the agent
 * request, are skipped.
 */
package com.me.dc.compliance.intermediate.compliance;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.adventnet.sym.server.agent.request.AgentRequestHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QuarantineOnDemandHandler {

    static String className = QuarantineOnDemandHandler.class.getName();
    /**
     * Logger named after the fully qualified class name; every method reports its failures here at
     * SEVERE.
     */
    static Logger logger = Logger.getLogger(className);
    public final int WINDOWS = 1;

    /**
     * Generate quarantine-exclusion.json when we exclude resources from quarantine
     *
     * @param customerID
     * @param resourceIdList
     */
    public void generateExcludeQuarantineJson(Long customerID, ArrayList resourceIdList) {
        try{
            // Only resources that already have a QuarantineResourceStatus row are acted on; IDs in
            // the list without one are passed over by the loop below.
            Criteria quarantineCriteria = new Criteria(Column.getColumn("QuarantineResourceStatus", "RESOURCE_ID"),resourceIdList.toArray(), QueryConstants.IN);
            DataObject dataObject = DataAccess.get("QuarantineResourceStatus", quarantineCriteria);
            
           
            Criteria excludeCriteria = new Criteria(Column.getColumn("ExcludeQuarantinePolicy", "RESOURCE_ID"), resourceIdList.toArray(), QueryConstants.IN);
            // Loaded up front so each resource's exclusion row can be found in memory with getRow
            // instead of running a query per resource.
            DataObject excludeObject = DataAccess.get("ExcludeQuarantinePolicy",excludeCriteria);
            // With no quarantine status rows, nothing is deleted, written or sent, and the method
            // returns quietly.
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("QuarantineResourceStatus");
                while (iterator.hasNext()) {
                    Row updateRow = (Row) iterator.next();
                    Long resourceId = (Long) updateRow.get("RESOURCE_ID");
                    Row excludeRow = excludeObject.getRow("ExcludeQuarantinePolicy", new Criteria(new Column("ExcludeQuarantinePolicy", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
                    if (excludeRow != null) {
                        // The deletion is only marked on the DataObject here; the database sees it
                        // at the update below.
                        excludeObject.deleteRow(excludeRow);
                    }
                }
                DataAccess.update(excludeObject);
                // The JSON reflects excludeObject after deletion, so it holds the remaining
                // exclusion rows among the requested IDs: for IDs [10, 11] where only 10 is
                // quarantined, 10's exclusion row is dropped and 11's row, if it has one, stays in
                // the file.
                String excludeQuarantine = Do2JsonConverter.getJsonString(excludeObject);
                String filePath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + customerID + File.separator + "quarantine-resources";
                String fileName = "quarantine-exclusion.json";
                // Creates the per-customer quarantine-resources folder on first use so the write
                // below has a parent directory.
                boolean exists = ApiFactory.getFileAccessAPI().isFileExists(filePath);
                if (!exists) {
                    ApiFactory.getFileAccessAPI().createDirectory(filePath);
                }
                filePath = filePath + File.separator + fileName;

                // getBytes is called without a charset, so the file is encoded in the platform
                // default charset.
                ApiFactoryProvider.getFileAccessAPI().writeFile(filePath, excludeQuarantine.getBytes());
                // The metadata entry is added or updated before generateCustomerMetaData runs, so
                // the regenerated metadata is built after the QuarantineComplianceExclusion
                // update.
                DCMetaDataUtil.getInstance().addOrUpdateCustomerMeta("QuarantineComplianceExclusion", customerID.longValue());
                DCMetaDataUtil.getInstance().generateCustomerMetaData(customerID);

                // The agent request carries the quarantine status DataObject and the full input ID
                // list, not the exclusion rows.
                AgentRequestHandler.getInstance().createAndAddAgentRequest(
                        601, dataObject,resourceIdList,"reqKey",-1L,1);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while generating json for exclude on-demand handling", ex);
        }
    }
    
     /**
     * Generate quarantine-exclusion.json when we extend exclude period of resource
     *
     * @param customerID
     * @param resourceIdList
     * @param days
     * @param userId
     */
    public void generateExtendExcludeQuarantineJson(Long customerID, ArrayList resourceIdList,int days,Long userId) {
        try{
            Criteria quarantineCriteria = new Criteria(Column.getColumn("QuarantineResourceStatus", "RESOURCE_ID"),resourceIdList.toArray(), QueryConstants.IN);
            DataObject dataObject = DataAccess.get("QuarantineResourceStatus", quarantineCriteria);
            
            Criteria excludeCriteria = new Criteria(Column.getColumn("ExcludeQuarantinePolicy", "RESOURCE_ID"), resourceIdList.toArray(), QueryConstants.IN);
            DataObject excludeObject = DataAccess.get("ExcludeQuarantinePolicy", excludeCriteria);
            // As in the method above, only resources with a QuarantineResourceStatus row are
            // processed; with none, the method writes and sends nothing.
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("QuarantineResourceStatus");
                while (iterator.hasNext()) {
                    Row updateRow = (Row) iterator.next();
                    Long resourceId = (Long) updateRow.get("RESOURCE_ID");
                    Row excludeRow = excludeObject.getRow("ExcludeQuarantinePolicy", new Criteria(new Column("ExcludeQuarantinePolicy", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
                    if (excludeRow != null) {
                        // An existing exclusion is lengthened from its previous end, not from now:
                        // EXCLUDED_TILL 1,000,000,000,000 with days 2 becomes 1,000,172,800,000,
                        // that is 2 x 86,400,000 ms later.
                        Long lastEpochTime = (Long)excludeRow.get("EXCLUDED_TILL");
                        // The long literal makes the product long arithmetic, so a large days
                        // value does not overflow int.
                        Long currentEpochTime = lastEpochTime + (86400000L * days);
                        excludeRow.set("DAYS", days);
                        excludeRow.set("USER_ID", userId);
                        excludeRow.set("EXCLUDED_TILL", currentEpochTime); 
                        excludeObject.updateRow(excludeRow);
                    }
                    else{
                        // A quarantined resource with no exclusion gets a new row that starts now
                        // and ends days later; EXCLUDED_ON is set only on this path.
                        Row addExcludeRow = new Row("ExcludeQuarantinePolicy");
                        addExcludeRow.set("RESOURCE_ID", resourceId);
                        addExcludeRow.set("DAYS", days);
                        addExcludeRow.set("USER_ID", userId);
                        Long updatedTime = System.currentTimeMillis();
                        Long currentEpochTime = updatedTime + (86400000L * days);
                        addExcludeRow.set("EXCLUDED_ON", updatedTime);
                        addExcludeRow.set("EXCLUDED_TILL", currentEpochTime); 
                        excludeObject.addRow(addExcludeRow);
                    }
                }
                // Commits both the updated and the added rows in one call before the file is
                // rewritten.
                DataAccess.update(excludeObject);
                String data = Do2JsonConverter.getJsonString(excludeObject);
                String filePath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + customerID + File.separator + "quarantine-resources";
                String fileName = "quarantine-exclusion.json";
                boolean exists = ApiFactory.getFileAccessAPI().isFileExists(filePath);
                if (!exists) {
                    ApiFactory.getFileAccessAPI().createDirectory(filePath);
                }
                filePath = filePath + File.separator + fileName;

                ApiFactoryProvider.getFileAccessAPI().writeFile(filePath, data.getBytes());
                DCMetaDataUtil.getInstance().addOrUpdateCustomerMeta("QuarantineComplianceExclusion", customerID.longValue());
                DCMetaDataUtil.getInstance().generateCustomerMetaData(customerID);        
                AgentRequestHandler.getInstance().createAndAddAgentRequest(
                        601, dataObject, resourceIdList, "reqKey", -1L, 1);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while generating json for extend exclude on-demand handling", ex);
        }
    }
    
    /**
     * Generate quarantine-exclusion.json when we extend exclude period of ToBeQuarantineResource
     *
     * @param customerID
     * @param resourceIdList
     * @param days
     * @param userId
     * This method is to be used when we exclude resources which is part of to_be_quarantine phase
     * The grace period is taken as MAX(TO_BE_ISOLATED_TIME) for a resource from QuarantinePolicyStatus
     */
    public void generateExtendToBeQuarantineJson(Long customerID, ArrayList resourceIdList,int days,Long userId) {
        try{
            // Unlike the other two methods, nothing checks that the resources are quarantined:
            // every ID in the list gets a new exclusion row.
            Criteria excludeCriteria = new Criteria(Column.getColumn("ExcludeQuarantinePolicy", "RESOURCE_ID"), resourceIdList.toArray(), QueryConstants.IN);
            DataObject excludeObject = DataAccess.get("ExcludeQuarantinePolicy", excludeCriteria);
             
            Criteria resourceCriteria = new Criteria(Column.getColumn("QuarantineResourceStatus", "RESOURCE_ID"),resourceIdList.toArray(), QueryConstants.IN);
            DataObject resourceObject = DataAccess.get("QuarantineResourceStatus", resourceCriteria);
            Iterator iterator = resourceIdList.iterator();
            while(iterator.hasNext()){
                // List elements must be Long; any other type throws ClassCastException, which the
                // outer catch logs before anything has been committed.
                Long resourceID = (Long) iterator.next();
                    SelectQuery graceQuery = new SelectQueryImpl(Table.getTable("QuarantinePolicyStatus"));
                    graceQuery.setCriteria(new Criteria(Column.getColumn("QuarantinePolicyStatus", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
                    Column resourcePolicy = new Column("QuarantinePolicyStatus", "RESOURCE_ID");
                    // MAX over TO_BE_ISOLATED_TIME, grouped by RESOURCE_ID, yields at most one row
                    // per resource: the latest scheduled isolation time across its policies.
                    Column gracePeriod = new Column("QuarantinePolicyStatus", "TO_BE_ISOLATED_TIME").maximum();
                    gracePeriod.setColumnAlias("TO_BE_ISOLATED_TIME");
                    graceQuery.addSelectColumn(resourcePolicy);
                    graceQuery.addSelectColumn(gracePeriod);
                    List groupColList = new ArrayList();
                    groupColList.add(resourcePolicy);
                    GroupByClause groupByClause = new GroupByClause(groupColList);
                    graceQuery.setGroupByClause(groupByClause);
                    Long updatedTime = System.currentTimeMillis();
                    // Defaults to now, so a resource with no QuarantinePolicyStatus rows is
                    // excluded for days counted from the current time.
                    Long graceTime = updatedTime;
                    DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(graceQuery);
                    if (dmDataSetWrapper.next()) {
                        graceTime = (Long) dmDataSetWrapper.getValue("TO_BE_ISOLATED_TIME");
                    }
                    // For a latest isolation time T and days 5, EXCLUDED_TILL becomes T +
                    // 432,000,000 ms.
                    Long currentEpochTime = graceTime + (86400000L * days);
                    
                    Row addExcludeRow = new Row("ExcludeQuarantinePolicy");
                    addExcludeRow.set("RESOURCE_ID", resourceID);
                    addExcludeRow.set("DAYS", days);
                    addExcludeRow.set("USER_ID", userId);
                    addExcludeRow.set("EXCLUDED_ON", updatedTime);
                    addExcludeRow.set("EXCLUDED_TILL", currentEpochTime); 
                    excludeObject.addRow(addExcludeRow);
                    
                    // The matching QuarantineResourceStatus row, if any, gets the same start and
                    // end times, so both tables carry the same exclusion window.
                    Row updateResRow = resourceObject.getRow("QuarantineResourceStatus", new Criteria(new Column("QuarantineResourceStatus", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
                    if (updateResRow != null) {
                        updateResRow.set("EXCLUDED_ON", updatedTime);
                        updateResRow.set("EXCLUDED_TILL", currentEpochTime); 
                        resourceObject.updateRow(updateResRow);
                    }
            }
            // Exclusions are committed first, then resource status; the file is written only after
            // both calls return.
            DataAccess.update(excludeObject);
            DataAccess.update(resourceObject);
            String data = Do2JsonConverter.getJsonString(excludeObject);
            String filePath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + customerID + File.separator + "quarantine-resources";
            String fileName = "quarantine-exclusion.json";
            
            boolean exists = ApiFactory.getFileAccessAPI().isFileExists(filePath);
            if (!exists) {
                ApiFactory.getFileAccessAPI().createDirectory(filePath);
            }
            filePath = filePath + File.separator + fileName;
            ApiFactoryProvider.getFileAccessAPI().writeFile(filePath, data.getBytes());
            DCMetaDataUtil.getInstance().addOrUpdateCustomerMeta("QuarantineComplianceExclusion", customerID.longValue());
            DCMetaDataUtil.getInstance().generateCustomerMetaData(customerID);        
            // Unlike the other methods, the agent request is built from the exclusion DataObject
            // rather than from the quarantine status rows.
            AgentRequestHandler.getInstance().createAndAddAgentRequest(
                    601, excludeObject, resourceIdList, "reqKey", -1L, 1);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while generating json for To be Quarantine extend exclude on-demand handling", ex);
        }
    }
}
