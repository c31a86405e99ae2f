/*
 * Runs the scheduled software-catalogue sync. It optionally resets crawler data, downloads the
 * required files, fetches the CRS metadata, then synchronises the "software-details" module while
 * a status listener tracks progress. The listener and login id can be passed in through taskProps.
 * A static volatile flag reports whether a sync is in progress. The finally block may queue the
 * script-repository sync task, and outside cloud platforms it clears SyncModule thread locals. The
 * download and temp folders are set on the shared SyncModule before use, and the temp folder is
 * deleted both before and after the sync.
 */
package com.adventnet.sym.server.swpackage;

import com.adventnet.sym.server.config.ScriptRepoCRSSyncTask;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.crawler.DBSyncDownloadUtil;
import com.adventnet.sym.server.crawler.DBSyncHandler;
import com.adventnet.sym.server.crawler.util.SyncModule;
import com.adventnet.sym.server.inventory.InvSWUtils;
import com.adventnet.sym.server.inventory.InvUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SoftwareCRSSyncTask implements SchedulerExecutionInterface {

    public static final String TASK_NAME = "SoftwareCRSSync";
    Logger out=Logger.getLogger("CRSLogger");
    /**
     * A static flag shared by all instances. It is set before downloading and cleared in the inner
     * finally, the outer catch or by stopTask.
     */
    private static volatile boolean isUpdating = false;
    
    /**
     * Because the flag is volatile, any thread sees the latest value written by executeTask or
     * stopTask.
     */
    public static boolean isUpdateRunning(){
        return isUpdating;
    }
    
    @Override
    public void executeTask(Properties taskProps) {
       String sourceMethod  ="executeTask";
       String updateType = "SWDBUpdate"; //NO I18N
       try{
            DBSyncDownloadUtil dbSyncDownloadUtil = new DBSyncDownloadUtil();
            // Its result is discarded; the proxy type is read from the static field on the next
            // line.
            DownloadManager.getInstance();
            // Only a download result of 0 lets the sync run. When proxyType is 3 no download is
            // attempted, so this non-zero start value remains and the whole sync block is skipped.
            int downloadStat = 10008;
            int proxyTYpe = DownloadManager.proxyType;
            SyncModule.getInstance().setDownloadsFolder(updateType);
            SyncModule.getInstance().setTempFolder("temp_data"); //No Nls
            String isSWCleanupReq = DBCrawlerSyncUtil.getCrawlerParam("isSWCleanupReq");
            // The reset runs only when the parameter is exactly "true", and the parameter is then
            // set to "false", so one request triggers one reset.
            if(isSWCleanupReq!=null && isSWCleanupReq.equals(Boolean.TRUE.toString())){
                DBSyncHandler.getInstance().resetCrawlerData();
                DBCrawlerSyncUtil.updateCrawlerParam("isSWCleanupReq", Boolean.FALSE.toString());
            }
            isUpdating = true;
            Long loginId = null;
            if(proxyTYpe != 3){
                downloadStat = dbSyncDownloadUtil.downloadAllRequiredFiles(updateType,null);
            }
           
            Long startTime = System.currentTimeMillis();
            out.log(Level.INFO,"SoftwareCRSSyncTask Task is invoked at {0}",startTime); //No Nls
            PackageCRSStatusListenerImp msgListner = null;
            
            DBSyncHandler syncHandler = DBSyncHandler.getInstance();
            syncHandler.initSynchHnd("SWDBUpdate");
            PatchAPIFactoryProvider.getPatchDBSyncApi().deleteTempFolder(SyncModule.getInstance().getTempFolder());

            // A caller can supply its own PackageCRSStatusListenerImp and a Long loginId through
            // taskProps. The casts fail with ClassCastException if other types are stored there,
            // which the outer catch logs.
            if(taskProps.get("msgListner")!= null){
                msgListner = (PackageCRSStatusListenerImp)taskProps.get("msgListner");
            }

            if(taskProps.get("loginId")!= null){ 
                loginId = (Long)taskProps.get("loginId");
            }

            // Ensures a listener always exists, because completed() and removeListner are called
            // on it after the inner block even when no sync ran.
            if(msgListner == null){
                msgListner = new PackageCRSStatusListenerImp();
            }

            try{
                if(downloadStat == 0){
                    syncHandler.addListner(msgListner);
                    msgListner.setModuleName("details");
                    
                    if(loginId != null){
                        msgListner.setLoginId(loginId);
                    }
                    int downloadStatus = dbSyncDownloadUtil.getCRSMetaXML(SyncModule.getInstance().getTempFolder());
                    if(downloadStatus == 0){
                        int executionStatus = syncHandler.synchorinizeModule("software-details", SyncModule.getInstance().getTempFolder());
                        // Both 0 and 1 from synchorinizeModule count as success. Any other value
                        // only logs a warning.
                        if(executionStatus==0 || executionStatus==1){
                            if(InvSWUtils.getInstance().isAutoAssignEnabled()){// reexecute the scope assignment task, since the software list has been updated
                                new InvUtil();
                                Properties props = new Properties();
                                props.put("operationType", 1908);
                                InvUtil.executeAsAsynTask(props);
                            }
                            if(msgListner != null){
                                msgListner.setModuleName("packag es");
                            }
                            if(DownloadManager.proxyType != 3){
                                PatchAPIFactoryProvider.getPatchDBSyncApi().deleteTempFolder(SyncModule.getInstance().getDownloadsFolder()); //No I18N
                           }
                        }else{
                            out.log(Level.WARNING,"Failed to update software details...");
                        }
                    }else{
                        out.log(Level.WARNING, "Failed to download crs-meta-data.xml");
                    }
                }
            }catch(Exception ex){
                out.log(Level.WARNING, "Caught exception while executing SoftwareCRSSyncTask task.", ex);
            }finally{
                isUpdating = false;
            }
            Long endTime = System.currentTimeMillis();
            out.log(Level.INFO,"SoftwareCRSSyncTask Task is completed at "+endTime);
            // These clean-up calls run after the inner catch, so they also run when the sync
            // failed or was skipped. They are missed only if something earlier in the outer try
            // threw.
            msgListner.completed();
            syncHandler.removeListner(msgListner);
            PatchAPIFactoryProvider.getPatchDBSyncApi().deleteTempFolder(SyncModule.getInstance().getTempFolder());
        }catch(Exception e){
            out.log(Level.WARNING, "Exception while initiating software sync ",e); //NO I18N
            isUpdating = false;
        }
        finally{
            // Runs whether or not the sync succeeded. The script-repository sync is queued on
            // "syncPool" only when isSRCleanupReq is "true" and that task is not already running.
            String isSRCleanupReq = DBCrawlerSyncUtil.getCrawlerParam("isSRCleanupReq");
            if(isSRCleanupReq!=null && isSRCleanupReq.equals(Boolean.TRUE.toString())){
                ScriptRepoCRSSyncTask scriptRepoCRSSyncTemplate = new ScriptRepoCRSSyncTask();
                // This local shadows the static field and holds the script-repository task's
                // state, not this task's.
                boolean isUpdating = scriptRepoCRSSyncTemplate.isUpdateRunning();
                if(!isUpdating){
                    HashMap<String, Object> taskInfoMap = new HashMap<String, Object>();
                    taskInfoMap.put("taskName", "ScriptRepoCRSSyncTemplate");//No I18N
                    taskInfoMap.put("schedulerTime", System.currentTimeMillis());//No I18N
                    taskInfoMap.put("poolName", "syncPool");//No I18N
                    Properties userProps = new Properties();
                    ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.adventnet.sym.server.config.ScriptRepoCRSSyncTask", taskInfoMap, userProps);//NO I18N
                }
            }
            // Thread locals are cleared on every run except on the cloud platform.
            if(!PatchAPIFactoryProvider.getPatchDBSyncApi().isCloudPlatform()) {
                SyncModule.getInstance().clearThreadLocals();
            }
        }
    }
    /**
     * Stores the current time in epoch milliseconds, as a decimal string, under the crawler
     * parameter PACK_LAST_UPDATE_TIME.
     */
    private void updateTaskTime(){
        long time = System.currentTimeMillis();
        String updateTime = Long.toString(time);
        DBCrawlerSyncUtil.updateCrawlerParam("PACK_LAST_UPDATE_TIME", updateTime);
    }

    /**
     * Only clears the shared flag; it does not interrupt a sync that is still running.
     */
    public void stopTask() {
        isUpdating = false;
    }
    @Override
    public String toString(){
        return "SoftwareCRSSyncTask"; //NO I18N
    }
}
