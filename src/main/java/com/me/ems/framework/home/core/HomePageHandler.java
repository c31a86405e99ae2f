/*
 * Hooks for product-specific home-page logic: adjusting the summary query, filling a per-user
 * result map with messages and details, and supplying notification content.
 */
package com.me.ems.framework.home.core;

import com.adventnet.ds.query.SelectQuery;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.Map;

public interface HomePageHandler {

    SelectQuery handleSummarySelectQuery(SelectQuery selectQuery) throws Exception;

    void setHomePageMessagesAndDetails(User user, Map<String, Object> returnMap)
            throws Exception;

    Map<String, Object> getNotificationMsgContent() throws Exception;
}
