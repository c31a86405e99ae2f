package com.adventnet.sym.server.deploy;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.filter.FilterConstants;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.server.factory.DCMetaDataApi;
import com.me.dc.som.core.DcMetaDataObject;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.QueryWrapperDBUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("static-access")
public class DCMetaDataUtil extends DCMetaDataUtilCore implements DCMetaDataApi {

	/**
	 * This is kept apart from the inherited logger, so generation failures go to the
	 * MetaDataLogger log.
	 */
	private static final Logger METADATA_LOGGER = Logger.getLogger("MetaDataLogger");

	private void updateMetaDataParams(String paramName, String paramValue, Long customerID, boolean managedDomainsOnly) throws SyMException {
		try {
			logger.log(Level.FINE, "Inside Update Metadataparams");
			SelectQuery domainListQuery = new SelectQueryImpl(Table.getTable("Resource"));
			domainListQuery.addJoin(new Join("Resource", "ManagedDomain",
					new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			Criteria resTypeCri = new Criteria(Column.getColumn("Resource",
					"RESOURCE_TYPE"), 5, QueryConstants.EQUAL);
			if (managedDomainsOnly) {
				resTypeCri = resTypeCri.and(new Criteria(Column.getColumn("ManagedDomain", "HAS_MANAGED_COMPUTERS"), true, QueryConstants.EQUAL));
			}
			if (customerID != null) {
				Criteria customerTypeCri = new Criteria(Column.getColumn(
						"Resource", "CUSTOMER_ID"), customerID,
						QueryConstants.EQUAL);
				resTypeCri = resTypeCri.and(customerTypeCri);
			}
			domainListQuery.addSelectColumn(Column.getColumn("Resource",
					"DOMAIN_NETBIOS_NAME"));
			domainListQuery.addSelectColumn(Column.getColumn("Resource",
					"CUSTOMER_ID"));
			domainListQuery.setCriteria(resTypeCri);
			DerivedTable domailListDT = new DerivedTable("Resource",
					domainListQuery);
			UpdateQuery updateMetaDataQuery = new UpdateQueryImpl(
					"MetaDataParams");
			// Joining on both domain name and customer limits the update to rows of domains that
			// pass the filters above. Rows of other domains keep their value, and domains with no
			// row are left to addMetadataParams.
			Join join = new Join(Table.getTable("MetaDataParams"), domailListDT,
					new String[] { "DOMAIN_NETBIOS_NAME", "CUSTOMER_ID" }, new String[] { "DOMAIN_NETBIOS_NAME",
							"CUSTOMER_ID" }, Join.INNER_JOIN);
			updateMetaDataQuery.addJoin(join);
			Criteria c = new Criteria(new Column("MetaDataParams",
					"MD_PARAM_NAME"), paramName, QueryConstants.EQUAL, false);
			updateMetaDataQuery.setCriteria(c);
			updateMetaDataQuery.setUpdateColumn("MD_PARAM_VALUE", paramValue);
			SyMUtil.getPersistence().update(updateMetaDataQuery);
			logger.log(Level.INFO, "Updated metadataparams table successfully for paramName : "+ paramName +" paramValue : "+ paramValue+ " customerId :"+customerID);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while updating metadataparams",
					e);
		}
	}
	
	
	private void addMetadataParams(String paramName,String paramValue,boolean managedDomainsOnly) throws SyMException {
		addMetadataParams(paramName, paramValue,null, managedDomainsOnly);
	}
	
	private void addMetadataParams(String paramName,String paramValue,Long customerID, boolean managedDomainsOnly) throws SyMException {
		try{
			logger.log(Level.FINE, "Inside Add Metadataparams for domains not present in table");
			// The param-name filter sits inside the derived table, so a domain holding rows only
			// for other params still gets a null match in the left join and is treated as missing.
			SelectQuery subquery = new SelectQueryImpl(Table
					.getTable("MetaDataParams"));
			Criteria paramnamecrit = new Criteria(Column.getColumn(
					"MetaDataParams", "MD_PARAM_NAME"), paramName,
					QueryConstants.EQUAL);
			subquery.addSelectColumn(Column.getColumn("MetaDataParams",
					"DOMAIN_NETBIOS_NAME"));
			subquery.addSelectColumn(Column.getColumn("MetaDataParams",
					"CUSTOMER_ID"));
			subquery.addSelectColumn(Column.getColumn("MetaDataParams",
					"MD_PARAM_NAME"));
			subquery.setCriteria(paramnamecrit);
			DerivedTable metaDataParamsDT = new DerivedTable("MetaDataParams",
					subquery);
			SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
			query.addJoin(new Join("Resource", "ManagedDomain",
					new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			// left join with a null match keeps only domains that have no row for this param yet
			query.addJoin(new Join(Table.getTable("Resource"), metaDataParamsDT,
					new String[] { "DOMAIN_NETBIOS_NAME", "CUSTOMER_ID" }, new String[] { "DOMAIN_NETBIOS_NAME",
							"CUSTOMER_ID" }, Join.LEFT_JOIN));
			Criteria resTypeCri = new Criteria(Column.getColumn("Resource",
					"RESOURCE_TYPE"), 5, QueryConstants.EQUAL);
			resTypeCri = resTypeCri.and(new Criteria(Column.getColumn(
					"MetaDataParams", "DOMAIN_NETBIOS_NAME"), null,
					QueryConstants.EQUAL));
			if (managedDomainsOnly) {
				resTypeCri = resTypeCri.and(new Criteria(Column.getColumn("ManagedDomain", "HAS_MANAGED_COMPUTERS"), true, QueryConstants.EQUAL));
			}
			if (customerID != null) {
				Criteria customerTypeCri = new Criteria(Column.getColumn(
						"Resource", "CUSTOMER_ID"), customerID,
						QueryConstants.EQUAL);
				resTypeCri = resTypeCri.and(customerTypeCri);
			}
			query.addSelectColumn(Column.getColumn("Resource",
					"DOMAIN_NETBIOS_NAME"));
			query.addSelectColumn(Column.getColumn("Resource",
					"CUSTOMER_ID"));
			query.addSelectColumn(Column.getColumn("MetaDataParams",
					"DOMAIN_NETBIOS_NAME"));
			query.setCriteria(resTypeCri);
			DMDataSetWrapper ds = null;
			ds = DMDataSetWrapper.executeQuery(query);
			String domain_netbios_name = null; 
			Long customer_id = null; 
			while (ds.next()) {
				domain_netbios_name = (String) ds.getValue("DOMAIN_NETBIOS_NAME");
				customer_id = (Long) ds.getValue("CUSTOMER_ID");
				Criteria criteria = new Criteria(Column.getColumn(
						"MetaDataParams", "DOMAIN_NETBIOS_NAME"),
						domain_netbios_name, QueryConstants.EQUAL, false);
				Criteria pnCri = new Criteria(Column.getColumn(
						"MetaDataParams", "MD_PARAM_NAME"),
						paramName, QueryConstants.EQUAL, false);
				Criteria custCri = new Criteria(Column.getColumn(
						"MetaDataParams", "CUSTOMER_ID"), customer_id,QueryConstants.EQUAL);
				criteria = criteria.and(pnCri).and(custCri);
				// Each candidate is looked up again before insert, so a row added since the
				// select, or a domain that appears twice in the result, is not inserted a second
				// time.
				DataObject mdDO = SyMUtil.getPersistence().get("MetaDataParams",
						criteria);
				if (mdDO.isEmpty()) {
					Row metaDataRow = new Row("MetaDataParams");
					metaDataRow.set("CUSTOMER_ID", customer_id);
					metaDataRow.set("DOMAIN_NETBIOS_NAME", domain_netbios_name);
					metaDataRow.set("MD_PARAM_NAME", paramName);
					metaDataRow.set("MD_PARAM_VALUE", paramValue);
					mdDO.addRow(metaDataRow);
					SyMUtil.getPersistence().add(mdDO);
					logger.log(Level.INFO, "Added new Data in MetadataParam table : {0}" + metaDataRow);
				}
			}	
		}catch (Exception e) {
			logger.log(Level.WARNING, "Exception while finding domain list", e);
		}
	}
	
	/**
	 * Updates the metadataParams table and its corresponding metadata xml for the give paramName and its param value
	 * @param paramName
	 * @param paramValue
	 * @throws SyMException
	 */
	public void addOrUpdateMetaDataParam(String paramName,
			String paramValue, boolean managedDomainsOnly) throws SyMException {
		// Existing rows are updated first and missing domains are inserted after, so every
		// matching domain ends with paramValue. Both steps log and swallow their own exceptions,
		// so the master repository is regenerated even when one of them failed.
		updateMetaDataParams(paramName, paramValue,managedDomainsOnly);
		addMetadataParams(paramName, paramValue,managedDomainsOnly);
		addOrUpdateMasterRepositoryForMetaData();
		
		
	}
	
	/**
	 * Updates the metadataParams table and its corresponding metadata xml for the give paramName and its param value
	 * @param paramName
	 * @param paramValue
	 * @param customerID
	 * @param managedDomainsOnly
	 * @throws SyMException
	 */
	public void addOrUpdateMetaDataParam(String paramName, String paramValue,
			Long customerID, boolean managedDomainsOnly) throws SyMException {
		updateMetaDataParams(paramName, paramValue, customerID,managedDomainsOnly);
		addMetadataParams(paramName, paramValue,customerID,managedDomainsOnly);
		addOrUpdateMasterRepositoryForMetaData(customerID);
		
	}
	
	private DataObject getMetaData(String metaDataKey, String domainNBName, Long customerID) throws SyMException{
		DataObject ClientMetaDataDO = null;
		try{
			Criteria crit = new Criteria(
					Column.getColumn("ClientMetaData", "DOMAIN_NETBIOS_NAME"), domainNBName,
					QueryConstants.EQUAL,false);
			Criteria criteria = new Criteria(Column.getColumn(
					"ClientMetaData", "META_DATA_KEY"), metaDataKey,
					QueryConstants.EQUAL,false);
			Criteria custCri = new Criteria(
					Column.getColumn("ClientMetaData", "CUSTOMER_ID"), customerID,
					QueryConstants.EQUAL,false);
			criteria = criteria.and(crit).and(custCri);
			ClientMetaDataDO = (DataObject) SyMUtil.getPersistence().get("ClientMetaData",
					criteria);
		}
		catch(Exception ex){
			logger.log(Level.SEVERE,
					"Caught exception while retrieving meta data for given namespace: " + domainNBName + "\t with metaDataKey: " + metaDataKey,
					ex);
			// Lookup failures reach the caller as SyMException with code 1001.
			throw new SyMException(1001, ex.getMessage(), ex.fillInStackTrace());
		}
		return ClientMetaDataDO;
		
	}
	private DataObject getMetaData(String metaDataKey, List<String> domainNBNameList, Long customerID) throws SyMException{
		DataObject ClientMetaDataDO = null;
		try{
			QueryWrapperDBUtil queryWrapperDBUtil = QueryWrapperDBUtil.getInstance();
			// The HashSet drops duplicate names. Each criterion from the list gets the key and
			// customer filters added, so every piece of the query carries the full condition.
			List<Criteria> criteriaList = queryWrapperDBUtil.getInCriteriaList(Column.getColumn("ClientMetaData", "DOMAIN_NETBIOS_NAME"), new HashSet<String>(domainNBNameList));
			List<Criteria> modifiedCriteriaList = new ArrayList<>();
			for(Criteria crit : criteriaList){
				Criteria criteria = new Criteria(Column.getColumn(
						"ClientMetaData", "META_DATA_KEY"), metaDataKey,
						QueryConstants.EQUAL,false);
				Criteria custCri = new Criteria(
						Column.getColumn("ClientMetaData", "CUSTOMER_ID"), customerID,
						QueryConstants.EQUAL,false);
				criteria = criteria.and(crit).and(custCri);
				modifiedCriteriaList.add(criteria);
			}
			queryWrapperDBUtil = QueryWrapperDBUtil.getInstance();
			ClientMetaDataDO = queryWrapperDBUtil.getDataObject("ClientMetaData", modifiedCriteriaList);
		}
		catch(Exception ex){
			logger.log(Level.SEVERE, "Caught exception while retrieving meta data for given namespace: " + Arrays.toString(domainNBNameList.toArray()) + 
					"\t with metaDataKey: " + metaDataKey,
					ex);
			throw new SyMException(1001, ex.getMessage(), ex.fillInStackTrace());
		}
		return ClientMetaDataDO;
		
	}

	public Criteria excludeTargetBasedConfigIdCriteria(){
		Integer[] excludeList = new Integer[7];
		excludeList[0] = 452;
		excludeList[1] = 1902;
		excludeList[2] = 2000;
		excludeList[3] = 1020;
		excludeList[4] = 1010;
		excludeList[5] = 2001;
		excludeList[6] = 2030;
		// A new array is built on each call, so callers can combine the returned criterion freely.
		Criteria configIdCri = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), excludeList, QueryConstants.NOT_IN);
		return configIdCri;
	}
	
	public void generateBranchPatchesXML(Properties xmlProps) throws Exception{
		// A missing key gives String.valueOf of a null Long, which is "null", so the directory
		// name gets that text. A value that is not a Long throws ClassCastException.
		String branchId = String.valueOf((Long)xmlProps.get("BRANCH_OFFICE_ID"));
		String customerId = String.valueOf((Long)xmlProps.get("CUSTOMER_ID"));
		DataObject branchPatchesDO = (DataObject)xmlProps.get("BRANCH_PATCHES_DO");
		String clientDataDir = createDSInfoDir(branchId, customerId);
		String metaDataXMLFile = clientDataDir + File.separator + "branch-patches.xml";
		generateXML(branchPatchesDO, metaDataXMLFile);
	}
	
	public void generateBranchLanguagesXML(Properties xmlProps) throws Exception{
		String branchId = String.valueOf((Long)xmlProps.get("BRANCH_OFFICE_ID"));
		String customerId = String.valueOf((Long)xmlProps.get("CUSTOMER_ID"));
		DataObject branchLanguagesDO = (DataObject)xmlProps.get("BRANCH_LANGUAGES_DO");
		String clientDataDir = createDSInfoDir(branchId, customerId);
		String metaDataXMLFile = clientDataDir + File.separator + "branch-languages.xml";
		generateXML(branchLanguagesDO, metaDataXMLFile);
	}
	
	public boolean isBranchLanguageFileExists(Long branchId, Long customerId) {
		String clientDataDir = createDSInfoDir(String.valueOf(branchId), String.valueOf(customerId));
		// This must build the same path that generateBranchLanguagesXML writes to.
		String metaDataXMLFile = clientDataDir + File.separator + "branch-languages.xml";
		return ApiFactory.getFileAccessAPI().isFileExists(metaDataXMLFile);
	}

	public void generateMetaData(String metaDataKey, Long customerID, boolean givenCustomer, boolean managedDomainsOnly) {
		
		try {
			Criteria criteria = null;
			if (givenCustomer) {
				criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID,QueryConstants.EQUAL);
			}
			if (managedDomainsOnly) {
				if (criteria != null) {
					criteria = criteria.and(new Criteria(Column.getColumn("ManagedDomain", "HAS_MANAGED_COMPUTERS"), true, QueryConstants.EQUAL,false));
				} else {
					criteria = new Criteria(Column.getColumn("ManagedDomain", "HAS_MANAGED_COMPUTERS"), true, QueryConstants.EQUAL,false);
				}
			}

			Set<String> domainsSet = new HashSet<>(SoMUtil.getInstance().getAllManagedDomains(criteria));
			
			// Rows are stored before the file is generated, so the generated metadata reflects
			// this key for every domain in domainsSet. customerID is passed here even when
			// givenCustomer is false.
			addOrUpdateMetaData(metaDataKey, customerID, domainsSet);
			DcMetaDataObject dcMetaDataObject = new DcMetaDataObject(customerID, domainsSet, true, managedDomainsOnly, new String[] {metaDataKey}, "");
			
			generateMetaData(dcMetaDataObject);
		}
		catch (Exception ex) {
			// The key is logged at WARNING and the stack trace separately at SEVERE. Nothing is
			// rethrown.
			METADATA_LOGGER.log(Level.WARNING, "Exception while update & generate meta data. Key : {0}", new Object[] { metaDataKey });
			METADATA_LOGGER.log(Level.SEVERE, "Exception while update & generate meta data..", ex);
		}
		
	}
	
