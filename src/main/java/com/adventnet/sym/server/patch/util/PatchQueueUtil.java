/*
 * Turns an array of SoMEvent objects into a JSONArray with one object per event, holding its
 * resource id, customer id and resource properties. The customer id comes from the event itself,
 * or else from the "CUSTOMER_ID" entry of its properties.
 */
package com.adventnet.sym.server.patch.util;

import com.me.devicemanagement.framework.server.admin.SoMEvent;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PatchQueueUtil {

    Logger logger = Logger.getLogger("PatchManagementLogger");
    private static final String sourceClass = "PatchQueueUtil";

	private static final String PATCH_DATA_DIR = "patch-data";
    public JSONArray somEventToJsonArray(SoMEvent[] somEventArr) {
        JSONArray qDataArray = new JSONArray();
        // An empty array yields an empty JSONArray.
        for(SoMEvent soMEvent: somEventArr){
            Long resourceId = soMEvent.resourceID;
            Properties resProps = soMEvent.resourceProperties;
            // An event without properties aborts the whole conversion with a NullPointerException,
            // so the caller gets no partially built array.
            if(resProps == null){
                logger.log(Level.WARNING, "resourceProperties is NULL :: ClassName PatchSoMListenerImpl");
                throw new NullPointerException();
            }
            Long customerID = soMEvent.customerID;
            // Fall back to the customer id carried in the resource properties
            if(customerID == null){
                customerID = (Long) resProps.get("CUSTOMER_ID");
            }
            JSONObject qData = new JSONObject();
            qData.put("resource_Id", resourceId);
            qData.put("customer_Id", customerID);
            qData.put("resource_props", resProps);
            qDataArray.put(qData);
        }
        return qDataArray;
    }

}
