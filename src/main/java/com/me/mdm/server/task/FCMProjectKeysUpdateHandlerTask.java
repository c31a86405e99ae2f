/*
 * Scheduled task that makes sure FCM project keys exist in the database for project ids 101 and
 * 201, in that order. For each id it reads the stored details through the secure key provider.
 * Only when those details are null or empty does it ask FCMOPSecretsHandler to add them, and ids
 * that already have details are left alone. Both checks share one try block.
 */
package com.me.mdm.server.task;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.mdm.onpremise.notification.FCMOPSecretsHandler;
import com.me.mdm.server.factory.MDMApiFactoryProvider;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class FCMProjectKeysUpdateHandlerTask implements SchedulerExecutionInterface {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    @Override
    public void executeTask(Properties props) {
        try {
            // Logged on every run, even when keys for 101 already exist and nothing is written.
            LOGGER.log(Level.INFO, "FCM-IOS ServiceAccount Keys updation starts");
            JSONObject fcmProjectKeysFromDB = MDMApiFactoryProvider.getSecureKeyProviderAPI().getFCMProjectDetails(101);
            if (fcmProjectKeysFromDB == null || fcmProjectKeysFromDB.length() == 0) {
                if (FCMOPSecretsHandler.getInstance().addOrUpdateFCMProjectKeysInDB(101, true)) {
                    LOGGER.log(Level.INFO, "FCM-IOS ServiceAccount Keys updation successful");
                } else {
                    LOGGER.log(Level.INFO, "Exception while updating FCM-IOS ServiceAccount Keys");
                }
            }
            // Checked whatever the 101 step returned, since a false result there does not stop
            // this step, but an exception thrown there skips it.
            fcmProjectKeysFromDB = MDMApiFactoryProvider.getSecureKeyProviderAPI().getFCMProjectDetails(201);
            if (fcmProjectKeysFromDB == null || fcmProjectKeysFromDB.length() == 0) {
                LOGGER.log(Level.INFO, "FCM-Android ServiceAccount Keys updation starts");
                if (FCMOPSecretsHandler.getInstance().addOrUpdateFCMProjectKeysInDB(201, true)) {
                    LOGGER.log(Level.INFO, "FCM-Android ServiceAccount Keys updation successful");
                } else {
                    LOGGER.log(Level.INFO, "Exception while updating FCM-Android ServiceAccount Keys");
                }
            }

        } catch (Exception e) {
            // A failure is logged once at SEVERE and the task returns normally.
            LOGGER.log(Level.SEVERE, "Exception in running FCMProjectKeysUpdateHandlerTask ", e);
        }
    }

}
