package com.me.mdm.server.apps.android.afw.appmgmt;

/**
 * Keys of the answers of the managed Google Play distribution (AdvPlayStoreAppDistributionHandler).
 */
public class PlaystoreAppDistributionConstants {

    /** The devices (resource ids) a change went through for. */
    public static final String SUCCESS_LIST = "SUCCESS_LIST";
}
