/*
 * Records each applied license as one row of the LicenseHistory table and reads that table back to
 * build tracking strings. addLicenseHistoryDetails writes the row, with getEndPointCountDetails
 * packing the license counts into a JSON string for the ENDPOINTS column. The three readers query
 * the same table independently: one lists every applied license, one builds a time-ordered product
 * chain, and one returns the ENDPOINTS value of the first row after sorting on APPLIED_TIME. The
 * static methods share only the logger and the table, and most failures are logged rather than
 * thrown.
 */
package com.me.devicemanagement.onpremise.server.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.license.License;
import com.me.devicemanagement.framework.server.license.LicenseEvent;
import com.me.devicemanagement.framework.server.util.ProductCodeMapping;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class LicenseHistory {
	private static final Logger LOGGER = Logger.getLogger("LicenseLogger");

	/**
	 * Exactly one row is inserted per call, stamped with the current clock time. EXPIRY_DATE holds
	 * the AMS expiry for an AMS renewal and the product expiry otherwise. Unboxing a null AMS flag
	 * throws inside the try, and any exception is logged at SEVERE and not rethrown, so the caller
	 * is never told that nothing was stored.
	 */
	public static void addLicenseHistoryDetails(LicenseEvent licenseEvent) {
		try {
			License newLicense = licenseEvent.getNewLicenseObject();
			WritableDataObject idObject = new WritableDataObject();
			Boolean isAMSRenewal = licenseEvent.getAMSRenewal();
			Row row = new Row("LicenseHistory");
			row.set("LICENSE_ID", newLicense.getLicenseId());
			row.set("APPLIED_TIME", System.currentTimeMillis());
			row.set("IS_AMS", isAMSRenewal);
			row.set("EXPIRY_DATE", isAMSRenewal ? newLicense.getAMSExpiryDate() : newLicense.getProductExpiryDate());
			row.set("PRODUCT",  newLicense.getProductName());
			row.set("EDITION", newLicense.getProductType());
			row.set("ENDPOINTS", getEndPointCountDetails(newLicense));
			row.set("VERSION", newLicense.getEmsLicenseversion());
			idObject.addRow(row);
			DataAccess.add(idObject);
			LOGGER.log(Level.INFO, "New license details..." + row.getAsJSON());
		} catch (Exception exc) {
			LOGGER.log(Level.SEVERE, "Error while adding the license history details on LicenseHistory table :" + exc);
		}
	}

	/**
	 * Returns a JSON string such as {"endpoints":…,"servers":…,"mobiles":…,"computers":…}. The two
	 * OS deployment keys are added only when the module properties map has an "OSDeployer" entry,
	 * and their values are copied as property strings.
	 */
	private static String getEndPointCountDetails(License newLicense) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("endpoints", newLicense.getEndpointCount());
		jsonObject.put("servers", newLicense.getServerCount());
		jsonObject.put("mobiles", newLicense.getMobileCount());
		jsonObject.put("computers", newLicense.getComputerCount());
		Properties osdProps = (Properties)newLicense.getModulePropertiesMap().get("OSDeployer");
		if(osdProps != null){
			jsonObject.put("osdComputers",(osdProps.getProperty("NumberOfWorkstationMachines")));
			jsonObject.put("osdServers",(osdProps.getProperty("NumberOfServerMachines")));
		}
		return jsonObject.toString();
	}

	/**
	 * Returns a JSON array of all rows with their id removed, leaving applied time, AMS flag,
	 * product, edition and version. The query has no sort column, so rows appear in whatever order
	 * the query returns them.
	 */
	public static String getLicenseHistoryForMETrack() {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("LicenseHistory"));
			query.addSelectColumn(Column.getColumn("LicenseHistory", "ID"));
			query.addSelectColumn(Column.getColumn("LicenseHistory", "APPLIED_TIME"));
			query.addSelectColumn(Column.getColumn("LicenseHistory", "IS_AMS"));
			query.addSelectColumn(Column.getColumn("LicenseHistory", "PRODUCT"));
			query.addSelectColumn(Column.getColumn("LicenseHistory", "EDITION"));
			query.addSelectColumn(Column.getColumn("LicenseHistory", "VERSION"));
			DataObject dataObject = DataAccess.get(query);
			JSONArray licenseHistoryArray = new JSONArray();
			Iterator rows = dataObject.getRows("LicenseHistory");
			rows.forEachRemaining(row -> {
				JSONObject jsonObj = ((Row) row).getAsJSON();
				jsonObj.remove("id");
				licenseHistoryArray.put(jsonObj);
			});
			LOGGER.log(Level.INFO, "METracking license history details : " + licenseHistoryArray);
			// An empty table yields null instead of "[]", as does any exception.
			if(licenseHistoryArray != null && licenseHistoryArray.length() > 0) {
				return licenseHistoryArray.toString();
			}
		} catch (Exception exc) {
			LOGGER.log(Level.SEVERE, "Error while get all the license details from LicenseHistory" + exc);
		}
		return null;
	}

	/**
	 * Returns "" unless the rows map to at least two distinct product codes. Rows for codes X, Y,
	 * X applied in that order give a set of size 2 and the value "X (…) -> Y (…) -> X (…)". Two
	 * rows with the same APPLIED_TIME keep only the later-iterated entry, because TreeMap.put
	 * overwrites.
	 */
	public static String getSeamlessMigrationMETrack() {
		String data = "";
		try {
			TreeMap<Long, String> tmap=new TreeMap<Long, String>(); //To keep the products ordered by applied time
			SelectQuery query = new SelectQueryImpl(Table.getTable("LicenseHistory"));
			query.addSelectColumn(Column.getColumn("LicenseHistory", "ID"));
			query.addSelectColumn(Column.getColumn("LicenseHistory", "APPLIED_TIME"));
			query.addSelectColumn(Column.getColumn("LicenseHistory", "PRODUCT"));
			DataObject dataObject = DataAccess.get(query);
			if (dataObject != null && !dataObject.isEmpty()) {
				Iterator rows = dataObject.getRows("LicenseHistory");
				Set<String> productCodeSet = new HashSet<String>();
				rows.forEachRemaining(row -> {
					Row licRow = ((Row) row);
					String productCode = ProductCodeMapping.getSingleProductCode((String)licRow.getString("PRODUCT"));
					Long appliedTime = (Long)licRow.getLong("APPLIED_TIME");
					productCodeSet.add(productCode);
					// A new formatter is created per row and uses the default time zone, with Z
					// appending a numeric offset.
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ssZ");
					String dateTime = " (" + simpleDateFormat.format(new Date(appliedTime)) + ")";
					tmap.put(appliedTime, productCode + dateTime);
				});
				if(productCodeSet.size() > 1) {
					JSONObject licMigrationDetails = new JSONObject();
					licMigrationDetails.put("SeamlessMigrated", String.join(" -> ", tmap.values()));
					data = licMigrationDetails.toString();
				}
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while constructing the license migration METrack data " + e);
		}
		return data;
	}

    /**
     * Returns the stored ENDPOINTS JSON string from the first row of a query sorted on
     * APPLIED_TIME with the ascending flag false. Only DataAccessException is caught and gives
     * null; other exceptions propagate to the caller.
     */
    public static String getLatestEndPointCount() {
		String endPoints = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("LicenseHistory"));
			query.addSelectColumn(Column.getColumn("LicenseHistory", "ENDPOINTS"));
			query.addSelectColumn(Column.getColumn("LicenseHistory", "ID"));
			query.addSortColumn(new SortColumn("LicenseHistory","APPLIED_TIME",false,false));
			Row row = DataAccess.get(query).getFirstRow("LicenseHistory");
			endPoints = row.get("ENDPOINTS").toString();
			} catch (DataAccessException e) {
				LOGGER.log(Level.WARNING, "Exception while getting endpoints count from licensehistory table",e);
		}
		return endPoints;
	}
}
