/*
 * Declares adding data from an API request and posting JSON for mailer tracking.
 */
package com.me.mdm.server.tracker.mics;

import com.me.mdm.api.APIRequest;

import org.json.JSONObject;

public interface MICSDataAPI {

    void addData(APIRequest apiRequest);

    void postDataToMicsForMailer(JSONObject jsonObject);
	
}
