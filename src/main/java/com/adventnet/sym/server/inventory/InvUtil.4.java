package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SoMAgentSettingsUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvUtil
{
    private static Logger logger = Logger.getLogger("InventoryLog");
    private static String sourceClass = "InvUtil";

    /**
     * Builds a map from PARAM_NAME to PARAM_VALUE. A later row with the same name overwrites the
     * earlier one. A null name or value makes Hashtable.put throw NullPointerException, which this
     * catch does not cover. Returns null on DataAccessException.
     */
    public Hashtable getAgentParamsHash(DataObject dataObject)
    {
       String sourceMethod = "getAgentParamsHash";
       Hashtable ht = new Hashtable();
       try 
        { 
            Iterator iter = dataObject.getRows("AgentParams");
	    while(iter.hasNext())
		{
		    Row agentParamsRow = (Row)iter.next();
		    String paramName = (String)agentParamsRow.get("PARAM_NAME");
		    String paramValue = (String)agentParamsRow.get("PARAM_VALUE");
		    ht.put(paramName,paramValue);
		}
          return ht;
      } catch(DataAccessException e) {
          SyMLogger.error(logger, sourceClass, sourceMethod, "Exception when closing connections ", e);
      }
      return null;
	 
    }
    /**
     * Returns null when technicianID is null, and also when the technician manages all computers
     * outside an MSP setup. Otherwise the technician condition is ANDed onto criteria, or returned
     * alone when criteria is null. An exception also yields null.
     */
    public static Criteria getTechnicianCriteria(Long technicianID, Criteria criteria, String tableName, String columnName) {
       String sourceMethod = "getTechnicianCriteria";
        try {
            if(technicianID == null || (DMUserHandler.isUserManagingAllComputers(technicianID) && !CustomerInfoUtil.getInstance().isMSP())) {
                return null;
            }
                Criteria technicianCriteria = new Criteria(Column.getColumn(tableName, columnName), technicianID, 0);
                if(criteria == null) {
                    return technicianCriteria;
                }
                return criteria.and(technicianCriteria);
            
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception when getting Technician Criteria : ", e);
        }
        return null;
    }
    /**
     * True only when a CustomGroup row with this ID satisfies both the type and the category
     * conditions. A missing row or any exception gives false.
     */
    public static boolean checkCGTypeAndCategoryForInventory(Long customGroupID){
        String sourceMethod = "checkCGTypeAndCategoryForInventory";
        try {
            Criteria cgType = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), Integer.valueOf(1), 0);
            cgType = cgType.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), Integer.valueOf(2), 1));
            cgType = cgType.and(new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), customGroupID, 0));
            DataObject dataObject = SyMUtil.getPersistence().get("CustomGroup", cgType);
            if (dataObject == null || dataObject.isEmpty()) {
                return false;
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while checking the CG Type and Category : ", e);
            return false;
        }
        return true;
    }
    /**
     * Returns true only when every distinct ID is visible to the technician. Any exception caught
     * here gives false.
     */
    public static boolean checkIfResourceManaged(List<Long> resourceIDList, long techID) {
        String sourceMethod = "checkIfResourceManaged";
        // Duplicates are dropped so the row count can be compared with the number of distinct IDs;
        // for example, [3, 3, 4] becomes a set of size 2, which is matched against a count of 2.
        Set<Long> resourceIDs = new LinkedHashSet(resourceIDList);
        // MSP setups check resources against the current customer. An admin-role technician passes
        // without any query.
        if(CustomerInfoUtil.getInstance().isMSP()){
            if(DMUserHandler.isUserInAdminRole(techID)) {
                return true;
            }
            try {
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
                Join userJoin;
                Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"),customerId, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"),resourceIDs.toArray(), 8));

                // Technicians who do not manage all computers see only resources mapped to their
                // login, so the join narrows the count.
                if(!DMUserHandler.isUserManagingAllComputers(techID)) {
                    userJoin = new Join("Resource", "UserResourceMapping", new String[] {
                                "RESOURCE_ID"
                            }, new String[] {
                                "RESOURCE_ID"
                            }, 2);
                    selectQuery.addJoin(userJoin);
                    criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"),techID, 0));
                }
                selectQuery.setCriteria(criteria);
                selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID").count());
                    Connection conn = null;
                    DataSet dataSet = null;
                    try {
                        RelationalAPI relationalAPI = RelationalAPI.getInstance();
                        conn = relationalAPI.getConnection();
                        dataSet = relationalAPI.executeQuery(selectQuery, conn);
                        while(dataSet.next()){
                            int resourceCount = Integer.parseInt(dataSet.getValue(1).toString());
                            // A smaller count means at least one ID is outside this customer or
                            // not mapped to the technician.
                            if (resourceCount != resourceIDs.size()) {
                                return false;
                            }
                            // Even when every resource matches, the technician must also be mapped
                            // to the current customer.
                            Criteria newCriteria = new Criteria(Column.getColumn("LoginUserCustomerMapping", "CUSTOMER_ID"), customerId, 0);
                            newCriteria = newCriteria.and(new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), techID, 0));
                            try {
                                DataObject dataObject = SyMUtil.getPersistence().get("LoginUserCustomerMapping", newCriteria);
                                if(dataObject != null && !dataObject.isEmpty()){
                                     return true;
                                }
                                 return false;
                            }
                            catch(DataAccessException e) {
                                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception when getting managed computer status : ", e);
                            }
                        }
                    } catch(Exception e) {
                        SyMLogger.error(logger, sourceClass, sourceMethod, "Exception when getting managed computer status : ", e);
                    }finally{
                        try{
                             if(conn!=null){
                                 conn.close();
                             }
                             if(dataSet!=null){
                                 dataSet.close();
                             }
                        }
                        catch(Exception e){
                            SyMLogger.debug(logger, sourceClass, sourceMethod, "Could not close the connection!!"+e);
                        }

                    }
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Error while checking if user is managing the computers", ex);
                return false;
            }
        } else{
            // Outside MSP, a technician managing all computers passes without a query. Otherwise
            // the number of their mappings to the given IDs must equal the number of distinct IDs.
            if(DMUserHandler.isUserManagingAllComputers(techID)) {
                return true;
            } else {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UserResourceMapping"));
                Criteria criteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"),techID, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "RESOURCE_ID"),resourceIDs.toArray(), 8));
                selectQuery.setCriteria(criteria);
                selectQuery.addSelectColumn(Column.getColumn("UserResourceMapping", "RESOURCE_ID").count());
                    Connection conn = null;
                    DataSet dataSet = null;
                    try {
                        RelationalAPI relationalAPI = RelationalAPI.getInstance();
                        conn = relationalAPI.getConnection();
                        dataSet = relationalAPI.executeQuery(selectQuery, conn);
                        while(dataSet.next()){
                            int resourceCount = Integer.parseInt(dataSet.getValue(1).toString());
                            if (resourceCount == resourceIDs.size()) {
                                return true;
                            }
                       }
                    } catch(Exception e) {
                        SyMLogger.error(logger, sourceClass, sourceMethod, "Exception when getting managed computer status : ", e);
                    }finally{
                        try{
                            if(conn!=null){
                                conn.close();
                            }
                            if(dataSet!=null){
                                dataSet.close();
                            }
                        }
                        catch(Exception e){
                            SyMLogger.debug(logger, sourceClass, sourceMethod, "Could not close the connection!!"+e);
                        }
                    }
            }
        }
        return false;
    }
    /**
     * Users in the All_Managed_Computer role pass without a query. Otherwise a resource with this
     * exact name and type must exist for the technician, and a query failure gives false.
     */
    public static boolean checkIfResourceManaged(String filterValue, int ares_type, long techID) {
        String sourceMethod = "checkIfResourceManaged";
        boolean isAllManagedComputersTechnician = DMUserHandler.isUserInRole(techID, "All_Managed_Computer");
        if(!isAllManagedComputersTechnician) {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
            Criteria criteria = new Criteria(new Column("Resource", "NAME"), filterValue, 0);
            criteria = criteria.and(new Criteria(new Column("Resource", "RESOURCE_TYPE"), ares_type, 0));
            // Type 1 is matched through the direct resource mapping. Type 101 is matched through
            // the custom group mapping on GROUP_RESOURCE_ID. For any other type, no technician
            // condition is added, so any resource with this name and type passes.
            if(ares_type == 1)
            {
                selectQuery.addJoin(new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                criteria = criteria.and(new Criteria(new Column("UserResourceMapping", "LOGIN_ID"), techID, 0));
            }
            else if(ares_type == 101)
            {
                selectQuery.addJoin(new Join("Resource", "UserCustomGroupMapping", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, 2));
                criteria = criteria.and(new Criteria(new Column("UserCustomGroupMapping", "LOGIN_ID"), techID, 0));
            }
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            try {
                DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                if(dataObject == null || dataObject.isEmpty()) {
                    return false;
                }
            }
            catch(DataAccessException e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception when getting managed computer status : ", e);
                return false;
            }
        }
        else
        {
            return true;
        }
        return true;
    }
    public static boolean isSQLInjectionAttempted(String sql){
        
        try{
            // Lowercasing first lets the and/or/x/y alternatives match input in any case. An
            // exception during the check is logged and treated as no match.
            sql = sql.toLowerCase();
            if(sql.matches("(`|\\\\|\\/|@|'='|#|--|((1|0|x|y)\\s*(and|or|=)\\s*(1|0|x|y)))")){
                String sourceMethod = "isSQLInjectionAttempted";
                String message = "An attempt to SQL Injection noticed in :" + sql;
                SyMLogger.warning(logger, sourceClass, sourceMethod, message);
                return true;
            }
            return false;
        }catch(Exception e){
            String sourceMethod = "isSQLInjectionAttempted";
            String message = "Exception Occurred while validating SQL:" + sql;
            SyMLogger.error(logger, sourceClass, sourceMethod, message, e);
            return false;
        }
    }
  
    /**
     * Admins share one schedule per customer, while other technicians get one per customer and
     * technician. For example, with type 97, customer 5 and technician 7, the result is
     * "InvTechScanTaskScheduler__5__7" for a non-admin and "InvScanTaskScheduler_5" otherwise. Any
     * other operation type returns an empty string.
     */
    public static String getScheduleNameForInvTechnician(int operationType, Long customerID, Long technicianID)
    {
        String scheduleName = null;
        scheduleName = "";
        boolean isAdmin = DMUserHandler.isUserManagingAllComputers(technicianID);
        if(operationType == 97)
        {
            scheduleName = "InvScanTaskScheduler"+"_"+customerID;
            if(!isAdmin)
            {
                scheduleName = "InvTechScanTaskScheduler";
                scheduleName = scheduleName + "__" + customerID + "__" + technicianID;
            }
        }
        else if(operationType == 98)
        {
            scheduleName = "InvSummaryGenerationScheduler"+"_"+customerID;
            if(!isAdmin)
            {
                scheduleName =  "InvTechSummaryGenerationScheduler";
                scheduleName = scheduleName + "__" + customerID + "__" + technicianID;
            }
        }
        else if(operationType == 9000)
        {
            scheduleName = "InvFileScanTaskScheduler";
            scheduleName = scheduleName + "_" + customerID;
            if(!isAdmin)
            {
                scheduleName = "InvTechFileScanTaskScheduler";
                scheduleName = scheduleName + "__" + customerID + "__" + technicianID;
            }
        }
        SyMLogger.info(logger, sourceClass, "", "Schedule name returned is : "+scheduleName);//No I18N
        return scheduleName;
    }

    /**
     * Prefers the technician recorded against the audit. Without one, it falls back to the first
     * login returned for the Common_Write role of the customer. Returns null when auditID is null,
     * when neither source has a value, or on a data access error.
     */
    public static Long getTechIDForAudit(Long auditID, Long customerID)
    {
        String sourceMethod = "getTechIDForAudit";
        try
        {
            if(auditID == null)
            {
                return null;
            }
            Long technicianID = null;
            Criteria criteria = new Criteria(Column.getColumn("InvScanCollectionToAuditRel","AUDIT_ID"),auditID,0);
            // An empty result here is not an error; it sends the lookup to the role-based
            // fallback.
            DataObject techAuditDO = DataAccess.get("InvScanCollectionToAuditRel",criteria);
            if(!techAuditDO.isEmpty())
            {
                Row row = (Row)techAuditDO.getFirstRow("InvScanCollectionToAuditRel");
                technicianID = (Long)row.get("TECH_ID");
                return technicianID;
            }
            else
            {
                ArrayList invWriteUsers = DMUserHandler.getLoginIDsForAAARoleName("Common_Write",customerID);
                if(invWriteUsers != null && invWriteUsers.size()>0)
                {
                    return (Long)invWriteUsers.get(0);
                }
                else
                {
                    return null;
                }
            }
        }
        catch (DataAccessException e)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred : ", e);
            return null;
        }
    }


    /**
     * Every platform other than 2 always needs configuration. For platform 2, the cached Mac
     * setting must equal "true" (case is ignored), and the technician must have at least one
     * mapped computer on that platform. Any exception gives false.
     */
    public static Boolean isConfigNeeded(int platform_id,Long technicianID,Long customerID){
        SoMAgentSettingsUtil agentSettingsUtil = new SoMAgentSettingsUtil();
        String sourceMethod = "executeTask";
        try {
        // platform 2 is Mac OS
        if(platform_id!=2){
            return Boolean.TRUE;
        }else{
                String isMacEnabled = agentSettingsUtil.getMacSettingsfromCache(customerID);
                // Comparing against the literal would be the same test, but the current order
                // throws if the cached value is null, and that exception is caught below and gives
                // false.
                if(isMacEnabled.equalsIgnoreCase("true")) {
                    SyMLogger.info(logger, sourceClass, sourceMethod, "Mac enabled , Going to check for technican's mac machines");
                    SelectQuery query = null;
                    String baseTableName = "Resource";
                    query = new SelectQueryImpl(Table.getTable(baseTableName));
                    query.addJoin(new Join(baseTableName,"UserResourceMapping",new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
                    query.addJoin(new Join(baseTableName,"Computer",new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
                    Column col = Column.getColumn("Computer","OS_PLATFORM");
                    Criteria plat_Criteria = new Criteria(col,platform_id,0);
                    Column col1 = Column.getColumn("UserResourceMapping","LOGIN_ID");
                    Criteria id_Criteria = new Criteria(col1, technicianID, 0);
                    Criteria cri = plat_Criteria.and(id_Criteria);
                    query.setCriteria(cri);
                    query.addSelectColumn(new Column(null,"*"));
                    DataObject resultDO = SyMUtil.getPersistence().get(query);
                    if(resultDO.isEmpty()) {
                        SyMLogger.info(logger, sourceClass, sourceMethod, "Technician doesn't contains computers of platform"+platform_id);
                        return Boolean.FALSE;
                    }
                    SyMLogger.info(logger, sourceClass, sourceMethod, "Technician contains computers of platform"+platform_id);
                    return Boolean.TRUE;
                }else{
                    SyMLogger.info(logger, sourceClass, sourceMethod, "Mac is not enabled , hence skipping inv configuration creation for Mac OS");
                    return Boolean.FALSE;
                }
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception in isConfigNeeded method", ex);
        }
        return Boolean.FALSE;
    }

}
