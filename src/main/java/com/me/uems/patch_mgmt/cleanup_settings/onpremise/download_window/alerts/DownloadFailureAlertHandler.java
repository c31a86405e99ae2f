/*
 * Checks how patch downloads have gone since the last alert and, when there is something to
 * report, sends an email and a mobile push notification, unless direct download is enabled. Three
 * helper queries count store rows for patches, deployment files and packages whose download time
 * is at or after the last alert time, grouped by status. Only statuses 223 and 246 are counted.
 * handleAlert reads the six counts from those maps and decides whether to notify. It returns the
 * alert time for the next run under LAST_ALERT_TIME, moved forward to now only when some count was
 * positive.
 */
package com.me.uems.patch_mgmt.cleanup_settings.onpremise.download_window.alerts;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.alerts.DCPushNotificationUtil;
import com.adventnet.sym.server.patch.util.DownloadUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.TaskUtil;
import com.me.devicemanagement.framework.server.alerts.DCAlertHandler;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertsHandler;
import com.me.devicemanagement.framework.server.pushnotification.PushNotificationUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Run as a DCAlertHandler; handleAlert is its only entry point, and the count helpers and push
 * sender are private steps of it.
 */
public class DownloadFailureAlertHandler extends DCAlertHandler {

	/**
	 * Shared by all instances; every step logs here, including the swallowed push-notification
	 * failure.
	 */
	private static Logger actionLogger = Logger.getLogger("PatchActionLogger");

	@Override
	public Hashtable handleAlert(Properties getAlertParams) throws Exception {
		Hashtable hTable = new Hashtable();
		// This value is both the lower bound for every query and, unless changed below, the time
		// handed back for the next run.
		Long reportedTime = Long.parseLong((String) getAlertParams.get("LAST_ALERT_TIME"));
		// When direct download is enabled nothing is queried and the incoming time is returned
		// unchanged.
		if(!PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
			actionLogger.log(Level.INFO, "**********************Executing  DownloadFailureAlertHandler**************************");
			int operationType = 0;
			Long lastMailTriggeredTime=reportedTime;
			Integer countofDownloadFailedPatches = 0;
			Integer countofDownloadRequestedPatches = 0;
			Integer countofDownloadFailedFiles = 0;
			Integer countofDownloadRequestedFiles = 0;
			Integer countofDownloadFailedPackages = 0;
			Integer countofDownloadRequestedPackages = 0;
			// Each map holds at most two keys; a status with no matching rows is simply absent,
			// which is why each count defaults to zero.
			Hashtable<Integer,Integer> patchesCount = patchesCountBasedOnDownloadStatus(reportedTime);
			Hashtable<Integer,Integer> filesCount = filesCountBasedOnDownloadStatus(reportedTime);
			Hashtable<Integer,Integer> packagesCount = packagesCountBasedOnDownloadStatus(reportedTime);
			// status 223: download failed, 246: download requested
			if(patchesCount.containsKey(223))
			{ 
				countofDownloadFailedPatches = patchesCount.get(223);
			}
			if(patchesCount.containsKey(246))
			{
				countofDownloadRequestedPatches = patchesCount.get(246);
			}
			
			if(filesCount.containsKey(223))
			{ 
				countofDownloadFailedFiles = filesCount.get(223);
			}
			if(filesCount.containsKey(246))
			{
				countofDownloadRequestedFiles = filesCount.get(246);
			}
			
			if(packagesCount.containsKey(223))
			{ 
				countofDownloadFailedPackages = packagesCount.get(223);
			}
			if(packagesCount.containsKey(246))
			{
				countofDownloadRequestedPackages = packagesCount.get(246);
			}
			// With all six counts at zero, reportedTime is left as received, so the next run
			// queries from the same start time again.
			if ( countofDownloadRequestedPatches <= 0 && countofDownloadFailedPatches <= 0 && countofDownloadFailedFiles <= 0 && countofDownloadRequestedFiles <=0 && countofDownloadFailedPackages <=0 && countofDownloadRequestedPackages <= 0) 
			{
				actionLogger.log(Level.INFO, "DownloadFailureAlertHandler:Mail is not sending because there is no failure in task after last alert");
			}
			else
			{
				actionLogger.log(Level.INFO, "DownloadFailureAlertHandler:Mail will be send because failure in download,countofDownloadRequestedPatches="+countofDownloadRequestedPatches + ",countofDownloadFailedPatches="+countofDownloadFailedPatches +",countofDownloadFailedFiles="+countofDownloadFailedFiles +",countofDownloadRequestedFiles="+countofDownloadRequestedFiles +",countofDownloadFailedPackages="+countofDownloadFailedPackages +",countofDownloadRequestedPackages="+countofDownloadRequestedPackages);
				// Set before the operation type and email checks, so the window moves forward
				// whenever a count is positive, even if no mail goes out. Example: failures found
				// with operationType 104 return the current time, and those rows fall outside the
				// next run's query.
				reportedTime = System.currentTimeMillis();
				TaskUtil.getInstance();
				operationType = (Integer) getAlertParams.get("operationType");
				// Only operation type 105 builds and sends the notifications; any other value
				// still returns the advanced time.
				if (operationType == 105) {
					JSONObject jsonObjMail = new JSONObject();
					// Only positive counts become keys; sendMobileNotification tests for these
					// keys, so a zero count is left out of both the mail and the push text.
					if(countofDownloadFailedPatches > 0){
						jsonObjMail.put("countofDownloadFailedPatches", countofDownloadFailedPatches);
					}
					if(countofDownloadRequestedPatches > 0){
						jsonObjMail.put("countofDownloadRequestedPatches", countofDownloadRequestedPatches);
					}
					if(countofDownloadFailedFiles > 0){
						jsonObjMail.put("countofDownloadFailedFiles", countofDownloadFailedFiles);
					}
					if(countofDownloadRequestedFiles > 0){
						jsonObjMail.put("countofDownloadRequestedFiles", countofDownloadRequestedFiles);
					}
					if(countofDownloadFailedPackages > 0){
						jsonObjMail.put("countofDownloadFailedPackages", countofDownloadFailedPackages);
					}
					if(countofDownloadRequestedPackages > 0){
						jsonObjMail.put("countofDownloadRequestedPackages", countofDownloadRequestedPackages);
					}
					String  email = new DownloadUtil().getAlertEmailAddress();
					// Without an alert address neither the email nor the push notification is
					// sent.
					if((email != null) && (!email.isEmpty())){
						// LAST_REPORTED_TIME is the moment counts were found,
						// LAST_MAIL_TRIGGERED_TIME the start of the counted window.
						jsonObjMail.put("LAST_REPORTED_TIME", reportedTime);
						jsonObjMail.put("LAST_MAIL_TRIGGERED_TIME", lastMailTriggeredTime);
						jsonObjMail.put("Email", email);
						jsonObjMail.put("AlertType", "download-alert");
						DCEMailAlertsHandler.getInstance().sendEMailAlerts("download-alert","PatchDownload",jsonObjMail);
						// Runs after the email and catches its own exceptions, so a push failure
						// cannot change the returned time.
						sendMobileNotification(jsonObjMail);
					}
				}
			}
		}
		actionLogger.log(Level.INFO, "**********************Finished execution of DownloadFailureAlertHandler **************************");
		hTable.put("LAST_ALERT_TIME", String.valueOf(reportedTime));
		return hTable;
	}

	

