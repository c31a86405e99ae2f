package com.adventnet.sym.server.mdm.enroll;

import java.util.Collections;
import java.util.Map;

/**
 * Codes of the enrollment templates and their user assignment rules, as stored.
 */
public class MDMEnrollmentConstants {

    public static class EnrollmentTemplateConstants {
        /** EnrollmentTemplate.STATUS of a template in use. */
        public static final Integer ACTIVE = 1;
        /** EnrollmentTemplate.STATUS of a template kept but not in use. */
        public static final Integer DORMANT = 2;
        /**
         * Template type to the suffix of its usage-tracking key, for the types whose automatic
         * templates are counted. Usage tracking is not kept in this build, so no type is listed.
         */
        public static final Map<Integer, String> meTrackingForAutomaticTemplate = Collections.emptyMap();
    }

    public static class UserAssignmentRules {

        /** How the user of an enrolled device is chosen. */
        public static class UserRules {
            public static final Integer SAME_USER_TYPE = 1;
            public static final Integer FIRST_LOGGED_IN_USER_TYPE = 2;
            public static final Integer AUTHENTICATED_USER_TYPE = 3;
            public static final Integer WORKGROUP_USER = 4;
            public static final Integer SAML_AUTHENTICATION = 5;
            public static final Integer ZOHO_AUTHENTICATION = 6;
        }

        /** The kinds of device a rule applies to. */
        public static class DeviceModelRules {
            public static final Integer MOBILE_DEVICE = 1;
            public static final Integer MODERN_DEVICE = 2;
        }
    }
}
