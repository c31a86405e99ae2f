/*
 * Builds a kiosk profile for two apps through MultiAppKioskPayload and checks the start layout it
 * generates. It then applies a lockdown config to the same payload and configuration and checks
 * auto-launch and the assigned account. The final assertions read the profile fetched before
 * setConfigForLockdownPayload, so they pass only if that call changes the existing profile and
 * configuration objects in place.
 */
package com.me.mdm.core.lockdown.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.mdm.core.lockdown.data.LockdownAppToRule;
import com.me.mdm.core.lockdown.data.LockdownApplication;
import com.me.mdm.core.lockdown.data.WindowsLockdownConfig;
import com.me.mdm.core.lockdown.windows.data.AppT;
import com.me.mdm.core.lockdown.windows.data.AssignedAccessConfiguration;
import com.me.mdm.core.lockdown.windows.data.ConfigListT;
import com.me.mdm.core.lockdown.windows.data.ProfileListT;
import com.me.mdm.core.lockdown.windows.data.ProfileT;

import java.util.List;

import org.junit.jupiter.api.Test;

class StartLayoutHandlerTest {

    @Test
    void multiAppKioskAllowsItsAppsLaysThemOutAndLaunchesTheSignInApp() {
        LockdownAppToRule rule = new LockdownAppToRule();
        rule.lockdownApplications.add(new LockdownApplication("Microsoft.WindowsCalculator_8wekyb3d8bbwe!App", LockdownApplication.MODERN_APP_TYPE, "Calculator"));
        rule.lockdownApplications.add(new LockdownApplication("%windir%\\system32\\notepad.exe", LockdownApplication.DESKTOP_APP_TYPE, "Notepad"));
        AssignedAccessConfiguration configuration = new AssignedAccessConfiguration();
        // The profile and config lists start empty, so index 0 of each is the entry the payload
        // calls add.
        configuration.setProfiles(new ProfileListT());
        configuration.setConfigs(new ConfigListT());

        MultiAppKioskPayload payload = new MultiAppKioskPayload();
        // The first returned profile is kept in a local and read again after the second payload
        // call below.
        ProfileT profile = payload.setAppConfigForLockdownPayload(rule, "{9A2A490F-10F6-4764-974A-43B19E722C23}", configuration, 1, true).getProfile().get(0);
        String layout = profile.getStartLayout();
        // Tiles are 2x2 and placed left to right in the rule's app order, so Calculator sits at
        // column 0 and Notepad at column 2 of row 0. A modern app becomes a Tile with an
        // AppUserModelID, and a desktop app becomes a DesktopApplicationTile with a link path.
        assertTrue(layout.contains("<start:Tile Size=\"2x2\" Column=\"0\" Row=\"0\" AppUserModelID=\"Microsoft.WindowsCalculator_8wekyb3d8bbwe!App\" />"));
        assertTrue(layout.contains("<start:DesktopApplicationTile Size=\"2x2\" Column=\"2\" Row=\"0\" DesktopApplicationLinkPath=\"%windir%\\system32\\notepad.exe\" />"));

        WindowsLockdownConfig config = new WindowsLockdownConfig(WindowsLockdownConfig.LOCKDOWN_RULE, WindowsLockdownConfig.LOCKDOWN_RULE);
        config.associatedUser = "kioskuser";
        // This path equals Notepad's path exactly, so only the second allowed app is marked to
        // launch at sign-in.
        config.autoLogonApp = "%windir%\\system32\\notepad.exe";
        payload.setConfigForLockdownPayload(config, "{9A2A490F-10F6-4764-974A-43B19E722C23}", configuration);
        List<AppT> apps = profile.getAllAppsList().getAllowedApps().getApp();
        // An app not chosen for launch gets null, not false.
        assertNull(apps.get(0).isAutoLaunch());
        assertEquals(Boolean.TRUE, apps.get(1).isAutoLaunch());
        assertEquals("kioskuser", configuration.getConfigs().getConfig().get(0).getAccount());
    }
}
