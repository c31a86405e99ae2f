/*
 * Re-encrypts stored configuration credentials with the crypto API's encryption type 9 as a
 * scheduled task. Each migration selects the records or collections to handle, base-decodes each
 * stored password with Encoder, encrypts it and stamps ENC_TYPE 9. The collection-based migrations
 * then save each configuration data object and rewrite the collection's config data files. For
 * collections with APPLY_TYPE 2 they also gather collection ids, customer ids and domain names, so
 * that generateMetaXmlForCollections can bump versions and rebuild metadata once per migration.
 * executeTask runs all five migrations and sets the CONFIG_CRED_MIGRATION parameter only when
 * every one of them reports success.
 */
package com.adventnet.sym.server.config.task;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.security.Encoder;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.config.SWConfigHandler;
import com.adventnet.sym.server.config.WirelessConfigHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.som.core.DcMetaDataObject;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no state apart from the shared logger. Each migration builds its own lists and maps, and
 * none of them reads another's results.
 */
public class ConfigCredentialMigrationTask implements SchedulerExecutionInterface {

    /**
     * Every migration and generateMetaXmlForCollections write to this single "ConfigLogger"
     * logger.
     */
    private static Logger out = java.util.logging.Logger
	    .getLogger("ConfigLogger");

    /**
     * All five calls are made before their flags are combined, so a failure in one migration does
     * not stop the later ones. The order is repository, user management, FF/IP, wifi, then
     * software. The scheduler's Properties are not read.
     */
    @Override
    public void executeTask(Properties prprts) {

	// Software repository
	Boolean repoFlag = migrateSoftwareRepoCredential();
	// User management
	Boolean umFlag = migrateUserMgmtConfig();
	// FF and IP config creds
	Boolean ffIpFlag = migrateFFandIPConfig();
	// Wifi config creds
	Boolean wifiFlag = migrateWifiConfig();
	// SD config creds
	Boolean sdFlag = migrateSDConfig();
	
	// The flags are concatenated with no separator, in call order, so a failed FF/IP step logs as
	// "truetruefalsetruetrue".
	out.log(Level.INFO, "Config credentials migration task status:"
		+ repoFlag + umFlag + ffIpFlag + wifiFlag + sdFlag);
	// Each Boolean is unboxed here. None can be null, because every method starts at TRUE and only
	// ever assigns FALSE. On any failure the parameter is simply left as it was, so the task has
	// to run again.
	if (repoFlag && umFlag && ffIpFlag && wifiFlag && sdFlag) {
	    SyMUtil.updateSyMParameter("CONFIG_CRED_MIGRATION", "true");
	}
    }

    /**
     * Works directly on DCConfigCredentials rows rather than through collections. It writes no
     * files and generates no metadata.
     */
    private Boolean migrateSoftwareRepoCredential() {
	Boolean migrationStatus = Boolean.TRUE;
	try {
	    out.log(Level.INFO, "Migrating SD repository credentials... ");
	    SelectQuery query = new SelectQueryImpl(
		    Table.getTable("DCConfigCredentials"));
	    query.addSelectColumn(Column.getColumn("DCConfigCredentials", "*"));
	    // Together with shaCriteria this keeps only rows whose ENC_TYPE is neither 8 nor 9, so
	    // rows already stamped 9 are skipped on later runs.
	    Criteria aesCriteria = new Criteria(Column.getColumn(
		    "DCConfigCredentials", "ENC_TYPE"), Integer
		    .valueOf(8), QueryConstants.NOT_EQUAL);
	    Criteria shaCriteria = new Criteria(Column.getColumn(
		    "DCConfigCredentials", "ENC_TYPE"), Integer
		    .valueOf(9), QueryConstants.NOT_EQUAL);
	    query.setCriteria(aesCriteria.and(shaCriteria));
	    DataObject resultDO = null;
	    // The data object holds every matching row in memory. Row changes accumulate in it and
	    // reach the database in the single update at the end of the loop.
	    resultDO = SyMUtil.getPersistence().get(query);
	    if (resultDO != null && !resultDO.isEmpty()) {
		Iterator iter = resultDO.getRows("DCConfigCredentials");
		while (iter.hasNext()) {
		    Row umRow = (Row) iter.next();
		    String oldPassword = (String) umRow.get("PASSWORD");
		    // When decoding yields null, the row is left unchanged with its old ENC_TYPE, so the
		    // same row is selected again on the next run.
		    String password = Encoder.convertFromBase(oldPassword);
		    try {
			if(password != null) {
			    String cryptPassword = ApiFactoryProvider.getCryptoAPI().encrypt(password,
				    Integer.valueOf(9));
			    umRow.set("PASSWORD", cryptPassword);
			    umRow.set("ENC_TYPE", Integer.valueOf(9));
			    resultDO.updateRow(umRow);
			}
		    } catch (Exception e) {
			migrationStatus = Boolean.FALSE;
			out.log(Level.WARNING,
				"Exception while encrypting the password :", e);
		    }
		}
		// One persistence call writes every row marked by updateRow. If it throws, the outer catch
		// reports failure for this migration.
		SyMUtil.getPersistence().update(resultDO);
	    }
	} catch (Exception ex) {
	    migrationStatus = Boolean.FALSE;
	    out.log(Level.SEVERE,
		    "Caught exception while Migrating SD repo credentials....",
		    ex);
	}
	return migrationStatus;
    }

