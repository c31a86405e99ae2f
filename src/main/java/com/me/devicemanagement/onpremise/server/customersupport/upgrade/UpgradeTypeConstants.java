/*
 * Holds string keys: one build property name, plus in Params the parameter names, each prefixed
 * "ut_", under which upgrade type details are stored.
 */
package com.me.devicemanagement.onpremise.server.customersupport.upgrade;

public class UpgradeTypeConstants {

    public static final String REGULATED_UPGRADE_ENDPOINT_MIN = "build.regulatedUpgrade.endpoint.min";

    public static class Params {

        public static final String UPGRADE_TYPE = "ut_upgradeType";
        public static final String UPGRADE_MODE_PREFERENCE = "ut_upgradeModePreference";
        public static final String UPDATED_TECH = "ut_updatedTech";
        public static final String UPDATED_TIME_TYPE_REGEX = "ut_updatedTimeType";
        public static final String LAST_RUN_TIME = "ut_lastRunTime";
    }
}
