/*
 * Supplies the SQL and table model for the missing-patch views by filling `${name}` placeholders
 * in the parent's query with criteria built from request parameters, saved view state and patch
 * settings. getSQLString asks for the next placeholder, replaces it through getVariableValue, and
 * repeats until none is left, so a value that itself contains a placeholder is resolved on a later
 * pass. getModelAsJSON separately rewrites the table's criteria for one summary view so that its
 * column IDs fit the detailed report.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.components.table.web.DMSqlViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.filter.PatchFilterUtil;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.dc.vulnerability.core.utils.MEVulnClickTrackUtil;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.net.URLDecoder;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * View controller that customises the parent SQL-view action by overriding query building,
 * placeholder values and the JSON table model.
 */
public class MissingPatchViewController extends DMSqlViewRetrieverAction {

    private static final Logger logger = Logger.getLogger(MissingPatchViewController.class.getName());

    @Override
    public String getSQLString(ViewContext viewCtx) throws Exception {
        // The parent's query still holds `${...}` markers; each is resolved below.
        String sQuery = super.getSQLString(viewCtx);
        String placeHolder = "";

        // The whole query is rescanned each pass, so `${SUPERSEDED_CRITERIA}` can first expand to
        // text holding `${SUPPORTED_PATCHES_CRIT}`, which the next pass then replaces with the
        // parenthesised type list. The loop ends only when no placeholder is found.
        while (placeHolder != null) {
            placeHolder = PatchFilterUtil.getInstance().getNextPlaceHolder(sQuery);
            if (placeHolder != null) {
                // String.replace swaps every occurrence of the marker, so a placeholder used twice
                // is computed once per pass.
                sQuery = sQuery.replace("${" + placeHolder + "}", getVariableValue(viewCtx, placeHolder));
            }
        }

        logger.log(Level.INFO, "Patch Details View Query  ---- " + sQuery);
        return sQuery;
    }

    @Override
    public JSONObject getModelAsJSON(ViewContext viewContext) throws Exception {
        JSONObject tableContextData = super.getModelAsJSON(viewContext);
        JSONObject tableModel = tableContextData.getJSONObject("TableModel");

        // A saved filter ID, when present, takes priority over any criteriaJSON sent with the
        // request, because its criteria overwrite the parsed value below; a non-numeric ID throws
        // from Long.parseLong and propagates to the caller.
        String dcViewFilterID = viewContext.getRequest().getParameter("dcViewFilterID");
        String viewName = tableContextData.getString("name");
        String criteriaJSONstr = viewContext.getRequest().getParameter("criteriaJSON");
        JSONObject criteriaJSON = new JSONObject();
        if (criteriaJSONstr != null) {
            criteriaJSON = new JSONObject(criteriaJSONstr);
        }

        if (dcViewFilterID != null) {
            criteriaJSON = DCViewFilterUtil.getInstance().getCriteriaJSONForFilter(Long.parseLong(dcViewFilterID)).dcViewFilterMapper();
        }

        // With no criteria from either source, the parent's model is returned unchanged.
        if (criteriaJSON.length() == 0) {
            return tableContextData;
        }

        // Only this summary view gets its criteria remapped; every other view name reaches the
        // same unchanged return.
        if (viewName.equals("UnapprovedMissingPatchSummaryView")) {
            String reportId = "75";
            // The criteria's column IDs are translated for report 75; if nothing maps, the array
            // is empty and the model keeps its original criteria.
            JSONArray newCriteriaArray = PatchFilterUtil.getInstance().changeColumndIDForDetailedView(Long.valueOf(reportId), criteriaJSON.getJSONArray("criteria"));
            if (newCriteriaArray.length() > 0) {
                JSONObject newCriteriaJSON = new JSONObject();
                newCriteriaJSON.put("criteria", newCriteriaArray);
                // The remapped criteria are written as a JSON string into the TableModel object
                // read from the parent's data.
                tableModel.put("criteriaJSON", newCriteriaJSON.toString());
                tableContextData.put("tableModel", tableModel);
            }

            return tableContextData;
        }
        return tableContextData;
    }

