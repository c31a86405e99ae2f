/*
 * Stores, reads and deletes remote event log records, and finds event messages in archived log
 * files, through one shared handler instance. addInputDataToTable turns a JSON batch of events
 * into RemoteEventLogs rows and adds them in one call, tagging each with an INDEX_ID built from
 * the request action and the event index. getEventMessageDetails and getRemoteEventLogsProps read
 * one such row back as Properties, and deleteLogsForResLogType removes rows and then the session's
 * stored files through RemoteEventLogFileHandler. getEventMessage builds a per-session archive
 * path, checks that it stays under the customer's event log directory, and has
 * RemoteEventLogFileHandler extract and read the message. The remaining methods map error codes to
 * text, count filter use and cache the UI page length.
 */
package com.adventnet.sym.server.tools.eventmanager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.start.util.WebServerUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteEventLogsHandler {

        /**
         * Lazily created single instance, so the page length cache and the lock below are shared
         * by every caller that goes through getInstance.
         */
        private static RemoteEventLogsHandler remEventLogsHandler;
        /**
         * Cache for getEventLogsPageLen: null until the first call, then fixed at the value read
         * or at the fallback 100 for the life of the instance.
         */
        private Integer pageCount = null; 
        Logger logger = Logger.getLogger("RemoteEventViewerLogger");
        /**
         * Monitor for getEventMessage, so only one caller at a time extracts and reads archive
         * files through this instance.
         */
        final Object lockObject = new Object();

        /**
         * Synchronized so that two first callers racing here cannot each create a separate
         * instance.
         */
        public static  synchronized RemoteEventLogsHandler getInstance() {
                if (remEventLogsHandler == null) {
                        remEventLogsHandler = new RemoteEventLogsHandler();
                }
                return remEventLogsHandler;
        }  
        
        /**
         * Returns true when the batch was added or the events list is missing or empty, and false
         * when anything throws. Any error while reading fields, converting numbers or adding rows
         * is caught as a whole, and rows are only written by the single add after the loop, so a
         * failing event stops the write of the entire batch.
         */
        public boolean addInputDataToTable(JSONObject jsonObject) {
            try
            {
                DataObject DO = new WritableDataObject();
                // Declared outside the loop, so an event whose COMPUTER_NAME lookup gives null
                // keeps the name from the previous event, and "--" is used only until a name is
                // found.
                String compName="--";
				String logType = (String) jsonObject.get("LogName");
				String resourceID = (String) jsonObject.get("resourceId");
				String sessionID = (String) jsonObject.get("SessionID");
				String requestAction = (String) jsonObject.get("RequestAction");
				// Splits the action on underscores. The last part becomes the prefix of every
				// row's INDEX_ID, so an action with fewer than three parts makes the later
				// reqActionArray[2] access throw, and the method returns false once there is at
				// least one event.
				String[] reqActionArray = requestAction.split("_");
				//Keep the first and last parts; the middle parts form the action type
				if(reqActionArray.length > 3)
				{
					// Worked example: "A_B_C_D_E" has five parts and becomes ["A", "B_C_D", "E"],
					// so the first and last parts stay fixed and the middle parts are rejoined
					// with underscores.
					String[] reqActionTemp = new String[3];
					reqActionTemp[0] = reqActionArray[0];
					reqActionTemp[2] = reqActionArray[reqActionArray.length-1];
					reqActionTemp[1] = reqActionArray[1];
					//Combine the Action Type
					for(int i = 2; i < reqActionArray.length-1; i++) {
						reqActionTemp[1] = reqActionTemp[1] + "_" + reqActionArray[i];    
					}		
					// After this reassignment, arrays of exactly three parts and collapsed arrays
					// are indexed the same way below.
					reqActionArray = reqActionTemp;
				}
				JSONArray logsList = (JSONArray) jsonObject.get("events");
				int logsListLength = logsList == null ? 0 : logsList.length();
				// Returns true before any database call, so an empty batch counts as success and
				// writes nothing.
				if (logsList == null || logsListLength == 0) 
				{
					return true;
				}

				for (int i = 0; i < logsListLength; i++) 
				{
					JSONObject logJSON = logsList.getJSONObject(i);
					// Null or empty event objects are skipped without a row, and the events after
					// them are still processed.
					if (logJSON == null || logJSON.length() == 0) 
					{
						continue;
					}
                                        // A fresh row per event; all rows collect in the single
                                        // DataObject DO so that they are added together.
                                        Row eventLogsRow = new Row("RemoteEventLogs");
                                        if(logJSON.get("COMPUTER_NAME") != null)
                                        {
                                             compName = (String)logJSON.get("COMPUTER_NAME");
                                        }
                                                                           String eventID = (String) logJSON.get("EVENT_ID");
                                                        String indexID = (String) logJSON.get("INDEX");
                                                        String eventLevel = (String) logJSON.get("EVENT_LEVEL");
                                                        String opCode = (String) logJSON.get("EVENT_OPCODE");
                                            // For opcode, task, user name, keyword and both
                                            // correlation ids, an empty string is stored as "--"
                                            // so that these columns always hold visible text;
                                            // other fields are stored as received.
                                            if(opCode.equals("")){
                                                 opCode = "--";
                                            }
                                            String eventTask = (String) logJSON.get("EVENT_TASK");
                                            if(eventTask.equals("")){
                                                eventTask = "--";
                                            }
                                            String providerName = (String) logJSON.get("PROVIDER_NAME");
                                            // TIME_LOGGED must match MM/dd/yyyy HH:mm:ss, for
                                            // example "03/15/2023 14:05:09", and is stored as a
                                            // long in TIME_LOGGED_IN_MS.
                                            Long timeLoggedInMS = DateTimeUtil.dateInLong(logJSON.getString("TIME_LOGGED"),"MM/dd/yyyy HH:mm:ss");
                                            String userName = (String) logJSON.get("USER_NAME");
                                            if(userName.equals("")){
                                                 userName = "--";
                                            }
                                            String threadID = (String) logJSON.get("THREAD_ID");
                                            String processID = (String) logJSON.get("PROCESS_ID");
                                            String keyWord = (String) logJSON.get("KEYWORD");
                                            if(keyWord.equals("")){
                                                keyWord = "--";
                                            }
                                            String correlID = (String) logJSON.get("CORRELATION_ID");
                                            if(correlID.equals("")){
                                                correlID = "--";
                                            }
                                            String relCorrelID = (String) logJSON.get("RELATIVE_CORRELATION_ID");
                                            if(relCorrelID.equals("")){
                                                relCorrelID = "--";
                                            }

                                            //------------DATA INSERTION-------------------------------
                                            eventLogsRow.set("RESOURCE_ID", Long.valueOf(resourceID));
                                                                               // RESOURCE_ID above, EVENT_ID, THREAD_ID, PROCESS_ID
                                                                               // and SESSION_ID are parsed with Long.valueOf, so a
                                                                               // non-numeric value throws NumberFormatException and
                                                                               // the batch fails.
                                                                               eventLogsRow.set("COMPUTER_NAME", compName);
                                                eventLogsRow.set("EVENT_ID", Long.valueOf(eventID));
                                                eventLogsRow.set("EVENT_LEVEL", eventLevel);
                                                eventLogsRow.set("EVENT_OPCODE", opCode);
                                                eventLogsRow.set("EVENT_TASK_CATEGORY",eventTask);
                                                eventLogsRow.set("EVENT_SOURCE",providerName);
                                                eventLogsRow.set("TIME_LOGGED_IN_MS",timeLoggedInMS);
                                                eventLogsRow.set("USER_NAME",userName);    
                                                // The message text is not kept in the table;
                                                // getEventMessage reads it from the archived log
                                                // file when asked.
                                                eventLogsRow.set("EVENT_MESSAGE","--");
                                                eventLogsRow.set("LOG_TYPE",logType);
                                                eventLogsRow.set("CORRELATION_ID",correlID);
                                                eventLogsRow.set("KEYWORD",keyWord);
                                                eventLogsRow.set("REL_CORRELATION_ID",relCorrelID);
                                                eventLogsRow.set("THREAD_ID",Long.valueOf(threadID));
                                                eventLogsRow.set("PROCESS_ID",Long.valueOf(processID));
                                                // Worked example: a last action part "E" with INDEX
                                                // "17" gives INDEX_ID "E_17"; getEventMessageDetails
                                                // looks a row up by this value, and getEventMessage
                                                // takes the text before the first underscore as the
                                                // page number.
                                                eventLogsRow.set("INDEX_ID",reqActionArray[2]+"_"+indexID);
                                                eventLogsRow.set("SESSION_ID",Long.valueOf(sessionID));
                                             
                                                DO.addRow(eventLogsRow);
                                            }
                                            // One add for every collected row; nothing reaches the
                                            // table if an earlier event threw.
                                            DataAccess.add(DO);
                                    }
            catch(Exception ex)
            {
                logger.log(Level.SEVERE," Exception while trying to update the data to table",ex);
                return false;
            }
            return true;
        }

        /**
         * The result reports only the file deletion by RemoteEventLogFileHandler; an exception
         * from either the row delete or the file delete gives false.
         */
        public boolean deleteLogsForResLogType(Long resourceID, Long sessionID, String logsTypeChosen, String startTime, Long customerID) {
                boolean isDeleted = false;
            try {
                // Rows are matched by resource and session, and also by log type unless the chosen
                // type is "All" in any letter case, in which case every log type of that session
                // is deleted.
                Criteria criteria = new Criteria(Column.getColumn("RemoteEventLogs", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("RemoteEventLogs", "SESSION_ID"), sessionID, QueryConstants.EQUAL));
                if(!logsTypeChosen.equalsIgnoreCase("All")){
                    criteria = criteria.and(new Criteria(Column.getColumn("RemoteEventLogs", "LOG_TYPE"), logsTypeChosen, QueryConstants.EQUAL,false));
                }
                // Rows are deleted before the files, so a failure in the file step leaves the rows
                // already gone.
                DataAccess.delete(criteria);

                //delete the stored log files of this session
                isDeleted = RemoteEventLogFileHandler.getInstance().deleteLogFiles(resourceID, sessionID, logsTypeChosen, startTime, customerID);
            } catch(Exception ex) {
                logger.log(Level.SEVERE," Exception while trying to delete the data from table",ex);
                isDeleted = false;
            }
                return isDeleted;
        }

    /**
     * Matches one resource, page index id and log type, and returns the props from
     * getRemoteEventLogsProps, or an empty Properties when building the criteria throws.
     */
    public Properties getEventMessageDetails(Long resourceID, String pageIndexID, String logType) {
        Properties eventMessageProps = new Properties();
        try {
            //get event details for this resource, page index and log type
            Criteria criteria = new Criteria(Column.getColumn("RemoteEventLogs", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("RemoteEventLogs", "INDEX_ID"), pageIndexID, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("RemoteEventLogs", "LOG_TYPE"), logType, QueryConstants.EQUAL));
            eventMessageProps = getRemoteEventLogsProps(criteria);
        } catch(Exception ex) {
            logger.log(Level.SEVERE," Exception while trying to delete the data from table",ex);
        }
        return eventMessageProps;
    }

    /**
     * Only the first matching row is read. When nothing matches, or an error occurs, the returned
     * Properties is empty or filled only with the keys set before the error.
     */
    public Properties getRemoteEventLogsProps(Criteria criteria) {
        Properties eventLogProps = new Properties();
        try {
            logger.log(Level.INFO,"RemoteEventLogsHandler::getRemoteEventLogsProps --> Entering");
            String tableName="RemoteEventLogs";
            DataObject resultDO = SyMUtil.getPersistence().get(tableName, criteria);
            if (!resultDO.isEmpty()) {
                Row eventRow = resultDO.getFirstRow(tableName);
                // Properties.setProperty throws NullPointerException on a null value, so a null
                // string column stops filling at that key and the catch below returns what was set
                // so far.
                eventLogProps.setProperty("COMPUTER_NAME", (String) eventRow.get("COMPUTER_NAME"));
                // Numeric columns pass through String.valueOf and so give the text "null" rather
                // than throwing when empty.
                eventLogProps.setProperty("EVENT_ID", String.valueOf(eventRow.get("EVENT_ID")));
                eventLogProps.setProperty("EVENT_LEVEL", (String) eventRow.get("EVENT_LEVEL"));
                eventLogProps.setProperty("EVENT_OPCODE", (String) eventRow.get("EVENT_OPCODE"));
                eventLogProps.setProperty("EVENT_TASK_CATEGORY", (String) eventRow.get("EVENT_TASK_CATEGORY"));
                eventLogProps.setProperty("EVENT_SOURCE", (String) eventRow.get("EVENT_SOURCE"));
                eventLogProps.setProperty("TIME_LOGGED", DateTimeUtil.longdateToString((Long) eventRow.get("TIME_LOGGED_IN_MS")));
                eventLogProps.setProperty("USER_NAME", (String) eventRow.get("USER_NAME"));
                eventLogProps.setProperty("PROCESS_ID", String.valueOf(eventRow.get("PROCESS_ID")));
                eventLogProps.setProperty("THREAD_ID", String.valueOf(eventRow.get("THREAD_ID")));
                eventLogProps.setProperty("REL_CORRELATION_ID", (String) eventRow.get("REL_CORRELATION_ID"));
                eventLogProps.setProperty("LOG_TYPE", (String) eventRow.get("LOG_TYPE"));
                eventLogProps.setProperty("KEYWORD", (String) eventRow.get("KEYWORD"));
            }
            logger.log(Level.INFO,"RemoteEventLogsHandler::getRemoteEventLogsProps --> Exiting");
        } catch(Exception ex) {
            logger.log(Level.WARNING,"RemoteEventLogsHandler::getRemoteEventLogsProps -> Exception got while fetching REMOTEEVENTLOGS Props {0}",ex);
        }
        return eventLogProps;
    }

        public String getErrorCodeMessage(Long errorCode) {
            String errorMessage = null;
            // Only the listed codes have their own text; any other value, including ones beyond
            // int range after intValue, gives "Unknown Problem".
            switch(errorCode.intValue()) {
                case  5600: //RE_LOG_TYPE_NOT_RETREIVED:
                    errorMessage = "Unable to retreive Log Type List";
                    break;
                case  5601: //RE_EVENT_NOT_RETREIVED:
                    errorMessage = "Unable to get the Event Logs";
                    break;
                case  5602:
                    errorMessage = "Unable to get the Event Logs for the filter applied";
                    break;
                case  5603:
                    errorMessage = "Unable to get the Event Source List";
                    break;
                default:
                    errorMessage = "Unknown Problem";
                    break;
            }
            return errorMessage;
        }
		
		/**
		 * Returns Properties with EVENT_MESSAGE set to the message or to "" when no file is found
		 * or the path leaves the log directory, and returns null when any exception occurs, such
		 * as a customerID that is not a Long.
		 */
		public Properties getEventMessage(HashMap eventMessageMap) {
            try{
            Properties newProps;
            synchronized (lockObject) {
                newProps = new Properties();
                String fs = File.separator;
                String resourceID = (String)eventMessageMap.get("resourceID");
                String indexID = (String)eventMessageMap.get("pageIndexID");

                String[] pageNumberVal = null;
                String pageNumber = null;
                // Worked example: pageIndexID "3_17" gives pageNumber "3"; without an underscore
                // pageNumber stays null.
                if(indexID != null && indexID.contains("_")){
                    pageNumberVal = indexID.split("_");
                    pageNumber = pageNumberVal[0];
                }

                String sessionID = (String)eventMessageMap.get("sessionID");
                Long customerID = (Long)eventMessageMap.get("customerID");
                String logsType = (String)eventMessageMap.get("logsType");
                String startTime = (String)eventMessageMap.get("startTime");
                String currentAction = (String)eventMessageMap.get("currentAction");
                //base path of Event Logs 
                String eventLogLoc1 = RemoteEventLogFileHandler.getInstance().getEventLogsDirectory(customerID);
                logger.log(Level.INFO, "EVENT LOG MAIN LOCATION 1 - {0}", eventLogLoc1);
                //session sub folder: resourceID_sessionID_startTime
                String sessionPath2 = resourceID + "_" + sessionID+"_"+startTime;
                logger.log(Level.INFO, "EVENT LOG SUB LOCATION 2 - {0}", sessionPath2);

                //action folder followed by the log type folder
                String actionType = currentAction;
                actionType = actionType + fs + logsType;
                String destinationFileDirec = eventLogLoc1+fs+ sessionPath2 + fs + actionType ;

                String absoluteFileName = eventLogLoc1 +fs+sessionPath2 + fs+ actionType + fs + pageNumber+".7z";     // concatenate with pagenumber for filename
                logger.log(Level.INFO, "EVENT LOG TEMP ABSOLUTE FILE_NAME - {0}", absoluteFileName);
                // All parts come from the caller's map, so both checks are needed: the directory
                // must stay under the customer's event log base, and the archive must stay under
                // that directory, for example after ".." parts are resolved.
                if(!isInsideDirectory(eventLogLoc1, destinationFileDirec) || !isInsideDirectory(destinationFileDirec, absoluteFileName)){
                    logger.log(Level.WARNING, "RemoteEventLogsHandler::getEventMessage --> Event log file is outside the event logs directory - {0}", absoluteFileName);
                    newProps.put("EVENT_MESSAGE", "");
                    return newProps;
                }
                // An empty name from extractLogs means no readable file, and EVENT_MESSAGE is then
                // set to "".
                String fileName = RemoteEventLogFileHandler.getInstance().extractLogs(absoluteFileName, destinationFileDirec, pageNumber);
                if(!fileName.equals("")){
                    // resourceID goes through Long.valueOf here, so a non-numeric value throws and
                    // the method returns null.
                    String eventMessage = RemoteEventLogFileHandler.getInstance().getLogContents(fileName, indexID, pageNumber, Long.valueOf(resourceID));
                    newProps.put("EVENT_MESSAGE",eventMessage);        
                }else{
                    newProps.put("EVENT_MESSAGE", ""); 
                }                
            }
                return newProps;
            }catch(Exception ex){
                logger.log(Level.INFO, "RemoteEventLogsHandler::getEventMessage --> Exception in getting event message from file - {0}", ex);
                return null;
            }
        }
        
        /**
         * Both paths are made canonical first, which resolves "." and ".." and symbolic links.
         * Path.startsWith compares whole name elements, so "/data/logs2" is not inside
         * "/data/logs" while "/data/logs/a" is, and a path equal to the base counts as inside.
         */
        private boolean isInsideDirectory(String baseDir, String path) throws IOException {
            File base = new File(baseDir).getCanonicalFile();
            File target = new File(path).getCanonicalFile();
            return target.toPath().startsWith(base.toPath());
        }

        public void incrementMETrackValues(Integer requestCode, String requestAction){
                String paramValue = "SMFiltersCount";
                // Only an action ending in "_1" increments the filter count; any other action
                // leaves the tracking values unchanged.
                if(requestAction.endsWith("_1")){ 
                        //Applying Filters in UI
                        Properties meTrackProps = new Properties();
                            meTrackProps.put("meTrackClassName", "com.adventnet.sym.server.medc.MEDCTrackerToolsImpl");
                            meTrackProps.put("meTrackParamName", paramValue);
                            meTrackProps.put("isQuickAction", Boolean.FALSE);
                            METrackParamManager.incrementMETrackParams(meTrackProps); 
                }
        }
        /**
         * This methods will return the value saved in wsSettings file and used for
         * Displaying page limit in UI. The page count can be 100,200,300,400, 500 only.
         * @return the events page length, 100 when the setting is missing or invalid
         */
        public int getEventLogsPageLen(){
            // Key looked up in the web server settings properties.
            String EVENT_VIEW_PAGE_COUNT="EventViewerPageCount";
                                
            // The settings are read only on the first call; later calls return the cached value
            // even if the settings change.
            if(pageCount == null){
                try{
                
                    List<Integer> validPageLength = Arrays.asList(100,200,300,400,500);

                    Properties wsSettingsProps = WebServerUtil.getWSSettingsProps();
                    // A missing key passes null to parseInt, which throws NumberFormatException,
                    // so the catch below sets the fallback 100.
                    pageCount = Integer.parseInt(wsSettingsProps.getProperty(EVENT_VIEW_PAGE_COUNT));

                    // Worked example: a stored 250 is not in the list and becomes 100, while 300
                    // is kept.
                    if(!validPageLength.contains(pageCount)){                    
                        pageCount = 100;
                    }
                }catch(Exception ex){
                    logger.log(Level.INFO, "RemoteEventLogsHandler::getEventLogsPageLen --> Exception in getting events page count from file - {0}", ex);
                    pageCount = 100;
                }            
            }                
            return pageCount;
        }
}
