/*
 * Decides which of a login's saved advanced filters must be shown as disabled because they filter
 * on patch approval columns while manual patch approval is off. One query joins the view's filter
 * mapping to the filter details of this login, then to the filter criteria, the criteria column
 * details and the CR columns, and keeps only criteria on the approved-time or approve-status
 * display keys. Each matching filter ID maps to a small map holding a disabled flag and a
 * localized reason. A null result means no filter is disabled for this call, while an empty map
 * means the query found none.
 */
package com.adventnet.sym.server.patch.filter;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.devicemanagement.framework.server.dcViewFilter.FilterHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchAdvanceFilterHandler implements FilterHandler {

	private static final Logger logger = Logger.getLogger(PatchAdvanceFilterHandler.class.getName());

	public HashMap isFilterRenderableDtls(Long viewID, Long pageID, Long loginID) {
		try {
			HashMap<Long, HashMap> filterRenderableDtls = new HashMap();

			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerID, "PATCH_APPROVAL");
			// The approval setting is read before the null customer check. Returning null skips
			// the query entirely for the two listed view IDs. Comparing the Long against int
			// literals unboxes viewID, so a null viewID throws here and ends in the catch block.
			if (isManualApprovedEnabled || customerID == null || viewID == 17055 || viewID == 17054) {
				return null;
			}
			SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("DCViewFilterMapping"));
			Criteria multiCrit = new Criteria(new Column("DCViewFilterMapping", "PAGE_ID"), pageID, QueryConstants.EQUAL);
			multiCrit = multiCrit.and(new Criteria(new Column("DCViewFilterMapping", "VIEW_ID"), viewID, QueryConstants.EQUAL));
			// Page, view, login and the filter ID link all go into a single join condition, so
			// only this login's filters on this page and view reach the later joins.
			multiCrit = multiCrit.and(new Criteria(new Column("DCViewFilterDetails", "LOGIN_ID"),loginID,QueryConstants.EQUAL));
			multiCrit = multiCrit.and(new Criteria(new Column("DCViewFilterDetails", "FILTER_ID"), new Column("DCViewFilterMapping", "FILTER_ID"), QueryConstants.EQUAL));
			selectQuery.addJoin(new Join("DCViewFilterMapping", "DCViewFilterDetails", multiCrit, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("DCViewFilterDetails", "DCViewFilterCriteria", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("DCViewFilterCriteria", "CriteriaColumnDetails", new String[]{"CRITERIA_COLUMN_ID"}, new String[]{"CRITERIA_COLUMN_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("CriteriaColumnDetails", "CRColumns", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, Join.INNER_JOIN));
			// The IN list holds two display keys, unlike the column handler, which also blocks the
			// approved-by key.
			Criteria approveCrit = new Criteria(new Column("CRColumns", "DISPLAY_NAME"),new String[]{"dc.common.APPROVED_TIME","dc.common.APPROVE_STATUS"},QueryConstants.IN);
			selectQuery.setCriteria(approveCrit);
			selectQuery.addSelectColumn(new Column("DCViewFilterMapping", "FILTER_ID"));
			selectQuery.addSelectColumn(new Column("DCViewFilterMapping", "VIEW_ID"));
			selectQuery.addSelectColumn(new Column("DCViewFilterDetails", "FILTER_ID"));
			selectQuery.addSelectColumn(new Column("DCViewFilterCriteria", "FILTER_ID"));
			selectQuery.addSelectColumn(new Column("CriteriaColumnDetails", "CRITERIA_COLUMN_ID"));
			selectQuery.addSelectColumn(new Column("CRColumns", "COLUMN_ID"));
			// Logs the full generated SQL at INFO level on every call that gets past the early
			// return.
			logger.log(Level.INFO, "isFilterRenderableDtls query is {0}", RelationalAPI.getInstance().getSelectSQL(selectQuery));
			DataObject dobj = DataAccess.get(selectQuery);
			HashMap hp = new HashMap();
			if ((dobj != null) && (!dobj.isEmpty())) {
				// One map entry is made per mapping row, keyed by filter ID. A filter matched by
				// both approval criteria yields the same key, so the second put replaces the
				// first.
				Iterator itr = dobj.getRows("DCViewFilterMapping");
				while (itr.hasNext()) {
					Row r = (Row) itr.next();
					Long filterId = (Long) r.get("FILTER_ID");
					// A fresh map per filter keeps entries from sharing one mutable value.
					hp = new HashMap();
					hp.put("disabled", true);
					hp.put("reason", I18N.getMsg("dc.common.AdvancedFilter.reason"));
					filterRenderableDtls.put(filterId, hp);
				}
			}
			return filterRenderableDtls;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in isFilterRenderableDtls ", e);
		}
		// Reached only after an exception has been logged, so callers see the same null as in the
		// skip case.
		return null;
	}
}
