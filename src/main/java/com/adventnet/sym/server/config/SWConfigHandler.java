package com.adventnet.sym.server.config;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles software deployment (install and uninstall) configuration collections; they go through
 * the common collection life cycle and are told apart by the "isSWConfig" flag, or by a
 * configuration of the software deployment module.
 */
public class SWConfigHandler extends ConfigHandler {

    private static Logger logger = Logger.getLogger("ConfigLogger");

    public static SWConfigHandler getInstance() {
        return new SWConfigHandler();
    }

    public boolean isSWConfig(Properties prop) {
        Boolean isSWConfig = (Boolean) prop.get("isSWConfig");
        return isSWConfig != null && isSWConfig;
    }

    /** Whether the collection holds a configuration of the software deployment module. */
    public boolean isSWConfig(Long collectionId) {
        try {
            for (Object configId : ConfigUtil.getConfigIds(collectionId)) {
                if (CollectionUtil.SD_CONFIGS != null && CollectionUtil.SD_CONFIGS.contains(configId)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while checking whether collection " + collectionId + " deploys software", ex);
        }
        return false;
    }

    @Override
    public Properties constructSingleConfigProps(ConfigCollection collnObject, String action, Long loginId) throws DCAPIException {
        Properties collectionProps = super.constructSingleConfigProps(collnObject, action, loginId);
        collectionProps.put("isSWConfig", true);
        return collectionProps;
    }
}
