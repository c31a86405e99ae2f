package com.me.smp.dcm.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.smp.common.constants.AuditSettingConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads the device control audit settings that AuditDataProvider fetched.
 */
public class AuditBeanProcessService {

    /**
     * The device types (AuditSettingToDeviceType.SUPPORTED_DEVICE_TYPE_ID) the device audit
     * setting of the data object audits; empty when it has no device audit row or no types.
     */
    public List<Long> getSelectedDeviceTypes(DataObject auditSettingDO) throws Exception {
        List<Long> deviceTypes = new ArrayList<>();
        Row auditRow = auditSettingDO.getRow("AuditSetting", new Criteria(Column.getColumn("AuditSetting", "MODULE_ID"), AuditSettingConstants.DEVICE_AUDIT_SETTING_MODULE_ID, QueryConstants.EQUAL));
        if (auditRow != null) {
            Iterator iterator = auditSettingDO.getRows("AuditSettingToDeviceType", new Criteria(Column.getColumn("AuditSettingToDeviceType", "AUDIT_SETTING_ID"), auditRow.get("AUDIT_SETTING_ID"), QueryConstants.EQUAL));
            while (iterator.hasNext()) {
                Object deviceType = ((Row) iterator.next()).get("SUPPORTED_DEVICE_TYPE_ID");
                if (deviceType != null) {
                    deviceTypes.add(((Number) deviceType).longValue());
                }
            }
        }
        return deviceTypes;
    }
}
