package com.adventnet.sym.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.alerts.AlertMailGeneratorUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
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
 * be approved without waiting; a registration lapses a day after it was made. The computers met
 * while approval is enabled are listed in SoMYetToApprove with their approval status (1 approved,
 * 2 declined, 3 waiting for approval); approved and declined entries are kept for the customer's
 * retention (SoMApprovalSettings.ENTRIES_RETAIN_DAYS). The customer's criteria (SoMApprovalCriteria:
 * a report column, CRColumns, and one of its values per row) name the computers to approve; the
 * default criteria are the ones the product set (IS_DEFAULT), the others the administrator's.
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
            return SyMUtil.getPersistence().get("SoMApprovalSettings", new Criteria(Column.getColumn("SoMApprovalSettings", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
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
            query.addJoin(new Join("InvNetworkAdapter", "InvHWComponent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("InvHWComponent", "Resource", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("InvNetworkAdapter", "*"));
            query.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            DataObject adapterDO = SyMUtil.getPersistence().get(query);
            Set<String> dnsNames = new LinkedHashSet<>();
            Iterator rows = adapterDO.getRows("InvNetworkAdapter");
            while (rows.hasNext()) {
                String dnsName = (String) ((Row) rows.next()).get("DNS_DOMAIN");
                if (dnsName != null && !dnsName.trim().isEmpty()) {
                    dnsNames.add(dnsName.trim().toLowerCase());
                }
            }
            DataObject listDO = SyMUtil.getPersistence().get("SoMApprovalDNSNames", new Criteria(Column.getColumn("SoMApprovalDNSNames", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            DataObject newDO = new WritableDataObject();
            for (String dnsName : dnsNames) {
                if (listDO.getRow("SoMApprovalDNSNames", new Criteria(Column.getColumn("SoMApprovalDNSNames", "DNS_NAME"), dnsName, QueryConstants.EQUAL)) == null) {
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
                SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("SoMMDMDeviceApproval", "UDID"), udid, QueryConstants.EQUAL));
            } else {
                SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("SoMMDMDeviceApproval", "SERIAL_NUMBER"), serialNumber, QueryConstants.EQUAL));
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

    public static final int APPROVED = 1;
    public static final int DECLINED = 2;
    public static final int YET_TO_APPROVE = 3;

    /** Days approved and declined entries are kept when the customer's settings do not say. */
    private static final int DEFAULT_RETAIN_DAYS = 30;

    /** The customer's retention of approved and declined entries: "entriesRetainDays". */
    public Map getApprovalCleanupDays(Long customerId) {
        Map retain = new HashMap();
        Object days = null;
        try {
            Row row = getApprovalSettingsDO(customerId).getRow("SoMApprovalSettings");
            days = row == null ? null : row.get("ENTRIES_RETAIN_DAYS");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while reading the approval retention of customer " + customerId, ex);
        }
        retain.put("entriesRetainDays", days == null ? DEFAULT_RETAIN_DAYS : ((Number) days).intValue());
        return retain;
    }

    /** Drops each customer's approved and declined entries older than its retention. */
    public void cleanApprovedDeclinedEntries() throws Exception {
        for (Long customerId : CustomerInfoUtil.getInstance().getCustomerIdsFromDB()) {
            int days = (Integer) getApprovalCleanupDays(customerId).get("entriesRetainDays");
            long before = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
            Criteria criteria = new Criteria(Column.getColumn("SoMYetToApprove", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("SoMYetToApprove", "APPROVAL_STATUS"), new Integer[]{APPROVED, DECLINED}, QueryConstants.IN))
                    .and(new Criteria(Column.getColumn("SoMYetToApprove", "UPDATED_TIME"), before, com.adventnet.ds.query.QueryConstants.LESS_THAN));
            int count = SyMUtil.getPersistence().delete(criteria);
            LOGGER.log(Level.INFO, "{0} approved/declined entries of customer {1} removed", new Object[]{count, customerId});
        }
    }

    /** The number of the customer's entries in the approval status. */
    public int getYetToApproveCountForStatus(Long customerId, int approvalStatus) throws Exception {
        DataObject entries = SyMUtil.getPersistence().get("SoMYetToApprove", new Criteria(Column.getColumn("SoMYetToApprove", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("SoMYetToApprove", "APPROVAL_STATUS"), approvalStatus, QueryConstants.EQUAL)));
        return entries.isEmpty() ? 0 : entries.size("SoMYetToApprove");
    }

    /**
     * Tells the administrators of each customer with approval enabled (the SoM mail addresses)
     * that computers wait for approval, once for the computers that came since the last notice.
     */
    public void sendNotificationAlertForSoMApproval() throws Exception {
        for (Long customerId : CustomerInfoUtil.getInstance().getCustomerIdsFromDB()) {
            if (!isDevicesForApprovalEnabled(String.valueOf(customerId))) {
                continue;
            }
            DataObject waiting = SyMUtil.getPersistence().get("SoMYetToApprove", new Criteria(Column.getColumn("SoMYetToApprove", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("SoMYetToApprove", "APPROVAL_STATUS"), YET_TO_APPROVE, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("SoMYetToApprove", "NOTIFIED"), Boolean.TRUE, QueryConstants.NOT_EQUAL)));
            if (waiting.isEmpty()) {
                continue;
            }
            String subject;
            String content;
            if (CustomerInfoUtil.getInstance().isMSP()) {
                String customerName = CustomerInfoUtil.getInstance().getCustomerName(customerId);
                subject = I18N.getMsg("dc.alerts.som.approval.waiting_for_approval.subject.msp", new Object[]{ProductUrlLoader.getInstance().getValue("productname"), customerName});
                content = I18N.getMsg("dc.som.approval.alert.waiting_for_approval.message.msp", new Object[]{customerName});
            } else {
                subject = I18N.getMsg("dc.alerts.som.approval.waiting_for_approval.subject.ec", new Object[]{ProductUrlLoader.getInstance().getValue("productname")});
                content = I18N.getMsg("dc.som.approval.alert.waiting_for_approval.message.ec", new Object[0]);
            }
            if (new AlertMailGeneratorUtil(LOGGER).sendAlertMail(customerId, subject, content, "SoM", null, null, null, null, null)) {
                Iterator rows = waiting.getRows("SoMYetToApprove");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    row.set("NOTIFIED", Boolean.TRUE);
                    waiting.updateRow(row);
                }
                SyMUtil.getPersistence().update(waiting);
            }
        }
    }

    /**
     * Approves the computers waiting for approval that were registered as enrolled in mobile
     * device management (SoMMDMDeviceApproval) at or after the time given, for every customer.
     */
    public void autoApproveMDMEnrolledComputersForAllCustomers(long registeredSince) throws Exception {
        DataObject registrations = SyMUtil.getPersistence().get("SoMMDMDeviceApproval",
                new Criteria(Column.getColumn("SoMMDMDeviceApproval", "REGISTERED_TIME"), registeredSince, com.adventnet.ds.query.QueryConstants.GREATER_EQUAL)
                        .and(new Criteria(Column.getColumn("SoMMDMDeviceApproval", "RESOURCE_ID"), null, QueryConstants.NOT_EQUAL)));
        List resourceIds = new ArrayList();
        Iterator rows = registrations.getRows("SoMMDMDeviceApproval");
        while (rows.hasNext()) {
            resourceIds.add(((Row) rows.next()).get("RESOURCE_ID"));
        }
        if (resourceIds.isEmpty()) {
            return;
        }
        DataObject waiting = SyMUtil.getPersistence().get("SoMYetToApprove", new Criteria(Column.getColumn("SoMYetToApprove", "RESOURCE_ID"), resourceIds.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("SoMYetToApprove", "APPROVAL_STATUS"), YET_TO_APPROVE, QueryConstants.EQUAL)));
        rows = waiting.getRows("SoMYetToApprove");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            row.set("APPROVAL_STATUS", APPROVED);
            row.set("UPDATED_TIME", System.currentTimeMillis());
            waiting.updateRow(row);
        }
        if (!waiting.isEmpty()) {
            SyMUtil.getPersistence().update(waiting);
            LOGGER.log(Level.INFO, "{0} computers enrolled in MDM approved", waiting.size("SoMYetToApprove"));
        }
    }

    /** The customer's approval criteria rows (SoMApprovalCriteria). */
    public DataObject getConfiguredCriteriaForCustomer(Long customerId) throws Exception {
        return SyMUtil.getPersistence().get("SoMApprovalCriteria", new Criteria(Column.getColumn("SoMApprovalCriteria", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
    }

    /**
     * The criteria split as "defaultCriteria" and "customCriteria": lists of maps, one per column
     * ("columnId", and "searchValue" the list of its values), in the order the rows come.
     */
    public Map getDefaultAndCustomCriteriaFromDO(DataObject criteriaDO, Long customerId) throws Exception {
        Map<Long, Map> defaults = new LinkedHashMap<>();
        Map<Long, Map> customs = new LinkedHashMap<>();
        Iterator rows = criteriaDO.getRows("SoMApprovalCriteria", new Criteria(Column.getColumn("SoMApprovalCriteria", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Long columnId = ((Number) row.get("COLUMN_ID")).longValue();
            Map<Long, Map> target = Boolean.TRUE.equals(row.get("IS_DEFAULT")) ? defaults : customs;
            Map criteria = target.get(columnId);
            if (criteria == null) {
                criteria = new HashMap();
                criteria.put("columnId", columnId);
                criteria.put("searchValue", new ArrayList());
                target.put(columnId, criteria);
            }
            ((List) criteria.get("searchValue")).add(row.get("SEARCH_VALUE"));
        }
        Map separated = new HashMap();
        separated.put("defaultCriteria", new ArrayList(defaults.values()));
        separated.put("customCriteria", new ArrayList(customs.values()));
        return separated;
    }

    /** The column name of the report column (CRColumns.COLUMN_NAME); null when unknown. */
    public String getCRColumnName(Long columnId) throws Exception {
        DataObject columnDO = SyMUtil.getPersistence().get("CRColumns", new Criteria(Column.getColumn("CRColumns", "COLUMN_ID"), columnId, QueryConstants.EQUAL));
        return columnDO.isEmpty() ? null : (String) columnDO.getFirstValue("CRColumns", "COLUMN_NAME");
    }

    /**
     * After the server's NAT (public) address changed: the computers still waiting for approval
     * are reported again to the administrators on the next notice (NOTIFIED cleared), since they
     * reach the server through the new address from now on.
     */
    public void updateApprovalStatusForNATModification() throws Exception {
        DataObject waiting = SyMUtil.getPersistence().get("SoMYetToApprove", new Criteria(Column.getColumn("SoMYetToApprove", "APPROVAL_STATUS"), YET_TO_APPROVE, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("SoMYetToApprove", "NOTIFIED"), Boolean.TRUE, QueryConstants.EQUAL)));
        Iterator rows = waiting.getRows("SoMYetToApprove");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            row.set("NOTIFIED", Boolean.FALSE);
            row.set("UPDATED_TIME", System.currentTimeMillis());
            waiting.updateRow(row);
        }
        if (!waiting.isEmpty()) {
            SyMUtil.getPersistence().update(waiting);
        }
        LOGGER.log(Level.INFO, "NAT modified: computers waiting for approval to be notified again");
    }

    /**
     * How the licence bears on approving the customer's computers: licenseType, licensedCount
     * ("unlimited" or the number of computers the licence allows), managedCount (computers managed
     * now), availableCount (computers that can still be approved; -1 when unlimited) and
     * waitingCount (computers waiting for approval). Null under an evaluation licence, where it
     * does not apply.
     */
    public Map getLicenseStatus(Long customerId) throws Exception {
        com.me.devicemanagement.framework.server.license.LicenseProvider license = com.me.devicemanagement.framework.server.license.LicenseProvider.getInstance();
        if (com.me.devicemanagement.framework.server.license.LicenseProvider.getGeneralLicenseAPI().isEvaluationLicense()) {
            return null;
        }
        boolean unlimited = license.isUnlimitedLicenseForComputers();
        int managed = license.getDCLicenseAPI().getManagedComputersCount();
        Map status = new LinkedHashMap();
        status.put("licenseType", license.getLicenseType());
        status.put("licensedCount", unlimited ? com.me.devicemanagement.framework.server.license.LicenseProvider.UNLIMITED : license.getNoOfComutersManaged());
        status.put("managedCount", managed);
        status.put("availableCount", unlimited ? -1 : Math.max(0, Integer.parseInt(license.getNoOfComutersManaged().trim()) - managed));
        status.put("waitingCount", getYetToApproveCountForStatus(customerId, YET_TO_APPROVE));
        return status;
    }
}
