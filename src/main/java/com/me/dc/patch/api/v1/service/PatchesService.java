/*
 * Serves the patch REST API layer by reading patch, bulletin, application, vulnerability and
 * summary data through the query framework and returning plain maps, lists or model objects.
 * patchConfig is the main write-path entry. It turns CVE, vulnerability, plugin or resource inputs
 * into patch ID and resource ID lists, writes them back into the request map, validates them, and
 * hands off to one of configForResource, configForPatch, configForPatchUninstall or
 * configForTarget. Those methods filter by saved or inline view criteria through
 * getNewCriteriaArray and build target JSON for the calling user. Most public methods turn any
 * failure into a DCAPIException carrying INTERNAL_ERROR; getPatchDetails(Long) instead logs and
 * returns whatever it has filled so far.
 */
package com.me.dc.patch.api.v1.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.admin.SoMCoreUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.filter.TargetGenerationUtil;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.patch.epm.EPMCriteriaProvider;
import com.adventnet.sym.server.patch.epm.EPMDataProvider;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.epm.EPMQueryProvider;
import com.adventnet.sym.server.patch.factory.PatchDataUtil;
import com.adventnet.sym.server.patch.filter.PatchFilterUtil;
import com.adventnet.sym.server.patch.report.PatchReportHandler;
import com.adventnet.sym.server.patch.util.PatchSummaryUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.integration.core.vulnintegration.tenableio.TenableIOUtil;
import com.me.dc.patch.api.v1.model.patch.PatchConfig;
import com.me.dc.patch.api.v1.model.patch.PatchSummary;
import com.me.dc.patch.api.v1.model.patch.WinFeatureUpdateDetails;
import com.me.dc.patch.util.PatchTuesdayUtil;
import com.me.dc.patch.util.PatchUtils;
import com.me.dc.patch.util.Utils;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dc.vulnerability.core.utils.VulUtil;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.uems.patch_mgmt.cleanup_settings.util.PatchStoreCleanupUtil;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.deployment.troubleshooting.constants.DeploymentTSConstants;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleshootingUtil;
import com.me.uems.patch_mgmt.upload.util.PatchUploadUtil;
import com.me.uems.patch_mgmt.upload.util.UploadPatchCleanupUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Carries no per-request state; the three fields are fixed per instance, so one instance can serve
 * any number of calls.
 */
public class PatchesService {

	/**
	 * Shared category logger used by every method, so messages from this service mix with other
	 * patch management logging.
	 */
	private Logger logger = Logger.getLogger("PatchManagementLogger");
	/**
	 * Cached singleton; only getDownloadedPatchesTabDetails and getAvailableLanguagesInNetwork use
	 * this field, while the other methods call PatchUtil.getInstance() directly.
	 */
	private PatchUtil patchUtil = PatchUtil.getInstance();
	/**
	 * Used by the configFor* methods to turn the generated target JSON into a map for the
	 * response.
	 */
	Utils utilsObj =new Utils();

