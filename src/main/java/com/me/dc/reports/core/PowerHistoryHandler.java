/*
 * Records agent-reported power events (boot, resume, shutdown, hibernate/standby and periodic
 * refresh) as per-day history rows, and reads and toggles the per-customer power-report settings.
 * Agent data arrives as a ';' / ',' / '=' string, a JSON payload or an AgentParams XML document.
 * The parsers build a Properties holding "systemProperties" and an "eventPropertyList";
 * updateEventList resolves the managed resource id and sends each event, in list order, to
 * fillStartupData or fillShutdownData. Two history tables are kept in step:
 * ComputerPowerEvtHistory treats hibernate/standby as off, while ComputerUpTimeHistory keeps it as
 * running. SystemContactDetails.LAST_CONTACT_TIME is the shared cursor: each accepted event sets
 * it and the open history rows' PREVIOUS_EVENT_ID to the same time, which is how getLastUpdatedDO
 * finds those rows again. Any event not later than that cursor is dropped.
 */
package com.me.dc.reports.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMComputerUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.report.PowerTimeObject;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.som.core.Computer;
import com.me.dc.som.core.DcMetaDataObject;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * This class is to update or check the computer power status
 */
public class PowerHistoryHandler
{
    /**
     * Lazily created single instance handed out by getInstance; its instance fields hold only
     * fixed name strings, so every caller can share it.
     */
    private static PowerHistoryHandler powerHistory = null;
    /**
     * 86,399,999 ms, the last millisecond of a day as an offset from a row's DATE. It is written
     * as SHUTDOWN_TIME on a day row that ran past midnight, and getDetailForDate uses it to tell
     * such full-day rows apart from rows still running.
     */
    private static final long MAX_DAY_TIME = (24*60*60*1000)-1;
    /**
     * 86,400,000 ms. fillEventTables divides by it to count whole days between a row's DATE and a
     * new event, and adds it to DATE for each generated row.
     */
    private static final long COMPLETE_DAY_TIME = (24*60*60*1000);
    /**
     * EVENT_TYPE values written to history rows. BOOTUP and RESUME mark rows opened by
     * fillStartupData; AUTOFIL_BOOT marks rows that fillEventTables generates for the days after
     * the first when a session crosses midnight.
     */
    private static final int BOOTUP = 2;
    private static final int RESUME = 3;
    private static final int AUTOFIL_BOOT = 4;
 
    private static final String CURRENT_EVENT_TIME = "currentEventTime";
    private static final String PAST_EVENT_TIME = "pastEventTime";
    private static final String TYPE = "type";
    
    
    /**
     * Keys recognised case-insensitively by getPowerProperties as identifying the computer rather
     * than an event. They are stored under these exact spellings so that updateEventList can read
     * them back.
     */
    private static final String COMPUTER_NAME = "computerName";
    private static final String DOMAIN_NAME = "domainName";
    private static final String CUSTOMER_ID = "customerId";
    private static final String UNIQUE_VALUE = "uniqueValue";
   
    
    /**
     * Event names matched case-sensitively against an event's EventType. The first two open a
     * session through fillStartupData and the last two close one through fillShutdownData;
     * updateEventList skips any other name.
     */
    private static final String BOOTUP_EVT = "BootUp";
    private static final String RESUM_HBR_STBY_EVT = "ResumeHibernateOrStandby";
    private static final String SHUTDOWN_EVT = "ShutDown";
    private static final String HBR_STBY_EVT  = "HibernateOrStandby";
    
    /**
     * Values of the "eventStatus" entry that getPowerProperties adds to each parsed event.
     * CURR_EVENT marks the event taken from the final segment of the input string, and PRE_EVENT
     * marks all earlier ones.
     */
    private static final int CURR_EVENT = 0;
    private static final int PRE_EVENT = 1;
    
    /**
     * EVENT_STATUS of a history row just opened by a boot or resume. getDetailForDate leaves such
     * rows out until fillEventTables sets RUNNING or SHUTDOWN.
     */
    private static final int INCOMPLETE_EVENT = -1; 
    
    /**
     * EVENT_STATUS set by fillEventTables. SYSTEM_RUNNING means the machine was still on at the
     * row's SHUTDOWN_TIME. SYSTEM_SHUTDOWN means a shutdown, or a hibernate in the event history
     * table, ended the row; such a row is never extended again.
     */
    public static final int SYSTEM_RUNNING = 5; 
    public static final int SYSTEM_SHUTDOWN = 6; 
    
    String className = PowerHistoryHandler.class.getName();

    /**
     * Shared by all methods. isPowerReportEnabled and togglePowerReport reassign it to the logger
     * of the same name.
     */
    public static Logger logger  = Logger.getLogger("PowerReportLogger");
    String sourceClass = "PowerHistoryHandler";
    
    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized PowerHistoryHandler getInstance()
    {
        if(powerHistory == null )
        {
            powerHistory =  new PowerHistoryHandler();
        }
        return powerHistory;
    }
    
