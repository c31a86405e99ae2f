/*
 * Serves event-viewer API requests that read one logged event's message and details and that
 * delete a resource's stored event logs. Each public request method looks up the gateway session
 * by ID and compares its initiator with the requesting user, ignoring case. It then gathers the
 * request values into a map, which checkVulnerableParameters screens with FileUploadUtil before
 * anything reaches RemoteEventLogsHandler. The read path merges the handler's event message into
 * row details fetched from the RemoteEventLogs table by resource, index and log type.
 * DCAPIException passes through unchanged, and any other exception becomes an
 * internal-server-error DCAPIException.
 */
package com.me.dcop.tools.systemmanager.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.tools.eventmanager.RemoteEventLogsHandler;
import com.adventnet.sym.server.toolsgateway.eventviewer.EVSession;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.tools.systemmanager.api.v1.service.SystemManagerService;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.websockets.GatewaySessionManager;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class EventviewerService
{
    /**
     * Passed only as the class-name argument to SyMLogger.error.
     */
    private static String sourceClass = SystemManagerService.class.getName();

    private static Logger logger = Logger.getLogger("SystemManagerLogger");
    
    /**
     * On success the result holds the string fields from getRemoteEventLogsProps, plus
     * "eventMessage" and "isValidData" true. If the parameter check fails, it holds only
     * "isValidData" false. It throws UNAUTHORIZED when the session is missing or belongs to
     * another user.
     */
    public Map readEventMessageFromFile(Map evParams,Long customerID,String resourceID) throws DCAPIException {
        Map<String,Object> eventMessageMap = new HashMap<String,Object>();
        try {
            Properties otherProps = new Properties();
            // Each value is cast to String, so a value of another type raises ClassCastException,
            // which the generic catch turns into an internal error.
            String pageIndexID = (String)evParams.get("indexID");
            String logsType = (String)evParams.get("logsType");
            String evSesssionID = (String)evParams.get("sessionID");
            String startTime = (String)evParams.get("startTime");
            String currentAction = (String)evParams.get("currentAction");
            String requestedUser = (String)evParams.get("userName");
            
            logger.log(Level.INFO,"********************************************************************************");

            EVSession evSession=null;
            // 5 is the gateway session type of the event viewer
            evSession = (EVSession)GatewaySessionManager.getInstance().getSessionObject(5,evSesssionID);
            // A missing session and a mismatched user both produce the same UNAUTHORIZED error, so
            // the caller cannot tell which one happened.
            if(evSession != null)
            {
                String sessionInitiator = evSession.getInitiatorName();
                if(!sessionInitiator.equalsIgnoreCase(requestedUser)){
                    logger.log(Level.WARNING,"TaskManagerService: {0} Unauthorized to Access the Session of {1}",new Object[] {requestedUser,sessionInitiator});
                    throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED,"dc.rest.authentication.unauthorized",new String[0]);
                }
            }
            else
            {
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED,"dc.rest.authentication.unauthorized",new String[0]);
            }
            // The contact time is refreshed only after authorization passes, so rejected requests
            // do not extend the session.
            evSession.setLastSessionContactTime();
            
            HashMap readMessageHash = new HashMap();
            readMessageHash.put("pageIndexID", pageIndexID);
            readMessageHash.put("resourceID", resourceID);
            readMessageHash.put("logsType", logsType);
            readMessageHash.put("sessionID", evSesssionID);
            readMessageHash.put("startTime", startTime);
            readMessageHash.put("currentAction", currentAction);

            // customerID is added only after this check because the check casts every value to
            // String, and a Long would raise ClassCastException.
            Boolean isValid = checkVulnerableParameters(readMessageHash);
            if(isValid){
                readMessageHash.put("customerID",customerID);
                Properties newProps = RemoteEventLogsHandler.getInstance().getEventMessage(readMessageHash);
                // Long.valueOf throws NumberFormatException for a null or non-numeric resourceID,
                // which ends as an internal error. Details are looked up by the page index, not by
                // the session.
                otherProps= getEventMessageDetails(Long.valueOf(resourceID),pageIndexID,logsType);
                // Properties rejects null values, so a handler result without EVENT_MESSAGE makes
                // setProperty throw, and the request fails as an internal error.
                otherProps.setProperty("eventMessage",(String) newProps.get("EVENT_MESSAGE"));
                
                // Increments the usage counter named SMEVViewMessage, and only for reads that
                // passed the parameter check.
                Properties meTrackProps = new Properties();
                meTrackProps.put("meTrackClassName","com.adventnet.sym.server.medc.MEDCTrackerToolsImpl");
                meTrackProps.put("meTrackParamName","SMEVViewMessage");
                meTrackProps.put("isQuickAction",Boolean.FALSE);
                METrackParamManager.incrementMETrackParams(meTrackProps);
                // Only keys with String values are copied, so the map holds strings apart from
                // isValidData.
                for (String key : otherProps.stringPropertyNames()) {
                    eventMessageMap.put(key,otherProps.getProperty(key));
                }
                eventMessageMap.put("isValidData",Boolean.valueOf(true));
            }else{
                eventMessageMap.put("isValidData",Boolean.valueOf(false));
            }

        }
        catch (DCAPIException e) {
            throw e;
        }
        catch (Exception e) {
            SyMLogger.error(logger, sourceClass,"readEventMessageFromFile","readEventMessageFromFile : Exception occurred - readEventMessageFromFile() :", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }

        return eventMessageMap;
    }
    /**
     * Returns the handler's result. It returns false without calling the handler when the
     * parameter check fails or when resourceID or logsType is null.
     */
    public Boolean deleteEventLog(Map evParams, Long customerID,String resourceID) throws DCAPIException {
        try
        {

            String logsTypeChosen = (String)evParams.get("logsType");
            String pageNumber = (String)evParams.get("pageNumber");
            String sessionID = (String)evParams.get("sessionID");
            String startTime = (String)evParams.get("startTime");
            String requestedUser = (String)evParams.get("userName");
            
            EVSession evSession=null;
            evSession = (EVSession)GatewaySessionManager.getInstance().getSessionObject(5,sessionID);
            if(evSession != null)
            {
                String sessionInitiator = evSession.getInitiatorName();
                if(!sessionInitiator.equalsIgnoreCase(requestedUser)){
                    logger.log(Level.WARNING,"TaskManagerService: {0} Unauthorized to Access the Session of {1}",new Object[] {requestedUser,sessionInitiator});
                    throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED,"dc.rest.authentication.unauthorized",new String[0]);
                }
            }
            
            HashMap readMessageHash = new HashMap();
            // The page number is put into the map only so the check screens it; the delete call
            // below does not receive it.
            readMessageHash.put("pageIndexID", pageNumber);
            readMessageHash.put("resourceID", resourceID);
            readMessageHash.put("logsType", logsTypeChosen);
            readMessageHash.put("sessionID", sessionID);
            readMessageHash.put("startTime", startTime);

            Boolean isValidParams = checkVulnerableParameters(readMessageHash);
            
            if(isValidParams){
                logger.log(Level.INFO,"resource id - {0} - logsTypeChosen - {1}",new Object[]{resourceID,logsTypeChosen});
                if((resourceID!=null) && (logsTypeChosen!=null))
                {
                    // Both resourceID and sessionID must parse as Long. For example, a sessionID
                    // of "abc" throws NumberFormatException and the request ends as an internal
                    // error.
                    return RemoteEventLogsHandler.getInstance().deleteLogsForResLogType(Long.valueOf(resourceID), Long.valueOf(sessionID), logsTypeChosen , startTime, customerID);
                }
            }
        }catch (DCAPIException e) {
            throw e;
        }catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getFileDetails", "getFileDetails : Exception occurred - getFileDetails() :", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        return false;
    }
    
    /**
     * Walks every value and stops at the first non-null one that FileUploadUtil flags, returning
     * false. Null values are skipped, so an all-null or empty map returns true. Every value must
     * be a String or the cast throws.
     */
    private Boolean checkVulnerableParameters(HashMap parametersHash){
        Boolean isValid = true;
        Iterator<String> hashIterator = parametersHash.keySet().iterator();
        while(hashIterator.hasNext()){
            String paramValue = (String)parametersHash.get(hashIterator.next());
            if(paramValue != null){
                if(FileUploadUtil.hasVulnerabilityInFileName(paramValue)){
                    logger.log(Level.WARNING, "Vulnerable arguments found");
                    isValid = false;
                    break;
                }
            }
        }
        return isValid;
    }

    /**
     * The three equality criteria are joined with AND, so a row must match the resource, the index
     * and the log type. Any exception is logged and an empty Properties is returned instead of
     * being thrown.
     */
    public Properties getEventMessageDetails(Long resourceID, String pageIndexID,
            String logType) {
        Properties eventMessageProps = new Properties();
        try{
            // comparator 0 is an equality match
            Criteria criteria = new Criteria(Column.getColumn("RemoteEventLogs","RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            criteria=criteria.and(new Criteria(Column.getColumn("RemoteEventLogs","INDEX_ID"),pageIndexID,QueryConstants.EQUAL));
            criteria=criteria.and(new Criteria(Column.getColumn("RemoteEventLogs","LOG_TYPE"),logType,QueryConstants.EQUAL));
            eventMessageProps = getRemoteEventLogsProps(criteria);
        }catch (Exception ex) {
            logger.log(Level.SEVERE," Exception while trying to delete the data from table",ex);
        }
        return eventMessageProps;
    }
    
    /**
     * Failures are logged, not thrown. When nothing matches, the returned Properties is empty.
     */
    public Properties getRemoteEventLogsProps(Criteria criteria ) {
        Properties eventLogProps=new Properties();
        try {
            logger.log( Level.INFO,"RemoteEventLogsHandler::getRemoteEventLogsProps --> Entering");
            String tableName="RemoteEventLogs";
            DataObject resultDO=SyMUtil.getPersistence().get(tableName, criteria);
            if(!resultDO.isEmpty()){
                // When several rows match, only the first is read.
                Row eventRow=resultDO.getFirstRow(tableName);
                // String columns are set directly, so a null column makes setProperty throw. The
                // catch then returns only the fields set before it.
                eventLogProps.setProperty("computerName",(String)eventRow.get("COMPUTER_NAME"));
                // Numeric columns go through String.valueOf, so a null ID becomes the text "null"
                // rather than an exception.
                eventLogProps.setProperty("eventID",String.valueOf(eventRow.get("EVENT_ID")));
                eventLogProps.setProperty("eventLevel",(String)eventRow.get("EVENT_LEVEL"));
                eventLogProps.setProperty("eventOpCode",(String)eventRow.get("EVENT_OPCODE"));
                eventLogProps.setProperty("eventTaskCategory",(String)eventRow.get("EVENT_TASK_CATEGORY"));
                eventLogProps.setProperty("eventSource",(String)eventRow.get("EVENT_SOURCE"));
                // The stored millisecond timestamp is formatted through DateTimeUtil. A null value
                // fails the conversion and, like other failures, ends in the catch below.
                eventLogProps.setProperty("timeLogged",DateTimeUtil.longdateToString((Long)eventRow.get("TIME_LOGGED_IN_MS")));
                eventLogProps.setProperty("userName",(String)eventRow.get("USER_NAME"));
                eventLogProps.setProperty("processID",String.valueOf(eventRow.get("PROCESS_ID")));
                eventLogProps.setProperty("threadID",String.valueOf(eventRow.get("THREAD_ID")));
                eventLogProps.setProperty("relCorrelationID",(String)eventRow.get("REL_CORRELATION_ID"));
                eventLogProps.setProperty("logType",(String)eventRow.get("LOG_TYPE"));
                eventLogProps.setProperty("keyword",(String)eventRow.get("KEYWORD"));
            }
            logger.log(Level.INFO,"getRemoteEventLogsProps --> Exiting");
        } catch (Exception ex) {
            logger.log(Level.WARNING,"getRemoteEventLogsProps -> Exception got while fetching REMOTEEVENTLOGS Props {0}",ex);
        }
        return eventLogProps;
    }
}
