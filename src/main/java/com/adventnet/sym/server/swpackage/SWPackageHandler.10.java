package com.adventnet.sym.server.swpackage;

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
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.configurations.ConfigurationUtil;
import com.me.dc.softwaredeployment.api.v1.util.SWTemplateCreationUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;
import com.me.ems.framework.common.api.utils.FileAccess;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

public class SWPackageHandler implements SDConstants {

	private static Logger out = Logger.getLogger("SWDeploymentLogger");
	private static Logger swdistributelog = Logger.getLogger("SWDistributionLogger");
	// To get the file details from File store
	FileAccess fileAccess = new FileAccess();
	
	/**
	 * Returns true when any source file or install parameter of the package names an .appx or
	 * .appxbundle file. Any exception stops the scan, is logged, and the result found so far is
	 * returned.
	 */
	public boolean checkPkgHasAppxFile(Long packageId) { //checking the source URLs & install parameters for .appx file(s) based on packageId
		boolean isHasAppx = false;
		
		try {
			DataObject dataObject = SyMUtil.getPersistence().get("SWPackageSourceURL", new Criteria(Column.getColumn("SWPackageSourceURL","PACKAGE_ID"),packageId, QueryConstants.EQUAL));
			if (!dataObject.isEmpty()) {
				Iterator itr = dataObject.getRows("SWPackageSourceURL");
				while (itr.hasNext()) {
					Row urlRow = (Row) itr.next();
					String fileName = "";
					if (urlRow.get("FILE_ID") != null){//if file-id is present, file-name comes from the stored file details
						Long fileId = (Long) urlRow.get("FILE_ID");
						DataObject dObj = fileAccess.getFileDetailsDOWithoutCustomerID(fileId, "SWDeploy");
						fileName = (String) dObj.getFirstValue("DCFiles", "FILE_NAME");
					}
					// This runs after the FILE_ID branch, so when a row has both a stored file and
					// a URL, the URL's file name is the one checked. A row with neither leaves an
					// empty name, which never matches.
					if (urlRow.get("URL") != null){//if URL installer, file-name will be in URL
						fileName = FilenameUtils.getName(urlRow.get("URL").toString());
					}
					fileName = fileName.toLowerCase();
					// Matching is a case-insensitive substring test, so the extension may appear
					// anywhere in the name, not only at the end.
					if (fileName.indexOf(".appx") != -1 || fileName.indexOf(".appxbundle") != -1) {
						isHasAppx = true;
					}
				}
			}
			DataObject dObj = SyMUtil.getPersistence().get("SWPackageInstall", new Criteria(Column.getColumn("SWPackageInstall","PACKAGE_ID"),packageId, QueryConstants.EQUAL));
			if (!dObj.isEmpty()) {
				Iterator itr = dObj.getRows("SWPackageInstall");
				while (itr.hasNext()) {
					Row urlRow = (Row) itr.next();
					// FilenameUtils.getName keeps only the text after the last '/' or '\\', so
					// only that tail of the parameters is searched. A null INSTALL_CMD_PARAMS
					// throws here and ends the whole check.
					String cmdParam = FilenameUtils.getName(urlRow.get("INSTALL_CMD_PARAMS").toString());
					cmdParam = cmdParam.toLowerCase();
					if (cmdParam.indexOf(".appx") != -1 || cmdParam.indexOf(".appxbundle") != -1) {//also look for .appx files named in the Command Parameters
						isHasAppx = true;
					}
				}
			}
		} catch(Exception e) {
			out.log(Level.WARNING, "Exception in checkPkgHasAppxFile....",e);
		}
		return isHasAppx;
	}

