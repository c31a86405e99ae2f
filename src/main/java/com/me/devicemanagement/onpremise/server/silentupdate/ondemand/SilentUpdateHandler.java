package com.me.devicemanagement.onpremise.server.silentupdate.ondemand;

/**
 * The server setting "Automatically apply important fixes": whether the quick fixes the server receives are
 * approved without the administrator (SilentUpdateHelper's emergency fix approval).
 */
public class SilentUpdateHandler {

    public boolean isAutoApproveEnabled() {
        return SilentUpdateHelper.getInstance().isEmergencyFixApproveEnabled();
    }

    public void enableAutoApprove() {
        SilentUpdateHelper.getInstance().setEmergencyFixApproveEnabled(true);
    }

    public void disableAutoApprove() {
        SilentUpdateHelper.getInstance().setEmergencyFixApproveEnabled(false);
    }
}
