package com.adventnet.sym.webclient.tools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.webclient.api.util.ApiViewController;

import java.util.Map;

/**
 * Criteria helpers shared by the tools and remote control API view controllers: a filter
 * parameter of the request becomes an equality criteria, and criteria are joined with AND.
 */
public abstract class ToolsRdsApiViewController extends ApiViewController {

    /**
     * The column equals the request parameter (looked up in lower case, case-insensitive match);
     * null when the parameter is missing, empty or "null".
     */
    protected Criteria getFilterCri(Map parameterList, Column column, String parameterName) {
        String parameterValue = String.valueOf(parameterList.get(parameterName.toLowerCase()));
        Criteria criteria = null;
        if (!"null".equalsIgnoreCase(parameterValue) && !"".equalsIgnoreCase(parameterValue)) {
            criteria = new Criteria(column, parameterValue, QueryConstants.EQUAL, Boolean.FALSE.booleanValue());
        }
        return criteria;
    }

    /** first AND second, or whichever of them is not null; null when both are. */
    protected Criteria getJoinedCriteria(Criteria firstCri, Criteria secondCri) {
        if (firstCri != null && secondCri != null) {
            return firstCri.and(secondCri);
        } else if (firstCri != null) {
            return firstCri;
        }
        return secondCri;
    }
}