	public DataObject updateServerInfoIfFosInDifferentSubnet(DataObject dcServerInfoDO) {
		try {
			// parseBoolean returns false for a missing parameter, so the input is returned
			// unchanged.
			Boolean isFOSInDifferentNetwork = Boolean.parseBoolean(SyMUtil.getServerParameter("isFOSInDifferentNetwork"));
			
			if(!isFOSInDifferentNetwork) {
				return dcServerInfoDO;
			}
			DataObject dcServerInfoDONew  = SyMUtil.getPersistence().constructDataObject();
			
			if(dcServerInfoDO.isEmpty()) {
				return dcServerInfoDO;
			}
			
			Row DCServerInfoRow = dcServerInfoDO.getFirstRow("DCServerInfo");
			Row dcServerInfoRowNew = new Row("DCServerInfo");
			
			// Only the columns listed here are carried over. Any other DCServerInfo column is
			// absent from the returned object.
			dcServerInfoRowNew.set("SERVER_ID", DCServerInfoRow.get("SERVER_ID"));
			dcServerInfoRowNew.set("AGENT_VERSION", DCServerInfoRow.get("AGENT_VERSION"));
			dcServerInfoRowNew.set("HTTPS_PORT", DCServerInfoRow.get("HTTPS_PORT"));
			dcServerInfoRowNew.set("LINUX_AGENT_VERSION",DCServerInfoRow.get("LINUX_AGENT_VERSION"));
			dcServerInfoRowNew.set("MAC_AGENT_VERSION",DCServerInfoRow.get("MAC_AGENT_VERSION"));
			dcServerInfoRowNew.set("OS_NAME",DCServerInfoRow.get("OS_NAME"));
			dcServerInfoRowNew.set("SERVER_HASH_ID",DCServerInfoRow.get("SERVER_HASH_ID"));
			dcServerInfoRowNew.set("SERVER_INSTANCE_ID",DCServerInfoRow.get("SERVER_INSTANCE_ID"));
			dcServerInfoRowNew.set("SERVER_PORT",DCServerInfoRow.get("SERVER_PORT"));
			dcServerInfoRowNew.set("SERVER_MAC_IPADDR",DCServerInfoRow.get("SERVER_MAC_IPADDR"));
			dcServerInfoRowNew.set("SERVER_SEC_IPADDR",DCServerInfoRow.get("SERVER_SEC_IPADDR"));
			DataObject fosServerInfoDO = SyMUtil.getFosServerInfoDO();
			String serverMacName = null;
			String serverFQDN = null;
			if(!fosServerInfoDO.isEmpty() && fosServerInfoDO.containsTable("FOSServerDetails")) {
				serverMacName = (String) fosServerInfoDO.getFirstValue("FOSServerDetails", "SERVER_MAC_NAME");
				serverFQDN = (String) fosServerInfoDO.getFirstValue("FOSServerDetails", "SERVER_FQDN");
				
				dcServerInfoRowNew.set("SERVER_MAC_NAME",serverMacName );
				dcServerInfoRowNew.set("SERVER_FQDN",serverFQDN );
				dcServerInfoRowNew.set("SERVER_MAC_IPADDR",fosServerInfoDO.getFirstValue("FOSServerDetails", "SERVER_MAC_IPADDR") );
				
				try {
					Properties natProps = (Properties)ApiFactoryProvider.getServerSettingsAPI().getNATConfigurationProperties();
					
					// A non-empty NAT address takes precedence over the FOS secondary address. An
					// empty string counts as absent.
					if(natProps != null && natProps.get("NAT_ADDRESS") != null && !((String)natProps.get("NAT_ADDRESS")).equals("")) {
						dcServerInfoRowNew.set("SERVER_SEC_IPADDR", natProps.get("NAT_ADDRESS"));
					} else {
						dcServerInfoRowNew.set("SERVER_SEC_IPADDR", fosServerInfoDO.getFirstValue("FOSServerDetails", "SERVER_SEC_IPADDR"));
					}
					
				} catch (Exception ex) {
					// When this fails, SERVER_SEC_IPADDR keeps the value copied from the original
					// row.
					logger.log(Level.SEVERE, "Issue in updating SERVER_SEC_IPADDR", ex);
				}
				
			} else {
				// Without FOS details, the names stay as in the original row.
				dcServerInfoRowNew.set("SERVER_MAC_NAME",DCServerInfoRow.get("SERVER_MAC_NAME") );
				dcServerInfoRowNew.set("SERVER_FQDN",DCServerInfoRow.get("SERVER_FQDN") );
			}
			
			
			dcServerInfoDONew.addRow(dcServerInfoRowNew);
			return dcServerInfoDONew;
		}catch(Exception ex) {
			logger.log(Level.WARNING, "Exception while updating DCServerInfo based on fos in different subnet", ex);
		}
		// Any failure returns the original object, so callers always get a usable value.
		return dcServerInfoDO;
	}
	public DataObject updateNatConfToDCServerInfo(DataObject dcServerInfoDO) throws Exception {
		boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
		// Only MSP setups with a non-empty NAT configuration get a rebuilt object. Otherwise the
		// input is returned as is.
		if (isMSP) {
			Properties natProps = (Properties) ApiFactoryProvider.getServerSettingsAPI().getNATConfigurationProperties();
			if ((natProps != null) && (!natProps.isEmpty())) {
				DataObject dcServerInfoDONew = SyMUtil.getPersistence().constructDataObject();
				Properties existingProps = SyMUtil.getDCServerInfo();
				// The addresses are swapped: with a stored MAC address A and a NAT address B, the
				// row ends with SERVER_MAC_IPADDR B and SERVER_SEC_IPADDR A. Properties rejects
				// null values, so a missing NAT_ADDRESS, NAT_HTTPS_PORT or stored address throws
				// NullPointerException out of this method.
				Object existingMacAddress = existingProps.get("SERVER_MAC_IPADDR");
				existingProps.put("SERVER_MAC_IPADDR", natProps.get("NAT_ADDRESS"));
				existingProps.put("SERVER_SEC_IPADDR", existingMacAddress);
				existingProps.put("HTTPS_PORT", natProps.get("NAT_HTTPS_PORT"));
				Row DCServerInfoRow = new Row("DCServerInfo");
				Enumeration serverInfoProperty = existingProps.propertyNames();
				while (serverInfoProperty.hasMoreElements()) {
					String propName = (String) serverInfoProperty.nextElement();
					Object existingPropValue = existingProps.get(propName);
					if (existingProps != null) {
						DCServerInfoRow.set(propName, existingPropValue);
					}
				}
				dcServerInfoDONew.addRow(DCServerInfoRow);
				return dcServerInfoDONew;
			}
		}
		return dcServerInfoDO;
	}
	
