/*
 * Service whose start subscribes an AP deletion listener, paired with a message filter, to the
 * PersistenceTopic messenger topic in one Messenger call with a true flag; create, stop and
 * destroy only write log lines.
 */
package com.me.devicemanagement.framework.server.service;

import com.adventnet.mfw.message.Messenger;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.message.APDeletionMessageFilter;
import com.me.devicemanagement.framework.server.message.APDeletionMessageListener;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Service that registers the AP deletion listener on persistence notifications.
 */
public class APDeletionNotificationService implements Service {

    private Logger logger = Logger.getLogger(APDeletionNotificationService.class.getName());
    @Override
    public void create(DataObject dataobject) throws Exception {
        logger.log(Level.INFO, "<-------------Entering create() in APDeletionNotificationService.java--------------->");
    }

    /**
     * Subscribes to the PersistenceTopic to receive DataObject events.
     *
     * @throws Exception
     */
    @Override
    public void start() throws Exception {
        logger.log(Level.INFO, "\n <------ Entering start() in APDeletionNotificationService.java ------> \n");
        // The listener and filter are created here and are held only by the subscription, since no
        // field keeps them.
        APDeletionMessageListener mml = new APDeletionMessageListener();
        APDeletionMessageFilter mmf = new APDeletionMessageFilter();
        // Subscribes by topic name; the listener and filter classes decide which persistence
        // messages are handled.
        Messenger.subscribe("PersistenceTopic", mml, true, mmf);
        logger.log(Level.INFO, "\n <------ Exiting start() in APDeletionNotificationService.java ------> \n");
    }


    @Override
    public void stop() {
        logger.log(Level.INFO, "<-------------Entering stop() in APDeletionNotificationService.java--------------->");
    }

    @Override
    public void destroy() {
        logger.log(Level.INFO, "<-------------Entering destroy() in APDeletionNotificationService.java--------------->");
    }
}
