/*
 * Compresses each customer's screen recording files with a 7z extension and chat files with an
 * html extension, then deletes the originals that compressed successfully. One shared archiver is
 * given each customer's password before that customer's folders are processed. The compress
 * methods add each compressed path to a single list, and the originals are deleted only after
 * every customer is done. If anything throws during the loop, the deletion step is skipped, so no
 * originals are removed in that run.
 */
package com.adventnet.sym.server.tools.task;

import com.adventnet.sym.server.tools.RDSUtil;
import com.adventnet.sym.server.tools.ToolsArchiveUtil;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;

public class ToolsCompressFilesTask implements SchedulerExecutionInterface {

    public static final String TASK_NAME = ToolsCompressFilesTask.class.getSimpleName();
    private final Logger logger = Logger.getLogger("ToolsLogger");
    /**
     * A single archiver is reused for all customers. Its password is replaced for each customer,
     * so changePassword must be called before compress.
     */
    private final ToolsArchiveUtil archiver = new ToolsArchiveUtil();

    @Override
    public String toString() {
        return "ToolsCompressFilesTask";
    }
    
    /**
     * This method compresses the screen recording and chat files of each customer
     * and deletes the compressed originals.
     * @param taskDetails 
     */
    @Override
    public void executeTask(Properties taskDetails) {
        final String sourceMethod = TASK_NAME + "::executeTask";
        long startTime = System.currentTimeMillis();
        logger.log(Level.INFO, "######## Compress Files Task is invoked at {0} ########", startTime);
        try {
            ArrayList<String> deleteList = new ArrayList();
            Long[] customerList = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
            if (customerList != null) {
                for (Long customerId : customerList) {
                    logger.log(Level.INFO, "{0} cleaning up folders of customer: {1}", new Object[]{sourceMethod, customerId});
                    String server_home = DCMetaDataUtil.getInstance().getServerDataDir(customerId);
                    String password = ToolsCommonUtil.getInstance().getCompressPassword(customerId);
                    // A customer without a password is skipped completely, so none of their files
                    // are compressed or queued for deletion.
                    if (password == null) {
                        logger.log(Level.WARNING, "{0} Error while fetching password for customer: {1}", new Object[]{sourceMethod, customerId});
                        continue;
                    }
                    archiver.changePassword(password);
                    compressRCVideoFiles(server_home, deleteList);
                    compressChatHTMLFiles(server_home, deleteList);
                }
            }
            // Deletion is deferred until every customer has been compressed. A single list covers
            // all customers.
            deleteFiles(deleteList);
        } catch (Exception ex) {
            logger.log(Level.WARNING, sourceMethod + " Caught exception while executing Compress Files Task.", ex);
        }
        long endTime = System.currentTimeMillis();
        logger.log(Level.INFO, "######## Compress Files Task is completed at {0} ########", endTime);
    }
    
    	/**
	 * deleteFiles - Method to delete files from the file system.
	 * 
	 * @param fileListToDelete - list of files path to be deleted
	 */
    private void deleteFiles(ArrayList<String> fileListToDelete){
        final String sourceMethod = TASK_NAME + "::deleteFiles";
        fileListToDelete.forEach(file->{
            try {
                // A warning is logged only when the file exists and deleteFile returns false.
                // Paths that are already missing are skipped without a message.
                if(ApiFactoryProvider.getFileAccessAPI().isFileExists(file) && !ApiFactoryProvider.getFileAccessAPI().deleteFile(file)){
                    logger.log(Level.WARNING,sourceMethod + " File does not exist or in use while deleting : " + FilenameUtils.getName(file));
                }
            } catch (Exception e) {
                logger.log(Level.WARNING,sourceMethod + " Exception occurred While deleting Video files" + e);
            }
        });               
     }
    private void compressRCVideoFiles(String server_home, ArrayList<String> fileList) throws Exception {
        String rcVideoDir = server_home + File.separator + RDSUtil.RDS_SCRREC_FOLDER;
        // Only files with a 7z extension in the screen recording folder are compressed.
        compressFiles(rcVideoDir,"7z", fileList);
    }
    private void compressChatHTMLFiles(String server_home, ArrayList<String> fileList) throws Exception {
        String chatDir = server_home + File.separator + "chat";
        compressFiles(chatDir,"html", fileList);
    }
    
    private void compressFiles(String path, String ext,ArrayList<String> fileList) throws Exception {
        final String sourceMethod = TASK_NAME + "::compressFiles";
        if(ApiFactoryProvider.getFileAccessAPI().isFileExists(path)){
            ArrayList filesInDir = ApiFactoryProvider.getFileAccessAPI().getAllFilesList(path,null,null);
            if(!filesInDir.isEmpty()){
                for(Object f: filesInDir){
                    String fileName = (String)f;
                    // FilenameUtils.isExtension compares exactly, so a name ending in ".HTML" does
                    // not match "html".
                    if (FilenameUtils.isExtension(fileName, ext)) {
                        // Only files that compressed successfully are added to the deletion list.
                        // A failed compression leaves the original in place.
                        if (archiver.compress(fileName)) {
                            logger.log(Level.INFO, "{0} File compressed successfully: {1}",
                                    new Object[]{sourceMethod, ApiFactoryProvider.getFileAccessAPI().getFileName(fileName)});
                            fileList.add(fileName);
                        }
                    }
                }
            }
        }       
    }
    
}
