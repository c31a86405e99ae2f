/*
 * Supports remote power and session operations on managed computers, coded 1 to 9 as
 * getOperationName maps them. A single lazily created instance records per-computer results in
 * ResourceShutdownStatus when taskID is 0 and in RmtShtdwnTaskToResourceRel for scheduled tasks.
 * It keeps task membership in step with custom groups and filter targets, and turns stored rows
 * into Hashtables, maps and JSON for the UI. Its lastOperation and initiated-computer list are
 * shared state that getShutdownInitStatus reads and, once it reports a result, clears.
 * getTaskDetailsAndPopulateForm fills a per-user CmptsAddedForShutdownTask table that
 * updateOldTaskComputersDetails later drains.
 */
package com.adventnet.sym.server.tools;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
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
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.admin.SoMComputerUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.adventnet.sym.server.filter.PersistFilter;
import com.adventnet.sym.server.filter.TargetGenerationUtil;
import com.adventnet.sym.server.filter.TargetsUpdateUtilNew;
import com.adventnet.sym.server.tools.task.RemoteShutdownTask;
import com.adventnet.sym.server.tools.task.ScheduledRemoteShutdownTask;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.RemoteResourceUtil;
import com.adventnet.sym.server.util.SchedulerUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.server.util.TaskUtil;
import com.adventnet.sym.webclient.tools.ToolsWebClientUtil;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.som.core.Computer;
import com.me.dc.tools.shutdown.api.v1.service.RemoteShutdownConstants;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerInfo;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.UrlReplacementUtil;
import com.me.devicemanagement.framework.server.util.Utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come only from getInstance, since the constructor is private, so lastOperation and
 * computers act as process-wide state that every caller of the shared instance reads and
 * overwrites.
 */
public class RemoteShutdownUtil {

    /**
     * Holds the single instance; it stays null until the first getInstance call creates it.
     */
    private static RemoteShutdownUtil remoteShutdownUtil = null;
private static final Logger LOGGER = Logger.getLogger("RemoteShutdownLogger");
    public static final String RESTART    = "Restart";
    public static final String STAND_BY       = "Stand By";
    public static final String SHUTDOWN = "Shutdown";
    public static final String LOG_OFF_CURRENT_USER      = "Log Off Current User";
    public static final String HIBERNATE = "Hibernate";
    public static final String LOCK_COMPUTERS   = "Lock Computers";
    public static final String LOCK   = "Lock";
    public static final String LOG_OFF_ALL_USERS   = "Log Off All Users";
    public static final String LOG_OFF_INACTIVE_USERS   = "Log Off Inactive Users";
    public static final String LOG_OFF_SPECIFIC_USER   = "Log off Specific User";
    /**
     * Task ID that marks an on-demand run. setShutdownStatus compares taskID against it to pick
     * ResourceShutdownStatus over the scheduled-task table, and updateShutdownResourceNotReachable
     * makes the same choice with a literal 0.
     */
    public static final long ON_DEMAND        = 0;
    /**
     * Expiry window in seconds. isValidTimeToExecuteShutdownTask multiplies it by 1000, so a task
     * whose next execution time is T stays runnable until T + 3,600,000 ms.
     */
    public static final Long SHUTDOWN_SCHEULER_EXPIRY_TIMEOUT = 3600L;//1Hr
    /**
     * Name of the tools parameter that switches the expiry check. A null value or "TRUE" in any
     * case keeps the check on, and any other value turns it off.
     */
    public static final String SHUTDOWN_EXPIRY_ENABLED = "SHUTDOWN_EXPIRY_ENABLED";
    /**
     * Name of the operation last started, one of the English constants above.
     * getShutdownInitStatus and setAttributesForImmediateShutdown localize it through getI18nValue
     * for their messages.
     */
    private String lastOperation= SHUTDOWN;
    /**
     * Resource IDs of the computers the last run targeted. getResultMsg parses each element's
     * toString as a Long, so entries may be Longs or numeric strings.
     */
    private List computers = new ArrayList();
    
    private RemoteShutdownUtil (){
        
    }
    
    /**
     * Synchronized so that concurrent first calls cannot create two instances; after that, every
     * call returns the same object.
     */
    public static synchronized RemoteShutdownUtil getInstance (){
        if (remoteShutdownUtil==null){
            remoteShutdownUtil = new RemoteShutdownUtil();
        }   
        return remoteShutdownUtil;
    }
    
    public String getLastOperation(){
        return lastOperation;
    }
    
    public void setLastOperation(String lastOperation){
        this.lastOperation = lastOperation;
    }
    
    /**
     * Returns the shared list itself, so changes a caller makes to it are seen by getResultMsg and
     * getShutdownInitStatus.
     */
    public List getShutdownInitiatedComputers(){
        return computers;
    }
    
    /**
     * Replaces the list reference rather than its contents; getShutdownInitStatus passes a fresh
     * empty list here to clear the record after reporting.
     */
    public void setShutdownInitiatedComputers(List computers){
        this.computers = computers;
    }
    
    /**
     * Turns a selection string into Hashtables of RESOURCE_ID, COMPUTER_NAME, DOMAIN_NAME and
     * CUSTOM_GROUP_ID. For "Computer", entries are split on ';' and each holds
     * name,domain[,uniqueValue[,osPlatform]], so "PC1,CORP;PC2,CORP,u7,2" gives two entries, the
     * second with UNIQUE_VALUE u7 and OS_PLATFORM 2. For "CustomGroup" the separators swap. Any
     * other selectType returns null, as do null arguments and any exception.
     */
    public List getComputersToBeAdded(String selectType, String xmlData, Long customerID){
        LOGGER.log(Level.FINE,"Inside RemoteShutdownUtil : getComputersToBeAdded for customerID : {0} and the selectType : {1}", new Object[]{customerID, selectType});

        // Null input returns null rather than an empty list, so callers must tell the two apart.
        if(selectType == null){
            LOGGER.log(Level.WARNING,"SELECT TYPE is null.  Returning null");
            return null;
        }

        if(xmlData == null){
            LOGGER.log(Level.WARNING,"xmlData is null.  Returning null");
            return null;
        }

        List computersList=null;

        try {
            if("Computer".equals(selectType))
            {
                computersList=new ArrayList();

                // An empty xmlData still splits into one empty entry. That entry has no domain
                // part, throws below, and makes the whole call return null.
                String allComputerNameList[]= xmlData.split(";");
                LOGGER.log(Level.FINE,"All Computers list selected : {0}", xmlData);
                
                int noComputers= allComputerNameList.length;

                for (int k = 0 ; k < noComputers ; k++){
                    // Each entry needs at least a name and a domain. A missing comma throws
                    // ArrayIndexOutOfBoundsException, which the outer catch turns into a null
                    // result for every entry.
                    String[] nameAndDomain = allComputerNameList[k].split(",");
                    String computerName = (nameAndDomain[0]).trim();
                    String domainName = (nameAndDomain[1]).trim();
                    String uniqueValue = null;
                    // Platform defaults to 0 when the fourth part is absent. A non-numeric fourth
                    // part throws NumberFormatException and fails the whole call.
                    Integer osPlatform = 0;
                    if(nameAndDomain.length > 2){
                        uniqueValue = nameAndDomain[2].trim();
                    }
                    if(nameAndDomain.length > 3){
                        osPlatform = Integer.parseInt(nameAndDomain[3].trim());
                    }
                    LOGGER.log(Level.FINE,"#####computerName[{0}] : {1}", new Object[]{k, computerName});  
                    LOGGER.log(Level.FINE,"#####domainName[{0}] : {1}", new Object[]{k,domainName});
                    Computer computerObj = new Computer(computerName, domainName, customerID, uniqueValue, osPlatform);
                    // Hashtable rejects null values. If this lookup yields null, the put below
                    // throws and the catch returns null for the entire selection.
                    Long resourceId=SoMComputerUtil.getInstance().getManagedCompResourceId(computerObj);
                    Hashtable resourceHash = new Hashtable();
                    resourceHash.put("RESOURCE_ID", resourceId);
                    resourceHash.put("COMPUTER_NAME", computerName);
                    resourceHash.put("DOMAIN_NAME", domainName);
                    // Guarded because Hashtable cannot hold a null value; entries without a unique
                    // value simply lack the key.
                    if (uniqueValue != null) {
                        resourceHash.put("UNIQUE_VALUE", uniqueValue);
                    }
                    resourceHash.put("OS_PLATFORM", osPlatform);
                    // -1 marks a directly chosen computer; entries taken from a group below carry
                    // that group's ID instead.
                    resourceHash.put("CUSTOM_GROUP_ID", new Long(-1L));
                    computersList.add(resourceHash);
                }
            }
            else if("CustomGroup".equals(selectType))
            {
                computersList=new ArrayList();
                
                // Groups are split on ',' and each holds name;id. For example, "Sales;101,Lab;102"
                // yields Sales with ID 101 and Lab with ID 102. A non-numeric ID throws and the
                // method returns null.
                String customGroupsArray[]=xmlData.split(",");
                LOGGER.log(Level.FINE,"All Custom Groups list selected : {0}", xmlData);
                
                int noOfGroups= customGroupsArray.length;
                for(int k = 0 ; k < noOfGroups; k++){
                    String nameAndDomain[] = customGroupsArray[k].split(";");
                    String groupName = (nameAndDomain[0]).trim();
                    Long cgID = Long.parseLong((nameAndDomain[1]).trim());
                    // Only groups whose type is 1 are expanded; groups of any other type add
                    // nothing and are not logged.
                    int groupType = CustomGroupingHandler.getCustomGroupType(groupName);
                    if (groupType == 1)
                    {
                       boolean isNonADDomain = Boolean.TRUE;
                       List computersInGroupList = CustomGroupingHandler.getAddedList(cgID,isNonADDomain,groupType);
                       Iterator compListIterator = computersInGroupList.iterator();
                       while(compListIterator.hasNext())
                       {
                          Hashtable compDetail = (Hashtable)compListIterator.next();
                          if(compDetail != null)
                          {
                             Hashtable resourceHash = new Hashtable();
                             resourceHash.put("RESOURCE_ID", (Long)compDetail.get("RESOURCE_ID"));
                             resourceHash.put("COMPUTER_NAME", (String)compDetail.get("NAME"));
                             // The domain comes from the group's resource properties and is
                             // fetched again for every member, so all members of one group get the
                             // same DOMAIN_NAME.
                             resourceHash.put("DOMAIN_NAME", CustomGroupingHandler.getResourceProperties(cgID).get("DOMAIN_NAME"));
                             resourceHash.put("CUSTOM_GROUP_ID", cgID);
                             computersList.add(resourceHash);
                          }
                       
                       }
                    }
                }
                
            }

        } catch (Exception ex){
            // Discards everything gathered so far, so one bad entry or lookup failure gives the
            // caller null.
            LOGGER.log(Level.SEVERE,"Exception while getting computers to be added for shutdown", ex);
            return null;
        }
        LOGGER.log(Level.INFO,"Exiting RemoteShutdownUtil : getComputersToBeAdded() method");
        return computersList;

    }
    
