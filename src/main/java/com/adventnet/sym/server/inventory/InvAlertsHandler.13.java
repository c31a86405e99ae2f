package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.inventory.alerts.InvAlertsUtil;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.me.dc.inventory.constants.InvAlertConstants;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.start.util.DateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvAlertsHandler implements SdpRequestConstants {

    private static Logger logger = Logger.getLogger("InventoryLog");
    private static String sourceClass = "InvAlertsHandler";
    public ArrayList<Long> alertsEnabledList;

    /**
     * Returns "-" when the resource has no ResourceMACIP row or the query fails. When several rows
     * exist, only the first is used.
     */
    private String getComputerIPAddress(Long resid) {
        String ipAddress = "-";
        try {
            DataObject resourceIPDO = DataAccess.get("ResourceMACIP", new Criteria(Column.getColumn("ResourceMACIP", "RESOURCE_ID"), resid, 0));
            if (!resourceIPDO.isEmpty()) {
                    ipAddress = (String) resourceIPDO.getFirstRow("ResourceMACIP").get("IP_ADDRESS_ALL");
                }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while querying the IP address of computer ", e);
        }

        return ipAddress;
    }

    /**
     * The platform name comes from the OSPlatformType row whose OS_PLATFORM_ID equals the
     * computer's OS_PLATFORM. It is "-" when there is no match or the query fails.
     */
    private String getOSPlatform(Long resId){
        String osPlatform = "-";
        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("OSPlatformType"));
            selectQuery.addJoin(new Join("OSPlatformType", "Computer",
                    new String[]{"OS_PLATFORM_ID"}, new String[]{"OS_PLATFORM"}, 2 ));
            selectQuery.setCriteria(new Criteria( Column.getColumn("Computer", "RESOURCE_ID"), resId, 0 ));
            selectQuery.addSelectColumn(Column.getColumn("OSPlatformType", "OS_PLATFORM_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("OSPlatformType", "OS_PLATFORM_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Computer", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM"));

            DataObject osPlatformDO  = SyMUtil.getPersistence().get(selectQuery);
            if(!osPlatformDO.isEmpty()){
                osPlatform = (String)osPlatformDO.getFirstRow("OSPlatformType").get("OS_PLATFORM_NAME");
            }
        }catch (Exception e){
            logger.log(Level.WARNING, "Exception while querying the OS Platform ", e);
        }

        return osPlatform;
    }

    /**
     * Returns "-" when the resource has no ManagedComputer row or the query fails.
     */
    private String getAgentVersion(Long resourceId){
        String agentVersion = "-";
        try{
            DataObject managedComputerDO = DataAccess.get("ManagedComputer", new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), resourceId, 0));
            if(!managedComputerDO.isEmpty()) {
                agentVersion = (String)managedComputerDO.getFirstRow("ManagedComputer").get("AGENT_VERSION");
            }
        }catch(Exception e){
            logger.log(Level.WARNING, "Exception while querying the agent version ", e);
        }
        return agentVersion;
    }

    /**
     * The feature parameter decides which table lists the pairs that have email license alerts
     * enabled. Each listed pair is processed in turn. If a pair appears more than once, the flags
     * stored on the first pass stop a second send.
     */
    public void generateLicenseWarningAlert() throws DataAccessException {
        boolean isNewAlertFlowEnabled =  InvDBUtil.isFeatureParamEnabled("INV_NEW_ALERTS_FLOW");
        ArrayList alertEnabledList;
        if(isNewAlertFlowEnabled){
            alertEnabledList = getLicenseAlertsEnabledListForTarget();
        }else {
            alertEnabledList = getLicenseAlertsEnabledList();
        }

        // The field is replaced on every call and ends up holding only the license alert type.
        alertsEnabledList = new ArrayList<>();
        alertsEnabledList.add(InvAlertConstants.LICENSE_ALERT);

        for (int i = 0; i < alertEnabledList.size(); i++) {
            HashMap alertDetails = (HashMap) alertEnabledList.get(i);
            generateLicenseAlerts((Long) alertDetails.get("customerID"), (Long) alertDetails.get("technicianID"));
        }
    }

    /**
     * Runs the license-expiry check for one customer and technician pair. An alert goes out only
     * while an InvCustomerTechSWLicenseRel row exists for that pair and license detail and its
     * matching sent flag is false. Any exception ends the whole run for this pair.
     */
    public void generateLicenseAlerts(Long customerID, Long technicianID) {
        String methodName = "generateLicenseAlert";
        SyMLogger.info(logger, sourceClass, methodName, "Inventory Alerts : License Alert");
        try {
            // The pattern gives an abbreviated month, the day, a four-digit year and a 24-hour
            // time.
            String dateFormat = "MMM dd yyyy HH:mm:ss";
            // This one Properties object is reused for every license row. Each row overwrites the
            // same keys before its alert is sent.
            Properties invDetails = new Properties();
            invDetails.put("$tech_id$", technicianID);
            invDetails.put("$customer_id$", customerID);
            HashMap licenseAlertsDays = InvAlertsUtil.getInstance().getLicenseAlertDays(customerID, technicianID, InvAlertConstants.LICENSE_ALERT);
            // Without an info-day setting for the pair, no query is run and no alert is sent.
            if (licenseAlertsDays.get("licenseAlertInfoDays") != null) {
                int licenseAlertInfoDays = (Integer) licenseAlertsDays.get("licenseAlertInfoDays");
                InvSWLicenseUtil licenseUtil = new InvSWLicenseUtil();
                Criteria expiringCrit = licenseUtil.getExpiringCriteria(licenseAlertInfoDays);
                Criteria custCrit = new Criteria(Column.getColumn("InvSWLicense", "CUSTOMER_ID"), customerID, 0);
                SelectQuery licenseQuery = new SelectQueryImpl(Table.getTable("InvSWLicenseDetails"));
                // All columns of every joined table are loaded. getLicenseSWName and
                // getLicenseAssociatedCount read the software name and the mapped count from this
                // same DataObject without querying again.
                licenseQuery.addSelectColumn(Column.getColumn(null, "*"));
                licenseQuery.addJoin(new Join("InvSWLicenseDetails", "InvSWLicense", new String[]{"LICENSE_ID"}, new String[]{"LICENSE_ID"}, 2));
                licenseQuery.addJoin(new Join("InvSWLicense", "InvLicenseToSWRel", new String[]{"LICENSE_ID"}, new String[]{"LICENSE_ID"}, 2));
                licenseQuery.addJoin(new Join("InvLicenseToSWRel", "InvSW", new String[]{"MANAGED_SW_ID"}, new String[]{"SOFTWARE_ID"}, 2));
                licenseQuery.addJoin(new Join("InvSWLicenseDetails", "InvSWLicToResourceSummary", new String[]{"LICENSE_DETAILS_ID"}, new String[]{"LICENSE_DETAILS_ID"}, 1));
                licenseQuery.setCriteria(expiringCrit.and(custCrit));
                DataObject licenseDO = SyMUtil.getPersistence().get(licenseQuery);
                if (licenseDO != null && !licenseDO.isEmpty()) {
                    Iterator licenseAlertRows = licenseDO.getRows("InvSWLicenseDetails");
                    while (licenseAlertRows.hasNext()) {
                        Row licenseAlertRow = (Row) licenseAlertRows.next();
                        Long expiryDate = (Long) licenseAlertRow.get("EXPIRY_DATE");
                        HashMap alertEnableDetails = alertEnableList(customerID, technicianID, (Long) licenseAlertRow.get("LICENSE_DETAILS_ID"));
                        invDetails.put("$license.name$", (String) licenseAlertRow.get("LICENSE_NAME"));
                        invDetails.put("$licensed.to$", (String) licenseAlertRow.get("LICENSED_TO"));
                        invDetails.put("$license.purchasedate$", DateTime.longdateToString(((Long) licenseAlertRow.get("PURCHASE_DATE")).longValue(), dateFormat));
                        invDetails.put("$license.expirydate$", DateTime.longdateToString(expiryDate, dateFormat));
                        invDetails.put("$specified_days$", licenseAlertInfoDays);
                        invDetails.put("$license.purchasedcount$", (Integer) licenseAlertRow.get("NO_OF_COPIES"));
                        invDetails.put("$licenses.remarks$", (String) licenseAlertRow.get("REMARKS"));
                        invDetails.put("$software.name$", getLicenseSWName(licenseDO, (Long) licenseAlertRow.get("LICENSE_ID")));
                        invDetails.put("$license.associatedcomputers$", getLicenseAssociatedCount(licenseDO, (Long) licenseAlertRow.get("LICENSE_DETAILS_ID")));
                        Long currServerTime = System.currentTimeMillis();
                        // 86400000 ms is one day. Integer division truncates toward zero: 36 hours
                        // left gives 1, and 5 hours left gives 0 before the correction below. An
                        // expired license gives 0 or a negative count.
                        Long licenseExpiryIn = expiryDate - currServerTime;
                        licenseExpiryIn = licenseExpiryIn / 86400000;
                        // Less than a full day left still counts as one day
                        if (licenseExpiryIn == 0 && expiryDate - currServerTime > 0 && expiryDate - currServerTime < 86400000) {
                            licenseExpiryIn = 1l;
                        }
                        invDetails.put("$license.specifieddays$", licenseExpiryIn);
                        SyMLogger.info(logger, sourceClass, methodName, "Inventory Alerts : Going to Send License Alert ");
                        // With licenseAlertWarningDays = 7, a count of 1 to 7 sends the critical
                        // alert. Larger counts, and 0 or negative counts (expired licenses), take
                        // the info branch instead.
                        if (licenseExpiryIn <= (Integer) licenseAlertsDays.get("licenseAlertWarningDays") && licenseExpiryIn > 0) {
                            if (!(Boolean) alertEnableDetails.get("WARNING_ALERT_SENT")) {
                                setAlertRemarkandAddAlert(null, null, InvAlertConstants.LICENSE_ALERT_CRITICAL, invDetails);
                                sendInventoryAlert(invDetails, InvAlertConstants.LICENSE_ALERT_CRITICAL);
                                // The sent flag is updated only after the alert is recorded and
                                // sent. If either call throws, the flag stays unset and the
                                // license is tried again on a later run.
                                cleanCustomerTechSWLicenseRel(customerID, technicianID, (Long) licenseAlertRow.get("LICENSE_DETAILS_ID"), Boolean.TRUE);
                            }
                        } else {
                            if (!(Boolean) alertEnableDetails.get("INFO_ALERT_SENT")) {
                                setAlertRemarkandAddAlert(null, null, InvAlertConstants.LICENSE_ALERT, invDetails);
                                sendInventoryAlert(invDetails, InvAlertConstants.LICENSE_ALERT);
                                cleanCustomerTechSWLicenseRel(customerID, technicianID, (Long) licenseAlertRow.get("LICENSE_DETAILS_ID"), Boolean.FALSE);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, methodName, "Exception occurred while generating License alerts", ex);
        }
    }

    /**
     * Once a warning has been sent, or an info alert has been sent after a warning, the rel row is
     * deleted. A missing row is then read by alertEnableList as "both sent", so that license
     * raises no further alerts for this pair.
     */
    public void cleanCustomerTechSWLicenseRel(Long customerID, Long techID,  Long licenseDetailID, Boolean fromWarningAlert ){
        String methodName = "cleanCustomerTechSWLicenseRel";
        try{
            Criteria critCust = new Criteria(Column.getColumn("InvCustomerTechSWLicenseRel", "CUSTOMER_ID"), customerID, 0);
            critCust = critCust.and(new Criteria(Column.getColumn("InvCustomerTechSWLicenseRel", "TECH_ID"), techID, 0));
            critCust = critCust.and(new Criteria(Column.getColumn("InvCustomerTechSWLicenseRel", "LICENSE_DETAILS_ID"), licenseDetailID, 0));
            DataObject dObj = SyMUtil.getPersistence().get("InvCustomerTechSWLicenseRel", critCust);
            if(!dObj.isEmpty()){
                Row row = dObj.getRow("InvCustomerTechSWLicenseRel");
                // When an info alert is sent before any warning, the row is kept and only
                // INFO_ALERT_SENT is set. The critical alert can still fire once the license is
                // inside the warning window.
                if(!fromWarningAlert){
                    if((Boolean)row.get("WARNING_ALERT_SENT")){
                        DataAccess.delete("InvCustomerTechSWLicenseRel", critCust);
                    }else {
                        row.set("INFO_ALERT_SENT",Boolean.TRUE);
                        dObj.updateRow(row);
                        SyMUtil.getPersistence().update(dObj);
                    }
                }else {
                    DataAccess.delete("InvCustomerTechSWLicenseRel", critCust);
                }
            }
        }catch (Exception ex){
            SyMLogger.error(logger, sourceClass, methodName, "Exception occurred while cleanCustomerTechSWLicenseRel", ex);
        }
    }

    /**
     * Returns the two sent flags for one rel row. If no row exists, both are TRUE, which
     * suppresses every alert. If the lookup throws, the map stays empty.
     */
    public HashMap alertEnableList(Long customerID, Long techID, Long licenseDetailID){
        String methodName = "alertEnableList";
        HashMap alertEnableDetails = new HashMap();
        try{
            Criteria critCust = new Criteria(Column.getColumn("InvCustomerTechSWLicenseRel", "CUSTOMER_ID"), customerID, 0);
            critCust = critCust.and(new Criteria(Column.getColumn("InvCustomerTechSWLicenseRel", "TECH_ID"), techID, 0));
            critCust = critCust.and(new Criteria(Column.getColumn("InvCustomerTechSWLicenseRel", "LICENSE_DETAILS_ID"), licenseDetailID, 0));
            DataObject dObj = SyMUtil.getPersistence().get("InvCustomerTechSWLicenseRel", critCust);
            if(dObj.isEmpty()){
                alertEnableDetails.put("WARNING_ALERT_SENT", Boolean.TRUE);
                alertEnableDetails.put("INFO_ALERT_SENT",Boolean.TRUE);
            }else {
                Row row = dObj.getRow("InvCustomerTechSWLicenseRel");
                alertEnableDetails.put("WARNING_ALERT_SENT", row.get("WARNING_ALERT_SENT"));
                alertEnableDetails.put("INFO_ALERT_SENT", row.get("INFO_ALERT_SENT"));
            }
        }catch (Exception ex){
            SyMLogger.error(logger, sourceClass, methodName, "Exception occurred while generating alertEnableList", ex);
        }
        return alertEnableDetails;
    }

    /**
     * Only rows with EMAIL_ALERT true and the license alert type are used. An empty table gives an
     * empty list, and then no alerts are generated.
     */
    public ArrayList getLicenseAlertsEnabledList() throws DataAccessException {
        Column customerCol = Column.getColumn("CustomerTechAlertTypeRel", "CUSTOMER_ID");
        Column technicianCol = Column.getColumn("CustomerTechAlertTypeRel", "TECH_ID");
        Column alertTypeIDCol = Column.getColumn("CustomerTechAlertTypeRel", "ALERT_TYPE_ID");
        Column emailAlertCol = Column.getColumn("CustomerTechAlertTypeRel", "EMAIL_ALERT");
        Criteria cri = new Criteria(emailAlertCol, true, 0);
        cri = cri.and(new Criteria(alertTypeIDCol, InvAlertConstants.LICENSE_ALERT, 0));
        SelectQueryImpl sq = new SelectQueryImpl(new Table("CustomerTechAlertTypeRel"));
        sq.addSelectColumn(customerCol);
        sq.addSelectColumn(technicianCol);
        sq.addSelectColumn(alertTypeIDCol);
        sq.setCriteria(cri);
        SyMLogger.debug(logger, sourceClass, "getAlertsEnabledListDO", "Created the alerts list data object");
        DataObject dObj = SyMUtil.getPersistence().get(sq);
        Iterator it = dObj.getRows("CustomerTechAlertTypeRel");
        ArrayList<HashMap> alertEnabledList = new ArrayList<>();
        while (it.hasNext()) {
            HashMap alertDetails = new HashMap();
            Row row = (Row) it.next();
            alertDetails.put("customerID", (Long) row.get("CUSTOMER_ID"));
            alertDetails.put("technicianID", (Long) row.get("TECH_ID"));
            alertEnabledList.add(alertDetails);
        }
        SyMLogger.debug(logger, sourceClass, "getAlertsEnabledListDO", "Created the alerts list arraylist");
        return alertEnabledList;
    }

    /**
     * This mirrors getLicenseAlertsEnabledList but reads TechAlertTargetRel. TARGET_ID is selected
     * but is not copied into the result, so one pair with several targets yields several identical
     * entries.
     */
    public ArrayList getLicenseAlertsEnabledListForTarget() throws DataAccessException {
        Column customerCol = Column.getColumn("TechAlertTargetRel", "CUSTOMER_ID");
        Column technicianCol = Column.getColumn("TechAlertTargetRel", "TECH_ID");
        Column alertTypeIDCol = Column.getColumn("TechAlertTargetRel", "ALERT_TYPE_ID");
        Column targetIDCol = Column.getColumn("TechAlertTargetRel", "TARGET_ID");
        Column emailAlertCol = Column.getColumn("TechAlertTargetRel", "EMAIL_ALERT");
        Criteria cri = new Criteria(emailAlertCol, true, 0);
        cri = cri.and(new Criteria(alertTypeIDCol, InvAlertConstants.LICENSE_ALERT, 0));
        SelectQueryImpl sq = new SelectQueryImpl(new Table("TechAlertTargetRel"));
        sq.addSelectColumn(customerCol);
        sq.addSelectColumn(technicianCol);
        sq.addSelectColumn(alertTypeIDCol);
        sq.addSelectColumn(targetIDCol);
        sq.setCriteria(cri);
        SyMLogger.debug(logger, sourceClass, "getAlertsEnabledListDO", "Created the alerts list data object");
        DataObject dObj = SyMUtil.getPersistence().get(sq);
        Iterator it = dObj.getRows("TechAlertTargetRel");
        ArrayList<HashMap> alertEnabledList = new ArrayList<>();
        while (it.hasNext()) {
            HashMap alertDetails = new HashMap();
            Row row = (Row) it.next();
            alertDetails.put("customerID", (Long) row.get("CUSTOMER_ID"));
            alertDetails.put("technicianID", (Long) row.get("TECH_ID"));
            alertEnabledList.add(alertDetails);
        }
        SyMLogger.debug(logger, sourceClass, "getAlertsEnabledListDO", "Created the alerts list arraylist");
        return alertEnabledList;
    }


    /**
     * Resolves the license through InvLicenseToSWRel to an InvSW row held in licenseDO. Returns
     * null if either row is absent or the lookup throws.
     */
    public String getLicenseSWName(DataObject licenseDO, Long licenseID){
        String licenseSWName = null;
        Criteria licenseSWNRelCrit = new Criteria(Column.getColumn("InvLicenseToSWRel", "LICENSE_ID"), licenseID, 0);
        try{
           Row row = licenseDO.getRow("InvLicenseToSWRel", licenseSWNRelCrit);
           if(row != null) {
               Criteria licenseSWNameCrit = new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), (Long) row.get("MANAGED_SW_ID"), 0);
               Row swRow = licenseDO.getRow("InvSW", licenseSWNameCrit);
               if (swRow != null) {
                   licenseSWName = (String) swRow.get("SOFTWARE_NAME");
               }
           }
        }catch (Exception ex){
            SyMLogger.error(logger, sourceClass, "getLicenseSWName", "Exception occurred while get Software License Name ", ex);
        }
        return licenseSWName;
    }

    /**
     * The parameter is matched against LICENSE_DETAILS_ID, not the license id. If there is no
     * summary row, or the lookup throws, the result is 0.
     */
    public Integer getLicenseAssociatedCount(DataObject licenseDO, Long licenseID){
        Integer licenseAssociatedCount = 0;
        Criteria licenseDetailsIDsCrit = new Criteria(Column.getColumn("InvSWLicToResourceSummary", "LICENSE_DETAILS_ID"), licenseID, 0);
        try{
            Row row = licenseDO.getRow("InvSWLicToResourceSummary", licenseDetailsIDsCrit);
            if(row != null){
                licenseAssociatedCount = (Integer) row.get("MAPPED_RESOURCE_COUNT");
            }
        }catch (Exception ex){
            SyMLogger.error(logger, sourceClass, "getLicenseAssociatedCount", "Exception occurred while get Software License associate computer count ", ex);
        }
        return licenseAssociatedCount;
    }

    private void autoGroupMissedSoftware(Long customerID) throws Exception {
        ArrayList<HashMap> groupedSWDetailsList = InvSWUtils.getInstance().getAutoGroupedSWDetails(customerID);
        if(groupedSWDetailsList != null && groupedSWDetailsList.size() > 0){
            checkAndRegroupSW(groupedSWDetailsList, customerID);
        }
    }
}