	/**
	 * Method to get the related ID of a package or patch from the SWPackageToPatchRel table
	 * @param packageID : ID to look up
	 * @param columnToCompare : Column name of the Criteria(PACKAGE_ID or PATCHID)
	 * @role Based on the columnToCompare variable , the field to return will be deduced.
	 * 			Like : If columnToCompare = "PACKAGE_ID"
	 * 						Then "PATCHID" will be returned.
	 * 				 : Otherwise
	 * 						"PACKAGE_ID" will be returned.
	 * 			ExpectedResults : Long (corresponding patch/package Id if available)
	 * 			If no entry is found : Will return -1
	 * 
	 *  */
	public long getPackageIDFromRelationTable(long packageID , String columnToCompare ){
		// -1 is the "not found" value. It is also returned when the lookup throws.
		long returnID = -1;
		
		try{
			// Any value other than PACKAGE_ID (ignoring case) is treated as a patch lookup, so
			// PACKAGE_ID is returned.
			String returnColumnName = columnToCompare.equalsIgnoreCase("PACKAGE_ID") ? "PATCHID" : "PACKAGE_ID";
			
			Criteria c = new Criteria(Column.getColumn("SWPackageToPatchRel",columnToCompare), packageID, QueryConstants.EQUAL);
			DataObject preDefinedDO = SyMUtil.getPersistence().get("SWPackageToPatchRel",c);
			if(!preDefinedDO.isEmpty()){
				// Only the first matching relation row is used when several exist.
				returnID = (Long)preDefinedDO.getFirstRow("SWPackageToPatchRel").get(returnColumnName);
			}
		}catch(Exception e){
			out.log(Level.WARNING,"Exception in getting ID from SWPackageToPatchRel table..",e);
		}
		
		return returnID;
	}
	
