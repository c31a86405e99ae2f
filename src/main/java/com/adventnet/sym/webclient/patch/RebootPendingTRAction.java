/*
 * Builds the criteria for the reboot-pending systems view: resources whose REBOOT_REQ_STATUS is
 * true, optionally narrowed by the domain, branchId and customGroup request parameters, with
 * results kept ordered on RESOURCE_ID. The view is refused outright when the isVMPProfessional
 * flag is set. A non-numeric branch or group value becomes a RuntimeException and the base class
 * is skipped, while other failures are printed and the base class still receives the query.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.dc.core.featureflags.PatchFeatureFlags;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class RebootPendingTRAction extends DCViewRetrieverAction
  {
    
    private static final Logger out = Logger.getLogger(RebootPendingTRAction.class.getName());
    
    public void setCriteria(SelectQuery selectQuery,ViewContext viewCtx)
      {
    	// Checked before the request is read, so a refused call leaves the query untouched.
    	if(PatchFeatureFlags.getInstance().isVMPProfessional()){
        	throw new RuntimeException("You are not authorized to access the specified View.");
        }
        out.log(Level.FINE,"Entered into AffectedSystemsTRAction.setCriteria()");
       	HttpServletRequest request = viewCtx.getRequest();
        String domain = request.getParameter("domain");
        String branchId = request.getParameter("branchId");
        List resIds = null;
        long patchInstalledAfterTime = -1;
        try
          {
            Criteria crit = new Criteria(Column.getColumn("ResourceToRebootDetails", "REBOOT_REQ_STATUS"), true, QueryConstants.EQUAL);
            // A missing domain or "all" matches every domain; any other value is compared with
            // DOMAIN_NETBIOS_NAME.
            if( domain!=null && !"all".equals(domain))
              {
                Criteria domainCrit = new Criteria(Column.getColumn("Resource" ,"DOMAIN_NETBIOS_NAME"), domain, QueryConstants.EQUAL, false);
                crit = crit.and(domainCrit);
              }
            // A missing branchId or "-1" means every branch. A non-numeric value throws and the
            // request is refused.
            if(branchId!=null && !branchId.equals("-1"))
              {
                Criteria branchCrit = new Criteria(Column.getColumn("BranchMemberResourceRel" ,"BRANCH_OFFICE_ID"), Long.valueOf(branchId), QueryConstants.EQUAL);
                crit = crit.and(branchCrit);
              }
            String customGpStr = request.getParameter("customGroup");
            // A missing value or "all" skips the group filter; otherwise Long.valueOf runs before
            // the join is added, so a bad value throws without changing the query's joins.
            if(customGpStr != null && !"all".equals(customGpStr)){
                Long customGroupID = Long.valueOf(customGpStr);
                // The inner join on RESOURCE_ID = MEMBER_RESOURCE_ID is what lets the
                // GROUP_RESOURCE_ID condition keep only members of that group.
                selectQuery.addJoin(new Join("Resource","CustomGroupMemberRel",new String[]{"RESOURCE_ID"},new String[]{"MEMBER_RESOURCE_ID"},Join.INNER_JOIN));
                Criteria  customGpCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel","GROUP_RESOURCE_ID"),customGroupID,QueryConstants.EQUAL);
                if(crit == null){
                  crit =  customGpCriteria;
                }else{
                  crit = crit.and(customGpCriteria);
                }
              }
            selectQuery.setCriteria(crit);
            // The descending RESOURCE_ID sort is added only when the view sorts on that column in
            // neither direction, relying on SortColumn equality of table, column and direction.
            List sortCols = selectQuery.getSortColumns();
            SortColumn ascCol = new SortColumn("Resource","RESOURCE_ID",true);
            SortColumn descCol = new SortColumn("Resource","RESOURCE_ID",false);
            if(!sortCols.contains(ascCol) && !sortCols.contains(descCol)){
              selectQuery.addSortColumn(descCol);
            }
            // The SQL is built only to be logged.
            String sQuery=RelationalAPI.getInstance().getSelectSQL(selectQuery);
            out.log(Level.WARNING, "Query  testing  ----- "+sQuery);
          }
        catch (NumberFormatException nfe)
          {
            // Wraps a bad branchId or customGroup value, so the caller gets an exception and
            // super.setCriteria is not reached.
            throw new RuntimeException("Invalid branchId or customGroup parameter.", nfe);
          }
        catch (Exception ee)
          {
            // Any other exception is printed and ignored; the base class then runs with whatever
            // joins and criteria were set before the failure.
            ee.printStackTrace();
          }
        super.setCriteria(selectQuery, viewCtx);
        out.log(Level.FINE,"Finished AffectedSystemsTRAction.setCriteria()");
      }
  }
