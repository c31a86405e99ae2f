/*
 * Runs bulk deprovisioning of the devices listed in an uploaded CSV. POST copies the wipe type,
 * reason and comment from the request body into inputJSON. For wipe type 2 it also checks the
 * caller's deprovision admin role and copies the wipe options, and then the parent validates and
 * imports the file. GET reports progress and, once the import is finished, adds the iOS device
 * count stored for the customer; DELETE clears the status under the BulkDeprovision label.
 */
package com.me.mdm.api.core.csv;

import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.mdm.api.APIRequest;
import com.me.mdm.api.APIUtil;
import com.me.mdm.api.error.APIHTTPException;

import org.json.JSONObject;

/**
 * APIRequestHandler to perform Bulk Deprovision Operation
 */
public class DeprovisionCSVAPIRequestHandler extends GenericCSVAPIRequestHandler {

    @Override
    public Object doGet(APIRequest apiRequest) throws APIHTTPException {
        performCommonDeprovisionCSVAPIOperations();
        errorReport = "/deprovisionErrorDetails.csv";
        // customerID must be set before processCSVGetRequest, which reads both the status and the
        // iOS count for this customer.
        this.customerID = APIUtil.getCustomerID(apiRequest.toJSONObject());
        return processCSVGetRequest();
    }

    @Override
    public Object doPost(APIRequest apiRequest) throws APIHTTPException {
        performCommonDeprovisionCSVAPIOperations();
        JSONObject request = apiRequest.toJSONObject();
        JSONObject body = request.getJSONObject("msg_body");

        // wipe_type, wipe_reason and other_reason are required; getInt and getString throw
        // JSONException when one is absent.
        int wipeType = body.getInt("wipe_type");
        inputJSON.put("DEPROVISION_TYPE", wipeType);
        inputJSON.put("DEPROVISION_REASON", body.getInt("wipe_reason"));
        inputJSON.put("COMMENT", body.getString("other_reason"));

        // Only wipe type 2 needs the extra role and the four wipe options; other types send just
        // the type, reason and comment.
        if (wipeType == 2) {
            checkRolesForBulkDeprovisionFactoryResetOperation();
            inputJSON.put("WIPE_BUT_RETAIN_ESIM", body.getBoolean("wipe_but_retain_esim"));
            inputJSON.put("WIPE_BUT_RETAIN_MDM", body.getBoolean("wipe_but_retain_mdm"));
            inputJSON.put("WIPE_SD_CARD", body.getBoolean("wipe_sd_card"));
            inputJSON.put("WIPE_LOCK_PIN", body.getString("wipe_lock_pin"));
        }

        return super.doPost(apiRequest);
    }

    @Override
    public Object doDelete(APIRequest apiRequest) throws APIHTTPException {
        performCommonDeprovisionCSVAPIOperations();
        return super.doDelete(apiRequest);
    }

    @Override
    protected Object processCSVGetRequest() throws APIHTTPException {
        try {
            JSONObject result = (JSONObject) super.processCSVGetRequest();
            if (result.getInt("status_id") == MDMCSVConstants.CSVStatus.COMPLETED.getOrdinal()) {
                // Added only to finished imports; the value is read from the stored customer
                // parameter, not counted here.
                result.put("IOSDeviceCount", CustomerParamsHandler.getInstance().getParameterValue("BulkDeprovision_IOSDeviceCount", customerID));
            }
            return getSuccessResponseForGetAPI(result);
        } catch (Exception e) {
            handleCSVAPIsException(e, "GET", className);
            return null;
        }
    }

    private void performCommonDeprovisionCSVAPIOperations() throws APIHTTPException {
        className = DeprovisionCSVAPIRequestHandler.class.getSimpleName();
        operation = "BulkDeprovision";
    }

    private void checkRolesForBulkDeprovisionFactoryResetOperation() throws APIHTTPException {
        APIUtil apiUtil = APIUtil.getNewInstance();
        // Holding either role is enough; otherwise COM0013 rejects the request before any file is
        // read.
        if (!apiUtil.checkRolesForCurrentUser(new String[]{"MDM_Deprovision_Admin", "ModernMgmt_Deprovision_Admin"})) {
            throw new APIHTTPException("COM0013");
        }
    }
}
