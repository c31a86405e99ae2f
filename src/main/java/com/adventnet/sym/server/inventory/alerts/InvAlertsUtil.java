/*
 * Reads and writes each customer's inventory alert thresholds (disk-space percentage, license
 * percentage, certificate and license-expiry day counts), computes disk usage figures for one
 * computer, and looks up the mail subject and description for an alert. Each setter is an upsert
 * keyed by customer and alert type, and also by technician for certificate and license-expiry
 * settings. A disabled alert writes nothing, except for license expiry, where disabling deletes
 * the settings. License-expiry settings also drive the InvCustomerTechSWLicenseRel tracking rows:
 * saving changed day values deletes and rebuilds them through deleteCustomerTechSWLicenseRel and
 * addCustomerTechSWLicenseRel. Most methods catch their exceptions, log them and return a default,
 * while getDiskInfo wraps data-access failures in SyMException.
 */
package com.adventnet.sym.server.inventory.alerts;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.alerts.AlertsUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import com.me.emsalerts.notifications.core.MediumDAOUtil;
import com.me.emsalerts.notifications.core.TemplatesUtil;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import org.json.JSONObject;

public class InvAlertsUtil extends AlertsUtil {
        /**
         * Source tag passed to SyMLogger.error in every handler; the logger it writes to is
         * inherited from AlertsUtil.
         */
        private String className = InvAlertsUtil.class.getName();
        /**
         * Shared instance, created lazily by getInstance and then reused for every later call.
         */
        private static InvAlertsUtil invAlertsUtil = null;
    /**
     * Creates the instance on the first call and returns that same object afterward.
     */
    public static InvAlertsUtil getInstance()
    {
        if(invAlertsUtil == null)
        {
            invAlertsUtil = new InvAlertsUtil();
        }
        return invAlertsUtil;
    }
    