    /**
     * Parses events separated by ';', each a ',' list of key=value pairs, for example
     * "EventType=BootUp,CurrentTime=T1;computerName=PC1,domainName=D1". The result holds
     * "eventPropertyList", an ArrayList of per-event Properties, and "systemProperties". Any
     * exception is logged and whatever was built so far is returned, so either key may be missing
     * from the result.
     */
    public Properties getPowerProperties(String propertyString)
    {
        String sourceMethod = "getPowerProperties";
        Properties allProperties = new Properties();
        Properties systemProperties = new Properties();
        String currentProcessString="";
        try
        {
            propertyString = propertyString.trim();
            // Keeps the whole input for the error message, because propertyString is reassigned to
            // each segment as it is parsed.
            currentProcessString = propertyString;
            SyMLogger.info(logger, sourceClass, sourceMethod, "Starter parsing string : "+propertyString);
            ArrayList propertSequenceList = new ArrayList();
            // String.split drops trailing empty strings, so a trailing ';' adds no segment. A
            // leading or doubled ';' does produce an empty segment: it is skipped but still
            // counted in numberOfEvents.
            String[] eventTokens = propertyString.split(";");
            int numberOfEvents = eventTokens.length;
            int count = 0;
            for(int eventPosition=0;eventPosition<numberOfEvents;eventPosition++)
            {
                String eventString = eventTokens[eventPosition];
                propertyString = eventString;
                SyMLogger.info(logger, sourceClass, sourceMethod, "Current substring processed : "+eventString);
                eventString = eventString.trim();
                if(!eventString.equals(""))
                {
                    boolean isSystemProperty = false;
                    // count numbers only the non-empty segments; it is compared with
                    // numberOfEvents below to detect the last segment.
                    count++;
                    String[] eventProps = eventString.split(",");
                    int propSize = eventProps.length;
                    Properties eventProperty = new Properties();
                    for(int propPos=0;propPos<propSize;propPos++)
                    {
                        String eventPropertyStr = eventProps[propPos];
                        // A value containing '=' is cut at the second '=', so "k=a=b" stores only
                        // "a". A value of exactly "NULL", checked before trimming, is dropped.
                        String[] keyValue = eventPropertyStr.split("=");
                        if (keyValue != null && keyValue.length >= 2 && !keyValue[1].equals("NULL")) {
                            keyValue[0] = keyValue[0].trim();
                            keyValue[1] = keyValue[1].trim();
                            // Any one of the four identifying keys makes the whole segment the
                            // system segment. Its other pairs go into eventProperty, which is then
                            // not added to the list. If several segments carry the same key, the
                            // later value overwrites the earlier one.
                            if (keyValue[0].equalsIgnoreCase(COMPUTER_NAME) || keyValue[0].equalsIgnoreCase(DOMAIN_NAME) || keyValue[0].equalsIgnoreCase(CUSTOMER_ID) || keyValue[0].equalsIgnoreCase(UNIQUE_VALUE)) {
                                systemProperties.put(keyValue[0].equalsIgnoreCase(COMPUTER_NAME) ? COMPUTER_NAME : keyValue[0].equalsIgnoreCase(DOMAIN_NAME) ? DOMAIN_NAME : keyValue[0].equalsIgnoreCase(CUSTOMER_ID) ? CUSTOMER_ID : UNIQUE_VALUE, keyValue[1]);
                                isSystemProperty = true;
                            }
                            else {
                                eventProperty.put(keyValue[0], keyValue[1]);
                            }
                        }
                        else if (eventPropertyStr.indexOf("LastEventTime") != -1) {
                            eventProperty.put("LastEventTime", "0");
                        }
                    }
                    if(!isSystemProperty)
                    {
                        Integer eventStatus = new Integer(PRE_EVENT);
                        // True only when every segment is non-empty and this is the last one. For
                        // "A;B;sys", count reaches 3 on the system segment, which is not added, so
                        // A and B both stay PRE_EVENT. For "A;;B", count never reaches 3.
                        if(count == numberOfEvents)
                        {
                            eventStatus = new Integer (CURR_EVENT);
                        }
                        eventProperty.put("eventStatus", eventStatus);
                        propertSequenceList.add(eventProperty);
                    }
                }
            }
            allProperties.put("eventPropertyList",propertSequenceList);
            // Without a customerId, the default customer is filled in on non-MSP installations. On
            // MSP it stays missing, so Long.decode in updateEventList fails and that update is
            // logged and skipped.
            String custId = (String)systemProperties.get(CUSTOMER_ID);
            if(custId == null){
                CustomerInfoUtil customerInfoUtil = CustomerInfoUtil.getInstance();
                if(!customerInfoUtil.isMSP()) {
                    Long customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
                    systemProperties.put(CUSTOMER_ID,customerID.toString());
                }else {
                    SyMLogger.info(logger, sourceClass, sourceMethod, "This is DC MSP installation. Customer ID is null while processing Power Data!!!");
                }
            }
            allProperties.put("systemProperties",systemProperties);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Property obtained after parsing : "+allProperties);
        }
        catch(Exception e)
        {
            SyMLogger.error(logger,sourceClass,sourceMethod,"Error while parsing section : "+propertyString+" in string : "+currentProcessString,e);
        }
        return allProperties;
    }
    
    /**
     * Builds the same two-key structure from JSON: a "system_properties" object plus an "Events"
     * array whose entries give EventType, CurrentTime, LastEventType and LastEventTime. Unlike
     * getPowerProperties, it adds no eventStatus and no default customer. A missing key or wrong
     * type is logged and rethrown wrapped, so no partial result reaches the caller.
     */
    public Properties getPowerPropertiesFromJSONPayload(String propertyString)throws Exception{
        Properties allProperties = new Properties();
        Properties systemProperty = new Properties();
        ArrayList eventProperties = new ArrayList();
        String sourceMethod = "getPowerPropertiesFromJSONPayload";
        try{
            JSONObject jsonObject = new JSONObject(propertyString);
            // Both collections are placed in the result first and then filled in place.
            allProperties.put("systemProperties", systemProperty);
            allProperties.put("eventPropertyList",eventProperties);
            JSONObject systemProps = (JSONObject) jsonObject.get("system_properties");
            systemProperty.put(COMPUTER_NAME, systemProps.get("computerName"));
            systemProperty.put(DOMAIN_NAME, systemProps.get("domainName"));
            // customerId and OS_PLATFORM go through toString so that updateEventList can read them
            // as Strings whatever JSON type arrived. The unique value is read from the key
            // "UNIQUE_VALUE".
            systemProperty.put(CUSTOMER_ID, systemProps.get("customerId").toString());
            systemProperty.put(UNIQUE_VALUE, systemProps.get("UNIQUE_VALUE"));
            systemProperty.put("OS_PLATFORM", systemProps.get("OS_PLATFORM").toString());
            JSONArray eventProps = (JSONArray) jsonObject.get("Events");
            Iterator itr = eventProps.iterator(); 
            while(itr.hasNext()){
                JSONObject event = (JSONObject) itr.next();
                Properties eventProp = new Properties();
                eventProp.put("EventType", event.get("EventType"));
                eventProp.put("CurrentTime", event.get("CurrentTime").toString());
                eventProp.put("LastEventType", event.get("LastEventType"));
                eventProp.put("LastEventTime", event.get("LastEventTime").toString());
                eventProperties.add(eventProp);
            }
        }
        catch(Exception ex){
            // Logs the raw payload and rethrows, whereas getPowerProperties logs and returns what
            // it has.
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Error while parsing JSON payload in power report post processor : {0}", new Object[] { propertyString });
            throw new Exception(ex);
        }
        return allProperties;
    }
    
    /**
     * Looks up the managed computer's resource id from name, domain, customer, unique value and
     * optional OS platform. It stores the id as "resourceId" in the system properties and passes
     * the event list to the list overload. An unknown computer is only logged. Any failure, such
     * as a missing customerId or a non-numeric customerId or OS_PLATFORM, is logged and nothing is
     * written.
     */
    public void updateEventList(Properties systemEventProperty)
    {
        String sourceMethod = "updateEventList";
        try
        {
            ArrayList eventPropertyList = (ArrayList)systemEventProperty.get("eventPropertyList");
            Properties systemPropert = (Properties)systemEventProperty.get("systemProperties");
            String domainName = (String)systemPropert.get(DOMAIN_NAME);
            String computerName = (String)systemPropert.get(COMPUTER_NAME);
            Long customerId = Long.decode((String)systemPropert.get(CUSTOMER_ID));
            String uniqueValue = (String)systemPropert.get(UNIQUE_VALUE);
            String osPlatFormStr =systemPropert.getProperty("OS_PLATFORM");
            Integer osPlatForm =null;
            if(osPlatFormStr!=null) {
                osPlatForm =Integer.parseInt(osPlatFormStr);
            }
            Computer computerObj = new Computer(computerName,domainName,customerId,uniqueValue,osPlatForm);
            Long resourceId = SoMComputerUtil.getInstance().getManagedCompResourceId(computerObj);
            if(resourceId != null)
            {
                // Must be set before dispatching, because every fill method reads the resource id
                // back from this entry.
                systemPropert.put("resourceId", resourceId);
                SyMLogger.info(logger,sourceClass,sourceMethod,"Updating system : "+systemPropert);
                updateEventList(eventPropertyList,systemPropert,customerId);
            }
            else
            {
                SyMLogger.info(logger,sourceClass,sourceMethod,"Cannot find resource in som - domain:"+domainName+" computer:"+computerName);
                SyMLogger.info(logger,sourceClass,sourceMethod,"Property received : "+systemEventProperty);
            }
        }
        catch(Exception e)
        {
            SyMLogger.error(logger,sourceClass,sourceMethod,"Exception occured while updating property : "+systemEventProperty,e);
        }
    }
    
