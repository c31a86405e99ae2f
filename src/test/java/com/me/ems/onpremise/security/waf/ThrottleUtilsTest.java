package com.me.ems.onpremise.security.waf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The throttle rule document: an invalid rule leaves it as it was, even under a key that holds no rule yet. */
class ThrottleUtilsTest {

    @Test
    void invalidRuleForAKeyWithNoStoredRuleLeavesTheDocumentUnchanged() {
        JSONObject rules = new JSONObject();
        ThrottleUtils.updateRuleInJson(rules, null, null, "100", "5x", "10m", "global");
        ThrottleUtils.updateRuleInJson(rules, null, null, "many", "1m", null, "agent");
        assertEquals("{}", rules.toString());
    }
}
