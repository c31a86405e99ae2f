/*
 * Records native-component package rows sent in an agent DataObject into the
 * NativeComponentPackageInfo table and tracks each package's download state in
 * NativeComponentPackageDownloadStatus. addNativeComponentPackageInfo either inserts a new package
 * row or overwrites a matching one whose stored checksum differs, then passes the package ID to
 * addOrUpdatePacDloadStatus, which creates or moves that package's status row. The
 * updatePacDloadStatus overloads write status, size, time and remarks for a package, and two of
 * them insert a row when none exists. generateAgentDependenciesXml exports the joined package and
 * status rows to an XML file and refreshes customer metadata, while the remaining helpers read or
 * recompute checksums, check file presence and set up the NativeComponentTask scheduler.
 */
package com.adventnet.sym.server.nativecomponent.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.uems.patch_mgmt.common.util.PatchMetaUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Database work here mostly runs inside try blocks that log or print exceptions, so a failure
 * shows up as a skipped step, a null DataObject or an empty result rather than as a thrown
 * exception.
 */
public class NativeComponentUtil {

    private Logger logger = Logger.getLogger("PatchManagementLogger");
    private Logger patchdownloadlogger = Logger.getLogger("PatchDownloadLogger");
    /**
     * Shared instance, created lazily by getInstance; the constructor is public, so separate
     * instances can still be made directly.
     */
    private static NativeComponentUtil nativeComponentUtil = null;
    private static String sourceClass = "NativeComponentUtil";
    
    public NativeComponentUtil() {
    }
    
    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static NativeComponentUtil getInstance(){
        if(nativeComponentUtil == null){
            nativeComponentUtil = new NativeComponentUtil();
        }
        return nativeComponentUtil;
    }
    
