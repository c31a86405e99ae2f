package com.me.mdm.server.datausage;

/**
 * The values the data usage tracking stores.
 */
public class DataUsageConstants {

    public static class DataUsages {

        /**
         * Kinds of data an entity counts (ENTITY_TYPE of DataEntity): one of the types, joined by OR with a
         * bias that tells whose usage it is (the whole device, or an app).
         */
        public static class DataEntities {
            public static final int NO_BIAS = 0;
            public static final int TOTAL_TYPE = 1;
            public static final int MOBILE_TYPE = 2;
            public static final int ROAMING_TYPE = 4;
            public static final int WIFI_TYPE = 8;
            public static final int APP_TYPE = 16;
        }

        /**
         * The limits of a data tracking policy (TYPE of DataUsageLevels).
         */
        public static class DataBounds {
            public static final int TOTAL = 1;
            public static final int DOMESTIC = 2;
            public static final int ROAMING = 3;
        }

        /**
         * The unit a policy's limits are given in.
         */
        public static class Units {
            public static final int MB = 1;
        }

        /**
         * The billing cycle a computed usage row belongs to: 0 the current one (the summary views read -1 as
         * the last one).
         */
        public static class BillingCycle {
            public static final int currentCycle = 0;
        }
    }
}
