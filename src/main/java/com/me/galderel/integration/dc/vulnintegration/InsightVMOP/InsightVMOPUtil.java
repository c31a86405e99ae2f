/*
 * Pulls asset and vulnerability rows from an InsightVM on-premise reporting database and mirrors
 * them into the TenableIOAsset tables and related vulnerability tables through
 * VulnIntegrationUtil. performInsightVMOPAssetVulnSynchronization validates the credentials and
 * hands off to InsightVMOPAPIUtil. That class uses generateExportQuery to page through the data
 * and addUpdateInsightVMOPData to store each page. On incremental runs it also calls
 * deleteRemovedAssets. The integration parameter insightVMOPLatestScanTime is the shared state:
 * each page raises it to the newest discovery time seen, asset cleanup compares against it, and at
 * the end it is copied into InsightVMOPLastAssetVulnExportTime, the start point for the next run.
 */
package com.me.galderel.integration.dc.vulnintegration.InsightVMOP;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.integration.core.vulnintegration.VulnIntegrationUtil;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;

import java.net.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InsightVMOPUtil {

	private static final Logger logger = Logger.getLogger("ThreatScannerIntegrationLogger");

	/**
	 * Returns a fresh instance on every call; the class keeps no instance state, so callers need
	 * not share one.
	 */
	public static InsightVMOPUtil getInstance() {
		return new InsightVMOPUtil();

	}

	/**
	 * Any response code other than 200 ends the run with an exception. Codes 525, 403, 401 and 408
	 * first store a numeric error code in the tenableIOSyncErrorCode parameter. Other codes throw
	 * without storing one.
	 */
	public void performInsightVMOPAssetVulnSynchronization(String userPass, String TFAKey) throws Exception {
		try {
			InsightVMOPAPIUtil insightVMOPAPIUtil = new InsightVMOPAPIUtil();

			String baseUrl = SolutionUtil.getInstance().getIntegrationParamsValue("threatScannerBaseUrl");
			int code = insightVMOPAPIUtil.validateInsightVMOPCredentials(userPass, TFAKey, baseUrl);
			if (code == 200) {

				// get Last Discovered Time of assets and vulnerabilities

				long lastExportTime = 0l;
				String lastSyncTime = SolutionUtil.getInstance().getIntegrationParamsValue("InsightVMOPLastAssetVulnExportTime");
				if (lastSyncTime != null && !lastSyncTime.isEmpty()) {
					lastExportTime = Long.parseLong(lastSyncTime);
				}
				Proxy proxy = VulnIntegrationUtil.getInstance().getProxyDetails(baseUrl);
				insightVMOPAPIUtil.exportDataFromAPI(lastExportTime, userPass, TFAKey,proxy);

				// Removed-asset cleanup only runs on incremental syncs; after a full export the
				// table holds only what was just exported.
				if (lastExportTime != 0l) {
					insightVMOPAPIUtil.deleteRemovedAssets(userPass, TFAKey,proxy);
				}

				// By now the export pages have raised insightVMOPLatestScanTime to the newest
				// last-discovered time. Storing it as the last export time makes the next run
				// fetch only assets assessed at or after that moment.
				String latestDiscoveredTimeString = SolutionUtil.getInstance().getIntegrationParamsValue("insightVMOPLatestScanTime");
				SolutionUtil.getInstance().updateIntegrationParameter("InsightVMOPLastAssetVulnExportTime", latestDiscoveredTimeString);

			} else if (code == 525) {
				logger.log(Level.WARNING, "Exception occurred while calling InsightVMOP Validation API Response code: " + code);
				SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode", String.valueOf(110055));
				throw new Exception("Certificate not trusted");
			} else if (code == 403) {
				logger.log(Level.WARNING, "Exception occurred while calling InsightVMOP Validation API Response code: " + code);
				SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode", String.valueOf(110063));
				throw new Exception("No permission to atleast single asset");
			} else if (code == 401) {
				logger.log(Level.WARNING, "Exception occurred while calling InsightVMOP Validation API Response code: " + code);
				SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode", String.valueOf(110052));
				throw new Exception("Tenable API Authentication failed");
			} else if (code == 408) {
				logger.log(Level.WARNING, "Exception occurred while calling InsightVMOP Validation API Response code: " + code);
				SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode", String.valueOf(110056));
				throw new Exception("Sever not reachable");
			}

			else {
				throw new Exception();
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while performInsightVMOPAssetVulnSynchronization");//No I18N
			throw e;

		}

	}

	/**
	 * Builds one page of the export SQL. The LIMIT/OFFSET sits inside the dim_asset subquery, so a
	 * page covers up to N assets and all their vulnerability rows, not N result rows. Literal
	 * '|$|' columns separate the fields that addUpdateInsightVMOPData later splits on.
	 */
	public String generateExportQuery(Long lastExportTime, int offsetStep) throws Exception {
		try {
			String assetSelectColumn = "select 'DCROW' as RowDelimeter,assets.asset_id as ASSET_ID," + "'|$|', dos.name AS OS_NAME, " + "'|$|'," + "assets.ip_address AS IP, " + "'|$|', assets.host_name AS HOST_NAME, " + "'|$|', assets.mac_address AS MAC_ADDRESSES, "
							  + "'|$|', factasset.fd AS FIRST_DISCOVERED, " + "'|$|'," + "factasset.ld  AS LAST_DISCOVERED," + "'|$|',fav.most_recently_discovered,'|$|',";
			String vulnSelectColumn = "dvuln.vulnerability_id," + "'|$|',dvuln.title," + "'|$|', dvuln.description," + "'|$|', dvuln.severity," + "'|$|', dvuln.cvss_v2_score," + "'|$|', dvuln.cvss_v3_score," + "'|$|',dvuln.riskscore," + "'|$|', dvuln.date_published,"
									  + "'|$|', dvuln.date_modified," + "'|$|',refvuln.sources," + "'|$|',dvuln.nexpose_id";
			String startquery1 = " from dim_asset assets inner join (";
			String critQuery = "select asset_id as assetid,last_assessed_for_vulnerabilities as fd, last_assessed_for_vulnerabilities as ld from dim_asset";
			String critCond = " where last_assessed_for_vulnerabilities >= ";
			// On a full export the page size parameter is seeded with 150 only if it is not
			// already present; an existing value is kept.
			if (lastExportTime == 0l) {
				if (!SolutionUtil.getInstance().getIntegrationParams("threatScannerVulnAssetRelSize")) {
					SolutionUtil.getInstance().updateIntegrationParameter("threatScannerVulnAssetRelSize", "150");
				}

			} else {
				Date date = new Date(lastExportTime);
				// The epoch-millisecond start time is rendered in the JVM's default time zone with
				// millisecond precision. The inclusive >= filter means assets assessed exactly at
				// the previous latest time are fetched again.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				String formattedDate = sdf.format(date);
				critCond = critCond + "'" + formattedDate + "'";
				critQuery = critQuery + critCond;
			}

			String offsetSize = SolutionUtil.getInstance().getIntegrationParamsValue("threatScannerVulnAssetRelSize");
			// offsetStep arrives as a page number and becomes a row offset. For example, with a
			// page size of 150, page 2 gives LIMIT 150 OFFSET 300.
			offsetStep = offsetStep * Integer.parseInt(offsetSize);
			// Ordering by assetid keeps paging stable, so successive offsets neither skip nor
			// repeat assets.
			String limtString = " ORDER BY assetid " + "LIMIT " + offsetSize + " " + "OFFSET " + offsetStep;

			String endQuery = ") factasset on factasset.assetid = assets.asset_id " + "inner join dim_operating_system dos on  assets .operating_system_id = dos.operating_system_id "
							  + "inner join fact_asset_vulnerability_age fav on fav.asset_id = assets.asset_id "
							  + "inner join dim_vulnerability dvuln on fav.vulnerability_id = dvuln.vulnerability_id "
							  + "left join (select vulnerability_id,(string_agg(DISTINCT reference,',')) as sources "
							  + "FROM dim_vulnerability_reference where source in ('CVE','MSKB') group by vulnerability_id) refvuln on dvuln.vulnerability_id = refvuln.vulnerability_id";
			String assetQuery = assetSelectColumn + vulnSelectColumn + startquery1 + critQuery + limtString + endQuery;
			return assetQuery;

		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in generateExportQuery method");//No I18N
			throw e;

		}
	}

	/**
	 * Turns one page of export rows into asset, vulnerability and asset-to-vulnerability records.
	 * vulnsPKMap is owned by the caller and survives across pages, so a vulnerability already seen
	 * on an earlier page is not added again. assetsPKMap is local and only removes duplicate
	 * assets within this page.
	 */
	public void addUpdateInsightVMOPData(String[] dataList, long lastExportTime, HashMap<Object, Long> vulnsPKMap) throws Exception {

		try {

			String latestDiscoveredTimeString = SolutionUtil.getInstance().getIntegrationParamsValue("insightVMOPLatestScanTime");
			long latestDiscoveredTime = 0L;
			if (latestDiscoveredTimeString != null && !latestDiscoveredTimeString.isEmpty()) {
				latestDiscoveredTime = Long.parseLong(latestDiscoveredTimeString);
			}

			ArrayList<HashMap<String, Object>> vulnDetailsList = new ArrayList<HashMap<String, Object>>();
			ArrayList<HashMap<String, Object>> assetDetailsList = new ArrayList<HashMap<String, Object>>();
			ArrayList<Object> assetIdDOList = new ArrayList<>();
			ArrayList<Object> newAssetsList = new ArrayList<>();
			ArrayList<Object> newVulnsList = new ArrayList<>();
			ArrayList<Object> vulnIdDOList = new ArrayList<>();
			ArrayList<HashMap<String, Object>> vulnToAssetList = new ArrayList<HashMap<String, Object>>();
			HashMap<Object, Long> assetsPKMap = new HashMap<>();

			int length = dataList.length;

			// Element 0 of dataList is skipped; only elements from index 1 on are parsed as rows.
			for (int rows = 1; rows < length; rows++) {
				// Check for Asset
				HashMap<String, Object> vulnToAssetMap = new HashMap<String, Object>();
				// The pattern matches the ',|$|,' separators from the export query. The resulting
				// fields are: 0 asset id, 1 OS, 2 IP, 3 host, 4 MAC, 5 and 6 assessment times, 7
				// most recently discovered, 8 vulnerability id, 9 to 16 vulnerability fields, 17
				// CVE/MSKB sources, 18 nexpose id.
				String[] row = dataList[rows].split(",\\|\\$\\|,") ;

				//ASSET ID
				String assetId = row[0];
				if (!assetsPKMap.containsKey(assetId)) {
					assetIdDOList.add(row[0]);
					HashMap<String, Object> assetDetail = getAssetDetails(row);
					// The 0L value acts as a seen-marker here; only key presence is checked in
					// this method.
					assetsPKMap.put(assetId, 0L);
					assetDetailsList.add(assetDetail);
				}

				Long vulnId = Long.parseLong(row[8]);

				if (!vulnsPKMap.containsKey(vulnId)) {
					vulnIdDOList.add(vulnId);
					HashMap<String, Object> vulnDetail = getVulnDetails(row);
					vulnsPKMap.put(vulnId, 0L);
					vulnDetailsList.add(vulnDetail);
				}


				vulnToAssetMap.put("assetId", assetId);
				vulnToAssetMap.put("vulnID", vulnId);
				Long lastDiscovered = DateTimeUtil.dateInLong(row[7], "yyyy-MM-dd HH:mm:ss.SSS");
				vulnToAssetMap.put("lastSeen", lastDiscovered);
				vulnToAssetMap.put("state", "OPEN");

				vulnToAssetList.add(vulnToAssetMap);

				// Keeps a running maximum seeded from the stored value. For example, with a stored
				// 1000 and rows at 900 and 1500, the value saved afterwards is 1500.
				if(latestDiscoveredTime<lastDiscovered) {
					latestDiscoveredTime=lastDiscovered;
				}

			}

			// update latest discovered time
			SolutionUtil.getInstance().updateIntegrationParameter("insightVMOPLatestScanTime", String.valueOf(latestDiscoveredTime));

			// On incremental runs existing records are updated by id. The old vulnerability
			// relations of every asset in this page are then deleted before new ones are added, so
			// each asset's relations reflect only its latest export.
			if (lastExportTime != 0L) {

				DataObject assetDO = VulnIntegrationUtil.getInstance().updateAssetData(assetDetailsList, assetIdDOList, newAssetsList, Boolean.FALSE);
				DataObject vulnDO = VulnIntegrationUtil.getInstance().updateVulnData(vulnDetailsList, vulnIdDOList, "PLUGINID", newVulnsList);

				ArrayList<Long> assetUVHList = VulnIntegrationUtil.getInstance().getUVHValuesofAssets(assetDO, assetsPKMap);
				VulnIntegrationUtil.getInstance().deleteAssetsinVulnToAssetRel(assetUVHList);

				VulnIntegrationUtil.getInstance().addAssetToVulnData(assetDO, vulnDO, vulnToAssetList, vulnsPKMap, assetsPKMap, "PLUGINID");

			} else {
				DataObject assetDO = VulnIntegrationUtil.getInstance().addAssetData(assetDetailsList);
				DataObject vulnDO = VulnIntegrationUtil.getInstance().addVulnData(vulnDetailsList);
				VulnIntegrationUtil.getInstance().addAssetToVulnData(assetDO, vulnDO, vulnToAssetList, vulnsPKMap, assetsPKMap, "PLUGINID");
			}

		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in addUpdateInsightVMOPData");//No I18N
			throw e;

		}
	}

	/**
	 * Maps fields 0 to 6 of a split row to asset columns. Fields 5 and 6 both come from
	 * last_assessed_for_vulnerabilities, so CREATED_TIME and LAST_SCAN_TIME receive the same
	 * value.
	 */
	private HashMap<String, Object> getAssetDetails(String[] assetDetails) throws Exception {

		HashMap<String, Object> assetDetail = new HashMap<String, Object>();
		try {

			assetDetail.put("ASSET_ID", assetDetails[0]);//No I18N
			assetDetail.put("OS_NAME", assetDetails[1]);//No I18N
			assetDetail.put("IP_ADDRESS", assetDetails[2]);//No I18N

			String hostName = assetDetails[3];
			if(hostName!=null) {
				// HOST_NAME keeps only the first dot-separated label, while FQDN keeps the full
				// name. For example, "web01.corp.local" gives "web01".
				assetDetail.put("HOST_NAME", assetDetails[3].split("\\.")[0]);//No I18N
			}
			else {
				assetDetail.put("HOST_NAME", "");
			}
			assetDetail.put("FQDN", assetDetails[3]);//No I18N
			assetDetail.put("MAC_ADDRESS", assetDetails[4]);//No I18N

			assetDetail.put("CREATED_TIME", DateTimeUtil.dateInLong(assetDetails[5], "yyyy-MM-dd HH:mm:ss.SSS"));//No I18N
			assetDetail.put("LAST_SCAN_TIME", DateTimeUtil.dateInLong(assetDetails[6], "yyyy-MM-dd HH:mm:ss.SSS"));//No I18N
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occurred in getAssetDetails");//No I18N
			throw e;
		}

		return assetDetail;

	}

	/**
	 * Maps fields 8 to 18 of a split row to vulnerability columns, keyed by PLUGINID. Columns with
	 * no counterpart in the export are filled with empty strings or 0.0f.
	 */
	private HashMap<String, Object> getVulnDetails(String[] vulnDetails) throws Exception {

		HashMap<String, Object> vulnDetail = new HashMap<String, Object>();
		try {

			vulnDetail.put("PLUGINID", Long.parseLong(vulnDetails[8]));
			String name = vulnDetails[9];
			// Strips at most one leading and one trailing double quote from the title. For
			// example, "\"Foo, bar\"" becomes Foo, bar.
			if(name.startsWith("\"")) {
				name = name.substring(1);
			}
			if(name.endsWith("\"")) {
				name = name.substring(0, name.length()-1);
			}
			vulnDetail.put("NAME", name);
			vulnDetail.put("CUSTOM_COLUMN_1", null);
			vulnDetail.put("OUTPUT", "");//No I18N
			vulnDetail.put("DESCRIPTION", vulnDetails[10]);//No I18N
			vulnDetail.put("SYNOPSIS", "");//No I18N
			vulnDetail.put("SEVERITY", vulnDetails[11]);//No I18N
			vulnDetail.put("RISKFACTOR","");//No I18N //always empty

			// Published and modified dates are parsed with a day-only pattern, unlike the
			// millisecond pattern used for the asset times.
			vulnDetail.put("PUBLISHEDTIME", DateTimeUtil.dateInLong(vulnDetails[15], "yyyy-MM-dd"));//No I18N
			vulnDetail.put("MODIFIEDTIME", DateTimeUtil.dateInLong(vulnDetails[16], "yyyy-MM-dd"));//No I18N

			vulnDetail.put("CPE","");//No I18N
			vulnDetail.put("SOLUTION","");//No I18N
			vulnDetail.put("REFERENCEURL","");//No I18N
			vulnDetail.put("EXPLOITAVAILABLE","");//No I18N
			vulnDetail.put("EXPLOITINFORMATION","");//No I18N
			vulnDetail.put("FAMILY",vulnDetails[18]);//No I18N

			String riskScore = vulnDetails[14];
			String cvss_v2_score = vulnDetails[12];
			String cvss_v3_score = vulnDetails[13];
			// VPRSCORE is parsed to a float, while the CVSS scores below are stored as the raw
			// string when present. All three fall back to the float 0.0f when empty.
			if(riskScore!=null && !riskScore.isEmpty()) {
				vulnDetail.put("VPRSCORE",Float.parseFloat(riskScore));
			}else {
				vulnDetail.put("VPRSCORE",0.0f);
			}
			if (cvss_v2_score != null && !cvss_v2_score.isEmpty()) {
				vulnDetail.put("CVSSBASESCORE", cvss_v2_score);//No I18N
			} else {
				vulnDetail.put("CVSSBASESCORE", 0.0f);//No I18N
			}

			if (cvss_v3_score != null && !cvss_v3_score.isEmpty()) {
				vulnDetail.put("CVSS3BASESCORE", cvss_v3_score);//No I18N
			} else {
				vulnDetail.put("CVSS3BASESCORE", 0.0f);//No I18N
			}

			vulnDetail.put("CVSSTEMPORALSCORE", 0.0f);//No I18N
			vulnDetail.put("CVSS3TEMPORALSCORE", 0.0f);//No I18N

			// Sources come from the comma-joined CVE and MSKB references. Any entry containing
			// "CVE" goes to the CVE list and everything else to MSKB. For example, "CVE-A,KB1"
			// gives CVE "CVE-A" and MSKB "KB1". An empty string splits to one empty entry, which
			// ends up as an empty MSKB after trimming.
			String cveMskbString = vulnDetails[17];
			cveMskbString = cveMskbString.replaceAll("\"","");
			String[] CVEMSKB = cveMskbString.split(",");

			String cve = "";
			String mskb = "";

			for (int cvemskbIndex = 0; cvemskbIndex < CVEMSKB.length; cvemskbIndex++) {
				if (CVEMSKB[cvemskbIndex].contains("CVE")) {
					cve = cve + CVEMSKB[cvemskbIndex] + ",";
				} else {
					mskb = mskb + CVEMSKB[cvemskbIndex] + ",";
				}
			}
			// Removes the trailing comma left by the join loop; the isEmpty guard avoids calling
			// substring on an empty string.
			if (!cve.isEmpty()) {
				cve = cve.substring(0, cve.length() - 1);
			}
			if (!mskb.isEmpty()) {
				mskb = mskb.substring(0, mskb.length() - 1);
			}

			vulnDetail.put("CVE", cve);//No I18N
			vulnDetail.put("MSKB", mskb);//No I18N

		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occurred in getVulnDetails");//No I18N
			throw e;
		}

		return vulnDetail;
	}

	/**
	 * Refreshes LAST_SCAN_TIME for the given asset ids and then deletes every asset whose time was
	 * not refreshed. Element 0 of the array is skipped. Failures are logged and swallowed, so the
	 * sync continues.
	 */
	public void updateAndRemoveDeletedAssets(String[] assets) {
		try {
			//get assets from delete query and remove them

			ArrayList<String> assetIds = new ArrayList();

			int assetsLength = assets.length;
			for (int assetididx = 1; assetididx < assetsLength; assetididx++) {
				assetIds.add(assets[assetididx]);
				// Ids are sent in batches of 5000 to keep each IN criteria bounded. For example,
				// 12000 ids become updates of 5000, 5000 and 2000.
				if (assetIds.size() == 5000) {
					updateAssetsLastSeenValue(assetIds);
					assetIds = new ArrayList();
				}
			}
			if (assetIds.size() > 0) {
				updateAssetsLastSeenValue(assetIds);
			}

			// This must run after all the updates; otherwise still-present assets would not yet
			// carry the latest time and would be deleted.
			deleteUnmodifiedAssets();

		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in updateAndRemoveDeletedAssets");//No I18N

		}
	}

	/**
	 * Stamps the listed assets with the current insightVMOPLatestScanTime. If that parameter is
	 * empty, nothing is updated.
	 */
	public void updateAssetsLastSeenValue(ArrayList<String> assetIds) throws Exception {
		try {

			UpdateQuery updateQuery = new UpdateQueryImpl("TenableIOAsset");
			Criteria crit = new Criteria(Column.getColumn("TenableIOAsset", "ASSET_ID"), assetIds.toArray(), QueryConstants.IN);

			updateQuery.setCriteria(crit);
			String lastExportTime = SolutionUtil.getInstance().getIntegrationParamsValue("insightVMOPLatestScanTime");
			if (lastExportTime != null && !lastExportTime.equals("")) {

				updateQuery.setUpdateColumn("LAST_SCAN_TIME", lastExportTime);
				DataAccess.update(updateQuery);
			}

		} catch (Exception e) {
			logger.log(Level.WARNING, "Issue while updateAssetsLastSeenValue: ", e);//No I18N
			throw e;
		}

	}

	/**
	 * An asset survives only if its LAST_SCAN_TIME equals the latest scan time. With no stored
	 * latest time the delete is skipped entirely rather than removing every row. Errors are logged
	 * and not rethrown.
	 */
	public void deleteUnmodifiedAssets() {
		//delete assets whose last scan time was not refreshed to the latest scan time

		try {
			DeleteQuery query1 = new DeleteQueryImpl("TenableIOAsset");
			String lastExportTime = SolutionUtil.getInstance().getIntegrationParamsValue("insightVMOPLatestScanTime");

			if (lastExportTime != null && !lastExportTime.equals("")) {

				Criteria c1 = new Criteria(Column.getColumn("TenableIOAsset", "LAST_SCAN_TIME"), lastExportTime, QueryConstants.NOT_EQUAL);//NO I18N
				query1.setCriteria(c1);
				SyMUtil.getPersistence().delete(query1);
			}

		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in deleteUnmodifiedAssets", e);//No I18N

		}
	}

}
