package com.adventnet.sym.server.patch.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.crawler.DBSyncHandler;
import com.adventnet.sym.server.patch.epm.EPMDataProvider;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.uems.patch_mgmt.deployment.common.DeploymentUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Patch management helpers: device and resource lookups scoped by customer and login, missing
 * patch selection for deployment tasks, and report parameters for new patch and application
 * counts.
 */
public class PatchUtil {

    DCEventLogUtil dcEventLogUtil = null;
    
    private static final Integer DEPENDENCY_UPDATE_LOCK = 1;
    
    private static final Logger logger = Logger.getLogger("PatchManagementLogger");
    private static final Logger queueLogger = Logger.getLogger("PatchQueueLogger");
    private static final Logger actionLogger = Logger.getLogger("PatchActionLogger");
    
    private static final String CRAWLER_PARAMS_CACHE_NAME = "CRAWLER_PARAMS_CACHE";
    
    public static final String IS_PATCH_DB_SETTINGS_PAGE_VISITED="IS_PATCH_DB_SETTINGS_PAGE_VISITED";
    
    private static String sourceClass = "PatchUtil";
    
    private final DBSyncHandler dbSyncHandler = DBSyncHandler.getInstance();

    /**
     * This is not a singleton. Every call builds a new instance with its own DCEventLogUtil.
     */
    public static PatchUtil getInstance() {
        return new PatchUtil();
    }

    private PatchUtil() {
		dcEventLogUtil = new DCEventLogUtil();
    }
    
    /**
     * Returns resource IDs of managed computers within the scope criteria, optionally narrowed by
     * criteria. On any exception the trace is printed and the IDs gathered so far are returned.
     */
    public ArrayList getDeviceList(Criteria criteria, Long loginID) {
        
        ArrayList deviceArray = new ArrayList();
        
        try {
            boolean isAdmin = true;
            
            // A null loginID is treated as managing all computers, so no user-to-resource
            // restriction is added.
            if (loginID != null) {
                isAdmin = DCCoreUserHandler.isUserManagingAllComputers(loginID);
            }
            
             Criteria scopeCriteria = SoMUtil.getInstance().getScopeCriteria();
            
            if (criteria != null) {
                scopeCriteria = scopeCriteria.and(criteria);
            }
            
            SelectQuery sq = new SelectQueryImpl(new Table("ManagedComputer"));
            Join resJoin = new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);  
            
            Join patchScanStatus = new Join("ManagedComputer", "PatchClientScanStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1);  
            
            sq.addJoin(resJoin);
            sq.addJoin(patchScanStatus);
            
            
            // The null alternative keeps computers whose scan status is null, alongside those
            // passing the status check.
            scopeCriteria = scopeCriteria.and(new Criteria(Column.getColumn("PatchClientScanStatus", "SCAN_STATUS_ID"), 227, 1).or((new Criteria(Column.getColumn("PatchClientScanStatus", "SCAN_STATUS_ID"), null, 0))));
            
            // Non-admins see only computers mapped to their login in UserResourceMapping.
            if (!isAdmin) {
                Join join = new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
                sq.addJoin(join);
                scopeCriteria = scopeCriteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, 0));
            }
            
            sq.setCriteria(scopeCriteria);
            sq.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
            DataObject dataObject = SyMUtil.getPersistence().get(sq);
            
