/*
 * Adds one config entry to an assigned-access configuration, tying the given profile id to either
 * an auto-logon account or a named account. Subclasses adjust the configuration first and then
 * delegate here.
 */
package com.me.mdm.core.lockdown.windows;

import com.me.mdm.core.lockdown.data.WindowsLockdownConfig;
import com.me.mdm.core.lockdown.windows.data.AssignedAccessConfiguration;
import com.me.mdm.core.lockdown.windows.data.AutologonAccountT;
import com.me.mdm.core.lockdown.windows.data.ConfigListT;
import com.me.mdm.core.lockdown.windows.data.ConfigT;
import com.me.mdm.core.lockdown.windows.data.ProfileIdT;

public abstract class BaseLockdownXMLHandler implements LockdownXMLInterface {


    @Override
    public ConfigListT setConfigForLockdownPayload(WindowsLockdownConfig windowsLockdownConfig,String ProfileUUID,AssignedAccessConfiguration assignedAccessConfiguration)
    {
        // The list belongs to the passed configuration and is appended to in place, so the
        // returned list is that same list.
        ConfigListT configList=assignedAccessConfiguration.getConfigs();
        ConfigT config = new ConfigT();
        ProfileIdT profileIdT = new ProfileIdT();
        profileIdT.setId(ProfileUUID);
        config.setDefaultProfile(profileIdT);
        if(windowsLockdownConfig.isAutoCreateUser)
        {
            AutologonAccountT autologonAccountT = new AutologonAccountT();
            // A user of exactly "Kiosk" leaves the auto-logon display name unset.
            if(!windowsLockdownConfig.associatedUser.equals("Kiosk"))
            {
                autologonAccountT.setDisplayName(windowsLockdownConfig.associatedUser);
            }
            config.setAutoLogonAccount(autologonAccountT);
        }
        else
        {
            config.setAccount(windowsLockdownConfig.associatedUser);
        }

        configList.getConfig().add(config);

        return configList;
    }
}
