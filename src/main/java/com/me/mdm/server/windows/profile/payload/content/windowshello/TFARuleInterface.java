/*
 * Contract for building a rule in two steps: ruleSchema creates the skeleton, and getTFARule fills
 * it and serializes it.
 */
package com.me.mdm.server.windows.profile.payload.content.windowshello;

import org.apache.axiom.om.OMElement;
import org.json.JSONObject;

public interface TFARuleInterface {
    
    OMElement ruleSchema();
    
    String getTFARule(OMElement omElement, JSONObject jsonObject);

    }
