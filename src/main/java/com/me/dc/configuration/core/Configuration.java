package com.me.dc.configuration.core;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Properties;

/**
 * One kind of configuration (wallpaper, path, Wi-Fi ...): it reads its settings from the API's
 * details, writes them into the collection's DataObject, and reads them back as details.
 */
public interface Configuration {

    /** Takes this configuration's settings from the details one API request sent for it. */
    void setConfigProps(LinkedHashMap configHash, Properties props) throws DCAPIException;

    /** Adds the rows of the given configurations to the collection's DataObject and returns it. */
    DataObject getDataObject(Configuration[] configDetails, DataObject dataObject) throws SyMException, DataAccessException;

    /** The details of the configurations that the DataObject holds, one map each. */
    ArrayList populateConfigDetails(DataObject configDO) throws SyMException, DataAccessException;
}
