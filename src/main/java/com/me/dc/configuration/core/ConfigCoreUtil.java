/*
 * Builds SelectQuery objects over the configuration collection tables and runs them to produce
 * dashboard figures: totals by collection type, counts per OS platform, counts per execution
 * status and an age-by-status matrix, plus two lookups for script config data and custom-group
 * usage. Most count methods follow one path: start from Collection, attach a derived table that
 * gives one CONFIG_DATA_ID per collection, AND on visibility, state, role and customer filters,
 * hand the query to the ConfigDataUtil implementation from ConfigFactoryProvider, then execute it
 * through getCount or an inline DataSet loop. The only shared state is the logger and the static
 * status-code arrays read by the status methods. The count-building methods catch and log
 * failures, falling back to 0, null or a partial result.
 */
package com.me.dc.configuration.core;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.dc.configuration.factory.ConfigFactoryProvider;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;

public class ConfigCoreUtil {

	/**
	 * Shared by every method here, including the static getScriptConfigDataIds; every failure is
	 * logged at SEVERE.
	 */
	private static Logger configLogger = Logger.getLogger("ConfigLogger");

	/**
	 * Despite the synchronized keyword, each call builds a fresh instance; the class has no
	 * instance fields, so separate instances behave identically.
	 */
	public static synchronized ConfigCoreUtil getInstance() {
		return new ConfigCoreUtil();
	}

	/**
	 * STATUS codes matched with an IN filter against CollectionStatus.STATUS by
	 * getConfigurationsCountBasedOnStatus; each array is one dashboard bucket, and a bucket with
	 * several codes counts collections in any of them. The arrays are shared static objects passed
	 * straight into Criteria, so altering an element changes every later query.
	 */
	private static int[] executed = {4, 11};
	private static int[] readyToExecute = {2};
	private static int[] inProgress = {3, 10};
	private static int[] draft = {1, 9, 25, 15, 13, 14};
	private static int[] suspended = {5};
	private static int[] expired = {75};
	private static int[] retryInProgress = {16};

	/**
	 * Matches Collection.PLATFORM_ID exactly; the query it is set on must include the Collection
	 * table.
	 */
	public Criteria getPlatformIdCriteria(int platformId) {
		return new Criteria(new Column("Collection", "PLATFORM_ID"), platformId, QueryConstants.EQUAL);
	}

	/**
	 * ORs three equality tests on ConfigData.CONFIG_ID, so a row matches when its CONFIG_ID is any
	 * of 124, 451 or 803; these are the same three values the count methods exclude when the user
	 * lacks SWDeploy_Read. The query using it must join ConfigData.
	 */
	public Criteria getInstallSoftwareCollectionCriteria() {
		Column collectionColumn = Column.getColumn("ConfigData", "CONFIG_ID");
		Criteria configCatCriteria = new Criteria(collectionColumn, Integer.valueOf(124), QueryConstants.EQUAL);
		Criteria configCatCriteria1 = new Criteria(collectionColumn, Integer.valueOf(451), QueryConstants.EQUAL);
		Criteria configCatCriteria2 = new Criteria(collectionColumn, Integer.valueOf(803), QueryConstants.EQUAL);
		return configCatCriteria.or(configCatCriteria1).or(configCatCriteria2);
	}

	/**
	 * Unlike getConfigurationTypeCriteria, this also requires IS_SINGLE_CONFIG to be false, so
	 * single-config collections drop out of the collection counts. For example,
	 * getCollectionCriteria(2) matches COLLECTION_TYPE 2 rows only when IS_SINGLE_CONFIG is false.
	 */
	public Criteria getCollectionCriteria(int collectionType) {
		Criteria criteria = new Criteria(new Column("Collection", "COLLECTION_TYPE"), Integer.valueOf(collectionType), QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(new Column("Collection", "IS_SINGLE_CONFIG"), false, QueryConstants.EQUAL));
		return criteria;
	}

	/**
	 * Type filter alone, with no IS_SINGLE_CONFIG test; used for the template counts.
	 */
	public Criteria getConfigurationTypeCriteria(int collectionType) {
		return new Criteria(new Column("Collection", "COLLECTION_TYPE"), Integer.valueOf(collectionType), QueryConstants.EQUAL);
	}