	/** 
	 * Method to get the AppLocation DO from PMPatchLocation joined with Table PackageExtn
	 * @param packageID - A String holding the comma separated patch IDs
	 * @return appLocationDO - DataObject holding the retrieved Rows
	 */
	public DataObject getAppLocationDO(String packageID){
		DataObject appLocationDO = null;
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PackageExtn"));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			Join locationJoin= new Join("PackageExtn", "PMPatchLocation",new String[] {"PATCHID"},new String[] { "PATCHID"}, Join.INNER_JOIN);
			selectQuery.addJoin(locationJoin);
			Column packageIDColumn = Column.getColumn("PackageExtn", "PATCHID");
			// The IDs are split on commas without trimming: "101,102" gives ["101","102"], but
			// "101, 102" passes " 102".
			Criteria criteria = new Criteria(packageIDColumn, packageID.split(","),QueryConstants.IN);
			// Only location rows with LANGUAGEID 0 or 1 are joined in.
			Criteria langIdCriteria = new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), new Integer[] { new Integer(0) , new Integer(1)},QueryConstants.IN);
			criteria = criteria.and(langIdCriteria);
			selectQuery.setCriteria(criteria);
			appLocationDO = SyMUtil.getPersistence().get(selectQuery);
		}catch(Exception e){
			// On failure, null is returned, so callers must check for null as well as for empty.
			out.log(Level.WARNING,"Exception in getting AppLocation rows for package-id :: "+packageID);
		}
		return appLocationDO;
	}

	/**
	 * Deletes the configuration of every SWPackageCollection row when the self-service portal is
	 * in use. The null criteria selects the whole table.
	 */
	public void checkProfEditionAndDelPublishPkg() {
		try {
			Boolean isSSPUsed = SWPackageUtil.getInstance().checkSSPisUsed();
			if(isSSPUsed) {
				swdistributelog.log(Level.INFO,"Packages are published. Need to clear the published packages!!");
				DataObject dobj = (DataObject) SyMUtil.getPersistence().get("SWPackageCollection", (Criteria) null);
				Iterator itr = dobj.getRows("SWPackageCollection");
				while(itr.hasNext()) {
					final Row row = (Row) itr.next();
					final Long collectionId = (Long)row.get("COLLECTION_ID");
					final String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
					swdistributelog.log(Level.INFO, "Clearing the Collection Id : " + collectionId);
					ConfigurationUtil cfgUtil = ConfigurationUtil.getInstance();
					cfgUtil.deleteConfiguration(collectionId, loginName);
				}
				swdistributelog.log(Level.INFO,"Published packages in prof edition has been removed!!!");
			} else {
				swdistributelog.log(Level.INFO,"No Packages has been published. So return!");
			}
			
		} catch(Exception ex) {
			swdistributelog.log(Level.WARNING,"Exception got while Clearing in publish package in prof edition ",ex);
		}

	}
	
	/**
	 * Returns an empty string when the package has no how-to link or the lookup fails.
	 */
	public String getHowToUrlforPkgId(String pkgId){
		String urlLink = "";
		try{
			Long package_id = Long.valueOf(pkgId);
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PackageExtn"));
			
			Join pkghowtolink= new Join("PackageExtn", "PatchHowToLink",
					new String[] {"PATCHID"},new String[] { "PATCHID"}, Join.INNER_JOIN);
			selectQuery.addJoin(pkghowtolink);
			Column packageIDColumn = Column.getColumn("PackageExtn", "PATCHID");
			Criteria criteria = new Criteria(packageIDColumn, package_id,QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(new Column("PatchHowToLink","PATCHID"));
			selectQuery.addSelectColumn(new Column("PatchHowToLink", "HOWTO_URL"));
			DataObject appLocationDO = SyMUtil.getPersistence().get(selectQuery);
			if (!appLocationDO.isEmpty()) {
				// With several link rows, only the first is read.
				Row r = appLocationDO.getRow("PatchHowToLink");
				urlLink = (String)r.get("HOWTO_URL");
			}
		}catch(Exception ex){
			swdistributelog.log(Level.WARNING,"Exception got while getting HowToUrl for PkgId ",ex);
		}
		return urlLink;
	}
	
	public DataObject getSWPackageResourceURL(long packageId) {
		DataObject pkgResourceDO = null;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SWPackageSourceURL"));
			Join pkgToCsRel = new Join("SWPackageSourceURL", "CSToSWPackageSourceURL", new String[] { "SWPACKAGE_SOURCE_ID" }, new String[] { "SWPACKAGE_SOURCE_ID" }, 1);
			Join csToCheckSumRel = new Join("CSToSWPackageSourceURL", "ChecksumValues", new String[] { "CHECKSUM_ID" }, new String[] { "CHECKSUM_ID" }, 1);
			selectQuery.addJoin(pkgToCsRel);
			selectQuery.addJoin(csToCheckSumRel);
			Criteria criteria = new Criteria(Column.getColumn("SWPackageSourceURL", "PACKAGE_ID"), Long.valueOf(packageId), QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));

			pkgResourceDO = SyMUtil.getPersistence().get(selectQuery);
		} catch(Exception ex) {
			swdistributelog.log(Level.WARNING,"Exception got while getSWPackageResourceURL PkgId ",ex);
		}
		return pkgResourceDO;
	}
	
	public String getDownloadDestination(long customerID, String packageName) {
		SWPackageUtil util = SWPackageUtil.getInstance();
		String baseDir = util.getSWRepositoryBaseDir();
		String swUploadDir = util.getSWUploadDirRelative(customerID, packageName);
		String downloadLocation = baseDir + File.separator + swUploadDir;
		return downloadLocation;
	}
	
	/**
	 * To add the count of cloned package
	 */
	public void addClonePackageCount(long packageId) throws DataAccessException {
		
		DataObject clonePkgCount = null;
		
		try {
			clonePkgCount = SyMUtil.getPersistence().get("PackageCloneCount", new Criteria(Column.getColumn("SWPackage", "PACKAGE_ID"), packageId, QueryConstants.EQUAL));
			if(!clonePkgCount.isEmpty()) {
				Row countRow =  clonePkgCount.getRow("PackageCloneCount");
				long cloneCount = ((Long)countRow.get("CLONE_COUNT")).longValue();
				cloneCount = cloneCount + 1;
				countRow.set("CLONE_COUNT",cloneCount);
				clonePkgCount.updateRow(countRow);
			} else {
				Row countRow = new Row("PackageCloneCount");
				countRow.set("PACKAGE_ID",packageId);
				countRow.set("CLONE_COUNT", 1);
				clonePkgCount.addRow(countRow);
			}
			// A single update call persists both cases: the modified existing row or the newly
			// added one.
			SyMUtil.getPersistence().update(clonePkgCount);
			swdistributelog.log(Level.INFO,"Cloned counted for this Package "+packageId);
		} catch(Exception ex) {
			swdistributelog.log(Level.WARNING,"Exception while add count for Cloning Package addClonePakcageCount PkgId ",ex);
		}
	}
	
	/**
	 * Returns the text "true" or "false", not a Boolean. A missing package, or any exception,
	 * gives "false".
	 */
	public String checkIsAllCustPkg( Long packageId) { //checking is available for all customers or other customer
		String isAllCustPkg = "false";
		Row pkgRow;
		try {
			Criteria pkgIdCri = new Criteria(Column.getColumn("SWPackage", "PACKAGE_ID"), packageId, QueryConstants.EQUAL);
			DataObject dataObject = SyMUtil.getPersistence().get("SWPackage", pkgIdCri);
			if (!dataObject.isEmpty()) {
				pkgRow = dataObject.getRow("SWPackage");
				if(Boolean.parseBoolean(pkgRow.get("IS_FOR_ALL_CUSTOMERS").toString()) == true ) {
					isAllCustPkg = "true";
				}
			}
		} catch(Exception e) {
			out.log(Level.WARNING, "Exception in checkIsAllCustPkg....",e);
			e.printStackTrace();
		}
		return isAllCustPkg;
	}
	
	/**
	 * Add a new row to the ChecksumValues table in DB
	 * @param downloadURL downloadURL
	 * @param checksum_val checksum_val
	 */
	public DataObject addOrUpdateCheckSumValues(String downloadURL, String checksum_val){

		DataObject checksumDO = null;
		try {
			checksumDO = SyMUtil.getPersistence().constructDataObject();
			// Backslashes are turned into forward slashes before hashing, so "a\\b" and "a/b"
			// produce the same DOWNLOAD_URL_CHECKSUM.
			String downloadURLstr = downloadURL.replace('\\', '/');
			String downloadURL_checksum = ChecksumProvider.getInstance().GetMD5hashFromString(downloadURLstr);
			// "--" means no checksum is known. An empty DataObject is returned and nothing is
			// written.
			if(checksum_val.equals("--")) {
				return checksumDO;
			}
			checksumDO = SyMUtil.getPersistence().constructDataObject();
			Row checksumTableRow = new Row("ChecksumValues");
			checksumTableRow.set("CHECKSUM_VAL",checksum_val);
			// URLs longer than 254 characters are not stored in full. The row can still be matched
			// through DOWNLOAD_URL_CHECKSUM, which is always set.
			if (downloadURLstr.length() <= 254) {
				checksumTableRow.set("DOWNLOAD_URL", downloadURLstr);
			}
			checksumTableRow.set("DOWNLOAD_URL_CHECKSUM",downloadURL_checksum);
			checksumDO.addRow(checksumTableRow);
			checksumDO = SyMUtil.getPersistence().add(checksumDO);
			return checksumDO;
		} catch (Exception ex) {
			out.log(Level.SEVERE,"Got exception in addOrUpdateCheckSumValues() for template package creation ",ex);
		}
		return checksumDO;
	}
	
	//It returns URL and checksum map for all the file of given patchid
	public JSONObject getUrlAndChecksumMap(String patchId)
	{
		JSONObject swPkgSrcUrlCheckSumMap =  new JSONObject();
		out.log(Level.INFO,"Calculating checksum map for patchid {0}",new Object[]{patchId});
		try {
			Iterator iter = null;
			Row pmLocationExtnRow = null;
			// get location DO
			SWTemplateCreationUtil SWTemplateCreationUtil = new SWTemplateCreationUtil();
			DataObject appLocationDO = SWTemplateCreationUtil.getAppLocationDO(new String[]{String.valueOf(patchId)},0);
			if (!appLocationDO.isEmpty())
			{
				iter = appLocationDO.getRows("PMPatchLocation");
			}
			while (iter.hasNext())
			{
				 Row locationRow = (Row) iter.next();
				 String downloadURL = locationRow.get("PATH").toString();
				 Criteria cri = new Criteria(Column.getColumn("PMPatchLocationExtn", "PMLOCATIONID"), locationRow.get("PMLOCATIONID"),QueryConstants.EQUAL);
				 Iterator locationsExtnIter = appLocationDO.getRows("PMPatchLocationExtn", cri);
				 // Exactly one PMPatchLocationExtn row is expected per location. If none exists,
				 // next() throws and the partial map is returned.
				 pmLocationExtnRow = (Row)locationsExtnIter.next();
				 String checkSum = pmLocationExtnRow.get("CHECKSUM").toString();
				 swPkgSrcUrlCheckSumMap.put(downloadURL , checkSum);
			}
			
			DataObject appLocationDO1 = SWTemplateCreationUtil.getAppLocationDO(new String[]{String.valueOf(patchId)},1);
			if(!appLocationDO1.isEmpty()) {
				iter = appLocationDO1.getRows("DeploymentFileDetails");
			}
			while(iter.hasNext()) {
				Row locationRow = (Row) iter.next();
				String downloadURL = locationRow.get("DOWNLOAD_URL").toString();
				String checkSum = locationRow.get("CHECKSUM").toString();
				swPkgSrcUrlCheckSumMap.put(downloadURL, checkSum);
			}
			out.log(Level.INFO,"checksum MAP : " + swPkgSrcUrlCheckSumMap);
			}catch(Exception e){
				out.log(Level.INFO,"Exception while getting checksum for installer and dependency files : ",e);
			}
		return swPkgSrcUrlCheckSumMap;
	}
	
	/**
	 * Looks up the checksum and its type for one file of a template patch. Keys are "checkSum",
	 * "checkSumType" and "checkSumUpdated". The map is empty when nothing matches.
	 */
	public HashMap getCheckSumValuesForTemplatePkg(Long patchID, String fileName) {
		HashMap checkSumMap = new HashMap();
		try {
			DataObject locationInstallDO = SWTemplateCreationUtil.getAppLocationDO(new String[]{String.valueOf(patchID)},0);
			boolean checkSumUpdated = false;
			if(!locationInstallDO.isEmpty()) {
				Row rowPatchName = locationInstallDO.getRow("PMPatchLocation");
				Row rowchecksum = locationInstallDO.getRow("PMPatchLocationExtn");
				String fileNameFromPatch = (String) rowPatchName.get("PATCHNAME");
				String checkSumFromPatch = (String) rowchecksum.get("CHECKSUM");
				String checkSumTypeFromPatch = (String) rowchecksum.get("CHECKSUM_TYPE");
				String linuxFileName = patchID.toString()+"-"+fileNameFromPatch;
				// The name matches either as stored or with a "<patchID>-" prefix. For patch 42
				// and "setup.exe", both "setup.exe" and "42-setup.exe" match. Only the first
				// location row is compared.
				if(fileNameFromPatch.equalsIgnoreCase(fileName) || linuxFileName.equalsIgnoreCase(fileName)){
					checkSumUpdated = true;
					checkSumMap.put("checkSum", checkSumFromPatch);
					checkSumMap.put("checkSumType", checkSumTypeFromPatch);
					checkSumMap.put("checkSumUpdated", checkSumUpdated);
				}
			}
			DataObject locationDepFileDO = SWTemplateCreationUtil.getAppLocationDO(new String[]{String.valueOf(patchID)},1);
			if(!locationDepFileDO.isEmpty()) {
				// The "<patchID>-" prefix is removed before the exact FILE_NAME lookup. A
				// dependency-file match overwrites any installer match found above.
				if(fileName.contains(patchID+"-")) {
					fileName = fileName.replace(patchID+"-", "").trim();
				}
				Row rowPatchName = locationDepFileDO.getRow("DeploymentFileDetails",new Criteria(Column.getColumn("DeploymentFileDetails","FILE_NAME"),fileName,QueryConstants.EQUAL));
				if(rowPatchName != null) {
					String checkSumFromPatch = (String) rowPatchName.get("CHECKSUM");
					String checkSumTypeFromPatch = (String) rowPatchName.get("CHECKSUM_TYPE");
					checkSumUpdated = true;
					checkSumMap.put("checkSum", checkSumFromPatch);
					checkSumMap.put("checkSumType", checkSumTypeFromPatch);
					checkSumMap.put("checkSumUpdated", checkSumUpdated);
				}
			}
		}catch(Exception e){
			out.log(Level.INFO,"Exception while getting checksum for installer and dependency files : ",e);
		}
		return checkSumMap;
	}
	public DataObject addOrUpdateCheckSumValuesForSASPkg(String downloadURL, String checksum_val, String checkSumType){

		DataObject checksumDO = null;
		try {
			checksumDO = SyMUtil.getPersistence().constructDataObject();
			String downloadURLstr = downloadURL.replace('\\', '/');
			// For a type other than MD5 or sha256 (ignoring case), the URL hash stays "--" and
			// CHECKSUM_TYPE is left unset.
			String downloadURL_checksum = "--";
			if(checkSumType.equalsIgnoreCase("MD5")) {
				downloadURL_checksum = ChecksumProvider.getInstance().GetMD5hashFromString(downloadURLstr);
			}
			if(checkSumType.equalsIgnoreCase("sha256")) {
				downloadURL_checksum = ChecksumProvider.getInstance().GetSHA256hashFromString(downloadURLstr);
			}
			if(checksum_val.equals("--")) {
				return checksumDO;
			}
			checksumDO = SyMUtil.getPersistence().constructDataObject();
			Row checksumTableRow = new Row("ChecksumValues");
			checksumTableRow.set("CHECKSUM_VAL",checksum_val);
			if (downloadURLstr.length() <= 254) {
				checksumTableRow.set("DOWNLOAD_URL", downloadURLstr);
			}
			checksumTableRow.set("DOWNLOAD_URL_CHECKSUM",downloadURL_checksum);
			// The type is stored in a fixed case ("MD5" or "sha256"), whatever case the caller
			// passed.
			if(checkSumType.equalsIgnoreCase("MD5")) {
				checksumTableRow.set("CHECKSUM_TYPE","MD5");
			}
			if(checkSumType.equalsIgnoreCase("sha256")) {
				checksumTableRow.set("CHECKSUM_TYPE","sha256");
			}
			checksumDO.addRow(checksumTableRow);
			checksumDO = SyMUtil.getPersistence().add(checksumDO);
			return checksumDO;
		} catch (Exception ex) {
			out.log(Level.SEVERE,"Got exception in addOrUpdateCheckSumValuesForSASPkg() for template package creation ",ex);
		}
		return checksumDO;
	}
	
