package com.me.ems.framework.common.api.v1.eventlog.model;

/**
 * One event log entry as the REST API answers it: when it happened, its module and type, who caused
 * it and its remarks.
 */
public class EventLogAPIModel {

    private String eventTime;
    private String module;
    private String eventType;
    private String userName;
    private String remarks;

    public String getEventTime() {
        return this.eventTime;
    }

    public void setEventTime(String eventTime) {
        this.eventTime = eventTime;
    }

    public String getModule() {
        return this.module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getEventType() {
        return this.eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getRemarks() {
        return this.remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
