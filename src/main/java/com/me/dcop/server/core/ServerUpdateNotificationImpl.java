/*
 * Builds the server-update notification from the serverUpdate section of the latest-build details,
 * or returns empty. The section is fetched only when CheckForUpdatesUtil says the customer should
 * be notified. Otherwise, or when the key is absent, an empty map is used. In demo mode, or with
 * an empty section, no notice is made; otherwise the notice carries a defer action and a download
 * action built from the section's url and urlMsg.
 */
package com.me.dcop.server.core;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dcop.server.api.v1.service.CheckForUpdatesService;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.notification.ActionData;
import com.me.devicemanagement.framework.server.notification.NotificationData;
import com.me.devicemanagement.framework.server.notification.NotificationListener;
import com.me.ems.framework.server.notification.core.NotificationMeta;
import com.me.ems.framework.uac.api.v1.model.User;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerUpdateNotificationImpl extends NotificationListener {

	private static final Logger LOGGER = Logger.getLogger(ServerUpdateNotificationImpl.class.getName());

	public ServerUpdateNotificationImpl(String listenerName, NotificationMeta.PriorityType priorityType,
			Optional<Duration> frequency) {
		super(listenerName, priorityType, frequency);
	}

	@Override
	public Optional<NotificationData> getNotificationData(User dcUser) {
		try {
			// The cast expects serverUpdate to hold a Map; a value of another type raises an
			// exception that the generic catch turns into an empty result.
			Map<String, Object> responseMap = new CheckForUpdatesUtil().notifyCustomer()
					? (Map<String, Object>) new CheckForUpdatesService().getLatestBuildDetails().getOrDefault("serverUpdate", Collections.emptyMap())
					: Collections.emptyMap();
			if (!responseMap.isEmpty() && !ApiFactoryProvider.getDemoUtilAPI().isDemoMode()) {
				ActionData doItLater = new ActionData.Builder().name("doItLater").displayName("Do it Later").build();
				ActionData downloadAction = new ActionData.Builder().name("download").displayName(String.valueOf(responseMap.get("urlMsg"))).url(String.valueOf(responseMap.get("url"))).build();
				// String.valueOf yields "null" for a missing priority, so SECURITY is chosen only
				// for the exact string "1".
				String priority = String.valueOf(responseMap.get("updatesMsgPriority"));
				// This listener reads its title from displayTitle; when that key is absent, no
				// title is set at all.
				Object title = responseMap.get("displayTitle");
				NotificationData.Builder builder = title != null ? new NotificationData.Builder().title(String.valueOf(title)) : new NotificationData.Builder();
				return Optional.of(builder
						.name(getListenerName())
						.isClosable(Boolean.TRUE)
						.type(priority.equals("1") ? NotificationData.NotificationType.SECURITY : NotificationData.NotificationType.INFO)
						.message(String.valueOf(responseMap.get("displayMsg")))
						.addActionData(doItLater)
						.addActionData(downloadAction)
						.build());
			}
		} catch (DCAPIException e) {
			// DCAPIException is logged quietly at FINE with its message only, while unexpected
			// exceptions are logged at SEVERE with the stack trace.
			LOGGER.log(Level.FINE, "DC API Exception Thrown : {0}", e.getErrorMsg());
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception occurred in ServerUpdateNotificationImpl.start()", ex);
		}
		return Optional.empty();
	}
}
