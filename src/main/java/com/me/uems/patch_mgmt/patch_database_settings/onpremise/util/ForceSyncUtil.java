/*
 * Reads and writes name/value settings in the ForceSyncDetails table and builds the force-sync
 * status text shown on the console. getForceSyncDetailsParam and updateFrcSyncDetailsParam both
 * select the row whose PARAM_NAME equals the given name, so values stored by the upsert are what
 * the reader later returns. getConsoleMessage combines force-sync parameters from the patch DB
 * sync API with stored timestamps ("stop_time_in_server", "sync_initiated_time") and the scheduler
 * state. Every method logs failures instead of throwing them.
 */
package com.me.uems.patch_mgmt.patch_database_settings.onpremise.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ForceSyncUtil {

    private static Logger logger = Logger.getLogger("PatchManagementLogger");
    /**
     * PARAM_NAME_COL is the key column that both the read and the upsert filter on;
     * PARAM_VALUE_COL holds the string value.
     */
    public static final String FORCE_SYNC_DETAILS_TABLE = "ForceSyncDetails";
    public static final String PARAM_NAME_COL = "PARAM_NAME";
    public static final String PARAM_VALUE_COL = "PARAM_VALUE";

    /**
     * Returns the PARAM_VALUE of the first row matching paramName, or null when no row matches or
     * the query throws, so callers cannot tell a missing key from a failed read.
     */
    public static String getForceSyncDetailsParam(String paramName) {
        String value = null;
        DataObject dataObject = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn(FORCE_SYNC_DETAILS_TABLE, PARAM_NAME_COL), paramName, QueryConstants.EQUAL, false);
            Persistence persistence = SyMUtil.getPersistence();
            dataObject = persistence.get(FORCE_SYNC_DETAILS_TABLE, criteria);
            if (dataObject.isEmpty()) {
                return null;
            }
            // Only the first matching row is read, so if duplicate names exist, the extra rows are
            // ignored.
            Row row = dataObject.getFirstRow(FORCE_SYNC_DETAILS_TABLE);
            value = (String) row.get(PARAM_VALUE_COL);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting values from ForceSyncDetails Table.", e);
        }
        return value;
    }

    // consoleState "1" means sync stopped, "3" means sync re-initiated
    public static String getConsoleMessage(String consoleState) {
        // A message value of "--" (the default when no message is configured) means no custom
        // text, and the built-in text below is used instead. isOptOut is true only when
        // enable_force_sync equals "false", ignoring case.
        String msg = PatchAPIFactoryProvider.getPatchDBSyncApi().getForceSyncParams("console_message" , "--");
        boolean isOptOut = PatchAPIFactoryProvider.getPatchDBSyncApi().getForceSyncParams("enable_force_sync" , "true").equalsIgnoreCase("false");
        // When force sync is opted out, a state "3" message ignores any configured custom text and
        // falls through to the built-in initiated text.
        if (isOptOut && consoleState.equals("3")) {
            msg = "--";
        }
        // Custom text gets a link suffix that depends on the state. For example, "Sync paused" in
        // state "1" becomes "Sync paused<a> Know why</a>.".
        if(msg != null && !msg.equals("--")) {
            if (consoleState.equals("1")) {
                msg = msg+"<a> Know why</a>.";
            } else if (consoleState.equals("3")) {
                msg = msg+"<a>(Read more)</a>";
            }
        }
        try{
            if(msg == null || msg.equals("--")) {
                if (consoleState.equals("1")) {
                    String timeStr = getForceSyncDetailsParam("stop_time_in_server");
                    // The stored value must be epoch-style millis that Long.parseLong can read. If
                    // it is missing or non-numeric, the exception is caught below, and msg stays
                    // "--" or null without the state "1" suffix.
                    Long time = Long.parseLong(timeStr);
                    timeStr = Utils.getTime(time);
                    msg = I18N.getMsg("dc.patch.db_sync_page.syncHalted.content", new Object[]{timeStr});
                } else if (consoleState.equals("3")) {
                    String timeStr = getForceSyncDetailsParam("sync_initiated_time");
                    Long time = Long.parseLong(timeStr);
                    timeStr = Utils.getTime(time);
                    msg = I18N.getMsg("dc.patch.db_sync_page.syncReInitiated.content", new Object[]{timeStr});
                    if (isOptOut) {
                        msg = I18N.getMsg("dc.patch.db_sync_page.syncInitiated.content", new Object[]{timeStr});
                        // The next AutoUpdateDBScheduler run time is added only when that
                        // scheduler is not disabled. The generic re-sync sentence is appended
                        // either way.
                        Long nextExecTime = ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForSchedule("AutoUpdateDBScheduler");
                        String timeOfSchedule= Utils.getTime(nextExecTime);
                        if(!ApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled("AutoUpdateDBScheduler")){
                            msg = msg+" "+I18N.getMsg("dc.patch.db_sync_page.reSync.content_schedule", new Object[]{timeOfSchedule});
                        }
                        msg = msg+" "+I18N.getMsg("dc.patch.db_sync_page.reSync.content", new Object[0]);
                    }
                } else {
                    // Any state other than "1" or "3" with no custom message yields an empty
                    // string.
                    msg = "";
                }
            }
            // State "1" always gets a trailing sentence, chosen by opt-out, whether the message is
            // custom or built-in.
            if(consoleState.equalsIgnoreCase("1")){
                if (isOptOut) {
                    msg = msg + " " + I18N.getMsg("dc.patch.db_sync_page.reSync.append.content", new Object[0]);
                } else {
                    msg = msg + " " + I18N.getMsg("dc.patch.db_sync_page.stopSync.append.content", new Object[0]);
                }
            }
        }catch (Exception e){
            logger.log(Level.SEVERE, "Exception in console message", e);
        }
        return msg;
    }

    /**
     * Upsert by name. It inserts a new row when none matches, and otherwise overwrites the value
     * of the first matching row. Errors are logged and not reported to the caller.
     */
    public static void updateFrcSyncDetailsParam(String paramName, String paramValue) {
        DataObject dataObject = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn(FORCE_SYNC_DETAILS_TABLE, PARAM_NAME_COL), paramName, QueryConstants.EQUAL, false);
            Persistence persistence = SyMUtil.getPersistence();
            dataObject = persistence.get(FORCE_SYNC_DETAILS_TABLE, criteria);
            if (dataObject.isEmpty()) {
                Row forceSyncDetailsRow = new Row(FORCE_SYNC_DETAILS_TABLE);
                forceSyncDetailsRow.set(PARAM_NAME_COL, paramName);
                forceSyncDetailsRow.set(PARAM_VALUE_COL, paramValue);
                dataObject.addRow(forceSyncDetailsRow);
                persistence.update(dataObject);
            } else {
                Row forceSyncDetailsRow = dataObject.getFirstRow(FORCE_SYNC_DETAILS_TABLE);
                forceSyncDetailsRow.set(PARAM_VALUE_COL, paramValue);
                dataObject.updateRow(forceSyncDetailsRow);
                persistence.update(dataObject);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in adding/updating values to ForceSyncDetails Table.", e);
        }
    }
}
