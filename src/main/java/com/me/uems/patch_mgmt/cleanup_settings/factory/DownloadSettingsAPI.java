/*
 * Declares how download settings are read, written and scheduled; the getter, setter and window
 * check may throw, the two scheduling calls may not.
 */
package com.me.uems.patch_mgmt.cleanup_settings.factory;

import com.me.dc.patch.api.v1.model.settings.cleanupSettings.DownloadSettings;

public interface DownloadSettingsAPI {
    DownloadSettings getDownloadSettings() throws Exception;

    void setDownloadSettings(DownloadSettings downloadSettings) throws Exception;

    boolean isWindowConfigured() throws Exception;

    void scheduleDownloadWindow();

    void deleteSchedulerForDownloadSettings();
}