    /**
     * Loads only the resource's SystemContactDetails row, without history rows. fillStartupData
     * uses it on boot, when a new uptime row is added rather than an open one continued. It
     * returns null on error, which makes fillStartupData fail and log.
     */
    private DataObject lastUpdatedTimes(Properties systemProperty)
    {
        String sourceMethod = "lastUpdatedTimes";
        DataObject dataObj = null;
        try
        {
            Long resourceId = (Long)systemProperty.get("resourceId");
            Column col = Column.getColumn("SystemContactDetails", "RESOURCE_ID");
            Criteria criteria = new Criteria(col, resourceId, QueryConstants.EQUAL);
            dataObj = SyMUtil.getPersistence().get("SystemContactDetails", criteria);
        }
        catch(Exception e)
        {
            SyMLogger.error(logger,sourceClass,sourceMethod,"Getting data from SystemContactDetails , system : "+systemProperty,e);
        }
     return dataObj;
    }
    
    /**
     * Loads the resource's SystemContactDetails row together with its open history rows. The left
     * joins match a history row whose PREVIOUS_EVENT_ID and RESOURCE_ID equal the contact row's
     * LAST_CONTACT_TIME and RESOURCE_ID, so only rows linked by the last accepted event come back.
     * An empty result means no contact row exists; null means the query failed.
     */
    private DataObject getLastUpdatedDO(Properties systemProperty)
    {
        String sourceMethod = "getLastUpdatedDO";
        DataObject dataObj = null;
        SelectQuery selectQry = null;
        try
        {
            Long resourceId = (Long)systemProperty.get("resourceId");
            Column col = Column.getColumn("SystemContactDetails", "RESOURCE_ID");
            Criteria criteria = new Criteria(col, resourceId, QueryConstants.EQUAL);
            selectQry = new SelectQueryImpl(Table.getTable("SystemContactDetails"));   
            // A null table name with "*" selects every column of all joined tables, so the rows
            // can be changed and written back whole.
            selectQry.addSelectColumn(Column.getColumn(null, "*"));
            selectQry.addJoin(new Join("SystemContactDetails", "ComputerPowerEvtHistory", new String[] { "LAST_CONTACT_TIME", "RESOURCE_ID" },new String[] { "PREVIOUS_EVENT_ID", "RESOURCE_ID" }, Join.LEFT_JOIN));
            selectQry.addJoin(new Join("SystemContactDetails", "ComputerUpTimeHistory", new String[] { "LAST_CONTACT_TIME", "RESOURCE_ID" },new String[] { "PREVIOUS_EVENT_ID", "RESOURCE_ID" }, Join.LEFT_JOIN));
            selectQry.setCriteria(criteria);
            dataObj = SyMUtil.getPersistence().get(selectQry);
            SyMLogger.debug(logger,sourceClass,sourceMethod,"Data object returned from getLastUpdatedDO : "+dataObj);
        }
        catch(Exception e)
        {
            SyMLogger.error(logger,sourceClass,sourceMethod,"Exception while fetching Latest Rows. Resource ID : "+systemProperty.get("resourceId"),e);
        }
     return dataObj;
    }
    
    /**
     * Opens a session for a boot or a resume, and always adds a new ComputerPowerEvtHistory row.
     * ComputerUpTimeHistory gets a new row only on boot; on resume its open row is re-linked to
     * the new time, so uptime carries on across hibernate or standby. The contact row is created
     * if missing and moved to the event time, then everything is persisted in one update. An event
     * not later than the stored contact time is dropped and nothing is written.
     */
    private void fillStartupData(Properties systemProperty,PowerTimeObject currentTime,String eventType)
    {
        String sourceMethod = "fillStartupData";
        try
        {
            Long resourceId = (Long)systemProperty.get("resourceId");
            DataObject dataObject = null;
            Row newEvtRow;
            Row newUptimeRow;
            Row contactRow;
            
            // BOOTUP unless the event is a resume; stored as EVENT_TYPE on the new rows.
            int event = BOOTUP; 
            SyMLogger.debug(logger,sourceClass,sourceMethod,"Start up type : "+eventType+" - from system : "+systemProperty);
            if(eventType.equals(RESUM_HBR_STBY_EVT))
            {
                event = RESUME;
                // Needs the joined rows, because the open uptime row can only be found through its
                // PREVIOUS_EVENT_ID link.
                dataObject = getLastUpdatedDO(systemProperty);
                
                Row upTimeRow = dataObject.getRow("ComputerUpTimeHistory");
                if(upTimeRow != null)
                {
                    // Pointing PREVIOUS_EVENT_ID at the new event time keeps this row open, since
                    // the contact row's LAST_CONTACT_TIME is set to the same value below.
                    upTimeRow.set("PREVIOUS_EVENT_ID", currentTime.completeEventTimeLong);
                    dataObject.updateRow(upTimeRow);
                }
                else
                {
                    // With no open uptime row, a resume adds nothing to the uptime table; only a
                    // boot starts one there.
                    SyMLogger.info(logger,sourceClass,sourceMethod,"ComputerUpTimeHistory empty : boot up is required to start filling");
                }
            }
            else
            {
                // Empty when the resource has no contact row, in which case one is created below.
                // The new uptime row stays INCOMPLETE_EVENT until a later shutdown, hibernate or
                // refresh fills it.
                dataObject = lastUpdatedTimes(systemProperty);
                newUptimeRow = new Row("ComputerUpTimeHistory");
                newUptimeRow.set("RESOURCE_ID", resourceId);
                // BOOTUP_TIME is an offset from DATE, since getDetailForDate adds the two to get
                // the boot instant. LAST_CONTACT_TIME starts at the same offset.
                newUptimeRow.set("DATE", currentTime.eventDateLong);
                newUptimeRow.set("BOOTUP_TIME", currentTime.eventTimeLong);
                newUptimeRow.set("LAST_CONTACT_TIME", currentTime.eventTimeLong);
                newUptimeRow.set("PREVIOUS_EVENT_ID", currentTime.completeEventTimeLong);
                newUptimeRow.set("EVENT_STATUS",new Integer(INCOMPLETE_EVENT));
                newUptimeRow.set("EVENT_TYPE",new Integer(event));
                dataObject.addRow(newUptimeRow);
            }
            // A resource seen for the first time gets a contact row here, and the stale-time check
            // is skipped because there is no earlier time to compare.
            if(!dataObject.containsTable("SystemContactDetails"))
            {
                Row newContactRow = new Row("SystemContactDetails");
                newContactRow.set("RESOURCE_ID", resourceId);
                dataObject.addRow(newContactRow);
            }
            else
            {
               Row checkTime = dataObject.getRow("SystemContactDetails");
               Long lastUpdateTime =  (Long)checkTime.get("LAST_CONTACT_TIME");
               long longTime = lastUpdateTime.longValue();
               // Rejects events at or before the last accepted one, such as a replayed or
               // out-of-order report. Returning here discards the rows already added or changed in
               // memory, because nothing has been persisted yet.
               if(longTime >= currentTime.completeEventTime)
               {
                   SyMLogger.info(logger,sourceClass,sourceMethod,"Time received is less than time in db : verify request string - system : "+systemProperty+" Last Updated Time in DB: "+longTime+" Current Event Time: "+currentTime.completeEventTime);
                   return;
               }
            }
            
            contactRow = dataObject.getRow("SystemContactDetails");
            // The contact row's LAST_CONTACT_TIME and the new rows' PREVIOUS_EVENT_ID get the same
            // value, which lets getLastUpdatedDO find these rows on the next event.
            // SYSTEM_START_TIME records the latest boot or resume.
            contactRow.set("LAST_CONTACT_TIME", currentTime.completeEventTimeLong);
            contactRow.set("SYSTEM_START_TIME", currentTime.completeEventTimeLong);
            dataObject.updateRow(contactRow);
            
            newEvtRow = new Row("ComputerPowerEvtHistory");
            newEvtRow.set("RESOURCE_ID", resourceId);
            newEvtRow.set("DATE", currentTime.eventDateLong);
            newEvtRow.set("BOOTUP_TIME", currentTime.eventTimeLong);
            newEvtRow.set("LAST_CONTACT_TIME", currentTime.eventTimeLong);
            newEvtRow.set("PREVIOUS_EVENT_ID", currentTime.completeEventTimeLong);
            newEvtRow.set("EVENT_TYPE",new Integer(event));
            newEvtRow.set("EVENT_STATUS",new Integer(INCOMPLETE_EVENT));
            dataObject.addRow(newEvtRow);
            // A single update writes the contact row and every new or changed history row
            // together.
            SyMUtil.getPersistence().update(dataObject);
        }
        catch(Exception e)
        {
            SyMLogger.error(logger,sourceClass, sourceMethod,"Exception in fillStartupData for system : "+systemProperty+" currentTime : "+currentTime+" eventType : "+eventType,e);
        }
    }
    
