package com.me.dc.server.addons;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.customgroup.core.CGBasedOnADUtil;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the lists the security add-on shows: security-managed computers, computers not yet
 * security-managed, and custom groups with their member ids. Every method catches all exceptions,
 * logs them and returns the list built so far. On failure a caller gets an empty or partial list,
 * which looks the same as having few matches.
 */
public class SecurityAddonHandler implements AddOnsApplicationHandler {
	
	
	private static Logger logger = Logger.getLogger("SecurityAddonLogger");

	/**
	 * Returns one map per security-managed computer whose MANAGED_STATUS is 61. A null filter list
	 * adds no condition. A non-null list is always applied as a set of allowed values. Map keys
	 * keep insertion order: resourceId, resourceName, domain, resourceType, remoteOffice, osName,
	 * platform.
	 */
	public List<Map<String, Object>> getUESManagedResourceEntityInfo(String searchStr, List<String> remoteOffice, List<String> osName, List<String> domainFilter, List<String> platform, int rangeIndex, int limit, String sortOrder) {
		String methodName = "getUESManagedResourceEntityInfo";
		List<Map<String, Object>> managedResouceEntityList = new ArrayList<>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SecurityManagedResource"));
			selectQuery.addJoin(new Join("SecurityManagedResource", "Resource", new String[] {
					"RESOURCE_ID"
				}, new String[] {
					"RESOURCE_ID"
				}, 2));
			selectQuery.addJoin(new Join("SecurityManagedResource", "ManagedComputer", new String[] {
					"RESOURCE_ID"
				}, new String[] {
					"RESOURCE_ID"
				}, 2));
			selectQuery.addJoin(new Join("ManagedComputer", "BranchMemberResourceRel", new String[] {
					"RESOURCE_ID"
				}, new String[] {
					"RESOURCE_ID"
				}, 2));
			selectQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[] {
					"BRANCH_OFFICE_ID"
				}, new String[] {
					"BRANCH_OFFICE_ID"
				}, 2));
			selectQuery.addJoin(new Join("ManagedComputer", "Computer", new String[] {
					"RESOURCE_ID"
				}, new String[] {
					"RESOURCE_ID"
				}, 2));

			// Every later filter is ANDed onto this status check, so it always applies.
			Criteria cri = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
			if (StringUtils.isNotEmpty(searchStr)) {
				cri = cri.and(new Criteria(Column.getColumn("Resource", "NAME"), searchStr, 2, false));
			}
			if (remoteOffice != null) {
				cri = cri.and(new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), remoteOffice.toArray(), 8));
			}
			if (osName != null) {
				cri = cri.and(new Criteria(Column.getColumn("Computer", "OS_NAME"), osName.toArray(), 8, false));
			}
			if (domainFilter != null) {
				cri = cri.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainFilter.toArray(), 8));
			}
			if (platform != null) {
				cri = cri.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platform.toArray(), 8));
			}
			selectQuery.setCriteria(cri);

			// The loop below reads the BranchMemberResourceRel, BranchOfficeDetails and Computer
			// rows back out of the same DataObject. Each column those lookups filter on or return
			// is therefore selected here. The aliases keep the extra RESOURCE_ID and
			// BRANCH_OFFICE_ID columns apart from the Resource ones.
			selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_TYPE"));
			selectQuery.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID", "BO_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID", "BR_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("Computer", "RESOURCE_ID", "CR_ID"));
			selectQuery.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM"));
			selectQuery.addSelectColumn(Column.getColumn("Computer", "OS_NAME"));

			boolean isAsc = true;
			// Only "desc", in any case, sorts descending. Null, empty or any other value sorts
			// ascending by name.
			if (StringUtils.isNotEmpty(sortOrder) && sortOrder.equalsIgnoreCase("desc")) {
				isAsc = false;
			}
			selectQuery.addSortColumn(new SortColumn("Resource", "NAME", isAsc));

			// A rangeIndex of -1 returns every matching row with no paging and no DISTINCT. Any
			// other value is the start of a page of at most limit rows. For example, (20, 10) asks
			// for the rows after the first twenty, up to ten of them.
			if (rangeIndex != -1) {
				selectQuery.setRange(new Range(rangeIndex, limit));
				selectQuery.setDistinct(true);
			}
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			if (dataObject != null && !dataObject.isEmpty()) {
				Iterator ManagedComputerRowIterator = dataObject.getRows("Resource");
				while (ManagedComputerRowIterator.hasNext()) {
					Row managedComputerRow = (Row) ManagedComputerRowIterator.next();
					Map<String, Object> ManagedComputerInfo = new LinkedHashMap<>();
					ManagedComputerInfo.put("resourceId", managedComputerRow.get("RESOURCE_ID"));
					ManagedComputerInfo.put("resourceName", managedComputerRow.get("NAME"));
					ManagedComputerInfo.put("domain", managedComputerRow.get("DOMAIN_NETBIOS_NAME"));
					ManagedComputerInfo.put("resourceType", managedComputerRow.get("RESOURCE_TYPE"));
					// Office name, OS name and platform are looked up by resource id in the
					// fetched DataObject rather than read from the Resource row, because each
					// table's rows are kept separately.
					Long officeID = (Long) dataObject.getValue("BranchMemberResourceRel", "BRANCH_OFFICE_ID",
							new Criteria(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"),
									managedComputerRow.get("RESOURCE_ID"), 0));
					ManagedComputerInfo.put("remoteOffice", dataObject.getValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME",
							new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), officeID, 0)));
					ManagedComputerInfo.put("osName", dataObject.getValue("Computer", "OS_NAME",
							new Criteria(Column.getColumn("Computer", "RESOURCE_ID"),
									managedComputerRow.get("RESOURCE_ID"), 0)));
					ManagedComputerInfo.put("platform", dataObject.getValue("Computer", "OS_PLATFORM",
							new Criteria(Column.getColumn("Computer", "RESOURCE_ID"),
									managedComputerRow.get("RESOURCE_ID"), 0)));
					managedResouceEntityList.add(ManagedComputerInfo);

				}

			}

		} catch (Exception exp) {
			// Only the exception message is logged here, not the stack trace.
			logger.log(Level.SEVERE, "Exception occurred in Method Name" + methodName + " " + " Exception is :: " + exp.getMessage());
		}
		return managedResouceEntityList;
	}

	/**
	 * Returns the RESOURCE_ID of each SecurityManagedEntity computer whose MANAGED_STATUS is 61,
	 * in ascending id order. The list is empty when none match or the query fails.
	 */
	public List<Long> getUESManagedResourceEntityIds() {
		String methodName = "getUESManagedResourceEntityInfo";
		List<Long> managedResouceEntityList = new ArrayList<>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SecurityManagedEntity"));
			selectQuery.addJoin(new Join("SecurityManagedEntity", "ManagedComputer", new String[] {
					"RESOURCE_ID"
				}, new String[] {
					"RESOURCE_ID"
				}, 2));

			Criteria cri = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
			selectQuery.setCriteria(cri);

			selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
			
			boolean isAsc = true;
			selectQuery.addSortColumn(new SortColumn("ManagedComputer", "RESOURCE_ID", isAsc));

			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			if (dataObject != null && !dataObject.isEmpty()) {
				Iterator ManagedComputerRowIterator = dataObject.getRows("ManagedComputer");
				while (ManagedComputerRowIterator.hasNext()) {

					Row managedComputerRow = (Row) ManagedComputerRowIterator.next();
					managedResouceEntityList.add((Long) managedComputerRow.get("RESOURCE_ID"));

				}

			}

		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception occurred in Method Name" + methodName + " " + " Exception is :: " + exp.getMessage());
		}
		return managedResouceEntityList;
	}

	/**
	 * Same filters, paging and sort rules as the managed list. It starts from ManagedComputer and
	 * keeps only computers with no SecurityManagedResource row. Map keys come in the order
	 * resourceId, domain, resourceName, resourceType, remoteOffice, osName, platform.
	 */
	public List<Map<String, Object>> getUESUnManagedResourceEntityInfo(String searchStr, List<String> remoteOffice, List<String> osName, List<String> domainFilter, List<String> platform, int rangeIndex, int limit,
			String sortOrder) {

		String methodName = "getUESUnManagedResourceEntityInfo";
		List<Map<String, Object>> managedDCResouceEntityList = new ArrayList<>();
		SecurityAddonHandler managedentity = new SecurityAddonHandler();

		try {

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
			selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[] {
					"RESOURCE_ID"
				}, new String[] {
					"RESOURCE_ID"
				}, 2));
			selectQuery.addJoin(new Join("Resource", "BranchMemberResourceRel", new String[] {
					"RESOURCE_ID"
				}, new String[] {
					"RESOURCE_ID"
				}, 2));
			selectQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[] {
					"BRANCH_OFFICE_ID"
				}, new String[] {
					"BRANCH_OFFICE_ID"
				}, 2));
			selectQuery.addJoin(new Join("ManagedComputer", "Computer", new String[] {
					"RESOURCE_ID"
				}, new String[] {
					"RESOURCE_ID"
				}, 2));
			// left join: computers without a security-managed row are the unmanaged ones
			selectQuery.addJoin(new Join("ManagedComputer", "SecurityManagedResource", new String[] {
					"RESOURCE_ID"
				}, new String[] {
					"RESOURCE_ID"
				}, 1));

			Criteria managedStatus = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
			// The left join leaves SECURITY_MNGD_RESOURCE_ID null only for computers that have no
			// SecurityManagedResource row, so this check is what makes the result "unmanaged".
			// Without it every computer that passes the other filters would be returned.
			managedStatus = managedStatus.and(new Criteria(Column.getColumn("SecurityManagedResource", "SECURITY_MNGD_RESOURCE_ID"), null, 0));
			if (StringUtils.isNotEmpty(searchStr)) {
				Criteria name = new Criteria(Column.getColumn("Resource", "NAME"), searchStr, 12, false);
				managedStatus = managedStatus.and(name);
			}
			if (remoteOffice != null) {
				Criteria remoteOfficeCri = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), remoteOffice.toArray(), 8);
				managedStatus = managedStatus.and(remoteOfficeCri);
			}
			if (osName != null) {
				Criteria os = new Criteria(Column.getColumn("Computer", "OS_NAME"), osName.toArray(), 8, false);
				managedStatus = managedStatus.and(os);
			}
			if (domainFilter != null) {
				Criteria domain = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainFilter.toArray(), 8);
				managedStatus = managedStatus.and(domain);
			}
			if (platform != null) {
				Criteria platformCri = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platform.toArray(), 8);
				managedStatus = managedStatus.and(platformCri);
			}
			selectQuery.setCriteria(managedStatus);

			selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_TYPE"));
			selectQuery.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID", "BR_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID", "BO_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("Computer", "RESOURCE_ID", "CR_ID"));
			selectQuery.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM"));
			selectQuery.addSelectColumn(Column.getColumn("Computer", "OS_NAME"));

			boolean isAsc = true;
			if (StringUtils.isNotEmpty(sortOrder) && sortOrder.equalsIgnoreCase("desc")) {
				isAsc = false;
			}
			selectQuery.addSortColumn(new SortColumn("Resource", "NAME", isAsc));

			if (rangeIndex != -1) {
				selectQuery.setRange(new Range(rangeIndex, limit));
				selectQuery.setDistinct(true);
			}
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			if (dataObject != null && !dataObject.isEmpty()) {
				Iterator unManagedComputerRowIterator = dataObject.getRows("Resource");
				while (unManagedComputerRowIterator.hasNext()) {
					Row unManagedComputerRow = (Row) unManagedComputerRowIterator.next();
					Map<String, Object> computerInfo = new LinkedHashMap<>();
					computerInfo.put("resourceId", unManagedComputerRow.get("RESOURCE_ID"));
					computerInfo.put("domain", unManagedComputerRow.get("DOMAIN_NETBIOS_NAME"));
					computerInfo.put("resourceName", unManagedComputerRow.get("NAME"));
					computerInfo.put("resourceType", unManagedComputerRow.get("RESOURCE_TYPE"));

					Long officeID = (Long) dataObject.getValue("BranchMemberResourceRel", "BRANCH_OFFICE_ID",
							new Criteria(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"), unManagedComputerRow.get("RESOURCE_ID"), 0));
					computerInfo.put("remoteOffice", dataObject.getValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME",
							new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), officeID, 0)));
					computerInfo.put("osName", dataObject.getValue("Computer", "OS_NAME",
							new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), unManagedComputerRow.get("RESOURCE_ID"), 0)));
					computerInfo.put("platform", dataObject.getValue("Computer", "OS_PLATFORM",
							new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), unManagedComputerRow.get("RESOURCE_ID"), 0)));
					managedDCResouceEntityList.add(computerInfo);

				}
			}

		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception occurred in Method Name" + methodName + " " + " Exception is :: " + exp.getMessage());
			logger.log(Level.SEVERE, "Exception occurred in Method Name" + methodName + " " + " Exception is :: " + exp.getStackTrace());
			SyMLogger.error(logger, "test", "test", "exp", exp);
			logger.log(Level.SEVERE, "Exception occurred in Method Name" + methodName + " " + " Exception is :: " + exp);
			logger.log(Level.SEVERE, "Exception occurred in Method Name" + methodName + " " + " Exception is :: " + exp.toString());
		}
		return managedDCResouceEntityList;
	}

	/**
	 * Returns one map per custom group matching the category and type filter, optionally narrowed
	 * by name. Each map carries the group's member resource ids under "members". Paging and sort
	 * follow the same rules as the computer lists.
	 */
	public List<Map<String, Object>> getDCManagedCGsInfo(String searchStr, int rangeIndex, int limit, String sortOrder) {

		List<Map<String, Object>> dcmanagedCGsList = new ArrayList<>();

		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
			selectQuery.addJoin(new Join("CustomGroup", "Resource", new String[] {
					"RESOURCE_ID"
				}, new String[] {
					"RESOURCE_ID"
				}, 2));

			// A group must have GROUP_CATEGORY 1 or 5 and GROUP_TYPE 1.
			Criteria dynamicCG = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new int[] {
					1, 5
			}, 8);
			Criteria userCG = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), Integer.valueOf(1), 0);
			dynamicCG = dynamicCG.and(userCG);
			if (StringUtils.isNotEmpty(searchStr)) {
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
			if (StringUtils.isNotEmpty(sortOrder) && sortOrder.equalsIgnoreCase("desc")) {
				isAsc = false;
			}
			selectQuery.addSortColumn(new SortColumn("Resource", "NAME", isAsc));

			if (rangeIndex != -1) {
				selectQuery.setRange(new Range(rangeIndex, limit));
				selectQuery.setDistinct(true);
			}
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			DataObject memberDo = null;
			List<Long> cgIds = new ArrayList<Long>();
			if (dataObject != null && !dataObject.isEmpty()) {
				Iterator<Row> cgRowIterator = dataObject.getRows("Resource");
				while (cgRowIterator.hasNext()) {
					Row unManagedCGRow = cgRowIterator.next();
					cgIds.add((Long) unManagedCGRow.get("RESOURCE_ID"));
				}
				// Member rows for every group on this page are fetched in one query and then
				// filtered in memory per group below, so the database is not queried once per
				// group. This only runs when at least one group was found, so the id list is never
				// empty here.
				memberDo = SyMUtil.getPersistence().get("CustomGroupMemberRel",
						new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgIds.toArray(), 8));
			}
			// This runs in a second pass so that the member rows for all groups on the page are
			// already loaded before any group's map is built.
			if (dataObject != null && !dataObject.isEmpty()) {
				Iterator<Row> unManagedCGRowIterator = dataObject.getRows("Resource");
				while (unManagedCGRowIterator.hasNext()) {
					Row unManagedCGRow = unManagedCGRowIterator.next();
					Map<String, Object> customGroupInfo = new LinkedHashMap<>();
					Long cgResID = (Long) unManagedCGRow.get("RESOURCE_ID");
					customGroupInfo.put("resourceId", (Long) unManagedCGRow.get("RESOURCE_ID"));
					customGroupInfo.put("domain", (String) unManagedCGRow.get("DOMAIN_NETBIOS_NAME"));
					customGroupInfo.put("resourceName", (String) unManagedCGRow.get("NAME"));
					customGroupInfo.put("resourceType", unManagedCGRow.get("RESOURCE_TYPE"));

					// The groupCategory key carries the group's GROUP_TYPE value, read back from
					// the CustomGroup rows in dataObject.
					Integer groupCategory = 0;
					Criteria criteria = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), unManagedCGRow.get("RESOURCE_ID"), 0);
					groupCategory = (Integer) dataObject.getValue("CustomGroup", "GROUP_TYPE", criteria);
					customGroupInfo.put("groupCategory", groupCategory);
					List<Long> computerIds = new ArrayList<Long>();
					// When no member rows were found, "members" is still put as an empty list,
					// never left out.
					if (memberDo != null && !memberDo.isEmpty()) {
						Criteria criteria1;
						// The membership type decides whether members are taken from this group
						// alone or from its whole mapped group tree.
						Integer cgMemberShipType = new CustomGroupingHandler().getMemberShipTypeForCGID(cgResID);
						// automated AD/workgroup groups also take the members of their mapped sub-groups
						if (CGBasedOnADUtil.isAutomatedADObjOrWorkgroupCG(String.valueOf(cgMemberShipType))) {
							// The group's own id is added to its mapped tree so that its direct
							// members are counted along with those of the mapped groups.
							List<Long> allLevelCGIds = CustomGroupUtil.getAllMappedCGTree(cgResID);
							allLevelCGIds.add(cgResID);
							criteria1 = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), allLevelCGIds.toArray(), 8);
						} else {
							criteria1 = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), unManagedCGRow.get("RESOURCE_ID"), 0);
						}
						// This filters the prefetched member rows in memory. Only rows for the
						// group ids collected above are in memberDo.
						Iterator memberIterator = memberDo.getRows("CustomGroupMemberRel", criteria1);
						while (memberIterator.hasNext()) {
							Row computerRow = (Row) memberIterator.next();
							computerIds.add((Long) computerRow.get("MEMBER_RESOURCE_ID"));
						}
					}
					customGroupInfo.put("members", computerIds);
					dcmanagedCGsList.add(customGroupInfo);

				}

			}
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception occurred in getDCManagedCGsInfo.  Exception is :: " + exp.getMessage());
		}
		return dcmanagedCGsList;
	}

}
