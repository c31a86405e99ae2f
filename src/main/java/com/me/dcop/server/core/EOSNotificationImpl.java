/*
 * Builds an end-of-support notification from the details that CheckForUpdatesService returns, and
 * computes the listener's priority from the state that NotifyUpdatesUtil reports.
 * getNotificationData returns a closable notice with a defer action and an upgrade action. It
 * returns empty in demo mode, when the details are empty, when the state is 0, when the alert flag
 * is off, or when the service throws DCAPIException. The two methods read the state through
 * separate calls, so each call works it out on its own.
 */
package com.me.dcop.server.core;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dcop.server.api.v1.service.CheckForUpdatesService;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.notification.ActionData;
import com.me.devicemanagement.framework.server.notification.NotificationData;
import com.me.devicemanagement.framework.server.notification.NotificationListener;
import com.me.devicemanagement.onpremise.server.common.FlashMessageConstants;
import com.me.ems.framework.server.notification.core.NotificationMeta;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.onpremise.server.util.NotifyUpdatesUtil;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EOSNotificationImpl extends NotificationListener {

	private static final Logger LOGGER = Logger.getLogger(EOSNotificationImpl.class.getName());

	public EOSNotificationImpl(String name, NotificationMeta.PriorityType priorityType, Optional<Duration> frequency) {
		super(name, priorityType, frequency);
	}

	@Override
	public Optional<NotificationData> getNotificationData(User dcUser) {
		try {
			// A new service object is made on each call; the map supplies eosState,
			// showEosVHAlert, servicePackUrl and the HTML title and message.
			Map<String, Object> responseMap = new CheckForUpdatesService().getEOSVHDetail();
			Integer eosState = (Integer) responseMap.get("eosState");
			// Short-circuiting means eosState is unboxed only after the map is known to be
			// non-empty. A non-empty map must then hold both eosState and showEosVHAlert, since
			// both are unboxed.
			if (!ApiFactoryProvider.getDemoUtilAPI().isDemoMode() && !responseMap.isEmpty()
					&& eosState.intValue() != 0 && (Boolean) responseMap.get("showEosVHAlert")) {
				ActionData doItLater = new ActionData.Builder().name("doItLater").displayName("May be Later").build();
				// String.valueOf turns a missing URL into the text "null" rather than failing.
				ActionData downloadAction = new ActionData.Builder().name("download").displayName("Upgrade").url(String.valueOf(responseMap.get("servicePackUrl"))).build();
				return Optional.of(new NotificationData.Builder()
						.name(getListenerName())
						.title(String.valueOf(responseMap.get("eosVHTitleHtml")))
						.type(eosState.intValue() == 2 ? NotificationData.NotificationType.SECURITY : NotificationData.NotificationType.INFO)
						.isClosable(Boolean.TRUE)
						.message(String.valueOf(responseMap.get("eosVHMsgHtml")))
						.addActionData(doItLater)
						.addActionData(downloadAction)
						.build());
			}
		} catch (DCAPIException e) {
			LOGGER.log(Level.SEVERE, "Exception occurred in EOSNotificationImpl.start()", e);
		}
		// Reached when any condition fails or the service throws, so callers get an absent
		// notification instead of an exception.
		return Optional.empty();
	}

	@Override
	public NotificationMeta.PriorityType getPriority() {
		// On the same scale as eosState, 2 maps to IMMEDIATE, 1 to HIGH, and any other value,
		// including 0, to LOW.
		int eolState = NotifyUpdatesUtil.getInstance().getEOSState(FlashMessageConstants.EOS_TIME_SPAN_IN_MONTH);
		if (eolState == 2) {
			return NotificationMeta.PriorityType.IMMEDIATE;
		}
		else if (eolState == 1) {
			return NotificationMeta.PriorityType.HIGH;
		}
		return NotificationMeta.PriorityType.LOW;
	}
}
