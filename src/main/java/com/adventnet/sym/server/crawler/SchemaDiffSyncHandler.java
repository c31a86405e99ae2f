/*
 * Pulls schema difference SQL from the CRS server for a set of modules and loads it into the local
 * database. performSchemaDiffSync drives the flow: it reads each module's local definition
 * version, downloads and parses the CRS meta XML, and for each module looks up its schema version
 * to find the matching schema-diff entry. It then downloads that entry's definition meta file and
 * hands it to synchronizeSchemaDiffDetails, which fetches the diff SQL file. populateSql decrypts
 * and gunzips that file and passes the SQL to CommandExecutor. All downloads land under
 * BASEDIR/BASEFOLDER, which is deleted once the run ends, whether or not it succeeded.
 */
package com.adventnet.sym.server.crawler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.crawler.util.CommandExecutor;
import com.adventnet.sym.server.patch.util.PC1_InputStream;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.server.factory.PatchDBSyncApi;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

public class SchemaDiffSyncHandler {
	
	/**
	 * Shared by every instance and written to the "CRSLogger" log, with sourceClass passed as the
	 * class label on each SyMLogger call.
	 */
	static	Logger logger =
            Logger.getLogger("CRSLogger");
    String sourceClass="SchemaDiffSyncHandler";
	
	/**
	 * Per-instance temp folder name under BASEDIR; performSchemaDiffSync replaces it in SAS mode
	 * before any download path is built from it.
	 */
	private String BASEFOLDER = "schema-temp";
	/**
	 * Resolved once at class load from the server.home system property, so every download path in
	 * this class is rooted in the server's conf/CRSData directory.
	 */
	private static final  String BASEDIR = System.getProperty("server.home") + "/conf/CRSData";
	private final DBSyncHandler dbSyncHandler = DBSyncHandler.getInstance();
	
	/**
	 * Returns a fresh object on every call, so a BASEFOLDER set by one caller in SAS mode is never
	 * seen by another instance.
	 */
	public static synchronized SchemaDiffSyncHandler getInstance(){
		return new SchemaDiffSyncHandler();
	}
	
	/**
	 * 
	 * @param moduleList
	 * The modules whose versions have to be fetched
	 * 
	 * @param baseFolder
	 * The temporary folder used for downloads (applied only for SAS)
	 * 
	 * @throws Exception
	 * If any error occurs
	 */
	public void performSchemaDiffSync(String[] moduleList, String baseFolder) throws Exception{
		// Must run before downloadCRSFile, which reads BASEFOLDER to build its destination path;
		// outside SAS the baseFolder argument is ignored and the default "schema-temp" is used.
		if(CustomerInfoUtil.isSAS()){
			this.BASEFOLDER = baseFolder ;
		}
		SyMLogger.info(logger, sourceClass, "performSchemaDiffSync", "performSchemaDiffSync : Entered");
		try {
			// Maps definition name to its local version; modules in moduleList with no
			// DefinitionMetaData row are absent from the map and so never processed.
			HashMap<String, String> moduleKeys = getVersionFromDefinitionMeta(moduleList);
			DataObject crsObj = downloadCRSFile();
			// A failed meta download yields null, and an empty parse yields an empty object; in
			// both cases the loop is skipped and the method returns without error after cleanup.
			if(crsObj != null && !crsObj.isEmpty()){
				for (String key : moduleKeys.keySet()) {
					// The module's stored schema version picks which CRSMetaData schema-diff row
					// applies, so each module is matched against the entry for the version it
					// already has.
					String lastSchemaVersion = fetchLatestSchemaVersion(key);
					Properties crsProps = fetchCRSProps(key, crsObj, lastSchemaVersion);
					String defenitionXML = (String) crsProps.get("CRS_META_DATA_FILE_NAME");
					String defenitionLocation = (String) crsProps.get("CRS_META_DATA_FILE_PATH");
					String checksum = crsProps.getProperty("CHECKSUM");
					String checksumType = crsProps.getProperty("CHECKSUM_TYPE");
					// Joins the meta entry's path and file name into a path relative to the CRS
					// base URL, e.g. "defs" and "meta.xml" give "defs/meta.xml".
					String relLocation = defenitionLocation + "/" + defenitionXML;
					SyMLogger.info(logger, sourceClass, "performSchemaDiffSync", "relLocation : " + relLocation);
					DataObject modifiedDO = getDefinitionMetaDO(relLocation, BASEFOLDER, checksum, checksumType);
					// The local definition version from the map is what
					// synchronizeSchemaDiffDetails matches against the downloaded meta rows; an
					// exception here stops the loop, so later modules are not synced in this run.
					synchronizeSchemaDiffDetails(modifiedDO, key, crsProps, BASEFOLDER, moduleKeys.get(key));
				}
			}
		}  catch (Exception e) {
			// Any failure from any step is wrapped once more, so callers see a single "Schema Diff
			// Sync Failed" exception with the original as its cause.
			throw new Exception("Schema Diff Sync Failed : ", e);
		} finally {
			// Runs on success and failure alike, removing every file downloaded under BASEFOLDER
			// for this run.
			dbSyncHandler.deleteTempFolder(BASEFOLDER);
		}
	}
		
