package com.me.dc.configuration.api.v1.service;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The configuration deployment that other modules use: building the config DataObjects of a
 * collection, persisting a new or modified configuration and reading a configuration's details.
 */
public interface ConfigDeployServiceAPI {

	List constructConfigurationDO(ConfigCollection collnObj, int status) throws DCAPIException;

	Hashtable persistConfiguration(Long customerID, Map configFieldsMap, DCUser dcuser) throws DCAPIException;

	Hashtable persistModifiedSingleConfig(Long collectionID, Long customerId, Map configFieldsMap, DCUser dcuser) throws DCAPIException;

	Hashtable getSingleConfigDetails(Hashtable returnHash, Long collectionID, Hashtable configMap) throws DCAPIException;
}
