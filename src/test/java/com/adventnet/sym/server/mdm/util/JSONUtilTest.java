/*
 * Tests the JSONUtil and MDMStringUtils helpers on in-memory values, without any database: key
 * case conversion for nested objects and arrays, parsing a long with a fallback, splitting URL
 * paths, blank checks, truncation and JSON validity.
 */
package com.adventnet.sym.server.mdm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class JSONUtilTest {

    /** Request keys become column names (1) and stored rows become response keys (2), at any depth. */
    @Test
    void changesKeyCaseOfNestedObjects() {
        JSONObject request = new JSONObject().put("bind_policy", new JSONObject().put("ddns_name", "x"));
        // Mode 1 upper-cases the keys, and the nested object's key changes too: ddns_name becomes
        // DDNS_NAME under BIND_POLICY.
        JSONObject upper = JSONUtil.getInstance().changeJSONKeyCase(request, 1);
        assertEquals("x", upper.getJSONObject("BIND_POLICY").getString("DDNS_NAME"));

        JSONArray rows = new JSONArray().put(new JSONObject().put("TEMPLATE_ID", 5));
        // Mode 2 applied to an array lower-cases the keys inside each element object.
        JSONArray lower = JSONUtil.getInstance().changeJSONKeyCase(rows, 2);
        assertEquals(5, lower.getJSONObject(0).getInt("template_id"));
    }

    @Test
    void optLongForUVHFallsBackToDefault() {
        // The value "12" is stored as a string and still parses to 12L. The non-numeric "x" and
        // the absent key both yield the given default, -1.
        JSONObject json = new JSONObject().put("customer_id", "12").put("bad", "x");
        assertEquals(12L, JSONUtil.optLongForUVH(json, "customer_id", -1L));
        assertEquals(-1L, JSONUtil.optLongForUVH(json, "bad", -1L));
        assertEquals(-1L, JSONUtil.optLongForUVH(json, "missing", -1L));
    }

    @Test
    void pathParamsAndValidity() {
        // The empty segments from the leading, doubled and trailing slashes are dropped, leaving
        // just enroll and token.
        assertEquals(Arrays.asList("enroll", "token"), MDMStringUtils.getPathParamList("/enroll//token/"));
        assertTrue(MDMStringUtils.isEmpty("  "));
        // trimStringLenght keeps the first 3 characters, so "abcdef" becomes "abc".
        assertEquals("abc", MDMStringUtils.trimStringLenght("abcdef", 3));
        assertTrue(JSONUtil.getInstance().isValidJSON("[1]"));
        assertFalse(JSONUtil.getInstance().isValidJSON("{oops"));
    }
}
