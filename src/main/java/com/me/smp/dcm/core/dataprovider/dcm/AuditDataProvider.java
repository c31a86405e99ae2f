package com.me.smp.dcm.core.dataprovider.dcm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

/**
 * The device control audit settings of a customer: one AuditSetting row per audit module
 * (MODULE_ID, IS_REPORT_ENABLED, DAYS_TO_MAINTAIN), with its mail recipients (AuditSettingEmail)
 * and the device types it audits (AuditSettingToDeviceType). While the customer has no rows the
 * defaults of AuditSettingConstants apply.
 */
public class AuditDataProvider {

    /** The customer's AuditSetting rows with their AuditSettingEmail and AuditSettingToDeviceType rows. */
    public DataObject getAuditSettingDO(Long customerId) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AuditSetting"));
        selectQuery.addJoin(new Join("AuditSetting", "AuditSettingEmail", new String[]{"AUDIT_SETTING_ID"}, new String[]{"AUDIT_SETTING_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("AuditSetting", "AuditSettingToDeviceType", new String[]{"AUDIT_SETTING_ID"}, new String[]{"AUDIT_SETTING_ID"}, Join.LEFT_JOIN));
        selectQuery.setCriteria(new Criteria(Column.getColumn("AuditSetting", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        return SyMUtil.getPersistence().get(selectQuery);
    }
}