	/**
	 * Builds one flat display map for a single patch. Each section falls back to "--" or a
	 * localized message when its table is absent from the result. Any exception is logged and the
	 * partly filled map is still returned, so callers cannot tell a failure from absent data.
	 */
	public HashMap getPatchDetails(Long patchId) {
		HashMap hashMap =new HashMap<>();
		DMDataSetWrapper dataSet = null;
		DMDataSetWrapper dataSet1 = null;
		try {
			Criteria criteria = new Criteria(Column.getColumn("Patch","PATCHID"),patchId,QueryConstants.EQUAL);
			// Limits PMPatchLocation rows to language ids 0 and 1 so the location and path lookups
			// below see only those languages.
			criteria = criteria.and(new Criteria(Column.getColumn("PMPatchLocation","LANGUAGEID"),new Integer[] { 0 ,1},QueryConstants.IN));
			SelectQuery selectQuery = new EPMQueryProvider().getPatchDetailsSQ(criteria);
			// These extra select columns bring the matching tables' rows into the DataObject; the
			// containsTable checks below depend on them being selected.
			selectQuery.addSelectColumn(Column.getColumn("PatchStoreLocation","PATCHID"));
			selectQuery.addSelectColumn(Column.getColumn("PatchStoreLocation","LANGUAGEID"));
			selectQuery.addSelectColumn(Column.getColumn("Location","LOCATIONID"));
			selectQuery.addSelectColumn(Column.getColumn("PMPatchType","PATCHID"));
			selectQuery.addSelectColumn(Column.getColumn("PMPatchType","PLATFORM_ID"));
			selectQuery.addSelectColumn(Column.getColumn("MSPatch","PATCHID"));
			selectQuery.addSelectColumn(Column.getColumn("PatchDetails","PATCHID"));
			
			DataObject patchDO = SyMUtil.getPersistence().get(selectQuery);
			String bulletinId = null;
			Integer platformId = -1;
			// When the Patch table is present but its first row is null, none of the patch keys
			// are written, which is unlike the else branch that writes "--" placeholders.
			if (patchDO.containsTable("Patch")) {
				Row patchrow = patchDO.getFirstRow("Patch");
				if (patchrow != null) {
					hashMap.put("patchID", patchrow.get("PATCHID"));
					hashMap.put("patchName", patchrow.get("PATCHNAME"));
					hashMap.put("reboot", patchrow.get("NOREBOOT"));
					hashMap.put("severity", patchrow.get("SEVERITYID"));
					hashMap.put("supercededBulletin", patchrow.get("SUPERCEDEDBY"));
					bulletinId = (String) patchrow.get("BULLETINID");
					hashMap.put("bulletinID", patchrow.get("BULLETINID"));
				}
			} else {
				hashMap.put("patchID", patchId);
				hashMap.put("patchName", "--");
				hashMap.put("reboot", "--");
				hashMap.put("severity", "--");
				hashMap.put("supercededBulletin", "--");
				hashMap.put("bulletinID", "--");
			}	
		
			String kbId = null;
			Object bug = null;
			Object cve= null;
			// The KB number read here feeds isKbNumberInDescription further down; bugTraqID and
			// cveID are added only when non-null, so those keys can be absent from the map.
			if (patchDO.containsTable("MSPatch")) {
				Row row = patchDO.getFirstRow("MSPatch");
				kbId = (String) row.get("SQNUMBER");
				bug= row.get("BUGTRAQID");
				cve = row.get("CVEID");
			}
			if(bug != null) {
				hashMap.put("bugTraqID", bug);
			}
			if(cve != null) {
				hashMap.put("cveID", cve);
			}

			// The "--" default stays in place when PatchDetails is absent and is still passed to
			// the KB search, where it can never match a KB pattern.
			String patchDescription = "--";
			String releaseDate = "--";
			String supportdate = "--";
			if (patchDO.containsTable("PatchDetails")) {
				Row row = patchDO.getFirstRow("PatchDetails");
				if (row.get("DESCRIPTION")!= null)
					patchDescription = (String) row.get("DESCRIPTION");
				if (row.get("RELEASEDTIME")!=null) {
					// Both dates are rendered with the pattern "MMM dd, yyyy"; a null column
					// leaves "--" in place.
					long relDate = (Long) row.get("RELEASEDTIME");
					releaseDate = DateTimeUtil.longdateToString(relDate,"MMM dd, yyyy");
				}
				if (row.get("SUPPORTEDTIME")!=null) {
					long relDate = (Long) row.get("SUPPORTEDTIME");
					supportdate = DateTimeUtil.longdateToString(relDate,"MMM dd, yyyy");
				}
				hashMap.put("patchDescription", patchDescription);
				hashMap.put("releaseDate", releaseDate);
				hashMap.put("supportDate", supportdate);
			} else {
				// With no PatchDetails row, the description becomes the localized not-supported
				// message instead of "--".
				hashMap.put("patchDescription", I18N.getMsg("dc.pmp.PATCH_NOT_SUPPORTED"));
				hashMap.put("releaseDate", "--");
				hashMap.put("supportDate", "--");
			}


			// Languages come from a separate lookup keyed only by patch id, so they are not
			// limited to the 0 and 1 language filter applied above.
			String languages = EPMPatchUtil.getInstance().getLanguagesSupported(patchId);
			hashMap.put("language", languages);

			if (patchDO.containsTable("PMPatchLocation")) {
				// When upload list rows are present, their HOWTOURL takes priority over the
				// PMPatchLocation PATH as the value of "path".
				if(patchDO.containsTable("UploadPatchList")) {
					Row uplRow = patchDO.getFirstRow("UploadPatchList");
					hashMap.put("path", uplRow.get("HOWTOURL"));
				}
				else {
					Row row = patchDO.getFirstRow("PMPatchLocation");
					hashMap.put("path", row.get("PATH"));
				}
			}else {
				hashMap.put("path", "--");
			}

			// Download status and size are reported only when direct download is off; otherwise
			// the "downloadStatus" and "patchSize" keys never appear.
			if(! PatchUtil.getInstance().isDSDirectDownloadEnabled()){
				// status and size
				Object status = null;
				Object size = null;
				if (patchDO.containsTable("PatchStoreLocation")) {
					Row row = patchDO.getFirstRow("PatchStoreLocation");
					status = row.get("STATUS_ID");
					size = row.get("PATCH_SIZE");
					if (status != null) {
						int intstatus = ((Integer) status).intValue();
						// Status values 221 and 222 both count as downloaded, any other non-null
						// status is reported as failed, and a null status as not yet downloaded.
						if (intstatus == 221 || intstatus == 222) {
							hashMap.put("downloadStatus", I18N.getMsg("dc.patch.patchviews.Downloaded"));
						} else {
							hashMap.put("downloadStatus", I18N.getMsg("dc.patch.download.Download_Failed"));
						}
					} else {
						hashMap.put("downloadStatus", I18N.getMsg("dc.patch.patchviews.Not_yetdownloaded"));
					}

					if (size != null) {
						// The stored size is divided by 1024 and trimmed to two decimals. For
						// example, 1000 gives 0.9765625, then "0.97656250" after the appended
						// zero, then "0.97". 1536 gives "1.50", which is kept whole because its
						// length is not above 4.
						Float patchsize = new Float(size.toString()) / 1024f;
						String patchSize = patchsize.toString();
						patchSize = patchSize + "0";
						if (patchSize.indexOf(".") != -1 && patchSize.length() > 4) {
							patchSize = patchSize.substring(0, patchSize.indexOf(".") + 3);
						}
						hashMap.put("patchSize", patchSize);
					} else {
						hashMap.put("patchSize", "--");
					}
				}
				// Covers the case where PatchStoreLocation is absent altogether; status then stays
				// null and the not-downloaded message is still set.
				if (status == null) {
					hashMap.put("downloadStatus", I18N.getMsg("dc.patch.patchviews.Not_yetdownloaded"));
				}
			}
			// The defaults of 0 for type and -1 for platform keep the KB link condition below
			// false when PMPatchType has no row.
			Integer patchType = 0;
			if (patchDO.containsTable("PMPatchType")) {
				Row row = patchDO.getFirstRow("PMPatchType");
				if (row.get("TYPE") != null) {
					patchType = (Integer) row.get("TYPE");
					platformId = (Integer) row.get("PLATFORM_ID");
					hashMap.put("type", patchType);
				}
			} else {
				hashMap.put("type", "--");
			}

			String bulletinLink = null;
			boolean isKbInDescription= isKbNumberInDescription(kbId, patchDescription);

			if (patchDO.containsTable("Location")) {
				Row row = patchDO.getFirstRow("Location");
				if (row.get("PATH") != null) {
					bulletinLink = (String) row.get("PATH");
				}
			} 
			String kbLink =null;
			// A KB link is produced only for platform 1, for a type other than 2, and when the
			// description actually cites the KB number. For example, kbId "123" with the
			// description "Fixes KB123" yields a link and the "msKnowledgebase" key.
			if(platformId == 1 && patchType != 2 && isKbInDescription) {
				kbLink = "https://support.microsoft.com/en-us/help/"+kbId;
				hashMap.put("msKnowledgebase", kbId);
			}
			if (kbLink != null) {
				hashMap.put("kbLink", kbLink);
			}
			// Unlike kbLink, "bulletinLink" is always present, holding "--" when the Location
			// table gives no path.
			if (bulletinLink != null) {
				hashMap.put("bulletinLink", bulletinLink);
			}else {
				hashMap.put("bulletinLink", "--");
			}
			List spName = new ArrayList();
			List affectedProducts = new ArrayList();
			HashMap productNames = new HashMap();
			// Selects dependent service packs for this patch, narrowed by the provider's
			// dependency criteria.
			Criteria crt = new Criteria(Column.getColumn("PatchApplicableDetails", "PATCHID"), patchId,QueryConstants.EQUAL);
			Criteria depCrit = EPMCriteriaProvider.getInstance().getDependencyCriteria();
			crt = crt.and(depCrit);
			SelectQuery selQuery = new EPMQueryProvider().getDependentServicePackDetails(crt);
			dataSet1 = DMDataSetWrapper.executeQuery(selQuery);
			if (dataSet1 != null) {
				HashMap hm = new HashMap();
				// Groups short names by product name; this loop does not check for duplicates, so
				// a short name seen twice is listed twice.
				while (dataSet1.next()) {
					String prd_name = (String) dataSet1.getValue("PRODUCTNAME");
					String sp_name = (String) dataSet1.getValue("SPNAME");
					String shortname =(String) dataSet1.getValue("SHORTNAME");

					if (!hm.containsKey(prd_name)) {
						Vector v = new Vector();
						v.add(shortname);
						hm.put(prd_name, v);
					} else {
						Vector v = (Vector) hm.get(prd_name);
						v.add(shortname);
						hm.put(prd_name, v);
					}
				}
				Iterator dep_it = hm.entrySet().iterator();
				while (dep_it.hasNext()) {
					Map.Entry entry = (Map.Entry) dep_it.next();
					String dep_product_name = (String) entry.getKey();
					Vector v = (Vector) entry.getValue();
					// Vector.toString gives "[a, b]", and stripping the first and last characters
					// gives "a, b"; an empty vector "[]" becomes "".
					String dep_sp_names = v.toString();
					if (dep_sp_names.length() > 1) {
						dep_sp_names = dep_sp_names.substring(1, dep_sp_names.length() - 1);
					}
					Hashtable h = new Hashtable();
					h.put("productName", dep_product_name);
					h.put("spName", dep_sp_names);
					spName.add(h);
				}
				hashMap.put("dependentSP", spName);
			}
			// Runs the main patch query a second time as a row cursor so each PRODUCTNAME and
			// SHORTNAME pair can be read in turn.
			dataSet = DMDataSetWrapper.executeQuery(selectQuery);
			if (dataSet != null) {
				while (dataSet.next()) {
					String product_name = (String) dataSet.getValue("PRODUCTNAME");
					if (productNames.get(product_name) == null) {
						Vector spnames = new Vector();
						spnames.add((String) dataSet.getValue("SHORTNAME"));
						productNames.put(product_name, spnames);
					} else {
						Vector spnames = (Vector) productNames.get(product_name);
						// Unlike the dependent service pack grouping above, short names are
						// de-duplicated per product here.
						if (!spnames.contains((String) dataSet.getValue("SHORTNAME")))
							spnames.add((String) dataSet.getValue("SHORTNAME"));
						productNames.put(product_name, spnames);
					}
				}
				Iterator it = productNames.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					String product_name = (String) entry.getKey();
					Vector sp_names = (Vector) entry.getValue();

					String str_sp_names = sp_names.toString();
					if (str_sp_names.length() > 1) {
						str_sp_names = str_sp_names.substring(1, str_sp_names.length() - 1);
					}
					Hashtable h = new Hashtable();
					h.put("product", product_name);
					h.put("spName", str_sp_names);
					affectedProducts.add(h);
				}
				// Set only when the dataset is non-null, so "affectedProducts" can be absent, just
				// like "dependentSP".
				hashMap.put("affectedProducts", affectedProducts);
			}
		} catch (Exception ex) {
			// Swallows every failure, including one raised partway through; the caller receives
			// the partial map.
			logger.log(Level.SEVERE,"Exception while fetching patch details ",ex);
		}
		return hashMap;
	}
	/**
	 * Lists supported products as {"applications": [{id, name}]}, sorted by name in ascending
	 * order. Products with ProductFor 2 are excluded. The platform and type filters apply only
	 * when those arguments are non-null, and installed=true adds installed-application criteria
	 * through the data util.
	 */
	public HashMap getApplicationsList(Long customerId, Integer platformID, Boolean installed,Integer type) throws DCAPIException {
		HashMap applicationMap = new HashMap();
		DMDataSetWrapper dataSet = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("Product"));
			query.addJoin(new Join("Product", "ProductDetails", new String[] { "PRODUCTID" }, new String[] { "PRODUCTID" }, Join.INNER_JOIN));
			query.addJoin(new Join("ProductDetails", "Platform", new String[] { "PLATFORMID" }, new String[] { "PLATFORM_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("ProductDetails", "Family", new String[] { "FAMILYID" }, new String[] { "FAMILYID" }, Join.INNER_JOIN));
			query.addJoin(new Join("ProductDetails", "DCSupportedApplications", new String[] { "PRODUCTID" }, new String[] { "PRODUCTID" }, Join.INNER_JOIN));
			// A null installed flag is treated the same as false.
			if(installed !=null && installed){
				PatchDataUtil patchDataUtil =  PatchAPIFactoryProvider.getPatchDataUtilImpl();
				patchDataUtil.setInstalledApplicationsCriteria(query);
			} 
			// Builds a distinct list of declined product ids for this customer's all-managed
			// group, so the left join below cannot multiply product rows.
			SelectQuery dcDecAppsSubQuery = new SelectQueryImpl(Table.getTable("DCDeclinedApplications"));
			Criteria decAppsCustCrit = new Criteria(Column.getColumn("DCDeclinedApplications", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
			Long GrpResID = CustomGroupingHandler.getAllManagedGroupResourceId(customerId, 1);
			Criteria allGroup = new Criteria(Column.getColumn("DCDeclinedApplications", "GROUP_RESOURCE_ID"), GrpResID, QueryConstants.EQUAL);
			dcDecAppsSubQuery.setCriteria(decAppsCustCrit.and(allGroup));
			Column dcDecAppsProdID = new Column("DCDeclinedApplications", "PRODUCT_ID", "DEC_APPS_PRODUCT_ID");
			dcDecAppsSubQuery.addSelectColumn(dcDecAppsProdID);
			dcDecAppsSubQuery.setDistinct(true);
			DerivedTable dcDecAppsDT = new DerivedTable("DEC_APPS", dcDecAppsSubQuery);
			// The left join keeps every product whether or not it has a declined entry.
			query.addJoin(new Join(Table.getTable("ProductDetails"), dcDecAppsDT, new String[] { "PRODUCTID" }, new String[] { "DEC_APPS_PRODUCT_ID" }, Join.LEFT_JOIN));
			SelectQuery decFamilySubQuery = new SelectQueryImpl(Table.getTable("DCDeclinedFamily"));
			Criteria decFamilCustCrit = new Criteria(Column.getColumn("DCDeclinedFamily", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
			decFamilySubQuery.setCriteria(decFamilCustCrit);
			Column dcDecFamilyID = new Column("DCDeclinedFamily", "FAMILY_ID", "DEC_FAMILY_ID");
			decFamilySubQuery.addSelectColumn(dcDecFamilyID);
			decFamilySubQuery.setDistinct(true);
			DerivedTable dcDecFamilyDT = new DerivedTable("DEC_FAMILY", decFamilySubQuery);
			// Declined families are scoped only by customer, not by group, which differs from the
			// declined-applications subquery.
			query.addJoin(new Join(Table.getTable("Family"), dcDecFamilyDT, new String[] { "FAMILYID" }, new String[] { "DEC_FAMILY_ID" }, Join.LEFT_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("DCSupportedApplications", "ProductFor"), Integer.valueOf(2),QueryConstants.NOT_EQUAL);
			if (platformID != null) {
				criteria = criteria.and(new Criteria(Column.getColumn("ProductDetails", "PLATFORMID"), platformID,QueryConstants.EQUAL));
			}
			if(type != null){
				criteria = criteria.and(new Criteria(Column.getColumn("ProductDetails", "TYPE"), type,QueryConstants.EQUAL));
			}
			// The criteria are passed through the EPM provider before being set, so any extra
			// product conditions it adds apply to this listing too.
			criteria = EPMCriteriaProvider.getInstance().setPatchDBCriteriaForProduct(criteria);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("Product", "PRODUCTID"));
			query.addSelectColumn(Column.getColumn("Product", "NAME"));
			SortColumn sortColumn = new SortColumn(new Column("Product","NAME"), true); 
			query.addSortColumn(sortColumn);			
			logger.log(Level.INFO, "PatchesService.getApplicationsList query for browsing application {0} ",new Object[]{RelationalAPI.getInstance().getSelectSQL(query)});
			dataSet =  DMDataSetWrapper.executeQuery(query);
			ArrayList appList =new ArrayList();
			if (dataSet != null) {
				while (dataSet.next()) {
					HashMap<String,Object> appMap = new HashMap();
					// Reads the values by position, so these rely on PRODUCTID and NAME being the
					// first and second select columns; reordering the addSelectColumn calls would
					// swap id and name.
					appMap.put("id",dataSet.getValue(1));
					appMap.put("name",dataSet.getValue(2));
					appList.add(appMap);
				}
			}
			applicationMap.put("applications",appList);

		}catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while fetching application details : ", e);
			// Every failure, including query build errors, is reported as the generic internal
			// error.
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
		} 
		return applicationMap;
	}

	/**
	 * Returns the road map for the "patch" or "home" page, matched case-insensitively, and a null
	 * page name defaults to "patch". Any other name throws INTERNAL_ERROR; that DCAPIException is
	 * not caught here, so it reaches the caller as thrown.
	 */
	public HashMap getRoadMapDetails(String pageName) throws DCAPIException {
		try {
			PatchTuesdayUtil patchTuesdayUtil = new PatchTuesdayUtil();
			if (pageName == null) {
				pageName = "patch"; //No I18n
			}
			if (pageName.equalsIgnoreCase("patch")  || pageName.equalsIgnoreCase("home")) {//patch  --patchtuesday page , home -- home page
				return (HashMap)patchTuesdayUtil.getRoadMap(pageName);
			} else {
				throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
			}
		} catch (DataAccessException dae) {
			logger.log(Level.WARNING,"Exception while fetching roadmap details in patch home page. ", dae);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
		}
	}
	/**
	 * Lists crawler parameters whose names start with "CRITICAL_VUL_" and returns each as {id,
	 * name}. An empty table yields an empty "criticalVulnerabilities" list rather than an error.
	 */
	public HashMap getCriticalVulList() throws DCAPIException {
		logger.log(Level.INFO, "Querying for critical vulnerabilities list");
		HashMap vulMap = new HashMap();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("PatchCrawlerParams"));
			query.setCriteria(new Criteria(Column.getColumn("PatchCrawlerParams", "PARAM_NAME"), "CRITICAL_VUL_*", QueryConstants.LIKE));
			query.addSelectColumn(Column.getColumn("PatchCrawlerParams", "*"));
			DataObject dataObject = SyMUtil.getPersistence().get(query);
			ArrayList criticalVulList=new ArrayList();
			if (!dataObject.isEmpty()) {
				Iterator iter = dataObject.getRows("PatchCrawlerParams");
				while (iter.hasNext()) {
					HashMap criticalVulMap=new HashMap();
					Row row = (Row) iter.next();
					criticalVulMap.put("id", (Long) row.get("PATCH_PARAM_ID"));
					// substring(13) drops the 13-character "CRITICAL_VUL_" prefix, so
					// "CRITICAL_VUL_ABC" becomes "ABC"; this stays correct only while the LIKE
					// pattern keeps that prefix.
					criticalVulMap.put("name", ((String) row.get("PARAM_NAME")).substring(13));
					criticalVulList.add(criticalVulMap);
				}
			}
			vulMap.put("criticalVulnerabilities",criticalVulList);
		}catch (Exception e) {
			logger.log(Level.WARNING, "Exception while fetching critical vulnerabilities. ", e);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
		}
		return vulMap;
	}

	/**
	 * Remaps the column ids in a criteria JSON for the detailed view and returns it as a
	 * Hashtable. A saved view filter, when given, replaces the passed string. The method returns
	 * null when no criteria remain.
	 */
	public Hashtable changeColumndIDForDetailedView(String criteriaJSONString, String viewFilterID) throws DCAPIException {
		try {
			if(viewFilterID !=null) {
				JSONObject criteriaJSON = DCViewFilterUtil.getInstance().getCriteriaJSONForFilter(Long.valueOf(viewFilterID)).dcViewFilterMapper();
				// A saved filter whose "criteria" is JSON null leaves the string null, and the
				// method then returns null instead of throwing.
				criteriaJSONString = criteriaJSON.isNull("criteria") ? null : criteriaJSON.toString();
			}
			if(criteriaJSONString ==null) {
				return null;
			}
			logger.log(Level.INFO,"Changing column id for detailed for criteria="+criteriaJSONString);
			// The criteria string is URL-decoded as UTF-8 before parsing, so callers may pass it
			// either encoded or plain.
			criteriaJSONString=URLDecoder.decode(criteriaJSONString, "UTF-8");
			JSONObject criteriaJSON = new JSONObject(criteriaJSONString);
			JSONArray criteriaArray = criteriaJSON.getJSONArray("criteria"); //No I18N
			// The fixed view id 17262 is handed to the filter util, which maps each criterion's
			// column id for that view.
			JSONArray newCriteriaArray = PatchFilterUtil.getInstance().changeColumndIDForDetailedView(Long.valueOf("17262"), criteriaArray);
			JSONObject newCriteriaJSON=new JSONObject();
			newCriteriaJSON.put("criteria", newCriteriaArray);
			logger.log(Level.INFO,"Changing column id for detailed new Criteria="+newCriteriaArray);
			return (Hashtable)Utils.jsonObjectToMap(newCriteriaJSON);
		}catch (Exception e) {
			logger.log(Level.WARNING, "Exception while Changing column id for detailed for criteria ", e);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
		}
	}

	/**
	 * Fills a PatchSummary with the missing, installed and applicable counts from the technician's
	 * scope report, plus the latest and supported counts from the supported-patch hash. In small
	 * deployments the tech summary is recomputed synchronously before reading, so the counts are
	 * current.
	 */
	public PatchSummary patchTabCounts(Long loginID, Long customerID) throws DCAPIException{

		PatchSummary patchSummary = new PatchSummary();
		try {
			int managedcount =0;
			managedcount = SoMUtil.getInstance().getManagedComputersCount(null);
			// Recomputation happens only for 1 to 24 managed computers. For example, a count of 10
			// triggers it, while 0 or 25 skips it and the stored report is read as is.
			if(managedcount>0 && managedcount < 25){
				logger.log(Level.INFO,"Patch Management all Patches tab clicked: Calculating the tech summary as the managed computer count is:" + managedcount);
				Long summaryTime = PatchSummaryUtil.getInstance().getLastSummaryGenrateTime(loginID, customerID, "REPORT_GENERATED_ON");
				int scanCount = PatchSummaryUtil.getSuccessfullyScannedComputersCount(customerID, loginID, summaryTime);
				// Recomputes only when at least one computer has scanned successfully since the
				// last summary generation time; otherwise the existing report is used.
				if(scanCount >0){

					logger.log(Level.INFO,"Patch Management : Patches : Calculating the system counts alone as the managed computer count is:" + managedcount);
					Properties prop = new Properties();
					prop.put("customerID", customerID);
					prop.put("TECH_ID", loginID);
					prop.put("IS_TECH_SUMMARY", "true");
					PatchReportHandler prh = new PatchReportHandler();
					prh.updatePatchStatus(prop);
				} 
			}

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ScopePatchReports"));
			selectQuery.addSelectColumn(Column.getColumn("ScopePatchReports", "*"));
			selectQuery.addJoin((new Join("ScopePatchReports", "TechnicianScopeRel", new String[]{"SUMMARY_SCOPE_ID"},new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN)));
			Criteria criteria = new Criteria(Column.getColumn("TechnicianScopeRel", "TECH_ID"),loginID, QueryConstants.EQUAL);
			boolean isAllMgdTech = DCCoreUserHandler.isUserManagingAllComputers(loginID);
			// For an MSP technician who manages all computers, the scope is narrowed to this
			// customer's summary scope. Without this narrowing, several scope rows could match and
			// only the first would be read.
			if (customerID != null && CustomerInfoUtil.getInstance().isMSP() && isAllMgdTech) {
				criteria = criteria.and(new Criteria(Column.getColumn("TechnicianScopeRel", "SUMMARY_SCOPE_ID"),PatchUtil.getInstance().getSummaryScopeIdForCustomer(customerID), QueryConstants.EQUAL));
			}
			selectQuery.setCriteria(criteria);
			DataObject dataObject = DataAccess.get(selectQuery);
			// With no matching report row, the three counts keep whatever defaults PatchSummary
			// has.
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("ScopePatchReports");
				patchSummary.setMissing((Integer) row.get("MISSING_PATCHES"));
				patchSummary.setInstalled((Integer) row.get("INSTALLED_PATCHES"));
				patchSummary.setApplicable((Integer) row.get("APPLICABLE_PATCHES"));
			}

			HashMap patchCountHash = PatchUtil.getInstance().getSuppPatchCountHash();		
			if (patchCountHash != null && !patchCountHash.isEmpty()) {
				// The counts arrive as strings; "NA" leaves the field untouched, and any other
				// non-numeric value throws and becomes INTERNAL_ERROR.
				if (!"NA".equals(patchCountHash.get("NEW_PATCHES_COUNT"))) {
					patchSummary.setLatest(Integer.valueOf( (String) patchCountHash.get("NEW_PATCHES_COUNT")));
				}
				if (!"NA".equals(patchCountHash.get("ALL_PATCHES_COUNT"))) {
					patchSummary.setSupported(Integer.valueOf(( (String) patchCountHash.get("ALL_PATCHES_COUNT"))));
				}
			}

		}catch (Exception ex) {
			logger.log(Level.WARNING,"Exception occurred while getting patch tab counts ",ex);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
		}
		return  patchSummary;
	}

	/**
	 * Used to get the count of patches based on which Please Upload Patches filter will be added 
	 * @return
	 */
	public HashMap<String,Integer> attentionRequiredPatchesCount(){
		// No try block here, so a runtime exception from the count reaches the caller unwrapped.
		HashMap<String, Integer> data =  new HashMap<>();
		data.put("uploadRequiredPatch", PatchUploadUtil.getUploadRequiredPatchesCount());
		return data;
	}

	/**
	 * Used to get the count of missing systems with its data based on windows feature pack selection
	 * @param customerId
	 * @param techId
	 * @param allManagedComputerScope
	 * @param targetSystems
	 * @param featurePack
	 * @return
	 * @throws DCAPIException 
	 */
	public WinFeatureUpdateDetails getWinFeatureUpdateDetails(Long customerId, Long techId, boolean allManagedComputerScope, List<Long> targetSystems, String featurePack) throws DCAPIException {
		// Versions come from the full feature-pack map and are sorted as strings, so ordering is
		// lexicographic rather than numeric. Each version's missing-patch list is looked up by the
		// same key.
		try {
			WinFeatureUpdateDetails details = new WinFeatureUpdateDetails();
			HashMap<String, WinFeatureUpdateDetails.VersionDetails> versionDetails = new HashMap<>();
			HashMap<String, List<Long>> versionToMissingPatches = PatchUtil.getInstance().getMissingWinFeaturePacks(techId, targetSystems, featurePack);
			HashMap<String, List<Long>> versionToAllPatches = PatchUtil.getInstance().getWinFeaturePacks(featurePack);
			List<String> latestVersionList = new ArrayList<>(versionToAllPatches.keySet());
			// Every version gets an entry first, so the next loop can call get without null checks
			// on versionDetails.
			Collections.sort(latestVersionList);
			for (String version : latestVersionList) {
				versionDetails.put(version, new WinFeatureUpdateDetails.VersionDetails());
			}
			for (String version : latestVersionList) {
				// The declined check uses only the patches still needed for the version, while the
				// help-doc lookup below uses every patch of the version.
				Long[] missingPatches = versionToMissingPatches.get(version).toArray(new Long[0]);
				Long[] allPatches = versionToAllPatches.get(version).toArray(new Long[0]);
				boolean patchesDeclined = containDeclinedPatches(missingPatches, customerId);
				String helpDocUrl = getWinFPDeploymentHelpDoc(allPatches);
				versionDetails.get(version).setHasDeclinedPatches(patchesDeclined);
				versionDetails.get(version).setHelpDocURL(helpDocUrl);
				versionDetails.get(version).setPatches(versionToMissingPatches.get(version));
			}
			details.setVersions(latestVersionList);
			// Caller-supplied systems win; otherwise the end-of-life Windows 10 systems in the
			// user's scope become the targets.
			if(targetSystems!=null && !targetSystems.isEmpty()) {
				details.setTargetSystems(targetSystems);
			}
			else {
				details.setTargetSystems(SoMUtil.getInstance().getEoLSystems(customerId, techId, allManagedComputerScope, new SoMCoreUtil.OS_NAME[]{SoMCoreUtil.OS_NAME.WINDOWS_10}));
			}
			details.setVersionDetails(versionDetails);
			return details;
		} catch (Exception ex) {
			// Logs with a null message and the exception, then reports INTERNAL_ERROR.
			logger.log(Level.SEVERE, null, ex);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
		}
	}
	
	/**
	 * Finds upload entries whose patch location belongs to a dependency of any given patch. It
	 * returns the first non-null HOWTOURL in row order, or null when there is none.
	 */
	private String getWinFPDeploymentHelpDoc(Long[] patches) throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UploadPatchList"));
		selectQuery.addSelectColumn(Column.getColumn("UploadPatchList", "PMLOCATIONID"));
		selectQuery.addSelectColumn(Column.getColumn("UploadPatchList", "HOWTOURL"));
		selectQuery.addJoin(new Join("UploadPatchList", "PMPatchLocation", new String[]{"PMLOCATIONID"}, new String[]{"PMLOCATIONID"}, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("PMPatchLocation", "PatchDependencies", new String[]{"PATCHID"}, new String[]{"DEPENDENCYPATCHID"}, Join.INNER_JOIN));
		selectQuery.setCriteria(new Criteria(Column.getColumn("PatchDependencies", "PATCHID"), patches, QueryConstants.IN ));
		DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
		Iterator itr = dataObject.getRows("UploadPatchList");
		while(itr.hasNext()) {
			Row row = (Row) itr.next();
			String howToUrl = (String) row.get("HOWTOURL");
			if (howToUrl !=null) {
				return howToUrl;
			}
		}
		return null;
	}
	
	/**
	 * Turns any failure of the declined check into false after logging, so a lookup error reads as
	 * "no declined patches".
	 */
	private boolean containDeclinedPatches(Long[] patches, Long customerId) {
		try {
			return PatchUtil.getInstance().isDeclinedPatches(patches, customerId);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, null, ex);
		}
		return false;
	}
	
	/**
	 * Returns bulletin details together with the patches listed under the bulletin. Each patch
	 * carries a product list, and each product its service pack names. It also derives
	 * "bulletinLink" and "kbLink" from the detail row.
	 */
	public HashMap getBulletinDetails(Long patchID,String bulletinID) throws DCAPIException {
		TableNavigatorModel patchinfo =null;
		try {
			patchinfo = EPMDataProvider.getInstance().getPatchesforBulletin(bulletinID);
		} catch (SyMException e) {
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
		}
		// The model's columns are read by index: 0 is the patch name, 1 the product name, and 2
		// the short name.
		int len = patchinfo.getRowCount();
		List servicelist = new ArrayList();
		if (len > 0) {
			HashMap hm = new HashMap();
			HashMap hm1 = new HashMap();
			for (int m = 0; m < len; m++) {
				String patchname = (String) patchinfo.getValueAt(m, 0);
				String productname = (String) patchinfo.getValueAt(m, 1);
				String shortname= (String) patchinfo.getValueAt(m, 2);
				// The composite key ties short names to one patch and product pair; for example,
				// patch "P1" and product "ProdA" give "P1#ProdA".
				String key1 = patchname + "#" + productname;
				if (!hm.containsKey(patchname)) {
					Vector v = new Vector();
					v.add(productname);
					hm.put(patchname, v);

					Vector v1= new Vector();
					v1.add(shortname);
					hm1.put(key1,v1);
				} else {
					Vector v = (Vector) hm.get(patchname);
					// Product names are de-duplicated per patch, but short names under a patch and
					// product key are appended each time, so repeats stay.
					if (!v.contains(productname)) {
						v.add(productname);
					}
					hm.put(patchname, v);
					if (hm1.containsKey(key1)) {
						Vector v1 = (Vector) hm1.get(key1);
						v1.add(shortname);
						hm1.put(key1,v1);
					} else {
						Vector v1 = new Vector();
						v1.add(shortname);
						hm1.put(key1,v1);
					}
				}
			}
			Iterator patch_it = hm.entrySet().iterator();
			int patch_idx = 0;
			while (patch_it.hasNext()) {
				patch_idx++;
				Map.Entry entry = (Map.Entry) patch_it.next();
				String patchname = (String) entry.getKey();
				Vector v = (Vector) entry.getValue();
				String productnames = v.toString();
				if (productnames.length() > 1) {
					productnames = productnames.substring(1, productnames.length() - 1);
				}
				Hashtable h = new Hashtable();
				h.put("patchName", patchname);
				List productList=new ArrayList();
				for(int i=0;i<v.size();i++){
					Hashtable product=new Hashtable();
					product.put("productName", v.get(i));
					String t1 = (String) v.get(i);
					String key = patchname + "#" + t1;
					// Here spName keeps Vector.toString's brackets, as in "[SP1, SP2]", unlike
					// getPatchDetails, which strips them.
					String t2 = hm1.get(key).toString();
					product.put("spName", t2);
					productList.add(product);
				}
				h.put("productList", productList);
				servicelist.add(h); 
			}
		}
		HashMap bulletinDet =null;		
		try {
			// A DataAccessException maps to NS_DATA_FETCH_ERROR, while a DCAPIException from the
			// helper, such as an unknown bulletin, passes through unchanged.
			bulletinDet = getBulletInDetailsHash(bulletinID,patchID);
		} catch (DataAccessException e) {
			throw new DCAPIException(DCAPIErrorCodes.NS_DATA_FETCH_ERROR, "dc.rest.api_internal_error", new String[]{});
		} 
		bulletinDet.put("bulletinPatches", servicelist);
		
		String kbId = (String) bulletinDet.get("kbId");
		Integer patchType = (Integer) bulletinDet.get("patchType");
		Integer platformId = (Integer) bulletinDet.get("platFormId");
		Object locationPath = bulletinDet.get("locationPath");
		String description=  (String) bulletinDet.get("description");
	
		String bulletinLink = null;
		String kbLink= null;
	
		boolean isKbIdInDescription = isKbNumberInDescription(kbId, description);
		if(locationPath != null) {
			bulletinLink = locationPath.toString();
		}
		if(bulletinLink != null) {
			bulletinDet.put("bulletinLink", bulletinLink);
		}
		// When the KB condition fails, kbLink falls back to the bulletin link, so "kbLink" is
		// always present but may hold null.
		if(platformId == 1 && patchType != 2 && isKbIdInDescription ) {
			kbLink= "https://support.microsoft.com/en-us/help/"+kbId; //No I18n
		} else {
			kbLink = bulletinLink;
		}
		bulletinDet.put("kbLink", kbLink);
		return bulletinDet;
	}
	

	/**
	 * Reads the bulletin, KB, type, platform and description fields from the provider's
	 * DataObject. Dates stored as yyyy-MM-dd are reformatted to the user's date format. An empty
	 * result throws "BulletinID Does not Exist".
	 */
	private HashMap getBulletInDetailsHash(String bulletinId,Long patchId) throws DCAPIException, DataAccessException {
		DataObject bulletinDetailsDO = EPMDataProvider.getInstance().getBulletInDetailsDO(bulletinId,patchId);
		HashMap bulletinDet =new HashMap();
		if (!bulletinDetailsDO.isEmpty()) {
			try {

				Row bulletin = bulletinDetailsDO.getRow("PMBulletin");
				Row mspatch = bulletinDetailsDO.getRow("MSPatch");
				Row msbulletin=null;
				msbulletin = bulletinDetailsDO.getRow("MSBulletin");
				// Location is the only optional row here; the other rows are dereferenced without
				// null checks.
				Row location = bulletinDetailsDO.getRow("Location");
				Row pmpatchType = bulletinDetailsDO.getRow("PMPatchType");
				Row patchdetails= bulletinDetailsDO.getRow("PatchDetails");
				bulletinDet.put("bulletinID", bulletin.get("BULLETINID"));
				bulletinDet.put("datePosted",com.me.devicemanagement.framework.server.util.Utils.getDateInUserFormat(bulletin.get("DATEPOSTED").toString(),"yyyy-MM-dd"));
				bulletinDet.put("dateRevised", com.me.devicemanagement.framework.server.util.Utils.getDateInUserFormat(bulletin.get("DATEREVISED").toString(),"yyyy-MM-dd"));
				bulletinDet.put("pageName",  msbulletin.get("FAQPAGENAME"));
				bulletinDet.put("kbId", mspatch.get("SQNUMBER"));
				bulletinDet.put("summary",  bulletin.get("SUMMARY"));
				bulletinDet.put("patchType",  pmpatchType.get("TYPE"));
				bulletinDet.put("platFormId", pmpatchType.get("PLATFORM_ID"));
				bulletinDet.put("description",  patchdetails.get("DESCRIPTION"));

				if (location !=null) {
					bulletinDet.put("locationPath",  location.get("PATH"));
				} 
				return bulletinDet;
			}catch (DataAccessException e) {
				throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
			}
		}
		else {
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "BulletinID Does not Exist", new String[]{});
		}
	}
	/**
	 * Builds the details shown in the downloaded patches tab
	 * @return result
	 * @throws DCAPIException 
	 */
	public HashMap<String, Object> getDownloadedPatchesTabDetails(long customerId) throws DCAPIException {
		// Returns the feature flags and how-to link for the downloaded patches tab. Direct
		// download, when enabled, turns off both the dependency-package and upload flags.
		AgentSettingsUtil agentSettingsUtil = new AgentSettingsUtil();
		HashMap<String,Object> result=new HashMap<>();
		boolean directDownloadEnabled = PatchUtil.getInstance().isDSDirectDownloadEnabled();
			try {
				// The Linux setting is compared as the string "true"; any other value, including
				// "TRUE", counts as disabled.
				result.put("enableDependencyPackages", agentSettingsUtil.getLinuxSettingsfromCache(customerId).equals("true")  && !directDownloadEnabled); //No I18
				result.put("enableUploadPatches", PatchUploadUtil.isUploadEnabled()  && !directDownloadEnabled); //No I18
				DataObject dataObject = patchUtil.getDloadedDepFiles();
				result.put("enableDependencyFiles", dataObject != null && ! dataObject.isEmpty()); //No I18

				Properties generalProps = ProductUrlLoader.getInstance().getGeneralProperites();
				// The DID value is read from the org cache and, on a miss, computed and written
				// back, so only the first call pays for SyMUtil.getDIDValue.
				String didValue = CacheAccess.getStringImpl().OrgCache.key("DID_STRING").get();
				if (didValue == null) {
					didValue = SyMUtil.getDIDValue(); //No I18N
					CacheAccess.getStringImpl().OrgCache.key("DID_STRING").set(didValue);
				}
				// Both candidate links carry the tracking code from the general properties and the
				// DID value as query parameters; only the host differs.
				String howToUrl = "https://www.vendor.example/products/desktop-central/moving-patch-store-location-how-to.html?"+generalProps.get("trackingcode")+"&did="+didValue;
				String zmonithowToUrl ="https://www.oem-vendor.example/products/desktop-central/moving-patch-store-location-how-to.html?"+generalProps.get("trackingcode")+"&did="+didValue;

				// The OEM-migrated build flag alone decides which of the two links is returned.
				if(SyMUtil.isOEMMigratedBuild()){
					result.put("movingPatchStoreHowTo", zmonithowToUrl);
				}else{
					result.put("movingPatchStoreHowTo", howToUrl);
				}
				return result;
			}catch(Exception ex){
				// Only the message is logged, without the stack trace, before the generic error is
				// thrown.
				String errorMessage = String.format("failed at get the tab details. error message - %s",ex.getMessage());
				logger.log(Level.WARNING,errorMessage);
				throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
			}
	}
	
	/**
	 * Fetches the list of platforms
	 * @return platformList
	 * @throws DCAPIException 
	 */
	public ArrayList getPlatformList() throws DCAPIException {
		// Both calls go through the same provider: the first fetches the platform rows and the
		// second turns them into the returned list.
		try{
			DataObject dataObject = EPMDataProvider.getInstance().getPlatFormList();
			return (ArrayList)EPMDataProvider.getInstance().getPlatFormListFromDO(dataObject);
		}catch(Exception ex){	
			String errorMessage = String.format("failed to get the platform list. error message - %s",ex.getMessage());
			logger.log(Level.WARNING,errorMessage);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
		}
	}
	
	/**
	 * Lists remote offices that have distribution servers for the user. Users mapped to a custom
	 * group get the custom-group variant, and a null result becomes an empty list.
	 */
	public ArrayList getAllRemoteOffices(DCUser dcUser) throws DCAPIException {
		try{
			List remoteOffices;
			if (DCCoreUserHandler.isUserMappedWithCustomGroup(dcUser.getLoginID())) {
				remoteOffices = DCCoreUserHandler.getBranchOfficesWithDSForCGTech(dcUser.getLoginID());
			} else {
				remoteOffices = DCCoreUserHandler.getBranchOfficesWithDSForTech(dcUser.getLoginID());
			}
			remoteOffices = remoteOffices == null? new ArrayList<>():remoteOffices;
			// The cast requires the handler to return an ArrayList; any other List type would fail
			// here and surface as INTERNAL_ERROR.
			return (ArrayList) remoteOffices;
		}catch(Exception ex){
			String errorMessage = String.format("failed to download dep packages. error message - %s",ex.getMessage());
			logger.log(Level.WARNING,errorMessage);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
		}
	}
	/**
	 * Used to get the patches from patch config data from Patch config Vul Resource page
	 * @param request
	 * @return
	 * @throws DCAPIException
	 */
	public HashMap patchConfig(HashMap request) throws DCAPIException{
		// Resolves a deployment request into patch IDs, resource IDs, platform and target data.
		// The request map is modified in place: "patchIDs" and "resourceIDs" are overwritten by
		// the resolution steps, and later steps read them back. Only DCAPIException is caught, and
		// it is rethrown after logging.
		HashMap response = new HashMap();
		try {
			ArrayList cveIdList=(ArrayList) request.get("cveIds");
			ArrayList<Long> cveIdArrList = null;
			ArrayList resourceList = (ArrayList) request.get("resourceIDs");
			ArrayList tpResourceList = (ArrayList) request.get("tpResourceIds");
			ArrayList tpPatchIds = (ArrayList) request.get("tpPatchIds");

			ArrayList vulnIdList;
			// CVE ids take precedence over "vulnIDs". Each entry goes through String.valueOf
			// before Long.valueOf, so numbers and numeric strings are both accepted, then the CVE
			// ids are mapped to vulnerability ids.
			if(cveIdList!=null && cveIdList.size()>0) {
				cveIdArrList = new ArrayList<>();
				for(int i=0;i<cveIdList.size();i++) {
					String cveId = String.valueOf(cveIdList.get(i));
					cveIdArrList.add(Long.valueOf(cveId));
				}
				Long[] cveIdArr = cveIdArrList.toArray(new Long[0]);
				List<Long> vulIds = VulUtil.getInstance().getVulnerabilitiesForCVEIds(cveIdArr);
				vulnIdList=(ArrayList)vulIds;	
			}else {
				vulnIdList = (ArrayList) request.get("vulnIDs");
			}

			ArrayList pluginList = (ArrayList) request.get("tpThreatIds");
			// Rejects a request that has none of the six inputs. Copying "resourceIDs" and
			// "patchIDs" into new ArrayLists requires both keys to be present, since a missing key
			// throws a NullPointerException that escapes the DCAPIException catch.
			if(
					((vulnIdList==null || vulnIdList.isEmpty()) && 
							new ArrayList((ArrayList) request.get("resourceIDs")).size()==0 && 
							new ArrayList((ArrayList) request.get("patchIDs")).size()==0 && 
							(pluginList == null || pluginList.isEmpty()) && 
							(tpResourceList==null || tpResourceList.isEmpty()) &&
							(tpPatchIds==null || tpPatchIds.isEmpty())) 	
			){
				logger.log(Level.INFO, ("Insufficient data"));
				throw new DCAPIException(DCAPIErrorCodes.INSUFFICIENT_DATA, "Insufficient data", new String[]{});
			} else if (new ArrayList((ArrayList)request.get("patchIDs")).size()==0 && String.valueOf(request.get("operation")).equals("UNINSTALL")) {
				logger.log(Level.INFO, ("patchIDs are null for UNINSTALL"));
				throw new DCAPIException(DCAPIErrorCodes.INSUFFICIENT_DATA, "patchIDs are null for UNINSTALL", new String[]{});
			}
				// get patch ids for vulnerability ids
				if (vulnIdList != null && !vulnIdList.isEmpty()) {
					ArrayList<Long> vulnIdLongList = new ArrayList<Long>();
					for (int i = 0; i < vulnIdList.size(); i++) {
						String strVal = String.valueOf(vulnIdList.get(i));
						vulnIdLongList.add(Long.parseLong(strVal));
					}

					Long[] vulnIds = vulnIdLongList.toArray(new Long[0]);
					ArrayList patchesList = getPatchesForVulnerabilities(vulnIds);
					if (resourceList == null || resourceList.isEmpty()) {
						resourceList = getResourcesForVulnerabilities(vulnIds);
					}
					request.put("patchIDs", patchesList);  
					request.put("resourceIDs", resourceList);
				} 

				// get patch ids for plugin ids
				if (pluginList != null && !pluginList.isEmpty()) {
					ArrayList<Long> pluginIdsLongList = new ArrayList<Long>();
					for (int i = 0; i < pluginList.size(); i++) {
						String strVal = String.valueOf(pluginList.get(i));
						pluginIdsLongList.add(Long.parseLong(strVal));
					}
					Long[] pluginIds = pluginIdsLongList.toArray(new Long[0]);
					ArrayList pluginResourceList = (ArrayList) request.get("resourceIDs");
					if (pluginResourceList.isEmpty()) {
						pluginResourceList = (ArrayList) request.get("tpResourceIds");
					}
					if(pluginResourceList== null || pluginResourceList.isEmpty()) {
						pluginResourceList = getResourcesForPlugins(pluginIds);
					}
					ArrayList patchesList = getPatchesForPlugins(pluginIds,pluginResourceList);
					request.put("patchIDs", patchesList);
					request.put("resourceIDs", pluginResourceList);
					// With no patches for the plugins, the method returns early with status
					// "Patches not available" and skips validation and dispatch.
					if(patchesList.size()==0) {
						response.put("patchIDs", patchesList);
						response.put("status", "Patches not available");
						return response;
					}
					String TPThreatsDeployedCount = (String)SolutionUtil.getInstance().getIntegrationParamsValue("TPThreatsDeploymentCount"); 
					// The deployment counter grows by the plugin count. For example, stored "5"
					// with 3 plugins becomes "8", but a missing value is set to "0", not to the
					// count.
					SolutionUtil.getInstance().updateIntegrationParameter("TPThreatsDeploymentCount", TPThreatsDeployedCount == null?"0":String.valueOf( Long.parseLong(TPThreatsDeployedCount)+pluginList.size()));
				} 
				else if(tpResourceList!=null && !tpResourceList.isEmpty()) {
					ArrayList patchesList= getPatchesForResources(tpResourceList);
					request.put("patchIDs", patchesList);
					request.put("resourceIDs", tpResourceList);
					if(patchesList.size()==0) {
						response.put("patchIDs", patchesList);
						response.put("status", "Patches not available");
						return response;
					}
					String TPThreatsDeployedCount = (String)SolutionUtil.getInstance().getIntegrationParamsValue("TPThreatsDeploymentCount"); 
					SolutionUtil.getInstance().updateIntegrationParameter("TPThreatsDeploymentCount", TPThreatsDeployedCount == null?"0":String.valueOf( Long.parseLong(TPThreatsDeployedCount)+(pluginList == null ? 0 : pluginList.size())));
				}
				else if(tpPatchIds!=null && !tpPatchIds.isEmpty()) {

					ArrayList pluginsForPatches = getPluginsForPatches(tpPatchIds);
					ArrayList<Long> pluginIdsLongList = new ArrayList<Long>();
					for (int i = 0; i < pluginsForPatches.size(); i++) {
						String strVal = String.valueOf(pluginsForPatches.get(i));
						pluginIdsLongList.add(Long.parseLong(strVal));
					}
					Long[] pluginIds = pluginIdsLongList.toArray(new Long[0]);
					ArrayList pluginResourceList = getResourcesForPlugins(pluginIds);
					request.put("patchIDs", tpPatchIds);
					request.put("resourceIDs", pluginResourceList);
					String TPThreatsDeployedCount = (String)SolutionUtil.getInstance().getIntegrationParamsValue("TPThreatsDeploymentCount"); 
					SolutionUtil.getInstance().updateIntegrationParameter("TPThreatsDeploymentCount", TPThreatsDeployedCount == null?"0":String.valueOf( Long.parseLong(TPThreatsDeployedCount)+pluginsForPatches.size()));
				}
				Integer errorGroupID = (Integer) request.get("errorGroupID");
				List list = null;
				// For an error group in the post-deployment set, the group's patch list replaces
				// "patchIDs" regardless of the earlier steps, and an empty list is reported as
				// insufficient data.
				if(errorGroupID != null && DeploymentTroubleshootingUtil.getInstance().getErrorGroupIds(DeploymentTSConstants.EPM_POST_DEPLOYMENT_TYPE).contains(errorGroupID)) {
					list = DeploymentTroubleshootingUtil.getInstance().getPatchForFix(errorGroupID);
					if(list.isEmpty())
						throw new DCAPIException(DCAPIErrorCodes.INSUFFICIENT_DATA, "No PatchIds Found in Fix table", new String[]{});
					request.put("patchIDs", list);
				}
				// Validation failure is not an exception: the response carries status "invalid
				// data".
				boolean isValidPatchConfig = validatePatchConfig((ArrayList <Long>)request.get("resourceIDs"),(ArrayList <Long>)request.get("patchIDs"));
				if(isValidPatchConfig) { // valid data
					PatchConfig patchConfigObj = createPatchConfigObject(request);

					// The branch order matters. INSTALL with only resources is handled first, then
					// INSTALL with only patches, then any UNINSTALL that has patches whatever
					// resources are present, then patches plus resources. If none matches, the
					// empty response map is returned. The operation must be set, or equals throws.
					if((patchConfigObj.getResourceIDs().size()>0) && (patchConfigObj.getPatchIDs().size()==0) && (patchConfigObj.getOperation().equals("INSTALL"))) { // only resource ID present
						response = configForResource(patchConfigObj,request);
					}else if((patchConfigObj.getPatchIDs().size()>0) && (patchConfigObj.getResourceIDs().size()==0) && (patchConfigObj.getOperation().equals("INSTALL"))) { // only patch ID present
						response = configForPatch(patchConfigObj,request);
					}else if((patchConfigObj.getPatchIDs().size()>0) && (patchConfigObj.getOperation().equals("UNINSTALL"))) { // patch IDs to uninstall
						response = configForPatchUninstall(patchConfigObj,request);
					}
					else if((patchConfigObj.getPatchIDs().size()>0) && patchConfigObj.getResourceIDs().size()>0) { // patch ID and resource ID present
						response = configForTarget(patchConfigObj,request);
					}
				}else {
					logger.log(Level.INFO, ("input data not valid"));
					response.put("status","invalid data");
				}
		} catch (DCAPIException e) {
			logger.log(Level.INFO, ("Exception while getting patchConfig data"),e);
			throw e;
		}			
		return response;
	}

	/**
	 * Failure is logged at INFO and yields an empty list, which the caller treats as "no plugins".
	 */
	private ArrayList getPluginsForPatches(ArrayList tpPatchIds) {
		ArrayList pluginList = new ArrayList();
		try {
			pluginList = TenableIOUtil.getInstance().getPluginsForPatches(tpPatchIds);
		} catch (Exception e) {
			logger.log(Level.INFO, ("Exception while getting patchConfig data"),e);
		}
		return pluginList;
	}

	/**
	 * Failure is logged and yields an empty list, which makes patchConfig return "Patches not
	 * available".
	 */
	private ArrayList getPatchesForResources(ArrayList tpResourceList) {
		ArrayList patchList = new ArrayList();
		try {
			patchList = TenableIOUtil.getInstance().getFixesForResources(tpResourceList);
		} catch (Exception e) {
			logger.log(Level.INFO, ("Exception while getting patchConfig data"),e);
		}
		return patchList;
	}

	/**
	 * Converts the resource ids to Strings so they match the element type of lists that came from
	 * the request.
	 */
	private ArrayList getResourcesForVulnerabilities(Long[] vulnIds) {
		Long[] resourceIds = VulUtil.getInstance().getResourceForVulnerabilities(vulnIds);
	    ArrayList resourceList = new ArrayList();

        for (Long resourceId : resourceIds) {
            resourceList.add(String.valueOf(resourceId)); 
        }
		return resourceList;
	}
	/**
	 * This method is used to get fixes for vulnerabilities
	 * @param vulnIds
	 * @return
	 */
	private ArrayList getPatchesForVulnerabilities(Long[] vulnIds) {
		// The returned ids are stringified for the same reason, so every later step parses
		// elements through String.valueOf.
		ArrayList list = VulUtil.getInstance().getFixesForVulnerabilities(vulnIds); 
	    ArrayList patchList = new ArrayList();

        for (Object obj : list) {
            patchList.add(String.valueOf(obj)); 
        }
		return patchList;
	}
	/**
	 * This method is used to get computers for plugins
	 * @param pluginIds
	 * @return
	 */
	private ArrayList getResourcesForPlugins(Long[] pluginIds) {
		// Failure is logged and gives an empty list, after which plugin patches are looked up
		// against no resources.
		ArrayList resourceList = new ArrayList();
		try {
			resourceList = TenableIOUtil.getInstance().getResourceForPlugins(pluginIds);
		} catch (Exception e) {
			logger.log(Level.WARNING, ("Exception while getting resources for plugins"),e);
		}
		return resourceList;
	}
	/**
	 * This method is used to get patches for plugins on the given computers
	 * @param pluginIds
	 * @param resourceIds
	 * @return
	 */
	private ArrayList getPatchesForPlugins(Long[] pluginIds, ArrayList resourceIds) {
		// An empty result, whether from a lookup failure or from no data, leads patchConfig to
		// return "Patches not available".
		ArrayList patchList = new ArrayList();
		try {
			patchList = TenableIOUtil.getInstance().getFixesForPlugins(pluginIds,resourceIds);
		} catch (Exception e) {
			logger.log(Level.WARNING, ("Exception while getting patches for plugins"),e);
		}
		return patchList;
	}
	/**
	 * Used to validate the Input data immediately after creating the patchConfig Object
	 * @param resourceIDs
	 * @param patchIDs
	 * @return
	 */
	public Boolean validatePatchConfig(ArrayList resourceIDs, ArrayList patchIDs) throws DCAPIException{
		// Only the first element is sampled for the platform: the first resource's OS type, or
		// else the first patch's platform type. With both lists empty, -1 is passed to the
		// platform check. For example, resources ["12", "15"] take the platform of resource 12
		// alone.
		boolean isValidResourceIDs = PatchUtils.getInstance().validateResourceIDs(resourceIDs);
		int platFormID = -1;
		if(isValidResourceIDs) { // VALID resourceIDs
			if(resourceIDs.size()>0) {
				platFormID = InvDBUtil.getOSType(Long.parseLong(String.valueOf(resourceIDs.get(0))));
			}else if(patchIDs.size()>0) {
				Long oneOfthePatchId = Long.parseLong(String.valueOf(patchIDs.get(0)));
				platFormID = EPMDataProvider.getInstance().getPlatformType(oneOfthePatchId);
			}
			boolean isValidPatchIDs = PatchUtils.getInstance().validPatchIDsForPlatForm(platFormID,patchIDs);
			if(isValidPatchIDs) {
				return true;
			}else {
				return false;
			}
		}else {
			return false;
		}
	}
	/**
	 * Used to get the Patch IDs for given Resource IDs
	 * @param patchConfigObj
	 * @param request
	 * @return response
	 */
	public HashMap configForResource(PatchConfig patchConfigObj,HashMap request) throws DCAPIException {
		// Derives the patches still needed by the given resources and narrows them by view
		// criteria. It returns the patches, resources, target JSON as a map, and the platform of
		// the first resource. If patchIDs is already non-empty, it returns an empty map.
		HashMap response = new HashMap();
		DCUser dcUser = (DCUser) request.get("dcUser");
		try {
			int platFormID = InvDBUtil.getOSType(Long.parseLong(String.valueOf(patchConfigObj.getResourceIDs().get(0))));
			ArrayList<Long> resourceIDs = new ArrayList<Long>();
			patchConfigObj.getResourceIDs().forEach(no -> resourceIDs.add(Long.parseLong(String.valueOf(no))));
			if(patchConfigObj.getPatchIDs().size()==0){ // only resource ID present			
				Long customerID = null;
				// The customer id is passed only when "isOnlyApproved" is true; otherwise null
				// goes to the patch lookup.
				if(request.get("isOnlyApproved") !=null && (Boolean) request.get("isOnlyApproved")) {
					customerID =(Long) request.get("customerID");
				}
				List<Long> patchIDs = PatchUtil.getInstance().getMissingPatchForResource(resourceIDs, Integer.valueOf(202), null,customerID,true);
				
				logger.log(Level.INFO, ("Actual Auto Populate Patches :: "+patchConfigObj.getPatchIDs()));
				JSONArray newCriteriaArray = getNewCriteriaArray(request);
				if(newCriteriaArray !=null && patchIDs.size()>0) {
					// A criteria set containing a vulnerability filter is applied through the
					// vulnerability util; any other criteria go through the patch util.
					boolean isVulnFilterAvailable = false;
					isVulnFilterAvailable = DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(newCriteriaArray, "vmp.common.VULNERABILITY");	
					if(isVulnFilterAvailable){
						patchIDs = VulUtil.getInstance().getPatchListForJsonCrit(patchIDs, newCriteriaArray,customerID);
					}else{
						patchIDs = PatchUtil.getInstance().getPatchListForJsonCrit(patchIDs, newCriteriaArray,customerID);
					}
					
					
					logger.log(Level.INFO, ("Json Criteria Auto Populate Patches :: "+patchIDs));
				}
				patchConfigObj.setPatchIDs(new ArrayList<>(patchIDs));
				JSONObject alltargetJSON;
				// The target JSON is built from the full resource list, unaffected by the criteria
				// narrowing the patches.
				alltargetJSON = TargetGenerationUtil.getInstance().generateTargetJsonFromResIDListNewPayload("computer", resourceIDs, dcUser.getLoginID());

				response.put("patchIDs",patchConfigObj.getPatchIDs());
				response.put("resourceIDs",patchConfigObj.getResourceIDs());
				response.put("targetData",utilsObj.jsonObjectToMap(alltargetJSON));
				response.put("platFormID",platFormID);
			}
			return response;
		} catch (DCAPIException e) {
			logger.log(Level.INFO, ("Exception while parsing JSONData"),e.getMessage());
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
		} catch (Exception e) {
			logger.log(Level.INFO, ("Exception while getting patch ids for resources"));
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
		}
	}
	/**
	 * Used to get the Resource IDs for given Patch IDs
	 * @param patchConfigObj
	 * @param request
	 * @return response
	 */
	public HashMap configForPatch(PatchConfig patchConfigObj,HashMap request) throws DCAPIException {
		// Finds target resources for the given patch IDs. The first patch must have a platform
		// other than -1 and every ID must exist, else INVALID_PATCH_ID is raised. That exception
		// is caught below and rethrown as INTERNAL_ERROR.
		HashMap response = new HashMap();
		DCUser dcUser = (DCUser) request.get("dcUser");
		List resourceIDsList = new ArrayList();
		ArrayList<Long> resourceIDs= new ArrayList<Long>();
		ArrayList<Long> patchIDs = new ArrayList<Long>();
		Long loginID=dcUser.getLoginID();
		Long customerID =null;
		try {
			Long oneOfthePatchId = Long.parseLong(String.valueOf(patchConfigObj.getPatchIDs().get(0)));
			int platFormID = PatchUtils.getInstance().getPlatformType(oneOfthePatchId);
			if(platFormID != -1){
				boolean isAllPatchesExist = PatchUtils.getInstance().isAllPatchIDsExist(patchConfigObj.getPatchIDs());
				if(isAllPatchesExist){
					patchConfigObj.getPatchIDs().forEach(no -> patchIDs.add(Long.parseLong(String.valueOf(no))));
					// A null "autoPopulate" counts as true, so resources are looked up unless the
					// caller explicitly passes false.
					if(patchConfigObj.getResourceIDs().size()==0 && (request.get("autoPopulate") == null || ((Boolean) request.get("autoPopulate")).booleanValue())){  // patch ID present resource id nil
						customerID=(Long)request.get("customerID");
						logger.log(Level.INFO, ("Actual Auto Populate Patches :: "+patchConfigObj.getPatchIDs()));
						JSONArray newCriteriaArray = getNewCriteriaArray(request);
						if(patchIDs.size()>0){
							// Resources come from the status-202 patch lookup for this customer
							// and login, then are narrowed by any criteria array.
							resourceIDsList = PatchUtil.getInstance().getResourceForPatches(patchIDs, customerID, Integer.valueOf(202), loginID);
							if(newCriteriaArray !=null){
								resourceIDsList = PatchUtil.getInstance().getResourceListForJsonCrit(resourceIDsList, newCriteriaArray,customerID);
							}
							logger.log(Level.INFO, ("Json Criteria Auto Populate Patches :: "+patchIDs));
						}
						patchConfigObj.setResourceIDs((ArrayList)resourceIDsList);
						// Casts each element to Long, so the resource lookup must return Long
						// values rather than strings.
						patchConfigObj.getResourceIDs().forEach(no -> resourceIDs.add((Long) no));
						JSONObject alltargetJSON;
						alltargetJSON = TargetGenerationUtil.getInstance().generateTargetJsonFromResIDListNewPayload("computer", resourceIDs, loginID);
						response.put("resourceIDs",patchConfigObj.getResourceIDs());
						response.put("patchIDs",patchConfigObj.getPatchIDs());
						// With no resources, "targetData" is an empty list, whereas the
						// no-autopopulate branch below uses an empty map.
						response.put("targetData",(resourceIDsList.size()==0) ? new ArrayList() :utilsObj.jsonObjectToMap(alltargetJSON));
						response.put("platFormID",platFormID);
					}
					else if(patchConfigObj.getResourceIDs().size()==0 && !((Boolean) request.get("autoPopulate"))){
						response.put("resourceIDs",patchConfigObj.getResourceIDs());
						response.put("patchIDs",patchConfigObj.getPatchIDs());
						response.put("targetData",new HashMap());
						response.put("platFormID",platFormID);
					}
				}else{
					logger.log(Level.INFO, ("Invalid patchIDs"));
					throw new DCAPIException(DCAPIErrorCodes.INVALID_PATCH_ID, "Invalid patchIDs", new String[]{});
				}  
			}else{
				logger.log(Level.INFO, ("Invalid patchIDs"));
				throw new DCAPIException(DCAPIErrorCodes.INVALID_PATCH_ID, "Invalid patchIDs", new String[]{});
			}
			return response;
		} catch (DCAPIException e) {
			logger.log(Level.INFO, ("Exception while parsing JSONData"),e.getMessage());
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
		} catch (Exception e) {
			logger.log(Level.INFO, ("Exception while parsing JSONData"));
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
		}
	}
	/**
	 * Used to get the Resource IDs for given Patch IDs to be uninstalled in given requests
	 * @param patchConfigObj
	 * @param request
	 * @return response
	 */
	public HashMap configForPatchUninstall(PatchConfig patchConfigObj,HashMap request) throws DCAPIException {

		// Resolves targets for uninstalling patches. Patches that do not support uninstall are
		// dropped first, and resources come either from the request or from a lookup that depends
		// on whether the patches are declined. Validation errors are rethrown as INTERNAL_ERROR,
		// as in configForPatch.
		HashMap response = new HashMap();
		DCUser dcUser = (DCUser) request.get("dcUser");
		List resourceIDsList = new ArrayList();
		HashSet<Long> resourceIDs= new HashSet<>();
		ArrayList<Long> patchIDs = new ArrayList<Long>();
		Long loginID=dcUser.getLoginID();
		Long customerID =null;
	
		try {
			Long oneOfthePatchId = Long.parseLong(String.valueOf(patchConfigObj.getPatchIDs().get(0)));
			int platFormID = PatchUtils.getInstance().getPlatformType(oneOfthePatchId);
			if(platFormID != -1){
				boolean isAllPatchesExist = PatchUtils.getInstance().isAllPatchIDsExist(patchConfigObj.getPatchIDs());
				if(isAllPatchesExist){
					// The criteria array is built before branching, so a bad view filter fails
					// even when autoPopulate is false.
					JSONArray newCriteriaArray = getNewCriteriaArray(request);
					patchConfigObj.getPatchIDs().forEach(no -> patchIDs.add(Long.parseLong(String.valueOf(no))));
					if(request.get("autoPopulate") == null || ((Boolean) request.get("autoPopulate")).booleanValue()){ //auto populate is true ,get resource ids for patch ids
						customerID=(Long)request.get("customerID");
						logger.log(Level.INFO, ("Actual Auto Populate Patches :: "+patchConfigObj.getPatchIDs()));
						ArrayList supportedUnInstalledPatchIDs = getUninstallSupportedPatches(patchIDs);
						// When some patches lack uninstall support, only the supported ones
						// continue. For example, 3 requested with 2 supported leaves those 2, and
						// the response's "patchIDs" later reports just them.
						if (supportedUnInstalledPatchIDs.size() != patchIDs.size()) {   //send response
							response.put("supportedUnInstallPatchIDs",supportedUnInstalledPatchIDs);
							patchIDs.clear();
							supportedUnInstalledPatchIDs.forEach(no->patchIDs.add((Long) no));
						}
						Long[] patches = patchIDs.stream().map(Long::new).toArray(Long[]::new);
						if(patchConfigObj.getResourceIDs().size()==0){
							// For declined patches, resources with them installed are used;
							// otherwise the status-201 resource lookup for this login is used.
							boolean isDeclinedPatches = PatchUtil.getInstance().isDeclinedPatches(patches,customerID );
							if(isDeclinedPatches){
								resourceIDsList=PatchUtil.getInstance().getInstalledResourceForDeclinePatches(patchIDs,customerID);
							}else{
								resourceIDsList=PatchUtil.getInstance().getResourceForPatches(patchIDs,customerID,201,loginID);
							}
						}else{
							// Caller-supplied resources pass through a HashSet, so duplicates
							// collapse and the original order is lost.
							patchConfigObj.getResourceIDs().forEach(no -> resourceIDs.add(Long.parseLong(String.valueOf(no))));
							resourceIDsList.clear();
							resourceIDsList.addAll(resourceIDs);
						}
						if(newCriteriaArray !=null && resourceIDsList.size()>0){
							resourceIDsList = PatchUtil.getInstance().getResourceListForJsonCrit(resourceIDsList, newCriteriaArray,customerID);
						}
						patchConfigObj.setResourceIDs((ArrayList)resourceIDsList);
						// The same set collects the final list, so the target JSON has no
						// duplicate resources even if the criteria util returns repeats.
						patchConfigObj.getResourceIDs().forEach(no -> resourceIDs.add((Long) no));
						JSONObject alltargetJSON = TargetGenerationUtil.getInstance().generateTargetJsonFromResIDListNewPayload("computer", new ArrayList<>(resourceIDs), loginID);
						response.put("resourceIDs",patchConfigObj.getResourceIDs());
						if(response.containsKey("supportedUnInstallPatchIDs")){
							response.put("patchIDs", response.get("supportedUnInstallPatchIDs"));
							response.remove("supportedUnInstallPatchIDs");
						}else{
							response.put("patchIDs", patchConfigObj.getPatchIDs());

						}
						response.put("targetData",(resourceIDsList.size()==0) ? new ArrayList() : utilsObj.jsonObjectToMap(alltargetJSON));
						response.put("platFormID",platFormID);
					} 
					else if (patchConfigObj.getResourceIDs().size() == 0&& !((Boolean) request.get("autoPopulate"))) { 
						response.put("resourceIDs", patchConfigObj.getResourceIDs());
						response.put("patchIDs", patchConfigObj.getPatchIDs());
						response.put("targetData", new HashMap());	
						response.put("platFormID", platFormID);
					}
				}else{
					logger.log(Level.INFO, ("Invalid patchIDs"));
					throw new DCAPIException(DCAPIErrorCodes.INVALID_PATCH_ID, "Invalid patchIDs", new String[]{});
				}  
			}else{
				logger.log(Level.INFO, ("Invalid patchIDs"));
				throw new DCAPIException(DCAPIErrorCodes.INVALID_PATCH_ID, "Invalid patchIDs", new String[]{});
			}
			return response;
		} catch (DCAPIException e) {
			logger.log(Level.INFO, ("Exception while parsing JSONData"),e.getMessage());
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
		} catch (Exception e) {
			logger.log(Level.INFO, ("Exception while parsing JSONData"));
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
		}
	}
	/**
	 * Used to get the Resource IDs for given Patch IDs in a target
	 * @param patchConfigObj
	 * @param request
	 * @return response
	 */
	public HashMap configForTarget(PatchConfig patchConfigObj,HashMap request) throws DCAPIException {
		// Handles patches plus resources. The platform is the first resource's OS type, and an
		// optional criteria array narrows the resources. INVALID_PATCH_ID is thrown outside the
		// try, so, unlike configForPatch, callers see that code.
		HashMap response = new HashMap();
		DCUser dcUser = (DCUser) request.get("dcUser");
		List resIDs = new ArrayList();
		ArrayList<Long> resourceIDs= new ArrayList<Long>();
		Long loginID=dcUser.getLoginID();
		Long customerID = null;
		int platFormID = InvDBUtil.getOSType(Long.parseLong(String.valueOf(patchConfigObj.getResourceIDs().get(0))));
		boolean isAllPatchesExist = PatchUtils.getInstance().isAllPatchIDsExist(patchConfigObj.getPatchIDs());
		if(isAllPatchesExist){
			try {
				customerID=(Long)request.get("customerID");
				JSONArray newCriteriaArray = getNewCriteriaArray(request);
				JSONObject alltargetJSON;
				// With criteria, the resource list on the config object is replaced by the
				// filtered list; without, it is kept and only parsed to Long for target
				// generation.
				if(newCriteriaArray !=null){
					patchConfigObj.getResourceIDs().forEach(no -> resIDs.add(Long.parseLong(String.valueOf(no))));
					List resourceIDsList = PatchUtil.getInstance().getResourceListForJsonCrit(resIDs, newCriteriaArray,customerID);
					patchConfigObj.setResourceIDs((ArrayList)resourceIDsList);
					patchConfigObj.getResourceIDs().forEach(no -> resourceIDs.add((Long) no));
					alltargetJSON = TargetGenerationUtil.getInstance().generateTargetJsonFromResIDListNewPayload("computer", resourceIDs, loginID);
				}else{
					patchConfigObj.getResourceIDs().forEach(no -> resourceIDs.add(Long.parseLong(String.valueOf(no))));
					alltargetJSON = TargetGenerationUtil.getInstance().generateTargetJsonFromResIDListNewPayload("computer", resourceIDs, loginID);
				}
				response.put("resourceIDs",patchConfigObj.getResourceIDs());
				response.put("patchIDs",patchConfigObj.getPatchIDs());
				response.put("targetData",utilsObj.jsonObjectToMap(alltargetJSON));
				response.put("platFormID",platFormID);
			} catch (Exception e) {
				logger.log(Level.INFO, ("Exception while parsing target JSONData"));
				throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
			}
		}else{
			logger.log(Level.INFO, ("Invalid patchIDs"));
			throw new DCAPIException(DCAPIErrorCodes.INVALID_PATCH_ID, "Invalid patchIDs", new String[]{});
		}
		return response;
	}
	/**
	 * Copies only the keys present in the request, and an empty "dcViewFilterID" leaves the filter
	 * id unset. The lists are read as ArrayList, so other List types would fail the cast.
	 */
	public PatchConfig createPatchConfigObject(HashMap request){
		PatchConfig patchConfigObj = new PatchConfig();
		if (request.containsKey("operation"))
			patchConfigObj.setOperation((String) request.get("operation"));
		if (request.containsKey("dcViewFilterID")) {
			String dcViewFilterID = (String) request.get("dcViewFilterID");
			if (!dcViewFilterID.equals("")) {
				patchConfigObj.setDcViewFilterID(Long.parseLong(dcViewFilterID));
			}
		}
		if (request.containsKey("resourceIDs"))
			patchConfigObj.setResourceIDs((ArrayList)request.get("resourceIDs"));
		if (request.containsKey("patchIDs"))
			patchConfigObj.setPatchIDs((ArrayList)request.get("patchIDs"));
		return patchConfigObj;
	}
	/**
	 * Returns the criteria to apply, or null when there is none. A saved view filter wins over an
	 * inline "criteriaJSON". The request must hold "dcViewFilterID" as a numeric string or "",
	 * "vulnIDs" as a list, and a non-null "criteriaJSON" when no filter is used.
	 */
	public JSONArray getNewCriteriaArray(HashMap request) throws DCAPIException{
		// getting columnID
		long dcViewFilterID = -1;
		JSONArray newCriteriaArray =null;
		HashMap jsonObj = (HashMap) request.get("criteriaJSON");
	    String dcViewFilterIDStr= (String) request.get("dcViewFilterID");
	    // A null id is not equal to "" and reaches parseLong, which throws NumberFormatException
	    // outside any try here.
	    if(!"".equals(dcViewFilterIDStr)) {
			dcViewFilterID = Long.parseLong(dcViewFilterIDStr);
		}
		if (dcViewFilterID != -1) {
			try {
				JSONObject criteriaJSON = DCViewFilterUtil.getInstance().getCriteriaJSONForFilter(dcViewFilterID).dcViewFilterMapper();
				newCriteriaArray = criteriaJSON.getJSONArray("criteria");
				
				// Column ids are remapped with view 17257 when vulnerability ids were given or the
				// criteria have no vulnerability filter. Otherwise the saved criteria are returned
				// as read.
				if (((ArrayList) request.get("vulnIDs")).size() != 0 || !DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(newCriteriaArray, "vmp.common.VULNERABILITY")) {
					newCriteriaArray = PatchFilterUtil.getInstance().changeColumndIDForDetailedView(Long.valueOf("17257"), newCriteriaArray);
				}
			} catch (Exception ee) {
				logger.log(Level.WARNING, "Error in class PatchesService Method : getNewCriteriaArray" + " Msg: ",ee.getMessage());
				throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error",	new String[]{});
			}
		}else if(jsonObj.size()>0){
			String criteriaJSONString =jsonObj.toString();
			// toString on a map is never null, so only the empty-string check can reject it here.
			if(criteriaJSONString !=null && !criteriaJSONString.equals("")) {
				try {
					ArrayList criteriaList = (ArrayList)jsonObj.get("criteria");
					JSONArray criteriaArray = new JSONArray();
					for(int i=0;i<criteriaList.size();i++){
						// Each criterion is wrapped into a JSONArray only so the
						// vulnerability-filter check can read it; the remap below receives the
						// original list instead.
						criteriaArray.put((HashMap)criteriaList.get(i));
					}
					if(((ArrayList)request.get("vulnIDs")).size()!=0 || !DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(criteriaArray, "vmp.common.VULNERABILITY")){
						newCriteriaArray = PatchUtils.getInstance().changeColumndIDForDetailedView(Long.valueOf("17257"), criteriaList);
					}else{
						newCriteriaArray = criteriaArray;
					}
				} catch (DCAPIException ee) {
					logger.log(Level.INFO, ("Exception while getting newColumnID from PatchFilterUtil.getInstance().getColumnIDForDetailedView"), ee.getMessage());
					throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
				}
			}
		}
		return newCriteriaArray;
	}

	/**
	 * Returns the subset of the given patches whose UNINSTALL_STATUS is 1. The HashSet removes
	 * duplicates but does not keep the input order.
	 */
	public ArrayList<Long> getUninstallSupportedPatches(ArrayList<Long> patchIDs) throws DataAccessException {
		HashSet<Long> result = new HashSet<>();

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Patch"));
		Criteria criteria = new Criteria(Column.getColumn("Patch", "PATCHID"), patchIDs.toArray(), QueryConstants.IN);
		criteria = criteria.and(new Criteria(Column.getColumn("Patch", "UNINSTALL_STATUS"), 1, QueryConstants.EQUAL));
		selectQuery.addSelectColumn(Column.getColumn("Patch", "PATCHID"));
		selectQuery.setCriteria(criteria);

		DataObject uninstallSupportedDO = SyMUtil.getPersistence().get(selectQuery);

		Iterator iterator = uninstallSupportedDO.getRows("Patch");
		while (iterator.hasNext()) {
			Row uninstallSupportedRow = (Row) iterator.next();
			Long patchID = (Long) uninstallSupportedRow.get("PATCHID");
			result.add(patchID);
		}
		return new ArrayList<>(result);
	}

	/**
	 * Dispatches on type: "patch" reads PMPatchType, "family" and "application" share one product
	 * query, and any other type returns null instead of throwing.
	 */
	public ArrayList<HashMap<String, Object>> getDetails(String type, ArrayList<Long> list) throws DCAPIException {
		switch (type) {
			case "patch":
				return getPatchDetails(list);
			case "family":
			case "application":
				return getFamilyOrApplicationDetails(type, list);
			default:
				return null;
		}
	}

	/**
	 * Returns {id, platformId} for the requested family or product ids. Rows are de-duplicated by
	 * id, so a family spanning several products appears once, carrying the platform of the first
	 * row read.
	 */
	public ArrayList<HashMap<String, Object>> getFamilyOrApplicationDetails(String type, ArrayList<Long> list) throws DCAPIException {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ProductDetails"));
			Column productIdColumn = Column.getColumn("ProductDetails", "PRODUCTID");
			Column familyIdColumn = Column.getColumn("ProductDetails", "FAMILYID");
			Column platformColumn = Column.getColumn("ProductDetails", "PLATFORMID");

			selectQuery.addSelectColumn(productIdColumn);
			selectQuery.addSelectColumn(familyIdColumn);
			selectQuery.addSelectColumn(platformColumn);

			if (type.equals("family")) {
				selectQuery.setCriteria(new Criteria(familyIdColumn, list.toArray(), QueryConstants.IN));
			} else if (type.equals("application")) {
				selectQuery.setCriteria(new Criteria(productIdColumn, list.toArray(), QueryConstants.IN));
			}

			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			ArrayList<HashMap<String, Object>> result = new ArrayList<>();

			if (!dataObject.isEmpty()) {
				Iterator itr = dataObject.getRows("ProductDetails");
				Set<String> added = new HashSet<>();

				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					Integer platformId = (Integer) row.get("PLATFORMID");

					Object id = null;
					if (type.equals("family")) {
						id = row.get("FAMILYID");
					} else if (type.equals("application")) {
						id = row.get("PRODUCTID");
					}

					// Ids are compared as strings, so the same id read as different numeric types
					// still counts as one entry.
					if (!added.contains(String.valueOf(id))) {
						HashMap<String, Object> hashMap = new HashMap<>();
						hashMap.put("id", id);
						hashMap.put("platformId", platformId);
						result.add(hashMap);

						added.add(String.valueOf(id));
					}
				}
			}

			return result;

		} catch (Exception ex) {
			logger.log(Level.SEVERE, null, ex);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
		}
	}

	/**
	 * One {id, platformId} map per PMPatchType row, without de-duplication; ids with no row are
	 * simply absent from the result.
	 */
	public ArrayList<HashMap<String, Object>> getPatchDetails(ArrayList<Long> patchList) throws DCAPIException {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PMPatchType"));
			Column platformColumn = Column.getColumn("PMPatchType", "PLATFORM_ID");
			Column patchIdColumn = Column.getColumn("PMPatchType", "PATCHID");

			selectQuery.addSelectColumn(patchIdColumn);
			selectQuery.addSelectColumn(platformColumn);
			selectQuery.setCriteria(new Criteria(patchIdColumn, patchList.toArray(), QueryConstants.IN));

			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

			ArrayList<HashMap<String, Object>> result = new ArrayList<>();

			if (!dataObject.isEmpty()) {
				Iterator itr = dataObject.getRows("PMPatchType");
				while (itr.hasNext()) {
					HashMap<String, Object> hashMap = new HashMap<>();
					Row row = (Row) itr.next();
					Integer platformId = (Integer) row.get("PLATFORM_ID");
					Long patchId = (Long) row.get("PATCHID");

					hashMap.put("id", patchId);
					hashMap.put("platformId", platformId);
					result.add(hashMap);
				}
			}

			return result;

		} catch (Exception ex) {
			logger.log(Level.SEVERE, null, ex);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
		}
	}

	public HashMap<String, Object> checkIfSamePlatform(HashMap<String, ArrayList<Long>> requestData) throws DCAPIException{
		// "vulnerabilityList" holds CVE ids, which are mapped to vulnerability ids; an empty or
		// absent list returns an empty map.
		ArrayList<Long> cveIdList=requestData.get("vulnerabilityList");
		HashMap<String, Object> result=new HashMap<String, Object>();
		Long[] vulnIds = null;
		if(cveIdList != null && !cveIdList.isEmpty()) {
			Long[] cveIdArr = new Long[cveIdList.size()];
			for(int i=0;i<cveIdList.size();i++) {
				String cveId = String.valueOf(cveIdList.get(i));
				cveIdArr[i] = Long.valueOf(cveId);
			}
			List<Long> vulIdsList = VulUtil.getInstance().getVulnerabilitiesForCVEIds(cveIdArr);

			if(vulIdsList != null && !vulIdsList.isEmpty()) {
				vulnIds = new Long[vulIdsList.size()];
				for (int i = 0; i < vulnIds.length; i++) {
					String strVal = String.valueOf(vulIdsList.get(i));
					vulnIds[i] = Long.parseLong(strVal);
				}
			}
			ArrayList resources = getResourcesForVulnerabilities(vulnIds);
			ArrayList patches = getPatchesForVulnerabilities(vulnIds);
			// "vulnerability" is true only when the resources and patches derived from these CVEs
			// pass the same platform validation used by patchConfig.
			result.put("vulnerability",validatePatchConfig(resources, patches));
		}
		return result;
	}
	public ArrayList getAvailableLanguagesInNetwork(){
		// The string flag "true" is passed through to the language lookup, and the result is cast
		// to ArrayList.
		return (ArrayList)  patchUtil.getLanguagesList("true");
	}
	
	public HashMap<String, Object> getReadKBURL(String errorCodeKB) throws DCAPIException {
		logger.log(Level.INFO, "get Read KB");
		HashMap<String, Object> result = new HashMap();
		String url = "--";
		int error_code;
		try{
		   // A non-numeric error code fails parsing and is reported as INTERNAL_ERROR, so "--" is
		   // returned only if the lookup itself yields it.
		   error_code = Integer.parseInt(errorCodeKB);
		   url = EPMPatchUtil.getInstance().getKBURL(error_code);
		}catch(Exception ex){
		       logger.log(Level.SEVERE, "Failed to get KB URL", ex);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
		}
		result.put("url",url);
		return result;
	}
	
	public HashMap<String, Object> getReportInfo(Long loginID) throws DCAPIException {
		logger.log(Level.INFO, "Entered getReportInfo");
		HashMap<String, Object>  reportInfoMap = null;
		try {
		// The map comes from the util unchanged; on success it could be null if the util returns
		// null.
		reportInfoMap =PatchUtil.getInstance().getQueryReportInfoMap(loginID);
		}
		catch(Exception exp) {
			logger.log(Level.SEVERE, "Failed while getting report Info.", exp);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
		}
		return reportInfoMap;
	}
	
	public HashMap<String, Object> hideReportInfo() throws DCAPIException {
		HashMap<String, Object> statusMap = new HashMap();
		try {
			// Stores "No" for the report info message parameter, and "Success" is reported only
			// when that write completes.
			PatchUtil.getInstance().setPatchDBParam("Render_Report_Info_Msg", "No");
			statusMap.put("status", "Success");
		}
		catch(Exception exp) {
			logger.log(Level.SEVERE, "Failed while hiding ReportInfo.", exp);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
		}
		return statusMap;
	
	}
	public HashMap<String, Object> deletePatchesFromStore(long customerId, DCUser dcUser, ArrayList<HashMap<String, String>> patchList) throws DCAPIException {
		// Sorts each requested patch into uploaded or downloaded, where downloaded means a
		// PatchStoreLocation row exists for the patch and language. It cleans up each group,
		// regenerates the product XML, and logs an event naming every requested patch. A patch in
		// neither group is skipped without notice.
		try{
			ArrayList<HashMap<String, String>> downloadedPatches = new ArrayList<>();
			ArrayList<HashMap<String, String>> uploadedPatches = new ArrayList<>();
			Long startTime = PatchUtil.getInstance().getTimeInSeconds();
			for (int i = 0; i < patchList.size(); i++) {
				HashMap patchdetails = patchList.get(i);
				// "PATCHID" and "LANGUAGEID" must be numeric strings; a bad value aborts the whole
				// batch before any deletion.
				Long patchId = Long.parseLong((String) patchdetails.get("PATCHID"));
				int langId=Integer.parseInt((String) patchdetails.get("LANGUAGEID"));
				if(PatchUploadUtil.isUploadedPatch(patchId,langId)){
					uploadedPatches.add(patchdetails);
				}
				else{
					Boolean isDownloadedPatch = false;
					SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchStoreLocation"));
					Criteria criteria = new Criteria(Column.getColumn("PatchStoreLocation","PATCHID"),patchId,QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(Column.getColumn("PatchStoreLocation","LANGUAGEID"),langId,QueryConstants.EQUAL));
					selectQuery.setCriteria(criteria);
					selectQuery.addSelectColumn(Column.getColumn("PatchStoreLocation","*"));
					DataObject dao = SyMUtil.getPersistence().get(selectQuery);
					if(!dao.isEmpty()){
						isDownloadedPatch=true;
					}
					if(isDownloadedPatch){
						downloadedPatches.add(patchdetails);
					}
				}
			}
			if (!downloadedPatches.isEmpty() && downloadedPatches !=null) {
				// Each cleanup runs only for a non-empty group, so with nothing matched neither
				// cleanup util is called.
				PatchStoreCleanupUtil.getInstance().cleanupPatches(downloadedPatches, null);
			}
			if (!uploadedPatches.isEmpty() && uploadedPatches !=null) {
				UploadPatchCleanupUtil.deleteUploadedPatchForDirectDownload(customerId, uploadedPatches);
			}
			// The product XML is regenerated from the recorded start time even when nothing was
			// deleted.
			PatchAPIFactoryProvider.getDownloadAPI().generateProductXML(startTime);
			StringBuilder remarkArgs = new StringBuilder();
			for (int i = 0; i < patchList.size(); i++) {
				HashMap patch = patchList.get(i);
				// The remark lists every requested patch as "id_language", not only the ones
				// deleted. For example, (101, 1) and (102, 0) by user U give "101_1,102_0@@@U".
				remarkArgs.append(patch.get("PATCHID")).append("_").append(patch.get("LANGUAGEID"));
				if(i<patchList.size()-1) {
					remarkArgs.append(",");
				}
			}
			remarkArgs.append("@@@").append(dcUser.getName());
			DCEventLogUtil.getInstance().addEvent(123, dcUser.getName(), null, "dc.patch.common.PATCH_DELETED", remarkArgs.toString(), true, customerId);
			HashMap<String, Object> result = new HashMap<>();
			// "error" is reported only when neither group had entries; a partial match still
			// counts as success.
			if (downloadedPatches.isEmpty() && uploadedPatches.isEmpty()) {
				result.put("status" , "error");
				result.put("message", I18N.getMsg("dc.patch.uploadPatch.delete.failed"));
				logger.log(Level.INFO,
						"PATCHSTORECONFIGURATION-DELETEFROMSTORE: {0} Patches cannot be deleted since they were not uploaded to the Patch Repository",
						new Object[]{remarkArgs});
			} else {
				result.put("status" , "success");
				result.put("message", I18N.getMsg("dc.patch.uploadPatch.delete.success"));
				logger.log(Level.INFO, "PATCHSTORECONFIGURATION-DELETEFROMSTORE: {0} Patches have been deleted successfully", new Object[]{remarkArgs});
			}
			return result;

		}catch(Exception ex){
			String errorMessage = String.format("patches deletion from store is failed. error message - %s",ex.getMessage());
			logger.log(Level.WARNING,errorMessage);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
		}
	}
	public boolean isKbNumberInDescription(String kbId, String description) {
		// Strips every non-digit from the KB id and looks for "KB", an optional whitespace, then
		// that number not followed by another digit. For example, "123" matches "KB 123" and
		// "KB123." but not "KB1234". An id containing "." or null or empty input returns false.
		if (kbId != null && description != null && !kbId.isEmpty() && !description.isEmpty() && !kbId.contains(".")) {
		   kbId = kbId.replaceAll("\\D", "");  //No I18n
			String regex = "KB\\s?" + kbId + "(?!\\d)";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(description);

			if (matcher.find()) {
				return true;
			}
		}
		return false;
	}
}