    /**
     * Applies the events in list order. Each accepted event advances LAST_CONTACT_TIME, so an
     * event timed earlier than one before it in the list is dropped. Types other than the four
     * known names are skipped. An exception raised in this loop, such as a missing EventType,
     * stops processing of the remaining events.
     */
    public void updateEventList(ArrayList powerPropList,Properties systemProperty,Long customerId)
    {
        String sourceMethod = "updateEventList";
        try
        {
            Long resourceId = (Long)systemProperty.get("resourceId");
            Iterator iter = powerPropList.iterator();
            while(iter.hasNext())
            {
                Properties powerProperty = (Properties)iter.next();
                SyMLogger.info(logger,sourceClass,sourceMethod,"Property being updated : "+powerProperty);
                String eventType = (String)powerProperty.get("EventType");
                // Only CurrentTime is parsed, by PowerTimeObject; keys such as LastEventType are
                // not read on this path.
                PowerTimeObject currentTime = new PowerTimeObject((String)powerProperty.get("CurrentTime"));
                if(eventType.equals(BOOTUP_EVT) || eventType.equals(RESUM_HBR_STBY_EVT))
                {
                    fillStartupData(systemProperty,currentTime,eventType);
                }
                else if(eventType.equals(SHUTDOWN_EVT) || eventType.equals(HBR_STBY_EVT))
                {
                    fillShutdownData(systemProperty,currentTime,eventType,customerId);
                }
            }
        }
        catch(Exception e)
        {
            SyMLogger.error(logger,sourceClass,sourceMethod,"Exception in updating the system : "+systemProperty+" - event list : "+powerPropList,e);
        }
    }
    
    /**
     * Closes the open session for a shutdown or hibernate/standby. On shutdown both tables end as
     * SYSTEM_SHUTDOWN. On hibernate the uptime table is only extended as running ("update") while
     * the event history table is closed. The uptime table is filled first and, through &&, the
     * event table is skipped if that fails. The contact time advances and changes are persisted
     * only when both succeed; otherwise the in-memory changes are dropped.
     */
    private void fillShutdownData(Properties systemProperty,PowerTimeObject currentTime,String eventType,Long customerId)
    {
       String sourceMethod= "fillShutdownData";
       try
       {
            Long resourceId = (Long)systemProperty.get("resourceId");
            DataObject lastUpdateData = getLastUpdatedDO(systemProperty);
            // An empty result means the resource has no contact row, so no boot was ever recorded
            // for it.
            if(lastUpdateData.isEmpty())
            {
                SyMLogger.info(logger,sourceClass,sourceMethod,"No rows present to update shutdown/hibernate - system : "+systemProperty);
                return;
            }
            Row timeRow = lastUpdateData.getRow("SystemContactDetails");
            long savedTime = ((Long)timeRow.get("LAST_CONTACT_TIME")).longValue();
            // Same stale-event rule as fillStartupData: an event not later than LAST_CONTACT_TIME
            // changes nothing.
            if(savedTime >= currentTime.completeEventTime)
            {
                SyMLogger.info(logger,sourceClass,sourceMethod,"Time received -> "+new Date(currentTime.completeEventTime)+" Time in db -> "+new Date(savedTime)+" : Received time is less than or equal to time in db : Time wont be updated - system : "+systemProperty);
            }
            else
            {
                boolean updateCompleted = true ;
                if (eventType != null && eventType.equals(SHUTDOWN_EVT)) {
                    updateCompleted = (updateCompleted && fillEventTables(lastUpdateData, currentTime, eventType, "ComputerUpTimeHistory"));
                }
                else {
                    updateCompleted = (updateCompleted && fillEventTables(lastUpdateData, currentTime, "update", "ComputerUpTimeHistory"));
                }
                updateCompleted = updateCompleted && fillEventTables(lastUpdateData,currentTime,eventType,"ComputerPowerEvtHistory");
                if(updateCompleted)
                {
	                timeRow.set("LAST_CONTACT_TIME", currentTime.completeEventTimeLong);
	                lastUpdateData.updateRow(timeRow);
                        SyMUtil.getPersistence().update(lastUpdateData);
                        // A successful shutdown record clears the customer's POWER_MGM_NO_DATA
                        // message.
                        MessageProvider.getInstance().hideMessage("POWER_MGM_NO_DATA", customerId);
                }
                else
                {
                    SyMLogger.debug(logger,sourceClass,sourceMethod,"Updation failed : previous data :"+lastUpdateData+" system : "+systemProperty+" currentTime : "+currentTime+" eventType : "+eventType);
                }
            }
       }
       catch(Exception e)
       {
           SyMLogger.error(logger,sourceClass,sourceMethod,"Exception in filling shutdown data for system : "+systemProperty+" currentTime : "+currentTime+" eventType : "+eventType,e);
       }
    }
    
