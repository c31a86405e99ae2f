/*
 * Exposes device-instance, custom-group, configuration, agent and office operations behind the
 * DCMMetaDataApi interface, mostly by passing each call straight to a server-side handler, utility
 * singleton or a service created for that call. Only a few methods carry their own logic: a
 * device-instance ID lookup by path and customer, two helpers that give an unsorted report query a
 * default order, and a pair that describes a joined device view. getDCMTable builds that view, and
 * getDCMTableColumn returns the column names callers use against it, so the two must stay in step.
 * Apart from the logger and three alias constants, no state is kept between calls.
 */
package com.adventnet.sym.server.dcm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.admin.DCCredentialManager;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.agent.AgentUtil;
import com.adventnet.sym.server.agent.request.AgentRequestHandler;
import com.adventnet.sym.server.agent.slot.AgentSlotProvider;
import com.adventnet.sym.server.config.ConfigRequestHandler;
import com.adventnet.sym.server.config.TargetBasedConfigHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.patch.util.PatchGraphUtil;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.service.ConfigDeployService;
import com.me.dc.configuration.api.v1.service.ConfigService;
import com.me.dc.customgroup.api.v1.service.CustomGroupService;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.server.factory.DCMMetaDataApi;
import com.me.dc.som.core.DcMetaDataObject;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dc.uac.core.DCCoreUserUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.service.ServiceHandlerAPI;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.api.v1.controller.AgentSettingController;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCMMetaDataApiImpl implements DCMMetaDataApi {
	
	/**
	 * Only the two sort-order helpers write to this logger; every other method passes its failures
	 * up as exceptions.
	 */
	private static final Logger LOGGER = Logger.getLogger("SMPAPILogger");
	
	/**
	 * These three strings are the column aliases set in getDCMTable, and getDCMTableColumn returns
	 * the same strings, so a rename here changes both sides at once.
	 */
	private static final String DEVICE_TYPE_ID = "DEVICETYPES.DEVICE_TYPE_ID";
	private static final String DEVICE_INSTANCE_ID = "DEVICEINSTANCE.DEVICE_INSTANCE_ID";
	private static final String DEVICE_INSTANCE_DETAILS_TYPE_ID = "DEVICEINSTANCEDETAILS.DEVICE_TYPE_ID";
	
	/**
	 * Looks up the IDs of device instances whose path is in the given list and that belong to one
	 * customer, in a single query.
	 */
	@Override
	public List<Long> getDeviceInstanceIDs(List<String> deviceInstancePath, Long customerID) throws DataAccessException {
		SelectQuery selectQuery =  new SelectQueryImpl(Table.getTable("DeviceInstance"));	
		// The IN match covers every given path, and the AND below limits it to the customer. A
		// path that matches nothing just adds no row, so the returned list can be shorter than the
		// input and its order is not tied to the input order.
		Criteria criteria = new Criteria(new Column("DeviceInstance", "DEVICE_INSTANCE_PATH"),deviceInstancePath.toArray(), QueryConstants.IN);	
		criteria = criteria.and(Column.getColumn("DeviceInstance", "CUSTOMER_ID"), customerID,QueryConstants.EQUAL);
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(new Column("DeviceInstance", "DEVICE_INSTANCE_ID"));
		selectQuery.addSelectColumn(new Column("DeviceInstance", "DEVICE_INSTANCE_PATH"));
		DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
		// The path column is selected as well, but only DEVICE_INSTANCE_ID values are gathered
		// from the DeviceInstance rows into the result.
		Iterator itr= dataObject.getRows("DeviceInstance");
		return DBUtil.getColumnValuesAsList(itr,"DEVICE_INSTANCE_ID");
	}
	
	/**
	 * Gives a network-device report query a default ascending sort on device instance path, and
	 * returns the same query object either way.
	 */
	@Override
	public SelectQuery verifyAndAddNetworkDevicesOrderByClause(SelectQuery selectQuery) {
		try {
			List sortColumns = selectQuery.getSortColumns();
			// Adds the sort only when the query has no sort column yet, so any order a caller
			// already set is left alone.
			if (sortColumns.size() < 1) {
				selectQuery.addSortColumn(new SortColumn("DeviceInstance", "DEVICE_INSTANCE_PATH", true));
				LOGGER.log(Level.INFO, "SortColumn added manually");
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while adding orderby column of NetworkDevicesReport {0}", ex);
		}
		return selectQuery;
	}

	/**
	 * Same default-order logic as the network-device helper, applied to the USB printer report
	 * query.
	 */
	@Override
	public SelectQuery verifyAndAddNetworkUsbPrintersOrderByClause(SelectQuery selectQuery) {
		try {
			List sortColumns = selectQuery.getSortColumns();
			if (sortColumns.size() < 1) {				
				selectQuery.addSortColumn(new SortColumn("DeviceInstance", "DEVICE_INSTANCE_PATH", true));
				LOGGER.log(Level.INFO, "SortColumn added manually");
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while adding orderby column of NetworkDevicesReport {0}", ex);
		}
		return selectQuery;
	}

	@Override
	public List getGroupsInList(String domainName, String groupType, Long loginID) {//NO I18N
		 return CustomGroupingHandler.getGroupsInList(domainName, groupType, loginID);//NO I18N
	}

	/**
	 * Calls the same service method as createCustomGroupMapObj but drops the returned map; use the
	 * other method when the caller needs the result.
	 */
	@Override
	public void createCustomGroup(Map<String, Object> cgDetailMap, Long customerId) throws DCAPIException {
		new CustomGroupService().createCustomGroup(cgDetailMap, customerId);
	}

	/**
	 * Passes the request to the AgentRequestHandler singleton and returns its boolean result
	 * unchanged; any exception reaches the caller.
	 */
	@Override
	public boolean sendRequest(Long resourceID, int requestCommand, Properties commandProp, Boolean agentVersionReq) throws Exception {
		AgentRequestHandler agentRequestHandler = AgentRequestHandler.getInstance();
		return agentRequestHandler.sendRequest(resourceID, requestCommand, commandProp, agentVersionReq);
	}

	@Override
	public SelectQuery getCollectionMetaDataBaseQuery(Long customerID, String domainNBName, int targetType, int applyType,
			int platFormId, Boolean collnRWType) throws SyMException{
		return DCMetaDataUtil.getInstance().getCollectionMetaDataBaseQuery(customerID, domainNBName, targetType, applyType, platFormId, collnRWType);
	}

	@Override
	public String getRemoteOfficeName(Long resourceId) {
		return SoMUtil.getInstance().getRemoteOfficeName(resourceId);
	}

	/**
	 * Each custom-group update and delete builds a new CustomGroupService for that call, so no
	 * service state is carried between calls.
	 */
	@Override
	public Map<String, Object> updateCustomGroup(Map cgDetailMap, Long customerId) throws DCAPIException {
		CustomGroupService customGroupService = new CustomGroupService();
		return customGroupService.updateCustomGroup(cgDetailMap, customerId);
	}

	@Override
	public Map deleteCustomGroup(Long cgId, Long customerId, Map cgDetailMap) throws DCAPIException {
		CustomGroupService customGroupService = new CustomGroupService();
		return customGroupService.deleteCustomGroup(cgId, customerId, cgDetailMap);
	}

	@Override
	public Map<String, Object> createCustomGroupMapObj(Map<String, Object> cgDetailMap, Long customerId) throws DCAPIException {
		CustomGroupService customGroupService = new CustomGroupService();
		return customGroupService.createCustomGroup(cgDetailMap, customerId);
	}

	@Override
	public void generateMetaData(Long customerID, Set<String> domainSet, boolean genMasterMD) throws SyMException {
		DCMetaDataUtil.getInstance().generateMetaData(customerID, domainSet, false);
	}

	@Override
	public void generateMetaData(DcMetaDataObject metaDataObject) throws SyMException {
		DCMetaDataUtil.getInstance().generateMetaData(metaDataObject);
	}

	@Override
	public Long getDefaultRemoteOfficeId(Long customerId) {
		return BranchOfficeUtil.getDefaultRemoteOfficeId(customerId);
	}

	@Override
	public Long getLocalOfficeID() {
		return BranchOfficeUtil.getLocalOfficeID();
	}

	/**
	 * Saves a whole configuration for a customer, while persistModifiedSingleConfig below acts on
	 * one existing collection named by its ID; both return the service's Hashtable as is.
	 */
	@Override
	public Hashtable persistConfiguration(Long customerID, Map configFieldsMap, DCUser dcuser) throws DCAPIException {
		ConfigDeployService deployService = new ConfigDeployService();
		return deployService.persistConfiguration(customerID, configFieldsMap, dcuser);
	}

	@Override
	public Hashtable persistModifiedSingleConfig(Long collectionID, Long customerId, Map configFieldsMap, DCUser dcuser) throws DCAPIException {
		ConfigDeployService deployService = new ConfigDeployService();
		return deployService.persistModifiedSingleConfig(collectionID, customerId, configFieldsMap, dcuser);
	}

	@Override
	public Hashtable getCollectionDetails(Long collectionId, Hashtable configFieldsMap, DCUser dcUser) throws DCAPIException {
		ConfigService cfgService = new ConfigService();
		return cfgService.getCollectionDetails(collectionId, configFieldsMap, dcUser);
	}

	@Override
	public Properties handleRequest(int requestType, Properties props) throws SyMException {
		ConfigRequestHandler crh = new ConfigRequestHandler();
		return crh.handleRequest(6, props);
	}

	@Override
	public void updateCollectionMetaDataDuringCGModify(Long collectionId, Long customerId, Properties cgProperties) {
		TargetBasedConfigHandler.getInstance().updateCollectionMetaDataDuringCGModify(collectionId, customerId, cgProperties);
	}

	@Override
	public void updateTargetVersion(Long collectionId, Boolean isGenerateXML, Boolean isGenerateCollnXML) throws SyMException {
		TargetBasedConfigHandler.getInstance().updateTargetVersion(collectionId, isGenerateXML, isGenerateCollnXML);
	}

	/**
	 * Builds a derived table named dcmTable that puts each device instance next to its details row
	 * and device type.
	 */
	@Override
	public DerivedTable getDCMTable() {
		String derivedTableName = "dcmTable"; //No I18N

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DeviceInstance")); //No I18N
		// Both joins are left joins, so a device instance with no details row, or with a type ID
		// that has no DeviceTypes row, still shows up, with null type columns.
		selectQuery.addJoin(new Join("DeviceInstance","DeviceInstanceDetails",new String[]{"DEVICE_INSTANCE_ID"},new String[]{"DEVICE_INSTANCE_ID"},Join.LEFT_JOIN)); //No I18N
		selectQuery.addJoin(new Join("DeviceInstanceDetails","DeviceTypes",new String[]{"DEVICE_TYPE_ID"},new String[]{"DEVICE_TYPE_ID"},Join.LEFT_JOIN)); //No I18N
		selectQuery.addSelectColumn(Column.getColumn("DeviceInstance","DEVICE_INSTANCE_PATH"));
		// The ID is given a table-qualified alias so it can be named without ambiguity when the
		// derived table is joined into an outer query.
		selectQuery.addSelectColumn(Column.getColumn("DeviceInstance","DEVICE_INSTANCE_ID","DEVICEINSTANCE.DEVICE_INSTANCE_ID")); //No I18N
		selectQuery.addSelectColumn(Column.getColumn("DeviceInstance","PARENT_DEVICE_INSTANCE_ID")); //No I18N
		selectQuery.addSelectColumn(Column.getColumn("DeviceInstance","CUSTOMER_ID")); //No I18N
		// DeviceTypes and DeviceInstanceDetails both have a DEVICE_TYPE_ID column, so each gets
		// its own alias. With a left join, the DeviceTypes one is null when no matching type row
		// exists, while the details one keeps the stored value.
		selectQuery.addSelectColumn(Column.getColumn("DeviceTypes","DEVICE_TYPE_ID","DEVICETYPES.DEVICE_TYPE_ID")); //No I18N
		selectQuery.addSelectColumn(Column.getColumn("DeviceInstanceDetails","DEVICE_TYPE_ID","DEVICEINSTANCEDETAILS.DEVICE_TYPE_ID")); //No I18N
		DerivedTable derivedTable = new DerivedTable(derivedTableName, selectQuery); 

		return derivedTable;
	}

	/**
	 * Maps logical keys to the column and table names used in dcmTable. For example,
	 * "deviceTypeID" gives "DEVICETYPES.DEVICE_TYPE_ID", the alias set in getDCMTable.
	 */
	@Override
	public HashMap getDCMTableColumn() throws Exception {
		HashMap hashMap = new HashMap();
		hashMap.put("deviceTypeID", DEVICE_TYPE_ID); //No I18N
		hashMap.put("deviceInstanceID", DEVICE_INSTANCE_ID); //No I18N
		// The path, customer and parent columns have no alias in getDCMTable, so their plain
		// column names are returned here.
		hashMap.put("deviceInstancePath","DEVICE_INSTANCE_PATH"); //No I18N
		hashMap.put("deviceInstanceDetailsTypeID", DEVICE_INSTANCE_DETAILS_TYPE_ID); //No I18N
		hashMap.put("deviceInstanceCustomerID", "CUSTOMER_ID"); //No I18N
		// This entry holds the base table name, not a column name.
		hashMap.put("deviceInstanceTable", "DeviceInstance"); //No I18N
		hashMap.put("parentDeviceInstanceID", "PARENT_DEVICE_INSTANCE_ID"); //No I18N
		return hashMap;
	}

	@Override
	public Map<String, List<Properties>> getDomainTypeCredentialForUser(Long loginID) {
		return new DCCredentialManager().getDomainTypeCredentialForUser(loginID);
	}

	@Override
	public String getFilterName(Long filterID) throws Exception {
		return PatchGraphUtil.getInstance().getFilterName(filterID);
	}

	/**
	 * The flag and customer ID go straight to a new AgentUtil; this class does no checks of its
	 * own.
	 */
	@Override
	public void regenerateAgents(boolean isModifyDSAgentMSIs, Long customerId) throws SyMException {
		new AgentUtil().regenerateAgents(isModifyDSAgentMSIs, customerId);
	}

	/**
	 * Reads the refresh interval from the AgentSlotProvider singleton, and
	 * updateAgentSlotPolicySettings below writes settings through that same singleton.
	 */
	@Override
	public int getAppliedRefreshInterval() {
		return AgentSlotProvider.getInstance().getAppliedRefreshInterval();
	}

	@Override
	public void updateAgentSlotPolicySettings(Hashtable aspsHash) throws Exception {
		AgentSlotProvider.getInstance().updateAgentSlotPolicySettings(aspsHash);
	}

	@Override
	public DataObject getSmtpDO() throws SyMException {
		return DCApiFactoryProvider.getDCUtilAccessAPI().getSmtpDO();
	}

	@Override
	public ServiceHandlerAPI getDCPServiceHandler() {
		return DCApiFactoryProvider.getDCPServiceHandler();
	}

	/**
	 * A new AgentSettingController is created on each call to read the refresh cycle.
	 */
	@Override
	public Integer getRefreshCycle() {
		return new AgentSettingController().getRefreshCycle();
	}

	/**
	 * The login ID is a primitive long here, so a null ID cannot be passed in; conversion errors
	 * come back as DCAPIException.
	 */
	@Override
	public String getLoginNameFromId(long loginId) throws DCAPIException {
		return DCCoreUserUtil.getLoginNameFromId(loginId);
	}
	
	
}
