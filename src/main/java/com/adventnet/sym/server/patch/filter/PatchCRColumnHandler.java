/*
 * Reports whether a report column may be shown, as a map whose iscolumnRenderable flag defaults to
 * true. When manual patch approval is off, a customer is set and the view is not one of the two
 * listed IDs, it reads the column's display key. If that key is the approved-time, approved-by or
 * approve-status key, compared ignoring case, the flag turns false and the map also gets a
 * localized description and a readonly flag. Any exception is logged and the map is returned as
 * built so far.
 */
package com.adventnet.sym.server.patch.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.devicemanagement.framework.server.dcViewFilter.CRColumnHandler;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchCRColumnHandler implements CRColumnHandler {

	private static final Logger logger = Logger.getLogger(PatchCRColumnHandler.class.getName());

	public HashMap isColumnRenderableDtls(String viewID, Long columnID) {
		DataObject dataObject = null;
		HashMap iscolumnRenderableDtls = new HashMap();
		// Setting the default first means the early return and the catch path both report the
		// column as renderable.
		iscolumnRenderableDtls.put("iscolumnRenderable", true);
		try {
			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerID, "PATCH_APPROVAL");
			// View IDs arrive here as strings, so they are matched with equals. A null viewID
			// throws and falls to the catch block, which leaves the default map.
			if (isManualApprovedEnabled || customerID == null || viewID.equals("17055") || viewID.equals("17054")) {
				return iscolumnRenderableDtls;
			}
			SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("CRColumns"));
			selectQuery.addSelectColumn(new Column("CRColumns", "COLUMN_ID"));
			selectQuery.addSelectColumn(new Column("CRColumns", "DISPLAY_NAME"));
			selectQuery.setCriteria(new Criteria(new Column("CRColumns", "COLUMN_ID"), columnID, QueryConstants.EQUAL));
			dataObject = DataAccess.get(selectQuery);
			if (dataObject != null) {
				Row displayNameRow = dataObject.getRow("CRColumns");
				String displayName = (String) displayNameRow.get("DISPLAY_NAME");
				// Three keys are checked here, one more than the advanced filter handler blocks.
				if (displayName.equalsIgnoreCase("dc.common.APPROVED_TIME") || displayName.equalsIgnoreCase("dc.common.APPROVED_BY") || displayName.equalsIgnoreCase("dc.common.APPROVE_STATUS")) {
					iscolumnRenderableDtls.put("iscolumnRenderable", false);
					iscolumnRenderableDtls.put("description", I18N.getMsg("dc.common.CRColumn.description"));
					iscolumnRenderableDtls.put("readonly", true);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in isColumnRenderableDtls ", e);
		}
		return iscolumnRenderableDtls;
	}
}
