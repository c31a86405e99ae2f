/*
 * Pulls asset vulnerability records from an external API and writes them into local asset,
 * vulnerability and asset-to-vulnerability tables through VulnIntegrationUtil.
 * performCrowdStrikeAssetVulnSync reads the stored last export time, asks CrowdStrikeAPIUtil for
 * open records and, after a first sync, closed records, then stores new sync times.
 * addUpdateCrowdStrikeData turns a batch of open records into row maps through getAssetDetails and
 * getVulnDetails, deduplicating through caller-owned maps and lists that persist across batches.
 * It then either inserts rows on a first sync or updates them. updateFixedVulnsCrowdStrikeData
 * splits closed record ids, looks up the matching stored rows and passes them to updateFixedVulns.
 */
package com.me.dc.integration.core.vulnintegration.crowdstrike;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.dc.integration.core.vulnintegration.VulnIntegrationUtil;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrowdStrikeUtil {

	private static Logger logger = Logger.getLogger("ThreatScannerIntegrationLogger");

	/**
	 * Returns a new instance on every call; the class holds no instance state, so any instance
	 * behaves the same.
	 */
	public static CrowdStrikeUtil getInstance() {

		return new CrowdStrikeUtil();
	}

	/**
	 * Runs one sync. A stored export time of zero, or none at all, means no earlier sync. In that
	 * case only open records are fetched and the new-vulnerability flag is set.
	 */
	public void performCrowdStrikeAssetVulnSync(String accessToken) throws Exception {

		CrowdStrikeAPIUtil crowdStrikeAPIUtil = new CrowdStrikeAPIUtil();
		try {

			// Open Alerts
			long lastExportTimeinUTC = 0;
			// A null or empty value leaves lastExportTimeinUTC at 0. A non-numeric value makes
			// Long.parseLong throw, and the catch below logs and rethrows it.
			String lastSyncTimeinUTC = SolutionUtil.getInstance().getIntegrationParamsValue("crowdStrikeLastAssetVulnExportTime");
			SolutionUtil.getInstance().getIntegrationParamsValue("SupportedFamiliesCount");
			if (!(lastSyncTimeinUTC == null || lastSyncTimeinUTC.isEmpty()))
				lastExportTimeinUTC = Long.parseLong(lastSyncTimeinUTC);

			// crowdstrike API fetch open alerts data
			accessToken = crowdStrikeAPIUtil.crowdstrikeAPIExportData(lastExportTimeinUTC, "open", accessToken);
			// Closed Alerts
			if (lastExportTimeinUTC != 0) {
				// Uses the token returned by the open-records call, so a token replaced there is
				// carried into this call; this call's return value is not kept.
				crowdStrikeAPIUtil.crowdstrikeAPIExportData(lastExportTimeinUTC, "closed", accessToken);
			} // first sync: no closed alerts to fetch
			else {
				SolutionUtil.getInstance().updateIntegrationParameter("isnewVulnDetected", "true");
			}
			// Written only after both fetches return normally. If either throws, the stored time
			// stays unchanged and the next run fetches from the same point again. It is stored in
			// epoch seconds, for example 1234567890123 ms becomes "1234567890".
			SolutionUtil.getInstance().updateIntegrationParameter("crowdStrikeLastAssetVulnExportTime", Long.toString(System.currentTimeMillis() / 1000));
			// Stored in milliseconds, unlike the export time written just above.
			SolutionUtil.getInstance().updateIntegrationParameter("threatScannerLastSuccessfulSyncTime", Long.toString(System.currentTimeMillis()));
		} catch (Exception apiException) {
			logger.log(Level.WARNING, "Exception occurred while calling performCrowdStrikeAssetVulnSync :", apiException);
			throw apiException;
		}
	}

	/**
	 * The two PK maps and VulnToAssetRelList are owned by the caller and grow across calls. A
	 * value of 0L marks an id first queued in this run, and VulnToAssetRelList holds record ids
	 * already handled, so a record repeated in a later batch is skipped. A lastExportTime of 0
	 * selects the insert path.
	 */
	public void addUpdateCrowdStrikeData(final JSONArray assetVulnDetailsArr, final HashMap<Object, Long> vulnsPKMap, final HashMap<Object, Long> assetsPKMap, final ArrayList<String> VulnToAssetRelList, final ArrayList<Object> newAssetsList,
								 final ArrayList<Object> newVulnsList, final long lastExportTime) throws Exception {

		try {
			String assetId;
			String vulnId;
			final ArrayList<HashMap<String, Object>> vulnDetailsList = new ArrayList<>();
			final ArrayList<HashMap<String, Object>> assetDetailsList = new ArrayList<>();
			final ArrayList<Object> assetIdDOList = new ArrayList<>();
			final ArrayList<Object> vulnIdDOList = new ArrayList<>();
			final ArrayList<HashMap<String, Object>> vulnToAssetList = new ArrayList<>();

			for (int i = 0; i < assetVulnDetailsArr.length(); i++) {
				HashMap<String, Object> vulnToAssetMap;

				JSONObject assetVulnDetails = (JSONObject) assetVulnDetailsArr.get(i);
				// JSONObject.get throws if "aid" is absent; the catch below logs the exception and
				// rethrows it.
				assetId = String.valueOf(assetVulnDetails.get("aid"));
				vulnToAssetMap = new HashMap<>();
				String vulntoAssetId = assetVulnDetails.get("id").toString(); // assetId+"_"
				// +vulnid
				vulnId = "";

				// Records with no CVE id are dropped. A missing cve object is read as empty, so
				// such a record is skipped like one with an empty id.
				if (!VulnToAssetRelList.contains(vulntoAssetId) && (!(VulnIntegrationUtil.getInnerJsonValue(assetVulnDetails.optJSONObject("cve",new JSONObject()), "id").isEmpty()))) {
					// The vuln id is the text after the first underscore, so "a1_x_2" gives "x_2".
					// An id with no underscore leaves vulnId empty, yet the asset row and a
					// relation with an empty vulnID are still built.
					if (vulntoAssetId.contains("_")) {
						vulnId = vulntoAssetId.substring(vulntoAssetId.indexOf("_") + 1);
						// The 0L placeholder marks the id as queued, so a second record for the
						// same vulnerability adds no second row.
						if (!vulnsPKMap.containsKey(vulnId)) {
							vulnIdDOList.add(vulnId);
							HashMap<String, Object> vulnDetail = getVulnDetails(assetVulnDetails);
							// CUSTOM_COLUMN_1 carries the id suffix; the add and update calls
							// below key on it, and so does the lookup in
							// updateFixedVulnsCrowdStrikeData.
							vulnDetail.put("CUSTOM_COLUMN_1", vulnId);
							vulnsPKMap.put(vulnId, 0L);
							vulnDetailsList.add(vulnDetail);
						}
					}
					// An empty asset id skips both the asset row and the relation, but the record
					// id is still added to VulnToAssetRelList below.
					if (!assetId.isEmpty()) {
						if (!assetsPKMap.containsKey(assetId)) {
							assetIdDOList.add(assetId);
							HashMap<String, Object> assetDetail = getAssetDetails(assetVulnDetails);
							assetsPKMap.put(assetId, 0L);
							assetDetailsList.add(assetDetail);
						}
						vulnToAssetMap.put("assetId", assetId);
						vulnToAssetMap.put("vulnID", vulnId);

						vulnToAssetMap.put("lastSeen", DateTimeUtil.dateInLong(assetVulnDetails.optString("updated_timestamp",""),
								"yyyy-MM-dd'T'HH:mm:ss'Z'"));
						// Every relation built here is OPEN; closed records are handled by
						// updateFixedVulnsCrowdStrikeData.
						vulnToAssetMap.put("state", "OPEN");
						vulnToAssetList.add(vulnToAssetMap);
					}
					// The record id is recorded whether or not a relation was built, so a skipped
					// record is not retried in later batches.
					VulnToAssetRelList.add(vulntoAssetId);
				}
			}

			// On a later sync the update methods also receive newAssetsList and newVulnsList. On a
			// first sync the plain add methods are used. In both paths the asset and vuln
			// DataObjects are produced first, because the relation step takes both.
			if (lastExportTime != 0) {

				final DataObject assetDO = VulnIntegrationUtil.getInstance().updateAssetData(assetDetailsList, assetIdDOList, newAssetsList, Boolean.FALSE);
				final DataObject vulnDO = VulnIntegrationUtil.getInstance().updateVulnData(vulnDetailsList, vulnIdDOList, "CUSTOM_COLUMN_1", newVulnsList);
				VulnIntegrationUtil.getInstance().updateAssetToVulnData(assetDO, vulnDO, vulnToAssetList, vulnsPKMap, assetsPKMap, "CUSTOM_COLUMN_1", newAssetsList, newVulnsList);

			} else {
				final DataObject assetDO = VulnIntegrationUtil.getInstance().addAssetData(assetDetailsList);
				final DataObject vulnDO = VulnIntegrationUtil.getInstance().addVulnData(vulnDetailsList);
				VulnIntegrationUtil.getInstance().addAssetToVulnData(assetDO,vulnDO, vulnToAssetList,vulnsPKMap,assetsPKMap, "CUSTOM_COLUMN_1");
			}
		} catch (final Exception e) {

			logger.log(Level.WARNING, "Exception occurred in addCrowdStrikeData", e);
			// Rethrown after logging, so the caller sees the batch fail.
			throw e;
		}

	}

	/**
	 * Any exception is logged and the map built so far is returned, so a caller can receive a map
	 * with fewer keys. A missing host_info is read as an empty object, and MAC_ADDRESS is always
	 * empty.
	 */
	private HashMap<String, Object> getAssetDetails(JSONObject assetDetails) {
		HashMap<String, Object> assetDetail = new HashMap<>();
		try {
			assetDetail.put("ASSET_ID", assetDetails.get("aid"));
			assetDetail.put("OS_NAME", VulnIntegrationUtil.getInnerJsonValue(assetDetails.optJSONObject("host_info",new JSONObject()), "os_version"));
			assetDetail.put("IP_ADDRESS", VulnIntegrationUtil.getInnerJsonValue(assetDetails.optJSONObject("host_info",new JSONObject()), "local_ip"));
			assetDetail.put("HOST_NAME", VulnIntegrationUtil.getInnerJsonValue(assetDetails.optJSONObject("host_info",new JSONObject()), "hostname"));
			assetDetail.put("FQDN", VulnIntegrationUtil.getInnerJsonValue(assetDetails.optJSONObject("host_info",new JSONObject()), "machine_domain"));
			assetDetail.put("MAC_ADDRESS", "");
			assetDetail.put("CREATED_TIME", DateTimeUtil.dateInLong(assetDetails.optString("created_timestamp",""), "yyyy-MM-dd'T'HH:mm:ss'Z'"));
			assetDetail.put("LAST_SCAN_TIME", DateTimeUtil.dateInLong(assetDetails.optString("updated_timestamp",""), "yyyy-MM-dd'T'HH:mm:ss'Z'"));

		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occurred in getAssetDetails", e);
		}

		return assetDetail;
	}

	/**
	 * As with getAssetDetails, an exception stops the filling and the partial map is returned. A
	 * missing cve object is read as empty for every field taken from it.
	 */
	private HashMap<String, Object> getVulnDetails(JSONObject vulnDetails) {
		HashMap<String, Object> vulnDetail = new HashMap<>();

		try {
			vulnDetail.put("PLUGINID", (long) 0);
			vulnDetail.put("OUTPUT", "");
			vulnDetail.put("DESCRIPTION", VulnIntegrationUtil.getInnerJsonValue(vulnDetails.optJSONObject("cve",new JSONObject()), "description"));
			vulnDetail.put("SYNOPSIS", "");
			vulnDetail.put("SEVERITY", VulnIntegrationUtil.getInnerJsonValue(vulnDetails.optJSONObject("cve",new JSONObject()), "severity"));
			vulnDetail.put("RISKFACTOR", VulnIntegrationUtil.getInnerJsonValue(vulnDetails.optJSONObject("cve",new JSONObject()), "exprt_rating"));
			vulnDetail.put("CVE", VulnIntegrationUtil.getInnerJsonValue(vulnDetails.optJSONObject("cve",new JSONObject()), "id"));
			vulnDetail.put("PUBLISHEDTIME", DateTimeUtil.dateInLong(VulnIntegrationUtil.getInnerJsonValue(vulnDetails.optJSONObject("cve",new JSONObject()), "published_date"), "yyyy-MM-dd'T'HH:mm:ss'Z'"));
			vulnDetail.put("MODIFIEDTIME", DateTimeUtil.dateInLong(VulnIntegrationUtil.getInnerJsonValue(vulnDetails.optJSONObject("cve",new JSONObject()), "spotlight_published_date"), "yyyy-MM-dd'T'HH:mm:ss'Z'"));

			// Only the first remediation entity is used. If "entities" exists but is empty, none
			// of CPE, MSKB or SOLUTION is put in the map.
			if (vulnDetails.has("remediation") && ((JSONObject) vulnDetails.get("remediation")).has("entities")) {
				JSONArray entities = (JSONArray) ((JSONObject) vulnDetails.get("remediation")).get("entities");
				if (!(entities.length() == 0)) {
					String cpeMskbVal = VulnIntegrationUtil.getInnerJsonValue((JSONObject) entities.get(0), "reference");
                    // The check ignores case, but the prefix stripping below matches lowercase
                    // only, for example "cpe:/a:vendor:prod" becomes "vendor:prod".
                    boolean isCPE = cpeMskbVal.toLowerCase().contains("cpe:");
					if (isCPE) {
						vulnDetail.put("CPE", VulnIntegrationUtil.getInnerJsonValue((JSONObject) entities.get(0), "reference").replace("cpe:/a:", "").replace("cpe:/o:", "").replace("cpe:/h:", ""));
					} else {
						vulnDetail.put("CPE", "");
					}
					// An uppercase "KB" prefix gives the MSKB value, for example "KB5005565"
					// becomes "5005565". A bare "KB" of length 2 gives an empty value.
					if (!isCPE && cpeMskbVal.length() > 2 && cpeMskbVal.substring(0, 2).equals("KB")) {
						vulnDetail.put("MSKB", cpeMskbVal.substring(2));
					} else {
						vulnDetail.put("MSKB", "");
					}
					vulnDetail.put("SOLUTION", VulnIntegrationUtil.getInnerJsonValue((JSONObject) entities.get(0), "action"));
				}
			} else {
				vulnDetail.put("CPE", "");
				vulnDetail.put("MSKB", "");
				vulnDetail.put("SOLUTION", "");
			}
			if (vulnDetails.has("references") && !(((JSONArray) vulnDetails.get("references")).length() == 0)) {

				// The whole references array is stored as its JSON text.
				vulnDetail.put("REFERENCEURL", vulnDetails.get("references").toString());
			} else {
				vulnDetail.put("REFERENCEURL", "");
			}
			vulnDetail.put("EXPLOITAVAILABLE", "");
			String exploitStatus = VulnIntegrationUtil.getInnerJsonValue(vulnDetails.optJSONObject("cve",new JSONObject()), "exploit_status");
			vulnDetail.put("EXPLOITINFORMATION", getExploitStatus(exploitStatus));

			// The platform from host_info is lowercased, so any letter case in the source maps to
			// one family value.
			vulnDetail.put("FAMILY", VulnIntegrationUtil.getInnerJsonValue(vulnDetails.optJSONObject("host_info",new JSONObject()), "platform").toLowerCase());

			String impactScore = VulnIntegrationUtil.getInnerJsonValue(vulnDetails.optJSONObject("cve",new JSONObject()), "impact_score");
			String baseScore = VulnIntegrationUtil.getInnerJsonValue(vulnDetails.optJSONObject("cve",new JSONObject()), "base_score");
			String exploitScore = VulnIntegrationUtil.getInnerJsonValue(vulnDetails.optJSONObject("cve",new JSONObject()), "exploitability_score");

			// Present scores are stored as strings and missing ones as the float 0.0f, so the
			// value type differs between the two cases.
			if (!(impactScore.isEmpty())) {
				vulnDetail.put("VPRSCORE", impactScore); // Impact Score
			} else {
				vulnDetail.put("VPRSCORE", 0.0f);
			}

			if (!(baseScore.isEmpty())) {
				vulnDetail.put("CVSSBASESCORE", baseScore);
			} else {
				vulnDetail.put("CVSSBASESCORE", 0.0f);
			}

			if (!(exploitScore.isEmpty())) {
				vulnDetail.put("CVSSTEMPORALSCORE", exploitScore); // Exploit Score
			} else {
				vulnDetail.put("CVSSTEMPORALSCORE", 0.0f);
			}

			vulnDetail.put("CVSS3BASESCORE", 0.0f);
			vulnDetail.put("CVSS3TEMPORALSCORE", 0.0f);
			vulnDetail.put("NAME", "");
		} catch (Exception e) {

			logger.log(Level.WARNING, "Exception occurred in getVulnDetails", e);
		}

		return vulnDetail;
	}
	/**
	 * "30" maps to Medium, "60" to High and "90" to Critical. An empty value or any other number,
	 * such as "45", gives Unproven. So does non-numeric text, whose NumberFormatException is
	 * caught and logged.
	 */
	private String getExploitStatus(String exploitStatus){
		String exptStatus ="Unproven";
		try{
			if (!(exploitStatus.isEmpty())) {
				int expt = Integer.parseInt(exploitStatus);
				if (expt == 30) {
					exptStatus = "Medium";
				} else if (expt == 60) {
					exptStatus = "High";
				} else if (expt == 90) {
					exptStatus = "Critical";
				}
			}
		}catch (Exception e){
			logger.log(Level.WARNING, "Exception occurred in getExploitStatus", e);
		}
		return exptStatus;
	}

	/**
	 * Ids without an underscore are skipped. Others split at the first underscore, so "a1_CVE-1"
	 * gives asset "a1" and vuln "CVE-1". Ids not yet in the maps get 0L and are queued for lookup.
	 * assetList and vulnList stay parallel, with one pair per record, duplicates included.
	 */
	public void updateFixedVulnsCrowdStrikeData(final JSONArray assetVulnDetailsArr, final HashMap<Object, Long> vulnsPKMap, final HashMap<Object, Long> assetsPKMap) {
		try {
			final ArrayList<Object> assetDOList = new ArrayList<>();
			final ArrayList<Object> vulnDOList = new ArrayList<>();
			final ArrayList<Object> assetList = new ArrayList<>();
			final ArrayList<Object> vulnList = new ArrayList<>();
			for (int i = 0; i < assetVulnDetailsArr.length(); i++) {
				JSONObject assetVulnDetails = (JSONObject) assetVulnDetailsArr.get(i);

				String resid = assetVulnDetails.get("id").toString(); // assetId+"_"
				// +vulnid
				if (resid.contains("_")) {
					String vulnId = resid.substring(resid.indexOf("_") + 1);
					String assetId = resid.substring(0, resid.indexOf("_"));
					if (!vulnsPKMap.containsKey(vulnId)) {
						vulnsPKMap.put(vulnId, 0L);
						vulnDOList.add(vulnId);
					}
					if (!assetsPKMap.containsKey(assetId)) {
						assetsPKMap.put(assetId, 0L);
						assetDOList.add(assetId);
					}
					assetList.add(assetId);
					vulnList.add(vulnId);
				}
			}
			DataObject assetDO = null;
			DataObject vulnDO = null;

			// Queries run only for ids not already in the maps. Otherwise the DataObject stays
			// null and null is passed to updateFixedVulns.
			if (assetDOList.size() > 0) {
				SelectQuery assetquery = new SelectQueryImpl(Table.getTable("TenableIOAsset"));
				assetquery.addSelectColumn(Column.getColumn("TenableIOAsset", "TENABLEIO_ASSET_ID"));
				assetquery.addSelectColumn(Column.getColumn("TenableIOAsset", "ASSET_ID"));
				assetquery.setCriteria(new Criteria(new Column("TenableIOAsset", "ASSET_ID"), assetDOList.toArray(), QueryConstants.IN));
				assetDO = DataAccess.get(assetquery);
			}
			if (vulnDOList.size() > 0) {
				SelectQuery vulnQuery = new SelectQueryImpl(Table.getTable("TenableIOVulnerabilities"));
				vulnQuery.addSelectColumn(Column.getColumn("TenableIOVulnerabilities", "TENABLEIO_VULN_ID"));
				vulnQuery.addSelectColumn(Column.getColumn("TenableIOVulnerabilities", "CUSTOM_COLUMN_1"));
				// Matches on CUSTOM_COLUMN_1, the column addUpdateCrowdStrikeData fills with the
				// vuln id suffix.
				vulnQuery.setCriteria(new Criteria(new Column("TenableIOVulnerabilities", "CUSTOM_COLUMN_1"), vulnDOList.toArray(), QueryConstants.IN));
				vulnDO = DataAccess.get(vulnQuery);
			}
			VulnIntegrationUtil.getInstance().updateFixedVulns(assetDO, vulnDO, assetList, vulnList, vulnsPKMap, assetsPKMap, "CUSTOM_COLUMN_1");
		} catch (final Exception e) {

			// The exception is logged and not rethrown, unlike in addUpdateCrowdStrikeData, so the
			// caller gets no sign of failure.
			logger.log(Level.WARNING, "Exception occurred in updateFixedVulnsCrowdStrikeData", e);
		}
	}
}
