/*
 * Declares three configuration operations for a tool. One fills Properties from a LinkedHashMap.
 * One builds a DataObject from an array of tools and a given DataObject. One reads a DataObject
 * back into a LinkedHashMap.
 */
package com.me.dc.tools.systemtools.core;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.LinkedHashMap;
import java.util.Properties;

public interface SystemTools
{

	void setConfigProps(LinkedHashMap configMap, Properties props) throws DCAPIException;
	DataObject getDataObject(SystemTools[] arraySysTools, DataObject config) throws SyMException, DataAccessException;
    LinkedHashMap populateConfigDetails(DataObject dataObject) throws SyMException, DataAccessException;

}