    /**
     * Extends the open row of tableName up to the event time, returning true on success and false
     * on any failure. SHUTDOWN_TIME and LAST_CONTACT_TIME are written as offsets from the row's
     * DATE. Within one day of DATE the row is updated in place. From 1 to 30 whole days later, the
     * old row is closed at MAX_DAY_TIME, a full-day row is generated for each day in between, and
     * a last row covers the event's day. Changes stay in lastUpdateData for the caller to persist.
     */
    private boolean fillEventTables(DataObject lastUpdateData,PowerTimeObject currentTime,String eventType,String tableName)
    {
        String sourceMethod = "fillEventTables";
        boolean updateCompleted = false;
        try
        {
            // No linked row in this table, as after a resume with no uptime row, counts as success
            // so the caller goes on with the other table.
            if(lastUpdateData == null || !lastUpdateData.containsTable(tableName))
            {
                return true;
            }
            Row evtRow = lastUpdateData.getRow(tableName);
            Long resourceId = (Long) evtRow.get("RESOURCE_ID");
            long completeDayTime = COMPLETE_DAY_TIME;
            long dateInRow = ((Long)evtRow.get("DATE")).longValue();
            long currentDiffTime = currentTime.completeEventTime - dateInRow;
            // Integer division counts whole days. With DATE = D and an event at D + 216,000,000
            // (2.5 days), currentDiffTime is 216,000,000 and noOfDaysDiff is 2.
            long noOfDaysDiff = currentDiffTime/completeDayTime;
            long dayCount = completeDayTime;
            Integer currentSystemStatus = new Integer(SYSTEM_RUNNING);
            // Only a real shutdown, or a hibernate in the event history table, ends the row as
            // SYSTEM_SHUTDOWN. "update", and hibernate in the uptime table, keep it
            // SYSTEM_RUNNING.
            if(eventType.equals(SHUTDOWN_EVT) || (eventType.equals(HBR_STBY_EVT) && tableName.equals("ComputerPowerEvtHistory")))
            {
                currentSystemStatus = new Integer(SYSTEM_SHUTDOWN);
            }
            Integer previousEventStatus = (Integer)evtRow.get("EVENT_STATUS");
            // A row already ended by a shutdown is never reopened or extended. For the uptime
            // table this returns false, so both callers abandon the whole update.
            if(previousEventStatus.equals(new Integer(SYSTEM_SHUTDOWN)))
            {
                SyMLogger.info(logger,sourceClass,sourceMethod,"Already received a shut down : Previous Event: "+previousEventStatus+" Current Event Status : "+currentSystemStatus+" Previous Event Time: "+(((Long)evtRow.get("DATE")).longValue()+((Long)evtRow.get("SHUTDOWN_TIME")).longValue()));
                // Only the event history row takes the new event id; the new event is discarded and the status stays shutdown
                if(tableName.equals("ComputerPowerEvtHistory"))
                {
                    updateCompleted = true;
                    evtRow.set("PREVIOUS_EVENT_ID", currentTime.completeEventTimeLong);
                    lastUpdateData.updateRow(evtRow);
                }
                return updateCompleted;
            
            }
            if(noOfDaysDiff == 0)
            {
                //Difference is in a single day
                evtRow.set("PREVIOUS_EVENT_ID", currentTime.completeEventTimeLong);
                // For example, DATE = D with an event at D + 36,000,000 sets SHUTDOWN_TIME and
                // LAST_CONTACT_TIME to 36,000,000 (ten hours after DATE). The new
                // PREVIOUS_EVENT_ID keeps the row open.
                evtRow.set("SHUTDOWN_TIME", new Long(currentDiffTime));
                evtRow.set("LAST_CONTACT_TIME", new Long(currentDiffTime));
                evtRow.set("EVENT_STATUS",currentSystemStatus);
                lastUpdateData.updateRow(evtRow);
            }
            else if(noOfDaysDiff >0 && noOfDaysDiff <31)
            {
                // difference spans 2 - 31 days
                Long lastUpdatedTimeLong = (Long) evtRow.get("PREVIOUS_EVENT_ID");
                // The in-between rows keep the old link value, so only the last row created below
                // matches the new contact time and is found as open next time.
                long dateEntry = dateInRow;
                // The old row now runs to the end of its day and stays SYSTEM_RUNNING, since the
                // machine was on past midnight.
                evtRow.set("SHUTDOWN_TIME", new Long(MAX_DAY_TIME));
                evtRow.set("EVENT_STATUS",new Integer(SYSTEM_RUNNING));
                lastUpdateData.updateRow(evtRow);
                noOfDaysDiff--; //already filled 1 day
                // difference if more than 1 day is there
                while(noOfDaysDiff >0)
                {
                    // Continuing the 2.5-day example: after the decrement noOfDaysDiff is 1, so
                    // one row is generated with DATE = D + 86,400,000, and dayCount ends at
                    // 172,800,000.
                    dateEntry = dateInRow + dayCount;
                    Row autoGenRow = new Row(tableName);
                    autoGenRow.set("RESOURCE_ID", resourceId);
                    autoGenRow.set("DATE", new Long(dateEntry));
                    autoGenRow.set("BOOTUP_TIME", new Long(0));
                    autoGenRow.set("SHUTDOWN_TIME", new Long(MAX_DAY_TIME));
                    autoGenRow.set("EVENT_TYPE", new Integer(AUTOFIL_BOOT));
                    autoGenRow.set("EVENT_STATUS",new Integer(SYSTEM_RUNNING));
                    autoGenRow.set("PREVIOUS_EVENT_ID", lastUpdatedTimeLong);
                    lastUpdateData.addRow(autoGenRow);
                    noOfDaysDiff--;
                    dayCount+=completeDayTime;
                }
                // latest day has to be filled
                dateEntry = dateInRow + dayCount;
                // The last row starts at offset 0 of the event's day. In the example its DATE is D
                // + 172,800,000 and SHUTDOWN_TIME is 216,000,000 − 172,800,000 = 43,200,000, with
                // the status taken from the event.
                long currentShutdownTime = currentTime.completeEventTimeLong- dateEntry;
                Row lastRow = new Row(tableName);
                lastRow.set("RESOURCE_ID", resourceId);
                lastRow.set("DATE", new Long(dateEntry));
                lastRow.set("BOOTUP_TIME", new Long(0));
                lastRow.set("SHUTDOWN_TIME", new Long(currentShutdownTime));    //boot up time is 00:00:00 always as auto shutdown
                lastRow.set("LAST_CONTACT_TIME",new Long(currentShutdownTime));  
                lastRow.set("EVENT_TYPE", new Integer(AUTOFIL_BOOT));        // it is auto generated one for shutdown
                lastRow.set("EVENT_STATUS", currentSystemStatus);
                lastRow.set("PREVIOUS_EVENT_ID", currentTime.completeEventTimeLong);
                lastUpdateData.addRow(lastRow);
                
            }
            else
            {
                // no of days diff is negative or >= 31
                SyMLogger.info(logger,sourceClass,sourceMethod,"Difference in day compared to existing data is invalid - noOfDaysDiff = "+noOfDaysDiff);
                // Caught below, so the method returns false and the caller writes nothing.
                throw new Exception();
            }
            updateCompleted = true;
        }
        catch(Exception e)
        {
            SyMLogger.error(logger,sourceClass,sourceMethod,"Exception while filling the event "+eventType+", Table:"+tableName+", Time:"+currentTime,e);
        }
        return updateCompleted;
    }
    
