package com.me.devicemanagement.framework.webclient.customer;

import com.adventnet.client.components.table.web.DMSqlViewRetrieverAction;

/**
 * The controller of the customer summary SQL views: the SQL view controller's own filling of the
 * view's variables, with the customers' views logging under its name.
 */
public class CustomerSummarySqlViewController extends DMSqlViewRetrieverAction {
}
