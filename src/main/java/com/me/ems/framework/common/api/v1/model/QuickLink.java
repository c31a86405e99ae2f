/*
 * Describes one module's quick-link block: the module name, a page number, a show/hide status
 * string and a list of QuickLinkGroup entries. It has only plain getters and setters and no
 * validation.
 */
package com.me.ems.framework.common.api.v1.model;

import java.util.List;

public class QuickLink {
    private String moduleName;
    /**
     * A boxed Long, so it stays null until it is set, unlike a primitive, which would default to
     * 0.
     */
    private Long pageNumber;
    private String showHideStatus;

    /**
     * setQuickLinkContent stores the caller's list by reference, so later changes to that list
     * show through this object.
     */
    private List<QuickLinkGroup> quickLinkContent;

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getShowHideStatus() {
        return showHideStatus;
    }

    public void setShowHideStatus(String showHideStatus) {
        this.showHideStatus = showHideStatus;
    }

    public List<QuickLinkGroup> getQuickLinkContent() {
        return quickLinkContent;
    }

    public void setQuickLinkContent(List<QuickLinkGroup> quickLinkContent) {
        this.quickLinkContent = quickLinkContent;
    }

    public Long getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(Long pageNumber) {
        this.pageNumber = pageNumber;
    }
}
