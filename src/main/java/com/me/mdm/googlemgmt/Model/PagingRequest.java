package com.me.mdm.googlemgmt.Model;

/**
 * One page of a list call to the Android Management API: the page size, the token of the page
 * (null for the first) and the fields to return.
 */
public class PagingRequest {

    /**
     * The largest page the API's list calls return.
     */
    public static final int DEFAULT_PAGE_SIZE = 100;

    private Integer pageSize;

    private String pageToken;

    private String fields;

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public String getPageToken() {
        return pageToken;
    }

    public void setPageToken(String pageToken) {
        this.pageToken = pageToken;
    }

    public String getFields() {
        return fields;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }
}
