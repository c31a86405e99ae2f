/*
 * Implements ConfigCollectionUtilAPI by delegation: addTargetData goes to the static
 * ConfigCollectionUtil method, and createCollectionDO goes to an instance made with this object.
 */
package com.me.dc.configuration.api.v1.util;

import com.adventnet.persistence.DataObject;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;

import java.util.List;

public class ConfigCollectionUtilImpl implements ConfigCollectionUtilAPI {
	
	/**
	 * getInstance returns a new object on each call, so each ConfigCollectionUtilImpl holds its
	 * own.
	 */
	ConfigCollectionUtil cfgutil = ConfigCollectionUtil.getInstance();

	@Override
	public List addTargetData(ConfigCollection collnObj ,Long loginID) throws DCAPIException {
		return ConfigCollectionUtil.addTargetData(collnObj, loginID);
	}

	@Override
	public DataObject createCollectionDO(ConfigCollection collnObject, int status) throws DCAPIException {
		return cfgutil.createCollectionDO(collnObject, status);
	}

}
