/*
 * Runs the periodic update check for a fixed set of product editions. It downloads flash-message
 * data, stores the remote hotfix build number and the commercial-software API ticket state, then
 * hands off to the parent task's check. After that run, if the "UpdatesCheckerTask" update
 * parameter reads "started", it is set to "success" and one thread waiting on the shared
 * TASKCHECKER monitor is woken. The download hook writes success or failure to persisted
 * parameters, and a static helper logs customer, remote office and distribution server counts to a
 * separate named logger.
 */
package com.me.galderel.server.admin.task;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.galderel.server.admin.CustomerInfoUtil;
import com.me.galderel.server.common.DCFlashMessage;
import com.me.galderel.server.common.DCFlashMessageConstants;
import com.me.devicemanagement.framework.server.util.UpdatesParamUtil;
import com.me.devicemanagement.onpremise.server.common.ProductUpdatesCheckerTask;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

public class DCUpdatesCheckerTask extends ProductUpdatesCheckerTask {
     private Logger logger = Logger.getLogger(DCUpdatesCheckerTask.class.getName());
     /**
      * Static because the static logRemoteDetails writes through it; its output goes to the
      * "RemoteOfficeMgmtLogger" logger rather than this class's logger.
      */
     private static Logger remoteLogger = Logger.getLogger("RemoteOfficeMgmtLogger");
     @Override
     public void executeTask(Properties taskProps) {
         logger.log(Level.INFO, "DCUpdatesCheckerTask : executeTask " );
         
         // For any product outside this list the method does nothing at all, not even the parent
         // update check.
         if(CustomerInfoUtil.isDC() || CustomerInfoUtil.isPMP() || CustomerInfoUtil.getInstance().isRAP() || CustomerInfoUtil.isOSDProduct() || CustomerInfoUtil.isACPProduct() || CustomerInfoUtil.isDCPProduct() || CustomerInfoUtil.isUESProduct() || CustomerInfoUtil.isBSPProduct() || CustomerInfoUtil.isDLPProduct()){
         DCFlashMessage flashMessage = new DCFlashMessage();
         flashMessage.downloadAndInitialise();
         // The build number and ticket state are written before the parent check runs; a null
         // result from getOtherProps is allowed, since updateProductSpecificDetails then skips the
         // parameter writes.
         updateProductSpecificDetails(flashMessage.getOtherProps());
         logger.log(Level.INFO, "DCUpdatesCheckerTask : executeTask : calls Super UpdatesCheckerTask Because installed product is DC  " );
         super.executeTask(taskProps);
         String updates_checker_task = UpdatesParamUtil.getUpdParameter("UpdatesCheckerTask");
         // The comparison ignores case; null or any other value leaves the parameter unchanged and
         // wakes no waiter.
         if (updates_checker_task != null && updates_checker_task.equalsIgnoreCase("started")) {
             UpdatesParamUtil.updateUpdParams("UpdatesCheckerTask", "success");
             // notify must be called while holding this monitor, or Java throws
             // IllegalMonitorStateException; it wakes at most one waiting thread.
             synchronized (DCFlashMessageConstants.TASKCHECKER) {
                 try {
                     DCFlashMessageConstants.TASKCHECKER.notify();
                 } catch (Exception e) {
                     logger.log(Level.WARNING, "Exception occurred inside synchronized block: ", e);
                 }
             }
         }
        }
     }
     
    @Override
    public boolean isFileDownloadedSuccessfully(String outFileName, String updChkURL) {
        // Only the file's existence is checked, not its contents. A missing file marks both the
        // SyM status and the inventory commercial-software update parameter "failed"; success
        // updates only the SyM status.
        File uFile = new File(outFileName);
        if (!uFile.exists()) {
            logger.log(Level.WARNING, "DCUpdatesCheckerTask: Copying " + updChkURL + " to local file system is failed.");
            SyMUtil.updateSyMParameter("UPDATES_CHECK_STATUS", "failed");
            InvDBUtil.updateInvParameter("INV_COMM_SW_UPDATE", "failed");
            return false;
        };
        logger.log(Level.WARNING, "DCUpdatesCheckerTask: Copying " + updChkURL + " to local file system is success.");
        SyMUtil.updateSyMParameter("UPDATES_CHECK_STATUS", "success");        
        return true; 
    }
    @Override
    public void updateProductSpecificDetails(JSONObject otherProps) {
        // With null properties nothing is persisted, but the remote office details are still
        // logged.
        if (otherProps != null) {
            String ticket = (String)otherProps.get("comm_sw_ticket"); 
            String remoteHFBuildnumber = (String)otherProps.get("BuildNumber");             
            logger.log(Level.INFO, "DCUpdatesCheckerTask: Ticket is : " + ticket);
            SyMUtil.updateSyMParameter("REMOTE_DC_HOTFIX_BUILD_NUMBER",remoteHFBuildnumber);
            updateInvCommSWParams(ticket);            
        }
        logRemoteDetails();
    }
    