    /**
     * Migrates LocalUserProps passwords collection by collection, then refreshes files and
     * metadata for the collections it changed.
     */
    private Boolean migrateUserMgmtConfig() {
	Boolean migrationStatus = Boolean.TRUE;
	try {
	    out.log(Level.INFO, "Migrating usermanagement configurations... ");
	    SelectQuery query = new SelectQueryImpl(
		    Table.getTable("LocalUserProps"));
	    // The join chain LocalUserProps, LocalUserConfig, ConfigData, CfgDataToCollection links
	    // each matching user row to the collections whose configuration contains it.
	    query.addJoin(new Join("LocalUserProps", "LocalUserConfig",
		    new String[] { "USER_ACCOUNT_CFG_ID" },
		    new String[] { "USER_ACCOUNT_CFG_ID" }, Join.INNER_JOIN));
	    query.addJoin(new Join("LocalUserConfig", "ConfigData",
		    new String[] { "CONFIG_DATA_ID" },
		    new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN));
	    query.addJoin(new Join("ConfigData", "CfgDataToCollection",
		    new String[] { "CONFIG_DATA_ID" },
		    new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN));
	    query.addSelectColumn(Column.getColumn("CfgDataToCollection",
		    "COLLECTION_ID").distinct());
	    query.addSelectColumn(Column.getColumn("CfgDataToCollection",
		    "CONFIG_DATA_ID"));
	    // The three criteria together select only rows whose password is neither empty nor "--"
	    // and whose ENC_TYPE is neither 8 nor 9.
	    Criteria criteria = new Criteria(Column.getColumn("LocalUserProps",
		    "PASSWORD"), "", QueryConstants.NOT_EQUAL);
	    criteria = criteria.and(new Criteria(Column.getColumn(
		    "LocalUserProps", "PASSWORD"), "--", QueryConstants.NOT_EQUAL));
	    Criteria criteriaFinal = criteria.and(new Criteria(Column.getColumn(
		    "LocalUserProps", "ENC_TYPE"), new int[] { 8, 9 }, QueryConstants.NOT_IN));
	    query.setCriteria(criteriaFinal);
	    // These three collections feed generateMetaXmlForCollections: the collection ids to
	    // refresh, each customer id once, and each customer's distinct domain names.
	    ArrayList collnListToBeUpdated = new ArrayList();
	    ArrayList customerListTobeUpdated = new ArrayList();
	    HashMap<Long, ArrayList> domainsMap = new HashMap<Long, ArrayList>();

	    ArrayList collnIdList = new ArrayList();
	    Connection conn = null;
	    DataSet ds = null;
	    // A separate connection is used only to read the collection ids, and the finally block
	    // closes it.
	    try {
		RelationalAPI relapi = RelationalAPI.getInstance();
		conn = relapi.getConnection();
		ds = relapi.executeQuery(query, conn);
		while (ds.next()) {
		    // Value 1 is COLLECTION_ID, the first select column; it is cast to Long in the loop
		    // below.
		    Object resId = ds.getValue(1);
		    collnIdList.add(resId);
		}
		ds.close();
	    } catch (Exception ex) {
		// If reading fails partway, the ids already read are still migrated below, while the
		// method reports failure.
		migrationStatus = Boolean.FALSE;
		out.log(Level.SEVERE,
			"Caught exception while retrieving managed domain resource ids from DB: ",
			ex);
	    } finally {
		try {
		    if (conn != null) {
			conn.close();
		    }
		    if (ds != null) {
			ds.close();
		    }
		} catch (Exception e) {
		}
	    }

	    for (int i = 0; i < collnIdList.size(); i++) {
		Long collectionID = (Long) collnIdList.get(i);
		// constructConfigProps with true returns Properties holding "collectionDO" and
		// "configDOList". The list passes through customizeConfigDO, and this same customized list
		// is later handed to createConfigDataFiles.
		java.util.Properties props = ConfigHandler.getInstance()
			.constructConfigProps(collectionID, true);
		DataObject collnDO = (DataObject) props.get("collectionDO");
		List configDOList = (List) props.get("configDOList");
		configDOList = ConfigHandler.getInstance().customizeConfigDO(
			configDOList);
		int configSize = configDOList.size();
		Boolean collnMigrationStatus = Boolean.TRUE;
		for (int j = 0; j < configSize; j++) {
		    DataObject configDO = (DataObject) configDOList.get(j);
		    // Every LocalUserProps row of the loaded configuration is processed. The query's
		    // criteria only decide which collections are loaded.
		    Iterator iter = configDO.getRows("LocalUserProps");
		    while (iter.hasNext()) {
			Row umRow = (Row) iter.next();
			String oldPassword = (String) umRow.get("PASSWORD");
			String password = Encoder.convertFromBase(oldPassword);
			try {
			    if(password != null) {
				String cryptPassword = ApiFactoryProvider.getCryptoAPI().encrypt(password,
				    Integer.valueOf(9));
				umRow.set("PASSWORD", cryptPassword);
				umRow.set("ENC_TYPE", Integer.valueOf(9));
				configDO.updateRow(umRow);
			    }
			} catch (Exception e) {
			    // A row that fails to encrypt marks only this collection, and the other rows are
			    // still processed.
			    collnMigrationStatus = Boolean.FALSE;
			    out.log(Level.WARNING,
				    "Exception while encrypting the password :",
				    e);
			}
		    }
		    // Each configuration data object is saved even when some of its rows failed. Only the
		    // file and metadata steps below are skipped.
		    SyMUtil.getPersistence().update(configDO);
		}
		// This reference comparison is correct only because the flag is only ever assigned the
		// Boolean.TRUE and Boolean.FALSE constants.
		if (collnMigrationStatus == Boolean.TRUE) {
		    // A collection without a CollnToCustomerRel row is saved but gets no files or
		    // metadata, and it still counts as a success.
		    if (collnDO.containsTable("CollnToCustomerRel")) {
			Long customerID = (Long) collnDO.getFirstValue(
				"CollnToCustomerRel", "CUSTOMER_ID");
			// The data files are rebuilt from the re-encrypted objects in the directory that
			// checkAndCreateCollnDir returns for this customer and collection.
			String collnDataDir = DCMetaDataUtil.getInstance()
				.checkAndCreateCollnDir(customerID, collectionID);
			ConfigHandler.getInstance().createConfigDataFiles(
				configDOList, collnDataDir, true);
			// A null APPLY_TYPE would throw at intValue. The outer catch then abandons the
			// remaining collections and skips metadata generation.
			Integer applyType = (Integer) collnDO.getFirstValue(
				"Collection", "APPLY_TYPE");
			// Only collections with APPLY_TYPE 2 are queued for the version bump and metadata
			// regeneration.
			if (applyType
				.intValue() == 2) {
			    collnListToBeUpdated.add(collectionID);
			    if (!(customerListTobeUpdated.contains(customerID))) {
				customerListTobeUpdated.add(customerID);
			    }
			    // Every CollectionMetaData row of this collection is read to gather its domain
			    // names.
			    Criteria collIDCrit = new Criteria(new Column(
				    "CollectionMetaData", "COLLECTION_ID"),
				    collectionID, QueryConstants.EQUAL);
			    DataObject collnMetaDO = SyMUtil.getPersistence()
				    .get("CollectionMetaData", collIDCrit);
			    Iterator collnMetaIter = collnMetaDO
				    .getRows("CollectionMetaData");
			    while (collnMetaIter.hasNext()) {
				Row r1 = (Row) collnMetaIter.next();
				String domainName = (String) r1
					.get("DOMAIN_NETBIOS_NAME");
				// Domains are merged per customer without duplicates. For example, customer 5 with
				// collection A on domains D1 and D2 and collection B on D2 ends as 5 mapped to
				// [D1, D2].
				if (domainsMap.containsKey(customerID)) {
				    ArrayList newDomains = domainsMap
					    .get(customerID);
				    if (!newDomains.contains(domainName)) {
					newDomains.add(domainName);
					domainsMap.put(customerID, newDomains);
				    }
				} else {
				    ArrayList newDomains = new ArrayList();
				    newDomains.add(domainName);
				    domainsMap.put(customerID, newDomains);
				}
			    }
			}
		    }
		} else {
		    // Any failed row in a collection marks the whole migration failed, but later
		    // collections are still processed.
		    migrationStatus = Boolean.FALSE;
		}
	    }
	    // update collnMetadata and generate MetaXml's
	    if (collnListToBeUpdated.size() > 0) {
		// Metadata generation runs once, after all collections, and only when at least one
		// collection was queued.
		out.log(Level.INFO, "Total configurations migrated "
			+ collnListToBeUpdated.size());
		generateMetaXmlForCollections(collnListToBeUpdated,
			customerListTobeUpdated, domainsMap);
	    }
	} catch (Exception ex) {
	    // Exceptions from the collection loop land here, so the collections after the failing one
	    // are not migrated and no metadata is generated.
	    migrationStatus = Boolean.FALSE;
	    out.log(Level.SEVERE,
		    "Caught exception while Migrating user management configuration: ",
		    ex);
	}
	return migrationStatus;
    }

