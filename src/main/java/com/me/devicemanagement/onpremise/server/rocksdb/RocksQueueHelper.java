/*
 * Reads and deletes queued agent data whose content lives either on disk or in RocksDB hashes, and
 * clears a queue item's bookkeeping entries once it is processed. A per-queue location hash, keyed
 * by file base name, marks entries held in RocksDB with the value "rocks"; readFile and deleteFile
 * check that marker and dispatch to the Rocks or disk variant. The constructor builds the hash
 * names from the queue name, so each instance works on one queue. deleteDBEntry removes the file
 * name from the queue's file-name, execution and extension hashes, drops the head of the
 * resource's pending-file list and decrements the queue tracker.
 */
package com.me.devicemanagement.onpremise.server.rocksdb;

import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.queue.DCQueueConstants;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHelper;
import com.me.devicemanagement.framework.server.queue.DCQueueMetaData;
import com.me.devicemanagement.onpremise.server.queue.metrack.MeTrackQueueDetails;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;

public class RocksQueueHelper implements DCQueueConstants, DCQueueHelper {

    private final DCQueueMetaData qMetaData;
    /**
     * Name of the hash that maps a file base name to its storage marker.
     */
    private final String agentDataLocation;
	/**
	 * Name of the hash that maps a file base name to its content when the content is held in
	 * RocksDB.
	 */
	private final String rocksAgentDataFilenameSet;
    private static Logger rocksLogger = Logger.getLogger("RocksLogger");
    private final String sourceClass = RocksQueueHelper.class.getName();

    public RocksQueueHelper(final DCQueueMetaData qMetaDataFromQueue) {
        this.qMetaData = qMetaDataFromQueue;
        this.agentDataLocation = "AGENTFILELOCATION_" + qMetaData.queueName;
		this.rocksAgentDataFilenameSet = "FILENAME_" + qMetaData.queueName;
    }

    @Override
    public String readFile(String filePath) throws Exception {
    	// Lookups use only the base name, so paths in different directories with the same name
    	// share one marker and one stored entry.
    	String fileName = FilenameUtils.getName(filePath);
        String line = null;	
		try {
			// A missing marker, or any marker other than "rocks" (case-insensitive), reads from
			// disk at the full path.
			if (RocksDBServerUtil.hget(agentDataLocation,fileName) != null && RocksDBServerUtil.hget(agentDataLocation,fileName).equalsIgnoreCase("rocks")) {
				line = this.readFileFromRocks(fileName);
			} else {
    			line = this.readFileFromDisk(filePath);
		    }
		} catch (Exception ex) {
			rocksLogger.log(Level.SEVERE, "Exception in readFile for file {0} : {1}", new Object[]{fileName,ex});
			throw ex;
		}
        return line;
    }

	public String readFileFromRocks(String fileName) {
		 String sourceMethod = "readFileFromRocks";
		 // Returns "" if the lookup throws; otherwise it returns hget's result as is.
		 String record = "";
		 try {
			 record =RocksDBServerUtil.hget(rocksAgentDataFilenameSet, fileName);
			 SyMLogger.info(rocksLogger, sourceClass, sourceMethod, "Agent data has been read from rocks successfully."
					+ "FileName: " + fileName);
		 } catch (Exception ex) {
			SyMLogger.error(rocksLogger, sourceClass, sourceMethod, "Caught exception while reading data from rocks DB: " + fileName, ex); 
		 }
		 return record;
	}

	public String readFileFromDisk(String filePath) throws Exception {
		 String sourceMethod = "readFileFromDisk";
		 try(FileReader fr = new FileReader(filePath); BufferedReader br = new BufferedReader(fr)){ 
			 StringBuilder stringBuilder = new StringBuilder();
			 String line;
             // readLine strips line terminators and they are not added back, so a file holding
             // "a\nb" comes back as "ab".
             while ((line = br.readLine()) != null) {
                 stringBuilder.append(line);
                }
			 SyMLogger.debug(rocksLogger, sourceClass, sourceMethod, "Agent data has been read from file successfully. FilePath: " + filePath);
			 return stringBuilder.toString();
			}
		 catch(FileNotFoundException ex) {
			// A missing file is rethrown without logging here; other failures are logged and
			// rethrown, and readFile logs them again.
			throw ex;
		}
		 catch(Exception ex) {
			SyMLogger.error(rocksLogger, sourceClass, sourceMethod, "Exception in readFileFromDisk: " + filePath, ex);
			throw ex;
		}
				   
    }
		 
				
	@Override
    public boolean deleteFile(String filePath) {
        final String sourceMethod = "deleteFile";
    	boolean fileDeleteStatus = false;
    	String fileName = FilenameUtils.getName(filePath);
		try {
			if (RocksDBServerUtil.hget(agentDataLocation,fileName) != null && RocksDBServerUtil.hget(agentDataLocation,fileName).equalsIgnoreCase("rocks")) {
				fileDeleteStatus = this.deleteFileFromRocks(fileName);
			}
			else{
				fileDeleteStatus = this.deleteFileFromDisk(filePath);
		    }
			// The marker is removed after either branch, so a later read of this name goes to
			// disk. The returned status reflects only the content delete, not this removal.
			RocksDBServerUtil.hdel(agentDataLocation,fileName);
		} catch (Exception ex) {
			// Exceptions are logged, not thrown. The status stays false unless the content delete
			// had already returned true before the failure.
			SyMLogger.error(rocksLogger, sourceClass, sourceMethod, "Caught exception while deleting data from Rocks DB "+fileName, ex);
        }
        return fileDeleteStatus;
    }
    
