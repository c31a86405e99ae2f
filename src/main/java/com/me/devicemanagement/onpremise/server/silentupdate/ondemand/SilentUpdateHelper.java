package com.me.devicemanagement.onpremise.server.silentupdate.ondemand;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The quick fixes (silent updates) the server received (SilentUpdateDetails) and their state
 * (SilentUpdateDetailsExtn.TASK_STATUS: {@link #STATUS_RECEIVED}, {@link #STATUS_APPROVED},
 * {@link #STATUS_APPLIED}, {@link #STATUS_FAILED}), and whether emergency fixes may be applied
 * without the administrator's approval (server parameter {@value #EMERGENCY_FIX_APPROVE_PARAM},
 * off unless set to "true").
 */
public class SilentUpdateHelper {

    private static final Logger LOGGER = Logger.getLogger("SilentUpdateLogger");
    private static final SilentUpdateHelper INSTANCE = new SilentUpdateHelper();

    public static final int STATUS_RECEIVED = 1;
    public static final int STATUS_APPROVED = 2;
    public static final int STATUS_APPLIED = 3;
    public static final int STATUS_FAILED = 4;
    public static final String EMERGENCY_FIX_APPROVE_PARAM = "EMERGENCY_FIX_AUTO_APPROVE";

    public static SilentUpdateHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The fixes matching the criteria (on either table), each with its SilentUpdateDetails and
     * SilentUpdateDetailsExtn rows, newest first; only emergency fixes when emergencyOnly. Null when
     * they cannot be read.
     */
    public DataObject getQPPMDetails(Criteria criteria, boolean emergencyOnly) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("SilentUpdateDetails"));
            query.addJoin(new Join("SilentUpdateDetails", "SilentUpdateDetailsExtn", new String[]{"SILENT_UPDATE_ID"}, new String[]{"SILENT_UPDATE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("SilentUpdateDetails", "*"));
            query.addSelectColumn(Column.getColumn("SilentUpdateDetailsExtn", "*"));
            Criteria all = criteria;
            if (emergencyOnly) {
                Criteria emergency = new Criteria(Column.getColumn("SilentUpdateDetails", "IS_EMERGENCY"), Boolean.TRUE, QueryConstants.EQUAL);
                all = all == null ? emergency : all.and(emergency);
            }
            if (all != null) {
                query.setCriteria(all);
            }
            query.addSortColumn(new SortColumn(Column.getColumn("SilentUpdateDetails", "RECEIVED_TIME"), false));
            return SyMUtil.getPersistence().get(query);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the quick fixes", ex);
            return null;
        }
    }

    /** Whether emergency fixes are applied without waiting for approval. */
    public boolean isEmergencyFixApproveEnabled() {
        return "true".equalsIgnoreCase(SyMUtil.getSyMParameter(EMERGENCY_FIX_APPROVE_PARAM));
    }

    public void setEmergencyFixApproveEnabled(boolean enabled) {
        SyMUtil.updateSyMParameter(EMERGENCY_FIX_APPROVE_PARAM, String.valueOf(enabled));
    }
}
