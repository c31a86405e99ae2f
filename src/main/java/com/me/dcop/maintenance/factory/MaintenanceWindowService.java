/*
 * Contract the maintenance REST controller delegates to, covering schedule lookup, creation,
 * disabling, removal, immediate start and conflict checks that take raw maps of schedule details.
 */
package com.me.dcop.maintenance.factory;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.Collections;
import java.util.Map;

import javax.ws.rs.core.Response;

public interface MaintenanceWindowService {
	Map getMaintenanceDetails(Long userId) throws DCAPIException;
	Response createMaintenanceScheduler(DCUser dcUser, Map scheduleDetails)throws DCAPIException;
	Response disableMaintenanceSchedule(long userID) throws DCAPIException;
	Response immediateStartMaintenance() throws DCAPIException;
	Response removeMaintenanceSchedule();
	Map isDeploymentConflict(Map schedulerDetails) throws DCAPIException;;
	Map isReplicationConflict(Map schedulerDetails) throws DCAPIException;;
	Map checkForConflictingTasks(Map schedulerDetails);
	
	/**
	 * Returns false unless an implementation overrides it.
	 */
	default boolean isMaintenanceConfigOnProbe(){
	    return false;
	}
	
	default Map getProbeMaintenanceStatusList(){
           // Callers must handle null here, since an implementation that does not override this
           // returns no map.
           return null;
         }
	
		default Map<String, Object> isSchedulerConflictWithMaintenance(Map<String, Object> schedulerDetails) throws DCAPIException {
		    // singletonMap is immutable, so callers cannot add entries to this default answer.
		    return Collections.singletonMap("isConflict", Boolean.FALSE);
		}
	
	
}
