/*
 * Runs the CIS compliance content sync as a scheduled task. A static sync runs first, and only
 * when it reports success does a customer-specific sync run. The same PatchDBSyncBean is passed
 * from stage to stage.
 */
package com.me.dc.compliance.task;

import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.uems.patch_mgmt.task.PatchDBSyncBean;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CISComplianceCRSSyncTask implements SchedulerExecutionInterface{

   public static Logger logger = Logger.getLogger("CRSLogger"); 
   
   @Override
    public void executeTask(Properties taskProps) {

        logger.log(Level.INFO,"*********************Executing CIS Compliance CRS Sync Task***************************");
        
        StaticCISComplianceSyncTask staticCISComplianceSyncTask=new StaticCISComplianceSyncTask();
        // Each stage returns the bean that the next stage receives.
        PatchDBSyncBean dbSyncProps = staticCISComplianceSyncTask.updateTaskDetailsPreDownload(taskProps);
        dbSyncProps = staticCISComplianceSyncTask.performStaticSync(dbSyncProps); 
        
        // When the static sync fails, the customer stage is skipped.
        if (dbSyncProps.isSyncStatus()) {
            CustomerCISComplianceSyncTask customerCISComplianceSyncTask =new CustomerCISComplianceSyncTask();
            try{
                dbSyncProps = customerCISComplianceSyncTask.performCustomerSpecificSync(dbSyncProps);
            }
            catch(Exception e){
                // The in-progress flag is reset only when the customer stage throws; the static
                // stage's exceptions are not caught here.
                DBCrawlerSyncUtil.updateStaticCrawlerParam("cis_dbupdate_inprogress", "false");
                e.printStackTrace();
            }
        }
        logger.log(Level.INFO,"*******************Completed execution of CIS Compliance CRS Sync Task*****************************");
    }
}
