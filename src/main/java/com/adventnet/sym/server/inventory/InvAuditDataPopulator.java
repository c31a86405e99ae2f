/*
 * Builds inventory audit history for a batch of scanned computers, turning each computer's
 * hardware, software and device change lists into InvAuditHistory rows plus a per-kind child row,
 * and trimming old history. populateAuditData is the entry point. It fills each qualifying
 * InventoryData with new rows through setAdditionDataToDO, sorts resource IDs into difference-scan
 * and full-scan lists, and queues trimming deletes on the shared ProcessedScanDataStore. It then
 * inserts or refreshes one InvAuditToComputerRel row per valid computer. Only deleteHistoryArchive
 * uses the instance's store; the other methods are static and work only on the arguments they are
 * given.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 *
 * Populates inventory audit history data
 *
 */

public class InvAuditDataPopulator {

	/**
	 * Class name passed to SyMLogger.error so that log entries show where they came from.
	 */
	private static String sourceClass = "InvAuditDataPopulator";
	private static Logger logger = Logger.getLogger("InventoryLog");


	/**
	 * Receives the delete queries built by deleteHistoryArchive; this class only queues them and
	 * does not run them.
	 */
	private ProcessedScanDataStore processedScanDataStore;
	public InvAuditDataPopulator(ProcessedScanDataStore processedScanDataStore){
		this.processedScanDataStore = processedScanDataStore;

	}
		
