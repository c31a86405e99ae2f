/*
 * Handles software replies from a managed machine: either a full installed-software inventory,
 * which replaces that machine's stored rows, or the result of an uninstall.
 * handleSoftwareResponseData reads the reply envelope and tags an inventory with the resource ID.
 * It then passes the inventory to updateInstalledSoftwareList, which deletes the
 * ToolsRemoteSoftware rows for that resource and inserts one row per listed program. Both paths
 * end in a result JSON for the caller that marks itself as remote-software output.
 */
package com.adventnet.sym.server.tools.software;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.toolsgateway.systemmanager.SMConstants;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemSoftwareHandler {

    private static Logger logger = Logger.getLogger("SystemManagerLogger");

    /**
     * Always returns a JSON containing REMOTE_SOFTWARE, even after an exception. TOOL_ID and
     * RESPONSE_CODE are added only when parsing reaches the end, and RESPONSE_CODE stays 0 unless
     * isSuccess is exactly "true".
     */
    public JSONObject handleSoftwareResponseData(JSONObject jsonObj, Long resourceID) throws JSONException {

	JSONObject retJSON = new JSONObject();
	Long responseCode = 0L;
	try {
	    String isSuccess = (String) jsonObj.get("isSuccess");
	    int toolId = jsonObj.getInt("toolId");
	    if (isSuccess.equals("true")) {
		JSONObject respJSON = (JSONObject) jsonObj.get("responseMessage");
		// Parsed through toString, so a code sent as a number or as a numeric string both become a
		// Long.
		responseCode = Long.valueOf(respJSON.get("responseCode").toString());
		JSONObject softwareRespDataJSON = (JSONObject) respJSON.get("responseData");
		if (softwareRespDataJSON != null && softwareRespDataJSON.length() != 0) {
		    logger.log(Level.FINE, "Response code : {0}, Software action native response - {1}", new Object[]{responseCode, softwareRespDataJSON.toString()});
		    if (responseCode.equals(SMConstants.Software.ResponseCode.SOFTWARE_LIST)) {
			if (softwareRespDataJSON.length() != 0) {
			    // Writes the resource ID into the incoming response data itself, because
			    // updateInstalledSoftwareList reads it from there rather than taking it as a
			    // parameter.
			    softwareRespDataJSON.put("RESOURCE_ID", resourceID);
			    Boolean updateStatus = updateInstalledSoftwareList(softwareRespDataJSON);
			    // DATA_UPDATED reports whether the table write worked, while STATUS is SUCCESS
			    // either way.
			    retJSON.put("DATA_UPDATED", updateStatus);
			    retJSON.put("DATE_TIME", SyMUtil.getCurrentTimeWithDate());
			    retJSON.put("STATUS", "SUCCESS");
			}
		    } //when status response is UNINSTALL_STATUS
		    else if (responseCode.equals(SMConstants.Software.ResponseCode.UNINSTALL_STATUS)) {
			String softwareName = softwareRespDataJSON.getString("SOFTWARE_NAME");
			String uninstallStatus = softwareRespDataJSON.getString("UNINSTALL_STATUS");
			// Any status other than an exact "SUCCESS" collapses to "ERROR", so "FAILED" and
			// "success" both become "ERROR".
			uninstallStatus = (uninstallStatus.equals("SUCCESS")) ? uninstallStatus : "ERROR";
			retJSON.put("SOFTWARE_NAME", softwareName);
			retJSON.put("STATUS", uninstallStatus);
			if (softwareRespDataJSON.has("WebClientId")) {
			    retJSON.put("WEBCLIENT_ID", softwareRespDataJSON.getString("WebClientId"));
			}
		    }
		}
	    }
	    else if (isSuccess.equals("false")) {
		JSONObject respJSON = (JSONObject) jsonObj.get("responseMessage");
		retJSON.put("STATUS", "ERROR");
		retJSON.put("ERROR_MESSAAGE", respJSON.toString());
	    }
	    retJSON.put("TOOL_ID", toolId);
	    retJSON.put("REMOTE_SOFTWARE", "TRUE");
	    retJSON.put("RESPONSE_CODE", responseCode);
	}
	catch (Exception ex) {
	    logger.log(Level.SEVERE, "Exception while handleSoftwareList - ", ex);
	    retJSON.put("REMOTE_SOFTWARE", "TRUE");
	}
	return retJSON;
    }

    /**
     * Returns FALSE if any step throws, such as a missing field, a non-string value hitting a
     * String cast, or an unparsable date. It returns TRUE otherwise, including for an empty list.
     */
    private Boolean updateInstalledSoftwareList(JSONObject softwareJSONObject) {
	Boolean updatedStatus = Boolean.TRUE;
	try {
	    Long resourceID = (Long) softwareJSONObject.get("RESOURCE_ID");
	    Criteria resCrit = new Criteria(Column.getColumn("ToolsRemoteSoftware", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);

	    // Existing rows for this resource are removed first so the stored list mirrors the latest
	    // inventory. With an empty DATA array, the resource ends with no rows.
	    DataAccess.delete("ToolsRemoteSoftware", resCrit);

	    DataObject remSoftwareDO = SyMUtil.getPersistence().constructDataObject();
	    JSONObject invDetailsJSON = softwareJSONObject.getJSONObject("INV_DETAILS");
	    JSONArray softwareList = invDetailsJSON.getJSONArray("DATA");

	    logger.log(Level.FINE, "Installed software list - {0}", softwareList.toString());
	    int softwareCount = softwareList.length();
	    if (softwareCount != 0) {
		for (int i = 0; i < softwareCount; i++) {
		    JSONObject remSWJSON = softwareList.getJSONObject(i);
		    // Null or empty entries are skipped rather than stored as blank rows.
		    if (remSWJSON != null && remSWJSON.length() != 0) {
			Row remoteSoftwareRow = new Row("ToolsRemoteSoftware");
			String softwareName = (String) remSWJSON.get("Software Name");
			String vendorName = (String) remSWJSON.get("Vendor");
			String softwareVersion = (String) remSWJSON.get("Version");
			String installedDate = (String) remSWJSON.get("Installed Date");
			String installedPath = (String) remSWJSON.get("Installed Location");
			String osCompatibility = (String) remSWJSON.get("OS Compatibility");
			String uninstallString = (String) remSWJSON.get("UninstallString");
			// -1 marks a date sent as "--". Any other value is taken as seconds and scaled to
			// milliseconds, so "86400" becomes 86400000.
			long installedDateInMillis = -1L;
			if (!installedDate.equals("--")) {
			    installedDateInMillis = Long.parseLong(installedDate) * 1000L;
			}
			remoteSoftwareRow.set("RESOURCE_ID", resourceID);
			remoteSoftwareRow.set("SW_NAME", softwareName);
			remoteSoftwareRow.set("SW_VENDOR", vendorName);
			remoteSoftwareRow.set("SW_VERSION", softwareVersion);
			remoteSoftwareRow.set("SW_INSTALLED_DATE", installedDateInMillis);
			remoteSoftwareRow.set("SW_INSTALLED_PATH", installedPath);
			remoteSoftwareRow.set("OS_COMPATIBILITY", osCompatibility);
			remoteSoftwareRow.set("SW_UNINSTALL_STRING", uninstallString);
			remSoftwareDO.addRow(remoteSoftwareRow);
		    }
		}
		// All rows are added in one call after the loop, and the call is skipped entirely when the
		// list is empty.
		DataAccess.add(remSoftwareDO);
	    }
	}
	catch (Exception ex) {
	    logger.log(Level.SEVERE, " Exception while trying to update the software data to table", ex);
	    updatedStatus = Boolean.FALSE;
	}
	return updatedStatus;
    }

}
