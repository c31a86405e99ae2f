/*
 * Answers a GET for the home-page summary. It reads the customer id from the request, builds a
 * JSON object of device, user and blacklisted-app counts for that customer, and returns it under
 * "RESPONSE" with status 200. Any failure while building the summary is logged and turned into an
 * API error with code COM0004.
 */
package com.me.mdm.api.home;

import com.adventnet.sym.server.mdm.core.ManagedUserHandler;
import com.adventnet.sym.server.mdm.enroll.MDMEnrollmentUtil;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.mdm.api.APIRequest;
import com.me.mdm.api.APIUtil;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.enrollment.task.InactiveDevicePolicyTask;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class MDMHomePageSummaryAPIRequestHandler extends ApiRequestHandler {
    private static final String SUMMARY = "summary";

    /**
     * The optCustomerID call sits outside the try, so only failures after it become the COM0004
     * error, including the RuntimeException that getSummaryJSON throws.
     */
    public Object doGet(APIRequest apiRequest) throws APIHTTPException {
        Long customerId = APIUtil.optCustomerID(apiRequest.toJSONObject());
        try {
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("status", 200);
            JSONObject homeResponse = getSummaryJSON(customerId);
            responseJSON.put("RESPONSE", homeResponse);
            return responseJSON;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in MDMHomePageSummaryAPIRequestHandler ", ex);
            throw new APIHTTPException("COM0004");
        }
    }

    /**
     * For a customerId of -1, returns an empty object with no "summary" key, so the caller answers
     * {"status":200,"RESPONSE":{}}.
     */
    private JSONObject getSummaryJSON(Long customerId) throws JSONException {
        JSONObject responseJson = new JSONObject();
        try {
            // Comparing the Long with -1 unboxes it, so a null id throws here; the catch below
            // then rethrows it too.
            if (customerId != -1) {
                JSONObject summaryDetails = new JSONObject();
                summaryDetails.put("activeDevice", MDMEnrollmentUtil.getEnrolledDeviceCount(customerId));
                summaryDetails.put("pendingDevice", MDMEnrollmentUtil.getYetToEnrollRequestCount(customerId));
                summaryDetails.put("inactiveDevice", (new InactiveDevicePolicyTask()).getInactiveDeviceCounts(customerId));
                summaryDetails.put("uniqueUser", ManagedUserHandler.getInstance().getManagedUsersWithDevicesCount(customerId));
                // Unlike the four counts above, this count takes its customer id from
                // CustomerInfoUtil rather than from the customerId argument.
                summaryDetails.put("blackListApp", MDMUtil.getInstance().getBlackListAppCount(CustomerInfoUtil.getInstance().getCustomerId()));
                responseJson.put(SUMMARY, summaryDetails);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getSummaryJSON", ex);
            // Wrapping lets checked exceptions escape this method, which declares only
            // JSONException.
            throw new RuntimeException(ex);
        }
        return responseJson;
    }
}
