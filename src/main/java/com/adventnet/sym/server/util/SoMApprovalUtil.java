package com.adventnet.sym.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * In-app approval of computers: when a customer has approval enabled (SoMApprovalSettings), newly
 * found computers wait for an administrator's approval before they are managed. Approval
 * criteria can name the DNS domains of the customer's computers; their master list is kept in
 * SoMApprovalDNSNames. Computers enrolled in mobile device management are registered
 * (SoMMDMDeviceApproval: the device's UDID, serial number and computer resource) so that they can
 * be approved without waiting; a registration lapses a day after it was made.
 */
public class SoMApprovalUtil {

    private static final Logger LOGGER = Logger.getLogger("SoMLogger");
    private static SoMApprovalUtil somApprovalUtil = null;

    public static synchronized SoMApprovalUtil getInstance() {
        if (somApprovalUtil == null) {
            somApprovalUtil = new SoMApprovalUtil();
        }
        return somApprovalUtil;
    }

    /** The customer's approval settings row; an empty DataObject when it has none or on failure. */
    public DataObject getApprovalSettingsDO(Long customerId) {
        try {
            return SyMUtil.getPersistence().get("SoMApprovalSettings", new Criteria(Column.getColumn("SoMApprovalSettings", "CUSTOMER_ID"), customerId, 0));
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while reading the approval settings of customer " + customerId, ex);
        }
        return new WritableDataObject();
    }

    /** Gives the customer approval settings, approval enabled as isApprovalEnabled ("true"/"false") says; existing settings take the new value. */
    public void associateApprovalSettings(Long customerId, String isApprovalEnabled) {
        try {
            DataObject settingsDO = getApprovalSettingsDO(customerId);
            Row row = settingsDO.getRow("SoMApprovalSettings");
            if (row == null) {
                row = new Row("SoMApprovalSettings");
                row.set("CUSTOMER_ID", customerId);
                row.set("APPROVAL_ENABLED", Boolean.valueOf(isApprovalEnabled));
                settingsDO.addRow(row);
                SyMUtil.getPersistence().add(settingsDO);
            } else {
                row.set("APPROVAL_ENABLED", Boolean.valueOf(isApprovalEnabled));
                settingsDO.updateRow(row);
                SyMUtil.getPersistence().update(settingsDO);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while associating approval settings to customer " + customerId, ex);
        }
    }

    /** Whether the customer (id as text) has approval of computers enabled. */
    public boolean isDevicesForApprovalEnabled(String customerId) {
        try {
            Row row = getApprovalSettingsDO(Long.valueOf(customerId)).getRow("SoMApprovalSettings");
            return row != null && Boolean.TRUE.equals(row.get("APPROVAL_ENABLED"));
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while reading the approval status of customer " + customerId, ex);
        }
        return false;
    }

    /** Adds the DNS domains of the customer's computers (their network adapters) not yet in its DNS criteria master list. */
    public void prefillDnsNameCriteria(Long customerId) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvNetworkAdapter"));
            query.addJoin(new Join("InvNetworkAdapter", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("InvNetworkAdapter", "*"));
            query.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0));
            DataObject adapterDO = SyMUtil.getPersistence().get(query);
            Set<String> dnsNames = new LinkedHashSet<>();
            Iterator rows = adapterDO.getRows("InvNetworkAdapter");
            while (rows.hasNext()) {
                String dnsName = (String) ((Row) rows.next()).get("DNS_DOMAIN");
                if (dnsName != null && !dnsName.trim().isEmpty()) {
                    dnsNames.add(dnsName.trim().toLowerCase());
                }
            }
            DataObject listDO = SyMUtil.getPersistence().get("SoMApprovalDNSNames", new Criteria(Column.getColumn("SoMApprovalDNSNames", "CUSTOMER_ID"), customerId, 0));
            DataObject newDO = new WritableDataObject();
            for (String dnsName : dnsNames) {
                if (listDO.getRow("SoMApprovalDNSNames", new Criteria(Column.getColumn("SoMApprovalDNSNames", "DNS_NAME"), dnsName, 0)) == null) {
                    Row row = new Row("SoMApprovalDNSNames");
                    row.set("CUSTOMER_ID", customerId);
                    row.set("DNS_NAME", dnsName);
                    newDO.addRow(row);
                }
            }
            if (!newDO.isEmpty()) {
                SyMUtil.getPersistence().add(newDO);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while preparing the DNS name criteria of customer " + customerId, ex);
        }
    }

    /** How long (milliseconds) a device's registration for approval stays valid. */
    private static final long MDM_DEVICE_TOKEN_VALIDITY = 24L * 60 * 60 * 1000;

    /**
     * Registers the enrolled device (UDID, SERIAL_NUMBER and RESOURCE_ID of the detail) for
     * approval; a newer registration of the same UDID replaces the older one. A detail without a
     * UDID or serial number is not registered.
     */
    public static void registerMDMDeviceForApproval(JSONObject deviceDetail) {
        String udid = deviceDetail.optString("UDID", null);
        String serialNumber = deviceDetail.optString("SERIAL_NUMBER", null);
        if ((udid == null || udid.isEmpty()) && (serialNumber == null || serialNumber.isEmpty())) {
            LOGGER.log(Level.INFO, "Device detail without UDID or serial number not registered for approval: {0}", deviceDetail);
            return;
        }
        try {
            if (udid != null && !udid.isEmpty()) {
                SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("SoMMDMDeviceApproval", "UDID"), udid, 0));
            } else {
                SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("SoMMDMDeviceApproval", "SERIAL_NUMBER"), serialNumber, 0));
            }
            DataObject registration = new WritableDataObject();
            Row row = new Row("SoMMDMDeviceApproval");
            row.set("UDID", udid);
            row.set("SERIAL_NUMBER", serialNumber);
            row.set("RESOURCE_ID", deviceDetail.has("RESOURCE_ID") ? deviceDetail.optLong("RESOURCE_ID") : null);
            row.set("REGISTERED_TIME", System.currentTimeMillis());
            registration.addRow(row);
            SyMUtil.getPersistence().add(registration);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while registering the enrolled device " + udid + " / " + serialNumber + " for approval", ex);
        }
    }

    /** Drops the devices' registrations for approval that have lapsed. */
    public static void cleanupExpiredMDMDeviceTokens() {
        try {
            long expiredBefore = System.currentTimeMillis() - MDM_DEVICE_TOKEN_VALIDITY;
            int count = SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("SoMMDMDeviceApproval", "REGISTERED_TIME"), expiredBefore, com.adventnet.ds.query.QueryConstants.LESS_THAN));
            LOGGER.log(Level.INFO, "{0} lapsed registrations of enrolled devices for approval removed", count);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while removing the lapsed registrations of enrolled devices for approval", ex);
        }
    }
}
