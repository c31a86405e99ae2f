package com.me.dc.solaris.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Server-side helpers for computers that run Solaris.
 */
public class SolarisServerUtil {

    private static Logger logger = Logger.getLogger("SolarisLogger");

    /**
     * Whether the computer runs Solaris, going by the operating system name kept for it
     * (Computer.OS_NAME), as the inventory summaries group it.
     */
    public boolean isSolarisResource(Long resourceID) throws java.io.IOException {
        try {
            DataObject dataObject = SyMUtil.getPersistence().get("Computer", new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
            if (dataObject.isEmpty()) {
                return false;
            }
            Object osName = dataObject.getFirstValue("Computer", "OS_NAME");
            return osName != null && osName.toString().toLowerCase().contains("solaris");
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, "Exception while checking whether resource " + resourceID + " runs Solaris", ex);
            return false;
        }
    }
}
