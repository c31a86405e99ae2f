/*
 * Implements ConfigUtilAPI by forwarding each call unchanged to other helpers: ConfigUtil for
 * configuration data objects and table-name lookups, WANUtil for branch IDs, DCMetaDataUtil for
 * collection metadata queries and file names, ConfigService for deployment settings, and the
 * utility from DCApiFactoryProvider for the gzip flag. The class holds no state, so every result
 * and exception comes straight from those helpers.
 */
package com.adventnet.sym.server.config;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.WANUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.dc.configuration.api.v1.service.ConfigService;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.Hashtable;
import java.util.List;

public class ConfigUtilImpl implements ConfigUtilAPI
{
	/**
	 * A SyMException raised by ConfigUtil reaches the caller unchanged.
	 */
	public DataObject getConfigurationDO(Long configDataId) throws SyMException{
		return ConfigUtil.getConfigurationDO(configDataId);
	}
	public List getTableNamesForConfigItem(Integer configId){
		return ConfigUtil.getTableNamesForConfigItem(configId);
	}
	public List getTableNames(Integer configId){
		return ConfigUtil.getTableNames(configId);
	}
	public List getTableNamesForFilter(Integer configId) {
		return ConfigUtil.getTableNamesForFilter(configId);
	}
	public List getTableNamesForFileIdMapping(Integer configId) {
		return ConfigUtil.getTableNamesForFileIdMapping(configId);
	}
	public List getFileBackupPairIds(Long configDataId) throws SyMException{
		return ConfigUtil.getFileBackupPairIds(configDataId);
	}

	/**
	 * Fetches the WANUtil singleton on each call instead of keeping a reference in this class.
	 */
	public Long getBranchIdFromBranchLabel(String branchLabel){
		return WANUtil.getInstance().getBranchIdFromBranchLabel(branchLabel);
	}
	/**
	 * All six filter arguments go through in the same order, and the query DCMetaDataUtil builds
	 * is returned without change.
	 */
	public SelectQuery getCollectionMetaDataBaseQuery(final Long customerID, final String domainNBName, final int targetType, final int applyType, final int platFormId, final Boolean collnRWType) throws SyMException {
		return DCMetaDataUtil.getInstance().getCollectionMetaDataBaseQuery(customerID, domainNBName, targetType, applyType, platFormId, collnRWType);
	}
	public String getXMLFilePathForDomain(final Long customerID, final String domainName, final String fileName) {
		return DCMetaDataUtil.getInstance().getXMLFilePathForDomain(customerID, domainName, fileName);
	}

	public Hashtable getDeploymentSettings(Hashtable configFieldMap, Long collectionId) {
		return ConfigService.getDeploymentSettings(configFieldMap, collectionId);
	}
	/**
	 * Reads the flag through the factory-provided utility on each call, so this class caches
	 * nothing.
	 */
	public boolean isAgentGzipCompressionEnabled(){
		return DCApiFactoryProvider.getDCUtilAccessAPI().isAgentGzipCompressionEnabled();
	}
	
	public String getMetaDataFileNameForKey(String metaDataKey) {
		return DCMetaDataUtil.getInstance().getMetaDataFileNameForKey(metaDataKey);
	}
}
