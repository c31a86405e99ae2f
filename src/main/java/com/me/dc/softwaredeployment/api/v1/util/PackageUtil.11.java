package com.me.dc.softwaredeployment.api.v1.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.ems.framework.common.api.utils.FileAccess;
import com.me.ems.framework.common.api.utils.FileStreamingOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.ws.rs.core.Response;

/**
 * Package utilities for software deployment: queries for package ids, names,
 * archive and expiry state, patch mappings, file responses and duplicate-file checks.
 */
public class PackageUtil {
	
	/**
	 * SWDeploymentLogger serves the package-state queries; ConfigLogger serves the template, file
	 * and config-mapping methods.
	 */
	private static Logger logger = Logger.getLogger("SWDeploymentLogger");
	private static Logger configlog = Logger.getLogger("ConfigLogger");
	
	/**
	 * Returns the package ids, per software id, that fall inside the PATCHID range chosen by
	 * isExcludeLatest. A null count or flag fails on unboxing, and any error is logged and
	 * rethrown.
	 */
	public static ArrayList excludeLatestPkgs( ArrayList<Long> softwareIdList, Integer noOfRecentAutoUpdatePkgsCount,
			Boolean isExcludeLatest) throws Exception {

		ArrayList<Long> autoUpdatepkgList = new ArrayList<Long>();

		try {

			Range rangeForOlderPkgs = null;
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SWPackage"));
			selectQuery.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("PackageToSoftwareRel", "PACKAGE_ID",
					"PackageToSoftwareRel"));
			selectQuery.addSelectColumn(Column.getColumn("PackageToSoftwareRel", "SOFTWARE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("SWPackageToPatchRel", "PACKAGE_ID",
					"SWPackageToPatchRel"));
			selectQuery.addSelectColumn(Column.getColumn("SWPackageToPatchRel", "PATCHID"));

			Join pkgToSoftwareId = new Join("SWPackage", "PackageToSoftwareRel", new String[] { "PACKAGE_ID" },new String[] { "PACKAGE_ID" }, 2);
			Join pkgToPatch = new Join("SWPackage", "SWPackageToPatchRel", new String[] { "PACKAGE_ID" },new String[] { "PACKAGE_ID" }, 2);
			selectQuery.addJoin( pkgToSoftwareId);
			selectQuery.addJoin( pkgToPatch );

			// The range is taken over rows in this sort order, so which packages count as "latest"
			// depends on this sort.
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("SWPackageToPatchRel", "PATCHID"), false));
			
			 // Both branches slice the same PATCHID-sorted rows. The first starts after the first
			 // N rows, and the second starts at row 1 with N as its length. For N = 3, one takes
			 // rows from 4 onward and the other takes rows 1 to 3.
			 if(isExcludeLatest){
				rangeForOlderPkgs = new Range(noOfRecentAutoUpdatePkgsCount + 1, 0);}
			else{
				 rangeForOlderPkgs = new Range(1, noOfRecentAutoUpdatePkgsCount);
			}
			selectQuery.setRange(rangeForOlderPkgs);
			// The query object, with its sort and range, is reused for every id; only the criteria
			// are replaced on each pass. Results are not deduplicated, so a package linked to
			// several ids in the list is added once per id.
			for (int iter =0 ; iter < softwareIdList.size() ; iter ++) {
			
				//Criterias
				Criteria cri = new Criteria(Column.getColumn("SWPackage","PACKAGE_STATE"), Integer.valueOf(0), 0);
				cri = cri.and(new Criteria(Column.getColumn("PackageToSoftwareRel","SOFTWARE_ID"), (Long)softwareIdList.get(iter), 0));
				cri = cri.and(new Criteria(Column.getColumn("SWPackage","PKG_STATE_MODIFIED_TIME"), Integer.valueOf(0), 0));
			
				selectQuery.setCriteria(cri);
				DataObject OlderPkgDO = SyMUtil.getPersistence().get(selectQuery);
				if (OlderPkgDO != null && !OlderPkgDO.isEmpty()) {
					Iterator<Row> itr =  OlderPkgDO.getRows("SWPackage");
					while (itr.hasNext()) {
    	                Row row = itr.next();
    	                Long pkgId =  (Long )row.get("PACKAGE_ID");
    	                autoUpdatepkgList.add(pkgId);
    	            }
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in excludeLatestPkgs:: ", e);
			throw e;
		}
		return autoUpdatepkgList;
	}
	
	public static ArrayList getExpiredPackages( Integer maxDaysForArchivalOrDeletion, Integer archiveOrDelete) throws Exception {
	
	ArrayList<Long> expiredPkgsList = new ArrayList<Long>();
		
		try {
		
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SWPackage"));
		selectQuery.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_ID"));
		Criteria cri = null;
		long maxDaysFromDB = 0L;
		// This is the cutoff timestamp derived from the day count; both state branches compare
		// PKG_STATE_MODIFIED_TIME against it.
		maxDaysFromDB = SyMUtil.getInstance().getImmediateTimeOlderThanGivenDays( maxDaysForArchivalOrDeletion.longValue() );
		Criteria createTimeCri = new Criteria(Column.getColumn("SWPackage", "CREATION_TIME"), Long.valueOf(maxDaysFromDB), 6);
		Criteria pkgStateModTimeCri = new Criteria(Column.getColumn("SWPackage", "PKG_STATE_MODIFIED_TIME"), Integer.valueOf(0), 0);
		Criteria restoreOrDelCri = new Criteria(Column.getColumn("SWPackage", "PKG_STATE_MODIFIED_TIME"), Long.valueOf(maxDaysFromDB), 6);
		// Zero selects PACKAGE_STATE 0 and any other value selects state 1; the time filters are
		// the same in both branches. Null arguments fail on unboxing.
		if( archiveOrDelete == 0 ) {
			cri = new Criteria(Column.getColumn("SWPackage", "PACKAGE_STATE"), Integer.valueOf(0), 0);
			cri = cri.and(new Criteria(Column.getColumn("SWPackage", "PKG_STATE_MODIFIED_TIME"), Integer.valueOf(0), 1).and(restoreOrDelCri));
		}
		else {
			cri = new Criteria(Column.getColumn("SWPackage", "PACKAGE_STATE"), Integer.valueOf(1), 0);
			cri = cri.and(new Criteria(Column.getColumn("SWPackage", "PKG_STATE_MODIFIED_TIME"), Integer.valueOf(0), 1).and(restoreOrDelCri));
		}
		selectQuery.setCriteria(cri);
		DataObject expiredPkgDO = SyMUtil.getPersistence().get(selectQuery);
		if (expiredPkgDO != null && !expiredPkgDO.isEmpty()) {
			Iterator<Row> itr =  expiredPkgDO.getRows("SWPackage");
			while (itr.hasNext()) {
	                Row row = itr.next();
	                Long pkgId =  (Long )row.get("PACKAGE_ID");
	                expiredPkgsList.add(pkgId);
	            }
		}
	} catch (Exception e) {
		logger.log(Level.WARNING, "Exception in getExpiredPackagesForArchival:: ", e);
		throw e;
	}
	return expiredPkgsList;
	}
	    

	
		