    /**
     * Stores the disk-space threshold for one customer and alert type. A null isAlertEnabled fails
     * on unboxing and, like any persistence failure, is only logged.
     */
    @Override
    public void updateDiskSpaceAlert(long customerId, Long alertType, int percent, Boolean isAlertEnabled) {
    String methodName = "updateDiskSpaceAlert";
    try {
            // When the alert is disabled nothing is read or written, so any previously stored
            // percentage stays in the table unchanged.
            if(isAlertEnabled){
                Criteria criAlertType = new Criteria(Column.getColumn("InvDiskSpaceAlertPercent", "ALERT_TYPE_ID"), alertType, QueryConstants.EQUAL);
                Criteria criCustomer = new Criteria(Column.getColumn("InvDiskSpaceAlertPercent", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                Criteria cri = criAlertType.and(criCustomer);
                DataObject dObj = SyMUtil.getPersistence().get("InvDiskSpaceAlertPercent", cri);
                // With no row for this customer and alert type a new one is inserted; otherwise
                // the first matching row is overwritten, so repeated calls keep one row per pair.
                // Example: saving 80 and then 90 leaves a single row holding 90.
                if (dObj.isEmpty()) {
                    Row row = new Row("InvDiskSpaceAlertPercent");
                    row.set("CUSTOMER_ID", customerId);
                    row.set("ALERT_TYPE_ID", alertType);
                    row.set("DISK_SPACE_ALERT_PERCENT", percent);
                    dObj.addRow(row);
                   SyMUtil.getPersistence().add(dObj);
                   }
                else {
                    // CUSTOMER_ID and ALERT_TYPE_ID are set to the same values the criteria
                    // matched, so only the percentage actually changes.
                    Row row = dObj.getRow("InvDiskSpaceAlertPercent");
                    row.set("CUSTOMER_ID", customerId);
                    row.set("ALERT_TYPE_ID", alertType);
                    row.set("DISK_SPACE_ALERT_PERCENT", percent);
                    dObj.updateRow(row);
                    SyMUtil.getPersistence().update(dObj);
                }
            }
        }catch (Exception ex) {
            SyMLogger.error(logger, className, methodName, "Exception occured while updating diskSpaceAlert", ex); 
        }
    }
    
   /**
    * Adapts getDiskInfo to the base-class signature: any failure there, including the SyMException
    * it throws, is logged and null is returned, so callers must check for null.
    */
   @Override    
    public Hashtable getComputerDiskInfo(long resourceId){
        String methodName = "getComputerDiskInfo";
        Hashtable diskHash = null;
        try{
            diskHash = getDiskInfo(resourceId);
        }
        catch(Exception ex){
            SyMLogger.error(logger, className, methodName, "Exception occured at AlertsUtil-getComputerDiskInfo  ", ex);        
        }
        return diskHash;
    }

   /**
    * Returns the stored disk-space threshold, or -1 both when no row exists and when the lookup
    * fails, so callers cannot tell those two cases apart.
    */
   @Override   
    public int getDiskSpaceAlertPercent(long customerId, Long alertType){
        String methodName = "getDiskSpaceAlertPercent";
        int alertPercent = -1;
    try {
            Criteria criAlertType = new Criteria(Column.getColumn("InvDiskSpaceAlertPercent", "ALERT_TYPE_ID"), alertType, QueryConstants.EQUAL);
            Criteria criCustomer = new Criteria(Column.getColumn("InvDiskSpaceAlertPercent", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            Criteria cri = criAlertType.and(criCustomer);
            DataObject dObj = SyMUtil.getPersistence().get("InvDiskSpaceAlertPercent", cri);
            if(!dObj.isEmpty()){
                // The value is cast to Integer and unboxed; a null column value would throw here
                // and also end in the -1 result.
                alertPercent = (Integer) dObj.getRow("InvDiskSpaceAlertPercent").get("DISK_SPACE_ALERT_PERCENT");
            }
        }catch(Exception ex){
            SyMLogger.error(logger, className, methodName, "Exception occured at AlertsUtil-getDiskSpaceAlertPercent  ", ex); 
        }
        return alertPercent;
    }
    
   /**
    * Same upsert as updateDiskSpaceAlert, against InvLicPercent and its LIC_PERCENTAGE column; a
    * disabled alert leaves any stored row untouched.
    */
   @Override   
    public void updateLicPercent(long customerId, Long alertType, int percent, Boolean isAlertEnabled) {
    String methodName = "updateLicPercent";
    try {
            if(isAlertEnabled){
                Criteria criAlertType = new Criteria(Column.getColumn("InvLicPercent", "ALERT_TYPE_ID"), alertType, QueryConstants.EQUAL);
                Criteria criCustomer = new Criteria(Column.getColumn("InvLicPercent", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                Criteria cri = criAlertType.and(criCustomer);
                DataObject dObj = SyMUtil.getPersistence().get("InvLicPercent", cri);
                if (dObj.isEmpty()) {
                    Row row = new Row("InvLicPercent");
                    row.set("CUSTOMER_ID", customerId);
                    row.set("ALERT_TYPE_ID", alertType);
                    row.set("LIC_PERCENTAGE", percent);
                    dObj.addRow(row);
                   SyMUtil.getPersistence().add(dObj);
                   }
                else {
                    Row row = dObj.getRow("InvLicPercent");
                    row.set("CUSTOMER_ID", customerId);
                    row.set("ALERT_TYPE_ID", alertType);
                    row.set("LIC_PERCENTAGE", percent);
                    dObj.updateRow(row);
                    SyMUtil.getPersistence().update(dObj);
                }
            }
        }catch (Exception ex) {
            SyMLogger.error(logger, className, methodName, "Exception occured at AlertsUtil-updateLicPercent  ", ex); 
        }
    }
    
    /**
     * Reads LIC_PERCENTAGE for the customer and alert type, returning -1 when there is no row or
     * the read fails.
     */
    @Override  
    public int getLicPercent(long customerId, Long alertType){
        String methodName = "getLicPercent";
        int alertpercent = -1;
    try {
            Criteria criAlertType = new Criteria(Column.getColumn("InvLicPercent", "ALERT_TYPE_ID"), alertType, QueryConstants.EQUAL);
            Criteria criCustomer = new Criteria(Column.getColumn("InvLicPercent", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            Criteria cri = criAlertType.and(criCustomer);
            DataObject dObj = SyMUtil.getPersistence().get("InvLicPercent", cri);
            if(!dObj.isEmpty()){
                alertpercent = (Integer) dObj.getRow("InvLicPercent").get("LIC_PERCENTAGE");
            }
        }catch(Exception ex){
            SyMLogger.error(logger, className, methodName, "Exception occured at AlertsUtil-updateLicPercent  ", ex); 
        }
        return alertpercent;
    }

    /**
     * Certificate-alert days are kept per technician as well as per customer and alert type, so
     * two technicians of one customer can hold different values; -1 means none is stored or the
     * read failed.
     */
    @Override
    public int getCertificateAlertDays(Long customerId, Long technicianID, Long alertType) {
        String methodName = "getCertificateAlertDays";
        int certificateAlertDays = -1;
    try{
            Criteria criAlertType = new Criteria(Column.getColumn("InvCertificateAlert", "ALERT_TYPE_ID"), alertType, QueryConstants.EQUAL);
            Criteria criCustomer = new Criteria(Column.getColumn("InvCertificateAlert", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            Criteria criTech = new Criteria(Column.getColumn("InvCertificateAlert", "TECH_ID"), technicianID, QueryConstants.EQUAL);
            Criteria cri = criAlertType.and(criCustomer).and(criTech);
            DataObject dObj = SyMUtil.getPersistence().get("InvCertificateAlert", cri);
            if(!dObj.isEmpty()){
                certificateAlertDays = (Integer) dObj.getRow("InvCertificateAlert").get("CERTIFICATE_ALERT_DAYS");
            }
        }catch(Exception ex){
            SyMLogger.error(logger, className, methodName, "Exception while fetching certificate alert days  ", ex); 
        }
        return certificateAlertDays;
    }
    
    /**
     * Upserts CERTIFICATE_ALERT_DAYS keyed by customer, technician and alert type; as with the
     * other setters, a disabled alert writes nothing.
     */
    @Override
    public void updateCertificateAlert(Long customerId, Long technicianID, int certificateAlertDays, Long alertType, Boolean isAlertEnabled){
        String methodName = "updateCertificateAlert";
    try {  
            if(isAlertEnabled){
                Criteria criAlertType = new Criteria(Column.getColumn("InvCertificateAlert", "ALERT_TYPE_ID"), alertType, QueryConstants.EQUAL);
                Criteria criCustomer = new Criteria(Column.getColumn("InvCertificateAlert", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                Criteria criTech = new Criteria(Column.getColumn("InvCertificateAlert", "TECH_ID"), technicianID, QueryConstants.EQUAL);
                Criteria cri = criAlertType.and(criCustomer).and(criTech);
                DataObject dObj = SyMUtil.getPersistence().get("InvCertificateAlert", cri);
                if (dObj.isEmpty()) {
                   Row row = new Row("InvCertificateAlert");
                   row.set("CUSTOMER_ID", customerId);
                   row.set("ALERT_TYPE_ID", alertType);
                   row.set("TECH_ID" , technicianID);
                   row.set("CERTIFICATE_ALERT_DAYS", certificateAlertDays);
                   dObj.addRow(row);
                   SyMUtil.getPersistence().add(dObj);
                }
                else {
                    Row row = dObj.getRow("InvCertificateAlert");
                    row.set("CUSTOMER_ID", customerId);
                    row.set("ALERT_TYPE_ID", alertType);
                    row.set("TECH_ID" , technicianID);
                    row.set("CERTIFICATE_ALERT_DAYS", certificateAlertDays);
                    dObj.updateRow(row);
                    SyMUtil.getPersistence().update(dObj);
                }
            }   
        }catch (Exception ex) {
            SyMLogger.error(logger, className, methodName, "Exception occurred while updating certificate alerts", ex); 
        }       
    }
    
    /**
     * Unlike the other setters, this one also maintains the per-license tracking rows, and it
     * deletes the settings when the alert is disabled.
     */
    @Override
       public void updateLicenseAlert(Long customerId, Long technicianID, int licenseAlertDays,int warningAlertDays, Long alertType, Boolean isAlertEnabled){
        String methodName = "updateLicenseAlert";
    try {  
            if(isAlertEnabled){
               // A warning-day count of zero switches the warning stage off. Any other value,
               // negative ones included, switches it on; this flag seeds the WARNING_ALERT_SENT
               // column of the tracking rows.
               Boolean isWarringAlertActivated =null;
                if(warningAlertDays==0){
                    isWarringAlertActivated = false;
                }else{
                    isWarringAlertActivated = true;
                }
                Criteria criAlertType = new Criteria(Column.getColumn("InvLicenseExpiryAlert", "ALERT_TYPE_ID"), alertType, QueryConstants.EQUAL);
                Criteria criCustomer = new Criteria(Column.getColumn("InvLicenseExpiryAlert", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                Criteria criTech = new Criteria(Column.getColumn("InvLicenseExpiryAlert", "TECH_ID"), technicianID, QueryConstants.EQUAL);
                Criteria cri = criAlertType.and(criCustomer).and(criTech);
                DataObject dObj = SyMUtil.getPersistence().get("InvLicenseExpiryAlert", cri);
                if (dObj.isEmpty()) {
                   Row row = new Row("InvLicenseExpiryAlert");
                   row.set("CUSTOMER_ID", customerId);
                   row.set("ALERT_TYPE_ID", alertType);
                   row.set("TECH_ID" , technicianID);
                   row.set("LICENSE_INFO_ALERT_DAYS", licenseAlertDays);
                   row.set("LICENSE_WARNING_ALERT_DAYS", warningAlertDays);
                   // The tracking rows are written by their own add call before the settings row
                   // is added below, so they are stored separately from it.
                   addCustomerTechSWLicenseRel(customerId, technicianID, isWarringAlertActivated);
                   dObj.addRow(row);
                   SyMUtil.getPersistence().add(dObj);
                }
                else {
                      Row oldRow = dObj.getFirstRow("InvLicenseExpiryAlert");
                      // The stored Integers are unboxed, so day counts are compared by value.
                      // Tracking rows are rebuilt only when either count changed, which resets
                      // their sent flags, while saving identical values keeps them. Example:
                      // stored 30 and 7, saved 30 and 7 leaves the rows alone; saved 15 and 7
                      // deletes and re-creates them.
                      if(((Integer)oldRow.get("LICENSE_INFO_ALERT_DAYS")) != licenseAlertDays || ((Integer)oldRow.get("LICENSE_WARNING_ALERT_DAYS")) != warningAlertDays){
                          deleteCustomerTechSWLicenseRel(customerId, technicianID);
                          addCustomerTechSWLicenseRel(customerId, technicianID, isWarringAlertActivated);
                      }
                      
                      // Both day counts are written back even when unchanged; customer, technician
                      // and alert type stay as matched.
                      oldRow.set("LICENSE_INFO_ALERT_DAYS", licenseAlertDays);
                    oldRow.set("LICENSE_WARNING_ALERT_DAYS", warningAlertDays);
                    dObj.updateRow(oldRow);
                    SyMUtil.getPersistence().update(dObj);
                }
            }else if(!isAlertEnabled){
                     deleteCustomerTechSWLicenseRel(customerId, technicianID);
                     Criteria customerCriteria = new Criteria(Column.getColumn("InvLicenseExpiryAlert", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                     customerCriteria = customerCriteria.and(new Criteria(Column.getColumn("InvLicenseExpiryAlert", "TECH_ID"), technicianID, QueryConstants.EQUAL));
                     // The delete criteria hold only customer and technician, so every
                     // InvLicenseExpiryAlert row of that pair is removed, whatever its alert type.
                     DataAccess.delete("InvLicenseExpiryAlert", customerCriteria);
           }
        }catch (Exception ex) {
            SyMLogger.error(logger, className, methodName, "Exception occurred while updating license alerts", ex); 
        }       
    }
       
    /**
     * Builds one InvCustomerTechSWLicenseRel row per license-details row the query returns for the
     * customer, then stores them in one add call. It removes no existing rows, which is why
     * updateLicenseAlert calls deleteCustomerTechSWLicenseRel before it when rebuilding. Failures
     * are logged and not rethrown.
     */
    public void addCustomerTechSWLicenseRel(Long customerId, Long technicianID, Boolean isWarringAlertActivated){
        String methodName = "addCustomerTechSWLicenseRel";
    try {  
                boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
                List writeAccessList = DMUserHandler.getLoginIDsForAAARoleName( "Inventory_Write" );
                List allComputerManagedList = DMUserHandler.getLoginIDsForAAARoleName( "All_Managed_Computer" );
                // removeAll changes the returned write-access list in place, leaving login IDs
                // that hold Inventory_Write but not All_Managed_Computer; only those technicians
                // get the narrowed license set below.
                writeAccessList.removeAll( allComputerManagedList);
                DataObject custTechLicenseDO = new WritableDataObject();
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSWLicense"));
                Join detailsTableJoin = new Join("InvSWLicense", "InvSWLicenseDetails", new String[]{"LICENSE_ID"}, new String[]{"LICENSE_ID"}, 2);
                selectQuery.addJoin(detailsTableJoin) ;
                Criteria critCust = new Criteria( Column.getColumn( "InvSWLicense", "CUSTOMER_ID" ),customerId,0);
                critCust = critCust.and(new Criteria(Column.getColumn("InvSWLicenseDetails", "EXPIRY_DATE"),0,1));
                    // Outside MSP mode, a technician in that list gets rows only for licenses
                    // linked through InvLicenseToSWRel to software listed for them in
                    // InvTechSWSummary. In MSP mode, and for every other technician, all matching
                    // licenses of the customer are used.
                    if ( !isMSP){
                        if(writeAccessList.contains(technicianID)){
                            selectQuery.addJoin(new Join("InvSWLicense", "InvLicenseToSWRel",new String[]{"LICENSE_ID"}, new String[]{"LICENSE_ID"}, 2));
                            selectQuery.addJoin(new Join("InvLicenseToSWRel", "InvTechSWSummary", new String[]{"MANAGED_SW_ID"}, new String[]{"SOFTWARE_ID"}, 2));
                            critCust=critCust.and(new Criteria(Column.getColumn("InvTechSWSummary", "TECH_ID"),technicianID,0));
                        }
                    }
                selectQuery.setCriteria(critCust);
                selectQuery.addSelectColumn(Column.getColumn("InvSWLicense", "LICENSE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("InvSWLicenseDetails", "LICENSE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("InvSWLicenseDetails", "LICENSE_DETAILS_ID"));
                selectQuery.addSelectColumn(Column.getColumn("InvSWLicenseDetails", "EXPIRY_DATE"));
                selectQuery.addSelectColumn(Column.getColumn("InvSWLicense", "CUSTOMER_ID"));
                // The InvSWLicense columns are selected alongside, but only the
                // InvSWLicenseDetails rows are turned into tracking rows.
                DataObject licenseDetailsDO = SyMUtil.getPersistence().get(selectQuery);
                if(licenseDetailsDO != null){
                 Iterator iterate = licenseDetailsDO.getRows("InvSWLicenseDetails");
                   while(iterate.hasNext()){
                        Row licenseDetailsRow = (Row)iterate.next();
                        Row row = new Row("InvCustomerTechSWLicenseRel");
                        row.set("CUSTOMER_ID", customerId);
                        row.set("TECH_ID", technicianID);
                        row.set("LICENSE_DETAILS_ID" , licenseDetailsRow.get("LICENSE_DETAILS_ID"));
                        // INFO_ALERT_SENT always starts false, so the info stage begins as not yet
                        // sent for every license.
                        row.set("INFO_ALERT_SENT", false);
                        // Both branches store the negation of the flag. An active warning stage
                        // starts with WARNING_ALERT_SENT false, while a switched-off one starts
                        // with it true, recorded as already sent. Example: warningAlertDays 7
                        // gives false, and 0 gives true.
                        if(isWarringAlertActivated){
                            row.set("WARNING_ALERT_SENT", !isWarringAlertActivated);
                        }else{
                            row.set("WARNING_ALERT_SENT", !isWarringAlertActivated);                            
                        }
                       custTechLicenseDO.addRow(row);
                   }
                   // Called even when no license matched, in which case the data object holds no
                   // rows.
                   SyMUtil.getPersistence().add(custTechLicenseDO);
                }
       }catch (Exception ex) {
            SyMLogger.error(logger, className, methodName, "Exception occurred while updating CustomerTechSWLicenseRel table", ex); 
        }   
      }
    
    /**
     * Removes every tracking row of the customer and technician, whatever the license. Failures
     * are only logged, so callers carry on; updateLicenseAlert, for instance, still adds fresh
     * rows afterward.
     */
    public void deleteCustomerTechSWLicenseRel(Long customerId, Long technicianID){
            String methodName = "deleteCustomerTechSWLicenseRel";
    try {
        Criteria customerCriteria = new Criteria(Column.getColumn("InvCustomerTechSWLicenseRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        customerCriteria = customerCriteria.and(new Criteria(Column.getColumn("InvCustomerTechSWLicenseRel", "TECH_ID"), technicianID, QueryConstants.EQUAL));
        DataAccess.delete("InvCustomerTechSWLicenseRel", customerCriteria);
            }catch (Exception ex) {
            SyMLogger.error(logger, className, methodName, "Exception occurred while delete CustomerTechSWLicenseRel table", ex); 
        }
    }    
    
    /**
     * Returns a map where licenseAlertWarningDays is always present and 0 by default, while
     * licenseAlertInfoDays appears only when a settings row exists. Example: with no row, or after
     * a failed read, the result is just {licenseAlertWarningDays=0}.
     */
    @Override
    public HashMap getLicenseAlertDays(Long customerId, Long technicianID, Long alertType) {
        String methodName = "getCertificateAlertDays";
        HashMap licenseAlertsDays = new  HashMap();
        licenseAlertsDays.put("licenseAlertWarningDays",0);
    try{
            Criteria criAlertType = new Criteria(Column.getColumn("InvLicenseExpiryAlert", "ALERT_TYPE_ID"), alertType, QueryConstants.EQUAL);
            Criteria criCustomer = new Criteria(Column.getColumn("InvLicenseExpiryAlert", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            Criteria criTech = new Criteria(Column.getColumn("InvLicenseExpiryAlert", "TECH_ID"), technicianID, QueryConstants.EQUAL);
            Criteria cri = criAlertType.and(criCustomer).and(criTech);
            DataObject dObj = SyMUtil.getPersistence().get("InvLicenseExpiryAlert", cri);
            if(!dObj.isEmpty()){
            licenseAlertsDays.put("licenseAlertInfoDays",(Integer) dObj.getRow("InvLicenseExpiryAlert").get("LICENSE_INFO_ALERT_DAYS"));
            licenseAlertsDays.put("licenseAlertWarningDays",(Integer) dObj.getRow("InvLicenseExpiryAlert").get("LICENSE_WARNING_ALERT_DAYS"));
            }
        }catch(Exception ex){
            SyMLogger.error(logger, className, methodName, "Exception while fetching license alert days  ", ex); 
        }
        return licenseAlertsDays;
    }
    
    /**
     * Loads the InvComputer row for the resource and derives used space and percentages from
     * TOTAL_SIZE_GB and FREE_SPACE_GB. DataAccessException is logged and rethrown as SyMException
     * with code 1001; other runtime exceptions are not wrapped and propagate as they are.
     */
    public Hashtable getDiskInfo(long resourceID) throws SyMException{
        logger.log(Level.INFO, "Inventory Management : Entered into AlertsUtil.getDiskInfo()");
        try{
        SelectQuery query = new SelectQueryImpl(Table.getTable("InvComputer"));
        // Selects every column of InvComputer, though only the two size columns are read.
        query.addSelectColumn(Column.getColumn(null,"*"));
        Criteria criteria = new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"),resourceID,0);
        if( criteria != null){
            query.setCriteria(criteria);
        }
        DataObject dataObject = SyMUtil.getPersistence().get(query);
        Hashtable diskHash = new Hashtable();
        Row row = dataObject.getRow("InvComputer");
        int totalSize = (Integer)row.get("TOTAL_SIZE_GB");
        int freeSpace = (Integer)row.get("FREE_SPACE_GB");
        int usedSpace = (totalSize - freeSpace);
        // usedSpace * 100 is integer arithmetic done before the float division. Example: total 100
        // and free 25 give used 75, percentUsed 75.0 and percentFree 25.0; total 3 and free 1 give
        // 66.666664 and 33.333332. A TOTAL_SIZE_GB of 0 yields NaN or infinite percentages rather
        // than an exception.
        float percentUsed = (usedSpace * 100)/(float)totalSize;
        float percentFree = (freeSpace * 100)/(float)totalSize;
        
        // Sizes go in as Integer and percentages as Float, so readers of the table must cast to
        // those types.
        diskHash.put("totalSize", totalSize);
        diskHash.put("freeSpace", freeSpace);
        diskHash.put("usedSpace", usedSpace);
        diskHash.put("percentUsed", percentUsed);
        diskHash.put("percentFree", percentFree);
        
        logger.log(Level.INFO, "Inventory Management : Disk Info Hash : "+diskHash);
        
        return diskHash;
        }
        catch (DataAccessException exp) {
            logger.log(Level.WARNING, "Inventory Management : DataAccessException while getting disk info...", exp);
           throw new SyMException(1001,exp);
        }
    }

    /** The customer's subject and description of the alert's mail, as getCustomerKeyDescription(customerId, alertType, null). */
    public Properties getCustomerKeyDescription(long customerId, Long alertType) {
        return getCustomerKeyDescription(customerId, alertType, null);
    }

    /**
     * The "subject" and "description" (URL-encoded, as the mail senders decode them) of the EMAIL
     * medium of the alert's notification template: the template the technician chose for the
     * customer, else the default template of the alert's event sub category. Empty when there is
     * no such template or it cannot be read.
     */
    public Properties getCustomerKeyDescription(long customerId, Long alertType, Long technicianID) {
        String methodName = "getCustomerKeyDescription";
        Properties subDescProp = new Properties();
        try {
            TemplatesUtil templatesUtil = new TemplatesUtil();
            // The alert type is mapped to an event code and then to a notification subcategory; if
            // either lookup throws, the catch below leaves the properties empty.
            Long subCategoryID = templatesUtil.getSubCategoryIDForEventCode(InvAlertsConvertor.newInstance().getEventCode(alertType));
            // -1 marks that no template was chosen. It stays -1 when technicianID is null, so such
            // callers always get the subcategory default.
            Long templateID = -1L;
            if (technicianID != null) {
                templateID = templatesUtil.getTemplateIDForUser(subCategoryID, DMUserHandler.getUserID(technicianID), customerId);
            }
            // templateID is a Long, so comparing it with -1 unboxes it and compares by value; a -1
            // from getTemplateIDForUser also falls back to the default template.
            if (templateID == -1) {
                templateID = templatesUtil.getDefaultTemplateForSubCategory(subCategoryID);
            }
            DataObject mediumDO = new MediumDAOUtil().getMediumDetailsForTemplates(templateID);
            // Of the template's medium rows, only the one whose MEDIUM_ID is the EMAIL medium is
            // used; when none matches, both keys stay unset.
            Row mediumRow = mediumDO.getRow("TemplateToMediumRel", new Criteria(Column.getColumn("TemplateToMediumRel", "MEDIUM_ID"), templatesUtil.getMediumIdByName("EMAIL"), QueryConstants.EQUAL));
            if (mediumRow != null) {
                JSONObject mediumData = new JSONObject((String) mediumRow.get("MEDIUM_DATA"));
                // URLEncoder with UTF-8 turns spaces into "+" and other reserved characters into
                // percent escapes. Example: "Disk low!" becomes "Disk+low%21".
                subDescProp.setProperty("subject", URLEncoder.encode(mediumData.optString("subject"), "UTF-8"));
                subDescProp.setProperty("description", URLEncoder.encode(mediumData.optString("description"), "UTF-8"));
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, className, methodName, "Exception while getting the alert mail subject and description", ex);
        }
        return subDescProp;
    }
}