	public void removeServerUsageInFilterCompParamsRow(DataObject filterDO) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("FilterComponentParams", "USAGE_PATTERN"),
					FilterConstants.FILTER_COMP_PARAMS_SERVER_SIDE_USE, QueryConstants.EQUAL);
			// The rows are removed from the caller's DataObject in place. Failures are logged, not
			// thrown.
			filterDO.deleteRows("FilterComponentParams", criteria);
		} catch (Exception exp) {
			logger.log(Level.WARNING, "Exception while closing stream", exp);
		}
	}

	/**
	 * This method generate json file from the @param dataObject and creates a json file with the given @param fileName
	 * @param dataObject
	 * @param fileName
	 */
	public void generateJSON(DataObject dataObject, String fileName) {
		try {
			((WritableDataObject) dataObject).clearOperations();
			String data = Do2JsonConverter.getJsonString(dataObject);
			// getBytes uses the platform default charset.
			ApiFactoryProvider.getFileAccessAPI().writeFile(fileName, data.getBytes());
		} catch (Exception ex) {
			Exception exception = createNewFileNotFoundExceptionForRelPath(ex, fileName);
			xmlCreationLogger.log(Level.WARNING,
					"Caught exception while generating json with data: {0} \t fileName: {1} \n Exception => {2}",
					new Object[] { dataObject, convertAbsPathToRelativePathForLogs(fileName), exception });
		}
	}
	
}
