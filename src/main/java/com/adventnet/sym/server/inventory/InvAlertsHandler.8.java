package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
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

/**
 * Handles inventory alerts, including software license alerts: checking expired and
 * under/over-licensed software, building the alert remarks, and querying prohibited
 * software relations for computers.
 */
public class InvAlertsHandler implements SdpRequestConstants {

    private static Logger logger = Logger.getLogger("InventoryLog");
	private static String sourceClass="InvAlertsHandler";

    /**
     * For each expired license of this customer's software, stores a summary row in
     * InvCustTechExpiredLicAlert and runs the expired-license alert check. Software with no InvSW
     * row or no license details is skipped. invDetails is shared across iterations, and every key
     * read downstream is overwritten before each check.
     */
    private void generateExpiredLicenseAlert(Long resID, Long taskID, Long customerID, Long technicianID)  {
    	String sourceMethod = "generateExpiredLicenseAlert";
        // Any exception inside the loop ends the whole method, for example a null SW_TYPE unboxed
        // into int or a non-Integer count. Later software is skipped, and the summary rows built
        // so far are never saved. Alerts for earlier software have already been raised by then.
        try{
				Properties invDetails = new Properties();
                boolean isAdded = Boolean.FALSE;
				DataObject newdobj = SyMUtil.getPersistence().constructDataObject();
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSWLicenseUsage"));
                selectQuery.addJoin(new Join("InvSWLicenseUsage","InvSW",new String[]{"SOFTWARE_ID"},
                        new String[]{"SOFTWARE_ID"},Join.INNER_JOIN));
                Criteria criteria = new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("InvSWLicenseUsage", "IS_LICENSE_EXPIRED"),Boolean.TRUE,QueryConstants.EQUAL));
                selectQuery.addSelectColumn(Column.getColumn(null, "*"));
                selectQuery.setCriteria(criteria);
                DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
                if(dobj!=null && !dobj.isEmpty()) {
                    Iterator iter = dobj.getRows("InvSWLicenseUsage");
                    while(iter.hasNext()){
                        Row row = (Row)iter.next();
                        Long swID = (Long)row.get("SOFTWARE_ID");
                        invDetails.put("$software_id$", swID);
                        Row swRow = InvDBUtil.getSWRowByID(swID);
                        HashMap hash = getSWLicenseDetails(swID);
                        if(swRow != null && hash != null ) {
                        Row summaryRow = new Row("InvCustTechExpiredLicAlert");
                        summaryRow.set("CUSTOMER_ID", customerID);
                        summaryRow.set("SOFTWARE_NAME", (String)swRow.get("SOFTWARE_NAME"));
                        summaryRow.set("SOFTWARE_VERSION", (String)swRow.get("SOFTWARE_VERSION"));
                        // A missing purchase or expiry date is formatted from 0 instead of
                        // failing.
                        long purchaseDateVal = hash.get("PURCHASE_DATE") == null ? 0L
                                             : Long.parseLong(hash.get("PURCHASE_DATE").toString());
                        long expiryDateVal   = hash.get("EXPIRY_DATE") == null ? 0L
                                             : Long.parseLong(hash.get("EXPIRY_DATE").toString());
                        String dateFormat    ="MMM dd, yyyy";
                        summaryRow.set("PURCHASED_DATE",DateTime.longdateToString(purchaseDateVal, dateFormat));
                        summaryRow.set("EXPIRY_DATE",DateTime.longdateToString(expiryDateVal, dateFormat));
                        summaryRow.set("PURCHASED_COUNT", (Integer)hash.get("PURCHASED_COUNT"));
                        summaryRow.set("USED_COUNT", (Integer)hash.get("USED_COPIES"));
                        summaryRow.set("SHORTAGE_COUNT", (Integer)hash.get("SHORTAGE_COUNT"));
                        invDetails.put("$purchase_licenses$", ((Integer)hash.get("PURCHASED_COUNT")));
                        invDetails.put("$used_licenses$", ((Integer)hash.get("USED_COPIES")));
                        newdobj.addRow(summaryRow);
                        if(!isAdded){
                            isAdded = true;
                        }
                        // This equals customerID, since the query keeps only InvSW rows of that
                        // customer.
                        invDetails.put("$customer_id$", (Long)swRow.get("CUSTOMER_ID"));
                        invDetails.put("$tech_id$", technicianID);
                        String swName       = (String)swRow.get("SOFTWARE_NAME");
                        String swVersion    = (String)swRow.get("SOFTWARE_VERSION");
                        int softwareType    = (Integer)swRow.get("SW_TYPE");
                        invDetails.put("$software_type$", getSoftwareAlertTypeName(softwareType));
                        invDetails.put("$software_name$", swName);
                        invDetails.put("$software_version$", swVersion);
                        invDetails.put("$purchased_date$", DateTime.longdateToString(purchaseDateVal, dateFormat));
                        invDetails.put("$expiry_date$",DateTime.longdateToString(expiryDateVal, dateFormat));
                        // licenseAlertCheck catches its own exceptions, so a failed check does not
                        // end this loop.
                        licenseAlertCheck(resID, taskID, invDetails, InvAlertConstants.LICENSE_EXPIRED);
                    }
                    }
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "Expired SW Liceses : "+dobj);
                    if(isAdded){
                        // All summary rows go in one add after the loop, and only when at least
                        // one was built.
                        SyMUtil.getPersistence().add(newdobj);
                    }
                }
                    
        }catch(Exception ex){
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex);
        }
    }

    private String getComputersBySWID(SelectQuery pswQuery,Long swID,boolean trimValues,Criteria criteria) throws Exception{
            StringBuilder computers = new StringBuilder("");
            try {
                // The column the software filter goes on depends only on whether the query's table
                // list mentions InvSWAuditHistory. The query must also return Resource rows,
                // because names are read from them.
                if (pswQuery.getTableList().toString().contains("InvSWAuditHistory")) {
                    criteria = criteria.and(new Criteria(Column.getColumn("InvSWAuditHistory", "SOFTWARE_ID"), swID, QueryConstants.EQUAL));
                } else {
                    // This branch ignores the criteria argument and builds on the query's own
                    // criteria. setCriteria changes the caller's query in place. Reusing the same
                    // query for a second software ANDs both MANAGED_SW_ID conditions together.
                    criteria = pswQuery.getCriteria().and(new Criteria(Column.getColumn("InvComputerToManagedSWRel", "MANAGED_SW_ID"), swID, QueryConstants.EQUAL));
                }
                pswQuery.setCriteria(criteria);
                SyMLogger.debug(logger, sourceClass, "getComputersBySWID", "query : " + RelationalAPI	.getInstance().getSelectSQL(pswQuery));
                DataObject dataObject = SyMUtil.getPersistence().get(pswQuery);
                if(!dataObject.isEmpty()){
                    Iterator<Row> iterator = dataObject.getRows("Resource");
                    while(iterator.hasNext()){
                        Row row = iterator.next();
                        computers = computers.append(row.get("NAME")).append(",");
                        // When trimming, stop once the name list exceeds 255 characters
                        if ((computers.length() > 255) && (trimValues)) {
                            break;
                        }
                    }
                }
                SyMLogger.debug(logger, sourceClass, "getComputersBySWID", "Computer Names : " + computers);
                // Drops the trailing comma, so "PC1,PC2," becomes "PC1,PC2". If no names were
                // appended, lastIndexOf returns -1 and substring throws. An empty result therefore
                // reaches the caller as the rethrown exception, not as "". When trimming, the
                // result can pass 255 characters, because the length is checked only after a name
                // is added.
                return computers.toString().substring(0, computers.lastIndexOf(","));
            } catch (Exception ex) {
                SyMLogger.error(logger, sourceClass, "getComputersBySWID", "Exception occurred while checking installed computers for software : "+swID,ex);
                throw ex;
            }
    }
    
    /**
     * Reads only from relDO, which must already hold both InvComputerToManagedSWRel and Resource
     * rows. No query is run here.
     */
    private HashMap getComputersBySWIDHash(DataObject relDO, Long swID)
        throws Exception {
        HashMap compHash = new HashMap();
        try {

            long resourceId = -1;
            Column col = Column.getColumn("InvComputerToManagedSWRel",
                                          "MANAGED_SW_ID");
            Criteria crit = new Criteria(col, swID, QueryConstants.EQUAL);
            Column col1 = Column.getColumn("Resource", "RESOURCE_ID");
            Criteria crit1 = null;

            // Builds an OR of RESOURCE_ID equalities over the computers holding this software. For
            // example, computers 11 and 12 give RESOURCE_ID=11 OR RESOURCE_ID=12.
            Iterator iter = relDO.getRows("InvComputerToManagedSWRel", crit);
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                if (row != null) {
                    if (crit1 == null)
                        crit1 =
new Criteria(col1, (Long) row.get("COMPUTER_ID"), QueryConstants.EQUAL);
                    else
                        crit1 =
crit1.or(new Criteria(col1, (Long) row.get("COMPUTER_ID"),
                                              QueryConstants.EQUAL));
                    resourceId = ((Long) row.get("COMPUTER_ID"));
                }
            }

            String computers = null;
            int i = 0;
            ArrayList compNameList = new ArrayList();
            if (crit1 != null) {
                iter = relDO.getRows("Resource", crit1);
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    if (row != null) {
                        compNameList.add(row.get("NAME"));
                    }
                }
                // The map gets a single entry, keyed by the last COMPUTER_ID iterated, that holds
                // the names of all matching computers. With no matching relation rows the map
                // stays empty, so the -1 start value never becomes a key.
                compHash.put(resourceId, compNameList);
            }
            return compHash;
        } catch (Exception ex) {
            throw ex;
        }
    }


    /**
     * Fetches prohibited-software relation rows for one audit, domain and customer. The join links
     * relation rows to InvAuditToComputerRel by computer, to InvSW by software, then to Resource.
     */
    private DataObject getProhibitedSWToComputerRelDO(String domainName,
            Long auditID, Long customerID, Long technicianID) throws Exception {
        DataObject dobj=null;
        try {

            String table1 = "InvComputerToManagedSWRel";
            String table2 = "InvAuditToComputerRel";
            Column col1 = Column.getColumn(table2, "AUDIT_ID");
            Criteria crit1 =
                new Criteria(col1, auditID, QueryConstants.EQUAL);

            Column col = Column.getColumn("InvSW", "IS_USAGE_PROHIBITED");
            Criteria crit2 =
                new Criteria(col, new Integer(2), QueryConstants.EQUAL);

            Column col3 = Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME");
            Criteria crit3 =
                new Criteria(col3, domainName, QueryConstants.EQUAL, false);

            Join join1 =
                new Join(table1, table2, new String[] { "COMPUTER_ID" },
                         new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);

            Join join2 =
                new Join(table1, "InvSW", new String[] { "MANAGED_SW_ID" },
                         new String[] { "SOFTWARE_ID" }, Join.INNER_JOIN);

            Join join3 =
                new Join(table2, "Resource", new String[] { "RESOURCE_ID" },
                         new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);

            crit2 = crit2.and(crit3).and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL,false));


            SelectQuery query = new SelectQueryImpl(Table.getTable(table1));

            query.addJoin(join1);
            query.addJoin(join2);
            query.addJoin(join3);
            boolean isAdmin = InvDBUtil.isUserManagingAllComputers(technicianID);
            // A technician who does not manage all computers sees only computers mapped to their
            // login in UserResourceMapping. A null technicianID skips this restriction.
            if (technicianID != null && !isAdmin) {
                query.addJoin(new Join("Resource",
                        "UserResourceMapping", new String[]{"RESOURCE_ID"},
                        new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                crit2 = crit2.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianID, QueryConstants.EQUAL));
            }
            query.addSelectColumn(Column.getColumn(null, "*"));

            query.setCriteria(crit1.and(crit2));
            dobj = DataAccess.get(query);
            return dobj;

        } 
        catch (Exception ex) {
            throw ex;
        }
    }

     /**
      * Builds the same joins as getProhibitedSWToComputerRelDO but returns the query unexecuted.
      */
     private SelectQuery getProhibitedSWToComputerRelQuery(String domainName, Long auditID, Long customerID, Long technicianID) throws Exception {
        try {
            String table1 = "InvComputerToManagedSWRel";
            String table2 = "InvAuditToComputerRel";
            Column col1 = Column.getColumn(table2, "AUDIT_ID");
            Criteria crit1 = new Criteria(col1, auditID, QueryConstants.EQUAL);
            Column col = Column.getColumn("InvSW", "IS_USAGE_PROHIBITED");
            Criteria crit2 = new Criteria(col, new Integer(2), QueryConstants.EQUAL);
            Column col3 = Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME");
            Criteria crit3 = new Criteria(col3, domainName, QueryConstants.EQUAL, false);
            Join join1 = new Join(table1, table2, new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            Join join2 = new Join(table1, "InvSW", new String[]{"MANAGED_SW_ID"}, new String[]{"SOFTWARE_ID"}, Join.INNER_JOIN);
            Join join3 = new Join(table2, "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            Criteria criteria = crit1.and(crit2).and(crit3);
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            SelectQuery query = new SelectQueryImpl(Table.getTable(table1));
            query.addJoin(join1);
            query.addJoin(join2);
            query.addJoin(join3);
            query.addSelectColumn(Column.getColumn(null, "*"));
            boolean isAdmin = InvDBUtil.isUserManagingAllComputers(technicianID);
            if (technicianID != null && !isAdmin) {
                query.addJoin(new Join("Resource","UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianID, QueryConstants.EQUAL));
            }
            query.setCriteria(criteria);
            return query;
        } 
        catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Raises an alert only when no history exists yet for this software. Expired alerts fire at
     * most once per software. Under- and over-license alerts share one history row. A repeat of
     * the same type is silent. A switch between them rewrites that row's type and time and alerts
     * again, provided calcLicensePercent agrees. Exceptions are logged and swallowed, so a failing
     * software does not stop the caller's loop.
     */
    private void licenseAlertCheck(Long resID, Long taskID, Properties invDetails,Long alertType){
        try {
            boolean status = false;
             // A missing $software_id$ becomes the string "null" and fails in Long.valueOf. The
             // catch below logs it, and no alert is raised.
             invDetails.put("$application.manufacturer$", getSoftwareManufactureName(Long.valueOf(String.valueOf(invDetails.get("$software_id$")))));
            SelectQuery query = licenseCheckQuery(invDetails, alertType);
            DataObject dObj = SyMUtil.getPersistence().get(query);
            if (dObj.isEmpty()) {
                if(alertType == InvAlertConstants.LICENSE_EXPIRED){
                    status = true;
                }
                else{
                    status = calcLicensePercent(invDetails, alertType);
                }
                if(status){
                    // History is written before the alert is raised. If adding the alert then
                    // fails, the next run still finds the history and does not retry.
                    addInvAlertHistory(invDetails,alertType);
                    setAlertRemarkandAddAlert(resID,taskID,alertType,invDetails);
                    if(isAlertEnabled(alertType)){
                        sendInventoryAlert(invDetails, alertType);
                    }
                }
            } else if (alertType == InvAlertConstants.UNDER_LICENSE || alertType == InvAlertConstants.OVER_LICENSE) {
                       // Only the first matching history row is read. Any further under/over rows
                       // for the same software are not looked at.
                       long alertHistoryId = (Long) dObj.getFirstRow("InvAlertHistory").get("INV_ALERT_HISTORY_ID");
                       Criteria alertCri = new Criteria(Column.getColumn("InvAlertHistory", "INV_ALERT_HISTORY_ID"), alertHistoryId, QueryConstants.EQUAL);
                       dObj = SyMUtil.getPersistence().get("InvAlertHistory", alertCri);
                       long alertTypeId = (Long) dObj.getValue("InvAlertHistory","ALERT_TYPE_ID",alertCri);
                       // alertTypeId is a primitive long, so this compares values, not Long
                       // references.
                       if(alertTypeId != alertType){
                           status = calcLicensePercent(invDetails, alertType);
                           if(status){
                                // Updates the existing row rather than inserting one, so each
                                // software keeps a single under/over history row.
                                long dateLong = System.currentTimeMillis();
                                Row alertRow = dObj.getRow("InvAlertHistory");
                                alertRow.set("ALERT_TYPE_ID", alertType);
                                alertRow.set("INV_ALERT_TIME", dateLong);
                                dObj.updateRow(alertRow);
                                SyMUtil.getPersistence().update(dObj);
                                setAlertRemarkandAddAlert(resID,taskID,alertType,invDetails);
                                if(isAlertEnabled(alertType)){
                                    sendInventoryAlert(invDetails, alertType);
                                }
                            }
                        }

            }
       } catch (Exception ex) {
           logger.log(Level.WARNING, "Inventory Management :Exception occured at InvAlertsHandler-licenseAlertCheck",  ex);
       }
    }

    /**
     * Remark arguments are joined with "@@@". Expired, under- and over-license alerts use the
     * $software_name$ and $software_version$ keys. The two license-expiry warning types use dotted
     * keys such as $software.name$. Hardware and prohibited-software alerts take the resource from
     * $resource_id$ instead of resId. A missing key is concatenated as "null", and any other alert
     * type adds nothing.
     */
    private void setAlertRemarkandAddAlert(Long resId, Long taskID, Long alertType, Properties invDetails){
        String strRemarks = "";
        Object remarksArgs = "";
        if (alertType == InvAlertConstants.OVER_LICENSE) {
                strRemarks = "dc.inv.sw.OVER_LIC_ALERT";
                remarksArgs = invDetails.get("$software_name$") + "@@@" + invDetails.get("$software_version$");
                InvAlertsUtil.getInstance().addAlert(alertType, strRemarks, remarksArgs, resId, taskID);

            } else if (alertType == InvAlertConstants.UNDER_LICENSE) {
                strRemarks = "dc.inv.sw.UNDER_LIC_ALERT";
                remarksArgs = invDetails.get("$software_name$") + "@@@" + invDetails.get("$software_version$");
                InvAlertsUtil.getInstance().addAlert(alertType, strRemarks, remarksArgs, resId, taskID);
                
            } else if (alertType == InvAlertConstants.LICENSE_EXPIRED) {
                strRemarks = "dc.inv.sw.EXPIRED_LIC_ALERT";
                remarksArgs = invDetails.get("$software_name$") + "@@@" + invDetails.get("$software_version$");
                InvAlertsUtil.getInstance().addAlert(alertType, strRemarks, remarksArgs, resId, taskID);
                
            } else if (alertType == InvAlertConstants.NEW_HARDWARE_IN_NETWORK) {
                strRemarks =  "dc.inv.hw.NEW_HW_IN_NW";
                remarksArgs = invDetails.get("$hardware_name$") + "@@@" + invDetails.get("$hardware_type$");
                InvAlertsUtil.getInstance().addAlert(alertType, strRemarks, remarksArgs, (Long)invDetails.get("$resource_id$"), taskID);
                
            } else if (alertType == InvAlertConstants.PROHIBITED_SW_IDENTIFIED) {
                strRemarks =  "dc.inv.sw.PSW_IN_COMP";
                remarksArgs = invDetails.get("$software_name$") + "@@@" + invDetails.get("$software_version$")+"@@@"+invDetails.get("$computer_name$");
                InvAlertsUtil.getInstance().addAlert(alertType, strRemarks, remarksArgs, (Long)invDetails.get("$resource_id$"), taskID);
                
            }  else if (alertType == InvAlertConstants.LICENSE_ALERT_CRITICAL) {
                strRemarks =  "dc.inv.sw.LIC_TO_BE_EXPIRED_ALERT";
                remarksArgs = invDetails.get("$software.name$") + "@@@" + invDetails.get("$license.name$") + "@@@"+invDetails.get("$license.specifieddays$");
                InvAlertsUtil.getInstance().addAlert(alertType, strRemarks, remarksArgs, resId, taskID);                
            }else if (alertType == InvAlertConstants.LICENSE_ALERT) {
                strRemarks =  "dc.inv.sw.LIC_TO_BE_EXPIRED_ALERT";
                remarksArgs = invDetails.get("$software.name$") + "@@@" + invDetails.get("$license.name$") + "@@@"+invDetails.get("$license.specifieddays$");
                InvAlertsUtil.getInstance().addAlert(alertType, strRemarks, remarksArgs, resId, taskID);                
            }

    }
    
   /**
    * Looks up alert history for this software. Under- and over-license share one condition, so
    * history of either blocks both. On exception the query is returned as far as it was built, or
    * null if creating it failed.
    */
   private SelectQuery licenseCheckQuery(Properties invDetails,Long alertType){
       SelectQuery query = null;
       try{
             query = new SelectQueryImpl(Table.getTable("InvAlertHistory"));
             Column col = Column.getColumn(null, "*");
             query.addSelectColumn(col);
             Join join = new Join("InvAlertHistory", "InvLicAlertHistory", new String[]{"INV_ALERT_HISTORY_ID"}, new String[]{"INV_ALERT_HISTORY_ID"}, Join.INNER_JOIN);
             query.addJoin(join);
             Criteria criSoft =
                     new Criteria(Column.getColumn("InvLicAlertHistory", "SOFTWARE_ID"),
                     (Long) invDetails.get("$software_id$"),
                     QueryConstants.EQUAL);
             Criteria criAlertType = null;
             if(alertType == InvAlertConstants.UNDER_LICENSE || alertType == InvAlertConstants.OVER_LICENSE){
                    Criteria criUnder = new Criteria(Column.getColumn("InvAlertHistory", "ALERT_TYPE_ID"), InvAlertConstants.UNDER_LICENSE, QueryConstants.EQUAL);
                    Criteria criOver = new Criteria(Column.getColumn("InvAlertHistory", "ALERT_TYPE_ID"), InvAlertConstants.OVER_LICENSE, QueryConstants.EQUAL);
                    criAlertType = criUnder.or(criOver);
             }
             else if(alertType == InvAlertConstants.LICENSE_EXPIRED){
                 criAlertType = new Criteria(Column.getColumn("InvAlertHistory", "ALERT_TYPE_ID"), InvAlertConstants.LICENSE_EXPIRED, QueryConstants.EQUAL);
             }
             Criteria cri = criSoft.and(criAlertType);
             query.setCriteria(cri);
        }
        catch(Exception ex){
            logger.log(Level.WARNING, "Inventory Management :Exception occured at InvAlertsHandler-licenseCheckQuery",  ex);
        }
        return query;
    }
    
   
}
