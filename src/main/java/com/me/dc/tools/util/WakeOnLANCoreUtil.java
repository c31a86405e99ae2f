package com.me.dc.tools.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.inventory.SDPWMIDataHandler;
import com.adventnet.sym.server.tools.WakeOnLANUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.devicemanagement.framework.server.scheduler.SchedulerInfo;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wake on LAN bookkeeping shared by the configurations, the patch deployment policies and the
 * inventory: the WOL tasks linked to a collection (CollnToWOLTaskRel), the time zone offsets of
 * the computers to wake, the WolParams settings and the addresses kept in WakeOnResource.
 */
public class WakeOnLANCoreUtil {

    private static Logger logger = Logger.getLogger("WakeonLanLogger");
    private static WakeOnLANCoreUtil wolCoreUtil = null;

    protected WakeOnLANCoreUtil() {
    }

    public static WakeOnLANCoreUtil getInstance() {
        if (wolCoreUtil == null) {
            wolCoreUtil = new WakeOnLANCoreUtil();
        }
        return wolCoreUtil;
    }

    /**
     * Disables the schedulers of the WOL tasks linked to the collection; resumeWOLTasks enables
     * them again. The links stay.
     */
    public void suspendWOLTasks(Long collectionID) throws Exception {
        for (Long taskId : getWOLTaskIds(collectionID)) {
            Long schedulerClassID = ApiFactoryProvider.getSchedulerAPI().getSchedulerClassIDForTask(taskId);
            if (schedulerClassID != null) {
                ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE.booleanValue(), schedulerClassID);
                logger.log(Level.INFO, "Below WOL task suspended :  task id => {0} collectionID ==> {1}", new Object[]{taskId, collectionID});
            }
        }
    }

    /**
     * Removes the schedulers of the WOL tasks linked to the collection and the links themselves,
     * so that the next schedule of the collection starts afresh.
     */
    public static void deleteWOLTasks(Long collectionID) {
        try {
            for (Long taskId : getWOLTaskIds(collectionID)) {
                try {
                    SchedulerInfo.getInstance().removeScheduleForTask(taskId);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception while removing scheduler for Task " + taskId, ex);
                }
            }
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("CollnToWOLTaskRel", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL));
            logger.log(Level.INFO, "WOL tasks deleted for collectionID : {0}", collectionID);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while deleting WOL tasks of collection " + collectionID, ex);
        }
    }

    private static List<Long> getWOLTaskIds(Long collectionID) throws Exception {
        List<Long> taskIds = new ArrayList<Long>();
        Criteria crit = new Criteria(Column.getColumn("CollnToWOLTaskRel", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
        DataObject wolDobj = SyMUtil.getPersistence().get("CollnToWOLTaskRel", crit);
        Iterator rows = wolDobj.getRows("CollnToWOLTaskRel");
        while (rows.hasNext()) {
            taskIds.add((Long) ((Row) rows.next()).get("TASK_ID"));
        }
        return taskIds;
    }

    /**
     * The distinct time zone offsets (minutes east of UTC, as text) of the given computers, as
     * Computer.TIMEZONE_OFFSET holds them; a computer without a known offset counts as "0".
     */
    public static ArrayList getComputersOffSetValues(Long[] resourceIds) {
        ArrayList offsetList = new ArrayList();
        try {
            Criteria crit = new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), resourceIds, QueryConstants.IN);
            DataObject compDO = SyMUtil.getPersistence().get("Computer", crit);
            Iterator rows = compDO.getRows("Computer");
            while (rows.hasNext()) {
                Object offset = ((Row) rows.next()).get("TIMEZONE_OFFSET");
                String offsetStr = offset == null ? "" : offset.toString().trim();
                if (offsetStr.equals("") || offsetStr.equals("--") || offsetStr.equals("-")) {
                    offsetStr = "0";
                }
                if (!offsetList.contains(offsetStr)) {
                    offsetList.add(offsetStr);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the offset values of computers", ex);
        }
        logger.log(Level.INFO, "Offset values of computers : {0}", offsetList);
        return offsetList;
    }

    /**
     * The server's offset from UTC at this instant, in minutes, daylight saving included.
     */
    public static String getServerOffsetTime() {
        int offsetMilliSec = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        return String.valueOf(offsetMilliSec / (60 * 1000));
    }

    /**
     * PARAM_VALUE of the WolParams row named paramName, or null when there is none.
     */
    public static String getWOLParamsValue(String paramName) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("WolParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL, false);
            DataObject dobj = SyMUtil.getPersistence().get("WolParams", criteria);
            if (!dobj.isEmpty()) {
                return (String) dobj.getFirstRow("WolParams").get("PARAM_VALUE");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while retrieving wol Parameter :" + paramName, ex);
        }
        return null;
    }

    /**
     * Puts the computer in the Wake Up Now list (WakeOnNowResource).
     */
    public static void addWakeOnNowResource(Long resourceId) {
        WakeOnLANUtil.getInstance().updateResInWakeUpNow(Collections.singletonList(resourceId));
    }

    /**
     * Copies the address of the connected network adapter in the inventory data (class 22: the
     * first adapter with an IP address) into the computer's WakeOnResource row, when the computer
     * is one of the WOL computers.
     */
    public static void updateConnectedAdapterInfo(Long resourceID, DataObject wmiDO) {
        try {
            Criteria resCrit = new Criteria(Column.getColumn("WakeOnResource", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            DataObject wolDO = SyMUtil.getPersistence().get("WakeOnResource", resCrit);
            if (wolDO.isEmpty()) {
                return;
            }
            for (Object index : SDPWMIDataHandler.getClassIDIndexes(wmiDO, 22)) {
                int adapterIndex = Integer.parseInt(String.valueOf(index));
                String ipAddress = SDPWMIDataHandler.getPropertyValueFromWMIData(wmiDO, 2209, adapterIndex);
                if (ipAddress == null || ipAddress.trim().equals("") || ipAddress.equals("--") || ipAddress.startsWith("0.0.0.0")) {
                    continue;
                }
                String macAddress = SDPWMIDataHandler.getPropertyValueFromWMIData(wmiDO, 2202, adapterIndex);
                String subnetMask = SDPWMIDataHandler.getPropertyValueFromWMIData(wmiDO, 2212, adapterIndex);
                Row wolRow = wolDO.getFirstRow("WakeOnResource");
                wolRow.set("IP_ADDRESS", ipAddress);
                if (macAddress != null) {
                    wolRow.set("MAC_ADDRESS", macAddress);
                }
                if (subnetMask != null) {
                    wolRow.set("SUBNET_ADDRESS", subnetMask);
                    wolRow.set("BROADCAST_ADDRESS", WakeOnLANUtil.getInstance().calculateBroadcastAddress(ipAddress, subnetMask));
                }
                wolDO.updateRow(wolRow);
                SyMUtil.getPersistence().update(wolDO);
                logger.log(Level.INFO, "WOL address of resource {0} updated from inventory : {1}", new Object[]{resourceID, ipAddress});
                return;
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while updating the connected adapter of resource " + resourceID, ex);
        }
    }
}
