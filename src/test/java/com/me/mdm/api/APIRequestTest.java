/*
 * Checks how APIRequest turns a servlet request into the JSON that APIUtil reads. The
 * HttpServletRequest is a dynamic proxy that answers only a few methods. Resource ids come from
 * pairing path segments with the numbers that follow them, the customer from the X-Customer
 * header, and filters and paging from query parameters.
 */
package com.me.mdm.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.me.mdm.api.error.APIHTTPException;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The request JSON the MDM handlers read: ids from the path, customer and filters from the request. */
class APIRequestTest {

    /**
     * The proxy answers path, URI, the X-Customer header, parameters and GET. Any other method
     * gets null, and a proxy turns null into a NullPointerException for a primitive return type,
     * so APIRequest may only use these methods or ones returning objects.
     */
    private static HttpServletRequest request(String pathInfo, String customer, Map<String, String> params) {
        return (HttpServletRequest) Proxy.newProxyInstance(APIRequestTest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getPathInfo":
                            return pathInfo;
                        case "getRequestURI":
                            return "/api/v1/mdm" + pathInfo;
                        case "getHeader":
                            return "X-Customer".equals(args[0]) ? customer : null;
                        case "getParameterNames":
                            return Collections.enumeration(params.keySet());
                        case "getParameter":
                            return params.get(args[0]);
                        case "getMethod":
                            return "GET";
                        default:
                            return null;
                    }
                });
    }

    @Test
    void pathSegmentsGiveTheResourceIdsTheHandlersRead() {
        // The path pairs become policies→5 and devices→12. Each key is the segment minus its
        // trailing "s" plus "_id", and the mixed-case parameter Select_All is read back as
        // select_all.
        APIRequest apiRequest = new APIRequest(request("/policies/5/devices/12", "3", Map.of("Select_All", "true")));
        JSONObject json = apiRequest.toJSONObject();

        // DataPolicyHandler reads "policie_id", AppFeedbackHandler "device_id"
        assertEquals(5L, APIUtil.getResourceID(json, "policie_id"));
        assertEquals(12L, APIUtil.getResourceID(json, "device_id"));
        // A segment that is not in the path gives -1 instead of an exception.
        assertEquals(-1L, APIUtil.getResourceID(json, "profile_id"));
        assertEquals(3L, APIUtil.getCustomerID(json));
        assertEquals(true, APIUtil.getBooleanFilter(json, "select_all", false));
        // Parameter names are lowercased in the list, and the value stays the string "true".
        assertEquals("true", apiRequest.getParameterList().get("select_all"));
    }

    @Test
    void urlStartKeyStartsThePairsAtItsSegment() {
        APIRequest apiRequest = new APIRequest(request("/mdmmigration/fetchdevices/7", "3", Map.of()));
        // It is set after construction and still applies, because the pairs are built in
        // toJSONObject. Starting at "fetchdevices" skips "mdmmigration", so 7 pairs as
        // fetchdevice_id.
        apiRequest.urlStartKey = "fetchdevices";

        assertEquals(7L, APIUtil.getResourceID(apiRequest.toJSONObject(), "fetchdevice_id"));
    }

    @Test
    void customerIsRequiredButOptional() {
        // "All" is not a number, so no single customer is set.
        JSONObject all = new APIRequest(request("/devices/1", "All", Map.of())).toJSONObject();

        // The optional getter gives -1 where the required one throws a 400, and a body-less GET
        // adds no msg_body key.
        assertEquals(-1L, APIUtil.optCustomerID(all));
        APIHTTPException ex = assertThrows(APIHTTPException.class, () -> APIUtil.getCustomerID(all));
        assertEquals(400, ex.getHttpStatus());
        assertFalse(all.has("msg_body"));
    }

    @Test
    void pagingComesFromTheQueryAndLinksToTheRequestUrl() {
        // AppFeedbackHandler pages the feedback list this way
        JSONObject json = new APIRequest(request("/devices/4/feedbacks", "3", Map.of("skip-token", "20", "limit", "10"))).toJSONObject();
        // skip-token 20 and limit 10 give start 20 and page size 10. With 45 items, next points at
        // 20 + 10 = 30. With exactly 30 nothing lies past 30, so next is left out.
        com.me.dmj.core.paging.PagingUtil paging = APIUtil.getNewInstance().getPagingParams(json);

        assertEquals(20, paging.getStartIndex());
        assertEquals(10, paging.getLimit());
        assertEquals("/api/v1/mdm/devices/4/feedbacks?skip-token=30", paging.getPagingJSON(45).getString("next"));
        assertFalse(paging.getPagingJSON(30).has("next"));
    }
}
