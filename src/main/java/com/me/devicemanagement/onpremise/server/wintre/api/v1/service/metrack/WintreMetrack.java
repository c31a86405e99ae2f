package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.metrack;

import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.userconfiguration.WintreRequiredValues;

import java.util.Map;

import org.json.JSONObject;

/**
 * The bandwidth throttling part of the scalability usage data: the counts the throttling is
 * configured by (WintreRequiredValues), without the distribution servers' ids.
 */
public class WintreMetrack {

    public static JSONObject getMetrackData() throws Exception {
        Map<String, Object> values = WintreRequiredValues.getInstance().getRequiredValues();
        values.remove("distributionServerIds");
        return new JSONObject(values);
    }
}
