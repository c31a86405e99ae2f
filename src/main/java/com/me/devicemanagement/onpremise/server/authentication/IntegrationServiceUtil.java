package com.me.devicemanagement.onpremise.server.authentication;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import org.json.JSONObject;

/**
 * The services that hold API keys of the server's users (IntegrationService: one row a service,
 * e.g. MOBILE-APP).
 */
public class IntegrationServiceUtil {

    public static IntegrationServiceUtil getNewInstance() {
        return new IntegrationServiceUtil();
    }

    /**
     * Adds the service NAME, created by logged_in_user; answers status "success" and its
     * SERVICE_ID; status "failure" and the error when it cannot be stored.
     */
    public JSONObject createIntegrationService(JSONObject serviceJson) {
        Row row = new Row("IntegrationService");
        row.set("NAME", serviceJson.getString("NAME"));
        row.set("CREATED_BY", serviceJson.optLong("logged_in_user"));
        row.set("CREATED_TIME", System.currentTimeMillis());
        JSONObject result = new JSONObject();
        try {
            DataObject dobj = DataAccess.constructDataObject();
            dobj.addRow(row);
            dobj = SyMUtil.getPersistence().add(dobj);
            result.put("SERVICE_ID", (Long) dobj.getFirstValue("IntegrationService", "SERVICE_ID"));
        } catch (DataAccessException ex) {
            result.put("status", "failure");
            result.put("error", ex.getMessage());
            return result;
        }
        result.put("status", "success");
        result.put("NAME", serviceJson.getString("NAME"));
        return result;
    }
}