    /**
     * Follows the same collection flow as the user management migration, applied to
     * ConfigDataItemCred rows.
     */
    private Boolean migrateFFandIPConfig() {
	Boolean migrationStatus = Boolean.TRUE;
	try {
	    out.log(Level.INFO,
		    "Migrating FF and IP printer configurations... ");
	    SelectQuery query = new SelectQueryImpl(
		    Table.getTable("ConfigDataItemCred"));
	    query.addJoin(new Join("ConfigDataItemCred", "ConfigDataItem",
		    new String[] { "CONFIG_DATA_ITEM_ID" },
		    new String[] { "CONFIG_DATA_ITEM_ID" }, Join.INNER_JOIN));
	    query.addJoin(new Join("ConfigDataItem", "ConfigData",
		    new String[] { "CONFIG_DATA_ID" },
		    new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN));
	    query.addJoin(new Join("ConfigData", "CfgDataToCollection",
		    new String[] { "CONFIG_DATA_ID" },
		    new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN));
	    // Selection uses only CONFIG_ID 130 or 120, with no ENC_TYPE or password filter, so every
	    // such collection is selected again each time the task runs.
	    ArrayList configIdList = new ArrayList();
	    configIdList.add(Integer
		    .valueOf(130));
	    configIdList
		    .add(Integer.valueOf(120));
	    query.addSelectColumn(Column.getColumn("CfgDataToCollection",
		    "COLLECTION_ID").distinct());
	    query.addSelectColumn(Column.getColumn("CfgDataToCollection",
		    "CONFIG_DATA_ID"));
	    Criteria criteria = new Criteria(Column.getColumn("ConfigData",
		    "CONFIG_ID"), configIdList.toArray(), QueryConstants.IN);
	    query.setCriteria(criteria);
	    ArrayList collnListToBeUpdated = new ArrayList();
	    ArrayList customerListTobeUpdated = new ArrayList();
	    HashMap<Long, ArrayList> domainsMap = new HashMap<Long, ArrayList>();
	    ArrayList collnIdList = new ArrayList();
	    Connection conn = null;
	    DataSet ds = null;
	    try {
		RelationalAPI relapi = RelationalAPI.getInstance();
		conn = relapi.getConnection();
		ds = relapi.executeQuery(query, conn);
		while (ds.next()) {
		    Object resId = ds.getValue(1);
		    collnIdList.add(resId);
		}
		ds.close();
	    } catch (Exception ex) {
		migrationStatus = Boolean.FALSE;
		out.log(Level.SEVERE,
			"Caught exception while retrieving managed domain resource ids from DB: ",
			ex);
	    } finally {
		try {
		    if (conn != null) {
			conn.close();
		    }
		    if (ds != null) {
			ds.close();
		    }
		} catch (Exception e) {
		}
	    }
	    for (int i = 0; i < collnIdList.size(); i++) {
		Long collectionID = (Long) collnIdList.get(i);
		java.util.Properties props = ConfigHandler.getInstance()
			.constructConfigProps(collectionID, true);
		DataObject collnDO = (DataObject) props.get("collectionDO");
		List configDOList = (List) props.get("configDOList");
		configDOList = ConfigHandler.getInstance().customizeConfigDO(
			configDOList);
		int configSize = configDOList.size();
		Boolean collnMigrationStatus = Boolean.TRUE;
		for (int j = 0; j < configSize; j++) {
		    DataObject configDO = (DataObject) configDOList.get(j);
		    // Every ConfigDataItemCred row of each loaded configuration is decoded, encrypted and
		    // stamped with ENC_TYPE 9.
		    Iterator iter = configDO.getRows("ConfigDataItemCred");
		    while (iter.hasNext()) {
			Row credRow = (Row) iter.next();
			String oldPassword = (String) credRow.get("PASSWORD");
			String password = Encoder.convertFromBase(oldPassword);
			try {
			    if(password != null) {
				String cryptPassword = ApiFactoryProvider.getCryptoAPI().encrypt(password,
				    Integer.valueOf(9));
				credRow.set("PASSWORD", cryptPassword);
				credRow.set("ENC_TYPE", Integer.valueOf(9));
				configDO.updateRow(credRow);
			    }
			} catch (Exception e) {
			    collnMigrationStatus = Boolean.FALSE;
			    out.log(Level.WARNING,
				    "Exception while encrypting the password :",
				    e);
			}
		    }
		    // This save happens even if rows in this object failed. Only the files and metadata
		    // depend on the per-collection flag.
		    SyMUtil.getPersistence().update(configDO);
		}
		if (collnMigrationStatus == Boolean.TRUE) {
		    if (collnDO.containsTable("CollnToCustomerRel")) {
			Long customerID = (Long) collnDO.getFirstValue(
				"CollnToCustomerRel", "CUSTOMER_ID");
			String collnDataDir = DCMetaDataUtil.getInstance()
				.checkAndCreateCollnDir(customerID, collectionID);
			// Files for this migration are written through ConfigHandler.
			ConfigHandler.getInstance().createConfigDataFiles(
				configDOList, collnDataDir, true);
			Integer applyType = (Integer) collnDO.getFirstValue(
				"Collection", "APPLY_TYPE");
			if (applyType
				.intValue() == 2) {
			    collnListToBeUpdated.add(collectionID);
			    if (!(customerListTobeUpdated.contains(customerID))) {
				customerListTobeUpdated.add(customerID);
			    }
			    Criteria collIDCrit = new Criteria(new Column(
				    "CollectionMetaData", "COLLECTION_ID"),
				    collectionID, QueryConstants.EQUAL);
			    DataObject collnMetaDO = SyMUtil.getPersistence()
				    .get("CollectionMetaData", collIDCrit);
			    Iterator collnMetaIter = collnMetaDO
				    .getRows("CollectionMetaData");
			    while (collnMetaIter.hasNext()) {
				Row r1 = (Row) collnMetaIter.next();
				String domainName = (String) r1
					.get("DOMAIN_NETBIOS_NAME");
				if (domainsMap.containsKey(customerID)) {
				    ArrayList newDomains = domainsMap
					    .get(customerID);
				    if (!newDomains.contains(domainName)) {
					newDomains.add(domainName);
					domainsMap.put(customerID, newDomains);
				    }
				} else {
				    ArrayList newDomains = new ArrayList();
				    newDomains.add(domainName);
				    domainsMap.put(customerID, newDomains);
				}
			    }
			}
		    }
		} else {
		    // Any failed row in a collection marks the whole migration failed, but later
		    // collections are still processed.
		    migrationStatus = Boolean.FALSE;
		}
	    }
	    // update collnMetadata and generate MetaXml's
	    if (collnListToBeUpdated.size() > 0) {
		out.log(Level.INFO, "Total configurations migrated "
			+ collnListToBeUpdated.size());
		generateMetaXmlForCollections(collnListToBeUpdated,
			customerListTobeUpdated, domainsMap);
	    }
	} catch (Exception ex) {
	    migrationStatus = Boolean.FALSE;
	    out.log(Level.SEVERE,
		    "Caught exception while Migrating FF and IP configuration: ",
		    ex);
	}
	return migrationStatus;
    }
    
