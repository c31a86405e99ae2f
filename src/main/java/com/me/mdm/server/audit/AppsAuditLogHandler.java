package com.me.mdm.server.audit;

/**
 * Event log entries for a queued app association (queueDataType 201): the app's profile with the
 * devices or groups, in the payload ProfilesAuditLogHandler reads.
 */
public class AppsAuditLogHandler extends ProfilesAuditLogHandler {

    @Override
    protected String getEvenLogRemarksKey(Boolean isGroup) {
        return isGroup ? "mdm.app.group_association" : "mdm.app.device_association";
    }

    @Override
    protected String getEvenLogDissociationRemarksKey(Boolean isGroup) {
        return isGroup ? "mdm.app.group_dissociation" : "mdm.app.device_dissociation";
    }
}
