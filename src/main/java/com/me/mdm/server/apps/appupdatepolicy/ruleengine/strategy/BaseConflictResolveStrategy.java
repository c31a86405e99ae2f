package com.me.mdm.server.apps.appupdatepolicy.ruleengine.strategy;

import com.adventnet.ds.query.DMDataSetWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The result map is an instance field that resolveConflicts only adds to, so an instance suits one
 * data set; a second call returns the earlier entries as well.
 */
public abstract class BaseConflictResolveStrategy {

    /**
     * We will consider HashMap<String,HashMap<Long,List<Long>>> as the key as app status, value as package vs device list map
     * example:
     * <Anytime,<{[14,(1,2,4)]}> -> Anytime status, app id 14 device list are 1,2,4 in the map.
     *
     */
    protected HashMap<String, HashMap<Long, List<Long>>> conflictsResolvedResultMap = new HashMap<>();

    /**
     * Resolves the conflicts if package is associated for different group to device.
     *
     * @param distributionListDataSet package and devices based on it's policy type, policy distribution type, package type should be present
     * @return merged result map of app status to package vs resource list
     * @throws Exception
     */
    public abstract HashMap<String, HashMap<Long, List<Long>>> resolveConflicts(DMDataSetWrapper distributionListDataSet) throws Exception;

    /**
     * Updates the app status to given package in given device list.
     *
     * @param status  The status that has to be associated in given device list
     * @param packageId package id that status has to be updated.
     * @param resourceId resource list that given status has to be updated
     */
    protected void setResourceListForGivenPackageToAppUpdateStatus(String status, Long packageId, Long resourceId) {

        HashMap<Long, List<Long>> packageVsResourceListMap = conflictsResolvedResultMap.get(status);

        if (packageVsResourceListMap == null) {
            packageVsResourceListMap = new HashMap<>();
        }

        List<Long> resourceList = packageVsResourceListMap.get(packageId);

        if (resourceList == null) {
            resourceList = new ArrayList<>();
        }

        // There is no duplicate check: two rows for package 14 and device 1 under the same status
        // give the list (1,1).
        resourceList.add(resourceId);

        // These puts are needed because containers created above are not yet stored in the map.
        packageVsResourceListMap.put(packageId, resourceList);

        conflictsResolvedResultMap.put(status, packageVsResourceListMap);
    }

}
