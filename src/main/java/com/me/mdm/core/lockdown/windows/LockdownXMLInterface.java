/*
 * Contract for the kiosk payload builders. One method appends an app profile to an assigned-access
 * configuration and returns its profile list; the other appends a config entry and returns its
 * config list.
 */
package com.me.mdm.core.lockdown.windows;

import com.me.mdm.core.lockdown.data.LockdownAppToRule;
import com.me.mdm.core.lockdown.data.WindowsLockdownConfig;
import com.me.mdm.core.lockdown.windows.data.AssignedAccessConfiguration;
import com.me.mdm.core.lockdown.windows.data.ConfigListT;
import com.me.mdm.core.lockdown.windows.data.ProfileListT;

public interface LockdownXMLInterface {
    ConfigListT setConfigForLockdownPayload(WindowsLockdownConfig windowsLockdownConfig,String ProfileUUID,AssignedAccessConfiguration assignedAccessConfiguration);
    ProfileListT setAppConfigForLockdownPayload(LockdownAppToRule appToRule, String ProfileUUID, AssignedAccessConfiguration assignedAccessConfiguration, int fileExplorerRestriction, Boolean showTaskbar);
}
