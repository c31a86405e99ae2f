/*
 * Builds the Windows assigned-access profile for a kiosk that allows several apps.
 * setAppConfigForLockdownPayload appends a profile that lists each lockdown app and sets taskbar
 * visibility, a default start layout built from the same apps, and File Explorer namespace
 * restrictions chosen by a numeric code. setConfigForLockdownPayload then looks in the first
 * profile for the first allowed app matching the config's auto-logon app, marks it auto-launched
 * and delegates to the base handler. The app pass must therefore run first on the same
 * configuration.
 */
package com.me.mdm.core.lockdown.windows;

import com.me.mdm.core.lockdown.data.LockdownAppToRule;
import com.me.mdm.core.lockdown.data.LockdownApplication;
import com.me.mdm.core.lockdown.data.WindowsLockdownConfig;
import com.me.mdm.core.lockdown.windows.data.AllappslistT;
import com.me.mdm.core.lockdown.windows.data.AllowedFileExplorerNamespaceT;
import com.me.mdm.core.lockdown.windows.data.AllowedFileExplorerNamespaceValuesT;
import com.me.mdm.core.lockdown.windows.data.AllowedappsT;
import com.me.mdm.core.lockdown.windows.data.AppT;
import com.me.mdm.core.lockdown.windows.data.AssignedAccessConfiguration;
import com.me.mdm.core.lockdown.windows.data.ConfigListT;
import com.me.mdm.core.lockdown.windows.data.FileExplorerNamespaceRestrictionsT;
import com.me.mdm.core.lockdown.windows.data.ProfileIdT;
import com.me.mdm.core.lockdown.windows.data.ProfileListT;
import com.me.mdm.core.lockdown.windows.data.ProfileT;
import com.me.mdm.core.lockdown.windows.data.TaskbarT;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MultiAppKioskPayload extends BaseLockdownXMLHandler {
    protected static Logger logger = Logger.getLogger("MDMConfigLogger");

    @Override
    public ProfileListT setAppConfigForLockdownPayload(LockdownAppToRule appToRule, String ProfileUUID, AssignedAccessConfiguration assignedAccessConfiguration, int fileExplorerRestriction, Boolean showTaskbar) {
        // The new profile is appended to the configuration's existing list, which is also the
        // object returned.
        ProfileListT profileList = assignedAccessConfiguration.getProfiles();
        ProfileT profileT = new ProfileT();
        ProfileIdT profileIdT = new ProfileIdT();
        profileIdT.setId(ProfileUUID);
        profileT.setId(ProfileUUID);

        AllappslistT allappslistT = new AllappslistT();
        AllowedappsT allowedappsT = new AllowedappsT();
        List<LockdownApplication> applicationList = new ArrayList<>();
        for (LockdownApplication app : appToRule.lockdownApplications) {
            applicationList.add(app);
            AppT appT = new AppT();
            // Modern apps are identified by AppUserModelId and all other types by a desktop path;
            // setConfigForLockdownPayload checks both fields when matching the auto-logon app.
            if (app.appType.equals(LockdownApplication.MODERN_APP_TYPE)) {
                appT.setAppUserModelId(app.identifier);
            } else {
                appT.setDesktopAppPath(app.identifier);
            }
            allowedappsT.getApp().add(appT);
        }
        allappslistT.setAllowedApps(allowedappsT);
       TaskbarT taskbarT=new TaskbarT();
       taskbarT.setShowTaskbar(showTaskbar);
        profileT.setTaskbar(taskbarT);
        profileT.setAllAppsList(allappslistT);
        StartLayoutHandler startLayoutHandler = new StartLayoutHandler();
        // The layout is built from the same apps, in the same order, as the allowed list.
        String defaultLayout = startLayoutHandler.getDefaultLayout(applicationList);
        profileT.setStartLayout(defaultLayout);
        profileList.getProfile().add(profileT);
        FileExplorerNamespaceRestrictionsT fileExplorerNamespaceRestrictionsT=new FileExplorerNamespaceRestrictionsT();

        FileExplorerNamespaceRestrictionsT namespaceRestrictionsT=setExplorerRestriction(fileExplorerNamespaceRestrictionsT,fileExplorerRestriction);
        // The restrictions go to the profile just added.
        profileT.setFileExplorerNamespaceRestrictions(namespaceRestrictionsT);

        return profileList;
    }
    @Override
    public ConfigListT setConfigForLockdownPayload(WindowsLockdownConfig windowsLockdownConfig, String ProfileUUID, AssignedAccessConfiguration assignedAccessConfiguration) {
        ProfileListT profileList = assignedAccessConfiguration.getProfiles();
        // Only the first profile is searched.
        if (profileList.getProfile().size() >= 1) {
            AllappslistT allappslistT = profileList.getProfile().get(0).getAllAppsList();
            AllowedappsT allowedappsT = allappslistT.getAllowedApps();
            // The break in each branch stops at the first match, so at most one app is set to
            // auto-launch; if none matches, no app is changed.
            for (AppT appT : allowedappsT.getApp()) {
                //Modern App
                if (appT.getAppUserModelId() != null) {
                    if (appT.getAppUserModelId().equals(windowsLockdownConfig.autoLogonApp)) {
                        appT.setAutoLaunch(Boolean.TRUE);
                        break;
                    }
                }
                if (appT.getDesktopAppPath() != null) {
                    if (appT.getDesktopAppPath().equals(windowsLockdownConfig.autoLogonApp)) {
                        appT.setAutoLaunch(Boolean.TRUE);
                        break;
                    }
                }
            }
        } else {
            // Logged at INFO, and the base call below still runs.
            logger.log(Level.INFO, "Windows MultiApp Kiosk Payload Error : Config is called before any profile is being created");
        }

        return super.setConfigForLockdownPayload(windowsLockdownConfig, ProfileUUID, assignedAccessConfiguration);
    }

    /**
     * Maps the restriction code onto the given object and returns that same object: 1 sets
     * nothing, 3 allows removable drives, 4 allows the Downloads namespace plus removable drives,
     * and 5 sets no restriction. Any other code, such as 0 or 2, allows Downloads only.
     */
    public FileExplorerNamespaceRestrictionsT setExplorerRestriction(FileExplorerNamespaceRestrictionsT fileExplorerNamespaceRestrictionsT,int fileExplorerRestriction)
    {
        switch (fileExplorerRestriction)
        {
            case 1: break;
            // The removable-drives and no-restriction options are set to an empty string rather
            // than to a value.
            case 3:fileExplorerNamespaceRestrictionsT.setAllowRemovableDrives("");break;
            case 4:
                AllowedFileExplorerNamespaceT namespaceT = new AllowedFileExplorerNamespaceT();
                AllowedFileExplorerNamespaceValuesT downloadvalue = AllowedFileExplorerNamespaceValuesT.DOWNLOADS;
                namespaceT.setName(downloadvalue);
                fileExplorerNamespaceRestrictionsT.setAllowedNamespace(namespaceT);
                fileExplorerNamespaceRestrictionsT.setAllowRemovableDrives("");
                break;
            case 5:
                fileExplorerNamespaceRestrictionsT.setNoRestriction("");
                break;
            // An unlisted code lands here and gets Downloads without removable drives, unlike code
            // 4.
            default:
                AllowedFileExplorerNamespaceT namespace = new AllowedFileExplorerNamespaceT();
                AllowedFileExplorerNamespaceValuesT download = AllowedFileExplorerNamespaceValuesT.DOWNLOADS;
                namespace.setName(download);
                fileExplorerNamespaceRestrictionsT.setAllowedNamespace(namespace);
               break;

        }


        return fileExplorerNamespaceRestrictionsT;
    }
}
