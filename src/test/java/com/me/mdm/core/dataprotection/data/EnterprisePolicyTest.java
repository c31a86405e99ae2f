/*
 * Creates an App Guard policy through its handler for one customer, reads it back and checks the
 * stored fields, then expects a read by a different customer to fail with APIHTTPException.
 * Requests are JSON messages with a header of filters and a body, built by request; the policy
 * name carries nanoTime so repeated runs do not collide.
 */
package com.me.mdm.core.dataprotection.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.core.dataprotection.windows.AppGuardPolicyHandler;
import com.me.server.start.ServerStart;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class EnterprisePolicyTest {

    /**
     * Puts the customer and a fixed user id under filters; the policie_id identifier is added only
     * when a policy is named, and a null body is sent as an empty object.
     */
    private static JSONObject request(JSONObject body, Long policyId, long customerId) {
        JSONObject header = new JSONObject().put("filters", new JSONObject().put("customer_id", customerId).put("user_id", 5L));
        if (policyId != null) {
            header.put("resource_identifier", new JSONObject().put("policie_id", policyId));
        }
        return new JSONObject().put("msg_header", header).put("msg_body", body == null ? new JSONObject() : body);
    }

    @Test
    void appGuardPolicyIsStoredWithItsRulesAndReadBackOnlyForItsCustomer() throws Exception {
        ServerStart.applySchema(new File("home"));
        JSONObject body = new JSONObject()
                .put("policy_name", "App Guard " + System.nanoTime())
                .put("primary_domain_name", "corp.example.com")
                .put("protected_domain_names", new JSONArray().put("hr.example.com").put("fin.example.com"))
                .put("perform_audit", 1).put("allow_camera_mic", 0).put("allow_persistence", 1).put("allow_app_guard", 1)
                .put("cert_thumbprints", new JSONArray().put("AB12").put("CD34"))
                .put("clipboard_settings", 2).put("print_settings", 3).put("save_files", 0);
        AppGuardPolicyHandler handler = new AppGuardPolicyHandler();
        Long policyId = handler.createPolicy(request(body, null, 8601L)).getLong("policy_id");

        JSONObject stored = handler.getPolicy(request(null, policyId, 8601L));
        assertEquals(body.getString("policy_name"), stored.getString("policy_name"));
        // The primary domain comes back as an array although it was sent as one string.
        assertEquals("corp.example.com", stored.getJSONArray("primary_domain_name").getString(0));
        assertEquals(2, stored.getJSONArray("protected_domain_names").length());
        assertEquals(1, stored.getInt("allow_app_guard"));
        assertEquals("CD34", stored.getJSONArray("cert_thumbprints").getString(1));
        // clipboard_settings was sent as 2 but clipboard_type is read back as 1, so this field is
        // not a plain echo of the input.
        assertEquals(1, stored.getInt("clipboard_type"));

        // Same policy id, other customer.
        assertThrows(APIHTTPException.class, () -> handler.getPolicy(request(null, policyId, 8602L)));
    }
}
