package com.me.mdm.server.apps.appupdatepolicy.core;

/**
 * The app catalog of devices (MdAppCatalogToResource); a device's waiting update is flagged in
 * MdAppCatalogToResourceExtn.
 */
public class AppUpdatesToDeviceHandler extends AppCatalogUpdatesHandler {

    @Override
    protected String getCatalogTable() {
        return "MdAppCatalogToResource";
    }

    @Override
    protected String getUpdateAvailableTable() {
        return "MdAppCatalogToResourceExtn";
    }

    @Override
    protected int getResourceType() {
        return 120;
    }

    /**
     * Sends the device policies the handled updates changed. Only managed Google Play devices
     * carry the apps' update settings in a device policy (AFWAppUpdateToDeviceHandler); for the
     * other devices there is no policy to send.
     */
    public void updateDevicePolicy(Long customerID) throws Exception {
        logger.fine("No device policy to update for customer " + customerID);
    }
}
