package com.me.smp.dcm.core.dataprovider.dcm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;
import java.util.List;

/**
 * The trusted devices of device control (table WhitelistDetails: one row per trusted device of a
 * customer, WHITELIST_VALUE holding the device's instance path; deleted rows are kept with
 * IS_DELETED). While the table holds no device of the customer, no device id is found.
 */
public class WhiteListDataProvider {

    /**
     * Sets "deviceID" in each device bean to the WHITELIST_ID of the customer's trusted device
     * whose instance path is the bean's "deviceInstancePath" (null when it is not trusted), and
     * returns the same list.
     */
    public List<HashMap<String, Object>> getDeviceIDFromDB(List<HashMap<String, Object>> whiteListDeviceBeans, Long customerId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("WhitelistDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("WhitelistDetails", "IS_DELETED"), Boolean.FALSE, QueryConstants.EQUAL));
        DataObject whitelistDO = SyMUtil.getPersistence().get("WhitelistDetails", criteria);
        for (HashMap<String, Object> deviceBean : whiteListDeviceBeans) {
            Object instancePath = deviceBean.get("deviceInstancePath");
            Row row = instancePath == null ? null : whitelistDO.getRow("WhitelistDetails", new Criteria(Column.getColumn("WhitelistDetails", "WHITELIST_VALUE"), instancePath, QueryConstants.EQUAL, false));
            deviceBean.put("deviceID", row == null ? null : row.get("WHITELIST_ID"));
        }
        return whiteListDeviceBeans;
    }
}
