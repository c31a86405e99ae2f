package com.me.dc.inventory.api.v1.service;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.filter.FilterComponent;
import com.adventnet.sym.server.inventory.InvAutoUninstallSWUtils;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.inventory.InvProhibitedSWReqUtil;
import com.adventnet.sym.server.inventory.InvSWUtils;
import com.adventnet.sym.server.inventory.InvSummaryGeneration;
import com.adventnet.sym.server.inventory.InvUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.inventory.core.InventoryUtil;
import com.me.dc.inventory.factory.InvSoftwareInterface;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.resource.ResourceDataProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.ws.rs.core.Response;
import org.json.simple.JSONObject;

public class InvSoftwareService implements InvSoftwareInterface
{
	Logger logger = Logger.getLogger("InvSoftwareService");
	private static String sourceClass = InvSoftwareService.class.getName();
	public void addFilterForSW(Long softwareID, Hashtable excludedValues, String filterType, Long customerID) throws Exception
	{
		String sourceMethod = "addFilterForSW";
		try
		{

			Enumeration enumeration = excludedValues.keys();
			while(enumeration.hasMoreElements())
			{
				Long domainID = Long.parseLong(enumeration.nextElement().toString());
				String domainName = ResourceDataProvider.getResourceName(domainID);
				// The lookup uses the parsed Long, so it finds the group list only when the
				// table's keys are Long values.
				ArrayList customGroupIds = (ArrayList)excludedValues.get(domainID);
				int envType=1;
				int excType=2;
				// "globalExc" is matched ignoring case. Any other filterType, including null,
				// keeps the defaults above.
				if("globalExc".equalsIgnoreCase(filterType)){
					excType= 1;
					envType=19;
				}
				Hashtable table = getExcludeVector(customGroupIds);
				Vector typeVector = (Vector)table.get("typeVector");
				Hashtable filter = new Hashtable();
				filter.put("ENVIRONMENT_TYPE",envType);
				filter.put("DOMAIN_NETBIOS_NAME",domainName);
				// The filter components go under the Integer key 100, kept apart from the String
				// column keys.
				filter.put(100,typeVector);
				DataObject dobj = InvAutoUninstallSWUtils.getInstance().constructFilterDO(filter, filterType, customerID);
				if(dobj != null){
					Iterator iter = dobj.getRows("Filter");
					while(iter.hasNext())
					{
						Row filterRow = (Row)iter.next();
						// A softwareID of 0 or less links the filters only to the customer. A null
						// softwareID fails on unboxing.
						if(softwareID > 0)
						{
							Row filterToSWRow = new Row("FilterToInvSW");
							filterToSWRow.set("FILTER_ID", filterRow.get("FILTER_ID"));
							filterToSWRow.set("SOFTWARE_ID",softwareID);
							filterToSWRow.set("FILTER_INDEX", new Integer(1));
							dobj.addRow(filterToSWRow);
						}
						Row filterToCustIDRow = new Row("PSWExclusionToFilterRel");
						filterToCustIDRow.set("FILTER_ID", filterRow.get("FILTER_ID"));
						filterToCustIDRow.set("CUSTOMER_ID",customerID);
						filterToCustIDRow.set("EXCLUSION_TYPE",excType); 
						dobj.addRow(filterToCustIDRow);
					}
				}
				SyMLogger.debug(logger, sourceClass, sourceMethod, "=================> dataobject <================== : "+dobj);
				// Each domain is added in its own call, so a failure on a later domain leaves the
				// earlier ones stored.
				DataAccess.add(dobj);
				if("globalExc".equalsIgnoreCase(filterType)){
					// A global exclusion also deletes pending user requests for every resource the
					// exclusion covers.
					List allResID = InvAutoUninstallSWUtils.getInstance().getGlobalExcResIDList(table);
					InvSWUtils.getInstance().deleteRequestsFromUsers(allResID ,0L,0L);
				}
			}
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while saving excluded values", ex);
			throw ex;
		}
	}

