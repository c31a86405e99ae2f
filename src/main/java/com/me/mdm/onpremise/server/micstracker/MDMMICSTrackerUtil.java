/*
 * Implements MICSDataAPI for on-premise with both methods as no-ops, so request and mail data are
 * accepted and dropped.
 */
package com.me.mdm.onpremise.server.micstracker;

import com.me.mdm.api.APIRequest;
import com.me.mdm.server.tracker.mics.MICSDataAPI;

import org.json.JSONObject;

public class MDMMICSTrackerUtil implements MICSDataAPI
{
    @Override
    public void addData(APIRequest apiRequest) {

    }

    @Override
    public void postDataToMicsForMailer(JSONObject alertMailDetails) {

    }

}
