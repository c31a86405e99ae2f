/*
 * Fetches one page of up to 1000 non-deleted ConnectWise Manage companies, optionally skipping
 * given IDs, by configuring a CWRestAPI request, executing it and turning it into a JSONObject
 * through RestAPIUtil.
 */
package com.me.dc.integration.core.connectwise.util;

import com.me.dc.integration.core.connectwise.rest.CWCondition;
import com.me.dc.integration.core.connectwise.rest.CWRestAPI;
import com.me.dc.integration.core.rest.RestAPIUtil;

import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class CWManageCompanyUtil {

    public static CWManageCompanyUtil getInstance() {
        return new CWManageCompanyUtil();
    }

    /**
     * pageNo is sent as the page query parameter, so page 3 asks for the third block of 1000. A
     * null or empty exclusion list adds no NOT_IN condition, leaving every non-deleted company
     * eligible.
     */
    public static JSONObject getCompaniesExcluding(List excludedCompanyIds, int pageNo) throws Exception {
        Properties queryParams = new Properties();
        queryParams.put("pageSize", "1000");
        queryParams.put("page", String.valueOf(pageNo));

        CWRestAPI cwRestAPI = new CWRestAPI();

        if (excludedCompanyIds != null && !excludedCompanyIds.isEmpty()) {
            cwRestAPI.addCondition(CWCondition.NOT_IN, "id", excludedCompanyIds);
        }

        cwRestAPI.setApiURL("/company/companies");
        cwRestAPI.addCondition(CWCondition.EQUALS, "deletedFlag", false);

        cwRestAPI.setQueryParams(queryParams);
        cwRestAPI.executeRequest();
        return RestAPIUtil.constructResponseMap(cwRestAPI);
    }
}
