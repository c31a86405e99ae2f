/*
 * Hooks a deployment-specific implementation supplies to shape the package count queries in
 * SDCoreUtil.
 */
package com.me.dc.softwaredeployment.core;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

import java.util.HashMap;

public interface SDDashboardDataUtil {
     void getCriteriaAppliedQueryForSWPackage(SelectQuery selectQuery,HashMap params);
     Criteria getAutoUpdateEnabledCriteria();
}