/**
 * Moves the listed packages from state 0 to state 1 and returns their names, comma separated.
 * Packages not in state 0 are skipped silently and left out of the result. Unlike the other
 * methods here, exceptions are rethrown.
 */
public String addPackagesToArchivedState(ArrayList pkgList) throws Exception { //Archive the selected packages
		
		String pkgNames = "";
		
		try {
			SelectQuery addPkgsToArchivedQuery = new SelectQueryImpl(Table.getTable("SWPackage"));
			
			addPkgsToArchivedQuery.addSelectColumn(new Column("SWPackage","PACKAGE_ID"));
			addPkgsToArchivedQuery.addSelectColumn(new Column("SWPackage","PACKAGE_NAME"));
			addPkgsToArchivedQuery.addSelectColumn(new Column("SWPackage","PACKAGE_STATE"));
			addPkgsToArchivedQuery.addSelectColumn(new Column("SWPackage","PKG_STATE_MODIFIED_TIME"));
			addPkgsToArchivedQuery.addSelectColumn(new Column("SWPackage","DB_UPDATED_TIME"));
			
			Criteria cri = new Criteria(Column.getColumn("SWPackage","PACKAGE_ID"),pkgList.toArray(),8);
			cri = cri.and(new Criteria(Column.getColumn("SWPackage","PACKAGE_STATE"), Integer.valueOf(0), QueryConstants.EQUAL));
			addPkgsToArchivedQuery.setCriteria(cri);	

			DataObject swArchivePkgDO = DataAccess.get(addPkgsToArchivedQuery); //Fetching the selected Packages from DB
			
			if(swArchivePkgDO!=null&&!swArchivePkgDO.isEmpty()){
				Iterator itr = swArchivePkgDO.getRows("SWPackage");
				while(itr.hasNext()){
					Row swArchivePkgRow = (Row)itr.next();
					String pkgName = (String) swArchivePkgRow.get("PACKAGE_NAME");
					swArchivePkgRow.set("PACKAGE_STATE", Integer.valueOf(1));//setting the Package State as archived
					// Both timestamps are set from separate clock reads, so they may differ by a
					// few milliseconds.
					swArchivePkgRow.set("PKG_STATE_MODIFIED_TIME",SyMUtil.getCurrentTimeInMillis());//setting the Last Modified Time of Package Variable
					swArchivePkgRow.set("DB_UPDATED_TIME",SyMUtil.getCurrentTimeInMillis());//setting the Last Modified Time of DB
					swArchivePkgDO.updateRow(swArchivePkgRow); //updating the columns of SWPackage Table
					pkgNames=pkgNames+","+pkgName;
				}
				
				DBHandlerFactoryProvider.getDBHandler().update(swArchivePkgDO); //update SWPackage Table
				// Drops the leading comma: "" then ",a" then ",b" gives "a,b". When no package
				// qualifies, this line is not reached and "" is returned.
				pkgNames=pkgNames.substring(1);	
				
				// The whole requested list is logged, including packages skipped for not being in
				// state 0.
				out.log(Level.INFO, "Successfully archived the packages from Normal State {0}",new Object[]{pkgList});
			}
			return pkgNames;
		} catch (Exception e) {
			out.log(Level.WARNING,"Got exception in addPkgToArchiveState::",e);
			throw e;
		}
	}
	
}
