package com.adventnet.sym.server.inventory;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.inventory.alerts.InvAlertsUtil;
import com.adventnet.sym.server.inventory.alerts.InvScopedAlertsUtil;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.me.dc.inventory.constants.InvAlertConstants;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.start.util.DateTime;
import com.me.emsalerts.notifications.core.TemplatesUtil;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Builds template placeholder values for inventory alerts (disk, partition, certificate,
 * over-license) and passes them to sendInventoryAlert. Every generate method logs and swallows its
 * own exceptions.
 */
public class InvAlertsHandler implements SdpRequestConstants {
    private static Logger logger = Logger.getLogger("InventoryLog"); 
    private static String sourceClass = "InvAlertsHandler";
    /**
     * Loaded lazily on first use and kept for the life of this instance. Once it is non-empty,
     * later calls reuse it even if they pass a different technician or customer. An empty result
     * is fetched again on every call.
     */
    public ArrayList<Long> alertsEnabledList = null;
    /**
     * When true, the technicianID arguments are treated as a target id. The technician is then
     * resolved through getUserIDForTarget and getLoginID.
     */
    public boolean isNewAlertsFlow = false;

    private void generateDiskSpaceAlert(final Long resourceID, final Long taskID, final Long customerID, final Long technicianID, final Long alertType) {
        final String methodName = "generateDiskSpaceAlert";
        TemplatesUtil templatesUtil = new TemplatesUtil();
        try {
            if ((alertsEnabledList == null) || (alertsEnabledList.size() == 0)) {
                if(isNewAlertsFlow) {
                    alertsEnabledList = getAlertsEnabledListForTarget(technicianID, customerID);
                }else{
                    alertsEnabledList = getAlertsEnabledList(technicianID, customerID);
                }
            }
            // The enabled-alerts list is still loaded when resourceID is null, but nothing is
            // built or sent.
            if ((this.isAlertEnabled(alertType) == true) && (resourceID != null)) {
                final Properties invDetails = new Properties();
                invDetails.put("$isNewFlowEnabled$", (isNewAlertsFlow));
                if(isNewAlertsFlow) {
                    invDetails.put("$target_id$", (technicianID));
                    // The disk methods read the threshold lookup key back from $target_id$. It
                    // must be stored before generateComputerDiskSpaceAlert or
                    // generateDiskPartitionAlert runs.
                    invDetails.put("$tech_id$", InvDBUtil.getLoginID(templatesUtil.getUserIDForTarget(technicianID)));
                }else{
                    invDetails.put("$tech_id$", (technicianID));
                }
                invDetails.put("$customer_id$", (customerID));
                invDetails.put("$resource_id$", (resourceID));
                invDetails.put("$users_logged_on$", getLoggedOnUsers(resourceID));
                final List compDetails = InvDBUtil.getComputerAndDomainName(resourceID);
                // With fewer than two entries, the computer and domain placeholders stay unset.
                if (compDetails.size() >= 2) {
                    final String computerName = (String)compDetails.get(0);
                    final String domainName = (String)compDetails.get(1);
                    invDetails.put("$computer_name$", computerName);
                    invDetails.put("$domain_name$", domainName);
                }
                invDetails.put("$device.customername$",(CustomerInfoUtil.getInstance().getCustomerName(customerID)));
                invDetails.put("$device.ipaddress$", getComputerIPAddress(resourceID));
                invDetails.put("$device.platform$", getOSPlatform(resourceID));
                // Any other alert type builds invDetails but sends nothing.
                if (alertType == InvAlertConstants.DISK_SPACE_ALERT) {
                    generateComputerDiskSpaceAlert(customerID, resourceID, invDetails, alertType);
                }else if (alertType == InvAlertConstants.PARTITION_DISK_SPACE_ALERT) {
                    generateDiskPartitionAlert(customerID, resourceID, invDetails, alertType);
                }
            }
        }
        catch (Exception ex) {
            // Failures are only logged. The caller gets no signal that the alert was not sent.
            SyMLogger.error(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, methodName, "Exception occured.", ex);
        }
    }
    