	public static DataObject getInvAuditDO(ArrayList<Long> rids){
		// Fetches every column of InvAuditToComputerRel for the given resource IDs. On any
		// exception it logs and returns null, and updateAuditToComputerRel treats null the same as
		// an empty result.
		DataObject dobj = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("InvAuditToComputerRel"));
			Criteria criteria = new Criteria(Column.getColumn("InvAuditToComputerRel", "RESOURCE_ID"), rids.toArray(), QueryConstants.IN);
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(criteria);
			dobj = SyMUtil.getPersistence().get(query);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while getting auditToComputerRel DataObject for : "+rids.toString(), ex);
		}
		return dobj;
	}

	public static void updateAuditToComputerRel(DataObject auditDO, ArrayList<InventoryData> invDataList, ArrayList rids, int scanStatus){
		// For each computer listed in rids, looks up the row for its resource and audit ID pair.
		// If there is none, a new row stamped with the current time and scanStatus is handed over
		// as an addition; otherwise the existing row is restamped and handed over as an update. A
		// failure on one item is logged and the loop carries on.
		for(InventoryData invData : invDataList){
			try{
				// rids is a raw list and contains uses equals, so the boxed resourceID must match
				// Long values, which holds for the applicableList passed by populateAuditData.
				if(rids.contains(invData.resourceID)){
					DataObject auditDataObject = new WritableDataObject();
					Criteria resCriteria = new Criteria(Column.getColumn("InvAuditToComputerRel", "RESOURCE_ID"), invData.resourceID, QueryConstants.EQUAL);
					Criteria audCriteria = new Criteria(Column.getColumn("InvAuditToComputerRel", "AUDIT_ID"), invData.auditID, QueryConstants.EQUAL);
					Row auditRow = null;
					// A null DataObject from a failed fetch skips the lookup, so every computer
					// falls through to the insert branch.
					if (auditDO != null && !auditDO.isEmpty()) {
						auditRow = auditDO.getRow("InvAuditToComputerRel", resCriteria.and(audCriteria));
					}
					if(auditRow == null){
						Row newRow = new Row("InvAuditToComputerRel");
						newRow.set("AUDIT_ID", invData.auditID);
						newRow.set("RESOURCE_ID", invData.resourceID);
						newRow.set("AUDIT_TIME", System.currentTimeMillis());
						newRow.set("SCAN_STATUS", scanStatus);
						auditDataObject.addRow(newRow);
						invData.setAdditionDataToDO(auditDataObject);
					}
					else{
						ArrayList list = new ArrayList();
						list.add("InvAuditToComputerRel");
						// Replaces the empty WritableDataObject with a sub-DataObject that holds
						// only this row, so just that row is marked for update.
						auditDataObject = auditDO.getDataObject(list, auditRow);
						auditRow.set("AUDIT_TIME", System.currentTimeMillis());
						auditRow.set("SCAN_STATUS", scanStatus);
						auditDataObject.updateRow(auditRow);
						invData.setUpdatationDataToDO(auditDataObject);
					}
				}
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Exception while updating audit details", ex);
			}
		}
	}

	/**
	 *	Populating HW Audit
	 */
	public static synchronized void populateHWAudit(InventoryData invData) throws SyMException {
		// Makes two passes over hwAuditList. The first pass sorts hardware names by
		// OPERATION_TYPE: 1 or 4 count as added and any other value as removed. After retainAll,
		// the removed list keeps only names that appear in both lists. The second pass writes one
		// InvAuditHistory row and one InvHWAuditHistory row per non-empty entry.
		String sourceMethod = "populateHWAudit";
		try {
			if (invData.hwAuditList == null) {
				return;
			}
			JSONObject hash;
			int size = invData.hwAuditList.length();
			DataObject hwAuditEntry = new WritableDataObject();

			ArrayList addedHW = new ArrayList();
			ArrayList removedHW = new ArrayList();

			for (int i = 0; i < size; i++) {
				// Parses a copy of each entry, so this pass leaves the list unchanged; the second
				// pass reads the original objects.
				hash = new JSONObject(invData.hwAuditList.get(i).toString());
				String hwName = hash.getString("HARDWARE_NAME");
				// The cast requires OPERATION_TYPE to be stored as an Integer; any other type
				// throws, and the exception is rethrown as SyMException 1001.
				int operationType = ((Integer) hash.get("OPERATION_TYPE")).intValue();
				if( (operationType == 1) || 
							(operationType == 4) ){
					addedHW.add(hwName);
				} else {
					removedHW.add(hwName);
				}
			}

			// Hardware both added and removed in the same scan
			removedHW.retainAll(addedHW);

			// At this point removedHW holds only names seen in both lists. For example, added [A,
			// B] and removed [B, C] leave removedHW as [B].
			for (int i = 0; i < size; i++) {
				hash = invData.hwAuditList.getJSONObject(i);
				// Empty JSON objects produce no rows.
				if (hash.length() > 0) {
					Row auditRow = new Row("InvAuditHistory");
					auditRow.set("COMPUTER_ID", invData.resourceID);
					auditRow.set("AUDIT_ID", invData.auditID);

					String hwName = hash.getString("HARDWARE_NAME");
					if (!(removedHW.contains(hwName))) {
						auditRow.set("OPERATION_TYPE", (hash.get("OPERATION_TYPE")));
					} else {
						// For a name that was both added and removed, HARDWARE_TYPE 4, 13 or 27
						// keeps the entry's own OPERATION_TYPE, and every other type is recorded
						// as -1.
						if ((Integer.parseInt(hash.get("HARDWARE_TYPE").toString()) == 4
								) || (Integer.parseInt(hash.get("HARDWARE_TYPE").toString()) == 13)
								|| (Integer.parseInt(hash.get("HARDWARE_TYPE").toString()) == 27)) {
							auditRow.set("OPERATION_TYPE", hash.get("OPERATION_TYPE"));
						} else {
							auditRow.set("OPERATION_TYPE", new Integer(-1));
						}
					}

					Row hwHistoryRow = new Row("InvHWAuditHistory");
					// Copies whatever INV_AUDIT_HISTORY_ID the new parent row holds, linking the
					// child row to its InvAuditHistory row in the same DataObject.
					hwHistoryRow.set("INV_AUDIT_HISTORY_ID", auditRow.get("INV_AUDIT_HISTORY_ID"));
					hwHistoryRow.set("HARDWARE_TYPE", hash.get("HARDWARE_TYPE"));
					hwHistoryRow.set("HARDWARE_NAME", hash.get("HARDWARE_NAME"));
					hwHistoryRow.set("MANUFACTURER_NAME", hash.get("MANUFACTURER_NAME"));
					// The description column is filled from the entry's COMPONENT_DESC key, not
					// from a HARDWARE_DESC key.
					hwHistoryRow.set("HARDWARE_DESC", hash.get("COMPONENT_DESC"));
					hwHistoryRow.set("COMPONENT_ID", hash.get("COMPONENT_ID"));
					// HW_DETAILS is optional; when it is absent the column is left unset.
					if (hash.has("HW_DETAILS")) {
						hwHistoryRow.set("HW_DETAILS", hash.get("HW_DETAILS"));
					}
					hwAuditEntry.addRow(auditRow);
					hwAuditEntry.addRow(hwHistoryRow);
				}
			}
			// All rows go out in one DataObject. An empty list still hands over an empty
			// DataObject.
			invData.setAdditionDataToDO(hwAuditEntry);
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while populating hw audit history", ex);
			throw new SyMException(1001, ex);
		}
	}


	/**
	 *	Populating SW Audit
	 */
	public static synchronized void populateSWAudit(InventoryData invData) throws SyMException {
		// Uses the same two-pass pairing as populateHWAudit, but keys on the normalized software
		// name and handles every paired name alike. Entries with SW_FAMILY 3 write no rows, yet
		// they still count when names are paired.
		String sourceMethod = "populateSWAudit";
		try {
			if (invData.swAuditList == null) {
				return;
			}
			JSONObject hash;
			int size = invData.swAuditList.length();
			DataObject swAuditEntry = new WritableDataObject();

			ArrayList installedSW = new ArrayList();
			ArrayList unInstalledSW = new ArrayList();

			for (int i = 0; i < size; i++) {
				hash = new JSONObject(invData.swAuditList.get(i).toString());
				String swName = hash.getString("SOFTWARE_NAME");
				String normalizedSWName = InvSWUtils.getNormalizedSoftwareName(swName); 
				hash.put("NORMALIZED_SOFTWARE_NAME", normalizedSWName);
				// Writes the normalized name back into swAuditList so the second pass can read it.
				// Without this step, getString on NORMALIZED_SOFTWARE_NAME would throw.
				invData.swAuditList.put(i,hash);
				int operationType = ((Integer) hash.get("OPERATION_TYPE")).intValue();
				if( (operationType == 4) || 
							(operationType == 1) ){
					installedSW.add(normalizedSWName);
				} else {
					unInstalledSW.add(normalizedSWName);
				}
			}

			// Software both installed and uninstalled in the same scan
			unInstalledSW.retainAll(installedSW);

			for (int i = 0; i < size; i++) {
				hash = invData.swAuditList.getJSONObject(i);
				if (hash.length() > 0) {
					if (((Integer) hash.get("SW_FAMILY")).intValue() != 3) {
						Row auditRow = new Row("InvAuditHistory");
						auditRow.set("COMPUTER_ID", invData.resourceID);
						auditRow.set("AUDIT_ID", invData.auditID);
						String normalizedSWName = hash.getString("NORMALIZED_SOFTWARE_NAME");
						if (!(unInstalledSW.contains(normalizedSWName))) {
							auditRow.set("OPERATION_TYPE", (Integer) hash.get("OPERATION_TYPE"));
						} else {
							// Unlike hardware, every software name that was both installed and
							// uninstalled is recorded as -1, with no exception for any type.
							auditRow.set("OPERATION_TYPE", new Integer(-1));
						}

						Row swHistoryRow = new Row("InvSWAuditHistory");
						swHistoryRow.set("INV_AUDIT_HISTORY_ID", auditRow.get("INV_AUDIT_HISTORY_ID"));
						// Values are parsed from their string form, so both numbers and numeric
						// strings are accepted; a parse failure becomes SyMException 1001.
						swHistoryRow.set("SOFTWARE_ID", Long.parseLong(hash.get("SOFTWARE_ID").toString()));
						swHistoryRow.set("SW_USAGE_TYPE", Integer.parseInt(hash.get("SW_USAGE_ID").toString()));
						swHistoryRow.set("INSTALLED_DATE", Long.parseLong(hash.get("INSTALLED_DATE").toString()));

						swAuditEntry.addRow(auditRow);
						swAuditEntry.addRow(swHistoryRow);
					}
				}
			}
			invData.setAdditionDataToDO(swAuditEntry);
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex);
			throw new SyMException(1001, ex);
		}
	}

	/**
	 *	Populating Device Audit
	 */
	public static void populateDeviceAudit(InventoryData invData) throws SyMException {
		// Not synchronized, unlike the hardware and software methods. Every Hashtable in
		// deviceAuditList becomes one parent row and one child row, with no pairing of additions
		// and removals.
		String sourceMethod = "populateDeviceAudit";
		try {
			if (invData.deviceAuditList == null) {
				return;
			}
			Hashtable hash;
			int size = invData.deviceAuditList.size();
			DataObject deviceAuditEntry = new WritableDataObject();

			for (int i = 0; i < size; i++) {
				hash = (Hashtable) invData.deviceAuditList.get(i);
				Row auditRow = new Row("InvAuditHistory");
				auditRow.set("COMPUTER_ID", invData.resourceID);
				auditRow.set("AUDIT_ID", invData.auditID);
				auditRow.set("OPERATION_TYPE", (Integer) hash.get("OPERATION_TYPE"));

				Row deviceHistoryRow = new Row("InvDeviceAuditHistory");
				deviceHistoryRow.set("INV_AUDIT_HISTORY_ID", auditRow.get("INV_AUDIT_HISTORY_ID"));
				// The String casts throw ClassCastException if these values are stored as another
				// type, and that exception ends up as SyMException 1001.
				deviceHistoryRow.set("DEVICE_TYPE", (String) hash.get("DEVICE_TYPE"));
				deviceHistoryRow.set("DEVICE_NAME", (String) hash.get("DEVICE_NAME"));
				deviceHistoryRow.set("MANUFACTURER_NAME", (String) hash.get("MANUFACTURER_NAME"));
				deviceHistoryRow.set("COMPONENT_ID", hash.get("COMPONENT_ID"));
				deviceAuditEntry.addRow(auditRow);
				deviceAuditEntry.addRow(deviceHistoryRow);
			}
			invData.setAdditionDataToDO(deviceAuditEntry);
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while populating device audit list", ex);
			throw new SyMException(1001, ex);
		}
	}
	
	public static int getHistoryArchiveCount(boolean isDiffScan) {
        // Returns how many audits a computer may keep before trimming starts. The parameter "10"
        // gives 8 for a difference scan and 9 for a full scan. When the parameter is missing, the
        // default of 10 is used without the difference-scan decrement, so both cases return 9.
        String historyArchive = InvDBUtil.getInvParameter("HISTORY_ARCHIVE_COUNT");
        int archiveCount = 10;
        if (historyArchive != null) {
            // A non-numeric parameter throws NumberFormatException here, and nothing in this class
            // catches it.
            archiveCount = new Integer(historyArchive);
            if (isDiffScan) {
                archiveCount--;
            }
        }
        return archiveCount - 1;
    }

    public static SelectQuery getDeletionHistoryArchiveQuery(ArrayList<Long> rids, int historyCount) {
        // The subquery groups the given computers' history by COMPUTER_ID and keeps only computers
        // with more than historyCount distinct AUDIT_IDs. With historyCount 8, a computer with 9
        // audits qualifies and one with 8 does not. The outer query returns those computers' rows
        // sorted by ascending INV_AUDIT_HISTORY_ID.
        SelectQuery query = new SelectQueryImpl(Table.getTable("InvAuditHistory"));

        Criteria ridCrit = new Criteria(Column.getColumn("InvAuditHistory", "COMPUTER_ID"), rids.toArray(), QueryConstants.IN);
        List sortColumns = new ArrayList();
        sortColumns.add(new SortColumn(Column.getColumn("InvAuditHistory", "INV_AUDIT_HISTORY_ID"), true));

        Column compCol = Column.getColumn("InvAuditHistory", "COMPUTER_ID");
        Column countCol = new Column("InvAuditHistory", "AUDIT_ID").distinct().count();
        Criteria havingCriteria = new Criteria(countCol, historyCount, QueryConstants.GREATER_THAN);

        List groupColList = new ArrayList();
        groupColList.add(compCol);
        GroupByClause groupByClause = new GroupByClause(groupColList, havingCriteria);

        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("InvAuditHistory"));
        subQuery.addSelectColumn(compCol);
        subQuery.addSelectColumn(countCol);
        subQuery.setCriteria(ridCrit);
        subQuery.setGroupByClause(groupByClause);

        DerivedTable dtab = new DerivedTable("auditHistoryAlias", subQuery);

        query.addSelectColumn(Column.getColumn("InvAuditHistory", "INV_AUDIT_HISTORY_ID"));
        query.addSelectColumn(Column.getColumn("InvAuditHistory", "AUDIT_ID"));
        query.addSelectColumn(Column.getColumn("InvAuditHistory", "COMPUTER_ID"));

        query.setCriteria(ridCrit);
        query.addSortColumns(sortColumns);

        // The inner join on the derived table drops every computer that failed the HAVING test.
        query.addJoin(new Join(Table.getTable("InvAuditHistory"), dtab, new String[]{"COMPUTER_ID"}, new String[]{"COMPUTER_ID"}, Join.INNER_JOIN));
        return query;
    }

    public void deleteHistoryArchive(ArrayList<Long> rids, int historyCount) {
        // For each computer, takes the first row the query returned and pairs its AUDIT_ID with
        // that COMPUTER_ID. Only one audit per computer is chosen per call. Any exception is
        // logged and swallowed, and then nothing is queued.
        String sourceMethod = "deleteHistoryArchive";
        try {
            // Used only to check whether any computer matched.
            ArrayList auditIDList = new ArrayList();
            Criteria delCrit = null;
            DataObject dobj = SyMUtil.getPersistence().get(getDeletionHistoryArchiveQuery(rids, historyCount));

            // Oldest audit of each resource exceeding the archive count
            for (Long rid : rids) {
                Criteria criteria = new Criteria(Column.getColumn("InvAuditHistory", "COMPUTER_ID"), rid, QueryConstants.EQUAL);
                Row row = dobj.getRow("InvAuditHistory", criteria);
                if (row != null) {
                    auditIDList.add(row.get("AUDIT_ID"));
                    Criteria pairCrit = criteria.and(new Criteria(Column.getColumn("InvAuditHistory", "AUDIT_ID"), row.get("AUDIT_ID"), QueryConstants.EQUAL));
                    delCrit = (delCrit == null) ? pairCrit : delCrit.or(pairCrit);
                }
            }
            DeleteQuery deleteQuery = new DeleteQueryImpl("InvAuditHistory");
            // When nothing matched, no DeleteQuery is queued, so a delete without criteria never
            // reaches the store.
            if (auditIDList.size() > 0) {
                // The criteria pair each listed AUDIT_ID with its COMPUTER_ID, so only that
                // computer's history rows for the audit are matched.
                deleteQuery.setCriteria(delCrit);
                processedScanDataStore.deleteQueryArrayList.add(deleteQuery);
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occured while deleting audit history", e);
        }
    }
    
    public void populateAuditData(ArrayList<InventoryData> invDataList) throws SyMException, DataAccessException {
        String sourceMethod = "populateAuditData";
        // applicableList takes every valid computer, even one without audit lists, and each of
        // these gets an InvAuditToComputerRel row at the end.
        ArrayList applicableList = new ArrayList();
        ArrayList<Long> fullScanRidList = new ArrayList<Long>();
        ArrayList<Long> diffScanRidList = new ArrayList<Long>();
        for (InventoryData invData : invDataList) {
            try {
                if (invData.isValidData()) {
                    applicableList.add(invData.resourceID);
                    // History and trimming apply only to scans that are not first scans and have a
                    // non-empty software or hardware list; a device list alone does not qualify.
                    if (((invData.swAuditList != null && invData.swAuditList.length() > 0) || (invData.hwAuditList != null && invData.hwAuditList.length() > 0))) {
                        if(!invData.isFirstScan) {
							// When isHistoryNeeded is false, no rows are built, but the computer
							// is still added to a trimming list.
							if (invData.isHistoryNeeded) {
								populateHWAudit(invData);
								populateSWAudit(invData);
								populateDeviceAudit(invData);

							}
							if (invData.isDiffScan) {
							// Store resource for which Difference scan had been processed in a separate ArrayList, so that we could archive least number of records from InvAuditHistory
								diffScanRidList.add(invData.resourceID);
							}
                            else {
                                fullScanRidList.add(invData.resourceID);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while updating audit settings for " + invData.computerName, e);
                // The computer stays in applicableList after a failure, so its relation row is
                // still written.
                invData.errorCode = 2000L;
                invData.failureMsg = "Problem in populating os data";

            }
        }
        // Archive should record for least number of records
        deleteHistoryArchive(diffScanRidList, getHistoryArchiveCount(true));
        // Difference-scan computers are trimmed with a limit one lower than full-scan computers,
        // provided the archive parameter is set.
        deleteHistoryArchive(fullScanRidList, getHistoryArchiveCount(false));
        DataObject invAuditDO = getInvAuditDO(applicableList);
        // Every valid computer is stamped with scan status 2.
        updateAuditToComputerRel(invAuditDO,invDataList,applicableList,new Integer(2));
    }
	
}
