/*
 * Contract for a configuration handler that ToolsCollectionUtil loads by class name: it takes its
 * input map through setConfigProps, appends its rows to a DataObject in getDataObject, and
 * rebuilds that input map from stored rows in populateConfigDetails.
 */
package com.me.dc.tools.announcement.api.v1.model;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.LinkedHashMap;
import java.util.Properties;

public interface AnnouncementCollection {
    void setConfigProps(LinkedHashMap configHash, Properties props) throws DCAPIException;

    DataObject getDataObject(AnnouncementCollection[] configDetails, DataObject dataObject) throws SyMException, DataAccessException;

    LinkedHashMap populateConfigDetails(DataObject dataObject) throws SyMException, DataAccessException;
}
