package com.adventnet.sym.server.patch.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.patch.epm.EPMDataProvider;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.util.TaskUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.uems.patch_mgmt.deployment.common.DeploymentUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchUtil {
    
    private static final Logger logger = Logger.getLogger( "PatchManagementLogger" );
    
    /**
     * Inserts the patch and package pair only when it is absent; an existing row is left as it is.
     * Errors are printed and not thrown, so callers cannot tell whether the row was written.
     */
    public void addOrUpdatePatchToDep(Long patchID,Long packageID)
    {
        try {
            DataObject patchToDepDO = null;
            SelectQuery sq  = new SelectQueryImpl(Table.getTable("PatchToPackageRel"));
            sq.addSelectColumn(Column.getColumn("PatchToPackageRel","*"));
            Criteria criteria = new Criteria(Column.getColumn("PatchToPackageRel","PATCH_ID"),patchID,0);
            Criteria criteria2 = new Criteria(Column.getColumn("PatchToPackageRel","PACKAGE_ID"),packageID,0);
            sq.setCriteria(criteria.and(criteria2));
            patchToDepDO = SyMUtil.getPersistence().get(sq);
            
            if (patchToDepDO.isEmpty())
            {
                Row patchToDepRow = new Row("PatchToPackageRel");
                patchToDepRow.set("PATCH_ID", patchID);
                patchToDepRow.set("PACKAGE_ID",packageID);
                // The empty DataObject from the lookup is reused as the container for the new row.
                patchToDepDO.addRow(patchToDepRow);
                SyMUtil.getPersistence().add(patchToDepDO);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Errors are logged under the caller's class name and rethrown. A null strXML fails here too.
     */
    public DataObject getPatchDataObject(String strXML, String sourceClass) throws Exception{
        DataObject doXML=null;
        String sourceMethod="getPatchDataObject";
        try{
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Entered the function!!");
            // getBytes uses the platform default charset, so non-ASCII XML depends on the server's
            // encoding.
            doXML = SyMUtil.convertXMLToDO(strXML.getBytes());
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Leaving the function!!");
        }catch(Exception exp){
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while converting StringReader to InputSource. ",exp);
            throw exp;
        }
        return doXML;
    }

    /**
     * Returns 0 when the resource has no matching patch IDs or when any step throws.
     */
    public Integer getPatchCount(Long agentId,int statusId,Integer prdID,Integer spID, long taskId, String tabSelection){
        Integer count=0;
        try {
            
            Object[] patchIds=null;
            patchIds = getAffectedPatchObject(agentId,statusId,taskId, tabSelection);
            if(patchIds!=null && patchIds.length!=0){
                EPMPatchUtil patchUtilEPM=EPMPatchUtil.getInstance();
                count=patchUtilEPM.getPatchCountForProduct(patchIds,statusId,prdID,spID);
            }
            
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return count;
    }
    /**
     * Same as getPatchCount but reads the declined table, with no task filter.
     */
    public Integer getDeclinedPatchCount(Long agentId,int statusId,Integer prdID,Integer spID){
        Integer count=0;
        try {
            
            Object[] patchIds=null;
            patchIds = getDeclinedAffectedPatchIds(agentId,statusId);
            if(patchIds!=null && patchIds.length!=0){
                EPMPatchUtil patchUtilEPM=EPMPatchUtil.getInstance();
                count=patchUtilEPM.getPatchCountForProduct(patchIds,statusId,prdID,spID);
            }
            
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return count;
    }
    
    /**
     * A taskId of -1 returns the resource's affected IDs for the status unchanged. Otherwise, when
     * the lookup gave an array, the result is never null and may be empty.
     */
    public Object[] getAffectedPatchObject(Long resId,int statusId, Long taskId, String tabSelection) throws Exception{
        Object[] patchIds=null;
        patchIds=getAffectedPatchIds(resId,statusId);
        if(taskId != -1 && patchIds != null) {
            // Only status 201 with a type 18 task is narrowed first through
            // getInstalledPatchIdsForNEWTask. That call may yield null or an empty array, which
            // the length check below turns into an empty result.
            if(statusId==201){
                    DataObject taskDO = TaskUtil.getInstance().getTaskDetailsDO(taskId);
                    Row taskRow = taskDO.getRow("TaskDetails");
                    Integer opType = (Integer) taskRow.get("TYPE");
                    if(opType == 18){
                        patchIds = getInstalledPatchIdsForNEWTask(resId, patchIds, taskId);
                    }
            }
            List affectedPatchList = new ArrayList();
            if(patchIds != null && patchIds.length > 0) {
                affectedPatchList = getPatchesForTask(taskId, patchIds, tabSelection);
            }
            patchIds=affectedPatchList.toArray();
        }
        return patchIds;
    }
        
    /**
     * Narrows the given patch IDs to those the task applies to, then to those old enough by the
     * task's APDTaskToDays row. On an exception the list reached so far is returned, which can
     * still be the unfiltered list.
     */
    public List getPatchesForTask(Long taskId, Object[] patchIds, String tabSelection){
        List affectedPatchList =new ArrayList();
        try{
            new PatchConfigUtil();
            PatchConfigUtil.getCurrentTaskStatus(taskId);
            DataObject taskDO = TaskUtil.getInstance().getTaskDetailsDO(taskId);
            Row taskRow = taskDO.getRow("TaskDetails");
            Integer opType = (Integer) taskRow.get("TYPE");
            // Task type 4 keeps every given ID and type 18 lets DeploymentUtil narrow them. Any
            // other type leaves the list empty, so nothing is returned for that task.
            if(opType == 4){
             affectedPatchList = Arrays.asList(patchIds);
            }else if(opType == 18){
                affectedPatchList = DeploymentUtil.getAffectedPatchList(patchIds,taskId);
            }
            // With no APDTaskToDays row for the task, the list is returned without any day filter.
            if(taskId != null && affectedPatchList.size() > 0){
                Criteria taskCrit = new Criteria(Column.getColumn("APDTaskToDays","TASK_ID"), taskId, 0);
                DataObject dobj = SyMUtil.getPersistence().get("APDTaskToDays", taskCrit);
                if(!dobj.isEmpty()){
                    Row r = (Row) dobj.getRows("APDTaskToDays").next();
                    Integer daysInt = (Integer) r.get("DAYS");
                    // -1 means no day-based filtering
                    if(daysInt != -1){
                        Integer dateType = (Integer) r.get("DATE_TYPE");
                        Long custId = TaskUtil.getInstance().getCustomerIDFromTaskID(taskId);
                        boolean isManualApprovedEnabled=PatchUtil.getInstance().isgeneralPatchSettingsEnabled(custId,"PATCH_APPROVAL");
                        // Date type 0 filters by release date. Date type 1 filters by approval
                        // date only when the PATCH_APPROVAL setting is on; with it off, date type
                        // 1 also falls back to release date. Any other date type leaves the list
                        // unfiltered.
                        if(dateType==0 || (dateType==1 && !(isManualApprovedEnabled))){
                            logger.log(Level.INFO, "Criteria: Patches released before "+daysInt+" days");
                            // Long.valueOf makes the product a long, so large day counts do not
                            // overflow int: 30 days gives 30 * 86400 * 1000 = 2,592,000,000 ms,
                            // already above Integer.MAX_VALUE.
                            Long releasedTime =System.currentTimeMillis()-Long.valueOf(daysInt).longValue()*86400*1000; // keep only patches released up to this time
                            SelectQuery patchDetailsQuery = new SelectQueryImpl(Table.getTable("Patch"));
                            Join j = new Join("Patch", "PatchDetails", new String[] { "PATCHID" }, new String[] { "PATCHID" }, 2);
                            patchDetailsQuery.addJoin(j);
                            Criteria patchCrit = new Criteria(Column.getColumn("Patch","PATCHID"),affectedPatchList.toArray(),8);
                            patchCrit = patchCrit.and(new Criteria(Column.getColumn("PatchDetails","RELEASEDTIME"),releasedTime,6));
                            patchDetailsQuery.setCriteria(patchCrit);
                            patchDetailsQuery.addSelectColumn(Column.getColumn("Patch", "PATCHID"));
                            DataObject patchDO = SyMUtil.getPersistence().get(patchDetailsQuery);
                            // The list is reset before the result is read, so if no patch meets
                            // the cutoff the task gets an empty list rather than the unfiltered
                            // one.
                            affectedPatchList = new ArrayList();
                            if (!patchDO.isEmpty()) {
                             affectedPatchList = EPMPatchUtil.getInstance().getColumnValuesAsList(patchDO, "Patch", "PATCHID");
                            }                                                        
                        }else if(dateType==1){
                            logger.log(Level.INFO, "Criteria: Patches approved before "+daysInt+" days");
                            Long approvedTime =System.currentTimeMillis()-Long.valueOf(daysInt).longValue()*86400*1000; // keep only patches approved up to this time
                            Long customerId = TaskUtil.getInstance().getCustomerIDFromTaskID(taskId);
                            SelectQuery patchDetailsQuery = new SelectQueryImpl(Table.getTable("CustomerPatchStatus"));
                            Criteria patchCrit = new Criteria(Column.getColumn("CustomerPatchStatus","PATCH_ID"),affectedPatchList.toArray(),8);
                            patchCrit = patchCrit.and(new Criteria(Column.getColumn("CustomerPatchStatus","UPDATED_TIME"),approvedTime,6));
                            // Without a customer ID the approval rows of every customer are
                            // matched.
                            if(customerId != null){
                             patchCrit = patchCrit.and(new Criteria(Column.getColumn("CustomerPatchStatus","CUSTOMER_ID"),customerId,0));
                            }
                            patchDetailsQuery.setCriteria(patchCrit);
                            patchDetailsQuery.addSelectColumn(Column.getColumn("CustomerPatchStatus", "PATCH_ID"));
                            patchDetailsQuery.addSelectColumn(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"));
                            DataObject patchDO = SyMUtil.getPersistence().get(patchDetailsQuery);
                            // As in the release-date branch, an empty result here leaves the task
                            // with no patches.
                            affectedPatchList = new ArrayList();
                            if (!patchDO.isEmpty()) {
                             affectedPatchList = EPMPatchUtil.getInstance().getColumnValuesAsList(patchDO, "CustomerPatchStatus", "PATCH_ID");
                            }
                        }
                    }
                }
            }
        }catch(Exception ee){
            ee.printStackTrace();
        }
        return affectedPatchList;
    }
    
    /**
     * Returns every PATCH_ID of the resource in the given status, or null if the query fails.
     */
    public Object[] getAffectedPatchIds(Long agentId,int statusId){
        
        SelectQuery sq  = new SelectQueryImpl(Table.getTable("AffectedPatchStatus"));
        Criteria crit=new Criteria(Column.getColumn("AffectedPatchStatus","RESOURCE_ID"),agentId,0);
        Column col1 = Column.getColumn("AffectedPatchStatus","RESOURCE_ID");
        Column col2 = Column.getColumn("AffectedPatchStatus","PATCH_ID");
        sq.addSelectColumn(col1);
        sq.addSelectColumn(col2);
        
        
        Criteria crit2=new Criteria(Column.getColumn("AffectedPatchStatus","STATUS_ID"),statusId,0);
        
        crit=crit.and(crit2);
        sq.setCriteria(crit);
        try {
            DataObject patchdobj = SyMUtil.getPersistence().get(sq);
            Object[] patchIds = EPMPatchUtil.getInstance().getColumnValues(patchdobj,"AffectedPatchStatus","PATCH_ID");
            return patchIds;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getting affected patch ids", e);
        }
        return null;
    }
    /**
     * A statusId of -1 drops the status filter and returns declined patches in any status. Returns
     * null if the query fails.
     */
    public Object[] getDeclinedAffectedPatchIds(Long agentId,int statusId){
        
        SelectQuery sq  = new SelectQueryImpl(Table.getTable("DeclinedAffPatchStatus"));
        Criteria crit=new Criteria(Column.getColumn("DeclinedAffPatchStatus","RESOURCE_ID"),agentId,0);
        Column col1 = Column.getColumn("DeclinedAffPatchStatus","RESOURCE_ID");
        Column col2 = Column.getColumn("DeclinedAffPatchStatus","PATCH_ID");
        sq.addSelectColumn(col1);
        sq.addSelectColumn(col2);
        if(statusId!=-1){
            Criteria crit2=new Criteria(Column.getColumn("DeclinedAffPatchStatus","STATUS_ID"),statusId,0);
            crit=crit.and(crit2);
        }
        sq.setCriteria(crit);
        try {
            DataObject patchdobj = SyMUtil.getPersistence().get(sq);
            Object[] patchIds = EPMPatchUtil.getInstance().getColumnValues(patchdobj,"DeclinedAffPatchStatus","PATCH_ID");
            return patchIds;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getting affected patch ids", e);
        }
        return null;
    }
    
    /**
     * Only the exact, case-sensitive string "true" limits the list to languages in the network;
     * any other value passes null IDs on. A null argument throws inside the try, so null is
     * returned.
     */
    public List getLanguagesList(String onlyNetworkLangs){
        try{
            Object[] langIds=null;
            if(onlyNetworkLangs.equals("true")){
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("LanguagesInNetwork"));
                Column NWLangColumns = Column.getColumn("LanguagesInNetwork","*");
                selectQuery.addSelectColumn(NWLangColumns);

                DataObject langDO = SyMUtil.getPersistence().get(selectQuery);
                langIds = EPMPatchUtil.getInstance().getColumnValues(langDO,"LanguagesInNetwork","LANGUAGEID");
            }
            
            List langList = EPMDataProvider.getInstance().getOSLanguagesList(langIds);
            // Each entry's languageName is replaced in place by its I18N message.
            for (int i=0;i<langList.size();i++){
                Hashtable details = (Hashtable)langList.get(i);
                String lang = (String)details.get("languageName");
                lang = I18N.getMsg(lang);
                details.put("languageName",lang);
            }
            return langList;
        }catch(Exception e){
            logger.log(Level.WARNING, "Exception in getting languages list", e);
        }
        return null;
    }
    
    /**
     * Returns an empty table when the resource has no PatchMgmtOSInfo row. Hashtable rejects null
     * values, so a null column throws and a partly filled table is returned after logging.
     */
    public Hashtable getOSDetails(Long resourceId){
        Hashtable resourceDetails = new Hashtable();
        SelectQuery query = new SelectQueryImpl(Table.getTable("PatchMgmtOSInfo"));
        Criteria cri = new Criteria(Column.getColumn("PatchMgmtOSInfo", "RESOURCE_ID"), resourceId, 0);
        query.setCriteria(cri);
        query.addSelectColumn(new Column(null,"*"));
        DataObject resultDO = null;
        try{
            resultDO = SyMUtil.getPersistence().get(query);
            if(!resultDO.isEmpty()){
                resourceDetails.put("resourceID",(Long)resultDO.getFirstValue("PatchMgmtOSInfo", "RESOURCE_ID"));
                resourceDetails.put("OperatingSystem",(String)resultDO.getFirstValue("PatchMgmtOSInfo", "OS_NAME"));
                resourceDetails.put("ServicePack",(String)resultDO.getFirstValue("PatchMgmtOSInfo", "SERVICE_PACK"));
                Integer languageId = (Integer)resultDO.getFirstValue("PatchMgmtOSInfo","LANGUAGEID");
                resourceDetails.put("OSLanguage", EPMPatchUtil.getInstance().getLangNameFromLangId(languageId));
            }            
        }catch(Exception ex){
            logger.log(Level.WARNING, "Exception in getting OS details", ex);
        }
        return resourceDetails;
    }
    /**
     * Matches are case-insensitive. A key with no match, including null, is returned unchanged.
     * Only the first three checks are separate ifs; the rest form one else-if chain, so at most
     * one of those applies.
     */
    public String getI18NedKey(String key){
        try{
            
            if("CONNECT_TO_SERVER".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Connecting_to_the_Central_Repository");

            if("DOWNLOADING_ALL_REQUIRED_FILES".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.downloading_all_required_files");

            if("FAILED_TO_DOWNLOAD_FILES".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.failed_to_download_files");

            if("CHECK_FOR_UPDATES".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Checking_fornewupdates");
            else if("CHECK_FOR_MAC_UPDATES".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Checking_fornew_mac_updates");
            else if("CHECK_FOR_LINUX_UPDATES".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Checking_fornew_linux_updates");
            else if("DOWNLOAD_SQLS".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Downloading_patchSQLs");
            else if("DOWNLOAD_MAC_SQLS".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Downloading_mac_patchSQLs");
            else if("DOWNLOAD_LINUX_SQLS".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Downloading_linux_patchSQLs");
            else if("DOWNLOAD_DEBIAN_SQLS".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Downloading_linux_patchSQLs");
            else if("SYNC_SECURE_UPDATE".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Syncing_securityupdates");
            else if("SYNC_NON_SECURE_UPDATE".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Syncing_nonsecurityupdates");
            else if("SYNC_TU".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Syncing_thirdpartyupdates");
            else if("SYNC_DEF_UPDATE".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Syncing_definitionupdates");
            else if("SYNC_MAC_UPDATE".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Syncing_mac_updates");
            else if("SYNC_SP_UPDATE".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Syncing_sp_updates");
            else if("SYNC_LINUX_UPDATE".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Syncing_linux_updates");
            else if("SYNC_DEBIAN_UPDATE".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Syncing_debian_updates");
            else if("PREPARE_PATCH_SCAN".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Preparing_data_for_Patch_Scan");
            else if("DOWNLOAD_SCAN_DATA".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Preparing_data_for_Patch_Scan");
            else if("DOWNLOAD_MAC_SCAN_DATA".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Preparing_data_for_Mac_Patch_Scan");
            else if("DOWNLOAD_LINUX_SCAN_DATA".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Preparing_data_for_Linux_Patch_Scan");
            else if("DOWNLOAD_DEBIAN_SCAN_DATA".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Preparing_data_for_Linux_Patch_Scan");
            else if("DOWNLOAD_SYNC_WINDOWS_DATA".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Download_sync_patchSQLs");
            else if("DOWNLOAD_SYNC_MAC_DATA".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Download_sync_mac_patchSQLs");
            else if("DOWNLOAD_SYNC_LINUX_DATA".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.Download_sync_linux_patchSQLs");
            else if("DOWNLOAD_SYNC_DEBIAN_DATA".equalsIgnoreCase(key))
                key = I18N.getMsg("dc.patch.patchdetailsaction.Download_sync_debian_patchSQLs");
            else if("DOWNLOAD_VULNERABLE_SCAN_DATA".equalsIgnoreCase(key))
                key = I18N.getMsg("vmp.vuldetailsaction.Preparing_data_for_Vuln_Scan");
            else if("DOWNLOAD_NETWORKDEVICE_SCAN_DATA".equalsIgnoreCase(key))
                key = I18N.getMsg("vmp.nwd.Preparing_data_for_NetDev_Scan");
            else if("DOWNLOADING_NETWORKDEVICE_SQLS".equalsIgnoreCase(key))
                key = I18N.getMsg("vmp.nwd.Downloading_netdev_patchSQLs");
            else if("DOWNLOAD_SYNC_NETWORKDEVICE_DATA".equalsIgnoreCase(key))
                key = I18N.getMsg("vmp.nwd.Download_sync_netdev_patchSQLs");
            else if("DOWNLOADING_LINUX_VULNERABLE_SCAN_DATA".equalsIgnoreCase(key))
                key = I18N.getMsg("vmp.vuldetailsaction.Prep_data_for_Lin_Vuln_Scan");
        }catch(Exception ee){
            ee.printStackTrace();
        }
        return key;
    }
}
