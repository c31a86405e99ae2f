/*
 * Extends the inherited EventConstant with six int event codes, 12020 through 12025, for
 * update-check and notification-settings events, so both old and new codes are reachable through
 * one class.
 */
package com.me.galderel.server.util;

public class EventConstant extends com.me.devicemanagement.onpremise.server.util.EventConstant {

    public static final int CHK_FOR_UPDATE_SAVED_LOGIN_NOTIFICATION_SETTINGS=12020;
    public static final int FLASH_MSG_LOGIN_NOTIFICATION_SETTINGS=12021;
    public static final int CHK_FOR_UPDATE_REMOVE_NOTIFICATION=12022;
    public static final int CHK_FOR_UPDATE_DO_IT_LATER=12023;
    public static final int CHK_FOR_EOS_REMIND_ME_LATER=12024;
    public static final int UPDATE_NOTIFICATION_ADMIN_ONLY_SETTINGS=12025;

}
