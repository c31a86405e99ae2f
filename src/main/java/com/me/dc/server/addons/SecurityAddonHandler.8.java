package com.me.dc.server.addons;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

// Handles the security add-on's custom group lookups: listing managed and unmanaged custom groups,
// resolving group members, mapping display names for add-ons, and filtering out resources already under management.
public class SecurityAddonHandler implements AddOnsApplicationHandler {

	private static String className = "SecurityAddonHandler";
	private static Logger logger = Logger.getLogger("SecurityAddonLogger");
	
	/**
	 * Lists custom groups that have a SecurityManagedEntity row, sorted by name (descending only
	 * for "desc"), with members limited to security managed resources.
	 */
	public List<Map<String, Object>> getUESManagedCGsInfo(String searchStr, int rangeIndex, int limit, String sortOrder){
		
		List<Map<String, Object>> securityManagedCGsList = new ArrayList<Map<String,Object>>();
		
		try{
			
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SecurityManagedEntity"));
			selectQuery.addJoin(new Join("SecurityManagedEntity", "CustomGroup", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
			selectQuery.addJoin(new Join("CustomGroup", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
								
			if (StringUtils.isNotEmpty(searchStr) ) {
				selectQuery.setCriteria(new Criteria(Column.getColumn("Resource", "NAME"), searchStr, 12, false));
			}
			
			selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_TYPE"));
			selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID", "CGR_ID"));
			selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_TYPE"));
			
			boolean isAsc = true;
			if(StringUtils.isNotEmpty(sortOrder) && sortOrder.equalsIgnoreCase("desc"))
				isAsc = false;	
			
			selectQuery.addSortColumn(new SortColumn("Resource", "NAME", isAsc));
			
			// A rangeIndex of -1 disables paging, and limit is then ignored. Distinct is applied
			// only when a range is set.
			if(rangeIndex!=-1){
				selectQuery.setRange(new Range(rangeIndex, limit));
				selectQuery.setDistinct(true);
			}
			
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			DataObject memberDo = null;
			List<Long> cgIds = new ArrayList<Long>();
			if(dataObject!=null && !dataObject.isEmpty()){
				Iterator<Row> cgRowIterator = dataObject.getRows("Resource");
				while(cgRowIterator.hasNext()){
					Row unManagedCGRow = cgRowIterator.next();
					cgIds.add((Long)unManagedCGRow.get("RESOURCE_ID"));
				}
				
				SelectQuery memberSelectQuery =new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
				// Member lookup covers only the group ids of the page just fetched. The join below
				// keeps only members that have a SecurityManagedResource row.
				memberSelectQuery.setCriteria(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"),cgIds.toArray(),8));
				memberSelectQuery.addJoin(new Join("CustomGroupMemberRel", "SecurityManagedResource", new String[] { "MEMBER_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
				memberSelectQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"));
				memberSelectQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
		        memberDo= SyMUtil.getPersistence().get(memberSelectQuery);
			}
			
			if(dataObject!=null && !dataObject.isEmpty()){
				Iterator<Row> managedComputerRowIterator = dataObject.getRows("Resource");
				while(managedComputerRowIterator.hasNext()){
					Row managedCGRow = managedComputerRowIterator.next();
					Map<String, Object> customGroupInfo = new LinkedHashMap<String, Object>();
					customGroupInfo.put("resourceId", (Long)managedCGRow.get("RESOURCE_ID"));
					customGroupInfo.put("domain", (String)managedCGRow.get("DOMAIN_NETBIOS_NAME"));
					customGroupInfo.put("resourceName", (String)managedCGRow.get("NAME"));
					customGroupInfo.put("resourceType", managedCGRow.get("RESOURCE_TYPE"));
					
					// groupCategory carries the group's GROUP_TYPE value, found by matching this
					// row's RESOURCE_ID within the already fetched DataObject.
					Integer groupCategory = 0;
					Criteria criteria = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), managedCGRow.get("RESOURCE_ID"), 0);
					groupCategory = (Integer)dataObject.getValue("CustomGroup", "GROUP_TYPE", criteria);
					customGroupInfo.put("groupCategory", groupCategory);
					
					List<Long> computerIds = new ArrayList<Long>();
					// A group with no qualifying members still gets an entry with an empty members
					// list.
					if(memberDo!=null && !memberDo.isEmpty()){
						Criteria criteria1 = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), managedCGRow.get("RESOURCE_ID"), 0);
		        		Iterator memberIterator = memberDo.getRows("CustomGroupMemberRel", criteria1);
		        		while(memberIterator.hasNext())
		        	    {
		        			Row computerRow = (Row) memberIterator.next();
		        			computerIds.add((Long)computerRow.get("MEMBER_RESOURCE_ID"));
		        	    }
					}
					customGroupInfo.put("members", computerIds);
					securityManagedCGsList.add(customGroupInfo);
				}
			}
		} catch (Exception exp) {
			// Only the message is logged. Groups already added before the failure are still
			// returned.
			logger.log(Level.SEVERE, "Exception occurred in getSecurityManagedCGsInfo.  Exception is :: " + exp.getMessage());
		}
		
		return securityManagedCGsList;
	}
	
	/**
	 * Lists custom groups with GROUP_TYPE 1 and GROUP_CATEGORY 1 or 5 that are not yet security
	 * managed. Results are sorted by name and optionally paged, and each entry carries its member
	 * ids.
	 */
	public List<Map<String, Object>> getUESUnManagedCGsInfo(String searchStr, int rangeIndex, int limit, String sortOrder) {
				
		List<Map<String ,Object>> dcmanagedCGsList = new ArrayList<Map<String ,Object>>();
	
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
			selectQuery.addJoin(new Join("CustomGroup", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
			selectQuery.addJoin(new Join("CustomGroup", "SecurityManagedEntity", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));
								
			Criteria dynamicCG = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new int[] { 1, 5 }, 8);
			// Requiring the joined SECURITY_MNGD_ENTITY_ID to be null keeps only custom groups
			// that have no SecurityManagedEntity row.
			dynamicCG=dynamicCG.and(new Criteria(Column.getColumn("SecurityManagedEntity", "SECURITY_MNGD_ENTITY_ID"),null,0));
		
			Criteria userCG = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), Integer.valueOf(1), 0);
			dynamicCG = dynamicCG.and(userCG);
			
			if(StringUtils.isNotEmpty(searchStr)){
				dynamicCG = dynamicCG.and(new Criteria(Column.getColumn("Resource", "NAME"), searchStr, 12, false));
			}
			
			selectQuery.setCriteria(dynamicCG);
			
			selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_TYPE"));
			selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID", "CGR_ID"));
			selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_TYPE"));	
			
			boolean isAsc = true;
			if(StringUtils.isNotEmpty(sortOrder) && sortOrder.equalsIgnoreCase("desc"))
				isAsc = false;	
			
			selectQuery.addSortColumn(new SortColumn("Resource", "NAME", isAsc));
			
			if(rangeIndex!=-1){
				selectQuery.setRange(new Range(rangeIndex, limit));
				selectQuery.setDistinct(true);
			}
			
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			
			if(dataObject!=null && !dataObject.isEmpty()){
				Iterator<Row> unManagedCGRowIterator = dataObject.getRows("Resource");
				
				while(unManagedCGRowIterator.hasNext()){
					Row unManagedCGRow = unManagedCGRowIterator.next();
					Map<String, Object> customGroupInfo = new LinkedHashMap<String, Object>();
					customGroupInfo.put("resourceId", (Long)unManagedCGRow.get("RESOURCE_ID"));
					customGroupInfo.put("domain", (String)unManagedCGRow.get("DOMAIN_NETBIOS_NAME"));
					customGroupInfo.put("resourceName", (String)unManagedCGRow.get("NAME"));
					customGroupInfo.put("resourceType", unManagedCGRow.get("RESOURCE_TYPE"));
					
					Integer groupCategory = 0;
					Criteria criteria = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), unManagedCGRow.get("RESOURCE_ID"), 0);
					groupCategory = (Integer)dataObject.getValue("CustomGroup", "GROUP_TYPE", criteria);
					customGroupInfo.put("groupCategory", groupCategory);
					
					// This runs one query per listed group. Unlike the managed listing, these
					// members are not restricted to SecurityManagedResource rows.
					SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
					query.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
					query.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"));
					// Members are gathered from every group that getAllMappedCGIds returns for
					// this group, not only the group itself. The Set keeps each member id once
					// even when it appears in several mapped groups.
					Criteria criteria1 = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), CustomGroupUtil.getAllMappedCGIds(unManagedCGRow
							.get("RESOURCE_ID")), 8);
					query.setCriteria(criteria1);
					DataObject memberDo = DataAccess.get(query);
					// Member ids come from the CustomGroupMemberRel rows of this group's own
					// query, so each entry holds only its mapped groups' members.
					HashSet<Long> computerIds = DBUtil.getColumnValuesAsSet(memberDo.getRows("CustomGroupMemberRel"), "MEMBER_RESOURCE_ID");
					customGroupInfo.put("members", computerIds);
					dcmanagedCGsList.add(customGroupInfo);
				}
			}
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception occurred in getDCManagedCGsInfo.  Exception is :: " + exp.getMessage());
		}
		return dcmanagedCGsList;
	}

	/**
	 * Matching is case-insensitive, and unknown names are returned unchanged. A null addonName
	 * throws inside the try and comes back as null.
	 */
	private String getUserFriendlyName(String addonName) {
		String userFriendlyName = addonName;
		try{
			if (addonName.equalsIgnoreCase("ApplicationControl")) {
				userFriendlyName = I18N.getMsg("smp.appctrl.commmon.application_control", new Object[0]);
			} else if (addonName.equalsIgnoreCase("DeviceControl")) {
				userFriendlyName = I18N.getMsg("smp.common.device_control", new Object[0]);
			} else if (addonName.equalsIgnoreCase("BitLocker")) {
				userFriendlyName = I18N.getMsg("dc.inv.BITLOCKER", new Object[0]);				
			} else if(addonName.equalsIgnoreCase("Vulnerability")) {
				userFriendlyName = I18N.getMsg("dc.common.VULNERABILITY_MANAGEMENT", new Object[0]);
			} else if(addonName.equalsIgnoreCase("BrowserSecurity")){
				userFriendlyName = I18N.getMsg("dc.common.BROWSER_SECURITY", new Object[0]);
			}
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception occurred in getDCManagedCGsInfo.  Exception is :: " + exp.getMessage());
		}
		return userFriendlyName;
	}

	/**
	 * Returns the union of custom group ids associated with any of the given computers. Null or
	 * empty input returns an empty set without a query, and a failure returns whatever was
	 * collected so far.
	 */
	public Set<Long> getSecurityManagedCGs(List<Long> computerIds) {
		Set<Long> cgIds = new HashSet<>();
		try{
			// Skips the lookup for null or empty input, so an empty id set never reaches the
			// query.
			if (computerIds==null || computerIds.size()<=0){
				return cgIds;
			}
			HashMap<Long, HashMap<Long, Properties>> resCgs = CustomGroupUtil.getAssociatedCGsOfResources(new HashSet(computerIds));
			for (HashMap<Long, Properties> cgProps : resCgs.values()){
				cgIds.addAll(cgProps.keySet());
			}
		} catch(Exception exp){
			logger.log(Level.SEVERE, "Exception occurred in getSecurityManagedCGs.  Exception is :: ", exp);
		}
		 return cgIds;
	}

	/**
	 * Returns members of the given groups that have no SecurityManagedResource row. Any failure,
	 * including a null cgIds, is logged and yields an empty list.
	 */
	public List<Long> fetchUnmanagedSecurityResourcesfromCG(List<Long> cgIds) {
		String methodName = "fetchResourceForCG";
	    logger.log(Level.INFO, "Entered "+ methodName);
		
	    List resIds = new ArrayList();
	    
	    try {	
	    	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
	    	
	    	Criteria joinCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), Column.getColumn("SecurityManagedResource", "RESOURCE_ID"), 0);
	    	// The group filter sits in the join condition as well as in the where criteria, so the
	    	// outer join only pairs rows of the requested groups.
	    	joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgIds.toArray(), 8));
	    	selectQuery.addJoin(new Join("CustomGroupMemberRel", "SecurityManagedResource", joinCriteria, 1));
	    	
	    	selectQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "*"));
	    	selectQuery.addSelectColumn(Column.getColumn("SecurityManagedResource", "SECURITY_MNGD_RESOURCE_ID"));
	    	Criteria criteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgIds.toArray(), 8);
	    	// A null SECURITY_MNGD_RESOURCE_ID after the outer join marks a member with no
	    	// matching SecurityManagedResource row.
	    	criteria = criteria.and(new Criteria(Column.getColumn("SecurityManagedResource", "SECURITY_MNGD_RESOURCE_ID"), null, 0));
	    	selectQuery.setCriteria(criteria);
	    	
	    	DataObject doj = SyMUtil.getPersistence().get(selectQuery);
	    	if (!doj.isEmpty()) {
	    		Iterator<Row> cgResources = doj.getRows("CustomGroupMemberRel");
	    		resIds = DBUtil.getColumnValuesAsList(cgResources, "MEMBER_RESOURCE_ID");
	    	}
	    } catch (Exception e) {
	    	logger.log(Level.SEVERE, "Exception occurred in Class : " + className + " ::  Method : " + methodName + ".  Exception is :: ", e);
	    }
		
		return resIds;
	}
	
	/**
	 * Returns the given computer ids minus those already present in SecurityManagedResource,
	 * queried in batches.
	 */
	private List<Long> removeExistingResourceIDs(List<Long> managedComputerIdList){
		
		String methodName = "removeExistingResourceIDs";
		logger.log(Level.INFO, "Entered removeExistingResourceIDs");
		
		List<Long> newComputerList = new ArrayList<Long>();
		
		try{
			
			// The result is a copy, so removeAll never touches the caller's list, while subList
			// below keeps slicing the unchanged original. If a later batch fails, the list comes
			// back with only the earlier batches removed.
			newComputerList.addAll(managedComputerIdList);
			
			int rowIndex = 0;
			int batch = 5000;
			int listSize = managedComputerIdList.size();
			// Ceiling division so a partial final batch still gets a pass. For example, 12000 ids
			// with a batch of 5000 give 2 full passes plus 1 for the last 2000, so 3 in all. An
			// empty list gives 0 passes and returns an empty copy.
			int loopCount = listSize / batch;
			loopCount = listSize % batch > 0 ? (loopCount + 1) : loopCount;
			
			for (int index = 0; index < loopCount; index++) {
				
				// Each batch is capped at 5000 ids, which keeps the id list in one criteria
				// bounded.
				List<Long> currentSelection = managedComputerIdList.subList(rowIndex, Math.min(rowIndex + batch, listSize));
				rowIndex = rowIndex + batch;
				
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SecurityManagedResource"));
	        	
	        	selectQuery.addSelectColumn(Column.getColumn("SecurityManagedResource", "*"));
	        	
	        	Criteria resourceIdCriteria = new Criteria(Column.getColumn("SecurityManagedResource", "RESOURCE_ID"), currentSelection.toArray(), 8);
	        	selectQuery.setCriteria(resourceIdCriteria);
	        	
	        	DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
	        	
	        	if(!dataObject.isEmpty()){
	        		Iterator<Row> securityManagedResourceRowIterator = dataObject.getRows("SecurityManagedResource");
	        		List<Long> existingResourceList = DBUtil.getColumnValuesAsList(securityManagedResourceRowIterator, "RESOURCE_ID");
	            	// removeAll drops every occurrence of a matching id, so duplicates in the
	            	// input go together.
	            	newComputerList.removeAll(existingResourceList);
	        	}
			}
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception occurred in Class : " + className + " ::  Method : " + methodName+".  Exception is :: " + exp.getMessage());
		}
		return newComputerList;
	}
}