	/**
	 * Looks in the downloaded meta DataObject for the row flagged as diff SQL for the given local
	 * version, downloads that SQL file with its checksum, and loads it through populateSql.
	 */
	public  void synchronizeSchemaDiffDetails(DataObject modifiedDO, String moduleKey, Properties crsProps, String baseFolder, String version) throws Exception{
		String  sourceMethod = "synchronizeDiffDetails";
		SyMLogger.info(logger, sourceClass, "synchronizeSchemaDiffDetails", "synchronizeSchemaDiffDetails : Entered");
		Properties downloadProps = null;
		
		downloadProps = new Properties();
		
		try{
			// IS_DIFF_SQL is compared against the string "true", and DEFINITION_VERSION against
			// the local version, so only a diff built for exactly that version is applied.
			Criteria criteria = new Criteria(Column.getColumn("DefinitionMetaData", "IS_DIFF_SQL"), "true", QueryConstants.EQUAL);
			criteria= criteria.and(new Criteria(Column.getColumn("DefinitionMetaData", "DEFINITION_VERSION"), version, QueryConstants.EQUAL));
			Row diffRow = modifiedDO.getRow("DefinitionMetaData", criteria);
			
			// No matching row counts as a failure: the exception below is wrapped and propagates
			// up through performSchemaDiffSync.
			if(diffRow == null) {
				SyMLogger.info(logger, sourceClass, sourceMethod, "No new Schema SQLs found for module : "+moduleKey);
				downloadProps.put("no_updates", "true");
				throw new Exception("No new Schema SQLs found for module : "+moduleKey);
			}
			SyMLogger.info(logger, sourceClass, sourceMethod, "Going to sync the DB with diff SQL data : " + diffRow);
			
			String definitionFilePath = (String)diffRow.get("DEFINITION_FILE_PATH");
			String definitionFileName = (String)diffRow.get("DEFINITION_FILE_NAME");
			String checksum = (String)diffRow.get("CHECKSUM");
			String checksumType = (String)diffRow.get("CHECKSUM_TYPE");
			
			PatchDBSyncApi patchDBSyncApi = PatchAPIFactoryProvider.getPatchDBSyncApi();
			// Remote URL and local file share the same relative path, e.g. path "sql" and file
			// "d.gz" give base/sql/d.gz remotely and BASEDIR/baseFolder/sql/d.gz locally.
			String downloadUrl = patchDBSyncApi.getCRSBaseUrl()+"/"+definitionFilePath+"/"+definitionFileName;
			String downloadFile = BASEDIR +"/"+baseFolder+"/"+definitionFilePath+"/"+definitionFileName;
			
			// The checksum and checksum type from the meta row are passed along with the download;
			// any non-zero code is treated as failure.
			int errorCode = patchDBSyncApi.downloadFileFromCRS(downloadUrl, downloadFile, null, dbSyncHandler, checksum, checksumType);
			
			if(errorCode !=0) {
				throw new Exception("Failed to download from "+downloadUrl+" and save file : "+downloadFile+" : Error code : "+errorCode);
			}
			
			populateSql(new File(downloadFile));				
			
			SyMLogger.info(logger, sourceClass, sourceMethod, "Updated - "+downloadFile);
			
		
			
			// The crawler parameters recording the last successful version and module are written
			// only when downloadProps carries isFullSyncRequired set to "true".
			if (downloadProps == null || ((downloadProps.containsKey("isFullSyncRequired")) && downloadProps.getProperty("isFullSyncRequired").equals("true"))) {
				
				DBCrawlerSyncUtil.updateStaticCrawlerParam("DB_SCHEMA_SYNC_LAST_SUCCESS_VERSION", String.valueOf(version));
				
				DBCrawlerSyncUtil.updateStaticCrawlerParam("DB_SCHEMA_SYNC_MODULE_NAME", moduleKey);
				
			}
		}catch(Exception e){
			// Wraps both the no-updates case and genuine failures in the same exception type, so
			// callers cannot tell them apart by type.
			throw new Exception("Exception occurred in synchronizeSchemaDiffDetails : " , e);
		}
	}
	
