/*
 * Picks a new audit log handler for a queued audit item based on its numeric queueDataType, so the
 * caller can hand the item to the handler for that kind of event.
 */
package com.me.mdm.server.audit;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.mdm.server.announcement.handler.AnnouncementAuditLogHandler;
import com.me.mdm.server.apps.appupdatepolicy.eventlogs.AppUpdatePolicyEventLogHandler;
import com.me.mdm.server.apps.blacklist.eventlogs.BlacklistWhitelistEventLogHandler;

public class AuditLogHandler {

	public static AuditLogHandlerInterface auditLogHandlerInterface;
	/**
	 * The method is synchronized because each call writes the shared static field and then returns
	 * it. Codes 200 to 205 each build a fresh handler.
	 */
	public static synchronized AuditLogHandlerInterface getInstance(DCQueueData data) {
		switch(data.queueDataType){
			case 200:
				auditLogHandlerInterface = new ProfilesAuditLogHandler();
				break;
			case 201:
				auditLogHandlerInterface = new AppsAuditLogHandler();
				break;
			case 202:
				auditLogHandlerInterface = new AnnouncementAuditLogHandler();
				break;
			case 203:
				auditLogHandlerInterface = new AppUpdatePolicyEventLogHandler();
				break;
			case 204:
				auditLogHandlerInterface = new TelecomExpenseAuditLogHandler();
				break;
			case 205:
				auditLogHandlerInterface = new BlacklistWhitelistEventLogHandler();
				break;
		}
		return auditLogHandlerInterface;
	}
}
