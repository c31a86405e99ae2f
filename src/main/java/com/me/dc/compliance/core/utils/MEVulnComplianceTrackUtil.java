/*
 * Computes per-customer compliance dashboard statistics: counts of policy groups, target groups
 * and deployed profiles, plus bucketed breakdowns of compliance percentages, rule results,
 * policy-group sizes and scheduler frequencies. Most counts build a SelectQuery with joins and a
 * customer criteria and pass it to getCountDetailsFromQuery, which opens its own connection, reads
 * the first column of the first row and closes everything. The breakdown methods reuse one query
 * object and replace its criteria before each call, so every band costs a separate database round
 * trip. No public method throws: on an exception each prints or logs it and returns its zero or
 * empty default. Only static final fields exist, so calls need no particular order.
 */
package com.me.dc.compliance.core.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Stateless helper; every public method takes the customer id and scopes its query to that
 * customer through a CUSTOMER_ID column on a joined or base table.
 */
public class MEVulnComplianceTrackUtil {
	/**
	 * Prefixed to the close-failure log message in getCountDetailsFromQuery so the log line names
	 * the class.
	 */
	private static final String sourceClass = MEVulnComplianceTrackUtil.class.getName();

	/**
	 * Shared named logger; only getCountDetailsFromQuery and the two grouped-count methods use it,
	 * while the other catch blocks print stack traces instead.
	 */
	private static final Logger logger = Logger.getLogger("ComplianceLogger");
	
