/*
 * Queues a background run of the Chrome policy template sync for one customer. The sync is
 * scheduled through the scheduler API by task class name, with the customer id passed in its
 * properties.
 */
package com.me.mdm.chrome.agent.templatesSync;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.dmj.core.BaseAPIModel;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts a sync of the customer's Chrome policy templates (ChromeTemplateSyncTask) in the
 * background.
 */
public class ChromeProfileTemplateService {
    private static Logger logger = Logger.getLogger("MDMChromeAgentLogger");

    public void updateTemplateJSON(BaseAPIModel baseAPIModel) {
        HashMap taskInfoMap = new HashMap();
        taskInfoMap.put("taskName", "ChromeTemplateSyncTask");
        taskInfoMap.put("schedulerTime", System.currentTimeMillis());
        Properties taskProps = new Properties();
        // When the API model carries no customer, this falls back to the customer id that
        // CustomerInfoUtil gives.
        Long customerId = baseAPIModel.getCustomerId() != null ? baseAPIModel.getCustomerId() : CustomerInfoUtil.getInstance().getCustomerId();
        taskProps.put("CUSTOMER_ID", customerId);
        logger.log(Level.INFO, "Chrome template sync requested for customer {0}", customerId);
        // The task is named by a string, so renaming or moving that class means updating this
        // literal.
        ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.mdm.chrome.agent.enrollment.ChromeTemplateSyncTask", taskInfoMap, taskProps);
    }
}
