/*
 * Schedules Wake-on-LAN tasks that wake computers, either at once for a caller-supplied set of
 * clients or ahead of a collection's deployment. executeTaskNow makes sure a named TaskDetails and
 * WakeOnConfiguration pair exists, then hands the work to the scheduler to run asynchronously. The
 * collection path takes the collection's target resources and removes the schedule already linked
 * to the collection (found through gettaskID). It then registers the computers through
 * getWOLConfigXMLData and addWOLComputers and picks a wake time from the collection's deployment
 * template. Finally it calls scheduleWOLTask, which creates a one-time scheduler plus its
 * task-resource and configuration rows. scheduleWindowWOLConfigTask follows the same remove,
 * register and schedule order, but filters resources by patch state and uses a fixed two-hour
 * delay.
 */
package com.adventnet.sym.server.tools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtilCore;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.filter.TargetsUpdateUtil;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.me.dc.configuration.api.v1.util.ConfigurationUtil;
import com.me.dc.tools.util.WakeOnLANCoreUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerInfo;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ecp.deployment_policy.util.DeploymentTemplateHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no state besides the two loggers, and every entry point is a static method.
 */
public class WolTaskExecutor {
	/**
	 * Receives the progress and decision messages of every method here, including why a collection
	 * was or was not scheduled.
	 */
	private static Logger logger = Logger.getLogger("WakeonLanLogger");
        /**
         * Used only to record the deployment template details looked up for a collection in
         * scheduleWOLConfigTask.
         */
        private static Logger configActionLog = Logger.getLogger("ConfigActionLogger");
        /**
         * Private, so callers use the static methods; the constructor does nothing but write an
         * INFO log entry.
         */
        private WolTaskExecutor() 
        {
		logger.log(Level.INFO, "WolTaskExecutor constructor called");
	}

	/**
	 * Executes Wake On Task
	 * 
	 * @param hashClients
	 *            all parameters as key, value pairs.
	 */

        public static void executeTaskNow(HashMap hashClients)
                throws SyMException {
                // A null map does nothing and returns normally. Any failure inside, including
                // persistence errors or the NullPointerException that Properties.putAll raises on
                // a null key or value, is rethrown as SyMException with code 1001.
                try {
                        if (hashClients != null) 
                        {
                                logger.log(Level.FINE, "Hashtable of clients is not null. Values are : {0}", hashClients);
                                String taskName = "";
                                // Concatenating with "" turns a missing key into the text "null",
                                // which parseBoolean reads as false, so a map without isAdminUser
                                // is handled as a non-admin request.
                                boolean isAdminUSer = Boolean.parseBoolean(hashClients.get("isAdminUser") + "");
                                String loginID = hashClients.get("loginId") + "";
                                Persistence persistence = SyMUtil.getPersistence();
                                // A missing loginId also becomes the string "null", hence the
                                // equalsIgnoreCase test. Example: isAdminUser false and loginId 42
                                // give WAKE_UP_NOW_42, while an admin, or a request with no login,
                                // shares the single WAKE_UP_NOW task.
                                taskName = (!isAdminUSer && loginID != null && !(loginID.equalsIgnoreCase("null"))) ? "WAKE_UP_NOW_" + loginID : "WAKE_UP_NOW";

                                Row taskRow = new Row("TaskDetails");
                                taskRow.set("TASKNAME", taskName);
                                // Looks the task up by name, so each task name gets its
                                // TaskDetails and WakeOnConfiguration rows created once and reused
                                // by later calls.
                                DataObject taskDetailsDO = persistence.get("TaskDetails", taskRow);
                                if (taskDetailsDO.getRow("TaskDetails") == null) {

                                        // Both new rows go into one DataObject, so the single
                                        // persistence.add below writes them together.
                                        DataObject taskInputDO = persistence.constructDataObject();

                                        Row teskDesRow = new Row("TaskDetails");
                                        // Type 101 and the SUSPENDED status are stored as given,
                                        // and this method never changes them afterwards.
                                        teskDesRow.set("TYPE", new Integer(101));
                                        teskDesRow.set("CREATIONTIME", Long.valueOf(System.currentTimeMillis()));
                                        teskDesRow.set("STARTTIME", Long.valueOf(System.currentTimeMillis()));
                                        teskDesRow.set("STATUS", "SUSPENDED");
                                        teskDesRow.set("TASKNAME", taskName);
                                        teskDesRow.set("DESCRIPTION", "Wake user task");
                                        taskInputDO.addRow(teskDesRow);

                                        Row wolConfigRow = new Row("WakeOnConfiguration");
                                        // The configuration row takes its TASK_ID from the task
                                        // row it is added alongside, which ties the defaults below
                                        // to this task.
                                        wolConfigRow.set("TASK_ID", teskDesRow.get("TASK_ID"));
                                        // Immediate-wake defaults keep scheduling disabled with
                                        // WAKE_ON_TYPE 1 and add TASK_OS_PLATFORM 1.
                                        // scheduleWOLTask instead writes WAKE_ON_TYPE 2 with
                                        // scheduling enabled, while using the same thread count,
                                        // interval, cast type, port, resolve and ping values.
                                        wolConfigRow.set("THREAD_COUNT", new Integer(3));
                                        wolConfigRow.set("PING_REQUEST_BEFORE", new Integer(1));
                                        wolConfigRow.set("TIME_INTERVAL", new Integer(5));
                                        wolConfigRow.set("CAST_TYPE", new Integer(2));
                                        wolConfigRow.set("PORT", new Integer(7));
                                        wolConfigRow.set("RESOLVE_IP", new Integer(2));
                                        wolConfigRow.set("ENABE_SCHEDULE", Boolean.FALSE);
                                        wolConfigRow.set("WAKE_ON_TYPE", new Integer(1));
                                        wolConfigRow.set("TASK_OS_PLATFORM", new Integer(1));
                                        taskInputDO.addRow(wolConfigRow);
                                        persistence.add(taskInputDO);
                                }
                                // The scheduler gets only the task name and the current time here;
                                // the caller's client details travel separately as Properties.
                                HashMap taskInfoMap = new HashMap();
                                taskInfoMap.put("taskName", taskName);
                                taskInfoMap.put("schedulerTime", System.currentTimeMillis());
                                Properties prop = new Properties();
                                // Copies every client entry, so the WakeOnLanTask run receives the
                                // same key/value input the caller supplied.
                                prop.putAll(hashClients);
                                logger.log(Level.INFO, "DataObject which is passed to Scheduler.executeAsynchronously(): {0}", taskInfoMap);
                                // Passes the task class name, the task info map and the client
                                // properties to the scheduler's asynchronous execution on the
                                // asynchThreadPool pool.
                                ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.adventnet.sym.server.tools.task.WakeOnLanTask", taskInfoMap, prop, "asynchThreadPool");
                        }
                } catch (Exception ex) {
                        throw new SyMException(1001, ex);
                }
        }

