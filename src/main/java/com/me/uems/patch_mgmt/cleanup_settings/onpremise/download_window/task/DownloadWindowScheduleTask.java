/*
 * Runs the download-window schedule. Across all customers, it gathers non-superseded patches whose
 * store-location status is 246, adds their dependency patches and the patches tied to dependency
 * files not yet downloaded, and removes duplicates while keeping order. The list is queued on
 * PatchGeneralTaskExecutor. The task then submits DependencyDownloadTask for the
 * not-yet-downloaded dependency packages and finally calls
 * createPatchDownloadTaskBasedOnWindow(false). Nothing runs when DS direct download is enabled and
 * proxy type is 3.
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
import com.adventnet.sym.server.patch.util.DownloadUtil;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.uems.patch_mgmt.task.PatchGeneralTaskExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DownloadWindowScheduleTask implements SchedulerExecutionInterface {
    private Logger logger=Logger.getLogger("PatchManagementLogger");
    private Logger actionLogger = Logger.getLogger("PatchActionLogger");
    /**
     * A single DownloadUtil per task instance serves all four dependency lookups and the final
     * window call.
     */
    DownloadUtil downloadUtil = new DownloadUtil();

    @Override
    public void executeTask(Properties taskProps) {
        try{
            int proxyType=DownloadManager.proxyType;
            // The run is skipped only when both conditions hold. The start line is logged only
            // after this check.
            if (!PatchUtil.getInstance().isDSDirectDownloadEnabled() || proxyType!=3) {
                logger.log(Level.INFO, "**********************Executing DownloadWindowScheduleTask **************************");
                // A missing "schedulerClassID" makes Long.valueOf throw. The catch absorbs it and
                // no finish line is logged.
                Long schedulerClassId=Long.valueOf((String)taskProps.get("schedulerClassID"));
                if(schedulerClassId!=null){
                    ArrayList<Long> patchList=new ArrayList<Long>();
                    // The INNER join keeps only store-location rows that have a Patch row. There
                    // is no customer filter here.
                    SelectQuery query=new SelectQueryImpl(Table.getTable("PatchStoreLocation"));
                    query.addJoin(new Join("PatchStoreLocation","Patch",new String[]{"PATCHID"},new String[]{"PATCHID"},Join.INNER_JOIN));
                    Criteria downloadStatusCriteria = new Criteria(Column.getColumn("PatchStoreLocation", "STATUS_ID"), 246, QueryConstants.EQUAL);
                    Criteria crit =(downloadStatusCriteria).and(new Criteria(Column.getColumn("Patch","ISSUPERCEDED"), 0, QueryConstants.EQUAL));
                    
                    query.setCriteria(crit);
                    query.addSelectColumn(Column.getColumn("Patch","PATCHID"));
                    DataObject dataObject = SyMUtil.getPersistence().get(query);
                    if(!dataObject.isEmpty()){
                        Iterator itr=dataObject.getRows("Patch");
                        while(itr.hasNext()){
                            Row r=(Row)itr.next();
                            Long patchId=(Long)r.get("PATCHID");
                            patchList.add(patchId);
                        }
                    }

                    ArrayList patchesArrayFinal = new ArrayList();
                    patchesArrayFinal.addAll(patchList);
                    // The ID list is assembled from three sources in order: the status-246
                    // patches, their dependency patches, and the patches for not-downloaded
                    // dependency files.
                    DataObject depPatchDO = new PatchConfigUtil().getDependenciesPatchDO(patchList);
                    if(!depPatchDO.isEmpty()){
                        ArrayList dependentList = EPMPatchUtil.getInstance().getColumnValuesAsList(depPatchDO, "PatchDependencies", "DEPENDENCYPATCHID");
                        patchesArrayFinal.addAll(dependentList);
                    }
                    patchesArrayFinal.addAll(downloadUtil.getPatchesForNotDownloadedDependencyFiles());
                    //Used LinkedHashSet to get unique values in order
                    Set set = new LinkedHashSet();
                    // For example, [10, 12, 10, 7] becomes [10, 12, 7], with first occurrences
                    // kept in place.
                    set.addAll(patchesArrayFinal);
                    patchesArrayFinal.clear();
                    patchesArrayFinal.addAll(set);
                    actionLogger.log(Level.INFO, "patches are going to download via download window schedule:" + patchesArrayFinal);
                    Properties prop=new Properties();
                    prop.put("operationType", new Integer(3));
                    prop.put("downloadAgain","false");
                    prop.put("patches",patchesArrayFinal);
                    // Unlike downloadAgain, this flag is stored as a Boolean, not as a String.
                    prop.put("windowScheduleDownload",true);
                    String userName="DC-SYSTEM-USER";
                    prop.put("userName",userName);
                    // An empty list skips only the patch executor. The dependency download and
                    // window steps below still run.
                    if(patchesArrayFinal.size()>0){
                        PatchGeneralTaskExecutor taskExec=new PatchGeneralTaskExecutor();
                        taskExec.executeAsync(prop);
                    }
                    /* Initiate dependency download. */
                    ArrayList dependencyList = downloadUtil.getNotDownloadedDependencyPackages();
                    HashMap taskInfoMap = new HashMap();
                    taskInfoMap.put("taskName", "DependencyDownloadTask");
                    taskInfoMap.put("schedulerTime", System.currentTimeMillis());
                    Properties userProps = new Properties();
                    userProps.put("packagesList", downloadUtil.getPackagesWithFlavor(dependencyList));
                    ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.uems.patch_mgmt.task.onpremise.DependencyDownloadTask", taskInfoMap, userProps);
                    // Called last, after both asynchronous jobs have been submitted.
                    downloadUtil.createPatchDownloadTaskBasedOnWindow(false);
                    // Logged only on success. After an exception, only the stack trace is printed.
                    logger.log(Level.INFO, "**********************Finished Execution of DownloadWindowScheduleTask **************************");
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }   
    }
    
}