            if (!dataObject.isEmpty()) {
                Iterator it = dataObject.getRows("ManagedComputer");

                while (it.hasNext()) {
                    Row deviceTaskInputRow = (Row) it.next();
                    Long deviceId = (Long) deviceTaskInputRow.get("RESOURCE_ID");
                    deviceArray.add(deviceId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return deviceArray;
    }

    public void updateNewPatchesCount(String lastpatchsupportedtime) {
        HashMap patchHash = EPMPatchUtil.getInstance().getLatestSuppPatchCount(lastpatchsupportedtime, null);
        Integer patchCount = (Integer) patchHash.get("all");
        // Nothing is written when the lookup has no "all" entry.
        if (patchCount != null) {
            updatePatchReportParameter("PATCH_COUNT", Integer.toString(patchCount));
        }
    }

    public void updateNewAppsCount(String lastappsupportedtime) {
        HashMap appHash = EPMPatchUtil.getInstance().getLatestProductList(lastappsupportedtime, null);
        Integer appsCount = (Integer) appHash.get("all");
        if (appsCount != null) {
            updatePatchReportParameter("APPLICATIONS_COUNT", Integer.toString(appsCount));
        }
    }

    /**
     * Writes one report parameter per severity key, named by getSeverityName. Keys and values must
     * be Integer or the casts throw.
     */
    public void updateSeverityWiseNewPatchesCount(String lastpatchsupportedtime) {
        HashMap severityHash = EPMPatchUtil.getInstance().getLatestSuppPatchCount(lastpatchsupportedtime, "severity");
        Iterator it = severityHash.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            Integer severity = (Integer) entry.getKey();
            Integer cnt = (Integer) entry.getValue();
            String severityName = EPMPatchUtil.getInstance().getSeverityName(severity);
            updatePatchReportParameter(severityName, Integer.toString(cnt));
        }
    }

    /**
     * Writes one report parameter per update type key, named by getUpdateName. Keys and values
     * must be Integer.
     */
    public void updateTypeWiseNewPatchesCount(String lastpatchsupportedtime) {
        HashMap typeHash = EPMPatchUtil.getInstance().getLatestSuppPatchCount(lastpatchsupportedtime, "type");
        Iterator it = typeHash.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            Integer updateID = (Integer) entry.getKey();
            Integer cnt = (Integer) entry.getValue();
            String updateName = EPMPatchUtil.getInstance().getUpdateName(updateID);

            updatePatchReportParameter(updateName, Integer.toString(cnt));
        }
    }

