/*
 * Builds a query criteria that matches only rows whose IS_DYNAMIC column in the ColumnDetails
 * table equals true.
 */
package com.me.devicemanagement.onpremise.server.dynamic.criteria;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.server.dynamic.criteria.DynamicCriteriaAPI;

public class DynamicCriteria implements DynamicCriteriaAPI {

    @Override
    public Criteria getDynamicCriteria() {
        // Each call creates a new Criteria object rather than reusing a shared one.
        return new Criteria(Column.getColumn("ColumnDetails", "IS_DYNAMIC"), (Object) true, QueryConstants.EQUAL);
    }
}
