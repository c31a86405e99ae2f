/*
 * Filters a patch list view down to patches that are not approved yet, scoped to the logged-in
 * technician. setCriteria ANDs together several conditions: a status exclusion, an approval-state
 * test on CustomerPatchStatus, a technician scope match and a superseded-patch test. It then
 * rewrites the CustomerPatchStatus join conditions, and for two named views also the CustomerInfo
 * join conditions. Request parameters, or the saved view state, add language and single-patch
 * filters, and EPMCriteriaProvider processes the result before it is set on the query. The
 * parent's setCriteria runs only after that succeeds; otherwise an IllegalStateException is
 * thrown.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.patch.epm.EPMCriteriaProvider;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.net.URLDecoder;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnapprovedMissingTRAction extends DCViewRetrieverAction {

    private static final Logger logger = Logger.getLogger(UnapprovedMissingTRAction.class.getName());

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {

        // Becomes true only once selectQuery.setCriteria has run, and is tested after the try to
        // choose between throwing and delegating to the parent.
        boolean criteriaApplied = false;
        try {
            HttpServletRequest request = viewCtx.getRequest();
            Long custId = CustomerInfoUtil.getInstance().getCustomerId();
            Long loginID = DMUserHandler.getLoginId("PatchMgmt");
            String viewName = viewCtx.getUniqueId();
            // Base condition drops rows whose ScopeAffPatchStatus.STATUS_ID is 201; every later
            // condition is ANDed onto it.
            Criteria criteria = new Criteria(Column.getColumn("ScopeAffPatchStatus", "STATUS_ID"), new Integer(201), QueryConstants.NOT_EQUAL);

            // Default for a known customer with PATCH_APPROVAL enabled: the CustomerPatchStatus
            // status must be null.
            Criteria nullStatusCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), null, QueryConstants.EQUAL);

            Criteria techCriteria = new Criteria(Column.getColumn("TechnicianScopeRel", "TECH_ID"), loginID, QueryConstants.EQUAL);

            Criteria superCedeCrit;

            // The superseded filter comes from PatchDBHandler when the extension is supported;
            // otherwise only patches with ISSUPERCEDED = 0 pass.
            if (PatchDBHandler.isSupersededPatchesExtensionSupported()) {
                superCedeCrit = PatchDBHandler.getSupersededPatchExtensionSupportCri();
            } else {
                superCedeCrit = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
            }

            // With a customer id, the approval setting is read once here and a fixed condition is
            // chosen; without one, the choice is made per row in SQL through GeneralPatchSettings.
            if (custId != null) {
                boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(custId, "PATCH_APPROVAL");
                if (!isManualApprovedEnabled) {
                    nullStatusCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), -1, QueryConstants.EQUAL);
                }
            } else {
                // Builds (PATCH_APPROVAL = true AND STATUS_ID null) OR (PATCH_APPROVAL = false AND
                // STATUS_ID = -1), so each customer's row is tested against that customer's own
                // setting.
                nullStatusCrit = new Criteria(new Column("GeneralPatchSettings", "PATCH_APPROVAL"), true, QueryConstants.EQUAL);
                nullStatusCrit = nullStatusCrit.and(new Criteria(new Column("CustomerPatchStatus", "STATUS_ID"), null, QueryConstants.EQUAL));
                nullStatusCrit = nullStatusCrit.or(new Criteria(new Column("GeneralPatchSettings", "PATCH_APPROVAL"), false, QueryConstants.EQUAL).and(new Criteria(new Column("CustomerPatchStatus", "STATUS_ID"), -1, QueryConstants.EQUAL)));
            }
            criteria = criteria.and(nullStatusCrit).and(techCriteria).and(superCedeCrit);

            // Only joins already present in the view's query are rewritten here, so the query must
            // already join CustomerPatchStatus and, for the two MSP views, CustomerInfo.
            Iterator it = selectQuery.getJoins().iterator();

            while (it.hasNext()) {
                Join join = (Join) it.next();
                String table = join.getReferencedTableAlias();

                // Ties CustomerPatchStatus to the patch and to the current customer; for the two
                // named views it ties it to the CustomerInfo row instead, so each listed customer
                // gets its own status.
                if (table.equalsIgnoreCase("CustomerPatchStatus")) {
                    Criteria joinCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "PATCH_ID"), Column.getColumn("ScopeAffPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
                    Criteria custCriteria = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), custId, QueryConstants.EQUAL);
                    if ("MSPUnapprovedMissingPatchView".equals(viewName) || "MissingPatchCustomerView".equals(viewName)) {
                        custCriteria = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), Column.getColumn("CustomerInfo", "CUSTOMER_ID"), QueryConstants.EQUAL);
                    }
                    join.setCriteria(custCriteria.and(joinCrit));
                }

                if ("MSPUnapprovedMissingPatchView".equals(viewName) || "MissingPatchCustomerView".equals(viewName)) {
                    // CustomerInfo is limited to the ids from getCustomerIdList and linked to
                    // CustomerScopeRel by customer id.
                    if (table.equalsIgnoreCase("CustomerInfo")) {
                        Criteria joinCrit = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), Column.getColumn("CustomerScopeRel", "CUSTOMER_ID"), QueryConstants.EQUAL);
                        Criteria custIdCriteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerIdList().toArray(), QueryConstants.IN);
                        join.setCriteria(custIdCriteria.and(joinCrit));
                    }
                }
            }
            // Supplies the GeneralPatchSettings columns used by the per-row approval condition
            // built when custId is null; the left join keeps customers that have no settings row.
            if (custId == null) {
                selectQuery.addJoin(new Join("CustomerInfo", "GeneralPatchSettings", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.LEFT_JOIN));
            }
            // For MSP, technician scope rows are narrowed by summary scope: one customer's scope
            // when a customer is selected and the user manages all computers, otherwise the scopes
            // returned for this technician.
            if (CustomerInfoUtil.getInstance().isMSP()) {
                if (custId != null && DMUserHandler.isUserManagingAllComputers(loginID)) {
                    Criteria custCrit = new Criteria(Column.getColumn("TechnicianScopeRel", "SUMMARY_SCOPE_ID"), PatchUtil.getInstance().getSummaryScopeIdForCustomer(custId), QueryConstants.EQUAL);
                    criteria = criteria.and(custCrit);
                } else {
                    Criteria custCrit = new Criteria(Column.getColumn("TechnicianScopeRel", "SUMMARY_SCOPE_ID"), PatchUtil.getInstance().getSummaryScopeIdForTechnicians(new Long[]{loginID}).toArray(), QueryConstants.IN);
                    criteria = criteria.and(custCrit);
                }
            }
            String criteriaJSONString = request.getParameter("criteriaJSON");
            String isDCViewFilterReset = request.getParameter("isDCViewFilterReset");
            // When the request carries neither criteriaJSON nor the reset flag, the filter saved
            // in view state is reused; a reset flag without criteriaJSON leaves it null, so no
            // saved filter applies.
            criteriaJSONString = (criteriaJSONString == null && isDCViewFilterReset == null) ? (String) viewCtx.getStateParameter("criteriaJSON") : criteriaJSONString;
            JSONArray criteriaArray = new JSONArray();
            boolean isLangFilterAvailable = false;
            if (criteriaJSONString != null && !criteriaJSONString.equals("")) {
                // The value must decode to an object with a "criteria" array. Any exception from
                // here on skips setCriteria below, and the request is refused.
                criteriaJSONString = URLDecoder.decode(criteriaJSONString, "UTF-8");
                logger.log(Level.INFO, "criteriaJSON for detailed view  ----- " + criteriaJSONString);
                JSONObject criteriaJSON = new JSONObject(criteriaJSONString);
                criteriaArray = criteriaJSON.getJSONArray("criteria");
                // Records whether the user's filter already constrains LANGUAGEID, which
                // suppresses the default language filter below.
                isLangFilterAvailable = DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(criteriaArray, "desktopcentral.common.patch", "LANGUAGEID");
            }
            String languageId = request.getParameter("languageId");
            // An explicit languageId other than "-1" allows language 0 plus that id, e.g. "5"
            // gives IN (0, 5); a non-numeric value throws and leads to the refusal below.
            if (languageId != null && !languageId.equals("-1")) {
                Integer[] langIds = new Integer[2];
                langIds[0] = 0;
                langIds[1] = Integer.parseInt(languageId);
                Criteria languageCrit = new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), langIds, QueryConstants.IN, false);
                criteria = criteria.and(languageCrit);
            } else if (!isLangFilterAvailable) {
                Criteria languageCrit = new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), new Integer[]{0, PatchUtil.getInstance().getPatchDefaultLanguageId()}, QueryConstants.IN, false);
                criteria = criteria.and(languageCrit);
            }
            String selectedPatchId = request.getParameter("selectedPatchId");
            // Narrows the result to one patch; a non-numeric id throws, so the criteria is never
            // set.
            if (selectedPatchId != null && !selectedPatchId.equals("")) {
                Long patchID = Long.parseLong(selectedPatchId);
                Criteria patchIDCriteria = new Criteria(Column.getColumn("Patch", "PATCHID"), patchID, QueryConstants.EQUAL);
                criteria = criteria.and(patchIDCriteria);
            }
            selectQuery.setDistinct(true);
            // The patch-database criteria from EPMCriteriaProvider is applied last, after every
            // other filter is combined.
            criteria = EPMCriteriaProvider.getInstance().setPatchDBCriteriaForPatch(criteria);
            selectQuery.setCriteria(criteria);
            criteriaApplied = true;
            // SQL is rendered only for logging; since criteriaApplied is already true, a failure
            // here is caught and the parent still runs.
            String sQuery = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            logger.log(Level.INFO, "Query  testing  ----- " + sQuery);
        } catch (QueryConstructionException ex) {
            Logger.getLogger(UnapprovedMissingTRAction.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        // This runs only when the criteria was set. The second log shows the query after
        // the parent's changes.
        if (!criteriaApplied) {
            throw new IllegalStateException("Criteria could not be built for the unapproved missing patch view");
        }
        // The parent runs after this criteria is set, so it works on the combined filter built
        // above.
        super.setCriteria(selectQuery, viewCtx);
        try {
            String sQuery = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            logger.log(Level.INFO, "Query  testing  @@@@@@@@@----- " + sQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.log(Level.FINE, "Finished UnApprovedMissingTRAction.setCriteria()");
    }
}
