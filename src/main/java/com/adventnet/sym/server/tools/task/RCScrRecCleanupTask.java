/*
 * Frees screen-recording storage for each customer row in RCScrRecSettings. For each row
 * executeTask works out a byte limit, from the row's size setting on premise or from the remote
 * access API's total storage on SaaS, and decides whether cleanup may run. When it runs,
 * clearVideosinTempFile first removes temp-folder files not modified today. Then deleteFilesOnSize
 * reads the storage in use and deleteVideoFiles deletes recordings with the lowest HISTORY_ID
 * until the excess over the limit is covered. Both steps catch their own exceptions, so a failure
 * in one customer's cleanup leaves the loop going for the remaining rows.
 */
package com.adventnet.sym.server.tools.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.tools.RDSUtil;
import com.adventnet.sym.server.util.DCRemoteAccessAPI;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * RCScrRecCleanupTask is used to cleanup the Screen Recording Videos from Temp,Main Folders
 */
public class RCScrRecCleanupTask implements SchedulerExecutionInterface{
    
    public static final String TASK_NAME = "RCScrRecCleanup";

    private Logger logger = Logger.getLogger("RDSLogger");

    @Override
    public void executeTask(Properties taskProps) {
        final String sourceMethod = "RCScrRecCleanupTask::executeTask";
        Long startTime = new Long(System.currentTimeMillis());
        logger.log(Level.INFO,"********** RCHistory Screen Recording Videos Cleanup Task is invoked at {0} **********",startTime);
        try {
            String tableName = "RCScrRecSettings";
            Criteria custCrit = null;
            DataObject resultDO = SyMUtil.getPersistence().get(tableName, custCrit); 
            // Read once before the loop, because it picks the limit source and the run condition
            // for every row.
            boolean isSas = CustomerInfoUtil.isSAS();
            if(!resultDO.isEmpty()){
                Iterator rcScrRecRows = resultDO.getRows("RCScrRecSettings");
                while (rcScrRecRows.hasNext()) {
                    Row rcScrRecSetngsRow = (Row) rcScrRecRows.next();
                    logger.log(Level.FINE,"{0} -> RcScreenRecording Settings row :{1} ", new Object[]{ sourceMethod, rcScrRecSetngsRow });
                    Long customerId = (Long) rcScrRecSetngsRow.get("CUSTOMER_ID");
                    // On premise the stored size is taken as gigabytes: a setting of 5 becomes 5 ×
                    // 1024³ = 5,368,709,120 bytes. On SaaS the setting is parsed but then replaced
                    // by the total storage space.
                    Long recMaintainsSize = new Long(rcScrRecSetngsRow.get("REC_HIST_MAINTAIN_SIZE").toString());
                    if(isSas){
                        recMaintainsSize = DCApiFactoryProvider.getDCRemoteAccessAPI().getTotalStorageSpace();
                    }else{
                        recMaintainsSize = recMaintainsSize * 1024*1024*1024;
                    }
                    Integer isStopNewRec = (Integer)rcScrRecSetngsRow.get("REC_ERR_ACTION");
                    // On premise cleanup always runs; on SaaS it runs only when REC_ERR_ACTION is
                    // 0, so any other action leaves that customer's files untouched.
                    if(!isSas || (isSas && isStopNewRec==0)){
                        this.clearVideosinTempFile(customerId);
                        this.deleteFilesOnSize(customerId,recMaintainsSize);
                    }
                }
            }
        } catch(Exception ex) {
            logger.log(Level.WARNING,"{0} Caught exception while executing RCScrRec Cleanup Task.{1}", new Object[]{ sourceMethod, ex });
        }
        Long endTime = new Long(System.currentTimeMillis());
        logger.log(Level.INFO,"********** RCScrRec Cleanup Task is completed at {0} **********",endTime);
    }

    @Override
    public String toString() {
        return "RCScrRecCleanupTask";
    }
    
