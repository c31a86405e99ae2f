/*
 * Carries one answer of the audit log API as a mutable bean that a serializer reads through its
 * getters. On success it holds the status, message version and type, the page of logs in
 * messageResponse, and the paging in an EventMetaDataAPIModel. On failure it holds the error code,
 * message and request URL. Every field stays null until its setter runs, and the setters keep the
 * references they are given.
 */
package com.me.ems.framework.common.siem.api.v1.eventlog.model;

import java.util.HashMap;
import java.util.List;

/**
 * The audit log API's answer: the logs of the page and its paging, or, on failure, the error code and
 * message with the request's URL.
 */
public class ActionLogAPIModel {

    private String status;
    private String messageversion;
    private String messagetype;
    /**
     * One map per log, keyed by field name; the list is kept by reference, so later changes by the
     * caller show here.
     */
    private List<HashMap<String, Object>> messageResponse;
    private EventMetaDataAPIModel metadata;
    private String errorcode;
    private String errormsg;
    private String url;

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessageversion() {
        return this.messageversion;
    }

    public void setMessageversion(String messageversion) {
        this.messageversion = messageversion;
    }

    public String getMessagetype() {
        return this.messagetype;
    }

    public void setMessagetype(String messagetype) {
        this.messagetype = messagetype;
    }

    public List<HashMap<String, Object>> getMessageResponse() {
        return this.messageResponse;
    }

    public void setMessageResponse(List<HashMap<String, Object>> messageResponse) {
        this.messageResponse = messageResponse;
    }

    public EventMetaDataAPIModel getMetadata() {
        return this.metadata;
    }

    public void setMetadata(EventMetaDataAPIModel metadata) {
        this.metadata = metadata;
    }

    public String getErrorcode() {
        return this.errorcode;
    }

    public void setErrorcode(String errorcode) {
        this.errorcode = errorcode;
    }

    public String getErrormsg() {
        return this.errormsg;
    }

    public void setErrormsg(String errormsg) {
        this.errormsg = errormsg;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        // Prints the number of logs rather than the logs, with 0 for a null list: three logs and
        // no error give logs=3, errorcode=null.
        return "ActionLogAPIModel[status=" + this.status + ", logs=" + (this.messageResponse == null ? 0 : this.messageResponse.size())
                + ", errorcode=" + this.errorcode + ", errormsg=" + this.errormsg + ", url=" + this.url + "]";
    }
}
