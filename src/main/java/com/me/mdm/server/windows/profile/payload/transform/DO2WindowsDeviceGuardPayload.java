/*
 * Builds the Windows Device Guard payload from the stored policy row, setting the credential
 * guard, virtualization-based security and System Guard launch values. It also builds a payload
 * that deletes those settings.
 */
package com.me.mdm.server.windows.profile.payload.transform;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.mdm.server.windows.profile.payload.WindowsPayload;

import java.util.logging.Level;

public class DO2WindowsDeviceGuardPayload extends DO2WindowsPayload
{

    /**
     * A DataAccessException from reading the row is logged and rethrown wrapped in a
     * RuntimeException, rather than a partial payload being returned. Other exceptions are not
     * caught here.
     */
    @Override
    public WindowsPayload createPayload(DataObject dataObject)
    {

        WindowsDeviceGuardPayload windowsDeviceGuardPayload = new WindowsDeviceGuardPayload();
        Row deviceGuardRow = null;
        try
        {
            deviceGuardRow = dataObject.getRow("WindowsDeviceGuardPolicy");

            // Only the WindowsDeviceGuardPolicy row is read, and its three Integer columns map one
            // to one onto the payload setters.
            Integer systemGuardSecureLaunch = (Integer) deviceGuardRow.get("CONFIGURE_SYSTEM_GUARD");
            Integer virtualBasedSecurity = (Integer) deviceGuardRow.get("ENABLE_VIRTUAL_SECURITY");
            Integer credentialGuard = (Integer) deviceGuardRow.get("CREDENTIAL_GUARD");
            windowsDeviceGuardPayload.setCredentialGuard(credentialGuard);
            windowsDeviceGuardPayload.setVBS(virtualBasedSecurity);
            windowsDeviceGuardPayload.setSystemGuardLaunch(systemGuardSecureLaunch);
        }
        catch (DataAccessException ex)
        {
            logger.log(Level.SEVERE, "Exception during Profile Creation of Device Guard", ex);
            throw new RuntimeException(ex);
        }
        return windowsDeviceGuardPayload;
    }

    /**
     * Marks the Device Guard settings for deletion without reading the data object.
     */
    @Override
    public WindowsPayload createRemoveProfilePayload(DataObject dataObject)
    {

        WindowsDeviceGuardPayload windowsDeviceGuardPayload = new WindowsDeviceGuardPayload();
        windowsDeviceGuardPayload.setDeletePayload();
        return windowsDeviceGuardPayload;
    }

}
