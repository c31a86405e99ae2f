/*
 * Handles USB device configurations. After each core save, it refreshes the USB exclude-device
 * entries through USBConfigUtil. A failure of that refresh is printed but does not fail the save,
 * while a core failure becomes SyMException 1002. To persist and deploy a modified collection, it
 * saves with "generateMetaData" set to "false" and then deploys with it set to "true". Two of the
 * extension hooks throw UnsupportedOperationException.
 */
package com.adventnet.sym.server.config;

import com.adventnet.sym.server.util.DCEventLogUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class USBConfigHandler extends ConfigHandler implements ConfigExtnOperations {

    private Logger logger = Logger.getLogger(USBConfigHandler.class.getName());
    private DCEventLogUtil dcEventLogutil = null;

    /**
     * The constructor is private, so instances come only from getInstance, which returns a new one
     * on each call.
     */
    private USBConfigHandler() {
        dcEventLogutil = new DCEventLogUtil();
    }

    public synchronized static USBConfigHandler getInstance() {
        return new USBConfigHandler();
    }

    /**
     * When doPrePostHandling is false, only the core save runs. When it is true, the
     * exclude-device refresh follows, and its failure is printed rather than thrown.
     */
    public Properties persistModifiedCollection(Properties collectionProps, boolean doPrePostHandling) throws SyMException {
        try {
            collectionProps = super.persistModifiedCollection(collectionProps);
            if(doPrePostHandling){
                try {
                    USBConfigUtil.getInstance().addOrUpdateUSBExcludeDevices(collectionProps);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured while updating the collection in DB: " + collectionProps, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
        return collectionProps;
    }

    @Override
    public Properties persistModifiedCollection(Properties collectionProps) throws SyMException {
        try {
            collectionProps = super.persistModifiedCollection(collectionProps);
            try {
                USBConfigUtil.getInstance().addOrUpdateUSBExcludeDevices(collectionProps);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured while updating the collection in DB: " + collectionProps, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
        return collectionProps;
    }

    /**
     * Checks whether the properties are flagged as a USB configuration.
     *
     * @param prop Properties
     * @return boolean
     */
    public boolean isUSBConfig(Properties prop) {
        // A missing key gives false, and a value that is not a Boolean makes the cast throw.
        boolean returnType = false;
        Boolean isSwConfig = (Boolean) prop.get("isUSBConfig");
        if (isSwConfig != null) {
            returnType = isSwConfig;
        }
        return returnType;
    }

    @Override
    public Properties persistCollection(Properties collectionProps) throws SyMException {
        // Only delegates to the core, with no exclude-device step on a first save.
        collectionProps = super.persistCollection(collectionProps);
        return collectionProps;
    }

    @Override
    public Properties persistAndDeployCollection(Properties collectionProps) throws SyMException {
        collectionProps = super.persistCollection(collectionProps);
        try {
            USBConfigUtil.getInstance().addOrUpdateUSBExcludeDevices(collectionProps);
        } catch (Exception e) {
            e.printStackTrace();
        }
        collectionProps = super.deployCollection(collectionProps);
        return collectionProps;
    }

    @Override
    public Properties persistAndDeployModifiedCollection(Properties collectionProps) throws SyMException {
        // The flag is "false" while saving and "true" while deploying. The save goes through this
        // class's one-argument override, so the exclude-device refresh runs in between.
        collectionProps.put("generateMetaData", "false");
        collectionProps = persistModifiedCollection(collectionProps);
        collectionProps.put("generateMetaData", "true");
        collectionProps = deployCollection(collectionProps);
        return collectionProps;
    }

    ///ConfigExtnOperations interface implements
    public Properties persistCollectionPostHandling(Properties collectionProps) {
        try {
            USBConfigUtil.getInstance().addOrUpdateUSBExcludeDevices(collectionProps);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured while updating the collection in DB: " + collectionProps, ex);
            ex.printStackTrace();
        }
        return collectionProps;
    }

    public Properties persistModifiedCollectionPreHandling(Properties collectionProps) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Properties persistModifiedCollectionPostHandling(Properties collectionProps) {
        try {
            USBConfigUtil.getInstance().addOrUpdateUSBExcludeDevices(collectionProps);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured while updating the collection in DB: " + collectionProps, ex);
            ex.printStackTrace();
        }
        return collectionProps;
    }

    public void deleteCollectionPostHandling(Long collectionId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
