/*
 * Holds a status and a remarks string for a response; both the two-argument constructor and
 * setRemarks pass remarks through I18N.getMsg before storing it.
 */
package com.me.dc.patch.api.v1.model.settings;

import com.me.dc.common.api.utils.I18N;

public class InternalSettingsResponse{

    private String status;
    private String remarks;

    public InternalSettingsResponse() {
    }

    public InternalSettingsResponse(String status, String remarks) {
        this.status = status;
        this.remarks = I18N.getMsg(remarks);
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setRemarks(String remarks) {
        // Passing text that was already converted runs it through getMsg a second time.
        this.remarks = I18N.getMsg(remarks);
    }

    public String getStatus() {
        return status;
    }

    public String getRemarks() {
        return remarks;
    }
}
