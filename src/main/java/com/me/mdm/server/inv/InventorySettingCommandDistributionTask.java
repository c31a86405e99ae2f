/*
 * Scheduled task that hands out inventory feature-setting work according to the feature type in
 * its properties. Type 2 starts location setting handling for one customer, type 1 queues
 * feature-setting commands for a set of devices, and any other value does nothing. Exceptions are
 * caught and logged instead of being passed on to the scheduler.
 */
package com.me.mdm.server.inv;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.mdm.featuresettings.MDMFeatureSettingsHandler;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.mdm.api.inventory.FeatureSettingConstants;
import com.me.mdm.server.settings.location.LocationSettingsRequestHandler;

import java.util.HashSet;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InventorySettingCommandDistributionTask implements SchedulerExecutionInterface {

    Logger logger = Logger.getLogger("InventoryLog");

    public InventorySettingCommandDistributionTask() {
    }

    @Override
    public void executeTask(Properties props) {
        logger.log(Level.INFO, "inside InventorySettingCommandDistributionTask execute task. Props: {0}", new Object[]{props.toString()});
        try {
            // The property must hold an Integer, because a missing key fails on unboxing and ends
            // in the catch block.
            int featureType=(int)props.get(FeatureSettingConstants.Api.Key.feature_type);
               	   if(featureType==2){
                String customerID=props.getProperty("customer_id");
                // getProperty returns null for an absent or non-string value, and parseLong then
                // throws.
                Long customerIdLong=Long.parseLong(customerID);
                LocationSettingsRequestHandler.handleLocationSettingChanges(customerIdLong);
              }  
               	else if(featureType==1){
              		// The device set is first resolved into a DataObject, and the command step
              		// works from that object.
              		HashSet devices=(HashSet )props.get("devices_to_be_notified");
              		DataObject devicesDO=MDMFeatureSettingsHandler.getMdDeviceDo(devices);
                   MDMFeatureSettingsHandler.addFeatureSettingsCommandsToCommandRepo(devicesDO);  		
              		
              	}
        } catch (Exception e) {
            logger.log(Level.SEVERE, "error in distributing inventory settings command", e);
        }
    }
}
