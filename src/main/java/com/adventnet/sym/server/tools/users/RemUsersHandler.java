/*
 * Processes a remote computer's users-list response and stores the users in ToolsRemoteUsers.
 * handleUsersList reads the agent JSON and tags its data with the resource ID. Based on the
 * response code, it passes that data to updateAvailableUsersList, which writes one row per user
 * entry, and it then builds a status JSON for the caller. Local-user responses replace all stored
 * users for that resource. Domain-user responses with status SUCCESS add rows without removing
 * earlier ones.
 */
package com.adventnet.sym.server.tools.users;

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

public class RemUsersHandler {

    private static Logger logger = Logger.getLogger("SystemManagerLogger");  //No i18N

    /**
     * Builds the reply from STATUS, plus DATA_UPDATED and DATE_TIME when an update was attempted,
     * and TOOL_ID, REMOTE_USERS and RESPONSE_CODE. If an exception occurs, only REMOTE_USERS is
     * set. isSuccess is compared as the strings "true" and "false"; any other value yields no
     * STATUS.
     */
    public JSONObject handleUsersList(JSONObject jsonObj, Long resourceID) throws JSONException {

        JSONObject retJSON = new JSONObject();
        // Stays 0 unless isSuccess is "true", so failed responses report RESPONSE_CODE 0.
        Long responseCode = 0L;

        try {
            String isSuccess = (String) jsonObj.get("isSuccess");
            int toolId = jsonObj.getInt("toolId");

            if (isSuccess.equals("true")) {
                JSONObject respJSON = (JSONObject) jsonObj.get("responseMessage");
                responseCode = Long.valueOf(respJSON.get("responseCode").toString());
                JSONObject usersRespDataJSON = (JSONObject) respJSON.get("responseData");
                // updateAvailableUsersList reads the resource ID back from this key and casts it
                // to Long, so it must be put here before that call.
                usersRespDataJSON.put("RESOURCE_ID", resourceID);

                // A response code that matches neither constant writes nothing and sets no STATUS.
                if (responseCode.equals(SMConstants.Users.ResponseCode.DOMAIN_USERS_RESPONSE)) {

                    String responseStatus = usersRespDataJSON.getString("status");
                    if (responseStatus.equals("SUCCESS")) {
                        Boolean updateStatus = updateAvailableUsersList(usersRespDataJSON, false);
                        retJSON.put("DATA_UPDATED", updateStatus);
                        retJSON.put("DATE_TIME", SyMUtil.getCurrentTimeWithDate());
                        retJSON.put("STATUS", responseStatus);
                    } else if (responseStatus.equals("NOT_AVAILABLE")) {
                        retJSON.put("STATUS", responseStatus);
                    } else {
                        retJSON.put("STATUS", "ERROR");
                    }

                } else if (responseCode.equals(SMConstants.Users.ResponseCode.LOCAL_USERS_RESPONSE)) {

                    Boolean updateStatus = updateAvailableUsersList(usersRespDataJSON, true);
                    retJSON.put("DATA_UPDATED", updateStatus);
                    retJSON.put("DATE_TIME", SyMUtil.getCurrentTimeWithDate());
                    retJSON.put("STATUS", "SUCCESS");
                }

            } else if (isSuccess.equals("false")) {
                JSONObject respJSON = (JSONObject) jsonObj.get("responseMessage");
                retJSON.put("STATUS", "ERROR");
                retJSON.put("ERROR_MESSAAGE", respJSON.toString());
            }

            retJSON.put("TOOL_ID", toolId);
            retJSON.put("REMOTE_USERS", "TRUE");
            retJSON.put("RESPONSE_CODE", responseCode);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while handleUsersList - ", ex);  //No i18N
            retJSON.put("REMOTE_USERS", "TRUE");
        }

        return retJSON;
    }

    /**
     * Adds one ToolsRemoteUsers row per non-empty entry of the "data" array, all in a single
     * DataAccess.add after the loop. With isFreshData, the resource's existing rows are deleted
     * first. Returns FALSE if any step throws. By then the delete may already have run, and none
     * of the new rows are added.
     */
    private Boolean updateAvailableUsersList(JSONObject usersJSONObject, boolean isFreshData) {
        Boolean updatedStatus = Boolean.TRUE;
        try {
            Long resourceID = (Long) usersJSONObject.get("RESOURCE_ID");
            Criteria resCrit = null;

            if (isFreshData) {
                resCrit = new Criteria(Column.getColumn("ToolsRemoteUsers", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
                DataAccess.delete("ToolsRemoteUsers", resCrit);
                // deleting old records
            }

            DataObject remUsersDO = SyMUtil.getPersistence().constructDataObject();
            JSONArray usersList = usersJSONObject.getJSONArray("data");
            logger.log(Level.FINE, "Available users list - {0}", usersList.toString());
            int usersCount = usersList.length();

            for (int i = 0; i < usersCount; i++) {
                JSONObject remUsersJSON = usersList.getJSONObject(i);

                // Null or empty entries are skipped rather than producing blank rows.
                if (remUsersJSON == null || remUsersJSON.length() == 0) {
                    continue;
                }

                Row remoteUsersRow = new Row("ToolsRemoteUsers");
                // Each of name, account_type, description, domain, full_name, sid and status must
                // be present. A missing key throws JSONException, and the whole update returns
                // FALSE.
                String userName = (String) remUsersJSON.get("name");
                String accountType = (String) remUsersJSON.get("account_type");
                String description = (String) remUsersJSON.get("description");

                // An empty description or full name is stored as "--" rather than an empty string.
                if (description.equals("")) {
                    description = "--";
                }

                String domainName = (String) remUsersJSON.get("domain");
                String fullName = (String) remUsersJSON.get("full_name");

                if (fullName.equals("")) {
                    fullName = "--";
                }

                String sid = (String) remUsersJSON.get("sid");
                String status = (String) remUsersJSON.get("status");
                remoteUsersRow.set("RESOURCE_ID", resourceID);
                remoteUsersRow.set("NAME", userName);
                remoteUsersRow.set("ACCOUNT_TYPE", accountType);
                remoteUsersRow.set("DESCRIPTION", description);
                remoteUsersRow.set("DOMAIN", domainName);
                remoteUsersRow.set("FULL_NAME", fullName);
                remoteUsersRow.set("SID", sid);
                remoteUsersRow.set("STATUS", status);
                remUsersDO.addRow(remoteUsersRow);
            }

            // An empty list, or one where every entry was skipped, adds nothing. With isFreshData
            // this leaves the resource with no stored users.
            if (!remUsersDO.isEmpty()) {
                DataAccess.add(remUsersDO);
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, " Exception while trying to update remote user data to table", ex);  //No i18N
            updatedStatus = Boolean.FALSE;
        }

        return updatedStatus;
    }

}
