/*
 * Narrows the select query for the remote-office patch views before the base view retriever runs.
 * For the ROPatchReport view it rewrites the CustomerPatchStatus join to the current customer,
 * drops superseded patches and applies optional status and branch filters taken from the request.
 * Any other view keeps remote-office scopes that have systems and limits technicians mapped to
 * remote offices to their own branch offices. Each successful path ends with the remote-office
 * scope-type filter, and the query is then handed to the base class, without the view context for
 * custom-group technicians on ROSummaryReport.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.summaryscope.utils.SummaryScopeConstants;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ROSummaryTRAction extends DCViewRetrieverAction {
  private static Logger out = Logger.getLogger(ROSummaryTRAction.class.getName());

  /**
   * Failures while building criteria are logged, and the query is narrowed so that the view
   * loads no rows. The base class is still called below.
   */
  public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
    HttpServletRequest request = viewCtx.getRequest();
    try {
      out.log(Level.FINE, "Entered into ROSummaryTRAction.setCriteria()");
      Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
      // When the PATCH_APPROVAL setting is off, the request attribute autoApproval is set to true;
      // when it is on, nothing is set, so the attribute is absent rather than false.
      boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId,"PATCH_APPROVAL");
      if(!isManualApprovedEnabled)
      {
        viewCtx.getRequest().setAttribute("autoApproval", true);
      }
      // Only the unique id ROPatchReport, in any case, takes the patch-report filters; every other
      // id takes the summary branch below.
      String viewName = viewCtx.getUniqueId();
      Long loginID = SYMClientUtil.getLoginId(request);
      if (viewName.equalsIgnoreCase("ROPatchReport")) {
        // Only joins whose referenced alias is CustomerPatchStatus change, and their condition is
        // replaced, not extended, by a PATCH_ID match plus the current customer id, so status rows
        // of other customers do not join in.
        Iterator it = selectQuery.getJoins().iterator();
        while (it.hasNext()) {
          Join join = (Join) it.next();
          String table = join.getReferencedTableAlias();
          if (table.equalsIgnoreCase("CustomerPatchStatus")) {
            Long custId = CustomerInfoUtil.getInstance().getCustomerId();
            Criteria joinCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "PATCH_ID"),Column.getColumn("ScopeAffPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
            Criteria custIdCriteria = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), custId, QueryConstants.EQUAL);
            join.setCriteria(custIdCriteria.and(joinCrit));
          }
        }
        Criteria criteria;
        // When the superseded-patch extension is supported, PatchDBHandler supplies the condition;
        // otherwise only patches with ISSUPERCEDED equal to 0 are kept.
        if (PatchDBHandler.isSupersededPatchesExtensionSupported()) {
          criteria = PatchDBHandler.getSupersededPatchExtensionSupportCri();
        } else {
          criteria = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"),0, QueryConstants.EQUAL);
        }
        // The status value "missing" (any case) keeps STATUS_ID 202 or 203, grouped as one OR
        // before being ANDed, and "installed" keeps 201; null, empty or any other value adds no
        // status filter.
        String status = request.getParameter("status");
        if (status != null && !status.equals("")) {
          if (status.equalsIgnoreCase("missing")) {
            Criteria missingPatchesCriteria = new Criteria(Column.getColumn("ScopeAffPatchStatus", "STATUS_ID"), 202, QueryConstants.EQUAL);
            missingPatchesCriteria = missingPatchesCriteria.or(new Criteria(Column.getColumn("ScopeAffPatchStatus", "STATUS_ID"), 203, QueryConstants.EQUAL));
            criteria = criteria.and(missingPatchesCriteria);
          } else if (status.equalsIgnoreCase("installed")) {
            criteria = criteria.and(new Criteria(Column.getColumn("ScopeAffPatchStatus", "STATUS_ID"), 201, QueryConstants.EQUAL));
          }
        }
        String branchIdStr = request.getParameter("branchId");
        if (branchIdStr != null && !branchIdStr.equals("")) {
          // A non-numeric branchId throws here and ends in the catch, so the query matches no
          // rows. If the user may not see the branch, the branch filter
          // becomes a null SUMMARY_SCOPE_ID condition instead.
          if(DCCoreUserHandler.isBranchOfficeApplicableForUser(loginID, Long.parseLong(branchIdStr))){
            criteria = criteria.and(new Criteria(Column.getColumn("ROScopeRel","BRANCH_OFFICE_ID"),Long.valueOf(branchIdStr),QueryConstants.EQUAL));
          }else{
            criteria = criteria.and(new Criteria(Column.getColumn("ROScopeRel","SUMMARY_SCOPE_ID"),null,QueryConstants.EQUAL));
          }
        }
        // Added after the optional filters so it holds whichever status and branch choices were
        // made.
        criteria = criteria.and(new Criteria(Column.getColumn("SummaryScopeDefn", "SCOPE_TYPE"),SummaryScopeConstants.REMOTE_OFFICE, QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        // The SQL is built only for logging; if building it throws, the catch below replaces the
        // criteria just set.
        String sQuery = RelationalAPI.getInstance().getSelectSQL(selectQuery);
        out.log(Level.INFO, "Query in ROPatchReport view query {0}", sQuery);
      } else {
        // Summary views start from scopes whose TOTAL_SYSTEMS is greater than 0, so scopes without
        // systems are hidden.
        Criteria criteria = new Criteria(Column.getColumn("ScopePatchReports", "TOTAL_SYSTEMS"), 0, QueryConstants.GREATER_THAN);
        criteria = criteria.and(new Criteria(Column.getColumn("SummaryScopeDefn", "SCOPE_TYPE"),SummaryScopeConstants.REMOTE_OFFICE, QueryConstants.EQUAL));
        // Remote-office mapping is checked first, so a user mapped to both a remote office and a
        // custom group gets only the branch-office list filter.
        boolean isROTechnician = DCCoreUserHandler.isUserMappedWithRO(loginID);
        boolean isCGMappedTechnician = DCCoreUserHandler.isUserMappedWithCustomGroup(loginID);
        if (isROTechnician) {
          SelectQuery roQuery = new SelectQueryImpl(Table.getTable("UserRemoteOfficeMapping"));
          roQuery.addSelectColumn(Column.getColumn("UserRemoteOfficeMapping", "BRANCH_OFFICE_ID"));
          roQuery.addSelectColumn(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"));
          roQuery.setCriteria(new Criteria(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
          // Collects this login's BRANCH_OFFICE_ID values into an IN list; if the mapping query
          // returns no rows, no branch restriction is added at all.
          DataObject roDO = SyMUtil.getPersistence().get(roQuery);
          if (!roDO.isEmpty()) {
            ArrayList<Object> roList = new ArrayList<>();
            Iterator iter = roDO.getRows("UserRemoteOfficeMapping");
            while (iter.hasNext()) {
              Row roRow = (Row) iter.next();
              roList.add(roRow.get("BRANCH_OFFICE_ID"));
            }
            criteria = criteria.and(new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"),roList.toArray(), QueryConstants.IN));
          }
        } else if(isCGMappedTechnician){
            // Custom-group technicians with no remote-office mapping get the same null
            // SUMMARY_SCOPE_ID condition used above for a branch the user may not see.
            criteria = criteria.and(new Criteria(Column.getColumn("ROScopeRel","SUMMARY_SCOPE_ID"),null, QueryConstants.EQUAL));
        }
        selectQuery.setCriteria(criteria);
        String sQuery = RelationalAPI.getInstance().getSelectSQL(selectQuery);
        out.log(Level.INFO, "Query in ROSummaryReport view query {0}", sQuery);
      }
    } catch (Exception ex) {
       out.log(Level.SEVERE, "Exception while settings Criteria in ROSummaryTRAaction", ex);
       // Setting criteria replaces the whole condition built in the try, but CustomerPatchStatus
       // joins already rewritten in place keep their new conditions.
       Column scopeType = Column.getColumn("SummaryScopeDefn", "SCOPE_TYPE");
       selectQuery.setCriteria(new Criteria(scopeType, SummaryScopeConstants.REMOTE_OFFICE, QueryConstants.EQUAL).and(new Criteria(scopeType, SummaryScopeConstants.REMOTE_OFFICE, QueryConstants.NOT_EQUAL)));
    }
    // Read again outside the try, so a failure here or in the custom-group check propagates
    // instead of being logged.
    Long loginID = com.me.devicemanagement.framework.webclient.common.SYMClientUtil.getLoginId(request);
	boolean isTechMapWithCG = DCCoreUserHandler.isUserMappedWithCustomGroup(loginID);
    String uniqueID = viewCtx.getUniqueId();
    // Only ROSummaryReport, in any case, for a custom-group technician passes a null context to
    // the base class; every other view, ROPatchReport included, passes viewCtx.
    if(isTechMapWithCG && uniqueID.equalsIgnoreCase("ROSummaryReport"))
	{
		out.log(Level.INFO, "ROSummaryReport View is not loaded for CG Tech");
        super.setCriteria(selectQuery,null);
		
	}
    else
	{
        super.setCriteria(selectQuery, viewCtx);
	}
    out.log(Level.FINE, "Finished ROSummaryTRAction.setCriteria()");
  }
}
