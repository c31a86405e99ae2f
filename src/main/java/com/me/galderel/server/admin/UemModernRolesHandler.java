/*
 * Grants newer roles to existing data in two passes. First, each UMRole gains the UMModule links
 * implied by mapping its modules' AAA roles through UEMEditionHandler.populationUEMRoles. Then
 * each AAA account with a UsersRoleMapping row gains the AaaAuthorizedRole rows implied by mapping
 * its own roles the same way. The module pass writes each role as it goes, while the account pass
 * collects all new rows in one DataObject and writes them once. Role ids travel as decimal strings
 * so they can be matched against the mapper's String lists.
 */
package com.me.galderel.server.admin;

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
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UemModernRolesHandler {
	
	private UemModernRolesHandler() {
		// To hide the constructor of util class.
	}
	
	private static final Logger LOGGER = Logger.getLogger(UemModernRolesHandler.class.getName());
	
	/**
	 * The UMRole pass is written before any account row is built. A later failure therefore leaves
	 * the module links saved but none of the account rows; the exception is logged and rethrown.
	 */
	public static void populateUEMRolesForExistingUsers() throws Exception {
		try {
			//Fires requests to populate the UEM roles first in the UMRole Module Table for all roles existing
			//Fires requests to add those new roles to the AAAAuthorizedRole
			populateUEMRolesInUmrole();
			
			// Holds the new rows of every account, so the insert at the end is a single
			// DataAccess.add call.
			DataObject dataObject = DataAccess.constructDataObject();
			
			List<Long> aaaAccounts = getAllAaaAccounts();
			LOGGER.log(Level.INFO, "AAA Accounts retrieved: {0}", aaaAccounts);
			
			for (Long aaaAccountId : aaaAccounts) {
				List<String> aaaAuthorizedRolesForAccount = getAaaAuthorizedRolesForAccountId(aaaAccountId);
				List<String> modernRolesForAaaAccount = UEMEditionHandler.populationUEMRoles(aaaAuthorizedRolesForAccount);
				addMissingModernRolesForThisAccount(dataObject, aaaAccountId, aaaAuthorizedRolesForAccount, modernRolesForAaaAccount);
			}
			
			DataAccess.add(dataObject);
			LOGGER.log(Level.INFO, "Missing modern roles successfully added for AAA accounts");
			
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "Exception while populating UEM Roles for existing users ", ex);
			throw ex;
		}
		
	}
	
	/**
	 * Adds to dataObject, without writing it, one row for each distinct mapped role the account
	 * lacks. Example: held ["5","7"] and mapped ["7","9","9"] give the set {"7","9"}; "7" is
	 * already held, so one row with ROLE_ID 9 is added. Matching is by exact string.
	 */
	private static void addMissingModernRolesForThisAccount(DataObject dataObject, Long aaaAccountId, List<String> aaaAuthorizedRolesForAccount, List<String> modernRolesForAaaAccount) throws DataAccessException {
		LOGGER.log(Level.INFO, "Adding the missing modern roles for account: {0}", aaaAccountId);
		
		Set<String> modernRolesForAaaAccountSet = new HashSet<>(modernRolesForAaaAccount);
		
		for (String modernRole : modernRolesForAaaAccountSet) {
			if (!aaaAuthorizedRolesForAccount.contains(modernRole)) {
				Row row = new Row("AaaAuthorizedRole");
				row.set("ACCOUNT_ID", aaaAccountId);
				// new Long throws NumberFormatException for a non-decimal string, which stops the
				// run before the final insert.
				row.set("ROLE_ID", new Long(modernRole));
				dataObject.addRow(row);
			}
		}
	}
	
	/**
	 * Returns the account's ROLE_ID values as strings; an account with no rows yields an empty
	 * list.
	 */
	private static List<String> getAaaAuthorizedRolesForAccountId(Long aaaAccountId) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(new Table("AaaAuthorizedRole"));
		query.setCriteria(new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), aaaAccountId, QueryConstants.EQUAL));
		query.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "*"));
		DataObject authorizedDO = DataAccess.get(query);
		Iterator iterator = authorizedDO.getRows("AaaAuthorizedRole");
		List<String> rolelist = new ArrayList<>();
		while(iterator.hasNext()) {
			Row row = (Row) iterator.next();
			rolelist.add(row.get("ROLE_ID").toString());
		}
		return rolelist;
	}
	
	private static List<Long> getAllAaaAccounts() throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(new Table("AaaAccount"));
		// The inner join on LOGIN_ID means accounts without a UsersRoleMapping row are never
		// handled.
		Join userRoleMappingJoin = new Join("AaaAccount", "UsersRoleMapping", new String[] { "LOGIN_ID"},new String[] { "LOGIN_ID"}, Join.INNER_JOIN);
		
		selectQuery.addJoin(userRoleMappingJoin);
		// A null table name with "*" selects the columns of both joined tables; only the
		// AaaAccount rows are read below.
		selectQuery.addSelectColumn(new Column(null, "*"));

		DataObject dataObj = DataAccess.get(selectQuery);
		Iterator accountIterator = dataObj.getRows("AaaAccount");
		List<Long> accountIds = new ArrayList<>();
		while(accountIterator.hasNext()) {
			Row accountRow = (Row) accountIterator.next();
			Long accountID = (Long) accountRow.get("ACCOUNT_ID");
			accountIds.add(accountID);
		}
		return accountIds;
	}
	
	/**
	 * For each UMRole, maps the AAA roles behind its current modules to the roles it should also
	 * cover, finds their UMModule rows and links the modules it lacks. Each role is written by its
	 * own DataAccess.add, so roles done before a failure keep their links. Only
	 * DataAccessException is logged here.
	 */
	public static void populateUEMRolesInUmrole() throws Exception {
		try {
			List<Long> umRoleIdList = getUmRoleIds();

			for (long umRoleId : umRoleIdList) {
				List<Long> existingUmModuleIds = getUmModuleIds(umRoleId);

				List<String> aaaRolesForUmModules = getAaaRoleIdsForUmModuleIds(existingUmModuleIds);

				List<String> modernRoleListToBeAdded = UEMEditionHandler.populationUEMRoles(aaaRolesForUmModules);
				Set<Long> modulesToBeAdded = getNewModulesToBeAdded(modernRoleListToBeAdded);

				// Drops modules already linked, so no duplicate relation row is inserted. Example:
				// existing [1, 2] and looked-up {2, 3} leave {3}, so one row for module 3 is
				// added.
				existingUmModuleIds.forEach(modulesToBeAdded::remove);

				DataObject umRoleModuleRelationDO = new WritableDataObject();
				for (Long newModule : modulesToBeAdded) {
					Row umRoleModuleRelationRow = new Row("UMRoleModuleRelation");
					umRoleModuleRelationRow.set("UM_ROLE_ID", umRoleId);
					umRoleModuleRelationRow.set("UM_MODULE_ID", newModule);
					umRoleModuleRelationDO.addRow(umRoleModuleRelationRow);
				}

				DataAccess.add(umRoleModuleRelationDO);

			}

		} catch (DataAccessException e) {
			LOGGER.log(Level.WARNING, "Exception while populating UEM Roles for existing roles ", e);
			throw e;
		}
	}

	/**
	 * The Set collapses modules that several of the given roles share.
	 */
	private static Set<Long> getNewModulesToBeAdded(List<String> modernRoleListToBeAdded) throws DataAccessException {
		SelectQuery umModuleQuery = new SelectQueryImpl(new Table("UMModule"));
		umModuleQuery.addSelectColumn(new Column("UMModule", "*"));
		umModuleQuery.setCriteria(new Criteria(Column.getColumn("UMModule", "ROLE_ID"), modernRoleListToBeAdded.toArray(new String[0]), QueryConstants.IN));
		DataObject umModuleDO = DataAccess.get(umModuleQuery);
		Iterator iterator = umModuleDO.getRows("UMModule");
		Set<Long> modulesToBeAdded = new HashSet<>();
		while(iterator.hasNext()) {
			Row row = (Row) iterator.next();
			modulesToBeAdded.add((Long) row.get("UM_MODULE_ID"));
		}
		return modulesToBeAdded;
	}

	/**
	 * ROLE_ID values become strings for populationUEMRoles; if several modules share a role, that
	 * role is listed more than once.
	 */
	private static List<String> getAaaRoleIdsForUmModuleIds(List<Long> umModuleIds) throws DataAccessException {
		SelectQuery umModuleQuery = new SelectQueryImpl(new Table("UMModule"));
		umModuleQuery.addSelectColumn(Column.getColumn("UMModule", "*"));
		umModuleQuery.setCriteria(new Criteria(Column.getColumn("UMModule", "UM_MODULE_ID"), umModuleIds.toArray(new Long[0]), QueryConstants.IN));
		DataObject umModuleDO = DataAccess.get(umModuleQuery);
		List<String> roleList = new ArrayList<>();
		Iterator iterator = umModuleDO.getRows("UMModule");
		while(iterator.hasNext()) {
			Row row = (Row) iterator.next();
			Long temp = (Long) row.get("ROLE_ID");
			roleList.add(temp.toString());
		}
		return roleList;
	}

	/**
	 * Reads every UMRole row, with no filter.
	 */
	private static List<Long> getUmRoleIds() throws DataAccessException {
		SelectQuery umRoleQuery = new SelectQueryImpl(new Table("UMRole"));
		umRoleQuery.addSelectColumn(Column.getColumn("UMRole", "*"));
		DataObject umRoleDO = DataAccess.get(umRoleQuery);
		List<Long> umRoleIdList =  new ArrayList<>();
		Iterator iterator = umRoleDO.getRows("UMRole");
		while(iterator.hasNext()) {
			Row row = (Row) iterator.next();
			umRoleIdList.add((Long) row.get("UM_ROLE_ID"));
		}
		return umRoleIdList;
	}

	private static List<Long> getUmModuleIds(long umRoleId) throws DataAccessException {
		SelectQuery umRoleModuleQuery = new SelectQueryImpl(new Table("UMRoleModuleRelation"));
		umRoleModuleQuery.addSelectColumn(Column.getColumn("UMRoleModuleRelation", "*"));
		umRoleModuleQuery.setCriteria(new Criteria(Column.getColumn("UMRoleModuleRelation", "UM_ROLE_ID"), umRoleId, QueryConstants.EQUAL));
		DataObject umRoleModuleDO = DataAccess.get(umRoleModuleQuery);
		List<Long> umModuleIds = new ArrayList<>();
		Iterator iterator = umRoleModuleDO.getRows("UMRoleModuleRelation");
		while(iterator.hasNext()) {
			Row row = (Row) iterator.next();
			umModuleIds.add((Long) row.get("UM_MODULE_ID"));
		}
		return umModuleIds;
	}
	
}
