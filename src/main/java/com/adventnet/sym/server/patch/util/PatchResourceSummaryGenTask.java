/*
 * Scheduler task that starts patch resource and deployment summary generation. executeTask picks a
 * PatchSummaryGenHandler entry point from the "METHOD_EXECUTOR" property and passes it the task
 * properties. Resource ids are paired with a customer id first. Five of the method names return
 * after their handler call. The "initiateResourceAndDeploymentSummaryForResourceID" name and
 * unknown names go on to checkIntervalExecution. That check reads the interval and last generation
 * time through PatchResourceSummaryUtil, and when the interval has elapsed it runs a full summary
 * generation. Every exception is caught and logged, so a failing run never propagates to the
 * scheduler.
 */
package com.adventnet.sym.server.patch.util;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchResourceSummaryGenTask implements SchedulerExecutionInterface {

    private static Logger logger = Logger.getLogger("PatchSummaryLogger");
    private static String sourceClass = "PatchResourceSummaryGenTask";
    public static final String className = "com.adventnet.sym.server.patch.util.PatchResourceSummaryGenTask";

    @Override
    public void executeTask(Properties props) {
        try {
            String executorMethod = (String) props.getOrDefault("METHOD_EXECUTOR", "");
            // The flag must be stored as a String. Boolean.valueOf is true only for "true" in any
            // letter case, and any other text counts as false.
            Boolean isOnlySummaryGen = Boolean.valueOf((String) (props.getOrDefault("IS_ONLY_SUMMARY_GEN", "false")));
            // A missing list becomes empty, so the by-resource branch then does nothing and
            // returns.
            List<Long> resList = props.get("resourceIdList") != null ? (List) props.get("resourceIdList") : new ArrayList<>();
            List<Long> patchIdList = props.get("patchIdList") != null ? (List) props.get("patchIdList") : new ArrayList<>();
            Long customGroup = 0L;
            PatchSummaryGenHandler patchSummaryGenHandler = new PatchSummaryGenHandler();
            if (props.containsKey("customGroupID")) {
                customGroup = Long.valueOf((String) props.get("customGroupID"));
            }

            // The value is written to the report details (cache and table) before any dispatch
            // happens.
            if (props.containsKey("checkAndUpdateApdCountData")) {
                PatchResourceSummaryUtil patchResourceSummaryUtil = new PatchResourceSummaryUtil();
                patchResourceSummaryUtil.addOrUpdatePatchReportDetails("checkAndUpdateApdCountData", props.get("checkAndUpdateApdCountData"));
            }
            if (executorMethod.equals("initiateResourceAndDeploymentSummaryGenByRes")) {
                if (resList.size() > 0) {
                    Long custID;
                    // The customer id is looked up under "customerID", then "customerId", then the
                    // current customer from CustomerInfoUtil. Example: resourceIdList [5, 9] with
                    // customerID "2" gives pairs {5,2} and {9,2}.
                    if (props.containsKey("customerID")) {
                        custID = Long.parseLong(props.get("customerID").toString());
                    } else if (props.containsKey("customerId")) {
                        custID = Long.parseLong(props.get("customerId").toString());
                    } else {
                        custID = CustomerInfoUtil.getInstance().getCustomerId();
                    }
                    // Each entry is a {resourceId, customerId} pair
                    ArrayList<long[]> modifiedResList = new ArrayList<>();
                    for (Long l : resList) {
                        long resID = l;
                        modifiedResList.add(new long[]{resID, custID});
                    }
                    patchSummaryGenHandler.initiateResourceAndDeploymentSummaryGen(modifiedResList, isOnlySummaryGen, props);
                }
                // This returns even when the list is empty, so this method name never reaches the
                // interval check.
                return;
            }
            if (executorMethod.equals("initiateResourceAndDeploymentSummaryGenByPatch")) {
                patchSummaryGenHandler.initiateResourceAndDeploymentSummaryByPatch(patchIdList, isOnlySummaryGen, props);
                return;
            }
            if (executorMethod.equals("initiateResourceAndDeploymentSummaryGenForAllResources")) {
                patchSummaryGenHandler.initiateResourceAndDeploymentSummaryGenForAllResources(isOnlySummaryGen, props);
                return;
            }
            if (executorMethod.equals("initiateResourceAndDeploymentSummaryGenForCustomGroup")) {

                patchSummaryGenHandler.initiateResourceAndDeploymentSummaryGenForCustomGroup(customGroup, isOnlySummaryGen, props);
                return;
            }
            if (executorMethod.equals("initiateResourceAndDeploymentSummaryForCollectionID")) {
                // The stored value is turned into text and parsed, so both Long and String values
                // work. A missing key gives "null", which throws NumberFormatException, and the
                // outer catch logs it.
                Long collectionID = Long.valueOf(String.valueOf(props.get("collectionID")));
                if (collectionID == null) {
                    return;
                }

                patchSummaryGenHandler.initiateResourceAndDeploymentSummaryForCollectionID(collectionID, isOnlySummaryGen, props);
                return;
            }
            if (executorMethod.equals("initiateResourceAndDeploymentSummaryForResourceID")) {
                // These two values must already be Long objects. The branch has no return, so the
                // interval check below still runs afterwards.
                Long resourceID = (Long) props.get("resourceID");
                Long customerID = (Long) props.get("customerID");
                patchSummaryGenHandler.initiateResourceAndDeploymentSummaryForResourceID(resourceID, customerID, props);
            }
            // A due interval forces a full generation (isOnlySummaryGen false). The start time is
            // recorded in the props before the handler reads them.
            if (checkIntervalExecution(props)) {
                props.put("SCHEDULER_START_TIME", System.currentTimeMillis());
                isOnlySummaryGen = Boolean.FALSE;
                patchSummaryGenHandler.initiateSummaryGen(isOnlySummaryGen, props);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in: " + PatchResourceSummaryGenTask.sourceClass + " : ", e);
        }
    }

    /**
     * Decides whether a scheduled summary generation is due, based on the stored interval and the
     * last generation time. It also copies the stored values into the task props that go to the
     * handler.
     */
    private boolean checkIntervalExecution(Properties props) {
        String methodName = "checkIntervalExecution";
        try {
            Integer intervalTime = 0;
            Long lastResourceSummaryGenTime = 0L;
            Properties patchReportProps = PatchResourceSummaryUtil.getPatchReportDetailsProps("PatchSummaryInterval", "LastSummaryGenTime", "checkAndUpdateApdCountData");
            String interval = (String) patchReportProps.getOrDefault("PatchSummaryInterval", null);
            String lastGenTime = (String) patchReportProps.getOrDefault("LastSummaryGenTime", null);
            String apdCountDataCheck = (String) patchReportProps.getOrDefault("checkAndUpdateApdCountData", null);
            // When seeding defaults, intervalTime and the last generation time stay 0, so the
            // comparison below is true for any current clock and a first run always triggers
            // generation.
            if (interval == null || lastGenTime == null || apdCountDataCheck == null) {
                // Seed the report details with defaults when any value is missing
                Properties updatePatchReportProps = new Properties();
                updatePatchReportProps.put("PatchSummaryInterval", 3);
                updatePatchReportProps.put("LastSummaryGenTime", 0);
                updatePatchReportProps.put("checkAndUpdateApdCountData", Boolean.FALSE);
                updatePatchReportProps.put("noResourceSummarySchedulerExec", Boolean.TRUE);
                updatePatchReportProps.put("fallBackResSummary", Boolean.FALSE);
                PatchResourceSummaryUtil.addOrUpdatePatchReportDetails(updatePatchReportProps);
                // For this run the flag is set to TRUE in props, even though the stored default
                // just written is FALSE.
                props.put("checkAndUpdateApdCountData", Boolean.TRUE);
            } else {
                intervalTime = Integer.parseInt(interval);
                lastResourceSummaryGenTime = Long.parseLong(lastGenTime);
                props.put("LastSummaryGenTime", lastResourceSummaryGenTime);
                props.put("checkAndUpdateApdCountData", Boolean.parseBoolean(apdCountDataCheck));
            }
            // Interval is stored in minutes
            Long intervalTimeMS = (Long.valueOf(intervalTime) * 60 * 1000L);
            // Example: interval "3" gives 180000 ms. With a last generation time of 1000,
            // generation is due once now minus 180000 exceeds 1000.
            Long summaryTriggerTime = ((System.currentTimeMillis() - intervalTimeMS));
            if (summaryTriggerTime > lastResourceSummaryGenTime) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, new StringBuilder().append("Exception in: ").append(PatchResourceSummaryGenTask.sourceClass).append(" : ").append(methodName).append(" : ").toString(), e);
            return false;
        }
    }

}
