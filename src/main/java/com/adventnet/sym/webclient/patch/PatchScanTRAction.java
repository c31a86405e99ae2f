/*
 * Narrows the patch scan view's SelectQuery from request parameters. Optional scan status, unknown
 * health, failed scan and OS category filters are ANDed in order, then PatchUtil's Linux criteria
 * and a MANAGED_STATUS condition are added before the base class applies its own criteria. It also
 * copies selectedTab into a request attribute.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import com.me.devicemanagement.framework.server.util.DBUtil;

public class PatchScanTRAction extends DCViewRetrieverAction {

	private static final Logger out = Logger.getLogger(PatchScanTRAction.class.getName());

	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		out.log(Level.FINE, "Entered into PatchScanTRAction.setCriteria()");
		HttpServletRequest request = viewCtx.getRequest();
		// When the query joins CustomGroupMemberRel, a computer in several groups would appear
		// once per group, so rows are made distinct.
		if(selectQuery.getTableList().contains(new Table("CustomGroupMemberRel", "CustomGroupMemberRel"))){
			selectQuery.setDistinct(true);
		}
		Criteria criteria = null;
		String selectedTab = request.getParameter("selectedTab");
		if (selectedTab != null) {
			request.setAttribute("selectedTab", selectedTab);
		}
		String scanStatus = request.getParameter("scanStatus");
		String health = request.getParameter("health");
		String scanFailed = request.getParameter("scanFailed");
		String osCategory = request.getParameter("osCategory");
		if (scanStatus != null) {
			// A non-numeric scanStatus throws NumberFormatException out of this method; status 229
			// also matches rows whose status id is null.
			int scanStatusId = Integer.parseInt(scanStatus);
			Criteria scanFailCrit = new Criteria(Column.getColumn("PatchClientScanStatus", "SCAN_STATUS_ID"), scanStatusId, QueryConstants.EQUAL);
			if(scanStatusId == 229){
				scanFailCrit = scanFailCrit.or(new Criteria(Column.getColumn("PatchClientScanStatus", "SCAN_STATUS_ID"), null, QueryConstants.EQUAL));
			}
			if (criteria != null) {
				criteria = criteria.and(scanFailCrit);
			} else {
				criteria = scanFailCrit;
			}
		}		
		// "unknown" health matches HEALTH_STATUS 0 or null.
		if(health != null && health.equalsIgnoreCase("unknown")){
			Criteria healthCrit = new Criteria(Column.getColumn("PMResHealthStatus","HEALTH_STATUS"), 0, QueryConstants.EQUAL);
			healthCrit = healthCrit.or(new Criteria(Column.getColumn("PMResHealthStatus","HEALTH_STATUS"), null, QueryConstants.EQUAL));
			criteria = DBUtil.andCriteria(criteria, healthCrit);
		}
		
		// "true" in any case adds SCAN_STATUS_ID 226; with a scanStatus filter both must hold.
		if(scanFailed!=null && Boolean.parseBoolean(scanFailed.toString())) {
			Criteria scanFailCrit = new Criteria(Column.getColumn("PatchClientScanStatus", "SCAN_STATUS_ID"), 226, QueryConstants.EQUAL);
			if (criteria != null) {
				criteria = criteria.and(scanFailCrit);
			} else {
				criteria = scanFailCrit;
			}
		}
		if(osCategory!=null && !osCategory.equals("")) {
			// Case-insensitive substring match; for "suse", names containing "open" are dropped,
			// so "SUSE Linux Enterprise" stays and "openSUSE Leap" does not.
			Criteria osCrit = new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), osCategory, QueryConstants.CONTAINS, false);
			if(osCategory.equalsIgnoreCase("suse")) {
				osCrit = osCrit.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "OS_NAME"), "open", QueryConstants.NOT_CONTAINS, false));
			}
			if (criteria != null) {
				criteria = criteria.and(osCrit);
			} else {
				criteria = osCrit;
			}
		}
		// criteria is still null here when no filter was given.
		criteria = PatchUtil.getInstance().setLinuxCriteria(criteria);
		// Adds MANAGED_STATUS with value 61 and comparator 0.
		criteria = criteria.and(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0);
		selectQuery.setCriteria(criteria);
		super.setCriteria(selectQuery, viewCtx);
		out.log(Level.FINE, "Finished PatchScanTRAction.setCriteria()");
	}
}
