package com.me.devicemanagement.onpremise.server.common;

/**
 * Values shared by the server's update and end-of-support notices.
 */
public class FlashMessageConstants {

    /** How many months before the end of support of the running build its notices start (as NotifyUpdatesUtil shows them). */
    public static final int EOS_TIME_SPAN_IN_MONTH = 6;

    private FlashMessageConstants() {
    }
}
