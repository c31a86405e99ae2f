/*
 * Backs the custom-group screens with three services: a pre-delete report of each place a custom
 * group is referenced, value lists for a criteria column's browse window or suggestions, and a
 * software-based criteria that matches resources through a subquery. Both list builders read
 * TABLE_NAME, COLUMN_NAME and DISPLAY_NAME from the CRColumns row for the given column id, turn
 * the search text into a LIKE pattern, and call addFilterSortQuery to get a distinct, sorted query
 * on that column. A chain of DISPLAY_NAME checks then adds joins and platform, customer or
 * per-user filters, or returns a fixed or in-memory list before any query runs. Otherwise the
 * query is executed and the first column of each row is collected. Apart from the static logger,
 * nothing is shared between calls except the customer and login context that the helpers read.
 */
package com.adventnet.sym.server.admin;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.adventnet.sym.server.filter.FilterUtil;
import com.adventnet.sym.server.filter.FilterUtilCore;
import com.adventnet.sym.server.inventory.BlockExecUtil;
import com.adventnet.sym.server.inventory.listener.InvListenerUtil;
import com.adventnet.sym.server.swpackage.SWPublishPkgHandler;
import com.adventnet.sym.server.tools.ToolsApiImpl;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.customgroup.core.CGDeploymentUtil;
import com.me.dc.customgroup.core.CustomGroupCoreUtil;
import com.me.dc.customgroup.core.SoMDynamicCustomGroupUtil;
import com.me.dc.server.factory.SoMCGUtilApi;
import com.me.dc.server.factory.smp.SMPAPIFactoryProvider;
import com.me.devicemanagement.framework.server.authentication.DCUserConstants;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CGDeployments;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupEvent;
import com.me.devicemanagement.framework.server.customreport.CRConstantValues;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.uems.patch_mgmt.bios.utils.PatchBIOSUtils;
import com.me.uems.patch_mgmt.decline_patch.core.PatchDeclineHandler;
import com.me.uems.patch_mgmt.deployment.test_group.util.TestGroupUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * Holds no instance fields; every method works only from its arguments, the current customer and
 * login context, and the database, so calls do not affect one another through this object.
 */
public class CGUtilApiImpl implements SoMCGUtilApi{
	
	/**
	 * One static logger for all methods: WARNING for caught failures, FINE for the CRColumns
	 * lookup, the built SQL and the collected value lists.
	 */
	static Logger cgLogger = Logger.getLogger("CustomGroupLogger");

	/**
	 * Pure delegation; no filtering or caching happens here.
	 */
	@Override
	public List<CGDeployments> getAllModules() {
		return CGDeploymentUtil.getAllModules();
	}

	/**
	 * Returns a map with "allowToDelete" (Boolean), "isCGUsed" (Boolean) and, only when at least
	 * one usage was found, "cgUsedPlaces" (a List of localized warning texts). Every check runs
	 * before any message is built, so one failing check aborts the whole report.
	 */
	@Override
	public Map getCGUsedPlaces(Long customGroupId) throws DCAPIException {
		// allowToDelete starts true and is set to false only by the AD user provisioning check
		// below; every other usage only adds a warning and still allows deletion.
		Map<String, Object> cgUsedPlacesMap = new HashMap<String, Object>();
	    //Default value is set to true if no places where CG used before deleting
	    cgUsedPlacesMap.put("allowToDelete", true);
		try {
			// The group name is read only to be put into the properties handed to the exclusion
			// check further down.
			String cgName = String.valueOf(DBUtil.getValueFromDB("Resource", "RESOURCE_ID", customGroupId, "NAME"));
			List<String> cgUsedPlacesList = new ArrayList<String>();
			boolean isSecurityCollectionMapped = SMPAPIFactoryProvider.getUESAPI().isCGMappedToSecurityCollection(customGroupId);
			boolean isUsedInADUserProvision = CustomGroupCoreUtil.isCGUsedInADUserProvisioning(customGroupId);
			boolean isUsed = SYMClientUtil.isCustomGroupUsedCollection(customGroupId);
			boolean isUserMapped = SoMUserHandler.cgIsManagedByUser(customGroupId);
			boolean isGroupDeclined = PatchDeclineHandler.isCustomGroupDeclined(customGroupId);
			boolean isGroupPublished = SWPublishPkgHandler.isCustomGroupPublished(customGroupId);
			boolean isGroupBIOSMapped = PatchBIOSUtils.isCustomGroupBIOSMapped(customGroupId);
			// isTestGroup returns a map rather than a flag; the group counts as a test group only
			// when that map is non-null and has at least one entry.
			boolean isTestGroup = false;
			HashMap collList = TestGroupUtil.isTestGroup(customGroupId);
			if ((collList != null)  && (collList.size() > 0)){
				isTestGroup = true;
			}
			boolean isUsedInBlockExe = false; 
			// getPolicyID signals "no block-execution policy" with -1, so any other id marks the
			// group as used there.
			Long policyID = BlockExecUtil.getPolicyID(customGroupId);
			if(policyID!=-1)
			{
				isUsedInBlockExe = true;
			}

			//Block agent execution Collection delete alert modal message
			boolean isCGExcluded = false;
			Properties cgProperties = new Properties();
			cgProperties.put("cgName", cgName);
			// Prefers the customer id already set for the request and falls back to the logged-in
			// user's customer when none is set.
			Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
			if (customerId == null) {
				customerId = CustomerInfoUtil.getInstance().getCustomerIDForLoginUser();
			}
			// The event object is built only to carry cgProperties; those properties are converted
			// to a JSONObject for the exclusion check, which also gets the group id and false as
			// its second argument.
			CustomGroupEvent cgEvent = new CustomGroupEvent(customGroupId, customerId);
			cgEvent.cgProperties = cgProperties;        
			new InvListenerUtil();
			isCGExcluded = InvListenerUtil.checkIfCustomGroupExcluded(new JSONObject(cgEvent.cgProperties), false, customGroupId);
			
			//Announcement modal message Collection delete alert modal message
			boolean isUsedInAnnouncement = false;
			// A new ToolsApiImpl is created per call just to ask whether the group is referenced
			// by an announcement.
			isUsedInAnnouncement = new ToolsApiImpl().isCGUsedInAnnouncement(customGroupId);

			/*
			 * Constructing alert msg modal
			 */	    	
			if(isUsed){
				// Messages are appended in the fixed order of these if blocks, so the order shown
				// to the user does not depend on which check ran first.
				cgUsedPlacesList.add(I18N.getMsg("dc.rest.api.admin.cg_config_delete_message_warning"));
			}
			if(isUserMapped){
				cgUsedPlacesList.add(I18N.getMsg("dc.rest.api.admin.cg_user_delete_message_warning"));
			}
			if(isUsedInADUserProvision){
				cgUsedPlacesList.add(I18N.getMsg("dc.rest.api.admin.cg_used_in_ad_user_provisioning"));
				// AD user provisioning is the only usage that blocks deletion; the warning is
				// still added so the user sees why.
				cgUsedPlacesMap.put("allowToDelete", false);
			}
			if(isGroupDeclined){
				cgUsedPlacesList.add(I18N.getMsg("dc.rest.api.admin.cg_decline_patch_delete_message_warning"));
			}
			if(isGroupPublished){
				cgUsedPlacesList.add(I18N.getMsg("dc.rest.api.admin.cg_publishPkg_delete_message_warning"));
			}
			if(isGroupBIOSMapped){
				cgUsedPlacesList.add(I18N.getMsg("dc.patch.bios.cg_delete_warning_message"));
			}
			if(isTestGroup){
				cgUsedPlacesList.add(I18N.getMsg("dc.rest.api.admin.cg_test_group_delete_message_warning"));
			}
			if(isUsedInBlockExe){
				cgUsedPlacesList.add(I18N.getMsg("dc.rest.api.admin.cg_block_exe_delete_message_warning"));
			}
			if(isCGExcluded){
				cgUsedPlacesList.add(I18N.getMsg("dc.rest.api.admin.cg_excluded_delete_message_warning"));
			}
			if(isUsedInAnnouncement){
				cgUsedPlacesList.add(I18N.getMsg("dc.rest.api.admin.cg_announcement_delete_message_warning"));
			}
			if(isSecurityCollectionMapped){
				cgUsedPlacesList.add(I18N.getMsg("smp.dcm.cg.delete_alert"));
			}

			// isCGUsed is true exactly when at least one warning was added; the cgUsedPlaces key
			// is left out of the map when the list is empty.
			if(!cgUsedPlacesList.isEmpty()) {
				cgUsedPlacesMap.put("isCGUsed", true);
				cgUsedPlacesMap.put("cgUsedPlaces", cgUsedPlacesList);
			} else {
				cgUsedPlacesMap.put("isCGUsed", false);
			}		
		} catch (Exception e) {
			// Any exception from any check is logged and replaced by a generic internal-error
			// DCAPIException with HTTP 500, so callers never receive a partly filled map.
			cgLogger.log(Level.WARNING, "Exception in getCGUsedPlaces...", (Throwable) e);     
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
		}
		return cgUsedPlacesMap;
	}

