package com.me.devicemanagement.framework.server.api;

import com.adventnet.ds.query.Criteria;

/**
 * The product's criteria that limit the report BI (analytics) data to what a user may see.
 */
public interface ReportBICriteriaAPI {

    /** The criteria (on AaaLogin and the tables it joins) that select the user's data. */
    Criteria getCriteria(Long userId);
}
