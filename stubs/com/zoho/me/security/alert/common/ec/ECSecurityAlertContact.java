// Stand-in for the maker's security-alert subscription client (the maker's service is not reachable here): sends the contact data. Nothing is sent: the answer
// is the error that the service is not reachable (code 1000).
package com.zoho.me.security.alert.common.ec;

import org.json.JSONObject;

public class ECSecurityAlertContact {

    public JSONObject uploadContactInfo(AlertCommonECData data) {
        return new JSONObject().put("error_code", 1000).put("msg", "The security alert service is not reachable from this server");
    }
}