    private void updateInvCommSWParams(String ticket){
        logger.log(Level.INFO, "updateInvCommSWParams : Starting to update ticket for Commercial software");
        String oldTicket = InvDBUtil.getCommSWParameter("API_TICKET");
        Long currTime = new Long(System.currentTimeMillis());
        Hashtable ht =  new Hashtable();
        // The match ignores case. A new or first-seen ticket is stored with a fresh deadline; for
        // example, currTime 1,000,000,000,000 gives TICKET_NEXT_UPDATE_BEFORE 1,000,518,400,000.
        if(oldTicket == null || !oldTicket.equalsIgnoreCase(ticket)){
            // 518,400,000 ms is 6 × 86,400,000 ms, so six days.
            Long nextSchedule = currTime + 518400000L;//86400000l-24hrs, 259200000l-72hrs, 432000000-5days, 518400000l-6days
            logger.log(Level.INFO, "updateInvCommSWParams : Replacing old ticket since we have a new ticket");
            ht.put("API_TICKET", ticket);
            ht.put("UPDATES_CHECK_STATUS", "success");
            ht.put("TICKET_LAST_UPDATED", currTime.toString());
            ht.put("TICKET_NEXT_UPDATE_BEFORE", nextSchedule.toString());
            InvDBUtil.updateCommSWParameter(ht); 
        }else{
            // With no stored deadline nextUpdate stays 0, so any current time is past it and the
            // status becomes "failure".
            String nextUpdateStr = InvDBUtil.getCommSWParameter("TICKET_NEXT_UPDATE_BEFORE");
            Long nextUpdate = 0L;
            if (nextUpdateStr != null){
                nextUpdate = Long.valueOf(nextUpdateStr);
            }
            // The test is strictly greater, so at exactly the deadline the old ticket still counts
            // as valid. Only the status is rewritten in either branch; the ticket and its
            // timestamps stay as stored.
            if(currTime > nextUpdate){
                ht.put("UPDATES_CHECK_STATUS", "failure");
                InvDBUtil.updateCommSWParameter(ht);
                logger.log(Level.INFO, "updateInvCommSWParams : old ticket and new ticket are same.. Request to generate a new ticket..");
            }else{
                ht.put("UPDATES_CHECK_STATUS", "success");
                InvDBUtil.updateCommSWParameter(ht); 
                logger.log(Level.INFO, "updateInvCommSWParams : old ticket is still valid.. Continuing with Old Ticket");
            } 
        }
    }
    
    public static void logRemoteDetails(){
        try {
            DataObject remoteDO = BranchOfficeUtil.createBODataObject((Criteria) null);
            // All three counts come from one data object. Remote office and distribution server
            // counts of -1 are logged as 0, while the customer count is logged as returned.
            int customerCount = remoteDO.size("CustomerInfo");
            int remoteOfficeCount = remoteDO.size("BranchOfficeDetails");
            int distributionServerCount = remoteDO.size("DisServerDetails");
            if (remoteOfficeCount == -1) {
                remoteOfficeCount = 0;
            }
            if (distributionServerCount == -1) {
                distributionServerCount = 0;
            }           
            remoteLogger.log(Level.INFO, "+------------------------------------------------------------------+");
            remoteLogger.log(Level.INFO, "|                      Remote Office Details                       |");
            remoteLogger.log(Level.INFO, "+------------------------------------------------------------------+");                     
            // java.util.logging fills {0} with the single parameter through MessageFormat.
            remoteLogger.log(Level.INFO, "|Customer Count                |   {0}                   |",customerCount);
            remoteLogger.log(Level.INFO, "|Remote Office Count           |   {0}}               |",remoteOfficeCount);
            remoteLogger.log(Level.INFO, "|Distribution server Count     |   {0}          |",distributionServerCount);
            remoteLogger.log(Level.INFO, "+-------------------------------------------------------------------+");
        } catch (Exception ex) {
            // Every exception here is logged at SEVERE and swallowed, so a failure while gathering
            // counts never stops updateProductSpecificDetails or the task.
            Logger.getLogger(DCUpdatesCheckerTask.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
 
}
