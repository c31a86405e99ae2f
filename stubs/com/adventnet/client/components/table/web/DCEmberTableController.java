// Stand-in for the maker's view framework: the select-query table controller of the web console's views.
package com.adventnet.client.components.table.web;

public class DCEmberTableController extends DMViewRetrieverAction {
}