    /**
     * Reads the storage in use from the remote access API and hands it, with the limit, to
     * deleteVideoFiles. Every exception is printed and logged here, so the caller's loop moves on
     * to the next customer.
     */
    private void deleteFilesOnSize(Long custId, Long recMaintaingSize) {
        final String sourceMethod = "RCScrRecCleanupTask::deletefiles";
        try {
            String server_home = DCMetaDataUtil.getInstance().getServerDataDir(custId); 
            server_home = server_home + File.separator + "rds" + File.separator + "scr-rec";
            DCRemoteAccessAPI dcRemoteAccessAPI = DCApiFactoryProvider.getDCRemoteAccessAPI();
            Long folderSize = dcRemoteAccessAPI.getStorageUsed();
            logger.log(Level.INFO,"{0}The total size of the folder{1}",new Object[]{sourceMethod, folderSize});
            this.deleteVideoFiles(folderSize,recMaintaingSize, custId);
            
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.WARNING,"{0}Exception Occured while Deleting video files based on size{1}",new Object[]{sourceMethod, e});
        }
          
    }
    
    /**
     * Nothing happens when the storage in use is at or below the limit; for 12 GB used and a 10 GB
     * limit, the excess to cover is 2 GB.
     */
    private void deleteVideoFiles(Long totalFileSize, Long storageLimit, Long customerID) throws Exception{
        final String sourceMethod = "RCScrRecCleanupTask::deleteVideoFiles";
        try{
            if(totalFileSize > storageLimit){
                Long sizeToDelete = totalFileSize-storageLimit;
                SelectQuery query = new SelectQueryImpl(Table.getTable("RCHistoryConnection"));
                query.addJoin(new Join("RCHistoryConnection", "RCHistoryResource", new String[]{"CONNECTION_ID"}, new String[]{"CONNECTION_ID"}, Join.LEFT_JOIN));
                // Only FILE_STATUS 0 connections of this customer are candidates; the left join
                // supplies CUSTOMER_ID from RCHistoryResource.
                Criteria criteria = new Criteria(Column.getColumn("RCHistoryResource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
                criteria.and(new Criteria(Column.getColumn("RCHistoryConnection", "FILE_STATUS"), 0, QueryConstants.EQUAL));
                query.addSelectColumn(Column.getColumn(null, "*"));
                // Ascending HISTORY_ID puts lower history IDs first, so those are picked before
                // later ones while any excess remains.
                query.addSortColumn(new SortColumn("RCHistoryResource", "HISTORY_ID", true));
                query.setCriteria(criteria);
                DataObject dataObject = SyMUtil.getPersistence().get(query);
                logger.log(Level.FINE,"{0} -> DataObejct {1}",new Object[]{sourceMethod,dataObject});
                Iterator ite = dataObject.getRows("RCHistoryConnection");
                ArrayList filesDelList = new ArrayList();
                ArrayList connIdList = new ArrayList();
                while(ite.hasNext()){
                    Row r = (Row)ite.next();
                    logger.log(Level.FINE,"{0} -> Row of RCHistoryConnection{1}",new Object[]{sourceMethod,r});
                    // Only the size, ID and path of each picked row are used: the size reduces the
                    // excess, the path goes to the file delete and the ID is passed alongside it.
                    Long fileSize = (Long)r.get("FILE_SIZE");
                    Long connId = (Long)r.get("CONNECTION_ID");
                    String filePath = (String)r.get("FILE_PATH");
                    Integer fileStatus = (Integer)r.get("FILE_STATUS");
                    // Files keep being picked while the remaining amount is positive, so the
                    // total can overshoot by up to one file. For example, an excess of 2 GB with
                    // files of 1.5 GB and 1 GB picks both and leaves -0.5 GB. Reaching exactly 0
                    // stops the picking.
                    if(sizeToDelete>0 && fileStatus!=1){
                        filesDelList.add(filePath);
                        connIdList.add(connId);
                        sizeToDelete = sizeToDelete-fileSize;
                        logger.log(Level.FINE,"{0} -> Remaining size to be deleted {1}",new Object[]{sourceMethod,sizeToDelete});
                    }
                }
                boolean check = true;
                // True is passed as the third argument here, while the history cleanup and the
                // temp-folder cleanup pass false.
                RDSUtil.deleteFiles(filesDelList,connIdList,check);
            }
        }catch(Exception e){
            logger.log(Level.WARNING,"{0}Exception while deleting VideoFiles : {1}",new Object[]{sourceMethod,e});
        }
    }
    
    /**
     * Deletes files in the customer's screen-recording temp folder whose last-modified day differs
     * from today's.
     */
    private void clearVideosinTempFile(Long custId){
        try {
            ArrayList fileToDeleteArray = new ArrayList();
            String server_home = DCMetaDataUtil.getInstance().getServerDataDir(custId);
            String dir = server_home+File.separator+RDSUtil.RDS_SCRREC_TEMP_FOLDER;
            if(ApiFactoryProvider.getFileAccessAPI().isFileExists(dir)){
                File fileName = new File(dir);
                File[] f = fileName.listFiles();
                Calendar currentDate = Calendar.getInstance();                
                // Dates are compared by day in the default time zone: a file modified yesterday at
                // 23:59 is removed, while one modified today at 00:01 is kept. Any other day, a
                // later one included, counts as different.
                SimpleDateFormat formatter= new SimpleDateFormat("yyyy/MMM/dd");                
                String currentdate = formatter.format(currentDate.getTime());

                for(File fileList : f){
                    logger.log(Level.FINE,"FileList to be deleted : {0}",fileList);
                    Long lastModified = fileList.lastModified();
                    Date date = new Date(lastModified);
                    String fileDate = formatter.format(date);
                    logger.log(Level.FINE,"Date of the File : {0} and Current Date : {1}",new Object[]{fileDate,currentdate});
                    if(!fileDate.equals(currentdate)){
                        fileToDeleteArray.add(fileList);
                    }
                }
            }
            logger.log(Level.FINE,"FileList to be deleted : {0}",fileToDeleteArray);
            // The same list is given as both arguments, and it is empty when the folder is
            // missing, so the call still happens with nothing to delete.
            RDSUtil.deleteFiles(fileToDeleteArray,fileToDeleteArray,false);
        } catch (Exception e) {
            logger.log(Level.WARNING," -> Exception while deleting file in Temp folder : ",e);
        }
    }
}
