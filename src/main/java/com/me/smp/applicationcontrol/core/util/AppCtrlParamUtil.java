package com.me.smp.applicationcontrol.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.applicationcontrol.api.v1.service.AppRepoPopulationService;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Application control's parameters (AppCtrlParams, name to value), and the repository IDs of its
 * unknown application, kept in a cache.
 */
public class AppCtrlParamUtil {

    private static final Logger LOGGER = Logger.getLogger("AppCtrlLogger");

    /** The IDs of the unknown product, vendor and their pair, by platform and customer. */
    private static final ConcurrentHashMap<String, HashMap<String, Object>> UNKNOWN_APP_IDS = new ConcurrentHashMap<>();

    /** The parameter's value; null when it is not set or cannot be read. */
    public static String getAppCtrlParameter(String paramName) {
        try {
            DataObject dataObject = SyMUtil.getPersistence().get("AppCtrlParams", new Criteria(Column.getColumn("AppCtrlParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL));
            return dataObject.isEmpty() ? null : (String) dataObject.getFirstValue("AppCtrlParams", "PARAM_VALUE");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read application control parameter " + paramName, ex);
            return null;
        }
    }

    /**
     * The repository IDs (productID, vendorID, productVendorID) of the unknown product and vendor
     * ("unknown-acp") of the platform and customer, added to the repository when missing and kept in
     * a cache afterwards; empty when they cannot be read.
     */
    public HashMap getUnknownAppIDsFromCache(Integer platformID, Long customerID) {
        String key = platformID + "_" + customerID;
        HashMap<String, Object> ids = UNKNOWN_APP_IDS.get(key);
        if (ids != null) {
            return new HashMap<>(ids);
        }
        ids = new HashMap<>();
        try {
            JSONObject ruleData = new JSONObject();
            if (platformID != null) {
                ruleData.put("platformID", platformID);
            }
            JSONObject details = new JSONObject(new AppRepoPopulationService().getOrAddRuleData(customerID, null, ruleData).getRuleDetails());
            ids.put("productID", details.getLong("productID"));
            ids.put("vendorID", details.getLong("vendorID"));
            ids.put("productVendorID", details.getLong("productVendorID"));
            UNKNOWN_APP_IDS.put(key, ids);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the unknown application IDs of platform " + platformID + ", customer " + customerID, ex);
        }
        return new HashMap<>(ids);
    }
}
