/*
 * Finds the patches a customer still needs downloaded and hands them to an asynchronous patch
 * task. A scheduler calls executeTask with the schedule's properties. The method maps the schedule
 * to its task and customer, then queries the affected-patch tables for patches that have no stored
 * download or whose stored download qualifies for another attempt. It optionally narrows the list
 * to approved patches, adds their dependency patches, and passes the list to
 * PatchGeneralTaskExecutor. Any exception is printed and stops the run, but the finish message is
 * still logged.
 */
package com.me.uems.patch_mgmt.cleanup_settings.onpremise.download_window.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.server.util.TaskUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;
import com.me.uems.patch_mgmt.task.PatchGeneralTaskExecutor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DownloadMissingApprovedPatchTask implements SchedulerExecutionInterface {

    /**
     * The general log records start and finish, while actionLogger records the patch list that is
     * sent for download.
     */
    private Logger logger=Logger.getLogger("PatchManagementLogger");
    private Logger actionLogger = Logger.getLogger("PatchActionLogger");

    @Override
    public void executeTask(Properties taskProps) {
        try{
            logger.log(Level.INFO,"**********************Started Execution of DownloadMissingApprovedPatchTask **************************");
            // Long.valueOf throws if the schedulerClassID property is missing or not numeric, and
            // the outer catch then ends the run with no download.
            Long schedulerClassId = Long.valueOf((String) taskProps.get("schedulerClassID"));
            if(schedulerClassId != null){
                 int proxyType=DownloadManager.proxyType;
                // The run is skipped only when the proxy type is 3 and direct download is also
                // enabled; if either condition fails, the query goes ahead.
                if(proxyType!=3 || !PatchUtil.getInstance().isDSDirectDownloadEnabled()){
                    ArrayList<Long> patchList=new ArrayList<>();
                    Long taskId = ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule(schedulerClassId);
                    Long customerId = TaskUtil.getInstance().getCustomerIDFromTaskID(taskId);
                    SelectQuery query = new SelectQueryImpl(Table.getTable("CustomerScopeRel"));
                    query.addJoin(new Join("CustomerScopeRel", "ScopeAffPatchStatus", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN));
                    // A LEFT join keeps patches that have no PatchStoreLocation row, so their
                    // STATUS_ID comes back null and the first status condition below matches them.
                    query.addJoin(new Join("ScopeAffPatchStatus", "PatchStoreLocation", new String[]{"PATCH_ID"}, new String[]{"PATCHID"}, Join.LEFT_JOIN));
                    query.addJoin(new Join("ScopeAffPatchStatus", "Patch", new String[]{"PATCH_ID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
                    Criteria patchCriteria=new Criteria(Column.getColumn("PatchStoreLocation","STATUS_ID"),null,QueryConstants.EQUAL);
                    patchCriteria =patchCriteria.or(new Criteria(Column.getColumn("PatchStoreLocation","STATUS_ID"),246,QueryConstants.EQUAL));
                    // A patch with store status 223 qualifies only while RETRY_COUNT is below 3,
                    // so a retry count of 2 qualifies and a count of 3 does not.
                    patchCriteria =patchCriteria.or(new Criteria(Column.getColumn("PatchStoreLocation","STATUS_ID"),223,QueryConstants.EQUAL).and(new Criteria(Column.getColumn("PatchStoreLocation","RETRY_COUNT"),3,QueryConstants.LESS_THAN)));
                    // Patches must not be marked superseded, their scope status must not be 201,
                    // and their scope must belong to this task's customer.
                    Criteria crit = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
                    crit = crit.and(new Criteria(Column.getColumn("ScopeAffPatchStatus", "STATUS_ID"), 201, QueryConstants.NOT_EQUAL));
                    crit = crit.and(new Criteria(Column.getColumn("CustomerScopeRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));

                    // When the superseded-patches setting is off, the extra inner join means a
                    // patch also needs a PMPatchType row with STATUS 0.
                    if(!PatchDBHandler.isSupersededPatchesEnabled()) {
                        query.addJoin(new Join("ScopeAffPatchStatus","PMPatchType",new String[]{"PATCH_ID"},new String[]{"PATCHID"},Join.INNER_JOIN));
                        crit = crit.and(new Criteria(Column.getColumn("PMPatchType","STATUS"), 0,QueryConstants.EQUAL));
                    }
                    // A missing input leaves the flag false, and Boolean.valueOf is true only for
                    // the text "true" in any letter case.
                    String isOnlyApprovedPatchesStr = (String) ApiFactoryProvider.getSchedulerAPI().getScheduleSpecificInputValue(schedulerClassId, "CONSIDER_APPROVED_PATCHES");
                    Boolean isOnlyApprovedPatches = false;
                    if (isOnlyApprovedPatchesStr != null) {
                        isOnlyApprovedPatches = Boolean.valueOf(isOnlyApprovedPatchesStr);
                    }
                    if (isOnlyApprovedPatches) {
                        boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId,"PATCH_APPROVAL");
                        if(isManualApprovedEnabled) {
                            // With manual approval on, only patches whose customer status is 211
                            // are kept.
                            query.addJoin(new Join("Patch", "CustomerPatchStatus", new String[]{"PATCHID"}, new String[]{"PATCH_ID"}, Join.LEFT_JOIN));
                            crit = crit.and(new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), 211, QueryConstants.EQUAL));
                        }
                        else{
                            // With manual approval off, the same LEFT join is used, but only
                            // patches with a null customer status are kept, including those with
                            // no CustomerPatchStatus row.
                            query.addJoin(new Join("Patch", "CustomerPatchStatus", new String[]{"PATCHID"}, new String[]{"PATCH_ID"}, Join.LEFT_JOIN));
                            crit = crit.and(new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), null, QueryConstants.EQUAL));
                        }
                    }
                    // The fixed filters are ANDed with the OR group of download-status conditions,
                    // so a patch must pass both parts.
                    query.setCriteria(crit.and(patchCriteria));                    
                    query.addSelectColumn(Column.getColumn("Patch","PATCHID"));
                    DataObject dataObject = SyMUtil.getPersistence().get(query);
                    if(!dataObject.isEmpty()){
                        // Only the Patch table's PATCHID values are read, so there is one id per
                        // Patch row in the result.
                        Iterator itr=dataObject.getRows("Patch");
                        while(itr.hasNext()){
                            Row r=(Row)itr.next();
                            Long patchId=(Long)r.get("PATCHID");
                            patchList.add(patchId);
                        }
                    }
                    // The final list starts with the queried ids and then gets their dependency
                    // ids appended, with no duplicate removal here.
                    ArrayList patchesArrayFinal = new ArrayList();
                    patchesArrayFinal.addAll(patchList);
                    DataObject depPatchDO = new PatchConfigUtil().getDependenciesPatchDO(patchList);
                    if (!depPatchDO.isEmpty()) {
                        ArrayList dependentList = EPMPatchUtil.getInstance().getColumnValuesAsList(depPatchDO, "PatchDependencies", "DEPENDENCYPATCHID");
                        patchesArrayFinal.addAll(dependentList);
                    }
                    actionLogger.log(Level.INFO, "patches are going to download via download " + ((isOnlyApprovedPatches != null && isOnlyApprovedPatches) ? "all approved missing patches schedule" : "all missing patches schedule") + ":" + patchesArrayFinal);
                    Properties prop=new Properties();
                    // The executor receives the list under "patches" with operation type 3,
                    // download-again set to false, and the system user name.
                    prop.put("operationType", new Integer(3));
                    prop.put("downloadAgain","false");
                    prop.put("patches",patchesArrayFinal);
                    prop.put("downloadMissingApprovedPatch",Boolean.TRUE.toString());
                    String userName="DC-SYSTEM-USER";
                    prop.put("userName",userName);
                    // The asynchronous task starts only when there is at least one patch, counting
                    // dependencies.
                    if(patchesArrayFinal.size()>0){
                        PatchGeneralTaskExecutor taskExec=new PatchGeneralTaskExecutor();
                        taskExec.executeAsync(prop);
                    }
                }
            }
        }catch(Exception e){
            // The exception is printed rather than logged or rethrown, so the scheduler gets no
            // failure signal.
            e.printStackTrace();
        }   
        logger.log(Level.INFO,"**********************Finished Execution of DownloadMissingApprovedPatchTask **************************");
    } 
    
}