    /**
     * Follows the same collection flow as the user management migration, applied to
     * SWPackageConfig rows.
     */
    private Boolean migrateSDConfig() {
	Boolean migrationStatus = Boolean.TRUE;
	try {
	    out.log(Level.INFO, "Migrating Software configurations... ");
	    SelectQuery query = new SelectQueryImpl(
		    Table.getTable("SWPackageConfig"));
	    query.addJoin(new Join("SWPackageConfig", "ConfigData",
		    new String[] { "CONFIG_DATA_ID" },
		    new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN));
	    query.addJoin(new Join("ConfigData", "CfgDataToCollection",
		    new String[] { "CONFIG_DATA_ID" },
		    new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN));
	    query.addSelectColumn(Column.getColumn("CfgDataToCollection",
		    "COLLECTION_ID").distinct());
	    query.addSelectColumn(Column.getColumn("CfgDataToCollection",
		    "CONFIG_DATA_ID"));
	    // The three criteria together select only rows whose password is neither empty nor "--"
	    // and whose ENC_TYPE is neither 8 nor 9.
	    Criteria criteria = new Criteria(Column.getColumn("SWPackageConfig",
		    "PASSWORD"), "", QueryConstants.NOT_EQUAL);
	    criteria = criteria.and(new Criteria(Column.getColumn(
		    "SWPackageConfig", "PASSWORD"), "--", QueryConstants.NOT_EQUAL));
	    Criteria criteriaFinal = criteria.and(new Criteria(Column.getColumn(
		    "SWPackageConfig", "ENC_TYPE"), new int[] { 8, 9 }, QueryConstants.NOT_IN));
	    query.setCriteria(criteriaFinal);
	    ArrayList collnListToBeUpdated = new ArrayList();
	    ArrayList customerListTobeUpdated = new ArrayList();
	    HashMap<Long, ArrayList> domainsMap = new HashMap<Long, ArrayList>();

	    ArrayList collnIdList = new ArrayList();
	    Connection conn = null;
	    DataSet ds = null;
	    try {
		RelationalAPI relapi = RelationalAPI.getInstance();
		conn = relapi.getConnection();
		ds = relapi.executeQuery(query, conn);
		while (ds.next()) {
		    Object resId = ds.getValue(1);
		    collnIdList.add(resId);
		}
		ds.close();
	    } catch (Exception ex) {
		migrationStatus = Boolean.FALSE;
		out.log(Level.SEVERE,
			"Caught exception while retrieving managed domain resource ids from DB: ",
			ex);
	    } finally {
		try {
		    if (conn != null) {
			conn.close();
		    }
		    if (ds != null) {
			ds.close();
		    }
		} catch (Exception e) {
		}
	    }

	    for (int i = 0; i < collnIdList.size(); i++) {
		Long collectionID = (Long) collnIdList.get(i);
		java.util.Properties props = ConfigHandler.getInstance()
			.constructConfigProps(collectionID, true);
		DataObject collnDO = (DataObject) props.get("collectionDO");
		List configDOList = (List) props.get("configDOList");
		configDOList = ConfigHandler.getInstance().customizeConfigDO(
			configDOList);
		int configSize = configDOList.size();
		Boolean collnMigrationStatus = Boolean.TRUE;
		for (int j = 0; j < configSize; j++) {
		    DataObject configDO = (DataObject) configDOList.get(j);
		    // Every SWPackageConfig row of each loaded configuration is processed, not only the
		    // rows the query matched.
		    Iterator iter = configDO.getRows("SWPackageConfig");
		    while (iter.hasNext()) {
			Row credRow = (Row) iter.next();
			String oldPassword = (String) credRow.get("PASSWORD");
			String password = Encoder.convertFromBase(oldPassword);
			try {
			    if(password != null) {
				String cryptPassword = ApiFactoryProvider.getCryptoAPI().encrypt(password,
				    Integer.valueOf(9));
				credRow.set("PASSWORD", cryptPassword);
				credRow.set("ENC_TYPE", Integer.valueOf(9));
				configDO.updateRow(credRow);
			    }
			} catch (Exception e) {
			    collnMigrationStatus = Boolean.FALSE;
			    out.log(Level.WARNING,
				    "Exception while encrypting the password :",
				    e);
			}
		    }
		    SyMUtil.getPersistence().update(configDO);
		}
		if (collnMigrationStatus == Boolean.TRUE) {
		    if (collnDO.containsTable("CollnToCustomerRel")) {
			Long customerID = (Long) collnDO.getFirstValue(
				"CollnToCustomerRel", "CUSTOMER_ID");
			String collnDataDir = DCMetaDataUtil.getInstance()
				.checkAndCreateCollnDir(customerID, collectionID);
			// Unlike the other collection migrations, the files here are written by
			// SWConfigHandler, while the data objects still come from ConfigHandler.
			SWConfigHandler.getInstance().createConfigDataFiles(
				configDOList, collnDataDir, true);
			Integer applyType = (Integer) collnDO.getFirstValue(
				"Collection", "APPLY_TYPE");
			if (applyType
				.intValue() == 2) {
			    collnListToBeUpdated.add(collectionID);
			    if (!(customerListTobeUpdated.contains(customerID))) {
				customerListTobeUpdated.add(customerID);
			    }
			    Criteria collIDCrit = new Criteria(new Column(
				    "CollectionMetaData", "COLLECTION_ID"),
				    collectionID, QueryConstants.EQUAL);
			    DataObject collnMetaDO = SyMUtil.getPersistence()
				    .get("CollectionMetaData", collIDCrit);
			    Iterator collnMetaIter = collnMetaDO
				    .getRows("CollectionMetaData");
			    while (collnMetaIter.hasNext()) {
				Row r1 = (Row) collnMetaIter.next();
				String domainName = (String) r1
					.get("DOMAIN_NETBIOS_NAME");
				if (domainsMap.containsKey(customerID)) {
				    ArrayList newDomains = domainsMap
					    .get(customerID);
				    if (!newDomains.contains(domainName)) {
					newDomains.add(domainName);
					domainsMap.put(customerID, newDomains);
				    }
				} else {
				    ArrayList newDomains = new ArrayList();
				    newDomains.add(domainName);
				    domainsMap.put(customerID, newDomains);
				}
			    }
			}
		    }
		} else {
		    migrationStatus = Boolean.FALSE;
		}
	    }
	    // update collnMetadata and generate MetaXml's
	    if (collnListToBeUpdated.size() > 0) {
		out.log(Level.INFO, "Total configurations migrated "
			+ collnListToBeUpdated.size());
		generateMetaXmlForCollections(collnListToBeUpdated,
			customerListTobeUpdated, domainsMap);
	    }
	} catch (Exception ex) {
	    migrationStatus = Boolean.FALSE;
	    out.log(Level.SEVERE,
		    "Caught exception while Migrating SD configuration: ",
		    ex);
	}
	return migrationStatus;
    }

