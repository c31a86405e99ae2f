/*
 * Synchronizes Tenable.sc findings into the local vulnerability, asset and relation tables.
 * performTenableSCAssetVulnSynchronization validates the keys and, for each known failure status,
 * stores an error code and throws. It then has TenableSCAPIUtil run a cumulative export, plus a
 * patched export after the first sync, and saves the returned server time as the next export
 * start. updateAssetVulnData turns a page of open findings into rows and flushes them in batches
 * through VulnIntegrationUtil, while exportPatchedVulnData batches asset and plugin criteria for
 * fixed findings. The private helpers map JSON fields onto row columns.
 */
package com.me.galderel.integration.dc.vulnintegration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.integration.core.vulnintegration.VulnIntegrationUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TenableSCUtil {

	/**
	 * Every method here logs failures at WARNING; all of them rethrow except
	 * exportPatchedVulnData, which only logs.
	 */
	private static Logger logger = Logger.getLogger("ThreatScannerIntegrationLogger");

	/**
	 * Method used to synchronize Tenable.sc asset and vulnerability data
	 */
	public void performTenableSCAssetVulnSynchronization(String accessKey,String secretKey) throws Exception {

		// The API helper is created for each sync run and is not shared between calls.
		TenableSCAPIUtil tenableSCAPIUtil = new TenableSCAPIUtil();
		String serverTime = null;
		long lastExportTime = 0;
		try {
			// A null or empty stored start time leaves lastExportTime at 0, which the export code
			// below treats as a first, full sync.
			String lastsynctime = SolutionUtil.getInstance().getIntegrationParamsValue("tenableSCLastAssetVulnExportTime");
			String enableFullAssetVulnSync = SolutionUtil.getInstance().getIntegrationParamsValue("EnableFullAssetVulnSync");
			// When full sync is requested, the stored start is replaced by a fixed value and the
			// flag is reset before validation runs, so a failing validation still uses up the
			// request.
			if(enableFullAssetVulnSync != null && enableFullAssetVulnSync.equals("true"))
			{
				lastsynctime = "162579202000";
				SolutionUtil.getInstance().updateIntegrationParameter("EnableFullAssetVulnSync", "false");
			}
			// This parameter is rewritten with the same value on every run, before the credentials
			// are checked.
			SolutionUtil.getInstance().updateIntegrationParameter("SupportedFamiliesCount", "100");
			String baseUrl = SolutionUtil.getInstance().getIntegrationParamsValue("threatScannerBaseUrl");
			// The validation result is an HTTP-style status, and any value other than 200 ends the
			// sync here.
			int code = tenableSCAPIUtil.validateTenableSCApi(accessKey,secretKey,baseUrl);

			// Each recognized status logs, stores its own value under tenableIOSyncErrorCode and
			// throws with a readable message. Any other status throws without a message and stores
			// nothing, so the error code from an earlier run stays in place.
			if(code != 200){	
				if(code == 525)
				{
					logger.log(Level.WARNING,"Exception occurred while calling Tenable Validation API Response code: "+code);
					SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode", String.valueOf(110055));
					throw new Exception("Certificate not trusted");
				}
				else if(code == 403)
				{
					logger.log(Level.WARNING,"Exception occurred while calling Tenable Validation API Response code: "+code);
					SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode", String.valueOf(110057));
					throw new Exception("Security Manager Privilege Required");
				}
				else if(code == 401)
				{
					logger.log(Level.WARNING,"Exception occurred while calling Tenable Validation API Response code: "+code);
					SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode", String.valueOf(110052));
					throw new Exception("Tenable API Authentication failed");
				}
				else if(code == 408)
				{
					logger.log(Level.WARNING,"Exception occurred while calling Tenable Validation API Response code: "+code);
					SolutionUtil.getInstance().updateIntegrationParameter("tenableIOSyncErrorCode", String.valueOf(110056));
					throw new Exception("Sever not reachable");
				}
				else if(code != 200)
				{
					throw new Exception();
				}
			}

			// A stored value that is not numeric makes parseLong throw, and the catch block below
			// passes that on to the caller.
			if (lastsynctime != null && !lastsynctime.isEmpty()) 
				lastExportTime = Long.parseLong(lastsynctime);
			// tenable export API starts with cumulative export
			serverTime = tenableSCAPIUtil.TenablescAPIExportData(accessKey,secretKey, lastExportTime, "cumulative",false);
			if(lastExportTime != 0) // 0 -> first sync, otherwise patched data is also exported
				serverTime = tenableSCAPIUtil.TenablescAPIExportData(accessKey,secretKey, lastExportTime, "patched",false);

			// serverTime comes from the patched export when it ran and from the cumulative one
			// otherwise. It is saved only after both exports return, so a failure keeps the old
			// start time and the next run covers the same window again.
			SolutionUtil.getInstance().updateIntegrationParameter("tenableSCLastAssetVulnExportTime", serverTime);

			// Stored in epoch milliseconds, and reached only when validation and both exports
			// succeeded.
			SolutionUtil.getInstance().updateIntegrationParameter("threatScannerLastSuccessfulSyncTime", Long.toString(System.currentTimeMillis()));

		} catch (final Exception e) {
			// The same exception is rethrown, so callers receive the validation messages built
			// above.
			logger.log(Level.WARNING, "Exception occurred while performTenableSCAssetVulnSynchronization :", e);
			throw (e);

		}
	}

	/**
	 * vulnsPKMap maps plugin ID to TENABLEIO_VULN_ID, and assetsPKMap maps an asset key (uuid, or
	 * ip when uuid is empty) to TENABLEIO_ASSET_ID. A value of 0 marks a row added in memory but
	 * not yet persisted. Both maps are changed in place, and after each flush they are replaced by
	 * the maps that updateVulntoassetRel returns. The result holds the latest maps under
	 * "vulnPKMap" and "assetPKMap", and is empty when no record reached a flush.
	 */
	public HashMap<String, HashMap> updateAssetVulnData(JSONArray assetVulnData, HashMap<Long, Long> vulnsPKMap,
			HashMap<String, Long> assetsPKMap,Long lastExportTime) throws Exception //assetVulnData is current file JSON
			{
		HashMap<String, HashMap> mappingDetails = new HashMap<>();
		try {
			// critLimit is the number of OR-ed relation criteria allowed per flush: 450 on non-SAS
			// setups where isOldMSSQL is true, and 1000 otherwise.
			int critLimit = 1000;
			if ((!CustomerInfoUtil.isSAS())
					&& (DCApiFactoryProvider.getIntegrationAPI().isOldMSSQL())) {
				critLimit = 450;
			}
			Criteria openVulnAssetCrit = null;
			// Starts from the stored flag, turns true when a vulnerability row is added, and is
			// written back at every flush.
			boolean isnewVulnDetected= Boolean.parseBoolean(SolutionUtil.getInstance().getIntegrationParamsValue("isnewVulnDetected").toString());

			SelectQuery vulnSelectQuery = new SelectQueryImpl(Table.getTable("TenableIOVulnerabilities"));
			vulnSelectQuery.addSelectColumn(Column.getColumn("TenableIOVulnerabilities", "TENABLEIO_VULN_ID"));
			vulnSelectQuery.addSelectColumn(Column.getColumn("TenableIOVulnerabilities", "PLUGINID"));
			ArrayList<Long> vulnList = new ArrayList<>();

			SelectQuery assetSelectQuery = new SelectQueryImpl(Table.getTable("TenableIOAsset"));
			assetSelectQuery.addSelectColumn(Column.getColumn("TenableIOAsset", "TENABLEIO_ASSET_ID"));
			assetSelectQuery.addSelectColumn(Column.getColumn("TenableIOAsset", "ASSET_ID"));
			ArrayList<String> assetList = new ArrayList<>();

			ArrayList<HashMap<String, Object>> vulnToAssetList = new ArrayList<>();

			// Working copies let the first pass remove duplicates without changing the caller's
			// maps.
			HashMap<Long, Long> tempVulnsMap = new HashMap<>(vulnsPKMap);
			HashMap<String, Long> tempassetsMap = new HashMap<>(assetsPKMap);

			//Collect the plugin ids and asset ids for the selection criteria first
			for (int i = 0; i < assetVulnData.length(); i++) {
				JSONObject assetVulnDetails = assetVulnData.getJSONObject(i);
				String currentPlugin = assetVulnDetails.get("pluginID").toString();
				String currentAsset = assetVulnDetails.get("uuid").toString();

				// When uuid is empty, the ip value becomes the asset key, and the second pass and
				// exportPatchedVulnData follow the same rule.
				if(currentAsset.isEmpty() && assetVulnDetails.get("ip")!= "")
					currentAsset = assetVulnDetails.get("ip").toString();

				long currentPluginID = Long.parseLong(currentPlugin);
				if (!tempVulnsMap.containsKey(currentPluginID)) {
					vulnList.add(currentPluginID);
					tempVulnsMap.put(currentPluginID, 0L);//Intentionally added. Otherwise duplicate keys check fails.
				}
				if (!tempassetsMap.containsKey(currentAsset)) {
					assetList.add(currentAsset);
					tempassetsMap.put(currentAsset, 0L);//Intentionally added. Otherwise duplicate keys check fails.
				}
			}
			// The copies were needed only for removing duplicates, so they are dropped before the
			// queries run.
			tempassetsMap  = new HashMap<>();
			tempVulnsMap = new HashMap<>();
			// A single IN query loads every stored row for the new plugin IDs, and the loop below
			// looks rows up in vulnDO in memory instead of querying once per record.
			vulnSelectQuery.setCriteria(new Criteria(Column.getColumn("TenableIOVulnerabilities", "PLUGINID"), vulnList.toArray(), QueryConstants.IN));
			DataObject vulnDO = SyMUtil.getPersistence().get(vulnSelectQuery);

			assetSelectQuery.setCriteria(new Criteria(Column.getColumn("TenableIOAsset", "ASSET_ID"), assetList.toArray(), QueryConstants.IN));
			DataObject assetDO = SyMUtil.getPersistence().get(assetSelectQuery);
			int vulnToassetOpenCritCount = 0;

			for (int i = 0; i < assetVulnData.length(); i++) {
				HashMap<String, Object> vulnToAssetMap = new HashMap<>();

				JSONObject assetVulnDetails = assetVulnData.getJSONObject(i);
				String currentPlugin = assetVulnDetails.get("pluginID").toString();
				String currentAsset = assetVulnDetails.get("uuid").toString();

				if(currentAsset.isEmpty() && assetVulnDetails.get("ip")!= "")
					currentAsset = assetVulnDetails.get("ip").toString();

				long currentPluginID = Long.parseLong(currentPlugin);
				vulnToAssetMap.put("pluginId", currentPluginID);

				//Vuln Insert 
				if (!vulnsPKMap.containsKey(currentPluginID)) {
					Criteria crit = new Criteria(Column.getColumn("TenableIOVulnerabilities", "PLUGINID"), currentPluginID,QueryConstants.EQUAL);
					Row vulnRow = vulnDO.getRow("TenableIOVulnerabilities", crit);
					String pluginModDate = assetVulnDetails.optString("pluginModDate","");
					// pluginModDate is in seconds while lastExportTime is divided down from
					// milliseconds. For example, pluginModDate 1700000000 against lastExportTime
					// 1600000000000 (giving 1600000000) updates the stored row.
					if ((vulnRow != null && !pluginModDate.isEmpty()) && (Long.parseLong(pluginModDate) > (lastExportTime/1000))) {
						vulnDO.updateRow(setVulnRow(assetVulnDetails, vulnRow));
						vulnsPKMap.put(currentPluginID,(Long) vulnRow.get("TENABLEIO_VULN_ID"));
					} else if (vulnRow == null) {
						// A new row gets key 0 until the next flush persists it and a fresh map
						// replaces this entry.
						vulnDO.addRow(setVulnRow(assetVulnDetails,null));
						isnewVulnDetected = true;
						vulnsPKMap.put(currentPluginID,0L);
					} else {
						vulnsPKMap.put(currentPluginID,(Long) vulnRow.get("TENABLEIO_VULN_ID"));
					}
				}

				// Asset Insert
				if (currentAsset != "" && !currentAsset.isEmpty()) {

					// Records with neither a uuid nor an ip skip this block, so they can add a
					// vulnerability row but never a relation.
					vulnToAssetMap.put("assetId", currentAsset);
					if (!assetsPKMap.containsKey(currentAsset)) {
						Criteria crit = new Criteria(Column.getColumn("TenableIOAsset", "ASSET_ID"), currentAsset,QueryConstants.EQUAL);
						Row assetRow = assetDO.getRow("TenableIOAsset", crit);
						// An existing asset with an empty HOST_NAME gets host name, FQDN and MAC
						// filled in, but only when netbiosName is non-empty. The host name is the
						// text after the first backslash, upper-cased, so a name with no backslash
						// stores an empty host name.
						if (assetRow != null && (assetRow.get("HOST_NAME") == null || assetRow.get("HOST_NAME").toString().isEmpty())) //Update Host Name field
						{
							String netbiosName = assetVulnDetails.get("netbiosName").toString();
							String hostName = "";
							if(netbiosName != null && !netbiosName.isEmpty()) {
								String [] domainhost = netbiosName.split("\\\\");
								if(domainhost.length > 1) {
									hostName = netbiosName.split("\\\\")[1];
								}
								assetRow.set("HOST_NAME", hostName.toUpperCase());
								assetRow.set("FQDN", assetVulnDetails.get("dnsName").toString());
								assetRow.set("MAC_ADDRESS", assetVulnDetails.get("macAddress").toString());
								assetDO.updateRow(assetRow);
							}
							// Whether or not the row was updated, the asset maps to its stored
							// key.
							assetsPKMap.put(currentAsset,Long.parseLong(assetRow.get("TENABLEIO_ASSET_ID").toString()));
						} 
						else if(assetRow == null)
						{
							// A new asset maps to 0 until a flush persists it.
							assetDO.addRow(setAssetRow(assetVulnDetails));
							assetsPKMap.put(currentAsset,0L);
						}
						else
							assetsPKMap.put(currentAsset,Long.parseLong(assetRow.get("TENABLEIO_ASSET_ID").toString()));
					} 
					long lastSeen = 0;
					if (assetVulnDetails.has("lastSeen") && !assetVulnDetails.get("lastSeen").toString().isEmpty()) {
						// lastSeen arrives in seconds and is stored in milliseconds, so 1700000000
						// becomes 1700000000000. A missing or empty value stays 0.
						lastSeen = Long.parseLong(assetVulnDetails.get("lastSeen").toString()) * 1000;
					}
					vulnToAssetMap.put("lastSeen", lastSeen);

					// Every relation built from this data is recorded as OPEN.
					vulnToAssetMap.put("state", "OPEN");
					vulnToAssetList.add(vulnToAssetMap);
					//for criteria preparation
					Criteria c1 = new Criteria(
							Column.getColumn("TenableIOVulnToAssetsRel", "TENABLEIO_ASSET_ID"), assetsPKMap.get(currentAsset), QueryConstants.EQUAL);
					Criteria c2 = new Criteria(
							Column.getColumn("TenableIOVulnToAssetsRel", "TENABLEIO_VULN_ID"), vulnsPKMap.get(currentPluginID), QueryConstants.EQUAL);
					// A criterion is added only when both sides already have database keys; pairs
					// involving a row still mapped to 0 go into the list without one.
					if((assetsPKMap.get(currentAsset) != 0L) && (vulnsPKMap.get(currentPluginID) != 0L)){
						if (openVulnAssetCrit == null) {
							openVulnAssetCrit = c1.and(c2);
						} else {
							openVulnAssetCrit = openVulnAssetCrit.or(c1.and(c2));
						}

						vulnToassetOpenCritCount ++;
						// After every critLimit criteria (the 450th and 900th with a limit of
						// 450), both DataObjects are persisted first so added rows receive keys.
						// Then the relation list is handed over, and the maps are replaced with
						// those returned.
						if (vulnToassetOpenCritCount % critLimit == 0) {
							vulnDO = SyMUtil.getPersistence().update(vulnDO); //Will assign new pk for inserted vulns and assets
							assetDO = SyMUtil.getPersistence().update(assetDO);
							mappingDetails = VulnIntegrationUtil.getInstance().updateVulntoassetRel(vulnToAssetList, vulnDO, assetDO,vulnsPKMap,assetsPKMap,openVulnAssetCrit);
							openVulnAssetCrit = null;
							vulnsPKMap = mappingDetails.get("vulnPKMap");
							assetsPKMap = mappingDetails.get("assetPKMap");
							SolutionUtil.getInstance().updateIntegrationParameter("isnewVulnDetected",String.valueOf(isnewVulnDetected));	
							vulnToAssetList = new ArrayList<>();
						}
					}
				}
			} 
			// The final flush runs whenever relation records remain, even when no criterion was
			// built for them.
			if(vulnToAssetList.size() > 0) {
				vulnDO = SyMUtil.getPersistence().update(vulnDO); //Will assign new pk for inserted vulns and assets
				assetDO = SyMUtil.getPersistence().update(assetDO);
				mappingDetails = VulnIntegrationUtil.getInstance().updateVulntoassetRel(vulnToAssetList, vulnDO, assetDO,vulnsPKMap,assetsPKMap,openVulnAssetCrit);
				SolutionUtil.getInstance().updateIntegrationParameter("isnewVulnDetected",String.valueOf(isnewVulnDetected));	
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occurred  addAssetVulnData:", e);
			throw e;
		}
		return mappingDetails;
	}

	/**
	 * @param fixedAssetVulnData
	 * This method marks the given asset and vulnerability pairs as fixed in the database.
	 */
	public void exportPatchedVulnData(JSONArray fixedAssetVulnData)
	{
		try {
			// Batch size follows the same rule as in updateAssetVulnData.
			int critLimit = 1000;
			if ((!CustomerInfoUtil.isSAS())
					&& (DCApiFactoryProvider.getIntegrationAPI().isOldMSSQL())) {
				critLimit = 450;
			}
			Criteria vulnAssetCrit = null;
			int vulnAssetCritCount = 0;
			for (int i = 0; i < fixedAssetVulnData.length(); i++) {
				JSONObject assetVulnDetails = fixedAssetVulnData.getJSONObject(i);
				String currentPlugin = assetVulnDetails.get("pluginID").toString();
				String currentAsset = assetVulnDetails.get("uuid").toString();

				if(currentAsset.isEmpty() && assetVulnDetails.get("ip")!= "")
					currentAsset = assetVulnDetails.get("ip").toString();

				long currentPluginID = Long.parseLong(currentPlugin);
				// Relations are matched by ASSET_ID and PLUGINID columns directly, so no key
				// lookup or row loading is needed here.
				if (currentAsset != "" && !currentAsset.isEmpty()) {
					vulnAssetCritCount++;
					Criteria c1 = new Criteria(
							Column.getColumn("TenableIOVulnToAssetsRel", "ASSET_ID"), currentAsset, QueryConstants.EQUAL);
					Criteria c2 = new Criteria(
							Column.getColumn("TenableIOVulnToAssetsRel", "PLUGINID"), currentPluginID, QueryConstants.EQUAL);
					if (vulnAssetCrit == null) {
						vulnAssetCrit = c1.and(c2);
					} else {
						vulnAssetCrit = vulnAssetCrit.or(c1.and(c2));
					}	

					// The counter resets at each flush. With exactly 1000 records and a limit of
					// 1000, one flush happens here and the check after the loop finds no criterion
					// left.
					if (vulnAssetCritCount % critLimit == 0) {
						vulnAssetCritCount = 0;
						VulnIntegrationUtil.getInstance().updateFixedVulntoAssetRel(vulnAssetCrit);
						vulnAssetCrit = null;
					}

				}
			}
			// Sends the criteria that remain when the record count is not a multiple of the limit.
			if(vulnAssetCrit != null) {
				VulnIntegrationUtil.getInstance().updateFixedVulntoAssetRel(vulnAssetCrit);
			}

		} catch (Exception e) {
			// The exception is only logged, so callers cannot see the failure, and batches already
			// sent stay applied.
			logger.log(Level.WARNING, "Exception occurred  exportPatchedVulnData:", e);
		}
	}

	/**
	 * Method used to set vulnerability row details; a new row is created when row is null
	 */
	private Row setVulnRow(JSONObject vulnjson,Row row) throws Exception {
		try {
			// A null row becomes a new row keyed by pluginID. An existing row keeps its PLUGINID
			// and has the other columns overwritten.
			if(row == null)
			{
				row = new Row("TenableIOVulnerabilities");
				row.set("PLUGINID",Long.parseLong(vulnjson.get("pluginID").toString()));
			}
			// Text fields are cut to their column limits through getTrimmedStringValue, for
			// example 250 for NAME and 1020 for SOLUTION.
			row.set("NAME", VulnIntegrationUtil.getInstance().getTrimmedStringValue(vulnjson.get("pluginName").toString(),250));
			row.set("DESCRIPTION", VulnIntegrationUtil.getInstance().getTrimmedStringValue(vulnjson.get("description").toString(),2040));
			row.set("SYNOPSIS", VulnIntegrationUtil.getInstance().getTrimmedStringValue(vulnjson.get("synopsis").toString(),250));
			// severity and family arrive as JSON objects, and only their name value is stored.
			row.set("SEVERITY",VulnIntegrationUtil.getInnerJsonValue((JSONObject)vulnjson.get("severity"),"name"));
			row.set("RISKFACTOR",vulnjson.optString("riskFactor",""));
			row.set("SOLUTION",VulnIntegrationUtil.getInstance().getTrimmedStringValue(vulnjson.get("solution").toString(),1020));
			// "yes" in any letter case gives Available, and any other value gives Not Available.
			String exploitAvailableStatus = vulnjson.get("exploitAvailable").toString();
			if(exploitAvailableStatus.equalsIgnoreCase("YES"))
				row.set("EXPLOITAVAILABLE","Available");
			else
				row.set("EXPLOITAVAILABLE","Not Available");	
			row.set("EXPLOITINFORMATION",VulnIntegrationUtil.getInstance().getTrimmedStringValue(vulnjson.get("exploitEase").toString(),250));
			row.set("FAMILY", VulnIntegrationUtil.getInnerJsonValue((JSONObject)vulnjson.get("family"),"name"));
			// VPRSCORE is left untouched when the value is absent or empty, so an updated row
			// keeps its earlier score. The CVSS fields below instead store 0 for an empty value.
			if (vulnjson.has("vprScore")) {
				String vprscore = vulnjson.get("vprScore").toString();
				if(!vprscore.equals("")) {
					row.set("VPRSCORE",(Float.parseFloat(vprscore)));
				}
			}
			if (vulnjson.has("pluginText")) {
				row.set("OUTPUT", VulnIntegrationUtil.getInstance().getTrimmedStringValue(vulnjson.get("pluginText").toString(),2040));
			} else {
				row.set("OUTPUT", "");
			}
			if(vulnjson.has("baseScore")) {
				String baseScore = vulnjson.get("baseScore").toString();
				if(!baseScore.equals("")) {
					row.set("CVSSBASESCORE",(Float.parseFloat(baseScore)));
				} else {
					row.set("CVSSBASESCORE",(float) 0);
				}
			}
			if (vulnjson.has("temporalScore")) {
				String temporalScore = vulnjson.get("temporalScore").toString();
				if(!temporalScore.equals("")) {
					row.set("CVSSTEMPORALSCORE",(Float.parseFloat(temporalScore)));
				} else {
					row.set("CVSSTEMPORALSCORE",(float) 0);
				}
			}
			if (vulnjson.has("cvssV3BaseScore")) {
				String cvssV3BaseScore = vulnjson.get("cvssV3BaseScore").toString();
				if(!cvssV3BaseScore.equals("")) {
					row.set("CVSS3BASESCORE",(Float.parseFloat(cvssV3BaseScore)));
				} else {
					row.set("CVSS3BASESCORE",(float) 0);
				}
			}
			if (vulnjson.has("cvssV3TemporalScore")) {
				String cvssV3TemporalScore = vulnjson.get("cvssV3TemporalScore").toString();
				if(!cvssV3TemporalScore.equals("")) {
					row.set("CVSS3TEMPORALSCORE",(Float.parseFloat(cvssV3TemporalScore)));
				} else {
					row.set("CVSS3TEMPORALSCORE",(float) 0);
				}
			}
			// CPE text has its prefixes stripped and is joined with commas, then cut at 2040
			// characters.
			String cpe = vulnjson.get("cpe").toString();
			if (!cpe.isEmpty()) {
				cpe = getCPEs(cpe);
				if (cpe.length() > 2040) {
					row.set("CPE", (cpe.substring(0, 2040)));
				} else
					row.set("CPE", cpe);
			} else {
				row.set("CPE", "");
			}
			String cve = vulnjson.get("cve").toString();
			// An over-long CVE list is cut at 2040 characters and then back to the last comma, so
			// no partial ID is stored.
			if (cve.length() > 2040) {
				cve = cve.substring(0, 2040);
				cve = cve.substring(0, cve.lastIndexOf(","));
				row.set("CVE", cve);
			} else
				row.set("CVE", cve);

			row.set("REFERENCEURL",VulnIntegrationUtil.getInstance().getTrimmedStringValue(vulnjson.get("seeAlso").toString(),2040));

			row.set("MSKB", getMSKBs(vulnjson.get("xref").toString()));

			// Publication and modification dates arrive in seconds and are stored in milliseconds,
			// with 0 when empty.
			String publishedTime = vulnjson.optString("pluginPubDate","");
			Long publishedTimeinLong = !publishedTime.isEmpty() ? Long.parseLong(publishedTime) * 1000 : 0;
			String pluginModDate = vulnjson.optString("pluginModDate","");
			Long pluginModDateinLong = !pluginModDate.isEmpty() ?Long.parseLong(pluginModDate) * 1000 : 0;
			row.set("PUBLISHEDTIME", publishedTimeinLong);
			row.set("MODIFIEDTIME", pluginModDateinLong);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occurred while setVulnRows :", e);
			throw e;
		}
		return row;
	}

	/**
	 * Strips the application, OS and hardware CPE prefixes and turns <br/> separators into commas.
	 * For example, "cpe:/a:x:y<br/>cpe:/o:z" becomes "x:y,z".
	 */
	private String getCPEs(String cpe) {
		cpe = cpe.replace("cpe:/a:", "");
		cpe = cpe.replace("cpe:/o:", "");
		cpe = cpe.replace("cpe:/h:", "");
		cpe = cpe.replace("<br/>", ",");

		return cpe;

	}

	/**
	 * method to extract the comma separated MSKB ids from the xref value
	 * @param xref
	 * @return
	 */
	private String getMSKBs(String xref) {
		// For example, "MSKB#5001,IAVA#7,MSKB#5002" yields "5001,5002,", and the trailing comma is
		// removed below. Each entry containing MSKB is expected to hold a '#'.
		String mskbVals = "";
		if(!xref.isEmpty() && xref.contains("MSKB")) {
			String[] xrefArr = xref.split(",");
			for (String mskb : xrefArr) {
				if(mskb.contains("MSKB")) {
					String[] s = mskb.split("#");
					mskbVals = mskbVals + s[1] + ",";
				}
			}
		}
		// When the list is over 2040 characters it is cut first, and then everything from the last
		// comma on is removed, which also drops a partly cut ID.
		if(!mskbVals.equals("")) {

			if (mskbVals.length() > 2040)
				mskbVals = mskbVals.substring(0, 2040);
			mskbVals = mskbVals.substring(0, mskbVals.lastIndexOf(","));
		}
		return mskbVals;
	}

	/**
	 * Method used to build a new asset row from the asset details
	 */
	private Row setAssetRow(JSONObject assetjson) throws Exception {
		Row row = null;
		try {
			// The row is created before any field is read. If a later field throws, the error is
			// logged and passed on to the caller.
			row = new Row("TenableIOAsset");
			// Uses the same uuid-then-ip key rule as updateAssetVulnData, so lookups by ASSET_ID
			// find this row later.
			if(assetjson.has("uuid") && !assetjson.get("uuid").toString().isEmpty())
				row.set("ASSET_ID",assetjson.get("uuid"));
			else
				row.set("ASSET_ID",assetjson.get("ip"));
			// created_at is converted through convertDateTimeToUnix, and a record without it
			// stores 0.
			if(assetjson.has("created_at")) {				
				row.set("CREATED_TIME", Long.valueOf(VulnIntegrationUtil.convertDateTimeToUnix(assetjson.get("created_at").toString())));
			} else {
				row.set("CREATED_TIME", (long)0);
			}	
			row.set("OS_NAME", assetjson.optString("operatingSystem",""));
			row.set("IP_ADDRESS",VulnIntegrationUtil.getInstance().getTrimmedStringValue(assetjson.get("ip").toString(),250));
			String netbiosName = assetjson.optString("netbiosName","");
			String hostName = "";
			// The host name rule matches the update path in updateAssetVulnData: the text after
			// the first backslash, upper-cased.
			if(netbiosName != null && !netbiosName.isEmpty()) {
				String [] domainhost = netbiosName.split("\\\\");
				if(domainhost.length > 1) {
					hostName = netbiosName.split("\\\\")[1];
				}
			}
			row.set("HOST_NAME", hostName.toUpperCase());
			row.set("FQDN", VulnIntegrationUtil.getInstance().getTrimmedStringValue(assetjson.get("dnsName").toString(),250));
			row.set("MAC_ADDRESS", VulnIntegrationUtil.getInstance().getTrimmedStringValue(assetjson.get("macAddress").toString(),250));
			// New assets start with LAST_SCAN_TIME 0.
			row.set("LAST_SCAN_TIME", (long)0);	
			
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occurred  setAssetRow:", e);
			throw e;
		}		
		return row;
	}
}
