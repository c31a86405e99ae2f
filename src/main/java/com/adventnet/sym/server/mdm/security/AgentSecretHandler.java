package com.adventnet.sym.server.mdm.security;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.mdm.util.MDMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The one-time secrets handed to a device's agent for a check it answers later (e.g. the Play
 * Integrity key the answer must carry): AgentSecretDetails, rows by the device's RESOURCE_ID.
 */
public class AgentSecretHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    /** Forgets the device's secrets once its answer came; returns how many were removed. */
    public int deleteSecretDetails(Long resourceId) throws Exception {
        int deleted = MDMUtil.getPersistence().delete(new Criteria(Column.getColumn("AgentSecretDetails", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
        LOGGER.log(Level.INFO, "{0} agent secrets of device {1} deleted", new Object[]{deleted, resourceId});
        return deleted;
    }
}
