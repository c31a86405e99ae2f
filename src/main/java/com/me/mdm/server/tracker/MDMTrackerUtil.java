package com.me.mdm.server.tracker;

import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.sym.server.mdm.util.MDMUtil;

/**
 * Query pieces of the MDM usage counts; the columns are the ones MDMUtil builds.
 */
public class MDMTrackerUtil {

    /** The count of the rows the case expression matches, of the data type, under the alias. */
    public static Column getCountCaseExpressionColumn(CaseExpression expression, int dataType, String alias) {
        return MDMUtil.getInstance().getCountCaseExpressionColumn(expression, dataType, alias);
    }
}