    /**
     * Sends one alert per matching local-disk partition of the computer, with partition values
     * plus whole-computer totals.
     */
    private void generateDiskPartitionAlert(final Long customerID, final Long resourceID, final Properties invDetails, final Long alertType) {
        final InvScopedAlertsUtil invScopedAlertsUtil = new InvScopedAlertsUtil();
        final String methodName = "generateDiskPartitionAlert";
        try {
            SyMLogger.info(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, methodName, "Inventory Alerts : Disk Partition Alert");
            int specifiedPercent;
            if(isNewAlertsFlow){
                specifiedPercent = invScopedAlertsUtil.getDiskSpaceAlertPercentForTarget(customerID, alertType, (Long) invDetails.get("$target_id$"));
            }else{
                specifiedPercent = InvAlertsUtil.getInstance().getDiskSpaceAlertPercent(customerID, alertType);
            }
            // -1 means no threshold is set for this customer or target, and no query runs.
            if (specifiedPercent != -1) {
                final SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("InvLogicalDisk"));
                selectQuery.addJoin(new Join("InvLogicalDisk", "InvHWComponent", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, 2));
                Criteria criteria = new Criteria(Column.getColumn("InvHWComponent", "COMPUTER_ID"), (Object)resourceID, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("InvLogicalDisk", "DRIVE_TYPE"), (Object)"Local Disk", 0));
                criteria = criteria.and(new Criteria(Column.getColumn("InvLogicalDisk", "FREE_PERCENTAGE"), (Object)specifiedPercent, 7));
                criteria = criteria.and(new Criteria(Column.getColumn("InvLogicalDisk", "SIZE"), (Object)0L, 5));
                selectQuery.addSelectColumn(Column.getColumn((String)null, "*"));
                selectQuery.setCriteria(criteria);
                final DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
                if (dobj != null && !dobj.isEmpty()) {
                    final Iterator iter = dobj.getRows("InvLogicalDisk");
                    while (iter.hasNext()) {
                        final Row row = (Row)iter.next();
                        // invDetails is shared across partitions and each row overwrites the same
                        // keys. The whole-disk keys are set only when diskInfo has percentFree, so
                        // otherwise they keep values from an earlier row.
                        invDetails.put("$partition_label$", row.get("NAME"));
                        final Long totalSizeBytes = (Long)row.get("SIZE");
                        invDetails.put("$partition_capacity$", InvDBUtil.formatHWSize(totalSizeBytes));
                        final Long freeSpaceBytes = (Long)row.get("FREE_SPACE");
                        invDetails.put("$partition_free_space$", InvDBUtil.formatHWSize(freeSpaceBytes));
                        invDetails.put("$partition_free_percentage$", row.get("FREE_PERCENTAGE"));
                        invDetails.put("$customer.specifiedpercent$", specifiedPercent);
                        invDetails.put("$hardware.specifiedpercent$", specifiedPercent);
                        final Hashtable diskInfo = InvAlertsUtil.getInstance().getComputerDiskInfo(resourceID);
                        if (diskInfo != null && diskInfo.containsKey("percentFree")) {
                            final Float freePercent = (Float)diskInfo.get("percentFree");
                            // Keeps at most two decimals and has no required integer digit. For
                            // example 12.5 gives "12.5", 33.333 gives "33.33" and 0.5 gives ".5".
                            final DecimalFormat percentFormat = new DecimalFormat("##.##");
                            invDetails.put("$free_percentage$", percentFormat.format(freePercent));
                            // The size values are parsed from their string form, so a non-integer
                            // string throws. The catch below then skips the remaining partitions.
                            // A value of 500 is shown as "500 GB".
                            final Long totalSize = Long.parseLong(diskInfo.get("totalSize").toString());
                            invDetails.put("$total_capacity$", String.format("%d GB", totalSize));
                            final Long freeSpace = Long.parseLong(diskInfo.get("freeSpace").toString());
                            invDetails.put("$total_free_space$", String.format("%d GB", freeSpace));
                        }
                        SyMLogger.info(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, methodName, "Inventory Alerts : Going to Send Partition Disk Space Alert ");
                        this.sendInventoryAlert(invDetails, alertType);
                    }
                }
            }
        }
        catch (Exception ex) {
            SyMLogger.error(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, methodName, "Exception occured.", ex);
        }
    }
    
    /**
     * Sends at most one alert, when the computer's overall free percentage is below the configured
     * threshold.
     */
    private void generateComputerDiskSpaceAlert(final Long customerID, final Long resourceID, final Properties invDetails, final Long alertType) {
        final InvScopedAlertsUtil invScopedAlertsUtil = new InvScopedAlertsUtil();
        final String methodName = "generateComputerDiskSpaceAlert";
        try {
            SyMLogger.info(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, methodName, "Inventory Alerts : Computer  Disk Space Alert");
            int specifiedPercent;
            if(isNewAlertsFlow){
                specifiedPercent = invScopedAlertsUtil.getDiskSpaceAlertPercentForTarget(customerID, alertType, (Long) invDetails.get("$target_id$"));
            }else{
                specifiedPercent = InvAlertsUtil.getInstance().getDiskSpaceAlertPercent(customerID, alertType);
            }

            // -1 means no threshold is set, and the disk info is not read.
            if (specifiedPercent != -1) {
                final Hashtable diskInfo = InvAlertsUtil.getInstance().getComputerDiskInfo(resourceID);
                if (diskInfo != null && diskInfo.containsKey("percentFree")) {
                    final Float freePercent = (Float)diskInfo.get("percentFree");
                    // Strict comparison: free space exactly at the threshold sends nothing. For
                    // example, with a threshold of 10, 9.99 alerts and 10.0 does not.
                    if (freePercent < specifiedPercent) {
                        final DecimalFormat percentFormat = new DecimalFormat("##.##");
                        invDetails.put("$customer.specifiedpercent$", specifiedPercent);
                        invDetails.put("$hardware.specifiedpercent$", specifiedPercent);
                        invDetails.put("$free_percentage$", percentFormat.format(freePercent));
                        final Long totalSize = Long.parseLong(diskInfo.get("totalSize").toString());
                        invDetails.put("$total_capacity$", String.format("%d GB", totalSize));
                        final Long freeSpace = Long.parseLong(diskInfo.get("freeSpace").toString());
                        invDetails.put("$total_free_space$", String.format("%d GB", freeSpace));
                        SyMLogger.info(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, methodName, "Inventory Alerts : Going to Send Computer Disk Space Alert");
                        this.sendInventoryAlert(invDetails, alertType);
                    }
                }
            }
        }
        catch (Exception ex) {
            SyMLogger.error(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, methodName, "Exception occured.", ex);
        }
    }

    /**
     * Sends one alert per unalerted certificate of the customer that falls inside the configured
     * expiry window, then records each as sent.
     */
    private void generateComputerCertificateAlert(final Long resourceID, final Long taskID, final Long customerID, final Long technicianID, final Long alertType) {
        TemplatesUtil templatesUtil = new TemplatesUtil();
        final String methodName = "generateCertificateAlert";
        SyMLogger.info(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, methodName, "Inventory Alerts : Certificate Alert");
        try {
            // In the new flow the resolved login id is used for the alert-days lookup and
            // $tech_id$. The enabled-alerts list is still loaded with the raw target id.
            Long techID = isNewAlertsFlow ? InvDBUtil.getLoginID(templatesUtil.getUserIDForTarget(technicianID)) : technicianID;
            if ((alertsEnabledList == null) || (alertsEnabledList.size() == 0)) {
                if(isNewAlertsFlow) {
                    alertsEnabledList = getAlertsEnabledListForTarget(technicianID, customerID);
                }else{
                    alertsEnabledList = getAlertsEnabledList(technicianID, customerID);
                }
            }
            if (this.isAlertEnabled(alertType) == true) {
                final String dateFormat = "MMM dd yyyy HH:mm:ss";
                final Properties invDetails = new Properties();
                invDetails.put("$isNewFlowEnabled$", (isNewAlertsFlow));
                if(isNewAlertsFlow) {
                    invDetails.put("$target_id$", technicianID);
                    invDetails.put("$tech_id$", (techID));
                }else{
                    invDetails.put("$tech_id$", (technicianID));
                }
                invDetails.put("$customer_id$", (customerID));
                invDetails.put("$remote_office$", SoMUtil.getInstance().getRemoteOfficeName(resourceID));
                final int certificateAlertDays = InvAlertsUtil.getInstance().getCertificateAlertDays(customerID, techID, InvAlertConstants.CERTIFICATE_ALERT);
                // -1 means no alert window is configured, and no certificates are checked.
                if (certificateAlertDays != -1) {
                    final InvCertificateUtils certificateUtils = new InvCertificateUtils();
                    // Only certificates not yet alerted are selected. Each one is marked sent
                    // after its alert, so it alerts once.
                    final Criteria alertSentCrit = new Criteria(Column.getColumn("InvCertificates", "ALERT_SENT"), (Object)false, 0);
                    final Criteria expiringCrit = certificateUtils.getExpiringInCriteria(certificateAlertDays);
                    // Certificates are selected by customer, not by resourceID. resourceID only
                    // supplies $remote_office$.
                    final Criteria custCrit = new Criteria(Column.getColumn("InvCertificates", "CUSTOMER_ID"), (Object)customerID, 0);
                    final SelectQuery certQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("InvCertificates"));
                    certQuery.addSelectColumn(Column.getColumn((String)null, "*"));
                    certQuery.addJoin(new Join("InvCertificates", "InvCertToComputerRel", new String[] { "CERTIFICATE_ID" }, new String[] { "CERTIFICATE_ID" }, 2));
                    certQuery.setCriteria(alertSentCrit.and(expiringCrit).and(custCrit));
                    final DataObject certificateDO = SyMUtil.getPersistence().get(certQuery);
                    if (certificateDO != null && !certificateDO.isEmpty()) {
                        final Iterator certAlertRows = certificateDO.getRows("InvCertificates");
                        while (certAlertRows.hasNext()) {
                            final Row certAlertRow = (Row)certAlertRows.next();
                            final String issuedTo = (String)certAlertRow.get("ISSUED_TO");
                            final String issuedBy = (String)certAlertRow.get("ISSUED_BY");
                            final Long validTo = (Long)certAlertRow.get("VALID_TO");
                            final Long validFrom = (Long)certAlertRow.get("VALID_FROM");
                            final String validToDate = DateTime.longdateToString(validTo, dateFormat);
                            final String validFromDate = DateTime.longdateToString(validFrom, dateFormat);
                            invDetails.put("$issued_to$", issuedTo);
                            invDetails.put("$issued_by$", issuedBy);
                            invDetails.put("$valid_from$", validFromDate);
                            invDetails.put("$expiry_date$", validToDate);
                            invDetails.put("$specified_days$", certificateAlertDays);
                            SyMLogger.info(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, methodName, "Inventory Alerts : Going to Send Certificate Alert ");
                            this.sendInventoryAlert(invDetails, alertType);
                            certAlertRow.set("ALERT_SENT", (Object)true);
                            certificateDO.updateRow(certAlertRow);
                        }
                        // ALERT_SENT flags are saved only here, after every certificate in the
                        // batch has been sent. If any send throws, none of this run's flags are
                        // saved, and those certificates are picked up again on the next run.
                        SyMUtil.getPersistence().update(certificateDO);
                    }
                }
            }
        }
        catch (Exception ex) {
            SyMLogger.error(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, methodName, "Exception occurred while generating Certificate alerts", ex);
        }
    }
    
    /**
     * Sends a license alert through licenseAlertCheck for each matching software row of the
     * customer. Earlier alert history for that software is deleted first.
     */
    private void generateOverLicenseAlert(final Long resID, final Long taskID, final Long customerID, final Long technicianID) {
        final String sourceMethod = "generateOverLicenseAlert";
        try {
            final Properties invDetails = new Properties();
            boolean isAdded = false;
            SyMUtil.getPersistence().constructDataObject();
            final SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("InvSWLicenseUsage"));
            selectQuery.addJoin(new Join("InvSWLicenseUsage", "InvSW", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, 2));
            Criteria criteria = new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), (Object)customerID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("InvSWLicenseUsage", "REMAINING_COPIES"), (Object)new Long(0L), 5));
            selectQuery.addSelectColumn(Column.getColumn((String)null, "*"));
            selectQuery.setCriteria(criteria);
            final DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
            if (dobj != null && !dobj.isEmpty()) {
                final Iterator iter = dobj.getRows("InvSWLicenseUsage");
                while (iter.hasNext()) {
                    final Row row = (Row)iter.next();
                    final Long swID = (Long)row.get("SOFTWARE_ID");
                    // invDetails is reused for every software row, and each row overwrites the
                    // same keys.
                    invDetails.put("$software_id$", swID);
                    this.deleteLicAlertHisDetails(swID, 2);
                    final Row swRow = InvDBUtil.getSWRowByID(swID);
                    final HashMap hash = this.getSWLicenseDetails(swID);
                    if (hash != null) {
                        // A missing date becomes 0 before formatting.
                        final long purchaseDateVal = (hash.get("PURCHASE_DATE") == null) ? 0L : Long.parseLong(hash.get("PURCHASE_DATE").toString());
                        final long expiryDateVal = (hash.get("EXPIRY_DATE") == null) ? 0L : Long.parseLong(hash.get("EXPIRY_DATE").toString());
                        final String dateFormat = "MMM dd, yyyy";
                        invDetails.put("$purchased_date$", DateTime.longdateToString(purchaseDateVal, dateFormat));
                        invDetails.put("$expiry_date$", DateTime.longdateToString(expiryDateVal, dateFormat));
                        final String swName = (String)swRow.get("SOFTWARE_NAME");
                        final String swVersion = (String)swRow.get("SOFTWARE_VERSION");
                        final int softwareType = (Integer)swRow.get("SW_TYPE");
                        invDetails.put("$software_type$", getSoftwareAlertTypeName(softwareType));
                        invDetails.put("$software_name$", swName);
                        invDetails.put("$software_version$", swVersion);
                        // The customer id comes from the software row, not from the customerID
                        // argument.
                        invDetails.put("$customer_id$", (Long)swRow.get("CUSTOMER_ID"));
                        invDetails.put("$tech_id$", (technicianID));
                        invDetails.put("$purchase_licenses$", (Integer)hash.get("PURCHASED_COUNT"));
                        invDetails.put("$used_licenses$", (Integer)hash.get("USED_COPIES"));
                        // Both placeholders take the same absolute difference between used and
                        // purchased copies. Used 12 with purchased 8 gives 4.
                        invDetails.put("$excess_licenses$", Math.abs(((Integer)hash.get("SHORTAGE_COUNT")).intValue()));
                        invDetails.put("$shortage_licenses$", Math.abs(((Integer)hash.get("SHORTAGE_COUNT")).intValue()));
                        this.licenseAlertCheck(resID, taskID, invDetails, InvAlertConstants.OVER_LICENSE);
                    }
                }
                SyMLogger.debug(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, sourceMethod, "Over Licensed SW : " + dobj);
            }
        }
        catch (Exception ex) {
            SyMLogger.error(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, sourceMethod, "Exception occured.", ex);
        }
    }
    
    /**
     * Sums NO_OF_COPIES over all license entries and skips null counts. The purchase and expiry
     * dates come from the last entry in the list. SHORTAGE_COUNT is used minus purchased. For
     * example, entries of 5 and 3 copies with 12 installations give purchased 8 and shortage 4. A
     * negative result means unused copies.
     */
    private HashMap getSWLicenseDetails(final Long swID) throws Exception {
        try {
            final InvSWLicenseHandler obj = new InvSWLicenseHandler();
            Long liceDetailsId = 0L;
            final HashMap hash = obj.getSWLicenseDetails(swID, liceDetailsId);
            final List license = (List)hash.get("LICENSE_DETAILS");
            int purchasedCopies = 0;
            final int size = license.size();
            Long purchaseDate = null;
            Long expiryDate = null;
            for (int i = 0; i < size; ++i) {
                final HashMap licHash = (HashMap)license.get(i);
                final Integer val = (Integer)licHash.get("NO_OF_COPIES");
                if (val != null) {
                    purchasedCopies += val;
                }
                expiryDate = (Long)licHash.get("EXPIRY_DATE");
                purchaseDate = (Long)licHash.get("PURCHASE_DATE");
            }
            final Integer used = (Integer)hash.get("TOTAL_INSTALLATIONS");
            final HashMap retHash = new HashMap();
            retHash.put("PURCHASED_COUNT", new Integer(purchasedCopies));
            retHash.put("USED_COPIES", used);
            // A null TOTAL_INSTALLATIONS throws NullPointerException here during unboxing.
            retHash.put("SHORTAGE_COUNT", new Integer(used - purchasedCopies));
            retHash.put("PURCHASE_DATE", purchaseDate);
            retHash.put("EXPIRY_DATE", expiryDate);
            return retHash;
        }
        catch (Exception ex) {
            throw ex;
        }
    }
    
}
