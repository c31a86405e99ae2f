package com.me.mdm.onpremise.remotesession.oauth;

import com.adventnet.sym.server.mdm.util.MDMUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The OAuth side of the remote assistance requests: the authorization header made from the account's stored
 * access token and its type (as the service's token answer gave them), and the service address of the account's data centre. The addresses are the service's own and
 * are not shipped: they are read from conf/MDM/mdmApplication.properties, AssistSessionUrl.<country code>, else
 * AssistSessionUrl.
 */
public class AssistOauthApiHandler {

    /** The request headers; no Authorization header when the account has no token. */
    public HashMap getAssistHeaderMap(JSONObject assistAccDetails) {
        HashMap<String, String> headers = new HashMap<>();
        String token = assistAccDetails == null ? "" : assistAccDetails.optString("ACCESS_TOKEN", "");
        if (token.length() > 0) {
            headers.put("Authorization", assistAccDetails.optString("TOKEN_TYPE", "Bearer") + " " + token);
        }
        headers.put("Accept", "application/json");
        return headers;
    }

    /** The address sessions are requested at for the country code; null when none is set. */
    public String getAssistSessionUrl(String countryCode) {
        java.util.Properties props = MDMUtil.getInstance().getMDMApplicationProperties();
        return props.getProperty("AssistSessionUrl." + countryCode, props.getProperty("AssistSessionUrl"));
    }
}
