/*
 * Maps a file-backup setting, a source and destination folder pair with filters and an optional
 * credential, between request maps and persistence rows. setConfigProps fills the fields, using
 * defaults for absent keys. For each config in the array, getDataObject adds a ConfigDataItem row,
 * a FileSyncPairs row, an optional FilePairsCredMapping row and a FileBackupConfig row that joins
 * item and pair, all under the first ConfigData row. populateConfigDetails walks FileSyncPairs
 * rows and rebuilds the maps, turning stored markers back into request form: size "-1" to empty,
 * unit code to "mb" or "gb", and CRLF-joined exclusions to a list.
 */
package com.me.dc.configuration.api.v1.service.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.Configuration;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.credential.core.CredentialDAOUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileBackupConfig implements Configuration 
{

	private static Logger out;
	/**
	 * Codes stored in FILESIZEUNIT; any unit text other than "mb" is stored as GB.
	 */
	private static final int MB=1;
	private static final int GB=2;
	
	public static final String FILE_BACKUP_SOURCE 					= "sourceFolder";
	public static final String FILE_BACKUP_DESTINATION 				= "destinationFolder";
	public static final String FILE_BACKUP_HIDDEN_FILE 				= "includeHiddenFile";
	public static final String FILE_BACKUP_SUB_FOLDER 				= "includeSubFolder";
	public static final String FILE_BACKUP_MAX_SIZE 				= "maxFileSize";
	/**
	 * Keys inside the nested maxFileSize map, for example {value: "10", unit: "mb"}.
	 */
	public static final String FILE_BACKUP_MAX_SIZE_VALUE			= "value";
	public static final String FILE_BACKUP_MAX_SIZE_UNIT			= "unit";
	public static final String FILE_BACKUP_EXCLUDE_FILE 			= "excludeFilesAndFolders";
	
		private String source;
		private String destination;
		/**
		 * -1 and "--" mark no credential; getDataObject writes a credential mapping only when both
		 * differ from these markers.
		 */
		private Long credentialId;
		private String credentialUUID;
		private boolean hiddenFiles;
		private boolean subFolders;
		private String maxSize;
		private int maxSizeUnit;
		private String maxSizeUnitStr;
		private ArrayList excludeFiles;
		/**
		 * -1 means no known config item id, and only other values are written to
		 * CONFIG_DATA_ITEM_ID.
		 */
		public Long detailId;
		{
			source = "";
			credentialId = -1L;
			credentialUUID = "--";
			destination = "";
			// Hidden files and subfolders are included unless the request says otherwise.
			hiddenFiles = Boolean.TRUE;
			subFolders = Boolean.TRUE;
			maxSize = "";
			excludeFiles = new ArrayList();
			detailId = new Long(-1L);
			out = Logger.getLogger("ConfigActionLogger");
		}
		
		@Override
		public void setConfigProps(LinkedHashMap configHash, Properties props) throws DCAPIException 
		{
			
			detailId = SingleConfigUtil.getInstance().setDetailIdForConfig(configHash, props);
			
			source = (configHash.get(FILE_BACKUP_SOURCE)==null)?"":configHash.get(FILE_BACKUP_SOURCE).toString();
			destination = (configHash.get(FILE_BACKUP_DESTINATION)==null)?"":configHash.get(FILE_BACKUP_DESTINATION).toString();
			
			if(configHash.get("credentialDetails")!=null){
				LinkedHashMap credentialDetails   = (LinkedHashMap) configHash.get("credentialDetails");
				// credentialID goes through toString before parsing, so a number or a numeric
				// string works; non-numeric text throws NumberFormatException out of this method.
				credentialId = (credentialDetails.get("credentialID")==null)?-1L : Long.parseLong(credentialDetails.get("credentialID").toString()) ;
				credentialUUID = (credentialDetails.get("credentialUUID")==null) ? "--": credentialDetails.get("credentialUUID").toString();
			}
			
			// A present value must be a Boolean, since it is cast directly.
			hiddenFiles = (configHash.get(FILE_BACKUP_HIDDEN_FILE)==null)? Boolean.TRUE : (Boolean) configHash.get(FILE_BACKUP_HIDDEN_FILE);
			subFolders = (configHash.get(FILE_BACKUP_SUB_FOLDER)==null)? Boolean.TRUE : (Boolean) configHash.get(FILE_BACKUP_SUB_FOLDER);
			
			if(configHash.get(FILE_BACKUP_MAX_SIZE)!=null){
				LinkedHashMap fileSizeMap = (LinkedHashMap) configHash.get(FILE_BACKUP_MAX_SIZE);
				// When maxFileSize is given, both value and unit must be present, because toString
				// is called on each.
				maxSize =fileSizeMap.get(FILE_BACKUP_MAX_SIZE_VALUE).toString();
				maxSizeUnitStr = fileSizeMap.get(FILE_BACKUP_MAX_SIZE_UNIT).toString();
			}
			
			// maxSizeUnitStr stays null when maxFileSize is absent; calling equalsIgnoreCase on
			// the literal handles null, so the unit falls to GB. "MB" gives 1, "kb" gives 2.
			if("mb".equalsIgnoreCase(maxSizeUnitStr))
				maxSizeUnit = FileBackupConfig.MB;
			else
				maxSizeUnit = FileBackupConfig.GB;
			
			// A present exclusion value must be an ArrayList.
			excludeFiles = (configHash.get(FILE_BACKUP_EXCLUDE_FILE)==null)?(new ArrayList()):(ArrayList)configHash.get(FILE_BACKUP_EXCLUDE_FILE);
			
		}

		@Override
		public DataObject getDataObject(Configuration[] configArray, DataObject dataObject)
				throws SyMException, DataAccessException {
			try{
				
				// One ConfigData id is read once and shared by every item in the loop.
				Row configData = dataObject.getFirstRow("ConfigData");
				Object configDataID  = configData.get("CONFIG_DATA_ID");
				 
				for (int i=0; i<configArray.length; i++)
				{
					FileBackupConfig fileBackupConfig = (FileBackupConfig) configArray[i];

					// The helper sets EXECUTION_ORDER to 0 and the next lines overwrite it with
					// the loop index, so the first config gets 0 and the second 1.
					Row configDataItemRow = getConfigDataItemRow(configDataID);
					configDataItemRow.set("CONFIG_DATA_ID",configDataID);
					configDataItemRow.set("EXECUTION_ORDER",i);
					// A known item id is set so the row refers to that existing item; otherwise
					// CONFIG_DATA_ITEM_ID is left as the new row holds it.
					if(!(fileBackupConfig.detailId.longValue()==-1L)){
						configDataItemRow.set("CONFIG_DATA_ITEM_ID",fileBackupConfig.detailId);
					}
					dataObject.addRow(configDataItemRow);
						
					Row fileSyncPairRow = new Row("FileSyncPairs");
						
					fileSyncPairRow.set("SRCFOLDER",fileBackupConfig.source);
					fileSyncPairRow.set("DESTFOLDER",fileBackupConfig.destination);
					// A blank size is stored as "-1"; this changes the config instance itself, not
					// just the row.
					if(fileBackupConfig.maxSize.trim().equals(""))
						fileBackupConfig.maxSize = "-1";
					fileSyncPairRow.set("MAXFILESIZE", fileBackupConfig.maxSize);
					fileSyncPairRow.set("FILESIZEUNIT", fileBackupConfig.maxSizeUnit);
					// Exclusions are stored as one CRLF-joined string, for example ["a","b"]
					// becomes "a\r\nb".
					fileSyncPairRow.set("EXCLUDEFILES", mergeMultipleExcludeFilesField(fileBackupConfig.excludeFiles));
					fileSyncPairRow.set("INCLUDEHIDDENFILES", fileBackupConfig.hiddenFiles);
					fileSyncPairRow.set("INCLUDESUBFOLDERS", fileBackupConfig.subFolders);
					dataObject.addRow(fileSyncPairRow);
					
					// Both ids are read after addRow, and these values link the credential mapping
					// and FileBackupConfig rows to this pair and item.
					Object pairId = fileSyncPairRow.get("PAIR_ID");
					Object configDataItemId = configDataItemRow.get("CONFIG_DATA_ITEM_ID");
					
					//FilePairsCredMapping
			       if(fileBackupConfig.credentialId != -1L && !fileBackupConfig.credentialUUID.equals("--") && SingleConfigUtil.getInstance().isUsedCredentialActive(fileBackupConfig.credentialId, fileBackupConfig.credentialUUID, 0L) ){
			    	   Row fileBackupCredRow = new Row("FilePairsCredMapping");
			    	   fileBackupCredRow.set("PAIR_ID", pairId);
			    	   fileBackupCredRow.set("CREDENTIAL_ID",fileBackupConfig.credentialId);
			    	   fileBackupCredRow.set("CREDENTIAL_UUID",fileBackupConfig.credentialUUID);
				       dataObject.addRow(fileBackupCredRow);
				    }
					
					
					// This row lets populateConfigDetails find the item id from a PAIR_ID.
					Row fileBackupRow = new Row("FileBackupConfig");
					fileBackupRow.set("CONFIG_DATA_ITEM_ID",configDataItemId);
					fileBackupRow.set("PAIR_ID",pairId);
					dataObject.addRow(fileBackupRow);
					
				}
				
			}catch (Exception ex) 
			{
				// Any failure in building the rows is logged and rethrown as SyMException 1001.
				out.log(Level.SEVERE,"Caught exception while constructing DO for FolderBackup Config.",ex);
				throw new SyMException(1001,(Throwable)ex);
			}
			return dataObject;
		}
		
		private Row getConfigDataItemRow(Object configDataID) 
		{
			// Builds a ConfigDataItem row with its parent id and a default order of 0 that callers
			// may override.
			Row configDataItemRow = new Row("ConfigDataItem");
			configDataItemRow.set("CONFIG_DATA_ID",configDataID);
			configDataItemRow.set("EXECUTION_ORDER",0);
			return configDataItemRow;
		}
		
		private String mergeMultipleExcludeFilesField(ArrayList excludeList)
	    {
	    	// The separator goes before each element after the first; the test is whether the
	    	// string built so far is empty, so ["", "b"] gives "b" and an empty list gives "".
	    	String excludeValue = "";
	    	Iterator it = excludeList.iterator();
	    	while(it.hasNext())
	    	{
	    		if(excludeValue.equalsIgnoreCase(""))
	    			excludeValue+=it.next();
	    		else
	    			excludeValue+="\r\n"+it.next();
	    	}
	    	return excludeValue;
	    }
		
		private ArrayList splitMultipleExcludeFilesField(String excludeValue)
	    {
			// Reverses the CRLF join; String.split drops trailing empty parts, and copying into a
			// new ArrayList gives a modifiable list.
			String[] urlArray = excludeValue.split("\r\n");
			ArrayList arrayList = new ArrayList(Arrays.asList(urlArray));
	    	return arrayList;
	    }

		@Override
		public ArrayList populateConfigDetails(DataObject configDO) throws SyMException {
			ArrayList configDetailsArray = new ArrayList();
			try{
				  
				// The collection id comes from the CfgDataToCollection row and is used only for
				// the credential activity check below.
				Row cfgCollectionRow = configDO.getRow("CfgDataToCollection");
				long collectionID = (Long) cfgCollectionRow.get("COLLECTION_ID");
			  
			  	Iterator iterator = configDO.getRows("FileSyncPairs");
			  	while(iterator.hasNext())
			  	{
			  	      LinkedHashMap fileBackupHash = new LinkedHashMap();
			  	      Row fileSyncPairRow = (Row) iterator.next();
			  	      Long pairId = (Long)fileSyncPairRow.get("PAIR_ID");
			  	      // Finds the FileBackupConfig row with the same PAIR_ID to recover detailId;
			  	      // when none matches, detailId is left out of the map.
			  	      Column col 	=	Column.getColumn("FileBackupConfig","PAIR_ID");
			  	      Criteria crity=	new Criteria(col,pairId,QueryConstants.EQUAL);
			  	      Row backupConfigRow = configDO.getRow("FileBackupConfig", crity);
			  	      if(backupConfigRow != null){
			  	    	  Long configDataItemId = (Long)backupConfigRow.get("CONFIG_DATA_ITEM_ID");
			  	    	  fileBackupHash.put("detailId",configDataItemId);
			  	      }
			  	      
			  	      fileBackupHash.put(FileBackupConfig.FILE_BACKUP_SOURCE,fileSyncPairRow.get("SRCFOLDER"));
			  	      fileBackupHash.put(FileBackupConfig.FILE_BACKUP_DESTINATION,fileSyncPairRow.get("DESTFOLDER"));
			  	      // The exclusion key is omitted entirely when the stored string is blank.
			  	      if(!((String)fileSyncPairRow.get("EXCLUDEFILES")).trim().equalsIgnoreCase(""))
			  	      {
			  	    	 fileBackupHash.put(FileBackupConfig.FILE_BACKUP_EXCLUDE_FILE,splitMultipleExcludeFilesField((String)fileSyncPairRow.get("EXCLUDEFILES")));
			  	      }
			  	      
			  	      String maxSizeStr = fileSyncPairRow.get("MAXFILESIZE").toString();
			  	      // Turns the "-1" marker written by getDataObject back into an empty size.
			  	      if(maxSizeStr.equals("-1"))
			  	    	  maxSizeStr="";
			  	      Integer fileSize = (Integer) fileSyncPairRow.get("FILESIZEUNIT");
			  	      String fileSizeUnit = "gb";
			  	      // The Integer unboxes for the comparison; any code other than 1 is reported
			  	      // as "gb".
			  	      if(fileSize == FileBackupConfig.MB)
	  	    	 	  	fileSizeUnit = "mb";
			  	      LinkedHashMap fileSizeobj = new LinkedHashMap();
			  	      fileSizeobj.put("unit", fileSizeUnit);
			  	      fileSizeobj.put("value", maxSizeStr);
			  	      fileBackupHash.put(FileBackupConfig.FILE_BACKUP_MAX_SIZE, fileSizeobj);
			  	      fileBackupHash.put(FileBackupConfig.FILE_BACKUP_HIDDEN_FILE,fileSyncPairRow.get("INCLUDEHIDDENFILES"));
			  	      fileBackupHash.put(FileBackupConfig.FILE_BACKUP_SUB_FOLDER,fileSyncPairRow.get("INCLUDESUBFOLDERS"));
			  	    		  
			  	      //FilePairsCredMapping
			  	      Row fileBackupCredRow = new Row("FilePairsCredMapping");
			  	      // A row holding only PAIR_ID serves as the match template for getRow.
			  	      fileBackupCredRow.set("PAIR_ID", pairId);
			  	      fileBackupCredRow = configDO.getRow("FilePairsCredMapping", fileBackupCredRow);
			  	      if(fileBackupCredRow != null){
			  	    	 Long credential_id = (Long)fileBackupCredRow.get("CREDENTIAL_ID");
			  	    	 String credential_uuid = (String)fileBackupCredRow.get("CREDENTIAL_UUID");
			  	    	 // Credential details, including a name from CredentialDAOUtil, are
			  	    	 // reported only while the credential is still active for this collection.
			  	    	 if( SingleConfigUtil.getInstance().isUsedCredentialActive(credential_id, credential_uuid, collectionID) ){
			  	    		 LinkedHashMap credDetails = new LinkedHashMap(); 
			  	    		 credDetails.put("credentialID", credential_id);
			  	    		 credDetails.put("credentialUUID", credential_uuid);
			  	    		 CredentialDAOUtil credentialDAOUtil = new CredentialDAOUtil();
			  	    		 credDetails.put("credentialName", credentialDAOUtil.getCredentialName(credential_id));
			  	    		 fileBackupHash.put("credentialDetails", credDetails);
			  	    	 }
			  	    	 
			  	      }
			  	      
			  	      // One map per FileSyncPairs row, in the order the DataObject returns them.
			  	      configDetailsArray.add(fileBackupHash);

			  	}
				
			}catch(Exception ex)
			{
				out.log(Level.SEVERE,"Caught exception while populating config details for Folder Backup Config.",ex);
				throw new SyMException(1001,(Throwable)ex);
			}
			return configDetailsArray;
		}
		
}
