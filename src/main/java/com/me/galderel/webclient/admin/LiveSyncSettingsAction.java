/*
 * Reads and writes the live status sync settings kept in the first row of the LiveStatusSettings
 * table, and keeps the periodic scheduler task named syncLiveStatus in step with them. Each getter
 * fetches the whole table with a null criteria and falls back to a fixed default when the table is
 * empty or the read fails. Saving changes the schedule period, then the table row, then the
 * scheduler state, in that order.
 */
package com.me.galderel.webclient.admin;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LiveSyncSettingsAction {

    private Logger logger = Logger.getLogger("SoMLogger");

    public boolean isLiveResourceSyncEnabled(final Long customerId) {
        // Defaults to enabled when no settings row exists or the read throws.
        boolean isLSsyncEnabled = true;
        try {
            Criteria criteria = null;
            DataObject settingsDO = DataAccess.get("LiveStatusSettings", criteria);
            if (settingsDO != null && !settingsDO.isEmpty()){
                Row settingsRow=settingsDO.getFirstRow("LiveStatusSettings");
                isLSsyncEnabled=(Boolean)settingsRow.get("IS_LIVESYNC_ENABLE");
            } 
        }catch (Exception e){
            logger.log(Level.WARNING, "Exception occured while get Live sync schedule enable status from LiveStatusSettings table : ", e);
        } 
        return isLSsyncEnabled;
    }

     public Long getLiveSyncPeriod(final Long customerId) {
        // Ten is returned when no settings row can be read; a row with a null LIVE_SYNC_PERIOD
        // returns null instead.
        Long syncPeriod = new Long(10);
        try {
            Criteria criteria = null;
            DataObject settingsDO = DataAccess.get("LiveStatusSettings", criteria);
            if (settingsDO != null && !settingsDO.isEmpty()){
                Row settingsRow=settingsDO.getFirstRow("LiveStatusSettings");
                syncPeriod=(Long)settingsRow.get("LIVE_SYNC_PERIOD");
            } 
        }catch (Exception e){
            logger.log(Level.WARNING, "Exception occured while get Live sync period from LiveStatusSettings table", e);
        } 
        return syncPeriod;
    }

    public Long getLastLiveSyncTime(final Long customerId) {
        // Zero is returned when the table is empty or unreadable.
        Long lastSyncTime = new Long(0);
        try {
            Criteria criteria = null;
            DataObject settingsDO = DataAccess.get("LiveStatusSettings", criteria);
            if (settingsDO != null && !settingsDO.isEmpty()){
                Row settingsRow=settingsDO.getFirstRow("LiveStatusSettings");
                lastSyncTime=(Long)settingsRow.get("LAST_SYNC_TIME");
            } 
        }catch (Exception e){
            logger.log(Level.WARNING, "Exception occured while get Last Live sync Time from LiveStatusSettings table", e);
        } 
        return lastSyncTime;
    }

    public void saveLiveSyncSettings(boolean enableStatus, Long syncPeriod, final Long customerId) {
        Persistence pers;
        DataObject settingsDO;
        try {
            HashMap props = new HashMap();
            props.put("SCHEDULE_NAME", "syncLiveStatus");
            // The scheduler takes the period as an int, so the Long is narrowed; a null syncPeriod
            // throws here and the outer catch skips every later step.
            props.put("TIME_PERIOD", syncPeriod.intValue());
            ApiFactoryProvider.getSchedulerAPI().updatePeriodicSchedule(props);
            // The nested try lets the scheduler state below still be set when the table update
            // fails.
            try{
                Criteria criteria = null;
                pers = SyMUtil.getPersistence();
                settingsDO = pers.get("LiveStatusSettings", criteria);
                Long currentTime = SyMUtil.getCurrentTimeInMillis();
                // Only an existing row is updated; with an empty table nothing is inserted and the
                // new values reach only the scheduler.
                if (settingsDO != null && !settingsDO.isEmpty()){
                    settingsDO.set("LiveStatusSettings", "IS_LIVESYNC_ENABLE", enableStatus);
                    settingsDO.set("LiveStatusSettings", "LIVE_SYNC_PERIOD", syncPeriod);
                    settingsDO.set("LiveStatusSettings", "DB_UPDATED_TIME", currentTime);
                    pers.update(settingsDO);
                }

            }catch(Exception e){
                logger.log(Level.WARNING,"Exception occured update LiveStatusSettings table" ,e);
            }
            // Enables or disables the syncLiveStatus task to match enableStatus, after the period
            // change above.
            ApiFactoryProvider.getSchedulerAPI().setSchedulerState(enableStatus, "syncLiveStatus");
        }catch (Exception e){
            logger.log(Level.WARNING,"Exception occured in saveLiveSyncSettings" ,e);
        }
    } 
}
