/*
 * Implements BLMMetaDataApi as a thin pass-through. Configuration persistence goes to a new
 * ConfigDeployService created on each call, and metadata updates go to the DCMetaDataUtil
 * singleton. The class holds no state, and results and exceptions come back from the delegates
 * unchanged.
 */
package com.adventnet.sym.server.blm;

import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.service.ConfigDeployService;
import com.me.dc.server.factory.BLMMetaDataApi;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class BLMMetaDataApiImpl implements BLMMetaDataApi {

	@Override
	public Hashtable persistConfiguration(Long customerID, Map configFieldsMap, DCUser dcuser) throws DCAPIException {
		ConfigDeployService deployService = new ConfigDeployService();
		return deployService.persistConfiguration(customerID, configFieldsMap, dcuser);
	}

	@Override
	public void addOrUpdateMetaData(String metaDataKey, long customerID, Set<String> domainNetBIOSNameSet) throws SyMException {
		// customerID is a primitive long here, so the caller must supply a value; a null Long
		// would fail at unboxing before this call.
		DCMetaDataUtil.getInstance().addOrUpdateMetaData(metaDataKey, customerID, domainNetBIOSNameSet);
	}

	@Override
	public Hashtable persistModifiedSingleConfig(Long collectionID, Long customerId, Map configFieldsMap, DCUser dcuser) throws DCAPIException {
		ConfigDeployService deployService = new ConfigDeployService();
		// Same delegation as persistConfiguration, with the collection ID passed to the service
		// ahead of the customer ID.
		return deployService.persistModifiedSingleConfig(collectionID,customerId,configFieldsMap,dcuser);
	}
	
}
