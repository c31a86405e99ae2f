/*
 * Implements ConfigDeployServiceAPI by passing each call unchanged to a new ConfigDeployService
 * and returning its result. A fresh delegate is created per call, so no state is kept between
 * calls.
 */
package com.me.dc.configuration.api.v1.service;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ConfigDeployServiceImpl implements ConfigDeployServiceAPI {

	/**
	 * Each method lets the delegate's DCAPIException reach the caller unchanged.
	 */
	public List constructConfigurationDO(ConfigCollection collnObj, int status) throws DCAPIException {
		ConfigDeployService cfgService = new ConfigDeployService();
		return cfgService.constructConfigurationDO(collnObj, status);
	}

	public Hashtable persistConfiguration(Long customerID, Map configFieldsMap, DCUser dcuser) throws DCAPIException {
		ConfigDeployService cfgService = new ConfigDeployService();
		return cfgService.persistConfiguration(customerID, configFieldsMap, dcuser);

	}

	public Hashtable persistModifiedSingleConfig(Long collectionID, Long customerId, Map configFieldsMap, DCUser dcuser) throws DCAPIException {
		ConfigDeployService cfgService = new ConfigDeployService();
		return cfgService.persistModifiedSingleConfig(collectionID, customerId, configFieldsMap, dcuser);

	}

	public Hashtable getSingleConfigDetails(Hashtable returnHash, Long collectionID, Hashtable configMap) throws DCAPIException {
		ConfigDeployService cfgService = new ConfigDeployService();
		return cfgService.getSingleConfigDetails(returnHash, collectionID, configMap);
	}

}
