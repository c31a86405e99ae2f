package com.me.mdm.core.enrollment;

import org.json.JSONObject;

/**
 * Android Enterprise zero touch enrollment through the Android Management API (template type
 * 26): the zero touch profile's DPC extras carry an enrollment token of the customer's enterprise
 * made for the template (see AMAPIQREnrollmentHandler), with which the device enrolls.
 */
public class AmapiZTEnrollmentHandler extends AdminEnrollmentHandler {

    public static final String EXTRA_ENROLLMENT_TOKEN = "com.google.android.apps.work.clouddpc.EXTRA_ENROLLMENT_TOKEN";

    public AmapiZTEnrollmentHandler() {
        super(26);
    }

    /** The zero touch profile (DPC extras, as JSON text) of the template for devices of the provisioning mode. */
    public String getZTEnrollmentProfile(Long templateId, Long customerId, int provisioningMode) throws Exception {
        JSONObject extras = new JSONObject();
        extras.put(EXTRA_ENROLLMENT_TOKEN, AMAPIQREnrollmentHandler.createEnrollmentToken(templateId, customerId, provisioningMode).getValue());
        return extras.toString();
    }
}
