package com.me.galderel.server.serverrequirements.entity;

/**
 * How one server resource (processor, RAM, hard disk) meets the system requirements: the kind of
 * resource, its details, the status code (see StatusConstants) and the remarks shown with it.
 */
public class RemarkStatus {

    private String type;
    private String details;
    private int remarksStatus;
    private String remarks;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public int getRemarksStatus() {
        return remarksStatus;
    }

    public void setRemarksStatus(int remarksStatus) {
        this.remarksStatus = remarksStatus;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
