package com.me.mdm.server.apps.permission.config;

/**
 * The grant states of app permissions in the app permission policy: 1 allowed, 3 denied, any
 * other state leaves the choice to the user.
 */
public class PermissionConfigDataHandler {

    public static final int APP_PERMISSION_GRANT_STATE_ALLOWED = 1;
}
