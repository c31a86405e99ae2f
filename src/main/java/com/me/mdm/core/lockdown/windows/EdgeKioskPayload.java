/*
 * Builds the Windows assigned-access profile for a single-app Edge kiosk in two passes.
 * setAppConfigForLockdownPayload adds a profile whose classic app arguments are built from the
 * three fields, which still hold placeholder tokens at that point. setConfigForLockdownPayload
 * later reads the kiosk settings, stores them in those same fields and substitutes them into the
 * first profile's arguments before handing off to the base handler. The substitution only takes
 * effect when the app pass has already run on the same configuration.
 */
package com.me.mdm.core.lockdown.windows;

import com.me.mdm.core.lockdown.data.LockdownAppToRule;
import com.me.mdm.core.lockdown.data.WindowsLockdownConfig;
import com.me.mdm.core.lockdown.windows.data.AssignedAccessConfiguration;
import com.me.mdm.core.lockdown.windows.data.ConfigListT;
import com.me.mdm.core.lockdown.windows.data.KioskmodeappT;
import com.me.mdm.core.lockdown.windows.data.ProfileIdT;
import com.me.mdm.core.lockdown.windows.data.ProfileListT;
import com.me.mdm.core.lockdown.windows.data.ProfileT;

import java.util.logging.Logger;

public class EdgeKioskPayload extends BaseLockdownXMLHandler {
    protected static Logger logger = Logger.getLogger("MDMConfigLogger");
    /**
     * Each field starts as the token that replaceAllEdgeProperties searches for, and is
     * overwritten with the real value once that method runs, so the instance carries state between
     * the two passes.
     */
    private String homePageURL = "%home_page_url%";
    private String idleTimeout = "%time_out_minutes%";
    private String kioskType = "%edge_kiosk_mode%";

    @Override
    public ProfileListT setAppConfigForLockdownPayload(LockdownAppToRule appToRule, String ProfileUUID, AssignedAccessConfiguration assignedAccessConfiguration, int fileExplorerRestriction, Boolean showTaskbar) {

        ProfileListT profileList = assignedAccessConfiguration.getProfiles();
        ProfileT profileT = new ProfileT();
        ProfileIdT profileIdT = new ProfileIdT();
        profileIdT.setId(ProfileUUID);
        profileT.setId(ProfileUUID);
        KioskmodeappT kioskmodeappT = new KioskmodeappT();
        // Only the first lockdown application's identifier becomes the executable path; an empty
        // application list makes get(0) throw.
        kioskmodeappT.setClassicAppPath(appToRule.lockdownApplications.get(0).identifier);
        // With the fields still at their tokens this gives "--kiosk %home_page_url%
        // %edge_kiosk_mode% --no-first-run --kiosk-idle-timeout-minutes=%time_out_minutes%".
        String arguments = "--kiosk " + homePageURL + " " + kioskType + " " + "--no-first-run" + " " + "--kiosk-idle-timeout-minutes=" + idleTimeout;

        kioskmodeappT.setClassicAppArguments(arguments);
        profileT.setKioskModeApp(kioskmodeappT);

        profileList.getProfile().add(profileT);

        return profileList;
    }

    @Override
    public ConfigListT setConfigForLockdownPayload(WindowsLockdownConfig windowsLockdownConfig, String ProfileUUID, AssignedAccessConfiguration assignedAccessConfiguration) {
        // The config must be an EdgeKioskProperties, otherwise this cast throws
        // ClassCastException.
        EdgeKioskProperties edgeKioskProperties = (EdgeKioskProperties) windowsLockdownConfig;
        // Substitution runs before the base call, so the profile already holds its final arguments
        // when the base handler builds the config list.
        replaceAllEdgeProperties(assignedAccessConfiguration,edgeKioskProperties);
        return super.setConfigForLockdownPayload(windowsLockdownConfig, ProfileUUID, assignedAccessConfiguration);
    }

    private void replaceAllEdgeProperties(AssignedAccessConfiguration assignedAccessConfiguration,EdgeKioskProperties edgeKioskProperties)
    {
        ProfileListT allprofiles = assignedAccessConfiguration.getProfiles();
        String edgeKiosktypeString = "--edge-kiosk-type=fullscreen";
        //public browsing = 2
        if (edgeKioskProperties.edgeKioskType == 2) {
            edgeKiosktypeString = "--edge-kiosk-type=public-browsing";
        }
        homePageURL = edgeKioskProperties.homePageURL.URL;
        // For an idle timeout of 15 the last argument becomes --kiosk-idle-timeout-minutes=15.
        idleTimeout =String.valueOf( edgeKioskProperties.idleTimeout);
        kioskType = edgeKiosktypeString;
        // Only the first profile is rewritten; with no profiles nothing changes. The URL goes
        // through replace, a literal substitution, so its characters are inserted unchanged.
        if (allprofiles.getProfile().size() >= 1) {
            String oldString = allprofiles.getProfile().get(0).getKioskModeApp().getClassicAppArguments();
            oldString = oldString.replace("%home_page_url%", this.homePageURL);
            oldString = oldString.replaceAll("%edge_kiosk_mode%", this.kioskType);
            oldString = oldString.replaceAll("%time_out_minutes%", this.idleTimeout);
            allprofiles.getProfile().get(0).getKioskModeApp().setClassicAppArguments(oldString);

        }
    }
}
