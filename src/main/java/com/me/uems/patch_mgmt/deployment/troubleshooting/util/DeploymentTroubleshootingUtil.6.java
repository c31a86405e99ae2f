package com.me.uems.patch_mgmt.deployment.troubleshooting.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.config.CollectionUtil;
import com.me.dc.configuration.api.v1.service.ConfigService;
import com.me.ecp.deployment_policy.util.DeploymentTemplateHandler;
import com.me.uems.patch_mgmt.deployment.apd.util.APDUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.constants.DeploymentTSConstants;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class DeploymentTroubleshootingUtil {

    private static final Logger logger = Logger.getLogger("PatchManagementLogger");

    /**
     * This method fetches the last and next window time based of the current date
     */
    public HashMap getWindowTimeForDeploymetPolicy(Long collectionId) {
        HashMap hashMap = new HashMap();
        long templateID = CollectionUtil.getTemplateIdForCollectionId(collectionId);
        ArrayList depWindowList = DeploymentTemplateHandler.getInstance().getDepWindowProps(templateID);
        String templateStartTime = "";
        String templateEndTime = "";
        String templateDays = "";
        String templateWeeks = "";

        Boolean isFullWindow = Boolean.FALSE;
        for (int i = 0; i < depWindowList.size(); i++) {
            Hashtable depWindowHash = (Hashtable) depWindowList.get(i);
            templateStartTime = (String) depWindowHash.get("WINDOW_START_TIME");
            templateEndTime = (String) depWindowHash.get("WINDOW_END_TIME");
            templateDays = (String) depWindowHash.get("WINDOW_DAY_OF_WEEK");
            templateWeeks = (String) depWindowHash.get("WINDOW_WEEK_OF_MONTH");
            int startHour = Integer.parseInt(templateStartTime.split(":")[0]);
            int startMinute = Integer.parseInt(templateStartTime.split(":")[1]);
            int endHour = Integer.parseInt(templateEndTime.split(":")[0]);
            int endMinute = Integer.parseInt(templateEndTime.split(":")[1]);
            // A window counts as full only if is24hrWindow holds, the day list has seven entries
            // and the week list has five. Entries are counted, not checked for distinct values.
            // The first such window stops the scan.
            if (is24hrWindow(startHour, startMinute, endHour, endMinute) && templateDays.split(",").length == 7 && templateWeeks.split(",").length == 5) {
                isFullWindow = Boolean.TRUE;
                break;
            }
        }

        // Converted at UTC so it compares on the same basis as the window start times, which are
        // also read at UTC.
        LocalDateTime collectionModifiedTime = Instant.ofEpochMilli(CollectionUtil.getModifiedTime(collectionId))
                .atZone(ZoneOffset.UTC).toLocalDateTime();

        hashMap.put("isFullWindow", isFullWindow);

        LinkedHashMap activePeriodTime = new LinkedHashMap();
        try{
             // If this call throws, activePeriodTime stays an empty map, so both flags below fall
             // back to false.
             activePeriodTime =  (LinkedHashMap) new ConfigService().getActivePeriodDetails(new Hashtable(),collectionId, null).get("schedulerSettings");
        }catch(Exception e){
            logger.log(Level.WARNING, "Exception in ConfigService().getActivePeriodDetails ",e);
        }

        // A missing flag means disabled. A present value is expected to be a Boolean.
        boolean isEnableInstallAfterTime = activePeriodTime.get("enableInstallAfter") !=null ? (boolean)activePeriodTime.get("enableInstallAfter") : false;
        LocalDateTime installAfterTime = null;
        boolean isEnableExpiry = activePeriodTime.get("enableExpiry") !=null ? (boolean) activePeriodTime.get("enableExpiry") : false;
        LocalDateTime expiryTime = null;

        try{
             if(isEnableInstallAfterTime){
                 SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                 simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                 // The stored value is read as UTC with minute precision in the form yyyy-MM-dd
                 // HH:mm. It is then held as a UTC LocalDateTime, like the window times.
                 installAfterTime = Instant.ofEpochMilli(simpleDateFormat.parse(activePeriodTime.get("installAfterDateTime").toString()).getTime())
                         .atZone(ZoneOffset.UTC).toLocalDateTime();
             }
            if(isEnableExpiry) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                expiryTime = Instant.ofEpochMilli(simpleDateFormat.parse(activePeriodTime.get("expiryDateTime").toString()).getTime())
                        .atZone(ZoneOffset.UTC).toLocalDateTime();
            }
        }catch(Exception e){
            logger.log(Level.WARNING, "Exception in ConfigService().getActivePeriodDetails || isEnableExpiry ",e);
        }

        LocalDateTime localDateTimeCurrent = LocalDateTime.now();

           // Install-after is reported only while it is still in the future.
           if(isEnableInstallAfterTime && localDateTimeCurrent.isBefore(installAfterTime)){
               hashMap.put("installAfterDateTime", installAfterTime);
           }

           // Expiry is reported only once it has passed.
           if(isEnableExpiry && localDateTimeCurrent.isAfter(expiryTime)){
               hashMap.put("expiryDateTime", expiryTime);
           }

        // The map always holds isFullWindow, so a size above one means an install-after or expiry
        // entry was added. In that case no window list is built, and the caller reports that state
        // instead.
        if (isFullWindow || (hashMap.size() > 1)) {
            return hashMap;
        } else {

            for (int i = 0; i < depWindowList.size(); i++) {
                Hashtable depWindowHash = (Hashtable) depWindowList.get(i);
                templateStartTime = (String) depWindowHash.get("WINDOW_START_TIME");
                templateEndTime = (String) depWindowHash.get("WINDOW_END_TIME");
                templateDays = (String) depWindowHash.get("WINDOW_DAY_OF_WEEK");
                templateWeeks = (String) depWindowHash.get("WINDOW_WEEK_OF_MONTH");
                // The first window's map is stored as is. Later windows are merged into it, so a
                // start time shared by two windows keeps one entry.
                if(hashMap.get("windowStartTime") == null){
                    hashMap.put("windowStartTime", getLastAndNextWindowTime(templateID, templateStartTime, templateEndTime, templateDays, templateWeeks));
                }else{
                    //For multiple window policy merge the window times, keeping the later end time
                    HashMap<Long, Long> startEndTime = getLastAndNextWindowTime(templateID, templateStartTime, templateEndTime, templateDays, templateWeeks);
                    HashMap<Long, Long> existingDateTime = (HashMap) hashMap.get("windowStartTime");
                    // If a window yields no times, the merged map is left untouched.
                    if (!startEndTime.isEmpty()) {

                        for (Long startTime : startEndTime.keySet()) {
                            if (existingDateTime.get(startTime) == null) {
                                existingDateTime.put(startTime, startEndTime.get(startTime));
                            } else if (existingDateTime.get(startTime) < startEndTime.get(startTime)) {
                                existingDateTime.put(startTime, startEndTime.get(startTime));
                            }
                        }
                        hashMap.put("windowStartTime", existingDateTime);
                    }

                }
            }

            //Filter the last window from the list of window days
            HashMap<Long,Long> allWindowTimes = (HashMap) hashMap.get("windowStartTime");
            List<Long> lastWindowTime = new ArrayList();
            List<Long> allWindowTimesKeys = new ArrayList(allWindowTimes.keySet());
             for(Long lastWindowTimeFilter : allWindowTimesKeys){
                 LocalDateTime localDateTimeFilter = Instant.ofEpochMilli(lastWindowTimeFilter)
                         .atZone(ZoneOffset.UTC).toLocalDateTime();
                 // The last window must start at or before now and at or after the collection's
                 // modified time. It must also start at or after install-after, when enabled, and
                 // strictly before expiry, when enabled.
                 if(localDateTimeFilter.compareTo(localDateTimeCurrent)<=0 && localDateTimeFilter.compareTo(collectionModifiedTime)>=0 ){
                     if (!isEnableInstallAfterTime || localDateTimeFilter.compareTo(installAfterTime) >= 0) {
                         if (!isEnableExpiry || (localDateTimeFilter.compareTo(expiryTime) < 0)) {
                             lastWindowTime.add(lastWindowTimeFilter);
                         }
                     }
                 }
             }

             // Sorted newest first, so index 0 is the most recent qualifying start.
             Collections.sort(lastWindowTime,Collections.reverseOrder());
             HashMap lastWindowStartAndEndTime = new HashMap();
             if(!lastWindowTime.isEmpty()){
                 lastWindowStartAndEndTime.put(lastWindowTime.get(0),allWindowTimes.get(lastWindowTime.get(0)));
                 hashMap.put("lastWindow",lastWindowStartAndEndTime);
             }

             //To get the next window time
            List<Long> nextWindowList = new ArrayList();
             for(Long nextWindowTimeFilter : allWindowTimesKeys){
                 LocalDateTime localDateTimeFilter = Instant.ofEpochMilli(nextWindowTimeFilter)
                        .atZone(ZoneOffset.UTC).toLocalDateTime();
                 // The next window must start strictly after now and, when expiry is enabled,
                 // strictly before it. Install-after is not checked here, since an active
                 // install-after date already returned early above.
                 if(localDateTimeFilter.compareTo(localDateTimeCurrent)>0) {
                     if (!isEnableExpiry || (expiryTime.compareTo(localDateTimeFilter) > 0)) {
                         nextWindowList.add(nextWindowTimeFilter);
                     }
                 }
             }
             Collections.sort(nextWindowList);
             HashMap nextWindStartAndEndTime = new HashMap();
             if(!nextWindowList.isEmpty()){
                 nextWindStartAndEndTime.put(nextWindowList.get(0),allWindowTimes.get(nextWindowList.get(0)));
             }
             // nextWindow is always stored, empty when nothing qualifies, while lastWindow is
             // stored only when one exists. Callers must handle lastWindow being absent.
             hashMap.put("nextWindow",nextWindStartAndEndTime);
             return hashMap;
        }
    }
    /**
     * Returns a map from window start to window end, both in epoch millis. Patch Tuesday reference
     * templates are computed by getPTWindowDays and all others by getWindowDays. Times must be
     * H:MM, and weeks and days must be comma-separated integers. Otherwise parseInt throws
     * NumberFormatException.
     */
    public HashMap<Long, Long> getLastAndNextWindowTime(long templateID, String templateStartTime, String templateEndTime, String templateDays, String templateWeeks) {
        boolean isPatchTuesdayReference = DeploymentTemplateHandler.getInstance().isPatchTuesDayReferenceTemplate(templateID);

        int startHour = Integer.parseInt(templateStartTime.split(":")[0]);
        int startMinute = Integer.parseInt(templateStartTime.split(":")[1]);
        int endHour = Integer.parseInt(templateEndTime.split(":")[0]);
        int endMinute = Integer.parseInt(templateEndTime.split(":")[1]);
        int durationInMinutes = ((endHour * 60) + endMinute) - ((startHour * 60) + startMinute);
        // A window that ends at or before its start time runs past midnight, so one day is added.
        // For example, 22:00 to 02:00 gives 120 - 1320 = -1200, plus 1440 = 240 minutes. Equal
        // start and end times give 0, which becomes 1440, a full day.
        durationInMinutes = durationInMinutes > 0 ? durationInMinutes : durationInMinutes + 1440;
        int[] weeks = Arrays.stream(templateWeeks.split(",")).mapToInt(Integer::parseInt).toArray();
        int[] days = Arrays.stream(templateDays.split(",")).mapToInt(Integer::parseInt).toArray();
        HashMap timesHash = new HashMap();
        timesHash.put("DURATION", durationInMinutes);
        List<Integer> weeksList = IntStream.of(weeks).boxed()
                .collect(Collectors.toCollection(ArrayList::new));
        List<Integer> daysList = IntStream.of(days).boxed()
                .collect(Collectors.toCollection(ArrayList::new));
        HashMap<Long, Long> startEndTime;
        if (isPatchTuesdayReference) {
            startEndTime = getPTWindowDays(weeksList, daysList, startHour, startMinute, endHour, endMinute, LocalDateTime.now());
        } else {
            startEndTime = getWindowDays(weeksList, daysList, startHour, startMinute, endHour, endMinute, LocalDateTime.now());
        }

        return startEndTime;
    }

    /**
     * Returns the start of the last window, the last patch added time for APD,
     * or the current time when there is no window restriction or no last window.
     */
    public Long lastContactedTime(long collectionID,boolean isAPD) {
        long currentTime = System.currentTimeMillis();
        long templateId = CollectionUtil.getTemplateIdForCollectionId(collectionID);
        // A template id of -1 means no deployment template, so there is no window to wait for.
        if(templateId == -1) {
            return currentTime;
        }
        HashMap hashMap = getWindowTimeForDeploymetPolicy(collectionID);
        boolean isFullWindow = (Boolean) hashMap.get("isFullWindow");
        if (isFullWindow) {
            return currentTime;
        } else {
            if(!isAPD) {
                HashMap<Long, Long> hashMap1 = hashMap.get("lastWindow")!=null ? (HashMap)hashMap.get("lastWindow") : new HashMap();
                if(hashMap1.isEmpty())
                    return currentTime;
                else
                    return (Long) hashMap1.keySet().toArray()[0];
            } else {
                // Always true in this branch. APD collections use the last patch added time
                // instead of the window start.
                if(isAPD) {
                    return APDUtil.getLastPatchAddedTimeForAPD(collectionID);
                }
            }
        }
        return currentTime;

    }

    public HashMap getGraphData(long collectionId, long loginId){
        // Total is the sum of the pre- and post-deployment counts read here.
        int preDeploymentCount = getInstance().getCountForPreDeployment(collectionId,loginId);
        int postDeploymentCount = getInstance().getCountForPostDeployment(collectionId,loginId);
        HashMap hashMap = new HashMap();
        hashMap.put("total",preDeploymentCount+postDeploymentCount);
        hashMap.put("preDeploymentCount",preDeploymentCount);
        hashMap.put("postDeloymentCount",postDeploymentCount);
        HashMap windowStartTimeEndTime = getWindowTimeForDeploymetPolicy(collectionId);
        boolean isFullWindow = (Boolean) windowStartTimeEndTime.get("isFullWindow");
        hashMap.put("isFullWindow",isFullWindow);

        // The checks are ordered by precedence: a future install-after date, then a passed expiry,
        // then a full window, then the last and next window times.
        if(windowStartTimeEndTime.containsKey("installAfterDateTime")){
            LocalDateTime installAfterTime = (LocalDateTime) windowStartTimeEndTime.get("installAfterDateTime");
            int startHour = installAfterTime.getHour();
            int startMinute = installAfterTime.getMinute();
            // Hours and minutes are zero-padded to two digits, for example 7 becomes "07" and 10
            // stays "10".
            String installAfterTimeStr = I18N.getMsg(DeploymentTSConstants.MONTHI18KEY.get(installAfterTime.getMonthValue())) + " " + installAfterTime.getDayOfMonth() + " " + (startHour > 9 ? startHour : "0" + startHour) + ":" + (startMinute > 9 ? startMinute : "0" + startMinute);
            hashMap.put("lastWindowi18Key", I18N.getMsg("dc.patch.ts.install_after_full_window",installAfterTimeStr));
            hashMap.put("nextWindowi18Key", I18N.getMsg("dc.patch.ts.install_after_full_window_msg",installAfterTimeStr));
        }else if(windowStartTimeEndTime.containsKey("expiryDateTime")){
            LocalDateTime expiredTime = (LocalDateTime) windowStartTimeEndTime.get("expiryDateTime");
            hashMap.put("lastWindowi18Key", I18N.getMsg("dc.patch.ts.colln_time_expired_msg"));
            int startHour = expiredTime.getHour();
            int startMinute = expiredTime.getMinute();
            hashMap.put("nextWindowi18Key", I18N.getMsg("dc.patch.deployment.ts.deploymet.expired",I18N.getMsg(DeploymentTSConstants.MONTHI18KEY.get(expiredTime.getMonthValue()))) + " " + expiredTime.getDayOfMonth() + " " + (startHour > 9 ? startHour : "0" + startHour) + ":" + (startMinute > 9 ? startMinute : "0" + startMinute));
        }else if (isFullWindow) {
            hashMap.put("lastWindowi18Key",I18N.getMsg("dc.patch.ts.isFullwindow"));
            hashMap.put("nextWindowi18Key",I18N.getMsg("dc.patch.ts.isFullwindow.msg"));
        }else{
            HashMap<Long,Long> lastWindow = windowStartTimeEndTime.get("lastWindow") !=null ? (HashMap)windowStartTimeEndTime.get("lastWindow") : new HashMap();
            HashMap<Long,Long> nextWindow = windowStartTimeEndTime.get("nextWindow") !=null ? (HashMap)windowStartTimeEndTime.get("nextWindow") : new HashMap();

            if(lastWindow.isEmpty()){
                hashMap.put("lastWindowi18Key", I18N.getMsg("dc.patch.ts.first_window_not_started"));
            }else{
                Long windowStartTime = (Long)lastWindow.keySet().toArray()[0];
                Long windowEndTime = lastWindow.get(windowStartTime);

                LocalDateTime firstWindowStartTime = Instant.ofEpochMilli(windowStartTime)
                        .atZone(ZoneOffset.UTC).toLocalDateTime();
                LocalDateTime firstWindowLastTime = Instant.ofEpochMilli(windowEndTime)
                        .atZone(ZoneOffset.UTC).toLocalDateTime();
                int startHour = firstWindowStartTime.getHour();
                int startMinute = firstWindowStartTime.getMinute();

                int endHour = firstWindowLastTime.getHour();
                int endMinute = firstWindowLastTime.getMinute();
                // The end time comes from the merged map, so for a start shared by several windows
                // it is the latest end among them.
                hashMap.put(I18N.getMsg("lastWindowTime"), I18N.getMsg(DeploymentTSConstants.MONTHI18KEY.get(firstWindowStartTime.getMonthValue())) + " " + firstWindowStartTime.getDayOfMonth() + " " + (startHour > 9 ? startHour : "0" + startHour) + ":" + (startMinute > 9 ? startMinute : "0" + startMinute)+ " " + I18N.getMsg("dc.patch.to") + " " + I18N.getMsg(DeploymentTSConstants.MONTHI18KEY.get(firstWindowLastTime.getMonthValue()))+ " " + firstWindowLastTime.getDayOfMonth() + " " + (endHour > 9 ? endHour : "0" + endHour) + ":" + (endMinute > 9 ? endMinute : "0" + endMinute));
            }

            if(nextWindow.isEmpty()){
                // When no window lies ahead, the collection is reported as expired, replacing any
                // last-window key set above. This branch reads expiryDateTime from the window
                // result.
                hashMap.put("lastWindowi18Key", I18N.getMsg("dc.patch.ts.colln_time_expired_msg"));
                LocalDateTime localDateTime = (LocalDateTime)windowStartTimeEndTime.get("expiryDateTime");
                int startHour = localDateTime.getHour();
                int startMinute = localDateTime.getMinute();
                hashMap.put("nextWindowi18Key", I18N.getMsg("dc.patch.deployment.ts.deploymet.expired",I18N.getMsg(DeploymentTSConstants.MONTHI18KEY.get(localDateTime.getMonthValue())))+ " " + localDateTime.getDayOfMonth() + " " + (startHour > 9 ? startHour : "0" + startHour) + ":" + (startMinute > 9 ? startMinute : "0" + startMinute));
            }else{
                Long nextWindowStartTime = (Long)nextWindow.keySet().toArray()[0];
                Long nextWindowEndTime = nextWindow.get(nextWindowStartTime);

                LocalDateTime nextWindowStartTimeDate = Instant.ofEpochMilli(nextWindowStartTime)
                        .atZone(ZoneOffset.UTC).toLocalDateTime();
                LocalDateTime nextWindowLastTimeDate = Instant.ofEpochMilli(nextWindowEndTime)
                        .atZone(ZoneOffset.UTC).toLocalDateTime();
                int startHour = nextWindowStartTimeDate.getHour();
                int startMinute = nextWindowStartTimeDate.getMinute();

                int endHour = nextWindowLastTimeDate.getHour();
                int endMinute = nextWindowLastTimeDate.getMinute();
                hashMap.put("nextWindowTime", I18N.getMsg(DeploymentTSConstants.MONTHI18KEY.get(nextWindowStartTimeDate.getMonthValue())) + " " + nextWindowStartTimeDate.getDayOfMonth() + " " + (startHour > 9 ? startHour : "0" + startHour) + ":" + (startMinute > 9 ? startMinute : "0" + startMinute) + " " + I18N.getMsg("dc.patch.to") + " " + I18N.getMsg(DeploymentTSConstants.MONTHI18KEY.get(nextWindowLastTimeDate.getMonthValue())) + " " + nextWindowLastTimeDate.getDayOfMonth() + " " + (endHour > 9 ? endHour : "0" + endHour) + ":" + (endMinute > 9 ? endMinute : "0" + endMinute));
            }

        }
        return hashMap;
    }


    /**
     * Maps each error group id to its action id. If a group has several rows, the last row read
     * wins. An exception is logged and whatever was collected so far is returned, which may be
     * empty.
     */
    public HashMap<Integer,Integer> actionForErrorGroups() {
        HashMap<Integer,Integer> hashMap = new HashMap();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EPMErrorActionToFix"));
        selectQuery.addSelectColumn(Column.getColumn(null,"*"));
        try {
            DataObject dataobject = DataAccess.get(selectQuery);
            logger.log(Level.FINEST, "actionForErrorGroups SelectQuery : {0} and DataObject : {1}", new Object[]{RelationalAPI.getInstance().getSelectSQL(selectQuery), dataobject});
            Iterator iterator = dataobject.getRows("EPMErrorActionToFix");
            while (iterator.hasNext()) {
                Row rows = (Row) iterator.next();
                hashMap.put((int)rows.get("ERROR_GROUP_ID"),(int)rows.get("ACTION_ID"));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING,"Exception in actionForErrorGroupId : ",e);
        }
        return hashMap;

    }

    /**
     * Returns the FIX_ID values for the given error group whose action is DEPLOYMENT_FIX_ID. The
     * list is empty when nothing matches or the query fails.
     */
    public List getPatchForFix(int errorGroupId){
        List list = new ArrayList();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EPMErrorActionToFix"));
        selectQuery.addSelectColumn(Column.getColumn(null,"*"));
        Criteria criErrorGroupId = new Criteria(Column.getColumn("EPMErrorActionToFix","ERROR_GROUP_ID"),errorGroupId,0);
        criErrorGroupId = criErrorGroupId.and(new Criteria(Column.getColumn("EPMErrorActionToFix","ACTION_ID"),DeploymentTSConstants.DEPLOYMENT_FIX_ID,0));
        selectQuery.setCriteria(criErrorGroupId);
        try{
            DataObject dataObject = DataAccess.get(selectQuery);
            logger.log(Level.FINEST, "getPatchForFix SelectQuery : {0} and DataObject : {1}", new Object[]{RelationalAPI.getInstance().getSelectSQL(selectQuery), dataObject});
            if(!dataObject.isEmpty()){
                Iterator iterator = dataObject.getRows("EPMErrorActionToFix");
                while(iterator.hasNext()){
                    Row row = (Row) iterator.next();
                    list.add(row.get("FIX_ID"));
                }

            }
        }catch(Exception e){
            logger.log(Level.WARNING,"Exception in getPatchForFix : ",e);
        }
        return list;
    }

}
