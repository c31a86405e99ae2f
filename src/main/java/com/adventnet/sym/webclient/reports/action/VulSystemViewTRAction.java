/*
 * Narrows the resource query behind several system-list report views, using request parameters and
 * the view's unique id, and then hands the query to the parent retriever. setCriteria starts from
 * the scope criteria and ANDs one condition for each filter parameter given. For id and status
 * filters it inner-joins derived tables that yield qualifying RESOURCE_ID values, and some view
 * branches add per-resource count columns that must be above zero. getResVulnMCSubQuery,
 * getResourcesWithAVMisconfig and getVulnerabilityIds feed those joins; the last two read the
 * database at once. setSortColumn sorts on the same count aliases, so both methods must keep the
 * alias names in step.
 */
package com.adventnet.sym.webclient.reports.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.dc.vulnerability.core.constants.MisconfigurationConstants;
import com.me.uems.patch_mgmt.system_health_policy.util.SystemHealthPolicyUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Report action for the system views; all filtering happens by editing the SelectQuery passed in,
 * before the parent class uses it.
 */
public class VulSystemViewTRAction extends DCViewRetrieverAction {

	static final Logger logger = Logger.getLogger(VulSystemViewTRAction.class.getName());

	/**
	 * Builds the criteria and joins from request parameters and the view id, then always calls
	 * super.setCriteria. If any step inside the try throws, such as a number parse or a helper's
	 * database read, the whole criteria is replaced with RESOURCE_ID = -1. The scope criteria is
	 * dropped along with it, and the view shows no rows instead of unfiltered ones.
	 */
	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		logger.log(Level.FINE, "Entered into VulSystemViewTRAction.setCriteria()");
		Criteria crit = null;
		HttpServletRequest request = viewCtx.getRequest();
		String viewName = viewCtx.getUniqueId();
		String health = request.getParameter("health");
		String selectedTab = request.getParameter("selectedTab");
		// The tab name is echoed back as a request attribute only when it is non-empty; it never
		// reaches the query.
		if(selectedTab != null && !selectedTab.equals("")){
			request.setAttribute("selectedTab",selectedTab);
		}	
		
