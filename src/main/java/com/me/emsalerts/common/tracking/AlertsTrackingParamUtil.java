package com.me.emsalerts.common.tracking;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The alerts' usage values (SMS_CONFIGURED_TIME, SMS_SUCCESS_COUNT, SMS_FAILURE_COUNT and the like), one row a
 * value in AlertsTrackingParams (PARAM_NAME, PARAM_VALUE), as the general-settings tracker reads them. No code
 * in this tree writes the table yet (the alerts' SMS sender is not part of it), so until a row is there each
 * value reads as not written.
 */
public class AlertsTrackingParamUtil {

    private static final Logger LOGGER = Logger.getLogger("METrackLog");
    private static final String TABLE = "AlertsTrackingParams";

    /** The value stored under the name; null when it was never written or cannot be read. */
    public static String getAlertsTrackingParam(String paramName) {
        try {
            DataObject dobj = SyMUtil.getPersistence().get(TABLE, new Criteria(Column.getColumn(TABLE, "PARAM_NAME"), paramName, QueryConstants.EQUAL));
            if (dobj != null && !dobj.isEmpty()) {
                Object value = dobj.getFirstValue(TABLE, "PARAM_VALUE");
                return value == null ? null : value.toString();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read AlertsTrackingParams " + paramName, ex);
        }
        return null;
    }
}