    /**
     * Writes one report parameter per platform key, named by getPlatformName. Keys and values must
     * be Integer.
     */
    public void updatePlatformWiseNewAppsCount(String lastappsupportedtime) {
        HashMap platformHash = EPMPatchUtil.getInstance().getLatestProductList(lastappsupportedtime, "platform");
        Iterator it = platformHash.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            Integer platformID = (Integer) entry.getKey();
            Integer cnt = (Integer) entry.getValue();
            String platformName = EPMPatchUtil.getInstance().getPlatformName(platformID);
            updatePatchReportParameter(platformName, Integer.toString(cnt));
        }
    }

    /**
     * Deletes the report parameter for every listed severity name. An exception stops the loop,
     * leaving the names after the failing one in place.
     */
    public void deleteSeverityCount() {
        try {
            DataObject severityDO = EPMDataProvider.getInstance().getSeverityFormList();
            List severityList = EPMDataProvider.getInstance().getPatchSeverityListFromDO(severityDO);
            for (int i = 0; i < severityList.size(); i++) {
                Hashtable hash = (Hashtable) severityList.get(i);
                String severityName = (String)hash.get("severityName");
                deletePatchReportParam(severityName);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while updating Parameter: deleteTypeCount in DB.", ex);
        }
    }

    /**
     * Deletes the report parameter for every listed update type name. An exception leaves the
     * remaining names in place.
     */
    public void deleteTypeCount() {
        try {

            DataObject updateTypeDO = EPMDataProvider.getInstance().getPatchTypeList();
            List updateTypeList = EPMDataProvider.getInstance().getPatchTypeListFromDO(updateTypeDO);
            for (int i = 0; i < updateTypeList.size(); i++) {
                Hashtable hash = (Hashtable) updateTypeList.get(i);
                String updateName = (String)hash.get("updateName");
                deletePatchReportParam(updateName);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while updating Parameter: deleteTypeCount in DB.", ex);
        }

    }

    /**
     * Deletes the report parameter for every listed platform name. An exception leaves the
     * remaining names in place.
     */
    public void deletePlatformCount() {
        try {

            DataObject platformDO = EPMDataProvider.getInstance().getPlatFormList();
            List platformList = EPMDataProvider.getInstance().getPlatFormListFromDO(platformDO);
            for (int i = 0; i < platformList.size(); i++) {
                Hashtable hash = (Hashtable) platformList.get(i);
                String platFormName = (String)hash.get("platFormName");
                deletePatchReportParam(platFormName);
            }

        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while updating Parameter: deleteTypeCount in DB.", ex);
        }

    }
    
    /**
     * Returns distinct resource IDs of managed computers of the customer that have status statusId
     * for any of the given patches. Results are limited to the login's computers unless the user
     * manages all computers. On exception, the resources found so far are returned.
     */
    public List getResourceForPatches(List patchIds,Long customerId,int statusId,Long loginID)
    {
        List resList = new ArrayList();
        try
        {
            boolean isAdmin = DCCoreUserHandler.isUserManagingAllComputers(loginID); 
            
            // Patch IDs are consumed from the head of the caller's list in batches of 250, so no
            // single IN criterion holds more than 250 IDs. The caller's list is empty afterwards.
            // The body runs once even for an empty list.
            do
            {
                int size =patchIds.size();
                logger.log(Level.INFO,"The resource list size for remaining : "+size);

                if(size >250)
                {
                    size=250;
                }
                logger.log(Level.INFO,"The resource list size for sub query : "+size);

                ArrayList<Long> patchesLongList=new ArrayList<Long>();

                for(int i=0;i<size;i++){
                    Long patchId=(Long)patchIds.get(0);
                    patchIds.remove(0);
                    patchesLongList.add(patchId);
                }
                Long[] patches = (Long[]) patchesLongList.toArray(new Long[0]);
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AffectedPatchStatus"));
                Join mcJoin = new Join("AffectedPatchStatus", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
                selectQuery.addJoin(mcJoin);
                Join custJoin = new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
                selectQuery.addJoin(custJoin);
                Criteria criteria = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), statusId, 0);
                Criteria mccriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0);
                Criteria patchcriteria = new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"), patches, 8);
                Criteria custcriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0);
                criteria = criteria.and(patchcriteria).and(mccriteria).and(custcriteria);
                selectQuery.addSelectColumn(Column.getColumn("AffectedPatchStatus", "PATCH_ID"));
                selectQuery.addSelectColumn(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"));
                
                if (!isAdmin) {
                    Join userJoin = new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
                    selectQuery.addJoin(userJoin);
                    Criteria logidCri = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, 0);
                    criteria = criteria.and(logidCri);
                }

                selectQuery.setDistinct(true);
                selectQuery.setCriteria(criteria);
                DataObject missingDO = SyMUtil.getPersistence().get(selectQuery);

                Iterator iterator = missingDO.getRows("AffectedPatchStatus");
                while(iterator.hasNext())
                {
                    Row missingRow = (Row)iterator.next();
                    Long resId = (Long) missingRow.get("RESOURCE_ID");
                    // A resource affected by several patches, or found in more than one batch, is
                    // added once, in order of first appearance.
                    if (!resList.contains(resId))
                    {
                        resList.add(resId);
                    }
                }
            }while(patchIds.size()>0);
            
        }
        catch(Exception ee)
        {
            ee.printStackTrace();
        }
        return resList;
    }
    /**
     * Collects distinct patch IDs with status statusId on the given resources, as mapped by
     * DeploymentUtil for the task. The result may then be narrowed to approved patches and by the
     * task's day window. On any exception the trace is printed and the list built so far is
     * returned.
     */
    public List getMissingPatchForResource(List resourceIds,int statusId,Long taskId,Long customerId,boolean isOnlyApproved){
        List patchList = new ArrayList();
        boolean isenabled = false;
        boolean affPatchAvail = false;
        
        
    try{

         if(customerId != null) {
        // Approval filtering applies only with a customer ID, the PATCH_APPROVAL setting enabled
        // and isOnlyApproved true.
        isenabled = isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL") && isOnlyApproved;
         }
    // Resource IDs are taken 250 at a time from the head of the caller's list and removed, so the
    // caller's list is empty after a normal return. The body runs once even if the list starts
    // empty.
    do{
                int size =resourceIds.size();
                logger.log(Level.INFO,"The resource list size for remaining : "+size);
                if(size >250)
                {
                    size=250;
                }
                       
                logger.log(Level.INFO,"The resource list size for sub query : "+size);
                ArrayList<Long> resLongList=new ArrayList<Long>();
                
                for(int i=0;i<size;i++){
                      // Going through the string form accepts any element whose toString is a
                      // decimal long, such as Integer or String IDs. Anything else throws
                      // NumberFormatException and ends the whole method in the catch.
                      Long resourceID= Long.valueOf(resourceIds.get(0)+"");
                      resourceIds.remove(0);
                      resLongList.add(resourceID);
                }                 
                 Long[] resources  =      (Long[]) resLongList.toArray(new Long[0]);
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AffectedPatchStatus"));
                Criteria criteria = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), statusId, 0);
                Criteria resourcecriteria = new Criteria(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), resources, 8);
                criteria = criteria.and(resourcecriteria);
                selectQuery.addSelectColumn(Column.getColumn("AffectedPatchStatus", "PATCH_ID"));
                selectQuery.addSelectColumn(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"));
                selectQuery.setDistinct(true);
                selectQuery.setCriteria(criteria);

                DataObject missingPatches = SyMUtil.getPersistence().get(selectQuery);

                Object[] patchIds = EPMPatchUtil.getInstance().getColumnValues(missingPatches, "AffectedPatchStatus", "PATCH_ID");

                if(patchIds != null)
                {
                    // This blocks while the sql_sync_inprogress crawler flag reads "true", polling
                    // every 10 seconds with no upper bound, so the affected patch lookup does not
                    // run during the dump. The wait happens only for batches where getColumnValues
                    // returned non-null.
                    while (true)
                    {
                        String syncInProgress = DBCrawlerSyncUtil.getStaticCrawlerParam("sql_sync_inprogress");
                        if (syncInProgress != null && syncInProgress.equalsIgnoreCase("true"))
                        {
                            Thread.sleep(10000);
                            logger.log(Level.INFO, "Waiting to complete sql dumping during apd task ::" + taskId);
                        }
                        else
                        {
                            break;
                        }
                    }

                    affPatchAvail = true;

                    List affectedPatchList = DeploymentUtil.getAffectedPatchList(patchIds, taskId);
                    Iterator iterator = affectedPatchList.iterator();

                    while (iterator.hasNext())
                    {
                        Long patches = (Long) iterator.next();
                        if (!patchList.contains(patches))
                        {
                            patchList.add(patches);
                        }
                    }                
                }
     }while(resourceIds.size()>0);
        
         logger.log(Level.INFO, "The missing patch list is : "+patchList);
        if (isenabled && patchList.size() > 0)
        {
            logger.log(Level.INFO, "Approve Feature Enabled ,filtering missing patches based approve status and approved time");
            Criteria approveCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), 211, 0);
            Criteria custCrit    = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerId, 0);
            Criteria missingPatchCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "PATCH_ID"),patchList.toArray(),8);

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomerPatchStatus"));
            selectQuery.addSelectColumn(Column.getColumn("CustomerPatchStatus", "PATCH_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"));
            selectQuery.setCriteria(approveCrit.and(custCrit).and(missingPatchCrit));

            DataObject missingPatchApproveDO = SyMUtil.getPersistence().get(selectQuery);
            // Only approved missing patches survive. If none are approved the list is empty, and
            // the day window below is then skipped because it needs a non-empty list.
            patchList = new ArrayList();
            if (!missingPatchApproveDO.isEmpty())
            {
                Iterator it = missingPatchApproveDO.getRows("CustomerPatchStatus");
                while (it.hasNext())
                {
                    Row custRow = (Row) it.next();
                    Long patchId = (Long) custRow.get("PATCH_ID");
                    if (!patchList.contains(patchId))
                    {
                        patchList.add(patchId);
                    }
                }
            }
            
            logger.log(Level.INFO, "Approved missing patch list  is : "+patchList);

        }
         if(taskId!= null && patchList.size() >0){
            Criteria taskCrit = new Criteria(Column.getColumn("APDTaskToDays", "TASK_ID"), taskId, 0);
            DataObject dobj = SyMUtil.getPersistence().get("APDTaskToDays", taskCrit);
            
            if(!dobj.isEmpty())
            {
                Row r = (Row) dobj.getRows("APDTaskToDays").next();
                Integer daysInt= (Integer) r.get("DAYS");
                // A DAYS value of -1 means no time window, and the patch list passes through
                // unchanged. A null DAYS or DATE_TYPE throws on unboxing and ends in the catch
                // below.
                if(daysInt !=  -1)
                {
                    Integer dateType= (Integer) r.get("DATE_TYPE");
                    // Type 1 asks for approval time, but when approval filtering is off (no
                    // customer, PATCH_APPROVAL off, or isOnlyApproved false) it falls back to
                    // release time. Any type other than 0 or 1 leaves the list as it is.
                    if(dateType == 0 || (dateType == 1 && !isenabled)){
                         // The cutoff below is now minus daysInt days in milliseconds, computed as
                         // in the approval branch. The long widening matters for any window of 25
                         // days or more (25 × 86,400,000 = 2,160,000,000).
                         logger.log(Level.INFO, "Criteria: Patches released before "+daysInt+" days");
                        //Fetching the patches based on patch released time
                        Long releasedTime = System.currentTimeMillis()- (Long.valueOf(daysInt)*24*60*60*1000);

                        SelectQuery patchDetailsQuery = new SelectQueryImpl(Table.getTable("Patch"));
                        Join j = new Join("Patch","PatchDetails",new String[]{"PATCHID"},new String[]{"PATCHID"},2);
                        patchDetailsQuery.addJoin(j); 
                        Criteria patchCrit = new Criteria(Column.getColumn("Patch", "PATCHID"), patchList.toArray(),8);
                        patchCrit = patchCrit.and(new Criteria(Column.getColumn("PatchDetails", "RELEASEDTIME"),releasedTime,6));
                        patchDetailsQuery.setCriteria(patchCrit);
                        patchDetailsQuery.addSelectColumn(Column.getColumn("Patch", "PATCHID"));
                        DataObject patchDO = SyMUtil.getPersistence().get(patchDetailsQuery);
                        // The list is replaced, not narrowed in place, so when no patch meets the
                        // cutoff the result is empty.
                        patchList = new ArrayList();
                        if (!patchDO.isEmpty())
                        {    
                            patchList= EPMPatchUtil.getInstance().getColumnValuesAsList(patchDO, "Patch","PATCHID");
                            logger.log(Level.INFO, "Patches released before "+daysInt+" days : "+patchList);
                        }
                    }else if(dateType == 1){
                        logger.log(Level.INFO, "Criteria: Patches approved before "+daysInt+" days");
                       // Long.valueOf widens the day count before multiplying, so the product is
                       // computed in long. For example, 30 days gives 30 × 86,400,000 =
                       // 2,592,000,000 ms, which is past Integer.MAX_VALUE (2,147,483,647) and
                       // would wrap in int arithmetic.
                       Long approvedTime = System.currentTimeMillis()- (Long.valueOf(daysInt)*24*60*60*1000);
                       SelectQuery patchDetailsQuery = new SelectQueryImpl(Table.getTable("CustomerPatchStatus"));
                       Criteria patchCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "PATCH_ID"), patchList.toArray(),8);
                       patchCrit = patchCrit.and(new Criteria(Column.getColumn("CustomerPatchStatus", "UPDATED_TIME"),approvedTime,6));
                       
                        if (customerId != null){
                            patchCrit = patchCrit.and(new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"),customerId,0));
                        }
                      
                       patchDetailsQuery.setCriteria(patchCrit);
                       patchDetailsQuery.addSelectColumn(Column.getColumn("CustomerPatchStatus", "PATCH_ID"));
                       patchDetailsQuery.addSelectColumn(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"));
                       DataObject patchDO = SyMUtil.getPersistence().get(patchDetailsQuery);
                       // As in the release branch, the list is replaced; no patch meeting the
                       // cutoff gives an empty result.
                       patchList = new ArrayList();
                       if (!patchDO.isEmpty())
                        {    
                            patchList= EPMPatchUtil.getInstance().getColumnValuesAsList(patchDO, "CustomerPatchStatus","PATCH_ID");
                            logger.log(Level.INFO, "Patches approved before "+daysInt+" days : "+patchList);
                        }
                        
                    }       
                }else{
                    logger.log(Level.INFO, "No time criteria specified");
                }
                }else{
                logger.log(Level.INFO, "No time criteria specified");
                }
            }

  }catch(Exception e ){
        e.printStackTrace();

    }
      return patchList;
    }

}
