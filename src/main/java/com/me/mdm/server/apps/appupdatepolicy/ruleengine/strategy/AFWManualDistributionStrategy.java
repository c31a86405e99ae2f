/*
 * Files each row of a package-to-device result set under an update status chosen by its policy
 * type alone; distribution type and package type are not read. Each row's device id is appended
 * under that status and package in the inherited result map, which is returned once the cursor is
 * exhausted.
 */
package com.me.mdm.server.apps.appupdatepolicy.ruleengine.strategy;

import com.adventnet.ds.query.DMDataSetWrapper;
import com.me.mdm.server.apps.appupdatepolicy.constants.AppUpdatePolicyConstants;

import java.util.HashMap;
import java.util.List;

public class AFWManualDistributionStrategy extends BaseConflictResolveStrategy {

    @Override
    public  HashMap<String, HashMap<Long, List<Long>>> resolveConflicts(DMDataSetWrapper distributionListDataSet) throws Exception {

        while (distributionListDataSet.next()) {
            Integer appUpdatePolicyType = (Integer) distributionListDataSet.getValue("PolicyType");

            Long appId = (Long) distributionListDataSet.getValue("PACKAGE_ID");
            Long resourceList = (Long) distributionListDataSet.getValue("ResourceId");

            if (appUpdatePolicyType == null) {
                // if policy not associated, we will set update status as policy not associated
                setResourceListForGivenPackageToAppUpdateStatus("PolicyNotAssociated", appId, resourceList);
                continue;
            }

            // Any other non-null policy type, not only the anytime one, falls through to the
            // Anytime bucket below.
            if (appUpdatePolicyType.equals(AppUpdatePolicyConstants.PolicyType.SCHEDULED)) {
                setResourceListForGivenPackageToAppUpdateStatus("Scheduled", appId, resourceList);
                continue;
            }

            // app update policy type is anytime
            setResourceListForGivenPackageToAppUpdateStatus("Anytime",appId,resourceList);

        }

        // The returned map is the inherited instance field itself, not a copy.
        return conflictsResolvedResultMap;

    }
}
