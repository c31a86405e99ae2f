package com.me.devicemanagement.framework.server.search;

import com.adventnet.ds.query.SelectQuery;

/**
 * The product's part of the search suggestions: the joins and criteria the query of the suggestions for a
 * search column (its key, e.g. "dc.js.common.COMPUTER_NAME") needs.
 */
public interface SearchSuggestionAPI {

    /** The query with the joins and criteria the column's suggestions need, for the scope of the search. */
    SelectQuery addSuggestionCriteria(SelectQuery query, String searchColumn, int scope);
}
