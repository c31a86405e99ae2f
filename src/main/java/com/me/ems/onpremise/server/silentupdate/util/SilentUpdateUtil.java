package com.me.ems.onpremise.server.silentupdate.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.onpremise.server.silentupdate.ondemand.SilentUpdateHelper;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The console banner about quick fixes (silent updates) waiting for the administrator's approval.
 */
public final class SilentUpdateUtil {

    private static final Logger LOGGER = Logger.getLogger("SilentUpdateLogger");
    public static final String PENDING_MESSAGE_KEY = "ems.silentupdate.pending_approval";

    private SilentUpdateUtil() {
    }

    /**
     * For an administrator, while received fixes wait for approval (TASK_STATUS received) and
     * emergency fixes are not approved automatically: {isAlertMsgRequired: true, alertMsgContent:
     * the message with the number of waiting fixes, showCloseOption: true, isMaintenanceMessage:
     * false}. Otherwise (and for other users, or when the fixes cannot be read)
     * {isAlertMsgRequired: false}.
     */
    public static Map<String, Object> getSilentUpdateAlertDetail(boolean isAdmin) {
        Map<String, Object> detail = new HashMap<>();
        detail.put("isAlertMsgRequired", false);
        if (!isAdmin) {
            return detail;
        }
        try {
            SilentUpdateHelper helper = SilentUpdateHelper.getInstance();
            if (helper.isEmergencyFixApproveEnabled()) {
                return detail;
            }
            DataObject waiting = helper.getQPPMDetails(new Criteria(Column.getColumn("SilentUpdateDetailsExtn", "TASK_STATUS"),
                    SilentUpdateHelper.STATUS_RECEIVED, QueryConstants.EQUAL), false);
            int count = waiting == null ? 0 : waiting.size("SilentUpdateDetails");
            if (count > 0) {
                detail.put("isAlertMsgRequired", true);
                detail.put("alertMsgContent", I18N.getMsg(PENDING_MESSAGE_KEY, new Object[]{count}));
                detail.put("showCloseOption", true);
                detail.put("isMaintenanceMessage", false);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the quick fixes waiting for approval", ex);
        }
        return detail;
    }
}
