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

    /**
     * The quick fixes received and not applied (while the emergency mitigation service was off), about which the
     * administrator must be told; only the emergency ones when emergencyOnly. Null when there are none.
     */
    public Object getAlertMsgRequiredQPPMDetailForEMMDisabledCx(boolean emergencyOnly) {
        com.adventnet.persistence.DataObject fixes = SilentUpdateHelper.getInstance().getQPPMDetails(
                new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("SilentUpdateDetailsExtn", "TASK_STATUS"),
                        SilentUpdateHelper.STATUS_APPLIED, com.adventnet.ds.query.QueryConstants.NOT_EQUAL), emergencyOnly);
        return fixes == null || fixes.isEmpty() ? null : fixes;
    }
}
