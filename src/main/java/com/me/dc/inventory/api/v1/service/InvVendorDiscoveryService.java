/*
 * Runs vendor discovery queries built by InvAutoSoftGroupUtil and records each found vendor in
 * SCVendorDiscovery. The no-argument entry point pages through the discovery query in batches of
 * 5000 until a batch yields fewer vendors than the limit. It then runs a second pass limited to
 * vendors whose UPDATED_TIME is later than the LAST_VENDOR_UPDATE_TIME parameter. Both passes go
 * through updateVendorDiscovery, which runs the query once per comparator value, collects distinct
 * vendor IDs and names, and then inserts new discovery rows or stamps existing ones.
 */
package com.me.dc.inventory.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.inventory.core.InvAutoSoftGroupUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Service class for API used by Auto Software Grouping
 */
public class InvVendorDiscoveryService {
	private static Logger logger = Logger.getLogger("SoftwareGroupLogger");
	private static String sourceClass = "InvVendorDiscoveryService";

	public Set<Long> executeVendorDiscoveryWithAutoTime(Integer offset, Integer limit) throws Exception {
		SelectQuery vendorDiscoveryQuery = InvAutoSoftGroupUtil.getVendorDiscoveryQueryWithAutoTime(offset, limit);
		return updateVendorDiscovery(vendorDiscoveryQuery);
	}

	/**
	 * The caller's criteria is ANDed in front of the query's own criteria, so only rows matching
	 * both are discovered; isFirstTime goes to the query builder.
	 */
	public Set<Long> executeVendorDiscoveryWithAutoTime(Integer offset, Integer limit, boolean isFirstTime, Criteria criteria) throws Exception {
		SelectQuery vendorDiscoveryQuery = InvAutoSoftGroupUtil.getVendorDiscoveryQueryWithAutoTime(offset, limit, isFirstTime);
		Criteria existingCriteria = vendorDiscoveryQuery.getCriteria();
		vendorDiscoveryQuery.setCriteria(criteria.and(existingCriteria));
		return updateVendorDiscovery(vendorDiscoveryQuery);
	}

	public void executeVendorDiscoveryWithAutoTime() throws Exception {
		String sourceMethod = "executeVendorDiscoveryWithAutoTime";
		Integer limit = 5000;
		Integer manuCount = InvAutoSoftGroupUtil.getManufacturerCount();
		SyMLogger.info(logger, sourceClass, sourceMethod, "Total InvManufacturer count to be processed is " + manuCount.toString());
		Integer offset = 0;
		// manuCount only decides whether the loop starts and is not changed inside it, so the loop
		// ends only through the break below.
		while (manuCount > 0) {
			Set<Long> discovered = executeVendorDiscoveryWithAutoTime(offset, limit);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Vendor Discovery offset: {0}", new Object[]{offset});
			int size = discovered.size();
			// The size checked is the number of distinct vendors found, not raw rows. For example,
			// batches yielding 5000, 5000 and 1200 stop after offset 10000.
			if (size < limit) {
				break;
			}
			offset += limit;
		}
		SyMLogger.info(logger, sourceClass, sourceMethod, "***********InvVendorDiscoveryTask for updated vendor started.***********");
		executeUpdatedVendorDiscovery(limit);
		SyMLogger.info(logger, sourceClass, sourceMethod, "***********InvVendorDiscoveryTask for updated vendor ended.***********");
	}

	private void executeUpdatedVendorDiscovery(Integer limit) throws Exception {
		String sourceMethod = "executeUpdatedVendorDiscovery";

		String updatedTimeString = SyMUtil.getSyMParameter("LAST_VENDOR_UPDATE_TIME");
		SyMLogger.info(logger,sourceClass,sourceMethod,"LAST_VENDOR_UPDATE_TIME : " +updatedTimeString);

		// A missing parameter becomes -1, which skips this pass entirely. A non-numeric value
		// makes Long.valueOf throw NumberFormatException.
		Long last_vendor_update_time = updatedTimeString == null ? (long) -1 : Long.valueOf(updatedTimeString);
		if (last_vendor_update_time != -1) {
			Criteria crawlerTimeCriteria = new Criteria(Column.getColumn("SCVendor", "UPDATED_TIME"), last_vendor_update_time, QueryConstants.GREATER_THAN);
			List updatedVendorList = InvAutoSoftGroupUtil.getEligibleVendors(crawlerTimeCriteria);
			int size = updatedVendorList.size();
			// If no vendor is eligible, size is 0 and the loop below never runs.
			Criteria updatedVendorCriteria = new Criteria(Column.getColumn("SCVendorSearchValue", "VENDOR_ID"), updatedVendorList.toArray(), QueryConstants.IN);
			Integer offset = 0;
			while (size > 0) {
				Set<Long> discovered = executeVendorDiscoveryWithAutoTime(offset, limit, true, updatedVendorCriteria);
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Vendor Discovery offset: {0}", new Object[]{offset});
				// The pass stops when fewer than limit vendors were eligible or a batch found
				// fewer than limit. For example, 300 updated vendors give a single batch at offset
				// 0.
				if (size < limit || discovered.size() < limit) {
					break;
				}
				offset += limit;
			}
			// This count is the number of eligible updated vendors, not the number discovered.
			SyMLogger.info(logger, sourceClass, sourceMethod, "Count of UnDiscovered Vendors updated in crawler is {0}", new Object[]{size});
		}
	}