	@Override
	public String unCompressString(DCQueueData dcQData) {
		return null;
	}

	public boolean deleteFileFromRocks(String fileName){
		String sourceMethod = "deleteFileFromRocks";
		SyMLogger.debug(rocksLogger, sourceClass, sourceMethod, "Going to delete file: " + fileName);
		boolean result = Boolean.FALSE;
		try {
			// Returns hdel's result, or false if hdel throws.
			result=RocksDBServerUtil.hdel(rocksAgentDataFilenameSet,fileName);
			SyMLogger.debug(rocksLogger, sourceClass, sourceMethod, "Deleted file: " + fileName + " Location :Rocks" +  " Result: "+result);
		} catch(Exception ex) {
			SyMLogger.error(rocksLogger, sourceClass, sourceMethod, "Caught exception while deleting file: " + fileName, ex);
			SyMLogger.info(rocksLogger, sourceClass, sourceMethod,
            "File deletion failed ==> key : " + rocksAgentDataFilenameSet + "File Name : " + fileName);    
        }
		return result;
	}
	
	public boolean deleteFileFromDisk(String filePath) {
		String sourceMethod = "deleteFile";
		SyMLogger.debug(rocksLogger, sourceClass, sourceMethod, "Going to delete file: " + filePath);
		boolean result = false;
		try {
			File dataFile = new File(filePath);
			// File.delete returns false, rather than throwing, when the file is missing or cannot
			// be removed.
			result = dataFile.delete();
			SyMLogger.debug(rocksLogger, sourceClass, sourceMethod, "Deleted file: " + filePath + " Location: File " +  " Result: "+result);
		 }
		catch(Exception ex){
			SyMLogger.error(rocksLogger, sourceClass, sourceMethod, "Caught exception while deleting file: " + filePath, ex);
			SyMLogger.info(rocksLogger, sourceClass, sourceMethod, "File deletion failed ==> Q : " + qMetaData.queueName + "||" + "File Name : "
                    + filePath);
         }
	  return result;     
	}
				
    @Override
    public void deleteDBEntry(DCQueueData qData, boolean isFileDeleted, DCQueueMetaData qMetadata) {
        // Hash names come from this instance's qMetaData, while the tracker decrement at the end
        // uses the qMetadata parameter.
        final String execQ = "EXECUTION_" + qMetaData.queueName;
        final String fileNameQ = "ROCKS_Q_FILENAME_" + qMetaData.queueName;
        try {
            boolean delStatus = RocksDBServerUtil.hdel(fileNameQ, qData.fileName);                                    
            boolean execDelStatus = RocksDBServerUtil.hdel(execQ, qData.fileName);
            boolean extnDelStatus = true;
            Long rid = null;
            // rid starts as REFERENCE_ID from the priority reference data. When the queue has an
            // extension table and extension data is present, RESOURCE_ID replaces it. A value that
            // is not a Long throws ClassCastException, which the catch below logs.
            if(qData.priorityQRefTableData!=null){
                rid = (Long) qData.priorityQRefTableData.get("REFERENCE_ID");
            }
            if (qMetaData.queueExtnTableName != null) {
                if(qData.queueExtnTableData!=null){
                    rid = (Long)qData.queueExtnTableData.get("RESOURCE_ID");
                }
                // extnDelStatus stays true for queues with no extension table, so it does not
                // affect the overall status.
                extnDelStatus = RocksDBServerUtil.hdel(qMetaData.queueExtnTableName, qData.fileName);
            }
            if(rid!=null){
                // Hash holding, per resource id, a serialized List of pending file names.
                String extnDataCache = qMetaData.queueTableName+"_"+"EXTN_DATA";
                String currValue = RocksDBServerUtil.hget(extnDataCache, rid.toString());
                List<String> fileNameList = new ArrayList<>();
                if(currValue!=null){
                    Object result = RocksDBServerUtil.deserialize(currValue);
                    if(result!=null){
                        fileNameList = (List)result;
                        if(!fileNameList.isEmpty()){
                            // Removes index 0 without comparing it to qData.fileName.
                            fileNameList.remove(0);
                        }
                    }
                    else{
                        rocksLogger.log(Level.INFO, "QNEW Empty list in RocksQueueHelper for {0}", rid);
                    }
                }
                else{
                    rocksLogger.log(Level.INFO, "QNEW - deleteDBEntry - Curr Value is null!");
                }
                // When the stored value is missing or cannot be decoded, an empty list is
                // serialized and stored, so the resource entry exists afterwards.
                String newValue = RocksDBServerUtil.serialize(fileNameList);                
                RocksDBServerUtil.hset(extnDataCache, rid.toString(), newValue);
                rocksLogger.log(Level.FINE, "QNEW - deleteDBEntry - Curr Value : {0}, New Value : {1}", new Object[]{currValue,newValue});
            }
            // The statuses are only logged; nothing is retried, and the tracker is decremented
            // either way.
            if (delStatus && execDelStatus && extnDelStatus) {
                rocksLogger.log(Level.FINEST, "Delete from Queue : Success");
            } else {
                rocksLogger.log(Level.INFO, "Delete from Queue : Failed");
            }
            MeTrackQueueDetails.decrementQueueTracker(qMetadata.queueName);
        } catch (Exception e) {
            rocksLogger.log(Level.WARNING, "Error while deleting key: ", e);
        }
    }
}
