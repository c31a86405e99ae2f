package com.adventnet.sym.server.config;

import com.adventnet.persistence.DataObject;

/**
 * A step that a config DataObject passes through before its data files are written
 * (ConfigHandlerCore.customizeConfigDO). This one hands on a copy, so that what file generation
 * changes never reaches the collection's stored bundle.
 */
public class ConfigValueCustomizer {

    public DataObject customize(DataObject configDO) {
        return (DataObject) configDO.clone();
    }
}