	/**
	 * Counts Collection rows with COUNT(COLLECTION_ID) aliased CONFIG_COUNT. With isTemplate true
	 * the caller's criteria is used as given over a join to the template tables; otherwise a
	 * per-collection CfgDataToCollection derived table is joined and visibility, state and role
	 * filters are added before the customer filter. Returns 0 when anything fails, including a
	 * null queryParams or a customerID that is not a Long, because the outer catch only logs.
	 */
	public long getConfigurationsCount(Criteria criteria, HashMap queryParams, boolean isTemplate) {
		long count = 0;
		try {
			SelectQuery selectQuery = new SelectQueryImpl((Table) Table.getTable("Collection"));
			Join configCustomerRelJoin = new Join("Collection", "CollnToCustomerRel", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, 2);
			selectQuery.addJoin(configCustomerRelJoin);
			Join usersCollectionJoin = new Join("Collection", "DCUsersCollectionMapping", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, 2);
			selectQuery.addJoin(usersCollectionJoin);
			Column countColumn = new Column("Collection", "COLLECTION_ID").count();
			countColumn.setColumnAlias("CONFIG_COUNT");
			selectQuery.addSelectColumn(countColumn);
			// Template path: none of the IS_CONFIG_COLLECTION, COLLECTION_STATE, SHOW_IN_VIEW or
			// role exclusions apply, and a null criteria leaves the query filtered only by its
			// joins, the customer test and whatever ConfigDataUtil adds.
			if(isTemplate) {
				applyTemplateCriteria(selectQuery);
				if (criteria != null) {
					selectQuery.setCriteria(criteria);
				}
			}
			else{
				// The login ID is used both for the role test and, in the feature branch, to
				// select the account's feature mappings.
				Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
				SelectQuery subquery;
				// Without ConfigFeaturesCommon_Read, the subquery just collapses
				// CfgDataToCollection to one row per COLLECTION_ID carrying the largest
				// CONFIG_DATA_ID, so joining it to Collection cannot multiply rows and inflate the
				// count. For example, a collection mapped to CONFIG_DATA_IDs 7 and 12 yields the
				// single row (id, 12).
				if (!DMUserHandler.isUserInRole(loginID, "ConfigFeaturesCommon_Read")) {
					subquery = new SelectQueryImpl((Table) Table.getTable("CfgDataToCollection"));
					subquery.addSelectColumn(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"));
					Column configDataIdColumn = Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID", "CONFIG_DATA_ID").maximum();
					configDataIdColumn.setColumnAlias("CONFIG_DATA_ID");
					subquery.addSelectColumn(configDataIdColumn);
					List list = new ArrayList();
					Column groupByCol = Column.getColumn("CfgDataToCollection", "COLLECTION_ID");
					list.add(groupByCol);
					GroupByClause groupBy = new GroupByClause(list);
					subquery.setGroupByClause(groupBy);
				} else {
					// With ConfigFeaturesCommon_Read the subquery keeps the same
					// one-row-per-collection shape but also joins ConfigData and a feature derived
					// table so the HAVING test below can drop collections.
					subquery = new SelectQueryImpl(new Table("CfgDataToCollection", "CfgDataToCollection"));
					subquery.addSelectColumn(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"));
					Column column_config_data = Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID", "CONFIG_DATA_ID").maximum();
					column_config_data.setColumnAlias("CONFIG_DATA_ID");
					subquery.addSelectColumn(column_config_data);
					subquery.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[] {"CONFIG_DATA_ID"}, new String[] {"CONFIG_DATA_ID"}, 1));
					// Distinct (CONFIG_DATA_ID, CONFIG_ID) pairs reachable from the logged-in
					// account through its roles and the feature mappings; DISTINCT stops a config
					// reached through several roles from appearing more than once.
					SelectQuery featureJoinQuery = new SelectQueryImpl(new Table("ConfigData", "ConfigData"));
					featureJoinQuery.addJoin(new Join("ConfigData", "FeatureCfgMapping", new String[] {"CONFIG_ID"}, new String[] {"CONFIG_ID"}, 2));
					featureJoinQuery.addJoin(new Join("FeatureCfgMapping", "FeatureRoleMapping", new String[] {"FEATURE_ID"}, new String[] {"FEATURE_ID"}, 2));
					featureJoinQuery.addJoin(new Join("FeatureRoleMapping", "AaaAuthorizedRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, 2));
					featureJoinQuery.addJoin(new Join("AaaAuthorizedRole", "AaaAccount", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, 2));
					featureJoinQuery.setCriteria(new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
					featureJoinQuery.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_DATA_ID"));
					featureJoinQuery.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_ID"));
					featureJoinQuery.setDistinct(Boolean.TRUE);
					DerivedTable featureTable = new DerivedTable("FeatureTable", featureJoinQuery);
					Join derivedTableJoin = new Join(Table.getTable("ConfigData"), featureTable, new String[] {"CONFIG_ID"}, new String[] {"CONFIG_ID"},1);
					subquery.addJoin(derivedTableJoin);
					List groupByList = new ArrayList();
					Column groupByCol = Column.getColumn("CfgDataToCollection", "COLLECTION_ID");
					groupByList.add(groupByCol);
					// keep only collections whose configurations all belong to features of the user
					Column featureConfigIdColumn = new Column(featureTable.getTableAlias(), "CONFIG_ID");
					Criteria configIdNullCrit = new Criteria(featureConfigIdColumn,null, QueryConstants.EQUAL);
					// SUM_IF adds 1 for each row of a collection whose FeatureTable.CONFIG_ID is
					// null, so the HAVING test of 0 rejects a collection as soon as one of its
					// rows has no match.
					Column configIdSumColumn = Column.createFunction("SUM_IF", new Object[] {configIdNullCrit,1,0});
					configIdSumColumn.setType(4);
					Criteria havingCriteria =new Criteria(configIdSumColumn,Integer.valueOf(0),QueryConstants.EQUAL);
					subquery.setGroupByClause(new GroupByClause(groupByList,havingCriteria));
				}
				// The derived table takes the alias CfgDataToCollection, so later joins written
				// against CfgDataToCollection, including the CONFIG_DATA_ID join to ConfigData,
				// resolve to this subquery's columns, where CONFIG_DATA_ID is the per-collection
				// maximum.
				DerivedTable derivedTable = new DerivedTable("CfgDataToCollection", subquery);
				Criteria derivedTableJoinCriteria = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), QueryConstants.EQUAL);
				selectQuery.addJoin(new Join((Table) Table.getTable("Collection"), derivedTable,derivedTableJoinCriteria,1));
				// Base filters are ANDed onto the caller's criteria, or start a new criteria when
				// none was passed; only configuration collections with COLLECTION_STATE 0 and
				// SHOW_IN_VIEW true are counted.
				if (criteria != null) {
					criteria = criteria.and(new Criteria(Column.getColumn("Collection", "IS_CONFIG_COLLECTION"), true, QueryConstants.EQUAL));
				} else {
					criteria = new Criteria(Column.getColumn("Collection", "IS_CONFIG_COLLECTION"), true, QueryConstants.EQUAL);
				}
				criteria = criteria.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), Integer.valueOf(0), QueryConstants.EQUAL));
                criteria = criteria.and(new Criteria(Column.getColumn("Collection", "SHOW_IN_VIEW"), true, QueryConstants.EQUAL));

				// These joins expose Configuration.CONFIG_ID so the NOT_IN filters below have a
				// column to test; each collection contributes only the configuration behind its
				// largest CONFIG_DATA_ID.
				selectQuery.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[] {"CONFIG_DATA_ID"}, new String[] {"CONFIG_DATA_ID"}, 2));
				selectQuery.addJoin(new Join("ConfigData", "Configuration", new String[] {"CONFIG_ID"}, new String[] {"CONFIG_ID"}, 2));
				// Roles come from DCApiFactoryProvider, while the feature check above uses
				// DMUserHandler with the login ID. A null role list skips every exclusion,
				// including the one for 1000 and 3001.
				List roles = DCApiFactoryProvider.getAuthUtilAccessAPI().getRoles();
				if(roles != null) {
					boolean patchRead = roles.contains("PatchMgmt_Read");
					boolean sdRead = roles.contains("SWDeploy_Read");
					boolean configFeatureRead = roles.contains("ConfigFeaturesCommon_Read");
					Column collectionColumn = Column.getColumn("Configuration", "CONFIG_ID");
						// Holders of ConfigFeaturesCommon_Read skip both of these exclusions;
						// others lose the patch list without PatchMgmt_Read and the three
						// install-software IDs without SWDeploy_Read. Example: roles
						// [SWDeploy_Read] exclude 151, 401, 152, 153 and 800 but keep 124, 451 and
						// 803.
						if(!configFeatureRead) {
						if(!patchRead) {
							Criteria excludePatchConfCrit = new Criteria(collectionColumn, new Integer[]{151, 401, 152, 153, 800}, QueryConstants.NOT_IN);
							criteria = criteria.and(excludePatchConfCrit);
						}
						if(!sdRead) {
							Criteria excludeSDConfCrit = new Criteria(collectionColumn, new Integer[]{124, 451, 803}, QueryConstants.NOT_IN);
							criteria = criteria.and(excludeSDConfCrit);
						}
					}
					// Applied whenever roles is non-null, whatever roles the user holds.
					Criteria excludeVulConfCrit = new Criteria(collectionColumn, new Integer[]{1000, 3001}, QueryConstants.NOT_IN);
					criteria = criteria.and(excludeVulConfCrit);
				}
				selectQuery.setCriteria(criteria);
			}
			// The customer test is put first and ANDed with whatever criteria the query already
			// carries; on the template path that may be null, in which case the customer test is
			// the whole criteria. The value must already be a Long, since it is cast rather than
			// parsed.
			if (queryParams.get("customerID") != null) {
				Long customerId = (Long) queryParams.get("customerID");
				Criteria custCriteria = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerId,QueryConstants.EQUAL);
				criteria = selectQuery.getCriteria();
				if (criteria != null) {
					criteria = custCriteria.and(criteria);
				} else {
					criteria = custCriteria;
				}
				selectQuery.setCriteria(criteria);
			}
			// The implementation receives the finished query with queryParams; its return value is
			// ignored, so only changes it makes to selectQuery itself reach getCount.
			ConfigDataUtil configDataUtilImpl = ConfigFactoryProvider.getConfigDataUtilImpl();
			configDataUtilImpl.getCriteriaAppliedQueryForConfigurations(selectQuery,queryParams);
			count = getCount(selectQuery);
		} catch (Exception e) {
			configLogger.log(Level.SEVERE, "Exception while getting configs count", e);
		}
		return count;
	}
	/**
	 * Adds the two template joins to an existing query in place, Collection to CollectionTemplate
	 * on COLLECTION_ID and then to DCTemplate on TEMPLATE_ID; the order matters because the second
	 * join starts from CollectionTemplate.
	 */
	public void applyTemplateCriteria(SelectQuery selectQuery) {
		Join collectionTemplateJoin = new Join("Collection", "CollectionTemplate", new String[] {"COLLECTION_ID"},new String[] {"COLLECTION_ID"}, 2);
		selectQuery.addJoin(collectionTemplateJoin);
		Join templateIdJoin = new Join("CollectionTemplate", "DCTemplate", new String[] {"TEMPLATE_ID"}, new String[] {"TEMPLATE_ID"}, 2);
		selectQuery.addJoin(templateIdJoin);
	}

	/**
	 * Runs an aggregate query on a new connection from RelationalAPI and returns the first column
	 * of the last row read, or 0 when no rows come back; that column must be an Integer. Failures
	 * while executing or reading are caught and logged by the inner handler, so the method returns
	 * the value reached so far instead of throwing; only errors outside that block, such as
	 * obtaining the RelationalAPI instance, reach the outer handler, which logs and rethrows.
	 */
	public long getCount(SelectQuery query) throws Exception {
		try {
			long count = 0L;
			RelationalAPI relapi = RelationalAPI.getInstance();
			Connection conn = null;
			DataSet ds = null;
			try {
				conn = relapi.getConnection();
				ds = relapi.executeQuery(query, conn);
				// The loop body is empty: the update clause stores column 1 after each successful
				// next(), so for a count query without GROUP BY, which yields one row, count ends
				// as that row's value, e.g. 42. With several rows only the last one survives.
				for (; ds.next(); count = ((Integer) ds.getValue(1)).intValue()) {
					;
				}
				ds.close();
			} catch (Exception ex) {
				configLogger.log(Level.SEVERE,"Exception ex while getting  count", ex);
			} finally {
				try {
					// Cleanup runs on success and failure alike; the DataSet is closed only if
					// still open, since the success path already closed it.
					if (conn != null) {
						conn.close();
					}
					if (ds != null && !ds.isClosed()) {
						ds.close();
					}
				} catch (Exception ex2) {
					configLogger.log(Level.SEVERE, "Exception EX2 while getting count", ex2);
				}
			}
			return count;
		} catch (Exception ex) {
			configLogger.log(Level.SEVERE,"Exception e while getting  count", ex);
			throw ex;
		}
	}

	/**
	 * Counts scripts per OS platform name. Returns null when the query yields no rows or fails
	 * before any row is read; otherwise a map that always has Windows, Mac and Linux keys, zero
	 * unless a row overwrote them, plus any other platform name the query returned.
	 */
	public HashMap getScriptsCountBasedOnOs(HashMap queryParams) {
		HashMap countMap = null;
		try {
			SelectQuery selectQuery = new SelectQueryImpl((Table) Table.getTable("ScriptRepo"));
			Join configCustomerRelJoin = new Join("ScriptRepo", "ScriptRepoToCustomerRel", new String[] {"SCRIPT_ID"}, new String[] {"SCRIPT_ID"}, 1);
			selectQuery.addJoin(configCustomerRelJoin);
			selectQuery.addJoin(new Join("ScriptRepo", "OSPlatformType", new String[] {"OS_PLATFORM"}, new String[] {"OS_PLATFORM_ID"}, 2));
			Column osName = new Column("OSPlatformType", "OS_PLATFORM_NAME");
			selectQuery.addSelectColumn(osName);
			Column countColumn = new Column("ScriptRepo", "SCRIPT_ID").count();
			countColumn.setColumnAlias("SCRIPT_COUNT");
			selectQuery.addSelectColumn(countColumn);
			// With a customer ID, a script qualifies when it is marked for all customers or mapped
			// to that customer; without one, no customer filter is set here. customerID must be a
			// Long.
			if (queryParams.get("customerID") != null) {
				Long customerId = (Long) queryParams.get("customerID");
				Criteria allCustomerCriteria = new Criteria(new Column("ScriptRepo", "IS_FOR_ALL_CUSTOMERS"),Boolean.valueOf(true), QueryConstants.EQUAL);
				Criteria customerCriteria = new Criteria(new Column("ScriptRepoToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
				customerCriteria = allCustomerCriteria.or(customerCriteria);
				selectQuery.setCriteria(customerCriteria);
			}
			List list = new ArrayList();
			Column groupByCol = Column.getColumn("OSPlatformType","OS_PLATFORM_NAME");
			list.add(groupByCol);
			GroupByClause groupBy = new GroupByClause(list);
			selectQuery.setGroupByClause(groupBy);
			ConfigDataUtil configDataUtilImpl = ConfigFactoryProvider.getConfigDataUtilImpl();
			// Called after the customer criteria and GROUP BY are set; this script-specific hook
			// receives queryParams and its return value is ignored.
			configDataUtilImpl.getCriteriaAppliedQueryForScript(selectQuery, queryParams);
			RelationalAPI relapi = RelationalAPI.getInstance();
			Connection conn = null;
			DataSet ds = null;
			try {
				conn = relapi.getConnection();
				ds = relapi.executeQuery(selectQuery, conn);
				while (ds.next()) {
					// The map is created on the first row only, which is how an empty result
					// yields null instead of three zeros. Example: rows (Windows, 5) and (Linux,
					// 2) give {Windows=5, Mac=0, Linux=2}.
					if (countMap == null) {
						countMap = prepopulateOsCount();
					}
					String os = (String) ds.getValue(1);
					// The COUNT value is read as an Integer and widened to long, so stored values
					// are Long, matching the prepopulated zeros.
					long osCount = ((Integer) ds.getValue(2)).intValue();
					countMap.put(os, osCount);
				}
				ds.close();
			} catch (Exception ex) {
				configLogger.log(Level.SEVERE,"Exception while getting script repo count ex", ex);
			} finally {
				try {
					if (conn != null) {
						conn.close();
					}
					if (ds != null && !ds.isClosed()) {
						ds.close();
					}
				} catch (Exception ex2) {
					configLogger.log(Level.SEVERE,"Exception while getting script repo count ex2", ex2);
				}
			}
		} catch (Exception e) {
			configLogger.log(Level.SEVERE,"Exception while getting script repo count e", e);
		}
		return countMap;
	}

	/**
	 * Counts configuration collections per OS platform name, joining Collection.PLATFORM_ID to
	 * OSPlatformType.OS_PLATFORM_ID and grouping by the name. It uses the same derived-table,
	 * visibility and role filters as getConfigurationsCount, plus optional customer and configType
	 * filters, and returns its map under the same null-or-prepopulated rule as
	 * getScriptsCountBasedOnOs.
	 */
	public HashMap getConfigCountBasedOnOs(Criteria criteria, HashMap queryParams) {
		HashMap countMap = null;
		try {
			SelectQuery selectQuery = new SelectQueryImpl((Table) Table.getTable("Collection"));
			Join configCustomerRelJoin = new Join("Collection", "CollnToCustomerRel", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, 2);
			selectQuery.addJoin(configCustomerRelJoin);
			selectQuery.addJoin(new Join("Collection", "OSPlatformType", new String[] {"PLATFORM_ID"}, new String[] {"OS_PLATFORM_ID"}, 2));
			Column osName = new Column("OSPlatformType", "OS_PLATFORM_NAME");
			selectQuery.addSelectColumn(osName);
			Column countColumn = new Column("Collection", "COLLECTION_ID").count();
			countColumn.setColumnAlias("COLLN_COUNT");
			selectQuery.addSelectColumn(countColumn);
			// Here the customer test is appended after the caller's criteria rather than put first
			// as in the other count methods; the value must be a Long.
			if (queryParams.get("customerID") != null) {
				Long customerId = (Long) queryParams.get("customerID");
				if (criteria != null) {
					criteria = criteria.and(new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"),customerId, QueryConstants.EQUAL));
				} else {
					criteria = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerId,QueryConstants.EQUAL);
				}
			}
			if (queryParams.get("configType") != null) {
				// configType may be any object whose toString() is a decimal integer, e.g. "2" or
				// Integer 2; anything else throws NumberFormatException, which the outer catch
				// logs, and the method returns null.
				int collectionType = Integer.parseInt(queryParams.get("configType").toString());
				if (criteria != null) {
					criteria = criteria.and(new Criteria(Column.getColumn("Collection", "COLLECTION_TYPE"),Integer.valueOf(collectionType), QueryConstants.EQUAL));
				} else {
					criteria = new Criteria(Column.getColumn("Collection","COLLECTION_TYPE"), Integer.valueOf(collectionType),QueryConstants.EQUAL);
				}
			}
			// From here criteria is never null, so the later and() calls need no null check.
			if (criteria != null) {
				criteria = criteria.and(new Criteria(Column.getColumn("Collection", "IS_CONFIG_COLLECTION"), true, QueryConstants.EQUAL));
			} else {
				criteria = new Criteria(Column.getColumn("Collection", "IS_CONFIG_COLLECTION"), true, QueryConstants.EQUAL);
			}
			criteria = criteria.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), Integer.valueOf(0), QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("Collection", "SHOW_IN_VIEW"), true, QueryConstants.EQUAL));
			Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			SelectQuery subquery;
			// Same one-row-per-collection subquery as in getConfigurationsCount, chosen by the
			// same ConfigFeaturesCommon_Read check; the derived table must keep the
			// CfgDataToCollection alias for the joins after it.
			if (!DMUserHandler.isUserInRole(loginID, "ConfigFeaturesCommon_Read")) {
				subquery = new SelectQueryImpl((Table) Table.getTable("CfgDataToCollection"));
				subquery.addSelectColumn(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"));
				Column configDataIdColumn = Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID", "CONFIG_DATA_ID").maximum();
				configDataIdColumn.setColumnAlias("CONFIG_DATA_ID");
				subquery.addSelectColumn(configDataIdColumn);
				List list = new ArrayList();
				Column groupByCol = Column.getColumn("CfgDataToCollection", "COLLECTION_ID");
				list.add(groupByCol);
				GroupByClause groupBy = new GroupByClause(list);
				subquery.setGroupByClause(groupBy);
			} else {
				subquery = new SelectQueryImpl(new Table("CfgDataToCollection", "CfgDataToCollection"));
				subquery.addSelectColumn(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"));
				Column column_config_data = Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID", "CONFIG_DATA_ID").maximum();
				column_config_data.setColumnAlias("CONFIG_DATA_ID");
				subquery.addSelectColumn(column_config_data);
				subquery.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[] {"CONFIG_DATA_ID"}, new String[] {"CONFIG_DATA_ID"}, 1));
				SelectQuery featureJoinQuery = new SelectQueryImpl(new Table("ConfigData", "ConfigData"));
				featureJoinQuery.addJoin(new Join("ConfigData", "FeatureCfgMapping", new String[] {"CONFIG_ID"}, new String[] {"CONFIG_ID"}, 2));
				featureJoinQuery.addJoin(new Join("FeatureCfgMapping", "FeatureRoleMapping", new String[] {"FEATURE_ID"}, new String[] {"FEATURE_ID"}, 2));
				featureJoinQuery.addJoin(new Join("FeatureRoleMapping", "AaaAuthorizedRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, 2));
				featureJoinQuery.addJoin(new Join("AaaAuthorizedRole", "AaaAccount", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, 2));
				featureJoinQuery.setCriteria(new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
				featureJoinQuery.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_DATA_ID"));
				featureJoinQuery.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_ID"));
				featureJoinQuery.setDistinct(Boolean.TRUE);
				DerivedTable featureTable = new DerivedTable("FeatureTable", featureJoinQuery);
				Join derivedTableJoin = new Join((Table) Table.getTable("ConfigData"), featureTable,new String[] {"CONFIG_ID"}, new String[] {"CONFIG_ID"}, 1);
				subquery.addJoin(derivedTableJoin);
				List groupByList = new ArrayList();
				Column groupByCol = Column.getColumn("CfgDataToCollection", "COLLECTION_ID");
				groupByList.add(groupByCol);
				// keep only collections whose configurations all belong to features of the user
				Column featureConfigIdColumn = new Column(featureTable.getTableAlias(), "CONFIG_ID");
				Criteria configIdNullCrit = new Criteria(featureConfigIdColumn, null,QueryConstants.EQUAL);
				Column configIdSumColumn = Column.createFunction("SUM_IF",new Object[] { configIdNullCrit, Integer.valueOf(1),Integer.valueOf(0) });
				configIdSumColumn.setType(4);
				Criteria havingCriteria = new Criteria(configIdSumColumn,Integer.valueOf(0), QueryConstants.EQUAL);
				subquery.setGroupByClause(new GroupByClause(groupByList,havingCriteria));
			}
			DerivedTable derivedTable = new DerivedTable("CfgDataToCollection", subquery);
			Criteria derivedTableJoinCriteria = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"),Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), QueryConstants.EQUAL);
			selectQuery.addJoin(new Join((Table) Table.getTable("Collection"), derivedTable,derivedTableJoinCriteria, 1));
			selectQuery.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[] {"CONFIG_DATA_ID"}, new String[] {"CONFIG_DATA_ID"}, 2));
			selectQuery.addJoin(new Join("Collection", "DCUsersCollectionMapping", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, 2));
			selectQuery.addJoin(new Join("ConfigData", "Configuration", new String[] {"CONFIG_ID"}, new String[] {"CONFIG_ID"}, 2));
			List roles = DCApiFactoryProvider.getAuthUtilAccessAPI().getRoles();
			if(roles != null) {
				boolean patchRead = roles.contains("PatchMgmt_Read");
				boolean sdRead = roles.contains("SWDeploy_Read");
				boolean configFeatureRead = roles.contains("ConfigFeaturesCommon_Read");
				Column collectionColumn = Column.getColumn("Configuration", "CONFIG_ID");
				if(!configFeatureRead) {
					if(!patchRead) {
						Criteria excludePatchConfCrit = new Criteria(collectionColumn, new Integer[]{151, 401, 152, 153, 800}, QueryConstants.NOT_IN);
						criteria = criteria.and(excludePatchConfCrit);
					}
					if(!sdRead) {
						Criteria excludeSDConfCrit = new Criteria(collectionColumn, new Integer[]{124, 451, 803}, QueryConstants.NOT_IN);
						criteria = criteria.and(excludeSDConfCrit);
					}
				}
				Criteria excludeVulConfCrit = new Criteria(collectionColumn, new Integer[]{1000, 3001}, QueryConstants.NOT_IN);
				criteria = criteria.and(excludeVulConfCrit);
			}
			selectQuery.setCriteria(criteria);
			// GROUP BY the platform name makes each result row one (name, count) pair, read back
			// by position 1 and 2 below, so the select column order must stay name first.
			List mainGroupbyList = new ArrayList();
			Column mainGroupbyColl = Column.getColumn("OSPlatformType", "OS_PLATFORM_NAME");
			mainGroupbyList.add(mainGroupbyColl);
			GroupByClause mainGroupby = new GroupByClause(mainGroupbyList);
			selectQuery.setGroupByClause(mainGroupby);
			ConfigDataUtil configDataUtilImpl = ConfigFactoryProvider.getConfigDataUtilImpl();
			configDataUtilImpl.getCriteriaAppliedQueryForConfigurations(selectQuery, queryParams);
			RelationalAPI relapi = RelationalAPI.getInstance();
			Connection conn = null;
			DataSet ds = null;
			try {
				conn = relapi.getConnection();
				ds = relapi.executeQuery(selectQuery, conn);
				// Same lazy map creation as in getScriptsCountBasedOnOs: no rows leaves countMap
				// null.
				while (ds.next()) {
					if (countMap == null) {
						countMap = prepopulateOsCount();
					}
					String os = (String) ds.getValue(1);
					long osCount = ((Integer) ds.getValue(2)).intValue();
					countMap.put(os, osCount);
				}
				ds.close();
			} catch (Exception ex) {
				configLogger.log(Level.SEVERE,"Exception while getting colln  os count ex", ex);
			} finally {
				try {
					if (conn != null) {
						conn.close();
					}
					if (ds != null && !ds.isClosed()) {
						ds.close();
					}
				} catch (Exception ex2) {
					configLogger.log(Level.SEVERE,"Exception while getting colln  os count ex2",ex2);
				}
			}
		} catch (Exception e) {
			configLogger.log(Level.SEVERE,"Exception while getting colln  os count e", e);
		}
		return countMap;
	}

	/**
	 * Counts templates of COLLECTION_TYPE 2 and 1 through the template path of
	 * getConfigurationsCount. Because that method reports failures as 0, both queries failing
	 * looks the same as having no templates, and either case returns null.
	 */
	public HashMap getTemplatesCountBasedOnType(HashMap queryParams) {
		long userBasedTemplatesCount;
		long compBasedTemplatesCount;
		HashMap templatesCount = new HashMap();
		userBasedTemplatesCount = getConfigurationsCount(getConfigurationTypeCriteria(2),queryParams,true);
		compBasedTemplatesCount = getConfigurationsCount(getConfigurationTypeCriteria(1),queryParams,true);
		if ((userBasedTemplatesCount + compBasedTemplatesCount) == 0L) {
			return null;
		}
		templatesCount.put("User Based Templates", Long.valueOf(userBasedTemplatesCount));
		templatesCount.put("Computer Based Templates", Long.valueOf(compBasedTemplatesCount));
		return templatesCount;
	}

	/**
	 * Same shape as getTemplatesCountBasedOnType but on the non-template path with
	 * getCollectionCriteria, so single-config collections are left out. Returns null when both
	 * counts are 0; otherwise the map holds the two fixed labels.
	 */
	public HashMap getCollectionsCountBasedOnType(HashMap queryParams) {
		long userBasedCollnCount;
		long compBasedCollnCount;
		HashMap collectionsCount = new HashMap();
		userBasedCollnCount = getConfigurationsCount(getCollectionCriteria(2),queryParams,false);
		compBasedCollnCount = getConfigurationsCount(getCollectionCriteria(1),queryParams,false);
		if ((userBasedCollnCount + compBasedCollnCount) == 0L) {
			return null;
		}
		collectionsCount.put("User Based Collections", Long.valueOf(userBasedCollnCount));
		collectionsCount.put("Computer Based Collections", Long.valueOf(compBasedCollnCount));
		return collectionsCount;
	}

	/**
	 * Counts configuration collections whose CollectionStatus.STATUS is one of statusArr, using
	 * the same derived table, visibility and role filters as getConfigurationsCount plus optional
	 * configType and customer filters. Returns 0 on any failure.
	 */
	public long getConfigurationsCountBasedOnStatus(int[] statusArr, Criteria criteria, HashMap queryParams) {
		long count = 0L;
		try {
			SelectQuery selectQuery = new SelectQueryImpl((Table) Table.getTable("Collection"));
			Join configCustomerRelJoin = new Join("Collection", "CollnToCustomerRel", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, 2);
			selectQuery.addJoin(configCustomerRelJoin);
			selectQuery.addJoin(new Join("Collection", "DCUsersCollectionMapping", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, 2));
			Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			SelectQuery subquery;
			if (!DMUserHandler.isUserInRole(loginID, "ConfigFeaturesCommon_Read")) {
				subquery = new SelectQueryImpl((Table) Table.getTable("CfgDataToCollection"));
				subquery.addSelectColumn(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"));
				Column configDataIdColumn = Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID", "CONFIG_DATA_ID").maximum();
				configDataIdColumn.setColumnAlias("CONFIG_DATA_ID");
				subquery.addSelectColumn(configDataIdColumn);
				List list = new ArrayList();
				Column groupByCol = Column.getColumn("CfgDataToCollection", "COLLECTION_ID");
				list.add(groupByCol);
				GroupByClause groupBy = new GroupByClause(list);
				subquery.setGroupByClause(groupBy);
			} else {
				subquery = new SelectQueryImpl(new Table("CfgDataToCollection", "CfgDataToCollection"));
				subquery.addSelectColumn(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"));
				Column column_config_data = Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID", "CONFIG_DATA_ID").maximum();
				column_config_data.setColumnAlias("CONFIG_DATA_ID");
				subquery.addSelectColumn(column_config_data);
				subquery.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[] {"CONFIG_DATA_ID"}, new String[] {"CONFIG_DATA_ID"}, 1));
				SelectQuery featureJoinQuery = new SelectQueryImpl(new Table("ConfigData", "ConfigData"));
				featureJoinQuery.addJoin(new Join("ConfigData", "FeatureCfgMapping", new String[] {"CONFIG_ID"}, new String[] {"CONFIG_ID"}, 2));
				featureJoinQuery.addJoin(new Join("FeatureCfgMapping", "FeatureRoleMapping", new String[] {"FEATURE_ID"}, new String[] {"FEATURE_ID"}, 2));
				featureJoinQuery.addJoin(new Join("FeatureRoleMapping", "AaaAuthorizedRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, 2));
				featureJoinQuery.addJoin(new Join("AaaAuthorizedRole", "AaaAccount", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, 2));
				featureJoinQuery.setCriteria(new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
				featureJoinQuery.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_DATA_ID"));
				featureJoinQuery.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_ID"));
				featureJoinQuery.setDistinct(Boolean.TRUE);
				DerivedTable featureTable = new DerivedTable("FeatureTable", featureJoinQuery);
				Join derivedTableJoin = new Join(Table.getTable("ConfigData"), featureTable, new String[] {"CONFIG_ID"}, new String[] {"CONFIG_ID"},1);
				subquery.addJoin(derivedTableJoin);
				List groupByList = new ArrayList();
				Column groupByCol = Column.getColumn("CfgDataToCollection", "COLLECTION_ID");
				groupByList.add(groupByCol);
				// keep only collections whose configurations all belong to features of the user
				Column featureConfigIdColumn = new Column(featureTable.getTableAlias(), "CONFIG_ID");
				Criteria configIdNullCrit = new Criteria(featureConfigIdColumn, null, QueryConstants.EQUAL);
				Column configIdSumColumn = Column.createFunction("SUM_IF", new Object[] {configIdNullCrit, Integer.valueOf(1), Integer.valueOf(0) });
				configIdSumColumn.setType(4);
				Criteria havingCriteria = new Criteria(configIdSumColumn, Integer.valueOf(0), QueryConstants.EQUAL);
				subquery.setGroupByClause(new GroupByClause(groupByList, havingCriteria));
			}
			DerivedTable derivedTable = new DerivedTable("CfgDataToCollection", subquery);
			Criteria derivedTableJoinCriteria = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), QueryConstants.EQUAL);
			selectQuery.addJoin(new Join((Table) Table.getTable("Collection"), derivedTable, derivedTableJoinCriteria, 1));
			selectQuery.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[] {"CONFIG_DATA_ID"}, new String[] {"CONFIG_DATA_ID"}, 2));
			selectQuery.addJoin(new Join("ConfigData", "Configuration", new String[] {"CONFIG_ID"}, new String[] {"CONFIG_ID"}, 2));
			// CollectionStatus supplies the STATUS column tested below; ConfigStatusDefn is joined
			// on STATUS = STATUS_ID.
			Join collectionStatusJoin = new Join("Collection", "CollectionStatus", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, 2);
			selectQuery.addJoin(collectionStatusJoin);
			Join statusDefnJoin = new Join("CollectionStatus", "ConfigStatusDefn", new String[] {"STATUS"}, new String[] {"STATUS_ID"}, 2);
			selectQuery.addJoin(statusDefnJoin);
			Column countColumn = new Column("Collection", "COLLECTION_ID").count();
			countColumn.setColumnAlias("CONFIG_COUNT");
			selectQuery.addSelectColumn(countColumn);
			if (criteria == null) {
				criteria = new Criteria(Column.getColumn("Collection", "IS_CONFIG_COLLECTION"), true, QueryConstants.EQUAL);
			} else {
				criteria = criteria.and(new Criteria(Column.getColumn("Collection", "IS_CONFIG_COLLECTION"), true, QueryConstants.EQUAL));
			}
			criteria = criteria.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), Integer.valueOf(0), QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("Collection", "SHOW_IN_VIEW"), true, QueryConstants.EQUAL));
			// statusArr is passed as the IN value list, so an array such as {3, 10} matches either
			// code.
			criteria = criteria.and(new Criteria(Column.getColumn("CollectionStatus", "STATUS"), statusArr, QueryConstants.IN));
			List roles = DCApiFactoryProvider.getAuthUtilAccessAPI().getRoles();
			if(roles != null) {
				boolean patchRead = roles.contains("PatchMgmt_Read");
				boolean sdRead = roles.contains("SWDeploy_Read");
				boolean configFeatureRead = roles.contains("ConfigFeaturesCommon_Read");
				Column collectionColumn = Column.getColumn("Configuration", "CONFIG_ID");
				if(!configFeatureRead) {
					if(!patchRead) {
						Criteria excludePatchConfCrit = new Criteria(collectionColumn, new Integer[]{151, 401, 152, 153, 800}, QueryConstants.NOT_IN);
						criteria = criteria.and(excludePatchConfCrit);
					}
					if(!sdRead) {
						Criteria excludeSDConfCrit = new Criteria(collectionColumn, new Integer[]{124, 451, 803}, QueryConstants.NOT_IN);
						criteria = criteria.and(excludeSDConfCrit);
					}
				}
				Criteria excludeVulConfCrit = new Criteria(collectionColumn, new Integer[]{1000, 3001}, QueryConstants.NOT_IN);
				criteria = criteria.and(excludeVulConfCrit);
			}
			// configType is parsed from toString(), so a String or a number both work; a
			// non-numeric value throws and the method returns 0.
			if (queryParams.get("configType") != null) {
				int collectionType = Integer.parseInt(queryParams.get("configType").toString());
				criteria = criteria.and(new Criteria(Column.getColumn("Collection", "COLLECTION_TYPE"),Integer.valueOf(collectionType), QueryConstants.EQUAL));
			}
			selectQuery.setCriteria(criteria);
			// Unlike getConfigurationsCount, customerID is parsed from its string form here, so a
			// String or a Long both work. The customer test goes in front of the criteria just
			// set.
			if (queryParams.get("customerID") != null) {
				Long customerId = Long.parseLong(queryParams.get("customerID").toString());
				Criteria custCriteria = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerId,QueryConstants.EQUAL);
				criteria = selectQuery.getCriteria();
				if (criteria != null) {
					criteria = custCriteria.and(criteria);
				} else {
					criteria = custCriteria;
				}
				selectQuery.setCriteria(criteria);
			}
			ConfigDataUtil configDataUtilImpl = ConfigFactoryProvider.getConfigDataUtilImpl();
			configDataUtilImpl.getCriteriaAppliedQueryForConfigurations(selectQuery,queryParams);
			count = getCount(selectQuery);
		} catch (Exception e) {
			configLogger.log(Level.SEVERE,"Exception while getting configs count on status", e);
		}
		return count;
	}


	/**
	 * Runs seven status counts with the same criteria and queryParams, one query each, and returns
	 * null when all are 0. Since a failed count returns 0, a bucket whose query failed shows as 0
	 * rather than an error. Example: counts 2, 0, 5, 0, 1, 0, 0 fill ready_to_execute,
	 * in_progress, executed, suspended, draft, retry_in_progress and expired in that order.
	 */
	public HashMap getConfigurationSummaryDashboardData(Criteria criteria, HashMap queryParams) {
		HashMap dashboardData = new HashMap();
		long readyToExecuteCount = getConfigurationsCountBasedOnStatus(readyToExecute, criteria, queryParams);
		long inProgressCount = getConfigurationsCountBasedOnStatus(inProgress,criteria, queryParams);
		long executedCount = getConfigurationsCountBasedOnStatus(executed,criteria, queryParams);
		long suspendedCount = getConfigurationsCountBasedOnStatus(suspended,criteria, queryParams);
		long draftCount = getConfigurationsCountBasedOnStatus(draft, criteria,queryParams);
		long retryinProgressCount = getConfigurationsCountBasedOnStatus(retryInProgress, criteria, queryParams);
		long expiredCount = getConfigurationsCountBasedOnStatus(expired, criteria, queryParams);
		if ((readyToExecuteCount + inProgressCount + executedCount +suspendedCount + draftCount+retryinProgressCount+expiredCount) == 0L) {
			return null;
		}
		dashboardData.put("ready_to_execute", Long.valueOf(readyToExecuteCount));
		dashboardData.put("in_progress", Long.valueOf(inProgressCount));
		dashboardData.put("executed", Long.valueOf(executedCount));
		dashboardData.put("suspended", Long.valueOf(suspendedCount));
		dashboardData.put("draft", Long.valueOf(draftCount));
		dashboardData.put("retry_in_progress", Long.valueOf(retryinProgressCount));
		dashboardData.put("expired", Long.valueOf(expiredCount));
		return dashboardData;
	}

	/**
	 * Builds an age-by-status matrix: for each of the four age intervals, in the insertion order
	 * of getTimeIntervalSplitMap, and each of four statuses, it appends a five-element row of
	 * localized status label, range label, matrix key, count and drill-down link. That is sixteen
	 * rows and sixteen count queries per call. If anything throws, the rows built so far are
	 * returned.
	 */
	public JSONArray getConfigurationAgeMatrixData(HashMap queryParams) {
		JSONArray resultArr = new JSONArray();
		try {
			// Fixes the row order within each interval; a name with no case in the switch would
			// still add a row, but an empty one.
			List<String> statusList = Arrays.asList(new String[] {"retryInProgress", "inProgress", "executed","readyToExecute" });
			Map<String, long[]> intervals = getTimeIntervalSplitMap();
			String linkCriteria = "";
			String matrixRange = "";
			String link = "/webclient#/uems/configuration/summary?configAge=";
			// Only the interval keys are used here; getDaysAttributes makes its own call to
			// getTimeIntervalSplitMap, so the criteria use bounds from that later call.
			for (Map.Entry<String, long[]> entry : intervals.entrySet()) {
				HashMap daysAttributes = getDaysAttributes(entry.getKey());
				Criteria criteria = (Criteria) daysAttributes.get("criteria");
				for (String status : statusList) {
					JSONArray dataArr = new JSONArray();
					// The matrix key is the status name plus the interval word from
					// getDaysAttributes, e.g. executed in 30_to_60 gives executedThirty, and its
					// link ends configAge=30_to_60&configurationStatus=Executed.
					switch (status) {
					case "retryInProgress": {
						linkCriteria = entry.getKey()+ "&configurationStatus=RetryInProgress";
						matrixRange = status + daysAttributes.get("days");
						dataArr.add(0, I18N.getMsg("dc.db.config.status.retry_in_progress", new Object[0]));
						dataArr.add(1, daysAttributes.get("range"));
						dataArr.add(2, matrixRange);
						dataArr.add(3,Long.valueOf(getConfigurationsCountBasedOnStatus(retryInProgress, criteria,queryParams)));
						dataArr.add(4, link + linkCriteria);
						break;
					} case "inProgress": {
						linkCriteria = entry.getKey() + "&configurationStatus=InProgress";
						matrixRange = status + daysAttributes.get("days");
						dataArr.add(0, I18N.getMsg("dc.db.config.status.in_progress", new Object[0]));
						dataArr.add(1, daysAttributes.get("range"));
						dataArr.add(2, matrixRange);
						dataArr.add(3,Long.valueOf(getConfigurationsCountBasedOnStatus(inProgress, criteria, queryParams)));
						dataArr.add(4, link + linkCriteria);
						break;
					} case "executed": {
						linkCriteria = entry.getKey() + "&configurationStatus=Executed";
						matrixRange = status + daysAttributes.get("days");
						dataArr.add(0, I18N.getMsg("dc.db.config.status.executed", new Object[0]));
						dataArr.add(1, daysAttributes.get("range"));
						dataArr.add(2, matrixRange);
						dataArr.add(3,Long.valueOf(getConfigurationsCountBasedOnStatus(executed, criteria, queryParams)));
						dataArr.add(4, link + linkCriteria);
						break;
					}
					
					case "readyToExecute": {
						// The link status for readyToExecute is Deployed, not a name matching the
						// status key.
						linkCriteria = entry.getKey() + "&configurationStatus=Deployed";
						matrixRange = status + daysAttributes.get("days");
						dataArr.add(0, I18N.getMsg("dc.db.config.status.ready_to_execute", new Object[0]));
						dataArr.add(1, daysAttributes.get("range"));
						dataArr.add(2, matrixRange);
						dataArr.add(3,Long.valueOf(getConfigurationsCountBasedOnStatus(readyToExecute, criteria, queryParams)));
						dataArr.add(4, link + linkCriteria);
						break;
					}

					default: {
						break;
					}
					}
					resultArr.add(dataArr);
				}
			}
		} catch (Exception e) {
			configLogger.log(Level.SEVERE,"Exception while forming matrix count on status", e);
		}
		return resultArr;
	}

	/**
	 * Returns four named intervals in fixed insertion order, computed from the current time, as
	 * arrays of epoch-millisecond bounds: the open-ended ones hold one cutoff, the middle ones
	 * hold the newer bound first and the older second. Example with now = T: less_eq_30 = {T-30d},
	 * 30_to_60 = {T-30d+1ms, T-60d}, 60_to_90 = {T-60d+1ms, T-90d}, gt_90 = {T-90d}.
	 */
	public Map<String, long[]> getTimeIntervalSplitMap() {
		LinkedHashMap<String, long[]> intervals = new LinkedHashMap();
		Calendar cal = new GregorianCalendar();
		cal.setTime(new Date());
		// Calendar field 5 is Calendar.DATE, so each add moves the same calendar back another 30
		// days; the adds are cumulative and must stay in this order.
		cal.add(5, -30);
		long past_30_days = cal.getTimeInMillis();
		cal.add(5, -30);
		long past_60_days = cal.getTimeInMillis();
		cal.add(5, -30);
		long past_90_days = cal.getTimeInMillis();
		intervals.put("less_eq_30", new long[] { past_30_days });
		// Each middle range's newer bound sits one millisecond after the cutoff of the range
		// before it.
		intervals.put("30_to_60", new long[] { 1L + past_30_days,past_60_days });
		intervals.put("60_to_90", new long[] { 1L + past_60_days,past_90_days });
		intervals.put("gt_90", new long[] { past_90_days });
		return intervals;
	}
	
	/**
	 * Returns the CONFIG_DATA_ID of every ConfigData row linked to scriptID through
	 * ScriptFileConfig, or an empty list when there are none. Any failure is logged and rethrown
	 * as a SyMException with code 1001, so unlike the count methods this one passes errors to the
	 * caller.
	 */
	public static List getScriptConfigDataIds(Long scriptID) throws SyMException {
		ArrayList configDataIdList = new ArrayList();
		try {
			String baseTableName = "ConfigData";
			SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
			query.addJoin(new Join(baseTableName, "ScriptFileConfig", new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, 2));
			query.addSelectColumn(new Column("ConfigData", "*"));
			Column col = Column.getColumn("ScriptFileConfig", "SCRIPT_ID");
			Criteria criteria = new Criteria(col, scriptID, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			// The query selects all ConfigData columns and is loaded through SyMUtil's persistence
			// into a DataObject, from which only the ConfigData rows are read.
			DataObject resultDO = SyMUtil.getPersistence().get(query);

			if (!resultDO.isEmpty()) {
				Iterator rows = resultDO.getRows("ConfigData");
				while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    configDataIdList.add(row.get("CONFIG_DATA_ID"));
				}
			}
		

		} catch (DataAccessException dataAccessException) {
			configLogger.log(Level.SEVERE,"Error while retrieving configuration ids for script id: " + scriptID,dataAccessException);
			throw new SyMException(1001,dataAccessException);
		} catch (Exception exception) {
			configLogger.log(Level.SEVERE,"Error while retrieving configuration ids for script id: " + scriptID,exception);
			throw new SyMException(1001,exception);
		}
		return configDataIdList;
	}

	/**
	 * Maps one interval key to a Collection.CREATION_TIME criteria, a localized range label and an
	 * interval word used in the matrix keys. Keys other than the four known ones leave criteria
	 * null and both strings empty; a null key throws inside the try and yields an empty map.
	 */
	public HashMap getDaysAttributes(String dayPeriod) {
		Map<String, long[]> intervals = getTimeIntervalSplitMap();
		HashMap daysAttrbutes = new HashMap();
		Criteria crit = null;
		String days = "";
		String range = "";
		try {
			if (dayPeriod.equals("less_eq_30")) {
				days = "Zero";
				range = "<30 " + I18N.getMsg("dc.common.DAYS", new Object[0]);
				// The open-ended intervals compare CREATION_TIME against one cutoff, with operator
				// 4 here and 7 for gt_90; the values come from the fresh interval map above.
				crit = new Criteria(Column.getColumn("Collection","CREATION_TIME"),
						Long.valueOf(intervals.get(dayPeriod)[0]),4);
			} else if (dayPeriod.equals("30_to_60")) {
				days = "Thirty";
				range = "30-60 " + I18N.getMsg("dc.common.DAYS", new Object[0]);
				// The two-element value puts the older, smaller timestamp first and the newer
				// second, reversing the stored order; e.g. for 30_to_60 it is {T-60d, T-30d+1ms}
				// with operator 14.
				crit = new Criteria(Column.getColumn("Collection","CREATION_TIME"), new long[] {
						intervals.get(dayPeriod)[1],
						intervals.get(dayPeriod)[0] }, 14);
			} else if (dayPeriod.equals("60_to_90")) {
				days = "Sixty";
				range = "60-90 " + I18N.getMsg("dc.common.DAYS", new Object[0]);
				crit = new Criteria(Column.getColumn("Collection","CREATION_TIME"), new long[] {
						intervals.get(dayPeriod)[1],
						intervals.get(dayPeriod)[0] }, 14);
			} else if (dayPeriod.equals("gt_90")) {
				days = "Ninety";
				range = ">90 " + I18N.getMsg("dc.common.DAYS", new Object[0]);
				crit = new Criteria(Column.getColumn("Collection","CREATION_TIME"),
						Long.valueOf(intervals.get(dayPeriod)[0]),7);
			}
			// The three entries are put even when no key matched, so on the non-exception path
			// callers always find the criteria, range and days keys.
			daysAttrbutes.put("criteria", crit);
			daysAttrbutes.put("range", range);
			daysAttrbutes.put("days", days);
		} catch (Exception e) {
			configLogger.log(Level.SEVERE,"Exception while forming matrix count on status", e);
		}
		return daysAttrbutes;
	}
	
	/**
	 * Builds, but does not run, a distinct query for the COLLECTION_IDs of configuration
	 * collections whose filter components reference customGroupID, scoped to the current customer.
	 * The user ID, login ID, customer ID and sharing setting are read when the query is built, so
	 * it reflects the session that built it.
	 */
	public SelectQuery configCGUsage(Long customGroupID) {
		Long userID = SyMUtil.getInstance().getLoggedInUserID();
		Long loginId = DMUserHandler.getLoginId();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ConfigStatusDefn"));
		selectQuery.addJoin(new Join("ConfigStatusDefn","CollectionStatus", new String[] {"STATUS_ID"}, new String[] {"STATUS"},2));
		selectQuery.addJoin(new Join("CollectionStatus","Collection", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"},2));
		selectQuery.addJoin(new Join("Collection","DCUsersCollectionMapping", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"},2));
		selectQuery.addJoin(new Join("DCUsersCollectionMapping","AaaUser", new String[] {"DC_USER_ID"}, new String[] {"USER_ID"},1));
		// AaaUser is joined a second time under the alias ModifiedUser, on LAST_MODIFIED_USER_ID,
		// so it does not clash with the first AaaUser join on DC_USER_ID.
		selectQuery.addJoin(new Join("DCUsersCollectionMapping", "AaaUser", new String[] {"LAST_MODIFIED_USER_ID" }, new String[] { "USER_ID" },
				"DCUsersCollectionMapping", "ModifiedUser", 1));
		selectQuery.addJoin(new Join("Collection","CollnToCustomerRel", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"},2));
		selectQuery.addJoin(new Join("Collection","FilterToCollection", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"},1));
		selectQuery.addJoin(new Join("FilterToCollection","FilterExpression", new String[] {"FILTER_ID"}, new String[] {"FILTER_ID"},1));
		selectQuery.addJoin(new Join("FilterExpression", "FilterComponentExpr", new String[] {"FILTER_EXPRESSION_ID" }, new String[] { "FILTER_EXPRESSION_ID" }, 1));
		selectQuery.addJoin(new Join("FilterComponentExpr", "FilterComponentValue", new String[] {"FILTER_COMP_EXPR_ID" }, new String[] { "FILTER_COMP_EXPR_ID" }, 1));
		selectQuery.addJoin(new Join("FilterToCollection","Filter", new String[] {"FILTER_ID"}, new String[] {"FILTER_ID"},1));
		Table dcuserCollectionMapping = Table.getTable("DCUsersCollectionMapping");
		// Same one-row-per-collection shape as the count methods' subquery, without the feature
		// check, and joined here from DCUsersCollectionMapping rather than from Collection.
		SelectQuery subSQ = new SelectQueryImpl(new Table("CfgDataToCollection", "CfgDataToCollection"));
		subSQ.addSelectColumn(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"));
		Column column_config_data = Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID", "CONFIG_DATA_ID").maximum();
		column_config_data.setColumnAlias("CONFIG_DATA_ID");
		subSQ.addSelectColumn(column_config_data);
		subSQ.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[] {"CONFIG_DATA_ID"}, new String[] {"CONFIG_DATA_ID"}, 2));
		List list = new ArrayList();
		Column groupByCol = Column.getColumn("CfgDataToCollection", "COLLECTION_ID");
		list.add(groupByCol);
		GroupByClause groupBy = new GroupByClause(list);
		subSQ.setGroupByClause(groupBy);
		DerivedTable dtab = new DerivedTable("CfgDataToCollection", subSQ);
		selectQuery.addJoin(new Join(dcuserCollectionMapping, dtab, new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"},2));
		selectQuery.addJoin(new Join(dtab, Table.getTable("ConfigData"), new String[] {"CONFIG_DATA_ID"}, new String[] {"CONFIG_DATA_ID"},2));
		selectQuery.addJoin(new Join("ConfigData","Configuration", new String[] {"CONFIG_ID"}, new String[] {"CONFIG_ID"},2));
		selectQuery.addJoin(new Join("ConfigData","ConfigurationParams", new String[] {"CONFIG_ID"}, new String[] {"CONFIG_ID"},2));
		selectQuery.addJoin(new Join("Collection","CollnToResources", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"},1));
		Criteria criteriaSQ = new Criteria(Column.getColumn("Collection", "SHOW_IN_VIEW"), true, QueryConstants.EQUAL);
		criteriaSQ = criteriaSQ.and(new Criteria(Column.getColumn("Collection", "IS_CONFIG_COLLECTION"), true, QueryConstants.EQUAL));
		// COLLECTION_STATE may be 3 or 0 here, unlike the count methods, which accept only 0.
		criteriaSQ = criteriaSQ.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), new int[] {3,0}, QueryConstants.IN));
		criteriaSQ = criteriaSQ.and(new Criteria(Column.getColumn("FilterComponentValue", "ID"), customGroupID, QueryConstants.EQUAL));
		Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
		Criteria customerCriteria = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
	    Criteria criteria = customerCriteria;
	    boolean isDataSharingOn = SYMClientUtil.getTaskSharingSetting();
		// Collections are limited to those whose DC_USER_ID is the logged-in user unless task
		// sharing is on, or the login is both in the admin role and holds CA_Write. Example: with
		// sharing off, an admin without CA_Write sees only their own collections.
		if (!(isDataSharingOn || (DMUserHandler.isUserInAdminRole(loginId) && DMUserHandler.isUserInRole(loginId, "CA_Write")))) {
			criteriaSQ = criteriaSQ.and(new Criteria(Column.getColumn("DCUsersCollectionMapping", "DC_USER_ID"), userID, QueryConstants.EQUAL));
		}
		selectQuery.setCriteria(criteriaSQ.and(criteria));
		// DISTINCT collapses the repeated rows that the filter-component and resource joins can
		// produce for one collection, with COLLECTION_ID as the only selected column.
		selectQuery.setDistinct(true);
		selectQuery.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
		return selectQuery;
	}
	/**
	 * Returns a new map each call, so callers can overwrite entries; the values are Long zeros, so
	 * later puts of boxed long counts keep one value type.
	 */
	HashMap prepopulateOsCount() {
		HashMap osCountDetails = new HashMap();
		osCountDetails.put("Windows", Long.valueOf(0L));
		osCountDetails.put("Mac", Long.valueOf(0L));
		osCountDetails.put("Linux", Long.valueOf(0L));
		return osCountDetails;
	}
}
