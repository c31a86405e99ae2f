package com.me.mdm.server.apps.businessstore;

/**
 * Values of the business store syncs.
 */
public class BusinessStoreSyncConstants {

    /**
     * The service of a managed Google Play business store.
     */
    public static final Integer BS_SERVICE_AFW = 2;
    /**
     * The service of an Apple business store (volume purchase location token).
     */
    public static final Integer BS_SERVICE_VPP = 1;

    /**
     * The least time, in milliseconds, between two syncs of the devices enrolled through the Android
     * Management API (15 minutes).
     */
    public static final Long BS_AMAPI_DEVICES_SYNC_DURATION = 15 * 60 * 1000L;
}