    /**
     * Writes one computer's status and returns true only if the write path ran without an
     * exception. A null taskID writes nothing and returns false. taskID 0 builds a
     * ResourceShutdownStatus row, stores it through RemoteShutdownTask.populateShutdownStatus and
     * updates the tools action status. Any other ID builds a RmtShtdwnTaskToResourceRel row and
     * stores it through ScheduledRemoteShutdownTask.
     */
    public boolean setShutdownStatus(Long resourceId, int status, Long taskID, Long postPoneTime){
        boolean statusUpdate = false;
        LOGGER.log(Level.INFO,"Entering RemoteShutdownUtil : setShutdownStatus() method");
        try {
            // The null check comes first because comparing the Long with the long constant unboxes
            // it, which would throw on null.
            if ((taskID != null) && (taskID == ON_DEMAND)) {
                Row row = new Row("ResourceShutdownStatus");
                row.set("RESOURCE_ID", resourceId);
                row.set("STATUS", new Integer(status));
                // REMARKS normally holds an i18n key from getRemarksForStatus. Status 5 instead
                // stores the already formatted postpone message with postPoneTime filled in, so
                // readers must accept both a key and plain text.
                String remarks = getRemarksForStatus(status);
                if(status == 5){
                    remarks= I18N.getMsg("dc.tools.remoteShutdown.Operation_Postpone",new Object[]{postPoneTime});
                }
                // One timestamp is shared by the status row and the tools action status, so both
                // records show the same update time.
                Long currentTime = System.currentTimeMillis();
                row.set("STATUS_UPDATE_TIME",currentTime);
                row.set("REMARKS", remarks);

                RemoteShutdownTask rmsTask = new RemoteShutdownTask();
                rmsTask.populateShutdownStatus(row);
                ToolsCommonUtil.getInstance().setToolsActionStatus(resourceId, 4, currentTime);
                statusUpdate = true;
            } else if (taskID != null) {
                Row row = new Row("RmtShtdwnTaskToResourceRel");
                row.set("TASK_ID", taskID);
                row.set("RESOURCE_ID", resourceId);
                row.set("STATUS", new Integer(status));
                String remarks = getRemarksForStatus(status);
                if(status == 5){
                    remarks= I18N.getMsg("dc.tools.remoteShutdown.Operation_Postpone",new Object[]{postPoneTime});
                }
                // The scheduled branch stamps its own time and, unlike the on-demand branch,
                // leaves the tools action status untouched.
                row.set("STATUS_UPDATE_TIME", System.currentTimeMillis());
                row.set("REMARKS",remarks);

                ScheduledRemoteShutdownTask srmsTask = new ScheduledRemoteShutdownTask();
                srmsTask.populateShutdownStatus(row);
                statusUpdate = true;
            }
        }
        catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Caught exception while updating shutdown status : ", ex);
        }
        LOGGER.log(Level.INFO,"Exiting RemoteShutdownUtil : setShutdownStatus() method");
        return statusUpdate;
    }
    
    /**
     * Returns an i18n key, not display text. Statuses 2 and 7 to 10 share the initiated key, and
     * 3, 4, 5, 6 and 99 each have their own. Any other status, such as 0 or 1, gives null. A null
     * status throws when the switch unboxes it.
     */
    public String getRemarksForStatus(Integer status){
        String remarks = null;
        switch (status) {
            case 2:
            case 7:
            case 8:
            case 9:
            case 10:
                remarks = "dc.tools.remoteShutdown.Operation_initiated";
                break;
            case 3: 
                remarks = "dc.tools.remoteShutdown.Operation_initiation_failed";
                break;
            case 4:
                remarks = "dc.tools.remoteShutdown.Operation_Abort";
                break;
            case 5:
                remarks = "dc.tools.remoteShutdown.Operation_Postpone";
                break;
            case 6:
                remarks = "dc.tools.remoteShutdown.User_Active";
                break;
            case 99:
                remarks = "dc.tools.remoteShutdown.AbortedSchedule";
                break;
            default:
                break;
        }
        return remarks;
    }
    
    /**
     * Returns the STATUS stored in the resource's on-demand row, or 0 when no row exists or the
     * read fails, so 0 cannot be told apart from an error. getResultMsg counts 2 as success and 3
     * as failure.
     */
    public int getShutdownStatus(Long resourceId){
        int status = 0;
        try {
            Criteria criteria = new Criteria(Column.getColumn("ResourceShutdownStatus","RESOURCE_ID"), resourceId, 0);
            DataObject dobj = SyMUtil.getPersistence().get("ResourceShutdownStatus",criteria);
            if(!dobj.isEmpty()){
                Row row = dobj.getRow("ResourceShutdownStatus");
                // A row with a null STATUS throws while unboxing; the exception is caught below
                // and the result stays 0.
                status = (Integer) row.get("STATUS");
            }
            LOGGER.log(Level.INFO,"Shutdown Status is - {0}", status);
        }
        catch (DataAccessException ex) {
            LOGGER.log(Level.WARNING, "Caught exception while updating shutdown status : ", ex);
        }
        catch (Exception ex2) {
            LOGGER.log(Level.WARNING, "Caught exception while updating shutdown status : ", ex2);
        }
        return status;
    }

    /**
     * Builds a map with the localized remark under rsRemarks. It adds isError "true" and a kbURL
     * when the status is 3 and the stored remark was the agent-incompatible key. The map stays
     * empty when there is no row, no remark or an error.
     */
    public Map<String,String> getShutdownRemarksForResourceId(Long resourceId)
    {
    	String sourceMethod = "RemoteShutdownUtil::getShutdownRemarksForResourceId - "; 
    	
    	Map<String,String> shutdownRemarksMap = new HashMap<String,String>();

    	try {
            Criteria criteria = new Criteria(Column.getColumn("ResourceShutdownStatus","RESOURCE_ID"), resourceId, 0);
            DataObject dObj = SyMUtil.getPersistence().get("ResourceShutdownStatus",criteria);
            
        	Row shutdownRow = dObj.getRow("ResourceShutdownStatus");        	
        	if(shutdownRow != null)
        	{
        		String shutdownRemarks = (String) shutdownRow.get("REMARKS");
                if (shutdownRemarks != null) {
                    // Checked before translation, because getMsg replaces the key with display
                    // text and the comparison could then no longer match.
                    boolean isAgentIncompatible = shutdownRemarks.equals("dc.common.AGENT_VER_INCOMPATIBLE");
                    shutdownRemarks = I18N.getMsg(shutdownRemarks);
                	shutdownRemarksMap.put("rsRemarks", shutdownRemarks);
                	// rsRemarks is already stored, so if a null STATUS throws while unboxing
                	// below, the caller still gets the remark without the error flags.
                	Integer shutdownStatus = (Integer) shutdownRow.get("STATUS");
                	if(shutdownStatus == 3 && isAgentIncompatible) {
                		shutdownRemarksMap.put("isError", String.valueOf(Boolean.TRUE));
                		shutdownRemarksMap.put("kbURL", UrlReplacementUtil.replaceUrlAndAppendTrackCode("$(dcUrl)/desktop_agent_version_incompatible.html"));
                	}
                }
        	}
            
            LOGGER.log(Level.FINE, "{0}Shutdown remarks for resource ID: {1} -> {2}", new Object[]{sourceMethod, resourceId, shutdownRemarksMap});
    	} catch (Exception ex) {
            LOGGER.log(Level.SEVERE, sourceMethod + "Exception while fetching remote shutdown remarks info",ex);
    	}    		

    	return shutdownRemarksMap;
    	
    }
    
    /**
     * This method returns the list of managed domain names
     *
     * @return list of domain names
     * @throws DataAccessException
     */
    public List getManagedDomains() throws DataAccessException {
        
        List domainsList = new ArrayList();
        // Selects Resource rows joined to ManagedDomain on RESOURCE_ID and collects each row's
        // NAME. Unlike most methods here, it lets a DataAccessException reach the caller instead
        // of logging it.
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        query.addJoin(new Join("Resource", "ManagedDomain", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        query.addSelectColumn(Column.getColumn(null, "*"));
        DataObject resultDO = SyMUtil.getPersistence().get(query);
        Iterator iterator = resultDO.getRows("Resource");
        while (iterator.hasNext()) {
            Row resourceRow = (Row) iterator.next();
            String domain = (String) resourceRow.get("NAME");
            domainsList.add(domain);
        }
        LOGGER.log(Level.INFO, "Managed domainlist from getManagedDomains() - {0}", domainsList);
        return domainsList;
    }


    /**
     * Fetches TaskDetails rows of the given TYPE, sorted on STARTTIME with the false flag; callers
     * read the first TaskDetails row as the most recent task. Returns null if the query fails, and
     * both callers check for null.
     */
    public DataObject getLastShutdownTaskDetails(Integer taskType) {
        LOGGER.log(Level.INFO, "Entered RemoteShutdownUtil : getLastShutdownTaskDetails()");
        DataObject dobj = null;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("TaskDetails"));
            Criteria crit = new Criteria(Column.getColumn("TaskDetails", "TYPE"), taskType, 0);
            sq.setCriteria(crit);
            SortColumn sortCol = new SortColumn(Column.getColumn("TaskDetails", "STARTTIME"), false);
            sq.addSortColumn(sortCol);
            sq.addSelectColumn(Column.getColumn(null, "*"));
            dobj = SyMUtil.getPersistence().get(sq);
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Exception getting last shutdown task details...", exp);
        }
        LOGGER.log(Level.INFO, "Exiting RemoteShutdownUtil : getLastShutdownTaskDetails()");
        return dobj;
    }
    
    
    /**
     * Gives the details of Scheduled Task
     * Returns TASK_ID, OPERATION, SHUTDOWN_TIMEOUT, SHUTDOWN_MESSAGE, REFLECT_GROUP_CHANGES,SKIP_MODE_ENABLED
     * These details will be stored in Hashtable
     * @return Hashtable
     */
    public Hashtable getScheduledTaskDetails(Long taskID) {
        // Joins TaskDetails to RemoteShutdownTaskDetails for one task and copies the columns into
        // a Hashtable, shutdown settings first, then name, owner, status and times. An unknown
        // task or a failed query gives an empty Hashtable, which deleteShutdownTasks treats as
        // missing. Hashtable refuses null values, so a null column throws at its put, is logged,
        // and leaves the remaining keys unset.
        LOGGER.log(Level.INFO, "Entered RemoteShutdownUtil : getScheduledTaskDetails method for the TaskID - {0}", taskID);
        Hashtable taskDetailHash = new Hashtable();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("TaskDetails"));
            query.addJoin(new Join("TaskDetails", "RemoteShutdownTaskDetails", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, 2));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), taskID, 0);
            query.setCriteria(criteria);
            DataObject dobj = SyMUtil.getPersistence().get(query);
            LOGGER.log(Level.FINE, "dobj obtailed for getting scheduled task details : {0}", dobj);

            if (dobj.containsTable("RemoteShutdownTaskDetails")) {
                Row remoteShutdownDetailsRow = dobj.getRow("RemoteShutdownTaskDetails");
                if (remoteShutdownDetailsRow != null) {
                    taskDetailHash.put("operation", remoteShutdownDetailsRow.get("OPERATION"));
                    taskDetailHash.put("shutdownMode", remoteShutdownDetailsRow.get("SHUTDOWN_MODE"));
                    taskDetailHash.put("shutdownTimeout", remoteShutdownDetailsRow.get("SHUTDOWN_TIMEOUT"));
                    taskDetailHash.put("shutdownMessage", remoteShutdownDetailsRow.get("SHUTDOWN_MESSAGE"));
                    taskDetailHash.put("reflectCustomGroupChanges", (Boolean) remoteShutdownDetailsRow.get("REFLECT_GROUP_CHANGES"));
                    taskDetailHash.put("skipEnabled", (Boolean) remoteShutdownDetailsRow.get("SKIP_ENABLED"));
                    taskDetailHash.put("postPoneEnabled", (Boolean) remoteShutdownDetailsRow.get("POSTPONE_ENABLED"));
                    taskDetailHash.put("shutdownMessageTitle", remoteShutdownDetailsRow.get("SHUTDOWN_MESSAGE_TITLE"));
                    taskDetailHash.put("taskPlatformID", remoteShutdownDetailsRow.get("TASK_OS_PLATFORM"));
                    taskDetailHash.put("skipOrPostPone", remoteShutdownDetailsRow.get("SKIP_OR_POSTPONE"));
                    taskDetailHash.put("postPoneCount", remoteShutdownDetailsRow.get("POSTPONE_COUNT"));
                }
            }

            if (dobj.containsTable("TaskDetails")) {
                Row taskDetailsRow = dobj.getRow("TaskDetails");
                if (taskDetailsRow != null) {
                    taskDetailHash.put("taskID", taskDetailsRow.get("TASK_ID"));
                    taskDetailHash.put("taskName", taskDetailsRow.get("TASKNAME"));
                    taskDetailHash.put("owner", taskDetailsRow.get("OWNER"));
                    taskDetailHash.put("status", taskDetailsRow.get("STATUS"));
                    Long creationTime = (Long) taskDetailsRow.get("CREATIONTIME");
                    // Null times become -1 because Hashtable cannot hold null and callers unbox
                    // these values. getScheduledTaskSummary treats a completion time of 0 or less
                    // as "--".
                    if (creationTime == null) {
                        creationTime = -1L;
                    }
                    Long startTime = (Long) taskDetailsRow.get("STARTTIME");
                    if (startTime == null) {
                        startTime = -1L;
                    }
                    Long completionTime = (Long) taskDetailsRow.get("COMPLETIONTIME");
                    if (completionTime == null) {
                        completionTime = -1L;
                    }
                    taskDetailHash.put("creationTime", creationTime);
                    taskDetailHash.put("startTime", startTime);
                    taskDetailHash.put("completionTime", completionTime);
                }
            }
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Exception while shutdown task details...", exp);
        }
        LOGGER.log(Level.INFO, "Exiting RemoteShutdownUtil : getScheduledTaskDetails()");
        return taskDetailHash;
    }

    /**
     * Maps operation codes 1 to 9 to localized labels. Any other code keeps the localized Shutdown
     * label set before the switch. If that first lookup throws, the result is the empty string.
     */
    public String getOperationInStr(int operation){
        String opStr = "";
        try {
            opStr = I18N.getMsg("dc.common.SHUTDOWN" );
            switch (operation) {
                case 1: opStr = I18N.getMsg("dc.rc.shutdown.logoffcurstr");
                        break;
                case 2: opStr = I18N.getMsg("dc.common.SHUTDOWN");
                        break;
                case 3: opStr = I18N.getMsg("dc.common.RESTART");
                        break;
                case 4: opStr = I18N.getMsg("dc.common.HIBERNATE");
                        break;
                case 5: opStr = I18N.getMsg("dc.conf.pwrconfig.standby");
                        break;
                case 6: opStr = I18N.getMsg("dc.rc.addoreditshut.lockComps");
                        break;
                case 7: opStr = I18N.getMsg("dc.rc.shutdown.logoffallstr");
                        break;
                case 8: opStr = I18N.getMsg("dc.rc.shutdown.logoffinactivestr");
                break;
                case 9: opStr = I18N.getMsg("dc.rc.shutdown.logoffspecificstr");
                break;
                default: break;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting i18n string ", ex);
        }
        return opStr;
    }
    
    /**
     * Uses the same code table as getOperationInStr but returns the untranslated constants, for
     * example 3 gives "Restart" and 6 gives "Lock Computers". Unknown codes give "Shutdown".
     */
    public String getOperationName(int operation){
        String opStr = "";
        try {
            opStr = SHUTDOWN;
            switch (operation) {
                case 1: opStr = LOG_OFF_CURRENT_USER;
                        break;
                case 2: opStr = SHUTDOWN;
                        break;
                case 3: opStr = RESTART;
                        break;
                case 4: opStr = HIBERNATE;
                        break;
                case 5: opStr = STAND_BY;
                        break;
                case 6: opStr = LOCK_COMPUTERS;
                        break;
                case 7: opStr = LOG_OFF_ALL_USERS;
                        break;
                case 8: opStr = LOG_OFF_INACTIVE_USERS;
                break;
                case 9: opStr = LOG_OFF_SPECIFIC_USER;
                break;
                default: break;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while Operation Name String ", ex);
        }
        return opStr;
    }
    
    /**
     * Reverse lookup that ignores case, for example "restart" gives 3. A name that matches no
     * branch, including "Lock Computers" since only "Lock" is tested, returns the starting value
     * 6, the lock code. A null name throws inside the try and also returns 6.
     */
    public Integer getOperationID(String operationName){
        Integer operationID = 6;
        
        try {
            if(operationName.equalsIgnoreCase(SHUTDOWN) ){
                operationID= 2;
            }
            else if(operationName.equalsIgnoreCase(RESTART) ){
                operationID= 3;
            }
            else if(operationName.equalsIgnoreCase(HIBERNATE)){
                operationID= 4;
            }
            else if(operationName.equalsIgnoreCase("StandBy")){
                operationID= 5;
            }
            else if(operationName.equalsIgnoreCase(LOCK)){
                operationID= 6;
            }
            else if(operationName.equalsIgnoreCase(LOG_OFF_CURRENT_USER)){
                operationID= 1;
            }
            else if(operationName.equalsIgnoreCase(LOG_OFF_ALL_USERS)){
                operationID= 7;
            }
            else if(operationName.equalsIgnoreCase(LOG_OFF_INACTIVE_USERS)){
                operationID= 8;
            }
            else if(operationName.equalsIgnoreCase(LOG_OFF_SPECIFIC_USER)){
                operationID= 9;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while getOperationID - ", ex);        
        }
        return operationID;
    }
    /**
     * Returns the shutdown Mode i.e Normal or Forced
     * @param mode
     * @return String
     */
    public String getModeInStr(int mode){
      // Only mode 2 is "Forced". getWMICommand likewise adds /f only for mode 2, so both treat
      // every other value as normal.
      String modeStr = "Normal";
      if(mode == 2){
          modeStr = "Forced";
      }
      return modeStr;
    }
    
    
    /**
     * Returns the List of Task ID for a technician
     * Returns an empty list if no task is configured
     * @param techID
     * @return 
     */
    public List getListOfTaskIDsForTech(Long techID){
        
        // Reads every RemoteShutdownTaskDetails row with a null criteria, so the list holds all
        // shutdown task IDs; techID appears only in the error log. An error returns whatever IDs
        // were collected before it.
        List taskIDList = new ArrayList();
        try {
            DataObject remoteshutdownTaskDO = SyMUtil.getPersistence().get("RemoteShutdownTaskDetails", (Criteria) null);
            if (!remoteshutdownTaskDO.isEmpty()) {
                Iterator taskIterator = remoteshutdownTaskDO.getRows("RemoteShutdownTaskDetails");
                while (taskIterator.hasNext()) {
                    Row taskIDRow = (Row) taskIterator.next();
                    Long taskID = (Long) taskIDRow.get("TASK_ID");
                    taskIDList.add(taskID);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getListOfTaskIDsForTech - " + techID, e);
        }
        return taskIDList;
    }
    
    
    /**
     * Get the list of TaskIDs containing the Custom Group
     * @param customGroupID
     * @return 
     */
    public List getListOfTaskIDs(Long customGroupID){
        // Runs a DISTINCT TASK_ID query over RmtShtdwnTaskToResourceRel, filtered by
        // CUSTOM_GROUP_ID only when customGroupID is given; a null ID returns every task that has
        // resources. The list is created only after the connection and query succeed, so a failure
        // there returns null, while an empty result returns an empty list.
        LOGGER.log(Level.INFO, "Entering getListOfTaskIDs method for the Custom Group..{0}", customGroupID);
        DataSet ds = null;
        Connection conn = null;
        List taskIDList = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RmtShtdwnTaskToResourceRel"));
            query.addSelectColumn(Column.getColumn("RmtShtdwnTaskToResourceRel","TASK_ID").distinct());
            if(customGroupID != null){
                Criteria criteria = new Criteria(Column.getColumn("RmtShtdwnTaskToResourceRel","CUSTOM_GROUP_ID"), customGroupID, 0);
                query.setCriteria(criteria);
            }
            RelationalAPI relapi=RelationalAPI.getInstance();
            conn=relapi.getConnection();
            ds=relapi.executeQuery(query, conn);
            taskIDList = new ArrayList();
            while (ds.next()){
                Object taskIDObj = ds.getValue(1);
                // Null task IDs are skipped, so the list holds only real IDs.
                if(taskIDObj != null){
                    Long taskID = (Long)taskIDObj;
                    taskIDList.add(taskID);
                }
            }
        }catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured while getting list of task Ids for the custom group id" + customGroupID, ex);
        }finally{
            try{
                if(conn != null){
                    conn.close();
                }
                if(ds != null){
                    ds.close();
                }
            }catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Could not close the connection!!", e);
            }
        }
        LOGGER.log(Level.INFO, "List of TaskID that includes the Custom Group - {0} is {1}", new Object[]{customGroupID, taskIDList});
        return taskIDList;
    }
    
    /**
     * Returns true if changes made to custom group is to be reflected in the Remote Shutdown Task
     * else retuns false
     * @param taskID
     * @return 
     */
    public boolean isCustomGroupChangesToBeReflected(Long taskID){
        // Returns REFLECT_GROUP_CHANGES for the task. It returns false when the task has no
        // details row, when the column is null (unboxing throws and is caught) or when the read
        // fails.
        LOGGER.log(Level.INFO, "Entering isCustomGroupChangesToBeReflected method for TaskID...{0}", taskID);
        try {
            Criteria criteria = new Criteria(Column.getColumn("RemoteShutdownTaskDetails","TASK_ID"), taskID, 0);
            DataObject dobj = SyMUtil.getPersistence().get("RemoteShutdownTaskDetails",criteria);
            if (dobj.isEmpty()) {
                return false;
            }
            Row row = dobj.getRow("RemoteShutdownTaskDetails");
            boolean reflectGroupChanges = (Boolean)row.get("REFLECT_GROUP_CHANGES");
            LOGGER.log(Level.INFO, "Custom Group Changes Reflection for the TaskID - {0} is {1}", new Object[]{taskID, reflectGroupChanges});
            return reflectGroupChanges;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured while getting REFLECT_GROUP_CHANGES column from RemoteShutdownTaskDetails for task ID " + taskID, ex);
        }
        return false;
    }
    
    /**
     * Returns the List of computers to be added
     * @param customGroupID
     * @param taskID
     * @return 
     */
    public List getComputersToBeAddedToTask(Long customGroupID, Long taskID){
        // Executes the SQL from getComputersToAddOnShutdownTaskSQL on its own connection and
        // returns the first column of each row as a Long. Returns null when building or running
        // the query fails, and an empty list when nothing matches.
        List listOfComputers = null;
        String sqlStatement = null;
        Connection conn = null;
        DataSet ds = null;
        try {
                //Get all the computers of the group that are not yet in the task
               sqlStatement = getComputersToAddOnShutdownTaskSQL(taskID, customGroupID);
                RelationalAPI relapi  =   RelationalAPI.getInstance();
                conn  =   relapi.getConnection();
                ds=relapi.executeQuery(sqlStatement,conn);
                    
                listOfComputers = new ArrayList();
                    
                while (ds.next()){
                    Long computerID = ds.getLong(1);
                    listOfComputers.add(computerID);
                }

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured while getting list computers to be added to task " +  taskID + " from the custom group " + customGroupID, ex);
        } finally {
            try {
                if(conn != null){
                    conn.close();
                }
                if(ds != null){
                    ds.close();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Could not close the connection!!", e);
            }
        }
        return listOfComputers;
    }
    
    /**
     * Returns list of computers to be removed from Task 
     * @param customGroupID
     * @param taskID
     * @return 
     */
    public List getComputersToBeRemovedFromTask(Long customGroupID, Long taskID){
        // The SQL depends on taskID alone; customGroupID appears only in the error log. Returns
        // null on failure, otherwise the first column of each row as a Long.
        List listOfComputers = null;
        String sqlStatement = null;
        Connection conn = null;
        DataSet ds = null;
        try {
                //Get all the computers to be removed from Task
               sqlStatement = getComputersToRemoveFromShutdownTaskSQL(taskID);
                RelationalAPI relapi  =   RelationalAPI.getInstance();
                conn  =   relapi.getConnection();
                ds = relapi.executeQuery(sqlStatement,conn);
                listOfComputers = new ArrayList();
                while (ds.next()){
                    Long computerID = ds.getLong(1);
                    listOfComputers.add(computerID);
                }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured while getting list computers to be removed from task " + taskID + " from the custom group " + customGroupID, ex);
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
                if (ds != null) {
                    ds.close();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Could not close the connection!!", e);
            }
        }
        return listOfComputers;
    }
    
    /**
     * Add List of computers to the task which belongs to the group id
     * @param taskID
     * @param customGroupID
     * @param listOfComputers 
     */
    public void addComputersToTask(Long taskID, Long customGroupID, List listOfComputers){
        // Loads all of the task's relation rows once. For each resource ID it then either adds a
        // new row tagged with customGroupID or retags the existing row, and it saves everything in
        // one update. A non-Long element throws before that update, so no change from the call is
        // saved.
        if (taskID == null) {
            LOGGER.log(Level.INFO, "TASK_ID is null.  Could not continue...");
            return;
        }
        if (listOfComputers == null) {
            LOGGER.log(Level.INFO, "List of Computers is null. Could not continue...");
            return;
        }
        try {
            
            Criteria criteria = new Criteria(Column.getColumn("RmtShtdwnTaskToResourceRel", "TASK_ID"), taskID, 0);
            DataObject dobj = SyMUtil.getPersistence().get("RmtShtdwnTaskToResourceRel", criteria);
            Iterator iterator = listOfComputers.iterator();

            while (iterator.hasNext()) {
                Long resourceID = (Long) iterator.next();
                Criteria resCrit = new Criteria(Column.getColumn("RmtShtdwnTaskToResourceRel", "RESOURCE_ID"), resourceID, 0);
                // Looks the resource up inside the DataObject already fetched, avoiding one
                // database query per computer.
                Row row = dobj.getRow("RmtShtdwnTaskToResourceRel", resCrit);
                if (row == null) {
                    row = new Row("RmtShtdwnTaskToResourceRel");
                    row.set("TASK_ID", taskID);
                    row.set("RESOURCE_ID", resourceID);
                    row.set("CUSTOM_GROUP_ID", customGroupID);
                    dobj.addRow(row);
                }else{
                    // Because existing rows are retagged, a computer reached through two groups
                    // carries only the latest group, and deleteComputersFromTask removes it only
                    // with that group.
                    row.set("CUSTOM_GROUP_ID", customGroupID);
                    dobj.updateRow(row); //Existing rows take the given custom group id
                }

            }
            SyMUtil.getPersistence().update(dobj);
            LOGGER.log(Level.INFO, "Successfully added computers to task!!!");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured while adding computers " + listOfComputers + " to the task " + taskID + " with the groupID " + customGroupID, ex);
        }
    }
    
    /**
     * Remove the List of computers from the Task
     * @param taskID
     * @param listOfComputers 
     */
    public void removeComputersFromTask(Long taskID, List listOfComputers){
        // Deletes one relation row per resource, each with its own DataAccess.delete. An exception
        // stops the loop, leaving earlier deletions in place and later resources untouched.
        if (taskID == null) {
            LOGGER.log(Level.INFO, "TASK_ID is null.  Could not continue...");
            return;
        }
        if (listOfComputers == null) {
            LOGGER.log(Level.INFO, "List of Computers is null. Could not continue...");
            return;
        }
        try {
            Iterator iterator = listOfComputers.iterator();
            while (iterator.hasNext()) {
                 Long resourceID = (Long) iterator.next();
                 Criteria criteria = new Criteria(Column.getColumn("RmtShtdwnTaskToResourceRel", "TASK_ID"), taskID, 0);
                 Criteria resCrit = new Criteria(Column.getColumn("RmtShtdwnTaskToResourceRel", "RESOURCE_ID"), resourceID, 0);
                 criteria = criteria.and(resCrit);
                 DataAccess.delete(criteria);
                 
                 LOGGER.log(Level.INFO, "Successfully deleted computer {0} from the task {1}", new Object[]{resourceID, taskID});
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured while removing computers " + listOfComputers + " from the task " + taskID, ex);
        }
        
    }
    
    /**
     * Delete the computers from task which belongs to the custom group
     * @param taskID
     * @param groupID 
     */
    public void deleteComputersFromTask(Long taskID, Long groupID){
        // Deletes every row of the task tagged with the group ID in a single delete, whereas
        // removeComputersFromTask deletes by resource.
        if(taskID == null){
            LOGGER.log(Level.INFO, "TaskID is null, could not proceed!!");
            return;
        }
        if(groupID == null){
            LOGGER.log(Level.INFO, "groupID is null, could not proceed!!");
            return;
        }
        try {
            Criteria criteria = new Criteria(Column.getColumn("RmtShtdwnTaskToResourceRel", "TASK_ID"), taskID, 0);
            Criteria resCrit = new Criteria(Column.getColumn("RmtShtdwnTaskToResourceRel", "CUSTOM_GROUP_ID"), groupID, 0);
            criteria = criteria.and(resCrit);
            DataAccess.delete(criteria);
            LOGGER.log(Level.INFO, "Successfully deleted computers under group {0} from the task {1}", new Object[]{groupID, taskID});
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured while removing computers from the group " + groupID + " for the task " + taskID, ex);
        }
    }
    
    /**
     * Returns true when a shutdown task owned by userName already has a name matching taskName, so
     * true means the name is taken. When taskId is neither null nor -1, an extra TASK_ID condition
     * is added. A new task passes null or -1 and is checked against all of the owner's tasks.
     * Errors print a stack trace and return false.
     */
    public boolean isTaskNameAvailable(String taskName, Long taskId, String userName) {
        boolean isTaskAvailable = false;
        try {
            Criteria criteria = new Criteria(Column.getColumn("TaskDetails", "TASKNAME"), taskName, 2, false);
            if (taskId != null && taskId != -1l) {
                criteria = criteria.and(new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), taskId, 1));
            }
            Criteria taskOwnerCriteria = new Criteria(Column.getColumn("TaskDetails", "OWNER"), userName, 0);
            criteria = criteria.and(taskOwnerCriteria);

            Persistence persistence = SyMUtil.getPersistence();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RemoteShutdownTaskDetails"));
            Join Join1 = new Join("RemoteShutdownTaskDetails", "TaskDetails", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, 2);
            selectQuery.addJoin(Join1);
            Column taskDetailsColumns = Column.getColumn("TaskDetails", "*");
            selectQuery.addSelectColumn(taskDetailsColumns);
            selectQuery.setCriteria(criteria);

            DataObject dataObject = persistence.get(selectQuery);
            if (!dataObject.isEmpty()) {
                isTaskAvailable = true;
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return isTaskAvailable;
    }
    
    /**
     * Returns the SQL string 
     * @param taskID
     * @param customGroupID
     * @return
     * @throws Exception 
     */
    public String getComputersToAddOnShutdownTaskSQL(Long taskID, Long customGroupID)throws Exception
    {
        // Builds, but does not run, SQL that lists members of the custom group joined to
        // ManagedComputer with MANAGED_STATUS 61. MEMBER_RESOURCE_ID is tested against a subquery
        // of resources already linked to this task under this group. Errors are logged and
        // rethrown, so getComputersToBeAddedToTask's catch sees them and returns null.
        String currentSqlQuery = null;
        try{
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("RmtShtdwnTaskToResourceRel"));
        subQuery.addSelectColumn(Column.getColumn("RmtShtdwnTaskToResourceRel", "RESOURCE_ID"));
        Criteria critSub1 = new Criteria(Column.getColumn("RmtShtdwnTaskToResourceRel", "TASK_ID"), taskID, 0);
        Criteria critSub2 = new Criteria(Column.getColumn("RmtShtdwnTaskToResourceRel", "CUSTOM_GROUP_ID"), customGroupID, 0);
        subQuery.setCriteria(critSub1.and(critSub2));
        // The subquery is wrapped as a derived column so that it can sit on the right side of the
        // MEMBER_RESOURCE_ID criteria below.
        Column derivedColumn = new DerivedColumn("RESOURCE_ID", subQuery);

        Criteria criteria1 = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);//Column to specify that only managed computers are added!
        Criteria criteria2 = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), customGroupID, 0);
        Criteria criteria3 = new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"),derivedColumn,9);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
        selectQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
        selectQuery.setCriteria(criteria1.and(criteria2).and(criteria3));    
        selectQuery.addJoin(new Join("CustomGroupMemberRel", "ManagedComputer", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));    
        String sql = RelationalAPI.getInstance().getSelectSQL(selectQuery);
        currentSqlQuery = sql;
    }catch(Exception e){
        LOGGER.log(Level.SEVERE, "Exception occurred while obtaining SQL String..", e);
        throw e;
    }
    return currentSqlQuery;
    }
    
    /**
     * Returns the SQL String 
     * @param taskID
     * @return SQL String
     * @throws Exception 
     */
    public String getComputersToRemoveFromShutdownTaskSQL(Long taskID) throws Exception {
        // Builds SQL in three levels: the groups linked to the task in TaskToCustomGroupRel, the
        // distinct members of those groups, and the task's relation rows whose RESOURCE_ID is
        // tested against that member set. Unlike the add query, the task rows are not filtered by
        // CUSTOM_GROUP_ID. Errors are logged and rethrown.
        String currentSqlQuery = null;
        try {
            SelectQuery subQuery1 = new SelectQueryImpl(Table.getTable("TaskToCustomGroupRel"));
            subQuery1.addSelectColumn(Column.getColumn("TaskToCustomGroupRel", "GROUP_RESOURCE_ID"));
            Criteria critSub1 = new Criteria(Column.getColumn("TaskToCustomGroupRel", "TASK_ID"), taskID, 0);
            subQuery1.setCriteria(critSub1);
            Column derivedColumnSub1 = new DerivedColumn("GROUP_RESOURCE_ID", subQuery1);

            SelectQuery subQuery2 = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
            subQuery2.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
            Criteria critSub2 = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), derivedColumnSub1, 8);
            subQuery2.setCriteria(critSub2);
            subQuery2.setDistinct(true);
            Column derivedColumnSub2 = new DerivedColumn("MEMBER_RESOURCE_ID", subQuery2);

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RmtShtdwnTaskToResourceRel"));
            selectQuery.addSelectColumn(Column.getColumn("RmtShtdwnTaskToResourceRel", "RESOURCE_ID"));
            Criteria criteria1 = new Criteria(Column.getColumn("RmtShtdwnTaskToResourceRel", "TASK_ID"), taskID, 0);
            Criteria criteria2 = new Criteria(Column.getColumn("RmtShtdwnTaskToResourceRel", "RESOURCE_ID"), derivedColumnSub2, 9);
            selectQuery.setCriteria(criteria1.and(criteria2));
            String sql = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            currentSqlQuery = sql;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while obtaining SQL String..", e);
            throw e;
        }
        return currentSqlQuery;
    }
    
    /**
     * Returns the WMIC command for Remote Shutdown Operation
     * @param shutdownDetailHash
     * @return String
     */
    public String getWMICommand(Hashtable shutdownDetailHash){
        // Builds a Windows command string from the hash. Operation 1 gives "shutdown /l".
        // Operations 2 and 3 give /s or /r, followed by /f when the mode is 2, /t unless the
        // timeout is -1, and /c with the message. Operations 4 and 5 depend on COMMAND_INDEX, and
        // 6 locks. Other codes, or a missing operation (unboxing throws and is caught), return
        // null.
        LOGGER.log(Level.INFO,"Entering RemoteShutdownUtil : getWMICommand() method");
        String command = null;
        try {
            Integer operation = (Integer)shutdownDetailHash.get("operation");
            if(operation == 1){//Log off current user
                command = "shutdown /l";//No I18N
            }
            else if(operation == 2 || operation == 3){//Shutdown OR Restart
                if(operation == 3){
                    command = "shutdown /r";//No I18N
                }
                else{
                    command = "shutdown /s";//No I18N
                }
                Integer mode = (Integer)shutdownDetailHash.get("shutdownMode");
                Integer timeOut = (Integer)shutdownDetailHash.get("shutdownTimeout");
                String message = (String)shutdownDetailHash.get("shutdownMessage");
                if(mode != null && mode.intValue() == 2){
                    command = command + " /f";//No I18N
                }
                if(timeOut != null && timeOut.intValue() != -1){
                    command = command + " /t "+timeOut;//No I18N
                }
                // Example: mode 2, timeout 60 and the message He said "hi" with a newline before
                // bye yield shutdown /s /f /t 60 /c "He said 'hi'  bye".
                if(message != null && !"".equals(message)){
                    LOGGER.log(Level.INFO,"Shutdwn Message (Before updating): {0}",message);
                    if (message.indexOf("\n") != -1) {//Added to avoid multi-line commands in shutdown message
                        LOGGER.log(Level.INFO,"Shutdwn Message contains \\n!!!");
                        // Cleanup happens only when the message contains \n; once it runs, every
                        // \n and every \r is replaced by two spaces.
                        message = message.replaceAll("[\n\r]", "  ");
                    }
                    if (message.indexOf('"') != -1) {//Message is passed as a single quoted argument
                        message = message.replace('"', '\'');
                    }
                    LOGGER.log(Level.INFO,"Shutdwn Message (After updating): {0}",message);
                    command = command + " /c \"" + message + "\"";//No I18N
                }
            }
            else if(operation == 4 || operation == 5){//Hibernate OR Stand by
                // COMMAND_INDEX 1 selects the powercfg hibernate switch, on for operation 4 and
                // off for operation 5; any other value selects the suspend call. A missing
                // COMMAND_INDEX throws on unboxing and the method returns null.
                Integer commandIndex = (Integer)shutdownDetailHash.get("COMMAND_INDEX");
                if(commandIndex == 1){
                    if(operation == 4){
                        command = "powercfg.exe /hibernate on";//No I18N
                    }
                    else{
                        command = "powercfg.exe /hibernate off";//No I18N
                    }
                }   
                else{
                    command = "rundll32.exe powrprof.dll,SetSuspendState";//No I18N
                }
            }
            else if(operation == 6){//Lock
                command =  "rundll32.exe user32.dll,LockWorkStation";//No I18N
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING,"Caught exception while making command for remote shutdown : ",ex);
        }
        LOGGER.log(Level.INFO, "Command for remote shutdown operation : {0}", command);
        return command;
    }
    
    /**
     * Returns the Task Platform type 
     * @param taskID
     * @return Integer
     */
    public Integer identifyTaskPlatformType(Long taskID){
        
        // Defaults to 1 when the task has no RemoteShutdownTaskDetails row or the read fails. A
        // row with a null TASK_OS_PLATFORM returns null.
        Integer taskPlatform = 1;
        
        try {
            Criteria criteria = new Criteria(Column.getColumn("RemoteShutdownTaskDetails", "TASK_ID"),taskID, 0);
            DataObject newFilterDO = (DataObject)SyMUtil.getPersistence().get("RemoteShutdownTaskDetails",criteria);
            if(newFilterDO != null && !newFilterDO.isEmpty())
            {
                Row taskRow = newFilterDO.getRow("RemoteShutdownTaskDetails");
                if(taskRow != null)
                {
                    taskPlatform = (Integer)taskRow.get("TASK_OS_PLATFORM");
                }
            }
            
            LOGGER.log(Level.INFO, " Task Patform is - {0}", taskPlatform);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO,"Exception in addRemoteShutdownTaskDetails() - {0}",ex);
        }
        return taskPlatform;
    } 
    
    /**
     * Deletes tasks by removing their schedules and logging event 1403 for each. Non-admins may
     * delete only tasks whose owner equals userName, ignoring case. IDs are parsed from their
     * string form, so a non-numeric ID throws. Returns false if any task is unknown or not owned,
     * or if an exception occurs; an exception also stops the loop and leaves later IDs untouched.
     */
    public Boolean deleteShutdownTasks(List<String> shutdownTaskIDList,String userName,Boolean isAdmin){
        Boolean isTasksDeleted = Boolean.TRUE;
        LOGGER.log(Level.INFO,"Going to delete tasks {0}",shutdownTaskIDList);
        try {
            for(Object taskID: shutdownTaskIDList){
                Long taskIDLong = Long.valueOf(String.valueOf(taskID));
                Boolean toBeDeleted = Boolean.TRUE;
                Hashtable taskDetailHash = getScheduledTaskDetails(taskIDLong);
                // An empty hash means getScheduledTaskDetails found no task or failed, so the task
                // counts as not deleted.
                if(!taskDetailHash.isEmpty()){
                    String taskName = taskDetailHash.get("taskName").toString();
                    // Admins skip the ownership check. For others, a mismatch makes the overall
                    // result false, but the loop moves on to the next ID.
                    if(!isAdmin){
                        String taskOwner = (String) taskDetailHash.get("owner");
                        if(!userName.equalsIgnoreCase(taskOwner)){
                            toBeDeleted = Boolean.FALSE;
                            isTasksDeleted = Boolean.FALSE;
                        }
                    }

                    if(toBeDeleted){
                        // Deletion here means removing the task's schedule through SchedulerInfo;
                        // this method deletes no table rows itself.
                        SchedulerInfo.getInstance().removeScheduleForTask(taskIDLong);
                        LOGGER.log(Level.INFO,"Successfully deleted tasks - {0}",taskID);
                        // The task name and the user name travel as one event argument joined by
                        // "@@@".
                        Object remarksArgs = taskName+"@@@"+userName;
                        DCEventLogUtil.getInstance().addEvent(1403, userName, null, "dc.rs.rsAction.taskDelSuccess", remarksArgs, true, CustomerInfoUtil.getInstance().getCustomerId());
                    }
                }else{
                    isTasksDeleted = Boolean.FALSE;
                }

            }
        } catch (Exception ex) {
            isTasksDeleted = Boolean.FALSE;
            LOGGER.log(Level.INFO, "Exception in deleteShutdownTasks() - {0}", ex);
        }
        
        return isTasksDeleted;
    }
    
    /**
     * Resolves names to IDs in order through TaskUtil.gettaskID. An exception, including one from
     * a null list, is logged and the IDs collected so far are returned.
     */
    public List getShutdownTaskIDList(List<String> shutdownTaskNameList){
        List shutdownTasList = new ArrayList();
        LOGGER.log(Level.INFO,"Going to delete tasks {0}",shutdownTaskNameList);
        try {
            if(!shutdownTaskNameList.isEmpty()){
                for(String taskName: shutdownTaskNameList){
                    Long taskID = TaskUtil.getInstance().gettaskID(taskName);
                    shutdownTasList.add(taskID);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception in getShutdownTaskIDList() - {0}", ex);
        }
        return shutdownTasList;
    }
    
    /**
     * Runs a scheduled task immediately. The hash must hold taskID (String or Long), taskName,
     * owner, dcUser and an Integer operation. The task is set to RUNNING first, the executor
     * receives a hash with onDemand false, and event 1400 is logged. Any exception returns false;
     * one thrown after the status update leaves the RUNNING status in place.
     */
    public Boolean executeShutdownTaskNow(Hashtable taskDetailHash){
        try {
            Object taskIDStr = taskDetailHash.get("taskID");
            Long taskID;
            // Either a String or a Long is accepted; any other type fails the cast and the method
            // returns false.
            if (taskIDStr instanceof String) {
                taskID = Long.valueOf(taskIDStr.toString());
            } else {
                taskID = (Long) taskIDStr;
            }
            ToolsCommonUtil.getInstance().updateTaskStatus(taskID, "RUNNING");
            Hashtable shutdownHash = new Hashtable();
            shutdownHash.put("onDemand", Boolean.FALSE);
            shutdownHash.put("taskID", taskID);
            String taskName = taskDetailHash.get("taskName").toString();
            String taskOwner = taskDetailHash.get("owner").toString();
            shutdownHash.put("taskName", taskName);
            shutdownHash.put("owner", taskOwner);
            
            DCUser dcUser = (DCUser) taskDetailHash.get("dcUser");
            shutdownHash.put("loginID", dcUser.getLoginID());
            LOGGER.log(Level.INFO, "Going to call on demand execution for the scheduled task : {0}", taskID);
            RemoteShutdownTaskExecutor.executeTaskNow(shutdownHash);
            
            // Casting the Object to int unboxes it, so the stored operation must be an Integer.
            int operationInt = (int) taskDetailHash.get("operation");
            String operationInStr = getInstance().getOperationName(operationInt);
            String operationName = getInstance().getOperationInStr((int) taskDetailHash.get("operation"));
            Object remarksArgs = operationName+"@@@"+taskName;
            
            DCEventLogUtil.getInstance().addEvent(1400, dcUser.getName(), null, "dc.rs.rsAction.operExecSuccess", remarksArgs, true, CustomerInfoUtil.getInstance().getCustomerId());
            LOGGER.log(Level.INFO, "Remote Shutdown Task {0} and operation Type - {1} has been initiated", new Object[]{taskID, operationInStr});
            return Boolean.TRUE;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception in executeShutdownTaskNow() - {0}", ex);        
        }
        return false;
    }
    
    /**
     * Collects task summaries into {"TASK_SUMMARY": [...]}. loginid is required. With show_all
     * true every shutdown task is summarized; otherwise task_id takes priority over task_name, and
     * if neither is given the array is empty. Summaries of length 0 are left out. A missing
     * loginid parses the text "null", throws, and returns an object without TASK_SUMMARY.
     */
    public JSONObject fetchShutdownTaskSummary(HashMap parameterListMap) {

        JSONObject actionSummary = new JSONObject();
        JSONObject taskDetails = new JSONObject();
        JSONArray taskDetailsArray = new JSONArray();
        Long taskID = null;
        Boolean isAllTask = false;
        try {
            Long loginID = Long.valueOf(String.valueOf(parameterListMap.get("loginid")));
            if (parameterListMap.containsKey("show_all")) {
                isAllTask = (Boolean) parameterListMap.get("show_all");
            }
            // Without show_all the flag stays false, so a single-task lookup is made.
            if (!isAllTask) {
                if (parameterListMap.containsKey("task_id")) {
                    taskID = (Long) parameterListMap.get("task_id");
                    taskDetails = fetchShutdownTaskSummary(taskID);
                    // An empty summary means the task was not found or the lookup failed, so
                    // nothing is added for it.
                    if (taskDetails.length() > 0) {
                        taskDetailsArray.put(taskDetails);
                    }
                } else if (parameterListMap.containsKey("task_name")) {
                    String taskName = (String) parameterListMap.get("task_name");
                    taskID = TaskUtil.getInstance().gettaskID(taskName);
                    taskDetails = fetchShutdownTaskSummary(taskID);
                    if (taskDetails.length() > 0) {
                        taskDetailsArray.put(taskDetails);
                    }
                }
            } else {
                List shutdownTaskList = getListOfTaskIDsForTech(loginID);
                // An empty task list adds a status message but still writes an empty TASK_SUMMARY
                // array below.
                if (shutdownTaskList.isEmpty()) {
                    actionSummary.put("status", "No Scheduled Shutdown tasks found");
                } else {
                    ListIterator taskList = shutdownTaskList.listIterator();
                    while (taskList.hasNext()) {
                        taskID = (Long) taskList.next();
                        taskDetails = fetchShutdownTaskSummary(taskID);
                        if (taskDetails.length() > 0) {
                            taskDetailsArray.put(taskDetails);
                        }
                    }
                }
            }
            actionSummary.put("TASK_SUMMARY", taskDetailsArray);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in  RemoteShutdownUtil::fetchShutdownTaskSummary()", e);
        }
        return actionSummary;
    }
    
    /**
     * Returns {taskName: details} for one task, or an empty object for a null ID or any error; the
     * caller's length check then skips it. A task with no details has no operation, so the int
     * cast throws and the result is empty.
     */
    public JSONObject fetchShutdownTaskSummary(Long taskID) {
        JSONObject taskDetails = new JSONObject();
        JSONObject taskDetailsMapping = new JSONObject();
        String taskNameFromDB = null;
        try {
            if (taskID != null) {
                Hashtable taskDetailHash = getScheduledTaskDetails(taskID);
                String operationName = getOperationName((int) taskDetailHash.get("operation"));
                taskDetails.put("operationName", operationName);
                taskNameFromDB = (String) taskDetailHash.get("taskName");
                taskDetails.put("taskName", taskNameFromDB);
                taskDetails.put("owner", (String) taskDetailHash.get("owner"));
                taskDetails.put("completionTime",  Utils.getEventTime((Long) taskDetailHash.get("completionTime")));
                taskDetails.put("creationTime",Utils.getEventTime((Long) taskDetailHash.get("creationTime")));
                taskDetails.put("status",(String) taskDetailHash.get("status"));
                String repeatFrequency = ToolsCommonUtil.getInstance().getTaskRepeatFrequency(taskID);
                taskDetails.put("repeatFrequency",repeatFrequency);
                
                Criteria taskIDCrit = new Criteria(Column.getColumn("RmtShtdwnTaskToResourceRel", "TASK_ID"), taskID, 0);
                Integer totalComputers = DBUtil.getRecordCount("RmtShtdwnTaskToResourceRel", "TASK_ID", taskIDCrit);
                // Only status 2 counts as success; every other status, including scheduled or
                // aborted rows, falls into failureComputers. Example: 10 rows with 7 at status 2
                // give success 7 and failure 3.
                Integer success = 2;
                Criteria succCrit = taskIDCrit.and(new Criteria(Column.getColumn("RmtShtdwnTaskToResourceRel", "STATUS"), success, 0));
                Integer successComp = DBUtil.getRecordCount("RmtShtdwnTaskToResourceRel", "RESOURCE_ID", succCrit);
                Integer failureComp = totalComputers - successComp;
                taskDetails.put("totalComputers", totalComputers);
                taskDetails.put("successComputers",successComp);
                taskDetails.put("failureComputers",failureComp);
                
                taskDetailsMapping.put(taskNameFromDB,taskDetails);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in  RemoteShutdownUtil::fetchShutdownTaskDetails()", e);
        }
        return taskDetailsMapping;
    }
    
    /**
     * Fetch the Shutdown Task Information For a Particular TaskID
     *
     * @param parameterListMap
     * @return
     */
    public JSONObject fetchShutdownTaskDetails(HashMap parameterListMap) {
        
      
        // Returns one page of the task's computers under TASK_COMPTUERS. page, page_limit and
        // task_id are cast before the try, so a wrong type throws to the caller; other errors
        // return an empty object. The first distinct OPERATION value is read as a String and
        // turned into the operation name shown on every row.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RmtShtdwnTaskToResourceRel"));
        String[] refColumns = {"RESOURCE_ID"};
        String[] subRefColumns = {"RESOURCE_ID"};
        Integer pageNumber = (Integer) parameterListMap.get("page");
        Integer pageLimt = (Integer) parameterListMap.get("page_limit");
        Long taskID = (Long) parameterListMap.get("task_id");
        JSONArray taskComputersArray = new JSONArray();
        JSONObject actionSummaryJSON = new JSONObject();
        try {

            Criteria taskCrit = new Criteria(Column.getColumn("RemoteShutdownTaskDetails", "TASK_ID"), taskID, 0);
            List columnValueFromDB = DBUtil.getDistinctColumnValue("RemoteShutdownTaskDetails", "OPERATION", taskCrit);
            String operationInt = (String) columnValueFromDB.get(0);
            String operationName = getOperationName(Integer.valueOf(operationInt));

            Criteria criteria = new Criteria(Column.getColumn("RmtShtdwnTaskToResourceRel", "TASK_ID"), taskID, 0);

            Join taskManagedCompJoin = new Join("RmtShtdwnTaskToResourceRel", "ManagedComputer",
                    refColumns, subRefColumns, 2);
            Join domainJoin = new Join("ManagedComputer", "Resource",
                    refColumns, subRefColumns, 2);

            selectQuery.addJoin(taskManagedCompJoin);
            selectQuery.addJoin(domainJoin);
            selectQuery.setCriteria(criteria);
            // These column names are the ones getComptuersForTask reads from the data set, so the
            // two must change together.
            selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "FULL_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("RmtShtdwnTaskToResourceRel", "STATUS"));
            selectQuery.addSelectColumn(Column.getColumn("RmtShtdwnTaskToResourceRel", "ACTION_INITIATED_ON"));
            selectQuery.addSelectColumn(Column.getColumn("RmtShtdwnTaskToResourceRel", "REMARKS"));
            selectQuery.addSelectColumn(Column.getColumn("RmtShtdwnTaskToResourceRel", "LAST_OPERATION"));
            SortColumn sortClientName = new SortColumn(Column.getColumn("ManagedComputer", "FULL_NAME"), true);
            selectQuery.addSortColumn(sortClientName);
            // Pages count from 1. Page 3 with limit 25 gives startIndex 51, so Range(51, 25)
            // returns rows 51 to 75; page 1 or lower starts at 1.
            Integer startIndex = 1;
            if (pageNumber > 1) {
                startIndex = ((pageNumber - 1) * pageLimt) + 1;
            }
            Range range = new Range(startIndex, pageLimt);
            selectQuery.setRange(range);

            taskComputersArray = getComptuersForTask(selectQuery, operationName);
            actionSummaryJSON.put("TASK_COMPTUERS", taskComputersArray);

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in  RemoteShutdownUtil::fetchShutdownTaskDetails()", ex);
        }
        return actionSummaryJSON;
    }

    /**
     * Null-safe close that logs instead of throwing, so it can run inside a finally block.
     */
    private void closeDataSet(DataSet taskCompDataSet) {
        if (taskCompDataSet != null) {
            try {
                taskCompDataSet.close();
            } catch (SQLException ex) {
                LOGGER.log(Level.WARNING, "Exception in  RemoteShutdownUtil::closeDataSet.close()", ex);

            }
        }

    }

    /**
     * Null-safe close that logs instead of throwing; getComptuersForTask calls it after closing
     * the data set.
     */
    private void closeConnection(Connection conn) {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception occurred in RemoteShutdownUtil::closeConnection....", ex);
        }

    }
    
    /**
     * Runs the prepared query and turns each row into JSON. STATUS 2 shows as Success, 3 as
     * Failure and anything else as Scheduled. Names are upper-cased, and the initiation time is
     * formatted by Utils.getEventTime. A null status or name throws, and the rows built so far are
     * returned. The data set and connection are closed either way.
     */
    public JSONArray getComptuersForTask(SelectQuery selectQuery, String operationName) {
        Connection con = null;
        DataSet taskCompDataSet = null;
        JSONArray taskComputerListArray = new JSONArray();
        try {
            con = RelationalAPI.getInstance().getConnection();
            taskCompDataSet = RelationalAPI.getInstance().executeQuery(selectQuery, con);
            while (taskCompDataSet.next()) {
                JSONObject computerRowJSON = new JSONObject();
                String computerName = (String) taskCompDataSet.getValue("FULL_NAME");
                String computerDomain = (String) taskCompDataSet.getValue("DOMAIN_NETBIOS_NAME");
                String remarks = (String) taskCompDataSet.getValue("REMARKS");
                Integer status = (Integer) taskCompDataSet.getValue("STATUS");
                Long actionInitTime = (Long) taskCompDataSet.getValue("ACTION_INITIATED_ON");

                String initStatus = "Scheduled";

                if(status == 2 ) initStatus ="Success";
                else if(status == 3 ) initStatus ="Failure";    
 
                computerRowJSON.put("COMPUTER_NAME", computerName.toUpperCase());
                computerRowJSON.put("DOMAIN_NAME", computerDomain);
                computerRowJSON.put("LAST_ACTION_TIME", Utils.getEventTime(actionInitTime));
                computerRowJSON.put("OPERATION", operationName);
                computerRowJSON.put("STATUS", initStatus);
                computerRowJSON.put("REMARKS", remarks);
                taskComputerListArray.put(computerRowJSON);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception in getComptuerListForTask", ex);
        } finally {
            closeDataSet(taskCompDataSet);
            closeConnection(con);
        }
        return taskComputerListArray;
    }
    
        /**
         * Reads the immediate-run timeout, message and title from SyM parameters, with the timeout
         * defaulting to the string "30". Message and title are added only when non-empty. The
         * operation is stored both as its name and as a string code. A null operation throws
         * inside the try, leaving only the timeout and any message and title in the map.
         */
        public HashMap getImmediateShutdownSettings (Integer operation){
        HashMap shutdownSettingsMap = null;

        try{
            shutdownSettingsMap = new HashMap();
            LOGGER.log(Level.INFO, " Entered RemoteShutdownUtil : getImmediateShutdownSettings()");

            String timeOut = SyMUtil.getSyMParameter("shutdownTimeOut");
            String message = SyMUtil.getSyMParameter("shutdownMessage");
            String shutdownMsgTitle = SyMUtil.getSyMParameter("shutdownMessageTitle");

            if(timeOut == null){
                timeOut = "30";
            }
            if(message == null){
                message = "";
            }
            if(shutdownMsgTitle == null){
                shutdownMsgTitle = "";
            }
            LOGGER.log(Level.INFO, "Remote Shutdown : shutdownTimeOut : {0}", timeOut);
            LOGGER.log(Level.INFO, "Remote Shutdown : shutdownMessage : {0}", message);

            shutdownSettingsMap.put("shutdownTimeout", timeOut);
            if(message != null && !message.equals("")){
            shutdownSettingsMap.put("shutdownMessage", message);}
            if(shutdownMsgTitle != null && !shutdownMsgTitle.equals("")){
            shutdownSettingsMap.put("shutdownMessageTitle", shutdownMsgTitle);}
            
            shutdownSettingsMap.put("operationStr",getOperationName(operation)); //NO I18N
            shutdownSettingsMap.put("operation",operation.toString()); //NO I18N

        } catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception while getImmediateShutdownSettings()");
        }
        return shutdownSettingsMap;
    }

    /**
     * Prepares edit mode for a task. It loads the task details and clears this user's rows from
     * CmptsAddedForShutdownTask. It then copies each task computer in the SoM scope into new temp
     * rows, flagging macAvailable for OS_PLATFORM 2 and winAvailable for 1. Finally it sets the
     * old-target message and saves the temp rows. Caught checked exceptions are rethrown as new
     * ones of the same type holding only the message.
     */
    public Hashtable getTaskDetailsAndPopulateForm(Long userID, Long taskID) throws DataAccessException, SyMException, SQLException, QueryConstructionException {
        LOGGER.log(Level.INFO, "Entering getTaskDetailsAndPopulateForm method for the TaskID - {0}", taskID);
        Connection conn = null;
        DataSet ds = null;
        Hashtable taskDetailHash = new Hashtable();
        try {
            taskDetailHash = getInstance().getScheduledTaskDetails(taskID);
            Criteria crit = new Criteria(Column.getColumn("CmptsAddedForShutdownTask", "LOGON_USER_ID"), userID, 0);
            // Cleared first so that the temp table holds only this task's computers for the user,
            // even if an earlier edit left rows behind.
            DataAccess.delete("CmptsAddedForShutdownTask", crit);
            LOGGER.log(Level.INFO, "Temperory table has been cleared!!");

            //Following are the set of operations involved to show the Computers during Shutdown Edit mode
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
            query.addJoin(new Join("Resource", "RmtShtdwnTaskToResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            query.addJoin(new Join("Resource", "ManagedComputer",new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            query.addJoin(new Join("ManagedComputer", "Computer",new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            Criteria criteria = new Criteria(Column.getColumn("RmtShtdwnTaskToResourceRel", "TASK_ID"), taskID, 0);
            query.setCriteria(criteria.and(SoMUtil.getInstance().getScopeCriteria()));
            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("ManagedComputer", "FULL_NAME"));
            query.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
            query.addSelectColumn(Column.getColumn("Resource","CUSTOMER_ID"));
            query.addSelectColumn(Column.getColumn("Computer","OS_PLATFORM"));
            query.addSelectColumn(Column.getColumn("RmtShtdwnTaskToResourceRel", "STATUS"));
            query.addSelectColumn(Column.getColumn("RmtShtdwnTaskToResourceRel", "CUSTOM_GROUP_ID"));
            LOGGER.log(Level.FINE, "Query to get computers in task : {0}", query);
            
            DataObject tempDobj;
            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            // The inner finally closes the data set as soon as reading ends; the outer finally
            // closes the connection.
            try {
                ds = relapi.executeQuery(query, conn);
                LOGGER.log(Level.FINE, "data set obtained to get computers in task : {0}", ds);
                tempDobj = SyMUtil.getPersistence().constructDataObject();
                while (ds.next()) {
                    Row tempRow = new Row("CmptsAddedForShutdownTask");
                    tempRow.set("LOGON_USER_ID", userID);
                    tempRow.set("RESOURCE_ID", ds.getValue("RESOURCE_ID"));
                    tempRow.set("COMPUTER_NAME", ds.getValue("FULL_NAME"));
                    tempRow.set("DOMAIN_NAME", ds.getValue("DOMAIN_NETBIOS_NAME"));
                    tempRow.set("STATUS", ds.getValue("STATUS"));
                    tempRow.set("CUSTOMER_ID", ds.getValue("CUSTOMER_ID"));
                    tempRow.set("CUSTOM_GROUP_ID", ds.getValue("CUSTOM_GROUP_ID"));
                    
                    Integer osPlatform = (Integer)ds.getValue("OS_PLATFORM");
                    // A null OS_PLATFORM throws while unboxing. That runtime exception is not
                    // among the caught types, so it reaches the caller after the connection
                    // closes.
                    if(osPlatform == 2){
                        taskDetailHash.put("macAvailable" , Boolean.TRUE);
                    }else if(osPlatform == 1)
                     {
                        taskDetailHash.put("winAvailable" , Boolean.TRUE);
                    }
                     
                     tempDobj.addRow(tempRow);
                }
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
            // Runs after the loop because it reads the macAvailable and winAvailable flags to set
            // bothAvailable.
            setOldTargetMessage(taskDetailHash);
            LOGGER.log(Level.FINE, "Constructed temp data object : {0}", tempDobj);
            // Temp rows are saved only here, so a failure earlier leaves the user's rows cleared
            // but not refilled.
            SyMUtil.getPersistence().update(tempDobj);
        } catch (DataAccessException ex1) {
            throw new DataAccessException(ex1.getMessage());
        } catch (SQLException ex3) {
            throw new SQLException(ex3.getMessage());
        } catch (QueryConstructionException ex4) {
            throw new QueryConstructionException(ex4.getMessage());
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                LOGGER.log(Level.INFO, "Exception in closing the connection {0}", e);
            }
        }
        LOGGER.log(Level.INFO, "Exiting RemoteShutdownUtil : getTaskDetailsAndPopulateForm method for the TaskID - {0}", taskID);
        return taskDetailHash;
    }
    
    /**
     * Sets bothAvailable when both platform flags are present. It stores the DefineTargetDesc
     * message with the task name in double quotes and an empty second argument. Errors are logged
     * and leave the hash as it was up to that point.
     */
    public void setOldTargetMessage(Hashtable taskDetailsHash){
        try {
            String taskName = (String) taskDetailsHash.get("taskName");
            taskName = "\""+taskName+"\"";
            if(taskDetailsHash.containsKey("macAvailable") && taskDetailsHash.containsKey("winAvailable")){
                taskDetailsHash.put("bothAvailable", Boolean.TRUE);
            }
            
            String message = I18N.getMsg("dc.tools.remoteShutdown.DefineTargetDesc", new Object[]{taskName,""});
            taskDetailsHash.put("oldTaskMessage", message);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception : setOldTargetMessage - {0}", ex);
        }
    }
    
    public void notifyOldTaskModificationMessage(Hashtable taskDetailsHash){
         taskDetailsHash.put("notifyOldTargetMessage", Boolean.TRUE);
    }
    
     /**
      * Builds a display summary in which every value is text or a placeholder. Shutdown and
      * restart (2 and 3) fill mode, timeout, message and the skip or postpone fields; other
      * operations keep "NA". All keys are put at the end, so an exception before that returns an
      * empty table, while a null value met during the puts leaves only the keys before it.
      */
     public Hashtable getScheduledTaskSummary(Long taskID) {
        LOGGER.log(Level.INFO, " Entering RemoteShutdownUtil : getScheduledTaskSummary() method");
        Hashtable taskDetailHash = new Hashtable();
        try {
            String nextSchedTime = "--";
            String completionTimeStr =  "--";            
            String mode =  "NA";
            String timeOut =  "NA";
            String message = "NA";
            String messageTitle = "NA";
            Boolean skipModeEnabled = Boolean.FALSE;
            Boolean postPoneEnabledBool = Boolean.FALSE;
            String skipOrPostPone = "NA";
            String postPoneCount = "NA";
            
            Hashtable detailHash = getScheduledTaskDetails(taskID);
            String taskName = (String) detailHash.get("taskName");
            int operationCode = (int) detailHash.get("operation");
            String operationI18N = getOperationInStr(operationCode);
            String operationInStr = getOperationName(operationCode);
            LOGGER.log(Level.FINE, " Task Id - {0}. Operation Name - {1}", new Object[]{taskID, operationInStr});

            if (operationCode == 2 || operationCode == 3) {
                // The int cast unboxes shutdownMode, so a task with operation 2 or 3 must have it
                // set.
                mode = getModeInStr((int) detailHash.get("shutdownMode"));
                timeOut = ((Integer) detailHash.get("shutdownTimeout")).toString();
                message = (String) detailHash.get("shutdownMessage");
                messageTitle = (String) detailHash.get("shutdownMessageTitle");
                skipModeEnabled = (Boolean) detailHash.get("skipEnabled");
                postPoneEnabledBool = (Boolean) detailHash.get("postPoneEnabled");
                skipOrPostPone = (String.valueOf(detailHash.get("skipOrPostPone")));
                postPoneCount = (String.valueOf(detailHash.get("postPoneCount")));
            }
            String trimmedMessage = message;

            // Messages longer than 20 characters keep their first 19 plus "...". A 25-character
            // message becomes 22 characters, while one of exactly 20 stays whole.
            if (trimmedMessage.length() > 20) {
                trimmedMessage = trimmedMessage.substring(0, 19) + "...";
            }
            String owner = (String) detailHash.get("owner");
            String taskPlatformID = ((Integer) detailHash.get("taskPlatformID")).toString();
            Long completionTime = (Long) detailHash.get("completionTime");
            // The -1 stored for a missing completion time keeps the "--" placeholder.
            if (completionTime > 0) {
                completionTimeStr = Utils.getEventTime(completionTime);
            }
            
            // "0" blanks both skip-or-postpone and postpone count, and "1" becomes the localized
            // yes. Any other value, such as "2", is shown as stored.
            if(skipOrPostPone.equalsIgnoreCase("0")){
                skipOrPostPone = "NA";
                postPoneCount = "NA";
            }
            
            if(skipOrPostPone.equalsIgnoreCase("1")){
                skipOrPostPone = getI18nValue("YES");
            }  

            SelectQuery query = new SelectQueryImpl(Table.getTable("ScheduledTaskDetails"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("ScheduledTaskDetails", "TASK_ID"), taskID, 0);
            query.setCriteria(criteria);
            DataObject dobj = SyMUtil.getPersistence().get(query);
            String repeatFrequency = (String) dobj.getFirstValue("ScheduledTaskDetails", "REPEAT_FREQUENCY");
            String repeatFreq_i18n = SchedulerUtil.getI18nValforRepeatFreq(repeatFrequency);

            // A null or -1 next execution time is shown as "--".
            Long nextExecTime = ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForTask(taskID);
            if(nextExecTime !=null && nextExecTime != -1){
               nextSchedTime = Utils.getEventTime(nextExecTime);
            }else{
                nextSchedTime = "--";
            }      
 
            taskDetailHash.put("taskID", taskID);
            taskDetailHash.put("taskName", taskName);
            taskDetailHash.put("taskPlatformID", taskPlatformID);
            taskDetailHash.put("operationI18N", operationI18N);
            taskDetailHash.put("shutdownMode", mode);
            taskDetailHash.put("shutdownTimeout", timeOut);
            taskDetailHash.put("shutdownMessage", message);
            taskDetailHash.put("shutdownMessageTitle", messageTitle);
            taskDetailHash.put("skipEnabled", skipModeEnabled);
            taskDetailHash.put("postPoneEnabled", postPoneEnabledBool);
            taskDetailHash.put("trimmedMessage", trimmedMessage);
            taskDetailHash.put("completionTime", completionTimeStr);
            taskDetailHash.put("nextSchedTime", nextSchedTime);
            taskDetailHash.put("repeatFrequency", repeatFrequency);
            taskDetailHash.put("repeatFreqI18N", repeatFreq_i18n);
            taskDetailHash.put("owner", owner);
            taskDetailHash.put("skipOrPostPone", skipOrPostPone);
            taskDetailHash.put("postPoneCount", postPoneCount);

            LOGGER.log(Level.INFO, " taskDetailHash - {0]", taskDetailHash);
            LOGGER.log(Level.INFO, " Exiting RemoteShutdownUtil : getScheduledTaskSummary() method");

        } catch (Exception e) {
            LOGGER.log(Level.INFO, " Exception while fetching scheduled task summary : getScheduledTaskSummary() {0}", e);
        }
        return taskDetailHash;
    }
     
     /**
      * Counts a task's current targets by status bucket. Targets come from the task's FilterToTask
      * filters, narrowed to the task platform and to managed computers, then merged into a set to
      * drop duplicates. Each status ID is counted and added to the bucket its status string names,
      * and totalTargets holds the set size. "WOL" uses the wake-on-LAN platform and status table;
      * other types use the shutdown ones. A null taskId throws at toString and returns an empty
      * table.
      */
     public Hashtable setTaskSummaryDetails(String taskType, Long taskId, Long loginID){
         Hashtable targetSummaryHash = new Hashtable();
        try {
            LOGGER.log(Level.INFO, "Set default target details to create task");
            String taskIDStr = taskId.toString();
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            JSONObject targetData = null;
            Set targetset = new HashSet(); 
            Integer taskPlatform=null;
            if (taskIDStr != null) {
                targetData = TargetGenerationUtil.getTargetData(Long.valueOf(taskIDStr), "FilterToTask", "TASK_ID",true);
                if(taskType.equals("WOL")){
                    taskPlatform = WakeOnLANUtil.getInstance().identifyTaskPlatformType(taskId);

                }else{
                    taskPlatform = getInstance().identifyTaskPlatformType(taskId);

                }
                
                List filterDOList = PersistFilter.getInstance().getNewTargetDOList(targetData, loginID, "Computer");
                for(int i=0;i<filterDOList.size();i++){
                     // Each element is an Object[] whose first slot holds a filter DataObject.
                     Object[] filterObj = (Object[])filterDOList.get(i);
                     DataObject newFilterDO = (DataObject)filterObj[0];
                     List targetList=TargetsUpdateUtilNew.getTargetResourceIdList(newFilterDO, 1, customerID, taskPlatform);
                     targetList=ToolsCommonUtil.getInstance().getTargetResourceListForPlatForm(targetList, taskPlatform);
                     targetList = TargetsUpdateUtilNew.filterResourceIdsWithManagedComputers(targetList);
                     targetset.addAll((Set)targetList.stream().collect(Collectors.toSet()));

                }
                String statusString = "";
                int countVal = 0;
                if(taskType.equals("WOL")){
                    int[] statusIDs = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
                    for(int status: statusIDs){
                         countVal = getStatusWiseCountsWOL(status, taskId, (List)targetset.stream().collect(Collectors.toList()));
                         statusString = getWOLStatusString(status);
                         // Several statuses share a bucket, so counts add up: statuses 4 and 7
                         // both map to "success", and counts of 2 and 3 give success 5.
                         if(targetSummaryHash.containsKey(statusString)){
                             int existCount = (int) targetSummaryHash.get(statusString);
                             countVal = existCount + countVal;
                         }
                         targetSummaryHash.put(statusString, countVal);
                    }
                    LOGGER.log(Level.INFO, " targetSummaryMap - {0}", targetSummaryHash.toString());

                }else{
                    // Shutdown buckets: 0 is scheduled, 3 failed, 99 aborted, and 2 and 4 to 10
                    // success. So 3 rows at status 2 and 1 row at status 4 give success 4.
                    int[] statusIDs = {2, 3, 4, 5, 6, 0, 7, 8, 9, 10, 99};
                    for(int status: statusIDs){
                         countVal = getStatusWiseCounts(status, taskId, (List)targetset.stream().collect(Collectors.toList()));
                         statusString = getShutdownStatusString(status);
                         if(targetSummaryHash.containsKey(statusString)){
                             int existCount = (int) targetSummaryHash.get(statusString);
                             countVal = existCount + countVal;
                         }
                         targetSummaryHash.put(statusString, countVal);
                    }
                }
                
                targetSummaryHash.put("totalTargets",targetset.size());
                                    
            }        
        } catch (Exception ex) {
            Logger.getLogger(ToolsWebClientUtil.class.getName()).log(Level.SEVERE, null, ex);
        }

        return  targetSummaryHash;
     }

     /**
      * Counts WakeOnTaskResourceRel rows of the task whose RESOURCE_ID is tested against the
      * target array and whose WOL_STATUS equals status, using ToolsCommonUtil.getTotalCount.
      * Errors give 0.
      */
     public int getStatusWiseCountsWOL(int status, Long taskID, List targetList)
     {
         int count = 0;
         try{
         Object[] targetResources = targetList.toArray();
         SelectQuery query = new SelectQueryImpl(Table.getTable("WakeOnTaskResourceRel"));
         Criteria criteria = new Criteria(Column.getColumn("WakeOnTaskResourceRel", "TASK_ID"),taskID,0);
         Criteria resCrit = new Criteria(Column.getColumn("WakeOnTaskResourceRel", "RESOURCE_ID"), targetResources, 8);
         Criteria statusCrit = new Criteria(Column.getColumn("WakeOnTaskResourceRel", "WOL_STATUS"), status, 0);
         criteria = criteria.and(resCrit);
         criteria = criteria.and(statusCrit);
         query.addSelectColumn(Column.getColumn("WakeOnTaskResourceRel", "RESOURCE_ID"));
         query.setCriteria(criteria);
         LOGGER.log(Level.FINE, "Query to get computers in task : {0}", query);
         count = ToolsCommonUtil.getInstance().getTotalCount(query);

         }catch(Exception ex){
            LOGGER.log(Level.WARNING,"Exception in getStatusWiseCounts - {0}",ex);
         }
         return count;
     }
     /**
      * Same count as getStatusWiseCountsWOL, but over RmtShtdwnTaskToResourceRel and its STATUS
      * column. Errors give 0, which looks the same as no matching rows.
      */
     public int getStatusWiseCounts(int status, Long taskID, List targetList){
        int count = 0;
        try{
        Object[] targetResources = targetList.toArray();
        SelectQuery query = new SelectQueryImpl(Table.getTable("RmtShtdwnTaskToResourceRel"));
        Criteria criteria = new Criteria(Column.getColumn("RmtShtdwnTaskToResourceRel", "TASK_ID"),taskID,0);
        Criteria resCrit = new Criteria(Column.getColumn("RmtShtdwnTaskToResourceRel", "RESOURCE_ID"), targetResources, 8);
        Criteria statusCrit = new Criteria(Column.getColumn("RmtShtdwnTaskToResourceRel", "STATUS"), status, 0);
        criteria = criteria.and(resCrit);
        criteria = criteria.and(statusCrit);
        query.addSelectColumn(Column.getColumn("RmtShtdwnTaskToResourceRel", "RESOURCE_ID"));
        query.setCriteria(criteria);
        LOGGER.log(Level.FINE, "Query to get computers in task : {0}", query);
        count = ToolsCommonUtil.getInstance().getTotalCount(query);

        }catch(Exception ex){
            LOGGER.log(Level.WARNING,"Exception in getStatusWiseCounts - {0}",ex);
        }
        return count;
     }
     
     /**
      * Maps wake-on-LAN statuses to the bucket keys used by setTaskSummaryDetails; unlisted
      * statuses give the empty string.
      */
     private static String getWOLStatusString(int status){
        String statusString = "";
        switch (status) {
            case 1:
            case 2:
            case 5:
            case 8:
            case 9:
                statusString = "scheduled";
                break;
            case 3:
            case 6:
            case 10: 
                statusString = "failed";
                break;
            case 4:
            case 7:
                statusString = "success";
                break;
            case 99:
                statusString = "expired";
                break;
            default:
                break;
        }
        return statusString;
    }

     /**
      * Statuses 4, 5 and 6, whose remarks are abort, postpone and user-active, still count as
      * success here. Only 3 is failed, 0 scheduled and 99 aborted; unlisted statuses give the
      * empty string.
      */
     private static String getShutdownStatusString(int status){
        String statusString = "";
        switch (status) {
            case 0:
                statusString = "scheduled";
                break;
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                statusString = "success";
                break;
            case 3:
                statusString = "failed";
                break;
            case 99:
                statusString = "aborted";
                break;
            default:
                break;
        }
        return statusString;
    }
     /*
     Method to get list of Target types
     */
     public HashMap setTargetDetails(Long loginID, Integer platformID)
     {
         // Prepares target choices for the task form. It keeps a fixed set of eight target IDs
         // from the target type list, drops custom groups flagged as not computable, and keeps
         // only predefined values with target ID 12. The JSON is converted to maps with
         // SingleConfigUtil.toMap. An error is logged and the keys already set are returned.
         HashMap targetDetailsHash = new HashMap();
        try {

            LOGGER.log(Level.INFO, "Set target details to create task");        
            JSONArray toolsTargetsListJSON = new JSONArray();
            JSONObject targetTypes;
            JSONObject targetValuesJSON;
            targetTypes = TargetGenerationUtil.getTargetTypesList(loginID,"Computer", platformID);
            JSONArray jsonArray = targetTypes.getJSONArray("targetsList");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject newJson = (JSONObject)jsonArray.get(i);
                String targetID = (String) newJson.get("targetID");
            if(targetID.equals("18") || targetID.equals("12") || targetID.equals("11") || targetID.equals("2") || targetID.equals("8") || targetID.equals("4") || targetID.equals("15") || targetID.equals("3")){
                    toolsTargetsListJSON.put(newJson);
            }
        }
         targetTypes.put("targetsList",toolsTargetsListJSON);
         targetDetailsHash.put("targetTypes",SingleConfigUtil.toMap(targetTypes));
         targetValuesJSON = TargetGenerationUtil.uiDataForTargetDefinition(loginID,  "Computer", platformID);            
        JSONArray cgBrowseList=targetValuesJSON.getJSONArray("cgBrowseList");
        for (int i = 0; i < cgBrowseList.length(); i++) {
            JSONObject cg = (JSONObject) cgBrowseList.get(i);
            if (cg.has("isTargetComputable") && cg.get("isTargetComputable") == "false") {
                 // Decrementing i after a removal re-examines the slot the next entry shifted
                 // into, so neighbouring flagged groups are not skipped.
                 cgBrowseList.remove(i);
                 i--;
                }
            }
         JSONArray predefinedTargetValues = new JSONArray();
         JSONArray predefinedTargetValJSON;
         predefinedTargetValJSON = targetValuesJSON.getJSONArray("predefinedTargetValues");
         for (int i = 0; i < predefinedTargetValJSON.length(); i++) {
             JSONObject newJson = (JSONObject)predefinedTargetValJSON.get(i);
             Object targetID = newJson.get("targetID");
             // A numeric ID may be stored as Integer or Long, so both are handled. Any other type
             // fails the cast and ends the method with a partial map.
             if (targetID instanceof Integer) {
                 Integer targetIDInt = (Integer) newJson.get("targetID");
                 if (targetIDInt==12) {
                     predefinedTargetValues.put(newJson);
                 }
             } else {
                 Long targetIDL = (Long) newJson.get("targetID");
                 if (targetIDL==12) {
                     predefinedTargetValues.put(newJson);
                 }
             }
         }
         targetValuesJSON.put("predefinedTargetValues",predefinedTargetValues);
         targetValuesJSON.put("cgBrowseList",cgBrowseList);
         targetDetailsHash.put("targetValues",SingleConfigUtil.toMap(targetValuesJSON));
         targetDetailsHash.put("domainsMappedWithMultipleDS", TargetGenerationUtil.getDomainsMappedWithMultipleRO());
        
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE,null, ex);
        }
     return targetDetailsHash;   
     }
     
     /**
      * Thin wrapper around getScheduledTaskSummary. That method catches its own errors, so this
      * one passes on its result, which may be empty.
      */
     public Hashtable getTaskDetailsNew(Long taskID) {
        Hashtable taskDetailHash = new Hashtable();
        LOGGER.log(Level.INFO, "Entering getTaskDetailsNew method for the TaskID - {0}", taskID);
        try {
            taskDetailHash = getInstance().getScheduledTaskSummary(taskID);
            LOGGER.log(Level.INFO, "Successfully obtained the task details for the task {0}", taskDetailHash);
            LOGGER.log(Level.INFO, "Exiting RemoteShutdownUtil : getTaskDetailsNew method for the TaskID - {0}", taskID);
            return taskDetailHash;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception while fetching getTaskDetailsNew - {0}", ex);
        }
        return taskDetailHash;
    }
    /**
     * Maps English operation names, matched ignoring case, and "YES" to localized text. Any other
     * key, or an I18N failure, returns the key unchanged. A null key throws inside the try and
     * returns null.
     */
    public String getI18nValue(String key) {
        String i18nValue = key;
        try {
            if (key.equalsIgnoreCase(LOG_OFF_CURRENT_USER)) {
                i18nValue = I18N.getMsg("dc.rc.shutdown.logoffcurstr");
            } else if (key.equalsIgnoreCase(LOCK_COMPUTERS)) {
                i18nValue = I18N.getMsg("dc.rc.addoreditshut.lockComps");
            } else if (key.equalsIgnoreCase(SHUTDOWN)) {
                i18nValue = I18N.getMsg("dc.common.SHUTDOWN");
            } else if (key.equalsIgnoreCase(RESTART)) {
                i18nValue = I18N.getMsg("dc.common.RESTART");
            } else if (key.equalsIgnoreCase(HIBERNATE)) {
                i18nValue = I18N.getMsg("dc.common.HIBERNATE");
            } else if (key.equalsIgnoreCase("Standby")) {
                i18nValue = I18N.getMsg("dc.conf.pwrconfig.standby");
            } else if (key.equalsIgnoreCase(LOG_OFF_ALL_USERS)) {
                i18nValue = I18N.getMsg("dc.rc.shutdown.logoffallstr");
            }else if (key.equalsIgnoreCase("YES")) {
                i18nValue = I18N.getMsg("dc.common.YES");
            } else if (key.equalsIgnoreCase(LOG_OFF_INACTIVE_USERS)) {
                i18nValue = I18N.getMsg("dc.rc.shutdown.logoffinactivestr");
            } else if (key.equalsIgnoreCase(LOG_OFF_SPECIFIC_USER)) {
                i18nValue = I18N.getMsg("dc.rc.shutdown.logoffspecificstr");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception in getting i18n Values", ex);
        }
        return i18nValue;
    }
    
     /**
      * Looks up the on-demand status of each recorded computer and counts 2 as success and 3 as
      * failure; other statuses count toward neither. An empty record returns an empty map, which
      * getShutdownInitStatus reads as nothing to report.
      */
     public HashMap getResultMsg() {
        HashMap successFailMap = new HashMap();
        try {
            int successCount = 0;
            int failureCount = 0;
            if (!getInstance().getShutdownInitiatedComputers().isEmpty()) {
                List clients = getInstance().getShutdownInitiatedComputers();
                for (int i = 0; i < clients.size(); i++) {
                    Long resourceId =  Long.parseLong (clients.get(i).toString());
                    int status = getInstance().getShutdownStatus(resourceId);
                    if(status == 2){
                        successCount++;
                    }else if(status == 3){
                        failureCount++;
                    }
                }
                successFailMap.put("successCount", successCount);
                successFailMap.put("failureCount", failureCount);
            }
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Exception while getMsg...", exp);
        }
        return successFailMap;
    }
     /**
      * Parses a comma-separated list of numbers, for example "5,9" gives [5, 9]. Parts are not
      * trimmed, so "5, 9" throws NumberFormatException. That exception, like the one from a null
      * parameter, reaches the caller.
      */
     public List getList(String parameter) {
        String[] strArray = parameter.split(",");
        int count = strArray.length;
        List list = new ArrayList();
        for (int i = 0; i < count; i++) {
            Long id = new Long(strArray[i]);
            list.add(id);
        }
        return list;
    }
     
     /**
      * Reports progress or the outcome of the last run for the task type. If the latest task of
      * that type is RUNNING, the message is the in-progress text. Otherwise, when recorded
      * computers exist, it builds a success message, or a success-and-failure one when failures
      * exist, and clears the record. The result is {remoteShutdownParams: {inProgress, computers,
      * oprMsg}}, and any error becomes SyMException 1002.
      */
     public HashMap getShutdownInitStatus(Integer taskType) throws SyMException {
        LOGGER.log(Level.INFO, "Entering  : writeProps() method");
        String msg = null;
        String oprMsg = "";
        HashMap successFailMap = new HashMap();
        HashMap responeHash = new HashMap();
        try {
            String operationStr_i18n = getI18nValue(getInstance().getLastOperation());
            String userName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            HashMap statusHash = new HashMap();
            Boolean inProgress = Boolean.FALSE;
            DataObject dobj = getLastShutdownTaskDetails(taskType);

            if (dobj != null && dobj.containsTable("TaskDetails")) {
                Row row = dobj.getRow("TaskDetails");
                if (row != null) {
                    String status = (String) row.get("STATUS");
                    // Only the most recent task of the type is checked; an older RUNNING task does
                    // not count.
                    if ("RUNNING".equals(status)) {
                        inProgress = Boolean.TRUE;
                    }
                }
            }
            if (!inProgress) {
                successFailMap = getResultMsg();
                if (!successFailMap.isEmpty()) {
                    int sucCount = (int) successFailMap.get("successCount");
                    int failCount = (int) successFailMap.get("failureCount");
                    msg = "dc.rs.remoteShutAction.successMsg";
                    // Example: 5 recorded computers with 4 at status 2 and 1 at status 3 first
                    // build the success message with 4, then replace it with the
                    // success-and-failure message carrying 4 and 1.
                    oprMsg = I18N.getMsg(msg, new Object[]{userName,operationStr_i18n, sucCount});
                    if (failCount > 0) {
                        msg = "dc.rs.remoteShutAction.succfailureMsg";
                        oprMsg = I18N.getMsg(msg, new Object[]{userName,operationStr_i18n, sucCount, failCount});
                    }
                    // Because the record is cleared here, the computers entry below reads "[]"
                    // even in this call. A later call finds an empty record and leaves oprMsg
                    // empty.
                    getInstance().setShutdownInitiatedComputers(new ArrayList());
                }
            } else {
                // Operation in progress
                oprMsg = operationStr_i18n + " " +I18N.getMsg("dc.rs.action_in_progress");

            }
            statusHash.put("inProgress", inProgress);
            statusHash.put("computers", getInstance().getShutdownInitiatedComputers().toString());
            statusHash.put("oprMsg", oprMsg);
            LOGGER.log(Level.FINE, "Written Properties Content - {0}", statusHash);
            responeHash.put("remoteShutdownParams", statusHash);
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Exception while writeInstallProps...", exp);
            throw new SyMException(1002, exp);
        }
        LOGGER.log(Level.INFO, "Exiting : writeProps() method");
        return responeHash;
    }
     
     /**
      * Treats a task as old-target based unless a FilterToTask row exists for it; a failed read
      * also returns true.
      */
     public Boolean identifyOldTargetBasedTask(Long taskID){
        Boolean isOldTargetBasedTask = true;
        try {
            Criteria criteria = new Criteria(Column.getColumn("FilterToTask", "TASK_ID"),taskID, 0);
            DataObject newFilterDO = (DataObject)SyMUtil.getPersistence().get("FilterToTask",criteria);
            if(newFilterDO != null && !newFilterDO.isEmpty()){
                Row taskRow = newFilterDO.getRow("FilterToTask");
                if(taskRow != null){
                    isOldTargetBasedTask = false;
                }
            }
	    LOGGER.log(Level.INFO, " Task ID is Old Target based task - {0}", isOldTargetBasedTask);

        } catch (Exception ex) {
            LOGGER.log(Level.INFO,"Exception in addRemoteShutdownTaskDetails() - {0}",ex);
        }
        return isOldTargetBasedTask;
    }   
    /**
     * Resolves the task's FilterToTask filters to managed resource IDs for the platform and merges
     * them into a set to drop duplicates. It then inserts a relation row for each ID through
     * addComputersToShutTaskResRel. The logged targetList holds only the last filter's IDs, not
     * the merged set. Errors are logged and swallowed.
     */
    public void addRemoteShutdownTaskDetails(Long taskID, Long loginID, Long customerID, Integer platform){
        try {
            List targetList =  new ArrayList();
            JSONObject targetData = null;
            Set targetset = new HashSet(); 
            if(taskID != null){
                targetData = TargetGenerationUtil.getTargetData(taskID, "FilterToTask", "TASK_ID", true);
                List filterDOList = PersistFilter.getInstance().getNewTargetDOList(targetData, loginID, "Computer");   //No i18N
                for(int i=0;i<filterDOList.size();i++){
                     Object[] filterObj = (Object[])filterDOList.get(i);
                     DataObject newFilterDO = (DataObject)filterObj[0];    
                     targetList = TargetsUpdateUtilNew.getTargetResourceIdList(newFilterDO, 1,customerID,  platform);                          
                     targetList=ToolsCommonUtil.getInstance().getTargetResourceListForPlatForm(targetList, platform);    
                     targetList=TargetsUpdateUtilNew.filterResourceIdsWithManagedComputers(targetList);
                     targetset.addAll((Set)targetList.stream().collect(Collectors.toSet()));
                }
                addComputersToShutTaskResRel((List)targetset.stream().collect(Collectors.toList()), taskID);
                LOGGER.log(Level.INFO, " targetList values for the task - {0}", targetList);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO,"Exception in addRemoteShutdownTaskDetails() - {0}",ex);
        }
    }
    /**
     * Inserts new relation rows with CUSTOM_GROUP_ID 0 and STATUS 0, which getShutdownStatusString
     * places in the scheduled bucket. Null IDs are skipped, and all rows go in one add call.
     */
    private void addComputersToShutTaskResRel(List targetList, Long taskID) {
        try {
            DataObject remoteShutdownTasktoRelDO = SyMUtil.getPersistence().constructDataObject();
            for (Iterator iterator = targetList.iterator(); iterator.hasNext();) {
                Long resourceId = (Long) iterator.next();
                LOGGER.log(Level.INFO, "Resource ID : {0}", resourceId);
                if(resourceId != null){
                    Row taskToRelRow = new Row("RmtShtdwnTaskToResourceRel");
                    taskToRelRow.set("TASK_ID", taskID); //No I18N
                    taskToRelRow.set("RESOURCE_ID", resourceId); //No I18N
                    taskToRelRow.set("CUSTOM_GROUP_ID", 0L); //No I18N
                    taskToRelRow.set("STATUS", 0); //No I18N
                    remoteShutdownTasktoRelDO.addRow(taskToRelRow);
                }
            }
            SyMUtil.getPersistence().add(remoteShutdownTasktoRelDO);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO,"Exception in addComputersToShutTaskResRel() - {0}",ex);
        }
    }
    
    /**
     * Reports whether the latest on-demand task is RUNNING. If so, it adds the localized
     * in-progress message and the raw lastOperation name. inProgress is set in every case unless
     * an exception occurs first.
     */
    public JSONObject setAttributesForImmediateShutdown(Long loginID){
        LOGGER.log(Level.INFO, "Entering RemoteShutdownUtil : setAttributesForImmediateShutdown() method");
        Boolean inProgress = Boolean.FALSE;
        JSONObject immediateShutdownJSON = new JSONObject();
        try {
            DataObject dobj = getLastShutdownTaskDetails(RemoteShutdownConstants.ON_DEMAND_TASK);
            
            if (dobj != null && dobj.containsTable("TaskDetails")) {
                Row row = dobj.getRow("TaskDetails");
                if (row != null) {
                    String status = (String) row.get("STATUS");
                    if ("RUNNING".equals(status)) {
                        inProgress = Boolean.TRUE;
                        String operationStr_i18n = getI18nValue(getLastOperation());
                        immediateShutdownJSON.put("inProgMsg",I18N.getMsg("dc.rs.action_in_progress",new Object[]{operationStr_i18n}));
                        immediateShutdownJSON.put("operationStr",this.lastOperation);
                    }
                }
            }
            immediateShutdownJSON.put("inProgress", inProgress);
            LOGGER.log(Level.INFO, " Exiting RemoteShutdownUtil : setAttributesForImmediateShutdown() method");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception in setAttributesForImmediateShutdown - ", ex);
        }
        return immediateShutdownJSON;
    }
    
    /**
     * Collects request attributes for the form. The Mac and Linux flags are added only when their
     * cached setting is non-null, and platform details when either setting is "true". When isRAP
     * is true it adds the managed domains sorted by DOMAIN_NETBIOS_NAME, domainsAdded as the
     * string "true" or "false", and the list size. Errors are logged and the attributes gathered
     * so far are returned.
     */
    public JSONObject setDefaultRequestAttributes(){    
    String domainsAdded = "false";
    JSONObject defaultReqAttributes = new JSONObject();
    try {
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        AgentSettingsUtil agentSettingsUtil = new AgentSettingsUtil();
        String isMacEnabled = agentSettingsUtil.getMacSettingsfromCache(customerID);
        String isLinuxEnabled = agentSettingsUtil.getLinuxSettingsfromCache(customerID);
        if (isMacEnabled != null) {
            defaultReqAttributes.put("isMacEnabled", Boolean.valueOf(isMacEnabled));
        }
        if (isLinuxEnabled != null) {
            defaultReqAttributes.put("isLinuxEnabled", Boolean.valueOf(isLinuxEnabled));
        }
        if("true".equals(isMacEnabled) || "true".equals(isLinuxEnabled)){
            defaultReqAttributes.put("osPlatformDetails",updateOsPlatformDetails());
        }        
        if (CustomerInfoUtil.getInstance().isRAP()) {
            List managedDomains = new ArrayList();
            Criteria hasMCCri = null;
            DataObject resultDO = SoMADUtil.getInstance().getManagedDomainsDO(hasMCCri);
            managedDomains = SoMADUtil.getInstance().constructManagedDomainsFromDO(resultDO);
            List domainsList = managedDomains;
            if ((domainsList != null) && (!domainsList.isEmpty())) {
                // The comparator casts each element to Properties and each name to String, so a
                // domain without DOMAIN_NETBIOS_NAME throws and all the domain keys are left out.
                Collections.sort(domainsList, new Comparator<Properties>() {
                    @Override
                    public int compare(Properties p1, Properties p2) {
                        return ((String) p1.get("DOMAIN_NETBIOS_NAME")).compareTo((String) p2.get("DOMAIN_NETBIOS_NAME"));
                    }
                });
            }
            // A null list is replaced by an empty one, so the size and flag keys below can still
            // be computed.
            domainsList = (domainsList == null) ? new ArrayList() : domainsList;
            if (domainsList.size() > 0) {
                domainsAdded = "true";
            }
            defaultReqAttributes.put("domainsAdded", domainsAdded);
            defaultReqAttributes.put("domainsList", domainsList);
            defaultReqAttributes.put("domainsListSize", domainsList.size());
        }     
    } catch (Exception ex) {
        LOGGER.log(Level.WARNING, "Caught exception while setDefaultRequestAttributes ", ex);
    }
        return defaultReqAttributes;
    }
    
    /**
     * Copies the list size, ID list and name list from SoMUtil's platform details; a failure
     * returns whatever was copied.
     */
    public JSONObject updateOsPlatformDetails(){
        JSONObject platformJSON = new JSONObject();
        try {
            Map<String, Object> platformDetails = SoMUtil.getOsPlatformDetails();
            platformJSON.put("osPlatformListSize",(Integer) platformDetails.get("os_list_size"));
            platformJSON.put("osIDList",(List) platformDetails.get("os_ids"));
            platformJSON.put("osPlatformList",(List) platformDetails.get("os_list"));
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception in upadating os platform details ", ex);
        }
        return platformJSON;
    }
    
    /**
     * Only reads: returns true when any TaskDetails row of TYPE 103 has STATUS RUNNING, and wraps
     * any error in SyMException 1002. isTaskInProgress runs the same query but returns a string
     * and lets DataAccessException through.
     */
    public Boolean setShutdownTaskInitStatus() throws SyMException{
        LOGGER.log(Level.INFO, "Entering RemoteShutdownUtil : setShutdownTaskInitStatus() method");
        Boolean inProgress = Boolean.FALSE;
        try {
            Properties actionStateProps = new Properties();
            Criteria typeCrit = new Criteria(Column.getColumn("TaskDetails", "TYPE"), new Integer(103), 0);
            Criteria statusCrit = new Criteria(Column.getColumn("TaskDetails", "STATUS"), new String("RUNNING"), 0);
            Criteria criteria = typeCrit.and(statusCrit);
            DataObject dobj = SyMUtil.getPersistence().get("TaskDetails", criteria);
            if (!dobj.isEmpty()) {
                inProgress = Boolean.TRUE;
            }
             
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Exception while setShutdownTaskInitStatus...", exp);
            throw new SyMException(1002, exp);
        }
        LOGGER.log(Level.INFO, "Exiting RemoteShutdownUtil : setShutdownTaskInitStatus() method");
        return inProgress;
    }
    
    /**
     * Copies scheduler JSON into a map for the form. An empty object gives only a status message.
     * Otherwise the common keys are copied, with startTimeText stored as onceTime, followed by
     * type-specific keys. A missing key throws JSONException, which is printed and leaves a
     * partial map; a value of the wrong Boolean type is not caught.
     */
    public HashMap getSchedulerHashTable(JSONObject schedulerObj){
        HashMap schedulerMap = new HashMap();
        try {
        if (schedulerObj.length() == 0) {
            schedulerMap.put("status", "Schedule has not been configured.");//No I18N
        } else {            
            schedulerMap.put("isOnceScheduleReq",(Boolean) schedulerObj.get("isOnceScheduleReq"));
            schedulerMap.put("nextRunTime",schedulerObj.get("nextRunTime"));
            schedulerMap.put("scheduleType",schedulerObj.get("scheduleType"));
            schedulerMap.put("removeScheduleReq",(Boolean) schedulerObj.get("removeScheduleReq"));//No I18N
            schedulerMap.put("onceTime",schedulerObj.get("startTimeText"));//No I18N
            schedulerMap.put("taskTimeZone",schedulerObj.get("taskTimeZone"));            
            schedulerMap.put("schedulerDisabled",(Boolean) schedulerObj.get("schedulerDisabled"));//No I18N
            
            String scheduleType = schedulerObj.get("scheduleType").toString();//No I18N
            
            if ("daily".equalsIgnoreCase(scheduleType)//No I18N
                    ) {  
                schedulerMap.put("dailyIntervalType",schedulerObj.get("dailyIntervalType"));//No I18N
                schedulerMap.put("dailyTime",schedulerObj.get("dailyTime"));//No I18N
                
            } else if ("weekly".equalsIgnoreCase(scheduleType)//No I18N
                    ) {
                schedulerMap.put("weeklyTime",schedulerObj.get("weeklyTime"));//No I18N
                // Example: "2,4,6" becomes the array ["2", "4", "6"]; values are not trimmed.
                String[] daysOfWeek = schedulerObj.get("daysOfWeek").toString().split(",");
                schedulerMap.put("daysOfWeek",daysOfWeek);//No I18N

            } else if ("monthly".equalsIgnoreCase(scheduleType)//No I18N
                    ) {
                schedulerMap.put("monthlyPerform",schedulerObj.get("monthlyPerform"));//No I18N
                String[] monthList = schedulerObj.get("monthsList").toString().split(",");//No I18N
                schedulerMap.put("monthsList",monthList);
                schedulerMap.put("monthlyTime",schedulerObj.get("monthlyTime"));//No I18N
                if ("weekday".equalsIgnoreCase(schedulerObj.get("monthlyPerform").toString())//No I18N
                        ) {
                    schedulerMap.put("monthlyWeekNum",schedulerObj.get("monthlyWeekNum"));//No I18N
                    schedulerMap.put("monthlyWeekDay",schedulerObj.get("monthlyWeekDay"));//No I18N
                } else {//date
                    schedulerMap.put("monthlyDay",schedulerObj.get("monthlyDay"));//No I18N
                }
            }
        }    
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return schedulerMap;
    }   
    
    /**
     * Returns true only if every ID exists in Resource and, for users who do not manage all
     * computers, is managed by that user; the first failing ID returns false. A null or empty list
     * returns true, and a non-numeric ID throws NumberFormatException to the caller.
     */
    public boolean validateResourceId(ArrayList<String> idArray, DCUser dcUser)throws DataAccessException {
        Boolean isAllCompManagedUser = DMUserHandler.isUserManagingAllComputers(dcUser.getLoginID());
        if (idArray != null) {
            for (String resourceIdStr : idArray) {
                boolean isResourceAvailableInDataBase = false, isResourceManagedByTech = true;
                Long resourceID = Long.parseLong(resourceIdStr);
                DataObject dataObject = SyMUtil.getCachedPersistence().get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceID, 0));
                if (!dataObject.isEmpty()) {
                    isResourceAvailableInDataBase = true;
                }
                if(!isAllCompManagedUser){
                    isResourceManagedByTech = SoMUserHandler.isUserManagingComputer(dcUser.getLoginID(), resourceID);
                }
                if (!isResourceAvailableInDataBase || !isResourceManagedByTech) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Compares the given expiry with the current time and stays valid while now is at or before
     * the expiry, so equality still counts as valid. taskID plays no part. A null expiry throws
     * inside the try and leaves the answer valid.
     */
    public Boolean isValidTimeToExecuteShutdownTask(Long taskID, Long expiryTime){
        Boolean isValidTime = Boolean.TRUE;
        try {
            Long currentTime = System.currentTimeMillis();
            if(currentTime > expiryTime){
                isValidTime = Boolean.FALSE;
            }else{
                isValidTime = Boolean.TRUE;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception : isValidTimeToExecuteShutdownTask() method - ",e);
        }
        return isValidTime;
    }
    
    /**
     * With the expiry check on, the task is valid while now is strictly before the next execution
     * time plus 3,600 s. A next run at T checked at T + 30 min is valid; at T + 61 min it is not.
     * A missing or -1 next time, a disabled check, or an error all leave the answer valid.
     */
    public Boolean isValidTimeToExecuteShutdownTask(Long taskID){
        Boolean isValidTime = Boolean.TRUE;
        try {
            String isExpiryTimeEnabled = ToolsCommonUtil.getInstance().getToolsTechParamValue(SHUTDOWN_EXPIRY_ENABLED);   
            // A missing parameter counts as enabled, so the check is on unless it is explicitly
            // turned off.
            if(isExpiryTimeEnabled == null || isExpiryTimeEnabled.equalsIgnoreCase("TRUE")){
                LOGGER.log(Level.INFO, "Shutdown Scheduler expiry time enabled");
                Long nextExecTime = ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForTask(taskID);
                if (nextExecTime != null && nextExecTime != -1) {
                    long currentTime = System.currentTimeMillis();
                    long expiryTime = nextExecTime + (SHUTDOWN_SCHEULER_EXPIRY_TIMEOUT*1000);
                    isValidTime = currentTime < expiryTime;

                    LOGGER.log(Level.INFO, "Current Time - {0}, Next Execution time - {1}, Expiry Time - {2}", new Object[]{currentTime, nextExecTime, expiryTime});
                } else {
                    LOGGER.log(Level.INFO, "Invalid next execution time - {0}", nextExecTime);
                }
            } else {
                LOGGER.log(Level.INFO, "Shutdown Scheduler expiry time disabled");
            }
            LOGGER.log(Level.INFO, "Is Valid time to execute Shutdown task - {0}", isValidTime);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception : isValidTimeToExecute() method - ",e);
        }
        return isValidTime;
    }
    
    /**
     * Marks each listed resource of the task with status 99 and the AbortedSchedule key, the given
     * operation, and the current time for both timestamps. A row is added when the resource has
     * none. All changes are saved in one update after the loop, and an empty list writes nothing.
     */
    public void updateShutdownTaskExpired(Long taskID, List resourceList, Integer lastOperation){
        Integer expiredStatus = 99;
        try {
            Criteria taskIDCri = new Criteria(Column.getColumn( "RmtShtdwnTaskToResourceRel","TASK_ID"),taskID,0);
            Column resIDCol =  Column.getColumn("RmtShtdwnTaskToResourceRel", "RESOURCE_ID");
            DataObject taskDobj = SyMUtil.getPersistence().get("RmtShtdwnTaskToResourceRel",taskIDCri);            
            if(!resourceList.isEmpty()){
                for(int resItr=0 ; resItr < resourceList.size() ; resItr++){
                    Long resourceId = (Long) resourceList.get(resItr);
                    Criteria resIDCri = new Criteria(resIDCol,resourceId,0);
                    Criteria cri = resIDCri.and(taskIDCri);
                    DataObject dobj = SyMUtil.getPersistence().get("RmtShtdwnTaskToResourceRel",cri);
                    if (dobj.isEmpty()) {
                        Row row = new Row("RmtShtdwnTaskToResourceRel");
                        row.set("TASK_ID", taskID);
                        row.set("RESOURCE_ID", resourceId);
                        row.set("STATUS", expiredStatus);
                        // This is the same key getRemarksForStatus returns for status 99.
                        row.set("REMARKS", "dc.tools.remoteShutdown.AbortedSchedule");
                        row.set("LAST_OPERATION", lastOperation);
                        row.set("STATUS_UPDATE_TIME", System.currentTimeMillis());
                        row.set("ACTION_INITIATED_ON", System.currentTimeMillis());
                        taskDobj.addRow(row);
                    } else {
                        Row row = dobj.getRow("RmtShtdwnTaskToResourceRel");
                        row.set("RESOURCE_ID", resourceId);
                        row.set("STATUS", expiredStatus);
                        row.set("REMARKS", "dc.tools.remoteShutdown.AbortedSchedule");
                        row.set("LAST_OPERATION", lastOperation);
                        row.set("STATUS_UPDATE_TIME", System.currentTimeMillis());
                        row.set("ACTION_INITIATED_ON", System.currentTimeMillis());
                        taskDobj.updateRow(row);
                    }
                }
                synchronized(taskDobj){
                    SyMUtil.getPersistence().update(taskDobj);
                }
                LOGGER.log(Level.INFO,"Updated Schedule expiry details for - {0}",resourceList.toString());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception : updateShutdownTaskExpired() method - ",e);
        }
    }
    /**
     * Replaces the task's rows for the listed resources. It deletes them, reloads the task, and
     * adds one row per JSON entry with its resourceID, status, remarks, startTime for both
     * timestamps and the task's operation, then saves. The delete runs before the array is
     * checked, so an empty array leaves the listed resources with no rows. Resources missing from
     * the array also end up with none.
     */
    public void updateShutdownStatus(List resourceList, JSONArray resourceExecStatusArray, HashMap taskDetailsHash){
        try{
             Long taskID = (Long) taskDetailsHash.get("taskID");  //No I18N
             DeleteQuery deleteQuery = new DeleteQueryImpl("RmtShtdwnTaskToResourceRel");
             Criteria taskIDCri = new Criteria(Column.getColumn("RmtShtdwnTaskToResourceRel","TASK_ID"),taskID,0);
             // RESOURCE_ID is tested against the whole list in one criteria, combined with the
             // task ID.
             Criteria resIDCri = new Criteria(Column.getColumn("RmtShtdwnTaskToResourceRel", "RESOURCE_ID"), resourceList.toArray(), 8);
             Criteria cri = resIDCri.and(taskIDCri);
             deleteQuery.setCriteria(cri);
             SyMUtil.getPersistence().delete(deleteQuery);
             
             // Reloaded after the delete so that the new rows are added to a DataObject that no
             // longer holds the removed ones.
             DataObject taskDobj = SyMUtil.getPersistence().get("RmtShtdwnTaskToResourceRel",taskIDCri);  
       
             if(resourceExecStatusArray.length() != 0){
                  for(int resItr = 0; resItr < resourceExecStatusArray.length() ; resItr++){
                      JSONObject resStatusJSONObj = (JSONObject) resourceExecStatusArray.get(resItr);
                      Long actionInitTime = resStatusJSONObj.getLong("startTime");
                      Row row = new Row("RmtShtdwnTaskToResourceRel");
                      row.set("TASK_ID", taskID);
                      row.set("RESOURCE_ID", resStatusJSONObj.getLong("resourceID"));
                      row.set("STATUS", resStatusJSONObj.getInt("status"));
                      row.set("REMARKS", resStatusJSONObj.getString("remarks"));
                      row.set("LAST_OPERATION", (int)taskDetailsHash.get("operation"));
                      row.set("STATUS_UPDATE_TIME", actionInitTime);
                      row.set("ACTION_INITIATED_ON", actionInitTime);
                      taskDobj.addRow(row);
                  }

                  synchronized(taskDobj){
                      SyMUtil.getPersistence().update(taskDobj);
                  }
                  LOGGER.log(Level.INFO,"Updated DB Shutdown status for Resource list available - {0}", resourceList.toString());
           }else{
               LOGGER.log(Level.WARNING,"No resource data available - {0}", resourceList.toString());
           }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurs on updateShutdownStatus - ",e);
        }
    }
    
    /**
     * Saves on-demand statuses by passing element i of resourceExecStatusArray to
     * populateShutdownStatus for each index of resourceList. The array must therefore hold Row
     * objects and be at least as long as the list. A failure stops the loop, with earlier rows
     * already saved.
     */
    public void updateOnDemandShutdownStatus(List resourceList, JSONArray resourceExecStatusArray){
        try{
            
             if(resourceList.size() != 0){
                  for(int resItr = 0; resItr < resourceList.size() ; resItr++){
                      Row resStatusRow = (Row) resourceExecStatusArray.get(resItr);
                      populateShutdownStatus(resStatusRow);
                  }
                  LOGGER.log(Level.INFO,"Updated DB Shutdown status for Resource list available - {0}", resourceList.toString());
           }else{
               LOGGER.log(Level.WARNING,"No resource data available - {0}", resourceList.toString());
           }
    }catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurs on updateShutdownStatus - ",e);
    }
    }
    
    /**
     * Inserts or updates one ResourceShutdownStatus row by RESOURCE_ID. With no stored row, the
     * given row is added whole. Otherwise STATUS, STATUS_UPDATE_TIME and REMARKS are always
     * copied, LAST_OPERATION only when it is not 0, and LAST_ACTION_INITIATED_ON only when it is
     * not -1. So a row carrying 0 and -1 keeps the previous operation and initiation time. Both
     * fields must be non-null when a stored row exists, or unboxing throws and nothing is saved.
     */
    public void populateShutdownStatus(Row row){
        try{            
                Column col = Column.getColumn("ResourceShutdownStatus","RESOURCE_ID");                              
                Criteria cri = new Criteria(col, (Long)row.get("RESOURCE_ID"), 0);
                DataObject dobj = (SyMUtil.getPersistence().get("ResourceShutdownStatus", cri));
                LOGGER.log(Level.FINE,"DataObject retrieved : {0}",dobj);
                if (dobj.isEmpty()) {
                    dobj.addRow(row);
                    LOGGER.log(Level.INFO,"Row added to DB : {0}",row);
                } else {
                    Row dbRow = dobj.getRow("ResourceShutdownStatus");
                    Integer lastOperation = (Integer) row.get("LAST_OPERATION");
                    if(lastOperation != 0){
                        dbRow.set("LAST_OPERATION", row.get("LAST_OPERATION"));
                    }
                    dbRow.set("STATUS", row.get("STATUS"));
                    dbRow.set("STATUS_UPDATE_TIME", row.get("STATUS_UPDATE_TIME"));
                    Long lastActionInitOn = (Long) row.get("LAST_ACTION_INITIATED_ON");
                    if(lastActionInitOn != -1){
                        dbRow.set("LAST_ACTION_INITIATED_ON", row.get("LAST_ACTION_INITIATED_ON"));
                    }                    
                    dbRow.set("REMARKS", row.get("REMARKS"));
                    dobj.updateRow(dbRow);
                    LOGGER.log(Level.FINE,"Updated DB with row : {0}",dbRow);
                }
                synchronized(dobj){
                    SyMUtil.getPersistence().update(dobj);
                }              
            
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception in  {0}",e);
        }
    }
    
    /**
     * Returns true when the task's OWNER equals userName, ignoring case. A missing task, a null
     * userName or a read error gives false.
     */
    public Boolean isAuthorizedUserToModifyTask(Long taskID,String userName){
        Boolean isValid = Boolean.FALSE;
        try {
            DataObject dataObject = SyMUtil.getCachedPersistence().get("TaskDetails", new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), taskID, 0));
            if (!dataObject.isEmpty()) {
                Row taskDetailRow = dataObject.getRow("TaskDetails");
                String taskOwner = (String) taskDetailRow.get("OWNER");
                if(userName.equalsIgnoreCase(taskOwner)){
                    isValid = true;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception in isAuthorizedUserToModifyTask {0}",e);
        }
        return isValid;
    }
    
    /**
     * Packs the arguments into the hash that RemoteShutdownTaskExecutor.executeTaskNow expects and
     * adds customerID. Hashtable refuses null values, so clients, message, messageTitle, userName,
     * loginID, skipOrPostPone and postPoneCount must be non-null, or the call throws to the
     * caller; only selectedUsers is optional. RemoteResourceUtil.stopShutdownAction is set to
     * false just before execution starts.
     */
    public void executeRemoteDesktopOperation(List<Long> clients,int operation, int mode, int timeOut,String message, String messageTitle,boolean skipModeEnabled,boolean onDemand,Long loginID, boolean isAdmin, boolean postPoneEnabled,String userName,Integer skipOrPostPone,Integer postPoneCount,ArrayList<HashMap<String, String>> selectedUsers)throws Exception {
          Hashtable<String, Object> shutdownHash = new Hashtable<String, Object>();
            shutdownHash.put("clients", clients);
            shutdownHash.put("operation", operation);
            shutdownHash.put("shutdownMode", mode);
            shutdownHash.put("shutdownTimeout", timeOut);
            shutdownHash.put("shutdownMessage", message);
            shutdownHash.put("shutdownMessageTitle", messageTitle);
            shutdownHash.put("skipEnabled", skipModeEnabled);
            shutdownHash.put("onDemand", onDemand);
            shutdownHash.put("loginID", loginID);
            shutdownHash.put("owner", userName);
            shutdownHash.put("isAdminUser", isAdmin);
            shutdownHash.put("postPoneEnabled", postPoneEnabled);
            shutdownHash.put("skipOrPostPone", skipOrPostPone);
            shutdownHash.put("postPoneCount", postPoneCount);
            if(selectedUsers != null)
                shutdownHash.put("selectedUsers", selectedUsers);
            shutdownHash.put("customerID",CustomerInfoUtil.getInstance().getCustomerId());

            LOGGER.log(Level.INFO, "Going to call Remote Shutdown Task for clients : {0}", clients);
            RemoteResourceUtil.stopShutdownAction = false;
            RemoteShutdownTaskExecutor.executeTaskNow(shutdownHash);
            LOGGER.log(Level.INFO, "Remote Shutdown Task for clients : {0} has been initiated", clients);
    }
    
    /**
     * Rebuilds relation rows from the user's temp rows written by getTaskDetailsAndPopulateForm.
     * Each computer is resolved by name, domain and customer to a managed resource ID, and a row
     * keeping its CUSTOM_GROUP_ID and STATUS is added to the caller's DataObject, which this
     * method does not save. Unresolved computers are skipped. The temp rows are deleted here right
     * away, before the caller saves.
     */
    public void updateOldTaskComputersDetails(DataObject remoteShutdownTaskDO, Long userID, Long taskId){
        try {
            String computerName;
            String domainName;
            Long taskCustomerID;
            Criteria crit = new Criteria(Column.getColumn("CmptsAddedForShutdownTask", "LOGON_USER_ID"), userID, 0);
            DataObject dataObject = SyMUtil.getPersistence().get("CmptsAddedForShutdownTask", crit);
            Iterator iterator = dataObject.getRows("CmptsAddedForShutdownTask");
            while (iterator.hasNext()) {
                Row tempRow = (Row) iterator.next();
                computerName = (String) tempRow.get("COMPUTER_NAME");
                domainName = (String) tempRow.get("DOMAIN_NAME");
                taskCustomerID = (Long) tempRow.get("CUSTOMER_ID");
                String uniqueValue = null;
                Integer osPlatForm = null;
                Computer computerObj = new Computer(computerName, domainName, taskCustomerID, uniqueValue, osPlatForm);
                Long resourceId = SoMComputerUtil.getInstance().getManagedCompResourceId(computerObj);
                LOGGER.log(Level.INFO, "Resource ID : {0}", resourceId);
                if (resourceId != null) {
                    Row taskToRelRow = new Row("RmtShtdwnTaskToResourceRel");
                    taskToRelRow.set("TASK_ID", taskId);
                    taskToRelRow.set("RESOURCE_ID", resourceId);
                    taskToRelRow.set("CUSTOM_GROUP_ID", tempRow.get("CUSTOM_GROUP_ID"));
                    taskToRelRow.set("STATUS", tempRow.get("STATUS"));
                    remoteShutdownTaskDO.addRow(taskToRelRow);
                }
            }
            DataAccess.delete("CmptsAddedForShutdownTask", crit);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Adds one TaskToCustomGroupRel row per group ID to the caller's DataObject without saving it;
     * elements are stored as given.
     */
    public void addOldCGTask(DataObject remoteShutdownTaskDO, Long taskId, List cgListTCG){
        try {
            Row taskTCGRow;
            Iterator<Long> cgListIt = cgListTCG.iterator();
            while (cgListIt.hasNext()) {
                taskTCGRow = new Row("TaskToCustomGroupRel");
                taskTCGRow.set("TASK_ID", taskId);
                taskTCGRow.set("GROUP_RESOURCE_ID", cgListIt.next());
                remoteShutdownTaskDO.addRow(taskTCGRow);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Checks whether existing task for remote shutdown still in progress 
     * @throws DataAccessException
     * @return "true" if task in progress else "false"
     */
    public String isTaskInProgress() throws DataAccessException {
        // Runs the same query as setShutdownTaskInitStatus but returns "true" or "false" as text
        // and lets a DataAccessException reach the caller.
        LOGGER.log(Level.INFO, "Entering RemoteShutdownUtil : isTaskInProgress() method");
        String inProgress = "false";
        Criteria typeCrit = new Criteria(Column.getColumn("TaskDetails", "TYPE"), Integer.valueOf(103), 0);
        Criteria statusCrit = new Criteria(Column.getColumn("TaskDetails", "STATUS"), new String("RUNNING"), 0);
        Criteria criteria = typeCrit.and(statusCrit);
        DataObject dobj = SyMUtil.getPersistence().get("TaskDetails", criteria);
        if (!dobj.isEmpty()) {
            inProgress = "true";
        }
        LOGGER.log(Level.INFO, "Entering RemoteShutdownUtil : isTaskInProgress() method");
        return inProgress;
    }
    
    
      /**
     * Method to get the current Deployment Count of Custom Group
     * @param customerGroupID
     * @return
     */
    public int getCGDeploymentsCount(Long customerGroupID) {
        // Counts distinct shutdown tasks for the current customer whose filter component value ID
        // equals the group ID as text, so group 205 matches "205". Callers whose role is not
        // Administrator see only tasks linked to their user ID. Any error, including a null role
        // when a user ID is known, gives 0.
        int deploymentCount = 0;
        //Join for RemoteShutdownTaskDetails TaskToUserRel. Task id
        //Join for RemoteShutdownTaskDetails and  FilterToTask. Available in FilterComponentValue
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RemoteShutdownTaskDetails"));
            Join taskToUserJoin = new Join("RemoteShutdownTaskDetails", "TaskToUserRel", new String[]{"TASK_ID"},
                    new String[]{"TASK_ID"}, 2);
            Join taskToCustomerJoin = new Join("RemoteShutdownTaskDetails", "TaskToCustomerRel", new String[]{"TASK_ID"},
                    new String[]{"TASK_ID"}, 2);
            Join filterToTaskJoin = new Join("RemoteShutdownTaskDetails", "FilterToTask", new String[]{"TASK_ID"},
                    new String[]{"TASK_ID"}, 2);
            Join filterToExpressionJoin = new Join("FilterToTask", "FilterExpression", new String[]{"FILTER_ID"},
                    new String[]{"FILTER_ID"}, 2);
            Join filterCompExprToFilterExprJoin = new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"},
                    new String[]{"FILTER_EXPRESSION_ID"}, 2);
            Join filterCompValueJoin = new Join("FilterComponentExpr", "FilterComponentValue", new String[]{"FILTER_COMP_EXPR_ID"},
                    new String[]{"FILTER_COMP_EXPR_ID"}, 2);
            selectQuery.addJoin(taskToUserJoin);
            selectQuery.addJoin(taskToCustomerJoin);
            selectQuery.addJoin(filterToTaskJoin);
            selectQuery.addJoin(filterToExpressionJoin);
            selectQuery.addJoin(filterCompExprToFilterExprJoin);
            selectQuery.addJoin(filterCompValueJoin);
            Long customerID = com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().getCustomerId();
            Criteria criteria = new Criteria(Column.getColumn("TaskToCustomerRel", "CUSTOMER_ID"), customerID, 0);
            Criteria customGroupCriteria = new Criteria(Column.getColumn("FilterComponentValue", "ID"), String.valueOf(customerGroupID), 0);
            criteria = criteria.and(customGroupCriteria);
            //If user is  not admin
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            String role = DMUserHandler.getRoleForUser(loginID);
            if (userID != null && !role.equalsIgnoreCase("Administrator")) {
                Criteria userCriteria = new Criteria(Column.getColumn("TaskToUserRel", "USER_ID"), userID, 0);
                criteria = criteria.and(userCriteria);
            }
            selectQuery.setCriteria(criteria);
            //Aliasing the column
            Column shutdownTaskAlias = new Column("RemoteShutdownTaskDetails", "TASK_ID");
            shutdownTaskAlias.setColumnAlias("ShutdownCount");
            selectQuery.addSelectColumn(shutdownTaskAlias);
            selectQuery.setDistinct(true);
            DataObject dataObject = DataAccess.get(selectQuery);
            deploymentCount = (!dataObject.isEmpty()) ? dataObject.size("RemoteShutdownTaskDetails") : 0;

        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "RemoteShutdownUtil : Exception in getCGDeploymentsCount -> {0}", new Object[]{exp});
        }
        return deploymentCount;
    }
    
    /**
     * Administrators and ToolsAdmin users may access any task. Other users may access only a task
     * whose TaskToUserRel LAST_MODIFIED_BY equals their user ID.
     */
    public Boolean isTaskAccessibleForUser(String taskID, HttpServletRequest request) throws Exception {
        Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
        String userRole = DCCoreUserHandler.getRoleForUser(loginId);
        if(!userRole.equalsIgnoreCase("Administrator") && !userRole.equalsIgnoreCase("ToolsAdmin")){
            DataObject dataObject = SyMUtil.getCachedPersistence().get("TaskToUserRel", new Criteria(Column.getColumn("TaskToUserRel", "TASK_ID"), taskID, 0));
            Row taskDetailRow = dataObject.getRow("TaskToUserRel");
            Long taskModifiedUserID = (Long) taskDetailRow.getLong("LAST_MODIFIED_BY");
            return userID.equals(taskModifiedUserID);
        }
        return true;
    }
    
    /***
     * On Demand and Shutdown task with taskID = 0
     * Scheduled shutdown tasks taskID != 0
     * **/
    public static void updateShutdownResourceNotReachable (Long resourceId, Long taskID, String remarks ) throws DataAccessException{
        // Sets STATUS 3, which the summaries show as a failure, and stores remarks exactly as
        // given. As an update it changes only existing rows, so a resource without a row gets no
        // record. A null taskID throws when it is unboxed.
        if(taskID != 0){
            /***Scheduled shutdown task table update***/
            UpdateQuery query = new UpdateQueryImpl("RmtShtdwnTaskToResourceRel");
            // The criteria holds RESOURCE_ID and TASK_ID, so only the row of taskID is marked.
            query.setCriteria(new Criteria(Column.getColumn("RmtShtdwnTaskToResourceRel","RESOURCE_ID"), resourceId, 0).and(new Criteria(Column.getColumn("RmtShtdwnTaskToResourceRel","TASK_ID"), taskID, 0)));
            query.setUpdateColumn("STATUS", new Integer(3));
            query.setUpdateColumn("REMARKS", remarks);
            SyMUtil.getPersistence().update(query);
        } else{
            /***On Demand shutdown table update***/
            UpdateQuery query = new UpdateQueryImpl("ResourceShutdownStatus");
            query.setCriteria(new Criteria(Column.getColumn("ResourceShutdownStatus","RESOURCE_ID"), resourceId, 0));
            query.setUpdateColumn("STATUS", new Integer(3));
            query.setUpdateColumn("REMARKS", remarks);
            SyMUtil.getPersistence().update(query);
        }
    }
    
}
