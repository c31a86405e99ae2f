// Stand-in for the maker's view framework: the SQL table controller the desktop views use.
package com.adventnet.client.components.table.web;

public class DCSqlViewController extends DMSqlViewRetrieverAction {
}
