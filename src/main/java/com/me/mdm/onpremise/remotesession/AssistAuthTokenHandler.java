package com.me.mdm.onpremise.remotesession;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The remote assistance account each customer integrated (AssistAccountDetails, one row a customer): the
 * account's country code, which picks the service's data centre, and the OAuth access token (and its type) the session
 * requests carry. A customer without a row, or with no token, has no integration.
 */
public class AssistAuthTokenHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    public boolean isAssistIntegrated(Long customerId) {
        return getAssistAccountDetails(customerId).optString("ACCESS_TOKEN", "").length() > 0;
    }

    /** The customer's account row as JSON (CUSTOMER_ID, CUSTOMER_COUNTRY_CODE, ACCESS_TOKEN, TOKEN_TYPE); empty when none. */
    public JSONObject getAssistAccountDetails(Long customerId) {
        JSONObject details = new JSONObject();
        try {
            DataObject dobj = SyMUtil.getPersistence().get("AssistAccountDetails",
                    new Criteria(Column.getColumn("AssistAccountDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            if (dobj != null && !dobj.isEmpty()) {
                Row row = dobj.getFirstRow("AssistAccountDetails");
                details.put("CUSTOMER_ID", row.get("CUSTOMER_ID"));
                details.putOpt("CUSTOMER_COUNTRY_CODE", row.get("CUSTOMER_COUNTRY_CODE"));
                details.putOpt("ACCESS_TOKEN", row.get("ACCESS_TOKEN"));
                details.putOpt("TOKEN_TYPE", row.get("TOKEN_TYPE"));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while reading the remote assistance account of customer " + customerId, ex);
        }
        return details;
    }
}
