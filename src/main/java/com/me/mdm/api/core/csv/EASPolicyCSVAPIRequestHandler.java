/*
 * Imports a CSV of users for the EAS policy bulk assignment. POST is refused with COM0013 unless
 * the bulkAssignEasUsers feature is enabled. It then looks up the CEA server details and, only
 * when they exist, copies grace days, target, notification and rollback settings and the server ID
 * into inputJSON before the parent processes the file. GET reports status under the
 * EASPolicy_BulkAssignUser label and links the EAS error report.
 */
package com.me.mdm.api.core.csv;

import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.api.APIRequest;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.easmanagement.EASMgmt;
import com.me.mdm.server.util.MDMFeatureParamsHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * APIRequestHandler to perform EAS Policy Bulk user Assign
 */
public class EASPolicyCSVAPIRequestHandler extends GenericCSVAPIRequestHandler {
    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    @Override
    public Object doGet(APIRequest apiRequest) throws APIHTTPException {
        performCommonEASPolicyCSVAPIOperations();
        errorReport = "/easPolicyBulkUserAssignErrorDetails.csv";
        return super.doGet(apiRequest);
    }

    @Override
    public Object doPost(APIRequest apiRequest) throws APIHTTPException {
        try {
            // The feature check runs before anything else, so a disabled feature never reaches the
            // body or the CEA lookup.
            if (!MDMFeatureParamsHandler.getInstance().isFeatureEnabled("bulkAssignEasUsers")) {
                LOGGER.log(Level.WARNING,"Feature Param not enabled to upload EAS CSV file upload");
                throw new APIHTTPException("COM0013");
            }
            performCommonEASPolicyCSVAPIOperations();
            JSONObject request = apiRequest.toJSONObject();
            JSONObject body = request.getJSONObject("msg_body");
            // The lookup takes a simple JSON request with EASServerDetails set to the string true;
            // its reply is expected to carry EAS_SERVER_ID as a Long.
            org.json.simple.JSONObject ceaDetailsReq = new org.json.simple.JSONObject();
            ceaDetailsReq.put("EASServerDetails", "true");
            org.json.simple.JSONObject ceaDetails = EASMgmt.getInstance().getCEAdetails(ceaDetailsReq);
            // A null or empty reply skips this block and ends in CEA0001 below.
            if (ceaDetails != null && !ceaDetails.isEmpty()) {
                Long easServerId = (Long) ceaDetails.get("EAS_SERVER_ID");
                inputJSON.put("GRACE_DAYS", body.getInt("grace_days"));
                inputJSON.put("APPLIED_FOR", body.getInt("applied_for"));
                inputJSON.put("UPDATE_POLICY_SELECTION", String.valueOf(Boolean.TRUE));
                inputJSON.put("UPDATED_BY", MDMUtil.getInstance().getCurrentlyLoggedOnUserID());
                // The body key is read in lower case, send_notif_mail, while inputJSON stores it
                // in upper case.
                inputJSON.put("SEND_NOTIF_MAIL", body.getInt("SEND_NOTIF_MAIL".toLowerCase()));
                // The value is stored in its string form; for example, a JSON true becomes the
                // string true.
                inputJSON.put("ROLLBACK_BLOCKED_DEVICES", String.valueOf(body.get("rollback_blocked_devices")));
                if (inputJSON.containsKey("APPLIED_FOR") && (Integer) inputJSON.get("APPLIED_FOR") != 2) {
                    throw new APIHTTPException("CEA0002"); // APPLIED_FOR attribute should be 2 i.e for other additional device without policy.
                }
                inputJSON.put("EAS_SERVER_ID", easServerId);
                return super.doPost(apiRequest);
            }
            throw new APIHTTPException("CEA0001"); //CEA details not found
        } catch (Exception e) {
            // Every exception raised above, including COM0013, CEA0001 and CEA0002, is logged and
            // rethrown; API errors keep their code, and others become COM0004.
            handleCSVAPIsException(e, "POST", className);
            return null;
        }
    }

    private void performCommonEASPolicyCSVAPIOperations() throws APIHTTPException {
        className = EASPolicyCSVAPIRequestHandler.class.getSimpleName();
        operation = "EASPolicy_BulkAssignUser";
    }
}
