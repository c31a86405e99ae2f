/*
 * Reads a customer's inactive-device policy row joined with its action type, turns its two
 * millisecond thresholds into a JSON object with seven- and ninety-day fallbacks, and orders a
 * Long-to-Integer map by value. The threshold method builds on the policy lookup, which hands back
 * an empty data object when the query throws, so that case falls through to the defaults.
 */
package com.me.mdm.server.enrollment.inactivedevices;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.query.select.EcSelectQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class InActiveDeviceUtil {

    private static Logger logger = Logger.getLogger("MDMLogger");

    public DataObject getInactiveDevicePolicyDOForCustomer(Long customerId) {
        DataObject idpDO = new WritableDataObject();
        try {
            // The inner join drops a policy row whose ACTION_TYPE has no matching action type row,
            // so that customer looks like one with no policy.
            idpDO = ((EcSelectQuery.from("InactiveDevicePolicyDetails")
                    .selectFrom("InactiveDevicePolicyDetails").all())
                    .selectFrom("InactiveDevicePolicyActionType").all()
                    .innerJoin("InactiveDevicePolicyActionType").on("ACTION_TYPE")
                    .equals("InactiveDevicePolicyDetails", "ACTION_TYPE")
                    .where("InactiveDevicePolicyDetails", "CUSTOMER_ID").equal(customerId))
                    .build().getThroughPersistenceLite();
        } catch (Exception exp) {
            logger.log(Level.WARNING, "Exception in getInactiveDevicePolicyDOForCustomer", exp);
        }
        // After an exception this is still the empty WritableDataObject created above.
        return idpDO;
    }

    public JSONObject getInactiveDevicePolicyThresholdValues(Long customerID){
        JSONObject thresholdJson = new JSONObject();
        Long inactiveThreshold = null;
        Long idpActionThreshold = null;
        try {
            DataObject idpDO = getInactiveDevicePolicyDOForCustomer(customerID);
            // When several rows match, only the first row's values are used.
            if (!idpDO.isEmpty()) {
                inactiveThreshold = (Long) idpDO.getFirstValue("InactiveDevicePolicyDetails", "INACTIVE_THRESHOLD");
                idpActionThreshold = (Long) idpDO.getFirstValue("InactiveDevicePolicyDetails", "IDP_ACTION_THRESHOLD");
            }
            // Zero or negative stored values count as unset; 7*24*60*60*1000L gives 604,800,000
            // ms.
            if(inactiveThreshold == null || inactiveThreshold < 1){
                inactiveThreshold = 7 * 24 * 60 * 60 * 1000L;      // 7 days as default
            }
            if(idpActionThreshold == null || idpActionThreshold < 1){
                // The long literal matters here: 90*24*60*60 = 7,776,000 is an int, and
                // multiplying by 1000L yields 7,776,000,000, which would not fit in an int.
                idpActionThreshold = 90 * 24 * 60 * 60 * 1000L;      // 90 days as default
            }
            thresholdJson.put("InactiveThreshold", inactiveThreshold);
            thresholdJson.put("IDPActionThreshold", idpActionThreshold);
        } catch (Exception e){
            logger.log(Level.SEVERE, "Exception in getInactiveDevicePolicyThresholdValues ", e);
        }
        return thresholdJson;
    }

    /**
     * Collections.sort is stable, so entries with equal values keep the input map's iteration
     * order; a null isAscending or null value throws NullPointerException.
     */
    public Map<Long, Integer> sortHashMapByValues(final Map<Long, Integer> unsortedMap, final Boolean isAscending) {
        final List<Map.Entry<Long, Integer>> entryList = new ArrayList<Map.Entry<Long, Integer>>(unsortedMap.entrySet());
        final Comparator<Map.Entry<Long, Integer>> valueComparator = isAscending? Map.Entry.<Long, Integer>comparingByValue(): (e1, e2) -> e2.getValue().compareTo(e1.getValue());
        Collections.sort(entryList, valueComparator);
        final Map<Long, Integer> sortedMap = new LinkedHashMap<Long, Integer>();
        for (final Map.Entry<Long, Integer> entry : entryList) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }
        return sortedMap;
    }
}
