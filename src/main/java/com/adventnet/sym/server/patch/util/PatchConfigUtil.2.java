package com.adventnet.sym.server.patch.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleshootingUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchConfigUtil {
    
    private static Logger logger = Logger.getLogger("PatchManagementLogger");
    
    /**
     * Returns 0 when the collection has no ConfigData row or the query fails. If several rows
     * match, only the one getRow returns is used.
     */
    public int getConfigIdFromColl(Long collectionId) //Gets the CONFIG_ID from the ConfigData table for the collection
    {
        int configId=0;
        try {
             SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Collection"));
             Join collectionJoin = new Join("Collection","CfgDataToCollection",new String [] {"COLLECTION_ID"},new String [] {"COLLECTION_ID"},2);
             Join configDataJoin = new Join("CfgDataToCollection","ConfigData",new String [] {"CONFIG_DATA_ID"},new String [] {"CONFIG_DATA_ID"},2);

             selectQuery.addJoin(collectionJoin);
             selectQuery.addJoin(configDataJoin);
             selectQuery.addSelectColumn(Column.getColumn("ConfigData","CONFIG_DATA_ID"));
             selectQuery.addSelectColumn(Column.getColumn("ConfigData","CONFIG_ID"));
                 
             Column criteriaColumn = Column.getColumn("Collection","COLLECTION_ID");
             Criteria criteria = new Criteria(criteriaColumn,collectionId,QueryConstants.EQUAL);

             selectQuery.setCriteria(criteria);
             DataObject collDO = SyMUtil.getPersistence().get(selectQuery);
             if(!collDO.isEmpty()){
                  // The inner joins ensure a row here has both the mapping and its ConfigData.
                  Row configRow = collDO.getRow("ConfigData");
                  if(configRow!=null)
                  {
                  configId = (Integer)configRow.get("CONFIG_ID");
                  }
              }
        }
        catch(Exception ee ){
            logger.log(Level.INFO, "Exception Occured ", ee);
        }
        return configId;
    }

    /**
     * Returns null when the config data has no task mapping. Unlike the other lookups here,
     * DataAccessException reaches the caller.
     */
    public Long getTaskIdFromConfigDataId(long configDataId) throws DataAccessException {
       SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ConfigDataToTask"));
       selectQuery.addSelectColumn(Column.getColumn("ConfigDataToTask", "CONFIG_DATA_ID"));
       selectQuery.addSelectColumn(Column.getColumn("ConfigDataToTask", "TASK_ID"));
       Column configDataIdCol= Column.getColumn("ConfigDataToTask", "CONFIG_DATA_ID");
       selectQuery.setCriteria(new Criteria(configDataIdCol,Long.valueOf(configDataId),QueryConstants.EQUAL));
       DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

       if (!dataObject.isEmpty()) {
           Row row = dataObject.getRow("ConfigDataToTask");
           if(row !=null) {
            Long patchId=(Long)row.get("TASK_ID");
            return patchId;
           }
       }

       return null;
    }
/**
 * Returns the LABEL of the status named by LAST_RESULT_ID. Returns null when there is no execution
 * row, no matching status or an error.
 */
public static String getCurrentTaskStatus(Long taskId)
{
    String key=null;
    try {
    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TaskExecutionDetails"));
    // Join type 2 drops executions whose LAST_RESULT_ID has no ConfigStatusDefn row.
    Join statusJoin = new Join("TaskExecutionDetails","ConfigStatusDefn",new String [] {"LAST_RESULT_ID"},new String [] {"STATUS_ID"},2);
    selectQuery.addJoin(statusJoin);

    Criteria crt = new Criteria(Column.getColumn("TaskExecutionDetails", "TASK_ID"), taskId,QueryConstants.EQUAL);

    selectQuery.setCriteria(crt);

    Column taskColumns = Column.getColumn("TaskExecutionDetails", "*");
    Column statusCols = Column.getColumn("ConfigStatusDefn", "*");

    selectQuery.addSelectColumn(taskColumns);
    selectQuery.addSelectColumn(statusCols);

    DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

    if(dataObject!=null && !dataObject.isEmpty())
    {
        Row statusRow = dataObject.getFirstRow("ConfigStatusDefn");
        key = (String)statusRow.get("LABEL");
    }
    }
    catch(Exception ee)
    {
        logger.log(Level.INFO, "Exception Occured ", ee);
    }
    return key;

}
    /**
     * Reconciles this resource's InstallPatchStatus rows with the latest AffectedPatchStatus after
     * a scan. Errors are logged and never thrown.
     */
    public void updateInstallPatchStatusAfterScan(Long resourceId, Boolean isRebootScan, Boolean scanDiffPresent) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InstallPatchStatus"));
            Criteria resCrit = new Criteria(Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
            Criteria patchCrit = new Criteria(Column.getColumn("InstallPatchStatus", "PATCH_ID"), Column.getColumn("AffectedPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
            Join istallJoin = new Join("InstallPatchStatus", "AffectedPatchStatus", resCrit.and(patchCrit), 1);
            
            selectQuery.addJoin(istallJoin);
            
            selectQuery.addSelectColumn(Column.getColumn("AffectedPatchStatus", "*"));
            selectQuery.addSelectColumn(Column.getColumn("InstallPatchStatus", "*"));

            Criteria criteria = new Criteria(Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
            // Without a scan difference, only rows already at DEPLOY_STATUS_ID 207 are loaded. The
            // branches for other statuses then never match.
            if (!scanDiffPresent) {
                Criteria rebCritForIPS = new Criteria(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"), Integer.valueOf(207), QueryConstants.EQUAL);
                criteria = criteria.and(rebCritForIPS);
            }
            selectQuery.setCriteria(criteria);
            DataObject combinedDo = SyMUtil.getPersistence().get(selectQuery);
            if (!combinedDo.isEmpty()) {
                // The joined result is read-only here, so the same rows are loaded again from
                // InstallPatchStatus alone and edited there. This works because every column in
                // criteria belongs to InstallPatchStatus. All edits and deletions go to the
                // database together at the final update.
                DataObject ipsDO = SyMUtil.getPersistence().get("InstallPatchStatus", criteria);
                Iterator it = combinedDo.getRows("InstallPatchStatus");
                while (it.hasNext()) {
                    Row ipsRow = (Row) it.next();
                    Long patchId = (Long) ipsRow.get("PATCH_ID");
                    int ipsStatus = (Integer) ipsRow.get("DEPLOY_STATUS_ID");
                    Long collectionID = (Long) ipsRow.get("COLLECTION_ID");
                    Boolean isDeploymentTroubleShootRecalculate = false;
                    Criteria ipsPatchCrit = new Criteria(Column.getColumn("InstallPatchStatus", "PATCH_ID"), patchId, QueryConstants.EQUAL);
                    // ipsDO holds only this resource's rows because it shares the RESOURCE_ID
                    // criteria, so PATCH_ID alone picks the row to change.
                    Row updateIpsRow = ipsDO.getRow("InstallPatchStatus", ipsPatchCrit);
                    Criteria apsPatchCrit = new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"), patchId, QueryConstants.EQUAL);
                    // apsRow is null when the join found no AffectedPatchStatus row for this
                    // resource and patch. Those rows go to the else branch below.
                    Row apsRow = combinedDo.getRow("AffectedPatchStatus", apsPatchCrit);
                    if (apsRow != null) {
                        int apsStatus = (Integer) apsRow.get("STATUS_ID");
                        // Each pair (ipsStatus, apsStatus) leads to one of three outcomes: the row
                        // is reset to 209, the row is deleted, or nothing happens. For example,
                        // 210 with 201 is deleted only on a reboot scan, so on a normal scan it
                        // stays unchanged. Likewise, 207 with 202 is deleted only on a reboot
                        // scan.
                        if ((ipsStatus == 206 || ipsStatus == 245) && apsStatus == 201) {
                            String remarks = "dc.db.agent.config.patchscan.success";
                            int deploymentstatus = 209;
                            updateIpsRow.set("DEPLOY_STATUS", Integer.valueOf(2));
                            updateIpsRow.set("DEPLOY_STATUS_ID", deploymentstatus);
                            updateIpsRow.set("REMARKS", remarks);
                            updateIpsRow.set("REMARKS_ARGS", null);
                            updateIpsRow.set("ERROR_CODE", -1);
                            ipsDO.updateRow(updateIpsRow);
                            isDeploymentTroubleShootRecalculate = true;
                        } else if (ipsStatus == 207 && apsStatus == 202 && isRebootScan) {
                            logger.log(Level.INFO, "deleting InstallPatchStatus row for resourceId:{0}, isRebootScan:{1},scanDiffPresent:{2},patch:{3},apsStatus:{4},ipsStatus:{5}", new Object[]{resourceId, isRebootScan, scanDiffPresent, patchId, apsStatus, ipsStatus});
                            ipsDO.deleteRow(updateIpsRow);
                            isDeploymentTroubleShootRecalculate = true;
                        } else if (ipsStatus == 210 && apsStatus == 201 && isRebootScan) {
                            logger.log(Level.INFO, "deleting InstallPatchStatus row for resourceId:{0}, isRebootScan:{1},scanDiffPresent:{2},patch:{3},apsStatus:{4},ipsStatus:{5}", new Object[]{resourceId, isRebootScan, scanDiffPresent, patchId, apsStatus, ipsStatus});
                            ipsDO.deleteRow(updateIpsRow);
                            isDeploymentTroubleShootRecalculate = true;
                        } else if (ipsStatus == 210 && apsStatus == 202) {
                            logger.log(Level.INFO, "deleting InstallPatchStatus row for resourceId:{0}, isRebootScan:{1},scanDiffPresent:{2},patch:{3},apsStatus:{4},ipsStatus:{5}", new Object[]{resourceId, isRebootScan, scanDiffPresent, patchId, apsStatus, ipsStatus});
                            ipsDO.deleteRow(updateIpsRow);
                            isDeploymentTroubleShootRecalculate = true;
                        } else if (ipsStatus == 207 && apsStatus == 201) {
                            String remarks = "dc.db.agent.config.patchscan.success";
                            int deploymentstatus = 209;
                            updateIpsRow.set("DEPLOY_STATUS", Integer.valueOf(2));
                            updateIpsRow.set("DEPLOY_STATUS_ID", deploymentstatus);
                            updateIpsRow.set("REMARKS", remarks);
                            updateIpsRow.set("REMARKS_ARGS", null);
                            updateIpsRow.set("ERROR_CODE", -1);
                            ipsDO.updateRow(updateIpsRow);
                            isDeploymentTroubleShootRecalculate = true;
                        } else if (ipsStatus == 209 && apsStatus == 202) {
                            logger.log(Level.INFO, "deleting InstallPatchStatus row for resourceId:{0}, isRebootScan:{1},scanDiffPresent:{2},patch:{3},apsStatus:{4},ipsStatus:{5}", new Object[]{resourceId, isRebootScan, scanDiffPresent, patchId, apsStatus, ipsStatus});
                            ipsDO.deleteRow(updateIpsRow);
                            isDeploymentTroubleShootRecalculate = true;
                        }
                    } else { //no AffectedPatchStatus entry for this patch
                        logger.log(Level.INFO, "Going to update patchstatus for patch:{0},apsStatus is null,ipsStatus:{1}", new Object[]{patchId, ipsStatus});
                        if ((ipsStatus == 206) || (ipsStatus == 210)) {
                            logger.log(Level.INFO, "deleting InstallPatchStatus row for resourceId:{0}, isRebootScan:{1},scanDiffPresent:{2},patch:{3},apsStatus:{4},ipsStatus:{5}", new Object[]{resourceId, isRebootScan, scanDiffPresent, patchId, null, ipsStatus});
                            ipsDO.deleteRow(updateIpsRow);
                            isDeploymentTroubleShootRecalculate = true;
                        } else if (ipsStatus == 207) {
                            String remarks = "dc.db.agent.config.patchscan.success";
                            int deploymentstatus = 209;
                            updateIpsRow.set("DEPLOY_STATUS", Integer.valueOf(2));
                            updateIpsRow.set("DEPLOY_STATUS_ID", deploymentstatus);
                            updateIpsRow.set("REMARKS", remarks);
                            updateIpsRow.set("REMARKS_ARGS", null);
                            updateIpsRow.set("ERROR_CODE", -1);
                            ipsDO.updateRow(updateIpsRow);
                            isDeploymentTroubleShootRecalculate = true;
                        }
                    }
                    // The error group is recalculated only for rows that changed, using that row's
                    // own COLLECTION_ID.
                    if (isDeploymentTroubleShootRecalculate) {
                        DeploymentTroubleshootingUtil.getInstance().updateErrorGroupIdForCollnAndResource(Arrays.asList(new Long[]{collectionID}), resourceId, true);
                    }
                }
                // One update writes every change and deletion. If an exception occurs earlier,
                // nothing is written because the catch only logs.
                SyMUtil.getPersistence().update(ipsDO);
            }
        } catch (Exception ee) {
            logger.log(Level.INFO, "Exception Occured ", ee);
        }
    }

     /**
      * Returns true when another APD task already has this name. Returns false on no match or on
      * any error, including a null taskId.
      */
     public boolean isTaskNameAvailable(String taskName, Long taskId, boolean isOldAPD)
     {
      boolean isTaskAvailable=false;
      try {
         // For old APD, text after the last "__" is dropped before matching, so "Weekly__3" is
         // compared as "Weekly".
         if(isOldAPD == true && taskName.lastIndexOf("__") != -1) {
            taskName = taskName.substring(0, taskName.lastIndexOf("__"));
         }

         // The name is compared with LIKE and the case sensitivity flag set to false.
         Criteria criteria = new Criteria (Column.getColumn("TaskDetails", "TASKNAME"), taskName,QueryConstants.LIKE,false);
		 // With -1 every task counts. Any other id excludes that task, so a task does not collide
		 // with its own name.
		 if(taskId.longValue() != -1L) {
         criteria = criteria.and(new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), taskId,QueryConstants.NOT_EQUAL));
		 }
         Persistence persistence = SyMUtil.getPersistence();
         SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APDTasks"));
         Join taskDetailsJoin = new Join("APDTasks", "TaskDetails", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.INNER_JOIN);
         selectQuery.addJoin(taskDetailsJoin);

         Join customerJoin = new Join("APDTasks", "TaskToCustomerRel", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.INNER_JOIN);
         selectQuery.addJoin(customerJoin);

         // Only tasks of the current customer are checked.
         criteria = criteria.and(new Criteria(Column.getColumn("TaskToCustomerRel","CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL));

         Column taskColumns = Column.getColumn("APDTasks", "*");
         Column taskDetailsColumns = Column.getColumn("TaskDetails", "*");

         selectQuery.addSelectColumn(taskColumns);
         selectQuery.addSelectColumn(taskDetailsColumns);

         selectQuery.setCriteria(criteria);

         DataObject dataObject = persistence.get(selectQuery);

        if(!dataObject.isEmpty())
        {
            isTaskAvailable = true;
        }
      }catch(Exception ee) {
         logger.log(Level.INFO, "Exception Occured ", ee);
      }

      return isTaskAvailable;
    }
     /**
      * Returns ids of tasks whose filters target custom groups outside this login's scope. Returns
      * an empty list if nothing matches or an error occurs.
      */
     public ArrayList getExcludeTaskIDForCGScopeView(Long loginId)
    {
     ArrayList  arrList = new ArrayList ();
     try
     {
           SelectQuery subSQ = new SelectQueryImpl(Table.getTable("UserCustomGroupMapping"));
                subSQ.addSelectColumn(Column.getColumn("UserCustomGroupMapping", "GROUP_RESOURCE_ID"));
                Criteria userCrit = new Criteria(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
                subSQ.setCriteria(userCrit);
            DerivedTable dtab = new DerivedTable("UserCustomGroupMapping", subSQ);
          SelectQuery query = new SelectQueryImpl(new Table("FilterToCustomGroupMap"));
                   // The left join against this login's groups, combined with the null check
                   // below, keeps only filters on custom groups this login is not mapped to.
                   query.addJoin(new Join(Table.getTable("FilterToCustomGroupMap"), dtab,new String[]{"GROUP_RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.LEFT_JOIN));
                   query.addJoin(new Join("FilterToCustomGroupMap","FilterToTask", new String[]{"FILTER_ID"},new String[]{"FILTER_ID"}, Join.INNER_JOIN));
                   query.addJoin(new Join("FilterToTask","APDTasks", new String[]{"TASK_ID"},new String[]{"TASK_ID"}, Join.INNER_JOIN));
                   query.addSelectColumn(Column.getColumn("APDTasks","TASK_ID","TASK_ID"));
                   // GROUP_RESOURCE_ID is null only where the left join found no group of this
                   // login.
                   Criteria criteria = new Criteria (Column.getColumn("UserCustomGroupMapping", "GROUP_RESOURCE_ID", "GROUP_RESOURCE_ID"), null,QueryConstants.EQUAL);
                   query.setCriteria(criteria);
                    DataObject dobj = SyMUtil.getPersistence().get(query);
                    Row row = null;
                    if(!dobj.isEmpty()) {
                            for (Iterator iter = dobj.getRows("APDTasks"); iter.hasNext();) {
                            row = (Row) iter.next();
                            Long taskId=(Long)row.get("TASK_ID");
                            arrList.add(taskId);
                        }
                    }
     }catch (Exception e){
              logger.log(Level.WARNING,"Exception occured while getting collectionId for scope view ...  ",e);
     }
     return arrList;
    }


 /**
  * Returns this user's tasks whose filter has no custom group mapping, plus the ids from
  * getAdminTaskID. The left joins also keep tasks with no filter at all. Returns an empty or
  * partial list on error.
  */
 public ArrayList gettaskIDsforDeletedCG(Long userID)
 {
     ArrayList  alist = new ArrayList ();
    try
    {

           SelectQuery query = new SelectQueryImpl(new Table("TaskToUserRel"));
           query.addJoin(new Join("TaskToUserRel", "FilterToTask", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.LEFT_JOIN));
           query.addJoin(new Join("FilterToTask", "FilterToCustomGroupMap", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.LEFT_JOIN));
           Column selCol = new Column("TaskToUserRel", "TASK_ID");
           Column selCol1 = new Column("TaskToUserRel", "USER_ID");
           query.addSelectColumn(selCol);
           query.addSelectColumn(selCol1);
           Criteria criteria =new Criteria(Column.getColumn("TaskToUserRel", "USER_ID"), userID, QueryConstants.EQUAL);
           Criteria filterCrit = new Criteria(Column.getColumn("FilterToCustomGroupMap", "FILTER_ID"), null, QueryConstants.EQUAL);
           criteria = criteria.and(filterCrit);
           query.setCriteria(criteria);

           DataObject dobj = SyMUtil.getPersistence().get(query);
           Row row = null;
            if(!dobj.isEmpty()) {
                for (Iterator iter = dobj.getRows("TaskToUserRel"); iter.hasNext();) {
                    row = (Row) iter.next();
                    Long taskId=(Long)row.get("TASK_ID");
                    alist.add(taskId);
                }
            }
           // Tasks found through getAdminTaskID are appended after this user's own tasks.
           getAdminTaskID(alist);
    }catch (Exception e){
             logger.log(Level.WARNING,"Exception occured while getting taskId for deleted CG...  ",e);
    }
    return alist;
 }


 /**
  * Same as gettaskIDsforDeletedCG, but checks for a missing remote office mapping instead of a
  * custom group mapping.
  */
 public  ArrayList getTaskIDsforDeletedRO(Long userID)
 {
     ArrayList  alist = new ArrayList ();
    try
    {
           SelectQuery query = new SelectQueryImpl(new Table("TaskToUserRel"));
           query.addJoin(new Join("TaskToUserRel", "FilterToTask", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.LEFT_JOIN));
           query.addJoin(new Join("FilterToTask", "FilterToRemoteOfficeMap", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.LEFT_JOIN));
           Column selCol = new Column("TaskToUserRel", "TASK_ID");
           query.addSelectColumn(selCol);
           Criteria criteria =new Criteria(Column.getColumn("TaskToUserRel", "USER_ID"), userID, QueryConstants.EQUAL);
           Criteria filterCrit = new Criteria(Column.getColumn("FilterToRemoteOfficeMap", "FILTER_ID"), null, QueryConstants.EQUAL);
           criteria = criteria.and(filterCrit);
           query.setCriteria(criteria);
           DataObject dobj = SyMUtil.getPersistence().get(query);
           Row row = null;
            if(!dobj.isEmpty()) {
                for (Iterator iter = dobj.getRows("TaskToUserRel"); iter.hasNext();) {
                    row = (Row) iter.next();
                    Long taskId=(Long)row.get("TASK_ID");
                    alist.add(taskId);
                }
            }
           getAdminTaskID(alist);
    }catch (Exception e){
             logger.log(Level.WARNING,"Exception occured while getting taskId for deleted RO...  ",e);
    }
    return alist;
 }
   /**
    * Appends to the caller's taskList instead of returning a list, so calling it twice adds the
    * same ids twice.
    */
   public void getAdminTaskID(ArrayList taskList){
       ArrayList  alist = new ArrayList ();
      try
      {
         SelectQuery query = new SelectQueryImpl(new Table("FilterToTask"));
         query.addJoin(new Join("FilterToTask","FilterToRemoteOfficeMap", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
         Column selCol = new Column("FilterToTask", "*");
         query.addSelectColumn(selCol);
         DataObject dobj = SyMUtil.getPersistence().get(query);
         Row row = null;
          if(!dobj.isEmpty()) {
              for (Iterator iter = dobj.getRows("FilterToTask"); iter.hasNext();) {
                  row = (Row) iter.next();
                  Long taskId=(Long)row.get("TASK_ID");
                  alist.add(taskId);
              }
          }
         query = new SelectQueryImpl(new Table("FilterToTask"));
         query.addJoin(new Join("FilterToTask","FilterToCustomGroupMap", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
         Column selColumn = new Column("FilterToTask", "*");
         query.addSelectColumn(selColumn);
         dobj = SyMUtil.getPersistence().get(query);
         row = null;
          if(!dobj.isEmpty()) {
              for (Iterator iter = dobj.getRows("FilterToTask"); iter.hasNext();) {
                  row = (Row) iter.next();
                  Long taskId=(Long)row.get("TASK_ID");
                  alist.add(taskId);
              }
          }
         // Task ids already seen through a remote office or custom group filter are excluded. Only
         // FilterToTask rows with neither kind of mapping get through.
         Criteria taskCrit = new Criteria(Column.getColumn("FilterToTask", "TASK_ID"), alist.toArray(), QueryConstants.NOT_IN);
         DataObject taskIDDO = SyMUtil.getPersistence().get("FilterToTask", taskCrit);
             if(!taskIDDO.isEmpty())
             {
                 for(Iterator iter = taskIDDO.getRows("FilterToTask");iter.hasNext();)
                     {
                     row = (Row)iter.next();
                     Long taskId=(Long)row.get("TASK_ID");
                     taskList.add(taskId);

                     }
             }
         logger.log(Level.INFO,"Admin created task ID list", taskList);

      }catch (Exception e){
             logger.log(Level.WARNING,"Exception occured while getting Admin created task ID list...  ",e);
     }
   }
 
}
