/*
 * Handles the startup-program data that managed devices report back. It parses an agent's JSON
 * reply, replaces the stored RemoteStartupPrograms rows for one resource, and reads or changes
 * single stored rows by resource and unique ID. handleStartupProgramsList is the entry point for
 * replies. For a startup-list reply it adds the resource and session IDs to the payload and passes
 * it to updateStartupProgramsList, which deletes that resource's earlier rows before inserting the
 * new list. getStartupProgDetails and updateStartupDetailsInDB work on rows already stored, and
 * incrementMETrackValues counts request codes 15000 and 15001.
 */
package com.adventnet.sym.server.tools.startup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.toolsgateway.systemmanager.SMConstants;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemStartupProgramsHandler {
    private static RemStartupProgramsHandler remStartupProgramHandler = null;
    Logger logger = Logger.getLogger("SystemManagerLogger");
    
    final Object lockObject = new Object();

	/**
	 * The method is synchronized so that two threads cannot both see null and each create their
	 * own instance.
	 */
	public static synchronized RemStartupProgramsHandler getInstance() {
		if (remStartupProgramHandler == null) {
			remStartupProgramHandler = new RemStartupProgramsHandler();
		}
		return remStartupProgramHandler;
	}
	
	/**
	 * Increment METracker Parameters
	 *
	 * @param requestCode
	 */
	public void incrementMETrackValues(Integer requestCode,String actionName) {
		try {
			String operation = null;
			Boolean isQuickAction = false;
			// Switching on the Integer unboxes it, so a null requestCode throws
			// NullPointerException, which the catch below logs. Any code other than 15000 or 15001
			// leaves operation null, so nothing is counted.
			switch(requestCode){
				case 15000:
					operation = "SPInitCount";
				break;
				
				case 15001:
					operation = "SPEnableDisableCount";
				break;

				default:break;
			}
			
			if(operation != null ){
				Properties meTrackProps = new Properties();
				meTrackProps.put("meTrackClassName", "com.adventnet.sym.server.medc.MEDCTrackerToolsImpl");
				meTrackProps.put("meTrackParamName",operation); 
				// This is always false here, so every increment made by this method is recorded as
				// a non-quick action.
				meTrackProps.put("isQuickAction",isQuickAction);
				METrackParamManager.incrementMETrackParams(meTrackProps);
			}
		}catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while Startup incrementMETrackValues - ",ex);
		}
	}
	
	/**
	 * Every path returns retJSON with STARTUP_PROGRAMS set to "TRUE", including the exception
	 * path. RESPONSE_CODE is added only when no exception occurs, and it stays 0 unless a
	 * successful reply was parsed. An isSuccess that is neither "true" nor "false" yields only
	 * those two keys.
	 */
	public JSONObject handleStartupProgramsList(JSONObject jsonObj,Long resourceID,String sessionID) throws JSONException {
		JSONObject respJSON = null;
		JSONObject startupRespDataJSON = new JSONObject();
		JSONObject retJSON = new JSONObject();
		Long responseCode = 0l;
		Boolean updateStatus = Boolean.FALSE;
		try {
			// The cast requires isSuccess to be a JSON string. A boolean value throws
			// ClassCastException, which leaves only STARTUP_PROGRAMS in the result.
			String isSuccess = (String) jsonObj.get("isSuccess");
			if (isSuccess.equals("true")) {
				respJSON = (JSONObject) jsonObj.get("responseMessage");
				responseCode = Long.valueOf(respJSON.get("responseCode").toString());
				startupRespDataJSON = (JSONObject) respJSON.get("responseData");
	                        // The IDs travel inside the payload so that updateStartupProgramsList
	                        // can tag each inserted row with the device and session it came from.
	                        startupRespDataJSON.put("RESOURCE_ID", resourceID);
	                        startupRespDataJSON.put("SESSION_ID", sessionID);
				if ((startupRespDataJSON != null && startupRespDataJSON.length() != 0 )) {
					// Objects.equals compares the boxed Long by value. A code that matches neither
					// constant still gets STATUS SUCCESS, but no data or action keys.
					if (Objects.equals(responseCode, SMConstants.StartupPrograms.ResponseCode.STARTUP_RESPONSE)) {
						updateStatus = updateStartupProgramsList(startupRespDataJSON);
						retJSON.put("DATA_UPDATED", updateStatus);
					}
					else if (Objects.equals(responseCode, SMConstants.StartupPrograms.ResponseCode.ACTION_RESPONSE)) {
						retJSON.put("ACTION_NAME", (String)startupRespDataJSON.get("ACTION_NAME"));
						retJSON.put("ACTION_RESULT", (String)startupRespDataJSON.get("ACTION_RESULT"));
					}
					retJSON.put("STATUS","SUCCESS");
				}
			}
			else if (isSuccess.equals("false")) {
				respJSON = (JSONObject) jsonObj.get("responseMessage");
				retJSON.put("STATUS","ERROR");
				// Callers must read the error text under this exact key spelling.
				retJSON.put("ERROR_MESSAAGE",respJSON.toString());				
			}
			retJSON.put("STARTUP_PROGRAMS", "TRUE");
			retJSON.put("RESPONSE_CODE", responseCode);
		} catch (Exception ex) {
			  logger.log(Level.SEVERE,"Exception while handleStartupProgramsList - " ,ex);
			  retJSON.put("STARTUP_PROGRAMS", "TRUE");
		}
		return retJSON;
	}
	
	/**
	 * Returns TRUE unless an exception is thrown. The delete runs before any insert, so an
	 * exception during parsing or insert leaves the resource with its old rows removed and returns
	 * FALSE.
	 */
	private Boolean updateStartupProgramsList(JSONObject startupJSONObject) {	
            Boolean updatedStatus = Boolean.TRUE;
            try {
                // The cast requires a Long, which handleStartupProgramsList supplies by putting
                // its resourceID parameter under this key.
                Long resourceID = (Long) startupJSONObject.get("RESOURCE_ID");
                Criteria resCrit = new Criteria(Column.getColumn("RemoteStartupPrograms","RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
                DataAccess.delete("RemoteStartupPrograms",resCrit);

                DataObject startupProgDO = SyMUtil.getPersistence().constructDataObject();
                String sessionID = (String) startupJSONObject.get("SESSION_ID");
                Object objInstance = startupJSONObject.get("APPS_LIST");		
                // A string in APPS_LIST marks a reply with no programs. Because the delete above
                // has already run, the resource ends with no stored rows.
                if (objInstance instanceof String) {
                    logger.log(Level.INFO,"No data found in  Startup Programs list.");
                }
                else {
                    JSONArray appList = (JSONArray) startupJSONObject.get("APPS_LIST");
                    logger.log(Level.FINE,"Startup Programs list - {0}",appList.toString());
                    // For example, a list of three entries gives appListLength 3. A null list
                    // gives 0, which skips both the loop and the insert.
                    int appListLength = (appList == null) ? 0 : appList.length();
                    if (appList != null && appListLength != 0) {
                        for (int i = 0; i < appListLength; i++) {
                            JSONObject remSPJSON = appList.getJSONObject(i);
                            // Empty entries are skipped, but a non-empty entry missing any of the
                            // six keys makes get throw JSONException, which aborts the whole
                            // batch.
                            if (remSPJSON != null && remSPJSON.length() != 0) {
                                Row startupProgramsRow = new Row("RemoteStartupPrograms");
                                String processName = (String) remSPJSON.get("NAME");
                                String location = (String) remSPJSON.get("LOCATION");
                                String userName = (String) remSPJSON.get("USER");
                                String status = (String) remSPJSON.get("STATUS");
                                String startupType = (String) remSPJSON.get("STARTUP_TYPE");
                                String description = (String) remSPJSON.get("DESCRIPTION");								
                                startupProgramsRow.set("SESSION_ID", sessionID);
                                startupProgramsRow.set("RESOURCE_ID", resourceID);
                                startupProgramsRow.set("USER", userName);
                                startupProgramsRow.set("DESCRIPTION", description);
                                startupProgramsRow.set("LOCATION", location);
                                startupProgramsRow.set("PROCESS_NAME", processName);
                                startupProgramsRow.set("STATUS", status);
                                startupProgramsRow.set("STARTUP_TYPE", startupType);	
                                startupProgDO.addRow(startupProgramsRow);
                            }
                        }
                        // The collected rows are written in one call, and only when the list was
                        // non-empty.
                        DataAccess.add(startupProgDO);
                    }
                }
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE," Exception while trying to update the data to table",ex);
				updatedStatus = Boolean.FALSE;
            }
            return updatedStatus;
	}
	
	
    /**
     * Returns an empty JSONObject when no row matches, or when an ID string is not a valid long
     * and Long.valueOf throws.
     */
    public JSONObject getStartupProgDetails(String uniqueID, String resourceID)
    {
        JSONObject    startupJSON = new JSONObject();
        try
        {
        	// Both criteria are required, so a unique ID is matched only within the given
        	// resource.
        	Criteria startupCrit = new Criteria(Column.getColumn("RemoteStartupPrograms","RESOURCE_ID"), Long.valueOf(resourceID), QueryConstants.EQUAL);
        	startupCrit = startupCrit.and(new Criteria(Column.getColumn("RemoteStartupPrograms","UNIQUE_ID"), Long.valueOf(uniqueID), QueryConstants.EQUAL));
            DataObject startupDO = SyMUtil.getPersistence().get("RemoteStartupPrograms", startupCrit);
            if (!startupDO.isEmpty())
            {
                // getRow with the same criteria picks the matching row out of the fetched
                // DataObject.
                Row startupRow = startupDO.getRow("RemoteStartupPrograms", startupCrit);
                String processName =  (String)startupRow.get("PROCESS_NAME");
                String  startupUser   =  (String)startupRow.get("USER");
                String description =  (String)startupRow.get("DESCRIPTION");
                startupJSON.put("PROCESS_NAME",processName);
                startupJSON.put("USER",startupUser);
                startupJSON.put("DESCRIPTION",description);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE," Exception while trying to getStartupProgDetails data from table",e);
        }
        return  startupJSON;
    }
    
    /**
     * Sets the STATUS column of the row matching both IDs to updateValue. The JSONException in the
     * signature can come only from the put calls.
     */
    public JSONObject updateStartupDetailsInDB(String uniqueID, String resourceID, String updateValue) throws JSONException
    { 	
        JSONObject    startupJSON = new JSONObject();
        try
        {
        	Criteria startupCrit = new Criteria(Column.getColumn("RemoteStartupPrograms","RESOURCE_ID"), Long.valueOf(resourceID), QueryConstants.EQUAL);
        	startupCrit = startupCrit.and(new Criteria(Column.getColumn("RemoteStartupPrograms","UNIQUE_ID"), Long.valueOf(uniqueID), QueryConstants.EQUAL));
            DataObject startupDO = SyMUtil.getPersistence().get("RemoteStartupPrograms", startupCrit);
            if (!startupDO.isEmpty())
            {
                Row startupRow = startupDO.getRow("RemoteStartupPrograms", startupCrit);
                startupRow.set("STATUS", updateValue);
                startupDO.updateRow(startupRow);
            }
            // The update is issued even when no row matched. In that case SUCCESS is still TRUE,
            // because it reflects only that no exception was thrown.
            SyMUtil.getPersistence().update(startupDO);
            startupJSON.put("SUCCESS", Boolean.TRUE);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE," Exception while trying to updateStartupDetailsInDB data from table",e);
            startupJSON.put("SUCCESS", Boolean.FALSE);
        }
        return  startupJSON;
    } 
}
