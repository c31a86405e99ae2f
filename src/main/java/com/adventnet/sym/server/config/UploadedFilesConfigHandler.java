package com.adventnet.sym.server.config;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A configuration collection whose files are uploaded with it: the common persist steps, the request marked with the
 * configuration's flag, and the uploaded files (the configuration's file-mapping rows) moved into the collection's
 * folder.
 */
public abstract class UploadedFilesConfigHandler extends ConfigHandler implements ConfigExtnOperations {

    private Logger logger = Logger.getLogger("ConfigLogger");
    private final String className = getClass().getName();
    private final String configFlag;
    private final String fileMappingTable;

    protected UploadedFilesConfigHandler(String configFlag, String fileMappingTable) {
        this.configFlag = configFlag;
        this.fileMappingTable = fileMappingTable;
    }

    /** Whether the request is for this configuration (its flag true). */
    protected boolean isConfig(Properties prop) {
        Boolean isConfig = (Boolean) prop.get(configFlag);
        return isConfig != null && isConfig;
    }

    @Override
    public Properties constructSingleConfigProps(ConfigCollection collnObject, String action, Long loginId) throws DCAPIException {
        Properties collectionProps = new Properties();
        if (collnObject.isSingleConfig) {
            collectionProps = super.constructSingleConfigProps(collnObject, action, loginId);
        }
        collectionProps.put(configFlag, true);
        return collectionProps;
    }

    /** With doPostHandling false only the common persist runs and no file is moved. */
    public Properties persistCollection(Properties collectionProps, boolean doPostHandling) throws SyMException {
        collectionProps = super.persistCollection(collectionProps);
        if (doPostHandling) {
            collectionProps = persistCollectionPostHandling(collectionProps);
        }
        return collectionProps;
    }

    @Override
    public Properties persistCollection(Properties collectionProps) throws SyMException {
        return persistCollection(collectionProps, true);
    }

    /** With doPrePostHandling false only the common persist runs and no file is moved. */
    public Properties persistModifiedCollection(Properties collectionProps, boolean doPrePostHandling) throws SyMException {
        if (doPrePostHandling) {
            collectionProps = persistModifiedCollectionPreHandling(collectionProps);
        }
        collectionProps = super.persistModifiedCollection(collectionProps);
        if (doPrePostHandling) {
            collectionProps = persistModifiedCollectionPostHandling(collectionProps);
        }
        return collectionProps;
    }

    @Override
    public Properties persistModifiedCollection(Properties collectionProps) throws SyMException {
        return persistModifiedCollection(collectionProps, true);
    }

    @Override
    public Properties persistCollectionPostHandling(Properties collectionProps) {
        saveUploadedFilesNew(collectionProps);
        return collectionProps;
    }

    /** Keeps the configurations as they were before the change (oldconfigDOList). */
    @Override
    public Properties persistModifiedCollectionPreHandling(Properties collectionProps) {
        try {
            List configDOs = ConfigUtil.getConfigurations((Long) collectionProps.get("collectionId"));
            if (configDOs != null) {
                collectionProps.put("oldconfigDOList", configDOs);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, className + " Exception while reading the configurations before the change: " + collectionProps, ex);
        }
        return collectionProps;
    }

    @Override
    public Properties persistModifiedCollectionPostHandling(Properties collectionProps) {
        saveUploadedFilesNew(collectionProps);
        return collectionProps;
    }

    /** Moves the uploaded files of a configuration made through the API ("isConfigApi" true). */
    public void saveUploadedFilesNew(Properties collectionProps) {
        try {
            if (Boolean.TRUE.equals(collectionProps.get("isConfigApi"))) {
                moveUploadedFiles(collectionProps, fileMappingTable);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, className + " Exception while moving the uploaded files: " + collectionProps, ex);
            throw new RuntimeException(ex);
        }
    }
}
