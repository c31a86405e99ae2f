/*
 * Builds the profile for a single-app kiosk: one profile with the given id whose kiosk app is the
 * first application of the rule. The inherited config step then adds the config entry.
 */
package com.me.mdm.core.lockdown.windows;

import com.me.mdm.core.lockdown.data.LockdownAppToRule;
import com.me.mdm.core.lockdown.windows.data.AssignedAccessConfiguration;
import com.me.mdm.core.lockdown.windows.data.KioskmodeappT;
import com.me.mdm.core.lockdown.windows.data.ProfileIdT;
import com.me.mdm.core.lockdown.windows.data.ProfileListT;
import com.me.mdm.core.lockdown.windows.data.ProfileT;

public class SingleAppKioskPayload extends BaseLockdownXMLHandler {

    @Override
    public ProfileListT setAppConfigForLockdownPayload(LockdownAppToRule appToRule, String ProfileUUID, AssignedAccessConfiguration assignedAccessConfiguration, int fileExplorerRestriction, Boolean showTaskbar) {

        ProfileListT profileList = assignedAccessConfiguration.getProfiles();
        ProfileT profileT = new ProfileT();
        ProfileIdT profileIdT = new ProfileIdT();
        profileIdT.setId(ProfileUUID);
        profileT.setId(ProfileUUID);
        KioskmodeappT kioskmodeappT = new KioskmodeappT();
        // The list must hold at least one app. Its identifier is always used as an app user model
        // id, whereas the multi-app handler uses a desktop path for non-modern apps.
        kioskmodeappT.setAppUserModelId(appToRule.lockdownApplications.get(0).identifier);
        profileT.setKioskModeApp(kioskmodeappT);
        profileList.getProfile().add(profileT);

        return profileList;
    }


}
