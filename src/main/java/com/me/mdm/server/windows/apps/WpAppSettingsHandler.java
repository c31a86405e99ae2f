package com.me.mdm.server.windows.apps;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.json.JSONObject;

/**
 * The Windows business store settings of each customer (WpAppSettings: the store's DOMAIN_NAME
 * and ORGANISATION). Nothing in this tree writes the table; while a customer has no row, no
 * store data is given and the store reads as not configured.
 */
public class WpAppSettingsHandler {

    private static WpAppSettingsHandler handler = null;

    public static synchronized WpAppSettingsHandler getInstance() {
        if (handler == null) {
            handler = new WpAppSettingsHandler();
        }
        return handler;
    }

    /**
     * Puts the customer's business store domain (domain_name) and organisation (organisation)
     * into the JSON, each only when it is set.
     */
    public void putBstoreData(JSONObject bStoreDetails, Long customerID) throws Exception {
        DataObject dataObject = DataAccess.get("WpAppSettings", new Criteria(Column.getColumn("WpAppSettings", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        if (dataObject.isEmpty()) {
            return;
        }
        Row row = dataObject.getFirstRow("WpAppSettings");
        if (row.get("DOMAIN_NAME") != null) {
            bStoreDetails.put("domain_name", row.get("DOMAIN_NAME"));
        }
        if (row.get("ORGANISATION") != null) {
            bStoreDetails.put("organisation", row.get("ORGANISATION"));
        }
    }
}
