/*
 * Reads and writes the one AD user sync settings record kept in the ADUserSyncSettings table.
 * getAdUserSyncSettingsDataObj fetches at most one row, and the DataObject overload of
 * constructObject turns that row plus scheduler data into an optional settings model. The Map
 * overload lays request values over the stored settings, or over a new model when none exist.
 * addOrUpdateAdUserSyncSettings either updates that first row or inserts a new one with starting
 * status values, while sync frequency and next run time come from the "ADUserSyncScheduler"
 * schedule rather than the table.
 */
package com.me.dc.uac.core.aduserprovision.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerProviderInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.uac.aduserprovision.ADUserProvisionFWConstant.SyncSettings.SyncStatus;
import com.me.ems.framework.uac.aduserprovision.model.ADUserSyncSettings;

import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

public class ADUserSyncSettingsUtil {
    public static final Logger LOGGER = Logger.getLogger("UserManagementLogger");

    /**
     * Sorting by ID ascending with a range of one row means that, if the table ever holds several
     * rows, only the lowest ID is read or updated.
     */
    public static DataObject getAdUserSyncSettingsDataObj() throws DataAccessException {
        SelectQueryImpl selectQueryImpl = new SelectQueryImpl(Table.getTable("ADUserSyncSettings"));
        selectQueryImpl.addSelectColumn(new Column("ADUserSyncSettings", "*"));
        selectQueryImpl.addSortColumn(new SortColumn("ADUserSyncSettings", "ID", true));
        selectQueryImpl.setRange(new Range(0, 1));
        return SyMUtil.getPersistenceLite().get(selectQueryImpl);
    }

    public static Optional<ADUserSyncSettings> getAdUserSyncSettings() throws DataAccessException {
        return ADUserSyncSettingsUtil.constructObject(ADUserSyncSettingsUtil.getAdUserSyncSettingsDataObj());
    }

    public static ADUserSyncSettings constructObject(Map<String, Object> map) throws Exception {
        // Starting from the stored settings keeps fields the map does not set, such as id, sync
        // times and statuses, at their stored values. This line also runs the database and
        // scheduler lookups on each call.
        ADUserSyncSettings settings = ADUserSyncSettingsUtil.getAdUserSyncSettings().orElse(new ADUserSyncSettings());
        // Each map value is cast directly, so a value of another type throws ClassCastException
        // and a missing key passes null to the setter. In SAS mode addedBy is the login ID of
        // DC-SYSTEM-USER, otherwise it is the current login ID.
        settings.setTimeZone((String) map.get("timeZone"))
        		.setSyncStartTime((String) map.get("syncStartTime"))
        		.setSyncFrequency((String) map.get("syncFrequency"))
        		.setUserAdditionAction((java.lang.Integer) map.get("userAdditionAction"))
        		.setUserDeletionAction((java.lang.Integer) map.get("userDeletionAction"))
        		.setAdminApprovalNeeded((Boolean) map.get("adminApprovalNeeded"))
        		.setAddedBy(CustomerInfoUtil.isSAS() ? DMUserHandler.getLoginIdForUser("DC-SYSTEM-USER") : ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID());
        return settings;
    }

    public static Optional<ADUserSyncSettings> constructObject(DataObject dataObject) throws DataAccessException {
    	SchedulerProviderInterface schedulerProviderInterface = ApiFactoryProvider.getSchedulerAPI();
        // With no row, the scheduler is never queried and Optional.empty is returned.
        if (SyMUtil.dataObjectHasValues(dataObject, "ADUserSyncSettings")) {
            Row row = dataObject.getRow("ADUserSyncSettings");
            Long id = (Long) row.get("ID");
            String syncStartTime = (String) row.get("SYNC_START_TIME");
            Object temp = row.get("CURRENT_SYNC_STATUS");
            // The stored status may arrive as a String or a boxed number, and both become an int.
            // A null value throws NullPointerException on unboxing.
            int currentSyncStatusId = temp instanceof String ? Integer.parseInt((String) temp) : (int)temp;
            SyncStatus currentSyncStatus = SyncStatus.getCurrentSyncStatus(currentSyncStatusId);
            Long lastSyncTime = (Long) row.get("LAST_SYNC_TIME");
            Long lastSuccSyncTime = (Long) row.get("LAST_SUCCESSFULLY_SYNC_TIME");
            // Unlike the current status, this column is always cast to String before parsing.
            SyncStatus lastSyncStatus = SyncStatus.getCurrentSyncStatus(Integer.parseInt((String) row.get("LAST_SYNC_STATUS")));
            String timeZone = (String) row.get("TIME_ZONE");
            // These casts unbox, so a null column throws NullPointerException.
            int userAddedInAdAction = (int)row.get("USER_ADDITION_ACTION");
            int userRemovedInAdAction = (int)row.get("USER_DELETION_ACTION");
            boolean isSyncFromDb = (Boolean) row.get("IS_SYNC_FROM_DB");
            boolean adminApprovalNeeded = (Boolean) row.get("ADMIN_APPROVAL_NEEDED");
            String message = (String) row.get("MESSAGE");
            Long addedBy =(Long) row.get("ADDED_BY");
            // The schedule's period is divided by 3600 with integer division, so 86400 becomes
            // "24" and 5400 becomes "1".
            String syncFrequency =String.valueOf( schedulerProviderInterface.getPeriodicTimePeriod(schedulerProviderInterface.getTaskIDForSchedule("ADUserSyncScheduler")).intValue()/(60*60));
            Long nextScheduleTime = schedulerProviderInterface.getNextExecutionTimeForSchedule("ADUserSyncScheduler");

            return Optional.of(new ADUserSyncSettings().setId(id).setLastSyncTime(lastSyncTime)
            		.setLastSuccessfullySyncTime(lastSuccSyncTime).setNextSyncTime(nextScheduleTime)
            		.setCurrentSyncStatus(currentSyncStatus).setSyncStartTime(syncStartTime).setTimeZone(timeZone)
                    .setUserAdditionAction(userAddedInAdAction).setUserDeletionAction(userRemovedInAdAction)
                    .setSyncFromDb(isSyncFromDb).setLastSyncStatus(lastSyncStatus).setSyncFrequency(syncFrequency)
                    .setMessage(message).setAddedBy(addedBy).setAdminApprovalNeeded(adminApprovalNeeded));
        } else {
            return Optional.empty();
        }
    }

