package com.adventnet.sym.server.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Target helpers kept under their first name; the filter evaluation itself is in
 * TargetsUpdateUtilNew.
 */
public class TargetsUpdateUtil {

    private static Logger logger = Logger.getLogger(TargetsUpdateUtil.class.getName());

    private TargetsUpdateUtil() {
    }

    /** The targets of the filter for the customer, for platform 1 (a collection's default platform). */
    public static List getTargetResourceIdList(DataObject filterDO, Integer targetType, Long customerID) throws SyMException {
        return TargetsUpdateUtilNew.getTargetResourceIdList(filterDO, targetType, customerID, 1);
    }

    /**
     * The resources of the list whose computer (Computer.OS_PLATFORM) is of the given platform, in
     * the list's order. configId is the configuration the targets are for.
     */
    public static List getTargetResourceListForPlatForm(List resourceIdList, int platFormID, int configId) throws SyMException {
        List platformResList = new ArrayList();
        if (resourceIdList == null || resourceIdList.isEmpty()) {
            return platformResList;
        }
        try {
            Criteria criteria = new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), resourceIdList.toArray(), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platFormID, QueryConstants.EQUAL));
            DataObject dataObject = DataAccess.get("Computer", criteria);
            List platformIds = new ArrayList();
            Iterator rows = dataObject.getRows("Computer");
            while (rows.hasNext()) {
                platformIds.add(((Row) rows.next()).get("RESOURCE_ID"));
            }
            for (Object resId : resourceIdList) {
                if (platformIds.contains(resId)) {
                    platformResList.add(resId);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while narrowing targets to platform " + platFormID + " for config " + configId, ex);
            throw new SyMException(1002, ex);
        }
        return platformResList;
    }
}
