/*
 * Builds the names and paths of remote-session screen recordings, decrypts an encrypted recording,
 * and unpacks a compressed one into a per-customer temp folder by running the bundled 7za.exe. A
 * single shared instance keeps a map from connection id to the extraction process it started.
 * startFileExtraction adds to that map, and getExtractionStatus polls it: it reports in progress
 * while the process is alive. Otherwise it reports success or failure by whether the video is in
 * the temp folder, then deletes the compressed file and drops the map entry.
 */
package com.me.galderel.server.tools;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.tools.RDSUtil;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.adventnet.sym.webclient.admin.RdsHistoryDetails;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.onpremise.winaccess.WinAccessProvider;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScreenRecordingUtil {

    private final String className = ScreenRecordingUtil.class.getSimpleName();
    private static Logger logger = Logger.getLogger("RDSLogger");
    
    /**
     * Created lazily by getInstance under the class lock.
     */
    private static ScreenRecordingUtil screenRecordingUtil = null;
    
    public static final String RDS_SCRREC_ENC_FILE_EXT = ".dat";
    public static final String RDS_SCRREC_COMPRESS_FILE_EXT = ".7z";
    public static final String RDS_SCREEC_COMPRESS_LINUX_EXT = ".xz";
    public static final String RDS_SCRREC_VIDEO_FILE_EXT = ".avi";
    /**
     * Values stored under "extractionStatus" by getExtractionStatus: 0 while the process runs, 1
     * once the video file is found, 2 otherwise.
     */
    public static final int SCREEN_REC_EXTRACTION_SUCCESS = 1;    
	public static final int SCREEN_REC_EXTRACTION_INPROGRESS = 0;
	public static final int SCREEN_REC_EXTRACTION_FAILED = 2;
         
    /**
     * Holds the latest extraction process per connection id. An entry stays until
     * getExtractionStatus finds its process no longer alive, so finished processes remain here
     * until polled.
     */
    private final ConcurrentHashMap<Long, Process> extractionStatusMap = new ConcurrentHashMap<>();
    
    private ScreenRecordingUtil(){
    	
    }
    /**
     * Synchronized so two first calls cannot create two instances, each with its own map, which
     * would split the status tracking.
     */
    public static synchronized ScreenRecordingUtil getInstance(){
    	if(screenRecordingUtil == null){
        	screenRecordingUtil = new ScreenRecordingUtil();
        }
        return screenRecordingUtil;
    }
    public String getScreenRecCompressedFileExtension(Long resourceId) {
                 
        // Platform code 1 is treated as Windows and gets ".7z". Any other platform gets the
        // combined ".avi.xz".
        return RDSUtil.getInstance().getOSPlatform(resourceId) == 1 ? RDS_SCRREC_COMPRESS_FILE_EXT : RDS_SCRREC_VIDEO_FILE_EXT+RDS_SCREEC_COMPRESS_LINUX_EXT;
    }
    public String getScreenRecFileNameFromDB(Long connectionId) {
                
		String filePathFromDB = RdsHistoryDetails.getInstance().getFilePathFromDB(connectionId);
		// The regex matches one backslash, so "C:\rec\abc.7z" yields "abc.7z". A path with no
		// backslash comes back whole.
		String [] fileNameArr = filePathFromDB.split("\\\\");
		String fileName = fileNameArr[fileNameArr.length-1];
	
			
        return fileName;
    }
    
    public String getCompressedFilePathFromDB(Long customerId, Long connectionId) {
        
        String fileName = getScreenRecFileNameFromDB(connectionId);
        // The folder path is joined directly to the name, so it must already end with a separator.
        String srcRecFilePath = RDSUtil.getInstance().getScreenRecFolderPath(customerId) + fileName;
       
        
        return srcRecFilePath;
    }
    
    public String getScreenRecCompressedFilePath(Long resourceId, Long customerId, Long connectionId) {
        
        String compressedFilePath = getCompressedFilePathFromDB(customerId, connectionId);
        // Swaps the stored extension for the one that matches the device platform.
        compressedFilePath = ToolsCommonUtil.getInstance().renameFilePathExtension(compressedFilePath, getScreenRecCompressedFileExtension(resourceId));
        
        return compressedFilePath;
    }
    
    public String getOldScreenRecFileName(Long resourceId,Long connectionId) throws DataAccessException {
         String computerName = SoMUtil.getInstance().getComputerName(resourceId);
        
        // Legacy naming, e.g. "PC01-34.avi" for connection 34.
        return computerName+"-"+connectionId+RDS_SCRREC_VIDEO_FILE_EXT;
    }
    
    public String getNewScreenRecFileName(Long resourceId,Long connectionid) {
        
        // E.g. resource 12 and connection 34 give "RC_VID_12-34.avi".
        return "RC_VID_" + resourceId + "-" + connectionid + RDS_SCRREC_VIDEO_FILE_EXT;
    }
    
    public String getScreenRecAVIFilePathTemp(Long resourceId, Long customerId, Long connectionId) {
        String sourceMethod = String.format("%s::%s - ", className, "getScreenRecAVIFilePathTemp");
        String screenRecFilePath = "";
        try {
            String fileName = getNewScreenRecFileName(resourceId, connectionId);
            String tempFolderPath = RDSUtil.getInstance().getScreenRecTempFolderPath(customerId);
            screenRecFilePath = tempFolderPath + fileName;

            boolean isFileExists = ApiFactoryProvider.getFileAccessAPI().isFileExists(screenRecFilePath); // check whether we are using the latest file formatting
            boolean isWindowsOS = RDSUtil.getInstance().getOSPlatform(resourceId) == 1;
            // Only Windows falls back to the legacy name when the new one is absent. Other
            // platforms keep the new path even if it is missing.
            if (!isFileExists && isWindowsOS) { // for windows need to check the backward compatible also
                screenRecFilePath = tempFolderPath + getOldScreenRecFileName(resourceId, connectionId);
            }

        } catch (Exception ex) {
            // On an exception the result is "" if it came before the path was built, otherwise the
            // new-name path.
            logger.log(Level.INFO, sourceMethod + "Exception occurred- ", ex);
        }
        return screenRecFilePath;
    }
    
    private boolean checkForExtractedfileExists(Long resourceId, Long custId, Long connectionId) {
        
        boolean isExists = false;
        String aviFilePath = getScreenRecAVIFilePathTemp(resourceId, custId, connectionId);
        
        logger.log(Level.FINE, "RemoteControlService::checkForExtractedfileExists -> video File Name :  "+aviFilePath);
        // Checked through java.io.File rather than the file access API used elsewhere.
        File aviFile = new File(aviFilePath);
        
        if(aviFile.exists())
        {
            isExists = true;   
        }
         
        return isExists;
    }
    
    public String handleFileDecryptionIfApplicable(String videoPath,Long resourceId){
    		String sourceMethod = String.format("%s::%s - ", className, "handleFileDecryptionIfApplicable");
    		// Any path containing ".dat" anywhere counts as encrypted, not only one ending with
    		// it.
    		boolean isEncrypted =  videoPath.contains(RDS_SCRREC_ENC_FILE_EXT);                                           
    		try{
    			if(isEncrypted){
    	    		String encryptedFilePath = videoPath;
    	    		String decryptedFilePath =  ToolsCommonUtil.getInstance().renameFilePathExtension(encryptedFilePath, getScreenRecCompressedFileExtension(resourceId));
    	    		
    	    		// The encrypted file is deleted only after decryption returns. If decryption
    	    		// throws, the file is kept and the original path is returned, since videoPath
    	    		// has not yet been reassigned.
    	    		WinAccessProvider.getInstance().decryptFileAES(encryptedFilePath, decryptedFilePath);
    	    		videoPath = decryptedFilePath; 
    	    		
    	    		// If this delete throws, the decrypted path is still returned because
    	    		// videoPath was already updated.
    	    		ApiFactory.getFileAccessAPI().deleteFile(encryptedFilePath);
    	    	}                                
    		}catch(Exception ex){
    			logger.log(Level.SEVERE, sourceMethod + "Exception while decrypting file", ex);
    		}
		return videoPath;
}
    
    private void extract7zfile(String sourcePath, String destinationPath, Long connectionId) {
        String sourceMethod = String.format("%s::%s - ", className, "extract7zFile");
        try {
            String baseDir = System.getProperty("server.home") + File.separator + "bin" + File.separator + "7za.exe";
            logger.log(Level.INFO, "RemoteControlService::extract7zfile -> base Path : " + baseDir + " -> Source Path : " + sourcePath + " Destination Path : " + destinationPath);
            
                // "x" extracts keeping folder paths, "-o" names the output folder with no space
                // after it, and "-aos" skips files that already exist.
                ProcessBuilder pbuilder = new ProcessBuilder(baseDir, "x", sourcePath, "-o"+destinationPath, "-aos");
                Process process = pbuilder.start();
                // put returns any earlier process for this connection. Its pipes are closed so
                // that replacing an entry does not leave them open. The new process is not waited
                // on, so the message below is logged at start.
                closeProcessStreams(extractionStatusMap.put(connectionId, process));
                logger.log(Level.INFO,sourceMethod + "File extracted");

           
        } catch (Exception e) {
            SyMLogger.error(logger, sourceMethod, "extract7zfile", "extract7zfile : Exception occoured in extract7zfile()....", e);
        }
    }
    
    public void startFileExtraction(String videoPath, Long customerId, Long connectionId) {
        String sourceMethod = String.format("%s::%s - ", className, "startFileExtraction");
       
        String destination = RDSUtil.getInstance().getScreenRecTempFolderPath(customerId);
        // Creates the temp folder first so the extraction has somewhere to write.
        if (!ApiFactory.getFileAccessAPI().isFileExists(destination)) {
            ApiFactory.getFileAccessAPI().createDirectory(destination);
        }
        if (ApiFactory.getFileAccessAPI().isFileExists(videoPath) ) 
        {
            // Locking the map makes the check and the start one step. Two requests for the same
            // connection cannot both see no live process and start two extractions.
            synchronized (extractionStatusMap) {
            // A new run starts only if this connection has no entry or its last process has
            // exited.
            if(extractionStatusMap.isEmpty() || !extractionStatusMap.containsKey(connectionId) || !extractionStatusMap.get(connectionId).isAlive()) {
            	extract7zfile(videoPath, destination, connectionId);
            	logger.log(Level.INFO,sourceMethod + "file extraction started for connection id - {0}",connectionId);
            }
            }
            		
        }
    }
    public Map<String,Object> getExtractionStatus(Long resourceID, Long customerId, Long connectionId) {
    	Map resMap = new HashMap();
		try {
			
			// While the process is alive, returns early and leaves the compressed file and the map
			// entry untouched.
			if (!extractionStatusMap.isEmpty() && extractionStatusMap.containsKey(connectionId) && extractionStatusMap.get(connectionId).isAlive()) {
				resMap.put("extractionStatus", SCREEN_REC_EXTRACTION_INPROGRESS);
				
				return resMap;
			}
			boolean fileExists = checkForExtractedfileExists(resourceID, customerId, connectionId);
			if(fileExists) {
				resMap.put("extractionStatus", SCREEN_REC_EXTRACTION_SUCCESS);
			} else {
				resMap.put("extractionStatus", SCREEN_REC_EXTRACTION_FAILED);
			}
			// deleting compressed file from the screen recording folder
			String compressedFilePath = getScreenRecCompressedFilePath(resourceID, customerId, connectionId);
			ApiFactoryProvider.getFileAccessAPI().deleteFile(compressedFilePath);
	            
			// remove returns null when there is no entry, which closeProcessStreams ignores.
			closeProcessStreams(extractionStatusMap.remove(connectionId));
		} catch (Exception e) {
			// Any exception leaves the map with whatever was put before it, possibly empty.
			logger.log(Level.WARNING, "Exception while getting extraction status{0}",e);
		}
		return resMap;
	}

    /**
     * Closes all three pipes of a finished or replaced process. Each close is tried separately, so
     * one IOException does not skip the rest.
     */
    private static void closeProcessStreams(Process process) {
        if (process == null) {
            return;
        }
        try { process.getOutputStream().close(); } catch (IOException ignored) { }
        try { process.getInputStream().close(); } catch (IOException ignored) { }
        try { process.getErrorStream().close(); } catch (IOException ignored) { }
    }
    
}
