/*
 * Finds the shared iPad settings that apply to a device by following its enrollment back to the
 * profile of the ABM server it enrolled through. getSharedIpadDO runs one joined query from the
 * device's enrollment request, through the template and its group, to the group token's saved
 * profile. It returns that result only when the profile JSON carries a shared-device key;
 * otherwise, or on any failure, it returns an empty DataObject. isSharedIPadConfiguration reads
 * is_multiuser from such a result, so an empty one yields false.
 */
package com.me.mdm.server.apple.useraccount;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.mdm.util.MDMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The shared iPad (multi-user) settings of an Apple device: those of the enrollment profile of
 * the ABM server (DEPEnrollmentProfile: is_multiuser and shared_device_config) whose template the
 * device enrolled through (EnrollmentRequestToDevice, EnrollmentTemplateToRequest,
 * EnrollmentTemplate, EnrollmentTemplateGroup.DEP_TOKEN_ID).
 */
public class AppleMultiUserUtils {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    /**
     * The enrollment profile row of the device's ABM server when that profile has shared device
     * settings; an empty DataObject otherwise.
     */
    public static DataObject getSharedIpadDO(Long resourceId) {
        // Query or JSON parse failures are logged below and fall through to the empty result, so
        // callers never see an exception.
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("EnrollmentRequestToDevice"));
            query.addJoin(new Join("EnrollmentRequestToDevice", "EnrollmentTemplateToRequest", new String[]{"ENROLLMENT_REQUEST_ID"}, new String[]{"ENROLLMENT_REQUEST_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("EnrollmentTemplateToRequest", "EnrollmentTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("EnrollmentTemplate", "EnrollmentTemplateGroup", new String[]{"TEMPLATE_GROUP_ID"}, new String[]{"TEMPLATE_GROUP_ID"}, Join.INNER_JOIN));
            // All joins are inner joins, so a device whose group has no token, or whose token has
            // no saved profile, yields no row at all.
            query.addJoin(new Join("EnrollmentTemplateGroup", "DEPEnrollmentProfile", new String[]{"DEP_TOKEN_ID"}, new String[]{"DEP_TOKEN_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("DEPEnrollmentProfile", "*"));
            query.setCriteria(new Criteria(Column.getColumn("EnrollmentRequestToDevice", "MANAGED_DEVICE_ID"), resourceId, QueryConstants.EQUAL));
            DataObject profileDO = MDMUtil.getPersistence().get(query);
            // getRow returns null when the joins matched nothing, which the check below relies on.
            Row profile = profileDO.getRow("DEPEnrollmentProfile");
            if (profile != null && profile.get("PROFILE_JSON") != null) {
                JSONObject profileJSON = new JSONObject(String.valueOf(profile.get("PROFILE_JSON")));
                // Either key is enough, whatever its value. {"is_multiuser": false} still returns
                // the profile, and isSharedIPadConfiguration then reports false.
                if (profileJSON.has("is_multiuser") || profileJSON.has("shared_device_config")) {
                    return profileDO;
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot read the shared iPad settings of device " + resourceId, ex);
        }
        // A fresh empty object rather than null lets callers use getRow or isEmpty without a null
        // check.
        return new WritableDataObject();
    }

    /** Whether the settings make the device a shared iPad (is_multiuser). */
    public static boolean isSharedIPadConfiguration(DataObject sharedIpadDO) {
        try {
            Row profile = sharedIpadDO == null ? null : sharedIpadDO.getRow("DEPEnrollmentProfile");
            // optBoolean gives false when is_multiuser is absent. A null PROFILE_JSON becomes the
            // text "null", which JSONObject rejects, and the catch returns false.
            return profile != null && new JSONObject(String.valueOf(profile.get("PROFILE_JSON"))).optBoolean("is_multiuser");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot read the shared iPad settings", ex);
            return false;
        }
    }
}
