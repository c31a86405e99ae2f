package com.me.devicemanagement.framework.server.dcViewFilter;

import com.adventnet.ds.query.Criteria;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria;

/**
 * A view's own translation of one filter condition: into a query Criteria, or into a native SQL
 * condition for views built from native queries. A null return adds no condition.
 */
public interface DCViewFilterHandler
{
    public Criteria getDCViewFilterCriteria(DCViewFilterCriteria dcViewFilterCriteria);

    public String getNativeDCViewFilterCriteria(DCViewFilterCriteria dcViewFilterCriteria);
}