/**
 * Returns the names of packages linked to the given config data ids as one comma-separated string,
 * or "" when none match.
 */
public static String getPackagesNameForCfgDataIds( String associateKey, ArrayList cfgDataIdsList) throws Exception {
	 String PackageNames ="";
	try {		
		SelectQuery pkgNamesQuery = new SelectQueryImpl(Table.getTable("SWPackage"));
		pkgNamesQuery.addSelectColumn(new Column("SWPackage", "PACKAGE_ID"));
		pkgNamesQuery.addSelectColumn(new Column("SWPackage", "PACKAGE_NAME"));
	
		// A null associateKey fails this test and falls into the SSP branch, which joins on
		// PUBLISH_PACKAGE_ID instead of SWPackageConfig.
		if(associateKey!=null && !associateKey.equalsIgnoreCase("SSP")) {
		pkgNamesQuery.addJoin(new Join("SWPackage","SWPackageConfig",new String[] { "PACKAGE_ID" },new String[] { "PACKAGE_ID" },2));
		Criteria cfgIdsCri = new Criteria(Column.getColumn("SWPackageConfig", "CONFIG_DATA_ID"), cfgDataIdsList.toArray(),8);
		pkgNamesQuery.setCriteria(cfgIdsCri);
		DataObject pkgNamesDo = SyMUtil.getPersistence().get(pkgNamesQuery);
		if (pkgNamesDo != null && !pkgNamesDo.isEmpty()) {
			Iterator<Row> itr =  pkgNamesDo.getRows("SWPackage");
			while (itr.hasNext()) {
			Row row = itr.next();
			String pkgName =  (String)row.get("PACKAGE_NAME");
			PackageNames = PackageNames + "," +pkgName;
		}
			// Each name is added with a leading comma, so the first character is dropped. For
			// example, rows "A" and "B" give ",A,B", which becomes "A,B". With no rows the result
			// stays "".
			PackageNames = PackageNames.substring(1);
		}
	    }
		
		else{
		pkgNamesQuery.addJoin(new Join("SWPackage","SWPublishPkgConfig",new String[] { "PACKAGE_ID" },new String[] { "PUBLISH_PACKAGE_ID" },2));
		Criteria cfgIdsCri = new Criteria(Column.getColumn("SWPublishPkgConfig", "CONFIG_DATA_ID"), cfgDataIdsList.toArray(),8);
		pkgNamesQuery.setCriteria(cfgIdsCri);
		DataObject pkgNamesDo = SyMUtil.getPersistence().get(pkgNamesQuery);
		if (pkgNamesDo != null && !pkgNamesDo.isEmpty()) {
		Iterator<Row> itr =  pkgNamesDo.getRows("SWPackage");
		while (itr.hasNext()) {
		Row row = itr.next();
		String pkgName =  (String)row.get("PACKAGE_NAME");
		PackageNames = PackageNames + "," +pkgName;
	    }
					PackageNames = PackageNames.substring(1);
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in getPackagesNameForCfgDataIds:: ", e);
			throw e;
		}
		return PackageNames;
	}

	

/**
 * Narrows the given ids to those with PACKAGE_STATE 1. The list is logged only when something
 * matched.
 */
public static ArrayList getArchivedPackages(ArrayList isArchivedPkgsList) throws Exception {
		
	ArrayList<Long> archivedPkgsList = new ArrayList<Long>();

	try {
		SelectQuery archivedPkgsQuery = new SelectQueryImpl(Table.getTable("SWPackage"));
		Criteria archivedCri = new Criteria(Column.getColumn("SWPackage", "PACKAGE_STATE"), Integer.valueOf(1), 0);
		Criteria pkgsListCri = new Criteria(Column.getColumn("SWPackage", "PACKAGE_ID"), isArchivedPkgsList.toArray(), 8);
		archivedCri = archivedCri.and(pkgsListCri);
		archivedPkgsQuery.setCriteria(archivedCri);
		archivedPkgsQuery.addSelectColumn(new Column("SWPackage", "PACKAGE_ID"));
		DataObject archivedPkgDO = SyMUtil.getPersistence().get(archivedPkgsQuery);
		if (archivedPkgDO != null && !archivedPkgDO.isEmpty()) {
			Iterator<Row> itr =  archivedPkgDO.getRows("SWPackage");
			while (itr.hasNext()) {
				Row row = itr.next();
				Long pkgId =  (Long )row.get("PACKAGE_ID");
				archivedPkgsList.add(pkgId);
			}
			logger.log(Level.INFO,"Archived Packages List For Deletion: {0}",new Object[] { archivedPkgsList });
			}
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "Exception in getArchivedPackages:: ", e);
			throw e;
		 }
		  return archivedPkgsList;
		}

	/**
	 * Lists ids of packages not created from a template. Any failure is logged and replaced by a
	 * DCAPIException, so callers never see the original cause.
	 */
	public static List getPackageIdsList() throws DCAPIException {
		try {

			SelectQuery query = new SelectQueryImpl(Table.getTable("SWPackage"));
			query.addSelectColumn(new Column("SWPackage", "PACKAGE_ID"));
			Criteria isNotCreatedFromTemplateCriteria = new Criteria(new Column("SWPackage","IS_CREATED_FROM_TEMPLATE"), Boolean.FALSE, 0);
			query.setCriteria(isNotCreatedFromTemplateCriteria);
			DataObject packageIdDO = SyMUtil.getPersistence().get(query);
			List returnList = getListFromDO(packageIdDO);
			return returnList;
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"Error while getting the List of Package IDs for Migration",
					e);
			throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR,
					"dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
		}
	}
	
	/**
	 * Finds template-created packages by comparing their creation time with their modified time,
	 * then maps each to its patch id.
	 */
	public static Map getTemplatePkgPatchIdsDetails() throws DCAPIException {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("SWPackage"));
			query.addSelectColumn(new Column("SWPackage", "PACKAGE_ID"));
			query.addSelectColumn(new Column("SWPackage", "CREATION_TIME"));
			query.addSelectColumn(new Column("SWPackage", "MODIFIED_TIME"));
			Criteria isCreatedFromTemplateCriteria = new Criteria(new Column("SWPackage","IS_CREATED_FROM_TEMPLATE"), Boolean.TRUE, 0);
			Column modifiedTime=new Column("SWPackage","MODIFIED_TIME");
			Criteria isTemplatesModified = new Criteria(new Column("SWPackage", "CREATION_TIME"), modifiedTime, 0);
			Criteria criteria=isCreatedFromTemplateCriteria.and(isTemplatesModified);
			query.setCriteria(criteria);
			DataObject packageIdDO = SyMUtil.getPersistence().get(query);
			List returnList = getListFromDO(packageIdDO);
			Map pkgPatchIdMaps = getPatchIdsFromPkgIds(returnList);
			return pkgPatchIdMaps;
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Error while getting the List of Package IDs for Migration",e);
			throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
		}
	}

	private static Map getPatchIdsFromPkgIds(List packageIds) throws DCAPIException {
		Map pkgPatchIdMaps= new HashMap<>();
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("SWPackageToPatchRel"));
			query.addSelectColumn(new Column("SWPackageToPatchRel", "PACKAGE_ID"));
			query.addSelectColumn(new Column("SWPackageToPatchRel", "PATCHID"));
			Criteria criteria = new Criteria(new Column("SWPackageToPatchRel", "PACKAGE_ID"), packageIds.toArray(), 8);
			query.setCriteria(criteria);
			DataObject dataObject=DataAccess.get(query);
			if(dataObject != null && !dataObject.isEmpty()) {

				Iterator iterator=dataObject.getRows("SWPackageToPatchRel");
				while(iterator.hasNext()) {

					Row row=(Row)iterator.next();
					// Entries are keyed by PACKAGE_ID, so when a package has several patch rows
					// only the last one read is kept.
					pkgPatchIdMaps.put(row.get("PACKAGE_ID"),row.get("PATCHID"));
				}
			}
			return pkgPatchIdMaps;
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Error while getting the Map of PkgIds with respective PatchIds",e);
			throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);

		}
	}


	/**
	 * Returns the ids from patchIds whose ISSUPERCEDED column is compared against 0. Errors use
	 * INTERNAL_ERROR rather than SW_INTERNAL_ERROR.
	 */
	public static List getLiveTemplatePatchDetails(List patchIds) throws DCAPIException {

		List valuesList = new ArrayList();

		try {

			SelectQuery query = new SelectQueryImpl(Table.getTable("Patch"));
			query.addSelectColumn(new Column("Patch", "PATCHID"));
			query.addSelectColumn(new Column("Patch", "ISSUPERCEDED"));
			Criteria criteria = new Criteria(new Column("Patch", "PATCHID"), patchIds.toArray(), 8);
			Criteria isSuperceded = new Criteria(new Column("Patch", "ISSUPERCEDED"), Integer.valueOf(0), 0);
			criteria = criteria.and(isSuperceded);
			query.setCriteria(criteria);
			DataObject dataObject = SyMUtil.getPersistence().get(query);
			Iterator itr = (Iterator) dataObject.getRows("Patch");

			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				valuesList.add(row.get("PATCHID"));
			}

			return valuesList;
		} catch (Exception e) {
			configlog.log(Level.SEVERE,
					"Exception while getting live templates packages patch IDs",
					e);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
		}

	}

	public static Map getCreatedTempPkg(List patchIds) throws DCAPIException {

		Map returnList = new HashMap();
		try {

			SelectQuery query = new SelectQueryImpl(Table.getTable("SWPackageToPatchRel"));
			query.addSelectColumn(new Column("SWPackageToPatchRel", "PACKAGE_ID"));
			query.addSelectColumn(new Column("SWPackageToPatchRel", "PATCHID"));
			Criteria criteria = new Criteria(new Column("SWPackageToPatchRel", "PATCHID"), patchIds.toArray(), 8);
			query.setCriteria(criteria);
			DataObject dataObject = SyMUtil.getPersistence().get(query);
			Iterator itr = (Iterator) dataObject.getRows("SWPackageToPatchRel");

			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				// Entries are keyed by PACKAGE_ID, so a package linked to several of the given
				// patches keeps only the last patch read.
				returnList.put(row.get("PACKAGE_ID"),row.get("PATCHID"));
			}

			return returnList;
		} catch (Exception e) {
			configlog.log(Level.SEVERE,"Exception while getting created templates packages via migration",e);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
		}
	}
	
	/**
	 * Reads PACKAGE_ID from the SWPackage rows only. The caller must pass a non-null DataObject,
	 * because nothing here checks it.
	 */
	private static List getListFromDO(DataObject packageIdDO)
			throws DataAccessException {

		List returnList = new ArrayList();
		Iterator it = packageIdDO.getRows("SWPackage");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			returnList.add(row.get("PACKAGE_ID"));
		}
		return returnList;
	}
	  /**
	   * Builds a download response for a stored file. The same name goes in both the
	   * Content-Disposition and X-FileName headers, and any failure becomes INTERNAL_ERROR.
	   */
	  public static Response getPackageFile(Long fileId,Long customerId)throws DCAPIException{
	  	      Response response=null;
	  	      try {
	  	    	  	  FileAccess dcFileAccess=new FileAccess();
	  		          SWPackageUtil pkgUtil=new SWPackageUtil();
	  	              String filePath = dcFileAccess.getFilePath(fileId, customerId, "SWDeploy");
	  	              String fileName = dcFileAccess.getFileName(fileId, customerId, "SWDeploy");
	  	              String contextPath=pkgUtil.getContextPath();
	  				  // replaceFirst treats contextPath as a regular expression and removes only
	  				  // its first match. With filePath "/ctx/a/b.exe" and contextPath "/ctx", the
	  				  // path becomes the repository base dir followed by "/a/b.exe".
	  				  String sourceCompletePath =pkgUtil.getSWRepositoryBaseDir()+filePath.replaceFirst(contextPath, "");
	  				  response= Response.ok().header("Content-Disposition", "attachment;filename=\""+fileName+"\"").header("X-FileName", fileName).entity(new FileStreamingOutput(sourceCompletePath)).build();
			        } catch (Exception ex) {
			              configlog.log(Level.SEVERE,"Exception while getting Config/SD dependent files",ex);
			              throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,  "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
		                }
				return response;
		     }
	  
	  /**
	   * Collects the names of every uploaded file, plus the uninstall script for mac packages, and
	   * reports whether any name repeats.
	   */
	  public static Boolean isPackageContainsDuplicateFiles(Map packageMap)throws Exception{
		  // The type defaults to 2; "msi" gives 1 and "mac" gives 3, both matched
		  // case-insensitively. A missing "type" key throws on toString.
		  int packageType=2;
			if(packageMap.get("type").toString().equalsIgnoreCase("msi")){
				packageType=1;
			}
			else if(packageMap.get("type").toString().equalsIgnoreCase("mac")){
				packageType=3;
			}
			ArrayList uploadList=(ArrayList)packageMap.get("uploadedFile");
			List<String> uploadedFileNames=new ArrayList<String>();
			DataObject fileDO=null;
			String fileName=null;
			if(uploadList != null){
		          Long fileId=null;
			      for(int i=0;i<uploadList.size();i++){
				Map uploadFile=(Map)uploadList.get(i);
				// fileID may arrive as a number or a string; toString then parseLong accepts both,
				// and non-numeric text throws NumberFormatException.
				fileId=Long.parseLong(uploadFile.get("fileID").toString());
				fileDO=PackageUtil.getDCFileDetails(fileId);
				fileName=(String)fileDO.getFirstValue("DCFiles", "FILE_NAME");
				uploadedFileNames.add(fileName);
			      }
			}
			// The mac uninstall script name joins the same list, so it counts as a duplicate if an
			// uploaded file has the same name.
			if(packageType == 3 && packageMap.get("macProperties") != null){
			HashMap macJson=(HashMap)packageMap.get("macProperties");
			if(macJson.get("uninstallScriptFile")!=null && !((LinkedHashMap)macJson.get("uninstallScriptFile")).isEmpty()){
				LinkedHashMap uninsFileMap=(LinkedHashMap)macJson.get("uninstallScriptFile");
				ArrayList uninstScript=new ArrayList();
				uninstScript.add(uninsFileMap);
				Long uninstallScriptFileId=new Long(uninsFileMap.get("fileID").toString());
				DataObject dObj=PackageUtil.getDCFileDetails(uninstallScriptFileId);
				fileName=(String)dObj.getFirstValue("DCFiles", "FILE_NAME");
				uploadedFileNames.add(fileName);
			}
			}
			// Duplicates are exact, case-sensitive file-name matches. Names ["a.exe", "a.exe",
			// "b.cmd"] give a list size of 3 against a set size of 2, so the result is true.
			boolean hasDuplicates = uploadedFileNames.size() != new HashSet<>(uploadedFileNames).size();
			return hasDuplicates;
	  }
	  /**
	   * Logs which package each config data id belongs to. When two config objects carry the same
	   * CONFIG_DATA_ID, the later one wins.
	   */
	  public static void printConfigDataToPkgMapping(Properties collProps){
		  try{
		   // isSWConfig must hold a Boolean; any other type throws ClassCastException, which the
		   // catch below absorbs.
		   if(collProps.containsKey("isSWConfig") && (Boolean)collProps.get("isSWConfig")){
		     List configDOList  = (List)collProps.get("configDOList");
		     DataObject configDO = null;
		     Row swpackageCfgRow = null;
		     HashMap configDataToPkgMap = new HashMap();
		     for( int i=0;i< configDOList.size();i++){
		    	 configDO=(DataObject)configDOList.get(i);
		    	 if(configDO.containsTable("SWPackageConfig")){
		    		 Iterator swpackageCfgItr = configDO.getRows("SWPackageConfig");	
		    		 while (swpackageCfgItr.hasNext()) {
		    			 	swpackageCfgRow = (Row)swpackageCfgItr.next();	    		
			    		 	configDataToPkgMap.put(swpackageCfgRow.get("CONFIG_DATA_ID"), swpackageCfgRow.get("PACKAGE_ID"));
		    		 }
		    	 }
		     }
		    configlog.log(Level.INFO, "Configuration to Package mapping :: {0}", configDataToPkgMap.toString());
		    }
		  }catch(Exception e){
			  configlog.log(Level.SEVERE, "Exception while printing config_data_id to package_id mapping " ,e.getStackTrace());
		  }
		  
		}
	  

	  
}
