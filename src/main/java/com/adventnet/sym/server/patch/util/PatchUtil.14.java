package com.adventnet.sym.server.patch.util;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchUtil {
	private static final Logger logger = Logger.getLogger("PatchManagementLogger");
	private static String sourceClass = "PatchUtil";

	public void addAndGenerateCollnPatchVersionXML(final ArrayList collnIdList, final Boolean mastermetaGenReq) {
		try {
			final long startTime = System.currentTimeMillis();
			final Set<Long> customerIds = new HashSet<Long>();
			// Each element must be a Hashtable holding Long values under "CustomerId" and
			// "CollectionId". A missing value fails the unboxing, and the catch below then skips
			// the remaining entries and the XML generation.
			for (int index = 0; index < collnIdList.size(); index++) {
				final Hashtable collnHash = (Hashtable) collnIdList.get(index);
				final long customerId = (Long) collnHash.get("CustomerId");
				final String fileName = "collnpatchversion.xml";
				DCMetaDataUtil.getInstance().getClientDataDir(customerId);
				final long collID = (Long) collnHash.get("CollectionId");
				final String fileNameAbsolute = "client-data" + File.separator + customerId + File.separator + fileName;
				final String collDir = "client-data" + File.separator + customerId + File.separator + "collections" + File.separator + collID;
				final String configFileName = "collectiontopatch.xml";
				final SelectQuery sq = new SelectQueryImpl(Table.getTable("CollnPatchVersion"));
				sq.addSelectColumn(Column.getColumn("CollnPatchVersion", "COLLECTION_ID"));
				customerIds.add(customerId);
				sq.setCriteria(new Criteria(Column.getColumn("CollnPatchVersion", "COLLECTION_ID"), collID, 0));
				final DataObject collPatchVersionDO = SyMUtil.getPersistence().get(sq);
				// No row yet for this collection means a new row is inserted. Otherwise the
				// existing row is stamped with a fresh version.
				if (collPatchVersionDO.isEmpty()) {
					final Long time = System.currentTimeMillis();
					final Row r = new Row("CollnPatchVersion");
					r.set("COLLECTION_ID", collID);
					// VERSION is the current time in whole epoch seconds, cast to int. For
					// example, 1,700,000,123,456 ms becomes 1,700,000,123.
					r.set("VERSION", (int) (time.longValue() / 1000L));
					r.set("FILENAME", configFileName);
					r.set("PATH", collDir);
					collPatchVersionDO.addRow(r);
					SyMUtil.getPersistence().add(collPatchVersionDO);
				} else {
					final Long time = System.currentTimeMillis();
					final Row r = collPatchVersionDO.getRow("CollnPatchVersion");
					// If no row can be read back, the collection is skipped without an update.
					if (r != null) {
						r.set("COLLECTION_ID", collID);
						r.set("VERSION", (int) (time.longValue() / 1000L));
						r.set("FILENAME", configFileName);
						r.set("PATH", collDir);
						collPatchVersionDO.updateRow(r);
						SyMUtil.getPersistence().update(collPatchVersionDO);
					}
				}
			}
			// The XML is regenerated once per customer, and only after every collection row has
			// been written. The set removes duplicates, so several collections of one customer
			// produce a single file.
			generateCollectionPatchVersionXMLS(customerIds, mastermetaGenReq);
			final long endTime = System.currentTimeMillis();
			PatchUtil.logger.log(Level.INFO, "XML generation Diff Time : " + (endTime - startTime) + " MS");
		} catch (Exception e) {
			PatchUtil.logger.log(Level.INFO, "Exception in addAndGenerateCollnPatchVersionXML ", e);
		}
	}

	public void generateCollectionPatchVersionXMLS(final Set<Long> customerIds, final Boolean mastermetaGenReq) {
		final DCMetaDataUtil metaDataUtil = DCMetaDataUtil.getInstance();
		// Each customer has its own try block, so a failure for one customer still lets the others
		// be processed.
		for (final long customerId : customerIds) {
			try {
				final SelectQuery sq = new SelectQueryImpl(Table.getTable("CollnPatchVersion"));
				final Join join1 = new Join("CollnPatchVersion", "Collection", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2);
				sq.addJoin(join1);
				final Join join2 = new Join("Collection", "CollnToCustomerRel", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2);
				sq.addJoin(join2);
				sq.setCriteria(new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerId, 0));
				sq.addSelectColumn(Column.getColumn("CollnPatchVersion", "*"));
				final DataObject collPatchVersionDO = SyMUtil.getPersistence().get(sq);
				final String directory = "client-data" + File.separator + customerId;
				final String fileName = "collnpatchversion.xml";
				String fileNameAbsolute = "client-data" + File.separator + customerId + File.separator + fileName;
				final String clientdatadir = DCMetaDataUtil.getInstance().getClientDataDir(customerId);
				fileNameAbsolute = clientdatadir + File.separator + fileName;
				final File file = new File(fileNameAbsolute);
				// Any existing file is removed first so generateXML writes the file from scratch.
				if (ApiFactoryProvider.getFileAccessAPI().isFileExists(fileNameAbsolute)) {
					ApiFactoryProvider.getFileAccessAPI().deleteFile(fileNameAbsolute);
				}
				metaDataUtil.generateXML(collPatchVersionDO, fileNameAbsolute);
				metaDataUtil.addOrUpdateMasterRepository("collnpatchversion", directory, fileName, DCMetaDataUtil.DS_GLOBAL_DATA, customerId);
				// This is unboxed, so a null flag throws here. That happens after the master
				// repository entry has been added for this customer.
				if (mastermetaGenReq) {
					metaDataUtil.generateMasterMetaData(customerId);
				}
			} catch (Exception e) {
				PatchUtil.logger.log(Level.WARNING, "Caught the Exception in generateCollectionPatchVersionXMLS : ", e);
			}
		}
	}

	/**
	 * This overload always asks for master metadata regeneration.
	 */
	public void generateCollToPatchXML(final ArrayList collIDList) {
		this.generateCollToPatchXML(collIDList, Boolean.TRUE);
	}

	public void generateCollToPatchXML(final ArrayList collIDList, final Boolean masterMetaGenerationReq) {
		try {
			final ArrayList collnAndCustIdList = new ArrayList();
			// Every collection's XML file is written before any version row is touched. An
			// exception in this loop stops it and skips the version update for all collections in
			// the list.
			for (int index = 0; index < collIDList.size(); ++index) {
				final Long collID = (Long) collIDList.get(index);
				final SelectQuery sq = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
				final Criteria criteria = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collID, 0);
				sq.addJoin(new Join("CollectionToPatch", "AffectedProduct", new String[] { "PATCHID" }, new String[] { "PATCHID" }, 2));
				sq.addSelectColumn(Column.getColumn((String) null, "*"));
				sq.setCriteria(criteria);
				final DataObject dobj = SyMUtil.getPersistence().get(sq);
				final Long customerId = (Long) DBUtil.getValueFromDB("CollnToCustomerRel", "COLLECTION_ID", collID, "CUSTOMER_ID");
				final Hashtable collnHash = new Hashtable();
				collnHash.put("CollectionId", collID);
				collnHash.put("CustomerId", customerId);
				collnAndCustIdList.add(collnHash);
				final String configFileName = "collectiontopatch.xml";
				final String collnDataDir = DCMetaDataUtil.getInstance().getCollnDirFullPath(customerId, collID);
				final String configFileNameAbsolute = collnDataDir + File.separator + configFileName;
				final File configFile = new File(configFileNameAbsolute);
				if (ApiFactoryProvider.getFileAccessAPI().isFileExists(configFileNameAbsolute)) {
					ApiFactoryProvider.getFileAccessAPI().deleteFile(configFileNameAbsolute);
				}
				final DCMetaDataUtil metaDataUtil = DCMetaDataUtil.getInstance();
				metaDataUtil.generateXML(dobj, configFileNameAbsolute);
			}
			// Version rows and per-customer XML are refreshed only after all collection files
			// exist.
			this.addAndGenerateCollnPatchVersionXML(collnAndCustIdList, masterMetaGenerationReq);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deletePatchDBDetailsParam(final String paramName) {
		try {
			final Column col = Column.getColumn("PatchDBDetails", "PARAM_NAME");
			final Criteria criteria = new Criteria(col, paramName, 0);
			DataAccess.delete("PatchDBDetails", criteria);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	public int patchScanStatusForResource(final long resourceId) throws DataAccessException {
		// Returns 0 when the resource has no scan status row.
		int value = 0;
		final SelectQuery query = new SelectQueryImpl(Table.getTable("PatchClientScanStatus"));
		final Criteria resourceCriteria = new Criteria(Column.getColumn("PatchClientScanStatus", "RESOURCE_ID"), resourceId, 0);
		query.setCriteria(resourceCriteria);
		query.addSelectColumn(new Column("PatchClientScanStatus", "*"));
		final DataObject dbObject = SyMUtil.getPersistence().get(query);
		if (!dbObject.isEmpty()) {
			final Row row = dbObject.getRow("PatchClientScanStatus");
			value = (Integer) row.get("SCAN_STATUS_ID");
		}
		return value;
	}

	/**
	 * A null threatId applies no criteria and returns every row.
	 */
	public DataObject getCriticalThreatDO(final Long threatId) throws Exception {
		final SelectQuery query = new SelectQueryImpl(Table.getTable("ZeroDayDetails"));
		if (threatId != null) {
			final Criteria criteria = new Criteria(Column.getColumn("ZeroDayDetails", "THREAT_ID"), threatId, 0);
			query.setCriteria(criteria);
		}
		query.addSelectColumn(Column.getColumn("ZeroDayDetails", "*"));
		final DataObject dataObject = SyMUtil.getPersistence().get(query);
		return dataObject;
	}

	/**
	 * A null threatId applies no criteria and returns every row.
	 */
	public DataObject getNWCriticalThreatDO(final Long threatId) throws Exception {
		final SelectQuery query = new SelectQueryImpl(Table.getTable("ZeroDayDetails"));
		if (threatId != null) {
			final Criteria criteria = new Criteria(Column.getColumn("ZeroDayDetails", "THREAT_ID"), threatId, 0);
			query.setCriteria(criteria);
		}
		query.addSelectColumn(Column.getColumn("ZeroDayDetails", "*"));
		final DataObject dataObject = SyMUtil.getPersistence().get(query);
		return dataObject;
	}

	public String getPatchesCSVForCriticalVul(final String criticalVulName) {
		String patchCSV = "";
		try {
			Criteria criteria;
			// Null or exactly "All" (case-sensitive) selects every CRITICAL_VUL_ parameter. Any
			// other value must parse as an integer id. If parsing fails, the catch returns an
			// empty string.
			if (criticalVulName == null || criticalVulName.equals("All")) {
				criteria = new Criteria(Column.getColumn("PatchCrawlerParams", "PARAM_NAME"), (Object) "CRITICAL_VUL_*", 2);
			} else {
				criteria = new Criteria(Column.getColumn("PatchCrawlerParams", "PATCH_PARAM_ID"), (Object) Integer.valueOf(criticalVulName), 0);
			}
			final SelectQuery query = new SelectQueryImpl(Table.getTable("PatchCrawlerParams"));
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("PatchCrawlerParams", "*"));
			final DataObject dataObject = SyMUtil.getPersistence().get(query);
			if (!dataObject.isEmpty()) {
				final Iterator iter = dataObject.getRows("PatchCrawlerParams");
				while (iter.hasNext()) {
					final Row row = (Row) iter.next();
					final String value = (String) row.get("PARAM_VALUE");
					// A comma goes before every value except the first. For example, "a" then "b"
					// gives "a,b".
					patchCSV = (patchCSV.equals("") ? patchCSV : (patchCSV + ","));
					patchCSV += value;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return patchCSV;
	}

	public HashMap getCriticalThreats() {
		final HashMap vulMap = new HashMap();
		try {
			// Passing null fetches every threat. The map is keyed by THREAT_ID, and its values are
			// THREAT_NAME.
			final DataObject dataObject = this.getCriticalThreatDO(null);
			if (!dataObject.isEmpty()) {
				final Iterator iter = dataObject.getRows("ZeroDayDetails");
				while (iter.hasNext()) {
					final Row row = (Row) iter.next();
					vulMap.put((Long) row.get("THREAT_ID"), (String) row.get("THREAT_NAME"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return vulMap;
	}

	public HashMap getNWCriticalThreats() {
		final HashMap vulMap = new HashMap();
		try {
			final DataObject dataObject = this.getNWCriticalThreatDO(null);
			if (!dataObject.isEmpty()) {
				final Iterator iter = dataObject.getRows("ZeroDayDetails");
				while (iter.hasNext()) {
					final Row row = (Row) iter.next();
					vulMap.put((Long) row.get("THREAT_ID"), (String) row.get("THREAT_NAME"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return vulMap;
	}

	public List getNWCriticalThreatId(final List threatNames) {
		final List<Long> threatIds = new ArrayList<Long>();
		try {
			final SelectQuery query = new SelectQueryImpl(Table.getTable("ZeroDayDetails"));
			// A null or empty name list applies no criteria, so the IDs of all threats are
			// returned.
			if (threatNames != null && threatNames.size() > 0) {
				final Criteria criteria = new Criteria(Column.getColumn("ZeroDayDetails", "THREAT_NAME"), threatNames.toArray(), 8);
				query.setCriteria(criteria);
			}
			query.addSelectColumn(Column.getColumn("ZeroDayDetails", "THREAT_ID"));
			query.addSelectColumn(Column.getColumn("ZeroDayDetails", "THREAT_NAME"));
			final DataObject dataObject = SyMUtil.getPersistence().get(query);
			if (!dataObject.isEmpty()) {
				final Iterator rowItr = dataObject.getRows("ZeroDayDetails");
				while (rowItr.hasNext()) {
					final Row row = (Row) rowItr.next();
					threatIds.add((Long) row.get("THREAT_ID"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return threatIds;
	}

	public String getCSVForCriticalThreats(final String criticalVulName, final Integer selectColumn) {
		String patchCSV = "";
		try {
			Long threatId = null;
			// Here "All" is matched ignoring case. A non-numeric value throws from parseLong, and
			// the outer catch then returns an empty string.
			if (criticalVulName != null && !criticalVulName.equalsIgnoreCase("All")) {
				threatId = Long.parseLong(criticalVulName);
			}
			final SelectQuery query = new SelectQueryImpl(Table.getTable("ZeroDayDetails"));
			if (threatId != null) {
				final Criteria criteria = new Criteria(Column.getColumn("ZeroDayDetails", "THREAT_ID"), threatId, 0);
				query.setCriteria(criteria);
			}
			// selectColumn picks the joined detail table: vulnerability IDs, misconfiguration IDs,
			// or patch IDs for any other value. A null selectColumn throws, and the result is an
			// empty string.
			if (selectColumn.equals(PatchConstants.CRITICAL_THREATS_BY_VULN)) {
				query.addJoin(new Join("ZeroDayDetails", "ZeroDayVulnerabilityDetails", new String[] { "THREAT_ID" }, new String[] { "THREAT_ID" }, 2));
				query.addSelectColumn(Column.getColumn("ZeroDayVulnerabilityDetails", "VULNERABILITYID"));
			} else if (selectColumn.equals(PatchConstants.CRITICAL_THREATS_BY_MISCONFIGID)) {
				query.addJoin(new Join("ZeroDayDetails", "ZeroDayMisconfigurationDetails", new String[] { "THREAT_ID" }, new String[] { "THREAT_ID" }, 2));
				query.addSelectColumn(Column.getColumn("ZeroDayMisconfigurationDetails", "MISCONFIGID"));
			} else {
				query.addJoin(new Join("ZeroDayDetails", "ZeroDayPatchDetails", new String[] { "THREAT_ID" }, new String[] { "THREAT_ID" }, 2));
				query.addSelectColumn(Column.getColumn("ZeroDayPatchDetails", "PATCHID"));
			}
			Connection connection = null;
			try {
				connection = RelationalAPI.getInstance().getConnection();
				// getValue(1) reads the single selected column, because indexes here start at 1.
				// The first value is cast to Long.
				final DataSet ds = RelationalAPI.getInstance().executeQuery(query, connection);
				while (ds.next()) {
					if (patchCSV.equals("")) {
						patchCSV = ((Long) ds.getValue(1)).toString();
					} else {
						patchCSV = patchCSV + "," + ds.getValue(1);
					}
				}
			} catch (Exception ex) {
				PatchUtil.logger.log(Level.WARNING, "Exception in getCSVForCriticalThreats", ex);
			} finally {
				try {
					if (connection != null) {
						connection.close();
					}
				} catch (Exception ex) {
					PatchUtil.logger.log(Level.WARNING, "Exception while closing data set connection : ", ex);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return patchCSV;
	}

	public List<Long> getListForCriticalThreats(final String criticalVulName, final Integer selectColumn) {
		List<Long> criticalThreatList = new ArrayList<Long>();
		try {
			final String criticalThreads = this.getCSVForCriticalThreats(criticalVulName, selectColumn);
			// Splitting an empty string yields one empty element. The check below skips it, so an
			// empty CSV gives an empty list.
			final String[] criticalStrArr = criticalThreads.split(",");
			for (final String threat : criticalStrArr) {
				if (!threat.equals("")) {
					criticalThreatList.add(Long.valueOf(Long.parseLong(threat)));
				}
			}
		} catch (Exception ex) {
			SyMLogger.warning(PatchUtil.logger, PatchUtil.sourceClass, "getListForCriticalThreats", "criticalthreatlist empty");
			// If any element fails to parse, the method returns an empty list rather than the
			// partial one.
			criticalThreatList = new ArrayList<Long>();
		}
		return criticalThreatList;
	}
}
