/*
 * Builds and reads back the pre- and post-deployment steps of a software package: condition checks
 * kept as filter expressions linked through SWPkgToFilterExpRel, and configuration steps kept as
 * config data of a collection linked through SWPkgPrePostConfigRel and SWPkgPrePostCollnRel. For
 * the editing page it fills the request with sorted lists of offered configurations and
 * conditions. For saving it turns JSON filter arrays into filter rows per deployment type (1 to 4)
 * and relinks relation rows to the collection's config data ids in execution order. For reading it
 * walks the relation rows and rebuilds each step as a HashMap or a JSONObject, dispatching on
 * config id or filter class id.
 */
package com.adventnet.sym.server.swpackage;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.config.ConfigQueryUtil;
import com.adventnet.sym.server.config.ConfigRequestHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.filter.FilterComponent;
import com.adventnet.sym.server.filter.FilterHandler;
import com.adventnet.sym.server.filter.FilterUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.configurations.ConfigurationUtil;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.me.dc.configuration.api.v1.service.config.CustomScriptConfig;
import com.me.dc.configuration.api.v1.service.config.EnvironmentConfig;
import com.me.dc.configuration.api.v1.service.config.FileFolderConfig;
import com.me.dc.configuration.api.v1.service.config.PathConfig;
import com.me.dc.configuration.api.v1.service.config.RegistryConfig;
import com.me.dc.configuration.api.v1.service.config.ServiceConfig;
import com.me.dc.configuration.api.v1.service.config.ShortcutConfig;
import com.me.dc.softwaredeployment.api.v1.service.config.SWPrePostActionConfig;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SWPrePostPackageHandler implements SDConstants{
	/**
	 * Passed as the first argument of the FINEST and FINE log messages in this class, ahead of the
	 * method name.
	 */
	private String className = SWPackageHandler.class.getCanonicalName();
	/**
	 * Shared by every instance; all warnings and traces of this class go to the software
	 * deployment log.
	 */
	private static Logger out = Logger.getLogger("SWDeploymentLogger");
	public static SWPrePostPackageHandler handler = null;

	/**
	 * Creates the shared instance on first call; synchronized so two first callers cannot each
	 * construct one. Instances hold no mutable state of their own, so one instance serves every
	 * caller.
	 */
	public static synchronized SWPrePostPackageHandler getInstance() {
		if (handler == null) {
			handler = new SWPrePostPackageHandler();
		}

		return handler;
	}

	/**
	 * Fills the request attributes configList and conditionList for the pre/post step picker. The
	 * configuration list starts from every configuration the request may see. It gets SD-specific
	 * labels for ids 114, 110, 104 and 105, loses any id absent from getConfigSupportedInPrePost,
	 * gains the two action entries, and is then sorted by label. Any failure, including a failed
	 * label lookup, is logged and leaves one or both attributes unset.
	 */
	public void getPrePostConfigurationList(HttpServletRequest request) {
		List configList = null;
		try {
			configList = SYMConfigUtil.getConfigurationsList("all", true, request);
			ListIterator<Hashtable> configListIterator = configList.listIterator();
			List prePostSupportedConfig = getConfigSupportedInPrePost();
			while(configListIterator.hasNext()){
				Hashtable configHashTable = configListIterator.next();
				// CONFIG_ID must be an Integer in every entry; a missing value fails the unboxing
				// and the whole method ends in the catch.
				int configId = (Integer) configHashTable.get("CONFIG_ID");
				// Only the label changes; CONFIG_ID and the other keys of the entry are kept.
				if(configId == 114) {
					configHashTable.put("LABEL", I18N.getMsg("dc.sd.config.shortcut"));
				} else if(configId == 110){
					configHashTable.put("LABEL", I18N.getMsg("dc.common.REGISTRY_SETTINGS"));
				} else if(configId == 104){
					configHashTable.put("LABEL", I18N.getMsg("dc.sd.config.path"));
				} else if(configId == 105){
					configHashTable.put("LABEL", I18N.getMsg("dc.sd.config.env_var"));
				}
				// set replaces the element last returned by next, and remove is still allowed
				// afterwards because no add or remove has happened since next; swapping the two
				// calls would make set throw IllegalStateException.
				configListIterator.set(configHashTable);
				// contains compares with equals, so the int is autoboxed back to an Integer and
				// matches the Integer.valueOf entries. Example: an entry with id 121 stays, one
				// with id 102 is removed.
				if(!prePostSupportedConfig.contains(configId)){
					configListIterator.remove();
				}
			}
			// Appends the two action entries to the filtered list itself and gets the same list
			// back, so configList and configurationsList are one object.
			List configurationsList = getActionConfigurationsList(configList);
			// Sorting drains the list passed in; only the returned list still holds the entries.
			request.setAttribute("configList", sortConfiglist(configurationsList));
			// Built fresh on every call, so repeated requests do not share or grow this list.
			List conditionList = getPrePostConditionsList();
			request.setAttribute("conditionList", sortConfiglist(conditionList));
		} catch (Exception e) {
			out.log(Level.WARNING, "Exception while getting getPrePostConfigurationList ...", e);
		}
	}
	
	/**
	 * Selection sort by LABEL in ascending String.compareTo order, which is case-sensitive (every
	 * uppercase letter sorts before any lowercase one). Each pass scans what remains, picks the
	 * smallest label and moves it to the result, so the input list is empty on return. Ties keep
	 * their original order because only a strictly smaller label replaces the pick. Example:
	 * labels b, a, c give a (index 1) first, then b, then c. Every entry needs a non-null String
	 * LABEL.
	 */
	private List sortConfiglist(List configList) {
			List sortedConfigList = new ArrayList();
			while(!configList.isEmpty()){
				String labelVal = "";
				int indexVal = 0;
				for(int i=0;i<configList.size();i++){
					Hashtable hash  = (Hashtable) configList.get(i);
					String label = (String) hash.get("LABEL");
					// The first entry seeds the running minimum; indexVal already starts at 0 for
					// it.
					if(i == 0){
						labelVal = label;
					}
					else if(labelVal.compareTo(label) > 0 ){
						labelVal = label;
						indexVal = i;
					}
				}
				// remove returns the chosen element, which is appended before the next pass
				// rescans the shortened list.
				sortedConfigList.add(configList.remove(indexVal));
			}
			return sortedConfigList;
	}
	
	/**
	 * Appends the two action entries, check process (CONFIG_ID 5) and uninstall software
	 * (CONFIG_ID 7), to the given list and returns that same list. A failure while reading a label
	 * is logged and rethrown as SyMException 1001, which the caller's catch then logs again.
	 */
	private List getActionConfigurationsList(List configList) throws SyMException {
		Hashtable hashtable = new Hashtable();

		try {
			
			// killprocess
			hashtable.put("LABEL", I18N.getMsg("dc.sd.check_process"));
			hashtable.put("CONFIG_ID", 5);
			hashtable.put("IMAGE_NAME", "images/stop-process.png");
			configList.add(hashtable);

			// uninstall software
			hashtable = new Hashtable();
			hashtable.put("LABEL", I18N.getMsg("dc.sd.unins_soft"));
			hashtable.put("CONFIG_ID", 7);
			hashtable.put("IMAGE_NAME", "images/uninstall_icon.png");
			configList.add(hashtable);

			return configList;
		} catch (Exception e) {
			out.log(Level.WARNING, "Exception while getting prepostactionconfigList", e);
			throw new SyMException(1001, "Exception while getting prepostactionconfigList", e);
		}
	}

	/**
	 * Returns a new list of the five condition entries (CONFIG_IDs 1, 2, 3, 4 and 6), each with a
	 * label and an icon path. Label lookup failures become SyMException 1001.
	 */
	private List getPrePostConditionsList() throws SyMException {
		List prePostConditionList = new ArrayList();
		try {
			Hashtable hashtable = new Hashtable();
			hashtable.put("LABEL", I18N.getMsg("dc.sd.check_software"));
			hashtable.put("CONFIG_ID", 1);
			hashtable.put("IMAGE_NAME", "images/chksoftware.png");
			prePostConditionList.add(hashtable);

			hashtable = new Hashtable();
			hashtable.put("LABEL", I18N.getMsg("dc.sd.check_registry_key"));
			hashtable.put("CONFIG_ID", 2);
			hashtable.put("IMAGE_NAME", "images/chkregkey.png");
			prePostConditionList.add(hashtable);

			hashtable = new Hashtable();
			hashtable.put("LABEL", I18N.getMsg("dc.sd.check_registry_value"));
			hashtable.put("CONFIG_ID", 3);
			hashtable.put("IMAGE_NAME", "images/chkregdata.png");
			prePostConditionList.add(hashtable);

			hashtable = new Hashtable();
			hashtable.put("LABEL", I18N.getMsg("dc.sd.check_file"));
			hashtable.put("CONFIG_ID", 4);
			hashtable.put("IMAGE_NAME", "images/chkfilefolder.png");
			prePostConditionList.add(hashtable);

			hashtable = new Hashtable();
			hashtable.put("LABEL", I18N.getMsg("dc.sd.check_disc_space"));
			hashtable.put("CONFIG_ID", 6);
			hashtable.put("IMAGE_NAME", "images/freediskspace.png");
			prePostConditionList.add(hashtable);

			return prePostConditionList;
		} catch (Exception e) {
			out.log(Level.WARNING, "Exception while getting prepostConditionList", e);
			throw new SyMException(1001, "Exception while getting prepostConditionList", e);
		}
	}
	
	
	/**
	 * Config ids allowed as pre/post steps; getPrePostConfigurationList drops every other id. They
	 * are boxed with Integer.valueOf so List.contains on an autoboxed id finds them. The same ids,
	 * plus 501, are the ones constructConfigArrayFromDO and constructConfigJsonFromDO can rebuild.
	 */
	private List getConfigSupportedInPrePost(){
		List prePostConfigList = new ArrayList();
		prePostConfigList.add(Integer.valueOf(104));
		prePostConfigList.add(Integer.valueOf(110));
		prePostConfigList.add(Integer.valueOf(105));
		prePostConfigList.add(Integer.valueOf(114));
		prePostConfigList.add(Integer.valueOf(121));
		prePostConfigList.add(Integer.valueOf(123));
		prePostConfigList.add(Integer.valueOf(130));
		return prePostConfigList;
	}
	
	/**
	 * Builds one SWPkgPrePostConfigRel row linking a package to a config data id. Package_Id is
	 * copied as is, while deployment_type and processing_action go through getInt, which throws
	 * JSONException when a key is missing or not numeric. installOrder becomes
	 * ORDER_OF_DEPLOYMENT, which setConfigDataId later sorts on.
	 */
	private Row setSWPkgPrePostConfigRow(Row configDORow, JSONObject configJsonObj, int installOrder) throws JSONException{
		 Row configDataRow = new Row("SWPkgPrePostConfigRel");
		 configDataRow.set("PACKAGE_ID", configJsonObj.get("Package_Id"));
		 configDataRow.set("DEPLOYMENT_TYPE", configJsonObj.getInt("deployment_type"));
		 configDataRow.set("DEPLOYMENT_ACTION", configJsonObj.getInt("processing_action"));
		 configDataRow.set("ORDER_OF_DEPLOYMENT", installOrder);
		 configDataRow.set("CONFIG_DATA_ID", configDORow.get("CONFIG_DATA_ID"));
		 return configDataRow;   
	}
	
	/**
	 * Relinks the package's SWPkgPrePostConfigRel rows to the config data ids of the collection
	 * named by the collectionId property. The collection's ids are numbered 0, 1, 2 in
	 * ORDER_OF_EXECUTION, and the relation rows are filled type by type (1, then 2, 3, 4), within
	 * a type by ORDER_OF_DEPLOYMENT, each taking the next number. Example: ids A, B, C with two
	 * type 1 rows and one type 2 row give A and B to type 1 and C to type 2. Failures are logged
	 * and the DO is returned as far as it got.
	 */
	public DataObject setConfigDataId(Properties collnProps, DataObject swPkgToconfigdataDO) {
		try {
			// retrieve config data ids in the collection in order of execution.
			Long collectionId = (Long) collnProps.get("collectionId");

			// Joining to ConfigData puts ConfigData rows in the result DO; their ids are what the
			// passes hand out.
			SelectQuery query = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
			query.addJoin(new Join("CfgDataToCollection","ConfigData",new String[] {"CONFIG_DATA_ID"},new String[] {"CONFIG_DATA_ID"}, Join.INNER_JOIN));
			Criteria crit = new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
			query.setCriteria(crit);
			query.addSelectColumn(Column.getColumn(null, "*"));
			// Ascending execution order; the positions counted below depend on the rows keeping
			// this order.
			query.addSortColumn(new SortColumn(Column.getColumn("CfgDataToCollection", "ORDER_OF_EXECUTION"), true));
			DataObject dobj = SyMUtil.getPersistence().get(query);
			Iterator configDataIds = dobj.getRows("ConfigData");
			HashMap map = new HashMap();
			int count = 0;
			while (configDataIds.hasNext()) {
				Row row = (Row) configDataIds.next();
				Long configDataId = (Long) row.get("CONFIG_DATA_ID");
				// Keys are autoboxed Integer positions starting at 0, matching the int counters
				// used by updateSwPrePostConfigRel.
				map.put(count, configDataId);
				count++;
			}
			SortColumn sortByFilterCompValue = new SortColumn(Column.getColumn("SWPkgPrePostConfigRel","ORDER_OF_DEPLOYMENT"), true);
			// Sorting first makes each pass meet its rows in ORDER_OF_DEPLOYMENT order, so the
			// lowest order within a type takes the earliest free position.
			swPkgToconfigdataDO.sortRows("SWPkgPrePostConfigRel", new SortColumn[]{sortByFilterCompValue});
			ArrayList list = new ArrayList();
			HashMap map1 = new HashMap();
			int index = 0;
			// Each pass returns a one-element list holding a map with the DO, the shrunk id map
			// and the next free position under totalcount. If a pass hits a DataAccessException
			// its list is empty, get(0) throws, and the outer catch ends all remaining passes.
			list = updateSwPrePostConfigRel(swPkgToconfigdataDO, map, index,1);
			map1 = (HashMap) list.get(0);
			swPkgToconfigdataDO = (DataObject) map1.get("swPkgToconfigdataDO");
			map = (HashMap) map1.get("map");
			// Carried into the next pass so type 2 starts where type 1 stopped.
			index = (Integer) map1.get("totalcount");

			list = updateSwPrePostConfigRel(swPkgToconfigdataDO, map, index,2);
			map1 = (HashMap) list.get(0);
			swPkgToconfigdataDO = (DataObject) map1.get("swPkgToconfigdataDO");
			map = (HashMap) map1.get("map");
			index = (Integer) map1.get("totalcount");
			
			list = updateSwPrePostConfigRel(swPkgToconfigdataDO, map, index,3);
			map1 = (HashMap) list.get(0);
			swPkgToconfigdataDO = (DataObject) map1.get("swPkgToconfigdataDO");
			map = (HashMap) map1.get("map");
			index = (Integer) map1.get("totalcount");
			
			// Post-uninstall rows (type 4) take whatever positions are left; a row past the
			// collection's size gets null, since map.get finds no key.
			list = updateSwPrePostConfigRel(swPkgToconfigdataDO, map, index,4);
			map1 = (HashMap) list.get(0);
			swPkgToconfigdataDO = (DataObject) map1.get("swPkgToconfigdataDO");
		} catch (Exception ex) {
			out.log(Level.WARNING, "Caught Exception while deleting config data for given config data id: ", ex);
		}

		return swPkgToconfigdataDO;
	}

	/**
	 * Fills CONFIG_DATA_ID on every relation row of one deployment type from map, starting at
	 * position totalcount and advancing one per row, then removes keys 0 up to the new count minus
	 * one. Example: totalcount 2 and one type 2 row give that row map[2], the count becomes 3, and
	 * keys 0, 1 and 2 are dropped. The result is a single-element list with the DO, the map and
	 * the new count; on DataAccessException it is logged and the list stays empty.
	 */
	private ArrayList updateSwPrePostConfigRel(DataObject swPkgToconfigdataDO, HashMap map, int totalcount, int deployment_type) {
		ArrayList li = new ArrayList();
		try {
			Criteria crit1 = new Criteria(new Column("SWPkgPrePostConfigRel", "DEPLOYMENT_TYPE"), deployment_type, QueryConstants.EQUAL);
			Iterator swrows = swPkgToconfigdataDO.getRows("SWPkgPrePostConfigRel", crit1);
			while (swrows.hasNext()) {
				Row row = (Row) swrows.next();
				Long configDataId = (Long) map.get(totalcount);
				// A position with no key yields null, which is stored as is.
				row.set("CONFIG_DATA_ID", configDataId);
				totalcount++;
				swPkgToconfigdataDO.updateRow(row);
			}
			// remove those row containing config data ids.
			for (int i = 0; i < totalcount; i++) {
				map.remove(i);
			}
			HashMap hashmap = new HashMap();
			hashmap.put("swPkgToconfigdataDO", swPkgToconfigdataDO); 
			hashmap.put("map", map);
			hashmap.put("totalcount", totalcount);
			li.add(hashmap);
		} catch (DataAccessException ex) {
			out.log(Level.WARNING, "Caught Exception while deleting config data for given config data id: ", ex);
		}
		return li;
	}

	/**
	 * Takes element totalConfigorder of configDOList, an Object[] whose first slot is a DataObject
	 * holding a ConfigData row, and adds to configdataDO a relation row for it with
	 * ORDER_OF_DEPLOYMENT set to index. Package, type and action come from configJsonObj. Any
	 * failure, such as an index past the list end or a missing JSON key, is logged and
	 * configdataDO is returned without the row.
	 */
	private DataObject setSWPkgPrePostConfigDO(List configDOList, DataObject configdataDO, JSONObject configJsonObj,int totalConfigorder, int index, Boolean isModify){
		try {
			int preInstallOrder = index;
			Object[] obj = (Object[]) configDOList.get(totalConfigorder);
			DataObject configDO = (DataObject) obj[0];
			Row configDORow = configDO.getRow("ConfigData");
			configDORow.get("CONFIG_DATA_ID");

			Row pkgToconfigRelRow = null;

			pkgToconfigRelRow = setSWPkgPrePostConfigRow(configDORow, configJsonObj, preInstallOrder);
			configdataDO.addRow(pkgToconfigRelRow);

		} catch (Exception e) {
			out.log(Level.WARNING, "Exception while updating check sum rows :: ", e);
		}

		return configdataDO;
	}
	/**
	 * Builds the SWPkgPrePostCollnRel row that ties the package to its collection. collnProps must
	 * hold a Long under collectionId; deleteConfigs and getCollectionIdFromPkgId later find the
	 * collection through this row.
	 */
	public Row setswPkgPrePostCollnRow(Properties collnProps, Row packageRow) {
		Long collectionId = (Long) collnProps.get("collectionId");
		Row swPkgCollnRow = new Row("SWPkgPrePostCollnRel");
		swPkgCollnRow.set("PACKAGE_ID", packageRow.get("PACKAGE_ID"));
		swPkgCollnRow.set("COLLECTION_ID", collectionId);
		return swPkgCollnRow;
	}
	/**
	 * Starting properties for the collection request of a pre/post package: every type flag is
	 * false except isSWPkgPrePostConfig, and the user is given by userId plus the login name from
	 * the auth API. setConfigSpecificProps then switches on flags for the configs actually
	 * present.
	 */
	private Properties getDefaultCollnProps(Long userId) throws Exception {
		Properties collProps = new Properties();
		collProps.put("isModified", false);
		collProps.put("actionToPerform", new Integer(2));
		collProps.put("containsCustomScriptConfig", false);
		collProps.put("isPatchConfig", false);
		collProps.put("isPatchUninstallConfig", false);
		collProps.put("isSPConfig", false);
		collProps.put("isSWConfig", false);
		collProps.put("isUSBConfig", false);
		collProps.put("isTargetBasedConfig", false);
		collProps.put("isFileFolderConfig", false);
		collProps.put("isOSXConfig", false);
		collProps.put("isWirelessConfig", false);
		collProps.put("CONFIG_TYPE", 2);
		collProps.put("isTools", false);
		collProps.put("isSWPkgPrePostConfig", true);
		collProps.put("userID", userId);
		collProps.put("userName", ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName());
		collProps.put("IS_REPWINDOW_ENABLED", false);

		return collProps;
	}

	/**
	 * Turns on one flag per recognised config id found in configList, whose entries are Object[]
	 * with the config id at index 2. Ids 130, 114, 110 and 121 set isFileFolderConfig,
	 * isShortcutConfig, isCustomRegistryConfig and containsCustomScriptConfig; other ids change
	 * nothing. Flags are only ever set to true. Example: ids 110 and 104 set only
	 * isCustomRegistryConfig.
	 */
	private Properties setConfigSpecificProps(Properties collProps, List configList) {
		for (int i = 0; i < configList.size(); i++) {
			Object[] configObj = (Object[]) configList.get(i);
			int currentConfigID = (Integer) configObj[2];
			if (currentConfigID == 130) {
				collProps.put("isFileFolderConfig", true);

			} else if (currentConfigID == 114) {
				collProps.put("isShortcutConfig", true);

			} else if (currentConfigID == 110) {
				collProps.put("isCustomRegistryConfig", true);

			} else if (currentConfigID == 121) {
				collProps.put("containsCustomScriptConfig", true);
			}
		}
		return collProps;
	}
	
	/**
	 * Adds one filter expression for a single action entry, without any package link. It returns
	 * null unless ACTION_TYPE is 0, and reads the check kind from the separate key action_type, so
	 * the JSON needs both keys; org.json keys are case-sensitive. Each kind becomes one
	 * FilterComponent whose class id (23, 40, 41, 42, 43 or 44) is the one the read-back methods
	 * dispatch on. script_filter and unknown kinds add nothing but still return filterDO.
	 */
	public DataObject constructFilters(DataObject filterDO, Row filterRow, JSONObject filter) throws Exception {
		// Element 0 of the stack trace is getStackTrace itself, so element 1 is this method; the
		// name only feeds the log text.
		String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
		int action_type = filter.getInt("ACTION_TYPE");
		if(action_type != 0){
			return null;
		}	
		String filterType = filter.get("action_type").toString();
		// Every expression added here uses position 0, since only one filter is built per call.
		int index = 0;
		if (filterType.equalsIgnoreCase("software_filter")) {
			out.log(Level.FINEST, "{0}->{1}() filter_index->{3}", new Object[] { className, methodName,"software_filter" });
			// Constructing FilterComponent object for Filter Expression
			FilterComponent softwareFC = FilterUtil.createFilterComponent(23, 107, filter.get("sw_name").toString(), 15, 0, false);
			softwareFC.addCommonFCParams("sw_Version",filter.get("sw_version").toString());
			softwareFC.addCommonFCParams("sw_Version_Comp",filter.get("sw_version_comp").toString());
			constructFilterAndRelTables(filterDO, filterRow, softwareFC, index,filter);
		} else if (filterType.equalsIgnoreCase("registry_exits_filter")) {
			out.log(Level.FINEST, "{0}->{1}() filter_index->{3} and details-> {4} ", new Object[] { className, methodName,	"registry_exits_filter", index });
			// The existence check has no single value, so the placeholder -- fills the value slot
			// and the registry location travels in parameters.
			FilterComponent registryFC = FilterUtil.createFilterComponent(40, 109, "--", 15, 0, false);
			registryFC.addCommonFCParams("header_key", filter.get("header_key").toString());
			registryFC.addCommonFCParams("sub_key", filter.get("sub_key").toString());
			registryFC.addCommonFCParams("value_name", filter.get("value_name").toString());
			constructFilterAndRelTables(filterDO, filterRow, registryFC, index,filter);
		} else if (filterType.equalsIgnoreCase("registry_check_filter")) {
			out.log(Level.FINEST, "{0}->{1}() filter_index->{3} and details-> {4} ", new Object[] { className, methodName,"registry_check_filter", index });
			
			// Constructing FilterComponent object for Filter Expression
			FilterComponent registryFC = FilterUtil.createFilterComponent(41, 109, "--", 15, 0, false);
			registryFC.addCommonFCParams("header_key", filter.get("header_key").toString());
			registryFC.addCommonFCParams("sub_key", filter.get("sub_key").toString());
			registryFC.addCommonFCParams("value_name", filter.get("value_name").toString());
			registryFC.addCommonFCParams("data_type", filter.get("data_type").toString());
			registryFC.addCommonFCParams("comparator", filter.get("comparator").toString());
			registryFC.addCommonFCParams("reg_value_to_compare", filter.get("reg_value_to_compare").toString());
			
			constructFilterAndRelTables(filterDO, filterRow, registryFC, index,filter);
		} else if (filterType.equalsIgnoreCase("ff_filter")) {
			out.log(Level.FINEST, "{0}->{1}() filter_index->{3} and details-> {4} ", new Object[] { className, methodName,"ff_filter", index });
			
			// Constructing FilterComponent object for Filter Expression
			
			FilterComponent fileFC = FilterUtil.createFilterComponent(42, 110, filter.get("ff_path").toString(), 15, 0, false);
			fileFC.addCommonFCParams("ff_type", filter.get("path_type").toString());
			constructFilterAndRelTables(filterDO, filterRow, fileFC, index,filter);
			
		} else if (filterType.equalsIgnoreCase("diskspace_check_filter")) {
			out.log(Level.FINEST, "{0}->{1}() filter_index->{3} and details-> {4} ", new Object[] { className, methodName,"diskspace_check_filter", index });
			// The required space is the component value and disk_letter is stored as drive_letter;
			// the fourth argument here differs from the other kinds.
			FilterComponent discFC = FilterUtil.createFilterComponent(43, 112, filter.get("required_space").toString(), 21, 0, false);
			discFC.addCommonFCParams("drive_letter", filter.get("disk_letter").toString());
			constructFilterAndRelTables(filterDO, filterRow, discFC, index,filter);
		} else if (filterType.equalsIgnoreCase("process_check_filter")) {
			out.log(Level.FINEST, "{0}->{1}() filter_index->{3} and details-> {4}", new Object[] { className, methodName, "process_check_filter", index });
			// Only the process name is stored; no parameters are added for this kind.
			FilterComponent processFC = FilterUtil.createFilterComponent(44, 111, filter.get("process_name").toString(), 15, 0, false);
			constructFilterAndRelTables(filterDO, filterRow, processFC, index,filter);
		}
		return filterDO;
	}

	/**
	 * Wraps the single component in a Vector, as addFilterExpr takes a list of components, and
	 * adds the expression under filterRow at the given index. The expression row addFilterExpr
	 * returns is not kept, since nothing is linked to it here.
	 */
	private DataObject constructFilterAndRelTables(DataObject filterDO,Row filterRow, FilterComponent fc, int index, JSONObject filter) throws Exception{
		
		// Constructing Vector of Filter Component object for Filter Expression
		Vector vectorFc = new Vector();
		vectorFc.add(fc);
		FilterHandler.getInstance().addFilterExpr(filterDO, filterRow,vectorFc, 22, index);
		
		return filterDO;
	}
	/**
	 * Builds <server home>/dc-temp[/<customerId>]/dc-config/<filePath>/<filename> with the
	 * platform separator; the customer folder appears only when customerId is non-null. Example on
	 * a Unix host: customer 5, filePath cfg and filename a.reg give
	 * <home>/dc-temp/5/dc-config/cfg/a.reg.
	 */
	private String getTempDirPath(Long customerId, String filePath, String filename){
		String tmpDirPath = "";
		String baseDir = ApiFactory.getUtilAccessAPI().getServerHome();
		tmpDirPath = baseDir + File.separator + "dc-temp" + File.separator + "dc-config" + File.separator + filePath+File.separator+filename;
		if (customerId != null) {
			tmpDirPath = baseDir + File.separator + "dc-temp" + File.separator + String.valueOf(customerId) + File.separator + "dc-config" + File.separator + filePath+File.separator+filename;
		}
		return tmpDirPath;
	}
	/**
	 * Same layout as getTempDirPath, but the base is the canonical form of the server.home system
	 * property from the file access API, which may throw.
	 */
	private String getAbsTempDirPath(Long customerId, String filePath, String filename) throws Exception{
		String tmpDirPath = "";
		String baseDir = ApiFactory.getFileAccessAPI().getCanonicalPath(System.getProperty("server.home"));
		tmpDirPath = baseDir + File.separator + "dc-temp" + File.separator + "dc-config" + File.separator + filePath+File.separator+filename;
		if (customerId != null) {
			tmpDirPath = baseDir + File.separator + "dc-temp" + File.separator + String.valueOf(customerId) + File.separator + "dc-config" + File.separator + filePath+File.separator+filename;
		}
		return tmpDirPath;
	}
	/**
	 * Maps the action_type name to an action config type: the five condition names give 0,
	 * uninstall_software_config gives 1, kill_process_config gives 2. Any other name, including
	 * process_check_filter and script_filter, leaves -1. get throws JSONException when the key is
	 * absent, so the switch never sees null.
	 */
	private int getActionConfigType(JSONObject formObj) throws Exception{
		int actionType = -1;
		String condName = formObj.get("action_type").toString();
		switch(condName){
			case "software_filter":
			case "registry_exits_filter":
			case "registry_check_filter":
			case "ff_filter":
			case "diskspace_check_filter":
				actionType= 0;
				break;
			case "uninstall_software_config":
				actionType= 1;
				break;
			case "kill_process_config":
				actionType= 2;
				break;
		}
		return actionType;
	}
	
	/**
	 * Creates a filter DO with default rows and adds the package's four filter arrays under its
	 * first Filter row, tagging them with deployment type 1 (pre-install), 2 (post-install), 3
	 * (pre-uninstall) and 4 (post-uninstall). A null array is skipped; an empty one adds nothing.
	 * All expressions share the one Filter row and are told apart by the DEPLOYMENT_TYPE on their
	 * SWPkgToFilterExpRel rows.
	 */
	protected DataObject createFilters(Row packageRow, Package swpackage) throws Exception{
		String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
		DataObject filterDO = FilterHandler.getInstance().constructFilterDOWithDefaultValues(7);
		JSONArray preInstallFilters = swpackage.getPreInstallFilters();
		if(preInstallFilters!=null){
			out.log(Level.FINEST,"{0}->{1}() Going to Construct PRE_INSTALL_FILTERS. Size of Filter->{2}",new Object[] {className, methodName, preInstallFilters.length()});
			// getFirstRow is read again for each array, so every array attaches to the same Filter
			// row created above.
			constructFilters(filterDO, filterDO.getFirstRow("Filter"), packageRow, preInstallFilters, 1);
		}

		JSONArray postInstallFilters =swpackage.getPostInstallFilters();
		if(postInstallFilters!=null){
			out.log(Level.FINEST,"{0}->{1}() Going to Construct POST_INSTALL_FILTERS. Size of Filter->{2} ",new Object[] {className, methodName, postInstallFilters.length()});
			constructFilters(filterDO, filterDO.getFirstRow("Filter"), packageRow, postInstallFilters, 2);
		}

		JSONArray preUnInstallFilters = swpackage.getPreUnInstallFilters();
		if(preUnInstallFilters!=null){
			out.log(Level.FINEST,"{0}->{1}() Going to Construct PRE_UNINSTALL_FILTERS. Size of Filter->{2} ",new Object[] {className, methodName, preUnInstallFilters.length()});
			constructFilters(filterDO, filterDO.getFirstRow("Filter"), packageRow, preUnInstallFilters, 3);
		}

		JSONArray postUnInstallFilters = swpackage.getPostUnInstallFilters();
		if(postUnInstallFilters!=null){
			out.log(Level.FINEST,"{0}->{1}() Going to Construct POST_UNINSTALL_FILTERS. Size of Filter->{2} ",new Object[] {className, methodName, postUnInstallFilters.length()});
			constructFilters(filterDO, filterDO.getFirstRow("Filter"), packageRow, postUnInstallFilters, 4);
		}
		
		return filterDO;
	}
	
	/**
	 * Turns each element of listFilters into one filter expression plus its SWPkgToFilterExpRel
	 * row, and uninstall rows when the element's action is 1. The kind comes from filter_type;
	 * this variant also knows script_filter (class 45). The array index becomes both expression
	 * position and ORDER_OF_DEPLOYMENT, so an unknown kind leaves a gap: kinds software, unknown,
	 * ff give orders 0 and 2. A missing key throws JSONException and stops the loop, leaving
	 * earlier rows in filterDO.
	 */
	private DataObject constructFilters(DataObject filterDO, Row filterRow, Row packageRow, JSONArray listFilters, int installationType)throws Exception {
		String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
		for(int index=0;index < listFilters.length() ; index++){
			// Concatenating with an empty string and parsing again accepts both JSONObject
			// elements and elements stored as JSON text, and gives a separate object.
			JSONObject filter = new JSONObject(listFilters.get(index)+"");
			String filterType = filter.get("filter_type").toString();
			if (filterType.equalsIgnoreCase("software_filter")) {
				out.log(Level.FINEST, "{0}->{1}() filter_index->{3} and details-> {4} ", new Object[] { className, methodName,"software_filter", index });
				// Constructing FilterComponent object for Filter Expression
				FilterComponent softwareFC = FilterUtil.createFilterComponent(23, 107, filter.get("sw_name").toString(), 15, 0, false);
				softwareFC.addCommonFCParams("sw_Version",filter.get("sw_version").toString());
				softwareFC.addCommonFCParams("sw_Version_Comp",filter.get("sw_version_comp").toString());
				constructFilterAndRelTables(filterDO, filterRow, packageRow, softwareFC, index,filter, installationType);
			} else if (filterType.equalsIgnoreCase("registry_exits_filter")) {
				out.log(Level.FINEST, "{0}->{1}() filter_index->{3} and details-> {4} ", new Object[] { className, methodName,	"registry_exits_filter", index });
				FilterComponent registryFC = FilterUtil.createFilterComponent(40, 109, "--", 15, 0, false);
				registryFC.addCommonFCParams("header_key", filter.get("header_key").toString());
				registryFC.addCommonFCParams("sub_key", filter.get("sub_key").toString());
				registryFC.addCommonFCParams("value_name", filter.get("value_name").toString());
				constructFilterAndRelTables(filterDO, filterRow, packageRow, registryFC, index,filter, installationType);
			} else if (filterType.equalsIgnoreCase("registry_check_filter")) {
				out.log(Level.FINEST, "{0}->{1}() filter_index->{3} and details-> {4} ", new Object[] { className, methodName,"registry_check_filter", index });
				
				// Constructing FilterComponent object for Filter Expression
				FilterComponent registryFC = FilterUtil.createFilterComponent(41, 109, "--", 15, 0, false);
				registryFC.addCommonFCParams("header_key", filter.get("header_key").toString());
				registryFC.addCommonFCParams("sub_key", filter.get("sub_key").toString());
				registryFC.addCommonFCParams("value_name", filter.get("value_name").toString());
				registryFC.addCommonFCParams("data_type", filter.get("data_type").toString());
				registryFC.addCommonFCParams("comparator", filter.get("comparator").toString());
				registryFC.addCommonFCParams("reg_value_to_compare", filter.get("reg_value_to_compare").toString());
				
				constructFilterAndRelTables(filterDO, filterRow, packageRow, registryFC, index,filter, installationType);
			} else if (filterType.equalsIgnoreCase("ff_filter")) {
				out.log(Level.FINEST, "{0}->{1}() filter_index->{3} and details-> {4} ", new Object[] { className, methodName,"ff_filter", index });
				
				// Constructing FilterComponent object for Filter Expression
				
				FilterComponent fileFC = FilterUtil.createFilterComponent(42, 110, filter.get("ff_path").toString(), 15, 0, false);
				fileFC.addCommonFCParams("ff_type", filter.get("path_type").toString());
				constructFilterAndRelTables(filterDO, filterRow, packageRow, fileFC, index,filter, installationType);
				
			} else if (filterType.equalsIgnoreCase("diskspace_check_filter")) {
				out.log(Level.FINEST, "{0}->{1}() filter_index->{3} and details-> {4} ", new Object[] { className, methodName,"diskspace_check_filter", index });
				FilterComponent discFC = FilterUtil.createFilterComponent(43, 112, filter.get("required_space").toString(), 21, 0, false);
				discFC.addCommonFCParams("drive_letter", filter.get("disk_letter").toString());
				constructFilterAndRelTables(filterDO, filterRow, packageRow, discFC, index,filter, installationType);
			} else if (filterType.equalsIgnoreCase("process_check_filter")) {
				out.log(Level.FINEST, "{0}->{1}() filter_index->{3} and details-> {4}", new Object[] { className, methodName, "process_check_filter", index });
				FilterComponent processFC = FilterUtil.createFilterComponent(44, 111, filter.get("process_name").toString(), 15, 0, false);
				constructFilterAndRelTables(filterDO, filterRow, packageRow, processFC, index,filter, installationType);
			} 
			else if (filterType.equalsIgnoreCase("script_filter")) {
				out.log(Level.FINEST, "{0}->{1}() filter_index->{3} and details-> {4}", new Object[] { className, methodName, "script_filter", index, filter });
				// The exit code is the component value; script name and arguments are parameters,
				// later joined into one command line by the script read-back methods.
				FilterComponent scriptFC = FilterUtil.createFilterComponent(45, 113, filter.get("exit_code").toString(), 15, 0, false);
				scriptFC.addCommonFCParams("arguments",filter.get("script_arguments").toString());
				scriptFC.addCommonFCParams("script_name", filter.get("script_name").toString());
				constructFilterAndRelTables(filterDO, filterRow, packageRow, scriptFC, index,filter, installationType);
			}
		}
		return filterDO;
	}
	
	
	/**
	 * Adds the expression for one component, links it to the package through a SWPkgToFilterExpRel
	 * row carrying deployment type, the filter's action and the position, and for action 1 adds
	 * SWUninstallDetails rows keyed by the same expression id. Every filter needs an integer
	 * action key, which is read twice here.
	 */
	private DataObject constructFilterAndRelTables(DataObject filterDO,Row filterRow, Row packageRow, FilterComponent fc, int index, JSONObject filter, int installationType) throws Exception{
		
		// Constructing Vector of Filter Component object for Filter Expression
		Vector vectorFc = new Vector();
		vectorFc.add(fc);
		// The returned expression row supplies FILTER_EXPRESSION_ID, the key that ties the
		// relation row and any uninstall rows to this expression.
		Row filterExprRow=FilterHandler.getInstance().addFilterExpr(filterDO, filterRow,vectorFc, 22, index);
		// Constructing FilterExpressionToPackageTable
		Row relRow = constructFilterToPkgTable(filterExprRow, packageRow, installationType, filter.getInt("action"), index);
		filterDO.addRow(relRow);
		
		if(filter.getInt("action") == 1){
			//Constructing Uninstall String Details
			constructUninstallSWDetails(filterDO, filterExprRow, filter);
		}
		
		return filterDO;
	}
	
	/**
	 * Builds the relation row that constructFilterArrayFromDO and constructFilterJsonFromDO later
	 * select by DEPLOYMENT_TYPE; they read ACTION 1 as an added uninstall step, 3 as processing
	 * action 1 and, for process checks, 5 as kill action 1.
	 */
	private Row constructFilterToPkgTable (Row filterExprRow, Row packageRow, int installationType, int action,int index){
		Row relRow = new Row("SWPkgToFilterExpRel");
		relRow.set("FILTER_EXPRESSION_ID", filterExprRow.get("FILTER_EXPRESSION_ID"));
		relRow.set("PACKAGE_ID", packageRow.get("PACKAGE_ID"));
		relRow.set("DEPLOYMENT_TYPE", installationType);
		relRow.set("ACTION", action);
		relRow.set("ORDER_OF_DEPLOYMENT", index);
		return relRow;
	}
	
	/**
	 * Adds one SWUninstallDetails row per entry of un_ins_details. Each entry needs sw_name,
	 * sw_version, un_ins_string, silent_switch and a boolean ignore_failure; a missing key throws
	 * JSONException, leaving rows of earlier entries in filterDO. An empty array adds nothing.
	 */
	private DataObject constructUninstallSWDetails(DataObject filterDO, Row filterExprRow, JSONObject filter) throws Exception{
		JSONArray unInsArray = filter.getJSONArray("un_ins_details");
		for(int i=0;i<unInsArray.length();i++){
			JSONObject uninsDetails = unInsArray.getJSONObject(i);
			String swname = uninsDetails.get("sw_name").toString();
			String swver = uninsDetails.get("sw_version").toString();
			String uninsStr = uninsDetails.get("un_ins_string").toString();
			String silentSwitch  = uninsDetails.get("silent_switch").toString();
			boolean ignoreFailure  = uninsDetails.getBoolean("ignore_failure");
			filterDO.addRow(constructSWPackageUninstallString(filterExprRow, swname, swver, uninsStr, silentSwitch,ignoreFailure));
		}
		return filterDO;
	}
	
	/**
	 * All rows for one uninstall step share the expression id, which is how the read-back methods
	 * find them.
	 */
	private Row constructSWPackageUninstallString(Row filterExprRow, String swName, String swVer, String uninstallString, String silentSwitch,boolean ignoreFailure){
			Row unInsStringRow = new Row("SWUninstallDetails");
			unInsStringRow.set("FILTER_EXPRESSION_ID", filterExprRow.get("FILTER_EXPRESSION_ID")); 
			unInsStringRow.set("SW_NAME", swName);
			unInsStringRow.set("SW_VERSION", swVer);
			unInsStringRow.set("UNINSTALL_STRING", uninstallString);
			unInsStringRow.set("SILENT_SWITCH", silentSwitch);
			unInsStringRow.set("IGNORE_FAILURE", ignoreFailure);
			return unInsStringRow;
	}

	// To Construct Configuration Objects from DO
	public ArrayList constructConfigArrayFromDO(int insType, DataObject filterDO) throws Exception {
		ArrayList configArray = new ArrayList();
		Iterator relRows = filterDO.getRows("SWPkgPrePostConfigRel", new Criteria(new Column("SWPkgPrePostConfigRel", "DEPLOYMENT_TYPE"), insType, QueryConstants.EQUAL));

		while (relRows.hasNext()) {
			Row relRow = (Row) relRows.next();
			Long configDataID = (Long) relRow.get("CONFIG_DATA_ID");
			// DEPLOYMENT_ACTION becomes the actionToPerform of the built map.
			int processing_action = (Integer) relRow.get("DEPLOYMENT_ACTION");
			Criteria configDataIdCrit = new Criteria(new Column("ConfigData", "CONFIG_DATA_ID"), configDataID, QueryConstants.EQUAL);
			// Read only to learn CONFIG_ID, which picks both the query and the builder.
			DataObject configdataDO = SyMUtil.getPersistence().get("ConfigData", configDataIdCrit);
			Row configRow = configdataDO.getRow("ConfigData");
			int configID = ((Integer) configRow.get("CONFIG_ID")).intValue();
			String configName = SYMConfigUtil.getConfigName(configID);
			// query to retrieve config data for the given config data id.
			SelectQuery query = ConfigQueryUtil.getConfigDataQuery(configID);
			// Restricts the type-specific query to this one config data id.
			query.setCriteria(configDataIdCrit);
			query.addSelectColumn(new Column(null, "*"));
			DataObject configDataDO = SyMUtil.getPersistence().get(query);
			HashMap configObject = null;

			if (configID == 114) {
				configObject = constructShortcutObject(configName, processing_action, configDataDO);
			} else if (configID == 130) {
				configObject = constructFileFolderObject(configName, processing_action, configDataDO);
			} else if (configID == 110) {
				configObject = constructRegistryObject(configName, processing_action, configDataDO);
			} else if (configID == 121) {
				configObject = constructScriptObject(configName, processing_action, configDataDO);
			} else if (configID == 104) {
				configObject = constructPathObject(configName, processing_action, configDataDO);
			} else if (configID == 105) {
				configObject = constructEnvObject(configName, processing_action, configDataDO);
			} else if (configID == 501) {
				configObject = constructActionConfigObject(configName, processing_action, configDataDO);
			} 
			else if (configID == 123) {
				configObject = constructServiceObject(configName, processing_action, configDataDO);
			}
			//skip return if null
			if (configObject != null)
			{
				configArray.add(configObject);
			}
		}
		return configArray;
	}
	
	/**
	 * Wraps SWPrePostActionConfig details with the config name and action. A null detail list
	 * returns null so constructConfigArrayFromDO skips the entry; failures are logged and rethrown
	 * as SyMException 1001.
	 */
	public HashMap constructActionConfigObject(String configName, int processing_action, DataObject configDataDO) throws SyMException {
		HashMap actionConfigMap = new HashMap();
		try {
			SWPrePostActionConfig actionConfigObj = new SWPrePostActionConfig();
			ArrayList actionConfigDetailsList = actionConfigObj.populateConfigDetails(configDataDO);
			if (actionConfigDetailsList == null) {
				return null;
			}
			actionConfigMap.put("details", actionConfigDetailsList);
			actionConfigMap.put("configName", configName);
			actionConfigMap.put("actionToPerform", processing_action);
			return actionConfigMap;
		} catch (Exception e) {
			out.log(Level.SEVERE, "Exception while creating actionconfig JSON", e);
			throw new SyMException(1001, "Exception while creating actionconfig JSON", e);
		}
	}
	
	/**
	 * Lists every UninstallSoftwareAction row of filterDO as a JSON object with sw_name,
	 * sw_version, un_ins_string and silent_switch. Unlike the package-level uninstall rows, no
	 * ignore flag is read. Failures are printed and the entries gathered so far are returned.
	 */
	public JSONArray constructUninstallSoftwareJSON(DataObject filterDO) {
		JSONArray array = new JSONArray();
		try {
			Iterator uninstallDetailRows = filterDO.getRows("UninstallSoftwareAction");
			while (uninstallDetailRows.hasNext()) {
				JSONObject uninsDetails = new JSONObject();
				Row uninstallRow = (Row) uninstallDetailRows.next();
				uninsDetails.put("sw_name", (String) uninstallRow.get("SW_NAME"));
				uninsDetails.put("sw_version",	(String) uninstallRow.get("SW_VERSION"));
				uninsDetails.put("un_ins_string", (String) uninstallRow.get("UNINSTALL_STRING"));
				uninsDetails.put("silent_switch", (String) uninstallRow.get("SILENT_SWITCH"));
				array.put(uninsDetails);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return array;

	}

	/**
	 * Rebuilds the condition of an action config as form JSON. It takes the
	 * ActionConfigToFilterRel row, the FilterExpression with that FILTER_ID and its component
	 * rows, collecting class, value, comparator and parameters; with several components the last
	 * one's values win, since each overwrites the same keys. At least one component is needed, as
	 * filterClass is unboxed below. The class id then picks the builder, which adds its fields to
	 * actionConfig itself.
	 */
	public JSONObject constructFilterJsonFromActionDO(DataObject filterDO, JSONObject actionConfig) throws Exception {

		Hashtable filter = new Hashtable();

		Row relRow = filterDO.getRow("ActionConfigToFilterRel");
		Long filter_id = (Long) relRow.get("FILTER_ID");
		Criteria crit = new Criteria(new Column("FilterExpression", "FILTER_ID"),filter_id, QueryConstants.EQUAL);
		Row filterExprRow = filterDO.getRow("FilterExpression", crit);
		Long expID = (Long) filterExprRow.get("FILTER_EXPRESSION_ID");
		Iterator filterCompExpRows = filterDO.getRows("FilterComponentExpr", new Criteria(new Column("FilterComponentExpr","FILTER_EXPRESSION_ID"),expID, QueryConstants.EQUAL));
		while (filterCompExpRows.hasNext()) {
			Row filterCompExpRow = (Row) filterCompExpRows.next();
			filter.put("filterClass",(Integer) filterCompExpRow.get("FILTER_CLASS_ID"));
			filter.put("filterValue", (String) filterCompExpRow.get("FILTER_COMP_VALUE"));
			filter.put("comparator", (Integer) filterCompExpRow.get("COMPARATOR"));

			Hashtable filterParams = new Hashtable();
			Iterator filterCompParamsRows = filterDO.getRows("FilterComponentParams", new Criteria(new Column("FilterComponentParams","FILTER_COMP_EXPR_ID"),(Long)filterCompExpRow.get("FILTER_COMP_EXPR_ID"), QueryConstants.EQUAL));
			while (filterCompParamsRows.hasNext()) {
				Row filterCompParamsRow = (Row) filterCompParamsRows.next();
				String key = (String) filterCompParamsRow.get("FC_PARAM_NAME");
				String value = (String) filterCompParamsRow.get("FC_PARAM_VALUE");
				filterParams.put(key, value);
			}
			filter.put("filter_params", filterParams);
		}

		// Construct Filter Object
		if(((Integer) filter.get("filterClass")).intValue() == 23) {
			actionConfig = constructSWFilterJSON(filter, actionConfig);
		} else if (((Integer) filter.get("filterClass")).intValue() == 40) {
			actionConfig = constructRegistryKeyFilterJSON(filter, actionConfig);

		} else if (((Integer) filter.get("filterClass")).intValue() == 41) {
			actionConfig = constructRegistryValueFilterJSON(filter, actionConfig);

		} else if (((Integer) filter.get("filterClass")).intValue() == 42) {
			actionConfig = constructFileFilterJSON(filter, actionConfig);
		} else if (((Integer) filter.get("filterClass")).intValue() == 43) {
			actionConfig = constructDiskSpaceFilterJSON(filter, actionConfig);
		} else if (((Integer) filter.get("filterClass")).intValue() == 44) {
			actionConfig = constructProcessFilterJSON(filter, actionConfig);
		} else if (((Integer) filter.get("filterClass")).intValue() == 45) {
			// The script builder returns a new object, so keys already on actionConfig are not
			// carried over apart from the processing_action it copies.
			actionConfig = constructScriptFilterJSON(filter, actionConfig);
		}
		
		return actionConfig;
	}

	// To Construct Filter Objects from DO
	public ArrayList constructFilterArrayFromDO(int insType, DataObject filterDO) throws Exception {
		
		ArrayList filterList = new ArrayList();
		Iterator relRows = filterDO.getRows("SWPkgToFilterExpRel", new Criteria(new Column("SWPkgToFilterExpRel","DEPLOYMENT_TYPE"),insType, QueryConstants.EQUAL));

		while (relRows.hasNext()) {
			// A fresh table per relation row keeps one filter's values from leaking into the next.
			Hashtable filter = new Hashtable();

			Row relRow = (Row) relRows.next();

			Long expID = (Long) relRow.get("FILTER_EXPRESSION_ID");
			Iterator filterCompExpRows = filterDO.getRows("FilterComponentExpr",new Criteria(new Column("FilterComponentExpr", "FILTER_EXPRESSION_ID"),expID, QueryConstants.EQUAL));
			while (filterCompExpRows.hasNext()) {
				Row filterCompExpRow = (Row) filterCompExpRows.next();
				filter.put("filterClass", (Integer) filterCompExpRow.get("FILTER_CLASS_ID"));
				filter.put("filterValue",(String) filterCompExpRow.get("FILTER_COMP_VALUE"));
				filter.put("comparator", (Integer) filterCompExpRow.get("COMPARATOR"));
				Hashtable filterParams = new Hashtable();
				Iterator filterCompParamsRows = filterDO.getRows("FilterComponentParams",new Criteria(new Column("FilterComponentParams", "FILTER_COMP_EXPR_ID"),(Long) filterCompExpRow.get("FILTER_COMP_EXPR_ID"), QueryConstants.EQUAL));
				while (filterCompParamsRows.hasNext()) {
					Row filterCompParamsRow = (Row) filterCompParamsRows.next();
					String key = (String) filterCompParamsRow.get("FC_PARAM_NAME");
					String value = (String) filterCompParamsRow.get("FC_PARAM_VALUE");
					filterParams.put(key, value);
				}
				filter.put("filter_params", filterParams);
			}
			Integer action = (Integer) relRow.get("ACTION");
			JSONObject actionConfig = new JSONObject();

			// Construct Filter Object
			HashMap filterObject = null;

			int processingAction = 0;
			// ACTION 3 gives processing action 1; every other value, including 1 and 5, gives 0.
			if (action.intValue() == 3) {
				processingAction = 1;
			}
			if (((Integer) filter.get("filterClass")).intValue() == 23) {
				filterObject = constructSWFilterObject(filter, processingAction);
			} else if (((Integer) filter.get("filterClass")).intValue() == 40) {
				filterObject = constructRegistryKeyFilterObject(filter,processingAction);

			} else if (((Integer) filter.get("filterClass")).intValue() == 41) {
				filterObject = constructRegistryValueFilterObject(filter, processingAction);

			} else if (((Integer) filter.get("filterClass")).intValue() == 42) {
				filterObject = constructFileFilterObject(filter, processingAction);
			} else if (((Integer) filter.get("filterClass")).intValue() == 43) {
				filterObject = constructDiskSpaceFilterObject(filter, processingAction);
			} else if (((Integer) filter.get("filterClass")).intValue() == 44) {
				// For process checks ACTION 5 becomes kill action 1; the map's actionToPerform is
				// always 1 in constructProcessFilterObject.
				int killprocessaction = 0;
				if (action.intValue() == 5) {
					killprocessaction = 1;
				}
				filterObject = constructProcessFilterObject(filter, killprocessaction);
			} else if (((Integer) filter.get("filterClass")).intValue() == 45) {
				// Script checks take no processing action; constructScriptFilterObject fixes
				// actionToPerform at 0.
				filterObject = constructScriptFilterObject(filter);
			}
			//skip return if null
			if (filterObject != null)
			{
				filterList.add(filterObject);
			}

			if (action.intValue() == 1) {

				HashMap uninstallConfig = new HashMap();
				uninstallConfig.put("configName", "ACTION_CONFIG");
				Iterator uninstallDetailRows = filterDO.getRows("SWUninstallDetails",new Criteria(new Column("SWUninstallDetails", "FILTER_EXPRESSION_ID"),expID, QueryConstants.EQUAL));

				Boolean ignoreFailure = false;
				ArrayList uninstallConfigDetailsList = new ArrayList();
				HashMap uninstallFilter = new HashMap();
				uninstallFilter.put("actionType", "uninstallSoftwareConfig");
				ArrayList uninstallDetailsList = new ArrayList();

				while (uninstallDetailRows.hasNext()) {
					HashMap uninsDetails = new HashMap();
					Row uninstallRow = (Row) uninstallDetailRows.next();
					uninsDetails.put("softwareName", uninstallRow.get("SW_NAME"));
					uninsDetails.put("softwareVersion",uninstallRow.get("SW_VERSION"));
					uninsDetails.put("uninstallString",	uninstallRow.get("UNINSTALL_STRING"));
					uninsDetails.put("silentSwitch", uninstallRow.get("SILENT_SWITCH"));
					// The flag of the last uninstall row decides for the whole list.
					ignoreFailure = (Boolean) uninstallRow.get("IGNORE_FAILURE");
					uninstallDetailsList.add(uninsDetails);
				}
				uninstallFilter.put("uninstallDetails", uninstallDetailsList);
				uninstallConfigDetailsList.add(uninstallFilter);
				
				// An ignore flag of true gives actionToPerform 0, false gives 1; with no uninstall
				// rows the flag stays false and the value is 1.
				int processAction = 1;
				if(ignoreFailure){
					processAction = 0;
				}
				uninstallConfig.put("actionToPerform", processAction);
				uninstallConfig.put("details", uninstallConfigDetailsList);
				filterObject  = uninstallConfig;
				//skip return if null
				if (filterObject != null)
				{
					filterList.add(filterObject);
				}
			}
		}
		return filterList;
	}
	
	// To Construct JSON Structure for Filters from DO
	public JSONArray constructFilterJsonFromDO(int insType, DataObject filterDO) throws Exception {
		JSONArray filterList = new JSONArray();
		Iterator relRows = filterDO.getRows("SWPkgToFilterExpRel", new Criteria(new Column("SWPkgToFilterExpRel", "DEPLOYMENT_TYPE"),insType, QueryConstants.EQUAL));

		while (relRows.hasNext()) {
			Hashtable filter = new Hashtable();
			Row relRow = (Row) relRows.next();
			Long expID = (Long) relRow.get("FILTER_EXPRESSION_ID");
			Iterator filterCompExpRows = filterDO.getRows("FilterComponentExpr",new Criteria(new Column("FilterComponentExpr","FILTER_EXPRESSION_ID"),expID, QueryConstants.EQUAL));
			
			while (filterCompExpRows.hasNext()) {
				Row filterCompExpRow = (Row) filterCompExpRows.next();
				filter.put("filterClass", (Integer) filterCompExpRow.get("FILTER_CLASS_ID"));
				filter.put("filterValue", (String) filterCompExpRow.get("FILTER_COMP_VALUE"));
				filter.put("comparator", (Integer) filterCompExpRow.get("COMPARATOR"));
				Hashtable filterParams = new Hashtable();
				Iterator filterCompParamsRows = filterDO.getRows("FilterComponentParams", new Criteria(new Column("FilterComponentParams", "FILTER_COMP_EXPR_ID"),(Long) filterCompExpRow.get("FILTER_COMP_EXPR_ID"), QueryConstants.EQUAL));
				while (filterCompParamsRows.hasNext()) {
					Row filterCompParamsRow = (Row) filterCompParamsRows.next();
					String key = (String) filterCompParamsRow.get("FC_PARAM_NAME");
					String value = (String) filterCompParamsRow.get("FC_PARAM_VALUE");
					filterParams.put(key, value);
				}
				filter.put("filter_params", filterParams);
			}
			Integer action = (Integer) relRow.get("ACTION");
			JSONObject actionConfig = new JSONObject();

			int processingAction = 0;
			if (action.intValue() == 3) {
				processingAction = 1;
			}
			actionConfig.put("processing_action", processingAction);
			actionConfig.put("ACTION_TO_PERFORM",processingAction); 
			actionConfig.put("config_name", 501);
			if (((Integer) filter.get("filterClass")).intValue() == 23) {
				filterList.put(constructSWFilterJSON(filter, actionConfig));
			} else if (((Integer) filter.get("filterClass")).intValue() == 40) {
				filterList.put(constructRegistryKeyFilterJSON(filter, actionConfig));
			} else if (((Integer) filter.get("filterClass")).intValue() == 41) {
				filterList.put(constructRegistryValueFilterJSON(filter, actionConfig));
			} else if (((Integer) filter.get("filterClass")).intValue() == 42) {
				filterList.put(constructFileFilterJSON(filter, actionConfig));
			} else if (((Integer) filter.get("filterClass")).intValue() == 43) {
				filterList.put(constructDiskSpaceFilterJSON(filter, actionConfig));
			} else if (((Integer) filter.get("filterClass")).intValue() == 44) {
				int killprocessaction = 0;
				if (action.intValue() == 5) {
					killprocessaction = 1;
				}
				// Set before the builder runs because constructProcessFilterJSON keeps whatever
				// killprocess_action is already on the object.
				actionConfig.put("killprocess_action", killprocessaction);
				actionConfig.put("ACTION_TO_PERFORM",1);
				filterList.put(constructProcessFilterJSON(filter, actionConfig));
			} else if (((Integer) filter.get("filterClass")).intValue() == 45) {
				actionConfig.put("ACTION_TO_PERFORM",1);
				filterList.put(constructScriptFilterJSON(filter, actionConfig));
			}
			if (action.intValue() == 1) {

				JSONArray array = new JSONArray();
				JSONObject uninstallConfig = new JSONObject();
				Iterator uninstallDetailRows = filterDO.getRows(
						"SWUninstallDetails", new Criteria(new Column(
								"SWUninstallDetails", "FILTER_EXPRESSION_ID"),
								expID, QueryConstants.EQUAL));

				Boolean ignoreFailure = false;
				while (uninstallDetailRows.hasNext()) {
					JSONObject uninsDetails = new JSONObject();
					Row uninstallRow = (Row) uninstallDetailRows.next();
					uninsDetails.put("sw_name",(String) uninstallRow.get("SW_NAME"));
					uninsDetails.put("sw_version", (String) uninstallRow.get("SW_VERSION"));
					uninsDetails.put("un_ins_string", (String) uninstallRow.get("UNINSTALL_STRING"));
					uninsDetails.put("silent_switch", (String) uninstallRow.get("SILENT_SWITCH"));
					ignoreFailure = (Boolean) uninstallRow.get("IGNORE_FAILURE");
					array.put(uninsDetails);
				}
				// Same rule as in constructFilterArrayFromDO: a true ignore flag on the last row
				// gives 0, otherwise 1.
				int processAction = 1;
				if(ignoreFailure){
					processAction = 0;
				}
				uninstallConfig.put("action_type","uninstall_software_config");
				uninstallConfig.put("processing_action", processAction);
				uninstallConfig.put("config_name", 501);
				// Uses the key uninstalldetails, the same one constructActionConfigJSON writes for
				// uninstall action configs.
				uninstallConfig.put("uninstalldetails", array);
				filterList.put(uninstallConfig);
			}
		}
		return filterList;
	}
	
	/**
	 * Wraps the RegistryConfig detail list with name and action. A null list returns an empty map
	 * rather than null, so constructConfigArrayFromDO still adds it; failures become SyMException
	 * 1001.
	 */
	public HashMap constructRegistryObject(String configName,int processing_action,DataObject configDataDO) throws SyMException{
		HashMap regConfigMap = new HashMap();
		try{
			RegistryConfig regConfigObj = new RegistryConfig();
			ArrayList regConfigList = regConfigObj.populateConfigDetails(configDataDO);
			if(regConfigList==null){
				return regConfigMap;
			}
			regConfigMap.put("details", regConfigList);
			regConfigMap.put("configName", configName);
			regConfigMap.put("actionToPerform", processing_action);
			return regConfigMap;
		} catch(Exception e){
			out.log(Level.SEVERE, "Exception while creating registry config JSON", e);
			throw new SyMException(1001, "Exception while creating registry config JSON", e);
		}
	}

	/**
	 * Same shape as constructRegistryObject for path configs, including the empty map on a null
	 * list.
	 */
	public HashMap constructPathObject(String configName,int processing_action,DataObject configDataDO) throws SyMException{
		HashMap pathConfigMap = new HashMap();
		try{
			PathConfig pathConfigObj = new PathConfig();
			ArrayList pathConfigList = pathConfigObj.populateConfigDetails(configDataDO);
			if(pathConfigList==null){
				return pathConfigMap;
			}
			pathConfigMap.put("details", pathConfigList);
			pathConfigMap.put("configName", configName);
			pathConfigMap.put("actionToPerform", processing_action);
			return pathConfigMap;
		} catch(Exception e){
			out.log(Level.SEVERE, "Exception while creating path config JSON", e);
			throw new SyMException(1001, "Exception while creating path config JSON", e);
		}
	}
	
	/**
	 * Wraps service details; a null list returns null, so the caller skips the entry.
	 */
	public HashMap constructServiceObject(String configName,int processing_action,DataObject configDataDO) throws SyMException{
		HashMap serviceConfigMap = new HashMap();
		try{
			ServiceConfig serviceConfigObj = new ServiceConfig();
			ArrayList serviceConfigList = serviceConfigObj.populateConfigDetails(configDataDO);
			if(serviceConfigList==null){
				return null;
			}
			serviceConfigMap.put("details", serviceConfigList);
			serviceConfigMap.put("configName", configName);
			serviceConfigMap.put("actionToPerform", processing_action);
			return serviceConfigMap;
		} catch(Exception e){
			out.log(Level.SEVERE, "Exception while creating Service config JSON", e);
			throw new SyMException(1001, "Exception while creating Service config JSON", e);
		}
	}
	
	/**
	 * Wraps environment variable details; a null list returns null and the caller skips it.
	 */
	public HashMap constructEnvObject(String configName, int processing_action, DataObject configDataDO) throws SyMException{
		HashMap envConfigMap = new HashMap();
		try{
			EnvironmentConfig envConfigObj = new EnvironmentConfig();
			ArrayList envConfigDetailsList = envConfigObj.populateConfigDetails(configDataDO);
			if(envConfigDetailsList==null){
				return null;
			}
			envConfigMap.put("details", envConfigDetailsList);
			envConfigMap.put("configName", configName);
			envConfigMap.put("actionToPerform", processing_action);
			return envConfigMap;
		} catch(Exception e){
			out.log(Level.SEVERE, "Exception while creating EnvVariable config JSON", e);
			throw new SyMException(1001, "Exception while creating EnvVariable config JSON", e);
		}
	}
	 
	/**
	 * Wraps custom script details; a null list returns null and the caller skips it.
	 */
	public HashMap constructScriptObject(String configName, int processing_action, DataObject configDataDO) throws SyMException{
		HashMap scriptConfigMap = new HashMap();
		try{
			CustomScriptConfig scriptConfigObj = new CustomScriptConfig();
			ArrayList scriptConfigList = scriptConfigObj.populateConfigDetails(configDataDO);
			if(scriptConfigList==null){
				return null;
			}
			scriptConfigMap.put("details", scriptConfigList);
			scriptConfigMap.put("configName", configName);
			scriptConfigMap.put("actionToPerform", processing_action);
			return scriptConfigMap;
		} catch(Exception e){
			out.log(Level.SEVERE, "Exception while creating C.Script config JSON", e);
			throw new SyMException(1001, "Exception while creating C.script config JSON", e);
		}
	}
	
	/**
	 * Wraps file and folder details; a null list returns an empty map, which the caller still
	 * adds.
	 */
	public HashMap constructFileFolderObject(String configName, int processing_action, DataObject configDataDO) throws SyMException{
		
		HashMap fileFolderConfigMap = new HashMap();
		try{
			FileFolderConfig fileFolderConfigObj = new FileFolderConfig();
			ArrayList fileFolderConfigList = fileFolderConfigObj.populateConfigDetails(configDataDO);
			if(fileFolderConfigList==null){
				return fileFolderConfigMap;
			}
			fileFolderConfigMap.put("details", fileFolderConfigList);
			fileFolderConfigMap.put("configName", configName);
			fileFolderConfigMap.put("actionToPerform", processing_action);
			return fileFolderConfigMap;
		} catch(Exception e){
			out.log(Level.SEVERE, "Exception while creating FileFolder config JSON", e);
			throw new SyMException(1001, "Exception while creating FileFolder config JSON", e);
		}
	}
	
	/**
	 * Wraps shortcut details; a null list returns an empty map, which the caller still adds.
	 */
	public HashMap constructShortcutObject(String configName, int processing_action, DataObject configDataDO) throws SyMException{
		
		HashMap shortcutConfigMap = new HashMap();
		try{
			ShortcutConfig shortcutConfigObj = new ShortcutConfig();
			ArrayList shortcutConfigList = shortcutConfigObj.populateConfigDetails(configDataDO);
			if(shortcutConfigList==null){
				return shortcutConfigMap;
			}
			shortcutConfigMap.put("details", shortcutConfigList);
			shortcutConfigMap.put("configName", configName);
			shortcutConfigMap.put("actionToPerform", processing_action);
			return shortcutConfigMap;
		} catch(Exception e){
			out.log(Level.SEVERE, "Exception while creating shortcut config JSON", e);
			throw new SyMException(1001, "Exception while creating shortcut config JSON", e);
		}
	}
	
	// Action Config Filter Object Creation
		public HashMap constructSWFilterObject(Hashtable filter, int processingAction){
			HashMap swFilterObject = new HashMap();
			swFilterObject.put("actionToPerform", processingAction);
			swFilterObject.put("configName", "ACTION_CONFIG");
			ArrayList swDetailsList = new ArrayList();
			HashMap swFilter = new HashMap();
			swFilter.put("actionType", "softwareCheck");
			swFilter.put("softwareName", filter.get("filterValue"));
			swFilter.put("softwareNameComp", filter.get("comparator"));
			Hashtable filterParams = (Hashtable)filter.get("filter_params");
			swFilter.put("softwareVersion", filterParams.get("sw_Version"));
			swFilter.put("softwareVersionComp", filterParams.get("sw_Version_Comp"));
			swDetailsList.add(swFilter);
			swFilterObject.put("details", swDetailsList);
			return swFilterObject;
		}
		
		/**
		 * Builds a registryKeyCheck detail from the header_key, sub_key and value_name parameters.
		 */
		public HashMap constructRegistryKeyFilterObject(Hashtable filter, int processingAction){
			HashMap regFilterObject = new HashMap();
			regFilterObject.put("actionToPerform", processingAction);
			regFilterObject.put("configName", "ACTION_CONFIG");	
			ArrayList regDetailsList = new ArrayList();
			HashMap regFilter = new HashMap();
			regFilter.put("actionType", "registryKeyCheck");
			Hashtable filterParams = (Hashtable)filter.get("filter_params");
			regFilter.put("headerKey", filterParams.get("header_key"));
			regFilter.put("subKey", filterParams.get("sub_key"));
			regFilter.put("valueName", filterParams.get("value_name"));
			regDetailsList.add(regFilter);
			regFilterObject.put("details", regDetailsList);
			return regFilterObject;
		}
		
		/**
		 * Builds a registryValueCheck detail; data_type must be numeric text, as it is parsed with
		 * Integer.parseInt and turned into its name by SWPrePostActionConfig.getDataTypeinStr.
		 */
		public HashMap constructRegistryValueFilterObject(Hashtable filter, int processingAction){
			HashMap regKeyFilterObject = new HashMap();
			regKeyFilterObject.put("actionToPerform", processingAction);
			regKeyFilterObject.put("configName", "ACTION_CONFIG");
			ArrayList regKeyDetailsList = new ArrayList();
			HashMap registryKeyFilter = new HashMap();
			registryKeyFilter.put("actionType", "registryValueCheck");
			Hashtable filterParams = (Hashtable)filter.get("filter_params");
			registryKeyFilter.put("headerKey", filterParams.get("header_key"));
			registryKeyFilter.put("subKey", filterParams.get("sub_key"));
			registryKeyFilter.put("valueName", filterParams.get("value_name"));
			SWPrePostActionConfig actionConfig = new SWPrePostActionConfig();
			int dataType = Integer.parseInt(filterParams.get("data_type").toString());
			registryKeyFilter.put("dataType", actionConfig.getDataTypeinStr(dataType));
			registryKeyFilter.put("comparator", filterParams.get("comparator"));
			registryKeyFilter.put("regValueToCompare", filterParams.get("reg_value_to_compare"));
			regKeyDetailsList.add(registryKeyFilter);
			regKeyFilterObject.put("details", regKeyDetailsList);
			return regKeyFilterObject;
		}
		
		/**
		 * Builds a fileFolderCheck detail: the path is the component value and pathType the
		 * ff_type parameter.
		 */
		public HashMap constructFileFilterObject(Hashtable filter, int processingAction){
			HashMap fileFilterObject = new HashMap();
			fileFilterObject.put("actionToPerform", processingAction);
			fileFilterObject.put("configName", "ACTION_CONFIG");
			ArrayList fileDetailsList = new ArrayList();
			HashMap fileFilter = new HashMap();
			fileFilter.put("actionType", "fileFolderCheck");
			fileFilter.put("path", filter.get("filterValue"));
			Hashtable filterParams = (Hashtable)filter.get("filter_params");
			fileFilter.put("pathType", filterParams.get("ff_type"));
			fileDetailsList.add(fileFilter);
			fileFilterObject.put("details", fileDetailsList);
			return fileFilterObject;
		}
		
		/**
		 * Builds a diskSpaceCheck detail: the required space is the component value and the drive
		 * the drive_letter parameter.
		 */
		public HashMap constructDiskSpaceFilterObject(Hashtable filter, int processingAction){
			HashMap diskFilterObject = new HashMap();
			diskFilterObject.put("actionToPerform", processingAction);
			diskFilterObject.put("configName", "ACTION_CONFIG");
			ArrayList diskDetailsList = new ArrayList();
			HashMap discSpaceFilter = new HashMap();
			discSpaceFilter.put("actionType", "diskSpaceCheck");
			discSpaceFilter.put("requiredSpace", filter.get("filterValue"));
			Hashtable filterParams = (Hashtable)filter.get("filter_params");
			discSpaceFilter.put("diskDrive", filterParams.get("drive_letter"));
			diskDetailsList.add(discSpaceFilter);
			diskFilterObject.put("details", diskDetailsList);
			return diskFilterObject;
		}
		
		/**
		 * Builds a killProcessConfig detail; actionToPerform is fixed at 1 and the caller's
		 * killProcessAction (1 only for ACTION 5) goes into the detail.
		 */
		public HashMap constructProcessFilterObject(Hashtable filter, int killProcessAction){
			HashMap processFilterObject = new HashMap();
			processFilterObject.put("actionToPerform", 1);
			processFilterObject.put("configName", "ACTION_CONFIG");
			ArrayList processDetailsList = new ArrayList();
			HashMap processFilter = new HashMap();
			processFilter.put("actionType", "killProcessConfig");
			processFilter.put("processName", filter.get("filterValue"));
			processFilter.put("killProcessAction", killProcessAction);
			processDetailsList.add(processFilter);
			processFilterObject.put("details", processDetailsList);
			return processFilterObject;
		}
		
		/**
		 * Turns a script check into a custom script config map named after config 121, the same
		 * name the configuration path gets from getConfigName. The command is script_name, a space
		 * and arguments; the component value becomes exitCodes. The other fields are fixed:
		 * command line execution, run once, no logging, credential option 1.
		 */
		public HashMap constructScriptFilterObject(Hashtable filter){
			HashMap scriptFilterObject = new HashMap();
			scriptFilterObject.put("actionToPerform", 0);
			scriptFilterObject.put("configName", SYMConfigUtil.getConfigName(121));
			ArrayList scriptDetailsList = new ArrayList();
			HashMap scriptConfig = new HashMap();
			Hashtable filterParams = (Hashtable) filter.get("filter_params");
			scriptConfig.put("command", filterParams.get("script_name") + " " + filterParams.get("arguments"));
			scriptConfig.put("exitCodes", filter.get("filterValue"));
			scriptConfig.put("executionType", "commandLine");
			scriptConfig.put("execCount", 0);
			scriptConfig.put("enableLogging", false);
			scriptConfig.put("useCredential", 1);
			scriptConfig.put("execFrequency", "once");
			scriptConfig.put("execExpTime", new String());
			scriptDetailsList.add(scriptConfig);
			scriptFilterObject.put("details", scriptDetailsList);
			return scriptFilterObject;
		}
	
	//ActionConfig Filter Json Creation
	public JSONObject constructSWFilterJSON(Hashtable filter, JSONObject swFilter)
			throws JSONException {
		swFilter.put("config_id", 501);
		swFilter.put("CONFIG_NAME", "ACTION_CONFIG");
		swFilter.put("action_config_type", 0);
		swFilter.put("action_type", "software_filter");
		swFilter.put("sw_name", filter.get("filterValue"));
		swFilter.put("sw_name_comp", filter.get("comparator"));
		Hashtable filterParams = (Hashtable)filter.get("filter_params");
		swFilter.put("sw_version", filterParams.get("sw_Version"));
		swFilter.put("sw_version_comp", filterParams.get("sw_Version_Comp"));
		swFilter.put("action", filter.get("action"));
		return swFilter;
	}
	/**
	 * Adds registry key check fields to the given object and returns it, using the form name
	 * registry_exits_filter that constructFilters accepts.
	 */
	public JSONObject constructRegistryKeyFilterJSON(Hashtable filter, JSONObject registryKeyFilter) throws JSONException {
		registryKeyFilter.put("config_id", 501);
		registryKeyFilter.put("CONFIG_NAME", "ACTION_CONFIG");
		registryKeyFilter.put("action_config_type", 0);
		registryKeyFilter.put("action_type", "registry_exits_filter");
		Hashtable filterParams = (Hashtable) filter.get("filter_params");
		registryKeyFilter.put("header_key", filterParams.get("header_key"));
		registryKeyFilter.put("sub_key", filterParams.get("sub_key"));
		registryKeyFilter.put("value_name", filterParams.get("value_name"));
		registryKeyFilter.put("action", filter.get("action"));
		return registryKeyFilter;
	}
	/**
	 * Adds registry value check fields to the given object and returns it; data_type stays as
	 * stored text, whereas the map form converts it to a name.
	 */
	public JSONObject constructRegistryValueFilterJSON(Hashtable filter, JSONObject registryKeyFilter) throws JSONException {
		registryKeyFilter.put("config_id", 501);
		registryKeyFilter.put("CONFIG_NAME", "ACTION_CONFIG");
		registryKeyFilter.put("action_config_type", 0);
		registryKeyFilter.put("action_type", "registry_check_filter");
		Hashtable filterParams = (Hashtable)filter.get("filter_params");
		registryKeyFilter.put("header_key", filterParams.get("header_key"));
		registryKeyFilter.put("sub_key", filterParams.get("sub_key"));
		registryKeyFilter.put("value_name", filterParams.get("value_name"));
		registryKeyFilter.put("data_type", filterParams.get("data_type"));
		registryKeyFilter.put("comparator", filterParams.get("comparator"));
		registryKeyFilter.put("reg_value_to_compare", filterParams.get("reg_value_to_compare"));
		registryKeyFilter.put("action", filter.get("action"));
		return registryKeyFilter;
	}
	/**
	 * Adds file or folder check fields, mapping the ff_type parameter back to the form key
	 * path_type.
	 */
	public JSONObject constructFileFilterJSON(Hashtable filter, JSONObject fileFilter) throws JSONException {
		fileFilter.put("config_id", 501);
		fileFilter.put("CONFIG_NAME", "ACTION_CONFIG");
		fileFilter.put("action_config_type", 0);
		fileFilter.put("action_type", "ff_filter");
		fileFilter.put("ff_path", filter.get("filterValue"));
		Hashtable filterParams = (Hashtable)filter.get("filter_params");
		fileFilter.put("path_type", filterParams.get("ff_type"));
		fileFilter.put("action", filter.get("action"));
		return fileFilter;
	}
	
	/**
	 * Adds disk space check fields, mapping drive_letter back to the form key disk_letter; no
	 * action key is written for this kind.
	 */
	public JSONObject constructDiskSpaceFilterJSON(Hashtable filter, JSONObject discSpaceFilter) throws JSONException {
		discSpaceFilter.put("config_id", 501);
		discSpaceFilter.put("CONFIG_NAME", "ACTION_CONFIG");
		discSpaceFilter.put("action_config_type", 0);
		discSpaceFilter.put("action_type", "diskspace_check_filter");
		discSpaceFilter.put("required_space", filter.get("filterValue"));
		Hashtable filterParams = (Hashtable)filter.get("filter_params");
		discSpaceFilter.put("disk_letter", filterParams.get("drive_letter"));
		return discSpaceFilter;
	}
	
	/**
	 * Adds process check fields with action_config_type 2, the value getActionConfigType gives
	 * kill_process_config. killprocess_action is written back with the value already on the
	 * object, so the caller must set it first.
	 */
	public JSONObject constructProcessFilterJSON(Hashtable filter, JSONObject processFilter) throws JSONException {
		processFilter.put("config_id", 501);
		processFilter.put("CONFIG_NAME", "ACTION_CONFIG");
		processFilter.put("action_config_type", 2);
		processFilter.put("action_type", "kill_process_config");
		processFilter.put("process_name", filter.get("filterValue"));
		processFilter.put("killprocess_action", processFilter.get("killprocess_action"));
		return processFilter;
	}
	
	/**
	 * Builds a new custom script JSON object (config 121, SCRIPT_OPERATION 4) instead of filling
	 * the one passed in; only processing_action is copied from it. Operation 4 is the command
	 * branch that constructScriptJSON reads, and COMMAND_LINE joins script_name and arguments with
	 * a space.
	 */
	public JSONObject constructScriptFilterJSON(Hashtable filter, JSONObject scriptFilter) throws JSONException {
		JSONObject scriptConfig = new JSONObject();
		Hashtable filterParams = (Hashtable) filter.get("filter_params");
		scriptConfig.put("config_name", 121);
		scriptConfig.put("processing_action", scriptFilter.get("processing_action"));
		scriptConfig.put("SCRIPT_OPERATION", 4);
		scriptConfig.put("COMMAND_LINE", filterParams.get("script_name") + " " + filterParams.get("arguments"));
		scriptConfig.put("SCRIPT_MUL_EXIT_CODE", filter.get("filterValue"));
		scriptConfig.put("EXIT_CODE", 0);
		scriptConfig.put("FILE_NAMES", new String[0]);
		scriptConfig.put("FILE_PATHS", new String[0]);
		scriptConfig.put("FILE_UPLOAD", "");
		scriptConfig.put("FOLDER_NAME", "");
		scriptConfig.put("SCRIPT_EXEC_TYPE", 1);
		scriptConfig.put("SCRIPT_EXEC_COUNT", 0);
		scriptConfig.put("ENABLE_LOGGING", false);
		scriptConfig.put("SHOW_SCRIPT_UI", false);
		return scriptConfig;
	}
	
	/**
	 * Loads a package's filter expressions with their components and parameters through left
	 * joins, so an expression without components still returns its relation row. The optional
	 * criteria are ANDed to the package id. Only the id columns, FILTER_CLASS_ID and the parameter
	 * names and values are selected, so the rows hold no component value, comparator or relation
	 * ACTION. On failure the query and exception are logged and null is returned.
	 */
	public DataObject getFilterExpressionDO(long packageId,Criteria customCriteria){
		String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SWPkgToFilterExpRel"));
		try{
			Join filterExpression = new Join("SWPkgToFilterExpRel", "FilterExpression",new String[] { "FILTER_EXPRESSION_ID" }, new String[] { "FILTER_EXPRESSION_ID" }, Join.LEFT_JOIN);
			Join filterCompExpr = new Join("FilterExpression", "FilterComponentExpr",new String[] { "FILTER_EXPRESSION_ID" }, new String[] { "FILTER_EXPRESSION_ID" }, Join.LEFT_JOIN);
			Join filterCompParams = new Join("FilterComponentExpr","FilterComponentParams", new String[] { "FILTER_COMP_EXPR_ID" }, new String[] { "FILTER_COMP_EXPR_ID" }, Join.LEFT_JOIN);
			selectQuery.addJoin(filterExpression);
			selectQuery.addJoin(filterCompExpr);
			selectQuery.addJoin(filterCompParams);
			selectQuery.addSelectColumn(new Column("SWPkgToFilterExpRel", "FILTER_EXPRESSION_ID"));
			selectQuery.addSelectColumn(new Column("FilterExpression","FILTER_EXPRESSION_ID"));
			selectQuery.addSelectColumn(new Column("FilterComponentExpr","FILTER_COMP_EXPR_ID"));
			selectQuery.addSelectColumn(new Column("FilterComponentExpr","FILTER_CLASS_ID"));
			selectQuery.addSelectColumn(new Column("FilterComponentParams","FILTER_COMP_EXPR_ID"));
			selectQuery.addSelectColumn(new Column("FilterComponentParams","FC_PARAM_NAME"));
			selectQuery.addSelectColumn(new Column("FilterComponentParams","FC_PARAM_VALUE"));
			Criteria cri = new Criteria(new Column("SWPkgToFilterExpRel", "PACKAGE_ID"),packageId , QueryConstants.EQUAL);
			if(customCriteria != null) {
				cri = cri.and(customCriteria);
			}
			selectQuery.setCriteria(cri);
			return SyMUtil.getPersistence().get(selectQuery);
		}catch(Exception e){
			out.log(Level.FINEST,"{0}->{1}() Query", new Object[]{className,methodName, selectQuery});
			out.log(Level.SEVERE,"{0}->{1}() Exception: {2}", new Object[]{className,methodName,e});
			return null;
		}
	}
	
	/**
	 * Returns the package's collection id, or 0 when no SWPkgPrePostCollnRel row exists or the
	 * lookup fails.
	 */
	public Long getCollectionIdFromPkgId(Long pkgId){
		long collectionID = 0L;
		
		try {
			DataObject resultDO = getSWPkgDO(pkgId);
			if (!resultDO.isEmpty()) {
				collectionID =  (Long) resultDO.getFirstValue("SWPkgPrePostCollnRel", "COLLECTION_ID");
			}
		} catch (DataAccessException exp) {
			out.log(Level.WARNING, "DataAccessException while viewing collection...", exp);
		} catch (Exception exp) {
			out.log(Level.WARNING, "Exception while viewing collection...", exp);
		}
		return collectionID;
	}
	
	
	/**
	 * Loads the package row together with its SWPkgPrePostCollnRel row; the inner join makes the
	 * DO empty when no link exists. Returns null if the query fails.
	 */
	public DataObject getSWPkgDO(long pkgId){
		DataObject resultDO = null;
		try {
			String baseTableName = "SWPackage";
			Table baseTable = Table.getTable(baseTableName);
			SelectQuery query = new SelectQueryImpl(baseTable);

			query.addJoin(new Join(baseTableName, "SWPkgPrePostCollnRel", new String[] { "PACKAGE_ID" }, new String[] { "PACKAGE_ID" }, Join.INNER_JOIN));

			Column resCol = Column.getColumn("SWPackage", "PACKAGE_ID");
			Criteria cri = new Criteria(resCol, pkgId, QueryConstants.EQUAL);

			query.setCriteria(cri);
			query.addSelectColumn(new Column("SWPackage", "PACKAGE_ID"));
			query.addSelectColumn(new Column("SWPkgPrePostCollnRel", "PACKAGE_ID"));
			query.addSelectColumn(new Column("SWPkgPrePostCollnRel", "COLLECTION_ID"));
			resultDO =  SyMUtil.getPersistence().get(query);
		} catch (DataAccessException exp) {
			out.log(Level.WARNING, "DataAccessException while viewing collection...", exp);
		} catch (Exception exp) {
			out.log(Level.WARNING, "Exception while viewing collection...", exp);
		}
		
		return resultDO;
		
	}
	
	/**
	 * Removes the package's pre/post setup. When a collection link exists, its action config
	 * FILTER_IDs are read, the collection request is sent with code 6, and afterwards those Filter
	 * rows and the link rows are deleted. Without a link, only the link delete runs, which matches
	 * nothing. Errors from the persistence calls propagate to the caller.
	 */
	public void deleteConfigs(long packageID) throws Exception{
		
		Object[] filterColumnValues = null;
		Criteria criteria = new Criteria(Column.getColumn("SWPkgPrePostCollnRel", "PACKAGE_ID"), packageID, QueryConstants.EQUAL);
		DataObject swCollnDobj = SyMUtil.getPersistence().get("SWPkgPrePostCollnRel", criteria);
		if (!swCollnDobj.isEmpty()) {
			Row swCollnRow = swCollnDobj.getRow("SWPkgPrePostCollnRel");
			Long collectionId = (Long) swCollnRow.get("COLLECTION_ID");
			String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
			Properties props = new Properties();
			props.put("collectionId", collectionId);
			props.put("userName", loginName);
			props.put("isSWPkgPrePostConfig", true);
			// The id lookup runs before the request; it needs the Collection, CfgDataToCollection,
			// ConfigData and ActionConfigToFilterRel rows to still join.
			filterColumnValues = getActionConfigFilterId(collectionId);
			ConfigRequestHandler crh = new ConfigRequestHandler();
			props = crh.handleRequest(6, props);
		}
		
		// A null result from getActionConfigFilterId, for no action configs or a failed lookup,
		// skips the Filter delete.
		if(filterColumnValues != null && filterColumnValues.length > 0){
			SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("Filter", "FILTER_ID"), filterColumnValues, QueryConstants.IN));
		}
		SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("SWPkgPrePostCollnRel", "PACKAGE_ID"), packageID, QueryConstants.EQUAL));
	}

	/**
	 * Collects the FILTER_IDs linked to config data with CONFIG_ID 501 in the given collection,
	 * following Collection, CfgDataToCollection, ConfigData and ActionConfigToFilterRel by inner
	 * joins. Returns null when nothing matches or the query fails.
	 */
	private Object[] getActionConfigFilterId(Long collectionId) {
		try {
			String baseTableName = "Collection";
			Table baseTable = Table.getTable(baseTableName);
			SelectQuery query = new SelectQueryImpl(baseTable);
			query.addJoin(new Join(baseTableName, "CfgDataToCollection", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("ConfigData", "ActionConfigToFilterRel", new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN));
			Column resCol = Column.getColumn("ConfigData", "CONFIG_ID");
			Criteria cri = new Criteria(resCol, Integer.valueOf(501), QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
			query.setCriteria(cri);
			query.addSelectColumn(new Column("ActionConfigToFilterRel", "CONFIG_DATA_ID"));
			query.addSelectColumn(new Column("ActionConfigToFilterRel", "FILTER_ID"));
			DataObject resultDO = null;
			resultDO = SyMUtil.getPersistence().get(query);
			if(resultDO.isEmpty()){
				return null;
			}
			Iterator rows =resultDO.getRows("ActionConfigToFilterRel");
			Object[] columnValues = DBUtil.getColumnValues(rows, "FILTER_ID");
			return columnValues;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	// To Construct JSON Structure for Configurations from DO
		public JSONArray constructConfigJsonFromDO(int insType, DataObject filterDO) throws Exception {
			JSONArray configJsonArray = new JSONArray();
			Iterator relRows = filterDO.getRows("SWPkgPrePostConfigRel", new Criteria(new Column("SWPkgPrePostConfigRel", "DEPLOYMENT_TYPE"), insType, QueryConstants.EQUAL));

			while (relRows.hasNext()) {
				Row relRow = (Row) relRows.next();
				Long configDataID = (Long) relRow.get("CONFIG_DATA_ID");
				int processing_action = (Integer) relRow.get("DEPLOYMENT_ACTION");
				Criteria configDataIdCrit = new Criteria(new Column("ConfigData", "CONFIG_DATA_ID"), configDataID, QueryConstants.EQUAL);
				DataObject configdataDO = SyMUtil.getPersistence().get("ConfigData", configDataIdCrit);
				Row configRow = configdataDO.getRow("ConfigData");
				int configID = ((Integer) configRow.get("CONFIG_ID")).intValue();
				// query to retrieve config data for the given config data id.
				SelectQuery query = ConfigQueryUtil.getConfigDataQuery(configID);
				query.setCriteria(configDataIdCrit);
				query.addSelectColumn(new Column(null, "*"));
				DataObject configDataDO = SyMUtil.getPersistence().get(query);
				if (configID == 114) {
					configJsonArray.put(constructShortcutJSON(configID, processing_action, configDataDO));
				} else if (configID == 130) {
					configJsonArray.put(constructFileFolderJSON(configID, processing_action, configDataDO));
				} else if (configID == 110) {
					configJsonArray.put(constructRegistryJSON(configID, processing_action, configDataDO));
				} else if (configID == 121) {
					configJsonArray.put(constructScriptJSON(configID, processing_action, configDataDO));
				} else if (configID == 104) {
					configJsonArray.put(constructPathJSON(configID, processing_action, configDataDO));
				} else if (configID == 105) {
					configJsonArray.put(constructEnvJSON(configID, processing_action, configDataDO));
				} else if (configID == 501) {
					configJsonArray.put(constructActionConfigJSON(configID, processing_action, configDataDO));
				}
				else if (configID == 123) {
					configJsonArray.put(constructServiceJSON(configID, processing_action, configDataDO));
				}
				
			}
			return configJsonArray;
		}

		
		/**
		 * Flattens the ShortcutConfig rows into one object, so with several rows the last one
		 * wins. Location 27 adds CUSTOM_LOCATION_PATH. For operation 1 the ShortcutPropsConfig row
		 * with the same SC_CONFIG_ID adds target, arguments, start folder, comment, key, window
		 * and admin settings. The stored icon path is returned as EXISTING_ICON_FILE_PATH with its
		 * file name as EXISTING_ICON_NAME, while ICON_FILE_PATH and ICON_NAME are blanked; the
		 * stored ICON_NAME must not be null.
		 */
		public JSONObject constructShortcutJSON(int configID, int processing_action, DataObject configDataDO) throws SyMException{
			
			JSONObject shortcutConfig = new JSONObject();
			try{
				shortcutConfig.put("config_name", configID);
				shortcutConfig.put("processing_action", processing_action);
				Iterator iterator = configDataDO.getRows("ShortcutConfig");
				
				while(iterator.hasNext()){
					Row row = (Row) iterator.next();
					Object scConfigID = row.get("SC_CONFIG_ID");
					shortcutConfig.put("SC_NAME", row.get("SC_NAME"));
					// SC_LOCATION is compared as text, so an Integer 27 and the string 27 both
					// match.
					String location = row.get("SC_LOCATION").toString();
					shortcutConfig.put("SC_LOCATION", location);
					if(location.equals("27")){
						shortcutConfig.put("CUSTOM_LOCATION_PATH", row.get("CUSTOM_LOCATION_PATH").toString());
					}
					shortcutConfig.put("SC_OPERATION", row.get("SC_OPERATION"));
					shortcutConfig.put("SC_TYPE", row.get("SC_TYPE"));
					
					int operation = (Integer)row.get("SC_OPERATION");
					if(operation == 1){
						// A template row with only SC_CONFIG_ID set is used to look up the
						// matching props row in the DO.
						row = new Row("ShortcutPropsConfig");
						row.set("SC_CONFIG_ID", scConfigID);
						row = configDataDO.getRow("ShortcutPropsConfig", row);
						shortcutConfig.put("SC_TARGET", row.get("SC_TARGET"));
						shortcutConfig.put("SC_TARGET_ARGS", row.get("SC_TARGET_ARGS"));
						shortcutConfig.put("START_IN_FOLDER", row.get("START_IN_FOLDER"));
						shortcutConfig.put("SC_COMMENT", row.get("SC_COMMENT"));
						String filepath=(String)row.get("ICON_NAME");
						
						shortcutConfig.put("ICON_FILE_PATH","");
						shortcutConfig.put("ICON_NAME","");
						shortcutConfig.put("EXISTING_ICON_FILE_PATH", filepath);
						shortcutConfig.put("IS_OLD_FILE", 1);
						
						// An empty stored path gives an empty icon name without asking the file
						// access API.
						if(filepath.equals("")){
							shortcutConfig.put("EXISTING_ICON_NAME", filepath);
							
						}
						else {
							String fileName=ApiFactory.getFileAccessAPI().getFileName(DCMetaDataUtil.getInstance().getClientDataParentDir()+File.separator+filepath);
							shortcutConfig.put("EXISTING_ICON_NAME", fileName);
						}
						
						shortcutConfig.put("SC_KEY", row.get("SC_KEY"));
						shortcutConfig.put("RUN_WINDOW", row.get("RUN_WINDOW"));
						shortcutConfig.put("RUN_AS_ADMIN", row.get("RUN_AS_ADMIN"));
						out.log(Level.FINEST,"JsonObject constructed from the ShortcutPropsConfig");
					}
				}
				
				return shortcutConfig;
			}
			catch(Exception e){
				out.log(Level.SEVERE, "Exception while creating shortcut config JSON", e);
				   throw new SyMException(1001, "Exception while creating shortcut config JSON", e);
			}
		}
		
		
		/**
		 * Flattens the DCFileFolderConfig rows into one object, taking action, operation and
		 * source type from each row and fixed true strings for the INCLUDE_* and CONTINUE_ONERROR
		 * options. Source rows for each item come from DCFFConfigSrcDetails. Operation 12 lists
		 * every source file with its id; 7, 8, 9 and 13 use only the first source row. httpList is
		 * shared by all rows, so the file lists of several operation 12 rows accumulate.
		 */
		public JSONObject constructFileFolderJSON(int configID, int processing_action, DataObject configDataDO) throws SyMException{
			JSONObject fileFolderConfig = new JSONObject();
			ArrayList<JSONObject> httpList = new ArrayList<JSONObject>();
			try{
				fileFolderConfig.put("config_name", configID);
				fileFolderConfig.put("processing_action", processing_action);
				Iterator iterator = configDataDO.getRows("DCFileFolderConfig");
				while(iterator.hasNext()){
					Row row = (Row) iterator.next();
					row.get("CONFIG_DATA_ITEM_ID");
					fileFolderConfig.put("ACTION",row.get("ACTION"));
					int action = (Integer)row.get("ACTION");
					// The item id is sent as a string rather than a number.
					fileFolderConfig.put("CONFIG_DATA_ITEM_ID",String.valueOf(row.get("CONFIG_DATA_ITEM_ID")));
					fileFolderConfig.put("ACTION_EXTN",row.get("OPERATION"));
					fileFolderConfig.put("SOURCE_TYPE", row.get("SOURCE_TYPE"));
					fileFolderConfig.put("INCLUDE_SUBFOLDERS","true");
					fileFolderConfig.put("CONTINUE_ONERROR","true");
					fileFolderConfig.put("INCLUDE_READONLY","true");
					fileFolderConfig.put("INCLUDE_HIDDEN","true");
					fileFolderConfig.put("INCLUDE_SYSTEM","true");

					Criteria criteria1 = new Criteria(Column.getColumn("DCFFConfigSrcDetails", "CONFIG_DATA_ITEM_ID"), row.get("CONFIG_DATA_ITEM_ID"), QueryConstants.EQUAL);
					ArrayList dcFileFolderConfigSrcDetailsList = ConfigurationUtil.getInstance().getDCFFConfigRowList(configDataDO, criteria1);
					out.log(Level.FINE,this.className + "dcFileFolderConfigSrcDetailsList ........ " + dcFileFolderConfigSrcDetailsList + " criteria1 " + criteria1);
					
					String destFile=(String)row.get("DEST_FILE");
					String destFolder=(String)row.get("DEST_FOLDER");
					int actionExtn=(Integer)row.get("OPERATION");
					// Operation 12 writes HTTP_FILE_LIST only when at least one file exists, and
					// HTTP_FILE_LIST_EXIST tells the form which case applies.
					if (actionExtn == 12) {
						int fileLength = dcFileFolderConfigSrcDetailsList.size();
						String fileNameList=null;
						for (int i=0; i<fileLength; i++)
						{
							JSONObject httpFileJson = new JSONObject();
							Row dcFileFolderConfigSrcDetailsRow=(Row) dcFileFolderConfigSrcDetailsList.get(i);
							httpFileJson.put("fileId",String.valueOf(dcFileFolderConfigSrcDetailsRow.get("FILE_ID")));
							httpFileJson.put("fileName", dcFileFolderConfigSrcDetailsRow.get("SRC_FILE"));
							httpList.add(httpFileJson);
						}
						if (fileLength > 0)
						{
							fileFolderConfig.put("HTTP_FILE_LIST_EXIST", true);
							fileFolderConfig.put("HTTP_FILE_LIST", httpList);
						}
						else
						{
							fileFolderConfig.put("HTTP_FILE_LIST_EXIST", false);
						}
						
						fileFolderConfig.put("FILE_UPLOAD", "");
						fileFolderConfig.put("REMOVE_FILES", "");
						fileFolderConfig.put("DEST_FOLDER", destFolder);
						fileFolderConfig.put("FILE_UPLOAD_FOLDER_NAME", "");
					}
					else if (dcFileFolderConfigSrcDetailsList != null && dcFileFolderConfigSrcDetailsList.size() > 0) {
						Row dcFileFolderConfigSrcDetailsRow = (Row)dcFileFolderConfigSrcDetailsList.get(0);
						String srcFile=(String)dcFileFolderConfigSrcDetailsRow.get("SRC_FILE");
						String srcFolder=(String)dcFileFolderConfigSrcDetailsRow.get("SRC_FOLDER");
						out.log(Level.FINE,this.className + " \nSource File----->"+srcFile+"Destination File------>"+destFile);
						out.log(Level.FINE,this.className + " \nSource Folder----->"+srcFolder+"Destination Folder------->"+destFolder);
						if(actionExtn==7){
							fileFolderConfig.put("SRC_FILE", srcFile);
						}
						else if(actionExtn==8){
							fileFolderConfig.put("SRC_FOLDER", srcFolder); 
						}
						else if(actionExtn==9){
							srcFile=srcFolder.concat("\\*").concat(srcFile);
							fileFolderConfig.put("SRC_FILE", srcFile);
						}
						else if(actionExtn==13){
							out.log(Level.FINE,this.className + " DCFFCONFIGSRCDETAILS.SRC_FILE .............."+srcFile);
							fileFolderConfig.put("SRC_FILE", srcFile);
							fileFolderConfig.put("FOLDER_ZIP_FILE_NAME", srcFile);
							fileFolderConfig.put("DEST_FOLDER", destFolder);
							fileFolderConfig.put("IS_OLD_ZIP_FILE", 1);
						}      
					}
				}
				return fileFolderConfig;
			}
			catch(Exception e){
				out.log(Level.SEVERE, "Exception while creating FileFolder config JSON", e);
				   throw new SyMException(1001, "Exception while creating FileFolder config JSON", e);
			}
		}
		
		
		/**
		 * Flattens the custom registry tables into one object. CUSTOM_REGISTRY_TYPE is 1 when key
		 * or value tables are present and 2 when an import file table is present, the later check
		 * winning. Value rows are read first and key rows second, so a key row's HEADER_KEY,
		 * SUB_KEY and REG_ACTION override a value row's. The placeholder -- in name or data
		 * becomes an empty string, as does null data.
		 */
		public JSONObject constructRegistryJSON(int configID, int processing_action, DataObject configDataDO) throws SyMException{
			JSONObject regConfig = new JSONObject();
			try{
				regConfig.put("config_name", configID);
				regConfig.put("processing_action", processing_action);
				if (configDataDO.containsTable("RegCustomKeyConfig") || configDataDO.containsTable("RegCustomValueConfig")) {
					regConfig.put("CUSTOM_REGISTRY_TYPE", 1);
				}
				if (configDataDO.containsTable("RegConfigImportFile")) {
					regConfig.put("CUSTOM_REGISTRY_TYPE", 2);
				}
				Iterator iterator = configDataDO.getRows("RegCustomValueConfig");
				while(iterator.hasNext()){
					Row row = (Row) iterator.next();
					regConfig.put("HEADER_KEY", row.get("HEADER_KEY"));
					regConfig.put("SUB_KEY", row.get("SUB_KEY"));
					regConfig.put("REG_ACTION", row.get("REG_ACTION"));
					String valueName = (String) row.get("KEY_NAME");
					if(valueName != null && valueName.equals("--")){
						valueName = "";
					}
					String valueData = (String) row.get("VALUE_DATA");
					if(valueData != null && valueData.equals("--")){
						valueData = "";
					} else if(valueData == null){
						valueData ="";
					}
					regConfig.put("KEY_NAME", valueName);
					int dataType = ((Integer) row.get("DATA_TYPE"));
					// Data type 7 is written as MULTI_VALUE_DATA after
					// SYMClientUtil.removeEscapeRegMultiSZ; every other type goes as VALUE_DATA
					// unchanged.
					if (dataType == 7) {
						regConfig.put("MULTI_VALUE_DATA", SYMClientUtil.removeEscapeRegMultiSZ(valueData));
					}else{
						regConfig.put("VALUE_DATA",valueData);
					}
					regConfig.put("DATA_TYPE",dataType);
				}
				
				Iterator iterator1 = configDataDO.getRows("RegCustomKeyConfig");
				while(iterator1.hasNext()){
					Row row = (Row) iterator1.next();
					regConfig.put("HEADER_KEY",row.get("HEADER_KEY"));
					regConfig.put("SUB_KEY",row.get("SUB_KEY"));
					regConfig.put("REG_ACTION",row.get("REG_ACTION"));
				}
				if (configDataDO.containsTable("RegConfigImportFile")) {
				    	String regFileNames = "";
				    	// The table can be present with no rows, so size is checked before the
				    	// first row is read.
				    	if (configDataDO.size("RegConfigImportFile") > 0) {
						iterator = configDataDO.getRows("RegConfigImportFile");
						// The location option is taken from the first import row only and applies
						// to the whole list.
						int httpRequired = (Integer) configDataDO.getFirstRow("RegConfigImportFile").get("HTTP_URL_OPTION");
						regConfig.put("REG_FILE_LOCATION_TYPE", httpRequired);
						regFileNames = getRegFilesListFromDO(iterator, httpRequired);
						// Only option 1 returns the file list and names; other options give the
						// location type alone.
						if (httpRequired == 1) {
						    regConfig.put("REG_FILES_SELECTED", regFileNames);
						    regConfig.put("REG_SELECTED_FILES_LIST", getRegFilesNameList(regFileNames));
						    regConfig.put("IS_OLD_FILE", 1);
						}
				    	}
				}
				return regConfig;
			}
			catch(Exception e){
				out.log(Level.SEVERE, "Exception while creating registry config JSON", e);
				   throw new SyMException(1001, "Exception while creating registry config JSON", e);
			}
		}
		
		/**
		 * Joins the FILE_LOCATION of every remaining row with a colon. Example: a.reg then b.reg
		 * give a.reg:b.reg; no rows give an empty string.
		 */
		private String getRegFilesListFromDO(Iterator iterator, int httpRequired) {
		    String regFileNames = "";
		    while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			if (regFileNames.equals("")) {
			    regFileNames = (String) row.get("FILE_LOCATION");
			} else {
			    regFileNames = regFileNames + ":" + (String) row.get("FILE_LOCATION");
			}
		    }
		    return regFileNames;
		}
		
		/**
		 * Splits the colon-joined list and replaces each entry with the file name the file access
		 * API reports for it under the client data directory, joining the names with colons again.
		 * Locations must not contain a colon themselves, as it is the separator.
		 */
		private String getRegFilesNameList(String fileLocationList) {
		    String[] regFiles = fileLocationList.split(":");
		    int noOfRegFiles = regFiles.length;
		    String fileLocation = "";
		    for (int i=0; i<noOfRegFiles; i++) {
			if (fileLocation.equals("")) {
			    fileLocation = fileLocation + ApiFactory.getFileAccessAPI().getFileName(DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + regFiles[i]);
			} else {
			    fileLocation = fileLocation + ":" + ApiFactory.getFileAccessAPI().getFileName(DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + regFiles[i]);
			}
		    }
		    return fileLocation;
		}
		
		/**
		 * Builds the custom script form object. Operation 1 reads the script file row and
		 * operation 4 the command row; in both, a nonzero EXIT_CODE becomes SCRIPT_MUL_EXIT_CODE
		 * as text (3 gives 3), otherwise the stored multi exit code is passed on, and EXIT_CODE is
		 * always sent as 0. These two operations also get logging and UI flags as booleans and the
		 * dependency file lists. Other operations give only config_name, processing_action,
		 * SCRIPT_OPERATION and FOLDER_NAME.
		 */
		public JSONObject constructScriptJSON(int configID, int processing_action, DataObject configDataDO) throws SyMException{
			JSONObject scriptConfig = new JSONObject();
			try{	
				scriptConfig.put("config_name", configID);
				scriptConfig.put("processing_action", processing_action);
				if(configDataDO.containsTable("CustomScriptConfig")){
					Row configRow = configDataDO.getFirstRow("CustomScriptConfig");
					int operation = (Integer)configRow.get("SCRIPT_OPERATION");
					scriptConfig.put("SCRIPT_OPERATION",operation);
					if(operation == 1)
					{
						if(configDataDO.containsTable("ScriptFileConfig")){
							Row fileConfigRow = configDataDO.getFirstRow("ScriptFileConfig");
							long scriptID = (Long) fileConfigRow.get("SCRIPT_ID");
							scriptConfig.put("SCRIPT_ID",String.valueOf(scriptID));
							int exitCode = (Integer) fileConfigRow.get("EXIT_CODE");
							if(exitCode != 0){
								scriptConfig.put("SCRIPT_MUL_EXIT_CODE",Integer.toString(exitCode));
							}else{
								scriptConfig.put("SCRIPT_MUL_EXIT_CODE",fileConfigRow.get("SCRIPT_MUL_EXIT_CODE"));
							}
							scriptConfig.put("EXIT_CODE",0);
							// Ids 0 and -1 are skipped; otherwise the name comes from the
							// ScriptRepo row, and a missing row leaves SCRIPT_NAME unset.
							if(scriptID != 0 && scriptID != -1){
								Row repoRow = DBUtil.getRowFromDB("ScriptRepo", "SCRIPT_ID", scriptID);
								if(repoRow != null){
									scriptConfig.put("SCRIPT_NAME",repoRow.get("SCRIPT_NAME"));
								}
							}
						}
					} else if(operation == 4){
						if(configDataDO.containsTable("ScriptCommandConfig")){
							Row cmdConfigRow = configDataDO.getFirstRow("ScriptCommandConfig");
							int exitCode = (Integer) cmdConfigRow.get("EXIT_CODE");
							if(exitCode != 0){
								scriptConfig.put("SCRIPT_MUL_EXIT_CODE",Integer.toString(exitCode));
							}else{
								scriptConfig.put("SCRIPT_MUL_EXIT_CODE",cmdConfigRow.get("SCRIPT_MUL_EXIT_CODE"));
							}
							scriptConfig.put("EXIT_CODE",0);
						}
					}
					scriptConfig.put("FOLDER_NAME", "");
					if(operation == 1 || operation == 4){
						// Only the value 1 counts as enabled; any other number gives false.
						if(((Integer)configRow.get("ENABLE_LOGGING")).intValue() ==1){
							scriptConfig.put("ENABLE_LOGGING", true);
						}else{
							scriptConfig.put("ENABLE_LOGGING", false);
						}
						if(((Integer)configRow.get("SHOW_SCRIPT_UI")).intValue() == 1){
							scriptConfig.put("SHOW_SCRIPT_UI",true);
						}else
						{
							scriptConfig.put("SHOW_SCRIPT_UI",false);
						}
						if(configDataDO.containsTable("ScriptConfigDependencyFiles")){
							Iterator iter = configDataDO.getRows("ScriptConfigDependencyFiles");
							int size = configDataDO.size("ScriptConfigDependencyFiles");
							int count =0;
							// Arrays are sized from the table size so each dependency row fills
							// one slot in order.
							String[] fileNamesArray = new String[size];
							String[] filePathsArray = new String[size];
							while(iter.hasNext()){
								 Row depFileRow = (Row)iter.next();
								 String filePath = (String) depFileRow.get("FILE_URL");
								 File file = new File(filePath);
								 // File.getName keeps only the part after the last separator, e.g.
								 // /data/dep/run.bat gives run.bat.
								 String fileName = file.getName();
								 fileNamesArray[count] = fileName;
								 filePathsArray[count] = filePath;
								 count++;
							}
							scriptConfig.put("FILE_NAMES",fileNamesArray);
							scriptConfig.put("FILE_PATHS",filePathsArray);
						}else
						{
							scriptConfig.put("FILE_NAMES",new String[0]);
							scriptConfig.put("FILE_PATHS",new String[0]);
						}
						scriptConfig.put("SCRIPT_EXEC_TYPE",configRow.get("SCRIPT_EXEC_TYPE"));
						scriptConfig.put("SCRIPT_EXEC_COUNT",configRow.get("SCRIPT_EXEC_COUNT"));
						scriptConfig.put("FILE_UPLOAD","");
						}
					}
				
				return scriptConfig;
			}
			catch(Exception e){
				out.log(Level.SEVERE, "Exception while creating C.Script config JSON", e);
				   throw new SyMException(1001, "Exception while creating C.script config JSON", e);
			}
		}
		
		
		
		/**
		 * Writes config_name, processing_action and PATH_VALUE from VALUE_DATA of the
		 * RegistryConfig rows; with several rows the last one wins.
		 */
		public JSONObject constructPathJSON(int configID, int processing_action, DataObject configDataDO) throws SyMException{
			JSONObject pathConfig = new JSONObject();
			try{
				pathConfig.put("config_name", configID);
				pathConfig.put("processing_action", processing_action);
				Iterator iterator = configDataDO.getRows("RegistryConfig");
				while(iterator.hasNext()){
					Row row = (Row) iterator.next();
					pathConfig.put("PATH_VALUE",row.get("VALUE_DATA"));
				}
				return pathConfig;
			}
			catch(Exception e){
				out.log(Level.SEVERE, "Exception while creating path config JSON", e);
				   throw new SyMException(1001, "Exception while creating path config JSON", e);
			}
		}
		
		
		/**
		 * Writes variable and value from the EnvVariableConfig rows; the last row wins.
		 */
		public JSONObject constructEnvJSON(int configID, int processing_action, DataObject configDataDO) throws SyMException{
			JSONObject envConfig = new JSONObject();
			try{
				envConfig.put("config_name", configID);
				envConfig.put("processing_action", processing_action);
				Iterator iterator = configDataDO.getRows("EnvVariableConfig");
				while(iterator.hasNext()){
					Row row = (Row) iterator.next();
					envConfig.put("variable",row.get("VARIABLE_NAME"));
					envConfig.put("value",row.get("VALUE"));
				}
				return envConfig;
			}
			catch(Exception e){
				out.log(Level.SEVERE, "Exception while creating EnvVariable config JSON", e);
				   throw new SyMException(1001, "Exception while creating EnvVariable config JSON", e);
			}
		}
		
		
		/**
		 * Rebuilds an action config step. For ACTION_TYPE 0 it copies ACTION_TO_PERFORM from the
		 * filter link and lets constructFilterJsonFromActionDO add the condition fields; 1 adds
		 * the uninstall list, and 2 the process name and kill action from KillProcessAction. Each
		 * ActionConfig row writes onto the same object.
		 */
		public JSONObject constructActionConfigJSON(int configID, int processing_action, DataObject configDataDO) throws SyMException{
			
			JSONObject actionConfig = new JSONObject();
			try{
				actionConfig.put("config_name", configID);
				actionConfig.put("processing_action", processing_action);
				Iterator iterator = configDataDO.getRows("ActionConfig");
				while(iterator.hasNext()){
					Row row = (Row)iterator.next();
					int action_type = (Integer)row.get("ACTION_TYPE");
					if(action_type == 0){ // For Filter Action Configs
						Row actionrelRow = configDataDO.getRow("ActionConfigToFilterRel");
						actionConfig.put("ACTION_TO_PERFORM",actionrelRow.get("ACTION_TO_PERFORM"));
						// The same object comes back for every filter class except script, for
						// which a new object replaces it.
						actionConfig = constructFilterJsonFromActionDO(configDataDO, actionConfig);
					} else{ // For Uninstall Software and Kill Process Action Config
						if(action_type == 1){
							actionConfig.put("action_type","uninstall_software_config");
							actionConfig.put("uninstalldetails",constructUninstallSoftwareJSON(configDataDO));
						} else if(action_type == 2){
							Row killProcessRow = configDataDO.getRow("KillProcessAction");
							actionConfig.put("action_type","kill_process_config");
							actionConfig.put("process_name",killProcessRow.get("PROCESS_NAME"));
							actionConfig.put("killprocess_action",killProcessRow.get("PROCESS_ACTION"));
						}
					}
				}
				
				return actionConfig;
			}
			
			catch(Exception e){
				out.log(Level.SEVERE, "Exception while creating actionconfig JSON", e);
				   throw new SyMException(1001, "Exception while creating actionconfig JSON", e);
			}
			
		}
		
		/**
		 * Writes the service name, action, display name and type from the ServiceConfig rows; the
		 * last row wins.
		 */
		public JSONObject constructServiceJSON(int configID, int processing_action, DataObject configDataDO) throws SyMException {

			JSONObject serviceConfig = new JSONObject();
			try {
				serviceConfig.put("config_name", configID);
				serviceConfig.put("processing_action", processing_action);
				Iterator iterator = configDataDO.getRows("ServiceConfig");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					serviceConfig.put("SERVICE_NAME", row.get("SERVICE_NAME"));
					serviceConfig.put("ACTION", row.get("ACTION"));
					serviceConfig.put("DISPLAY_NAME", row.get("DISPLAY_NAME"));
					serviceConfig.put("SERVICE_TYPE", row.get("SERVICE_TYPE"));
				}

				return serviceConfig;
			}

			catch (Exception e) {
				out.log(Level.SEVERE, "Exception while creating Service config JSON", e);
				throw new SyMException(1001, "Exception while creating Service config JSON", e);
			}
	}
		
		
}
