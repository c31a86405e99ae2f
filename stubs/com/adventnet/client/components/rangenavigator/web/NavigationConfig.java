// Stand-in for the maker's view framework: the paging of a fetched table view, and how its page
// links are laid out (at the top and the bottom, five page links around the current page).
package com.adventnet.client.components.rangenavigator.web;

import java.util.Arrays;
import java.util.List;

public class NavigationConfig {

    private static final int PAGE_LINKS = 5;

    private final long fromIndex;
    private final int pageLength;
    private final long totalRecords;

    /** fromIndex counts rows from 1. */
    public NavigationConfig(long fromIndex, int pageLength, long totalRecords) {
        this.fromIndex = fromIndex;
        this.pageLength = pageLength;
        this.totalRecords = totalRecords;
    }

    public long getFromIndex() {
        return fromIndex;
    }

    /** The last row shown, counted from 1. */
    public long getToIndex() {
        return Math.min(fromIndex + pageLength - 1, totalRecords);
    }

    public int getPageLength() {
        return pageLength;
    }

    public long getTotalRecords() {
        return totalRecords;
    }

    public int getTotalPages() {
        return pageLength <= 0 ? 1 : (int) ((totalRecords + pageLength - 1) / pageLength);
    }

    private int currentPage() {
        return pageLength <= 0 ? 1 : (int) ((fromIndex - 1) / pageLength) + 1;
    }

    /** The first row of the page before this one (1 on the first page). */
    public long getPreviousPageIndex() {
        return Math.max(1, fromIndex - pageLength);
    }

    /** The totals are always counted here. */
    public boolean isNoCount() {
        return false;
    }

    public String getOrientation() {
        return "BOTH";
    }

    public String getNavigationType() {
        return "PAGE";
    }

    public String getNavigTemplateName() {
        return "default";
    }

    /** The page lengths a user can choose. */
    public List<Integer> getRangeList() {
        return Arrays.asList(10, 25, 50, 75, 100);
    }

    /** The first page number linked: up to two before the current page. */
    public int getStartLinkIndex() {
        int end = getEndLinkIndex();
        return Math.max(1, end - PAGE_LINKS + 1);
    }

    /** The last page number linked. */
    public int getEndLinkIndex() {
        int pages = Math.max(1, getTotalPages());
        return Math.min(pages, Math.max(currentPage() + PAGE_LINKS / 2, PAGE_LINKS));
    }
}
