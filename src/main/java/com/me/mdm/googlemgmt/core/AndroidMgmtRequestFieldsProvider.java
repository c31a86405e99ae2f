package com.me.mdm.googlemgmt.core;

/**
 * The fields the server asks of the Android Management API in its list calls, so that a page
 * carries only what the server reads.
 */
public class AndroidMgmtRequestFieldsProvider {

    /**
     * The fields of a page of devices for the enrollment sync: the next page's token and, per
     * device, what enrolling it and giving it its policy read (its name, state, enrollment time
     * and token data, how it is managed and owned, its policy, user, hardware and software).
     */
    public static String getEnrollmentRequestFields() {
        return "nextPageToken,devices(name,state,enrollmentTime,enrollmentTokenName,enrollmentTokenData,managementMode,"
                + "ownership,policyName,appliedPolicyName,userName,apiLevel,hardwareInfo,softwareInfo)";
    }
}
