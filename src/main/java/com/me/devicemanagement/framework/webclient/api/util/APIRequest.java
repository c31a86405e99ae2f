package com.me.devicemanagement.framework.webclient.api.util;

import com.me.devicemanagement.framework.webclient.api.mapper.RequestMapper;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One call of the product's legacy REST API: the mapped request it is for (its URI, handler and view), the
 * parameters it was given (names in lower case, with loginid, customerid and username of the caller), the
 * servlet request and response, and the paging of a list it answers.
 */
public class APIRequest {

    public HashMap parameterList = new HashMap();
    private HttpServletRequest httpServletRequest;
    private HttpServletResponse httpServletResponse;
    private RequestMapper.Entity.Request request;
    private int pageLimit = -1;
    private long totalRecords = 0L;

    public HashMap getParameterList() {
        return parameterList;
    }

    public void setParameterList(HashMap parameterList) {
        this.parameterList = parameterList == null ? new HashMap() : parameterList;
    }

    public HttpServletRequest getHttpServletRequest() {
        return httpServletRequest;
    }

    public void setHttpServletRequest(HttpServletRequest httpServletRequest) {
        this.httpServletRequest = httpServletRequest;
    }

    public HttpServletResponse getHttpServletResponse() {
        return httpServletResponse;
    }

    public void setHttpServletResponse(HttpServletResponse httpServletResponse) {
        this.httpServletResponse = httpServletResponse;
    }

    public RequestMapper.Entity.Request getRequest() {
        return request;
    }

    public void setRequest(RequestMapper.Entity.Request request) {
        this.request = request;
    }

    /** The most rows a list answer holds; -1 for no limit. */
    public int getPageLimit() {
        return pageLimit;
    }

    public void setPageLimit(int pageLimit) {
        this.pageLimit = pageLimit;
    }

    public long getTotalRecords() {
        return totalRecords;
    }

    public void setTotalRecords(long totalRecords) {
        this.totalRecords = totalRecords;
    }
}
