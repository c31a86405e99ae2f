/*
 * Runs as a scheduled task that approves or unapproves a set of patches for one customer, reading
 * the patch IDs, customer, user and approve flag from the task properties. Before either action it
 * takes any of the given patches out of the declined list, rebuilds the declined-patch data and
 * refreshes the patch summary for resources those patches affected. It then approves only the
 * patches not yet approved, or unapproves every given patch, and regenerates the group and CPS
 * XML. The "decline_patch_inprogress" parameter is set to "true" for the whole run and is reset to
 * "false" in a finally block, even when the run fails.
 */
package com.adventnet.sym.server.patch.api;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.patch.report.PatchReportHandler;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.patch.util.ApprovePatchesUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.sql.SQLProvider;
import com.me.uems.patch_mgmt.decline_patch.core.PatchDeclineHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchApprovalTask implements SchedulerExecutionInterface {

    /**
     * Logs the summary regeneration that follows the removal of declined patches.
     */
    private Logger reportlogger = Logger.getLogger("PatchReportsLogger");
    /**
     * Records which patches were approved or unapproved for which customer.
     */
    private Logger actionLogger = Logger.getLogger("PatchActionLogger");
    private DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();
    private Logger logger;
    
    public PatchApprovalTask() {
        logger = Logger.getLogger(this.getClass().getName());
    }
    
    /**
     * Every key is optional: an absent patchList leaves an empty list, and absent isApprove means
     * unapprove. The casts assume the expected types, so a wrongly typed value throws
     * ClassCastException, which is caught and logged below.
     */
    @Override
    public void executeTask(Properties taskProps) {
        try {
            logger.log(Level.INFO, "############# Start of PatchApprovalTask #############");

            ArrayList<Long> patchList = new ArrayList<Long>();
            String userName = null;
            Long customerID = null;
            Boolean isApproveBool = false;
            Long userID = null;

            if (taskProps.get("patchList") != null) {
                patchList = (ArrayList<Long>) taskProps.get("patchList");
            }
            if (taskProps.get("customerID") != null) {
                customerID = (Long) taskProps.get("customerID");
            }
            if (taskProps.get("isApprove") != null) {
                isApproveBool = (Boolean) taskProps.get("isApprove");
            }
            // isApproveBool starts as false and is replaced only by a non-null value, so this
            // unboxing cannot throw.
            boolean isApprove = isApproveBool;
            if (taskProps.get("userName") != null) {
                userName = (String) taskProps.get("userName");
            }
            if (taskProps.get("userID") != null) {
                userID = (Long) taskProps.get("userID");
            }

            // Builds a comma-separated ID string used only in the unapprove log message; for
            // example, [11, 12, 13] becomes "11,12,13", and an empty list gives "".
            int actualSize = patchList.size();
            StringBuilder patchIdListBuilder = new StringBuilder();
            for (int i = 0; i < actualSize; i++) {
                if (i < (actualSize - 1)) {
                    patchIdListBuilder.append(patchList.get(i)).append(",");
                } else {
                    patchIdListBuilder.append(patchList.get(i));
                }
            }
            String patchIdListStr = patchIdListBuilder.toString();
            // Set before the decline cleanup starts; the finally block resets it on every exit
            // path, including an exception thrown before this line.
            SyMUtil.updateSyMParameter("decline_patch_inprogress", "true");
            PatchDeclineHandler patchHandler = new PatchDeclineHandler();
            PatchReportHandler reportHandler = new PatchReportHandler();
            Long[] patchListLong = patchList.toArray(new Long[0]);
            List actualdeclinedPatchList = patchHandler.getDeclinedPatchListInGivenPatches(customerID, patchListLong);
            // Only null skips the cleanup; an empty list still goes through the removal and XML
            // regeneration.
            if (actualdeclinedPatchList != null) {
                Long allComputerGroupId = CustomGroupingHandler.getAllManagedGroupResourceId(customerID, 1);
                patchHandler.removeFromDeclinedPatches(((Long[]) actualdeclinedPatchList.toArray(new Long[0])), customerID, allComputerGroupId);
                HashSet deleteDesId = patchHandler.getDescIdsForDeclinedpatches("DeclinedPatches", "PATCH_ID", ((Long[]) actualdeclinedPatchList.toArray(new Long[0])));
                patchHandler.deleteDecsIdsinDCDeclinedDescriptions(deleteDesId);
                patchHandler.addOrUpDateDeclinedPatchGroup(allComputerGroupId, userID, "--");
                patchHandler.generateDeclinedPatchesXML(customerID);
                ArrayList declinedAffPatches = PatchUtil.getInstance().getDeclinedAffectedPatches(actualdeclinedPatchList, customerID);
                // Summary regeneration happens only when at least one affected patch is returned.
                if (declinedAffPatches.size() > 0)
                {
                    // A shallow copy is passed to the resource lookup and the report properties,
                    // so declinedAffPatches is a separate list object when it is joined into the
                    // SQL list below.
                    ArrayList cloneddecaffectedPatches = (ArrayList) declinedAffPatches.clone();
                    ArrayList decaffectedResources = PatchUtil.getInstance().getDecAffectedResources(cloneddecaffectedPatches, customerID);
                    RelationalAPI relapi;
                    String insertSQL;
                    String deleteSQL;
                    relapi = RelationalAPI.getInstance();

                    // Joins the affected patch IDs the same way as above, for example "21,22", to
                    // fill the %PATCH_LIST% placeholder.
                    StringBuilder deleteDeclinedPatchesBuilder = new StringBuilder();
                    int actualDeclinedSize = declinedAffPatches.size();
                    for (int i = 0; i < actualDeclinedSize; i++) {
                        if (i < (actualDeclinedSize - 1)) {
                            deleteDeclinedPatchesBuilder.append(declinedAffPatches.get(i).toString()).append(",");
                        } else {
                            deleteDeclinedPatchesBuilder.append(declinedAffPatches.get(i).toString());
                        }
                    }
                    String deleteDeclinedPatches = deleteDeclinedPatchesBuilder.toString();

                    Properties variableProps = new Properties();
                    variableProps.setProperty("%PATCH_LIST%", deleteDeclinedPatches);
                    variableProps.setProperty("%CUSTOMER_ID%", String.valueOf(customerID));
                    // Both statements use the same substitutions, and statement 6003 runs before
                    // 6002.
                    insertSQL = SQLProvider.getInstance().getSQLString(6003, variableProps);
                    relapi.execute(insertSQL);
                    deleteSQL = SQLProvider.getInstance().getSQLString(6002, variableProps);
                    relapi.execute(deleteSQL);
                    //delete the resources, which only is affected by this declined patches
                    //generate patches for this resource as patch not affected for this patch
                    Properties prop = new Properties();
                    prop.put("userName", userName);
                    prop.put("customerId", customerID);
                    prop.put("IS_PATCH_SUMMARY", "true");
                    prop.put("PATCH_LIST", cloneddecaffectedPatches);
                    prop.put("RESOURCE_LIST", decaffectedResources);
                    reportlogger.log(Level.INFO, "Generating patch summary after removing already declined patches during approve patches ");
                    reportHandler.updatePatchStatus(prop);
                }
            }
            // Runs after the decline cleanup, so the patches just taken off the declined list can
            // be approved in the same run.
            if (isApprove) {
                ArrayList unapprovedPatches = ApprovePatchesUtil.getInstance().getNotApprovedPatchListInGivenPatches(customerID, patchListLong);
                if (unapprovedPatches != null && unapprovedPatches.size() > 0) {
                    /* 
                     * Removing patch from CPS table, before approving, if it is already there.
                     * CPS table is updated (generateCpsXml) only if patch is newly approved one. To make the updation working, we are removing
                     * the patch if is already entered before to fit our localized logic.
                     */
                    ApprovePatchesUtil.getInstance().unApprovePatches(((Long[]) unapprovedPatches.toArray(new Long[0])), customerID);

                    //setting for approval task. for user who clicks on approved patches menu as not yet approved patches
                    ApprovePatchesUtil.getInstance().approvePatches(((Long[]) unapprovedPatches.toArray(new Long[0])), customerID, userID);
                    // Regenerated only when something was approved; if every patch was already
                    // approved, nothing is changed apart from the CPS XML below.
                    patchHandler.generateXMLforAllComputersGroup(customerID);
                    actionLogger.log(Level.INFO, "Approve Patch List is ::" + unapprovedPatches + "for customer ::" + customerID);
                } else {
                    actionLogger.log(Level.INFO, "All Patches are already approved for customer ::" + customerID);
                }
            } else {
                // In this branch every given patch is unapproved, whether or not it was approved.
                actionLogger.log(Level.INFO, "Un Approve Patch List is ::" + patchIdListStr + "for customer ::" + customerID);
                //setting for unapprove task
                ApprovePatchesUtil.getInstance().unApprovePatches(patchListLong, customerID);

                patchHandler.generateXMLforAllComputersGroup(customerID);
            }
            // Runs after both branches, including the case where all patches were already
            // approved.
            PatchUtil.getInstance().generateCpsXml(customerID);
        logger.log(Level.INFO, "############# End of PatchApprovalTask #############");
        } catch (Exception e) {
            // Reads customerID from taskProps again because the local variable is declared inside
            // the try block.
            logger.log(Level.SEVERE, "Exception in PatchApprovalTask for customer ::" + taskProps.get("customerID"), e);
        } finally {
            SyMUtil.updateSyMParameter("decline_patch_inprogress", "false");
        }
    }
}
