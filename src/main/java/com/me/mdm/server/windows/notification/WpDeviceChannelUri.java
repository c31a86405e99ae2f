package com.me.mdm.server.windows.notification;

import java.util.regex.Pattern;

/**
 * The push channel URI a Windows device reports for its notifications.
 */
public class WpDeviceChannelUri {

    /**
     * An https URI on notify.windows.com or a host under it, where the notification service hands
     * out channels.
     */
    private static final Pattern WNS_URL_PATTERN = Pattern.compile("^https://([a-z0-9-]+\\.)*notify\\.windows\\.com(:443)?([/?#].*)?$", Pattern.CASE_INSENSITIVE);

    public static boolean isValidWNSURL(String channelURI) {
        return channelURI != null && WNS_URL_PATTERN.matcher(channelURI).matches();
    }
}
