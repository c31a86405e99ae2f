package com.me.uems.patch_mgmt.patch_database_settings.factory;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.uems.patch_mgmt.patch_database_settings.api.v1.model.PatchDatabaseSchedulerDetails;

/**
 * The <code>PatchDatabaseSettingsApi</code> will handle the REST API database settings for patch management.
 */
public interface PatchDatabaseSettingsApi {

    /**
     * @param   userId
     *          ID of the user who is updating the scheduler.
     *
     * @param   isAdmin
     *          whether the requesting user is an administrator; decides how push notification users are updated.
     *
     * @param   databaseSchedulerDetails
     *          Scheduler details object containing settings for the scheduler.
     *
     * @see PatchDatabaseSchedulerDetails
     */
    void updatePatchSchedulerSettings(final Long userId, final boolean isAdmin, final PatchDatabaseSchedulerDetails databaseSchedulerDetails) throws DCAPIException;

    /**
     * @param   status
     *          Is used to enable or disable existing linux schedulers.
     */
    void updateLinuxSchedulers(final Boolean status);
	
    /**
     * API used to create or update linux schedulers.
     */
    void addOrUpdateLinuxSchedulers();
}
