/*
 * Overrides the data-sharing save of the admin settings. Task sharing is updated only when
 * pushToProbes is true. An enable or disable event is recorded only when
 * SYMClientUtil.setTaskSharingSetting reports an update.
 */
package com.me.galderel.webclient.admin.summaryserver.common;

import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.galderel.webclient.admin.AdminSettingsImpl;
import com.me.devicemanagement.onpremise.server.admin.AdminSettingsAPI;
import com.me.ems.onpremise.server.core.ServerSettingsApiUtil;

import java.util.Map;

public class SummaryServerAdminSettingsImpl extends AdminSettingsImpl implements AdminSettingsAPI {

    @Override
    public void saveDataSharingDetails(Map<String, Object> dataMap, ServerSettingsApiUtil serverSettingApiUtil) throws Exception {
        // String.valueOf with parseBoolean reads a missing or null value as false, as well as any
        // text other than "true" in any case.
        boolean isPushToProbes = Boolean.parseBoolean(String.valueOf(dataMap.get("pushToProbes")));
        if (isPushToProbes) {
            boolean isTaskSharingUpdated = SYMClientUtil.setTaskSharingSetting(String.valueOf(dataMap.get("enableTaskSharing")));//No I18N
            // This cast needs enableTaskSharing to be a Boolean; a String value throws
            // ClassCastException, and a missing value throws NullPointerException on unboxing.
            boolean newValue = (boolean)dataMap.get("enableTaskSharing");
            // No event is recorded when the setting call returns false.
            if (isTaskSharingUpdated) {
                if (newValue) {
                    serverSettingApiUtil.updateEvent("ems.admin.generalsettings.Enable_Shared_Settings",null);
                } else {
                    serverSettingApiUtil.updateEvent("ems.admin.generalsettings.Disable_Shared_Settings",null);
                }
            }
        }
    }
}
