/*
 * Turns a computer-rename reply from a managed machine into a status JSON for the caller, and
 * records the outcome of a rename in the event log. handleComputerRenameData parses the reply. On
 * a final status it calls addActionLogEntry with code 1930 or 1960, which looks up the computer
 * name from the resource ID and writes the event. incrementMETrackValues separately bumps a usage
 * counter for a request code. getInstance hands out one shared instance.
 */
package com.adventnet.sym.server.tools.rename;

import com.adventnet.sym.server.tools.liveconnect.LiveConnectUtil;
import com.adventnet.sym.server.toolsgateway.systemmanager.SMSession;
import com.adventnet.sym.server.toolsgateway.util.ToolConstants;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteComputerRenameHandler {
	
	/**
	 * Created lazily on the first getInstance call; the synchronized getter keeps two threads from
	 * each building their own instance.
	 */
	private static RemoteComputerRenameHandler remCmpRenameHandler;
	Logger logger = Logger.getLogger("SystemManagerLogger");
	
	public static synchronized RemoteComputerRenameHandler getInstance() {
		
		if (remCmpRenameHandler == null) {
			remCmpRenameHandler = new RemoteComputerRenameHandler();
		}
		return remCmpRenameHandler;
	}
	
	/**
	 * Always returns a JSON carrying TOOLS_ID, because that key is set before the try. Other keys
	 * appear only as far as parsing got, since every exception is logged and swallowed here rather
	 * than passed to the caller.
	 */
	public JSONObject handleComputerRenameData (JSONObject jsonObj, SMSession smSession) throws JSONException {
		
		JSONObject retJSON = new JSONObject();
		retJSON.put("TOOLS_ID", ToolConstants.ToolID.COMPUTER_RENAME);
		try {
			String isSuccess =  jsonObj.getString("isSuccess");
			// Compared without case, so "TRUE" also counts; any other value yields a result
			// holding only TOOLS_ID.
			if(isSuccess.equalsIgnoreCase("true")) {
				JSONObject respMessage = jsonObj.getJSONObject("responseMessage");
				if (respMessage != null && respMessage.length() != 0) {
					Long responseCode = (Long)respMessage.getLong("responseCode");
					retJSON.put("RESPONSE_CODE",responseCode);
					JSONObject respData =  respMessage.getJSONObject("responseData");
					// A 19301 reply carries MACHINE_TYPE and logs no event. Every other code is
					// read as a status reply with STATUS and RESULT_MESSAGE.
					if(responseCode == 19301L) {
						retJSON.put("STATUS","SUCCESS");
						String machineType = respData.getString("MACHINE_TYPE");
						retJSON.put("MACHINE_TYPE",machineType);
						
					}
					else {		// Status response
						String status = respData .getString("STATUS");
						String resultMsg = respData.getString("RESULT_MESSAGE");
						// Exact, case-sensitive match: only "Success" counts, so "success" or
						// "Failed" both map to ERROR and log code 1960.
						if(status.equals("Success")) {
							retJSON.put("STATUS","SUCCESS");
							 addActionLogEntry(smSession.getResourceId(), smSession.getInitiatorName() , smSession.getCustomerID(),
									 1930);
						}
						else {
							retJSON.put("STATUS","ERROR");
							addActionLogEntry(smSession.getResourceId(), smSession.getInitiatorName() , smSession.getCustomerID(),
									 1960);
						}
						retJSON.put("RESULT_MESSAGE", resultMsg);
					}
				}
			}
		}
		catch(Exception ex) {
			logger.log(Level.SEVERE,  "Exception while handleComputerRenameData - ", ex);
		}
		return retJSON;
	}
	
	/**
	 * Only request code 19000 maps to a counter (CompRenameCount); any other code does nothing. A
	 * null code fails on unboxing, and that exception is only logged.
	 */
	public void incrementMETrackValues (Integer requestCode) {
		
		try {
			String  operation = null;
			if(requestCode == 19000) {
				operation = "CompRenameCount";
			}
			
			if(operation != null) {
				java.util.Properties pro = new java.util.Properties();
				pro.put("meTrackClassName", "com.adventnet.sym.server.medc.MEDCTrackerToolsImpl");
				pro.put("meTrackParamName", operation);
				pro.put("isQuickAction", Boolean.FALSE);
				com.me.devicemanagement.framework.server.metracker.METrackParamManager.incrementMETrackParams(pro);
			}
		}
		catch(Exception ex) {
			logger.log(Level.SEVERE,  "Exception while incrementMETrackValues - ", ex);
		}
	}
	
		 /**
		  * Writes an event for the computer behind resID, always under event ID 1900, with the
		  * computer name as remarks. statusCode only picks the message, and codes other than 1900,
		  * 1930 and 1960 return without logging anything.
		  */
		 public void addActionLogEntry(Long resID, String usrName, Long cusID, int statusCode) {
	    	 
		        try {
		 
		            HashMap resMap = LiveConnectUtil.getInstance().getComputerDetails(resID);
		            String compName = (String) resMap.get("computerName");
		            String message, remarks = compName;
		            // For 1930 and 1960 the message is built from the name, so a computer named
		            // PC1 with 1930 gives "PC1 Successfully Renamed"; 1900 passes a fixed key
		            // string instead.
		            switch (statusCode) {
		        	case 1900:
		        		message = "dc.windowslivetools.sysmgr.renameinit";
		        		break;					
		        	case 1930:
		        		message = compName +" Successfully Renamed";
		        		break;
		        	case 1960:
		        		message = compName +" Rename Failed";
		        		break;
		        	default:
		        			return;
		            }
		            DCEventLogUtil.getInstance().addEvent(1900,
		                                                  usrName,
		                                                  resMap,
		                                                  message,
		                                                  remarks,
		                                                  true,
		                                                 cusID);           
		        } catch (Exception ex) {
		        	logger.log(Level.SEVERE,  "Exception while addDeviceManagerActionLogEntry - ", ex); 
		        }
		    }
	    }
