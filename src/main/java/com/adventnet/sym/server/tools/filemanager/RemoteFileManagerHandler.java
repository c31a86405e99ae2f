/*
 * Keeps a database table of the files and folders found under a remote directory and answers
 * queries against it for the remote file manager. addFileList turns one JSON listing into rows of
 * the RemoteFileDetails table. deleteFileInDB, addFileInDB and getFileDetails find rows by
 * resource, session and file ID, and return only a success flag or an empty result when anything
 * fails. The remaining methods post a resource/session pair to the server's /remotefilemanager
 * path, bump usage counters and record events for a request code.
 */
package com.adventnet.sym.server.tools.filemanager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteFileManagerHandler {
	
	/**
	 * Single shared instance, created lazily by getInstance.
	 */
	private static RemoteFileManagerHandler remEventLogsHandler;
	Logger logger = Logger.getLogger("RemFileManagerGatewayLogger");
	final Object lockObject = new Object();

		/**
		 * Synchronized so that concurrent first calls cannot build two instances; every later call
		 * returns the same object.
		 */
		public static synchronized RemoteFileManagerHandler getInstance()
	    {
	        if (remEventLogsHandler == null) {
	        	remEventLogsHandler = new RemoteFileManagerHandler();
	        }
	        return remEventLogsHandler;
	        
	    }
		
	/**
	 * Returns false only when an exception escapes, for example a missing key, a wrong value type
	 * or a failed insert; true covers both "rows added" and "nothing to add".
	 */
	public boolean addFileList(final JSONObject jsonObject) {		
		try {
			final DataObject fileListDO = SyMUtil.getPersistence().constructDataObject();
			
			String driveName = (String) jsonObject.get("DRIVE_NAME");
			String subPath = (String) jsonObject.get("SUB_PATH");
			String sessionID = (String) jsonObject.get("SESSION_ID");
			Long resourceID = (Long) jsonObject.get("RESOURCE_ID");
			// Every row from this listing gets the same directory path, which is the drive and sub
			// path joined with the platform separator.
			String dirPath = driveName +File.separator+subPath;
			Object objInstance = jsonObject.get("FILES");

			// When FILES holds a string instead of an array, no rows are written and the method
			// reports success whatever the string says.
			if (objInstance instanceof String){
				String files = objInstance.toString();
				if(files.equals("no_files_found"))
				{
					return true; 
				}
				return true;
			}
			
			JSONArray logsList = (JSONArray) jsonObject.get("FILES");
			int logsListLength =  (logsList==null) ?0 : logsList.length();
			if(logsList!=null && logsListLength!=0){
				  for (int i = 0; i < logsListLength; i++) {
					  JSONObject remFileJSON = logsList.getJSONObject(i);
					  // Null or empty entries are skipped, so the number of rows can be smaller
					  // than the array length.
					  if(remFileJSON==null || remFileJSON.length()==0){
						  continue;
					  }
					  // Stays -1 when the first token of the size text is empty, so FILE_SIZE_LONG
					  // is then -1 and FILE_SIZE is stored as "".
					  Long fileSizeLong =-1l;
					  Row remoteFileDetRow = new Row("RemoteFileDetails");
					  String fileSize = (String) remFileJSON.get("FILE_SIZE");
					  String lastWriteTime = (String) remFileJSON.get("FILE_LAST_WRITE_TIME");
					  String creationTime = (String) remFileJSON.get("FILE_CREATION_TIME");
					  String fileName = (String) remFileJSON.get("FILE_NAME");
					  String lastAccessTime = (String) remFileJSON.get("FILE_LAST_ACCESS_TIME");
					  Boolean isHidden = (Boolean) remFileJSON.get("IS_HIDDEN");
					  Boolean hasChild = false;
					  Boolean isDirectory = (Boolean) remFileJSON.get("IS_DIRECTORY");
					  // Unboxing a null IS_DIRECTORY throws here, and the outer catch turns that
					  // into false; HASCHILD is read only for directories and is otherwise false.
					  if(isDirectory) {
					     hasChild = (Boolean) remFileJSON.get("HASCHILD"); 
					  }
					  
					  // The size text is split on a space and its first token is treated as a byte
					  // count, then rounded up to whole KB. For example, "1500 bytes" gives
					  // 1500/1024.0 = 1.46, ceil 2, stored as "2 KB" with FILE_SIZE_LONG 2. "2048"
					  // gives exactly "2 KB".
					  String fileSizeInKB = fileSize.split(" ")[0];
					  if(!fileSizeInKB.equals("")) {
							Long fileSizeCon = Long.valueOf(fileSizeInKB);
							Double fileSizeConDbl = fileSizeCon/(1024.0);
							fileSizeInKB = String.valueOf((long) Math.ceil(fileSizeConDbl.doubleValue())) +" KB";
							
							// Strips the letters and spaces from "N KB" so the numeric KB value
							// can be stored as a long for sorting or comparing.
							String tempFilesize = fileSizeInKB.replaceAll("[a-zA-Z\\s]", "");
							fileSizeLong = Long.parseLong(tempFilesize);
					    }
					  
					  remoteFileDetRow.set("RESOURCE_ID",resourceID);
					  remoteFileDetRow.set("FILE_SIZE",fileSizeInKB);
					  remoteFileDetRow.set("SESSION_ID",Long.valueOf(sessionID));
					  remoteFileDetRow.set("FILE_NAME",fileName);
					  remoteFileDetRow.set("IS_DIRECTORY",isDirectory);
					  remoteFileDetRow.set("HAS_CHILD",hasChild);
					  remoteFileDetRow.set("LAST_WRITE_TIME",lastWriteTime);
					  remoteFileDetRow.set("CREATION_TIME",creationTime);
					  remoteFileDetRow.set("LAST_ACCESS_TIME",lastAccessTime);
					  remoteFileDetRow.set("DIRECTORY_PATH",dirPath);
					  remoteFileDetRow.set("IS_HIDDEN",isHidden);
					  // ACTUAL_FILE_SIZE keeps the raw first token, the byte count, next to the
					  // rounded KB text.
					  fileSize = fileSize.split(" ")[0];
					  remoteFileDetRow.set("ACTUAL_FILE_SIZE",fileSize);
					  remoteFileDetRow.set("FILE_SIZE_LONG",fileSizeLong);
					  
					  fileListDO.addRow(remoteFileDetRow);
				   }
				  	// All rows go in with a single add after the loop, so an exception on any
				  	// entry leaves none of this listing's rows stored.
				  	DataAccess.add(fileListDO);
			    }
			
			return true;
		} catch (Exception ex) {
			logger.log(Level.SEVERE," Exception while trying to update the data to table",ex);
			return false;
		}
		
	}
	
	
	/**
	 * Deletes the rows that match all three IDs, which must each parse as a long; a parse or
	 * database failure is logged and gives false.
	 */
	public Boolean deleteFileInDB(final String resID, final String sessID, final String fileID, final Long customerID) {
		Boolean isUpdated=false;
		try {
			Criteria criteria;
			criteria = new Criteria(Column.getColumn("RemoteFileDetails", "RESOURCE_ID"), Long.valueOf(resID),QueryConstants.EQUAL);
			criteria =criteria.and(new Criteria(Column.getColumn("RemoteFileDetails", "SESSION_ID"), Long.valueOf(sessID),QueryConstants.EQUAL));
			criteria =criteria.and(new Criteria(Column.getColumn("RemoteFileDetails", "FILE_ID"), Long.valueOf(fileID),QueryConstants.EQUAL));	
			
			
			DataAccess.delete("RemoteFileDetails", criteria);
			logger.log(Level.INFO," Successfully removed from Database. ");
			isUpdated=true;
		} catch (Exception ex) {
			logger.log(Level.SEVERE," Exception while trying to renameFileInDB - ", ex);
		}
		return isUpdated;
	}
	
	
	/**
	 * Builds the same three-ID criteria as deleteFileInDB and runs the same delete on
	 * RemoteFileDetails, returning true when no exception occurs.
	 */
	public Boolean addFileInDB(final String resID, final String sessID, final String fileID, final Long customerID) {
		Boolean isUpdated=false;
		try {
			Criteria criteria;
			criteria = new Criteria(Column.getColumn("RemoteFileDetails", "RESOURCE_ID"), Long.valueOf(resID),QueryConstants.EQUAL);
			criteria =criteria.and(new Criteria(Column.getColumn("RemoteFileDetails", "SESSION_ID"), Long.valueOf(sessID),QueryConstants.EQUAL));
			criteria =criteria.and(new Criteria(Column.getColumn("RemoteFileDetails", "FILE_ID"), Long.valueOf(fileID),QueryConstants.EQUAL));	
			
			
			DataAccess.delete("RemoteFileDetails", criteria);
			logger.log(Level.INFO," Successfully removed from Database. ");
			isUpdated=true;
		} catch (Exception ex) {
			logger.log(Level.SEVERE," Exception while trying to renameFileInDB - ", ex);
		}
		return isUpdated;
	}
	
	/**
	 * Returns an empty array both when nothing matches and when an exception is caught, so callers
	 * cannot tell the two apart.
	 */
	public JSONArray getFileDetails(final String resID, final String sessID, final String fileID, final Long customerID) {
		JSONArray fileDetJSONArray = new JSONArray();
		Long[] fileListLong = null;
		try {
			Criteria criteria = null;
			// A semicolon-separated fileID becomes an IN match. For example, "5;9" matches IDs 5
			// and 9, and a trailing ";" is dropped by split. An empty token, as in ";5", fails to
			// parse and yields the empty result.
			if (fileID.contains(";")) {
				String[] fileIDStrArray = fileID.split(";");
				fileListLong = convertStringArrayToLongArray(fileIDStrArray);
				criteria = new Criteria(Column.getColumn("RemoteFileDetails", "FILE_ID"), fileListLong,QueryConstants.IN);
			} else {
				 criteria = new Criteria(Column.getColumn("RemoteFileDetails", "FILE_ID"), Long.valueOf(fileID),QueryConstants.EQUAL);
			}
			criteria =criteria.and(new Criteria(Column.getColumn("RemoteFileDetails", "RESOURCE_ID"), Long.valueOf(resID),QueryConstants.EQUAL));
			criteria =criteria.and(new Criteria(Column.getColumn("RemoteFileDetails", "SESSION_ID"), Long.valueOf(sessID),QueryConstants.EQUAL));
			
			
			DataObject renameFileDO = SyMUtil.getPersistence().get("RemoteFileDetails", criteria);
			if (renameFileDO !=null && !renameFileDO.isEmpty()) {
				// Rows are filtered again by the same criteria, and each one becomes a JSON object
				// with a subset of the stored columns.
				Iterator fileDetailsItr = renameFileDO.getRows("RemoteFileDetails",criteria);
				while (fileDetailsItr.hasNext()) {
					Row renameFileRow = (Row) fileDetailsItr.next();
					String fileName = (String) renameFileRow.get("FILE_NAME");
					String fileNameDir = (String) renameFileRow.get("DIRECTORY_PATH");
					Boolean isDirectory = (Boolean) renameFileRow.get("IS_DIRECTORY");
					Long fileIDVal = (Long) renameFileRow.get("FILE_ID");
					String actualFileSizeInBytes = (String) renameFileRow.get("ACTUAL_FILE_SIZE");

					Boolean isHidden = (Boolean) renameFileRow.get("IS_HIDDEN");
					
					JSONObject fileDetailsJSON = new JSONObject();
					
					fileDetailsJSON.put("FILE_NAME",fileName);
					fileDetailsJSON.put("DIRECTORY_PATH",fileNameDir);
					fileDetailsJSON.put("IS_DIRECTORY",isDirectory);
					fileDetailsJSON.put("FILE_ID",fileIDVal);
					fileDetailsJSON.put("ACTUAL_FILE_SIZE",actualFileSizeInBytes);
					fileDetailsJSON.put("IS_HIDDEN", isHidden);
					
					fileDetJSONArray.put(fileDetailsJSON);
					
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE," Exception while getFileDetails - ", ex);
		}
		return fileDetJSONArray;
	}
	
	/**
	 * Keeps the input order; any element that is not a valid long throws NumberFormatException to
	 * the caller.
	 */
	public Long[] convertStringArrayToLongArray(String[] fileArray) {

		Long[] fileListLong = new Long[fileArray.length];
		for (int i = 0; i < fileArray.length; i++) {

			fileListLong[i] = Long.valueOf(fileArray[i]);
		}
		return fileListLong;

	}
	
	
	/**
	 * Sends resourceID and sessionID as a form-style string in a plain-text POST body to the
	 * server URL plus /remotefilemanager. Both the normal path and the exception path return true,
	 * so failures show up only in the log.
	 */
	public boolean createServletRequest(String resourceID, String sessionID) {
		try {

			String dcServerURL = ApiFactoryProvider.getUtilAccessAPI().getServerURL();
			final String param = "resourceID=" + resourceID + "&sessionID=" + sessionID;
			final String request = dcServerURL + "/remotefilemanager";
			final URL url = new URL(request);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			// Redirects are not followed, so any response other than 200 is simply not logged as
			// success.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/plain");
			connection.setRequestProperty("charset", "utf-8");
			connection.setUseCaches(false);
			try {
			// The body must be fully written and the stream closed before getResponseCode, which
			// sends the request and waits for the reply.
			try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
				out.writeBytes(param);
				out.flush();
			}
			final int responseCode = connection.getResponseCode();
			if (responseCode == 200) {
				logger.log(Level.FINE, " Successfully Connected and Posted data to Servlet ");
			}
			} finally {
				connection.disconnect();
			}

		} catch (final Exception ex) {
			logger.log(Level.SEVERE, " Exception while createServletRequest - ", ex);
			return true;
		}
		return true;

	}

	
	/**
	 * Maps each request code to one counter name, with 12005 and 12006 sharing the paste counter
	 * and unknown codes ignored. A null code throws on unboxing inside the try and is only logged.
	 */
	public void incrementMETrackValues(Integer requestCode) {
		try {
			switch (requestCode) {
			case 12002:
				METrackParamManager.incrementMETrackParams("FileRenameCount");
				break;
			case 12003:
				METrackParamManager.incrementMETrackParams("FileDelCount");
				break;
			case 12004:
				METrackParamManager.incrementMETrackParams("FileRecCount");
				break;
			case 12005:
			case 12006:
				METrackParamManager.incrementMETrackParams("FilePasteCount");
				break;
			case 12007:
				METrackParamManager.incrementMETrackParams("FileSentCount");
				break;
			case 12008:
				METrackParamManager.incrementMETrackParams("FolderCreateCount");
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while incrementMETrackValues - ", ex);
		}
	}

	/**
	 * Expects INITIATOR_NAME and FILE_NAME as strings and RESOURCE_ID and CUSTOMER_ID as Longs;
	 * other types throw ClassCastException to the caller.
	 */
	public void addOperationEvents(Integer requestCode, HashMap dataHash) {

		String initName = (String) dataHash.get("INITIATOR_NAME");
		Long resourceID = (Long) dataHash.get("RESOURCE_ID");
		Long cusID = (Long) dataHash.get("CUSTOMER_ID");
		String remarksArgs = (String) dataHash.get("FILE_NAME");

		// Only codes 12002, 12003, 12004 and 12007 record an event, with the file name as the
		// remarks argument and two null arguments; other codes do nothing.
		switch (requestCode) {
		case 12002:
		case 12003:
		case 12004:
		case 12007:
			RemoteFileManagerUtil.getInstance().addFileManagerEvents(resourceID, initName, null, null, remarksArgs,
					requestCode, cusID);
			break;
		default:
			break;

		}
	}

}