	/**
	 * Populate SQL into Database
	 * 
	 * @param encryptedFile
	 * @throws Exception
	 */
	private void populateSql(File encryptedFile) throws Exception{
		SyMLogger.info(logger, sourceClass, "populateSql", "populateSql : Entered" );
		String decryptedFile = encryptedFile.getName() + "_decrypted";
		FileInputStream fis = null;
		try {
			// Refuses to open a file whose path has characters flagged by FileAccessUtil or whose
			// canonical path does not start with the server-home validation path.
			if(FileAccessUtil.isPathHasVulnerableChars(String.valueOf(encryptedFile)) || !encryptedFile
					.getCanonicalPath()
					.startsWith(ApiFactoryProvider.getFileAccessAPI().getPathForServerHomeValidation())){
				throw new Exception("Filepath is outside of the target dir: " + encryptedFile);
			}
			fis = new FileInputStream(encryptedFile);
			// Both working files are named from the bare file name and are therefore relative to
			// the process's working directory, e.g. "d.gz" gives "d.gz_decrypted" and
			// "d.gz_decrypted.sql".
			String outFile = encryptedFile.getName()+"_decrypted.sql";
			populateSql(fis, decryptedFile, outFile, null);
			// These deletions run only if population returns normally; when it throws, control
			// goes straight to the finally block.
			File f = new File(decryptedFile);
			f.delete();
			f = new File(outFile);
			f.delete();
		} finally {
			if(fis != null) {
				fis.close();
			}
		}
		
	}

	
	/**
	 * Decrypts and unzips the stream into an SQL file and dumps it into the database.
	 * 
	 * @param encryptedStream
	 * @throws Exception
	 */
	private void populateSql(InputStream encryptedStream, String decryptedFile, String outFile, String taskType) throws Exception {
		// Works in two passes through disk: first decrypt the stream into decryptedFile, then
		// gunzip that file into outFile, and only after both streams are closed load outFile into
		// the database.
		SyMLogger.info(logger, sourceClass, "populateSql()", "populateSql : Entered" );
		PC1_InputStream dec_in = null;
	    OutputStream dec_out = null;
	    InputStream bis = null;
	    BufferedOutputStream bos = null;
	    try{
	    	if(FileUploadUtil.hasVulnerabilityInFileName(decryptedFile)){
				throw new Exception("Filepath is outside of the target dir: " +decryptedFile);
			}
	    	// The encryption key's bytes, in the platform default charset, seed PC1_InputStream; a
	    	// wrong key produces output that the GZIP stage will reject.
	    	String key = PatchAPIFactoryProvider.getPatchDBSyncApi().getPatchEncryptionKey();
	    	
	    	dec_in = new PC1_InputStream(new BufferedInputStream(encryptedStream), key.getBytes());
	        dec_out = new BufferedOutputStream(new FileOutputStream(decryptedFile));
	        int c;
	        // Copies one byte at a time; buffering on both sides keeps this from becoming one
	        // system call per byte.
	        c = dec_in.read();
	        while (  c != -1 ) {
	            dec_out.write(c);
	            c = dec_in.read();
	        }
	        SyMLogger.info(logger, sourceClass, "populateSql()", "Decrypted file size is : "+new File(decryptedFile).length()/1024+" Bytes");
	        // Closing here flushes the buffered output so the GZIP reader below sees the complete
	        // decrypted file.
	        dec_in.close();
	        dec_out.close();
	        
	        int by ;
	        bis = new FileInputStream(decryptedFile);
	        // Requires the decrypted content to be gzip data; otherwise GZIPInputStream throws and
	        // no SQL is dumped.
	        bis = new BufferedInputStream(new GZIPInputStream(bis));
	        bos = new BufferedOutputStream(new FileOutputStream(outFile));
	        while ( ( by = bis.read() ) != -1 ) {
	                bos.write(by);
	        }
	        SyMLogger.info(logger, sourceClass, "populateSql()", "Decrypted file size is : "+new File(decryptedFile).length()/1024+" Bytes");
	        SyMLogger.info(logger, sourceClass, "populateSql()", "Output file size is : "+new File(outFile).length()/1024+" Bytes");
	    }
	    finally{
	    	if(dec_in != null){
	    		dec_in.close();
	    	}
	    	if(dec_out != null){
	    		dec_out.close();
	    	}
	        if ( bis != null ) {
	        	try {
	                bis.close();
	            }
	            catch( Exception e){
	            	throw e;
	            }
	        }
	        if ( bos != null ) {
	        	try {
	                bos.close();
	            }
	            catch( Exception e){
	                throw e;
	            }
	        }
	    }
	    logger.log(Level.INFO, "Updating Desktop Central database with latest patch information...");
	    
	    try{
	    	// Runs outside the try/finally above, so it only starts once every stream has been
	    	// closed and outFile is fully written.
	    	CommandExecutor.dumpData(outFile);
	    }catch(Exception ee){
	    	logger.log(Level.INFO, "Error while Dumping data in DB", ee);
	    	throw ee;
	    }
	}
	
