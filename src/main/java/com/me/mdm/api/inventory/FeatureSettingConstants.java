package com.me.mdm.api.inventory;

/**
 * Names the inventory feature settings are handed on under.
 */
public class FeatureSettingConstants {

    public static class Api {

        public static class Key {

            /** The task property naming which feature setting changed: 1 the device feature settings, 2 the location settings. */
            public static final String feature_type = "feature_type";
        }
    }
}
