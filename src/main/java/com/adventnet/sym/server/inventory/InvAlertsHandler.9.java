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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvAlertsHandler implements SdpRequestConstants {
    private static Logger logger = Logger.getLogger("InventoryLog");
    private static String sourceClass = "InvAlertsHandler";

    /**
     * Records one alert occurrence. Failures are logged and never reach the caller.
     */
    private void addInvAlertHistory(Properties invDetails, Long alertType) {
        try {
            DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
            long dateLong = System.currentTimeMillis();
            Row alertRow = new Row("InvAlertHistory");
            alertRow.set("ALERT_TYPE_ID", alertType);
            alertRow.set("INV_ALERT_TIME", dateLong);
            dataObject.addRow(alertRow);
            SyMUtil.getPersistence().add(dataObject);
            // The generated INV_ALERT_HISTORY_ID is read back from the same data object after the
            // add, so the parent row must be stored before any child history row that points at
            // it.
            long alertHistoryId = (long) dataObject.getFirstRow("InvAlertHistory").get("INV_ALERT_HISTORY_ID");
            // License alert types get an InvLicAlertHistory child keyed by software. Software
            // alert types get an InvSWAlertHistory child keyed by software and computer, so
            // "$resource_id$" must already be set. Other types store only the parent row.
            if (alertType == InvAlertConstants.UNDER_LICENSE || alertType == InvAlertConstants.OVER_LICENSE || alertType == InvAlertConstants.LICENSE_EXPIRED) {
                // "$software_id$" must hold a Long. A missing or differently typed value throws
                // here and is only logged, leaving the parent row without a child.
                addInvLicenseAlertHistory(alertHistoryId, (long) invDetails.get("$software_id$"));
            } else if (alertType == InvAlertConstants.PROHIBITED_SW_IDENTIFIED || alertType == InvAlertConstants.SOFTWARE_INSTALLED || alertType == InvAlertConstants.PROHIBITED_SW_INSTALLED) {
                addSWAlertHistory(alertHistoryId, (long) invDetails.get("$software_id$"), (long) invDetails.get("$resource_id$"));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Inventory Management :Exception occured at InvAlertsHandler-addInvAlertHistory", ex);
        }
    }

    private void refreshInvLicHistory(Long customerID) {
        try {
            Row row = null;
            Properties invDetails = new Properties();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSWLicenseUsage"));
            selectQuery.addJoin(new Join("InvSWLicenseUsage", "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
            // Selects license usage rows for this customer whose REMAINING_COPIES equals 0.
            Criteria criteria = new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("InvSWLicenseUsage", "REMAINING_COPIES"), new Long(0), 0));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(criteria);
            DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
            if (dobj != null && !dobj.isEmpty()) {
                Iterator iter = dobj.getRows("InvSWLicenseUsage");
                while (iter.hasNext()) {
                    row = (Row) iter.next();
                    Long swID = (Long) row.get("SOFTWARE_ID");
                    invDetails.put("$software_id$", swID);
                    HashMap hash = getSWLicenseDetails(swID);
                    if (hash != null) {
                        int purCount = hash.get("PURCHASED_COUNT") != null ? (Integer) hash.get("PURCHASED_COUNT") : 0;
                        int usedCount = hash.get("USED_COUNT") != null ? (Integer) hash.get("USED_COUNT") : 0;
                        invDetails.put("$purchase_licenses$", purCount);
                        invDetails.put("$used_licenses$", usedCount);
                        // When usage equals purchased count, the software is compliant again, so
                        // both under and over history are cleared (option 0). A later imbalance
                        // can then alert anew.
                        if (purCount == usedCount) {
                            deleteLicAlertHisDetails((Long) invDetails.get("$software_id$"), 0);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Inventory Management :Exception occured at InvAlertsHandler-checkforCompilance", ex);
        }
    }

    /**
     * Stores the calculated percent in "$calculated_lic_percent$" and returns whether the alert
     * should be sent. Any exception yields false.
     */
    private boolean calcLicensePercent(Properties invDetails, Long alertType) {
        String sourceMethod = "calcLicensePercent";
        boolean status = false;
        try {
            // The threshold is always read for customer 1, whatever customer the software belongs
            // to.
            long customerId = 1;
            double specifiedPercent = InvAlertsUtil.getInstance().getLicPercent(customerId, alertType);
            // The same threshold fills both the application and hardware placeholders of the alert
            // text.
            invDetails.put("$application.specifiedpercent$", specifiedPercent);
            invDetails.put("$hardware.specifiedpercent$", specifiedPercent);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Software Name : " + invDetails.get("$software_name$"));
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Alert Type : " + alertType);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "User Specified License Percentage : " + specifiedPercent);
            double calcPercent;
            // "$purchase_licenses$" and "$used_licenses$" must be Integer values, as
            // refreshInvLicHistory stores them.
            if (((Integer) invDetails.get("$purchase_licenses$")) != 0) {
                calcPercent = ((Integer) invDetails.get("$used_licenses$")).doubleValue() / ((Integer) invDetails.get("$purchase_licenses$")) * 100;
                // Rounds to three decimals, e.g. used 7 of 9 gives 77.777... and becomes 77.778.
                // The cast makes the division by 1000 a double division; without it the long
                // division would drop the fraction.
                calcPercent = (double) Math.round(calcPercent * 1000) / 1000;
            } else {
                // No purchased licenses: the percentage is pushed past the specified one
                calcPercent = specifiedPercent + (Integer) invDetails.get("$used_licenses$");
            }
            invDetails.put("$calculated_lic_percent$", calcPercent);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Calculated License Percentage : " + calcPercent);
            // UNDER_LICENSE fires when usage is above the threshold and OVER_LICENSE when it is
            // below. Other alert types always return false.
            if (alertType == InvAlertConstants.UNDER_LICENSE && calcPercent > specifiedPercent) {
                status = true;
            }
            if (alertType == InvAlertConstants.OVER_LICENSE && calcPercent < specifiedPercent) {
                status = true;
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Whether the alerts should be sent or not after calculating License percentage : " + status);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Inventory Management :Exception occured at InvAlertsHandler-calcLicensePercent", ex);
        }
        return status;
    }

    private void addInvLicenseAlertHistory(long alertHistoryId, long softwareId) {
        try {
            DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
            Row licRow = new Row("InvLicAlertHistory");
            licRow.set("INV_ALERT_HISTORY_ID", alertHistoryId);
            licRow.set("SOFTWARE_ID", softwareId);
            dataObject.addRow(licRow);
            SyMUtil.getPersistence().add(dataObject);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Inventory Management :Exception occured at InvAlertsHandler-addInvLicenseAlertHistory", ex);
        }
    }

    private void addSWAlertHistory(long alertHistoryId, long softwareId, long resourceId) {
        try {
            DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
            Row softRow = new Row("InvSWAlertHistory");
            softRow.set("INV_ALERT_HISTORY_ID", alertHistoryId);
            softRow.set("SOFTWARE_ID", softwareId);
            softRow.set("COMPUTER_ID", resourceId);
            dataObject.addRow(softRow);
            SyMUtil.getPersistence().add(dataObject);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Inventory Management :Exception occured at InvAlertsHandler-addSWAlertHistory", ex);
        }
    }

    /**
     * Expects invDetails to already carry "$software_id$" and "$resource_id$".
     */
    private void prohSwAlertCheck(Long resID, Long taskID, Properties invDetails, Long alertType) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvAlertHistory"));
            Column col = Column.getColumn(null, "*");
            query.addSelectColumn(col);
            Join join = new Join("InvAlertHistory", "InvSWAlertHistory", new String[]{"INV_ALERT_HISTORY_ID"}, new String[]{"INV_ALERT_HISTORY_ID"}, 2);
            query.addJoin(join);
            Criteria criSoft = new Criteria(Column.getColumn("InvSWAlertHistory", "SOFTWARE_ID"), invDetails.get("$software_id$"), 0);
            Criteria criComp = new Criteria(Column.getColumn("InvSWAlertHistory", "COMPUTER_ID"), resID, 0);
            Criteria cri = criSoft.and(criComp);
            query.setCriteria(cri);
            DataObject dObj = SyMUtil.getPersistence().get(query);
            // A prohibited-software alert is raised only once per software and computer pair. Any
            // earlier InvSWAlertHistory row for the pair suppresses it. The history row is written
            // first so the next scan sees it.
            if (dObj.isEmpty() && isAlertEnabled(alertType)) {
                addInvAlertHistory(invDetails, alertType);
                setAlertRemarkandAddAlert(resID, taskID, alertType, invDetails);
                sendInventoryAlert(invDetails, alertType);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Inventory Management :Exception occured at InvAlertsHandler-prohibitedSWCheck", ex);
        }
    }

    public void refreshProhibitedSWAlertDetails() {
        try {
            ArrayList alertHistoryIDs = new ArrayList();
            String sourceMethod = "refreshProhibitedSWAlertDetails";
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvSWAlertHistory"));
            Column col = Column.getColumn("InvSWAlertHistory", "INV_ALERT_HISTORY_ID");
            query.addSelectColumn(col);
            Criteria criSoft = new Criteria(Column.getColumn("InvSW", "IS_USAGE_PROHIBITED"), 2, 1);
            Join join = new Join("InvSWAlertHistory", "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2);
            query.setCriteria(criSoft);
            query.addJoin(join);
            DataObject dObj = SyMUtil.getPersistence().get(query);
            Iterator itr = dObj.getRows("InvSWAlertHistory");
            while (itr.hasNext()) {
                Row rowAlert = (Row) itr.next();
                alertHistoryIDs.add(rowAlert.get("INV_ALERT_HISTORY_ID"));
            }
            // Parent rows are deleted in one call for every id collected by the
            // IS_USAGE_PROHIBITED criteria above.
            Criteria criHistory = new Criteria(Column.getColumn("InvAlertHistory", "INV_ALERT_HISTORY_ID"), alertHistoryIDs.toArray(), 8);
            DataAccess.delete("InvAlertHistory", criHistory);
            SyMLogger.info(logger, sourceClass, sourceMethod, "Unwanted Prohibited Software history details has been deleted");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Inventory Management :Exception occured at InvAlertsHandler-refreshProhibitedSWAlertDetails", ex);
        }
    }

    public void refreshExpiredLicSWAlertDetails() {
        try {
            String sourceMethod = "refreshExpiredLicSWAlertDetails";
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvLicAlertHistory"));
            Column col = Column.getColumn(null, "*");
            query.addSelectColumn(col);
            Join join1 = new Join("InvLicAlertHistory", "InvSWLicenseUsage", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2);
            Join join2 = new Join("InvLicAlertHistory", "InvAlertHistory", new String[]{"INV_ALERT_HISTORY_ID"}, new String[]{"INV_ALERT_HISTORY_ID"}, 2);
            Criteria criSoft = new Criteria(Column.getColumn("InvSWLicenseUsage", "IS_LICENSE_EXPIRED"), true, 1);
            Criteria criAlertType = new Criteria(Column.getColumn("InvAlertHistory", "ALERT_TYPE_ID"), InvAlertConstants.LICENSE_EXPIRED, 0);
            Criteria cri = criSoft.and(criAlertType);
            query.setCriteria(cri);
            query.addJoin(join1);
            query.addJoin(join2);
            DataObject dObj = SyMUtil.getPersistence().get(query);
            // itr keeps walking this first result; reassigning dObj inside the loop does not
            // affect it.
            Iterator itr = dObj.getRows("InvLicAlertHistory");
            while (itr.hasNext()) {
                Row rowAlert = (Row) itr.next();
                long alertHistoryId = (long) rowAlert.get("INV_ALERT_HISTORY_ID");
                Criteria criHistory = new Criteria(Column.getColumn("InvAlertHistory", "INV_ALERT_HISTORY_ID"), alertHistoryId, 0);
                // Loads the whole InvAlertHistory table for each row, deletes the matching id and
                // updates. That is one round trip per expired-license history row.
                dObj = SyMUtil.getPersistence().get("InvAlertHistory", (Criteria) null);
                dObj.deleteRows("InvAlertHistory", criHistory);
                SyMUtil.getPersistence().update(dObj);
            }
            SyMLogger.info(logger, sourceClass, sourceMethod, "Unwanted Expired License history details has been deleted");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Inventory Management :Exception occured at InvAlertsHandler-refreshProhibitedSWAlertDetails", ex);
        }
    }

    /**
     * Deletes license alert history for one software, filtered by alert type through option.
     */
    public void deleteLicAlertHisDetails(long softwareID, int option) {
        int ifNormalLic = 0;
        int ifUnderLic = 1;
        int ifOverLic = 2;
        int ifDeleteLic = 3;
        String sourceMethod = "deleteLicAlertHisDetails";
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvLicAlertHistory"));
            Column col = Column.getColumn(null, "*");
            query.addSelectColumn(col);
            Criteria criSoft = new Criteria(Column.getColumn("InvLicAlertHistory", "SOFTWARE_ID"), softwareID, 0);
            query.setCriteria(criSoft);
            DataObject dObj = SyMUtil.getPersistence().get(query);
            Iterator itr = dObj.getRows("InvLicAlertHistory");
            while (itr.hasNext()) {
                Row rowAlert = (Row) itr.next();
                long alertHistoryId = (long) rowAlert.get("INV_ALERT_HISTORY_ID");
                Criteria criHistory = new Criteria(Column.getColumn("InvAlertHistory", "INV_ALERT_HISTORY_ID"), alertHistoryId, 0);
                Criteria criUnder = new Criteria(Column.getColumn("InvAlertHistory", "ALERT_TYPE_ID"), InvAlertConstants.UNDER_LICENSE, 0);
                Criteria criOver = new Criteria(Column.getColumn("InvAlertHistory", "ALERT_TYPE_ID"), InvAlertConstants.OVER_LICENSE, 0);
                Criteria cri = null;
                // Option codes follow the locals above: 0 clears under and over alerts, 1 keeps
                // under and clears over, 2 keeps over and clears under, 3 clears any type.
                switch (option) {
                    case 0:
                        cri = criUnder.or(criOver);
                        break;
                    case 1:
                        cri = criOver;
                        break;
                    case 2:
                        cri = criUnder;
                        break;
                    case 3:
                        cri = null;
                        break;
                    default:
                        break;
                }
                // The type filter is applied when loading, not when deleting: deleteRows only
                // removes the row with this id if cri let it into dObj. Options 3 and out-of-range
                // codes leave cri null, which loads every row, so the row is deleted whatever its
                // type.
                dObj = SyMUtil.getPersistence().get("InvAlertHistory", cri);
                dObj.deleteRows("InvAlertHistory", criHistory);
                SyMUtil.getPersistence().update(dObj);
            }
            SyMLogger.info(logger, sourceClass, sourceMethod, "Unwanted License history details are deleted");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Inventory Management :Exception occured at InvAlertsHandler-deleteSWAlertHisDetails", ex);
        }
    }

    private void iterateHashAndSend(Long taskID, HashMap compHash, Properties invDetails, Long alertType) throws Exception {
        try {
            String sourceMethod = "iterateHashAndSend";
            String computerName = "";
            Set compSet = compHash.entrySet();
            Iterator itr = compSet.iterator();
            long resourceId = -1;
            while (itr.hasNext()) {
                Map.Entry entry = (Map.Entry) itr.next();
                // Keys must be Long resource ids and values lists of computer names. One alert is
                // attempted per name.
                resourceId = (long) entry.getKey();
                invDetails.put("$resource_id$", resourceId);
                ArrayList computerNameList = (ArrayList) entry.getValue();
                Iterator compItr = computerNameList.iterator();
                while (compItr.hasNext()) {
                    computerName = (String) compItr.next();
                    // invDetails is reused across iterations, so a null name keeps the previous
                    // computer's name in the alert.
                    if (computerName != null) {
                        invDetails.put("$computer_name$", computerName);
                    }
                    Long softwareID = (Long) invDetails.get("$software_id$");
                    invDetails.put("$application.manufacturer$", getSoftwareManufactureName(softwareID));
                    Properties systemUsersProps = getInvSystemUsersRow(resourceId, softwareID);
                    String installedUserName = "-";
                    String installedDomainName = "-";
                    // With no matching system user, both installer fields show "-".
                    if (systemUsersProps.size() != 0) {
                        installedUserName = String.valueOf(systemUsersProps.get("NAME"));
                        installedDomainName = String.valueOf(systemUsersProps.get("DOMAIN"));
                    }
                    invDetails.put("$application.installeduseracc$", installedUserName);
                    invDetails.put("$application.installeduserdomain$", installedDomainName);
                    // Prohibited-software alerts go through the once-per-pair check. Other types
                    // are sent on every call while enabled.
                    if (alertType == InvAlertConstants.PROHIBITED_SW_IDENTIFIED) {
                        prohSwAlertCheck(resourceId, taskID, invDetails, alertType);
                        continue;
                    }
                    if (isAlertEnabled(alertType)) {
                        setAlertRemarkandAddAlert(resourceId, taskID, alertType, invDetails);
                        sendInventoryAlert(invDetails, alertType);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Inventory Management :Exception occured at InvAlertsHandler-iterateHashAndSend", ex);
        }
    }

    private String getInstalledUsers(long resourceId, long softwareId) throws DataAccessException {
        String installedUsers = null;
        try {
            SelectQuery usersSQ = new SelectQueryImpl(Table.getTable("InvSW"));
            usersSQ.addJoin(new Join("InvSW", "InvSWInstalled", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
            Criteria swIdCri = new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), softwareId, 0);
            Criteria resIdCri = new Criteria(Column.getColumn("InvSWInstalled", "COMPUTER_ID"), resourceId, 0);
            usersSQ.setCriteria(swIdCri.and(resIdCri));
            usersSQ.addSelectColumn(Column.getColumn("InvSWInstalled", "COMPONENT_ID"));
            usersSQ.addSelectColumn(Column.getColumn("InvSWInstalled", "INSTALLED_USERS_LOGIN"));
            DataObject usersDO = DataAccess.get(usersSQ);
            if (usersDO != null && !usersDO.isEmpty()) {
                Row row = usersDO.getFirstRow("InvSWInstalled");
                if (row != null) {
                    installedUsers = row.get("INSTALLED_USERS_LOGIN").toString();
                }
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Inventory Management :Exception occured at InvAlertsHandler-getInstalledUsers", e);
        }
        // Fall back to the users logged on at the agent when no install login is known
        if (installedUsers == null || "-".equalsIgnoreCase(installedUsers) || "--".equalsIgnoreCase(installedUsers)) {
            DataObject dataObject = null;
            Row row;
            try {
                dataObject = DataAccess.get("AgentContact", new Criteria(Column.getColumn("AgentContact", "RESOURCE_ID"), resourceId, 0));
                if (!dataObject.isEmpty()) {
                    row = dataObject.getRow("AgentContact");
                    installedUsers = row.get("LOGGED_ON_USERS").toString();
                }
            } catch (DataAccessException e) {
                logger.log(Level.WARNING, "Inventory Management :Exception occurred at InvAlertsHandler-while getting loggedon users", e);
            }
        }
        if (installedUsers.contains("\\\\")) {
            installedUsers = installedUsers.replace("\\\\", "\\");
        }
        Criteria nameCri = new Criteria(Column.getColumn("InvSystemUsers", "CAPTION"), installedUsers, 0, false);
        nameCri = nameCri.or(new Criteria(Column.getColumn("InvSystemUsers", "NAME"), installedUsers, 0, false));
        DataObject dataObject = DataAccess.get("InvSystemUsers", new Criteria(Column.getColumn("InvSystemUsers", "COMPUTER_ID"), resourceId, 0).and(nameCri));
        // Returns "--" unless the name matches a known system user on the same computer by CAPTION
        // or NAME.
        if (dataObject.isEmpty()) {
            return "--";
        }
        return installedUsers;
    }

    public void sendInventoryAlert(Properties invDetails, Long alertType) {
        // Every inventory alert is sent under the "Inventory" category.
        sendAlert(invDetails, alertType, "Inventory");
    }
}