	/**
	 * Downloads the definition meta data file and transforms it into a DataObject.
	 * 
	 * @param relativeDiffURL
	 * @param baseFolder
	 * @return the downloaded definition meta data
	 * @throws Exception
	 */
	private DataObject getDefinitionMetaDO(String relativeDiffURL, String baseFolder, String checksum, String checksumType) throws Exception{
		
		String sourceMethod = "getDeienitionDiff";
		SyMLogger.info(logger, sourceClass, "getDefinitionMetaDO", "getDefinitionMetaDO : Entered" );
		DataObject modifiedDefenitions =  null;
		
		PatchDBSyncApi patchDBSyncApi = PatchAPIFactoryProvider.getPatchDBSyncApi();
		
		SyMLogger.info(logger, sourceClass, sourceMethod, "--- Going to find Definition Diff...");
		
		try {
			
			// The relative path is appended to the CRS base URL for download and to
			// BASEDIR/baseFolder for storage, so the local tree mirrors the remote layout.
			String downloadUrl = patchDBSyncApi.getCRSBaseUrl()+"/"+relativeDiffURL;
			String downloadFile = BASEDIR +"/"+baseFolder+"/"+relativeDiffURL;
			int errorCode = patchDBSyncApi.downloadFileFromCRS(downloadUrl, downloadFile, null, dbSyncHandler, checksum, checksumType);
			
			if(errorCode != 0) {
				throw new Exception("Failed to download from "+downloadUrl+" and save file : "+downloadFile+" : Error code : "+errorCode);
			}
			
			// The downloaded XML is parsed into a DataObject whose DefinitionMetaData rows
			// synchronizeSchemaDiffDetails later searches.
			modifiedDefenitions = (DataObject)Xml2DoConverter.transform(downloadFile);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Downloaded definition meta data : "+modifiedDefenitions);
			return modifiedDefenitions;
			
		} catch (Exception e) {
			throw new Exception("Error in getDefinitionDiff - "+relativeDiffURL, e);
		}
	}
	