    /**
     * Handles a periodic refresh. powerEvt is a ',' list of key=value pairs, of which only
     * CurrentTime is used. Both open rows are extended as SYSTEM_RUNNING up to that time, event
     * history first and then uptime. The contact time advances and changes are persisted only when
     * both succeed. A pair without a value raises an exception that is logged, and nothing is
     * written.
     */
    public void updatePowerEvent(Properties systemProperty, String powerEvt) {
        String sourceMethod = "updatePowerEvent";
        try {
            Long resourceId = (Long) systemProperty.get("resourceId");
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Refresh event  : " + powerEvt);
            StringTokenizer tokens = new StringTokenizer(powerEvt, ",");
            Properties prop = new Properties();
            while (tokens.hasMoreTokens()) {
                String paramStr = tokens.nextToken();
                String[] paramValStr = paramStr.split("=");
                prop.put(paramValStr[0], paramValStr[1]);
            }
            String currentTimeStr = (String) prop.get("CurrentTime");
            if (currentTimeStr != null && resourceId != null) {
                DataObject lastUpdateData = getLastUpdatedDO(systemProperty);
                if (lastUpdateData != null && !lastUpdateData.isEmpty()) {
                    long lastUpdateTime;
                    boolean updateCompleted;
                    Row systemContactRow;
                    PowerTimeObject currentTime = new PowerTimeObject(currentTimeStr);
                    systemContactRow = lastUpdateData.getRow("SystemContactDetails");
                    lastUpdateTime = ((Long) systemContactRow.get("LAST_CONTACT_TIME")).longValue();
                    // Same stale-event rule as the other fill paths: nothing is changed for a time
                    // not after the stored one.
                    if (lastUpdateTime >= currentTime.completeEventTime) {
                        SyMLogger.info(logger, sourceClass, sourceMethod, "Time received -> " + currentTime + " || Time in db -> " + new Date(lastUpdateTime) + " : cannot be updated");
                        return;
                    }
                    updateCompleted = true;
                    updateCompleted = updateCompleted && fillEventTables(lastUpdateData, currentTime, "update", "ComputerPowerEvtHistory");
                    updateCompleted = updateCompleted && fillEventTables(lastUpdateData, currentTime, "update", "ComputerUpTimeHistory");
                    if (updateCompleted) {
                        systemContactRow.set("LAST_CONTACT_TIME", currentTime.completeEventTimeLong);
                        lastUpdateData.updateRow(systemContactRow);
                        SyMUtil.getPersistence().update(lastUpdateData);
                    }
                    else {
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "Failed to update refresh -> " + lastUpdateData);
                    }
                }
                else {
                    SyMLogger.info(logger, sourceClass, sourceMethod, "No startup entry for the resource -> " + resourceId);
                }
            }
            else {
                SyMLogger.info(logger, sourceClass, sourceMethod, "Resource id is empty or current time value is missing");
            }
        }
        catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in filling the 90 min data => " + powerEvt, e);
        }
    }

    
    /**
     * Reads an agent XML document whose AgentParams rows carry PARAM_NAME/PARAM_VALUE pairs; a
     * later row with the same name overwrites an earlier one. Only an APPLY_TYPE of POWERREFRESH,
     * in any case, is processed; when APPLY_TYPE is absent it stays "" and the document is
     * skipped. A non-numeric CUSTOMER_ID or RESOURCE_ID aborts the whole call with a logged
     * exception.
     */
    public void updatePowerEvent(String strXml) {
        String sourceMethod = "updatePowerEvent";
        try {
            // getBytes encodes with the platform default charset before the XML is parsed.
            DataObject dataObject = SyMUtil.convertXMLToDO(strXml.getBytes());
            Iterator iter = dataObject.getRows("AgentParams");
            String computerName = "";
            String netbiosName = "";
            String powerEvt = "";
            String applyType = "";
            Long customerId = null;
            Long resourceId = null;
            String uniqueValue = "";
            Integer osPlatForm =null;
            while (iter.hasNext()) {
                Row dataRow = (Row) iter.next();
                String paramName = (String) dataRow.get("PARAM_NAME");
                if (paramName == null) {
                    continue;
                }
                if (paramName.equals("NAME")) {
                    computerName = (String) dataRow.get("PARAM_VALUE");
                    continue;
                }
                if (paramName.equals("DOMAIN_NETBIOS_NAME")) {
                    netbiosName = (String) dataRow.get("PARAM_VALUE");
                    continue;
                }
                if (paramName.equals("POWER_EVENTS")) {
                    powerEvt = (String) dataRow.get("PARAM_VALUE");
                    continue;
                }
                if (paramName.equals("APPLY_TYPE")) {
                    applyType = (String) dataRow.get("PARAM_VALUE");
                    continue;
                }
                if (paramName.equals("CUSTOMER_ID")) {
                    String customerIdStr = (String) dataRow.get("PARAM_VALUE");
                    customerId=Long.parseLong(customerIdStr);
                    continue;
                }
                if (paramName.equals("UNIQUE_VALUE")) {
                    uniqueValue = (String) dataRow.get("PARAM_VALUE");
                    continue;
                }
                if (paramName.equals("RESOURCE_ID")) {
                    String resourceIdStr = (String) dataRow.get("PARAM_VALUE");
                    resourceId=Long.parseLong(resourceIdStr);
                    continue;
                }
                if ("OS_PLATFORM".equals(paramName)) {
                    String osPlatFormStr = (String) dataRow.get("PARAM_VALUE");
                    if(osPlatFormStr!=null) {
                       osPlatForm= Integer.parseInt(osPlatFormStr);
                    }
                }
            }
            // Same default-customer rule as getPowerProperties; on MSP installations customerId
            // may stay null and the lookup below runs with it.
            if(customerId == null){
                CustomerInfoUtil customerInfoUtil = CustomerInfoUtil.getInstance();
                if(!customerInfoUtil.isMSP()) {
                    customerId = customerInfoUtil.getDefaultCustomer();
                }else {
                    SyMLogger.info(logger, sourceClass, sourceMethod, "This is DC MSP installation. Customer ID is null while processing Power Data!!!");
                }
            }
            if (applyType.equalsIgnoreCase("POWERREFRESH")) {
                // A RESOURCE_ID sent by the agent is used directly; only without one is the
                // computer looked up.
                if (resourceId == null) {
                    Computer computerObj = new Computer(computerName, netbiosName, customerId, uniqueValue, osPlatForm);
                    resourceId = SoMComputerUtil.getInstance().getManagedCompResourceId(computerObj);
                }
                if (resourceId != null) {
                    SyMLogger.info(logger, sourceClass, sourceMethod, "ResourceId -> " + resourceId + " customerId -> " + customerId + " Domain Name -> " + netbiosName + " computerName -> " + computerName + " unique value -> " + uniqueValue + " power events -> " + powerEvt + " Customer ID -> " + customerId);
                    Properties systemProperty = new Properties();
                    systemProperty.put("computerName", computerName);
                    systemProperty.put("domainName", netbiosName);
                    // Stored as a Long here, unlike the String values the parsers put. The refresh
                    // overload reads only resourceId from these properties.
                    systemProperty.put("customerId", customerId);
                    systemProperty.put("resourceId", resourceId);
                    updatePowerEvent(systemProperty, powerEvt);
                }
                else {
                    SyMLogger.info(logger, sourceClass, sourceMethod, "No resource found in som - string : " + strXml);
                }
            }
            else {
                SyMLogger.info(logger, sourceClass, sourceMethod, "Apply type is not refresh - data wont be updated - string : " + strXml);
            }
        }
        catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting power data from string : " + strXml, e);
        }
    }
    /**
     * Lists one day's sessions for a resource as maps of startupTime, shutdownTime and upTime
     * strings. A null inclExclHbr counts as true and reads ComputerPowerEvtHistory, where
     * hibernate ends a session; false reads ComputerUpTimeHistory. Rows still INCOMPLETE_EVENT are
     * left out, and a row is included only when DATE plus BOOTUP_TIME falls in the one-day window
     * starting at date.
     */
    public static List getDetailForDate(final Long resourceId , final Long date, Boolean inclExclHbr) throws DataAccessException{
        List detailsList = new ArrayList();
        inclExclHbr =  inclExclHbr != null ? inclExclHbr : Boolean.TRUE ;
        final Map<String, String> tableDetails = getPowerTableDetails(inclExclHbr);
        Column resourceCol = Column.getColumn(tableDetails.get("tableName"), tableDetails.get("resourceID"));
        Criteria criteria = new Criteria(resourceCol,resourceId , QueryConstants.EQUAL);
        Column evtStatCol = Column.getColumn(tableDetails.get("tableName"), tableDetails.get("eventStatus"));
        Criteria evtCriteria = new Criteria(evtStatCol,new Integer(INCOMPLETE_EVENT) , QueryConstants.NOT_EQUAL);
        criteria = criteria.and(evtCriteria);
        // Loads every filled row of the resource, not just the requested day; the day filter is
        // applied in the loop below.
        final DataObject powerHistoryDO = SyMUtil.getPersistence().get(tableDetails.get("tableName"), criteria);
        Iterator allRows = powerHistoryDO.getRows(tableDetails.get("tableName"));
        Row row = null;
        while(allRows.hasNext()){
            Map powerMap = new LinkedHashMap();
            row = (Row)allRows.next();
            long timeBoot = (Long)row.get(tableDetails.get("bootTime"));
            long timeShut = (Long)row.get(tableDetails.get("shutTime"));
            long tableDate = (Long)row.get((tableDetails.get("date")));
            boolean sysRunning = false;
            int eventStatus = (Integer)row.get(tableDetails.get("eventStatus"));
            // A RUNNING row whose SHUTDOWN_TIME is not MAX_DAY_TIME is reported as still running.
            // A RUNNING full-day row, continued past midnight, shows its end of day as the
            // shutdown time.
            if(eventStatus == SYSTEM_RUNNING && timeShut !=MAX_DAY_TIME){
                sysRunning = true;
            }
            long tableBoot = tableDate + timeBoot;
            Long endTime = date + MAX_DAY_TIME;
            // Both bounds are inclusive: date through date + 86,399,999.
            if((tableBoot>=date)&&(tableBoot<=endTime)){
                String shutTime = Utils.getTime(new Long(timeShut+tableDate));
                String bootTime = Utils.getTime(new Long(tableBoot));
                // Uptime is SHUTDOWN_TIME minus BOOTUP_TIME, both offsets from DATE. For example,
                // 9,000,000 − 3,600,000 = 5,400,000 ms gives "01:30", and a generated full-day row
                // gives 86,399,999 − 0, shown as "23:59".
                String diffTime = getTimeString(timeShut-timeBoot);
                powerMap.put("startupTime", bootTime);
                if(sysRunning){
                    powerMap.put("shutdownTime", I18N.getMsg("dc.rep.PowerTimeTransformer.system_running", new Object[0]));
                }else{
                    powerMap.put("shutdownTime", shutTime);
                }
                powerMap.put("upTime", diffTime);
                detailsList.add(powerMap);
            }
        }
        return detailsList;
    }
    /**
     * Formats a millisecond duration as hours:minutes, dropping seconds and padding each part to
     * at least two digits. Hours are not capped: 5,430,000 ms gives "01:30" and 100 hours gives
     * "100:00".
     */
    private static String getTimeString(long time)
    {
        String timeStr;
        String minStr;
        long min=0;
        long hrs=0;
        long mins=0;
        min = time/(60*1000);
        hrs = min/60;
        mins = min%60;
        timeStr = String.valueOf(hrs);
        minStr = String.valueOf(mins);
        if(hrs<10)
        {
            timeStr = "0"+hrs;
        }
        if(mins<10)
        {
            minStr = "0"+mins;
        }
        timeStr = timeStr+":"+minStr;
        return timeStr;
    }
    /**
     * Returns PowerSettings rows for one customer, or for all customers when customerID is null.
     * If the database customer list is null, it returns an empty data object without querying. If
     * no settings rows exist, it creates them through updatePowerSettings, so a first call also
     * writes.
     */
    public DataObject getPowerSettings(Long customerID) throws DataAccessException,
            SyMException {
        DataObject dataObject = DataAccess.constructDataObject();
        Long[] customerIDs = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
        if (customerIDs == null) {
            return dataObject;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("PowerSettings"));
        query.addSelectColumn(Column.getColumn("PowerSettings", "*"));
        if (customerID != null) {
            Criteria criteria = new Criteria(Column.getColumn("PowerSettings",
                    "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            query.setCriteria(criteria);
        }
        dataObject = SyMUtil.getPersistence().get(query);
        if (dataObject.isEmpty()) {
            // 30 is the HISTORY_MAINTAIN_DAYS given to the newly created rows.
            dataObject = updatePowerSettings(30, customerID);
        }
        return dataObject;
    }
    
    /**
     * Sets HISTORY_MAINTAIN_DAYS, creating rows where needed, and persists in one update. With a
     * customerID, that customer's row is added or updated. With null, a row is added for every
     * database customer when the table is empty; otherwise only existing rows of those customers
     * are updated, and customers without a row get none. The checks run in sequence, so after an
     * add the following update block sets the same value again. A null customerID requires
     * getCustomerIdsFromDB to return non-null.
     */
    public static DataObject updatePowerSettings(Integer historyMaintainDays,
            Long customerID) throws DataAccessException, SyMException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("PowerSettings"));
        query.addSelectColumn(new Column("PowerSettings", "*"));
        if (customerID != null) {
            Criteria criteria = new Criteria(Column.getColumn("PowerSettings",
                    "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            query.setCriteria(criteria);
        }
        DataObject settingsDO = SyMUtil.getPersistence().get(query);
        Long[] customerIDs = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
        if (settingsDO.isEmpty() && customerID == null) {
            for (int i = 0; i < customerIDs.length; i++) {
                Row row = new Row("PowerSettings");
                row.set("HISTORY_MAINTAIN_DAYS", historyMaintainDays);
                row.set("CUSTOMER_ID", customerIDs[i]);
                settingsDO.addRow(row);
                logger.log(Level.INFO,
                        "PowerSettings Row added for customer : "
                                + customerIDs[i] + "");
            }
        }
        if (!settingsDO.isEmpty() && customerID == null) {
            for (int i = 0; i < customerIDs.length; i++) {
                Criteria criteria = new Criteria(Column.getColumn(
                        "PowerSettings", "CUSTOMER_ID"), customerIDs[i],
                        QueryConstants.EQUAL);
                // Searches the rows already loaded in memory; a customer with no row is passed
                // over.
                Row row = settingsDO.getRow("PowerSettings", criteria);
                if (row != null) {
                    row.set("HISTORY_MAINTAIN_DAYS", historyMaintainDays);
                    settingsDO.updateRow(row);
                    logger.log(Level.INFO,
                            "PowerSettings Row updated for customer : "
                                    + customerIDs[i] + "");
                }
            }
        }
        if (settingsDO.isEmpty() && customerID != null) {
            Row row = new Row("PowerSettings");
            row.set("HISTORY_MAINTAIN_DAYS", historyMaintainDays);
            row.set("CUSTOMER_ID", customerID);
            settingsDO.addRow(row);
            logger.log(Level.INFO, "PowerSettings Row added for customer : "
                    + customerID + "");
        }
        if (!settingsDO.isEmpty() && customerID != null) {
            // With a customer criteria, the loaded rows belong to that customer and the first one
            // is updated.
            Row row = settingsDO.getRow("PowerSettings");
            row.set("HISTORY_MAINTAIN_DAYS", historyMaintainDays);
            settingsDO.updateRow(row);
            logger.log(Level.INFO, "PowerSettings Row updated for customer : "
                    + customerID + "");
        }
        // The data object returned by update is what callers receive.
        settingsDO = SyMUtil.getPersistence().update(settingsDO);
        logger.log(Level.INFO, "PowerSettings Table Updated");
        return settingsDO;
    }
    
    /**
     * 
     * @param customerID
     * @return Power Report Enabled or Disabled status
     * @throws DCAPIException
     */
    public boolean isPowerReportEnabled(Long customerID) throws DCAPIException{
        logger = Logger.getLogger("PowerReportLogger");
        try{
            boolean isEnabled = false;
            // A null or -1 customer gives false without a database read. Otherwise
            // getPowerSettings may first create the customer's settings row. DataAccessException
            // and SyMException are logged and rethrown as a DCAPIException with
            // INTERNAL_SERVER_ERROR.
            if (customerID != null && customerID != -1) {
                DataObject powerSettingsDO = getPowerSettings(customerID);
                Row powerSettingsRow = powerSettingsDO.getRow("PowerSettings");
                if (powerSettingsRow != null) {
                    isEnabled = (Boolean) powerSettingsRow.get("IS_ENABLED");
                }
            }
            return isEnabled;
        }catch(DataAccessException ex){
            logger.log(Level.SEVERE,"Exception occured while retrieving the data in isPowerReportsEnabled ",ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }catch(SyMException ex){
            logger.log(Level.SEVERE,"Exception occured while retrieving the data in isPowerReportsEnabled ",ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }
    
    
    /**
     * 
     * @param enable enable/disable
     * @param customerID The customer for whom power report is enabled/disabled
     * @param userName The user who did the activity
     * @throws DCAPIException
     */
    public void togglePowerReport(boolean enable, Long customerID,
            String userName) throws DCAPIException{
        logger = Logger.getLogger("PowerReportLogger");
        // Persists IS_ENABLED on the customer's settings row, stores PowerStatusTracking as
        // ENABLED or DISABLED in the customer's meta data, and regenerates the POWER_MGMT meta
        // data. Failures are rethrown as a DCAPIException with INTERNAL_SERVER_ERROR.
        String  mdParamName = "PowerStatusTracking";
        String status = enable ? "ENABLED" : "DISABLED";
        String remarks = ((enable == true) ? "dc.rep.powerreport.enabled"
                : "dc.rep.powerreport.disabled");
        // eventConstant and remarks select the enable or disable entry written to the event log
        // below.
        int eventConstant = ((enable == true) ? 9000 : 9001);
        try{
            String  mdParamValue = status;
            // Read before the update so the event log entry is added only when the state actually
            // changes; a repeated enable still rewrites settings and meta data but logs no event.
            // A DCAPIException from this call propagates unchanged.
            Boolean previousPowerReportState = isPowerReportEnabled(customerID);
            DataObject dataObject = getPowerSettings(customerID);
            Row row = dataObject.getRow("PowerSettings");
            row.set("IS_ENABLED", Boolean.valueOf(enable));
            dataObject.updateRow(row);
            SyMUtil.getPersistence().update(dataObject);
            DCMetaDataUtil.getInstance().addOrUpdateMetaDataParam(mdParamName, mdParamValue,customerID);
            DcMetaDataObject metaDataObject = new DcMetaDataObject(customerID, new String[] { mdParamName }, "POWER_MGMT");
            DCMetaDataUtil.getInstance().generateMetaData(metaDataObject);
            if( previousPowerReportState.booleanValue() != enable){
                DCEventLogUtil.getInstance().addEvent(eventConstant,userName,null,remarks,"",true,customerID);
            }
            if (enable)
            {
                // Set on every enable and never cleared by this class, so it records that power
                // reports were enabled at least once.
                com.me.devicemanagement.framework.server.util.SyMUtil.updateSyMParameter("isPowerEnabledAtleastOnce", "true");
            }
        }catch(DataAccessException ex){
            logger.log(Level.SEVERE,"Exception while updating PowerStatusTracking",ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }catch(SyMException ex){
            logger.log(Level.WARNING,"Exception while updating PowerStatusTracking ",ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }
    
    /**
     * Maps logical names to the column names of the chosen history table. Both branches use
     * identical column names and differ only in the table, so callers read either table through
     * the same keys.
     */
    private static Map<String, String> getPowerTableDetails(Boolean inclExclHbr){
        HashMap tableDetails = new HashMap();
        if(inclExclHbr){
            tableDetails.put("tableName", "ComputerPowerEvtHistory");
            tableDetails.put("bootTime", "BOOTUP_TIME");
            tableDetails.put("shutTime", "SHUTDOWN_TIME");
            tableDetails.put("resourceID", "RESOURCE_ID");
            tableDetails.put("date", "DATE");
            tableDetails.put("eventStatus", "EVENT_STATUS");
            tableDetails.put("eventType", "EVENT_TYPE");
            tableDetails.put("resourceID", "RESOURCE_ID");
        }else{
            tableDetails.put("tableName", "ComputerUpTimeHistory");
            tableDetails.put("bootTime", "BOOTUP_TIME");
            tableDetails.put("shutTime", "SHUTDOWN_TIME");
            tableDetails.put("resourceID", "RESOURCE_ID");
            tableDetails.put("date", "DATE");
            tableDetails.put("eventStatus", "EVENT_STATUS");
            tableDetails.put("eventType", "EVENT_TYPE");
            tableDetails.put("resourceID", "RESOURCE_ID");
        }
        return tableDetails;
    }
}
