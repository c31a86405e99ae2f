/*
 * Starts a background export of device locations with addresses, sent to a list of email
 * addresses, after a series of gate checks. fetchDetailsandInitiateTask deduplicates the requested
 * columns, falling back to a default list when none are given. It then runs the private
 * checkPreRequisites overload, which first runs the public one (export redaction setting, location
 * tracking status, mail server, an export already in progress for the user) and then requires the
 * address and latLong columns. If every check passes, it builds the query and column list through
 * LocationReport, creates an export request record and hands a Properties bundle to an
 * asynchronous scheduler task. It also writes an audit event. A failed check returns 412 with
 * error_description, error_code and localized_error_description; an exception during setup returns
 * 500 and marks the record with status 115.
 */
package com.me.mdm.api.controller;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.mdm.util.MDMEventLogHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.export.ExportSettingsUtil;
import com.me.mdm.api.command.schedule.ScheduledActionsUtils;
import com.me.mdm.server.export.ExportRequestDetailsHandler;
import com.me.mdm.server.location.LocationReport;
import com.me.mdm.server.location.LocationReportWithAddressModel;
import com.me.mdm.server.settings.location.LocationSettingsDataHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class LocationReportWithAddressService {

    public static final Logger LOGGER = Logger.getLogger("MDMLocationLogger");
    /**
     * Used when the request names no columns. It includes both address and latLong, so the default
     * set always passes the column checks.
     */
    private static final List<String> defaultExportColumns = new ArrayList<String>() {{
    	add("name");
    	add("serial_number");
    	add("map_url");
    	add("user_name");
    	add("address");
    	add("ip");
    	add("latLong");
    	add("last_located_time");
    	add("last_contact");
    	add("imei");
    	add("udid");
    }};

    public Response fetchDetailsandInitiateTask(LocationReportWithAddressModel locationReportWithAddressModel) {
        // Stays -1L if a failure occurs before the record is created. The create call below also
        // passes -1L, and its returned id replaces this value.
        Long exportRequestID = -1L;
        Long customerID = locationReportWithAddressModel.getCustomerId();
        Long userID = locationReportWithAddressModel.getUserId();
        Long loginID = locationReportWithAddressModel.getLogInId();
        // The same status is written when the record is created and again after the task is
        // queued; the catch block switches it to 115.
        int exportStatus = 101;
        Boolean isError = false;
        // Success body, pre-filled so it carries a message and an export id even before the record
        // exists.
        HashMap<String, String> response = new HashMap<>();
        //Response - Export Request not created
        response.put("Message", I18N.getMsg("mdm.inv.geoLocation.export_initiated"));
        response.put("export_request_id", String.valueOf(exportRequestID));
        try {
        	List<String> tempRequiredColumnsList = locationReportWithAddressModel.getRequiredColumns();
        	if(tempRequiredColumnsList == null || tempRequiredColumnsList.isEmpty()) {
        		tempRequiredColumnsList = defaultExportColumns;
        	}
        	// Passing through a HashSet removes duplicates but loses order, e.g. [address,
        	// address, latLong] becomes two entries in unspecified order.
        	List<String> requiredColumnsList = new ArrayList<> (new HashSet<>(tempRequiredColumnsList));
        	Response responseObj = checkPreRequisites(customerID, userID, requiredColumnsList);
        	// A null result means no check rejected the request; anything else is returned to the
        	// client as is.
        	if (responseObj != null) {
				return responseObj;
			}
            Properties props = new Properties();

            LocationReport locationReportObject = new LocationReport.LocationReportBuilder().parseAndBuildObject(requiredColumnsList,locationReportWithAddressModel.getPlatformType());

            // Email addresses are deduplicated; a null email list throws here and ends in the 500
            // path.
            props.put("EMAIL_IDS", new ArrayList<> (new HashSet<> (locationReportWithAddressModel.getEmail())));
            props.put("CUSTOMER_ID", customerID);
            props.put("USER_ID", userID);
            props.put("select_query", locationReportObject.getLocationReportQuery());
            props.put("columns_list", locationReportObject.getLocationReportColumnList());
            props.put("login_id",loginID);
            // Group ids are deduplicated, and the key is only added when the list is non-empty, so
            // the task sees no group_ids for an empty list.
            List<Long> tempGroupIds = new ArrayList<>(new HashSet<>(locationReportWithAddressModel.getGroupIdList()));
            if(tempGroupIds != null && !tempGroupIds.isEmpty()) {
            	props.put("group_ids", tempGroupIds);
            }
            HashMap taskInfoMap = new HashMap();
            taskInfoMap.put("taskName", "LocationReportWithAddressTask");
            taskInfoMap.put("schedulerTime", System.currentTimeMillis());
            // The record is created before the task is queued so that its id can travel to the
            // task in props as EXPORT_REQ_ID.
            exportRequestID = ExportRequestDetailsHandler.updateExportRequestStatus(customerID, userID, exportStatus, 2, -1L);
            props.put("EXPORT_REQ_ID", exportRequestID);
            response.put("export_request_id", String.valueOf(exportRequestID));
            // The task class is named by string and runs on asynchThreadPool; this method returns
            // without waiting for it.
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.mdm.server.location.LocationReportWithAddressTask", taskInfoMap, props, "asynchThreadPool");
            ExportRequestDetailsHandler.updateExportRequestStatus(customerID, userID, exportStatus, 2, exportRequestID);
            // An audit-log failure is only logged and does not turn the 200 response into an
            // error.
            try {
            	String commaSepEmail = String.join(",", locationReportWithAddressModel.getEmail());
            	String auditMessage = I18N.getMsg("mdm.inv.geoLocation.export_initiated", new Object[] {commaSepEmail});
            	MDMEventLogHandler.getInstance().addEvent(72900, ScheduledActionsUtils.getUserNameForUserID(userID), auditMessage, Arrays.asList(new Object[]{""}), customerID, System.currentTimeMillis());
            }
            catch(Exception e) {
            	LOGGER.log(Level.INFO, "Exception Occurred while adding Event Log in LocationReportWithAddressService", e);
            }
        } catch (Exception e) {
        	// exportRequestID here is the created record's id if creation succeeded, otherwise
        	// still -1L.
        	isError = true;
        	exportStatus = 115;
            try {
                ExportRequestDetailsHandler.updateExportRequestStatus(customerID, userID, exportStatus, 2, exportRequestID);
            } catch (Exception e1) {
                LOGGER.log(Level.INFO, "Exception Occurred While Updating Status in LocationReportWithAddressService", e1);

            }
            LOGGER.log(Level.INFO, "Exception Occurred While Scheduling the Task in LocationReportWithAddressService", e);
        }
        // The 500 response has no body; the 200 response carries the message and the export id as
        // a string.
        return isError ? Response.status(500).build() : Response.status(200).entity(response).build();
    }

    /**
     * Runs the checks in order and returns a 412 for the first one that fails. If all pass, it
     * returns 200 with an empty map. An exception in any check is logged and falls through to that
     * same 200.
     */
    public Response checkPreRequisites(Long customerID, Long userID) {
        try {
        	HashMap<String, String> response = new HashMap<>();
            int redactType = ExportSettingsUtil.getRedactTypeOfExportSettings();
            // Integer.parseInt("0") and ("3") are just 0 and 3; only those two redact types let
            // the export continue.
            if (redactType != Integer.parseInt("0") && redactType != Integer.parseInt("3")) {
            		response.put("error_description", I18N.getMsg("mdm.inv.geoLocation.with_address.report.export.settings"));
        			response.put("error_code", "COM0015");
        			response.put("localized_error_description", I18N.getMsg("mdm.inv.geoLocation.with_address.report.export.settings"));
        			return Response.status(412).entity(response).build();
            }
            int locationTrackingStatus = LocationSettingsDataHandler.getInstance().getLocationTrackingStatus(customerID);
            // A tracking status of 3 rejects the export.
            if (locationTrackingStatus == 3) {
            	response.put("error_description", I18N.getMsg("mdm.api.error.location_error_tracking_disabled"));
    			response.put("error_code", "COM0015");
    			response.put("localized_error_description", I18N.getMsg("mdm.api.error.location_error_tracking_disabled"));
    			return Response.status(412).entity(response).build();
            }
            if (!ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured()) {
            	response.put("error_description", I18N.getMsg("mdm.inv.geoLocation.with_address.report.mail.server.not.configured"));
    			response.put("error_code", "ENR0106");
    			response.put("localized_error_description", I18N.getMsg("mdm.inv.geoLocation.with_address.report.mail.server.not.configured"));
    			return Response.status(412).entity(response).build();
            }
            // The in-progress lookup is keyed only by USER_ID, so the limit is per user, not per
            // customer.
            Boolean taskStatus = ExportRequestDetailsHandler.isLocationExportWithAddressAlreadyInProgressForResourceUser(new JSONObject().put("USER_ID", userID));
            if (taskStatus) {
            	response.put("error_description", I18N.getMsg("mdm.inv.geoLocation.export_task_already_initiated"));
    			response.put("error_code", "COM0015");
    			response.put("localized_error_description", I18N.getMsg("mdm.inv.geoLocation.export_task_already_initiated"));
    			return Response.status(412).entity(response).build();
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception Occurred in checkPreRequisites in LocationReportWithAddressService", e);
        }
        return Response.status(200).entity(new HashMap<> ()).build();
    }
    
    /**
     * Runs the public checks first and passes any non-200 response back unchanged. It then
     * requires the address and latLong columns in that order, so a list missing both reports the
     * address error. The matching is exact and case-sensitive.
     */
    private Response checkPreRequisites(Long customerID, Long userID, List<String> requiredColumnList) {
        try {
        	HashMap<String, String> response = new HashMap<>();
            Response responseObj = checkPreRequisites(customerID, userID);
            if (responseObj.getStatus() != 200) {
            	return responseObj;
            }
            if (requiredColumnList.indexOf("address") == -1) {
            	response.put("error_description", I18N.getMsg("mdm.inv.geoLocation.with_address.api_error_address_key"));
    			response.put("error_code", "COM0015");
    			response.put("localized_error_description", I18N.getMsg("mdm.inv.geoLocation.with_address.api_error_address_key"));
    			return Response.status(412).entity(response).build();
			}
            if (requiredColumnList.indexOf("latLong") == -1) {
            	response.put("error_description", I18N.getMsg("mdm.inv.geoLocation.with_address.api_error_latLong_key"));
    			response.put("error_code", "COM0015");
    			response.put("localized_error_description", I18N.getMsg("mdm.inv.geoLocation.with_address.api_error_latLong_key"));
    			return Response.status(412).entity(response).build();
			}
        }catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception Occurred in checkPreRequisites in LocationReportWithAddressService", e);
        }
        // Null, rather than a 200 response, is how this overload tells fetchDetailsandInitiateTask
        // to go ahead.
        return null;
    }
}
