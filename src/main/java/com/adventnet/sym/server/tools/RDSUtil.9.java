package com.adventnet.sym.server.tools;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.tools.RDSConnectionHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.Utils;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RDSUtil implements SdpRequestConstants {

    private static Logger logger = Logger.getLogger("RDSLogger");
    /**
     * This is a relative path, resolved under each customer's server data directory.
     */
    public static final String RDS_SCRREC_FOLDER = "rds"+File.separator+"scr-rec";
    public static final String RDS_SCRREC_TEMP_FOLDER = RDS_SCRREC_FOLDER+File.separator+"temp";
    
    /**
     * Only the first matching row is read. With no row or any caught failure, the returned map is
     * empty. Otherwise it holds "isError", plus "rdsRemarks" and "kbUrl" when they are present.
     */
    public Map<String, String> getRdsStatusForResourceIdNew(Long resID) {
        String sourceMethod = "RDSUtil::getRdsStatusForResourceId - ";
        Map<String, String> rdsRemarksMap = new HashMap<String, String>();
        Connection conn = null;
        DataSet statusDataSet = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RCOnGoingMeetings"));
            Criteria criteria = new Criteria(Column.getColumn("RCOnGoingMeetings", "RESOURCE_ID"), resID, 0);
            selectQuery.setCriteria(criteria);
            Join rcConnErrJoin = new Join("RCOnGoingMeetings", "RCConnectionError", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1);
            Join errorCodeJoin = new Join("RCConnectionError", "ErrorCodeToKBUrl", new String[] { "ERROR_CODE" }, new String[] { "ERROR_CODE" }, 1);
            selectQuery.addJoin(rcConnErrJoin);
            selectQuery.addJoin(errorCodeJoin);
            selectQuery.addSelectColumn(Column.getColumn("RCOnGoingMeetings", "REMARKS"));
            selectQuery.addSelectColumn(Column.getColumn("RCOnGoingMeetings", "REMARKS_ARGS"));
            selectQuery.addSelectColumn(Column.getColumn("RCOnGoingMeetings", "MEETING_STATUS"));
            selectQuery.addSelectColumn(Column.getColumn("RCOnGoingMeetings", "IP_ADDRESS"));
            selectQuery.addSelectColumn(Column.getColumn("ErrorCodeToKBUrl", "KB_URL"));
            conn = RelationalAPI.getInstance().getConnection();
            statusDataSet = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
            if (statusDataSet.next()) {
                String remarks = (String) statusDataSet.getValue("REMARKS");
                String remarksArgs = (String) statusDataSet.getValue("REMARKS_ARGS");
                Integer meetingStatus = (Integer) statusDataSet.getValue("MEETING_STATUS");
                // A null status is replaced with 7. Without this, unboxing at line 84 would fail,
                // and so would the int parameter of getRenderableRemarks.
                if(meetingStatus == null) {
                	meetingStatus = 7;
                }
                if (remarks != null) {
                	String renderableRemarks = getRenderableRemarks(remarks, remarksArgs, meetingStatus); 
                    rdsRemarksMap.put("rdsRemarks", renderableRemarks);
                }
                String ipAddress = (String) statusDataSet.getValue("IP_ADDRESS");
                // An error is reported only for status 2 when an IP address is also recorded.
                if(meetingStatus.intValue() == 2 && ipAddress != null) {
                	rdsRemarksMap.put("isError", String.valueOf(Boolean.TRUE));
                }
                else {
                	rdsRemarksMap.put("isError", String.valueOf(Boolean.FALSE));
                }
				String kbUrl = (String) statusDataSet.getValue("KB_URL");
				// Empty and "--" KB URLs count as absent, so the "kbUrl" key is left out.
				if (kbUrl != null && !kbUrl.equals("") && !kbUrl.equals("--")) {
					rdsRemarksMap.put("kbUrl", kbUrl);
				}
            }
            logger.log(Level.FINE, "{0}RDS remarks for Resource ID: {1} -> {2}", new Object[] { sourceMethod,
                    resID,rdsRemarksMap });
        } catch (SQLException | QueryConstructionException | ParseException ex) {
            logger.log(Level.SEVERE, sourceMethod + "Exception while fetching rds status info", ex);
        } finally {
            // Each close has its own try, so a failure closing one resource still lets the other
            // be closed.
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    logger.log(Level.SEVERE, sourceMethod + "Exception while closing db connection", ex);
                }
            }
            if (statusDataSet != null) {
                try {
                    statusDataSet.close();
                } catch (SQLException ex) {
                    logger.log(Level.SEVERE, sourceMethod + "Exception while closing dataset", ex);
                }
            }
        }
        return rdsRemarksMap;
    }
    
    /**
     * Args are rewritten only for meeting status 1 or 6 and only when they are non-null. Every
     * other case passes the remarks and args unchanged to I18NUtil.transformRemarks.
     */
    private String getRenderableRemarks(String remarks ,String remarksArgs ,int meetingStatus) throws ParseException {
    	if(remarksArgs != null && ( meetingStatus== 1 || meetingStatus== 6 )){
        	int remarksArgsLen = remarksArgs.length();
        	// Replaces the trailing time in the args with the event time, without its date
        	if( remarksArgsLen >= 11 && !remarksArgs.contains("@@@")){
        		String temp = remarksArgs;
        		remarksArgs = remarksArgs.substring( remarksArgsLen - 11 );
        		SimpleDateFormat f=new SimpleDateFormat("dd:MM:yyyy hh:mm:ss aa");
        	    SimpleDateFormat f1=new SimpleDateFormat("dd:MM:yyyy");
        	    
        	    // Today's date is put in front of the time so the parse gives a full timestamp.
        	    // The event date text is then cut out at line 132, so only the formatted time is
        	    // kept. If the suffix does not parse, a ParseException reaches the caller and the
        	    // result map stays empty.
        	    String currentDate= f1.format(System.currentTimeMillis());      
        	    Date d =f.parse(currentDate +" "+remarksArgs);
        	    long milliseconds= d.getTime();
        	    remarksArgs = Utils.getEventTime(milliseconds);
        	    remarksArgs = remarksArgs.replace( Utils.getEventDate(milliseconds), "");
        		temp = temp.substring(0, remarksArgsLen - 11);
        		remarksArgs = temp + remarksArgs;
        	}
        	// Only on SAS, and only when the args split into exactly two parts on "@@@". The
        	// second part is read as epoch milliseconds and shown as "hh:mm:ss a" in the user's
        	// time zone. For example, "PC1@@@<millis>" becomes "PC1@@@<time>".
        	if(CustomerInfoUtil.isSAS() && remarksArgs.contains("@@@")){
        		String[] remarkArgsArr = remarksArgs.split("@@@");
        		if(remarkArgsArr.length == 2){
        			String formattedTime = "";
	        		String date_Format = "hh:mm:ss a";
	                Date dt = new Date(Long.parseLong(remarkArgsArr[1]));
	                SimpleDateFormat dateFormatter = new SimpleDateFormat(date_Format);
	                TimeZone timeZone = ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZone();
	                dateFormatter.setTimeZone(timeZone); 
	                formattedTime = dateFormatter.format(dt);
	                remarksArgs = remarkArgsArr[0] + "@@@" + formattedTime;
        		}
        	}
        }
    	String renderableRemarks = I18NUtil.transformRemarks(remarks, remarksArgs);
    	return renderableRemarks;
    }
    
    /**
     * A cached status of 1 marks the service as up. Statuses 30, 31 and 33 return only a localized
     * status message. Any other status falls back to the stored connection properties.
     */
    public Properties getConnectionStatus(Long resourceID, String isAlreadyConnectTech, String sdpTicketId) throws Exception {
		boolean timeOut = false;
		Properties connectionProps =  new Properties();
		Integer connStatFromCache = ServiceUtil.getInstance().getMeetingStatusForResFromCache(resourceID);
		HashMap connectionMap = (HashMap)ApiFactoryProvider.getCacheAccessAPI().getCache(RDSConnectionHandler.rcConnectionProps, 2);
		if (connStatFromCache != null && connStatFromCache.intValue() == 1) {
			connectionProps.put("service", "true");
		} else if (connStatFromCache != null && (connStatFromCache.intValue() == 30 || connStatFromCache.intValue() == 33
				|| connStatFromCache.intValue() == 31)) {
			connectionProps.put("meetingStatus", I18N.getMsg((String)RDSUtil.getInstance().getRemarkStatusMap().get(connStatFromCache), new Object[0]));
		} else {
			if (connectionMap != null) {
				Object rdsConnObj = connectionMap.get(resourceID);
				if (rdsConnObj != null) {
					// From here on, connectionProps is the cached Properties object itself, so the
					// puts below change that instance.
					connectionProps = (Properties) rdsConnObj;
					Object connectionId = connectionProps.get("connectionId");
					Object rcSessionMap = ApiFactoryProvider.getCacheAccessAPI().getFromHashMap("RC_CONNECTION_DETAILS_MAP", String.valueOf(resourceID), 2);
					if (rcSessionMap != null) {
						HashMap rcSessionResMap = (HashMap) rcSessionMap;
						// The request counts as timed out only when the cached connection id
						// equals the live session's id. When the ids differ, the stale entry is
						// dropped.
						if (connectionId.equals(rcSessionResMap.get("CONNCTION_ID"))) {
							timeOut = true;
						} else {
							connectionMap.remove(resourceID);
						}
					}
					String errorMsg = (String) connectionProps.get("ERROR_MESSAGE");
					if (errorMsg != null) {
						connectionProps.put("ERROR_MESSAGE", errorMsg);
					}
				}
			}
			connectionProps.put("isAlreadyConnectTech", isAlreadyConnectTech);
			connectionProps.put("sdpTicketId", sdpTicketId);
		}
		// The entry is removed on every path, so a pending result is handed out at most once. Line
		// 192 writes the map back so the removal also reaches the cache.
		if(connectionMap != null && connectionMap.containsKey(resourceID)) {
			connectionMap.remove(resourceID);
		}
		if(connectionMap != null) {
			ApiFactoryProvider.getCacheAccessAPI().putCache(RDSConnectionHandler.rcConnectionProps, connectionMap, 2);
		}
		
		// These two keys are always set, whatever branch was taken above.
		connectionProps.put("resourceID", resourceID.toString());
		connectionProps.put("requestTimedOut", String.valueOf(timeOut));
    	
    	return connectionProps;
    }
    
    /**
     * Returns 1 when there is no Computer row, or when reading fails. A null OS_PLATFORM fails on
     * unboxing, is caught, and also leaves 1.
     */
    public int getOSPlatform(Long resourceID) 
    {
    	int osPlatform=1;
    	try {
    		Criteria criteria = new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), resourceID, 0);

			DataObject dataObject = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get("Computer", criteria);

			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("Computer");
				osPlatform = (Integer) row.get("OS_PLATFORM");
			}
    	} catch (Exception ex) {
    		logger.log(Level.WARNING, "Exception in getting getOSPlatformForResourceID: {0}", ex);
    	}
    	return osPlatform;
    }
	    
    public void updateUserConfirmationEvengLog(Long resourceID, Integer meetingStatus, String agentUserName) throws SyMException {
    	try {
    		Long customerId = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceID);
    		Long techID= ServiceUtil.getInstance().getCurrentRDSessionUserID(resourceID);
    		HashMap resMap = RDSUtil.getInstance().getResourceMap(resourceID);
    		String computerName = (String)resMap.get("computerName");
    		resMap.put("computerName", computerName);
    		resMap.put("domainName", (String)resMap.get("domainName"));
    		String eventRemarks = RDSUtil.getInstance().getEventLogRemarks(meetingStatus);
    		String eventRemarksArgs = computerName + "@@@" + agentUserName;
    		DCEventLogUtil.getInstance().addEventforRDS(402, RDSUtil.getInstance().getUserName(techID), resMap, eventRemarks, eventRemarksArgs, false, customerId);
    		logger.log(Level.INFO, "User confirmation event log added for computer - {0}, agentActiveUser - {1}", new Object[] {computerName, agentUserName});
    	} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in updateUserConfirmationEvengLog: {0}", e);
		}
    }
    
    
	/**
	 * When nothing is cached for the resource, the lookup uses an empty connection id. Only the
	 * first matching row is marked disconnected, stamped with the current time.
	 */
	public static void updateDisconnectionTime(String clientType, Long resourceID) throws Exception {
		String connectionId = "";
		HashMap valueMap = RDSUtil.getInstance().getConnectionIDfromCache(resourceID);
		if( valueMap!=null ) {
			connectionId = (String) valueMap.get("CONNCTION_ID");
		}
		Table table = new Table("WebSocketTicketDetails");
		SelectQuery selectQuery = new SelectQueryImpl(table);
		selectQuery.addSelectColumn(new Column("WebSocketTicketDetails", "TICKET_ID"));
		selectQuery.addSelectColumn(new Column("WebSocketTicketDetails", "DISCONNECTED_TIME"));
		selectQuery.addSelectColumn(new Column("WebSocketTicketDetails", "IS_CONNECTED"));
		
		Criteria clientTypeCriteria = new Criteria(Column.getColumn("WebSocketTicketDetails", "CLIENT_TYPE"), clientType,0);
		Criteria clientIdCriteria = new Criteria(Column.getColumn("WebSocketTicketDetails", "PARAM_VALUE"), connectionId,0);
		Criteria criteria = clientTypeCriteria.and(clientIdCriteria);
		selectQuery.setCriteria(criteria);
		DataObject dataObject = null;
		try {
			dataObject = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get(selectQuery);

			if (dataObject != null && !dataObject.isEmpty()) {
				Row row = dataObject.getRow("WebSocketTicketDetails");
				Long currentTime = System.currentTimeMillis();
				row.set("IS_CONNECTED", false);
				row.set("DISCONNECTED_TIME", currentTime);
				dataObject.updateRow(row);
				com.me.devicemanagement.framework.server.util.SyMUtil.getPersistenceLite().update(dataObject);

			}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Exception occurred while getting dataObject", e);
		}
	
	}
	
	/**
	 * Only the first row that matches the client type and connection id is deleted.
	 */
	public static void deleteTicket(String clientType, Long resourceID) throws Exception {
		String connectionId = "";
		HashMap valueMap = RDSUtil.getInstance().getConnectionIDfromCache(resourceID);
		if( valueMap!=null ) {
			connectionId = (String) valueMap.get("CONNCTION_ID");
		}
		Table table = new Table("WebSocketTicketDetails");
		SelectQuery selectQuery = new SelectQueryImpl(table);
		selectQuery.addSelectColumn(new Column("WebSocketTicketDetails", "TICKET_ID"));
		selectQuery.addSelectColumn(new Column("WebSocketTicketDetails", "TICKET"));
		Criteria clientTypeCriteria = new Criteria(Column.getColumn("WebSocketTicketDetails", "CLIENT_TYPE"), clientType,0);
		Criteria clientIdCriteria = new Criteria(Column.getColumn("WebSocketTicketDetails", "PARAM_VALUE"), connectionId,0);
		Criteria criteria = clientTypeCriteria.and(clientIdCriteria);
		selectQuery.setCriteria(criteria);
		DataObject dataObject = null;
		try {
			dataObject = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get(selectQuery);
			if(dataObject!=null && !dataObject.isEmpty()) {
				Row row = dataObject.getRow("WebSocketTicketDetails");
				com.me.devicemanagement.framework.server.util.SyMUtil.getPersistenceLite().delete(row);
			}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Exception occurred while deleteTicket", e);
		}
		
	}
	
	/**
	 * The path ends with a separator, so file names can be appended directly. For example, it
	 * gives "<dataDir>/rds/scr-rec/".
	 */
	public String getScreenRecFolderPath(Long customerId) {
		String server_home = DCMetaDataUtil.getInstance().getServerDataDir(customerId);
		String scrRecPath = server_home + File.separator + RDSUtil.RDS_SCRREC_FOLDER+File.separator;
		return scrRecPath;
	}
	
	public String getScreenRecTempFolderPath(Long customerId) {
		String server_home = DCMetaDataUtil.getInstance().getServerDataDir(customerId);
		String scrRecPath = server_home + File.separator + RDSUtil.RDS_SCRREC_TEMP_FOLDER+File.separator;
		return scrRecPath;
	}
	
	/**
	 * Returns true if at least one extension column is defined for the ManagedComputerCustomFields
	 * table.
	 */
	public static boolean isCustomColumnInComputerView()throws Exception {
		SelectQuery selectQuery1 = new SelectQueryImpl(Table.getTable("ColumnDetailsExtn"));
		selectQuery1.addSelectColumn(new Column(null,"*"));
		Join join = new Join(Table.getTable("ColumnDetailsExtn"),Table.getTable("ColumnDetails"),new String[] { "COLUMN_ID" },
				new String[] { "COLUMN_ID" }, 2);
		Join tableJoin = new Join(Table.getTable("ColumnDetails"),Table.getTable("TableDetails"),new String[] { "TABLE_ID" },
				new String[] { "TABLE_ID" }, 2);
		Criteria CCinComputerViewCrit= new Criteria(Column.getColumn("TableDetails","TABLE_NAME"), "ManagedComputerCustomFields", 0);
		selectQuery1.addJoin(join);
		selectQuery1.addJoin(tableJoin);
		selectQuery1.setCriteria(CCinComputerViewCrit);
		DataObject  resultDO = DataAccess.get(selectQuery1);
		if (resultDO != null && !resultDO.isEmpty()) {
			return true;
		}
		return false;
	}
	
	public String getReasonMessageFromCache(Long resourceId) {
		String reasonMessage = null;
		try {
			HashMap connectionIDHash = RDSUtil.getInstance().getConnectionIDfromCache(resourceId);
			if(connectionIDHash != null) {
				// String.valueOf turns a missing REMARKS into the text "null". A real null is
				// returned only when there is no cache entry or the lookup fails.
				reasonMessage = String.valueOf(connectionIDHash.get("REMARKS"));
			}
			} catch (Exception e) {
				logger.log(Level.WARNING," Caught exception while Getting reason message  from cache : ",e);
			}
		return reasonMessage;
	}
	
	/**
	 * Exceptions are logged and not rethrown, even though the signature declares Exception.
	 */
	public static void deleteFiles(ArrayList fileListToDelete, ArrayList connIdList, boolean check) throws Exception {
		String sourceMethod = "RDSUtil::deletefiles";
		try {
			Iterator itr = fileListToDelete.iterator();
			while(itr.hasNext()){
				String filePath = itr.next().toString();
				// The archive name is generated outside the per-file try. An exception here ends
				// the whole loop and skips the row update at line 368.
				String archivePath = ToolsArchiveUtil.generateArchiveName(filePath);
				try{
					if(filePath!=null){
						if(ApiFactoryProvider.getFileAccessAPI().isFileExists(filePath)) {
							ApiFactoryProvider.getFileAccessAPI().deleteFile(filePath);
							logger.log(Level.INFO, "{0}Video file deleted successfully and the filePath is : {1}", new Object[] {sourceMethod , filePath});
						}
					}
					if(archivePath!=null){
						if(ApiFactoryProvider.getFileAccessAPI().isFileExists(archivePath)) {
							ApiFactoryProvider.getFileAccessAPI().deleteFile(archivePath);
							logger.log(Level.INFO, "{0}Video Archive file deleted successfully and the filePath is : {1}", new Object[] {sourceMethod , archivePath});
						}

					}
				} catch (Exception e) {
					logger.log(Level.WARNING, "{0}Exception occurred While deleting Video files{1}", new Object[]{sourceMethod, e});
				}
			}
			// Connection rows are updated only when check is true, and only after every file has
			// been tried.
			if(check)
				updateRcConnRows(connIdList);
		} catch (Exception e) {
			logger.log(Level.WARNING,
					sourceMethod + " -> Exception while deleting file : ", e);
		}
	}


	/**
	 * One update sets FILE_STATUS to 2 for every connection id in the list.
	 */
	private static void updateRcConnRows(ArrayList connIdList) throws DataAccessException {
		logger.log(Level.INFO, "The Connection id List to be updated {0}", connIdList);
		Criteria delCrit = new Criteria(Column.getColumn("RCHistoryConnection","CONNECTION_ID"),connIdList.toArray(),8);
		UpdateQuery query = new UpdateQueryImpl("RCHistoryConnection");
		query.setCriteria(delCrit);
		query.setUpdateColumn("FILE_STATUS",2);
		logger.log(Level.FINE, "The UpdateQuery is {0}", query);
		SyMUtil.getPersistence().update(query);
		logger.log(Level.FINE, "The rows are updated");
	}

	
}
