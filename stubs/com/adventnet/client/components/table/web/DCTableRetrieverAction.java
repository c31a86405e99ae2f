// Stand-in for the maker's view framework: the select-query table controller the desktop views use.
package com.adventnet.client.components.table.web;

public class DCTableRetrieverAction extends DMViewRetrieverAction {
}
