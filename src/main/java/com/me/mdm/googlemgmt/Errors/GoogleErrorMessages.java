/*
 * Groups fixed error message strings into nested classes by area, one for policy handling and one
 * for enrollment, so callers refer to each message as a constant.
 */
package com.me.mdm.googlemgmt.Errors;

public class GoogleErrorMessages {


    public static class Policy {

        public static final String POLICY_ID_NOT_AVAILABLE = "PolicyID not available for resource" ;
        public static final String POLICY_FETCH_FAILED = "Policy fetch failed" ;
        public static final String ENTERPRISE_NOT_EXISTS = "No enterprise was found";

    }

    public static class Enrollment {

        public static final String DEVICE_NOT_MANAGED = "Device is no longer being managed";


    }


}
