/*
 * Holds the paging query parameters of a list request under their hyphenated and lower-case JSON
 * names, as bound by JerseyUtil.extractQueryParams. It turns them into a PagingUtil, which does
 * the page arithmetic and builds the links.
 */
package com.me.dmj.core.paging.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;
import com.me.dmj.core.paging.PagingUtil;

/**
 * The paging part of a list request: skip-token (where the page starts), limit, orderby and sortorder.
 */
public class Pagination extends BaseAPIModel {

    @JsonProperty("skip-token")
    private String skipToken;
    @JsonProperty("limit")
    private Integer limit;
    @JsonProperty("orderby")
    private String orderBy;
    @JsonProperty("sortorder")
    private String sortOrder;

    /**
     * JsonIgnore keeps this derived value out of JSON reading and writing of the model.
     */
    @JsonIgnore
    public PagingUtil getPagingUtil() {
        // Each call builds a new PagingUtil from the current values and the request URI held by
        // BaseAPIModel, so later setter calls do not change one already built. A skip-token that
        // is not numeric makes this throw NumberFormatException.
        return new PagingUtil(skipToken, limit, orderBy, sortOrder, getRequestUri());
    }

    public String getSkipToken() {
        return skipToken;
    }

    public void setSkipToken(String skipToken) {
        this.skipToken = skipToken;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }
}
