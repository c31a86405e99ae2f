/*
 * Builds and runs read-only select queries over role, module, submodule and feature tables for
 * role management, returning DataObjects or a list of role ids. A single instance is created on
 * demand and shared, and it keeps no per-call state beyond the static logger and utility helper.
 * The feature queries start from features with FEATURE_STATUS 1 and then add conditions one at a
 * time: access level (0, 1 or 2 mapped to constant access-type lists), module or submodule, and,
 * on professional edition, the feature ids the utility reports as not applicable. The first four
 * query methods log failures and return null; the submodule and feature methods log failures and
 * throw a new DataAccessException; getRoleInfo and getRoleIdsFromRoleNames let exceptions reach
 * the caller.
 */
package com.me.dc.uac.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.DCLicenseHandler;
import com.me.dc.uac.api.v1.model.FeatureRoles;
import com.me.dc.uac.core.RoleManagementConstants;
import com.me.dc.uac.core.RoleManagementUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RoleManagementDao
{

	private static Logger logger = Logger.getLogger("UserManagementLogger");

	/**
	 * Shared helper that, given a module id, supplies the feature class name and the feature ids
	 * to exclude on professional edition.
	 */
	private static RoleManagementUtil roleManagementUtil = RoleManagementUtil.getInstance();

	/**
	 * Holds the one instance handed out by getInstance; it stays null until the first call.
	 */
	private static RoleManagementDao roleManagementDao = null;

	private RoleManagementDao()
	{

	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static RoleManagementDao getInstance()
	{
		if (roleManagementDao == null)
		{
			roleManagementDao = new RoleManagementDao();
		}
		return roleManagementDao;
	}

	/**
	 * Reads ROLE_ID and NAME of every AaaRole row with no condition. Any exception is logged and
	 * null is returned, so callers must handle null.
	 */
	public DataObject getAvailableRoles()
	{
		java.util.List<Column> columnList = new java.util.ArrayList();
		DataObject dataObject = null;

		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(new Table("AaaRole"));
			columnList.add(Column.getColumn("AaaRole", "ROLE_ID"));
			columnList.add(Column.getColumn("AaaRole", "NAME"));
			selectQuery.addSelectColumns(columnList);
			dataObject = SyMUtil.getPersistence().get(selectQuery);
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, "Error occured in  getAvailableRoles  method", ex);
		}
		return dataObject;
	}

	/**
	 * Returns UMModule rows joined through DCUserModuleExtn to DCUserModule, filtered by license.
	 * On any exception, including a null product type or edition, it logs and returns null.
	 */
	public DataObject getLicenseModules()
	{
		DataObject dataObject = null;
		try{
			String productType = LicenseProvider.getInstance().getProductType();
			// Stays null for product types other than "Standard" and "TOOLSADDON", so those types
			// get no license-type condition from this step.
			Criteria prodcriteria = (Criteria) null;
			if (productType.equalsIgnoreCase("Standard")) {
				prodcriteria = new Criteria(Column.getColumn("UMModule", "LICENSE_TYPE"), "S", 12);
			} else if (productType.equalsIgnoreCase("TOOLSADDON")) {
				prodcriteria = new Criteria(Column.getColumn("UMModule", "LICENSE_TYPE"), "T", 12);
			}

			SelectQuery selectquery = new SelectQueryImpl(new Table("UMModule"));
			selectquery.addSelectColumn(new Column(null, "*"));
			Join join1 = new Join("UMModule", "DCUserModuleExtn", new String[]{"DC_MODULE_ID"}, new String[]{"MODULE_ID"}, 1);
			selectquery.addJoin(join1);
			Join join2 = new Join("DCUserModuleExtn", "DCUserModule", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, 2);
			selectquery.addJoin(join2);

			if (LicenseProvider.getInstance().getMDMLicenseAPI() != null) {
				String edition = LicenseProvider.getInstance().getMDMLicenseAPI().getMDMLiceseEditionType();
				if (edition.equals("Standard")) {
					// The inner license-type test is negated and ANDed with the module-name match
					// for "MDM" or "ModernMgmt", and the whole result is negated again. So a row
					// matching either module name is kept only when it passes the "S" license-type
					// test, and all other rows pass this condition.
					Criteria mobilecrit = new Criteria(Column.getColumn("UMModule", "LICENSE_TYPE"), "S", 0, false).negate()
							.and(new Criteria(Column.getColumn("DCUserModule", "MODULE_NAME"), "MDM", 10, false)
									.or(new Criteria(Column.getColumn("DCUserModule", "MODULE_NAME"), "ModernMgmt", 10, false)))
							.negate();
					// Uses the mobile condition alone when no product condition was set, otherwise
					// ANDs the two.
					prodcriteria = prodcriteria == null ? mobilecrit : prodcriteria.and(mobilecrit);
				}
			}

			// prodcriteria can still be null here, when the product type matched neither branch
			// and the mobile edition is not "Standard".
			selectquery.setCriteria(prodcriteria);
			dataObject = SyMUtil.getPersistence().get(selectquery);
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, "Error occured in  getLicenseModules  method", ex);
		}
		return dataObject;
	}

	/**
	 * For one UM role id, fetches its module relations joined to UMModule and to the AaaRole each
	 * module points at, with role id and name. DCUserModuleExtn is joined, but none of its columns
	 * are selected. Returns null on failure.
	 */
	public DataObject getAppliableRolesDO(Long roleID)
	{
		DataObject dataObject = null;
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(new Table("UMRoleModuleRelation"));
			ArrayList columnList = new ArrayList();
			columnList.add(Column.getColumn("UMRoleModuleRelation", "UM_ROLE_ID"));
			columnList.add(Column.getColumn("UMModule", "UM_MODULE_ID"));
			columnList.add(Column.getColumn("UMModule", "ROLE_ID"));
			columnList.add(Column.getColumn("AaaRole", "ROLE_ID"));
			columnList.add(Column.getColumn("AaaRole", "NAME"));

			Join join1 = new Join("UMRoleModuleRelation", "UMModule", new String[] { "UM_MODULE_ID" }, new String[] { "UM_MODULE_ID" }, 1);
			Join join2 = new Join("UMModule", "AaaRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, 1);
			selectQuery.addJoin(join1);
			selectQuery.addJoin(join2);
			selectQuery.addJoin(new Join("UMModule", "DCUserModuleExtn", new String[] { "DC_MODULE_ID" }, new String[] {
					"MODULE_ID" }, 2));

			selectQuery.addSelectColumns(columnList);
			selectQuery.setCriteria(new Criteria(Column.getColumn("UMRoleModuleRelation", "UM_ROLE_ID"), roleID, 0));
			dataObject = SyMUtil.getPersistence().get(selectQuery);
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, "Error occured in  getSelectedID  method", ex);
		}
		return dataObject;
	}

	/**
	 * Selects relation rows whose UM role id equals umRoleID and whose joined AaaRole NAME equals
	 * aaaRoleName. An empty DataObject means no module of that UM role links to a role of that
	 * name; null means the query failed.
	 */
	public DataObject isRoleExistsForUmRoleIdDO(Long umRoleID, String aaaRoleName)
	{
		DataObject dataObject = null;
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(new Table("UMRoleModuleRelation"));

			Join join1 = new Join("UMRoleModuleRelation", "UMModule", new String[] { "UM_MODULE_ID" }, new String[] { "UM_MODULE_ID" }, 1);
			Join join2 = new Join("UMModule", "AaaRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, 1);
			selectQuery.addJoin(join1);
			selectQuery.addJoin(join2);
			selectQuery.addJoin(new Join("UMModule", "DCUserModuleExtn", new String[] { "DC_MODULE_ID" }, new String[] {
					"MODULE_ID" }, 2));

			selectQuery.addSelectColumn(Column.getColumn("UMRoleModuleRelation", "UM_ROLE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
			Criteria c1 = new Criteria(Column.getColumn("UMRoleModuleRelation", "UM_ROLE_ID"), umRoleID, 0);
			c1 = c1.and(new Criteria(Column.getColumn("AaaRole", "NAME"), aaaRoleName, 0));
			selectQuery.setCriteria(c1);
			dataObject = SyMUtil.getPersistence().get(selectQuery);
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, "Error occured in  isRoleExistsForUserIdDO  method", ex);
		}
		return dataObject;
	}

	/**
	 * Returns every column of the UMRole row with the given id through DataAccess directly. Query
	 * errors are not caught here and reach the caller as DataAccessException.
	 */
	public DataObject getRoleInfo(Long roleID) throws DataAccessException
	{
		SelectQueryImpl roleSelectQuery = new SelectQueryImpl(Table.getTable("UMRole"));
		// Get Criteria
		roleSelectQuery.setCriteria(new Criteria(new Column("UMRole", "UM_ROLE_ID"), roleID, 0));
		roleSelectQuery.addSelectColumn(Column.getColumn(null, "*"));
		return DataAccess.get(roleSelectQuery);
	}

	/**
	 * Runs no query: passes the license handler's product type to SyMUtil.getRoleList and returns
	 * its map unchanged.
	 */
	public TreeMap getApplicableRoles()
	{
		SyMUtil syMUtil = SyMUtil.getInstance();
		String productType = DCLicenseHandler.getInstance().getProductType();
		return syMUtil.getRoleList(productType);
	}

	/**
	 * Looks up AaaRole rows by name and returns their ROLE_ID values in a new list. roleNameSet
	 * must not be null, because its toArray call happens before any query runs.
	 */
	public List<Long> getRoleIdsFromRoleNames(Set<String> roleNameSet) throws DataAccessException
	{
		List<Long> roleIdList = new ArrayList<>();

		// Get AaaRole DO
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaRole"));
		selectQuery.addSelectColumn(new Column("AaaRole", "ROLE_ID"));
		selectQuery.addSelectColumn(new Column("AaaRole", "NAME"));
		selectQuery.setCriteria(new Criteria(new Column("AaaRole", "NAME"), roleNameSet.toArray(), 8));

		// Convert DO to List
		roleIdList.addAll(DBUtil.getColumnValuesAsList(DataAccess.get(selectQuery).getRows("AaaRole"), "ROLE_ID"));

		return roleIdList;
	}
	
	/**
	 * Returns SUBMODULE_ID and SUBMODULE_NAME for each submodule whose MODULE_ID equals moduleId.
	 * On failure the cause is only logged, because the thrown DataAccessException is created
	 * without it.
	 */
	public DataObject getSubModuleDO(Long moduleId) throws DataAccessException {

		try {

			SelectQueryImpl subModuleQuery = new SelectQueryImpl(Table.getTable("DCUserSubModule"));
			subModuleQuery.setCriteria(new Criteria(new Column("DCUserSubModule", "MODULE_ID"), moduleId, QueryConstants.EQUAL));
			subModuleQuery.addSelectColumn(Column.getColumn("DCUserSubModule", "SUBMODULE_ID"));
			subModuleQuery.addSelectColumn(Column.getColumn("DCUserSubModule", "SUBMODULE_NAME"));
			DataObject subModuleDO = SyMUtil.getPersistence().get(subModuleQuery);
			return subModuleDO;

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while fetching sub module DO", e);
			throw new DataAccessException();
		}

	}
	
	/**
	 * Lists FEATURE_ID and I18N of active features, narrowed by each non-null argument. moduleId
	 * is used only for the professional-edition exclusion. Example: subModuleId 5, accessLevel 1,
	 * not professional gives FEATURE_STATUS = 1 AND SUBMODULE_ID = 5 AND ACCESS_TYPE in
	 * WRITE_ACCESS_TYPE.
	 */
	public final DataObject getApplicableFeatureRolesDO(Long subModuleId, Integer accessLevel, Long moduleId) throws DataAccessException {

		try {

			SelectQuery applicableFeatureRolesQuery = new SelectQueryImpl(new Table("UEMFeature"));
			Criteria baseCriteria = new Criteria(new Column("UEMFeature", "FEATURE_STATUS"), (Object) Integer.valueOf(1),
					QueryConstants.EQUAL);

			if (subModuleId != null) {
				baseCriteria = baseCriteria.and(new Criteria(new Column("UEMFeature", "SUBMODULE_ID"), subModuleId, QueryConstants.EQUAL));
			}

			if (accessLevel != null) {
				Criteria accessLevelCriteria = null;
				// Only 0 (read), 1 (write) and 2 (full control) map to an access-type list; no
				// other value is given a list.
				switch (accessLevel) {
				case 0:
					accessLevelCriteria = new Criteria(new Column("UEMFeature", "ACCESS_TYPE"),
							(Object) RoleManagementConstants.READ_ACCESS_TYPE.toArray(), QueryConstants.IN);
					break;
				case 1:
					accessLevelCriteria = new Criteria(new Column("UEMFeature", "ACCESS_TYPE"),
							(Object) RoleManagementConstants.WRITE_ACCESS_TYPE.toArray(), QueryConstants.IN);
					break;
				case 2:
					accessLevelCriteria = new Criteria(new Column("UEMFeature", "ACCESS_TYPE"),
							(Object) RoleManagementConstants.FULL_CONTROL_ACCESS_TYPE.toArray(), QueryConstants.IN);
					break;

				}
				baseCriteria = baseCriteria.and(accessLevelCriteria);
			}

			// On professional edition, drops the features the utility marks as not applicable to
			// moduleId; a null or empty list adds no condition.
			if (LicenseProvider.getInstance().isProfessionalEdition()) {
				List<Long> featureIdsWithNoAccess = roleManagementUtil.getNotApplicableFeatureIds(moduleId);
				if (featureIdsWithNoAccess != null && !featureIdsWithNoAccess.isEmpty()) {
					baseCriteria = baseCriteria.and(
							new Criteria(new Column("UEMFeature", "FEATURE_ID"), featureIdsWithNoAccess.toArray(), QueryConstants.NOT_IN));
				}
			}

			applicableFeatureRolesQuery.addSelectColumn(Column.getColumn("UEMFeature", "FEATURE_ID"));
			applicableFeatureRolesQuery.addSelectColumn(Column.getColumn("UEMFeature", "I18N"));
			applicableFeatureRolesQuery.setCriteria(baseCriteria);
			DataObject applicableFeatureRolesDO = SyMUtil.getPersistence().get(applicableFeatureRolesQuery);
			return applicableFeatureRolesDO;

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while getting the applicableFeatureRolesDO", e);
			throw new DataAccessException();
		}

	}

	/**
	 * Lists active features that can still be offered, optionally limited to one module. On
	 * professional edition it drops not-applicable ids, and then drops ids the caller has already
	 * selected. Any failure becomes a new DataAccessException.
	 */
	public final DataObject getRestrictedFeatureRolesDO(Long moduleId, List<Long> selectedFeaturesList)
			throws DataAccessException {

		try {

			SelectQuery restrictedFeatureRolesQuery = new SelectQueryImpl(new Table("UEMFeature"));
			Criteria baseCriteria = new Criteria(new Column("UEMFeature", "FEATURE_STATUS"), (Object) Integer.valueOf(1),
					QueryConstants.EQUAL);

			if (moduleId != null) {
				// The DCUserSubModule join is added only with moduleId, because only the MODULE_ID
				// condition below needs that table.
				restrictedFeatureRolesQuery.addJoin(new Join("UEMFeature", "DCUserSubModule", new String[] { "SUBMODULE_ID" },
						new String[] { "SUBMODULE_ID" }, 2));
				baseCriteria = baseCriteria.and(new Criteria(new Column("DCUserSubModule", "MODULE_ID"), moduleId, QueryConstants.EQUAL));
			}

			if (LicenseProvider.getInstance().isProfessionalEdition()) {
				// moduleId may be null here, since the professional-edition lookup does not depend
				// on the module join above.
				List<Long> featureIdsWithNoAccess = roleManagementUtil.getNotApplicableFeatureIds(moduleId);
				if (featureIdsWithNoAccess != null && !featureIdsWithNoAccess.isEmpty()) {
					baseCriteria = baseCriteria.and(
							new Criteria(new Column("UEMFeature", "FEATURE_ID"), featureIdsWithNoAccess.toArray(), QueryConstants.NOT_IN));
				}
			}

			// Excludes features already selected. A null or empty list adds no condition.
			if (selectedFeaturesList != null && !selectedFeaturesList.isEmpty()) {
				baseCriteria = baseCriteria.and(new Criteria(new Column("UEMFeature", "FEATURE_ID"), selectedFeaturesList.toArray(),
						QueryConstants.NOT_IN));
			}

			restrictedFeatureRolesQuery.addSelectColumn(Column.getColumn("UEMFeature", "FEATURE_ID"));
			restrictedFeatureRolesQuery.addSelectColumn(Column.getColumn("UEMFeature", "I18N"));
			restrictedFeatureRolesQuery.setCriteria(baseCriteria);
			DataObject restrictedFeatureRolesDO = SyMUtil.getPersistence().get(restrictedFeatureRolesQuery);

			return restrictedFeatureRolesDO;

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while getting the getRestrictedFeatureRolesDO", e);
			throw new DataAccessException();
		}

	}

	/**
	 * Returns feature ids of active features mapped through FeatureRoleMapping to AaaRole and to
	 * the UMModule that owns that role. Filters are added for role, professional-edition
	 * exclusion, access level and module. A missing class, a failed instantiation or a class that
	 * is not a FeatureRoles surfaces as DataAccessException.
	 */
	public DataObject getSelectedFeatureRolesDO(Long moduleId, Integer accessLevel, Long roleId) throws DataAccessException {

		try {
			SelectQuery selectedFeatureRolesQuery = new SelectQueryImpl(new Table("UEMFeature"));
			Criteria baseCriteria = new Criteria(Column.getColumn("UEMFeature", "FEATURE_STATUS"), (Object) Integer.valueOf(1),
					QueryConstants.EQUAL);

			selectedFeatureRolesQuery.addJoin(new Join("UEMFeature", "FeatureRoleMapping", new String[] { "FEATURE_ID" },
					new String[] { "FEATURE_ID" }, 2));
			selectedFeatureRolesQuery
					.addJoin(new Join("FeatureRoleMapping", "AaaRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, 2));
			selectedFeatureRolesQuery
					.addJoin(new Join("AaaRole", "UMModule", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, 2));

			selectedFeatureRolesQuery.addSelectColumn(Column.getColumn("UEMFeature", "FEATURE_ID"));

			// The module's FeatureRoles class is loaded by name and built with its no-arg
			// constructor. With no class name configured, no role condition is added even when
			// roleId is given.
			String featureClassName = roleManagementUtil.getFeatureClassName(moduleId);
			if (featureClassName != null && !featureClassName.isEmpty()) {
				FeatureRoles featureRoles = (FeatureRoles) Class.forName(featureClassName).newInstance();
				// The role condition applies only with a roleId, and then either for any access
				// level (null) or when the module's class reports restriction enabled for that
				// role and level. The extra join is needed so the criteria can refer to
				// UM_ROLE_ID.
				if (roleId != null && (accessLevel == null || featureRoles.isFeatureRestrictionEnabled(roleId, accessLevel))) {
					selectedFeatureRolesQuery.addJoin(new Join("UMModule", "UMRoleModuleRelation", new String[] { "UM_MODULE_ID" },
							new String[] { "UM_MODULE_ID" }, 1));
					baseCriteria = baseCriteria
							.and(new Criteria(Column.getColumn("UMRoleModuleRelation", "UM_ROLE_ID"), roleId, QueryConstants.EQUAL));
				}
			}

			if (LicenseProvider.getInstance().isProfessionalEdition()) {
				List<Long> featureIdsWithNoAccess = roleManagementUtil.getNotApplicableFeatureIds(moduleId);
				if (featureIdsWithNoAccess != null && !featureIdsWithNoAccess.isEmpty()) {
					baseCriteria = baseCriteria.and(
							new Criteria(new Column("UEMFeature", "FEATURE_ID"), featureIdsWithNoAccess.toArray(), QueryConstants.NOT_IN));
				}
			}

			if (accessLevel != null) {
				Criteria accessLevelCriteria = null;
				switch (accessLevel) {
				case 0:
					accessLevelCriteria = new Criteria(new Column("UEMFeature", "ACCESS_TYPE"),
							(Object) RoleManagementConstants.READ_ACCESS_TYPE.toArray(), QueryConstants.IN);
					break;
				case 1:
					accessLevelCriteria = new Criteria(new Column("UEMFeature", "ACCESS_TYPE"),
							(Object) RoleManagementConstants.WRITE_ACCESS_TYPE.toArray(), QueryConstants.IN);
					break;
				case 2:
					accessLevelCriteria = new Criteria(new Column("UEMFeature", "ACCESS_TYPE"),
							(Object) RoleManagementConstants.FULL_CONTROL_ACCESS_TYPE.toArray(), QueryConstants.IN);
					break;
				}
				baseCriteria = baseCriteria.and(accessLevelCriteria);
			}

			// The module filter uses UMModule.DC_MODULE_ID, so with moduleId 3, roleId 7 and no
			// access level the result is the features of module 3 mapped to roles linked to UM
			// role 7.
			if (moduleId != null) {
				baseCriteria = baseCriteria
						.and(new Criteria(Column.getColumn("UMModule", "DC_MODULE_ID"), moduleId, QueryConstants.EQUAL));
			}

			selectedFeatureRolesQuery.setCriteria(baseCriteria);
			DataObject selectedFeatureRolesDO = SyMUtil.getPersistence().get(selectedFeatureRolesQuery);

			return selectedFeatureRolesDO;

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while getting the selectedFeatureRolesDO", e);
			throw new DataAccessException();
		}

	}

	/**
	 * Returns ROLE_ID and NAME of roles mapped to features of the named module, at the given
	 * access level, that are either in selectedFeatures or have FEATURE_STATUS 0. Unlike the other
	 * feature queries, there is no FEATURE_STATUS 1 base condition.
	 */
	public DataObject getRoleNamesDO(String moduleName, Integer accessLevel, List<Long> selectedFeatures) throws DataAccessException {

		try {

			SelectQuery roleNamesQuery = new SelectQueryImpl(new Table("UEMFeature"));
			roleNamesQuery.addJoin(new Join("UEMFeature", "FeatureRoleMapping", new String[] { "FEATURE_ID" },
					new String[] { "FEATURE_ID" }, 2));
			roleNamesQuery
					.addJoin(new Join("FeatureRoleMapping", "AaaRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, 2));
			roleNamesQuery.addJoin(new Join("UEMFeature", "DCUserSubModule", new String[] { "SUBMODULE_ID" },
					new String[] { "SUBMODULE_ID" }, 2));
			roleNamesQuery
					.addJoin(new Join("DCUserSubModule", "DCUserModule", new String[] { "MODULE_ID" }, new String[] { "MODULE_ID" }, 2));

			Criteria baseCriteria = new Criteria(Column.getColumn("DCUserModule", "MODULE_NAME"), moduleName, QueryConstants.EQUAL);
			Criteria accessLevelCriteria;
			// selectedFeatures must not be null: its toArray call runs inside the try, so a null
			// list ends as DataAccessException.
			Criteria featureIdsCriteria = new Criteria(Column.getColumn("UEMFeature", "FEATURE_ID"), selectedFeatures.toArray(),
					QueryConstants.IN);
			Criteria allHiddenRolesCriteria = new Criteria(Column.getColumn("UEMFeature", "FEATURE_STATUS"), new Integer[] { 0 },
					QueryConstants.IN);

			// accessLevel is unboxed here, so null also fails inside the try. A value outside 0 to
			// 2 is logged and rejected, and both cases reach the caller as DataAccessException.
			switch (accessLevel)
			{
			case 0:
				accessLevelCriteria = new Criteria(new Column("UEMFeature", "ACCESS_TYPE"),
						(Object) RoleManagementConstants.READ_ACCESS_TYPE.toArray(), QueryConstants.IN);
				break;
			case 1:
				accessLevelCriteria = new Criteria(new Column("UEMFeature", "ACCESS_TYPE"),
						(Object) RoleManagementConstants.WRITE_ACCESS_TYPE.toArray(), QueryConstants.IN);
				break;
			case 2:
				accessLevelCriteria = new Criteria(new Column("UEMFeature", "ACCESS_TYPE"),
						(Object) RoleManagementConstants.FULL_CONTROL_ACCESS_TYPE.toArray(), QueryConstants.IN);
				break;
			default:
				logger.log(Level.INFO, "Not a valid access level! Please send valid accessLevel to the method getRoleNamesDO()");
				throw new Exception();
			}

			// Groups as module AND access AND (selected OR hidden). Example: accessLevel 0 and
			// selectedFeatures [11, 12] keep roles of read-type features whose id is 11 or 12 or
			// whose status is 0.
			baseCriteria = baseCriteria.and(accessLevelCriteria.and(featureIdsCriteria.or(allHiddenRolesCriteria)));

			roleNamesQuery.setCriteria(baseCriteria);

			roleNamesQuery.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
			roleNamesQuery.addSelectColumn(Column.getColumn("AaaRole", "NAME"));

			DataObject roleNamesDO = SyMUtil.getPersistence().get(roleNamesQuery);

			return roleNamesDO;

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while getting the selectedFeatureRolesDO", e);
			throw new DataAccessException();
		}

	}

}
