/*
 * Contract for configuration data queries: two methods apply request parameters to a caller's
 * SelectQuery in place, and one returns per-category collection counts.
 */
package com.me.dc.configuration.core;

import com.adventnet.ds.query.SelectQuery;

import java.util.HashMap;
import java.util.List;

public interface ConfigDataUtil {

    public void getCriteriaAppliedQueryForConfigurations(SelectQuery selectQuery, HashMap params);

    public void getCriteriaAppliedQueryForScript(SelectQuery selectQuery, HashMap params);

    public List<HashMap> getTopCollectionCountBasedOnCategory(HashMap queryParams);
}
