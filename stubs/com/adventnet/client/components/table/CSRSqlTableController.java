// Stand-in for the maker's view framework: the SQL table controller for views fetched on the
// server side.
package com.adventnet.client.components.table;

import com.adventnet.client.components.table.web.DMSqlViewRetrieverAction;

public class CSRSqlTableController extends DMSqlViewRetrieverAction {
}
