/*
 * Converts a shared-device configuration to API JSON by taking the parent handler's output and
 * adding every domain from the SharedDeviceConfigurationDomains rows, under the alias looked up
 * for the DOMAINS column.
 */
package com.me.mdm.server.profiles.config;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.mdm.api.error.APIHTTPException;

import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONArray;

public class SharedDeviceConfigurationConfigHandler extends DefaultConfigHandler {

    @Override
    public JSONArray DOToAPIJSON(DataObject configDO, String configName) throws APIHTTPException {
        JSONArray apiJsonArray = super.DOToAPIJSON(configDO, configName);
        JSONArray domainJsonArray = new JSONArray();
        try {
            // With no domain rows the array stays empty; any failure while reading is logged and
            // reported as API error COM0004.
            Iterator rows = configDO.getRows("SharedDeviceConfigurationDomains");
            while (rows.hasNext()) {
                Row domainRow = (Row) rows.next();
                String domain = (String) domainRow.get("DOMAIN");
                domainJsonArray.put(domain);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in DOToServerJSON", e);
            throw new APIHTTPException("COM0004");
        }
        // Domains are added only to the first object of the parent's array.
        apiJsonArray.optJSONObject(0).put(getDetailsForColName(configName, "DOMAINS").optString("alias"), domainJsonArray);
        return apiJsonArray;
    }
}
