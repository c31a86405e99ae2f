/*
 * Supplies the SQL for the patch target details view and refuses it outright when the VMP
 * professional feature flag is on. The parent's SQL has each ${...} placeholder replaced by
 * getVariableValue. For SCRITERIA, that method appends a criteria built from the resourceID,
 * collectionID and status request parameters plus the current customer. Both methods also leave
 * request attributes for later rendering: autoApproval when patch approval is off, and a patch
 * name map in SAS mode.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.components.table.web.DCEmberSqlViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.epm.EPMDataProvider;
import com.adventnet.sym.server.patch.filter.PatchFilterUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.dc.core.featureflags.PatchFeatureFlags;
import com.me.uems.patch_mgmt.deployment.manual_deployment.util.ManualDeploymentUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class PatchTargetDetailsViewController extends DCEmberSqlViewController {
	
	private static final Logger OUT = Logger.getLogger("PatchTargetDetailsViewController");
	
	@Override
	public String getSQLString(ViewContext viewCtx) throws Exception {
		if (PatchFeatureFlags.getInstance().isVMPProfessional()) {
			throw new RuntimeException("You are not authorized to access the specified View.");
        }
		String sQuery = super.getSQLString(viewCtx);
		Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
		// The autoApproval attribute is set only when the PATCH_APPROVAL general setting is off;
		// when that setting is on, nothing is set.
		boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
		if(!isManualApprovedEnabled){
			viewCtx.getRequest().setAttribute("autoApproval", true);
		}
		String placeHolder = "";
		// The empty starting value makes the loop run at least once, and it stops when
		// getNextPlaceHolder returns null. String.replace substitutes every occurrence of the same
		// placeholder in one pass.
		while (placeHolder != null) {
			placeHolder = PatchFilterUtil.getInstance().getNextPlaceHolder(sQuery);
			if (placeHolder != null) {
				sQuery = sQuery.replace("${" + placeHolder + "}", getVariableValue(viewCtx, placeHolder));

			}
		}
		OUT.log(Level.INFO, "Patch Target Details View Query  ---- "+ sQuery);
		return sQuery;
	}
	
	
	public String getVariableValue(ViewContext viewCtx, String variableName) {
		// Every variable starts from the parent's value; only SCRITERIA is extended, and all
		// others pass through unchanged.
		String scrit = super.getVariableValue(viewCtx, variableName);
		if (variableName.equals("SCRITERIA")) {
			HttpServletRequest request =viewCtx.getRequest();
			Criteria criteria = null;
			String resourceIdStr =	request.getParameter("resourceID");
			String collectionIdStr =	request.getParameter("collectionID");
			String statusStr =	request.getParameter("status");
			// A value of -1 means no filter, the same as an absent parameter, while a non-numeric
			// value throws NumberFormatException.
			if (resourceIdStr != null  && !resourceIdStr.equals("-1")) {
				Long resourceId = Long.parseLong(resourceIdStr);
				Criteria resCrit = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
				criteria=resCrit;
			}
			if (collectionIdStr != null  && !collectionIdStr.equals("-1")) {
				Long collectionId = Long.parseLong(collectionIdStr);
				Criteria collnCrit = new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
				criteria = (criteria == null) ? collnCrit : criteria.and(collnCrit);
			}
			// Status 0 adds no filter, and a non-numeric status throws.
			if (statusStr != null) {
				int status = Integer.parseInt(statusStr);
				if(status != 0){
					Criteria crit = new Criteria(Column.getColumn("AppliedConfigHistory", "STATUS"), status, QueryConstants.EQUAL);
					// Status 12 also matches rows that have no status recorded
					if(status == 12)
					{
						crit = crit.or(new Criteria(Column.getColumn("AppliedConfigHistory", "STATUS"),null,QueryConstants.EQUAL));
					}
					criteria = (criteria == null) ? crit : criteria.and(crit);
				}
				
			}
			Criteria custCrit = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"),CustomerInfoUtil.getInstance().getCustomerId() , QueryConstants.EQUAL);
			// Rows pass the approval filter when their CustomerPatchStatus customer is the current
			// customer or is null.
			Criteria approveCrit =  new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"),CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL).or(new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"),null,QueryConstants.EQUAL));
			// The customer and approval filters are always added, so criteria is non-null when it
			// is appended below. For example, resourceID=5, collectionID=-1 and status=0 give
			// resource = 5 AND customer AND approval.
			criteria = (criteria == null) ? custCrit.and(approveCrit) : criteria.and(custCrit).and(approveCrit);
			if(CustomerInfoUtil.isSAS){
				// In SAS mode, collectionID must be present and numeric because it is parsed here
				// without a check, and -1 is passed on as is.
				Object[] patchIds = new ManualDeploymentUtil().getPatchIdsForColln(Long.valueOf(collectionIdStr));
				HashMap patchNameIdMap = EPMDataProvider.getInstance().getPatchNameIDMap(patchIds);
				request.setAttribute("patchNameIdMap", patchNameIdMap);
			}
			// The criteria is joined through its string form after the parent's SCRITERIA text.
			scrit = scrit +" and "+ criteria;
			
		}
		OUT.log(Level.INFO, "SQL SCriteria "+ scrit);
		return scrit;
	}
	

}
