package com.me.dc.configuration.api.v1.util;

import com.adventnet.persistence.DataObject;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;

import java.util.List;

/**
 * The collection rows other modules build through the configuration module: the target rows and
 * the collection DataObject of a ConfigCollection.
 */
public interface ConfigCollectionUtilAPI {

	List addTargetData(ConfigCollection collnObj, Long loginID) throws DCAPIException;

	DataObject createCollectionDO(ConfigCollection collnObject, int status) throws DCAPIException;
}