    public static ADUserSyncSettings addOrUpdateAdUserSyncSettings(ADUserSyncSettings adUserSyncSettings) throws DataAccessException {
        DataObject dataObject = getAdUserSyncSettingsDataObj();
        // The update branch leaves IS_SYNC_FROM_DB and LAST_SYNC_STATUS as stored.
        if (SyMUtil.dataObjectHasValues(dataObject)) { //Update row
            Row row = dataObject.getFirstRow("ADUserSyncSettings");
            row.set("SYNC_START_TIME", adUserSyncSettings.getSyncStartTime());
            // getCurrentSyncStatus must not be null here, or getId throws.
            row.set("CURRENT_SYNC_STATUS", adUserSyncSettings.getCurrentSyncStatus().getId());
            row.set("USER_ADDITION_ACTION", adUserSyncSettings.getUserAdditionAction());
            row.set("USER_DELETION_ACTION", adUserSyncSettings.getUserDeletionAction());
            row.set("ADMIN_APPROVAL_NEEDED", adUserSyncSettings.isAdminApprovalNeeded());
            row.set("MESSAGE", adUserSyncSettings.getMessage());
            row.set("ADDED_BY", adUserSyncSettings.getAddedBy());
            row.set("TIME_ZONE", adUserSyncSettings.getTimeZone());
            // A time of -1 on the model means "leave the stored time unchanged"; any other value,
            // including 0, is written.
            if(adUserSyncSettings.getLastSyncTime() != -1)  row.set("LAST_SYNC_TIME", adUserSyncSettings.getLastSyncTime());
            if(adUserSyncSettings.getLastSuccessfullySyncTime() != -1)  row.set("LAST_SUCCESSFULLY_SYNC_TIME", adUserSyncSettings.getLastSuccessfullySyncTime());
            dataObject.updateRow(row);
            SyMUtil.getPersistenceLite().update(dataObject);
        } else {
            Row row = new Row("ADUserSyncSettings");
            row.set("SYNC_START_TIME", adUserSyncSettings.getSyncStartTime());
            row.set("IS_SYNC_FROM_DB", true);
            // -1 marks both times as never synced, the same value the update branch treats as "do
            // not overwrite".
            row.set("LAST_SYNC_TIME", -1);
            row.set("LAST_SYNC_STATUS", 0);
            // A new row always starts as YET_TO_START, whatever status the passed model carries,
            // and the model is set to match below.
            row.set("CURRENT_SYNC_STATUS", SyncStatus.YET_TO_START.getId());
            row.set("LAST_SUCCESSFULLY_SYNC_TIME", -1);
            row.set("ADDED_BY",  adUserSyncSettings.getAddedBy());
            row.set("USER_ADDITION_ACTION", adUserSyncSettings.getUserAdditionAction());
            row.set("USER_DELETION_ACTION", adUserSyncSettings.getUserDeletionAction());
            row.set("ADMIN_APPROVAL_NEEDED", adUserSyncSettings.isAdminApprovalNeeded());
            row.set("TIME_ZONE", adUserSyncSettings.getTimeZone());
            dataObject.addRow(row);
            SyMUtil.getPersistenceLite().add(dataObject);
            // The ID is read from the row after the add call, so the returned model carries the
            // key of the inserted row.
            adUserSyncSettings.setId((Long) row.get("ID"));
            adUserSyncSettings.setCurrentSyncStatus(SyncStatus.YET_TO_START);
        }
        // The same instance passed in is returned; only the insert branch changes it, setting id
        // and current status.
        return adUserSyncSettings;
    }
}
