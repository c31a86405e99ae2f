/*
 * Static helpers for software deployment. They report the state of the package database update,
 * build paged suggestion lists for package and software lookups, assemble the details of one
 * package, and manage a per-user alert flag. The status methods read crawler parameters and the
 * PatchReportDetails name/value rows, then put formatted or localized strings into a HashMap. The
 * query methods build SelectQuery objects, open a RelationalAPI connection for each call and close
 * it in a finally block, and turn each result row into a small map or Properties object.
 * getSelectedPackArg reuses the query from getSwSelectQuery and adds a patch ID filter to it, and
 * showAlertForLoggedOnUser clears the user's alert flag once it has been read.
 */
package com.me.dc.softwaredeployment.core;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.inventory.InvSWUtils;
import com.adventnet.sym.server.swpackage.SWPkgAutoUpdateHandler;
import com.adventnet.sym.server.swpackage.SoftwareCRSSyncTask;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.util.Utils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class SoftwareDeploymentUtil {

	/**
	 * Named logger shared by every method here, so all their messages go to the handlers
	 * configured for "SWDeploymentLogger".
	 */
	private static Logger out = Logger.getLogger("SWDeploymentLogger");
	
	/**
	 * One query fetches both PatchReportDetails rows. The time value is formatted through
	 * Utils.getEventTime and the status value is used as an I18N key. A key is left out of the map
	 * when its row is missing, and any exception is logged, so the map can come back partial or
	 * empty.
	 */
	public static HashMap getLastUpdateStatus(){
		
		HashMap returnMap = new HashMap();
	
		try {
			Criteria reportcri = new Criteria(Column.getColumn("PatchReportDetails", "PARAM_NAME"),new String[]{"LATEST_DB_UPDATED_TIME","LAST_UPDATE_STATUS"},QueryConstants.IN);
			DataObject reportDetailsDO = SyMUtil.getPersistence().get("PatchReportDetails", reportcri);
			Iterator iterator = reportDetailsDO.getRows("PatchReportDetails");
			while (iterator.hasNext()) {
				Row reportRow = (Row) iterator.next();
				String paramName = (String) reportRow.get("PARAM_NAME");
				String paramValue = (String) reportRow.get("PARAM_VALUE");
				if(paramName.equals("LATEST_DB_UPDATED_TIME")){
					// PARAM_VALUE must hold a long as text. A null or non-numeric value makes
					// Long.valueOf throw NumberFormatException, which the catch below logs, and
					// any rows not yet read are then skipped.
					returnMap.put("lastDBUpdateTime", Utils.getEventTime(Long.valueOf(paramValue)));
				} else if(paramName.equals("LAST_UPDATE_STATUS")){
					returnMap.put("lastUpdateStatus", I18N.getMsg(paramValue, new Object[0]));
				}
			}
		} catch (Exception e){
			out.log(Level.SEVERE, "Error while getting last update status", e);
		}
		return returnMap;
	}
	
	/**
	 * Delegates to SoftwareCRSSyncTask, which holds the running state of the update.
	 */
	public static boolean isUpdateInprogress(){
		return SoftwareCRSSyncTask.isUpdateRunning();
	}


	/**
	 * Reads only and builds a map of crawler and report status. Unlike getLastUpdateStatus it lets
	 * exceptions reach the caller, and its report keys are lastDbUpdateTime and LastUpdatedStatus
	 * rather than lastDBUpdateTime and lastUpdateStatus, so callers must use this method's
	 * spelling.
	 */
	public static HashMap setLastDownloadStat() throws Exception{
		
		HashMap request = new HashMap();
		String crawlerStat = DBCrawlerSyncUtil.getCrawlerParam("packageUpdateStat");
		String crawlerMsg = "";
		// A null packageUpdateStat means no crawl result has been recorded. The stat then becomes
		// "noupdate" with a localized "not updated" message, and packageStatMsg is not read at
		// all.
		if(crawlerStat==null)
		{
			crawlerMsg = I18N.getMsg("dc.sd.settings.package_db_not_updated", new Object[0]);
			crawlerStat = "noupdate";
		}
		else{
			crawlerMsg = DBCrawlerSyncUtil.getCrawlerParam("packageStatMsg");
		}
		request.put("packageUpdateStat", crawlerStat);
		request.put("packageStatMsg", crawlerMsg);
		String lastUpdateTime=DBCrawlerSyncUtil.getCrawlerParam("PACK_LAST_UPDATE_TIME");
		// The localized UNKNOWN text is kept when the time parameter is null or empty. Text that
		// is not numeric makes parseLong throw, and that exception leaves the method.
		String lastUpdateTimeFormat = I18N.getMsg("dc.common.UNKNOWN", new Object[0]);
		if(lastUpdateTime!=null && !lastUpdateTime.equals(""))
		{
			Long time = Long.parseLong(lastUpdateTime);
			lastUpdateTimeFormat = Utils.getEventTime(time);
		}
		request.put("lastUpdateTime", lastUpdateTimeFormat);
		// db_update is passed through as stored, with "false" as the default. dbupdate_inprogress
		// is instead normalized: "TRUE" becomes "true", while "yes" or null becomes "false".
		String dbUpdated = DBCrawlerSyncUtil.getStaticCrawlerParam("db_update");
		if(dbUpdated !=null)
		{
			request.put("dbUpdate",  dbUpdated);
		}
		else
		{
			request.put("dbUpdate",  "false");
		}
		String updateDBInProgress = DBCrawlerSyncUtil.getStaticCrawlerParam("dbupdate_inprogress");
		if(updateDBInProgress !=null && updateDBInProgress.equalsIgnoreCase("true"))
		{
			request.put("updateDBInprogress",  "true");
		}
		else
		{
			request.put("updateDBInprogress",  "false");
		}
		
		// The same PatchReportDetails lookup as getLastUpdateStatus, but a failure here propagates
		// instead of being logged.
		Criteria reportcri = new Criteria(Column.getColumn("PatchReportDetails", "PARAM_NAME"),new String[]{"LATEST_DB_UPDATED_TIME","LAST_UPDATE_STATUS"},QueryConstants.IN);
		DataObject reportDetailsDO = SyMUtil.getPersistence().get("PatchReportDetails", reportcri);
		Iterator iterator = reportDetailsDO.getRows("PatchReportDetails");
		while (iterator.hasNext()) {
			Row reportRow = (Row) iterator.next();
			String paramName = (String) reportRow.get("PARAM_NAME");
			String paramValue = (String) reportRow.get("PARAM_VALUE");
			if(paramName.equals("LATEST_DB_UPDATED_TIME")){
				request.put("lastDbUpdateTime", Utils.getEventTime(Long.valueOf(paramValue)));
			} else if(paramName.equals("LAST_UPDATE_STATUS")){
				request.put("LastUpdatedStatus", I18N.getMsg(paramValue, new Object[0]));
			}
		}
		
		return request;
	
	}
	
	/**
	 * Returns a page of packages whose PACKAGE_NAME contains searchString. Each entry is a
	 * Properties object with packageName, packageId, softwareId and softwareName. The list is
	 * created before the query runs, so on an exception the caller still gets a list holding
	 * whatever rows were read up to that point.
	 */
	public static List getSuggestData(String searchString,String
			platform,Integer startIndex,Integer limit) {

			List dataList = null;
			Connection connection  = null;
			DataSet dataSet = null ;
			
		try {
				String tableName = "PackageExtn";
				String compareColumnName = "PACKAGE_NAME";
				String idColumnName = "PATCHID";
				String typeCol = "EXTENSION";
								
				dataList = new ArrayList();
				
				SelectQuery sq = new SelectQueryImpl(Table.getTable("PackageExtn"));
				// Both joins are LEFT joins, but the equality filters below on Patch and
				// PMPatchType columns drop rows that have no match, because a null column never
				// equals 0.
				Join joinPlatform = new Join("PackageExtn", "PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"},Join.LEFT_JOIN);
				Join patchJoin = new Join("PackageExtn", "Patch", new String[]{"PATCHID"}, new String[]{"PATCHID"},Join.LEFT_JOIN);
				sq.addJoin(joinPlatform);
				sq.addJoin(patchJoin);
				
				sq.addSelectColumn(Column.getColumn("PackageExtn", "PATCHID"));
				sq.addSelectColumn(Column.getColumn("PackageExtn", "PACKAGE_NAME"));
				
				Criteria searchCriteria = new Criteria(Column.getColumn(tableName, compareColumnName), searchString , QueryConstants.CONTAINS, false);		
				// The rows kept are those not superseded, with PMPatchType STATUS 0, PackageStatus
				// 2 or 3, and AUTOMATED_STATUS anything but 3.
				searchCriteria = searchCriteria.and(new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL)); 
				searchCriteria = searchCriteria.and(new Criteria(Column.getColumn("PMPatchType", "STATUS"), 0, QueryConstants.EQUAL));
				searchCriteria = searchCriteria.and(new Criteria(Column.getColumn("Patch", "PackageStatus"), new Integer[]{2,3}, QueryConstants.IN));
				searchCriteria = searchCriteria.and(new Criteria(Column.getColumn("PackageExtn", "AUTOMATED_STATUS"), new Integer(3), QueryConstants.NOT_EQUAL));
				
				// The match is exact and case-sensitive: "windows" adds PLATFORM_ID 1, "mac" adds
				// PLATFORM_ID 2, and any other value adds no platform filter. A null platform
				// throws inside the try, which ends with a logged warning and an empty list.
				if(platform.equals("windows")){	
					searchCriteria = searchCriteria.and(new Criteria(Column.getColumn("PMPatchType", "PLATFORM_ID"), new Integer(1), QueryConstants.EQUAL));
				}
				if(platform.equals("mac")){	
					searchCriteria = searchCriteria.and(new Criteria(Column.getColumn("PMPatchType", "PLATFORM_ID"), new Integer(2), QueryConstants.EQUAL));
				}
					
				Criteria getcrit = sq.getCriteria();
				
				searchCriteria = searchCriteria.and(getcrit);
				
				sq.setCriteria(searchCriteria);
				// Sorting by package name gives pages a fixed order, so Range(startIndex, limit)
				// returns consecutive slices across calls.
				sq.addSortColumn(new SortColumn(Column.getColumn(tableName, compareColumnName),true));
			
				sq.setRange(new Range(startIndex,limit));
				
				connection = RelationalAPI.getInstance().getConnection();
				dataSet = RelationalAPI.getInstance().executeQuery(sq, connection);
				
				while (dataSet.next()) {
					Properties  dataProperty = new Properties();
					
					String dataValue = (String) dataSet.getValue(compareColumnName);
					String dataId = ((dataSet.getValue(idColumnName)).toString());
					
						dataProperty.put("packageName", dataValue);
						dataProperty.put("packageId", dataId);
						
					// Each row's patch ID is mapped to a software ID and then to a template name.
					// String.valueOf turns a null software ID into the text "null".
					SWPkgAutoUpdateHandler autohandler = SWPkgAutoUpdateHandler.getInstance();
					Long patchID = Long.valueOf(dataId);
					Long softwareID = autohandler.getSoftwareIdForPatchId(patchID);
					dataProperty.put("softwareId", String.valueOf(softwareID));
					dataProperty.put("softwareName", SWPackageUtil.getInstance().getTemplateSWName(softwareID));				
					dataList.add(dataProperty);
					}
				} 			
				catch(Exception e)
				{
					out.log(Level.WARNING, "Exception while getting the names - "+searchString,e);
				}	
			finally
				{
					try 
					{
						if (connection != null)
						connection.close();
						if (dataSet != null)
						dataSet.close();
					} 
					catch (Exception ex) {
					out.log(Level.SEVERE, "Exception while closing connection and dataset", ex);
					}
				}

			return dataList;
		}
	
	/**
	 * Builds the base query for automated packages (AUTOMATED_STATUS 1) with PMPatchType STATUS 0,
	 * SBID 0, PackageStatus 2 or 3 and the template and language filters. It joins install link,
	 * switch, executable, location and uninstall data. Callers narrow it by combining more
	 * criteria with getCriteria().and(...), as getSelectedPackArg does.
	 */
	private static SelectQuery getSwSelectQuery() throws Exception
	{				
				SelectQuery sq = new SelectQueryImpl(Table.getTable("PackageExtn"));
				Join joinInstall = new Join("PackageExtn", "PatchHowToLink", new String[]{"PATCHID"}, new String[]{"PATCHID"},Join.LEFT_JOIN);
				Join joinPlatform = new Join("PackageExtn", "PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"},Join.LEFT_JOIN);
				Join patchJoin = new Join("PMPatchType", "Patch", new String[]{"PATCHID"}, new String[]{"PATCHID"},Join.LEFT_JOIN);
				Join joinInstall1 = new Join("PackageExtn", "PatchToSwitchRel", new String[]{"PATCHID"}, new String[]{"PATCHID"},Join.LEFT_JOIN);
				Join joinfile = new Join("PackageExtn", "PatchExecutableFile", new String[]{"PATCHID"}, new String[]{"PATCHID"},Join.LEFT_JOIN);
				Join joinSwitch = new Join("PatchToSwitchRel", "ISwitch", new String[]{"SWITCHID"}, new String[]{"SWITCHID"},Join.LEFT_JOIN);
				Join joinPatchname = new Join("PackageExtn", "PMPatchLocation", new String[]{"PATCHID"}, new String[]{"PATCHID"},Join.LEFT_JOIN);
				Join joinUninstallRel = new Join("PackageExtn", "UninstallPatchRel", new String[]{"PATCHID"}, new String[]{"PATCHID"},Join.LEFT_JOIN);
				Join joinUninstall = new Join("UninstallPatchRel", "PatchUninstallDetails", new String[]{"UNINSTALL_TYPE_ID"}, new String[]{"UNINSTALL_TYPE_ID"},Join.LEFT_JOIN);
				// The derived table reuses the name SWPackageToPatchRel, so columns read through
				// dtab.getTableName() come from this filtered subquery. A non-null PACKAGE_ID from
				// it means a package already exists for the patch.
				SelectQuery swPackageToPatchRel = new SelectQueryImpl(Table.getTable("SWPackageToPatchRel"));
				Join joinSwpkg = new Join("SWPackageToPatchRel", "SWPackage", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"},Join.LEFT_JOIN);
				swPackageToPatchRel.addJoin(joinSwpkg);
				swPackageToPatchRel.setCriteria(new Criteria(Column.getColumn("SWPackage", "PACKAGE_STATE"), 2, QueryConstants.NOT_EQUAL)); // packages not deleted
				swPackageToPatchRel.addSelectColumn(Column.getColumn("SWPackageToPatchRel", "*"));
				swPackageToPatchRel.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_NAME"));
				DerivedTable dtab = new DerivedTable("SWPackageToPatchRel", swPackageToPatchRel);
				Join joinSwpkgPatchRel = new Join(Table.getTable("PackageExtn"), dtab, new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.LEFT_JOIN);
				Criteria statusCri = new Criteria(Column.getColumn("PMPatchType", "STATUS"), 0, QueryConstants.EQUAL);
				Criteria sbidCri = new Criteria(Column.getColumn("Patch", "SBID"), 0, QueryConstants.EQUAL); // SBID = 0
				Criteria pkgStatus = new Criteria(Column.getColumn("Patch", "PackageStatus"), new Integer[]{2,3}, QueryConstants.IN);
				Criteria typeCriteria = new Criteria(Column.getColumn("PackageExtn", "SHOW_IN_TEMPLATE_MANUAL"), new Integer[]{0,2}, QueryConstants.IN); // show in template as 0 OR 2
				  typeCriteria = typeCriteria.and(new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), new Integer[]{1,0}, QueryConstants.IN)); // for language as 0 OR 1
				typeCriteria = typeCriteria.and(statusCri.and(sbidCri.and(pkgStatus)));
				typeCriteria = typeCriteria.and(new Criteria(Column.getColumn("PackageExtn", "AUTOMATED_STATUS"), new Integer(1), QueryConstants.EQUAL));
				// Joins are added after the tables they start from are joined. joinSwitch follows
				// joinInstall1 (PatchToSwitchRel), joinUninstall follows joinUninstallRel, and
				// patchJoin follows joinPlatform, because patchJoin starts from PMPatchType.
				sq.addJoin(joinInstall);
				sq.addJoin(joinPlatform);
				sq.addJoin(patchJoin);
				sq.addJoin(joinInstall1);
				sq.addJoin(joinfile);
				sq.addJoin(joinSwitch);
				sq.addJoin(joinPatchname);
				sq.addJoin(joinUninstallRel);
				sq.addJoin(joinSwpkgPatchRel);
				sq.addJoin(joinUninstall);
				
				
				sq.setCriteria(typeCriteria);
				
				sq.addSelectColumn(Column.getColumn("PackageExtn", "PATCHID"));
				sq.addSelectColumn(Column.getColumn("PackageExtn", "PACKAGE_NAME"));
				sq.addSelectColumn(Column.getColumn("PackageExtn", "EXTENSION"));
				sq.addSelectColumn(Column.getColumn("PatchHowToLink", "HOWTO_URL"));
				sq.addSelectColumn(Column.getColumn("PMPatchType", "PLATFORM_ID"));	
				sq.addSelectColumn(Column.getColumn("PackageExtn", "PACKAGE_SIZE"));
				sq.addSelectColumn(Column.getColumn("ISwitch", "VALUE"));
				sq.addSelectColumn(Column.getColumn("PMPatchLocation", "PATCHNAME"));
				sq.addSelectColumn(Column.getColumn("PMPatchLocation", "PATH"));
				sq.addSelectColumn(Column.getColumn("PMPatchLocation", "PMLOCATIONID"));
				sq.addSelectColumn(Column.getColumn("PatchExecutableFile", "LANGUAGEID"));
				sq.addSelectColumn(Column.getColumn("PatchExecutableFile", "EXECUTABLEFILENAME"));
				// The dotted aliases let callers read the subquery columns as
				// "SWPackage.PACKAGE_NAME" and "SWPackage.PACKAGE_ID", apart from PackageExtn's
				// own PACKAGE_NAME.
				sq.addSelectColumn(Column.getColumn(dtab.getTableName(), "PACKAGE_NAME", "SWPackage.PACKAGE_NAME"));
				sq.addSelectColumn(Column.getColumn(dtab.getTableName(), "PACKAGE_ID", "SWPackage.PACKAGE_ID"));
				
				RelationalAPI.getInstance().getSelectSQL(sq);	
				
		return sq;

	}
	
	/**
	 * Adds a PATCHID filter to the shared query and returns a map with the name, install switch,
	 * location, size, existing package flag and, when one exists, packageId. A failure to get a
	 * connection is thrown to the caller. Later failures are logged, and the map may then be empty
	 * or hold only packageId.
	 */
	public static HashMap getSelectedPackArg(Long selectedPkgId) throws Exception {
			HashMap pkgDetailMap = new HashMap();
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			Connection conn = relationalAPI.getConnection();
			DataSet dataSet = null;
			
			try{
				SelectQuery selectQuery = getSwSelectQuery();
				Column criteriaCol =  Column.getColumn("PackageExtn", "PATCHID");
				
				Criteria crit = selectQuery.getCriteria();
				crit = crit.and(new Criteria(criteriaCol, selectedPkgId, QueryConstants.EQUAL));
				selectQuery.setCriteria(crit);
				
				dataSet = relationalAPI.executeQuery(selectQuery, conn);
				
				// Only the first row is read. If a joined table holds several rows for the patch,
				// such as several switches or executable files, the query returns several rows and
				// only whichever comes first is used.
				dataSet.next();
				String packageName = dataSet.getValue("PACKAGE_NAME").toString();
				int packageType = (Integer) dataSet.getValue("EXTENSION");			
				// The size is shown in whole units, rounded down. For example, 1536000 bytes gives
				// "1 MB".
				String packageSize = FileUtils.byteCountToDisplaySize((Long)(dataSet.getValue("PACKAGE_SIZE")));				
				
				String patchLocationname = dataSet.getValue("PATCHNAME").toString();
				String patchLocationPath = dataSet.getValue("PATH").toString();
				
				boolean isPackageAlreadyCreated = false;
				
				Object swpackageId = dataSet.getValue("SWPackage.PACKAGE_ID");
				if(swpackageId != null){
					isPackageAlreadyCreated = true;
				}	
				
				if(isPackageAlreadyCreated){
					//Logic to get the Proper package------------------------------------	
					Criteria criteria =new Criteria(Column.getColumn("SWPackageToPatchRel", "PATCHID"), selectedPkgId, QueryConstants.EQUAL);
					DataObject dObj=SyMUtil.getPersistence().get("SWPackageToPatchRel", criteria);
					pkgDetailMap.put("packageId", dObj.getFirstValue("SWPackageToPatchRel", "PACKAGE_ID"));
					//-------------------------------------------------------------------
				}
				
				// Types 2 and 1 keep "--". Any other type joins the executable name and the switch
				// with a space, with null parts becoming empty. For example, "setup.exe" and "/S"
				// give "setup.exe /S", and two nulls give a single space.
				String installSwitch = "--";
		
				if(packageType != 2){
					String executablefile = dataSet.getValue("EXECUTABLEFILENAME")==null ? "" : dataSet.getValue("EXECUTABLEFILENAME").toString();
					String switch_val = dataSet.getValue("VALUE")==null ? "" : dataSet.getValue("VALUE").toString();
				
					if(packageType != 1) {
						installSwitch = executablefile +" "+switch_val;
					}
				}
				
				pkgDetailMap.put("packageName", packageName);
				pkgDetailMap.put("installSwitch", installSwitch);			
				pkgDetailMap.put("packageLocationName", patchLocationname);
				pkgDetailMap.put("packageLocationPath", patchLocationPath);
				pkgDetailMap.put("isPackageAlreadyCreated", isPackageAlreadyCreated);
				pkgDetailMap.put("packageSize",packageSize );			
				
			} 
			catch(Exception e){
				out.log(Level.WARNING, "getSelectedPackArg for the package -> "+selectedPkgId, e);
			}
			finally {
				try {
					if(dataSet != null){
						dataSet.close();
					}
					if(conn != null){
						conn.close();
					}
				}
				catch (Exception e) {
					out.log(Level.SEVERE, "Exception in closing connection or dataset ", e);
				}
			}
			return pkgDetailMap;
	}

