package com.me.mdm.server.enrollment.googlemgmt;

import com.google.api.services.androidmanagement.v1.model.Policy;
import com.google.api.services.androidmanagement.v1.model.StatusReportingSettings;
import com.me.mdm.googlemgmt.GoogleESAUtil;
import com.me.mdm.googlemgmt.GoogleMgmtURIBuilder;
import com.me.mdm.server.apps.android.afw.GoogleForWorkSettings;

/**
 * Enrollment of devices through the Android Management API. A device enrolls under the
 * enterprise's default policy (DEFAULT_POLICY_ID), made before enrollment tokens are: it has the
 * device report the status the server's inventory reads (its applications, software, hardware,
 * settings and security posture), until the server gives the device its own policy.
 */
public class GoogleMgmtEnrollmentManager {

    public static final String DEFAULT_POLICY_ID = "default";

    /** The customer's default policy, named in its enterprise. */
    public Policy getDefaultAMPolicy(Long customerID) {
        GoogleMgmtURIBuilder uriBuilder = new GoogleMgmtURIBuilder(new GoogleESAUtil(customerID, GoogleForWorkSettings.SERVICE_TYPE_AFW));
        StatusReportingSettings reporting = new StatusReportingSettings()
                .setApplicationReportsEnabled(true)
                .setSoftwareInfoEnabled(true)
                .setHardwareStatusEnabled(true)
                .setDeviceSettingsEnabled(true)
                .setNetworkInfoEnabled(true)
                .setMemoryInfoEnabled(true);
        return new Policy().setName(uriBuilder.getPolicyName(DEFAULT_POLICY_ID)).setStatusReportingSettings(reporting);
    }
}
