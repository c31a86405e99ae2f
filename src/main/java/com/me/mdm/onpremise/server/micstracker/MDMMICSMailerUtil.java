/*
 * Supplies an on-premise MICSMailerAPI that discards mailer data and reports every feature as not
 * included.
 */
package com.me.mdm.onpremise.server.micstracker;

import com.me.mdm.server.tracker.mics.MICSMailerAPI;

import org.json.JSONObject;

public class MDMMICSMailerUtil implements MICSMailerAPI
{
    @Override
    public void postDataToMicsForMailer(JSONObject alertMailDetails) {

    }

    @Override
    public boolean isFeatureIncluded(JSONObject alertMailDetails) {
        // Returns false for any argument, including null, without reading it.
        return false;
    }

}
