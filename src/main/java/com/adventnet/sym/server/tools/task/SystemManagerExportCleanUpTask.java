/*
 * Scheduled task that prunes each customer's registry export files and their
 * SystemManagerExportHistory records, driven by every row of SystemManagerExportSettings. For each
 * customer it can run up to four steps in a fixed order. If enabled, day-based retention backs up
 * and deletes history rows older than the cutoff, then deletes their files. The temp subfolder is
 * then removed. If enabled, a size limit deletes files until the measured excess is covered.
 * Finally, empty subfolders are removed. Most failures are caught and logged inside each step, so
 * the scheduler never sees an exception from executeTask.
 */
package com.adventnet.sym.server.tools.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.tools.registry.RemRegistryFileDataHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.BackUpUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SystemManagerExportCleanUpTask - This class will be used to delete the registry export files
 * of each customer.
 */
public class SystemManagerExportCleanUpTask implements SchedulerExecutionInterface
{
   /**
    * Returned by toString and used as the prefix of the sourceMethod strings in the log messages
    * below.
    */
   public static final String TASK_NAME = "SystemManagerExportCleanUpTask";
   /**
    * Shared by every method of the task; all progress and failures are reported only through this
    * logger.
    */
   private Logger logger = Logger.getLogger("SystemManagerLogger");

   /**
    * executeTask - Overridden method which will be used to execute the task.
    * @param taskProps - additional info for executing task other than execution time.
    */
   @Override
   @SuppressWarnings("unchecked")
   public void executeTask(Properties taskProps) {
      // Logged as raw epoch milliseconds, not as a formatted date.
      Long startTime = System.currentTimeMillis();
      logger.log(Level.INFO,"######################## System Manager Export Cleanup Task is invoked at {0} ########################",startTime);
      try {
      // The inner try wraps the whole settings loop, so an exception that escapes a helper ends
      // the loop and later customers wait for the next run.
      try {
         String tableName = "SystemManagerExportSettings";
         // A null criteria makes the get return every settings row, so each configured customer is
         // processed in one pass.
         Criteria custCrit = null;

         DataObject resultDO = (DataObject)SyMUtil.getPersistence().get(tableName,custCrit);
         if(!resultDO.isEmpty()) {
            Iterator systemMgrSettingsItr = resultDO.getRows(tableName);
            while(systemMgrSettingsItr.hasNext()) {
               Row systemManagerSetRow = (Row)systemMgrSettingsItr.next();
               logger.log(Level.FINE, " -> SystemManager Settings row : {0}", systemManagerSetRow);

               Long customerId = (Long) systemManagerSetRow.get("CUSTOMER_ID");

               /* Delete export file based on num. of days */
               Integer isMaxDaysEnabled = (Integer) systemManagerSetRow.get("IS_MAX_DAYS_ENABLED");
               // Day-based cleanup runs before the size check, so files removed here are no longer
               // counted when the folder is measured.
               if(isMaxDaysEnabled == 1) {
                  Integer numOfDays = (Integer) systemManagerSetRow.get("NUM_OF_DAYS");
                  logger.log(Level.INFO,"******************* Delete on Number of Days *******************");
                  this.deleteExportOnDays(numOfDays, customerId);
               }

               // Runs for every customer regardless of the two flags, and before the size
               // measurement, so temp data does not count against the limit.
               this.clearExportDataFromTempFolder(customerId);

               /* Delete export file based on storage limit */
               Integer isMaxSpaceEnabled = (Integer) systemManagerSetRow.get("IS_MAX_SPACE_ENABLED");
               if(isMaxSpaceEnabled == 1) {
                  Integer maxSpaceAllocated = (Integer) systemManagerSetRow.get("MAX_SPACE");
                  logger.log(Level.INFO,"******************* Delete on Number of Max Space *******************");
                  deleteFilesOnSize(customerId, maxSpaceAllocated);
               }

               // Runs last so that folders emptied by the earlier steps are removed in the same
               // run.
               this.deleteEmptyFolder(customerId);
            }
         }
      } catch (Exception ex) {
         logger.log(Level.WARNING," Caught exception while executing SystemManagerSetRow Cleanup Task.{0}",ex);
      }
      } catch(Exception ex) {
         logger.log(Level.WARNING,"Caught exception while executing System Manager Export Cleanup Task.",ex);
      }
      Long endTime = new Long(System.currentTimeMillis());
      logger.log(Level.INFO,"######################## System Manager Export Cleanup Task is completed at {0} ########################",endTime);
   }