    /**
     * Handles two password columns per row plus the profile XML files on disk. Passwords and files
     * of a configuration data object are saved only when all of them succeed.
     */
    private Boolean migrateWifiConfig() {
	Boolean migrationStatus = Boolean.TRUE;
	try {
	    out.log(Level.INFO, "Migrating WIFI configurations... ");
	    SelectQuery query = new SelectQueryImpl(
		    Table.getTable("WirelessConfig"));
	    query.addJoin(new Join("WirelessConfig", "ConfigData",
		    new String[] { "CONFIG_DATA_ID" },
		    new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN));
	    query.addJoin(new Join("ConfigData", "CfgDataToCollection",
		    new String[] { "CONFIG_DATA_ID" },
		    new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN));
	    query.addSelectColumn(Column.getColumn("CfgDataToCollection",
		    "COLLECTION_ID").distinct());
	    query.addSelectColumn(Column.getColumn("CfgDataToCollection",
		    "CONFIG_DATA_ID"));
	    // Selects config id 133 with a WirelessConfig ENC_TYPE other than 8 or 9. ENC_TYPE 9 is
	    // set on WirelessConfig only after the files succeed, so a collection whose files failed
	    // is selected again on the next run.
	    Criteria criteria = new Criteria(
		    Column.getColumn("ConfigData", "CONFIG_ID"), Integer
			    .valueOf(133),
		    QueryConstants.EQUAL);
	    criteria = criteria.and(new Criteria(Column.getColumn(
		    "WirelessConfig", "ENC_TYPE"), new int[] { 8, 9 }, QueryConstants.NOT_IN));
	    query.setCriteria(criteria);
	    ArrayList collnListToBeUpdated = new ArrayList();
	    ArrayList customerListTobeUpdated = new ArrayList();
	    HashMap<Long, ArrayList> domainsMap = new HashMap<Long, ArrayList>();
	    ArrayList collnIdList = new ArrayList();
	    Connection conn = null;
	    DataSet ds = null;
	    try {
		RelationalAPI relapi = RelationalAPI.getInstance();
		conn = relapi.getConnection();
		ds = relapi.executeQuery(query, conn);
		while (ds.next()) {
		    Object resId = ds.getValue(1);
		    collnIdList.add(resId);
		}
		ds.close();
	    } catch (Exception ex) {
		migrationStatus = Boolean.FALSE;
		out.log(Level.SEVERE,
			"Caught exception while retrieving managed domain resource ids from DB: ",
			ex);
	    } finally {
		try {
		    if (conn != null) {
			conn.close();
		    }
		    if (ds != null) {
			ds.close();
		    }
		} catch (Exception e) {
		}
	    }
	    for (int i = 0; i < collnIdList.size(); i++) {
		Long collectionID = (Long) collnIdList.get(i);
		java.util.Properties props = ConfigHandler.getInstance()
			.constructConfigProps(collectionID, true);
		DataObject collnDO = (DataObject) props.get("collectionDO");
		List configDOList = (List) props.get("configDOList");
		configDOList = ConfigHandler.getInstance().customizeConfigDO(
			configDOList);
		int configSize = configDOList.size();
		Boolean collnMigrationStatus = Boolean.TRUE;
		for (int j = 0; j < configSize; j++) {
		    DataObject configDO = (DataObject) configDOList.get(j);
		    // The two password columns of each WirelessConfigProps row are handled independently,
		    // so one can be re-encrypted while the other fails.
		    Iterator iter = configDO.getRows("WirelessConfigProps");
		    if(iter != null) {
			while (iter.hasNext()) {
			    Row credRow = (Row) iter.next();
			    String oldCertPassword = (String) credRow.get("CERTIFICATE_PASSWORD");
			    String certPassword = Encoder.convertFromBase(oldCertPassword);
			    // Empty or missing decoded passwords are left exactly as stored.
			    if(certPassword != null && !certPassword.isEmpty()) {
				try {
				    String cryptPassword = ApiFactoryProvider.getCryptoAPI().encrypt(certPassword,
					    Integer.valueOf(9));
				    credRow.set("CERTIFICATE_PASSWORD", cryptPassword);
				} catch (Exception e) {
				    collnMigrationStatus = Boolean.FALSE;
				    out.log(Level.WARNING,
					    "Exception while encrypting the password :",
					    e);
				}
			    }
			    String oldProfPassword = (String) credRow.get("PROFILE_PASSWORD");
			    String profPassword = Encoder.convertFromBase(oldProfPassword);
			    if(profPassword != null && !profPassword.isEmpty()) {
				try {
				    String cryptPassword = ApiFactoryProvider.getCryptoAPI().encrypt(profPassword,
					    Integer.valueOf(9));
				    credRow.set("PROFILE_PASSWORD", cryptPassword);
				} catch (Exception e) {
				    collnMigrationStatus = Boolean.FALSE;
				    out.log(Level.WARNING,
					    "Exception while encrypting the password :",
					    e);
				}
			    }
			    // The row is marked updated even when neither value changed. The change reaches
			    // the database only through the later update, which runs only if the collection
			    // has not failed.
			    configDO.updateRow(credRow);
			}
		    }
		    // Each entry is a {path, encrypted content} pair. Writes are deferred until every
		    // settings file of this data object has been read and encrypted, so a failure midway
		    // leaves the files on disk untouched.
		    List pendingFiles = new ArrayList();
		    // The flag is shared by all data objects of the collection. Once it is false, later
		    // data objects skip file handling and are not saved either.
		    if(collnMigrationStatus == Boolean.TRUE) {
			Iterator settingIter = configDO.getRows("WirelessSettingsConfig");
			if(settingIter != null) {
			    while (settingIter.hasNext()) {
				Row settingRow = (Row) settingIter.next();
				if(settingRow != null) {
				    String clientDataParentDir = DCMetaDataUtil.getInstance().getClientDataParentDir();
				    String profile_xml_path = (String) settingRow.get("PROFILE_XML_FILE_PATH");
				    // PROFILE_XML_FILE_PATH is stored relative to the client data parent
				    // directory.
				    profile_xml_path = clientDataParentDir + File.separator + profile_xml_path;
				    String fileContent = WirelessConfigHandler.getInstance().readStringFromFile(profile_xml_path, Boolean.TRUE);
				    // File content is decoded with the framework Encoder, not the
				    // com.adventnet.sym.security Encoder used for the passwords.
				    String decodedFileContent = com.me.devicemanagement.framework.server.util.Encoder.convertFromBase(fileContent);
				    // A file is encrypted only when decoding succeeds and the raw content is under
				    // 55000 characters. Otherwise the collection fails and the file is logged as
				    // missing (null decode) or as too large.
				    if(decodedFileContent != null && fileContent.length() < 55000) {
					String encodedFileContent = ApiFactoryProvider.getCryptoAPI().encrypt(decodedFileContent, Integer.valueOf(9));
					pendingFiles.add(new String[]{profile_xml_path, encodedFileContent});
				    } else {
					collnMigrationStatus = Boolean.FALSE;
					if(decodedFileContent == null) {
					    out.log(Level.WARNING, "Wifi File Missing :" + profile_xml_path);
					} else {
					    out.log(Level.WARNING, "Wifi File size exceeded:" + profile_xml_path);
					}	
				    }
				}
			    }
			}
		    }
		    // On failure nothing is saved for this data object, and its password changes stay only
		    // in memory.
		    if(collnMigrationStatus == Boolean.TRUE) {
			for (Object pending : pendingFiles) {
			    String[] fileEntry = (String[]) pending;
			    WirelessConfigHandler.getInstance().writeStringToFile(fileEntry[0], fileEntry[1], Boolean.TRUE);
			}
			// Only the first WirelessConfig row is stamped with ENC_TYPE 9. The query filters on
			// that column to skip this collection later.
			Row wifiActionROw = configDO.getFirstRow("WirelessConfig");
			if(wifiActionROw != null) {
			    wifiActionROw.set("ENC_TYPE", Integer.valueOf(9));
			    configDO.updateRow(wifiActionROw);
			}
			SyMUtil.getPersistence().update(configDO);
		    }
		}
		// Files and metadata are handled as in the other migrations, but only when every data
		// object's passwords and files succeeded.
		if (collnMigrationStatus == Boolean.TRUE) {
		    if (collnDO.containsTable("CollnToCustomerRel")) {
			Long customerID = (Long) collnDO.getFirstValue(
				"CollnToCustomerRel", "CUSTOMER_ID");
			String collnDataDir = DCMetaDataUtil.getInstance()
				.checkAndCreateCollnDir(customerID, collectionID);
			ConfigHandler.getInstance().createConfigDataFiles(
				configDOList, collnDataDir, true);
			Integer applyType = (Integer) collnDO.getFirstValue(
				"Collection", "APPLY_TYPE");
			if (applyType
				.intValue() == 2) {
			    collnListToBeUpdated.add(collectionID);
			    if (!(customerListTobeUpdated.contains(customerID))) {
				customerListTobeUpdated.add(customerID);
			    }
			    Criteria collIDCrit = new Criteria(new Column(
				    "CollectionMetaData", "COLLECTION_ID"),
				    collectionID, QueryConstants.EQUAL);
			    DataObject collnMetaDO = SyMUtil.getPersistence()
				    .get("CollectionMetaData", collIDCrit);
			    Iterator collnMetaIter = collnMetaDO
				    .getRows("CollectionMetaData");
			    while (collnMetaIter.hasNext()) {
				Row r1 = (Row) collnMetaIter.next();
				String domainName = (String) r1
					.get("DOMAIN_NETBIOS_NAME");
				if (domainsMap.containsKey(customerID)) {
				    ArrayList newDomains = domainsMap
					    .get(customerID);
				    if (!newDomains.contains(domainName)) {
					newDomains.add(domainName);
					domainsMap.put(customerID, newDomains);
				    }
				} else {
				    ArrayList newDomains = new ArrayList();
				    newDomains.add(domainName);
				    domainsMap.put(customerID, newDomains);
				}
			    }
			}
		    }
		} else {
		    // Any failed data object in a collection marks the whole wifi migration failed, but
		    // later collections are still processed.
		    migrationStatus = Boolean.FALSE;
		}
	    }
	    // update collnMetadata and generate MetaXml's
	    if (collnListToBeUpdated.size() > 0) {
		out.log(Level.INFO, "Total configurations migrated "
			+ collnListToBeUpdated.size());
		generateMetaXmlForCollections(collnListToBeUpdated,
			customerListTobeUpdated, domainsMap);
	    }
	} catch (Exception ex) {
	    migrationStatus = Boolean.FALSE;
	    out.log(Level.SEVERE,
		    "Caught exception while Migrating WIFI configuration: ", ex);
	}
	return migrationStatus;
    }

