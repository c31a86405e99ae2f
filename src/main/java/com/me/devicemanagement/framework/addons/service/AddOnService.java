package com.me.devicemanagement.framework.addons.service;

import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.service.AbstractServiceImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The base of the product's add-on services: an add-on's service is created, started, stopped and destroyed
 * with the server's services; each step here records it, and the add-on's own service adds its work (its
 * listeners, licence plugins and migrations) around these steps.
 */
public abstract class AddOnService extends AbstractServiceImpl {

    private static final Logger LOGGER = Logger.getLogger("SecurityAddonLogger");

    @Override
    public void synchronousCreate(DataObject dataObject) throws Exception {
        LOGGER.log(Level.INFO, "Creating add-on service {0}", getClass().getName());
    }

    @Override
    public void synchronousStart() throws Exception {
        LOGGER.log(Level.INFO, "Starting add-on service {0}", getClass().getName());
    }

    @Override
    public void asynchronousStart() throws Exception {
        LOGGER.log(Level.INFO, "Add-on service {0} started", getClass().getName());
    }

    @Override
    public void synchronousStop() throws Exception {
        LOGGER.log(Level.INFO, "Stopping add-on service {0}", getClass().getName());
    }

    @Override
    public void synchronousDestroy() throws Exception {
        LOGGER.log(Level.INFO, "Destroying add-on service {0}", getClass().getName());
    }
}
