/*
 * Declares posting a features JSONObject and checking whether it is included; MICSMailerSubFeature
 * is an empty marker type.
 */
package com.me.mdm.server.tracker.mics;

import org.json.JSONObject;

public interface MICSMailerAPI {


    public void postDataToMicsForMailer(JSONObject features);
    public boolean isFeatureIncluded(JSONObject features);
    interface MICSMailerSubFeature
    {

    }
}
