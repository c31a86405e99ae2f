package com.me.devicemanagement.framework.server.dynamic.criteria;

import com.adventnet.ds.query.Criteria;

/**
 * Gives a criteria worked out at the time it is asked for.
 */
public interface DynamicCriteriaAPI {

    Criteria getDynamicCriteria();
}
