/*
 * Scheduler task that adds the Android shared-device agent app to a customer's app repository when
 * AppsUtil reports no package with the SharedDeviceAppHandler bundle identifier.
 */
package com.me.mdm.server.settings;

import com.adventnet.sym.server.mdm.apps.AppsUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.mdm.agent.handlers.android.SharedDeviceAppHandler;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DownloadMESharedAgentTask implements SchedulerExecutionInterface
{
    private static Logger logger = Logger.getLogger("MDMLogger");
    @Override
    public void executeTask(Properties properties)
    {
        // This cast sits outside the try, so a non-Long value throws ClassCastException to the
        // scheduler, while a missing key yields null.
        Long customerId = (Long) properties.get("CUSTOMER_ID");
        try
        {
            boolean isAppExists = AppsUtil.getInstance().isAppExistsInPackage(SharedDeviceAppHandler.getBundleIdentifier(), 2, customerId);

            // Checking first keeps repeated runs from adding the app again.
            if (!isAppExists)
            {
                logger.log(Level.INFO, "Going to add Android shared agent app in app repo for customer {0}", customerId);
                new SharedDeviceAppHandler().addAppDetails(customerId);
            }
            else
            {
                logger.log(Level.INFO, "App already exists as package for the customer {0}", customerId);
            }
        }
        catch(Exception ex)
        {
            // Failures are only logged; executeTask still returns normally.
            logger.log(Level.SEVERE, "Exception occurred while downloading Android Shared Agent details", ex);
        }
    }
}
