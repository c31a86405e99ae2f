/*
 * Receives POST calls from an agent and, depending on the actionToCall query parameter, does one
 * of three things: records an OS update request and hands it to the mm-api-data queue, stores a
 * Mac agent's enrollment type, or returns a previously stored response. The two request actions
 * validate a JSON body and confirm through UEMDeviceHandler that the resource maps to a device.
 * They then write a row through MacMDMPatchUtil, keyed by resource, expiry time and a type
 * constant, and enqueue a JSON payload for later processing. The two response actions read that
 * same table back using the matching type constant and key fields. Every action that reads a body
 * parses it through getJSONFromRequest, and a failure in any action's steps ends in a 400 reply
 * carrying the exception message.
 */
package com.me.uems.patch_mgmt.deployment.modern_mgmt.servlet;

import com.adventnet.sym.server.patch.util.PatchConstants;
import com.me.dc.integration.mdm.UEMConstants;
import com.me.dc.server.uem.UEMDeviceHandler;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.uems.patch_mgmt.deployment.modern_mgmt.util.MacMDMPatchUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class PatchUpdateServlet extends HttpServlet {
	/**
	 * Request handling, validation failures and DB outcomes are logged here; hand-offs to the
	 * queue are logged on the second logger.
	 */
	Logger patchActionLogger = Logger.getLogger("PatchActionLogger");
	Logger MDMModernMgmtAPILogger = Logger.getLogger("MDMModernMgmtAPILogger");
	private static String sourceClass = PatchUpdateServlet.class.getSimpleName();

	/**
	 * Dispatches on actionToCall, compared without regard to case. A missing, empty or
	 * unrecognised value falls through every branch and returns without writing a body or calling
	 * sendError. Each branch returns right after its first sendError, so no later step runs. Each
	 * branch also catches Exception, so malformed numbers, absent JSON keys and unreadable bodies
	 * all become a 400 with the exception message.
	 */
	@SuppressWarnings("null")
	public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		String actionToCall = null;
		actionToCall = request.getParameter("actionToCall");		
		if ((actionToCall != null) && (actionToCall.length() > 0)) {
			if (actionToCall.equalsIgnoreCase("scheduleOSUpdateRequest")) {
				try {					
					final ServletInputStream servletInputStream = request.getInputStream();
					JSONObject agentData = getJSONFromRequest(servletInputStream);
					int keysCount = agentData.length();
					// A key count other than five is rejected before any key name is examined, so
					// a body with four valid keys fails here rather than at the missing-key check.
					if(keysCount != 5) {
						response.sendError(HttpServletResponse.SC_BAD_REQUEST,"Params should be 5 elements (resourceId|patchId|collectionId|requestJSON|customerId)");
						return;
					}
					Iterator<?> temp = agentData.keySet().iterator();
					while (temp.hasNext()) {
						String keyStr = (String)temp.next();
						if ( !keyStr.equals("resourceId") && !keyStr.equals("patchId") && !keyStr.equals("collectionId") && !keyStr.equals("requestJSON") && !keyStr.equals("customerId")) {
							response.sendError(HttpServletResponse.SC_BAD_REQUEST,"Extra params have been sent. params should be resourceId&patchId&requestJSON");
							return;
						}
					}
					List<String> keysList =  Arrays.asList("resourceId", "patchId","collectionId", "requestJSON", "customerId");;
					for (String key : keysList) {
						if ( !agentData.has(key)) {
							response.sendError(HttpServletResponse.SC_BAD_REQUEST,key+" param is missing.params should be resourceId&patchId&requestJSON&customerId");
							return;
						}
					}
					// The IDs are read from the JSON as strings and converted with parseLong; a
					// non-numeric value such as "12a" throws NumberFormatException, which the
					// catch turns into a 400.
					Long resourceId = Long.parseLong(agentData.getString("resourceId"));
					Long patchId = Long.parseLong(agentData.getString("patchId"));
					Long collectionId = Long.parseLong(agentData.getString("collectionId"));
					Long customerId = Long.parseLong(agentData.getString("customerId"));

					// requestJSON must itself be a JSON object, since getJSONObject throws for a
					// string or number. Its four keys are checked for presence first and for
					// extras second, so a missing key is reported before an unexpected one.
					JSONObject requestJSON = agentData.getJSONObject("requestJSON");
					List<String> mandatoryrequestJSONKeys =  Arrays.asList("ProductKey", "ProductVersion","InstallAction", "ExpiryTime");
					for (String key : mandatoryrequestJSONKeys) {
						if ( requestJSON.has(key) == false ) {
							response.sendError(HttpServletResponse.SC_BAD_REQUEST,key+"params should be ProductKey&ProductVersion&InstallAction&ExpiryTime");
							return;
						}
					}
					temp = requestJSON.keySet().iterator();
					while (temp.hasNext()) {
						String keyStr = (String)temp.next();
						if ( !keyStr.equals("ProductKey") && !keyStr.equals("ProductVersion") && !keyStr.equals("InstallAction")&& !keyStr.equals("ExpiryTime")) {
							response.sendError(HttpServletResponse.SC_BAD_REQUEST,"Extra params have been sent. params should be productkey,productVersion,InstallAction&ExpiryTime");
							return;
						}
					}
					// check for the modern mgmt enabled or not
					List<Long> deviceIdFromResouceId = UEMDeviceHandler.getDeviceIdFromResouceId(new Long[] { resourceId });
					// An empty device list means the resource has no modern-management device, so
					// nothing is stored or queued. Otherwise only the first device ID in the list
					// is used for the queued payload.
					if (deviceIdFromResouceId.size() == 0) {
						patchActionLogger.log(Level.INFO,"Modern Management is not configured on this endpoint for resourceId:"+resourceId);
						response.sendError(HttpServletResponse.SC_BAD_REQUEST,
								"Modern Management is not configured on this endpoint");
						return;
					}
					// ExpiryTime is parsed to a Long for the DB row, while the queued payload
					// below forwards the original value unchanged through get.
					Long expiryTime = Long.valueOf(requestJSON.getString("ExpiryTime"));
					// The row is stored under the scheduleOSUpdateResponse type, the same type the
					// scheduleOSUpdateResponse action passes when it later looks up a row by
					// resourceId, patchId and expiryTime.
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("resourceId", resourceId);
					map.put("patchId", patchId);
					map.put("expiryTime", expiryTime);
					map.put("type", PatchConstants.scheduleOSUpdateResponse);
					map.put("collectionId", collectionId);
					Boolean isValueUpdated = MacMDMPatchUtil.getInstance().addorUpdateMDMPatchResponseTable(map);
					// The boolean only controls the success log; the request is queued whether or
					// not the row was written.
					if(isValueUpdated) {
						patchActionLogger.log(Level.INFO,"scheduleOSUpdate request entry added to DB Successfully for resourceId:"+resourceId+"  patchid:"+patchId +" expiryTime"+expiryTime);
					}
					// The payload identifies the target by device ID rather than resource ID, and
					// sends patchId as the string name.
					final DCQueue queue = DCQueueHandler.getQueue("mm-api-data");
					DCQueueData data = new DCQueueData();
					JSONObject json = new JSONObject();
					json.put("name", String.valueOf(patchId));
					json.put("DeviceID", deviceIdFromResouceId.get(0));
					json.put("ProductKey", requestJSON.getString("ProductKey"));
					json.put("ProductVersion", requestJSON.getString("ProductVersion"));
					json.put("InstallAction", requestJSON.get("InstallAction"));
					json.put("ExpiryTime", requestJSON.get("ExpiryTime"));
					json.put("CUSTOMER_ID", customerId);
					final Long postedTime = System.currentTimeMillis();
					data.postTime = postedTime;
					// The file name joins resource, action constant and post time. For example,
					// resource 101 posted at 5000 ms gives "101-modernapi-patch-", then the
					// constant, then "-5000.txt". The same millisecond value is set as postTime.
					data.fileName = resourceId+ "-" + "modernapi-patch-" + UEMConstants.SCHEDULE_OS_UPDATE_REQUEST + "-" + postedTime + ".txt";
					data.queueDataType = UEMConstants.SCHEDULE_OS_UPDATE_REQUEST;
					data.queueData = json.toString();
					queue.addToQueue(data);
					MDMModernMgmtAPILogger.log(Level.INFO,"schedule os update request has been added to the queue for the file:"+data.fileName);
				} catch (Exception e) {
					// Any exception from parsing, device lookup, the DB write or queueing ends
					// here as a 400 carrying only the exception message; the log line records the
					// exception itself.
					response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
					patchActionLogger.log(Level.SEVERE,"Exception occurred while ScheduleOSUpdateRequest for resource "+e);
				}
			}else if (actionToCall.equalsIgnoreCase("OSUpdateStatusRequest")) {
				try {					
					final ServletInputStream servletInputStream = request.getInputStream();
					JSONObject agentData = getJSONFromRequest(servletInputStream);
					int keysCount = agentData.length();
					// Same validation shape as the schedule request, but with three top-level keys
					// and no nested object; expiryTime is a top-level field here.
					if(keysCount != 3) {
						response.sendError(HttpServletResponse.SC_BAD_REQUEST,"Params should be 3 elements (resourceId|expiryTime|customerId)");
						return;
					}
					Iterator<?> temp = agentData.keySet().iterator();
					while (temp.hasNext()) {
						String keyStr = (String)temp.next();
						if ( !keyStr.equals("resourceId") && !keyStr.equals("expiryTime") && !keyStr.equals("customerId")) {
							response.sendError(HttpServletResponse.SC_BAD_REQUEST,"Extra params have been sent. params should be resourceId&expiryTime");
							return;
						}
					}
					List<String> keysList =  Arrays.asList("resourceId", "expiryTime","customerId");
					for (String key : keysList) {
						if ( !agentData.has(key)) {
							response.sendError(HttpServletResponse.SC_BAD_REQUEST,key+" param is missing.params should be resourceId&expiryTime");
							return;
						}
					}
					Long resourceId = Long.parseLong(agentData.getString("resourceId"));
					Long expiryTime = Long.parseLong(agentData.getString("expiryTime"));
					// customerId is used only in the queued payload, not in the DB row.
					Long customerId = Long.parseLong(agentData.getString("customerId"));
					// check for the modern mgmt enabled or not
					List<Long> deviceIdFromResouceId = UEMDeviceHandler.getDeviceIdFromResouceId(new Long[] { resourceId });
					if (deviceIdFromResouceId.size() == 0) {
						patchActionLogger.log(Level.INFO,"Modern Management is not configured on this endpoint for resourceId:"+resourceId);
						response.sendError(HttpServletResponse.SC_BAD_REQUEST,
								"Modern Management is not configured on this endpoint");
						return;
					}
					// This row carries no patchId or collectionId and is typed osUpdateResponse,
					// matching what getOSUpdateStatusResponse later queries with a null patch ID.
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("resourceId", resourceId);
					map.put("expiryTime", expiryTime);
					map.put("type", PatchConstants.osUpdateResponse);
					Boolean isValueUpdated = MacMDMPatchUtil.getInstance().addorUpdateMDMPatchResponseTable(map);
					if(isValueUpdated) {
						patchActionLogger.log(Level.INFO,"OSUpdate Status request added to DB Successfully for resourceId:"+resourceId+" expiryTime:"+expiryTime);
					}
					final DCQueue queue = DCQueueHandler.getQueue("mm-api-data");
					DCQueueData data = new DCQueueData();
					JSONObject json = new JSONObject();
					// Only device, expiry and customer are queued, and the file name follows the
					// same resource-action-time pattern as the schedule request.
					json.put("DeviceID", deviceIdFromResouceId.get(0));
					json.put("ExpiryTime", expiryTime);
					json.put("CUSTOMER_ID", customerId);
					final Long postedTime = System.currentTimeMillis();
					data.postTime = postedTime;
					data.fileName = resourceId+ "-" + "modernapi-patch-" + UEMConstants.OS_UPDATE_STATUS_REQUEST + "-" + postedTime + ".txt";
					data.queueDataType = UEMConstants.OS_UPDATE_STATUS_REQUEST;
					data.queueData = json.toString();
					queue.addToQueue(data);
					MDMModernMgmtAPILogger.log(Level.INFO," os update status request has been added to the queue for the file:"+data.fileName);
				} catch (Exception e) {
					response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
					patchActionLogger.log(Level.SEVERE,"Exception occurred while OSUpdateStatusRequest for resource "+e);
				}
			}else if (actionToCall.equalsIgnoreCase("enrollmentType")) {
				try {
					// Unlike the other actions, this one takes resourceId and ENROLL_TYPE from
					// request parameters rather than from the body.
					String resID = request.getParameter("resourceId");
					if (resID == null) {
						response.sendError(HttpServletResponse.SC_BAD_REQUEST, "resourceId is null");
						return;
					}
					// Long.decode also accepts hex and octal forms, so "0x1F" gives 31 and "010"
					// gives 8, while parseInt below accepts decimal only.
					Long resourceId = Long.decode(resID);
					String enrollType = request.getParameter("ENROLL_TYPE");
					if (enrollType != null) {
						int enroll_type = Integer.parseInt(enrollType);
						Boolean isValueUpdated = MacMDMPatchUtil.getInstance().updateEnrollmentTypeForMacAgent(resourceId,enroll_type);
						// A false result from the update is reported as 400. On success the reply
						// carries no body, and only the log records the change.
						if (!isValueUpdated) {
							response.sendError(HttpServletResponse.SC_BAD_REQUEST,"can't able to update enrollment type for resource");
							return;
						}
						patchActionLogger.log(Level.INFO,"enrollment type is updated for resource:" + resourceId + " enrollType:" + enroll_type);
					} else {
						response.sendError(HttpServletResponse.SC_BAD_REQUEST, "enrollment type is null");
					}
				} catch (Exception e) {
					response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
					patchActionLogger.log(Level.SEVERE,"Exception occurred while getting enrollment type for resource "+e);
				}
			}else if (actionToCall.equalsIgnoreCase("scheduleOSUpdateResponse")) {
				try {
					final ServletInputStream servletInputStream = request.getInputStream();
					JSONObject agentData = getJSONFromRequest(servletInputStream);
					int keysCount = agentData.length();
					// This action only reads stored data, so it has no device check. Its three
					// keys are the ones written into the row by the schedule request action.
					if(keysCount != 3) {
						response.sendError(HttpServletResponse.SC_BAD_REQUEST,"Params should be 3 elements (resourceId|patchId|expiryTime)");
						return;
					}
					Iterator<?> temp = agentData.keySet().iterator();
					while (temp.hasNext()) {
						String keyStr = (String)temp.next();
						if ( !keyStr.equals("resourceId") && !keyStr.equals("patchId") && !keyStr.equals("expiryTime")) {
							response.sendError(HttpServletResponse.SC_BAD_REQUEST,"Extra params have been sent. params should be resourceId,patchId&expiryTime");
							return;
						}
					}
					List<String> keysList =  Arrays.asList("resourceId", "patchId","expiryTime");;
					for (String key : keysList) {
						if ( !agentData.has(key)) {
							response.sendError(HttpServletResponse.SC_BAD_REQUEST,key+" param is missing.params should be resourceId,patchId&expiryTime");
							return;
						}
					}
					Long resourceId = Long.parseLong(agentData.getString("resourceId"));
					Long patchId = Long.parseLong(agentData.getString("patchId"));
					Long expiryTime = Long.parseLong(agentData.getString("expiryTime"));
					String responseFromDB = getScheduleOSUpdateResponse(resourceId,patchId,expiryTime);
					// The stored response string is written unchanged with status 200; its content
					// is whatever getMDMResponseFromTable returned for these keys.
					response.setStatus(200);
					response.getWriter().write(responseFromDB);
					patchActionLogger.log(Level.INFO,"shared ScheduleOSUpdateResponse to agent:"+resourceId+" patchId:"+patchId+" expiryTime:"+expiryTime);
				}catch (Exception e) {
					response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
					patchActionLogger.log(Level.SEVERE,"Exception occurred while sharing ScheduleOSUpdateResponse for resource "+e);
				}
			}else if (actionToCall.equalsIgnoreCase("OSUpdateStatusResponse")) {
				try {					
					final ServletInputStream servletInputStream = request.getInputStream();
					JSONObject agentData = getJSONFromRequest(servletInputStream);
					int keysCount = agentData.length();
					// Only two keys are accepted, because the status row is looked up without a
					// patch ID.
					if(keysCount != 2) {
						response.sendError(HttpServletResponse.SC_BAD_REQUEST,"Params should be 2 elements (resourceId|expiryTime)");
						return;
					}
					Iterator<?> temp = agentData.keySet().iterator();
					while (temp.hasNext()) {
						String keyStr = (String)temp.next();
						if ( !keyStr.equals("resourceId") && !keyStr.equals("expiryTime")) {
							response.sendError(HttpServletResponse.SC_BAD_REQUEST,"Extra params have been sent. params should be resourceId&expiryTime");
							return;
						}
					}
					List<String> keysList =  Arrays.asList("resourceId", "expiryTime");
					for (String key : keysList) {
						if ( !agentData.has(key)) {
							response.sendError(HttpServletResponse.SC_BAD_REQUEST,key+" param is missing.params should be resourceId&expiryTime");
							return;
						}
					}
					Long resourceId = Long.parseLong(agentData.getString("resourceId"));
					Long expiryTime = Long.parseLong(agentData.getString("expiryTime"));
					String responseFromDB = getOSUpdateStatusResponse(resourceId,expiryTime);
					response.setStatus(200);
					response.getWriter().write(responseFromDB);
					patchActionLogger.log(Level.INFO,"shared osupdatestatus response to agent:"+resourceId+" expiryTime:"+expiryTime);
				}catch (Exception e) {
					response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
					patchActionLogger.log(Level.SEVERE,"Exception occurred while sharing OSUpdateStatusResponse for resource "+e);
				}
			}
		}
	}

	/**
	 * Looks up the status row by resource and expiry under the osUpdateResponse type, passing null
	 * as the patch ID, since status rows are stored without one.
	 */
	private String getOSUpdateStatusResponse(Long resourceId,Long expiryTime) {
		return MacMDMPatchUtil.getInstance().getMDMResponseFromTable(resourceId, PatchConstants.osUpdateResponse,expiryTime,null);
	}

	/**
	 * Passes patchId as the fourth lookup argument alongside the scheduleOSUpdateResponse type,
	 * matching the fields the schedule request stored.
	 */
	private String getScheduleOSUpdateResponse(Long resourceId, Long patchId, Long expiryTime) {
		return MacMDMPatchUtil.getInstance().getMDMResponseFromTable(resourceId,PatchConstants.scheduleOSUpdateResponse, expiryTime,patchId);
	}

	/**
	 * Reads the whole body line by line with the platform default charset and joins the lines
	 * without separators. JSON tolerates this because line breaks only count as whitespace between
	 * tokens.
	 */
	private JSONObject getJSONFromRequest(ServletInputStream servletInputStream) {
		JSONObject agentData = new JSONObject();
		BufferedReader bufferedReader = null;
		String agentRequestData = new String();
		try {
			bufferedReader = new BufferedReader(new InputStreamReader(servletInputStream));
			String line = null;
			final StringBuffer buffer = new StringBuffer(2048);
			while ((line = bufferedReader.readLine()) != null) {
				agentRequestData += line;
			}
		} catch (Exception e) {
			patchActionLogger.log(Level.SEVERE,"Exception occurred while getting request "+e);
			// A read failure is rethrown unchecked, so the caller's catch answers 400 with this
			// message.
			throw new RuntimeException("Exception occurred while getting request: " + e.getMessage(), e);
		}
        // Text that does not form a single JSON object makes this constructor throw a
        // JSONException, which doPost also turns into a 400.
        agentData = new JSONObject(agentRequestData);
		return agentData;
	}
}
