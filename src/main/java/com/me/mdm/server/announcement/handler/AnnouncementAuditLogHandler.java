package com.me.mdm.server.announcement.handler;

import com.me.mdm.server.audit.ProfilesAuditLogHandler;

/**
 * Event log entries for a queued announcement association (queueDataType 202): the announcement's
 * profile with the devices or groups, in the payload ProfilesAuditLogHandler reads.
 */
public class AnnouncementAuditLogHandler extends ProfilesAuditLogHandler {

    @Override
    protected String getEvenLogRemarksKey(Boolean isGroup) {
        return isGroup ? "mdm.announcement.group_association" : "mdm.announcement.device_association";
    }

    @Override
    protected String getEvenLogDissociationRemarksKey(Boolean isGroup) {
        return isGroup ? "mdm.announcement.group_dissociation" : "mdm.announcement.device_dissociation";
    }
}