	/**
	 * Returns the distinct values a user can pick for a criteria column, filtered by searchChar.
	 * rangeIndex of -1 turns paging off; otherwise rangeIndex and limit page the result. A first
	 * extraOptions element of "SDSuggestion" keeps software rows from every installing user
	 * instead of only null or SYSTEM users. Unlike getCusQueryList, exceptions are logged and
	 * rethrown.
	 */
	public ArrayList getBrowseWindowValueList(Long columnId,String softwareNameForVersion,
			String searchChar,String colDataType,Integer rangeIndex,Integer limit, String... extraOptions) throws Exception
	{

		// newColList is the single result; early-return branches hand it back directly, and the
		// generic path fills it from the query at the end.
		ArrayList newColList=null;
		Connection conn =null;
		DataSet ds=null;
		try
		{
			newColList = new ArrayList();
			AgentSettingsUtil agentSettingsUtil = new AgentSettingsUtil();
			String isMacEnabled ="false";
			// isMacEnabled stays "false" when there is no customer id, which keeps the Mac
			// exclusions in the Computer_Type and OS_VERSION branches active. isMSP decides
			// whether several branches add a Resource.CUSTOMER_ID filter.
			Long customerId =CustomerInfoUtil.getInstance().getCustomerId();
			boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
			if(customerId != null)
			{
				isMacEnabled = agentSettingsUtil.getMacSettingsfromCache(customerId);
			}

			//gets the table and column name for the given column ID
			SelectQuery newSQ = new SelectQueryImpl(Table.getTable("CRColumns"));
			newSQ.addSelectColumn(Column.getColumn(null, "*"));
			Criteria newCrit = new Criteria(Column.getColumn("CRColumns", "COLUMN_ID"),columnId, QueryConstants.EQUAL);
			newSQ.setCriteria(newCrit);
			// Built once and ANDed in by the branches that join Computer and need
			// Computer.OS_PLATFORM equal to 1; the false argument marks the comparison as not
			// case-sensitive, as in the other criteria here.
			Criteria windowsCri = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"),1, QueryConstants.EQUAL,false);
			
			// Fetches the CRColumns row for columnId; its TABLE_NAME, COLUMN_NAME and DISPLAY_NAME
			// drive everything below.
			DataObject colDObj = SyMUtil.getPersistence().get(newSQ);  
			cgLogger.log(Level.FINE, "Data object CRColumns "+colDObj);				
			
			// For CHAR columns the search text becomes a prefix pattern: "all" becomes "*" and,
			// for example, "ado" becomes "ado*". For other data types searchChar is used as given.
			if(colDataType.equals("CHAR")) {
				if(searchChar.equals("all")){
					searchChar ="*";
				}else{
					searchChar = searchChar+"*";
				}
			    }
			// When no CRColumns row matches, no query runs and the empty list is returned.
			if (!colDObj.isEmpty()) {
				Row row=colDObj.getFirstRow("CRColumns");
				String tableName=(String)row.get("TABLE_NAME");
				String columnName=(String)row.get("COLUMN_NAME");
				String displayName = (String)row.get("DISPLAY_NAME");

				cgLogger.log(Level.FINE, "Table Name is "+tableName);
				
				// Placeholder values excluded from every result of this method; the array includes
				// null as well as the empty string.
				String[] junkVal = {"-","--","",null};
				SelectQuery newSQuery = new SelectQueryImpl(Table.getTable(tableName));
				// addFilterSortQuery must run first because it replaces the criteria with the LIKE
				// filter; the getCriteria().and(...) call right after depends on that criteria
				// being set.
				newSQuery = addFilterSortQuery(newSQuery,tableName,columnName,searchChar);
				Criteria noSplChars = new Criteria(Column.getColumn(tableName, columnName),junkVal,QueryConstants.NOT_IN,false);
				// The placeholder exclusion is added once here, so all branches that build on
				// newSQuery's criteria inherit it.
				newSQuery.setCriteria(newSQuery.getCriteria().and(noSplChars));
				
				// filterCri starts as LIKE plus placeholder exclusion; each branch ANDs its own
				// conditions onto it and writes the result back with setCriteria.
				Criteria filterCri = newSQuery.getCriteria();
				
				// Computer name, short name and domain share one branch: Resource is joined to
				// InvComputer, ManagedComputer and Computer so that only managed computers with
				// inventory rows are listed.
				if ("dc.common.COMPUTER".equalsIgnoreCase(displayName) || "dc.common.COMP_NAME".equalsIgnoreCase(displayName) || "dc.common.DOMAIN".equalsIgnoreCase(displayName)) {
					
					Join invCompJoin = new Join(Table.getTable("Resource"), Table.getTable("InvComputer"),new String[]{"RESOURCE_ID"} , new String[]{"COMPUTER_ID"}, Join.INNER_JOIN);
					Join mgdJoin = new Join(Table.getTable("Resource"), Table.getTable("ManagedComputer"),new String[]{"RESOURCE_ID"} , new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
					Join cmpJoin = new Join(Table.getTable("ManagedComputer"), Table.getTable("Computer"),new String[]{"RESOURCE_ID"} , new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
					newSQuery.addJoin(invCompJoin);
					newSQuery.addJoin(mgdJoin);
					newSQuery.addJoin(cmpJoin);
					
					// The login id and its scope decide below whether the list must be cut down to
					// resources mapped to this user.
					Long loginId  = DMUserHandler.getLoginId();
					Long userScope = DMUserHandler.getLoginScope(loginId);
					
					// The per-user restriction applies only when all three hold: the user is not
					// an admin, lacks the CA_Write role, and has a scope other than ALL_MGD_USER.
					// Then UserResourceMapping is inner-joined and LOGIN_ID must equal the current
					// login. Every database-backed branch below that filters by user uses this
					// same three-part test.
					if(!DMUserHandler.isUserInAdminRole(loginId)
							&& !DMUserHandler.isUserInRole(loginId,"CA_Write")
							&& !userScope.equals(DCUserConstants.ALL_MGD_USER)){
						
						newSQuery.addJoin(new Join("Resource",
								"UserResourceMapping",
								new String[] { "RESOURCE_ID" },
								new String[] { "RESOURCE_ID" },
								Join.INNER_JOIN));
						newSQuery.setCriteria(newSQuery.getCriteria().and(
								new Criteria(Column.getColumn("UserResourceMapping","LOGIN_ID"), loginId,
										QueryConstants.EQUAL)));
					}
					
					// Scope criteria from SoMCoreUtil are added to every row here; only the domain
					// column is also limited by windowsCri.
					filterCri = newSQuery.getCriteria().and(SoMCoreUtil.getInstance().getScopeCriteria());
					if("dc.common.DOMAIN".equalsIgnoreCase(displayName)) {
						filterCri = filterCri.and(windowsCri);
					}
					newSQuery.setCriteria(filterCri);
				}
				
				else if("dc.inv.common.Computer_Type".equalsIgnoreCase(displayName)) {
					// Computer types OTHER and UNKNOWN are always excluded; the five Mac type
					// values are excluded with NOT_LIKE only while Mac support is off for the
					// customer.
					String other = "OTHER";
					String unknown = "UNKNOWN";
					String imac = "IMAC";
					String macpro = "MAC_PRO";
					String macbookair = "MAC_BOOK_AIR";
					String macbookpro = "MAC_BOOK_PRO";
					String macmini = "MAC_MINI";
					
					Criteria otherCri= new Criteria(Column.getColumn( "ComputerType", "COMPUTER_TYPE"), other,QueryConstants.NOT_EQUAL);
					Criteria unknownCri= new Criteria(Column.getColumn( "ComputerType", "COMPUTER_TYPE"), unknown, QueryConstants.NOT_EQUAL);
					Criteria imacCri = new Criteria(Column.getColumn( "ComputerType", "COMPUTER_TYPE"), imac, QueryConstants.NOT_LIKE);
					Criteria macproCri =  new Criteria(Column.getColumn( "ComputerType", "COMPUTER_TYPE"),macpro, QueryConstants.NOT_LIKE);
					Criteria macbookairCri = new Criteria(Column.getColumn( "ComputerType", "COMPUTER_TYPE"), macbookair, QueryConstants.NOT_LIKE);
					Criteria macbookproCri = new Criteria(Column.getColumn( "ComputerType", "COMPUTER_TYPE"), macbookpro, QueryConstants.NOT_LIKE);
					Criteria macminiCri = new Criteria(Column.getColumn( "ComputerType", "COMPUTER_TYPE"), macmini, QueryConstants.NOT_LIKE);
					
					Criteria typeCri = otherCri.and(unknownCri);
					// isMacEnabled is compared as a string, so any value other than "false"
					// (ignoring case) keeps the Mac types in the list.
					if(isMacEnabled.equalsIgnoreCase("false")){
						typeCri = typeCri.and(imacCri).and(macproCri).and(macbookairCri).and(macbookproCri).and(macminiCri);
					}
					
					filterCri = filterCri.and(typeCri);
					newSQuery.setCriteria(filterCri);
				}
				
					
				else if("dc.common.SYSTEM_TYPE".equalsIgnoreCase(displayName)) {
					// System type values come from ProcessorArchType, joined through Computer to
					// Resource so the customer and user filters can apply.
					Join processTypeJoin = new Join("ProcessorArchType","Computer", new String[]{"PROCESSOR_ARCH_TYPE_ID"}, new String[]{"PROCESSOR_ARCH_TYPE_ID"}, Join.INNER_JOIN);
					Join resJoin = new Join("Computer", "Resource",
							new String[] { "RESOURCE_ID" },
							new String[] { "RESOURCE_ID" },
							Join.INNER_JOIN);
					newSQuery.addJoin(processTypeJoin);
					newSQuery.addJoin(resJoin);
					
					// For MSP setups the rows are limited to the current customer's resources;
					// customerId here is the value read at the top of the method.
					if (isMSP) {
						filterCri = filterCri.and(new Criteria(Column.getColumn("Resource","CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
					}
					
					// Same per-user restriction rule as in the computer branch.
					Long loginId   = DMUserHandler.getLoginId();
					Long userScope = DMUserHandler.getLoginScope(loginId);
					if(!DMUserHandler.isUserInAdminRole(loginId)&& !DMUserHandler.isUserInRole(loginId, "CA_Write") && !userScope.equals(DCUserConstants.ALL_MGD_USER)){
						newSQuery.addJoin(new Join("Resource","UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
						filterCri = filterCri.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId,QueryConstants.EQUAL));
					}
					
					newSQuery.setCriteria(filterCri);
				}
				
				else if("dc.cg.FIRMWARE_TYPE".equalsIgnoreCase(displayName) || "dc.cg.BIOS_VERSION".equalsIgnoreCase(displayName)) {
					// Firmware type and BIOS version share a join chain from InvBios through
					// InvComponent, InvComputer and Resource to Computer and ManagedComputer,
					// which ties each value to a managed computer.
					newSQuery.addJoin(new Join("InvBios","InvComponent",new String[]{"COMPONENT_ID"},new String[]{"COMPONENT_ID"},Join.INNER_JOIN));
					newSQuery.addJoin(new Join("InvComponent","InvComputer",new String[]{"COMPUTER_ID"},new String[]{"COMPUTER_ID"},Join.INNER_JOIN));
					newSQuery.addJoin(new Join("InvComputer","Resource",new String[]{"COMPUTER_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
					newSQuery.addJoin(new Join("Resource","Computer",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
					newSQuery.addJoin(new Join("Computer","ManagedComputer", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
					
					if (isMSP) {
						filterCri = filterCri.and(new Criteria(Column.getColumn("Resource","CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
					}
					// Only firmware type additionally drops values that contain "Unknown"; BIOS
					// versions are not filtered that way.
					if("dc.cg.FIRMWARE_TYPE".equalsIgnoreCase(displayName)) {
						Criteria unknownCri = new Criteria(Column.getColumn("InvBios","FIRMWARE_TYPE"),"Unknown",QueryConstants.NOT_CONTAINS);
						filterCri = filterCri.and(unknownCri);
					}
					
					//Filtering the Computer by User
					Long loginId   = DMUserHandler.getLoginId();
					Long userScope = DMUserHandler.getLoginScope(loginId);
					// windowsCri is applied to both firmware type and BIOS version before the user
					// check.
					filterCri = filterCri.and(windowsCri);
					
					if(!DMUserHandler.isUserInAdminRole(loginId)&& !DMUserHandler.isUserInRole(loginId, "CA_Write") && !userScope.equals(DCUserConstants.ALL_MGD_USER)){
						newSQuery.addJoin(new Join("Resource","UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
						filterCri = filterCri.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId,QueryConstants.EQUAL));
					}
					
					newSQuery.setCriteria(filterCri);
				}
				
				else if("dc.common.DEVICE_MANUFACTURER".equalsIgnoreCase(displayName)) {
					// Manufacturers are reached through InvComputer, Resource, Computer and
					// ManagedComputer so only managed computers' manufacturers appear.
					Join manufacturJoin = new Join("InvManufacturer","InvComputer",new String[]{"MANUFACTURER_ID"},new String[]{"MANUFACTURER_ID"},Join.INNER_JOIN);
					Join resJoin = new Join("InvComputer", "Resource",new String[] { "COMPUTER_ID" },new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
					Join compJoin = new Join("Resource", "Computer",new String[] { "RESOURCE_ID" },new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
					Join mgdCompJoin = new Join("Computer", "ManagedComputer",new String[] { "RESOURCE_ID" },new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
					
					newSQuery.addJoin(manufacturJoin);
					newSQuery.addJoin(resJoin);
					newSQuery.addJoin(compJoin);
					newSQuery.addJoin(mgdCompJoin);
					
					if (isMSP) {
						filterCri = filterCri.and(new Criteria(Column.getColumn("Resource","CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
					}
					
					Long loginId   = DMUserHandler.getLoginId();
					Long userScope = DMUserHandler.getLoginScope(loginId);
					
					if(!DMUserHandler.isUserInAdminRole(loginId)&& !DMUserHandler.isUserInRole(loginId, "CA_Write") && !userScope.equals(DCUserConstants.ALL_MGD_USER)){
						newSQuery.addJoin(new Join("Resource","UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
						filterCri = filterCri.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId,QueryConstants.EQUAL));
					}
					
					filterCri = filterCri.and(windowsCri);
					newSQuery.setCriteria(filterCri);
				}
				
				else if("dc.common.REMOTE_OFFICE".equalsIgnoreCase(displayName)) {
					// Remote office names come from BranchOfficeDetails through
					// BranchMemberResourceRel to managed computers.
					Join branchMemberJoin = new Join("BranchOfficeDetails","BranchMemberResourceRel",new String[]{"BRANCH_OFFICE_ID"},new String[]{"BRANCH_OFFICE_ID"} , Join.INNER_JOIN);
					Join resJoin = new Join("BranchMemberResourceRel", "Resource",new String[] { "RESOURCE_ID" },new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
					Join mgdCompJoin = new Join("Resource", "ManagedComputer",new String[] { "RESOURCE_ID" },new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
					Join compJoin = new Join("ManagedComputer", "Computer",new String[] { "RESOURCE_ID" },new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
					
					newSQuery.addJoin(branchMemberJoin);
					newSQuery.addJoin(resJoin);
					newSQuery.addJoin(mgdCompJoin);
					newSQuery.addJoin(compJoin);
					
					if (isMSP) {
						filterCri = filterCri.and(new Criteria(Column.getColumn("Resource","CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
					}
					
					// windowsCri is ANDed here and again after the user check; repeating the same
					// condition does not change which rows match.
					filterCri = filterCri.and(windowsCri);
					
					Long loginId   = DMUserHandler.getLoginId();
					Long userScope = DMUserHandler.getLoginScope(loginId);
					
					if(!DMUserHandler.isUserInAdminRole(loginId)&& !DMUserHandler.isUserInRole(loginId, "CA_Write") && !userScope.equals(DCUserConstants.ALL_MGD_USER)){
						newSQuery.addJoin(new Join("Resource","UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
						filterCri = filterCri.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId,QueryConstants.EQUAL));
					}
					
					filterCri = filterCri.and(windowsCri);
					
					newSQuery.setCriteria(filterCri);
				}
				
				else if("dc.common.OPERATING_SYSTEM".equalsIgnoreCase(displayName)) {
					// Operating system values are not queried: they come from the
					// exclude-properties table for "os", matching each entry's LABEL property
					// against the search text.
					Hashtable excludeHash = FilterUtil.getExcludePropertiesHash();
					List excludeList = FilterUtil.getExclueList("os");
					
					// The "*" wildcard is stripped because this is a plain substring test; "all"
					// became "*" and is now empty, and every label contains the empty string, so
					// all labels are returned.
					searchChar = searchChar.replace("*","");
					
					for(int i=0;i < excludeList.size();i++) {
						Properties exProp =(Properties) excludeHash.get(excludeList.get(i));
						Object value = exProp.get("LABEL");
						// Case-insensitive substring match: for example, "win" (after "win*" is
						// stripped) matches a label "Windows 10". Entries without a LABEL are
						// skipped.
						if(value != null && ( value.toString().toLowerCase().contains(searchChar.toLowerCase()) )) {
							newColList.add(value);
						}
					}
					
					// Pages the in-memory list with rangeIndex treated as 1-based. Example: 15
					// labels, rangeIndex 11, limit 10 gives fromIndex 10 and toIndex min(20, 15) =
					// 15, i.e. 5 labels. With rangeIndex 21, fromIndex is clamped to 15 and the
					// page is empty.
					if(rangeIndex != -1) {
						int fromIndex = Math.min(rangeIndex-1, newColList.size());
						newColList = new ArrayList(newColList.subList(fromIndex,
								(rangeIndex+limit-1)>newColList.size()?newColList.size():rangeIndex+limit-1));
					}
					cgLogger.log(Level.FINE, "CriteriaGroup OS List "+newColList);
					// Returns before any connection is opened, so the finally block finds nothing
					// to close.
					return newColList;
				}
				
				else if("dc.common.SERIAL_NUMBER".equalsIgnoreCase(displayName) || "dc.common.OS_CD_KEY".equalsIgnoreCase(displayName)) {
					// Serial number and OS CD key link the column's table to InvComputerOSRel by
					// COMPONENT_ID and on to InvSW, keeping only software rows whose SW_FAMILY is
					// 2.
					Join composJoin = new Join(Table.getTable(tableName),Table.getTable("InvComputerOSRel"),new String[]{"COMPONENT_ID"},new String[]{"COMPONENT_ID"},Join.INNER_JOIN);
					newSQuery.addJoin(composJoin);
					newSQuery.addJoin(new Join(Table.getTable("InvComputerOSRel"),Table.getTable("InvSW"),new String[]{"SOFTWARE_ID"},new String[]{"SOFTWARE_ID"},Join.INNER_JOIN));
					Criteria osCri = new Criteria(Column.getColumn("InvSW", "SW_FAMILY"),2,QueryConstants.EQUAL);
					filterCri = filterCri.and(osCri);
					newSQuery.setCriteria(filterCri);
				}
				
				else if("Software Group Name".equalsIgnoreCase(displayName)) {
					// Software group names only need the InvGroupedSW join; no extra criteria are
					// added, so the base LIKE and placeholder filters decide the result.
					newSQuery.addJoin(new Join(Table.getTable("InvSW"),Table.getTable("InvGroupedSW"),new String[]{"SOFTWARE_ID"},new String[]{"SOFTWARE_ID"},Join.INNER_JOIN));
				}
				
				else if("dc.common.SERVICE_PACK".equalsIgnoreCase(displayName)) {
					// The query is rebuilt from scratch, which drops the joins and criteria built
					// earlier; the placeholder exclusion comes back at the end of this branch when
					// filterCri is merged in.
					newSQuery = new SelectQueryImpl(Table.getTable(tableName));
					newSQuery = addFilterSortQuery(newSQuery,tableName,columnName,searchChar);
					newSQuery.addJoin(new Join("Computer","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"} , Join.INNER_JOIN));
					Criteria criteria = newSQuery.getCriteria();
					if (isMSP) {
						criteria = criteria.and(new Criteria(Column.getColumn("Resource","CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
					}
					Long loginId   = DMUserHandler.getLoginId();
					Long userScope = DMUserHandler.getLoginScope(loginId);
					
					if(!DMUserHandler.isUserInAdminRole(loginId)&& !DMUserHandler.isUserInRole(loginId, "CA_Write") && !userScope.equals(DCUserConstants.ALL_MGD_USER)){
						newSQuery.addJoin(new Join("Resource","UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
						criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId,QueryConstants.EQUAL));
					}
					
					newSQuery.addJoin(new Join("Computer","ManagedComputer",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
					// Only computers whose ManagedComputer.MANAGED_STATUS equals 61 contribute
					// service pack values.
					Criteria onlyManagedComputer = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),61,QueryConstants.EQUAL);
					// Case-insensitive match of "*Windows*" keeps only values containing "Windows"
					// anywhere.
					Criteria onlyWindows = new Criteria(Column.getColumn(tableName, columnName),"*Windows*",QueryConstants.LIKE,false);
					
					// windowsCri, the managed-status check and the Windows text filter are
					// combined first, then ANDed onto the customer and user criteria when those
					// exist.
					Criteria finalCri = windowsCri.and(onlyManagedComputer).and(onlyWindows);
					
					if(criteria == null) {
						newSQuery.setCriteria(finalCri);
					} else {
						newSQuery.setCriteria(criteria.and(finalCri));
					}	
					// Merging the earlier filterCri restores the placeholder exclusion lost when
					// the query was rebuilt.
					filterCri = filterCri.and(newSQuery.getCriteria());
					newSQuery.setCriteria(filterCri);
				}
				
				else if("dc.common.OS_VERSION".equalsIgnoreCase(displayName)) {
					// OS versions are built like service packs but exclude Computer.OS_PLATFORM
					// values 3 and 0, values containing "unknown" or "(", and, when Mac support is
					// off, platform 2.
					newSQuery = new SelectQueryImpl(Table.getTable(tableName));
					newSQuery = addFilterSortQuery(newSQuery,tableName,columnName,searchChar);
					newSQuery.addJoin(new Join("Computer","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"} , Join.INNER_JOIN));
					Criteria criteria = newSQuery.getCriteria();
					if (isMSP) {
						criteria = criteria.and(new Criteria(Column.getColumn("Resource","CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
					}
					Long loginId   = DMUserHandler.getLoginId();
					Long userScope = DMUserHandler.getLoginScope(loginId);
					
					if(!DMUserHandler.isUserInAdminRole(loginId)&& !DMUserHandler.isUserInRole(loginId, "CA_Write") && !userScope.equals(DCUserConstants.ALL_MGD_USER)){
						newSQuery.addJoin(new Join("Resource","UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
						criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId,QueryConstants.EQUAL));
					}
					
					newSQuery.addJoin(new Join("Computer","ManagedComputer",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
					Criteria onlyManagedComputer = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),61,QueryConstants.EQUAL);
					Criteria nonWindow = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"),new int[]{3, 0}, QueryConstants.NOT_IN);
					Criteria unknown = new Criteria(Column.getColumn(tableName,columnName),"*unknown*",QueryConstants.NOT_LIKE,false);
					Criteria misformat = new Criteria(Column.getColumn(tableName, columnName),"*(*",QueryConstants.NOT_LIKE,false);
					// The four exclusions are combined first so the Mac check can be appended
					// conditionally before merging with the customer and user criteria.
					Criteria finalCri = nonWindow.and(unknown).and(onlyManagedComputer).and(misformat);
					
					if(isMacEnabled.equalsIgnoreCase("false")){
						Criteria mac = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"),2, QueryConstants.NOT_EQUAL);
						finalCri = finalCri.and(mac);
					}
					
					if(criteria != null) {
						newSQuery.setCriteria(finalCri.and(criteria));
					} else {
						newSQuery.setCriteria(finalCri);
					}
					
					// As in the service pack branch, filterCri brings back the placeholder
					// exclusion for the rebuilt query.
					filterCri = filterCri.and(newSQuery.getCriteria());
					newSQuery.setCriteria(filterCri);
					
					// Groups by the single version column; together with the distinct flag set by
					// addFilterSortQuery, each version appears once.
					List groupList = new ArrayList();
					groupList.add(new Column(tableName, columnName));
					GroupByClause groupCl = new GroupByClause(groupList);
					newSQuery.setGroupByClause(groupCl);
				}
				
				else if("dc.common.SOFTWARE_NAME".equalsIgnoreCase(displayName) ||
						"dc.common.SOFTWARE_VERSION".equalsIgnoreCase(displayName)) {
					
					// Software name and version walk InvSW to InvSWInstalled and on to Resource;
					// the user relation tables are LEFT joined so installs with no user row are
					// not dropped by the join itself.
					Join invswJoin = new Join("InvSW","InvSWInstalled",new String[]{"SOFTWARE_ID"},new String[]{"SOFTWARE_ID"},Join.INNER_JOIN);
					Join compJoin = new Join(Table.getTable("InvSWInstalled"), Table.getTable("Resource"),new String[] { "COMPUTER_ID" },new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
					Join invswinstalluserrel = new Join("InvSWInstalled","InvSWInstalledToUserRel",new String [] { "COMPONENT_ID" },new String[] { "SW_INSTALLED_ID" }, Join.LEFT_JOIN);
					Join invsysUser =  new Join("InvSWInstalledToUserRel","InvSystemUsers",new String [] { "USER_COMPONENT_ID" },new String[] { "COMPONENT_ID" }, Join.LEFT_JOIN);
					
					newSQuery.addJoin(invswJoin);
					newSQuery.addJoin(compJoin);
					newSQuery.addJoin(invswinstalluserrel);
					newSQuery.addJoin(invsysUser);
					// Only software rows whose SW_FAMILY is 1 are listed.
					Criteria criteria = new Criteria(Column.getColumn("InvSW", "SW_FAMILY"),1,QueryConstants.EQUAL);
					// Limits rows to those whose InvSystemUsers.NAME is in the list {null,
					// "SYSTEM"}.
					Criteria systemUserCri = new Criteria(Column.getColumn("InvSystemUsers","NAME"),new String[]{null,"SYSTEM"},QueryConstants.IN);
					
					// The user-name filter is skipped only when the first extra option equals
					// "SDSuggestion" (ignoring case); with no extra options the filter always
					// applies.
					if (!(extraOptions.length > 0 && extraOptions[0].equalsIgnoreCase("SDSuggestion"))) {
						criteria = criteria.and(systemUserCri);
					}
					
					Long loginId   = DMUserHandler.getLoginId();
					Long userScope = DMUserHandler.getLoginScope(loginId);
					if(!(DMUserHandler.isUserInAdminRole(loginId)) && !(DMUserHandler.isUserInRole(loginId,"CA_Write")) && !userScope.equals(DCUserConstants.ALL_MGD_USER)){
						newSQuery.addJoin( new Join("Resource", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
						criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping","LOGIN_ID"), loginId, QueryConstants.EQUAL));
					}
					// The branch criteria are ANDed onto whatever newSQuery already holds; the
					// null check keeps the branch criteria alone if nothing is set.
					Criteria finalCri = criteria;
					Criteria criteria1 = newSQuery.getCriteria();
					if(criteria1 != null) {
						newSQuery.setCriteria(criteria1.and(finalCri));
					} else  {
						newSQuery.setCriteria(finalCri);
					}
				}
				
				else if("dc.cg.PROCESSOR_TYPE".equalsIgnoreCase(displayName) && isMacEnabled.equalsIgnoreCase("true")) {
					
					// Processor types are handled in memory only while Mac support is on;
					// otherwise this branch is skipped and the generic column query below runs
					// instead.
					Hashtable processorTypeHashtable = SoMDynamicCustomGroupUtil.getProcessorTypeHashtable();
					// Values are the hashtable's keys, so their order follows the Hashtable and is
					// not sorted; this branch applies no paging.
					List processorTypeList = new ArrayList(processorTypeHashtable.keySet());
					searchChar = searchChar.replace("*","");
					
					for(int i=0;i < processorTypeList.size();i++) {
						Object value = processorTypeList.get(i);
						if(value != null && ( value.toString().toLowerCase().contains(searchChar.toLowerCase()) )) {
							newColList.add(value);
						}
					}
					cgLogger.log(Level.FINE, "CriteriaGroup Processor List "+newColList);
					return newColList;
				}
				
				else if("dc.cg.BITLOCKER_ENCRYPTION_STATUS".equalsIgnoreCase(displayName)) {
					
					// Three fixed BitLocker labels, filtered by case-insensitive substring; an
					// empty search after stripping "*" returns all three.
					List<String> bitlockerStatusList = new ArrayList<String>();
					bitlockerStatusList.add("Fully Encrypted");
					bitlockerStatusList.add("Partially Encrypted");
					bitlockerStatusList.add("Fully Decrypted");
					
					searchChar = searchChar.replace("*","");
					
					for(int i=0;i < bitlockerStatusList.size();i++) {
						if( bitlockerStatusList.get(i).toLowerCase().contains(searchChar.toLowerCase()) ) {
							newColList.add(bitlockerStatusList.get(i));
						}
					}
					cgLogger.log(Level.FINE, "CriteriaGroup Bitlocker Status List "+newColList);
					return newColList;
				}
				
				else if("dc.cg.TPM_STATUS".equalsIgnoreCase(displayName)) {					
					// TPM status always returns these three fixed values; search text and paging
					// are ignored.
					newColList.add("Ready for use");
					newColList.add("Not Ready for use");
					newColList.add("Incompatible");
					return newColList;
				}
				
				else if("dc.cg.TPM_VERSION".equalsIgnoreCase(displayName)) {
					// TPM versions run their own query and return early, so the shared execution
					// block at the end is not reached for this column.
					List<String> tpmVersionList = new ArrayList<String>();
					
					// InvTPM is linked through InvHWComponent, InvComputer, Resource and
					// ManagedComputer to Computer so scope, user and windowsCri filters can apply.
					Join invTPMJoin = new Join(Table.getTable("InvTPM"), Table.getTable("InvHWComponent"), new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, Join.INNER_JOIN);
					Join invHwCompJoin = new Join(Table.getTable("InvHWComponent"), Table.getTable("InvComputer"), new String[] { "COMPUTER_ID" }, new String[] { "COMPUTER_ID" }, Join.INNER_JOIN);
					Join invCompJoin = new Join(Table.getTable("InvComputer"), Table.getTable("Resource"), new String[] { "COMPUTER_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
					Join mgdJoin = new Join(Table.getTable("Resource"), Table.getTable("ManagedComputer"), new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
					Join compJoin = new Join(Table.getTable("ManagedComputer"), Table.getTable("Computer"), new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
					newSQuery.addJoin(invTPMJoin);
					newSQuery.addJoin(invHwCompJoin);
					newSQuery.addJoin(invCompJoin);
					newSQuery.addJoin(mgdJoin);
					newSQuery.addJoin(compJoin);
					
					Long loginId = DMUserHandler.getLoginId();
					Long userScope = DMUserHandler.getLoginScope(loginId);

					if (!DMUserHandler.isUserInAdminRole(loginId)&& !DMUserHandler.isUserInRole(loginId, "CA_Write") && !userScope.equals(DCUserConstants.ALL_MGD_USER)) {
						newSQuery.addJoin(new Join("Resource",
								"UserResourceMapping",
								new String[] { "RESOURCE_ID" },
								new String[] { "RESOURCE_ID" },
								Join.INNER_JOIN));
						newSQuery.setCriteria(newSQuery.getCriteria().and(
								new Criteria(Column.getColumn("UserResourceMapping","LOGIN_ID"), loginId,
										QueryConstants.EQUAL)));
					}
					
					filterCri = newSQuery.getCriteria().and(SoMCoreUtil.getInstance().getScopeCriteria());
					filterCri = filterCri.and(windowsCri);
					newSQuery.setCriteria(filterCri);
					
					// Paging and distinct are set here because this branch returns before the
					// shared paging step below.
					if (rangeIndex != -1) {
						newSQuery.setRange(new Range(rangeIndex, limit));
						newSQuery.setDistinct(true);
					}

					// conn and ds are stored in the method-level variables so the finally block
					// closes them even though this branch returns directly.
					RelationalAPI relApi = RelationalAPI.getInstance();
					conn = relApi.getConnection();
					ds = relApi.executeQuery(newSQuery, conn);
					
					while(ds.next()) {
						Object value = ds.getValue(1);
						// Duplicates are dropped before the split. So "A,B" and "A,C" are both
						// kept here, and the loop below adds "A" to newColList once.
						if(value != null && !tpmVersionList.contains(value)) {
							tpmVersionList.add(String.valueOf(value));
						}
					}
					for(int i=0;i<tpmVersionList.size();i++) {
						// Only the text before the first comma is kept: "X,Y,Z" becomes "X"; a
						// value without a comma is kept whole.
						String version = tpmVersionList.get(i).split(",")[0];
						if(!newColList.contains(version)) {
							newColList.add(version);
						}
					}
					cgLogger.log(Level.FINE, "CriteriaGroup Bitlocker Status List "+newColList);
					return newColList;
				}
				
				else if("dc.common.DEVICE_MODEL".equalsIgnoreCase(displayName)) {
					// Device model values are limited to computers that have both an InvComputer
					// and a ManagedComputer row, then to the caller's scope.
					Join compJoin = new Join(Table.getTable("InvComputer"), Table.getTable("Resource"),new String[] { "COMPUTER_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
					Join mgdJoin = new Join(Table.getTable("Resource"), Table.getTable("ManagedComputer"),new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
					newSQuery.addJoin(compJoin);
					newSQuery.addJoin(mgdJoin);

					Long loginId = DMUserHandler.getLoginId();
					Long userScope = DMUserHandler.getLoginScope(loginId);

					if (!DMUserHandler.isUserInAdminRole(loginId)&& !DMUserHandler.isUserInRole(loginId, "CA_Write") && !userScope.equals(DCUserConstants.ALL_MGD_USER)) {
						newSQuery.addJoin(new Join("Resource",
								"UserResourceMapping",
								new String[] { "RESOURCE_ID" },
								new String[] { "RESOURCE_ID" },
								Join.INNER_JOIN));
						newSQuery.setCriteria(newSQuery.getCriteria().and(
								new Criteria(Column.getColumn("UserResourceMapping","LOGIN_ID"), loginId,
										QueryConstants.EQUAL)));
					}

					filterCri = newSQuery.getCriteria().and(SoMCoreUtil.getInstance().getScopeCriteria());
					newSQuery.setCriteria(filterCri);
				} 
				
				else if("dc.cg.OPERATING_SYSTEM_TYPE".equalsIgnoreCase(displayName)) {
					// Fixed two-value list; search text and paging are ignored.
					newColList.add("Workstation");
					newColList.add("Server");
					return newColList;
				}

				// For software versions, a non-empty softwareNameForVersion narrows the versions
				// to one product by exact SOFTWARE_NAME match.
				if(softwareNameForVersion != null && !softwareNameForVersion.equalsIgnoreCase("") && displayName.equalsIgnoreCase("dc.common.SOFTWARE_VERSION")) {
					Criteria swVersionCri = new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"),softwareNameForVersion, QueryConstants.EQUAL);
					filterCri = newSQuery.getCriteria().and(swVersionCri);
					newSQuery.setCriteria(filterCri);
				}	

				// Paging for every database-backed branch except TPM version; distinct is set
				// again, which matches what addFilterSortQuery already set.
				if(rangeIndex != -1) {
					newSQuery.setRange(new Range(rangeIndex, limit));
					newSQuery.setDistinct(true);
				}
				// Each call opens its own connection; it and the DataSet are closed in finally.
				RelationalAPI relApi = RelationalAPI.getInstance();
				conn = relApi.getConnection();
				ds = relApi.executeQuery(newSQuery, conn);
				cgLogger.log(Level.FINE, "Browse window DataSet  {0}", ds);
				// Only the first selected column is read, which is the column added by
				// addFilterSortQuery; null values are skipped.
				while(ds.next()) {
					Object value = ds.getValue(1);
					if(value != null) {
						newColList.add(value);
					}
				}
			}
			cgLogger.log(Level.FINE, "List is "+newColList);
		} 
		catch(Exception ex) {
			// Logged and rethrown, so callers see the original exception after ds and conn are
			// closed.
			cgLogger.log(Level.WARNING, "Exception in  getCusQueryList", (Throwable) ex);
			throw ex;
		} 
		finally {
			// The DataSet is closed before the connection, and each close failure is only logged
			// so the other close still runs.
			if(ds != null) {
				try {
					ds.close();
				} catch (SQLException ex) {				
					cgLogger.log(Level.WARNING, "Exception while closing DataSet  ", (Throwable) ex);
				}
			}
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException ex) {					
					cgLogger.log(Level.WARNING, "Exception while closing Connection  ", ex);
				}
			}
		}
		// Also reached when no CRColumns row matched, in which case the list is empty.
		return newColList;
	}
	
	/**
	 * Returns a criteria on Resource.RESOURCE_ID that compares it with a subquery of resources
	 * having installed software matching searchObj. index only makes the subquery's aliases
	 * unique. On any exception it logs and returns null, so callers must handle a null criteria.
	 */
	public Criteria createCGSWCriteria(String tableNameAlias,
			String columnNameAlias, Object searchObj, String operatorValue,int index, boolean caseSensitive) {
		// All three operator codes start at -1 and stay there for any received operator not listed
		// below.
		int criteriaConstReceived = -1;
		int criteriaConst = -1;
		int criteriaSubConst = -1;
		Criteria swCri = null;
		String resourceTableAlias = "";
		String resourceIdColumnAlias = "";
		try  {
			// Received operators 0, 2, 10 and 11 map to outer code 8 and operator 1 maps to 9; the
			// inner code is 0 for 0 and 1, and 2 for 2, 10 and 11. Example: a received 10 gives
			// outer 8 and inner 2.
			criteriaConstReceived = CRConstantValues.getOperatorValue(operatorValue);
			if (criteriaConstReceived == 0
					|| criteriaConstReceived == 2
					|| criteriaConstReceived == 10
					|| criteriaConstReceived == 11) {
				criteriaConst = 8;
			} else if (criteriaConstReceived == 1) {
				criteriaConst = 9;
			}

			/* Determining the consts for search in software table. */
			if (criteriaConstReceived == 0
					|| criteriaConstReceived == 1) {
				criteriaSubConst = 0;
			}
			if (criteriaConstReceived == 2
					|| criteriaConstReceived == 10
					|| criteriaConstReceived == 11) {
				criteriaSubConst = 2;
			}
			// With index 3 the aliases are "Resource_3" and "RESOURCE_ID_3", so several of these
			// subqueries can sit in one outer query without clashing.
			resourceTableAlias = "Resource_"+index;
			resourceIdColumnAlias = "RESOURCE_ID_"+index;
			// The subquery selects only the aliased RESOURCE_ID, which the derived column below
			// refers to by that alias.
			SelectQuery subSQ = new SelectQueryImpl(Table.getTable("Resource", resourceTableAlias));
			subSQ.addSelectColumn(Column.getColumn(resourceTableAlias,"RESOURCE_ID",resourceIdColumnAlias));
			// The first two joins name resourceTableAlias as the left table so they bind to the
			// aliased Resource instead of the outer query's Resource.
			Join mcJoin = new Join("Resource","ManagedComputer",
					new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},
					resourceTableAlias,"ManagedComputer",Join.INNER_JOIN);
			Join compOsRelJoin = new Join("Resource","InvComputerOSRel",
					new String[]{"RESOURCE_ID"},new String[]{"COMPUTER_ID"},
					resourceTableAlias,"InvComputerOSRel",Join.INNER_JOIN);
			Join invCompJoin = new Join("InvComputerOSRel","InvComponent",new String[]{"COMPUTER_ID"},new String[]{"COMPUTER_ID"},Join.INNER_JOIN);
			Join invswinstallJoin = new Join("InvComponent","InvSWInstalled",new String[]{"COMPONENT_ID"},new String[]{"COMPONENT_ID"},Join.INNER_JOIN);
			Join invswJoin = new Join("InvSWInstalled", "InvSW", new String[] { "SOFTWARE_ID" },
					new String[] { "SOFTWARE_ID" }, Join.INNER_JOIN);
			// LEFT joins keep installs with no user relation; the systemUserCri below then decides
			// which of those rows match.
			Join invswinstalluserrel = new Join("InvSWInstalled",
					"InvSWInstalledToUserRel", new String[] { "COMPONENT_ID" }, new String[] { "SW_INSTALLED_ID" }, Join.LEFT_JOIN);
							Join invsysUser = new Join("InvSWInstalledToUserRel",
					"InvSystemUsers", new String[] { "USER_COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, Join.LEFT_JOIN);
			subSQ.addJoin(mcJoin);
			subSQ.addJoin(compOsRelJoin);
			subSQ.addJoin(invCompJoin);
			subSQ.addJoin(invswinstallJoin);
			subSQ.addJoin(invswJoin);
			subSQ.addJoin(invswinstalluserrel);
			subSQ.addJoin(invsysUser);
			// Sets the thread-local skip-customer-filter flag to "true" before the subquery is
			// rendered; the method leaves it set when it returns.
			CustomerInfoThreadLocal.setSkipCustomerFilter("true");

			// Adding Criteria for resource by software
			Criteria swfamily = new Criteria(Column.getColumn("InvSW", "SW_FAMILY"),
					2, QueryConstants.NOT_EQUAL);
			// SW_FAMILY 2 is excluded here, the same family the serial number and OS CD key
			// branches select; together with the user-name list and the placeholder exclusion this
			// narrows the matching installs.
			Criteria systemUserCri = new Criteria(Column.getColumn("InvSystemUsers","NAME"),new String[]{null,"SYSTEM"},QueryConstants.IN,false);
			// getSearchString prepares searchObj for the given operator, and the inner code chosen
			// above is used as the comparison type, honouring the caseSensitive flag.
			Criteria swSubCri = new Criteria(Column.getColumn(tableNameAlias,columnNameAlias),
					CRConstantValues.getSearchString(searchObj,
							operatorValue),criteriaSubConst,caseSensitive);
			Criteria junk = new Criteria(Column.getColumn(tableNameAlias, columnNameAlias),
					new String[] {"--","-","",null},QueryConstants.NOT_IN);
			// Search, scope, family, user and placeholder conditions are all ANDed; a row must
			// pass every one to contribute its resource id.
			subSQ.setCriteria(swSubCri
							.and(SoMCoreUtil.getInstance().getScopeCriteria())
							.and(swfamily).and(systemUserCri).and(junk));
			// The SQL is rendered only for the FINE log entry; the criteria below uses the
			// SelectQuery itself.
			String softwareSQL = RelationalAPI.getInstance().getSelectSQL(subSQ);
			cgLogger.log(Level.FINE,"Software Query for Criteria Group is {0}", new Object[] {softwareSQL});
			// Adding Criteria for resource by software end
			DerivedColumn dResCol = new DerivedColumn(resourceIdColumnAlias, subSQ);

			// The outer comparison uses the outer code from above against the subquery's aliased
			// RESOURCE_ID column.
			swCri = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"),
					dResCol, criteriaConst);
		} catch (Exception e) {
			cgLogger.log(Level.WARNING, "CreateQuery :Exception from createCGSWCriteria:",e);
		}
		// Null when any step above threw.
		return swCri;
	}
	
	/**
	 * Suggestion variant of getBrowseWindowValueList: no paging, no per-user filtering, and a
	 * customer filter only for OS versions. versionStr must be "related" for the software-name
	 * restriction to apply. Exceptions are logged and swallowed, so the caller gets whatever was
	 * collected, often an empty list.
	 */
	public ArrayList getCusQueryList(Long colid,String softwareNameforVersion, 
			String searchChar,
			String versionStr, String colDataType, String... extraOptions) {
		SelectQuery selectQuery =null;
		ArrayList newColList=null;
		Connection conn =null;
		DataSet ds=null;
		try
		{
			// Created first so even an early failure returns an empty list instead of null.
			newColList = new ArrayList();
			AgentSettingsUtil agentSettingsUtil = new AgentSettingsUtil();
			String isMacEnabled ="false";
			// Same customer and Mac lookup as the browse method; without a customer id, Mac
			// support counts as off.
			Long customerId =CustomerInfoUtil.getInstance().getCustomerId();
			boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
			if(customerId != null) {
				isMacEnabled = agentSettingsUtil.getMacSettingsfromCache(customerId);
			}
			SelectQuery newSQ = new SelectQueryImpl(Table.getTable("CRColumns"));
			newSQ.addSelectColumn(Column.getColumn(null, "*"));
			Criteria newCrit = new Criteria(Column.getColumn("CRColumns", "COLUMN_ID"),colid, QueryConstants.EQUAL);
			newSQ.setCriteria(newCrit);
			// Same CRColumns lookup; an empty result skips everything and returns the empty list.
			DataObject colDObj = SyMUtil.getPersistence().get(newSQ);  
			cgLogger.log(Level.FINE, "Data object CRColumns {0}", new Object[] {colDObj});				
			// Same pattern rule: "all" becomes "*", other CHAR input gets a trailing "*".
			if(colDataType.equals("CHAR")) {
				if(searchChar.equals("all")){
					searchChar ="*";
				}else{
					searchChar = searchChar+"*";
				}
			    }
			if (!colDObj.isEmpty()) {
			Row row=colDObj.getFirstRow("CRColumns");
			String tableName=(String)row.get("TABLE_NAME");
			String columnName=(String)row.get("COLUMN_NAME");
			String displayName = (String)row.get("DISPLAY_NAME");
			cgLogger.log(Level.FINE, "Table Name is {0}", tableName);
			SelectQuery newSQuery = new SelectQueryImpl(Table.getTable(tableName));
			// Unlike the browse method, the placeholder exclusion is not added globally; only the
			// service pack, OS version and software version paths add it.
			newSQuery = addFilterSortQuery(newSQuery,tableName,columnName,searchChar);
			Criteria filterCri = newSQuery.getCriteria();
			// Same placeholder set as the browse method, including null and the empty string.
			String[] junkVal = {"-","--","",null};
			// Computer names need ManagedComputer and InvComputer rows and are limited by scope
			// criteria; domain values are not handled in this method.
			if ("dc.common.COMPUTER".equalsIgnoreCase(displayName) || "dc.common.COMP_NAME".equalsIgnoreCase(displayName)) {
				Join compJoin =  new Join(Table.getTable("Resource"),Table.getTable("InvComputer"),new String[]{"RESOURCE_ID"},new String[]{"COMPUTER_ID"},Join.INNER_JOIN);
				Join mgdJoin =  new Join(Table.getTable("Resource"),Table.getTable("ManagedComputer"),new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN);
				newSQuery.addJoin(compJoin);
				newSQuery.addJoin(mgdJoin);
				filterCri = newSQuery.getCriteria().and(SoMCoreUtil.getInstance().getScopeCriteria());
				newSQuery.setCriteria(filterCri);
			} else if("dc.inv.common.Computer_Type".equalsIgnoreCase(displayName)) {
				// Same Computer_Type rule as the browse method: OTHER and UNKNOWN always excluded,
				// Mac types only while Mac support is off.
				String other = "OTHER";
				String unknown = "UNKNOWN";
				String imac = "IMAC";
				String macpro = "MAC_PRO";
				String macbookair = "MAC_BOOK_AIR";
				String macbookpro = "MAC_BOOK_PRO";
				String macmini = "MAC_MINI";
				Criteria otherCri= new Criteria(Column.getColumn( "ComputerType", "COMPUTER_TYPE"), other,QueryConstants.NOT_EQUAL);
				Criteria unknownCri= new Criteria(Column.getColumn( "ComputerType", "COMPUTER_TYPE"), unknown, QueryConstants.NOT_EQUAL);
				Criteria imacCri = new Criteria(Column.getColumn( "ComputerType", "COMPUTER_TYPE"), imac, QueryConstants.NOT_LIKE);
				Criteria macproCri =  new Criteria(Column.getColumn( "ComputerType", "COMPUTER_TYPE"),macpro, QueryConstants.NOT_LIKE);
				Criteria macbookairCri = new Criteria(Column.getColumn( "ComputerType", "COMPUTER_TYPE"), macbookair, QueryConstants.NOT_LIKE);
				Criteria macbookproCri = new Criteria(Column.getColumn( "ComputerType", "COMPUTER_TYPE"), macbookpro, QueryConstants.NOT_LIKE);
				Criteria macminiCri = new Criteria(Column.getColumn( "ComputerType", "COMPUTER_TYPE"), macmini, QueryConstants.NOT_LIKE);
				Criteria typeCri = otherCri.and(unknownCri);
				if(isMacEnabled.equalsIgnoreCase("false")){
					typeCri = typeCri.and(imacCri).and(macproCri).and(macbookairCri).and(macbookproCri).and(macminiCri);
				}
				filterCri = filterCri.and(typeCri);
				newSQuery.setCriteria(filterCri);
				
			}
			else if("dc.common.OPERATING_SYSTEM".equalsIgnoreCase(displayName)) {
				// In-memory OS label list from FilterUtilCore instead of FilterUtil, with the same
				// substring match but without paging.
				Hashtable excludeHash = FilterUtilCore.getExcludePropertiesHash();
				List exclueList = FilterUtilCore.getExclueList("os");
				// Stripping "*" turns "all" into an empty string, which matches every label.
				searchChar = searchChar.replace("*","");
				for(int i=0;i < exclueList.size();i++) {
					Properties exProp =(Properties) excludeHash.get(exclueList.get(i));
					Object value = exProp.get("LABEL");
					if(value != null && ( value.toString().toLowerCase().contains(searchChar.toLowerCase()) )) {
						newColList.add(value);
					}
				}
				cgLogger.log(Level.FINE, "CriteriaGroup OS List {0}", new Object[] {newColList});
				// Returns before a connection is opened, so finally has nothing to close.
				return newColList;
			} else if("dc.common.SERIAL_NUMBER".equalsIgnoreCase(displayName) || "dc.common.OS_CD_KEY".equalsIgnoreCase(displayName)) {
				// Same serial number and CD key joins as the browse method, keeping SW_FAMILY 2.
				Join composJoin =  new Join(Table.getTable(tableName),Table.getTable("InvComputerOSRel"),new String[]{"COMPONENT_ID"},new String[]{"COMPONENT_ID"},Join.INNER_JOIN);
				newSQuery.addJoin(composJoin);
				newSQuery.addJoin(new Join(Table.getTable("InvComputerOSRel"), Table.getTable("InvSW"),new String[]{"SOFTWARE_ID"},new String[]{"SOFTWARE_ID"},Join.INNER_JOIN));
				Criteria osCri = new Criteria(Column.getColumn("InvSW", "SW_FAMILY"),2,QueryConstants.EQUAL);
				filterCri = filterCri.and(osCri);
				newSQuery.setCriteria(filterCri);
			}
			else if("Software Group Name".equalsIgnoreCase(displayName)) {
				// Only the InvGroupedSW join is added; the base LIKE filter alone decides which
				// names match.
				newSQuery.addJoin(new Join(Table.getTable("InvSW"),Table.getTable("InvGroupedSW"),new String[]{"SOFTWARE_ID"},new String[]{"SOFTWARE_ID"},Join.INNER_JOIN));
			}
			else if("dc.common.SERVICE_PACK".equalsIgnoreCase(displayName)) {
				// Rebuilt query restricted to managed status 61, Computer.OS_PLATFORM 1, text
				// containing "Windows", and no placeholder values; no customer or user filter is
				// added.
				newSQuery = new SelectQueryImpl(Table.getTable(tableName));
				newSQuery = addFilterSortQuery(newSQuery,tableName,columnName,searchChar);
				newSQuery.addJoin(new Join("Computer","ManagedComputer",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
				Criteria onlyManagedComputer = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),61,QueryConstants.EQUAL);
				Criteria noMacLinux = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), 1, QueryConstants.EQUAL,false);
				Criteria noSplChar = new Criteria(Column.getColumn(tableName, columnName), junkVal,QueryConstants.NOT_IN,false);
				Criteria onlyWindows = new Criteria(Column.getColumn(tableName, columnName),"*Windows*",QueryConstants.LIKE,false);
				Criteria criteria = newSQuery.getCriteria();
				// The four conditions are combined and then ANDed onto the LIKE filter from
				// addFilterSortQuery when it is present.
				Criteria finalCri = noSplChar.and(noMacLinux).and(onlyManagedComputer).and(onlyWindows);
				if(criteria == null) {
					newSQuery.setCriteria(finalCri);
				} else  {
					newSQuery.setCriteria(criteria.and(finalCri));
				}
			}
			else if("dc.common.OS_VERSION".equalsIgnoreCase(displayName)) {
				// Rebuilt query; the Resource join and customer filter are added only for MSP
				// setups.
				newSQuery = new SelectQueryImpl(Table.getTable(tableName));
				newSQuery = addFilterSortQuery(newSQuery,tableName,columnName,searchChar);
				Criteria criteria = newSQuery.getCriteria();
				if (isMSP) {
					newSQuery.addJoin(new Join("Computer","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"} , Join.INNER_JOIN));
					criteria = criteria.and(new Criteria(Column.getColumn("Resource","CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
				}
				newSQuery.addJoin(new Join("Computer","ManagedComputer",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
				Criteria onlyManagedComputer = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),61,QueryConstants.EQUAL);
				// Same exclusions as the browse method plus the placeholder set: platforms 3 and
				// 0, "unknown", "(" and, when Mac support is off, platform 2.
				Criteria nonWindow = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"),new int[]{3,0}, QueryConstants.NOT_IN);
				Criteria noSplChar = new Criteria(Column.getColumn(tableName, columnName), junkVal,QueryConstants.NOT_IN,false);
				Criteria unknown = new Criteria(Column.getColumn(tableName, columnName),"*unknown*",QueryConstants.NOT_LIKE,false);
				Criteria misformat = new Criteria(Column.getColumn(tableName, columnName),"*(*",QueryConstants.NOT_LIKE,false);
				Criteria finalCri = noSplChar.and(nonWindow).and(unknown).and(onlyManagedComputer).and(misformat);
				if(isMacEnabled.equalsIgnoreCase("false")){
					Criteria mac = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"),2, QueryConstants.NOT_EQUAL);					
					finalCri = finalCri.and(mac);
				}
				if(criteria != null ) {
					newSQuery.setCriteria(finalCri.and(criteria));
				} else  {
					newSQuery.setCriteria(finalCri);
				}
				// Grouping by the version column gives one row per version.
				List groupList = new ArrayList();
				groupList.add(new Column(tableName, columnName));
				GroupByClause groupCl = new GroupByClause(groupList);
				newSQuery.setGroupByClause(groupCl);
			} else if("dc.common.SOFTWARE_NAME".equalsIgnoreCase(displayName) ||
					"dc.common.SOFTWARE_VERSION".equalsIgnoreCase(displayName)) {
				
				// No Resource join here, so software rows are not limited by customer or user;
				// only family, user name and the search pattern apply.
				Join invswJoin = new Join("InvSW","InvSWInstalled",new String[]{"SOFTWARE_ID"},new String[]{"SOFTWARE_ID"},Join.INNER_JOIN);
				Join invswinstalluserrel = new Join("InvSWInstalled","InvSWInstalledToUserRel",new String [] { "COMPONENT_ID" },new String[] { "SW_INSTALLED_ID" }, Join.LEFT_JOIN);
				Join invsysUser =  new Join("InvSWInstalledToUserRel","InvSystemUsers",new String [] { "USER_COMPONENT_ID" },new String[] { "COMPONENT_ID" }, Join.LEFT_JOIN);
				
				// Order matters: the user relation joins start from InvSWInstalled, which this
				// join brings in.
				newSQuery.addJoin(invswJoin);
				
				newSQuery.addJoin(invswinstalluserrel);
				newSQuery.addJoin(invsysUser);
				Criteria criteria = new Criteria(Column.getColumn("InvSW", "SW_FAMILY"),1,QueryConstants.EQUAL);
				Criteria systemUserCri = new Criteria(Column.getColumn("InvSystemUsers","NAME"),new String[]{null,"SYSTEM"},QueryConstants.IN);
				
				// Same "SDSuggestion" rule as the browse method: only that first option drops the
				// null/SYSTEM user filter.
				if (!(extraOptions.length > 0 && extraOptions[0].equalsIgnoreCase("SDSuggestion"))) {
					criteria = criteria.and(systemUserCri);
				}
				
				Criteria finalCri = criteria;
				// Software versions additionally drop placeholder version values even when no
				// software name is given.
				if("dc.common.SOFTWARE_VERSION".equalsIgnoreCase(displayName)) {
					finalCri = finalCri.and(new Criteria(Column.getColumn("InvSW", "SOFTWARE_VERSION"), junkVal,QueryConstants.NOT_IN));
				}
				Criteria criteria1 = newSQuery.getCriteria();
				if(criteria1 != null) {
					newSQuery.setCriteria(criteria1.and(finalCri));
				} else  {
					newSQuery.setCriteria(finalCri);
				}
			}
			// The exact-name restriction needs a non-empty name, the SOFTWARE_VERSION column and
			// versionStr equal to "related" (ignoring case); any other versionStr returns versions
			// of all software.
			if(softwareNameforVersion != null && !softwareNameforVersion.equalsIgnoreCase("") && displayName.equalsIgnoreCase("dc.common.SOFTWARE_VERSION") &&
					versionStr.equalsIgnoreCase("related")) {
					Criteria swVersionCri = new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"),softwareNameforVersion, QueryConstants.EQUAL);
					filterCri = newSQuery.getCriteria().and(swVersionCri).and(new Criteria(Column.getColumn("InvSW", "SOFTWARE_VERSION"), junkVal, QueryConstants.NOT_IN));
					newSQuery.setCriteria(filterCri);
			}	
			// The whole result set is read, since this method sets no Range.
			RelationalAPI relApi = RelationalAPI.getInstance();
			conn = relApi.getConnection();
			ds = relApi.executeQuery(newSQuery, conn);
			cgLogger.log(Level.FINE, "Browse window DataSet  {0}", ds);
			// First column only; null values are skipped.
			while(ds.next()) {
				Object value = ds.getValue(1);
				if(value != null) {
					newColList.add(value);
				}
			}
		  }
		  cgLogger.log(Level.FINE, "List is {0}", new Object[] {newColList});
		} catch(Exception ex) {
			// The exception is not rethrown; the method continues to finally and returns the list
			// as far as it was filled.
			cgLogger.log(Level.WARNING, "Exception in  getCusQueryList", (Throwable) ex);
		} finally {
			// Same close order as the browse method: DataSet first, then connection, each failure
			// only logged.
			if(ds != null) {
				try {
					ds.close();
				} catch (SQLException ex) {				
					cgLogger.log(Level.WARNING, "Exception while closing DataSet  ", (Throwable) ex);
				}
			}
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException ex) {					
					cgLogger.log(Level.WARNING, "Exception while closing Connection  ", ex);
				}
			}
		}
		// Empty when no CRColumns row matched or when an exception struck before any row was read.
		return newColList;
	}
	
	/**
	 * Turns newSQuery into a distinct, sorted single-column lookup filtered by searchChar. It
	 * replaces any criteria already set, so callers must call it before adding their own
	 * conditions. On failure it logs and returns the query as changed so far, possibly without
	 * criteria.
	 */
	public SelectQuery addFilterSortQuery(SelectQuery newSQuery,String tableName,String columnName,String searchChar) {
		try{
			// Not case-sensitive LIKE on the column; for table InvSW, column SOFTWARE_NAME and
			// pattern "ado*", only names matching "ado*" remain.
			Criteria filterCri = new Criteria(Column.getColumn(tableName, columnName), searchChar,QueryConstants.LIKE,false);
			// setCriteria overwrites, which is why every caller ANDs its filters after this call,
			// never before.
			newSQuery.setCriteria(filterCri);
			// This column is the first selected column, which is the one the callers read with
			// getValue(1).
			newSQuery.addSelectColumn(Column.getColumn(tableName, columnName));
			// Distinct keeps each value once, so the lists hold no duplicates from rows that share
			// a value.
			newSQuery.setDistinct(true);
			// Results come back sorted on the same column, so the lists and pages appear in that
			// order.
			SortColumn sortColumn = new SortColumn(Column.getColumn(tableName, columnName),true);
			newSQuery.addSortColumn(sortColumn);
		} catch(Exception ex) {
			// The exception is only logged; the caller receives the partly built query and may
			// find getCriteria() null.
			cgLogger.log(Level.WARNING, "Exception in  addFilterSortQuery", ex);
		}
		// The same object that was passed in is returned, so callers can reassign or keep using
		// their reference.
		return newSQuery;
	}
}