	/**
	 * Counts PatchStoreLocation rows that have a matching Patch row, per status, for downloads at
	 * or after reportedTime. The inner join drops store rows whose PATCHID has no Patch row.
	 * Example: three rows with status 223 and one with 246 give {223=3, 246=1}.
	 */
	private Hashtable<Integer,Integer> patchesCountBasedOnDownloadStatus(Long reportedTime) throws Exception {
		Connection conn = null;
		DataSet ds = null;
		Hashtable hashtable = new Hashtable();
		try
		{
			SelectQuery               query=new SelectQueryImpl(Table.getTable("PatchStoreLocation"));
			query.addJoin(new Join("PatchStoreLocation","Patch",new String[]{"PATCHID"},new String[]{"PATCHID"},Join.INNER_JOIN));
			query.addSelectColumn(new Column("PatchStoreLocation", "STATUS_ID"));
			Column selCol = new Column("PatchStoreLocation", "PATCHID");
			selCol = selCol.count();
			// The alias is the key read back in the loop below; both must change together.
			selCol.setColumnAlias("PATCHES_COUNT");
			query.addSelectColumn(selCol);
			// A separate column instance is used for the GROUP BY so the counted column above is
			// not reused there.
			Column statusCol = new Column("PatchStoreLocation", "STATUS_ID");
			Criteria criteria = new Criteria(Column.getColumn("PatchStoreLocation", "DOWNLOAD_TIME"), reportedTime, QueryConstants.GREATER_EQUAL);
			criteria=criteria.and(new Criteria(Column.getColumn("PatchStoreLocation", "STATUS_ID"),new Integer[]{Integer.valueOf(246),Integer.valueOf(223)}, QueryConstants.IN));
			query.setCriteria(criteria);
			List list = new ArrayList();
			list.add(statusCol);
			GroupByClause groupBy =new GroupByClause(list);
			query.setGroupByClause(groupBy);
			// The connection is opened only after the query is built, and the finally block closes
			// it on every path.
			conn = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(query, conn);
			
			while(ds.next())
			{
		        // If any query or cast fails, the catch below prints the error and rethrows it,
		        // so no partial map is returned. The caller reads missing keys as zero counts.
		        hashtable.put((Integer)ds.getValue("STATUS_ID"),(Integer)ds.getValue("PATCHES_COUNT"));  
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw ex;
		}
		finally
		{
			// The DataSet is closed before its connection, since it reads through that connection.
			if(ds!=null)
			{
				ds.close();
			}
			if(conn != null)
			{
				conn.close();
			}
		}
		
		return hashtable;	
	}

	/**
	 * Same grouped count as for patches, but over FileStoreLocation joined to
	 * DeploymentFileDetails. COUNT here counts joined rows, so a file matching several detail rows
	 * adds more than one.
	 */
	private Hashtable<Integer,Integer> filesCountBasedOnDownloadStatus(Long reportedTime) throws Exception {
		Connection conn = null;
		DataSet ds = null;
		Hashtable hashtable = new Hashtable();
		try
		{
			SelectQuery               query=new SelectQueryImpl(Table.getTable("FileStoreLocation"));
			query.addJoin(new Join("FileStoreLocation","DeploymentFileDetails",new String[]{"FILE_ID"},new String[]{"FILE_ID"},Join.INNER_JOIN));
			query.addSelectColumn(new Column("FileStoreLocation", "STATUS_ID"));
			Column selCol = new Column("FileStoreLocation", "FILE_ID");
			selCol = selCol.count();
			selCol.setColumnAlias("FILES_COUNT");
			query.addSelectColumn(selCol);
			Column statusCol = new Column("FileStoreLocation", "STATUS_ID");
			// The status and time conditions are in the opposite order to the patch query, but AND
			// makes the result the same.
			Criteria criteria = new Criteria(Column.getColumn("FileStoreLocation", "STATUS_ID"), new Integer[]{Integer.valueOf(246),Integer.valueOf(223)}, QueryConstants.IN);
			criteria=criteria.and(new Criteria(Column.getColumn("FileStoreLocation", "DOWNLOAD_TIME"), reportedTime, QueryConstants.GREATER_EQUAL));
			query.setCriteria(criteria);
			List list = new ArrayList();
			list.add(statusCol);
			GroupByClause groupBy =new GroupByClause(list);
			query.setGroupByClause(groupBy);
			conn = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(query, conn);
			while(ds.next())
			{
		        // FILES_COUNT must match the alias set above, and both values must come back as
		        // Integer for these casts.
		        hashtable.put((Integer)ds.getValue("STATUS_ID"),(Integer)ds.getValue("FILES_COUNT"));  
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw ex;
		}
		finally
		{
			if(ds!=null)
			{
				ds.close();
			}
			if(conn != null)
			{
				conn.close();
			}
		}
		return hashtable;	
	}

	/**
	 * Same grouping by status for PackageDownloadStatus, reached through PackageInfo and
	 * PatchToPackageRel to Patch. COUNT counts distinct packages after these joins.
	 */
	private Hashtable<Integer,Integer> packagesCountBasedOnDownloadStatus(Long reportedTime) throws Exception {
		Connection conn = null;
		DataSet ds = null;
		Hashtable hashtable = new Hashtable();
		try
		{
			SelectQuery               query=new SelectQueryImpl(Table.getTable("PackageDownloadStatus"));
			query.addJoin(new Join("PackageDownloadStatus","PackageInfo",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},Join.INNER_JOIN));
			query.addJoin(new Join("PackageInfo","PatchToPackageRel",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},Join.INNER_JOIN));
			// The key names differ across this join, PATCH_ID in the relation table against
			// PATCHID in Patch.
			query.addJoin(new Join("PatchToPackageRel","Patch",new String[]{"PATCH_ID"},new String[]{"PATCHID"},Join.INNER_JOIN));
			query.addSelectColumn(new Column("PackageDownloadStatus", "STATUS_ID"));
			Column selCol = new Column("PackageDownloadStatus", "PACKAGE_ID");
			selCol = selCol.distinct().count();
			selCol.setColumnAlias("PACKAGES_COUNT");
			query.addSelectColumn(selCol);
			// Grouping already yields one row per status, so this DISTINCT flag does not change
			// the number of rows returned.
			query.setDistinct(true);
			Column statusCol = new Column("PackageDownloadStatus", "STATUS_ID");
			Criteria criteria = new Criteria(Column.getColumn("PackageDownloadStatus", "STATUS_ID"), new Integer[]{Integer.valueOf(223),Integer.valueOf(246)}, QueryConstants.IN);
			criteria=criteria.and(new Criteria(Column.getColumn("PackageDownloadStatus", "DOWNLOAD_TIME"), reportedTime, QueryConstants.GREATER_EQUAL));
			query.setCriteria(criteria);
			List list = new ArrayList();
			list.add(statusCol);
			GroupByClause groupBy =new GroupByClause(list);
			query.setGroupByClause(groupBy);
			conn = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(query, conn);
			while(ds.next())
			{
		        // Keys come from the grouped STATUS_ID, so 223 and 246 are the only possible
		        // entries, as in the other two helpers.
		        hashtable.put((Integer)ds.getValue("STATUS_ID"),(Integer)ds.getValue("PACKAGES_COUNT"));  
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw ex;
		}
		finally
		{
			if(ds!=null)
			{
				ds.close();
			}
			if(conn != null)
			{
				conn.close();
			}
		}
		return hashtable;	
	}

	/**
	 * Builds a push notification from the count keys present in the mail JSON and sends it to the
	 * users set for the module name below. Every exception is logged and swallowed.
	 */
	private void sendMobileNotification(JSONObject jsonObj) {
		JSONObject messageObject = new JSONObject();
		JSONObject customPayLoad = new JSONObject();
		try {
			actionLogger.log(Level.INFO, "DownloadFailureAlertHandler - Started sendMobileNotification ");
			String pushNotifyUsers = DCPushNotificationUtil.getInstance().getPushNotifyUsersByModuleName("PatchStoreCleanup_PushNotification");
			// The stored user list is comma separated, and empty pieces are dropped. Example:
			// "12,,34" gives [12, 34]. A non-numeric piece throws, which the catch below turns
			// into a warning with no push sent.
			List<Long> userIdList = Stream.of(pushNotifyUsers.split(",")).filter(StringUtils::isNotEmpty).map(Long::parseLong).collect(Collectors.toList());
			messageObject.put("title", "Download Failure Notification");
			Integer countofDownloadFailedPatches = 0;
			Integer countofDownloadRequestedPatches = 0;
			Integer countofDownloadFailedFiles = 0;
			Integer countofDownloadRequestedFiles = 0;
			Integer countofDownloadFailedPackages = 0;
			Integer countofDownloadRequestedPackages = 0;
			String message = new String();
			StringBuilder messageStr = new StringBuilder();
			// Segments are appended in a fixed order with no separator. Example: 2 failed patches
			// and 5 requested files give "Download Failed Patches Count:2Download Requested Files
			// Count:5".
			if(jsonObj.has("countofDownloadFailedPatches")){
				countofDownloadFailedPatches = jsonObj.getInt("countofDownloadFailedPatches");
				messageStr.append("Download Failed Patches Count:").append(countofDownloadFailedPatches);
			}
			if(jsonObj.has("countofDownloadRequestedPatches")){
				countofDownloadRequestedPatches = jsonObj.getInt("countofDownloadRequestedPatches");
				messageStr.append("Download Requested Patches Count:").append(countofDownloadRequestedPatches);
			}
			if(jsonObj.has("countofDownloadFailedFiles")){
				countofDownloadFailedFiles = jsonObj.getInt("countofDownloadFailedFiles");
				messageStr.append("Download Failed Files Count:").append(countofDownloadFailedFiles);
			}
			if(jsonObj.has("countofDownloadRequestedFiles")){
				countofDownloadRequestedFiles = jsonObj.getInt("countofDownloadRequestedFiles");
				messageStr.append("Download Requested Files Count:").append(countofDownloadRequestedFiles);
			}
			if(jsonObj.has("countofDownloadFailedPackages")){
				countofDownloadFailedPackages = jsonObj.getInt("countofDownloadFailedPackages");
				messageStr.append("Download Failed Packages Count:").append(countofDownloadFailedPackages);
			}
			if(jsonObj.has("countofDownloadRequestedPackages")){
				countofDownloadRequestedPackages = jsonObj.getInt("countofDownloadRequestedPackages");
				messageStr.append("Download Requested Packages Count:").append(countofDownloadRequestedPackages);
			}
			message = messageStr.toString(); 
			messageObject.put("message", message);
			// These payload values are fixed and go to the push service unchanged on every call.
			customPayLoad.put("n_type", "prod");
			customPayLoad.put("moduleId", 15);
			PushNotificationUtil.getInstance().sendPushNotification(userIdList, messageObject, customPayLoad);
			actionLogger.log(Level.INFO, "DownloadFailureAlertHandler - Completed sendMobileNotification ");
		} catch (Exception e) {
			// Logged at WARNING with the stack trace and not rethrown, so handleAlert still
			// returns its new alert time.
			actionLogger.log(Level.WARNING, "DownloadFailureAlertHandler - Exception in sending mobile Notification ", e);
		}
	}

}