	/**
	 * Returns SCHEMA_VERSION from the first CRSModuleVersions row for the module, or null when the
	 * table holds no row for it.
	 */
	private String fetchLatestSchemaVersion(String moduleKeyName) throws Exception{
		String sourceMethod = "fetchLatestSchemaVersion";
		SyMLogger.info(logger, sourceClass, "fetchLatestSchemaVersion", "fetchLatestSchemaVersion : Entered");
		String version= null;
		Criteria criteria = null;
		
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("CRSModuleVersions"));
	    	criteria = new Criteria(new Column("CRSModuleVersions","MODULE_NAME"),moduleKeyName,QueryConstants.EQUAL);
	    	query.setCriteria(criteria);
	    	query.addSelectColumn(new Column("CRSModuleVersions","CRS_MODULE_ID"));
	    	query.addSelectColumn(new Column("CRSModuleVersions","SCHEMA_VERSION"));
	    	
	    	DataObject object = SyMUtil.getPersistence().get(query);
	    	
	    	if(object!=null && !object.isEmpty()){
	    		SyMLogger.debug(logger, sourceClass, sourceMethod, "DataObject obtained from CRSMODULEVERSIONS : " + object );
	    		// Only the first row is read; if several rows share the module name, the others
	    		// are ignored.
	    		Row row=  object.getFirstRow("CRSModuleVersions");
	    		version = (String) row.get("SCHEMA_VERSION");
	    	}
	    	SyMLogger.debug(logger, sourceClass, sourceMethod, "Data obtained from CRSMODULEVERSIONS : " + version );
	    	
		}
		catch(Exception ex){
			throw new Exception("Exception while getting data from CRSMODULEVERSIONS and LocalCRSModuleData for module "+ moduleKeyName + " : criteria : " + criteria, ex);
		}
		
		return version;
	}
	
	/**
	 * Copies every column of the CRSMetaData row whose key is the module name plus "-schema-diff"
	 * (e.g. "X" gives "X-schema-diff") and whose SCHEMA_VERSION matches the given version.
	 */
	private Properties fetchCRSProps(String moduleName, DataObject crsObj, String lastSchemaVersion) throws Exception{
		
		SyMLogger.info(logger, sourceClass, "fetchCRSProps", "fetchCRSProps : Entered");
		
		Properties crsProp = new Properties();
		
		try {
		Criteria moduleCri = new Criteria(Column.getColumn("CRSMetaData", "CRS_META_DATA_KEY"), moduleName+"-schema-diff", QueryConstants.EQUAL);
		
		Criteria versionCri = new Criteria(Column.getColumn("CRSMetaData", "SCHEMA_VERSION"), lastSchemaVersion, QueryConstants.EQUAL);
		
		// If no row matches, crsRow is null and the getColumns call fails; that failure is
		// rethrown as the wrapped exception below.
		Row crsRow = crsObj.getRow("CRSMetaData", moduleCri.and(versionCri));	
		List columnNames = crsRow.getColumns();
		
		Iterator iter = columnNames.iterator();
		while(iter.hasNext()){
			String colName = (String) iter.next();
			// Properties rejects null values, so a null column value in the row also ends up as
			// the wrapped exception.
			crsProp.put(colName, crsRow.get(colName));
		}
		
		SyMLogger.info(logger, sourceClass, "fetchCRSProps", "fetchCRSProps : crsProps == " + crsProp );
		
		}
		catch (Exception e) {
			throw new Exception("Exception occurred while Fetching CRS props",e);
		}
		return crsProp;
	}
	
	/**
	 * Downloads the CRS meta XML with the tracking properties as form data and parses it; a
	 * non-zero download code returns null instead of throwing.
	 */
	public DataObject downloadCRSFile() throws Exception{
		DataObject crsObj = null;
		SyMLogger.info(logger, sourceClass, "downloadCRSFile", "downloadCRSFile : Entered");
		
		PatchDBSyncApi patchDBSyncApi = PatchAPIFactoryProvider.getPatchDBSyncApi();
		String crsMetaXmlStorePath = patchDBSyncApi.getCRSMetaXMLStorePath();
		
		// Depends on BASEFOLDER, so in SAS mode it must be called after performSchemaDiffSync has
		// set the folder.
		String destinationPath = BASEDIR+"/"+BASEFOLDER+"/"+crsMetaXmlStorePath;
		
		try{
			Properties formData = DCApiFactoryProvider.getDCUtilAccessAPI().getTrackingProps();
			int errorCode = patchDBSyncApi.downloadCRSMetaXML(destinationPath, formData, dbSyncHandler);
			if(errorCode==0){
				crsObj = (DataObject)Xml2DoConverter.transform(destinationPath);
			}
			SyMLogger.info(logger, sourceClass, "downloadCRSFile", "Download status for file crs-meta-data.xml is :: " + errorCode);
			
			return crsObj;
		}
		
		catch(Exception e){
			throw new Exception("Exception occurred while Downloading or Transforming CRS data file", e);
		}
	}
	
	
	/**
	 * Fetch the version from Definitionmetadata table.
	 * 
	 * @param moduleList
	 * @return lastMetaVersion
	 * @throws Exception
	 */
	private HashMap<String, String> getVersionFromDefinitionMeta(String[] moduleList) throws Exception{

		HashMap<String, String> lastMetaVersion = new HashMap<String, String>();
		SyMLogger.info(logger, sourceClass, "getVersionFromDefinitionMeta", "getVersionFromDefinitionMeta : Entered" );
		try {
			SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("DefinitionMetaData"));
			// One IN query covers every requested module rather than issuing a query per module.
			Criteria typeCri = new Criteria(Column.getColumn("DefinitionMetaData", "DEFINITION_NAME"), (Object) moduleList, QueryConstants.IN);
			
			selectQuery.setCriteria(typeCri);
			
			selectQuery.addSelectColumn(Column.getColumn("DefinitionMetaData", "DEFINITION_ID"));
			selectQuery.addSelectColumn(Column.getColumn("DefinitionMetaData", "DEFINITION_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("DefinitionMetaData", "DEFINITION_VERSION"));
			DataObject object = SyMUtil.getPersistence().get(selectQuery);
			SyMLogger.info(logger, sourceClass, "getVersionFromDefinitionMeta", "object DEFINITIONMETADATA : "+object);
			if(object!=null && !object.isEmpty()){
				Iterator row = object.getRows("DefinitionMetaData");
				// Builds the name-to-version map from the returned rows; with no rows the map
				// stays empty and performSchemaDiffSync has nothing to sync.
				lastMetaVersion = DBUtil.getColumnValuesAsMap(row, "DEFINITION_NAME", "DEFINITION_VERSION");
			}
					
		SyMLogger.info(logger, sourceClass, "getVersionFromDefinitionMeta", "getVersionFromDefinitionMeta : lastMetaVersion == " + lastMetaVersion );
		
		} catch (Exception e) {
			throw new Exception("Exception while fetching Definition Meta version - lastMetaVersion", e);
		}
		return lastMetaVersion;
	}
	
	
}
