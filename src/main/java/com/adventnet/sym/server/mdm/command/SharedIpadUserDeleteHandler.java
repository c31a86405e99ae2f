/*
 * Keeps one set of delete-user options per device in the DeleteUserCommandDetails table, keyed by
 * RESOURCE_ID, and reads them back as a map. It also checks a username against the device's
 * logged-in user details from InventoryUtil. Every method logs its exceptions and returns a
 * fallback value (false or an empty map) rather than throwing.
 */
package com.adventnet.sym.server.mdm.command;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.inv.InventoryUtil;
import com.adventnet.sym.server.mdm.util.MDMUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SharedIpadUserDeleteHandler {

    public static final Logger LOGGER = Logger.getLogger("MDMLogger");


    /**
     * Upserts the device's settings and returns true only when the add or update call completes
     * without an exception.
     */
    public boolean addorUpdateDeleteUser(JSONObject jsonObject) throws DataAccessException {
        Boolean success = false;
        try {
            // A missing "ResourceId" key or a value that is not a Long throws here, so nothing is
            // written and the method returns false.
            Long resourceId = (Long)jsonObject.get("ResourceId");
            Boolean deleteAllUser = jsonObject.optBoolean("delete_all_users",false);
            Boolean ForceDeletion = jsonObject.optBoolean("force_deletion",false);
            // An absent username is stored as null, for example in a request that only sets
            // delete_all_users.
            String username = jsonObject.optString("username",null);

            Criteria resourceIDCriteria = new Criteria(new Column("DeleteUserCommandDetails", "RESOURCE_ID"), resourceId , QueryConstants.EQUAL);
            DataObject DO = MDMUtil.getPersistence().get("DeleteUserCommandDetails", resourceIDCriteria);
            // With no row for this device a new row is inserted; otherwise the first row's three
            // option columns are overwritten and its RESOURCE_ID is kept.
            if (DO.isEmpty()) {
                Row row = new Row("DeleteUserCommandDetails");
                row.set("RESOURCE_ID", resourceId);
                row.set("DeleteAllUsers", deleteAllUser);
                row.set("ForceDeletion",ForceDeletion);
                row.set("UserName",username);
                DO.addRow(row);
                MDMUtil.getPersistence().add(DO);
            } else {
                Row row = DO.getFirstRow("DeleteUserCommandDetails");
                row.set("DeleteAllUsers", deleteAllUser);
                row.set("ForceDeletion",ForceDeletion);
                row.set("UserName",username);
                DO.updateRow(row);
                MDMUtil.getPersistence().update(DO);

            }
            success = true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while add addorUpdateDeleteUser ", e);
            success = false;
        }
        return success;
    }

    /**
     * Returns a map keyed by the three column names, or an empty map when no row exists or the
     * lookup fails, so callers must check for emptiness.
     */
    public HashMap  getDeleteUser(Long resourceId) throws DataAccessException {
        HashMap deleteUser = new HashMap();
        try {
            Criteria resourceIDCriteria = new Criteria(new Column("DeleteUserCommandDetails", "RESOURCE_ID"), resourceId , QueryConstants.EQUAL);
            DataObject Do = MDMUtil.getPersistence().get("DeleteUserCommandDetails", resourceIDCriteria);
            Row row = Do.getFirstRow("DeleteUserCommandDetails");
            if(!Do.isEmpty()) {
                deleteUser.put("DeleteAllUsers", row.get("DeleteAllUsers"));
                deleteUser.put("ForceDeletion", row.get("ForceDeletion"));
                deleteUser.put("UserName", row.get("UserName"));

            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while getDeleteUser", e);
        }
        return deleteUser;
    }

    public Boolean checkIfUserLoggedIn(Long resourceId,String username) throws DataAccessException{
        try{
            JSONObject userLoginInfo = new InventoryUtil().getSystemLoggedInDeviceDetailsJSON(resourceId);
            // Matching is exact equals(), so a null username never matches, and a missing
            // logon_user_name key or any exception gives false.
            if(userLoginInfo.has("logon_user_name") && userLoginInfo.get("logon_user_name").equals(username)) {
                return true;
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while checkIfUserLoggedIn", e);
        }
        return false;
    }
}
