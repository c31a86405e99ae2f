/*
 * Turns a JSON reply about a computer's groups into a JSON message for the UI, and for group-list
 * replies also rewrites the stored group and member rows. groupsDataPopulator branches on
 * responseMessage.responseCode. For 6300 with isSuccess true, it deletes the computer's
 * CurrentGroupsList and CurrentGroupMemberList rows, inserts a row per group and per member, and
 * builds a refresh message listing each group with its member count. For 6301 and 6302 it reports
 * the add or delete outcome and, on success, bumps a usage counter through
 * incrementOnDemandInitCount. isJson is a standalone parse check.
 */
package com.adventnet.sym.webclient.tools.groups;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.inventory.JSONUtil;
import com.adventnet.sym.server.tools.liveconnect.LiveConnectUtil;
import com.adventnet.sym.server.toolsgateway.util.ToolsGatewayUtil;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;

import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupsDataProcessor {
	protected static Logger smLogger = Logger.getLogger("SystemManagerLogger");
	
	/**
	 * Returns null when the response code, isSuccess flag or actionName matches none of the
	 * handled cases, and also when an exception is thrown before a reply object is created;
	 * exceptions are only logged.
	 */
	public static JSONObject groupsDataPopulator(JSONObject json,Long resourceid)
	{
		JSONObject jsonObj = null;
		// The message ID is the current time in milliseconds, so two calls in the same millisecond
		// share an ID.
		String msgId = String.valueOf(System.currentTimeMillis());
		JSONArray sendArray = new JSONArray(); // for nested json in UI
		String dateTimeTZ = null;
		String initiatorName = null;
		try{
			smLogger.info("Inside Group data processor");
			JSONObject resmsg = json.getJSONObject("responseMessage");
			// The cast requires INITIATOR_NAME to be a JSON string; any other type throws
			// ClassCastException, which is caught below.
			initiatorName = (String) json.get("INITIATOR_NAME");
			if(resmsg.get("responseCode").toString().equals("6300"))
			{
				// Only this branch looks up the event time, so dateTimeTZ stays null in the 6301
				// and 6302 branches.
				dateTimeTZ = ToolsGatewayUtil.getInstance().getEventTime(initiatorName);
				
				//Success requests for Group list
				if(json.get("isSuccess").toString().equals("true"))
				{
					JSONObject data = resmsg.getJSONObject("responseData");
					JSONArray groupArray = data.getJSONArray("groups");
					
					Persistence pers = (Persistence)BeanUtil.lookup("Persistence"); 
					Criteria c = new Criteria(new Column("CurrentGroupsList", "RESOURCE_ID"), resourceid, QueryConstants.EQUAL);
					// Delete old records of the computer
					
					pers.delete(c); // Existing groups list deleted
					
					Criteria c2 = new Criteria(new Column("CurrentGroupMemberList", "RESOURCE_ID"), resourceid, QueryConstants.EQUAL);
					// Delete old records of the computer
					
					pers.delete(c2); // Existing GroupMembers list deleted
					
					for(int i=0;i<groupArray.length();i++)// Loop Group List
					{
						JSONObject jobj = groupArray.getJSONObject(i); // One group info 
						int memberSize = 0;
						
						// Each key of the group object other than MEMBERS is written as a column
						// of the same name on this row.
						Row row = new Row("CurrentGroupsList"); // Create a new row for each group information
						row.set("RESOURCE_ID", resourceid);
						
						String[] elementNames = JSONUtil.getNames(jobj); // Gets the element names in Loop group JSON objects
						Properties sendJson = new Properties();
						for(String elementName : elementNames) // Loop the different elements present in group JSON object
						{
							
							
							if(elementName.equals("MEMBERS"))
							{
								// A null MEMBERS leaves memberSize at 0, so the group is reported
								// with size 0 and gets no member rows.
								if(jobj.isNull("MEMBERS"))
								{
									continue;
								}
								
								JSONArray memberArray = jobj.getJSONArray("MEMBERS");
								// One Row object is created per group and filled again for every
								// member before each pers.add.
								Row memRow = new Row("CurrentGroupMemberList"); // Row for the members of this group
								memberSize = memberArray.length();
								
								for(int j=0;j<memberArray.length();j++)
								{
									JSONObject jobjMem = memberArray.getJSONObject(j);
									memRow.set("RESOURCE_ID", resourceid);
									// GROUP_ID comes from the enclosing group object and is stored
									// as its string form, linking each member row to its group.
									memRow.set("GROUP_ID", jobj.get("GROUP_ID").toString());
									
									
									String[] Memelement = JSONUtil.getNames(jobjMem); // Gets the element names in each group Member JSON objects
									
									
									for(String MemName : Memelement) // Loop the different elements present in group member JSON object
									{
										if(jobjMem.get(MemName) != null){
											// Member keys map to columns of the same name; an
											// empty value is stored as "--".
											memRow.set(MemName,(jobjMem.get(MemName).toString().equals("") ? "--" : (jobjMem.get(MemName).toString())));
										}else{
											memRow.set(MemName, "--");
										}
									}
									DataObject memdobj = new WritableDataObject();
									memdobj.addRow(memRow);
									pers.add(memdobj);	// Row is added to group member list
									
								}
							}
							else
							{
								// sendJson gets every non-member key as unaltered text, while the
								// stored row below may be truncated or replaced with "--".
								sendJson.put(elementName, jobj.get(elementName).toString());
								if(jobj.get(elementName) != null && elementName.equals("DESCRIPTION")){
									String description = jobj.get(elementName).toString();
									// Descriptions over 250 characters are cut to the first 245
									// plus "..."; for example, a 300-character description is
									// stored as 248 characters.
									if (description.length() > 250) {
										row.set( elementName, description.substring(0, 245) + "...");
									} else {
										row.set( elementName, description.equals("") ? "--" : description);
									}
								}else if(jobj.get(elementName) != null){
									row.set(elementName,(jobj.get(elementName).toString().equals("") ? "--" : (jobj.get(elementName).toString())));
								}
								else{
									row.set(elementName, "--");

								}
							}
							
							
						}
						DataObject dobj = new WritableDataObject();
						dobj.addRow(row);
						pers.add(dobj);	// Row is added to group list
						
						// size is the length of the MEMBERS array, for example 3 for a group with
						// three members.
						sendJson.put("size", memberSize);
						sendArray.put(sendJson);
					}
					jsonObj = new JSONObject();
					jsonObj.put("HEADER", LiveConnectUtil.getInstance().getJSONHeaderObject(msgId, 6, "groups"));
					jsonObj.put("UpdateTime", dateTimeTZ);
					jsonObj.put("data", sendArray);
					jsonObj.put("action", "refresh");
				}
				
			}
			else if(resmsg.get("responseCode").toString().equals("6301")) // group member add/delete responses
			{
				JSONObject data = resmsg.getJSONObject("responseData");
				
				if(data.get("actionName").toString().equals("AddMember"))
				{
					if(data.get("actionResult").toString().equals("Success"))
					{
						jsonObj = new JSONObject();
						jsonObj.put("HEADER", LiveConnectUtil.getInstance().getJSONHeaderObject(msgId, 6, "groups"));
						jsonObj.put("UpdateTime", dateTimeTZ);
						jsonObj.put("action", "AddMember");
						jsonObj.put("remarks", "success");
						// Usage is counted only for successful actions; the failure branches just
						// echo the remarks from the reply.
						incrementOnDemandInitCount("SMAddMembers", Boolean.FALSE);
					}
					else{ // Displays exact server message
						
						jsonObj = new JSONObject();
						jsonObj.put("HEADER", LiveConnectUtil.getInstance().getJSONHeaderObject(msgId, 6, "groups"));
						jsonObj.put("action", "AddMember");
						// The failure reply omits UpdateTime and passes through the server's
						// remarks text.
						jsonObj.put("remarks",data.get("remarks").toString() );
					}
				}
				else if(data.get("actionName").toString().equals("DelMember"))
				{
					if(data.get("actionResult").toString().equals("Success"))
					{
						jsonObj = new JSONObject();
						jsonObj.put("HEADER", LiveConnectUtil.getInstance().getJSONHeaderObject(msgId, 6, "groups"));
						jsonObj.put("UpdateTime", dateTimeTZ);
						jsonObj.put("action", "DelMember");
						jsonObj.put("remarks", "success");
						incrementOnDemandInitCount("SMRemoveMembers", Boolean.FALSE);
					}
					else{ // Displays exact server message
						jsonObj = new JSONObject();
						jsonObj.put("HEADER", LiveConnectUtil.getInstance().getJSONHeaderObject(msgId, 6, "groups"));
						jsonObj.put("action", "DelMember");
						jsonObj.put("remarks",data.get("remarks").toString() );
					}
				}
			}
				
			else if(resmsg.get("responseCode").toString().equals("6302")) // group add/delete responses
			{
				JSONObject data = resmsg.getJSONObject("responseData");
				
				if(data.get("actionName").toString().equals("AddGroup"))
				{
					if(data.get("actionResult").toString().equals("Success"))
					{
						jsonObj = new JSONObject();
						jsonObj.put("HEADER", LiveConnectUtil.getInstance().getJSONHeaderObject(msgId, 6, "groups"));
						jsonObj.put("UpdateTime", dateTimeTZ);
						// Only a successful AddGroup adds an ErrMsg entry, built from the message
						// settings with the success image.
						jsonObj.put("ErrMsg",LiveConnectUtil.getInstance().getMessageSettings("System Manager", "/images/success.gif","success"));
						jsonObj.put("action", "addgroup");
						jsonObj.put("remarks", "success");
						incrementOnDemandInitCount("SMAddGroups", Boolean.FALSE); 
					}
					else
					{
						jsonObj = new JSONObject();
						jsonObj.put("HEADER", LiveConnectUtil.getInstance().getJSONHeaderObject(msgId, 6, "groups"));
						jsonObj.put("action", "addgroup");
						jsonObj.put("remarks",data.get("remarks").toString() );
					}
				}
				else if(data.get("actionName").toString().equals("DelGroup"))
				{
					if(data.get("actionResult").toString().equals("Success"))
					{
						jsonObj = new JSONObject();
						jsonObj.put("HEADER", LiveConnectUtil.getInstance().getJSONHeaderObject(msgId, 6, "groups"));
						jsonObj.put("UpdateTime", dateTimeTZ);
						jsonObj.put("action", "DelGroup");
						jsonObj.put("remarks", "success");
						incrementOnDemandInitCount("SMRemoveGroups", Boolean.FALSE);
					}
					else{ // Displays exact server message
						
						jsonObj = new JSONObject();
						jsonObj.put("HEADER", LiveConnectUtil.getInstance().getJSONHeaderObject(msgId, 6, "groups"));
						jsonObj.put("action", "DelGroup");
						jsonObj.put("remarks",data.get("remarks").toString() );
					}
				}
				
			}
				

		}
		catch(Exception e)
		{
			// Because the exception is only logged, a failure part way through the group list
			// leaves jsonObj null, and null is returned.
			smLogger.info(  "Exception  at group data populator"  + e);
		}
		smLogger.fine("Json data sent from Group data Processor" +jsonObj );
		return jsonObj;
	}

	
	/**
	 * Returns true only when the text parses as a JSON object; a JSON array or any parse error
	 * gives false.
	 */
	public static boolean isJson(String textData) {
	        try {
	            new JSONObject(textData);
	            return true;
	        } catch (Exception e) {
	            return false;
	        }
	    }
	
	
	/**
	 * Builds properties naming the tracker class, the parameter to increment and the quick-action
	 * flag, then hands them to METrackParamManager; every caller in this class passes
	 * Boolean.FALSE.
	 */
	private static void incrementOnDemandInitCount(String operation, Boolean isQuickAction) {
			Properties meTrackProps = new Properties();
			meTrackProps.put("meTrackClassName", "com.adventnet.sym.server.medc.MEDCTrackerToolsImpl");
			meTrackProps.put("meTrackParamName", operation);
			meTrackProps.put("isQuickAction", isQuickAction);
			METrackParamManager.incrementMETrackParams(meTrackProps);
	}
}
