/*
 * Template for reacting to banner criteria updates: the final entry point keeps only entries whose
 * isModuleCriteriaApplicable is true and passes them to the subclass's updateCriteriaStatus.
 */
package com.me.ems.onpremise.productbanner.core;

import java.util.List;
import java.util.stream.Collectors;

public abstract class ProductBannerListener
{
    /**
     * Final so subclasses cannot skip the filter; an empty input or one with nothing applicable
     * still calls updateCriteriaStatus, with an empty list.
     */
    public final void updateProductBannerCriteriaStatus(List<V2BannerUserToModuleCriteria> userToModuleCriteriaList)
    {
        List<V2BannerUserToModuleCriteria> applicableUsersList = userToModuleCriteriaList.stream()
                                                                                         .filter(V2BannerUserToModuleCriteria::isModuleCriteriaApplicable)
                                                                                         .collect(Collectors.toList());
        updateCriteriaStatus(applicableUsersList);
    }

    public abstract void updateCriteriaStatus(List<V2BannerUserToModuleCriteria> applicableUsers);
}