	/**
	 * Counts every policy group row of the customer, built-in or not, across all platforms;
	 * returns 0 when the count call throws.
	 */
	public Long getTotalPolicyGrpCount(final Long customerId) {
		Long total_count = 0l;
		try {
			// The count result is narrowed to a primitive long and then boxed into the Long
			// returned.
			total_count = (long) DBUtil.getRecordCount("CustomPolicyGrpDetails", "POLICY_GRP_ID", new Criteria(Column.getColumn("CustomPolicyGrpDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return total_count;
	}

	/**
	 * Same count as getTotalPolicyGrpCount, further limited to PLATFORM_ID 3, the value this class
	 * labels Linux in getPlatformbasedTotalTargetGrpCount.
	 */
	public Long getTotalLinuxPolicyGrpCount(final Long customerId) {
		Long total_count = 0l;
		try {
			Integer platform = 3;
			Criteria criteria = new Criteria(Column.getColumn("CustomPolicyGrpDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("CustomPolicyGrpDetails", "PLATFORM_ID"), platform, QueryConstants.EQUAL));

			total_count = (long) DBUtil.getRecordCount("CustomPolicyGrpDetails", "POLICY_GRP_ID", criteria);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return total_count;
	}

	/**
	 * Built-in groups are taken to be those whose REF_POLICY_GRP_ID is set;
	 * getPolicyGrpToProfileCount uses the opposite test, REF_POLICY_GRP_ID null.
	 */
	public Long getTotalBuiltInPolicyGrpCount(final Long customerId) {
		Long total_count = 0l;
		try {
			// A NOT_EQUAL criteria against null is the query layer's way of expressing IS NOT NULL
			// here.
			Criteria criteria = new Criteria(Column.getColumn("CustomPolicyGrpDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("CustomPolicyGrpDetails", "REF_POLICY_GRP_ID"), null, QueryConstants.NOT_EQUAL));
			total_count = (long) DBUtil.getRecordCount("CustomPolicyGrpDetails", "POLICY_GRP_ID", criteria);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return total_count;
	}
	
	/**
	 * Intersection of the two previous filters: the customer's groups with REF_POLICY_GRP_ID set
	 * and PLATFORM_ID 3.
	 */
	public Long getTotalLinuxBuiltInPolicyGrpCount(final Long customerId) {
		Long total_count = 0l;
		try {
			Integer platform = 3;
			Criteria criteria = new Criteria(Column.getColumn("CustomPolicyGrpDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("CustomPolicyGrpDetails", "REF_POLICY_GRP_ID"), null, QueryConstants.NOT_EQUAL)).and(new Criteria(Column.getColumn("CustomPolicyGrpDetails", "PLATFORM_ID"), platform, QueryConstants.EQUAL));
			total_count = (long) DBUtil.getRecordCount("CustomPolicyGrpDetails", "POLICY_GRP_ID", criteria);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return total_count;
	}
	
	/**
	 * Counts target groups by joining PoliciesCustomGroup to Resource, because the customer id
	 * lives on the Resource row of the group, not on PoliciesCustomGroup.
	 */
	public Long getTotalTargetGrpCount(final Long customerId) {
		Long total_count = 0l;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("PoliciesCustomGroup"));
			query.addJoin(new Join("PoliciesCustomGroup", "Resource",
					new String[]{"GROUP_RESOURCE_ID"},
					new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
			query.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
			// A plain COUNT, not DISTINCT, so the result is the number of joined rows matching the
			// customer.
			query.addSelectColumn(new Column("PoliciesCustomGroup", "GROUP_RESOURCE_ID").count());
			total_count = getCountDetailsFromQuery(query);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return total_count;
	}
	
	/**
	 * Returns three Longs in a fixed order, index 0 Windows only, 1 Linux only, 2 both, which the
	 * three getters below read by position; the list stays empty when PoliciesCustomGroup has no
	 * rows at all.
	 */
	public ArrayList getPlatformbasedTotalTargetGrpCount(final Long customerId) {
		ArrayList countList = new ArrayList();
		Long Windows_total_count = 0l;
		Long Linux_total_count = 0l;
		Long Windows_Linux_total_count = 0l;
		try {
			// Reads every PoliciesCustomGroup row with no customer filter; the customer scope is
			// applied only in the per-group policy query below.
			SelectQuery selectQuery = new SelectQueryImpl(new Table("PoliciesCustomGroup"));
			selectQuery.addSelectColumn(new Column(null, "*"));
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("PoliciesCustomGroup");
				// Issues one extra query per target group, so cost grows linearly with the number
				// of groups.
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					Long grpResId = (Long) row.get("GROUP_RESOURCE_ID");
					// A set, so a group linked to several policy groups of the same platform still
					// contributes that platform once.
					HashSet<Integer> platforms = new HashSet<Integer>();
					SelectQuery policyQuery = new SelectQueryImpl(Table.getTable("CustomPolicyGrpDetails"));
					policyQuery.addJoin(new Join("CustomPolicyGrpDetails", "PolicyGrpToCustomGrpRel", new String[]{ "POLICY_GRP_ID" }, new String[]{ "POLICY_GRP_ID" }, Join.INNER_JOIN));
					// Selects the policy groups linked to this target group that belong to the
					// customer; a group with none yields an empty set.
					Criteria cgcriteria = new Criteria(Column.getColumn("PolicyGrpToCustomGrpRel", "GROUP_RESOURCE_ID"), grpResId, QueryConstants.EQUAL);
					cgcriteria = cgcriteria.and(new Criteria(Column.getColumn("PolicyGrpToCustomGrpRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
					policyQuery.setCriteria(cgcriteria);
					policyQuery.addSelectColumn(new Column(null, "*"));
					DataObject dataObject1 = SyMUtil.getPersistence().get(policyQuery);
					if(!dataObject1.isEmpty()){
						Iterator iterator1 = dataObject1.getRows("CustomPolicyGrpDetails");
						while (iterator1.hasNext()) {
							Row row1 = (Row) iterator1.next();
							Integer osCol = (Integer) row1.get("PLATFORM_ID");
							platforms.add(osCol);
						}
					}
					// The distinct platform ids become an array so they can be matched exactly
					// against the three known combinations.
					Integer[] platforms1 = platforms.toArray(new Integer[0]);
					Integer[] winPlatform = { 1 };
					Integer[] LinuxPlatform = { 3 };
					Integer[] WinandLinuxPlatform = { 1, 3 };
					// Exact match only: a group with no linked policy groups, or with any platform
					// id other than 1 and 3, falls into no bucket and is not counted anywhere.
					if(Arrays.deepEquals(platforms1, winPlatform)){
						Windows_total_count = Windows_total_count + 1;
					}else if(Arrays.deepEquals(platforms1, LinuxPlatform)){
						Linux_total_count = Linux_total_count + 1;
					}else if(Arrays.deepEquals(platforms1, WinandLinuxPlatform)){
						Windows_Linux_total_count = Windows_Linux_total_count + 1;
					}
				}
				// Appended only after all groups are classified; an exception inside the loop
				// skips these adds and returns an empty list.
				countList.add(Windows_total_count);
				countList.add(Linux_total_count);
				countList.add(Windows_Linux_total_count);
			}
			} catch (Exception ex) {
			ex.printStackTrace();
		}
		return countList;
	}
	
	/**
	 * Runs the full platform classification and keeps index 0; when the list is empty, get throws,
	 * the catch prints it and 0 is returned.
	 */
	public Long getWindowsbasedTotalTargetGrpCount(final Long customerId) {
		Long total_count = 0l;
		try {
			ArrayList countList = new ArrayList();
			countList = getPlatformbasedTotalTargetGrpCount(customerId);
			total_count = (Long) countList.get(0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return total_count;
	}
	
	/**
	 * Same full classification as the Windows getter, keeping index 1; callers needing several
	 * buckets pay for the whole scan each time.
	 */
	public Long getLinuxbasedTotalTargetGrpCount(final Long customerId) {
		Long total_count = 0l;
		try {
			ArrayList countList = new ArrayList();
			countList = getPlatformbasedTotalTargetGrpCount(customerId);
			total_count = (Long) countList.get(1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return total_count;
	}
	
	/**
	 * Keeps index 2 of the classification, the groups whose policy groups cover exactly platforms
	 * 1 and 3.
	 */
	public Long getWindowsandLinuxbasedTotalTargetGrpCount(final Long customerId) {
		Long total_count = 0l;
		try {
			ArrayList countList = new ArrayList();
			countList = getPlatformbasedTotalTargetGrpCount(customerId);
			total_count = (Long) countList.get(2);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return total_count;
	}
	
	/**
	 * Counts distinct profiles across all policy groups attached to the customer's custom groups;
	 * for example, groups with profiles {1,2} and {2,3} give 3, not 4.
	 */
	public Long getTotalUniqueProfilesDeployedCount(final Long customerId) {
		Long total_count = 0l;
		try {
			SelectQuery query = new SelectQueryImpl(
					Table.getTable("PolicyGrpToCustomGrpRel"));
			// Inner join drops relation rows whose policy group has no profiles, so such groups
			// add nothing.
			query.addJoin(new Join("PolicyGrpToCustomGrpRel", "CustomPolicyGrpToProfiles",
					new String[]{"POLICY_GRP_ID"},
					new String[]{"POLICY_GRP_ID"}, Join.INNER_JOIN));
			query.setCriteria(new Criteria(Column.getColumn("PolicyGrpToCustomGrpRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
			Column column = new Column("CustomPolicyGrpToProfiles","PROFILE_ID").distinct().count();
			query.addSelectColumn(column);
			total_count = getCountDetailsFromQuery(query);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return total_count;
	}
	
	/**
	 * Runs a query whose first select column holds a count and returns that value from the first
	 * row, or 0 when there is no row, no data set or any exception.
	 */
	private Long getCountDetailsFromQuery(final SelectQuery selectQuery) {
        final String sourceMethod = "getCountDetailsFromQuery";
        Connection connection = null;
        DataSet ds = null;
        Long count = 0l;
        try {
            // Each call takes its own connection and releases it in the finally block, so callers
            // may invoke this many times in a row without leaking.
            connection = RelationalAPI.getInstance().getConnection();

            ds = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
            if (ds != null) {
                if (ds.next()) {
                    // Goes through toString and Long.parseLong so any numeric type the driver
                    // returns for the count column is accepted; only the first row is read, extra
                    // grouped rows are ignored.
                    count = Long.parseLong(ds.getValue(1).toString());
                }
            }
        }
        catch (final Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting Count details :: ", ex);
        }
        finally {
            // Closes the data set before its connection; a close failure is logged and the
            // already-read count is still returned.
            try {
                if (ds != null) {
                    ds.close();
                }
                if (connection != null) {
                    connection.close();
                }
            }
            catch (final Exception e) {
                logger.log(Level.SEVERE, MEVulnComplianceTrackUtil.sourceClass + " : " + sourceMethod + " Issue while closing connection", e);
            }
        }
        return count;
    }
	
	/**
	 * Sorts the customer's resource compliance percentages into five bands: at least 90 secure, 50
	 * up to 90 increased, 10 up to 50 decreased, 0 up to 10 vulnerable, below 0 not applicable.
	 */
	public JSONObject getBreakDownOfCompsByCompliancePercentage(final Long customerId) {
		JSONObject jsonObject = new JSONObject();
		try {
			SelectQuery query = new SelectQueryImpl(
					Table.getTable("ResToCGCompliancePercentage"));
			query.addJoin(new Join("ResToCGCompliancePercentage", "PoliciesCustomGroup",
					new String[]{"COLLECTION_ID"},
					new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("PoliciesCustomGroup", "Resource",
					new String[]{"GROUP_RESOURCE_ID"},
					new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
			// Counts rows, not distinct resources, so a resource with rows under two collections
			// is counted once per row.
			Column column = new Column("ResToCGCompliancePercentage","RESOURCE_ID").count();
			query.addSelectColumn(column);
			
			//criteria for Secure Compliance percentage
			Criteria secureCrit = new Criteria(Column.getColumn("ResToCGCompliancePercentage", "Percentage"), 90.00f, QueryConstants.GREATER_EQUAL);
			// The customer criteria is ANDed on every band; setCriteria replaces the previous
			// band, so the shared query can be reused safely in this order.
			query.setCriteria(secureCrit.and(criteria));
			Long secCount = getCountDetailsFromQuery(query);
			jsonObject.put("secure_count", secCount);
			
			//criteria for increased Compliance percentage
			Criteria increasedCompCrit = new Criteria(Column.getColumn("ResToCGCompliancePercentage", "Percentage"), 50.00f, QueryConstants.GREATER_EQUAL);
			increasedCompCrit = increasedCompCrit.and(new Criteria(Column.getColumn("ResToCGCompliancePercentage", "Percentage"), 90.00f, QueryConstants.LESS_THAN));
			query.setCriteria(increasedCompCrit.and(criteria));
			Long increasedCompCount = getCountDetailsFromQuery(query);
			jsonObject.put("increasedCompliance_count", increasedCompCount);
			
			//criteria for decreased Compliance percentage
			Criteria decreasedCompCrit = new Criteria(Column.getColumn("ResToCGCompliancePercentage", "Percentage"), 10.00f, QueryConstants.GREATER_EQUAL);
			decreasedCompCrit = decreasedCompCrit.and(new Criteria(Column.getColumn("ResToCGCompliancePercentage", "Percentage"), 50.00f, QueryConstants.LESS_THAN));
			query.setCriteria(decreasedCompCrit.and(criteria));
			Long decreasedCompCount = getCountDetailsFromQuery(query);
			jsonObject.put("decreasedCompliance_count", decreasedCompCount);
			
			//criteria for Vulnerable Compliance percentage
			Criteria vulnerableCrit = new Criteria(Column.getColumn("ResToCGCompliancePercentage", "Percentage"), 0.00f, QueryConstants.GREATER_EQUAL);
			vulnerableCrit = vulnerableCrit.and(new Criteria(Column.getColumn("ResToCGCompliancePercentage", "Percentage"), 10.00f, QueryConstants.LESS_THAN));
			query.setCriteria(vulnerableCrit.and(criteria));
			Long vulnerableCount = getCountDetailsFromQuery(query);
			jsonObject.put("vulnerable_count", vulnerableCount);
			
			//criteria for not applicable Compliance percentage
			Criteria notApllicableCrit = new Criteria(Column.getColumn("ResToCGCompliancePercentage", "Percentage"), 0.00f, QueryConstants.LESS_THAN);
			query.setCriteria(notApllicableCrit.and(criteria));
			Long notApplicableCount = getCountDetailsFromQuery(query);
			jsonObject.put("notApplicable_count", notApplicableCount);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return jsonObject;
	}
	
	/**
	 * Buckets the customer's target groups by how many policy group links each has: 1, 2, 3-5,
	 * 6-10, 11-20 or more; for example, per-group counts 1, 4, 4 and 25 give one_count 1,
	 * threeToFive_count 2 and moreThanTwenty_count 1.
	 */
	public JSONObject getTargetGrpToPolicyGrpCount(final Long customerId) {
		JSONObject jsonObject = new JSONObject();
		try {
			SelectQuery query = new SelectQueryImpl(
					Table.getTable("PolicyGrpToCustomGrpRel"));
			query.setCriteria(new Criteria(Column.getColumn("PolicyGrpToCustomGrpRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
			Column grpCol = new Column("PolicyGrpToCustomGrpRel", "GROUP_RESOURCE_ID");
			Column countColumn = new Column("PolicyGrpToCustomGrpRel", "POLICY_GRP_ID").count();
			countColumn.setColumnAlias("policyGrpCount");
			query.addSelectColumn(countColumn);
			query.addSelectColumn(grpCol);
			List list = new ArrayList();
			list.add(grpCol);
			// Grouping by GROUP_RESOURCE_ID yields one row per target group, with its link count
			// under the policyGrpCount alias.
			GroupByClause groupBy = new GroupByClause(list);
			query.setGroupByClause(groupBy);
			
			RelationalAPI relapi = RelationalAPI.getInstance();
			Connection conn = null;
			DataSet ds = null;
			
			int oneCount = 0;
			int twoCount = 0;
			int threeToFixeCount = 0;
			int sixToTenCount = 0;
			int elevenToTwentyCount = 0;
			int moreThanTwentyCount = 0;
			// Inner try so the data set and connection are closed in the finally below even when
			// reading fails.
			try{
				conn = relapi.getConnection();
				ds = relapi.executeQuery(query, conn);
				while (ds.next()) {
					// The count is read by its alias and cast to Integer; any value not matched by
					// the earlier branches, including above 20, lands in the last bucket.
					Integer count = (Integer) ds.getValue("policyGrpCount");	
					if(count == 1){
						oneCount++;
					}else if(count == 2){
						twoCount++;
					}else if(count >= 3 &&  count <= 5){
						threeToFixeCount++;
					}else if(count > 5 &&  count <= 10){
						sixToTenCount++;
					}else if(count > 10 &&  count <= 20){
						elevenToTwentyCount++;
					}else{
						moreThanTwentyCount++;
					}
				}
				// Keys are written only after the whole result set is read, so a failure mid-loop
				// returns an empty object rather than partial counts.
				jsonObject.put("one_count", oneCount);
				jsonObject.put("two_count", twoCount);
				jsonObject.put("threeToFive_count", threeToFixeCount);
				jsonObject.put("sixToTen_count", sixToTenCount);
				// This key has no underscore, unlike the others; readers of the JSON must use it
				// exactly as written.
				jsonObject.put("elevenToTwentyCount", elevenToTwentyCount);
				jsonObject.put("moreThanTwenty_count", moreThanTwentyCount);
			}catch(Exception ex){
				logger.log(Level.WARNING, "Exception while getting target grp to policy grp count ", ex);
			}finally {
				try {
					if (ds != null) {
						ds.close();
					}
					if (conn != null) {
						conn.close();
					}
				} catch (Exception ex) {
					logger.log(Level.WARNING, "Exception while closing connection in getTargetGrpToPolicyGrpCount", ex);
				}
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return jsonObject;
	}
	
	/**
	 * Same six-bucket breakdown as getTargetGrpToPolicyGrpCount, but counting profiles per policy
	 * group.
	 */
	public JSONObject getPolicyGrpToProfileCount(final Long customerId) {
		JSONObject jsonObject = new JSONObject();
		try {
			SelectQuery query = new SelectQueryImpl(
					Table.getTable("CustomPolicyGrpToProfiles"));
			query.addJoin(new Join("CustomPolicyGrpToProfiles", "CustomPolicyGrpDetails",
					new String[]{"POLICY_GRP_ID"},
					new String[]{"POLICY_GRP_ID"}, Join.INNER_JOIN));
			// Limited to groups whose REF_POLICY_GRP_ID is null, the complement of what
			// getTotalBuiltInPolicyGrpCount counts.
			query.setCriteria(new Criteria(Column.getColumn("CustomPolicyGrpDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("CustomPolicyGrpDetails", "REF_POLICY_GRP_ID"), null, QueryConstants.EQUAL)));
			Column grpCol = new Column("CustomPolicyGrpToProfiles", "POLICY_GRP_ID");
			Column countColumn = new Column("CustomPolicyGrpToProfiles", "PROFILE_ID").count();
			countColumn.setColumnAlias("profilesCount");
			query.addSelectColumn(countColumn);
			query.addSelectColumn(grpCol);
			List list = new ArrayList();
			list.add(grpCol);
			GroupByClause groupBy = new GroupByClause(list);
			// One row per policy group, carrying its profile count under the profilesCount alias
			// used by the loop below.
			query.setGroupByClause(groupBy);
			
			RelationalAPI relapi = RelationalAPI.getInstance();
			Connection conn = null;
			DataSet ds = null;
			
			int oneCount = 0;
			int twoCount = 0;
			int threeToFixeCount = 0;
			int sixToTenCount = 0;
			int elevenToTwentyCount = 0;
			int moreThanTwentyCount = 0;
			try{
				conn = relapi.getConnection();
				ds = relapi.executeQuery(query, conn);
				while (ds.next()) {
					// A profile linked twice to one group is counted twice, since this count is
					// not distinct.
					Integer count = (Integer) ds.getValue("profilesCount");	
					if(count == 1){
						oneCount++;
					}else if(count == 2){
						twoCount++;
					}else if(count >= 3 &&  count <= 5){
						threeToFixeCount++;
					}else if(count > 5 &&  count <= 10){
						sixToTenCount++;
					}else if(count > 10 &&  count <= 20){
						elevenToTwentyCount++;
					}else{
						moreThanTwentyCount++;
					}
				}
				// As in the sibling method, keys appear only when the loop finishes without an
				// exception.
				jsonObject.put("one_count", oneCount);
				jsonObject.put("two_count", twoCount);
				jsonObject.put("threeToFive_count", threeToFixeCount);
				jsonObject.put("sixToTen_count", sixToTenCount);
				jsonObject.put("elevenToTwentyCount", elevenToTwentyCount);
				jsonObject.put("moreThanTwenty_count", moreThanTwentyCount);
			}catch(Exception ex){
				logger.log(Level.WARNING, "Exception while getting policy grp to profile count ", ex);
			}finally {
				try {
					if (ds != null) {
						ds.close();
					}
					if (conn != null) {
						conn.close();
					}
				} catch (Exception ex) {
					logger.log(Level.WARNING, "Exception while closing connection in getPolicyGrpToProfileCount", ex);
				}
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return jsonObject;
	}
	
	/**
	 * Counts distinct rules for each result code 0 to 8 for the customer, reusing one grouped
	 * query with a different RESULT criteria each time.
	 */
	public JSONObject getBreakDownOfRulesByComplianceStatus(final Long customerId) {
		JSONObject jsonObject = new JSONObject();
		try {
			SelectQuery query = new SelectQueryImpl(
					Table.getTable("XCCDFRuleResult"));
			query.addJoin(new Join("XCCDFRuleResult", "PoliciesCustomGroup",
					new String[]{"COLLECTION_ID"},
					new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("PoliciesCustomGroup", "Resource",
					new String[]{"GROUP_RESOURCE_ID"},
					new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
			// Distinct, so a rule reported by many resources counts once per status.
			Column ruleCountColumn = new Column("XCCDFRuleResult", "RULE_ID").distinct().count();
			ruleCountColumn.setColumnAlias("rulesCount");
			Column statusColumn = new Column("XCCDFRuleResult", "RESULT");
			query.addSelectColumn(ruleCountColumn);
			query.addSelectColumn(statusColumn);
			List list = new ArrayList();
			list.add(statusColumn);
			GroupByClause groupBy = new GroupByClause(list);
			// With the criteria pinned to one RESULT value, the group by yields at most one row,
			// whose first column, the distinct rule count, is what getCountDetailsFromQuery
			// returns; no matching rows give 0.
			query.setGroupByClause(groupBy);
			
			//criteria for pass status XCCDFRuleResult.RESULT = 0(pass)
			Criteria passCrit = new Criteria(Column.getColumn("XCCDFRuleResult", "RESULT"), 0, QueryConstants.EQUAL);
			// setCriteria replaces the previous status filter, so each block below sees only its
			// own code plus the customer criteria.
			query.setCriteria(passCrit.and(criteria));
			Long passCount = getCountDetailsFromQuery(query);
			jsonObject.put("pass_count", passCount);
			
			//criteria for fail status XCCDFRuleResult.RESULT = 1(fail)
			Criteria failCrit = new Criteria(Column.getColumn("XCCDFRuleResult", "RESULT"), 1, QueryConstants.EQUAL);
			query.setCriteria(failCrit.and(criteria));
			Long failCount = getCountDetailsFromQuery(query);
			jsonObject.put("fail_count", failCount);
			
			//criteria for Unknown status
			Criteria unknownCrit = new Criteria(Column.getColumn("XCCDFRuleResult", "RESULT"), 2, QueryConstants.EQUAL);
			query.setCriteria(unknownCrit.and(criteria));
			Long unknownCount = getCountDetailsFromQuery(query);
			jsonObject.put("unknown_count", unknownCount);
			
			//criteria for Error status
			Criteria errorCrit = new Criteria(Column.getColumn("XCCDFRuleResult", "RESULT"), 3, QueryConstants.EQUAL);
			query.setCriteria(errorCrit.and(criteria));
			Long errorCount = getCountDetailsFromQuery(query);
			jsonObject.put("error_count", errorCount);
			
			//criteria for not applicable status
			Criteria notApplicableCrit = new Criteria(Column.getColumn("XCCDFRuleResult", "RESULT"), 4, QueryConstants.EQUAL);
			query.setCriteria(notApplicableCrit.and(criteria));
			Long notApplicableCount = getCountDetailsFromQuery(query);
			jsonObject.put("notApplicable_count", notApplicableCount);
			
			//criteria for not Checked status
			Criteria notCheckedCrit = new Criteria(Column.getColumn("XCCDFRuleResult", "RESULT"), 5, QueryConstants.EQUAL);
			query.setCriteria(notCheckedCrit.and(criteria));
			Long notCheckedCount = getCountDetailsFromQuery(query);
			jsonObject.put("notChecked_count", notCheckedCount);
			
			//criteria for not Selected status
			Criteria notSelectedCrit = new Criteria(Column.getColumn("XCCDFRuleResult", "RESULT"), 6, QueryConstants.EQUAL);
			query.setCriteria(notSelectedCrit.and(criteria));
			Long notSelectedCount = getCountDetailsFromQuery(query);
			jsonObject.put("notSelected_count", notSelectedCount);
			
			//criteria for Info status
			Criteria infoCrit = new Criteria(Column.getColumn("XCCDFRuleResult", "RESULT"), 7, QueryConstants.EQUAL);
			query.setCriteria(infoCrit.and(criteria));
			Long infoCount = getCountDetailsFromQuery(query);
			jsonObject.put("info_count", infoCount);
			
			//criteria for Fixed status
			Criteria fixedCrit = new Criteria(Column.getColumn("XCCDFRuleResult", "RESULT"), 8, QueryConstants.EQUAL);
			query.setCriteria(fixedCrit.and(criteria));
			Long fixedCount = getCountDetailsFromQuery(query);
			jsonObject.put("fixed_count", fixedCount);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return jsonObject;
	}
	
	/**
	 * Counts the customer's scheduled tasks of task type 20001 per repeat frequency, one query
	 * each for Once, Daily, Hourly, Weekly and Monthly.
	 */
	public JSONObject getSchedulerClassification(final Long customerId) {
		JSONObject jsonObject = new JSONObject();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ScheduledTaskDetails"));
			// TaskToCustomerRel is reached through TaskDetails; the customer id is matched there,
			// not on the scheduled task itself.
			selectQuery.addJoin(new Join("ScheduledTaskDetails", "TaskDetails", new String[] {"TASK_ID"}, new String[] {"TASK_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("TaskDetails", "TaskToCustomerRel", new String[] {"TASK_ID"}, new String[] {"TASK_ID"}, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("TaskDetails", "TYPE"), 20001, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("TaskToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
			Column freqCountCol = Column.getColumn("ScheduledTaskDetails","TASK_ID").count();
			freqCountCol.setColumnAlias("freqCountCol");
			Column freqTypeCol = Column.getColumn("ScheduledTaskDetails","REPEAT_FREQUENCY");
			selectQuery.addSelectColumn(freqCountCol);
			selectQuery.addSelectColumn(freqTypeCol);
			List list = new ArrayList();
			list.add(freqTypeCol);
			GroupByClause groupBy = new GroupByClause(list);
			// Grouping by frequency while filtering on a single frequency leaves at most one row,
			// so the first column read by getCountDetailsFromQuery is that frequency's task count.
			selectQuery.setGroupByClause(groupBy);
			
			Criteria onceCrit = new Criteria(Column.getColumn("ScheduledTaskDetails","REPEAT_FREQUENCY"), "Once", QueryConstants.EQUAL);
			// The base criteria is ANDed afresh with each frequency; it is not modified, so every
			// later block starts from the same customer and type filter.
			onceCrit = criteria.and(onceCrit);
			selectQuery.setCriteria(onceCrit);
			Long onceCount = getCountDetailsFromQuery(selectQuery);
			jsonObject.put("once_count", onceCount);
			
			Criteria dailyCrit = new Criteria(Column.getColumn("ScheduledTaskDetails","REPEAT_FREQUENCY"), "Daily", QueryConstants.EQUAL);
			dailyCrit = criteria.and(dailyCrit);
			selectQuery.setCriteria(dailyCrit);
			Long dailyCount = getCountDetailsFromQuery(selectQuery);
			jsonObject.put("daily_count", dailyCount);
			
			Criteria hourlyCrit = new Criteria(Column.getColumn("ScheduledTaskDetails","REPEAT_FREQUENCY"), "Hourly", QueryConstants.EQUAL);
			hourlyCrit = criteria.and(hourlyCrit);
			selectQuery.setCriteria(hourlyCrit);
			Long hourlyCount = getCountDetailsFromQuery(selectQuery);
			jsonObject.put("hourly_count", hourlyCount);
			
			Criteria weeklyCrit = new Criteria(Column.getColumn("ScheduledTaskDetails","REPEAT_FREQUENCY"), "Weekly", QueryConstants.EQUAL);
			weeklyCrit = criteria.and(weeklyCrit);
			selectQuery.setCriteria(weeklyCrit);
			Long weeklyCount = getCountDetailsFromQuery(selectQuery);
			jsonObject.put("weekly_count", weeklyCount);
			
			// Frequencies other than these five strings are never queried and appear in no key of
			// the result.
			Criteria monthlyCrit = new Criteria(Column.getColumn("ScheduledTaskDetails","REPEAT_FREQUENCY"), "Monthly", QueryConstants.EQUAL);
			monthlyCrit = criteria.and(monthlyCrit);
			selectQuery.setCriteria(monthlyCrit);
			Long monthlyCount = getCountDetailsFromQuery(selectQuery);
			jsonObject.put("monthly_count", monthlyCount);
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return jsonObject;
	}
}