	/**
	 * Builds one FilterComponent per ID, numbered from 1. For example, [computer A, group B] gives
	 * indices 1 and 2. An empty list gives an empty typeVector, and a null list is logged and
	 * rethrown.
	 */
	public Hashtable getExcludeVector(ArrayList customGpArray) throws Exception
	{
		String sourceMethod = "getExcludeVector";
		Hashtable groupRes = new Hashtable();
		Hashtable table = new Hashtable();
		List computers = new ArrayList();
		Vector typeVector = new Vector();
		int len = 0;
		int resType =0;
		int index =1;
		try
		{
			len = customGpArray.size();
			for (int i = 0; i < len; i++)
			{
				int filterConstant = 9;
				Long resID = Long.parseLong(customGpArray.get(i).toString());
				String resourceName = ResourceDataProvider.getResourceName(resID);
				InvAutoUninstallSWUtils.getInstance();
				resType = InvAutoUninstallSWUtils.getResourceType(resourceName,resID);
				// Type 1 is a computer: constant 9, matched by FULL_NAME. Any other type uses
				// constant 16 and records its members under the group name.
				if(resType != 1)
				{
					filterConstant = 16;
					List grpMembers = CustomGroupingHandler.getMembersInCustomGroup(resourceName,false);
					if(grpMembers != null){
						groupRes.put(resourceName,grpMembers);
					}
				}
				else{
					resourceName =String.valueOf(DBUtil.getValueFromDB("ManagedComputer","RESOURCE_ID",resID,"FULL_NAME"));
					computers.add(resID);
				}
				FilterComponent fc = InvAutoUninstallSWUtils.getInstance().getFilterComponent(resourceName,filterConstant,index);
				index++;
				typeVector.add(fc);
			}
			table.put("typeVector",typeVector);
			table.put("allGroupMembersList",groupRes);
			table.put("computers",computers);
			return table;
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting exclude vector : " + customGpArray, ex);
			throw ex;
		}
	}
	
	@Override
	public Hashtable deleteGroup(Long groupID, Long customerID) throws DCAPIException {
		Hashtable hashtable = new Hashtable();
		String status = "success";
		String statusMsg = "Successfully deleted the software group.";
		JSONObject logData = new JSONObject();
		logData.put("Customer_ID", customerID);
		logData.put("SW_Group_ID", groupID);
		try{
			// Children are collected before deleteSWGroup runs, because the summary, license and
			// technician updates below work on them.
			List childSWList = InvSWUtils.getInstance().getChildSWIDs(groupID);
			List swIDs = new ArrayList();
			swIDs.add(groupID);
			swIDs.addAll(childSWList);
			logger.log(Level.INFO, "Inventory Management : parentSWID : " + groupID);
			if(InvSWUtils.getInstance().getProhibitedStatus(groupID)){
				InvProhibitedSWReqUtil.regenerateXML(customerID);
			}
			InvSWUtils.getInstance().deleteSWGroup(groupID);
			InvSWUtils.getInstance().setInvComputerToManagedSWRel(childSWList);
			InvSWUtils.getInstance().updateInvSWSummary(childSWList);
			InvSWUtils.getInstance().updateTechSummary(childSWList);
			// The group is passed as both new and previous parent, matching the (parent, previous
			// parent) order used in createSoftwareGroup.
			InvSWUtils.getInstance().checkAndUpdateLicenseDetailsForGroups(groupID, groupID);
			logData.put("Child_Software_ID", childSWList);
			InvSummaryGeneration invSummaryGen = InvSummaryGeneration.newInstance();
			invSummaryGen.updateDBUpdatedTimeForSW((Long[])childSWList.toArray(new Long[childSWList.size()]));
			logger.log(Level.INFO, "Updating inv params values while deleting sw group");
			List<Long> techIds = InvDBUtil.getTechniciansMappedToSoftware(swIDs);
			InvDBUtil.updateInvParameter("COMPLETE_SUMMARY_UPTODATE", "false");
			if(techIds != null && techIds.size()>0){
				InvDBUtil.updateCompleteSummaryForTechnicians(techIds,customerID,"false");
			}
		}catch(Exception ex){
			logger.log(Level.SEVERE, "Inventory Management : Exception while deleting software groups", ex);
			status = "failure";
			statusMsg = "Unable to delete the software group.";
		}
		hashtable.put("status", status);
		hashtable.put("statusMessage", statusMsg);
		logData.put("status", status);
		logData.put("statusMessage", statusMsg);
		SecurityOneLineLogger.log("Inventory", "Delete_SW_Grouping", logData, Level.INFO);
		return hashtable;
	}
	
