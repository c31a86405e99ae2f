/*
 * Decides whether approval-related status columns may be shown in patch views, based on the
 * customer's manual patch approval setting. getInstance builds a table that maps each view name to
 * the column aliases governed by that setting. isCustomerPatchStatusColummnsRenderable checks a
 * view and alias against this table and asks PatchUtil about approval only on a match.
 */
package com.me.dc.patch.util;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ViewsUtil {
	
	/**
	 * Maps a view name to the exact alias strings to check; filter views use short aliases such as
	 * csd and cps, while detail views use full table names.
	 */
	public HashMap<String,ArrayList<String>> viewAndRespectiveColumnAlias;
	
	public ViewsUtil() {
		this.viewAndRespectiveColumnAlias=new HashMap<>();
	}
	/**
	 * Each call creates a new instance and fills its map, so callers share no state between calls.
	 */
	public static ViewsUtil getInstance(){
		ViewsUtil viewsutil=new ViewsUtil();
		if(viewsutil.viewAndRespectiveColumnAlias.isEmpty()){
		// The sixteen entries below are the only views affected, and any other view name always
		// renders its columns.
		viewsutil.viewAndRespectiveColumnAlias.put("missingPatchFilterView", new ArrayList<>(Arrays.asList("csd.LABEL","cps.UPDATED_TIME","au.FIRST_NAME")));
		viewsutil.viewAndRespectiveColumnAlias.put("missingDetailView", new ArrayList<>(Arrays.asList("ApproveStatusDefn.LABEL","CustomerPatchStatus.UPDATED_TIME","AaaUser.FIRST_NAME")));
		
		viewsutil.viewAndRespectiveColumnAlias.put("installedPatchFilterView", new ArrayList<>(Arrays.asList("csd.LABEL","cps.UPDATED_TIME","au.FIRST_NAME")));
		viewsutil.viewAndRespectiveColumnAlias.put("installedDetailView", new ArrayList<>(Arrays.asList("ApproveStatusDefn.LABEL","CustomerPatchStatus.UPDATED_TIME","AaaUser.FIRST_NAME")));
		
		viewsutil.viewAndRespectiveColumnAlias.put("applicablePatchFilterView", new ArrayList<>(Arrays.asList("csd.LABEL","cps.UPDATED_TIME","au.FIRST_NAME")));
		viewsutil.viewAndRespectiveColumnAlias.put("patchAuditDetailView", new ArrayList<>(Arrays.asList("ApproveStatusDefn.LABEL","CustomerPatchStatus.UPDATED_TIME","AaaUser.FIRST_NAME")));
		
		viewsutil.viewAndRespectiveColumnAlias.put("criticalMissingPatchFilterView", new ArrayList<>(Arrays.asList("csd.LABEL","cps.UPDATED_TIME","au.FIRST_NAME")));
		viewsutil.viewAndRespectiveColumnAlias.put("detailedApplicableFilterView", new ArrayList<>(Arrays.asList("ApproveStatusDefn.LABEL","CustomerPatchStatus.UPDATED_TIME","AaaUser.FIRST_NAME")));
		
		viewsutil.viewAndRespectiveColumnAlias.put("allPatchesViewTableEC", new ArrayList<>(Arrays.asList("ConfigStatusDefn.LABEL","CustomerPatchStatus.UPDATED_TIME","ApprovedUser.FIRST_NAME")));
		viewsutil.viewAndRespectiveColumnAlias.put("UnapprovedMissingPatchView", new ArrayList<>(Arrays.asList("ConfigStatusDefn.LABEL")));
		
		viewsutil.viewAndRespectiveColumnAlias.put("ROPatchReport", new ArrayList<>(Arrays.asList("ConfigStatusDefn.LABEL")));
		viewsutil.viewAndRespectiveColumnAlias.put("TenableIOPatchView", new ArrayList<>(Arrays.asList("ApproveStatusDefn.LABEL","CustomerPatchStatus.UPDATED_TIME","AaaUser.FIRST_NAME")));
		
		viewsutil.viewAndRespectiveColumnAlias.put("invAllPatchesViewTable", new ArrayList<>(Arrays.asList("ConfigStatusDefn.LABEL")));
		viewsutil.viewAndRespectiveColumnAlias.put("SMPMissingPatchesViewTable", new ArrayList<>(Arrays.asList("ConfigStatusDefn.LABEL")));
		
		viewsutil.viewAndRespectiveColumnAlias.put("SMPInstalledPatchesViewTable", new ArrayList<>(Arrays.asList("ConfigStatusDefn.LABEL")));
		viewsutil.viewAndRespectiveColumnAlias.put("detailedSSPView", new ArrayList<>(Arrays.asList("ApproveStatusDefn.LABEL")));
		
		}
		return viewsutil;
	}
	/**
	 * Returns true unless the view is listed, the alias is listed for it, and PATCH_APPROVAL is
	 * off for the current customer.
	 */
	public boolean isCustomerPatchStatusColummnsRenderable (String viewName,String columnalias){
		boolean retVal=true;
		if(viewAndRespectiveColumnAlias.containsKey(viewName)){
			ArrayList columnaliases =viewAndRespectiveColumnAlias.get(viewName);
			// Matching uses String equality and is case-sensitive. For example, with approval off,
			// ("ROPatchReport", "ConfigStatusDefn.LABEL") gives false, but ("ROPatchReport",
			// "cps.UPDATED_TIME") gives true.
			if(columnaliases.contains(columnalias)){
				// The customer and approval lookups run only after both the view and alias match.
				Long customerID=CustomerInfoUtil.getInstance().getCustomerId();
				boolean isManualApprovalEnabled=PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerID,"PATCH_APPROVAL");
				if(!isManualApprovalEnabled){
					retVal=false;
				}
			}
		}
		return retVal;
	}

}
