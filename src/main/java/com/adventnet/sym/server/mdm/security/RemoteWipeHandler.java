package com.adventnet.sym.server.mdm.security;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;

import org.json.JSONObject;

/**
 * The wipe options a device's remote wipe was issued with (MdDeviceWipeOptions, one row per device): whether the
 * eSIM data plan is kept, and for a Return to Service wipe the collection whose Wi-Fi profile the device rejoins
 * with, whether an MDM profile is sent along and the enrollment request made for it.
 * The tree holds no writer of these rows yet; while the table has none for a device, its options are empty.
 */
public class RemoteWipeHandler {

    private static final String[] WIPE_OPTION_COLUMNS = {"WIPE_BUT_RETAIN_ESIM", "RTS_COLLECTION_ID", "RTS_IS_MDM_PROFILE_REQUIRED", "RTS_ENROLL_REQUEST_ID"};

    /** The device's wipe options keyed by column name (unset options left out); empty when none were stored. */
    public JSONObject getWipeOptionData(Long resourceId) throws Exception {
        JSONObject wipeOptions = new JSONObject();
        DataObject dataObject = MDMUtil.getPersistence().get("MdDeviceWipeOptions",
                new Criteria(Column.getColumn("MdDeviceWipeOptions", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow("MdDeviceWipeOptions");
            for (String column : WIPE_OPTION_COLUMNS) {
                wipeOptions.putOpt(column, row.get(column));
            }
        }
        return wipeOptions;
    }
}