	@Override
	public List<Hashtable> getSoftwareForGrouping(String softwareName, Integer offset, Integer limit, Long customerID, Long loginID, String osType) throws DCAPIException
	{
		long[] excludeSW = {0};
        // Defaults are offset -1, limit 30 and name "". A null osType or "all" means no platform
        // filter.
        int offsetVal = offset == null ? -1 : offset;
        int limitVal = limit == null ? 30 : limit;
        softwareName = softwareName == null ? "" : softwareName;
        logger.log(Level.FINE, "Inventory Management : Request for getting software for OS : " + osType + "\t" + softwareName);
        String platformType = osType != null && !osType.equalsIgnoreCase("all") ? InvDBUtil.getPlatformIdForName(osType) : null;
        return InvSWUtils.getInstance().getAvailableSW(platformType, softwareName, offsetVal, limitVal, excludeSW, loginID);
	}
	
	/**
	 * Fills the caller's table in place and returns it. A missing row leaves it unchanged, and a
	 * DataAccessException is logged, not thrown.
	 */
	public Hashtable getSoftwareDisplayName(Long swID, Hashtable hashtable) {
		String sourceMethod = "getSoftwareDisplayName";
		try {
			DataObject dobj = DataAccess.get("InvSW", new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), swID, 0));
			if (!dobj.isEmpty()) {
				Row row = dobj.getFirstRow("InvSW");
				hashtable.put("groupName", row.get("DISPLAY_NAME"));
				hashtable.put("majorSoftwareName", row.get("SOFTWARE_NAME"));
				hashtable.put("majorSoftwareVersion", row.get("SOFTWARE_VERSION"));
			}
		} catch (DataAccessException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while getting software display name for swID : " + swID, ex);
		}
		return hashtable;
	}
	
	@Override
	public Hashtable getGroupDetails(Long groupID, Long customerId) throws DCAPIException
	{
		Hashtable hashtable = new Hashtable();
		logger.log(Level.INFO, "Inventory Management : Request for adding or editing software groups");
		try{
			List groupedSWList = new ArrayList();
			// A null groupID still returns an empty groupedSWList, a count of 0 and the OS list.
			// Errors are logged, and whatever was filled so far is returned.
			if(groupID != null)
			{
				logger.log(Level.INFO, "Inventory Management : Request for modifying group : " + groupID);
				hashtable = this.getSoftwareDisplayName(groupID, hashtable);
				groupedSWList = InvSWUtils.getInstance().getGroupedSW(groupID);
				hashtable = InvSWUtils.getInstance().getGroupingVersionDetails(groupID, hashtable);
			}
			hashtable.put("groupedSWList", groupedSWList);
			hashtable.put("groupedSWCount", groupedSWList.size());
			hashtable.put("availableOSList", InvDBUtil.getAvailableOSTypes(customerId));
		}catch(NumberFormatException e){
			logger.log(Level.SEVERE, "Inventory Management : Exception while getting group details", e);
		}catch(Exception e){ 
			logger.log(Level.SEVERE, "Inventory Management : Exception while getting group details", e);
		}
		return hashtable;
	}

	@Override
	public Hashtable createSoftwareGroup(Long parentSoftwareID,Long customerId,Map postData,Long techID) throws DCAPIException
	{
		Hashtable hashtable = new Hashtable();
		JSONObject logData = new JSONObject();
		logData.put("Customer_ID", customerId);
		String status = "success";
		String statusMessage = "Successfully updated the software group with given information.";
		String groupName= postData.get("groupName").toString();
		// Accepts either the String "true" or Boolean true.
		boolean enableAutoGroup = postData.get("enableAutoGroup").equals("true") || postData.get("enableAutoGroup").equals(true); 
		// Without a versionRegex, "*" is used.
		String versionRegex = postData.get("versionRegex") == null ? "*": postData.get("versionRegex").toString(); 
		List childSWIDList = null,prevChildSWList = null;
		
		List swIDs = new ArrayList();
		// A parent ID given as an argument takes precedence over one in postData.
		if(parentSoftwareID == null && postData.containsKey("parentSoftwareID"))
		{
			parentSoftwareID = Long.parseLong(postData.get("parentSoftwareID").toString());
		}
		if(parentSoftwareID != null && groupName != null)
		{
			childSWIDList = (ArrayList) postData.get("childSWIDs");
			swIDs.add(parentSoftwareID);
			swIDs.addAll(childSWIDList);
			Long previousParentID = 0L;
			Object previousParentSWIDStr = null;
			logger.log(Level.INFO, "Inventory Management : parentSWID : " + parentSoftwareID);
			logger.log(Level.INFO, "Inventory Management : childSWIDList : " + childSWIDList);
			logger.log(Level.INFO, "Inventory Management : groupName : " + groupName);
			// The scope check throws before any data changes and sits outside the try, so the
			// DCAPIException reaches the caller.
			if(!new InvSWUtils().checkIfSoftwaresManaged(swIDs, techID)){
				throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.USER_AUTH_FAILED, "Softwares are not under the scope of the user", new String[0]);
			}
			try{
				previousParentSWIDStr = postData.get("previousParentSoftwareID");
				if(previousParentSWIDStr == null)
				{
					// With no previousParentSoftwareID, the group being saved counts as its own
					// previous parent. An edit therefore deletes and rebuilds the same group, and
					// the check below always passes.
					previousParentSWIDStr = parentSoftwareID;
				}
				boolean isProhibited = false;
				if(previousParentSWIDStr != null)
				{
					previousParentID = new Long(previousParentSWIDStr.toString());
					isProhibited = InvSWUtils.getInstance().getProhibitedStatus(previousParentID);
					prevChildSWList = InvSWUtils.getInstance().getChildSWIDs(previousParentID);
					logger.log(Level.INFO, "Inventory Management : previousParentID is not null.  Going to delete group with parent : " + previousParentID);
					// The previous group is deleted before the new one is saved. Its prohibition
					// status and child list are read just above, while that group still exists.
					InvSWUtils.getInstance().deleteSWGroup(previousParentID);
				}
				if(enableAutoGroup)
				{
					List matchedChildSWList = InvSWUtils.getInstance().getMatchedSW(parentSoftwareID,versionRegex);
					if(matchedChildSWList.size() > 0)
						matchedChildSWList.removeAll(childSWIDList);
					// This appends auto-matched software to the list taken from postData, so the
					// caller's map sees the added IDs. Matches already chosen were removed first
					// to avoid duplicates.
					childSWIDList.addAll(matchedChildSWList);
				}
				InvSWUtils.getInstance().groupSW(childSWIDList, parentSoftwareID, previousParentID,groupName, customerId,enableAutoGroup,versionRegex);
				logData.put("Parent_Software_ID", parentSoftwareID);
				logData.put("Group_Name", groupName);
				logData.put("Enable_Auto_Grouping", enableAutoGroup);
				logData.put("Previous_Parent_Software_ID", previousParentID);
				logData.put("Child_Software_ID", childSWIDList);
				// If the parent is unchanged, the prohibition carries over to the new children. If
				// the parent changed, the old parent's exclusion filters are dropped and
				// regenerated.
				if(isProhibited && parentSoftwareID.compareTo(previousParentID) == 0)
				{
					InvSWUtils.getInstance().assignProhibitionStatus(childSWIDList, parentSoftwareID);
					new InvUtil();
					Properties props = new Properties();
					props.put("operationType", 6102);
					props.put("customerID", customerId);
					props.put("parentSWID", parentSoftwareID);
					props.put("childSWIDs", childSWIDList);
					props.put("isAsync", true);
					InvUtil.executeAsAsynTask(props);
				}else if (isProhibited){
					InvProhibitedSWReqUtil.deleteFilters("exclusion", previousParentID,customerId);
					InvAutoUninstallSWUtils.getInstance().generateExclusionFilterXML(previousParentID, true, customerId);
					new InvUtil();
					Properties props = new Properties();
					props.put("operationType", 6101);
					props.put("customerID", customerId);
					InvUtil.executeAsAsynTask(props);
				}
				if(isProhibited){
					InvProhibitedSWReqUtil.populateXML(customerId); 
				}
				try{				
					ArrayList<Long> parentSWList = new ArrayList<Long>();
					parentSWList.add(parentSoftwareID); 
					if(prevChildSWList != null)
					{	           
						// The new parent is kept out of the previous children, so it is not
						// counted as removed when it was one of them.
						prevChildSWList.removeAll(parentSWList); 
						ArrayList<Long> removedSWList = InvSWUtils.getInstance().getRemovedChildSWList(prevChildSWList, childSWIDList);
						if(removedSWList.size() > 0)
						{
							InvSWUtils.getInstance().setInvComputerToManagedSWRel(removedSWList);
							parentSWList.addAll(removedSWList);
						}	
					}
					InvSummaryGeneration invSummaryGen = InvSummaryGeneration.newInstance();
					invSummaryGen.updateDBUpdatedTimeForSW(parentSWList.toArray(new Long[parentSWList.size()]));
					 InvSWUtils.getInstance().updateInvSWSummary(parentSWList);
					 InvSWUtils.getInstance().updateTechSummary(parentSWList);
					 logger.log(Level.INFO, "Going to update the license details of the group Parent Software ID:" + parentSoftwareID);
					 InvSWUtils.getInstance().checkAndUpdateLicenseDetailsForGroups(parentSoftwareID, previousParentID);
					 logger.log(Level.INFO, "Successfully updated the license details of the group Parent Software ID:"+ parentSoftwareID);
					 logger.log(Level.INFO, "Updating inv params values where add/modifying sw group");
					 List<Long> techIds = InvDBUtil.getTechniciansMappedToSoftware(swIDs);
					 InvDBUtil.updateInvParameter("COMPLETE_SUMMARY_UPTODATE", "false");
					 if(techIds != null && techIds.size()>0){
						 InvDBUtil.updateCompleteSummaryForTechnicians(techIds,customerId,"false");
					 }
				}catch(SyMException ex){
					logger.log(Level.SEVERE, "Exception while adding task", ex);
					status = "failure";
					statusMessage="Unable to update the software group with given information.";
				}
			}catch(Exception ex){
				logger.log(Level.SEVERE, "Inventory Management : Exception while saving software groups", ex);
				status = "failure";
				statusMessage="Unable to update the software group with given information.";
			}
		}else{
			logger.log(Level.INFO,"Inventory Management : parent software id or group name is null. Cannot proceed!!");
		}
		// Grouping messages are closed for Inventory_Read users on every outcome, including when
		// the parent ID or group name is missing.
		InventoryUtil inventoryUtil = new InventoryUtil();
		inventoryUtil.closeMessagesForUsers(DMUserHandler.getLoginIDsForAAARoleName("Inventory_Read"),(ArrayList) inventoryUtil.getMessageDetails().get("GROUP_SOFTWARE"),customerId);
		hashtable.put("statusMessage", statusMessage);
		hashtable.put("status", status);
		logData.put("status", status);
		logData.put("statusMessage", statusMessage);
		SecurityOneLineLogger.log("Inventory", "Software_Grouping_Changes", logData, Level.INFO);
		return hashtable;		
	}
	
	/**
	 * Splits a comma list, for example "3,7" gives [3, 7]. Null or "" gives an empty list. A blank
	 * or padded item such as " 2" throws NumberFormatException.
	 */
	protected List getList(String parameter)
	{
		List list = new ArrayList();
		if (parameter != null && !"".equals(parameter)) {
			String[] strArray = parameter.split(",");
			for (String aStrArray : strArray) {
				Long id = new Long(aStrArray);
				list.add(id);
			}
		}
		return list;
	}
	
	/**
	 * A missing or null value gives "--". A value that is not a String throws ClassCastException.
	 */
	private String getStringValue(Map detailsMap, String paramName){
		return detailsMap.get(paramName) != null ? (String) detailsMap.get(paramName) : "--";
	}

}
