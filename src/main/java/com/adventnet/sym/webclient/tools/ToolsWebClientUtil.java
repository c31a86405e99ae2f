package com.adventnet.sym.webclient.tools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.filter.PersistFilter;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Targets and settings of the scheduled tool tasks (Wake on LAN, remote shutdown) as the web
 * client saves them: the target filters linked through FilterToTask, and for tasks made before
 * target filters, the computers linked to the task directly.
 */
public class ToolsWebClientUtil {

    private static Logger logger = Logger.getLogger("WakeonLanLogger");

    /**
     * A task is an old target based one unless a FilterToTask row links a target filter to it; a
     * failed lookup also answers true.
     */
    public static Boolean identifyOldTargetBasedTask(Long taskID) {
        Boolean isOldTargetBasedTask = Boolean.TRUE;
        try {
            Criteria criteria = new Criteria(Column.getColumn("FilterToTask", "TASK_ID"), taskID, QueryConstants.EQUAL);
            DataObject filterDO = SyMUtil.getPersistence().get("FilterToTask", criteria);
            if (filterDO != null && !filterDO.isEmpty()) {
                isOldTargetBasedTask = Boolean.FALSE;
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in identifyOldTargetBasedTask() for task " + taskID, ex);
        }
        logger.log(Level.INFO, "Task ID {0} is Old Target based task - {1}", new Object[]{taskID, isOldTargetBasedTask});
        return isOldTargetBasedTask;
    }

    /**
     * The computers linked to an old target based remote shutdown task.
     */
    public static List getShutdownResourceIDsForTaskID(Long taskID) {
        return getResourceIDsForTask("RmtShtdwnTaskToResourceRel", taskID);
    }

    /**
     * The computers linked to an old target based Wake on LAN task (a tool task, type 101, or a
     * configuration's task, type 301).
     */
    public static List getWOLResourceIDsForTaskID(Long taskID, int operationType) {
        logger.log(Level.INFO, "Resources of WOL task {0} of type {1}", new Object[]{taskID, operationType});
        return getResourceIDsForTask("WakeOnTaskResourceRel", taskID);
    }

    private static List getResourceIDsForTask(String tableName, Long taskID) {
        List resourceIDs = new ArrayList();
        try {
            Criteria criteria = new Criteria(Column.getColumn(tableName, "TASK_ID"), taskID, QueryConstants.EQUAL);
            DataObject dobj = SyMUtil.getPersistence().get(tableName, criteria);
            Iterator rows = dobj.getRows(tableName);
            while (rows.hasNext()) {
                Object resourceID = ((Row) rows.next()).get("RESOURCE_ID");
                if (!resourceIDs.contains(resourceID)) {
                    resourceIDs.add(resourceID);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the resources of task " + taskID + " from " + tableName, ex);
        }
        return resourceIDs;
    }

    /**
     * Saves the targets the request carries in its "targetData" attribute (or parameter) as the
     * task's target filters, for the logged-in user.
     */
    public static boolean addTargetData(Long taskID, HttpServletRequest request) {
        Object targetData = request.getAttribute("targetData");
        if (targetData == null) {
            targetData = request.getParameter("targetData");
        }
        if (targetData == null) {
            logger.log(Level.WARNING, "No target data in the request for task {0}", taskID);
            return false;
        }
        return addTargetDataNew(taskID, targetData.toString(), ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID());
    }

    /**
     * Saves the targets (target JSON in the old payload form) as filters of the task, linked
     * through FilterToTask. Returns whether they were saved.
     */
    public static boolean addTargetDataNew(Long taskID, String targetString, Long loginID) {
        try {
            JSONObject targets = new JSONObject(targetString);
            List filterDOList = PersistFilter.getInstance().getNewTargetDOList(targets, loginID, "Computer");
            if (filterDOList == null || filterDOList.isEmpty()) {
                logger.log(Level.WARNING, "No target filter made for task {0} from {1}", new Object[]{taskID, targetString});
                return false;
            }
            ToolsCommonUtil.getInstance().updateFilterToTask(taskID, filterDOList);
            return !identifyOldTargetBasedTask(taskID);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while adding the target data of task " + taskID, ex);
            return false;
        }
    }

    /**
     * Links the computers that the targets of a new Wake on LAN task resolve to (for the task's
     * owner, customer and platform) to the task, and saves the task's settings.
     */
    public static void addWakeOnLANTaskToRelDetails(Long taskID, Long loginID, Long customerID, Map taskSettingsHash) {
        try {
            taskSettingsHash.put("taskID", taskID);
            Integer platform = toInteger(setting(taskSettingsHash, "platform", "TASK_OS_PLATFORM"), 1);
            List targetList = ToolsCommonUtil.getInstance().getTargetListForTask(taskID, loginID, customerID, platform);
            Criteria taskCrit = new Criteria(Column.getColumn("WakeOnTaskResourceRel", "TASK_ID"), taskID, QueryConstants.EQUAL);
            DataObject relDO = SyMUtil.getPersistence().get("WakeOnTaskResourceRel", taskCrit);
            for (Object resourceID : targetList) {
                Row relRow = new Row("WakeOnTaskResourceRel");
                relRow.set("TASK_ID", taskID);
                relRow.set("RESOURCE_ID", resourceID);
                if (relDO.findRow(relRow) == null) {
                    relDO.addRow(relRow);
                }
            }
            SyMUtil.getPersistence().update(relDO);
            logger.log(Level.INFO, "Resources of WOL task {0} : {1}", new Object[]{taskID, targetList});
            addWakeOnConfigurationDetails(taskSettingsHash);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in addWakeOnLANTaskToRelDetails() for task " + taskID, ex);
        }
    }

    /**
     * Adds the WakeOnConfiguration row of a scheduled Wake on LAN task ("taskID") from its
     * settings, unless the task has one already.
     */
    public static void addWakeOnConfigurationDetails(Map taskSettingsHash) {
        try {
            Long taskID = Long.valueOf(String.valueOf(taskSettingsHash.get("taskID")));
            Criteria taskCrit = new Criteria(Column.getColumn("WakeOnConfiguration", "TASK_ID"), taskID, QueryConstants.EQUAL);
            DataObject configDO = SyMUtil.getPersistence().get("WakeOnConfiguration", taskCrit);
            if (!configDO.isEmpty()) {
                return;
            }
            Object resolveIP = setting(taskSettingsHash, "resolveIP", "RESOLVE_IP");
            Row r = new Row("WakeOnConfiguration");
            r.set("TASK_ID", taskID);
            r.set("ENABE_SCHEDULE", Boolean.TRUE);
            r.set("THREAD_COUNT", toInteger(setting(taskSettingsHash, "threadCount", "THREAD_COUNT"), 3));
            r.set("TIME_INTERVAL", toInteger(setting(taskSettingsHash, "timeInterval", "TIME_INTERVAL"), 5));
            r.set("PORT", toInteger(setting(taskSettingsHash, "port", "PORT"), 7));
            r.set("WAKE_ON_TYPE", Integer.valueOf(2));
            r.set("CAST_TYPE", Integer.valueOf(2));
            r.set("RESOLVE_IP", Boolean.TRUE.equals(resolveIP) || "resolveIP".equals(resolveIP) ? Integer.valueOf(2) : Integer.valueOf(1));
            r.set("PING_REQUEST_BEFORE", Integer.valueOf(1));
            r.set("TASK_OS_PLATFORM", toInteger(setting(taskSettingsHash, "platform", "TASK_OS_PLATFORM"), 1));
            configDO.addRow(r);
            SyMUtil.getPersistence().add(configDO);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in addWakeOnConfigurationDetails() for " + taskSettingsHash, ex);
        }
    }

    private static Object setting(Map taskSettingsHash, String key, String columnKey) {
        Object value = taskSettingsHash.get(key);
        return value != null ? value : taskSettingsHash.get(columnKey);
    }

    private static Integer toInteger(Object value, int defaultValue) {
        if (value == null || String.valueOf(value).trim().equals("")) {
            return Integer.valueOf(defaultValue);
        }
        return Integer.valueOf(String.valueOf(value).trim());
    }
}