    /**
     * Each incoming row is matched against stored rows by FLAVOR_ID, PACKAGE_NAME and URL. With no
     * match a new package row and a status row are inserted. With a match, the stored row is
     * overwritten only when its checksum changed, and the download status is then reset.
     */
    public void addNativeComponentPackageInfo(DataObject agentDO) {
        try {
            // A null DataObject, an empty one or one without the NativeComponentPackageInfo table
            // is not processed; it only produces the warning in the else branch.
            if (agentDO != null && !agentDO.isEmpty() && agentDO.containsTable("NativeComponentPackageInfo")) {
                Iterator packageDependencyDetails = agentDO.getRows("NativeComponentPackageInfo");
                while (packageDependencyDetails.hasNext()) {
                    Row agentRow = (Row) packageDependencyDetails.next();
                    String package_name = (String) agentRow.get("PACKAGE_NAME");
                    String url = (String) agentRow.get("URL");
                    String checksum = (String)agentRow.get("CHECKSUM");
                    
                    // 0 = equal, 2 = like
                    Criteria flavour_idCrit = new Criteria(Column.getColumn("NativeComponentPackageInfo", "FLAVOR_ID"), agentRow.get("FLAVOR_ID"), QueryConstants.EQUAL);
                    Criteria package_nameCrit = new Criteria(Column.getColumn("NativeComponentPackageInfo", "PACKAGE_NAME"), package_name, QueryConstants.EQUAL, false);
                    // URL is compared with LIKE, so any wildcard characters inside the incoming
                    // URL act as patterns rather than literal text.
                    Criteria urlCrit = new Criteria(Column.getColumn("NativeComponentPackageInfo", "URL"), url, QueryConstants.LIKE, false);
                    SelectQuery query = new SelectQueryImpl(Table.getTable("NativeComponentPackageInfo"));
                    query.addSelectColumn(Column.getColumn("NativeComponentPackageInfo", "*"));
                    query.setCriteria(flavour_idCrit.and(package_nameCrit).and(urlCrit));
                    // Several stored rows could satisfy these criteria; only the one returned by
                    // getRow below is read and updated.
                    DataObject packageDO = SyMUtil.getPersistence().get(query);
                    if (packageDO != null && !packageDO.isEmpty()) {
                        
                        Row existrow=packageDO.getRow("NativeComponentPackageInfo");
                        Long package_id=(Long)existrow.get("PACKAGE_ID");
                        String existChecksum=(String)existrow.get("CHECKSUM");
                        String existUrl=(String)existrow.get("URL");
                        
                        boolean isPacUpdated=false;
                        // The update path needs a non-empty stored checksum that differs ignoring
                        // case. Example: stored "AB12" and incoming "ab12" count as equal, so
                        // nothing is written. A null or empty stored checksum also leaves the row
                        // and its status untouched.
                        if(existChecksum !=null && !existChecksum.isEmpty() && !checksum.equalsIgnoreCase(existChecksum)){
                                                   
                            String product_id = (String) agentRow.get("PRODUCT_ID");
                            // PRODUCT_ID arrives as a string and is stored as an int, with null or
                            // empty becoming 0. A non-numeric value throws NumberFormatException
                            // into the outer catch, which stops the loop, so later incoming rows
                            // are not processed.
                            if (product_id != null && !product_id.isEmpty()) {
                            	existrow.set("PRODUCT_ID", Integer.parseInt((String) agentRow.get("PRODUCT_ID")));
                            } else {
                            	existrow.set("PRODUCT_ID", 0);
                            }
                            existrow.set("URL", agentRow.get("URL"));
                            existrow.set("SIZE", agentRow.get("SIZE"));
                            existrow.set("CHECKSUM", agentRow.get("CHECKSUM"));
                            existrow.set("CHECKSUM_TYPE", agentRow.get("CHECKSUM_TYPE"));
                            isPacUpdated=true;
                            }
                        // The row is persisted first, and only then is the status updated with
                        // isPacUpdated true, so the status change follows the new URL, size and
                        // checksum.
                        if(isPacUpdated){
                            packageDO.updateRow(existrow);
                            SyMUtil.getPersistence().update(packageDO);
                            addOrUpdatePacDloadStatus(package_id,true);
                            }

                        // This warning is logged for every matched row, whether or not the
                        // checksum branch changed anything.
                        logger.log(Level.WARNING, "NativeComponentPackageInfo already exists for package name: " + package_name + "\t . redownload status updated");
                    } else {
                        // Insert path. FLAVOR_ID is copied only here because a matched row already
                        // holds the same flavor ID from the criteria.
                        packageDO = SyMUtil.getPersistence().constructDataObject();
                        Row packageRow = new Row("NativeComponentPackageInfo");
                        packageRow.set("PACKAGE_NAME", agentRow.get("PACKAGE_NAME"));
                        String product_id = (String) agentRow.get("PRODUCT_ID");
                        if (product_id != null && !product_id.isEmpty()) {
                        	packageRow.set("PRODUCT_ID", Integer.parseInt((String) agentRow.get("PRODUCT_ID")));
                        } else {
                        	packageRow.set("PRODUCT_ID", 0);
                        }
                        packageRow.set("URL", agentRow.get("URL"));
                        packageRow.set("SIZE", agentRow.get("SIZE"));
                        packageRow.set("FLAVOR_ID", agentRow.get("FLAVOR_ID"));
                        packageRow.set("CHECKSUM", agentRow.get("CHECKSUM"));
                        packageRow.set("CHECKSUM_TYPE", agentRow.get("CHECKSUM_TYPE"));
                        packageDO.addRow(packageRow);
                        // add returns the persisted DataObject, which carries the generated
                        // PACKAGE_ID that the next lines read back to create the status row.
                        packageDO = SyMUtil.getPersistence().add(packageDO);
                        Row newrow=packageDO.getRow("NativeComponentPackageInfo");
                         Long package_id=(Long)newrow.get("PACKAGE_ID");
                         // With isPacUpdated false, addOrUpdatePacDloadStatus writes a status only
                         // when no status row exists for this ID, which is the expected case for a
                         // new package.
                         addOrUpdatePacDloadStatus(package_id,false);
                        logger.log(Level.WARNING, "NativeComponentPackageInfo created ");
                    }
                }
                
            } else {
                logger.log(Level.WARNING, "Invalid DO sent for addNativeComponentPackageInfo :" + agentDO);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in addNativeComponentPackageInfo", ex);
        }
    }
    
    /**
     * Ensures the NativeComponentTask schedule exists and runs. An existing schedule is re-enabled
     * if it is disabled and otherwise left as is. A new one is created only when DS direct
     * download is off, so with it on and no schedule, nothing is created.
     */
    public void createNativeMessageScheduler() {
        String schedulerName = "NativeComponentTask";
        try {
            String className = "com.adventnet.sym.server.nativecomponent.task.NativeComponentTask";
            boolean scheduleExists = ApiFactoryProvider.getSchedulerAPI().isScheduleCreated(schedulerName);
            if (scheduleExists) {
                boolean isDisabled = ApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled(schedulerName);
                if (isDisabled) {
                    ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.ENABLE, schedulerName);
                }
                return;
            }
            if (!PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                // Properties passed to the scheduler API: schType "Hourly" with timePeriod 10 and
                // unitOfTime minutes, with missed runs skipped. The new schedule is then enabled
                // explicitly at the next step.
                HashMap schedulerProps = new HashMap();
                schedulerProps.put("workEngineId", "PatchManagement");
                schedulerProps.put("operationType", String.valueOf(5));
                schedulerProps.put("workflowName", "NativeComponentWorkFlow");
                schedulerProps.put("schedulerName", schedulerName);
                schedulerProps.put("taskName", "NativeComponentTask");
                schedulerProps.put("className", className);
                schedulerProps.put("description", "Native Message Handler Task");
                schedulerProps.put("schType", "Hourly");
                schedulerProps.put("timePeriod", "10");
                schedulerProps.put("unitOfTime", "minutes");
                schedulerProps.put("skip_missed_schedule", "true");
                ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
                ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.ENABLE, schedulerName);
                logger.log(Level.INFO, "Scheduler created successfully for " + schedulerName);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception thrown while creating "
                    + schedulerName, ex);
        }
    }
    
    /**
     * Adjusts a package's status after its info row was added or changed. With no status row, 224
     * is inserted whatever the flag says. With an existing row and the flag true, 220 becomes 225
     * and keeps the other columns, 222 or 223 becomes 224 with size, time and remarks cleared, and
     * any other status stays. With the flag false and a row present, nothing is written.
     */
    public void addOrUpdatePacDloadStatus(Long packageID,Boolean isPacUpdated){
        Boolean isClearOtherColumns = false;
        try {
          DataObject existingDloadStatus = getExistingDloadStatus(packageID);
          // If the lookup failed and returned null, this call throws into the catch block and
          // nothing is written.
          if(!existingDloadStatus.isEmpty()){
             Row existingDloadStatusRow = existingDloadStatus.getFirstRow("NativeComponentPackageDownloadStatus");
            if(isPacUpdated){
               // STATUS_ID is cast to Integer, so the column must hold an Integer. Example: a
               // stored 222 with isPacUpdated true goes to the branch below and becomes 224 with
               // cleared columns.
               if((((Integer)existingDloadStatusRow.get("STATUS_ID")).intValue() == 220)){
                   updatePacDloadStatus(packageID,225,isClearOtherColumns);
               }else if((((Integer)existingDloadStatusRow.get("STATUS_ID")).intValue() == 222) ||
                       (((Integer)existingDloadStatusRow.get("STATUS_ID")).intValue() == 223)){
                   isClearOtherColumns = true;
                   updatePacDloadStatus(packageID,224,isClearOtherColumns);
               } 
            }
          }else {
              addPacDloadStatus(packageID,224);
          }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Returns every status row for the package ID, an empty DataObject when none exist, or null
     * when the query throws.
     */
    public DataObject getExistingDloadStatus(Long packageID){
        DataObject dataObject = null;
        try{
            dataObject = null;
            SelectQuery sq = new SelectQueryImpl(Table.getTable("NativeComponentPackageDownloadStatus"));
            sq.addSelectColumn(Column.getColumn("NativeComponentPackageDownloadStatus", "*"));
            Criteria criteria = new Criteria(Column.getColumn("NativeComponentPackageDownloadStatus", "PACKAGE_ID"),packageID , QueryConstants.EQUAL);
            sq.setCriteria(criteria);
            dataObject = SyMUtil.getPersistence().get(sq);
        }catch(Exception e){
            e.printStackTrace();
    }
    return dataObject;
    }
    
    /**
     * Inserts a status row holding only PACKAGE_ID and STATUS_ID; size, time and remarks are not
     * set here.
     */
    public void addPacDloadStatus(Long packageID,int statusID){
        try{
            DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
            Row pacDloadStatusRow = new Row("NativeComponentPackageDownloadStatus");
            pacDloadStatusRow.set("PACKAGE_ID",packageID);
            pacDloadStatusRow.set("STATUS_ID", statusID);
            dataObject.addRow(pacDloadStatusRow);
            SyMUtil.getPersistence().add(dataObject);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

   /**
    * Writes a full status for the package: status, size, time in whole seconds and remarks. It
    * inserts a row when none exists for the ID and otherwise updates the existing ones. Example: a
    * clock reading of 5,250 ms stores DOWNLOAD_TIME 5.
    */
   public void updatePacDloadStatus(Long packageID,int statusID,Long downloadSize,String remarks,Object remarkArgs){
       try{
           // This one remark key, matched ignoring case, is stored under a different key; every
           // other remark is stored as given.
           if(remarks != null && remarks.equalsIgnoreCase("desktopcentral.server.patch.dep_PACKAGE_download_success")){
               remarks = "dc.patch.download.Successfully_Downloaded";
           }
           // A failed lookup returns null, which throws here into the catch block, so no row is
           // written or updated.
           DataObject packDloadStatusDO = getPackDloadStatusDO(packageID);
           if(packDloadStatusDO.isEmpty()){
               DataObject dObj = SyMUtil.getPersistence().constructDataObject();
               Row statusRow = new Row("NativeComponentPackageDownloadStatus");
               statusRow.set("PACKAGE_ID", packageID);
               statusRow.set("STATUS_ID", statusID);
               statusRow.set("DOWNLOAD_SIZE", downloadSize);
               statusRow.set("DOWNLOAD_TIME", System.currentTimeMillis()/1000);
               statusRow.set("REMARKS", remarks);
               statusRow.set("REMARKS_ARGS", remarkArgs);
               dObj.addRow(statusRow);
               SyMUtil.getPersistence().add(dObj);
           } else{
               // The update matches on PACKAGE_ID alone, so every status row for that package
               // receives the same values.
               UpdateQuery updateQuery = new UpdateQueryImpl("NativeComponentPackageDownloadStatus");
               Criteria criteria = new Criteria(Column.getColumn("NativeComponentPackageDownloadStatus", "PACKAGE_ID"),packageID 
                       , QueryConstants.EQUAL);
               updateQuery.setCriteria(criteria);
               updateQuery.setUpdateColumn("STATUS_ID",statusID);
               updateQuery.setUpdateColumn("DOWNLOAD_SIZE",downloadSize);
               updateQuery.setUpdateColumn("DOWNLOAD_TIME",System.currentTimeMillis()/1000);
               updateQuery.setUpdateColumn("REMARKS",remarks);
               updateQuery.setUpdateColumn("REMARKS_ARGS",remarkArgs);
               SyMUtil.getPersistence().update(updateQuery);   
           }
        }catch(Exception e){
            e.printStackTrace();
        }
   }
   
   /**
    * Lighter overload that sets only STATUS_ID and DOWNLOAD_TIME, inserting a row when none
    * exists. On update, size and remarks keep their earlier values.
    */
   public void updatePacDloadStatus(Long packageID,int statusID){
       try{
           
           DataObject packDloadStatusDO = getPackDloadStatusDO(packageID);
           if(packDloadStatusDO.isEmpty()){
               DataObject dObj = SyMUtil.getPersistence().constructDataObject();
               Row statusRow = new Row("NativeComponentPackageDownloadStatus");
               statusRow.set("PACKAGE_ID", packageID);
               statusRow.set("STATUS_ID", statusID);
               statusRow.set("DOWNLOAD_TIME", System.currentTimeMillis()/1000);
               dObj.addRow(statusRow);
               SyMUtil.getPersistence().add(dObj);
           } else{
           UpdateQuery updateQuery = new UpdateQueryImpl("NativeComponentPackageDownloadStatus");
           Criteria criteria = new Criteria(Column.getColumn("NativeComponentPackageDownloadStatus", "PACKAGE_ID"),packageID 
                   , QueryConstants.EQUAL);
           updateQuery.setCriteria(criteria);
           updateQuery.setUpdateColumn("STATUS_ID",statusID);
           updateQuery.setUpdateColumn("DOWNLOAD_TIME",System.currentTimeMillis()/1000);
           SyMUtil.getPersistence().update(updateQuery);
       }
    }catch(Exception e){
        e.printStackTrace();
     }
   }
   
   /**
    * Update-only overload: unlike the other two it never inserts, so a package with no status row
    * stays without one. With isClearOtherColumns true it also resets size to 0, DOWNLOAD_TIME to
    * -1, REMARKS to "--" and REMARKS_ARGS to an empty string.
    */
   public void updatePacDloadStatus(Long packageID,int statusID,Boolean isClearOtherColumns){
       try{
           UpdateQuery updateQuery = new UpdateQueryImpl("NativeComponentPackageDownloadStatus");
           Criteria criteria = new Criteria(Column.getColumn("NativeComponentPackageDownloadStatus", "PACKAGE_ID"),packageID 
                   , QueryConstants.EQUAL);
           updateQuery.setCriteria(criteria);
           updateQuery.setUpdateColumn("STATUS_ID",statusID);
           if(isClearOtherColumns){
               updateQuery.setUpdateColumn("DOWNLOAD_SIZE", 0);
               updateQuery.setUpdateColumn("DOWNLOAD_TIME", -1);
               updateQuery.setUpdateColumn("REMARKS", "--");
               updateQuery.setUpdateColumn("REMARKS_ARGS", "");
           }
           SyMUtil.getPersistence().update(updateQuery);
       }catch(Exception e){
           e.printStackTrace();
        }
    }

    /**
     * Same PACKAGE_ID lookup as getExistingDloadStatus, kept private for the updatePacDloadStatus
     * overloads; returns null when the query throws.
     */
    private DataObject getPackDloadStatusDO(Long packID) {
        DataObject dataObject = null;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("NativeComponentPackageDownloadStatus"));
            sq.addSelectColumn(Column.getColumn("NativeComponentPackageDownloadStatus", "*"));
            sq.setCriteria(new Criteria(Column.getColumn("NativeComponentPackageDownloadStatus", "PACKAGE_ID"),packID , QueryConstants.EQUAL));
            dataObject = SyMUtil.getPersistence().get(sq);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataObject;
    }
    
    /**
     * Fetch checksum and checkType from NativeComponentPackageInfo with packageId
     * @param packageId
     * @return
     */
   public HashMap<String, String> getchecksumFromPackageInfo(Long packageId) {
        // Reads through ApiFactory.getEPMPersistence rather than SyMUtil. The map stays empty when
        // no row matches or the query fails, and its values can be null when the stored columns
        // are null.
        HashMap<String, String> checksum = new HashMap<String, String>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("NativeComponentPackageInfo"));
            Column checksumCol = Column.getColumn("NativeComponentPackageInfo", "CHECKSUM");
            Column checksumTypeCol = Column.getColumn("NativeComponentPackageInfo", "CHECKSUM_TYPE");
            Column packageIDCol = Column.getColumn("NativeComponentPackageInfo", "PACKAGE_ID");
            selectQuery.addSelectColumn(packageIDCol);
            selectQuery.addSelectColumn(checksumCol);
            selectQuery.addSelectColumn(checksumTypeCol);
            Criteria crt = new Criteria(Column.getColumn("NativeComponentPackageInfo", "PACKAGE_ID"), packageId, QueryConstants.EQUAL);
            selectQuery.setCriteria(crt);
            DataObject dobj = ApiFactory.getEPMPersistence().get(selectQuery);
            if (!dobj.isEmpty()) {
                Row row = dobj.getFirstRow("NativeComponentPackageInfo");
                checksum.put("CHECKSUM", (String) row.get("CHECKSUM"));
                checksum.put("CHECKSUM_TYPE", (String) row.get("CHECKSUM_TYPE"));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getting check sum from NativeComponentPackageInfo : ", e);
        }
        return checksum;
    }
    
        /**
         * Exports package info to clientDataDir/agent-resources/agent-dependencies.xml and then
         * refreshes customer metadata for all managed customers. Because of the inner join, a
         * package without a download status row is left out of the file.
         */
        public void generateAgentDependenciesXml() {
        String filename = "agent-dependencies.xml";
        String dirPath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + "agent-resources";
        String xmlFilePath = dirPath + File.separator + filename;
        try {
            SelectQuery packageInfo = new SelectQueryImpl(new Table("NativeComponentPackageInfo"));
            Join dwldStatusJoin = new Join("NativeComponentPackageInfo", "NativeComponentPackageDownloadStatus", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN);
            packageInfo.addJoin(dwldStatusJoin);
            packageInfo.addSelectColumn(Column.getColumn("NativeComponentPackageInfo", "*"));
            packageInfo.addSelectColumn(Column.getColumn("NativeComponentPackageDownloadStatus", "*"));
            DataObject metaDataDO = SyMUtil.getPersistence().get(packageInfo);
            DCMetaDataUtil.getInstance().generateXMLFile(metaDataDO, xmlFilePath, "agent-dependencies");
            // Same DCMetaDataUtil class as the import, written with its full name; the local
            // variable reuses the singleton fetched above.
            com.adventnet.sym.server.deploy.DCMetaDataUtil metaDataUtil = com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance();
            Long[] customerIds = CustomerInfoUtil.getInstance().getManagedCustomers();
            new PatchMetaUtil().addOrUpdateCustomerMeta("agent-dependencies", customerIds);//no i18n
            metaDataUtil.generateCustomerMetaData(customerIds);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in genernateMetaXml ", ex);
        }
    }
        /**
         * Builds the query outside the try block, so only the database call is guarded. Returns
         * null when that call throws and an empty DataObject when no package has the ID.
         */
        public DataObject getPackageInfoDO(Object pacID) {
        DataObject dobj = null;
        SelectQuery selectQuery = null; Criteria criteria = null;
         selectQuery = new SelectQueryImpl(new Table("NativeComponentPackageInfo"));
            selectQuery.addSelectColumn(Column.getColumn("NativeComponentPackageInfo", "*"));
            criteria = new Criteria(Column.getColumn("NativeComponentPackageInfo", "PACKAGE_ID"), pacID, QueryConstants.EQUAL);
        
        selectQuery.setCriteria(criteria);
        try {
            dobj = SyMUtil.getPersistence().get(selectQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dobj;
    }
        /**
         * A file counts as available only when it exists and its size is above zero, so an
         * existing zero-byte file returns false. There is no try block, so exceptions from the
         * file access API reach the caller.
         */
        public boolean checkFileAvailable(String storeDir, String fileName) {
        boolean file_status = false;
        boolean fileExists = ApiFactory.getFileAccessAPI().isFileExists(storeDir + File.separator + fileName);
        long fileSize = ApiFactory.getFileAccessAPI().getFileSize(storeDir + File.separator + fileName);
        if (fileExists && fileSize > 0) {
            logger.log(Level.INFO, "The file is already available in the store : " + fileName);
            file_status = true;
        }
        return file_status;
    }
        /**
         * Recomputes the checksum from the file at filePath and stores it with its type on the
         * package row. A null or empty checkSumType falls back to PatchUtil's default type. It
         * returns an empty string when no package row exists or the lookup failed, and the
         * computed value if hashing succeeded even when the later database update throws.
         */
        public String updatePackageChecksum(Long packageId, String filePath, String checkSumType) {
            String checksum = ""; DataObject packageInfoDO = null;
            try {
                packageInfoDO = getPackageInfoDO(packageId);
                if (!packageInfoDO.isEmpty()) {
                    checkSumType = (checkSumType != null) && !(checkSumType.equals("")) ? checkSumType : PatchUtil.getInstance().getDefaultCheckSumType();
                    checksum = PatchUtil.getInstance().getCheckSumByType(filePath, checkSumType);
                    Row packageInfoRow = packageInfoDO.getRow("NativeComponentPackageInfo");
                    packageInfoRow.set("CHECKSUM", checksum);
                    packageInfoRow.set("CHECKSUM_TYPE", checkSumType);
                    packageInfoDO.updateRow(packageInfoRow);
                    SyMUtil.getPersistence().update(packageInfoDO);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return checksum;
        }    
}