/**
 * Branches on params' searchType, compared without regard to case: uninstallString, silentSwitch,
 * softwareVersion or softwareName. Any other value returns an empty list. dcUser must not be null,
 * because getLoginID runs before the try. A missing searchType or softwareName key throws inside
 * it, which is logged, and an empty list comes back.
 */
public static List getSoftwareSuggestionData(String searchString,HashMap params,Integer startIndex,Integer limit,DCUser dcUser) {
	
		List dataList = new ArrayList();
		Long softwareId = -1L;
		String swNameforVersion = null;
		String versionStr = null;
		Long technicianID = dcUser.getLoginID();

		try {

			String type = params.get("searchType").toString();
			if (type.equalsIgnoreCase("uninstallString")) {
				// The uninstall branch ignores searchString and returns at most one entry, with
				// dataId 1.
				String value = InvSWUtils.getUninsStringForSWVersion(params.get("softwareName").toString(), params.get("softwareVersion").toString(), startIndex, limit, technicianID);
				if (value != null) {
					dataList = new ArrayList();
					HashMap dataProperty = new HashMap();
					dataProperty.put("dataValue", value);
					dataProperty.put("dataId", 1);
					dataList.add(dataProperty);
				}		
			}
			else if(type.equalsIgnoreCase("silentSwitch")){
					String value = InvSWUtils.getSilentSwitch(params.get("softwareName").toString(), params.get("softwareVersion").toString(), searchString, startIndex, limit, technicianID);
					if (value != null) {
						dataList = new ArrayList();
						HashMap dataProperty = new HashMap();
						dataProperty.put("dataValue", value);
						dataProperty.put("dataId", 1);
						dataList.add(dataProperty);
					}		
				}
			else if (type.equalsIgnoreCase("softwareVersion")) {
				// Runs the query through DataAccess and reads the InvSW rows. dataId counts only
				// non-null versions from 1, so "1.0", null, "2.0" give ids 1 and 2.
				SelectQuery softwareDetailsQuery = InvSWUtils.getSoftwareVersion(params.get("softwareName").toString(), searchString, startIndex, limit, technicianID);
				DataObject dataObject = DataAccess.get(softwareDetailsQuery);
				Iterator itr = dataObject.getRows("InvSW");
				dataList = new ArrayList();
				
				int i=0;
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					String dataValue = (String)row.get("SOFTWARE_VERSION");
					if(dataValue != null)
					{
						HashMap dataProperty = new HashMap();
						dataProperty.put("dataValue", dataValue);
						dataProperty.put("dataId", ++i);
						dataList.add(dataProperty);
					}		
				}
				out.log(Level.FINE,"Software Suggestion List is "+dataList);	
			}
			else if (type.equalsIgnoreCase("softwareName")) {
				// Runs the query through a RelationalAPI DataSet. The inner try logs its own
				// failures, so the outer catch never sees them and the entries collected before
				// the failure are returned.
				SelectQuery softwareDetailsQuery = InvSWUtils.getSoftwareName(searchString, startIndex, limit, technicianID);
				dataList = new ArrayList();
				int i=0;
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				Connection connection = null;
				DataSet dataSet = null;
				try{
					connection = relationalAPI.getConnection();
					dataSet = relationalAPI.executeQuery(softwareDetailsQuery, connection);
					while (dataSet.next()) {
						String dataValue = (String)dataSet.getValue("SOFTWARE_NAME");
						if(dataValue != null)
						{
							HashMap dataProperty = new HashMap();
							dataProperty.put("dataValue", dataValue);
							dataProperty.put("dataId", ++i);
							dataList.add(dataProperty);
						}		
					}
				}
				catch (Exception e) {
					out.log(Level.SEVERE, "Exception occurred while fetching software names for suggestion...", e);
				}
				finally{
					if(connection != null){
						try{
							connection.close();
						}
						catch (Exception e) {
							out.log(Level.WARNING, "Exception while closing connection : ", e);
						}
					}
					if(dataSet != null){
						try{
							dataSet.close();
						}
						catch (Exception e) {
							out.log(Level.WARNING, "Exception while closing dataSet : ", e);
						}
					}
				}
				out.log(Level.FINE,"Software Suggestion List is "+dataList);			
			}


	} catch (Exception e) {
		out.log(Level.WARNING, "Exception while getting suggestions - "+searchString,e);
	}

	return dataList;
}

