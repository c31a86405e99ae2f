/*
 * Builds the system-requirements status sent to the UI and lets a user postpone a requirement
 * reminder. getSysRequirementStatus gathers server, DS server, SQL server and network details from
 * SystemRequirementsManager and converts each org.json object to json-simple through the recursive
 * pair convertToSimpleJSON and convertToSimpleArray. setReminder chains three lookups: it turns a
 * message content id into its group's action name, turns that action name into a scheduler name,
 * and moves that scheduler's Task_Input SCHEDULE_TIME forward. It then hides the message for that
 * action.
 */
package com.me.dcop.server.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.galderel.server.serverrequirements.manager.SystemRequirementsManager;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SystemRequirementService {
	
	static Logger logger = Logger.getLogger("SystemRequirementService");

	/**
	 * When refresh is true, checkForVMResourceChangeOnRefresh runs before any details are read.
	 * Sections that come back null are skipped, so the array holds zero to four entries in a fixed
	 * order: server, DS server, SQL server, network.
	 */
	public JSONObject getSysRequirementStatus(boolean refresh)
	{
		if(refresh)
		{
			SystemRequirementsManager.checkForVMResourceChangeOnRefresh();
		}
		JSONObject sysReqStatus = new JSONObject();
		JSONArray requirementsObj = new JSONArray();
		
		JSONObject serverStatus = convertToSimpleJSON(SystemRequirementsManager.getServerDetails());
		if(serverStatus != null)
			requirementsObj.add(serverStatus);
	        
	        JSONObject dsServerStatus = convertToSimpleJSON(SystemRequirementsManager.getDsServerDetails());
	        if(dsServerStatus != null)
	                requirementsObj.add(dsServerStatus);
	        
	        JSONObject sqlServerStatus = convertToSimpleJSON(SystemRequirementsManager.getSQLServerDetailJSON());
	        if(sqlServerStatus != null)
	            requirementsObj.add(sqlServerStatus);

	        JSONObject networkStatus = convertToSimpleJSON(SystemRequirementsManager.getNetworkDetails());
	        if(networkStatus != null)
	            requirementsObj.add(networkStatus);

		sysReqStatus.put("title", SystemRequirementsManager.getTitle());
		sysReqStatus.put("description", SystemRequirementsManager.getDescription());
		sysReqStatus.put("requirements", requirementsObj);
		logger.log(Level.INFO, "sending system requirements {0} to UI", sysReqStatus);
			
		return sysReqStatus;
	}
	
        /**
         * Copies keys one by one into a json-simple object, recursing into nested objects and
         * arrays. Any other value, including the org.json NULL marker, is copied as it is. A null
         * input gives null, which the caller uses to drop the section.
         */
        private JSONObject convertToSimpleJSON(org.json.JSONObject jsonObject){
                if(jsonObject == null)
                        return null;

            JSONObject resultJson = new JSONObject(); 
            jsonObject.keySet().forEach(key -> {
                    Object obj= jsonObject.get(key);
                    if(obj instanceof org.json.JSONObject){
                            resultJson.put(key, convertToSimpleJSON((org.json.JSONObject)obj));
                    } else if (obj instanceof org.json.JSONArray) {
                            resultJson.put(key, convertToSimpleArray((org.json.JSONArray)obj));
                    }
                    else{
                            resultJson.put(key, obj);
                    }
            });
            return resultJson;	
        }
        
        /**
         * Mirrors convertToSimpleJSON for arrays and keeps element order; nested arrays and
         * objects are converted recursively.
         */
        public JSONArray convertToSimpleArray(org.json.JSONArray jsonArray){
            if(jsonArray == null)
                return null;
            
            JSONArray resultArray = new JSONArray();
            jsonArray.forEach(obj -> {
                if(obj instanceof org.json.JSONArray)
                {
                    resultArray.add(convertToSimpleArray((org.json.JSONArray)obj));
                }
                else if(obj instanceof org.json.JSONObject)
                {
                    resultArray.add(convertToSimpleJSON((org.json.JSONObject)obj));
                }
                else
                {
                    resultArray.add(obj);
                }
            });
            
            return resultArray;
        }

	/**
	 * Both arguments are parsed first, so non-numeric text throws NumberFormatException before any
	 * lookup or update. If the message has no linked action, the action name is "", so the
	 * schedule lookup runs with an empty name and hideMessage is still called with "".
	 */
	public void setReminder(String days,String msgID){
		String actionName = getActionNameForMsg(Long.parseLong(msgID));
		String scheduleName = getSchedulerForAction(actionName);
		updateNextScheduleTime(Integer.parseInt(days), scheduleName);
		MessageProvider.getInstance().hideMessage(actionName);
	}

	private void updateNextScheduleTime(int days, String scheduleName){
		Long currTime= new Long(System.currentTimeMillis());
		// The 24L makes the product a long, so large day counts do not overflow int; for example,
		// days=3 adds 259,200,000 ms to the current time.
		Long nextSchedule = currTime+(days*24L*60*60*1000);
		Criteria crit = new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME"),scheduleName,QueryConstants.EQUAL);
		SelectQuery sq= new SelectQueryImpl(Table.getTable("Task_Input"));
		Join join = new Join("Task_Input","Schedule",new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN);
		sq.addJoin(join);
		sq.setCriteria(crit);
		sq.addSelectColumn(Column.getColumn("Task_Input","INSTANCE_ID"));
		sq.addSelectColumn(Column.getColumn("Task_Input","SCHEDULE_TIME"));
		try {
			DataObject instanceDO = DataAccess.get(sq);
			// Only the first Task_Input row returned is changed. When no row matches, nothing is
			// updated and no error is raised.
			if(!instanceDO.isEmpty()){
				Row row =instanceDO.getRow("Task_Input");
				Timestamp timestamp = new Timestamp(nextSchedule);
				row.set("SCHEDULE_TIME", timestamp);
				instanceDO.updateRow(row);
				DataAccess.update(instanceDO);
			}
		} catch (DataAccessException e) {
			// Database failures are logged and swallowed, so setReminder still goes on to hide the
			// message.
			logger.log(Level.INFO,"Exception in updating next schedule time",e);
		}
	}

	/**
	 * Any action name other than the two listed, including "", maps to "".
	 */
	private String getSchedulerForAction(String actionName){
		String scheduleName="";
		switch (actionName) {
			case "MIGRATE_DC_TO_64_BIT":
				scheduleName = "DCArchValidationTaskScheduler";
				break;
			case "DC_SERVER_MINIMUM_REQUIREMENT":
				scheduleName = "SystemReqValidationTaskScheduler";
				break;
		}
		return scheduleName;
	}
	
	private String getActionNameForMsg(long msgID)
	{
	    SelectQuery query = new SelectQueryImpl(Table.getTable("MsgContent"));
	    // All columns are selected so the joined MsgGroupToAction row is present in the DataObject
	    // for getRow below.
	    query.addSelectColumn(Column.getColumn(null, "*"));
	    query.addJoin(new Join("MsgContent", "MsgGroup", new String[] { "MSG_GROUP_ID" },
	        new String[] { "MSG_GROUP_ID" }, Join.INNER_JOIN));
	    // A left join keeps messages whose group has no action; such a message gives no
	    // MsgGroupToAction row, and the null check below returns "".
	    query.addJoin(new Join("MsgGroup", "MsgGroupToAction", new String[] { "MSG_GROUP_ID" },
	        new String[] { "MSG_GROUP_ID" }, Join.LEFT_JOIN));
	    Criteria nameCriteria = new Criteria(Column.getColumn("MsgContent", "MSG_CONTENT_ID"),
	        Long.valueOf(msgID), QueryConstants.EQUAL, false);
	    query.setCriteria(nameCriteria);
	    
	    try
	    {
	      DataObject contentDO = SyMUtil.getPersistence().get(query);
	      if (contentDO.isEmpty()) {
	        return "";
	      }
	      Row actionRow = contentDO.getRow("MsgGroupToAction");
	      if (actionRow == null) {
	        return "";
	      }
	      return String.valueOf(actionRow.get("ACTION_NAME"));
	    }
	    catch (DataAccessException e)
	    {
	      logger.log(java.util.logging.Level.INFO, "Exception in getting Action :", e);
	    }
	    // Reached only after a DataAccessException, so callers get "" both for a failed query and
	    // for a missing action.
	    return "";
	  }

}