		// Stays null unless health is one of the four known values. Any other value, or no
		// parameter at all, leaves health status unrestricted.
		Criteria healthy = null;
		try {
			// The scope criteria is the base that every later filter ANDs onto. Most later steps
			// call crit.and directly, so this base is expected to be non-null.
			crit = SoMUtil.getInstance().getScopeCriteria();
			// Parameter values map to HEALTH_STATUS as follows: "healthy" to 1, "vul" to 2,
			// "highlyVul" to 3, and "unknown" to 0 or null.
			if (health != null && health.equals("healthy")) {
				healthy = new Criteria(Column.getColumn("PMResHealthStatus", "HEALTH_STATUS"),
						1, QueryConstants.EQUAL);
			} else if (health != null && health.equals("vul")) {
				healthy = new Criteria(Column.getColumn("PMResHealthStatus", "HEALTH_STATUS"),
						2, QueryConstants.EQUAL);
			} else if (health != null && health.equals("highlyVul")) {
				healthy = new Criteria(Column.getColumn("PMResHealthStatus", "HEALTH_STATUS"),
						3, QueryConstants.EQUAL);
			} else if (health != null && health.equals("unknown")) {
				// Unknown covers both an explicit 0 and rows whose status column holds null, so
				// the two conditions are ORed.
				healthy = new Criteria(Column.getColumn("PMResHealthStatus", "HEALTH_STATUS"),
						0, QueryConstants.EQUAL).
						or(new Criteria(Column.getColumn("PMResHealthStatus", "HEALTH_STATUS"), null, QueryConstants.EQUAL));
			}			
			if (healthy != null) {
				crit = crit.and(healthy);
			}
			String deploymentStatus = request.getParameter("deploymentStatus");
			Criteria deploymentCrit = null;
			// "failed" matches deployment status 206, and "rebootPending" matches resources whose
			// reboot-required flag is true.
			if (deploymentStatus != null && !deploymentStatus.equals("")) {
				if(deploymentStatus.equals("failed")){
					deploymentCrit = new Criteria(Column.getColumn("ResourceDeploymentStatus", "DEPLOY_STATUS_ID"),
						206, QueryConstants.EQUAL);					
				}else if(deploymentStatus.equals("rebootPending")){
					deploymentCrit = new Criteria(Column.getColumn("ResourceToRebootDetails", "REBOOT_REQ_STATUS"),
						true, QueryConstants.EQUAL);
				}
				crit = crit.and(deploymentCrit);
			}	
			
			// A missing jsonObj defaults to an empty criteria list. A decoding failure is printed
			// and the raw string is kept, so the parse below sees the undecoded text.
			String jsonString = request.getParameter("jsonObj");
			if (jsonString == null) {
				jsonString = "{\"criteria\":[]}";
			} else {
				try {
					jsonString = URLDecoder.decode(jsonString, "UTF-8");
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}
			// Parsed only to reject malformed filter JSON
			new JSONObject(jsonString);
			String languageId = request.getParameter("languageId");
			String domain = request.getParameter("domain");
			String branchId = request.getParameter("branchId");
			String osName = request.getParameter("osName");
			String osCategory = request.getParameter("osCategory");
			String win10Version = request.getParameter("win10Version");
			String vulnId = request.getParameter("vulnerabilityId");
			String misconId = request.getParameter("misconfigId");
			String patchId = request.getParameter("patchId");
			String uptodate = request.getParameter("uptodate");
			String avStatus = request.getParameter("avStatus");
			String missing = request.getParameter("missing");
			String cveId = request.getParameter("cveId");
			String[] misconIds = request.getParameterValues("misconfigIds");
			
			// approveStatus stays "0" unless patch approval is enabled for the customer and the
			// health policy does not limit itself to approved patches; then it becomes "-1". It is
			// only published as a request attribute and does not change this query.
			String approveStatus = "0";
			Long custID = CustomerInfoUtil.getInstance().getCustomerId();
			Boolean isApproveEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(custID, "PATCH_APPROVAL");
			if(isApproveEnabled) {
				Boolean isConsiderOnlyApproved = SystemHealthPolicyUtil.getInstance().getIsHealthOnlyForApprovePatch(custID);
				if(!isConsiderOnlyApproved) {
					approveStatus = "-1";
				}
			}
			request.setAttribute("approveStatus", approveStatus);

			// A domain of "all", or none at all, means no domain filter. Otherwise the value is
			// URL-decoded before it is compared with DOMAIN_NETBIOS_NAME.
			if (domain != null && !"all".equals(domain)) {
				domain = URLDecoder.decode(domain, "UTF-8");
				Criteria domainCrit = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"),
						(Object) domain, QueryConstants.EQUAL,false);
				crit = crit.and(domainCrit);
			}
			// A branchId of "-1" or empty means every branch. A non-numeric value makes new Long
			// throw, which lands in the catch and empties the view.
			if (branchId != null && !branchId.equals("-1") && !branchId.equals("")) {
				Criteria branchCrit = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"),
						new Long(branchId), QueryConstants.EQUAL);
				crit = (crit == null) ? branchCrit : crit.and(branchCrit);
			}
			// A languageId of "-1" means every language. Any other value must parse as an integer
			// or the catch empties the view.
			if (languageId != null && !languageId.equals("-1")){
				Integer langId = Integer.parseInt(languageId);
				Criteria langCrit = new Criteria(Column.getColumn("PatchMgmtOSInfo", "LANGUAGEID"),
								langId,QueryConstants.EQUAL);
				crit = crit.and(langCrit);
			}            
			// osName carries a numeric OS_PLATFORM code, not a name, so it is parsed as an
			// integer.
			if (osName != null && !osName.equals("")){
				Criteria platformCrit = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"),
								Integer.parseInt(osName),QueryConstants.EQUAL);
				crit = crit.and(platformCrit);
			}
			// osCategory is a substring match on OS_NAME. For "suse" in any letter case, names
			// that also contain "open" are excluded.
			if (osCategory != null && !osCategory.equals("")){
				Criteria osCrit = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"),
								(Object) osCategory, QueryConstants.CONTAINS,false);
				if(osCategory.equalsIgnoreCase("suse")){
					// Leave out openSUSE
					osCrit=osCrit.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"),
								(Object)"open", QueryConstants.NOT_CONTAINS,false));
				}
				crit = crit.and(osCrit);
			}
			// Both substrings must appear in SERVICE_PACK: the requested version and "Windows 10".
			// For example, win10Version "21H2" keeps only rows whose SERVICE_PACK contains both
			// "21H2" and "Windows 10".
			if (win10Version != null && !win10Version.equals("")){
				Criteria win10VersionCrit = new Criteria(Column.getColumn("PatchMgmtOSInfo", "SERVICE_PACK"),
								(Object) win10Version, QueryConstants.CONTAINS);
				win10VersionCrit = win10VersionCrit.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "SERVICE_PACK"),
								(Object)"Windows 10", QueryConstants.CONTAINS));
				crit = crit.and(win10VersionCrit);
			}
			// Any non-empty id parameter, or any misconfigIds value at all, triggers one
			// derived-table join. The ids are collected first. For example, misconfigId "5,7" plus
			// misconfigIds ["9"] gives mcIds [5, 7, 9].
			if (vulnId != null && !vulnId.equals("") || misconId != null && !misconId.equals("") || cveId != null && !cveId.equals("") || patchId != null && !patchId.equals("") || misconIds != null) {
				List<Long> vulnIds = new ArrayList<>();
				List<Long> mcIds = new ArrayList<>();
				List<Long> patchIds = new ArrayList<>();
				if (vulnId != null && !vulnId.equals("")) {
					vulnIds.add(Long.parseLong(vulnId));
				}
				if (cveId != null && !cveId.equals("")) {
					// A CVE id is turned into vulnerability ids by a database lookup. If the CVE
					// matches nothing and no other ids were given, the subquery matches no
					// resource and the view is empty.
					vulnIds.addAll(getVulnerabilityIds(cveId));
				}
				if (misconId != null && !misconId.equals("")) {
					String[] misconIdList = misconId.split(",");
					for (String misconfigid : misconIdList) {
						mcIds.add(Long.parseLong(misconfigid));
					}
				}
				if (misconIds != null) {
					for (String misconfigid : misconIds) {
						mcIds.add(Long.parseLong(misconfigid));
					}
				}

				if (patchId != null && !patchId.equals("")) {
					patchIds.add(Long.parseLong(patchId));
				}

				SelectQuery subQuery = getResVulnMCSubQuery(vulnIds, mcIds, patchIds);
				// The inner join drops every resource that is missing from the derived id set.
				// Each derived table needs its own alias because several can be joined to Resource
				// at once.
				DerivedTable criticalRes = new DerivedTable("ResVulnMC", subQuery);
				selectQuery.addJoin(new Join(Table.getTable("Resource"), criticalRes,
						new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			}

			// Keeps resources with managed status 61 whose ResMCAVStatus STATUS equals the parsed
			// avStatus. A non-numeric value lands in the catch.
			if (avStatus != null && !avStatus.equals("")) {
				SelectQuery resAVMCQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
				Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),
						61, QueryConstants.EQUAL);
				resAVMCQuery.addJoin(new Join("ManagedComputer", "ResMCAVStatus", new String[] { "RESOURCE_ID" },
						new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
				Criteria avCrit = new Criteria(Column.getColumn("ResMCAVStatus", "STATUS"), Integer.parseInt(avStatus),
						QueryConstants.EQUAL);
				resAVMCQuery.setCriteria(criteria.and(avCrit));
				resAVMCQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
				resAVMCQuery.setDistinct(true);

				DerivedTable aVRes = new DerivedTable("ResAV", resAVMCQuery);
				selectQuery.addJoin(new Join(Table.getTable("Resource"), aVRes, new String[] { "RESOURCE_ID" },
						new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			}

			// Any non-empty value triggers this filter, and its content is ignored. It keeps
			// resources that have a ResMCDetails row with MISCONFIGID 1.
			if (missing != null && !missing.equals("")) {
				SelectQuery resAVMCQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
				Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),
						61, QueryConstants.EQUAL);
				resAVMCQuery.addJoin(new Join("ManagedComputer", "ResMCDetails", new String[] { "RESOURCE_ID" },
						new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
				Criteria missingAVCrit = new Criteria(Column.getColumn("ResMCDetails", "MISCONFIGID"),
						1L, QueryConstants.EQUAL);
				resAVMCQuery.setCriteria(criteria.and(missingAVCrit));
				resAVMCQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
				resAVMCQuery.setDistinct(true);

				DerivedTable aVRes = new DerivedTable("ResMissingAV", resAVMCQuery);
				selectQuery.addJoin(new Join(Table.getTable("Resource"), aVRes, new String[] { "RESOURCE_ID" },
						new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			}
			// Only a value of "true", in any letter case, applies this filter. It keeps resources
			// whose ids are NOT IN the AV-misconfiguration list, and that list is read from the
			// database right now rather than joined as a subquery.
			if (uptodate != null && Boolean.parseBoolean(uptodate.toString())) {
				SelectQuery resMCQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
				Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),
						61, QueryConstants.EQUAL);

				Long resIds[] = getResourcesWithAVMisconfig();
				Criteria mcCrit = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), resIds,
						QueryConstants.NOT_IN);
				resMCQuery.setCriteria(criteria.and(mcCrit));
				resMCQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
				resMCQuery.setDistinct(true);
				DerivedTable noAVRes = new DerivedTable("ResNoAV", resMCQuery);
				selectQuery.addJoin(new Join(Table.getTable("Resource"), noAVRes, new String[] { "RESOURCE_ID" },
						new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			}

			// customGroup "all", or no parameter, skips the filter. Otherwise it must parse as a
			// Long and matches GROUP_RESOURCE_ID.
			String customGpStr = request.getParameter("customGroup");
			if (customGpStr != null && !"all".equals(customGpStr)) {
				Long customGroupID = new Long(customGpStr);
				Criteria customGpCriteria = new Criteria(
						Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), customGroupID,
						QueryConstants.EQUAL);
				crit = crit.and(customGpCriteria);
			}
			// Read here but used only by the noAgentContactSystems branch below.
			String lastNDaysStr = request.getParameter("lastContactTime");
			// Counts install-status rows with status 206 per resource. The LEFT join keeps the
			// query shape, but the count > 0 condition then drops resources that have no failed
			// rows, because a null count fails the comparison.
			if (viewName.equalsIgnoreCase("deploymentFailedSystems")) {
				SelectQuery failedDepQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
				Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),
						61, QueryConstants.EQUAL);
				Join depStatusJoin = new Join("ManagedComputer", "InstallPatchStatus", new String[] { "RESOURCE_ID" },
						new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
				Criteria failCrit = new Criteria(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"),
						206, QueryConstants.EQUAL);
				criteria = criteria.and(failCrit);
				failedDepQuery.addJoin(depStatusJoin);
				failedDepQuery.setCriteria(criteria);
				Column resCol = Column.getColumn("ManagedComputer", "RESOURCE_ID");
				Column patchCol = Column.getColumn("InstallPatchStatus", "PATCH_ID");
				Column failedPatchCountCol = patchCol.count();
				failedPatchCountCol.setColumnAlias("FAILED_PATCH_COUNT");
				failedDepQuery.addSelectColumn(resCol);
				failedDepQuery.addSelectColumn(failedPatchCountCol);
				List list = new ArrayList();
				list.add(resCol);
				GroupByClause groupBy = new GroupByClause(list);
				failedDepQuery.setGroupByClause(groupBy);
				DerivedTable patchStatusTab = new DerivedTable("FailedPatchDepCountSubQuery", failedDepQuery);
				selectQuery.addJoin(new Join(Table.getTable("ManagedComputer"), patchStatusTab,
						new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
				Column failedPatchCol = Column.getColumn("FailedPatchDepCountSubQuery", "FAILED_PATCH_COUNT",
						"FAILED_PATCH_COUNT");
				selectQuery.addSelectColumn(failedPatchCol);
				crit = crit.and(new Criteria(failedPatchCol, 0, QueryConstants.GREATER_THAN));
			} else if (viewName.equalsIgnoreCase("noAgentContactSystems")) {
				// The day range defaults to 4–7 when lastContactTime is absent. An unknown value
				// gives 31 days or more with no upper bound.
				Long currentTime = System.currentTimeMillis();
				Integer minRange = 4;
				Integer maxRange = 7;
				if (lastNDaysStr != null) {
					if (lastNDaysStr.equals("equal_3_day")) {
						minRange = 0;
						maxRange = 3;
					} else if (lastNDaysStr.equals("4_day_to_7_day")) {
						minRange = 4;
						maxRange = 7;
					} else if (lastNDaysStr.equals("8_day_to_15_day")) {
						minRange = 8;
						maxRange = 15;
					} else if (lastNDaysStr.equals("16_day_to_30_day")) {
						minRange = 16;
						maxRange = 30;
					} else {
						minRange = 31;
						maxRange = -1;
					}
				}
				// The multiplication stays in int until it hits 1000L, and 31 × 86,400 fits
				// easily. For "8_day_to_15_day", minDays = 691,200,000 ms and maxDays =
				// 1,296,000,000 ms, so the last contact must fall between now−15 days and now−8
				// days.
				Long minDays = minRange * 24 * 60 * 60 * 1000L;
				Long maxDays = maxRange * 24 * 60 * 60 * 1000L;
				crit = crit.and(new Criteria(Column.getColumn("AgentContact", "LAST_CONTACT_TIME"),
						currentTime - minDays, QueryConstants.LESS_EQUAL));
				// A max range of -1 means no upper bound on the days since last contact
				if (maxRange != -1) {
					crit = crit.and(new Criteria(Column.getColumn("AgentContact", "LAST_CONTACT_TIME"),
							currentTime - maxDays, QueryConstants.GREATER_EQUAL));
				}
			}else if (viewName.equalsIgnoreCase("CriticalThreatSystemsView")) {
				// criticalVulType wins; threat_category is the fallback. The value of the name
				// never enters the query: it only decides whether threatID is ignored.
				String criticalVulName = request.getParameter("criticalVulType");
				criticalVulName = (criticalVulName != null && !criticalVulName.equals("")) ? criticalVulName
						: request.getParameter("threat_category");
				String threatId = request.getParameter("threatID");
				List<Long> criticalThreatVulns = new ArrayList<>();
				// threatID is used only when both name parameters are empty. Otherwise the list
				// stays empty and the else branch below is taken.
				if ((criticalVulName == null || criticalVulName.equals(""))) {
					if (threatId != null) {
						criticalThreatVulns.add(Long.parseLong(threatId));
					}
				}
				SelectQuery criticalQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
				Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),
						61, QueryConstants.EQUAL);
				// With a threat id, the join condition itself carries the IN list and the
				// RESOURCE_ID equality. Without one, the inner join to ZeroDayVulnerabilityDetails
				// limits the count to vulnerabilities listed there.
				if (criticalThreatVulns.size() > 0) {
					Criteria vulCrit = new Criteria(Column.getColumn("ResourceToVulnerability", "VULNERABILITYID"),
							criticalThreatVulns.toArray(), QueryConstants.IN);
					vulCrit = vulCrit
							.and(new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"),
									Column.getColumn("ResourceToVulnerability", "RESOURCE_ID"), QueryConstants.EQUAL));
					criticalQuery.addJoin(new Join("ManagedComputer", "ResourceToVulnerability", vulCrit, Join.INNER_JOIN));
				} else {
					criticalQuery.addJoin(new Join("ManagedComputer", "ResourceToVulnerability",
							new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
					criticalQuery.addJoin(
							new Join("ResourceToVulnerability", "ZeroDayVulnerabilityDetails",
									new String[] { "VULNERABILITYID" }, new String[] { "VULNERABILITYID" },
									Join.INNER_JOIN));
				}
				criticalQuery.setCriteria(criteria);
				criticalQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
				criticalQuery.setDistinct(true);
				Column resCol = Column.getColumn("ManagedComputer", "RESOURCE_ID");
				// Counts distinct vulnerabilities per resource under the alias RANSOMWARE_COUNT.
				// Both the alias read back below and the one in setSortColumn must match it.
				Column vulCol = Column.getColumn("ResourceToVulnerability", "VULNERABILITYID").distinct().count();
				vulCol.setType(4);
				vulCol.setColumnAlias("RANSOMWARE_COUNT");
				criticalQuery.addSelectColumn(vulCol);
				List list = new ArrayList();
				list.add(resCol);
				GroupByClause groupBy = new GroupByClause(list);
				criticalQuery.setGroupByClause(groupBy);
				DerivedTable criticalRes = new DerivedTable("CriticalThreatRes", criticalQuery);
				Join deriveJoin = new Join(Table.getTable("Resource"), criticalRes,
						new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
				selectQuery.addJoin(deriveJoin);
				Column criticalThreatCol = Column.getColumn("CriticalThreatRes", "RANSOMWARE_COUNT", "RANSOMWARE_COUNT");
				selectQuery.addSelectColumn(criticalThreatCol);
				crit = crit.and(new Criteria(criticalThreatCol, 0, QueryConstants.GREATER_THAN));
				// The inner join to SecurityManagedResource keeps only resources that have a row
				// there.
				selectQuery.addJoin(new Join("ManagedComputer", "SecurityManagedResource",
						new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			}else if(viewName.equalsIgnoreCase("FailedMisconfiguredSystems")) {
				SelectQuery failedDepQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
				Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),
						61, QueryConstants.EQUAL);
				Criteria failCrit = new Criteria(Column.getColumn("InstallMisconfigStatus", "DEPLOY_STATUS_ID"), MisconfigurationConstants.MC_DEPLOY_FAIL, QueryConstants.EQUAL);
				criteria = criteria.and(failCrit);
				failedDepQuery.addJoin(new Join("ManagedComputer","ResMCDetails",new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
				failedDepQuery.addJoin(new Join("ResMCDetails", "InstallMisconfigStatus", new String[]{"RESOURCE_ID","MISCONFIGID"},
                                   new String[]{"RESOURCE_ID","MISCONFIGID"}, Join.INNER_JOIN));
				failedDepQuery.setCriteria(criteria);
				Column resCol = Column.getColumn("ManagedComputer", "RESOURCE_ID");
				Column mcCol = Column.getColumn("InstallMisconfigStatus", "MISCONFIGID");
				Column failedMCCountCol = mcCol.count();
				failedMCCountCol.setColumnAlias("FAILED_MC_COUNT");
				failedDepQuery.addSelectColumn(resCol);
				failedDepQuery.addSelectColumn(failedMCCountCol);
				List list = new ArrayList();
				list.add(resCol);
				
				GroupByClause groupBy = new GroupByClause(list);
				failedDepQuery.setGroupByClause(groupBy);
				DerivedTable mcStatusTab = new DerivedTable("FailedMCDepCountSubQuery", failedDepQuery);
				
				selectQuery.addJoin(new Join(Table.getTable("ManagedComputer"), mcStatusTab,
						new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
				Column failedMCCol = Column.getColumn("FailedMCDepCountSubQuery", "FAILED_MC_COUNT", "FAILED_MC_COUNT");
				selectQuery.addSelectColumn(failedMCCol);
				crit = crit.and(new Criteria(failedMCCol, 0, QueryConstants.GREATER_THAN));
				
				selectQuery.addJoin(new Join("ManagedComputer", "SecurityManagedResource",
						new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			} else if (viewName.equals("FailedUninstallSystems")) {
				SelectQuery failedDepQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
				Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),
						61, QueryConstants.EQUAL);
				Join depStatusJoin = new Join("ManagedComputer", "UninstallSWStatus", new String[] { "RESOURCE_ID" },
						new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
				Criteria failCrit = new Criteria(Column.getColumn("UninstallSWStatus", "DEPLOY_STATUS_ID"),
						MisconfigurationConstants.MC_DEPLOY_FAIL, QueryConstants.EQUAL);
				criteria = criteria.and(failCrit);
				failedDepQuery.addJoin(depStatusJoin);
				failedDepQuery.setCriteria(criteria);
				Column resCol = Column.getColumn("ManagedComputer", "RESOURCE_ID");
				Column prodCol = Column.getColumn("UninstallSWStatus", "PRODUCTID");
				Column failedProdCount = prodCol.count();
				failedProdCount.setColumnAlias("FAILED_UNINSTALL_COUNT");
				failedDepQuery.addSelectColumn(resCol);
				failedDepQuery.addSelectColumn(failedProdCount);
				List list = new ArrayList();
				list.add(resCol);
				GroupByClause groupBy = new GroupByClause(list);
				failedDepQuery.setGroupByClause(groupBy);
				DerivedTable mcStatusTab = new DerivedTable("FailedUninstallDepCountSubQuery", failedDepQuery);
				selectQuery.addJoin(new Join(Table.getTable("ManagedComputer"), mcStatusTab,
						new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
				Column failedMCCol = Column.getColumn("FailedUninstallDepCountSubQuery", "FAILED_UNINSTALL_COUNT",
						"FAILED_UNINSTALL_COUNT");
				selectQuery.addSelectColumn(failedMCCol);
				crit = crit.and(new Criteria(failedMCCol, 0, QueryConstants.GREATER_THAN));
			}
			// DISTINCT is set for every view except ids containing systemPMHealthViewTable, and
			// those still get it when the query already includes CustomGroupMemberRel.
			if(!viewCtx.getUniqueId().contains("systemPMHealthViewTable") || selectQuery.getTableList().contains(new Table("CustomGroupMemberRel", "CustomGroupMemberRel"))) { 
				selectQuery.setDistinct(true);
			}
			// The Linux criteria is applied only to the patch-health and patch view ids.
			if(viewCtx.getUniqueId().contains("systemPMHealthViewTable") || viewCtx.getUniqueId().equalsIgnoreCase("systemPMViewTable")) {
				crit = PatchUtil.getInstance().setLinuxCriteria(crit);
			}
			
			// For the VMP product, the patch view lists only resources missing at least one
			// Microsoft or third-party patch.
			if(viewName.equals("systemPMViewTable") && CustomerInfoUtil.isVMPProduct()){
				Criteria patchMissingCountCrit = new Criteria(Column.getColumn("PMResourcePatchCount", "TOTAL_MS_PATCHES"), 0, QueryConstants.GREATER_THAN);
				patchMissingCountCrit = patchMissingCountCrit.or(new Criteria(Column.getColumn("PMResourcePatchCount", "TOTAL_TP_PATCHES"), 0, QueryConstants.GREATER_THAN));
	           crit = crit.and(patchMissingCountCrit);
			}
			selectQuery.setCriteria(crit);
			// RESOURCE_ID ascending is added only when neither direction is already present, so
			// the order stays deterministic without overriding a sort the user chose.
			List sortCols = selectQuery.getSortColumns();
			SortColumn ascCol = new SortColumn("Resource", "RESOURCE_ID", true);
			SortColumn descCol = new SortColumn("Resource", "RESOURCE_ID", false);
			if(!sortCols.contains(ascCol) && !sortCols.contains(descCol)) {  
				selectQuery.addSortColumn(ascCol);
	        }
			
			// Renders the SQL only for the log. A rendering failure still goes to the catch and
			// empties the view.
			String sQuery = RelationalAPI.getInstance().getSelectSQL(selectQuery);
			logger.log(Level.INFO, "Query  testing  ----- "+sQuery);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception Occured while setting criteria ", ex);
			selectQuery.setCriteria(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), -1L, QueryConstants.EQUAL));
		}
		// Runs on both the success and the failure path, so the parent's own criteria handling
		// always applies.
		super.setCriteria(selectQuery, viewCtx);
		// For these four views, a computed total-patch column is added, and it is used for sorting
		// when the requested sort column names its alias.
		if(viewCtx.getUniqueId().equalsIgnoreCase("systemPMViewTable") ||
				viewCtx.getUniqueId().equalsIgnoreCase("systemPMHealthViewTable_Vul") ||
						viewCtx.getUniqueId().equalsIgnoreCase("systemPMHealthViewTable_Healthy") || 
								viewCtx.getUniqueId().equalsIgnoreCase("systemPMHealthViewTable_HighVul")) {
			Column totalMSPatchColumn 			=  Column.getColumn("PMResourcePatchCount", "TOTAL_MS_PATCHES");
			Column totalTPPatchColumn 			=  Column.getColumn("PMResourcePatchCount", "TOTAL_TP_PATCHES");
			Column totalDriverPatches 			= Column.getColumn("PMResourcePatchCount", "TOTAL_DRIVER_PATCHES");
			Column totalBiosPatches 			= Column.getColumn("PMResourcePatchCount", "TOTAL_BIOS_PATCHES");
			
			// SUM over the four patch-count columns gives one per-row total. Its alias
			// total_patches_column is the name that _SB must carry to sort by it.
			Column totalPatches 			= Column.createFunction("SUM", new Object[]{totalMSPatchColumn,totalTPPatchColumn,totalDriverPatches,totalBiosPatches});
			totalPatches.setColumnAlias("total_patches_column");
			totalPatches.setDataType("BIGINT");
			String columnName = "";
			String sortOrder = "";
			boolean isAsc = false;
			selectQuery.addSelectColumn(totalPatches);
			
			// Request parameters take priority. When a parameter is missing, the first
			// ACTableViewConfig row supplies the column (field 13) and the order (field 14).
			columnName = request.getParameter("_SB");
			sortOrder = request.getParameter("_SO");
			try{
				if(columnName == null){
					Row tableRow = viewCtx.getModel().getViewConfiguration().getFirstRow("ACTableViewConfig");
					columnName = (String) tableRow.get(13);
				}
				if(sortOrder == null){
					Row sortOrdertableRow = viewCtx.getModel().getViewConfiguration().getFirstRow("ACTableViewConfig");
					sortOrder = (String) sortOrdertableRow.get(14);
				}
				// "A" or "ASC" in any letter case means ascending; anything else, including null,
				// means descending.
				if (sortOrder != null && (sortOrder.equals("A") || sortOrder.equalsIgnoreCase("ASC"))) {
					isAsc = true;
				}
				// The first existing sort column is removed and replaced with the total-patch
				// sort. Any exception in this block is only logged, leaving the sort as it was.
				if(columnName.equalsIgnoreCase("total_patches_column")){
					selectQuery.removeSortColumn(0);
					selectQuery.addSortColumn(new SortColumn(totalPatches, isAsc));
				}
			}catch(Exception e){
				logger.log(Level.INFO,"Exception in getting sortColumn name:"+e);
			}
			
		}
		// Renders the final SQL for the log only. A construction failure here just logs null.
		String sQuery = null;
        try {
            sQuery = RelationalAPI.getInstance().getSelectSQL(selectQuery);
        } catch (QueryConstructionException e) {
            e.printStackTrace();
        }
        logger.log(Level.INFO, "Query  testing  ----- "+sQuery);
		logger.log(Level.FINE, "Finished VulSystemViewTRAction.setCriteria()");
	}

	/**
	 * Builds a distinct RESOURCE_ID set of managed (status 61) computers that match any given
	 * vulnerability, misconfiguration or patch id. Left joins let a resource qualify through any
	 * one table, and DISTINCT collapses the extra rows those joins produce.
	 */
	private SelectQuery getResVulnMCSubQuery(List<Long> vulnIds, List<Long> mcIds, List<Long> patchIds) {
		SelectQuery resMCQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
		Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),
				61, QueryConstants.EQUAL);
		Join mcJoin = new Join("ManagedComputer", "ResMCDetails", new String[] { "RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN);
		Join resJoin = new Join("ManagedComputer", "ResourceToVulnerability", new String[] { "RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN);
		Join patchJoin = new Join("ManagedComputer", "AffectedPatchStatus", new String[] { "RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN);

		Criteria vulCrit = new Criteria(Column.getColumn("ResourceToVulnerability", "VULNERABILITYID"),
				vulnIds.toArray(), QueryConstants.IN);
		Criteria mcCrit = new Criteria(Column.getColumn("ResMCDetails", "MISCONFIGID"), mcIds.toArray(),
				QueryConstants.IN);
		Criteria patchCrit = new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"), patchIds.toArray(),
				QueryConstants.IN);

		Criteria threatCrit = null;
		// Only non-empty lists are ORed in. For example, vulnIds [10], mcIds [] and patchIds [3]
		// give VULNERABILITYID IN (10) OR PATCH_ID IN (3).
		if (vulnIds.size() > 0 && mcIds.size() > 0 && patchIds.size() > 0) {
			threatCrit = vulCrit.or(mcCrit).or(patchCrit);
		} else {
			if (vulnIds.size() > 0) {
				threatCrit = vulCrit;
			}
			if (mcIds.size() > 0) {
				if (threatCrit != null) {
					threatCrit = threatCrit.or(mcCrit);
				} else {
					threatCrit = mcCrit;
				}
			}
			if (patchIds.size() > 0) {
				if (threatCrit != null) {
					threatCrit = threatCrit.or(patchCrit);
				} else {
					threatCrit = patchCrit;
				}
			}
		}

		// No ids given: match no resource
		if (threatCrit == null) {
			threatCrit = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), -1L, QueryConstants.EQUAL);
		}

		// The id match is ANDed after the managed-status check, so unmanaged computers never
		// qualify, whichever ids are given.
		criteria = criteria.and(threatCrit);

		resMCQuery.addJoin(mcJoin);
		resMCQuery.addJoin(resJoin);
		resMCQuery.addJoin(patchJoin);
		resMCQuery.setCriteria(criteria);
		resMCQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
		resMCQuery.setDistinct(true);

		String sql = "";
		try {
			sql = RelationalAPI.getInstance().getSelectSQL(resMCQuery);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return resMCQuery;
	}


	/**
	 * Returns the ids of resources carrying any of the three AV misconfigurations (missing,
	 * disabled, pending update), each id once. The query reads the database directly and throws on
	 * failure. With no matches it returns an empty array.
	 */
	public Long[] getResourcesWithAVMisconfig() throws Exception {
		Long[] mcIds = { MisconfigurationConstants.AV_MISSING, MisconfigurationConstants.AV_DISABLED,
				MisconfigurationConstants.AV_PENDING_UPDATE };
		ArrayList resList = new ArrayList();
		SelectQuery query = new SelectQueryImpl(Table.getTable("ResMCDetails"));

		Criteria criteria = new Criteria(Column.getColumn("ResMCDetails", "MISCONFIGID"), mcIds, QueryConstants.IN);
		query.setCriteria(criteria);
		query.addSelectColumn(Column.getColumn("ResMCDetails", "RESOURCE_ID"));
		query.addSelectColumn(Column.getColumn("ResMCDetails", "MISCONFIGID"));
		// DISTINCT covers the pair (RESOURCE_ID, MISCONFIGID), so a resource with two AV problems
		// comes back twice. The contains check below collapses it to a single entry.
		query.setDistinct(true);

		Persistence persistence = SyMUtil.getPersistence();
		String testQuery = RelationalAPI.getInstance().getSelectSQL(query);
		logger.log(Level.INFO, "AV misconfig query: " + testQuery);
		DataObject dataObject = persistence.get(query);
		if (!dataObject.isEmpty()) {
			Iterator it = dataObject.getRows("ResMCDetails");
			while (it.hasNext()) {
				Row resRow = (Row) it.next();
				Long resID = (Long) resRow.get("RESOURCE_ID");
				if (resID != null) {
					if (!resList.contains(resID)) {
						resList.add(resID);
					}
				}
			}
		}

		return (Long[]) resList.toArray(new Long[0]);

	}


	/**
	 * Looks up the vulnerability ids linked to an exact CVEID through VulToCVERel. Duplicates and
	 * null ids are skipped. It returns an empty list when the CVE is unknown and throws on a
	 * database failure.
	 */
	public List<Long> getVulnerabilityIds(String cveId) throws Exception {
		List<Long> vulnIds = new ArrayList<>();
		SelectQuery query = new SelectQueryImpl(Table.getTable("VulToCVERel"));
		query.addJoin(
				new Join("VulToCVERel", "CVEDetails", new String[] { "CVERELID" }, new String[] { "CVERELID" }, Join.LEFT_JOIN));
		// The condition on CVEDetails means VulToCVERel rows with no matching CVE are filtered out
		// despite the LEFT join.
		query.setCriteria(new Criteria(Column.getColumn("CVEDetails", "CVEID"), cveId, QueryConstants.EQUAL));
		query.addSelectColumn(Column.getColumn("VulToCVERel", "VULNERABILITYID"));
		query.addSelectColumn(Column.getColumn("VulToCVERel", "CVERELID"));
		Persistence persistence = SyMUtil.getPersistence();
		String vulQuery = RelationalAPI.getInstance().getSelectSQL(query);
		logger.log(Level.INFO, "vulnerability ids query: " + vulQuery);
		DataObject dataObject = persistence.get(query);
		if (!dataObject.isEmpty()) {
			Iterator it = dataObject.getRows("VulToCVERel");
			while (it.hasNext()) {
				Row resRow = (Row) it.next();
				Long vulID = (Long) resRow.get("VULNERABILITYID");
				if (vulID != null) {
					if (!vulnIds.contains(vulID)) {
						vulnIds.add(vulID);
					}
				}
			}
		}

		return vulnIds;
	}
	
	/**
	 * After the parent sets its sort, this method adds a default sort on the view's derived count
	 * column, but only when no sort column exists yet. The aliases must match the derived tables
	 * that setCriteria joins for the same view.
	 */
	@Override
	public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception {
		super.setSortColumn(query, viewCtx);
		String viewName = viewCtx.getUniqueId();
		List<SortColumn> sortCols = query.getSortColumns();
		HttpServletRequest request = viewCtx.getRequest();
		if (sortCols.isEmpty()) {
			// Only an exact "A" gives ascending. Any other value, or none, sorts descending, so
			// the largest counts come first.
			String sortOrder = request.getParameter("_SO");
            Boolean isAsc = false;
            if (sortOrder != null && sortOrder.equals("A")) {
                isAsc = true;
            }
			if (viewName.equals("deploymentFailedSystems")) {
				SortColumn mcstatusCol = new SortColumn(Column.getColumn("FailedPatchDepCountSubQuery", "FAILED_PATCH_COUNT"), isAsc);
				query.addSortColumn(mcstatusCol);
			}else if (viewName.equals("CriticalThreatSystemsView")) {
				SortColumn mcstatusCol = new SortColumn(Column.getColumn("CriticalThreatRes", "RANSOMWARE_COUNT"), isAsc);
				query.addSortColumn(mcstatusCol);
			}else if (viewName.equals("FailedMisconfiguredSystems")) {
				SortColumn mcstatusCol = new SortColumn(Column.getColumn("FailedMCDepCountSubQuery", "FAILED_MC_COUNT"), isAsc);
				query.addSortColumn(mcstatusCol);
			}else if (viewName.equals("FailedUninstallSystems")) {
				SortColumn mcstatusCol = new SortColumn(Column.getColumn("FailedUninstallDepCountSubQuery", "FAILED_UNINSTALL_COUNT"), isAsc);
				query.addSortColumn(mcstatusCol);
			}
		}
	}
}
