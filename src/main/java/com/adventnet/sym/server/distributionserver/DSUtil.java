package com.adventnet.sym.server.distributionserver;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lookups over the distribution servers of the remote offices (DisServerDetails: the computer
 * resource of each office's distribution server).
 */
public class DSUtil {

    private static Logger logger = Logger.getLogger("WANLogger");

    /** The resource of the remote office's distribution server; null when the office has none. */
    public static Long getDistServerResourceID(Long branchId) {
        try {
            DataObject dataObject = SyMUtil.getPersistence().get("DisServerDetails", new Criteria(Column.getColumn("DisServerDetails", "BRANCH_OFFICE_ID"), branchId, QueryConstants.EQUAL));
            return dataObject.isEmpty() ? null : (Long) dataObject.getFirstValue("DisServerDetails", "RESOURCE_ID");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the distribution server of remote office " + branchId, ex);
        }
        return null;
    }
}
