package com.me.mdm.server.apps.appupdatepolicy.ruleengine.strategy;

import com.adventnet.ds.query.DMDataSetWrapper;
import com.me.mdm.server.apps.appupdatepolicy.constants.AppUpdatePolicyConstants;

import java.util.HashMap;
import java.util.List;

public class DefaultStrategy extends BaseConflictResolveStrategy {
    /**
     * In default strategy if same package is associated with update policy and distribution with mix of devices with distribution
     * type not manual and with manual distribution type, policy will be prioritized among devices(with non manual dist type)
     * and manual distribution status will be used for devices with manual distribution type
     *
     * @param distributionListDataSet package and devices based on it's policy type, policy distribution type, package type should be present
     * @return merged result map of app status to package vs resource list
     * @throws Exception
     */
    @Override
    public  HashMap<String, HashMap<Long, List<Long>>> resolveConflicts(DMDataSetWrapper distributionListDataSet) throws Exception {

        while (distributionListDataSet.next()) {
            Integer appUpdatePolicyDistType = (Integer) distributionListDataSet.getValue("DistributionType");
            Integer appUpdatePolicyType = (Integer) distributionListDataSet.getValue("PolicyType");
            Integer packageType= (Integer) distributionListDataSet.getValue("PackageType");
            Long appId = (Long) distributionListDataSet.getValue("PACKAGE_ID");

            Long resourceList = (Long) distributionListDataSet.getValue("ResourceId");

            // Only DistributionType decides PolicyNotAssociated. Once it is non-null, PolicyType
            // must be non-null too, or the SCHEDULED check below throws NullPointerException for a
            // non-manual row.
            if (appUpdatePolicyDistType == null) {
                // if policy not associated, we will set update status as policy not associated
                setResourceListForGivenPackageToAppUpdateStatus("PolicyNotAssociated", appId, resourceList);
                continue;
            }

            // The manual check runs before the policy type check, so manual rows never reach
            // Scheduled or Anytime. Package type 2 is exempt and takes the policy status instead.
            // PackageType must be non-null whenever DistributionType is manual.
            if (appUpdatePolicyDistType.equals(AppUpdatePolicyConstants.DistributionType.MANUAL_DISTRIBUTION) && !packageType.equals(2)) {
                // if distribution type is manual then update status will be manual distribution
                setResourceListForGivenPackageToAppUpdateStatus("ManualDistribution", appId, resourceList);
                continue;
            }

            if (appUpdatePolicyType.equals(AppUpdatePolicyConstants.PolicyType.SCHEDULED)) {
                setResourceListForGivenPackageToAppUpdateStatus("Scheduled", appId, resourceList);
                continue;
            }

            // app update policy type is anytime
            setResourceListForGivenPackageToAppUpdateStatus("Anytime",appId,resourceList);

        }

        return conflictsResolvedResultMap;

    }

}
