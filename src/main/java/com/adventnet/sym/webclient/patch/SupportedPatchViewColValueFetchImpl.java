/*
 * Supplies the browse values for a patch report's criteria filter drop-down. getColumnBrowseValues
 * reads paging, the free-text filter and preselected values from the filter map, resolves the
 * column's alias through PatchFilterUtil, and hands off to one of three query helpers: languages,
 * products or CVE IDs. Each helper returns a list of maps holding a "displayValue" shown to the
 * user and a "searchValue" used in the criteria. The product and CVE helpers page in the database
 * through a Range, while the language helper pages in memory after translating names. On an
 * exception each method prints the trace and returns the list built so far.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.epm.EPMCriteriaProvider;
import com.adventnet.sym.server.patch.epm.EPMDataProvider;
import com.adventnet.sym.server.patch.filter.PatchFilterUtil;
import com.adventnet.sym.server.patch.util.PatchConstants;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.reportcriteria.CriteriaColumnValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class SupportedPatchViewColValueFetchImpl implements CriteriaColumnValue {

	/**
	 * Columns whose alias matches none of the three groups, and any exception, give an empty list.
	 * filterMap is read for "offset" and "limit" as Integer, "filter" as String and
	 * "customSearchValues" as a possibly null List.
	 */
	@Override
	public List getColumnBrowseValues(Long columnID, Long viewID,
			Map filterMap, Long loginID) {
		List searchValues = new ArrayList();
		try {
			List customSearchValuesList = (List) filterMap
					.get("customSearchValues");
			Integer offset = (Integer) filterMap.get("offset");
			Integer limit = (Integer) filterMap.get("limit");
			String filter = (String) filterMap.get("filter");
			Range range = new Range(offset, limit);
			JSONObject columnDetails = new JSONObject();
			// With a null columnID, columnDetails stays an empty JSON object, so displayName is
			// null.
			if (columnID != null) {
				columnDetails = PatchFilterUtil.getInstance().getColumnDetails(
						String.valueOf(columnID));
			}
			String columnAlias = PatchFilterUtil.getInstance()
					.getColumnAliasName(columnDetails);
			String displayName = columnDetails.has("displayName") ? columnDetails
					.get("displayName").toString() : null;
			if (columnAlias != null
					&& (columnAlias.equalsIgnoreCase("PMPatchLocation.LANGUAGEID") || columnAlias
							.equalsIgnoreCase("ppl.LANGUAGEID"))) {
				return langInNetworkList(offset, limit, filter,
						customSearchValuesList);
			} else if (columnAlias != null
					&& (columnAlias.equalsIgnoreCase("Product.NAME")
							|| columnAlias.equalsIgnoreCase("pr.NAME") || columnAlias
								.equalsIgnoreCase("Patch.APPNAME"))) {
				// The same product aliases serve two views. When the column's display name is the
				// hardware key, false is passed as excludeHardware; otherwise true.
				// applicationDetails hands that flag to getDriverBiosCriteria.
				if (displayName != null
						&& displayName.equalsIgnoreCase("dc.common.HARDWARES")) {
					return applicationDetails(range, filter,
							customSearchValuesList, Boolean.FALSE);
				} else {
					return applicationDetails(range, filter,
							customSearchValuesList, Boolean.TRUE);
				}
			} else if (columnAlias != null
					&& (columnAlias.equalsIgnoreCase("CVEDetails.CVEID") || columnAlias
							.equalsIgnoreCase("DetailedView_CVEDetails.CVEID"))) {
				return cveIdsforPatch(range, filter, customSearchValuesList);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return searchValues;
	}

	/**
	 * Lists product names in ascending NAME order, paged by range. When customSearchValuesList is
	 * non-empty it takes precedence and the text filter is ignored.
	 */
	public List applicationDetails(Range range, String filter,
			List customSearchValuesList, boolean excludeHardware) {
		List appDetails = new ArrayList();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(
					Table.getTable("Product"));
			selectQuery.addSelectColumn(Column.getColumn("Product", "*"));
			SortColumn sortColumn = new SortColumn(new Column("Product", "NAME"), true);
			selectQuery.addSortColumn(sortColumn);

			// Left join so that products without a PMWinOS row still reach the criteria, where the
			// null test on PMWinOS.PRODUCTID keeps only those products.
			Join pmWinOSJoin = new Join("Product", "PMWinOS", new String[] { "PRODUCTID" }, new String[] { "PRODUCTID" }, Join.LEFT_JOIN);
			Join dcSupportedAppJoin = new Join("Product", "DCSupportedApplications",
					new String[] { "PRODUCTID" }, new String[] { "PRODUCTID" }, Join.INNER_JOIN);
			selectQuery.addJoin(pmWinOSJoin);
			// These inner joins drop any product that lacks a ProductDetails or
			// DCSupportedApplications row.
			Join patchDetailsJoin = new Join("Product", "ProductDetails", new String[]{"PRODUCTID"}, new String[]{"PRODUCTID"}, Join.INNER_JOIN);
			selectQuery.addJoin(patchDetailsJoin);
			selectQuery.addJoin(dcSupportedAppJoin);
			Criteria criteria = new Criteria(Column.getColumn("PMWinOS",
					"PRODUCTID"), null, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(
					"DCSupportedApplications", "PRODUCTAPPLICABILITY"),
					PatchConstants.PRODUCT_FOR_VMP, QueryConstants.NOT_EQUAL));
			criteria = criteria.and(EPMDataProvider.getInstance()
					.getHiddenCriteria());
			criteria = criteria.and(EPMCriteriaProvider.getInstance()
					.getDriverBiosCriteria(excludeHardware));
			// Applied after every other condition is combined, because it receives the full
			// criteria and its return value replaces it.
			criteria = EPMCriteriaProvider.getInstance().setPatchDBCriteriaForProduct(criteria);
			if (customSearchValuesList != null
					&& !customSearchValuesList.isEmpty()) {
				Criteria customSearchCriteria = new Criteria(Column.getColumn(
						"Product", "NAME"),
						customSearchValuesList.toArray(), QueryConstants.IN,
						false);
				criteria = criteria.and(customSearchCriteria);
			} else if (filter != null && !filter.isEmpty()) {
				Criteria filterCriteria = new Criteria(Column.getColumn(
						"Product", "NAME"), filter,
						QueryConstants.CONTAINS, false);
				criteria = criteria.and(filterCriteria);
			}
			selectQuery.setCriteria(criteria);
			selectQuery.setRange(range);
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			// Each Product row becomes one map whose display and search values are both the
			// product name.
			if (!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("Product");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					HashMap appList = new HashMap();
					String appName = (String) row.get("NAME");
					appList.put("displayValue", appName);
					appList.put("searchValue", appName);
					appDetails.add(appList);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return appDetails;
	}

	/**
	 * The query here has no range and no text condition. It reads every language except LANGUAGEID
	 * 0, translates each name through I18N, and then filters and pages the list in memory. This
	 * way the text filter matches the translated name rather than the stored key. Preselected IDs
	 * and the text filter both apply.
	 */
	public List langInNetworkList(Integer offset, Integer limit, String filter,
			List customSearchValuesList) {
		List networkLang = new ArrayList();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(
					Table.getTable("OSLanguage"));
			selectQuery.addSelectColumn(Column.getColumn("OSLanguage", "*"));

			Criteria criteria = new Criteria(Column.getColumn("OSLanguage",
					"LANGUAGEID"), new Integer(0), QueryConstants.NOT_EQUAL);
			if (customSearchValuesList != null
					&& !customSearchValuesList.isEmpty()) {
				Criteria customSearchCriteria = new Criteria(Column.getColumn(
						"OSLanguage", "LANGUAGEID"),
						customSearchValuesList.toArray(), QueryConstants.IN,
						false);
				criteria = criteria.and(customSearchCriteria);
			}

			selectQuery.setCriteria(criteria);
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("OSLanguage");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					HashMap networkLangs = new HashMap();

					// The I18N column holds a message key, and displayValue is its translation.
					// searchValue is the numeric LANGUAGEID.
					String langNameI18N = (String) row.get("I18N");
					String displayValue = I18N.getMsg(langNameI18N);
					networkLangs.put("displayValue", displayValue);

					Integer langNameInt = (Integer) row.get("LANGUAGEID");
					networkLangs.put("searchValue", langNameInt);
					// Case-insensitive substring match on the translated name. A null or empty
					// filter keeps every row.
					if (filter == null || filter.isEmpty()
							|| displayValue.toLowerCase().contains(filter.toLowerCase()))
						networkLang.add(networkLangs);
				}
			}
			// offset is 1-based; convert it to the number of entries to skip
			limit = (limit == 0) ? networkLang.size() : limit;
			// A limit of 0 means no limit. For example, offset 11 with limit 10 skips 10 entries
			// and keeps the next 10, while offset 0 and offset 1 both skip nothing.
			offset = (offset == 0) ? 0 : offset - 1;
			networkLang = (ArrayList) networkLang.stream().skip(offset)
					.limit(limit).collect(Collectors.toList());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return networkLang;
	}

	/**
	 * Lists CVE IDs linked to patches in the current customers' scopes, with the highest CVERELID
	 * first, paged by range. The join chain runs CVEDetails to VulToCVERel, VulToPatchRel,
	 * ScopeAffPatchStatus and CustomerScopeRel, matching VulToPatchRel.PATCHID to
	 * ScopeAffPatchStatus.PATCH_ID. As with products, preselected IDs override the text filter.
	 */
	public List cveIdsforPatch(Range range, String filter,
			List customSearchValuesList) {
		List cveIds = new ArrayList();
		try {
			CustomerInfoUtil.getInstance().getCustomerId();
			SelectQuery selectQuery = new SelectQueryImpl(
					Table.getTable("CVEDetails"));
			selectQuery.addJoin(new Join("CVEDetails", "VulToCVERel",
					new String[] { "CVERELID" }, new String[] { "CVERELID" },
					Join.INNER_JOIN));
			selectQuery.addJoin(new Join("VulToCVERel",
					"VulToPatchRel", new String[] { "VULNERABILITYID" },
					new String[] { "VULNERABILITYID" }, Join.INNER_JOIN));

			selectQuery
					.addJoin(new Join("VulToPatchRel",
							"ScopeAffPatchStatus", new String[] { "PATCHID" },
							new String[] { "PATCH_ID" }, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("ScopeAffPatchStatus",
					"CustomerScopeRel", new String[] { "SUMMARY_SCOPE_ID" },
					new String[] { "SUMMARY_SCOPE_ID" }, Join.INNER_JOIN));

			// Keeps only scopes whose CUSTOMER_ID is in CustomerInfoUtil.getCustomers(). The
			// search conditions below are ANDed onto this base criteria.
			Criteria customerScopeId = new Criteria(Column.getColumn(
					"CustomerScopeRel", "CUSTOMER_ID"), CustomerInfoUtil
					.getInstance().getCustomers(), QueryConstants.IN);

			selectQuery.setCriteria(customerScopeId);

			selectQuery.addSelectColumn(Column.getColumn("CVEDetails",
					"CVERELID"));
			selectQuery
					.addSelectColumn(Column.getColumn("CVEDetails", "CVEID"));
			selectQuery.addSortColumn(new SortColumn(Column.getColumn(
					"CVEDetails", "CVERELID"), false));
			// One CVE can reach several patches and scopes through the joins, so distinct
			// collapses the repeated CVERELID and CVEID pairs.
			selectQuery.setDistinct(true);

			if (customSearchValuesList != null
					&& !customSearchValuesList.isEmpty()) {
				Criteria customSearchCriteria = new Criteria(Column.getColumn(
						"CVEDetails", "CVEID"),
						customSearchValuesList.toArray(), QueryConstants.IN,
						false);
				selectQuery.setCriteria(selectQuery.getCriteria().and(
						customSearchCriteria));
			} else if (filter != null && !filter.isEmpty()) {
				Criteria filterCriteria = new Criteria(Column.getColumn(
						"CVEDetails", "CVEID"), filter,
						QueryConstants.CONTAINS, false);
				selectQuery.setCriteria(selectQuery.getCriteria().and(
						filterCriteria));
			}
			selectQuery.setRange(range);
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			// Display and search values are both the CVEID column.
			if (!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("CVEDetails");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					HashMap cveId = new HashMap();
					cveId.put("displayValue", row.get("CVEID"));
					cveId.put("searchValue", row.get("CVEID"));
					cveIds.add(cveId);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return cveIds;
	}
}