	private Set<Long> updateVendorDiscovery(SelectQuery vendorDiscoveryQuery) throws Exception {
		HashMap<Long, String> vendorMap = new HashMap<>();
		String sourceMethod = "updateVendorDiscovery";
		Set<Long> distinctVendorList = new HashSet<>();
		// The comparator values are queried in this order, and results from all three are merged
		// into one set.
		List<Integer> comparatorList = new ArrayList<>();
		comparatorList.add(0);
		comparatorList.add(10);
		comparatorList.add(2);

		Criteria criteria = vendorDiscoveryQuery.getCriteria();

		for (Integer comparator : comparatorList) {
			Criteria operatorCriteria = new Criteria(Column.getColumn("SCVendorSearchValue", "COMPARATOR"), comparator, QueryConstants.EQUAL);
			// Each comparator filter is ANDed onto the saved original criteria rather than onto
			// the previous filter.
			vendorDiscoveryQuery.setCriteria(operatorCriteria.and(criteria));
			DMDataSetWrapper dataSetWrapper = DMDataSetWrapper.executeQuery(vendorDiscoveryQuery);
			// Restoring the original criteria keeps filters from stacking across iterations and
			// leaves the caller's query as it was passed in.
			vendorDiscoveryQuery.setCriteria(criteria);
			while (dataSetWrapper.next()) {
				Long vendorID = (Long) dataSetWrapper.getValue("VENDOR_ID");
				String vendorName = (String) dataSetWrapper.getValue("VENDOR_NAME");
				// The set drops duplicate IDs across comparators; the map keeps the last name read
				// for each vendor.
				distinctVendorList.add(vendorID);
				vendorMap.put(vendorID, vendorName);
			}
			if (!distinctVendorList.isEmpty()) {
				// The logged size is cumulative across the comparators run so far.
				SyMLogger.info(logger, sourceClass, sourceMethod, "Total Vendor Discovered : {0} upto comparator: {1}", new Object[]{distinctVendorList.size(), comparator});
			}
		}
		if (!distinctVendorList.isEmpty()) {
			Criteria discoveryINCriteria = new Criteria(Column.getColumn("SCVendorDiscovery", "VENDOR_ID"), distinctVendorList.toArray(), QueryConstants.IN);

			// All existing discovery rows for the collected vendors are read at once, and each
			// vendor is then looked up in this in-memory object.
			DataObject vendorDiscoverDO = SyMUtil.getPersistence().get("SCVendorDiscovery", discoveryINCriteria);
			Row discoveryRow;
			int newVendorCount = 0;
			int updateVendorCount = 0;
			for (Long vendorID : distinctVendorList) {
				Criteria vendorCriteria = new Criteria(Column.getColumn("SCVendorDiscovery", "VENDOR_ID"), vendorID, QueryConstants.EQUAL);
				discoveryRow = vendorDiscoverDO.getRow("SCVendorDiscovery", vendorCriteria);
				long currentTime = System.currentTimeMillis();
				// For a known vendor, only LAST_DISCOVER_TIME is refreshed. A new vendor gets the
				// same time as both its first and last discovery time.
				if (discoveryRow != null) {
					discoveryRow.set("LAST_DISCOVER_TIME", currentTime);
					vendorDiscoverDO.updateRow(discoveryRow);
					updateVendorCount++;
				} else {
					discoveryRow = new Row("SCVendorDiscovery");
					discoveryRow.set("VENDOR_ID", vendorID);
					discoveryRow.set("VENDOR_NAME", vendorMap.get(vendorID));
					discoveryRow.set("FIRST_DISCOVER_TIME", currentTime);
					discoveryRow.set("LAST_DISCOVER_TIME", currentTime);
					vendorDiscoverDO.addRow(discoveryRow);
					newVendorCount++;
				}
			}
			SyMLogger.info(logger, sourceClass, sourceMethod, "Updated Vendor discovery count : {0}", new Object[]{updateVendorCount});
			SyMLogger.info(logger, sourceClass, sourceMethod, "Newly added Vendor discovery count : {0}", new Object[]{newVendorCount});
			// A single persistence update writes all the added and modified rows together.
			SyMUtil.getPersistence().update(vendorDiscoverDO);
		}
		SyMLogger.debug(logger, sourceClass, sourceMethod, "Vendor discovered List : {0}", new Object[]{distinctVendorList});
		// Callers use the size of this set to decide whether to fetch the next page.
		return distinctVendorList;
	}
}
