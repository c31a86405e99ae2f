// Stand-in for the maker's view framework: the paging and search state of a table view, read
// from the request (_FI first row from 1, _PL page length, SEARCH_COLUMN/SEARCH_VALUE).
package com.adventnet.client.components.table;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class TableViewState {

    private int fromIndex = 1;
    private int pageLength = 25;
    /** The page asked for by number, if one was; it keeps its place when the page length is set after it. */
    private Integer pageNumber;
    private String[] searchColumns = new String[0];
    private String[] searchValues = new String[0];
    private int[] searchComparators = new int[0];
    private Map<String, Integer> columnAliasVSColumnWidth;
    private String[] visibleColumns;
    private String modifiedParam;

    public static TableViewState fromRequest(HttpServletRequest request) {
        TableViewState state = new TableViewState();
        if (request == null) {
            return state;
        }
        String fi = request.getParameter("_FI");
        String pl = request.getParameter("_PL");
        if (fi != null) {
            state.fromIndex = Math.max(1, Integer.parseInt(fi));
        }
        if (pl != null) {
            state.pageLength = Integer.parseInt(pl);
        }
        String[] columns = request.getParameterValues("SEARCH_COLUMN");
        String[] values = request.getParameterValues("SEARCH_VALUE");
        if (columns != null && values != null) {
            state.searchColumns = columns;
            state.searchValues = values;
            state.searchComparators = new int[columns.length];
        }
        return state;
    }

    public int getFromIndex() {
        return fromIndex;
    }

    public void setFromIndex(int fromIndex) {
        this.fromIndex = fromIndex;
        this.pageNumber = null;
    }

    public int getPageLength() {
        return pageLength;
    }

    public void setPageLength(int pageLength) {
        this.pageLength = pageLength;
        if (pageNumber != null) {
            setPageNumber(pageNumber);
        }
    }

    /** Page numbers count from 1; setting one moves the first row to that page's start, also after a later page length. */
    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
        this.fromIndex = (Math.max(1, pageNumber) - 1) * pageLength + 1;
    }

    public String[] getSearchColumns() {
        return searchColumns;
    }

    public String[] getSearchValues() {
        return searchValues;
    }

    public int[] getSearchComparators() {
        return searchComparators;
    }

    public Map<String, Integer> getColumnAliasVSColumnWidth() {
        return columnAliasVSColumnWidth;
    }

    public String[] getVisibleColumns() {
        return visibleColumns;
    }

    public String getModifiedParam() {
        return modifiedParam;
    }
}
