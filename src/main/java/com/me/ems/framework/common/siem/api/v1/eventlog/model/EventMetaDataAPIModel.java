package com.me.ems.framework.common.siem.api.v1.eventlog.model;

import java.util.Map;

/**
 * Paging of an audit log answer: the page, its size, the number of logs and pages, and the link to
 * the next page.
 */
public class EventMetaDataAPIModel {

    private int page;
    private int pageLimit;
    private long total;
    private int totalPages;
    private Map links;

    public int getPage() {
        return this.page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPageLimit() {
        return this.pageLimit;
    }

    public void setPageLimit(int pageLimit) {
        this.pageLimit = pageLimit;
    }

    public long getTotal() {
        return this.total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public int getTotalPages() {
        return this.totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public Map getLinks() {
        return this.links;
    }

    public void setLinks(Map links) {
        this.links = links;
    }
}
