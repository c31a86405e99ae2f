package com.me.devicemanagement.framework.server.authentication.summaryserver.summary;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Which probes of the summary server each login may work on (ProbeUsers: LOGIN_ID, PROBE_ID, PROBE_STATE 0 for
 * a mapping in force).
 */
public class ProbeUsersUtil {

    private static final Logger LOGGER = Logger.getLogger("UserManagementLogger");

    private static ProbeUsersUtil instance = null;

    public static synchronized ProbeUsersUtil getInstance() {
        if (instance == null) {
            instance = new ProbeUsersUtil();
        }
        return instance;
    }

    /** Maps each of the logins to the probe; a login already mapped to it stays as it is. */
    public void mapUsersToProbe(List<Long> loginIDs, Long probeID) throws Exception {
        Criteria probeCriteria = new Criteria(Column.getColumn("ProbeUsers", "PROBE_ID"), probeID, QueryConstants.EQUAL);
        List mapped = DBUtil.getColumnValuesAsList(SyMUtil.getPersistence().get("ProbeUsers", probeCriteria).getRows("ProbeUsers"), "LOGIN_ID");
        DataObject dataObject = new WritableDataObject();
        for (Long loginID : loginIDs) {
            if (!mapped.contains(loginID)) {
                Row row = new Row("ProbeUsers");
                row.set("LOGIN_ID", loginID);
                row.set("PROBE_ID", probeID);
                row.set("PROBE_STATE", 0);
                dataObject.addRow(row);
                mapped.add(loginID);
            }
        }
        if (!dataObject.isEmpty()) {
            SyMUtil.getPersistence().add(dataObject);
        }
        LOGGER.log(Level.INFO, "Logins {0} mapped to probe {1}", new Object[]{loginIDs, probeID});
    }

    /** Removes every login's mapping to the probe (the probe is gone). */
    public void unMapUsersFromProbe(Long probeID) {
        try {
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("ProbeUsers", "PROBE_ID"), probeID, QueryConstants.EQUAL));
            LOGGER.log(Level.INFO, "Login mappings of probe {0} removed", probeID);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to remove the login mappings of probe " + probeID, ex);
        }
    }
}
