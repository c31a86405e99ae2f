/*
 * Sends a notification through a platform-specific notifier for each platform the notification
 * lists, using one shared instance from getInstance. The public pushNotify always takes the
 * synchronous path, and both it and the private overload check isNotificationServiceEnabled first,
 * so a subclass returning false turns every send into a no-op. getNotifier builds a new notifier
 * per platform on every call, and platforms it maps to null are skipped.
 */
package com.me.devicemanagement.onpremise.server.pushnotification;

import com.me.devicemanagement.framework.server.pushnotification.common.NotificationPlatform;
import com.me.devicemanagement.framework.server.pushnotification.notification.Notification;
import com.me.devicemanagement.onpremise.server.pushnotification.notifiers.Notifier;
import com.me.devicemanagement.onpremise.server.pushnotification.notifiers.android.AndroidFCMNotifier;
import com.me.devicemanagement.onpremise.server.pushnotification.notifiers.ios.iOSFCMNotifier;

public class PushNotificationService {

    private static PushNotificationService pushNotificationService = null;

    private PushNotificationService(){}

    /**
     * The instance is created on the first call and reused by every later one.
     */
    public static PushNotificationService getInstance()
    {
        if(pushNotificationService == null)
        {
            pushNotificationService = new PushNotificationService();
        }
        return pushNotificationService;
    }

    /**
     * Protected so a subclass can switch sending off; here it always allows it.
     */
    protected boolean isNotificationServiceEnabled()
    {
        return true;
    }

    public void pushNotify(Notification notification) throws Exception
    {
        if (isNotificationServiceEnabled())
        {
            pushNotify(notification, false);
        }
    }

    private void pushNotify(Notification notification, final boolean async) throws Exception
    {
        if (isNotificationServiceEnabled())
        {
            // Platforms are handled in the order returned; an exception from one notifier
            // propagates and the remaining platforms are not notified.
            for (NotificationPlatform platform : notification.getPlatforms())
            {
                Notifier notifier = getNotifier(platform);
                if (notifier != null)
                {
                    if (async)
                    {
                        notifier.notifyAsync(notification);
                    }
                    else
                    {
                        notifier.notify(notification);
                    }
                }
            }
        }
    }

    private Notifier getNotifier(NotificationPlatform platform)
    {
        switch (platform)
        {
            // WEB has no notifier here, so it is silently skipped like any unlisted platform.
            case WEB:
                return null;

            case IOS:
                return new iOSFCMNotifier();

            case ANDROID:
                return new AndroidFCMNotifier();

            default:
                return null;
        }
    }

}