        /**
         * Scheduling WOL Config Task to Wol Computers of a collection to be shown in Immediate window
         * @param collectionId 
         * @param customerID
         * @param userName
         * @throws Exception 
         */
        public static void scheduleWOLConfigTask(Long collectionId, Long customerID, String userName) throws Exception 
        {
            // Passes includeCurrentWindow true, so the window lookup and the stored
            // INCLUDE_CURRENT_WINDOW input allow a window that is already open.
            scheduleWOLConfigTask(collectionId, customerID, userName, true);
        }
        /**
         * Scheduling WOL Config Task to the resources of a collection to be shown in next Wol Window
         * @param collectionId
         * @param customerID
         * @param userName
         * @throws Exception 
         */
        public static void scheduleWOLConfigTaskNextWindow(Long collectionId, Long customerID, String userName) throws Exception 
        {
            // Passes includeCurrentWindow false; the flag reaches getNextScheduledTimeForWOL and
            // the schedule's INCLUDE_CURRENT_WINDOW input. Otherwise the work is identical to the
            // immediate variant.
            scheduleWOLConfigTask(collectionId, customerID, userName, false);
        }
        /**
         * It schedule WOL configuration task for given collection
         * @param collectionId
         * @param customerID
         * @param userName
         * @param includeCurrentWindow whether the current deployment window may be used
         * @throws Exception 
         */
        private static void scheduleWOLConfigTask(Long collectionId, Long customerID, String userName , boolean includeCurrentWindow) throws Exception 
	{
		// This same list is registered, scheduled and, for APD collections, pruned in place
		// further down. Returning early when it is empty leaves any schedule already linked to the
		// collection untouched.
		List resourceIdList = CollectionUtil.getTargetResourceIds(collectionId);
                boolean isAPDCollection = new ConfigurationUtil().isAPDCollection(collectionId);
                int resListSize = resourceIdList.size();
                if (resourceIdList.size() == 0) 
                {
                    return;
                }
                
		String collectionName = ConfigUtil.getCollectionName(collectionId);
		// An array copy is needed because getComputersOffSetValues takes one. It is taken before
		// any APD pruning, so offsets are computed over all targets.
		Long resIdList[] = new Long[resListSize];
		for (int i = 0; i < resListSize; i++) 
		{
			resIdList[i] = (Long) resourceIdList.get(i);
		}
		// Example: collection name Patches with ID 12 gives Patches_12; scheduleWOLTask appends a
		// further period suffix to this name.
		String wolTaskName = collectionName + "_" + collectionId;
                // Removes the schedule of the task previously linked to this collection before a
                // new one is made, so re-running does not leave two pending wakes. gettaskID
                // returns null when no link exists or the lookup throws.
                if(gettaskID(collectionId)!=null)
                {
                    Long taskId = gettaskID(collectionId);
                    SchedulerInfo.getInstance().removeScheduleForTask(taskId);
                }
                
                // With no active-period row the collection has no deployment timing, and the
                // method ends without scheduling or logging anything.
                DataObject scheduleExecutionDO = CollectionUtil.getCollnActivePeriod(collectionId);
		if (!scheduleExecutionDO.isEmpty()) 
		{
                        DeploymentTemplateHandler.getInstance();
                        // The template mapped to the collection supplies both the pre-deployment
                        // WOL flag and the deployment windows read further down.
                        Long tempId = DeploymentTemplateHandler.getDeployTemplateMapped(collectionId);
                        Hashtable templateDetails = DeploymentTemplateHandler.getInstance().getTemplateDetailsHash(tempId);
                        configActionLog.log(Level.INFO, "Configuration Details :: collectionId : {0} , Deployment template Details {1}", new Object[]{collectionId, templateDetails});
                        Integer wolCheck = DeploymentTemplateHandler.getInstance().getPreDeploymentWOL(templateDetails);
                        // Only a flag value of 1 leads to scheduling; any other value just logs
                        // that WOL is disabled, together with the template ID.
                        if (wolCheck == 1) 
                        {
                                logger.log(Level.INFO, "Create WakeOnLanTask for Collection_ID : {0}", collectionId);
                                String templateStartTime = "";
                                String templateEndTime = "";
                                String templateDays = "";
                                String templateWeeks = "";
                                Row scheduleExeRow = scheduleExecutionDO.getRow("CollnActivePeriod");
                                // START_TIME is in seconds, with -1 meaning no install-after time.
                                // For example, 1700000000 becomes 1700000000000 ms, while -1
                                // leaves datetime at 0.
                                Long shedTime = (Long) scheduleExeRow.get("START_TIME");
                                long datetime = new Long(0);
                                if (shedTime != -1) {
                                        datetime = shedTime * 1000;
                                }

                                String xmlData = null;
                                // Computers are registered before a wake time is known, so they
                                // are added even when no time is found or every resource is pruned
                                // later.
                                xmlData = getWOLConfigXMLData((ArrayList) resourceIdList);
                                addWOLComputers(customerID, xmlData);
                                // Zero doubles as "no time found" and blocks scheduling at the
                                // check further down. An offset of 1 is the value later stored as
                                // "--".
                                long minValue = 0;
                                long offSetValue = 1;
                                DeploymentTemplateHandler templateHandler = new DeploymentTemplateHandler();
                                java.util.ArrayList depWindowList = templateHandler.getDepWindowProps(tempId);
                                Boolean hasFullWindow = false;
                                for (int i = 0; i < depWindowList.size(); i++) 
                                {
                                        Hashtable depWindowHash = (Hashtable) depWindowList.get(i);
                                        templateStartTime = (String) depWindowHash.get("WINDOW_START_TIME");
                                        templateEndTime = (String) depWindowHash.get("WINDOW_END_TIME");
                                        templateDays = (String) depWindowHash.get("WINDOW_DAY_OF_WEEK");
                                        templateWeeks = (String) depWindowHash.get("WINDOW_WEEK_OF_MONTH");

                                        // A window covering every day, every week and the whole
                                        // day, combined with no install-after time, lets
                                        // deployment start any time. In that case WOL is set two
                                        // minutes after now and the offset-based search is
                                        // skipped; the first such window ends the loop.
                                        if (shedTime == -1
                                                && templateStartTime.equals("00:00")
                                                && templateEndTime.equals("23:59")
                                                && templateDays.equals("1,2,3,4,5,6,7")
                                                && templateWeeks.equals("1,2,3,4,5")) 
                                        {
                                                logger.log(Level.INFO, "Install after and Deployment window disabled for collectionId :"
                                                        + " {0}, collectionName : {1} , SO we configured WOL after 2min of current server time",
                                                        new Object[]{collectionId, collectionName});
                                                Date date = new Date();
                                                minValue = date.getTime(); 				 // Getting Current Milli Seconds
                                                long secondsInMinute = (2)*60000L; 			 // 2 Minutes is Set
                                                minValue = minValue + secondsInMinute; 			 // Adding 2 Minutes to Current MilliSeconds
                                                hasFullWindow = true;
                                                break;
                                        }
                                }
                                if(!hasFullWindow)
                                {				
                                        // The handler receives the computers' offset values, the
                                        // install-after time (0 when absent) and the
                                        // includeCurrentWindow flag. It returns the next window
                                        // time, the offset applied and a separate APD wake time.
                                        ArrayList uniqueOffsetList = WakeOnLANCoreUtil.getComputersOffSetValues(resIdList);
                                        HashMap scheduledTimeForWOL = DeploymentTemplateHandler.getInstance().getNextScheduledTimeForWOL(tempId, uniqueOffsetList, datetime,includeCurrentWindow);
                                        // The offset arrives as an Integer and is widened to long;
                                        // the two time values are unboxed directly from the map.
                                        offSetValue = Long.valueOf((Integer) scheduledTimeForWOL.get("NEXT_WINDOW_OFFSET"));
                                        minValue = (long) scheduledTimeForWOL.get("NEXT_WINDOW_TIME");
                                        long apdWolTime = (long) scheduledTimeForWOL.get("NEXT_APD_WOL_TIME");
                                        // The APD wake time is recorded for the collection even
                                        // when the status or expiry checks below then skip
                                        // scheduling.
                                        WakeOnLanDataUpdator.updateAPDWolHandler(collectionId, apdWolTime);
                                }

                                // A zero here means neither branch produced a time, so nothing is
                                // scheduled although the old schedule was already removed.
                                if (minValue != 0) 
                                {
                                        // The formatted text has a single space between the
                                        // MM/dd/yyyy date and the HH:mm:ss time. The split relies
                                        // on that space to yield exactly two parts, used as the
                                        // scheduler's date and time inputs.
                                        String date_time = DateTimeUtil.longdateToString(minValue, "MM/dd/yyyy HH:mm:ss");
                                        String offSetMin = WakeOnLANCoreUtil.getServerOffsetTime();
                                        logger.log(Level.INFO, "Going to schedule WOL at : {0} , Server Offset time  :  {1} , Scheduling Offset Time : {2}", new Object[]{date_time, offSetMin,String.valueOf(offSetValue)});
                                        String[] result = date_time.split(" ");
                                        String scheduledDate = result[0];
                                        String scheduledTime = result[1];
                                        // The collection's owning user becomes the scheduler's
                                        // userID, while the owner name is the userName the caller
                                        // passed.
                                        Long userId = SYMConfigUtil.getUserIDForCollection(collectionId);
                                        int collStatus;
                                        // For APD collections, only resources that have scan data
                                        // and also have missing patches stay. The rest are removed
                                        // from resourceIdList itself, so the scheduled list
                                        // shrinks.
                                        if(isAPDCollection)
                                        {
                                            boolean isScanDataPresent=false;
                                            boolean isPatchesMissing=false;
                                            for (int i = 0; i < resourceIdList.size(); i++) 
                                            {
                                                long resourceId = (long) resourceIdList.get(i);
                                                isScanDataPresent = PatchUtil.getInstance().isScanDataPresent(resourceId);
                                                isPatchesMissing = new PatchConfigUtil().isMissingPatchesAvailable(resourceId);
                                                // Example: for [a, b, c] where b lacks scan data, b
                                                // is removed at index 1, and the decrement makes the
                                                // next pass read c at index 1.
                                                if(!isScanDataPresent || !isPatchesMissing)
                                                {
                                                    // The primitive long is boxed to Long, so
                                                    // List.remove(Object) removes by value rather than
                                                    // calling remove(int) by index.
                                                    resourceIdList.remove(resourceId);
                                                    // the next resource has moved into this index
                                                    i--;
                                                }
                                            }
                                        }
                                        // If APD pruning left nothing, no task is scheduled, even
                                        // though the computers were registered and the old
                                        // schedule removed.
                                        if (resourceIdList.size() != 0) 
                                        {
                                            collStatus = CollectionUtil.getCollectionStatus(collectionId);
                                            // The active period is read again to get END_TIME,
                                            // which is also stored in seconds, with -1 meaning no
                                            // expiry.
                                            DataObject collnActivePeriod = CollectionUtil.getCollnActivePeriod(collectionId);
                                            long expiryTime = 0;
                                            if(!collnActivePeriod.isEmpty())
                                            {
                                                expiryTime = (long)collnActivePeriod.getRow("CollnActivePeriod").get("END_TIME");
                                            }
                                            // Skips collections with status 75 or 5 and those
                                            // already expired. For example, END_TIME 1000 against
                                            // a current time of 2000000 ms (2000 s) is past, while
                                            // -1 never expires.
                                            if (collStatus != 75 && collStatus != 5 && !(expiryTime != -1 && expiryTime <= System.currentTimeMillis()/1000) ) 
                                            {
                                                // wolTaskName is passed in the collection-name
                                                // argument, so the scheduler name becomes that name
                                                // plus a two-day period number.
                                                Long taskId = scheduleWOLTask(collectionId, wolTaskName, (ArrayList) resourceIdList, userName, scheduledDate, scheduledTime, customerID, userId);
                                                // Properties rejects null values, but
                                                // scheduleWOLTask throws rather than return a null
                                                // ID, so the pair stored here is always complete.
                                                Properties props = new Properties();
                                                props.put("COLLECTION_ID", collectionId);
                                                props.put("TASK_ID", taskId);
                                                WakeOnLanDataUpdator.getInstance();
                                                WakeOnLanDataUpdator.addOrUpdateWOLConfigRel(props);
                                                String offsetStr = "--";
                                                // An offset of 1, from the full-window branch or
                                                // reported by the handler, is stored as "--"; any
                                                // other offset, e.g. 330, is stored as its digits.
                                                if(offSetValue !=1)
                                                {    
                                                    offsetStr = String.valueOf(offSetValue);
                                                }
                                                Long scheduleClassID = ApiFactoryProvider.getSchedulerAPI().getSchedulerClassIDForTask(taskId);
                                                // The offset text and the window flag are written as
                                                // schedule-specific inputs only when the scheduler
                                                // reports a class ID for the task.
                                                if (scheduleClassID != null) 
                                                {
                                                        ApiFactoryProvider.getSchedulerAPI().addOrUpdateScheduleSpecificInput(scheduleClassID, RemoteWakeOnLan.timezoneOffset, offsetStr);
                                                        ApiFactoryProvider.getSchedulerAPI().addOrUpdateScheduleSpecificInput(scheduleClassID, "INCLUDE_CURRENT_WINDOW", String.valueOf(includeCurrentWindow));
                                                }
                                            }
                                        }
                                }
                        } 
                        else
                        {
                                logger.log(Level.INFO, "WOL disabled for collection id : {0} , collection name : {1}, configured deployment window : {2}", new Object[]{collectionId, collectionName, tempId});
                        }
                }
	}