    @Override
    public String getVariableValue(ViewContext viewCtx, String variableName) {
        String uniqueID = viewCtx.getUniqueId();
        HttpServletRequest request = viewCtx.getRequest();
        // Runs on every call, whatever the variable, and copies the request parameter into a
        // request attribute so later code can read it there.
        if (request.getParameterMap().containsKey("applicablePatchType")) {
            request.setAttribute("applicablePatchType", request.getParameter("applicablePatchType"));
        }
        logger.log(Level.INFO, "Patch Management  : ViewName : " + uniqueID);
        // The login ID is read up front, but only the TECH_ID branch uses it.
        Long loginID = SYMClientUtil.getLoginId(request);
        if (variableName.equals("SUPPORTED_PATCHES_CRIT")) {
            return "(" + PatchUtil.getInstance().SupportedPatchTypesStr() + ")";
        }
        else if (variableName.equals("SUPERSEDED_CRITERIA"))
        {
            String crit ="";
            // When the superseded-patch extension is on, patches released on or after the
            // configured time are kept, along with non-superseded patches of status 0; otherwise
            // only non-superseded patches of supported types are kept, and the nested placeholder
            // is filled by getSQLString.
            if(PatchDBHandler.isSupersededPatchesExtensionSupported()){
                crit = "( PatchDetails.RELEASEDTIME >= "+PatchDBHandler.getSupersededMonthsInMills()+
                        " OR (Patch.ISSUPERCEDED=0 AND PMPatchType.STATUS=0)) ";
            }else{
                crit = "Patch.ISSUPERCEDED=0 AND PMPatchType.STATUS IN ${SUPPORTED_PATCHES_CRIT}";
            }
            return crit;
        }
        else if (variableName.equals("TECH_ID")) {
            return loginID.toString();
        }
        else if (variableName.equals("MAINJOIN")) {
            try {
                // A null join from the parent becomes an empty string so that no literal "null"
                // lands in the SQL. If the parent throws, the error is logged and the final parent
                // call at the end of the method is tried instead.
                String joinString = super.getVariableValue(viewCtx, variableName);
                if(joinString == null){
                    joinString ="";
                }

                return joinString;
            } catch (Exception ee) {
                logger.log(Level.SEVERE, "Exception ", ee);
            }
        }
        else if (variableName.equals("SCRITERIA")) {
            // Builds one WHERE fragment from the parent's criteria plus optional filters; each
            // filter is joined with " and " when crit already has text, otherwise it becomes crit
            // on its own.
            String crit = super.getVariableValue(viewCtx, variableName);

            if ((request.getParameter("severity") != null) && !request.getParameter("severity").equals("")) {
                // A non-numeric severity throws NumberFormatException, which is not caught here.
                Integer severityValue = Integer.valueOf(request.getParameter("severity"));
                if (crit != null && !crit.equals("")) {
                    crit = crit + " and Patch.SEVERITYID=" + severityValue;
                } else {
                    crit = "Patch.SEVERITYID=" + severityValue;
                }
            }

            // In MSP mode the rows are limited to the summary scope of the current customer; with
            // no customer ID no scope clause is added.
            if (CustomerInfoUtil.getInstance().isMSP()) {
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();

                if (customerId != null) {
                    Long scopeId = PatchUtil.getInstance().getSummaryScopeIdForCustomer(customerId);
                    if (crit != null && !crit.equals("")) {
                        crit = crit + " and TechnicianScopeRel.SUMMARY_SCOPE_ID=" + scopeId;
                    } else {
                        crit = "TechnicianScopeRel.SUMMARY_SCOPE_ID=" + scopeId;
                    }
                }
            }

            String releaseCategory = request.getParameter("releaseDateCategory");
            if (releaseCategory != null && !releaseCategory.equals("")) {
                // Besides building SQL, a release-date filter increments the click counter for the
                // released-patch matrix card.
                MEVulnClickTrackUtil.getInstance().updateVulnMEClickCount("MATRIX_CARD_CLICK_COUNT" , "RELEASED_PATCH_MATRIX");

                PatchConfigUtil patchConfigUtil = new PatchConfigUtil();
                Map<String, long[]> intervals = patchConfigUtil.getTimeIntervalSplitMap();
                // An unknown category gives a null interval and adds nothing. For example, with
                // interval {1000, 500} for "30_to_60" the clause is "PatchDetails.RELEASEDTIME
                // BETWEEN 500 AND 1000", so interval[1] is the lower bound and interval[0] the
                // upper.
                long[] interval = intervals.get(releaseCategory);
                if (interval != null) {
                    String releaseCrit = "";
                    if (releaseCategory.equals("less_eq_30")) {
                        releaseCrit = "PatchDetails.RELEASEDTIME >=" + interval[0];
                    } else if (releaseCategory.equals("30_to_60") || releaseCategory.equals("60_to_90")) {
                        releaseCrit = "PatchDetails.RELEASEDTIME BETWEEN " + interval[1] + " AND " + interval[0];
                    } else if (releaseCategory.equals("gt_90")) {
                        releaseCrit = "PatchDetails.RELEASEDTIME <" + interval[0];
                    }
                    if (crit != null && !crit.equals("")) {
                        crit = crit + " and " + releaseCrit;
                    } else {
                        crit = releaseCrit;
                    }
                }
            }

            // Same bucket logic as the release filter, applied to CustomerPatchStatus.UPDATED_TIME
            // and counted against the approved-patch matrix card.
            String approvedTimeCategory = request.getParameter("approvedTimeCategory");
            if (approvedTimeCategory != null && !approvedTimeCategory.equals("")) {
                MEVulnClickTrackUtil.getInstance().updateVulnMEClickCount("MATRIX_CARD_CLICK_COUNT" , "APPROVED_PATCH_MATRIX");
                PatchConfigUtil patchConfigUtil = new PatchConfigUtil();
                Map<String, long[]> intervals = patchConfigUtil.getTimeIntervalSplitMap();
                long[] interval = intervals.get(approvedTimeCategory);
                if (interval != null) {
                    String approveCrit = "";
                    if (approvedTimeCategory.equals("less_eq_30")) {
                        approveCrit = "CustomerPatchStatus.UPDATED_TIME >=" + interval[0];
                    } else if (approvedTimeCategory.equals("30_to_60") || approvedTimeCategory.equals("60_to_90")) {
                        approveCrit = "CustomerPatchStatus.UPDATED_TIME BETWEEN " + interval[1] + " AND " + interval[0];
                    } else if (approvedTimeCategory.equals("gt_90")) {
                        approveCrit = "CustomerPatchStatus.UPDATED_TIME <" + interval[0];
                    }
                    if (crit != null && !crit.equals("")) {
                        crit = crit + " and " + approveCrit;
                    } else {
                        crit = approveCrit;
                    }
                }
            }
            String missingPatchCrit = null;
            if ((request.getParameter("missingPatches") != null) && !request.getParameter("missingPatches").equals("")) {
                String missingPatches = request.getParameter("missingPatches");
                // Only "unapproved" yields a clause, matching patches with no customer status row;
                // any other value leaves crit unchanged.
                if (missingPatches.equals("unapproved")) {
                    missingPatchCrit = "CustomerPatchStatus.STATUS_ID is NULL";
                }
                if (missingPatchCrit != null && crit != null && !crit.equals("")) {
                    crit = crit + " and " + missingPatchCrit;
                } else if (missingPatchCrit != null) {
                    crit = missingPatchCrit;
                }
            }

            // An always-true expression keeps the language and status clauses below valid when
            // they are appended with " AND ".
            if (crit == null || crit.equals("")) {
                crit = "(1=1)";
            }

            String criteriaJSONString = request.getParameter("criteriaJSON");
            String isDCViewFilterReset = request.getParameter("isDCViewFilterReset");
            // Falls back to the criteria saved in the view state only when the request carries
            // neither criteria nor a reset flag; after a reset with no criteria the value stays
            // null, so no filter is applied.
            criteriaJSONString = (criteriaJSONString == null) && (isDCViewFilterReset == null) ? (String)viewCtx.getStateOrURLStateParameter("criteriaJSON") : criteriaJSONString;
            boolean isLangFilterAvailable = false;
            boolean isSysFilterApplied = false;
            try {
                if(criteriaJSONString != null){
                   criteriaJSONString = URLDecoder.decode(criteriaJSONString, "UTF-8");
                   JSONObject criteriaJSON = new JSONObject(criteriaJSONString);
                   JSONArray criteriaArray = criteriaJSON.getJSONArray("criteria");
                   isLangFilterAvailable = DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(criteriaArray, "dc.common.COMPUTER", "LANGUAGEID");
                    isSysFilterApplied = DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(criteriaArray, "dc.common.COMPUTER", "");
                   if(isLangFilterAvailable){
                       String langListStr = PatchFilterUtil.getInstance().getLangListStrFromJSON(criteriaArray);
                       String[] langList = langListStr.split(",");
                       // Each comma-separated language ID is parsed as an integer; a non-numeric
                       // entry throws before the IN clause is built, and the exception is logged
                       // by the catch below.
                       for(String langID: langList){
                           Integer.parseInt(langID);
                       }
                       // Language 0 is always added to the chosen IDs, so rows stored under
                       // language 0 match alongside the selected languages.
                       crit = crit+" AND PMPatchLocation.LANGUAGEID IN ("+langListStr+",0)";
                   }
                }
            }
            catch (Exception e) {
               logger.log(Level.SEVERE, "Exception ", e);
            }
            if(!isLangFilterAvailable){
                // With no language filter, rows for language 0 and for the configured default
                // patch language are kept.
                crit = crit+" AND PMPatchLocation.LANGUAGEID IN (0,"+PatchUtil.getInstance().getPatchDefaultLanguageId()+ ")";
            }
            try {
                // The patch-status clause is added only when no computer filter was found in the
                // criteria, and only for status "201".
                if(!isSysFilterApplied){
                    String patchStatus = request.getParameter("patchStatus");
                    if ((patchStatus != null) && !patchStatus.equals("-1") && patchStatus.equalsIgnoreCase("201")) {
                       crit = crit +" AND saps.STATUS_ID = 201";
                    }
                }
            }
            catch(Exception ee)
            {
                logger.log(Level.SEVERE, "Exception ", ee);
            }
            return crit;
        }
        else if (variableName.equals("CRITICAL_PATCHES_CRITERIA")) {
            // This placeholder always expands to an always-true condition.
            return " (1=1) ";
        }
        else if (variableName.equals("LANG_JOIN_CRIT"))
        {
            // Stays empty unless the criteria hold a language filter, in which case it expands to
            // an extra "AND" condition on PatchStoreLocation that is added to a join.
            String joinCrit = "";
            String criteriaJSONString = request.getParameter("criteriaJSON");
            String isDCViewFilterReset = request.getParameter("isDCViewFilterReset");
            criteriaJSONString = (criteriaJSONString == null) && (isDCViewFilterReset == null) ? (String)viewCtx.getStateOrURLStateParameter("criteriaJSON") : criteriaJSONString;

           try {
                if(criteriaJSONString != null){
                   criteriaJSONString = URLDecoder.decode(criteriaJSONString, "UTF-8");
                   JSONObject criteriaJSON = new JSONObject(criteriaJSONString);
                   JSONArray criteriaArray = criteriaJSON.getJSONArray("criteria");
                   boolean isLangFilterAvailable = DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(criteriaArray, "dc.common.COMPUTER", "LANGUAGEID");
                   if(isLangFilterAvailable){
                        String langListStr = PatchFilterUtil.getInstance().getLangListStrFromJSON(criteriaArray);
                        String[] langList = langListStr.split(",");
                        for(String langID: langList){
                            // The same integer check as in SCRITERIA; on failure the exception is
                            // logged and joinCrit stays empty.
                            Integer.parseInt(langID);
                        }
                        joinCrit = "AND PatchStoreLocation.LANGUAGEID IN ("+ langListStr +",0) ";
                   }
                }
           }
           catch (Exception e) {
              logger.log(Level.SEVERE, "Exception ", e);
           }
            return joinCrit;
        }
        else if(variableName.equals("SUBQUERY1") || variableName.equals("SUBQUERY2") || variableName.equals("SUBQUERY3"))
        {
            try
            {
            	// The number 1, 2 or 3 is taken from the placeholder name and picks which subquery
            	// the filter utility builds.
            	int subQueryNum;
            	if(variableName.equals("SUBQUERY1")) {
            		subQueryNum = 1;
            	} else if(variableName.equals("SUBQUERY2")) {
            		subQueryNum = 2;
            	} else {
            		subQueryNum = 3;
            	}
            	
                String criteriaJSONString = request.getParameter("criteriaJSON");
                String isDCViewFilterReset = request.getParameter("isDCViewFilterReset");
                criteriaJSONString = (criteriaJSONString == null) && (isDCViewFilterReset == null) ? (String)viewCtx.getStateOrURLStateParameter("criteriaJSON") : criteriaJSONString;
                boolean isSystemFilterAvailable = false;
                if(criteriaJSONString != null){
                       // Unlike the two branches above, the criteria string is parsed without URL
                       // decoding.
                       JSONObject criteriaJSON = new JSONObject(criteriaJSONString);
                       JSONArray criteriaArray = criteriaJSON.getJSONArray("criteria");
                       // The dynamic subquery is used if any one of three filters is present: any
                       // computer filter, a deploy-status filter or an installed-time filter.
                       // Otherwise the static subquery is used.
                       isSystemFilterAvailable = DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(criteriaArray, "dc.common.COMPUTER", "") || DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(criteriaArray, "desktopcentral.common.patch", "DEPLOY_STATUS_ID")  || DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(criteriaArray, "desktopcentral.common.patch", "INSTALLED_TIME");
                }
                String subquery;
                if(isSystemFilterAvailable)
                {
                    subquery = PatchFilterUtil.getInstance().getDynamicSystemsSubqueryForPatchView(subQueryNum);
                }
                else
                {
                    subquery = PatchFilterUtil.getInstance().getStaticSystemsSubqueryForPatchView(subQueryNum);
                }
                return subquery;
            }
            catch(Exception ee)
            {
                // After a logged failure, control falls through to the parent's value for the same
                // variable.
                logger.log(Level.SEVERE, "Exception ", ee);
            }
        }

        // Variable names not handled above, and the branches that fall through after an error, are
        // resolved by the parent action.
        return super.getVariableValue(viewCtx, variableName);
    }
}
