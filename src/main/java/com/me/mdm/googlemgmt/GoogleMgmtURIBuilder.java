package com.me.mdm.googlemgmt;

/**
 * The resource names of the Android Management API for one customer's enterprise:
 * enterprises/{enterprise}, and below it devices/{device} and policies/{policy}.
 */
public class GoogleMgmtURIBuilder {

    private static final String ENTERPRISES = "enterprises/";

    private final GoogleESAUtil googleESAUtil;

    public GoogleMgmtURIBuilder(GoogleESAUtil googleESAUtil) {
        this.googleESAUtil = googleESAUtil;
    }

    /** The enterprise's name; the stored enterprise id may already be the full name. */
    public String getEnterpriseName() {
        String enterpriseId = googleESAUtil.getEnterpriseId();
        return enterpriseId != null && enterpriseId.startsWith(ENTERPRISES) ? enterpriseId : ENTERPRISES + enterpriseId;
    }

    /** The name of the device of the id (the UDID the server keeps for it); a full name is kept. */
    public String getDeviceName(String deviceId) {
        return deviceId.startsWith(ENTERPRISES) ? deviceId : getEnterpriseName() + "/devices/" + deviceId;
    }

    /** The name of the policy of the id; a full name is kept. */
    public String getPolicyName(String policyId) {
        return policyId.startsWith(ENTERPRISES) ? policyId : getEnterpriseName() + "/policies/" + policyId;
    }

    /** The id of a policy, the last part of its name. */
    public String getPolicyId(String policyName) {
        return policyName.substring(policyName.lastIndexOf('/') + 1);
    }
}