	/**
	 * Builds the "computer,domain,unique value,os platform;" list for the
	 * given resources.
	 * 
	 * @param resList
	 *            resource IDs to be used.
	 * 
	 */
        private static String getWOLConfigXMLData(ArrayList resList)
                throws SyMException {
                // Starts empty, so an empty resList or a query with no matches returns "". Any
                // exception becomes SyMException 1002 carrying the original message.
                String xmlData = "";
                try {
                        int resCount = resList.size();
                        if (resCount > 0) {
                                SelectQuery query = new SelectQueryImpl(Table
                                        .getTable("Resource"));
                                // Each resource is expected to have a ManagedComputer row, since
                                // FULL_NAME is read below without a null check, while a missing
                                // Computer row is tolerated.
                                query.addJoin(new Join("Resource", "ManagedComputer",
                                        new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                                query.addJoin(new Join("Resource", "Computer",
                                        new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
                                // Restricts the fetched rows to the resource IDs in resList.
                                Criteria criteria = new Criteria(Column.getColumn(
                                        "Resource", "RESOURCE_ID"), resList.toArray(), 8);
                                query.setCriteria(criteria);
                                query.addSelectColumn(Column.getColumn("Resource",
                                        "RESOURCE_ID"));
                                query.addSelectColumn(Column.getColumn("Resource",
                                        "DOMAIN_NETBIOS_NAME"));
                                query.addSelectColumn(Column.getColumn("Resource",
                                        "UNIQUE_VALUE"));
                                query.addSelectColumn(Column.getColumn(
                                        "ManagedComputer", "RESOURCE_ID"));
                                query.addSelectColumn(Column.getColumn(
                                        "ManagedComputer", "FULL_NAME"));
                                query
                                        .addSelectColumn(Column.getColumn("Computer",
                                        "RESOURCE_ID"));
                                query
                                        .addSelectColumn(Column.getColumn("Computer",
                                        "OS_PLATFORM"));
                                DataObject resourceDO = SyMUtil
                                        .getPersistence()
                                        .get(query);
                                if (!resourceDO.isEmpty()) {
                                        // Records follow the order of the returned Resource rows,
                                        // which need not match the order of resList.
                                        Iterator resIt = resourceDO.getRows("Resource");
                                        while (resIt.hasNext()) {
                                                Row resRow = (Row) resIt.next();
                                                // A probe row holding only RESOURCE_ID locates the
                                                // matching ManagedComputer row inside the already
                                                // fetched DataObject, without another query.
                                                Row mcRow = new Row("ManagedComputer");
                                                Long resourceId = (Long) resRow.get(
                                                        "RESOURCE_ID");
                                                mcRow.set("RESOURCE_ID", resourceId);
                                                mcRow = resourceDO.getRow("ManagedComputer",
                                                        mcRow);
                                                String computerName = (String) mcRow
                                                        .get("FULL_NAME");
                                                String domainName = (String) resRow
                                                        .get("DOMAIN_NETBIOS_NAME");
                                                String uniqueValue = (String) resRow
                                                        .get("UNIQUE_VALUE");
                                                Row compRow = resourceDO.getRow("Computer",
                                                        resRow);
                                                // The OS platform stays 0 when the resource has no
                                                // Computer row.
                                                Integer osPlatform = 0;
                                                if (compRow != null) {
                                                        osPlatform = (Integer) compRow
                                                                .get("OS_PLATFORM");
                                                }
                                                // Each record is name, domain, unique value and
                                                // platform joined by commas and ended by ";". For
                                                // example, two computers give
                                                // pc1,DOM,u1,1;pc2,DOM,u2,1; and a null name or
                                                // domain prints as the text null.
                                                xmlData = xmlData + computerName + ","
                                                        + domainName + ","
                                                        + uniqueValue + ","
                                                        + osPlatform.toString() + ";";
                                        }
                                }
                        }
                } catch (Exception ex) {
                        throw new SyMException(1002, ex
                                .getMessage(), ex);
                }
                return xmlData;
        }

	/**
	 * returns the target resource IDs for the given filterCriteria
	 * 
	 * @param customerID
	 * @param filterDOList
	 * @param targetType
	 * @throws SyMException
	 */
        private static List getTargetResourceIDsForFilters(
                Long customerID,
                List filterDOList,
                int targetType)
                throws SyMException {
                // A null filter list returns null rather than an empty list, while an empty filter
                // list returns an empty list.
                if (filterDOList == null) {
                        return null;
                }
                List targetResourceIds = new ArrayList();
                try {

                        int fSize = filterDOList.size();
                        // Results of all filters are appended in order, so a resource matched by
                        // two filters appears twice. Any failure becomes SyMException 1002.
                        for (int s = 0; s < fSize; s++) {
                                DataObject filterDO = (DataObject) filterDOList.get(s);
                                List targetList = TargetsUpdateUtil.getTargetResourceIdList(filterDO,targetType, customerID);
                                targetResourceIds.addAll(targetList);
                        }
                        return targetResourceIds;
                } catch (Exception ex) {
                        throw new SyMException(1002, ex.getMessage(), ex);
                }

        }

	/**
	 * Gets the computers of resIdList which are not in the live list.
	 * 
	 * @param liveResourceList , resIdList.
	 * 
	 * @return ArrayList of Resource IDs, or null if there are none.
	 * 
	 */
        private static ArrayList getExistingDownList(
                ArrayList liveResourceList,
                Long resIdList[]) {
                // Stays null until the first missing ID is found, so callers get null both when
                // every ID is live and when liveResourceList is null.
                ArrayList<Long> downList = null;
                try {
                        if (liveResourceList != null) {
                                for (Long resId : resIdList) {
                                        // contains compares with Long.equals, so IDs match by
                                        // value. Example: live [1, 3] and resIdList {1, 2, 3}
                                        // return [2].
                                        if (!liveResourceList.contains(resId)) {
                                                if (downList == null) {
                                                        downList = new ArrayList<Long>();
                                                }
                                                downList.add(resId);
                                        }
                                }
                        }
                        logger.log(Level.INFO, "Live resource list for given resource list is constructed successfully");
                } catch (Exception ex) {
                        logger.log(Level.INFO, "Exception while getting Live list from given List::{0}", ex);
                }
                logger.log(Level.INFO, "Exited from getLiveResourceList()");
                return downList;
        }

	/**
	 * Adds the Computers to WakeOnLan WebClient.
	 * 
	 * @param customerID
	 *            of the customer.
	 * @param computerDomainList
	 *            computer list to be used.
	 * 
	 */
	private static void addWOLComputers(Long customerID, String computerDomainList) throws Exception 
	{
		String addType = "Computer";
		// The computer records built by getWOLConfigXMLData are turned into detail tables by
		// RemoteShutdownUtil. Only entries carrying a RESOURCE_ID are collected.
		ArrayList listOfComputersToAdd = (ArrayList) RemoteShutdownUtil.getInstance().getComputersToBeAdded(addType, computerDomainList, customerID);
		Iterator iterator = listOfComputersToAdd.iterator();
		ArrayList selectedResourceIdList = new ArrayList();
		while (iterator.hasNext()) 
		{
            Hashtable resDetailHash = (Hashtable) iterator.next();
            Long resourceID = (Long) resDetailHash.get("RESOURCE_ID");
            if (resourceID != null) 
            {
                selectedResourceIdList.add(resourceID);
            }
		}
                        // With a non-null record string, the collected IDs are passed to
                        // updateWolResource for the customer together with an empty Hashtable.
                        if (computerDomainList != null) {
                                String[] computerAndDomain = computerDomainList.split(";");
                                int noComputers = computerAndDomain.length;
                                Hashtable computerDomHash = new Hashtable();
                                WakeOnLanDataUpdator.updateWolResource(computerDomHash, selectedResourceIdList, customerID);
                        }
                }

	/**
	 * Schedule Wake On Lan Task to wake up the selected computers at the
	 * given date and time
	 * 
	 * @param collectionId,
	 *            collectionName, resourceList, userName, scheduledDate,
	 *            scheduledTime, customerID, userId.
	 * 
	 * @return the created task ID
	 */
        public static Long scheduleWOLTask(
                Long collectionId,
                String collectionName,
                ArrayList resourceList,
                String userName,
                String scheduledDate,
                String scheduledTime,
                Long customerID, Long userId)
                throws Exception {
                // Fixed settings are three threads, interval 5, multicast on port 7 and IP
                // resolution; the string forms are decoded into the WakeOnConfiguration row below.
                String threadCount = "3";
                String timeInterval = "5";
                String castType = "multicast";
                String port = "7";
                String resolveIP = "resolveIP";
                String hiddenName = "";
                String operationType = String.valueOf(301);
                Long time = new Long(System.currentTimeMillis());
                // 1000*24*60*60*2 is 172800000 ms, two days, which fits in an int. Dividing the
                // current millis by it gives a period number, e.g. 1728000000000 ms gives suffix
                // 10000, so calls for the same name within one period produce the same task name.
                String taskName = collectionName + "_" + (time.longValue() / (1000 * 24 * 60 * 60 * 2));
                String workEngineId = "PatchManagement";
                String workflowName = "DCWakeOnLan";
                HashMap schedulerProps = new HashMap<>();
                schedulerProps.put("workEngineId", workEngineId);
                schedulerProps.put("operationType", operationType);
                schedulerProps.put("workflowName", workflowName);
                schedulerProps.put("schedulerName", taskName);
                schedulerProps.put("taskName", taskName);
                schedulerProps.put("className",  "com.adventnet.sym.server.tools.task.WakeOnLanTask");
                schedulerProps.put("description", "Wake On Lan for a configuration");
                schedulerProps.put("customerID", customerID);
                schedulerProps.put("userID", userId);
                schedulerProps.put("owner", userName);
                // A Once schedule fires a single time, at the date (MM/dd/yyyy) and time
                // (HH:mm:ss) strings passed in.
                schedulerProps.put("schType", "Once");
                schedulerProps.put("time", scheduledTime);
                schedulerProps.put("date", scheduledDate);
                Long taskId = ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
                // A null ID means creation failed. The TaskDetails row with this task name is then
                // deleted and a message-less Exception is thrown, so callers never receive a null
                // ID.
                if (taskId == null) {
                        // Creation of Task is Failed So Deleting Task Details
                        Criteria crt = new Criteria(Column
                                .getColumn("TaskDetails", "TASKNAME"),
                                taskName, 0);
                        DataAccess.delete("TaskDetails", crt);
                        throw new Exception();
                } else {
                        Persistence persistence = SyMUtil
                                .getPersistence();
                        DataObject wakeOnTaskResourceRelDO = persistence
                                .constructDataObject();
                        // Rows already stored for the new task ID are read first. Relations are
                        // then added only when missing, and a configuration only when none exists.
                        DataObject existingWOLTaskResourceRelDO = persistence
                                .get(
                                "WakeOnTaskResourceRel",
                                new Criteria(
                                Column.getColumn(
                                "WakeOnTaskResourceRel",
                                "TASK_ID"), taskId,
                                0));
                        DataObject existingWOLConfigDO = persistence
                                .get(
                                "WakeOnConfiguration",
                                new Criteria(
                                Column.getColumn(
                                "WakeOnConfiguration",
                                "TASK_ID"), taskId,
                                0));
                        for (int i = 0; i < resourceList.size(); i++) {
                                Row r = new Row("WakeOnTaskResourceRel");
                                r.set("TASK_ID", taskId);
                                r.set("RESOURCE_ID", ((Long) resourceList.get(i)));
                                // Skips resource rows already stored for this task, so scheduling
                                // the same resources twice under one ID does not add them again.
                                if (existingWOLTaskResourceRelDO.findRow(r) == null) {
                                        wakeOnTaskResourceRelDO.addRow(r);
                                }
                        }
                        if (existingWOLConfigDO == null
                                || existingWOLConfigDO.isEmpty()) {
                                Row r = new Row("WakeOnConfiguration");
                                r.set("TASK_ID", taskId);
                                r.set("ENABE_SCHEDULE", Boolean.TRUE);
                                r.set("THREAD_COUNT", Integer.decode(threadCount));
                                r.set("TIME_INTERVAL", Integer
                                        .decode(timeInterval));
                                r.set("PORT", Integer.parseInt(port));
                                r.set("WAKE_ON_TYPE", Integer.valueOf(2));
                                // castType is the constant multicast, so CAST_TYPE is 2. An empty
                                // value would also give 2, broadcast gives 1, and any other text
                                // leaves the column unset.
                                if (castType == null || castType.equals("")) {
                                        r.set("CAST_TYPE", new Integer(2));
                                } else if (castType != null
                                        && castType.equals("multicast")) {
                                        r.set("CAST_TYPE", new Integer(2));
                                } else if (castType != null
                                        && castType.equals("broadcast")) {
                                        r.set("CAST_TYPE", new Integer(1));
                                }
                                // resolveIP holds the text resolveIP, so RESOLVE_IP is 2; any
                                // other value gives 1.
                                if (resolveIP != null && resolveIP.equals("resolveIP")) {
                                        r.set("RESOLVE_IP", new Integer(2));
                                } else {
                                        r.set("RESOLVE_IP", new Integer(1));
                                }
                                r.set("PING_REQUEST_BEFORE", new Integer(1));
                                // The configuration row joins the relation rows in one DataObject,
                                // so the single add below writes them together.
                                wakeOnTaskResourceRelDO.addRow(r);
                        }
                        persistence.add(wakeOnTaskResourceRelDO);
                }
                return taskId;
        }
        
        /**
         * Returns the TASK_ID linked to the collection in CollnToWOLTaskRel, or null when there is
         * no row or the lookup throws. Exceptions are printed, not rethrown, so callers can only
         * test for null.
         */
        public static Long gettaskID(Long collId){          
        Long taskID = null;
        try{
            Criteria crit = new Criteria (Column.getColumn("CollnToWOLTaskRel","COLLECTION_ID"),collId,0);
            DataObject collDO = DataAccess.get("CollnToWOLTaskRel",crit);
            // Applies the same criteria again to take one row out of the fetched DataObject.
            Row collRow = collDO.getRow("CollnToWOLTaskRel",crit);
            if(collRow != null)
            {
            taskID = (Long)collRow.get("TASK_ID");          
            }
        }catch (Exception excep){
            excep.printStackTrace();
        }
        return taskID;
    }
        /**
         * Schedules WOL for the collection's resources that have no scan data or have missing patches,
         * two hours after the current time.
         * @param collectionId 
         */
        public static void scheduleWindowWOLConfigTask(Long collectionId) throws Exception 
        {
            // The existing schedule is removed before any status check. A collection with status
            // 75 or 5, no targets or no eligible resources therefore ends with no pending WOL.
            if(gettaskID(collectionId)!=null)
            {
                Long taskId = gettaskID(collectionId);
                SchedulerInfo.getInstance().removeScheduleForTask(taskId);
            }
            int collStatus = CollectionUtil.getCollectionStatus(collectionId);
            if (collStatus != 75 && collStatus != 5)
            {
                List resourceIdList = CollectionUtil.getTargetResourceIds(collectionId);
                // An empty target list ends the method after the old schedule is gone, with
                // nothing registered.
                if(resourceIdList.size()>0)
                {
                    List finalResourcesList = new ArrayList();
                    boolean isScanDataPresent=false;
                    boolean isPatchesMissing=false;
                    for (int i = 0; i < resourceIdList.size(); i++) 
                    {
                        long resourceId = (long) resourceIdList.get(i);
                        isScanDataPresent = PatchUtil.getInstance().isScanDataPresent(resourceId);
                        isPatchesMissing = new PatchConfigUtil().isMissingPatchesAvailable(resourceId);
                        // The APD pruning in scheduleWOLConfigTask keeps only scanned resources
                        // with missing patches. This filter instead keeps a resource that has no
                        // scan data or still has missing patches, so a scanned resource with
                        // nothing missing is dropped.
                        if(!isScanDataPresent || isPatchesMissing)
                        {
                            finalResourcesList.add(resourceId);
                        }
                    }
                    if(finalResourcesList.isEmpty())
                    {
                        return;
                    }
                    String collectionName = ConfigUtil.getCollectionName(collectionId);
                    String wolTaskName = collectionName + "_" + collectionId;
                    Long userId = SYMConfigUtil.getUserIDForCollection(collectionId);
                    // The owner name is derived from the collection's user ID, because this method
                    // receives only the collection ID.
                    String userName = SYMClientUtil.getUserNameforUserID(userId);
                    
                    Date scheduleDate  = new Date();
                    // 7200*1000 is 7200000 ms, two hours. Neither a deployment window nor the
                    // template is consulted here.
                    long dateLong = (scheduleDate).getTime() + (7200*1000);
                    String date_time = DateTimeUtil.longdateToString(dateLong, "MM/dd/yyyy HH:mm:ss");        
                    String[] result = date_time.split(" ");
                    String scheduledDate = result[0];
                    String scheduledTime = result[1];
                    // The customer ID is looked up from the collection and unboxed to long, then
                    // boxed again for the calls below.
                    long customerID = CustomerInfoUtilCore.getInstance().getCustomerIDForCollnID(collectionId);
                    String xmlData = null;
                    // Only the filtered resources are registered and scheduled; the cast holds
                    // because finalResourcesList was created as an ArrayList.
                    xmlData = getWOLConfigXMLData((ArrayList)finalResourcesList);
                    addWOLComputers(customerID, xmlData);
                    Long taskId = scheduleWOLTask(collectionId, wolTaskName, (ArrayList) finalResourcesList, userName, scheduledDate, scheduledTime, customerID, userId);
                    Properties props = new Properties();
                    props.put("COLLECTION_ID", collectionId);
                    props.put("TASK_ID", taskId);
                    WakeOnLanDataUpdator.getInstance();
                    WakeOnLanDataUpdator.addOrUpdateWOLConfigRel(props);
                    Long schedulerClassId = ApiFactoryProvider.getSchedulerAPI().getSchedulerClassIDForTask(taskId);
            
                    if (schedulerClassId != null) 
                    {
                        // Stores "--" as the offset and writes no INCLUDE_CURRENT_WINDOW input,
                        // unlike scheduleWOLConfigTask.
                        ApiFactoryProvider.getSchedulerAPI().addOrUpdateScheduleSpecificInput(schedulerClassId, RemoteWakeOnLan.timezoneOffset, "--");
                    }
                }
            }
        }

}
