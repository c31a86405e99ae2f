/*
 * Deletes chat history older than each customer's retention setting. For every customer id in the
 * database it reads the setting in days and selects the GatewaySession rows started before the
 * cutoff. On SAS it also gathers chat user ids and entity ids from text-chat members so the chat
 * service can bulk-delete them. It then removes each session's HTML file and its archive through
 * deleteHtmlFiles, and finally deletes the session rows.
 */
package com.adventnet.sym.server.tools.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.tools.ToolsArchiveUtil;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.adventnet.sym.webclient.chat.DCChatUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.tools.factory.ChatInterface;
import com.me.dc.tools.factory.ToolsFactoryProvider;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChatHistoryCleanupTask implements SchedulerExecutionInterface {

	public static final String TASK_NAME = "ChatHistoryCleanup";
	private Logger logger = Logger.getLogger("ChatClientLogger");
	
	ChatInterface	chatService				= ToolsFactoryProvider.getChatImpl();
	
	public void executeTask(Properties taskProps) {
		Long startTime = new Long(System.currentTimeMillis());
		logger.log(Level.INFO,"######################## Chat History Cleanup Task is invoked at {0} ########################", startTime);
		try {
			// One catch surrounds the whole loop, so an exception for one customer stops
			// processing for every later customer.
			Long[] customers = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
			for (long customerId : customers) {
				String noOfDays = ToolsCommonUtil.getInstance().getToolsChatHistorySettings(customerId);
				// A null, empty or "-1" setting means history is kept, so that customer is
				// skipped; a non-numeric value throws in parseInt below.
				if ((noOfDays == null) || ("".equals(noOfDays)) || ("-1".equals(noOfDays))) {
					continue;
				}
				int days = Integer.parseInt(noOfDays);
				// The cutoff is the task start moved back by the setting's number of calendar
				// days; for example, a setting of 30 selects sessions whose START_TIME is earlier
				// than exactly 30 days before startTime.
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(startTime);
				cal.add(Calendar.DATE, (-1 * days));
				long deletionTime = cal.getTime().getTime();

				logger.log(Level.FINE,"The criteria of the Chat History to be deleted is deletionTime {0}", deletionTime);

				Criteria criteria = new Criteria(Column.getColumn("GatewaySession", "START_TIME"), new Long(deletionTime),
						QueryConstants.LESS_THAN);
				Criteria cr = new Criteria(Column.getColumn("GatewaySession", "CUSTOMER_ID"), customerId,
						QueryConstants.EQUAL);
				criteria = criteria.and(cr);
				DataObject dataObject = SyMUtil.getPersistence().get("GatewaySession", criteria);
				ArrayList sesIdList = new ArrayList();
				ArrayList sesPathList = new ArrayList();
				ArrayList entityIdList = new ArrayList();
				ArrayList userIdList = new ArrayList();
				logger.log(Level.FINE,"GatewaySession Dobj : {0}", dataObject);

				for (Iterator ite = dataObject.getRows("GatewaySession"); ite.hasNext();) {
					Row r = (Row) ite.next();
					long sessionId = (Long) r.get("SESSION_ID");
					String sessionPath = (String) r.get("SESSION_PATH");
					long participantId  = (Long) r.get("INIT_PARTICIPANT_ID"); 
					// Only on SAS, and only for sessions whose path contains ".json", are the
					// members queried to find the chat user and entity to remove from the chat
					// service.
					if(CustomerInfoUtil.isSAS() && sessionPath.contains(".json")) {
						Integer textChatType =1;
						SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("GatewaySessionMembers"));
						selectQuery.addJoin(new Join("GatewaySessionMembers", "GatewaySession", new String[]{"PARTCIPANT_ID"},new String[]{"INIT_PARTICIPANT_ID"}, Join.INNER_JOIN));
						selectQuery.addSelectColumn(Column.getColumn("GatewaySessionMembers", "SESSION_ID"));
						selectQuery.addSelectColumn(Column.getColumn("GatewaySessionMembers", "PARTICIPANT_NAME"));
						selectQuery.addSelectColumn(Column.getColumn("GatewaySessionMembers", "PARTCIPANT_ID"));
						Criteria crit =new Criteria(Column.getColumn("GatewaySession", "CHAT_TYPE"),textChatType,QueryConstants.EQUAL);
						// Selects members of this session, of text chat type (CHAT_TYPE 1), whose
						// PARTCIPANT_ID equals the session's INIT_PARTICIPANT_ID; only the first
						// matching row is used.
						Criteria participantCrit = new Criteria(Column.getColumn("GatewaySessionMembers", "PARTCIPANT_ID"), participantId, QueryConstants.EQUAL,Boolean.FALSE);
						Criteria sessionIDCrit = new Criteria(Column.getColumn("GatewaySessionMembers", "SESSION_ID"), sessionId, QueryConstants.EQUAL);
						crit = crit.and(participantCrit);
						crit = crit.and(sessionIDCrit);
						selectQuery.setCriteria(crit);
						DataObject chatHistoryObj = SyMUtil.getPersistence().get("GatewaySessionMembers", crit);	
						if (!chatHistoryObj.isEmpty()) {
							Row row = chatHistoryObj.getFirstRow("GatewaySessionMembers");
							// The entity id is the decimal digits of sessionId followed by those
							// of customerId, e.g. session 42 and customer 7 give 427; longValue
							// keeps the low 64 bits of a larger value, and abs makes the result
							// non-negative.
							BigInteger chatBigId =  new BigInteger(""+sessionId+customerId);
							String entityId = String.valueOf(Math.abs(chatBigId.longValue()));
							entityIdList.add(entityId) ;
							String userEmail = (String)row.get("PARTICIPANT_NAME");

							userIdList.add(DCApiFactoryProvider.getDcChatApi().getChatUserId(userEmail));
						}
					}
					// Every selected session is queued for deletion whether or not a chat member
					// was found.
					sesIdList.add(new Long(sessionId));
					sesPathList.add(sessionPath);
				}
				// bulkDeleteChatlet receives both lists in matching order, one user id per entity
				// id, because the two are always added together.
				if(CustomerInfoUtil.isSAS){
					DCApiFactoryProvider.getDcChatApi().bulkDeleteChatlet(userIdList,entityIdList);
				}
				Criteria delCrit = new Criteria(Column.getColumn("GatewaySession", "SESSION_ID"), sesIdList.toArray(),QueryConstants.IN);
				// Files are removed before the rows; deleteHtmlFiles catches its own exceptions,
				// so the row delete still runs if a file cannot be removed.
				deleteHtmlFiles(sesPathList);
				logger.log(Level.INFO,"Session ID to be deleted from GateWaySession table : {0}", sesIdList);
				DataAccess.delete("GatewaySession", delCrit);

				logger.log(Level.INFO,"Chat History entries beyond {0} days has been deleted", days);

			}

		} catch (Exception ex) {
			logger.log(Level.WARNING,"Caught exception while executing Chat History Cleanup Task.", ex);
		}
		Long endTime = new Long(System.currentTimeMillis());
		logger.log(Level.INFO,"######################## Chat History Cleanup Task is completed at {0} ########################", endTime);
	}
	
	/**
	 * For each path other than null, empty or "--", resolves the HTML file under the webapps
	 * folder of the server.home directory. It deletes that file, and the archive name
	 * ToolsArchiveUtil derives from it, wherever they exist.
	 */
	private void deleteHtmlFiles(List sessionPathList) {
		try {
			for(Iterator ite = sessionPathList.iterator();ite.hasNext();) {
				String sessionPath = ite.next().toString();
				logger.log(Level.INFO,"HTML File Path to Delete : {0}",sessionPath);
				if(sessionPath != null && !sessionPath.equals("") && !sessionPath.equals("--")) {
					String filePath = DCChatUtil.getInstance().getExactHtmlFilePath(sessionPath);
					String serverHome = new File(System.getProperty("server.home")).getCanonicalPath();
					String fname = serverHome + File.separator + DCChatUtil.WEBAPPS_FOLDER +  filePath;
					String archiveName = ToolsArchiveUtil.generateArchiveName(fname);
					// This inner catch lets the loop continue after a failed delete, while an
					// error resolving a path falls to the outer catch and ends the loop.
					try {
						if (ApiFactoryProvider.getFileAccessAPI().isFileExists(fname)) {
							ApiFactoryProvider.getFileAccessAPI().deleteFile(fname);
							logger.log(Level.INFO," Chat Html File deleted Successfully : {0}",fname);
						} else {
							logger.log(Level.INFO," Html File Doesn't Exists ");
						}
						if (ApiFactoryProvider.getFileAccessAPI().isFileExists(archiveName)) {
							ApiFactoryProvider.getFileAccessAPI().deleteFile(archiveName);
							logger.log(Level.INFO," Chat Html Archive File deleted Successfully : {0}",archiveName);
						} else {
							logger.log(Level.INFO," Html Archive File Doesn't Exists ");
						}
					}catch(Exception e) {
						logger.log(Level.WARNING,"Exception occured While deleting chat html files",e);
					}
				}

			}
		}catch(Exception e) {
			logger.log(Level.WARNING,"Exception while deleting file  : ",e);
		}
	}

	@Override
	public String toString() {
		return "ChatHistoryCleanupTask";
	}
}
