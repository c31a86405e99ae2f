package com.me.dc.patch.api.v1.model.settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Whether a patch module sends push notifications, and to which users (their user IDs).
 */
public class PushNotificationSettings {

    private boolean enabled;
    private List<Long> userList = new ArrayList<>();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<Long> getUserList() {
        return userList;
    }

    public void setUserList(List<Long> userList) {
        this.userList = userList;
    }
}
