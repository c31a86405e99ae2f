package com.me.dc.som.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.server.util.SecurityUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The remote offices of the scope of management and how their agents talk to the server
 * (AgentServerCommunicationDtl, IS_HTTPS per remote office).
 */
public class RemoteOfficeDAOUtil {

    private static final Logger LOGGER = Logger.getLogger("SoMLogger");

    /**
     * The number of remote offices whose agents do not talk to the server over HTTPS. Unless
     * onlyCount is set, they are first all switched to HTTPS (SecurityUtil.secureRemoteOffice) and
     * the number left afterwards is answered. With a user, the count is written to the log for
     * that user.
     */
    public static Long secureRemoteOffice(boolean onlyCount, Long userId) throws Exception {
        Criteria unsecured = new Criteria(Column.getColumn("AgentServerCommunicationDtl", "IS_HTTPS"), Boolean.FALSE, 0);
        long unsecureCount = DBUtil.getRecordActualCount("AgentServerCommunicationDtl", "BRANCH_OFFICE_ID", unsecured);
        if (!onlyCount && unsecureCount > 0) {
            SecurityUtil.secureRemoteOffice(Boolean.TRUE, Boolean.FALSE);
            unsecureCount = DBUtil.getRecordActualCount("AgentServerCommunicationDtl", "BRANCH_OFFICE_ID", unsecured);
        }
        if (userId != null) {
            LOGGER.log(Level.INFO, "Remote offices not secured, for user {0}: {1}", new Object[]{userId, unsecureCount});
        }
        return unsecureCount;
    }
}