   /**
    * Nothing to interrupt: the task holds no running state between calls.
    */
   public void stopTask() throws Exception {

   }

   @Override
   public String toString() {
      return TASK_NAME;
   }

   /**
    * deleteFilesOnSize - Determine the folder size and call the method to
    *                     delete export files based on folder size.
    * @param custId - customer ID
    * @param exportMaintaingSize - Maximum allocated memory size
    */
   private void deleteFilesOnSize(Long custId, Integer exportMaintaingSize) {
      String sourceMethod = TASK_NAME+"::"+"deleteFilesOnSize";
      try {
         // The measured size covers everything under the customer's export directory, recursively,
         // not only files recorded in the history table.
         String server_home = RemRegistryFileDataHandler.getInstance().getRegistryExportDirectory(custId);
         long folderSize = getFolderSize(new File(server_home));
         logger.log(Level.FINE,"{0}The total size of the folder{1}", new Object[]{sourceMethod, Long.valueOf(folderSize)});   
         deleteExportFiles(folderSize,exportMaintaingSize, custId);  
      } catch(Exception e) {
         e.printStackTrace();
         logger.log(Level.WARNING,"{0}Exception Occured while Deleting export files based on size{1}",new Object[]{sourceMethod, e});
      }
   }

   /**
    * deleteExportFiles - Method which will delete export files based on folder size.
    * @param totalFileSize - Folder size in bytes
    * @param storageLimit - Maximum allocated storage size in GB
    * @param customerID - customer ID
    * @throws Exception
    */
   private void deleteExportFiles(Long totalFileSize, Integer storageLimit, Long customerID) throws Exception {
      String sourceMethod = TASK_NAME+"::"+"deleteExportFiles";
      try {
         // The 1024L factors force long arithmetic, so the int limit cannot overflow. For example,
         // a limit of 2 gives 2,147,483,648 bytes, which is above Integer.MAX_VALUE.
         Long exportSizeinBytes = storageLimit * 1024L * 1024L * 1024L;
         // At or below the limit, nothing is queried or deleted.
         if(totalFileSize > exportSizeinBytes) {
            // Example: a 2.5 GB folder under a 2 GB limit gives 2,684,354,560 − 2,147,483,648 =
            // 536,870,912 bytes to free.
            Long sizeToDelete = totalFileSize - exportSizeinBytes;

            SelectQuery query = new SelectQueryImpl(Table.getTable("SystemManagerExportHistory"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            // Ascending UNIQUE_ID, so rows with lower IDs are considered first.
            query.addSortColumn(new SortColumn("SystemManagerExportHistory", "UNIQUE_ID", true));
            Criteria criteria2 = new Criteria(Column.getColumn("SystemManagerExportHistory", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            query.setCriteria(criteria2);
            
            DataObject dataObject = (DataObject)SyMUtil.getPersistence().get(query);
            logger.log(Level.FINE,"{0} -> DataObject {1}",new Object[]{sourceMethod,dataObject});
            Iterator ite = dataObject.getRows("SystemManagerExportHistory");
            ArrayList filesDelList = new ArrayList();
            ArrayList exportList = new ArrayList();

            while(ite.hasNext()) {
               Row r = (Row)ite.next();
               logger.log(Level.FINE,"{0} -> Row of SystemManagerExportHistory{1}",new Object[]{sourceMethod, r});
               Long fileSize = (Long)r.get("FILE_SIZE");
               Long uniqueID = (Long)r.get("UNIQUE_ID");
               String filePath = (String)r.get("FILE_LOCATION");
               Integer fileStatus = (Integer) r.get("FILE_STATUS");
               // Greedy pick using the recorded FILE_SIZE rather than the size on disk. A file is
               // taken only if it fits in what is still to be freed, and rows with FILE_STATUS 1
               // are always skipped. With 100 bytes to free and sizes 150, 60, 50, the 150 is
               // skipped, the 60 is taken (40 left) and the 50 is skipped. The total freed
               // therefore never exceeds the excess and can fall short of it.
               if(sizeToDelete >= fileSize && fileStatus != 1) {
                  filesDelList.add(filePath);
                  exportList.add(uniqueID);
                  sizeToDelete = sizeToDelete - fileSize;
                  logger.log(Level.FINE,"{0} -> Remaining size to be deleted {1}", new Object[]{sourceMethod,sizeToDelete});
               }
            }
            logger.log(Level.INFO,"{0} -> Unique ID File List to be Deleted - {1}", new Object[]{sourceMethod, exportList.toString()});
            // True tells deletefiles to also remove the history rows of the files it managed to
            // delete.
            boolean check = true;
            deletefiles(filesDelList,exportList,check);
         }
      } catch(Exception e) {
         logger.log(Level.WARNING,"{0} Exception while deleting ExportFiles : {1}", new Object[]{sourceMethod, e});
      }
   }

   /**
    * deletefiles - Method to delete files from the file system.
    * @param fileListToDelete - list of files path to be deleted
    * @param uniqueIDList - store ID of the DB records to be deleted
    * @param check - used to handle the deletion based on size and number of days
    * @throws Exception
    */
   private void deletefiles(ArrayList fileListToDelete, ArrayList uniqueIDList, boolean check) throws Exception {
      String sourceMethod = TASK_NAME+"::"+"deletefiles";
      try {
         // The two lists are parallel: the n-th path belongs to the n-th ID, which is why index
         // advances once per path.
         Iterator itr = fileListToDelete.iterator();
         ArrayList failedIDList = new ArrayList();
         int index = 0;
         while(itr.hasNext()) {
            String filePath = itr.next().toString();
            Object uniqueID = uniqueIDList.get(index++);
            try {
               File file = new File(filePath);
               // A path that no longer exists is not added to the failed list, so its history row
               // is still treated as deletable.
               if(file.exists()) {
                  if(file.delete()) {
                     logger.log(Level.INFO,"{0}Export file deleted successfully and the filePath is : {1}", new Object[]{sourceMethod,filePath});
                  } else {
                     failedIDList.add(uniqueID);
                     logger.log(Level.WARNING,"{0}Export file could not be deleted and the filePath is : {1}", new Object[]{sourceMethod,filePath});
                  }
               }
            } catch(Exception e) {
               failedIDList.add(uniqueID);
               logger.log(Level.WARNING,"{0}Exception occurred While deleting Export files{1}",new Object[]{sourceMethod,e});
            }
         }
         // Mutates the caller's list, leaving only IDs whose files were deleted or already absent.
         // Rows for files that could not be deleted are kept.
         uniqueIDList.removeAll(failedIDList);
         // The day-based path passes false because it has already deleted its rows before calling
         // here.
         if(check) {
            this.deleteSystemManagerExportRow(uniqueIDList);
         }
      } catch (Exception e) {
         logger.log(Level.WARNING,sourceMethod + " -> Exception while deleting file : ",e);
      }
   }

   private void deleteSystemManagerExportRow(ArrayList uniqueIDList) throws DataAccessException {
      logger.log(Level.INFO,"The UNIQUE_ID List to be updated {0}",uniqueIDList);
      // An IN criteria over the surviving IDs, so all their rows are removed in a single delete
      // call.
      Criteria delCrit= new Criteria(Column.getColumn("SystemManagerExportHistory","UNIQUE_ID"),uniqueIDList.toArray(),QueryConstants.IN);
      DataAccess.delete("SystemManagerExportHistory",delCrit);
      logger.log(Level.INFO,"Deleted the rows uniqueIDList in SystemManagerExportHistory table");
   }

   /**
    * getFolderSize - Determine the folder size recursively using java.io.* methods.
    * @param folder - folder source path
    * @return - size of the folder
    */
   private long getFolderSize(File folder) {
      // Only file lengths are summed; directories contribute nothing themselves, and subfolders
      // are walked recursively.
      long totalSize = 0;
      File[] fileList = folder.listFiles();
      for(int i = 0; i < fileList.length; i++) {
         if(fileList[i].isDirectory()) {
            totalSize += getFolderSize(fileList[i]);
         } else {
            totalSize += fileList[i].length();
         }
      }
      return totalSize;
   }

   /**
    * deleteExportOnDays - Method to delete export files based on retain days configured.
    * @param noOfDays - number of retain days
    */
   private void deleteExportOnDays(Integer noOfDays, Long customerID) {
      String sourceMethod = "SystemManagerExportCleanUpTask::deleteExportOnDays";
      Long startTime = System.currentTimeMillis();
      // A null or -1 day count disables this cleanup entirely.
      if (!(noOfDays==null || noOfDays == -1)) {
         try {
            final Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(startTime);
            // Field 5 is Calendar.DATE, so this moves the clock back noOfDays days. For example,
            // 30 gives the instant exactly 30 days before startTime.
            cal.add(5, ((-1) * noOfDays));
            long deletionTime = cal.getTime().getTime();

            SelectQuery query = new SelectQueryImpl(Table.getTable("SystemManagerExportHistory"));
            // Strictly older than the cutoff and limited to this customer by the and() on the next
            // criteria.
            Criteria criteria1 = new Criteria(Column.getColumn("SystemManagerExportHistory", "EXPORT_TIME"), deletionTime, QueryConstants.LESS_THAN);
            Criteria criteria2 = new Criteria(Column.getColumn("SystemManagerExportHistory", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            criteria2 = criteria2.and(criteria1);
            query.addSelectColumn(Column.getColumn(null, "*"));
            SortColumn exportTimeCol = new SortColumn(Column.getColumn("SystemManagerExportHistory", "EXPORT_TIME"), true);
            query.addSortColumn(exportTimeCol);
            query.setCriteria(criteria2);
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            ArrayList uniqIDList = new ArrayList();
            ArrayList filesDelList = new ArrayList();
            
            logger.log(Level.FINE,"The dataObject of the SystemManagerExportHistory is {0}",dataObject);
            Iterator ite = dataObject.getRows("SystemManagerExportHistory");
            while(ite.hasNext()){
               Row r = (Row)ite.next();
               uniqIDList.add((Long) r.get("UNIQUE_ID"));
               filesDelList.add((String) r.get("FILE_LOCATION"));
            }
            // The same criteria drives both the backup and the delete, so the backup holds exactly
            // the rows that are about to be removed.
            Criteria delCrit= new Criteria(Column.getColumn("SystemManagerExportHistory","UNIQUE_ID"),uniqIDList.toArray(),QueryConstants.IN);

            SelectQuery querybackUp= this.getSelectQuery();
            querybackUp.setCriteria(delCrit);
            logger.log(Level.INFO,"SystemManagerExport BackUp selectQuery:{0}",querybackUp);

            BackUpUtil dcCleanBackUp=ApiFactoryProvider.getBackUpUtil();
            // The backup is written before any row is deleted; the returned file name is used
            // below to undo it if the delete fails.
            String filename = dcCleanBackUp.executeBackUp("SystemManagerExport", "SystemManagerExportHistory", querybackUp, null, false);
            try
            {
               DataAccess.delete("SystemManagerExportHistory", delCrit);
               logger.log(Level.INFO, "SystemManagerExportHistory entries beyond {0} days has been deleted", noOfDays);
            }
            catch(Exception e)
            {
               logger.log(Level.WARNING, "Error while Deleting SystemManagerExportHistory Clean Up..{0}", e);
               // On a failed delete, a non-empty file name means a backup was written, so it is
               // discarded. The return skips file deletion, leaving both the rows and the files
               // untouched.
               if(!filename.equals(""))
                  dcCleanBackUp.deleteRecentFile();
               return;
            }
            logger.log(Level.INFO,"Unique ID of Files to be deleted on Days count - {0}", uniqIDList.toString());
            // The rows are already gone here, so false stops deletefiles from deleting them a
            // second time.
            deletefiles(filesDelList,uniqIDList,false);
         } catch (Exception ex) {
            logger.log(Level.WARNING,"Exception while executing deleteExportOnDays - {0}",ex);
         }
      }
   }

   /**
    * Builds a fresh query on each call, listing the history columns explicitly and sorting by
    * UNIQUE_ID descending. deleteExportOnDays sets its own criteria on it before handing it to the
    * backup.
    */
   public SelectQuery getSelectQuery(){
      SelectQuery querybackUp =new SelectQueryImpl(Table.getTable("SystemManagerExportHistory"));
      querybackUp.addSelectColumn(Column.getColumn("SystemManagerExportHistory","RESOURCE_ID","RESOURCE_ID"));
      querybackUp.addSelectColumn(Column.getColumn("SystemManagerExportHistory","UNIQUE_ID","UNIQUE_ID"));
      querybackUp.addSelectColumn(Column.getColumn("SystemManagerExportHistory","SESSION_ID","SESSION_ID"));
      querybackUp.addSelectColumn(Column.getColumn("SystemManagerExportHistory","DC_USER_NAME","DC_USER_NAME"));
      querybackUp.addSelectColumn(Column.getColumn("SystemManagerExportHistory","TOOL_NAME","TOOL_NAME"));
      querybackUp.addSelectColumn(Column.getColumn("SystemManagerExportHistory","EXPORT_TIME","EXPORT_TIME"));
      querybackUp.addSelectColumn(Column.getColumn("SystemManagerExportHistory","EXPORT_PATH","EXPORT_PATH"));
      querybackUp.addSelectColumn(Column.getColumn("SystemManagerExportHistory","FILE_LOCATION","FILE_LOCATION"));
      querybackUp.addSelectColumn(Column.getColumn("SystemManagerExportHistory","FILE_SIZE","FILE_SIZE"));
      querybackUp.addSelectColumn(Column.getColumn("SystemManagerExportHistory","FILE_STATUS","FILE_STATUS"));
      SortColumn sortColumn = new SortColumn(Column.getColumn("SystemManagerExportHistory", "UNIQUE_ID"), false);
      querybackUp.addSortColumn(sortColumn);
      return querybackUp;
   }

   private void clearExportDataFromTempFolder(Long custId){
      String server_home = null;
      try {
         logger.log(Level.INFO, "******************* Cleanup Temp Folders *******************");
         server_home = RemRegistryFileDataHandler.getInstance().getRegistryExportDirectory(custId);
         // The temp folder sits directly under the customer's export directory.
         String dir =server_home+File.separator+"temp";
         if(ApiFactoryProvider.getFileAccessAPI().isDirectory(dir)){
            File fName = new File(dir);
            File[] fList = fName.listFiles();
            // The count is taken before deletion and covers only the direct entries of the temp
            // folder.
            logger.log(Level.FINE,"Total Number of files deleted in TEMP folder : {0}",fList.length);
            // The temp directory itself is handed to the file-access API's deleteDirectory, not
            // its individual files.
            ApiFactoryProvider.getFileAccessAPI().deleteDirectory(dir);
         }
      } catch(Exception e) {
         logger.log(Level.WARNING," -> Exception while deleting file in Temp folder : ",e);
      }
   }

   /**
    * Only direct children of the export directory are checked. A child that contains nothing but
    * empty folders is not empty itself, so it is not removed in this run.
    */
   private void deleteEmptyFolder(Long custId){
      String exportDir = RemRegistryFileDataHandler.getInstance().getRegistryExportDirectory(custId);
      File folder = new File(exportDir);
      if(folder.isDirectory()) {
         String[] fileList = folder.list();
         for(int i =0; i<fileList.length; i++){
            String delFolder = exportDir + File.separator + fileList[i];
            File innerFolder = new File(delFolder);
            // list() gives null for plain files, which are not folders to clean up
            String[] innerFileList = innerFolder.list();
            if(innerFileList != null && innerFileList.length == 0) {
               try {
                  logger.log(Level.INFO, "Deleting the empty folder - {0}", delFolder);
                  // Rechecked through the file-access API, which also performs the deletion.
                  if(ApiFactoryProvider.getFileAccessAPI().isDirectory(delFolder)) {
                     ApiFactoryProvider.getFileAccessAPI().deleteDirectory(delFolder);
                  }
               } catch(Exception ex) {
                  logger.log(Level.WARNING," -> Exception while deleting Empty Folders : ",ex);
               }
            }
         }
      }
   }
}
