package com.me.uems.patch_mgmt.decline_patch.task;

import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.report.PatchReportHandler;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.uems.patch_mgmt.decline_patch.core.PatchDeclineHandler;
import com.me.uems.patch_mgmt.deployment.test_group.util.TestGroupUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Declines a batch of patches for all the customer's managed computers, as the patch API hands it
 * over (patchList, userID, userName; customerid on MSP servers, else the default customer). The
 * steps are those of a decline for the all managed computers group
 * (PatchExternalAPIUtil.declineAction), done as the requesting user: the patches join the group's
 * and the customer's declined patches, the declined patch files are regenerated, the decline is
 * logged, the patches leave the test groups where patches are approved by hand, and the affected
 * patches' status and summary are updated.
 */
public class PatchDeclineTask implements SchedulerExecutionInterface {

    private static final Logger REPORT_LOGGER = Logger.getLogger("PatchReportsLogger");

    /** The category of the all managed computers group. */
    private static final int ALL_MANAGED_GROUP_CATEGORY = 10;

    @Override
    public void executeTask(Properties taskProps) {
        ArrayList<Long> patchList = taskProps.get("patchList") != null ? (ArrayList<Long>) taskProps.get("patchList") : new ArrayList<Long>();
        Long userID = (Long) taskProps.get("userID");
        String userName = (String) taskProps.get("userName");
        Long customerId = taskProps.get("customerid") != null ? Long.valueOf(String.valueOf(taskProps.get("customerid"))) : CustomerInfoUtil.getInstance().getCustomerId();
        REPORT_LOGGER.log(Level.INFO, "PatchDeclineTask: declining {0} for customer {1}", new Object[] { patchList, customerId });
        try {
            PatchDeclineHandler patchHandler = new PatchDeclineHandler();
            Long allManagedGroupId = CustomGroupingHandler.getAllManagedGroupResourceId(customerId, 1);
            patchHandler.addOrUpDateDeclinedPatchGroup(allManagedGroupId, userID, "");
            if (patchList.isEmpty()) {
                return;
            }
            Long[] declinedPatches = patchList.toArray(new Long[0]);
            patchHandler.addToDeclinedPatches(declinedPatches, customerId, userID, allManagedGroupId, 0L);
            PatchDeclineHandler.removePartiallyDeclinedPatches(customerId, allManagedGroupId, declinedPatches);
            patchHandler.addToDeclinedPatchList(declinedPatches, customerId, userID);
            patchHandler.generateDeclinedPatchesXML(customerId);
            patchHandler.generateXMLforAllComputersGroup(customerId);
            DCEventLogUtil.getInstance().addEvent(3100, userName, null, "dc.patch.declinepatch.declined_patch_success", patchList, false, customerId);
            if (PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL")) {
                TestGroupUtil.removeDeclinedPatchesFromTestGroup(patchList.toArray(), customerId);
            }
            PatchUtil.getInstance().generateCpsXml(customerId);

            JSONObject patchAndResJson = patchHandler.declinePatchFromAffectedPatchStatus(patchList, customerId, allManagedGroupId, ALL_MANAGED_GROUP_CATEGORY);
            ArrayList affectedPatches = patchAndResJson.has("clonedaffectedPatches") ? PatchDeclineHandler.getListFromJsonArray((JSONArray) patchAndResJson.get("clonedaffectedPatches")) : new ArrayList();
            ArrayList affectedResources = patchAndResJson.has("affectedResources") ? PatchDeclineHandler.getListFromJsonArray((JSONArray) patchAndResJson.get("affectedResources")) : new ArrayList();
            Properties prop = new Properties();
            prop.put("customerId", customerId);
            prop.put("IS_PATCH_SUMMARY", "true");
            prop.put("PATCH_LIST", affectedPatches);
            prop.put("RESOURCE_LIST", affectedResources);
            new PatchReportHandler().updatePatchStatus(prop);
            REPORT_LOGGER.log(Level.INFO, "PatchDeclineTask: declined {0} for customer {1}", new Object[] { patchList, customerId });
        } catch (Exception e) {
            REPORT_LOGGER.log(Level.WARNING, "Exception occured while declining patches " + patchList + " for customer " + customerId, e);
        }
    }
}
