package com.adventnet.sym.server.patch.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.message.MessageBoard;
import com.adventnet.sym.server.message.MessageUtil;
import com.adventnet.sym.server.util.TaskUtil;
import com.adventnet.sym.webclient.reports.DCUtilAccessImpl;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchUtil{

	private static final Logger logger = Logger.getLogger("PatchManagementLogger");


	/**
	 * Returns null when the resource has no software row that joins to PMWinOS.
	 */
	public Integer getOSProductID(Long resourceID )throws Exception{

		Integer prodID = null;
		SelectQuery query = new SelectQueryImpl(Table.getTable("ResourceToMSSoftware"));
		query.addJoin(new Join("ResourceToMSSoftware","PMWinOS",new String[]{"PRODUCTID"},new String[]{"PRODUCTID"},2));
		query.addSelectColumn(Column.getColumn("ResourceToMSSoftware", "PRODUCTID"));
		query.addSelectColumn(Column.getColumn("ResourceToMSSoftware", "SERVICEPACKID"));
		query.addSelectColumn(Column.getColumn("ResourceToMSSoftware", "RESOURCE_ID"));
		query.setCriteria(new Criteria (Column.getColumn("ResourceToMSSoftware", "RESOURCE_ID"),resourceID,0));
		// The ascending sort makes the first value the lowest PRODUCTID when a resource matches
		// several OS rows.
		query.addSortColumn(new SortColumn(Column.getColumn("ResourceToMSSoftware", "PRODUCTID"),true));
		DataObject resDO = SyMUtil.getPersistence().get(query);
		if(resDO != null && !resDO.isEmpty()){
			prodID = (Integer)resDO.getFirstValue("ResourceToMSSoftware","PRODUCTID");
		}
		return prodID;
	}


	public String generateTaskRemarks(Long taskID) {
		return generateTaskRemarks(taskID, false);
	}

	public String generateTaskRemarks(Long taskID,boolean task_complete) {
		return generateTaskRemarks(taskID,null,task_complete);
	}
	/**
	 * Synchronized on this instance, so concurrent remark builds through the same object run one
	 * at a time.
	 */
	public synchronized String generateTaskRemarks(Long taskID,Integer operationType,boolean taskcomplete) { 
		MessageUtil messageutil = null;
		String taskRemarkMsg = "";
		int intTaskType = 0;
		int taskCounter = 0;
		Row pmTaskDetailsRow=null;
		SelectQuery selectQuery = null;
		messageutil = new MessageUtil();
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("TaskDetails"));
			sq.addSelectColumn(Column.getColumn("TaskDetails", "TASK_ID"));
			sq.addSelectColumn(Column.getColumn("TaskDetails", "TYPE"));
			sq.addSelectColumn(Column.getColumn("TaskDetails", "COUNTER"));
			sq.setCriteria(new Criteria(Column.getColumn("TaskDetails", "TASK_ID"),taskID,0));
			DataObject pmTaskDetailsDO = SyMUtil.getPersistence().get(sq);
			if (!pmTaskDetailsDO.isEmpty()) {
				pmTaskDetailsRow=pmTaskDetailsDO.getFirstRow("TaskDetails");
				intTaskType=(Integer)pmTaskDetailsRow.get("TYPE");
				taskCounter=(Integer)pmTaskDetailsRow.get("COUNTER");
			}
		} catch (Exception ex) {
			// A failed TaskDetails lookup returns an empty remark. A missing row leaves type and
			// counter at 0, so no remark is built unless operationType supplies 3.
			return "";
		}
		// A non-null operationType replaces the stored task type, so callers can force the event
		// summary.
		if (operationType != null) {
			intTaskType = operationType;
		}
		if (intTaskType == 3 && taskID != null) {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("TaskToEventLog"));
			Join patchToEventLogJoin = new Join("TaskToEventLog","EventLog",new String[]{"EVENT_LOG_ID"},new String[]{"EVENT_LOG_ID"},2);
			sq.addJoin(patchToEventLogJoin);
			sq.addSelectColumn(Column.getColumn("EventLog", "EVENT_ID"));
			sq.addSelectColumn(Column.getColumn("TaskToEventLog", "EVENT_LOG_ID").count());
			sq.setCriteria(new Criteria(Column.getColumn("TaskToEventLog", "TASK_ID"),taskID,0));
			List groupByCols = new ArrayList();
			groupByCols.add(Column.getColumn("EventLog", "EVENT_ID"));
			GroupByClause gbc = new GroupByClause(groupByCols);
			sq.setGroupByClause(gbc);
			Connection conn = null;
			try {
				conn = RelationalAPI.getInstance().getConnection();
				DataSet ds = RelationalAPI.getInstance().executeQuery(sq, conn);
				int successCounter = 0;
				int failedCounter = 0;
				int availableCounter = 0;
				// per event id: 105 = success, 106 = failed, 107 = available
				while(ds != null && ds.next()) {
					// Rows are grouped by EVENT_ID, so each status arrives at most once and plain
					// assignment is enough.
					int status = (Integer) ds.getValue(1);
					int count = (Integer) ds.getValue(2);
					if (status == 105) {
						successCounter = count;
					} else if (status == 106) {
						failedCounter = count;
					} else if (status == 107) {
						availableCounter = count;
					}
				}
				if(ds != null){
					ds.close();
				}
				int performedCounter = successCounter + failedCounter + availableCounter;
				// The listener is dropped only when every event counted for the task matches the
				// stored COUNTER and the caller marks the task complete; a partial count keeps it
				// registered.
				if (taskCounter == performedCounter && taskcomplete)  {
					MessageBoard.getInstance().removeListener(taskID);
				}
		
				// The string order is success, available, failed, unlike the order of counting; 4
				// succeeded, 1 available and 2 failed gives "4,1,2".
				taskRemarkMsg = successCounter +","+ availableCounter +","+ failedCounter;
			}catch (Exception ex) { 
				logger.log(Level.SEVERE, "Exception occurred ", ex);
			}finally {
				try {
					if (conn != null) {
						conn.close();
					}
				} catch (Exception e){
                    e.printStackTrace();
                }
			}
		}
		if(taskcomplete)
		{
			logger.log(Level.INFO, "Task Remark Message : "+taskRemarkMsg);
		}
		return taskRemarkMsg;
	}

	/**
	 * Returns null when no relation row exists or the lookup throws.
	 */
	public static Long getWOLtaskID(Object collId){
		Long taskID = null;
		try {
			Criteria crit = new Criteria(Column.getColumn("CollnToWOLTaskRel","COLLECTION_ID"),collId,0);
			DataObject collDO = DataAccess.get("CollnToWOLTaskRel",crit);
			Row collRow = collDO.getRow("CollnToWOLTaskRel",crit);
			if(collRow != null) {
				taskID  = (Long)collRow.get("TASK_ID");
			}
		} catch (Exception excep) {
			excep.printStackTrace();
		}
		return taskID;
	}

	/**
	 * Returns true if any config attached to any of the given collections has one of the listed
	 * ids.
	 */
	public boolean isPatchOrSPConfig(List collectionIdList) throws Exception { 
		boolean	isPatchConfig = false;
		SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));
		query.addJoin(new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
		query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
		query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
		query.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_DATA_ID"));
		query.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_ID"));
		Criteria criteria = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionIdList.toArray(), 8);
		query.setCriteria(criteria);
		DataObject dataObject = SyMUtil.getPersistence().get(query); 
		if(!dataObject.isEmpty()) { 
			Iterator dataItr = dataObject.getRows("ConfigData");
			Set configIdList = DBUtil.getColumnValuesAsSet(dataItr, "CONFIG_ID");
			// The literals box to Integer, so a match depends on CONFIG_ID values being Integer,
			// as the cast in isPatchConfig also assumes.
			if (configIdList.contains(151) || configIdList.contains(401) || configIdList.contains(162) || configIdList.contains(403) || configIdList.contains(153) || configIdList.contains(800) || configIdList.contains(802) || configIdList.contains(152)) {
				isPatchConfig = true;
			}
		}
			return isPatchConfig;
	}


	public boolean isPatchConfig(Long collectionID) throws Exception {
		boolean	isPatchConfig = false;
		SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));
		query.addJoin(new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
		query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
		query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
		query.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_DATA_ID"));
		query.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_ID"));
		Criteria criteria = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionID, 0);
		query.setCriteria(criteria);
		DataObject dataObject = SyMUtil.getPersistence().get(query);
		if(!dataObject.isEmpty()) {
			// Only the first ConfigData row is checked; a collection with several configs gives a
			// result that depends on row order. The accepted set is narrower than in
			// isPatchOrSPConfig.
			Row configDataRow = dataObject.getRow("ConfigData");
			int configID = (Integer) configDataRow.get("CONFIG_ID");
			if (configID == 151 || configID == 401 || configID == 153 || configID == 800) {
				isPatchConfig = true;
			}
		}
		return isPatchConfig;
	}
										
	/**
	 * Defaults: no remark arguments, scanDiff 1, no agent scan time.
	 */
	public void updateClientScanStatus(Long resourceID, int status, int statusId, String remarks) {
		updateClientScanStatus(resourceID, status, statusId, remarks, null, Integer.valueOf(1));
	}

	public void updateClientScanStatus(Long resourceID, int status, int statusId, String remarks, String remarksArgs) {
		updateClientScanStatus(resourceID, status, statusId, remarks, remarksArgs, Integer.valueOf(1));
	}

	public void updateClientScanStatus(Long resourceID, int status, int statusId, String remarks, String remarksArgs, int scanDiff) {
		updateClientScanStatus(resourceID, status, statusId, remarks, remarksArgs, scanDiff, null);
	}

	/**
	 * Inserts the PatchClientScanStatus row for the resource if none exists, otherwise updates it.
	 */
	public void updateClientScanStatus(Long resourceID, int status, int statusId, String remarks, String remarksArgs, int scanDiff, Long agentScanTime) {
		try {
			Persistence persistence = SyMUtil.getPersistence();
			Criteria criteria = new Criteria(Column.getColumn("PatchClientScanStatus", "RESOURCE_ID"), resourceID, 0);
			DataObject dataObject = persistence.get("PatchClientScanStatus", criteria);
			logger.log(Level.FINE, "resourceID :::: " + resourceID);
			logger.log(Level.FINE, "dataObject :::: " + dataObject);
			Row scanStatusRow = null;
			if(dataObject.isEmpty()) {
				scanStatusRow = new Row("PatchClientScanStatus");
			} else { 
				scanStatusRow = dataObject.getRow("PatchClientScanStatus");
			}
			boolean agentInstalled = SoMUtil.getInstance().isAgentInstalled(resourceID);
			// Without an agent the row is overwritten with fixed values, and the status, remarks
			// and times passed in are ignored.
			if (!agentInstalled){
				scanStatusRow.set("RESOURCE_ID", resourceID);
				scanStatusRow.set("SCAN_STATUS",-1);
				scanStatusRow.set("SCAN_STATUS_ID",229);
				scanStatusRow.set("REMARKS", "dc.common.AGENT_NOT_INSTALLED");
				scanStatusRow.set("REMARKS_ARGS", null);
				scanStatusRow.set("DB_UPDATED_TIME",System.currentTimeMillis());	
				logger.log(Level.INFO,"Scan error - Agent not installed | Resource_ID:"+resourceID);
			} else {
			 	scanStatusRow.set("RESOURCE_ID", resourceID);
				long timestamp = new Date().getTime();
				// Both 226 and 228 stamp LAST_SCAN_TIME; only 228 also records
				// LAST_SUCCESSFUL_SCAN and the agent time.
				if (statusId == 226 || statusId == 228) {
					scanStatusRow.set("LAST_SCAN_TIME", timestamp);
				}
				if (statusId == 228) {			
					logger.log(Level.INFO, "Update patch scan status with diff value : " + timestamp);
					scanStatusRow.set("LAST_SUCCESSFUL_SCAN", timestamp);
					// SCAN_DIFF is only ever set here, never cleared;
					// updateClientScanWithNoScanDiff resets it.
					if (scanDiff == 1) {
						scanStatusRow.set("SCAN_DIFF", new Integer(scanDiff));
						scanStatusRow.set("LAST_SCAN_DIFF_TIME", new Long(timestamp));
					}
					if (agentScanTime != null) {
						scanStatusRow.set("LAST_SCAN_TIME_AGENT", agentScanTime);
					}else{
						logger.log(Level.INFO,"Scan error - LAST_SCAN_TIME_AGENT is empty | Resource_ID:"+resourceID);
					}
				}
				scanStatusRow.set("SCAN_STATUS", status);
				scanStatusRow.set("SCAN_STATUS_ID", statusId);
				scanStatusRow.set("REMARKS", remarks);
				scanStatusRow.set("REMARKS_ARGS", remarksArgs);
				scanStatusRow.set("DB_UPDATED_TIME",System.currentTimeMillis());	
			}
			logger.log(Level.FINE, "scanStatusRow :::: " + scanStatusRow);
			// This tests the DataObject read at the start, so it picks insert or update correctly;
			// it has to run before dataObject is replaced below.
			if(dataObject.isEmpty()) {
				dataObject = persistence.constructDataObject();
				dataObject.addRow(scanStatusRow);
				persistence.add(dataObject);
			} else { 
				dataObject.updateRow(scanStatusRow);
				persistence.update(dataObject);
			}				

		}catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while updating PatchClientScanStatus for the resource " + resourceID + " with status constant " + status, ex);
		}
	}

	/**
	 * Resets SCAN_DIFF from 1 to 0 and stamps DB_UPDATED_TIME. With a null or empty list, every
	 * row with SCAN_DIFF 1 is reset.
	 */
	public void updateClientScanWithNoScanDiff(Long[] resList, boolean isAllresources) {
		try {
			int size = 0;
			Long[] resListTemp = null;
			if (resList != null) {
				size = resList.length;
			}
			if (!isAllresources && resList != null) {
				// The copy keeps the criteria from sharing the caller's array.
				resListTemp = Arrays.copyOf(resList, resList.length);
			}
			logger.log(Level.INFO, "updateClientScanWithNoScanDiff resource size: " + size);
			logger.log(Level.INFO,"updateClientScanWithNoScanDiff The resource list size for sub query : "+size);
			Criteria criteria = new Criteria(Column.getColumn("PatchClientScanStatus","SCAN_DIFF"),Integer.valueOf(1),0);
			if(size > 0) {
				criteria = criteria.and(new Criteria(Column.getColumn("PatchClientScanStatus","RESOURCE_ID"),resListTemp,8));
			}
	
			UpdateQuery updateQuery = new UpdateQueryImpl("PatchClientScanStatus");
			updateQuery.setUpdateColumn("SCAN_DIFF",0);
			updateQuery.setUpdateColumn("DB_UPDATED_TIME",System.currentTimeMillis());
			updateQuery.setCriteria(criteria);
			SyMUtil.getPersistence().update(updateQuery);
		}catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	/**
	 * Marks every matching scan status row as failed and interrupted, with status 0 and id 226.
	 */
	public void updateScanStatusToFail(Criteria scanStatusCrit)
	{
		try {
			long loginID = DCCoreUserHandler.getLoginId("PatchMgmt");        //logged user id
			boolean isAdmin = DCCoreUserHandler.isUserManagingAllComputers(loginID);
			SelectQuery sq = new SelectQueryImpl(new Table("PatchClientScanStatus"));
			// Users who do not manage all computers are limited to resources mapped to their
			// login.
			if(!isAdmin){ 
				Join join = new Join("PatchClientScanStatus","UserResourceMapping",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},2);
				sq.addJoin(join);
				scanStatusCrit =  scanStatusCrit.and(new Criteria(Column.getColumn("UserResourceMapping","LOGIN_ID"), loginID,0));
			}
			sq.setCriteria(scanStatusCrit);
			sq.addSelectColumn(new Column("PatchClientScanStatus","*"));
			DataObject dobj = SyMUtil.getPersistence().get(sq);
			logger.log(Level.FINE,"DataObject in InvUtil : "+dobj);
			if(!dobj.isEmpty()) { 
				Iterator rowIterator = dobj.getRows("PatchClientScanStatus");
				while(rowIterator.hasNext()) { 
					Row row = (Row)rowIterator.next();
					row.set("SCAN_STATUS", 0);
					row.set("SCAN_STATUS_ID", 226);
					row.set("REMARKS", "dc.wc.inv.common.PATCH_SCAN_FAILED_INTERRUPTED");
					row.set("REMARKS_ARGS", null);
					row.set("DB_UPDATED_TIME",System.currentTimeMillis());	
					Long resourceId = (Long)row.get("RESOURCE_ID");
					// The scan error is deleted per resource inside the loop, while the status
					// rows are written in one update after it.
					deletePatchScanError(resourceId);
					dobj.updateRow(row);
				}
				SyMUtil.getPersistence().update(dobj);
			}
		} catch (DataAccessException ex) {
			logger.log(Level.WARNING,"Caught exception while retrieving Inventory population status : ", ex);
		} catch(Exception ex2) {
			logger.log(Level.WARNING,"Caught exception while retrieving Inventory population status : ", ex2);
		}

	}


	/**
	 * Only operationType 5 adds database update details. Exceptions are printed and swallowed, so
	 * the result may be null or only partly filled.
	 */
	public Properties getMailContentProperties(Long taskID,int operationType) {

		TaskUtil taskUtil = TaskUtil.getInstance();
		new PatchConfigUtil();
		Properties mailContentProps = null;

		try {
			mailContentProps = taskUtil.getTaskProperties(taskID);
			if(operationType == 5) {
				String updateStatus = null;
				Properties patchReportDetails = getPatchReportDetails();
				updateStatus = (String)patchReportDetails.get("LAST_UPDATE_STATUS");
				String remarks = (String)patchReportDetails.get("LAST_UPDATE_REPORT");

				// A successful update mails the stored report. Otherwise the mail links to a KB
				// article when one is given, or else to a support page.
				if(updateStatus != null && updateStatus.equalsIgnoreCase("dc.common.SUCCESS")) {
					mailContentProps.put("UPDATE_REMARKS", remarks);	
				} else {
					String erroKBUrl = (String)patchReportDetails.get("ERROR_KB_URL");
					if(erroKBUrl == null || erroKBUrl.equals("")) { //No KB is available to link
						new DCUtilAccessImpl();
						String serverURL = getBaseServerUrl();
						String baseURLStr = serverURL + "/supportPage.do?actionToCall=supportFile&selectedTreeElem=supportFileLayout";

						// Outside SAS the support link points to the web client route instead of
						// the support page action.
						if (!CustomerInfoUtil.isSAS()){
							baseURLStr = serverURL + "/webclient#/uems/support/create";
						}
						remarks = I18N.getMsg("dc.patch.util.updatedbfailremarks", new Object[0]) + I18N.getMsg("dc.patch.util.contact_support_with_server_logs", new Object[]{baseURLStr});		
					} else {
						String i18n = I18N.getMsg("dc.common.READ_KB", new Object[0]);
						remarks = remarks + "&nbsp;<a href=\"" + erroKBUrl + "\" style=\"color: rgb(0, 0, 204);\" target=\"_blank\" >"+i18n +"</a>";		
					}
					mailContentProps.put("UPDATE_REMARKS", remarks);	
				}		
				mailContentProps.put("SUBJECT", I18N.getMsg("dc.patch.util.updatedbsubject", new Object[0]));	

				boolean isAutoUpdateDBSchedulerDisable = ApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled("AutoUpdateDBScheduler");
				// The next update time is added only while the AutoUpdateDBScheduler is enabled.
				if(!isAutoUpdateDBSchedulerDisable) {
					Long prevExecTime = ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForSchedule("AutoUpdateDBScheduler");
					Long timeObj = ApiFactoryProvider.getSchedulerAPI().calculateNextScheduleTime("AutoUpdateDBScheduler",prevExecTime);	
					mailContentProps.put("NEXT_DB_UPDATE_TIME", new Date(timeObj.longValue()).toString());
				}			
			}

		} catch (Exception ee) {
			ee.printStackTrace();
		}

		return mailContentProps;
	}

}
