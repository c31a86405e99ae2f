package com.me.ems.framework.home.core;

import com.adventnet.ds.query.SelectQuery;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.HashMap;
import java.util.Map;

/**
 * The framework's home page handler, which the products' handlers extend: the summary query stays
 * as the caller built it, the home page details hold the signed-in user's name and whether the
 * user is an administrator, and there is no notification message of the framework's own.
 */
public class DefaultHomePageHandler implements HomePageHandler {

    @Override
    public SelectQuery handleSummarySelectQuery(SelectQuery selectQuery) throws Exception {
        return selectQuery;
    }

    @Override
    public void setHomePageMessagesAndDetails(User user, Map<String, Object> returnMap) throws Exception {
        returnMap.put("userID", user.getUserID());
        returnMap.put("userName", user.getName());
        returnMap.put("isAdminUser", user.isAdminUser());
    }

    @Override
    public Map<String, Object> getNotificationMsgContent() throws Exception {
        return new HashMap<>();
    }
}