/**
 * Treats the alert as a one-time flag. It reads the user's UserParams rows whose PARAM_NAME
 * contains SHOW_SW_WRITE_RESTRICTION_ALERT and returns showAlert and userID. A true value is
 * written back as false, so the next call returns false. With no rows, showAlert is false. Any
 * failure is logged and rethrown as a DCAPIException with CONFIG_INTERNAL_ERROR.
 */
public static HashMap showAlertForLoggedOnUser(DCUser dcuser) throws DCAPIException {

	HashMap returnMap = new HashMap();
	try {
		long userID = dcuser.getUserID();
		Boolean paramValue = false;

		SelectQuery selectQuery = new SelectQueryImpl(new Table("UserParams"));
		selectQuery.addSelectColumn(new Column("UserParams", "USER_ACCOUNT_ID"));
		selectQuery.addSelectColumn(new Column("UserParams", "PARAM_NAME"));
		selectQuery.addSelectColumn(new Column("UserParams", "PARAM_VALUE"));

		Criteria criteria = new Criteria(new Column("UserParams", "PARAM_NAME"), "SHOW_SW_WRITE_RESTRICTION_ALERT", QueryConstants.CONTAINS);
		criteria = criteria.and(new Criteria(new Column("UserParams", "USER_ACCOUNT_ID"), userID, QueryConstants.EQUAL));

		selectQuery.setCriteria(criteria);
		DataObject userparamsDO = SyMUtil.getPersistence().get(selectQuery);
		if (!userparamsDO.isEmpty()) {
			out.log(Level.INFO, "checking alert entry for logged ON user in USERPARMS");
			Iterator iter = userparamsDO.getRows("UserParams");
			while (iter.hasNext()) {
				Row userparamsRow = (Row) iter.next();
				// Boolean.parseBoolean counts only "true", in any case, as true. With several
				// matching rows the map ends up holding the last row's value, and each true row
				// triggers its own update of the whole DataObject.
				paramValue = Boolean.parseBoolean(userparamsRow.get("PARAM_VALUE").toString());
				if(paramValue){
					userparamsRow.set("PARAM_VALUE", false);
					userparamsDO.updateRow(userparamsRow);
					SyMUtil.getPersistence().update(userparamsDO);
				}
				returnMap.put("showAlert", paramValue);
				returnMap.put("userID", userID);
			}
		} else {
			returnMap.put("showAlert", paramValue);
			returnMap.put("userID", userID);
		}
		return returnMap;
	} catch (Exception ex) {
		out.log(Level.SEVERE, "Exception thrown while checking alert entry for users about write role restrictions",
				ex);
		throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR,
				"dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
	}
}

}
