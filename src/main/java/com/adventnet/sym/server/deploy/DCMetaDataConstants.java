package com.adventnet.sym.server.deploy;

import java.io.File;

/**
 * Folders of the meta data that agents and distribution servers replicate, relative to a
 * customer's client-data folder.
 *
 * No file gives the values. INV_WMI_CLASSES_PATH (the folder of wmi-classes.xml, key InvScanData)
 * is held in DCMetaDataUtil under the name invScanSetting, so it is the inventory scan settings
 * folder, InvScanSettingsUtil.SCAN_SETTING_DIR. UNINSTALL_SW_PATH takes the name of the
 * uninstall-sw folder that DCMetaDataUtil builds for SilentUninstallSWData. Both are lower case,
 * as addOrUpdateMasterRepository lower-cases the folder it stores for them.
 */
public class DCMetaDataConstants {

    public static final String INV_WMI_CLASSES_PATH = "inventory" + File.separator + "settings";

    public static final String UNINSTALL_SW_PATH = "inventory" + File.separator + "uninstall-sw";
}