    /**
     * Called at most once by each collection migration with the ids, customers and domains it
     * gathered. The collection and customer lists are expected to hold Long values, and the map is
     * expected to map each customer id to a list of domain names.
     */
    private void generateMetaXmlForCollections(ArrayList collectionList,
	    ArrayList customerIdList, HashMap domainsMap) {
	try {
	    if (collectionList.size() > 0) {
		Criteria criteria = new Criteria(Column.getColumn("CollectionVersion",
			"COLLECTION_ID"), collectionList.toArray(), QueryConstants.IN);
		UpdateQuery updateQuery = new UpdateQueryImpl(
			"CollectionVersion");
		// VERSION becomes the current time in seconds, cast to int; for example, 1,700,000,000,123
		// ms gives 1,700,000,000. One update covers every queued collection.
		updateQuery.setUpdateColumn("VERSION",
			(int) (System.currentTimeMillis() / 1000));
		updateQuery.setCriteria(criteria);
		SyMUtil.getPersistence().update(updateQuery);
		// A customer with no map entry skips the domain loop but still gets its master metadata
		// regenerated.
		for (int i = 0; i < customerIdList.size(); i++) {
		    Long customerId = (Long) customerIdList.get(i);
		    ArrayList domainList = (ArrayList) domainsMap
			    .get(customerId);
		    for (int j = 0; domainList != null && j < domainList.size(); j++) {
			String domainName = (String) domainList.get(j);
			// For each domain, collection metadata is generated twice, differing only in the third
			// argument (2, then 1). Then both named metadata entries are updated and regenerated
			// for that single domain under "CONFIGURATION".
			DCMetaDataUtil.getInstance().generateCollectionMetaData(customerId, domainName, 2, 1, Boolean.FALSE, Boolean.FALSE, 2, 2);
			DCMetaDataUtil.getInstance().generateCollectionMetaData(customerId, domainName, 1, 1, Boolean.FALSE, Boolean.FALSE, 2, 2);
			DCMetaDataUtil.getInstance().addOrUpdateMetaData("UserAAMetaData", customerId.longValue(), domainName); 
			DCMetaDataUtil.getInstance().addOrUpdateMetaData("ComputerAAMetaData", customerId.longValue(), domainName); 
			DcMetaDataObject dcMetaDataObject = new DcMetaDataObject(customerId,new HashSet(Arrays.asList(new String[] {domainName})),Boolean.FALSE,Boolean.FALSE,
				new String[] { "UserAAMetaData" , "ComputerAAMetaData" }, "CONFIGURATION");
			DCMetaDataUtil.getInstance().generateMetaData(dcMetaDataObject);
		    }
		    // Master metadata is generated once per customer, after all of that customer's
		    // domains.
		    DCMetaDataUtil.getInstance().generateMasterMetaData(
			    customerId);
		}
	    }
	} catch (Exception ex) {
	    // Errors are only logged and do not change the caller's status, so a migration can report
	    // success while metadata generation failed. After an exception, later customers are
	    // skipped.
	    out.log(Level.SEVERE,
		    "Caught exception while generateMetaXmlForCollections: ", ex);
	}
    }
}
