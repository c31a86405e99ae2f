// Stand-in for the maker's view framework: adds a view's common criteria to a query that a
// controller builds itself.
package com.adventnet.client.components.table.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.SelectQuery;

public class DMViewRetriver {

    /** The query with the request's search (SEARCH_COLUMN contains SEARCH_VALUE) ANDed to its criteria. */
    public static SelectQuery criteria(SelectQuery query, ViewContext viewCtx) {
        new DMViewRetrieverAction().setCriteria(query, viewCtx);
        return query;
    }
}
