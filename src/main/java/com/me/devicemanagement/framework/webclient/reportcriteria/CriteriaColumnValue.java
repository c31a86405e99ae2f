package com.me.devicemanagement.framework.webclient.reportcriteria;

import java.util.List;
import java.util.Map;

/**
 * Supplies the values a user can pick for a filter on one report column (CRColumns) of a view, limited
 * to what the login may see. filterMap holds the paging ("offset", "limit"), the typed text ("filter")
 * and the values asked for by name ("customSearchValues").
 */
public interface CriteriaColumnValue {

    /** The values, each a map of "searchValue" (what the criteria compares) and "displayValue". */
    List getColumnBrowseValues(Long columnID, Long viewID, Map filterMap, Long loginID);
}
