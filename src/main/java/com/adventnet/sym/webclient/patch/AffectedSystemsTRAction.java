/*
 * Narrows a patch view's query to the systems affected by one patch before the base view retriever
 * handles it. setCriteria refuses the view under the VMPProfessional flag, replaces the join
 * conditions for Collection and CfgDataToCollection, and adds the patch-status joins. It then ANDs
 * together filters taken from request parameters: patch id, status, decline mode, test-group tab,
 * live status, domain, branch and custom group. The combined criteria and a default descending
 * RESOURCE_ID sort are set on the query before the base class's setCriteria runs.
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
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.dc.core.featureflags.PatchFeatureFlags;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AffectedSystemsTRAction extends DCViewRetrieverAction {

    private static final Logger out = Logger.getLogger(AffectedSystemsTRAction.class.getName());

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        // The flag check comes first, so under that edition no parameter is read and the view is
        // refused.
        if (PatchFeatureFlags.getInstance().isVMPProfessional()) {
            throw new RuntimeException("You are not authorized to access the specified View.");
        }
        
        out.log(Level.FINE, "Entered into AffectedSystemsTRAction.setCriteria()");
        Criteria crit = null;
        
        HttpServletRequest request = viewCtx.getRequest();
        String patchId = request.getParameter("patchId");
        String status = request.getParameter("status");
        String domain = request.getParameter("domain");
        
        // A non-empty branchOffice overrides branchId; for example branchId=3 with branchOffice=7
        // filters on branch 7.
        String branchId = request.getParameter("branchId");
        String branchOffice = request.getParameter("branchOffice");	            
        if(branchOffice != null && !branchOffice.isEmpty())
        {
            branchId = branchOffice;
        }
        
        request.getParameter("taskId");
        String declinePatch = request.getParameter("declinePatch");

        String collId=request.getParameter("collId");
        String testGroup=request.getParameter("testGroup");
        String tabSelection = request.getParameter("tabSelection");

        List resIds = null;
        long patchInstalledAfterTime = -1; 
        // This view id forces decline mode whatever the declinePatch parameter says.
        if(viewCtx.getUniqueId().equalsIgnoreCase("DeclineAffectedSystemsView")) {
            declinePatch = "true";
        }
        try {
            Join pJoin = null;
            // Only existing joins to Collection and CfgDataToCollection get their conditions
            // replaced. Collection matches on COLLECTION_ID where InstallPatchStatus.COLLECTION_ID
            // is not null, and CfgDataToCollection keeps only rows with ORDER_OF_EXECUTION 0.
            Iterator it = selectQuery.getJoins().iterator();
            while (it.hasNext()) {
                Join join = (Join) it.next();
                String table = join.getReferencedTableAlias();
                if (table.equalsIgnoreCase("Collection")) {
                    Criteria criteria = new Criteria(Column.getColumn("InstallPatchStatus", "COLLECTION_ID"),
                            Column.getColumn("Collection", "COLLECTION_ID"), QueryConstants.EQUAL);
                    Criteria criteria1 = new Criteria(Column.getColumn("InstallPatchStatus", "COLLECTION_ID"), null, QueryConstants.NOT_EQUAL);
                    Criteria resultCriteria = criteria.and(criteria1);
                    join.setCriteria(resultCriteria);
                } else if (table.equalsIgnoreCase("CfgDataToCollection")) {
                    Criteria criteria = new Criteria(Column.getColumn("CfgDataToCollection", "ORDER_OF_EXECUTION")
                            , 0, QueryConstants.EQUAL);
                    Criteria criteria1 = new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"),
                            Column.getColumn("InstallPatchStatus", "COLLECTION_ID"), QueryConstants.EQUAL);
                    Criteria resultCriteria = criteria.and(criteria1);
                    join.setCriteria(resultCriteria);
                }
            }

            // Patch joins are added only when testGroup is absent or "false"; any other value also
            // skips the supersede and supported-type filters, leaving crit null at this point.
            if(testGroup==null || testGroup.equalsIgnoreCase("false")){
		// In decline mode the join that is added links Patch to DeclinedAffPatchStatus, matching
		// the PATCH_ID filter set further down.
		if (declinePatch != null && declinePatch.equals("true")) {
                    pJoin = new Join("AffectedPatchStatus", "Patch", new String[] { "PATCH_ID" },
                            new String[] { "PATCHID" }, Join.INNER_JOIN);
                    pJoin = new Join("DeclinedAffPatchStatus", "Patch", new String[] { "PATCH_ID" },
                            new String[] { "PATCHID" }, Join.INNER_JOIN);
                } else {
                    pJoin = new Join("AffectedPatchStatus", "Patch", new String[] { "PATCH_ID" },
                            new String[] { "PATCHID" }, Join.INNER_JOIN);
                }
                selectQuery.addJoin(pJoin);
					
	    	Join pJoin1 = new Join("Patch", "PMPatchType", new String[] { "PATCHID" },new String[] { "PATCHID" }, Join.INNER_JOIN);
	    	selectQuery.addJoin(pJoin1);
                // With the superseded-patches extension, PatchDetails is joined and
                // PatchDBHandler's criteria starts crit. Otherwise crit keeps patches with
                // ISSUPERCEDED 0 whose PMPatchType STATUS is in the supported types.
                if(PatchDBHandler.isSupersededPatchesExtensionSupported()){
                    pJoin1 = new Join("Patch", "PatchDetails", new String[] { "PATCHID" },new String[] { "PATCHID" }, Join.INNER_JOIN);
                    selectQuery.addJoin(pJoin1);
                    Criteria supercededCriteria = PatchDBHandler.getSupersededPatchExtensionSupportCri();
                    crit = supercededCriteria;   
	    	}else{
                    Criteria sbidCrit = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);                 
                    Criteria suppCrit = new Criteria(Column.getColumn("PMPatchType", "STATUS"), PatchUtil.getInstance().SupportedPatchTypes(),QueryConstants.IN);
                    crit = sbidCrit.and(suppCrit);
                }
            }
            /** Patch Deployment **/
            if(testGroup!=null && testGroup.equalsIgnoreCase("true")){
                if(tabSelection!=null && tabSelection.equalsIgnoreCase("system")){
                    Join pJoin3 = new Join("AffectedPatchStatus", "CollectionToPatch",new String[] { "PATCH_ID" }, new String[] { "PATCHID" }, Join.INNER_JOIN);
                    selectQuery.addJoin(pJoin3);
                    // Each filter from here on ANDs onto crit when it exists and otherwise starts
                    // it.
                    if(crit!=null){
                        crit = crit.and(new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collId, QueryConstants.EQUAL));
                    }else{          
                        crit = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collId, QueryConstants.EQUAL);
                    }
                }
                if(tabSelection!=null && tabSelection.equalsIgnoreCase("patchx")){
                    Join pJoin2 = new Join("Resource", "CollnToResources", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);		    
                    selectQuery.addJoin(pJoin2);							
                    if(crit!=null){
                        crit = crit.and(new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collId, QueryConstants.EQUAL));	
                    }else{
                        crit = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collId, QueryConstants.EQUAL);
                    }
                }
            }
	   /** End **/
            if (patchId == null) {
                patchId = "0";
            }
            // "Failed" is tested before decline mode, so it wins: rows come from
            // InstallPatchStatus with deploy status 206 for the patch. Decline mode and all other
            // statuses filter the declined or affected status tables instead.
            if (status != null && !status.equals("") && status.equals("Failed")) {
            	
                int FAILED_STATUS = 206;
                if(crit!=null){
                    crit = crit.and(new Criteria(Column.getColumn("InstallPatchStatus", "PATCH_ID"),patchId, QueryConstants.EQUAL));
                }else{				     
                    crit = new Criteria(Column.getColumn("InstallPatchStatus", "PATCH_ID"), patchId, QueryConstants.EQUAL);
                }		    
                Criteria depStatusCrit = new Criteria(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"),FAILED_STATUS, QueryConstants.EQUAL);
                crit = crit.and(depStatusCrit);
		
                if (resIds != null) {
                    crit = crit.and(new Criteria(Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), resIds.toArray(), QueryConstants.IN));
                }
                if(patchInstalledAfterTime != -1) {
                    crit = crit.and(new Criteria(Column.getColumn("InstallPatchStatus", "UPDATED_TIME"), patchInstalledAfterTime, QueryConstants.GREATER_EQUAL));   
                }
            } else if (declinePatch != null && declinePatch.equals("true")) {
                //This is to show the systems where a patch is declined for a particular patch
                if(crit!=null){
                    crit = crit.and(new Criteria(Column.getColumn("DeclinedAffPatchStatus", "PATCH_ID"), patchId, QueryConstants.EQUAL));
                }else{
                    crit = new Criteria(Column.getColumn("DeclinedAffPatchStatus", "PATCH_ID"), patchId, QueryConstants.EQUAL);
                }		    
                // Decline mode keeps DeclinedAffPatchStatus rows for the patch with STATUS_ID 201.
                Criteria statusCrit = new Criteria(Column.getColumn("DeclinedAffPatchStatus", "STATUS_ID"),201, QueryConstants.EQUAL);
                crit = crit.and(statusCrit);		 
            } else {            	
                if(crit!=null){
                    crit = crit.and(new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"), patchId, QueryConstants.EQUAL));		    
                }else{
                    crit = new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"), patchId, QueryConstants.EQUAL);
                }
                if (resIds != null) {
                    crit = crit.and(new Criteria(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), resIds.toArray(), QueryConstants.IN));
                }              
                // "Missing" keeps STATUS_ID 202 and "Available" keeps 201; any other status, or
                // none, lists every AffectedPatchStatus row for the patch.
                if (status != null && !status.equals("") && status.equals("Missing")) {
                    Criteria statusCrit = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"),202, QueryConstants.EQUAL);
                    crit = crit.and(statusCrit);
                }

                else if (status != null && !status.equals("") && status.equals("Available")) {
                    Criteria statusCrit = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"),201, QueryConstants.EQUAL);
                    crit = crit.and(statusCrit);
                }
                
            }
            String liveStatus = request.getParameter("liveStatus");

            // An absent liveStatus or "-1" adds no live-status filter; otherwise
            // ResourceLiveStatus is left-joined to ManagedComputer and must equal the parsed
            // value.
            if(liveStatus != null && !liveStatus.equals("-1"))
            {
                Join liveStatusJoin = new Join("ManagedComputer", "ResourceLiveStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
                selectQuery.addJoin(liveStatusJoin);
                // A non-numeric value throws here. The catch then refuses the view, so no query
                // runs without these filters.
                int liveStat = Integer.parseInt(liveStatus);

                if(crit != null)
                {
                    crit = crit.and(new Criteria(Column.getColumn("ResourceLiveStatus", "STATUS"), liveStat, QueryConstants.EQUAL));
                }
                else
                {
                    crit = new Criteria(Column.getColumn("ResourceLiveStatus", "STATUS"), liveStat, QueryConstants.EQUAL);
                }
            }

            // A domain other than "all" is URL-decoded as UTF-8 before matching
            // DOMAIN_NETBIOS_NAME; for example "MY%20DOMAIN" is compared as "MY DOMAIN".
            if ( domain != null && !"all".equals(domain)  ) {
                    domain = URLDecoder.decode(domain,"UTF-8");
                    Criteria domainCrit=new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domain, QueryConstants.EQUAL,false);
                    if(crit!=null){
                        crit = crit.and(domainCrit);
					}else{
                       crit = domainCrit;
					}
                
            }
                         
            
            // An empty value or "-1" means every branch. A non-numeric value throws and the view
            // is refused.
            if (branchId != null && !branchId.equals("") && !branchId.equals("-1")) {
                Criteria branchCrit = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), new Long(branchId), QueryConstants.EQUAL);
                if(crit!=null){
                    crit = crit.and(branchCrit);
                }else{
                    crit = branchCrit;
                }
            }
            // A customGroup other than "all" must parse as a Long. The inner join on
            // MEMBER_RESOURCE_ID keeps only systems in that group, and a non-numeric value throws
            // and refuses the view.
            String customGpStr = request.getParameter("customGroup");
            if (customGpStr != null && !"all".equals(customGpStr)) {
                Long customGroupID = Long.valueOf(customGpStr);
                selectQuery.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN));
                Criteria customGpCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), customGroupID, QueryConstants.EQUAL);
                if (crit == null) {
                    crit = customGpCriteria;
                } else {
                    crit = crit.and(customGpCriteria);
                }
            }
            // crit is never null here, because each of the three status branches adds a PATCH_ID
            // filter.
            selectQuery.setCriteria(crit);

            // By default the sorting column is taken as "Resource.RESOURCE_ID"
            List sortCols = selectQuery.getSortColumns();
            SortColumn ascCol = new SortColumn("Resource", "RESOURCE_ID", true);
            SortColumn descCol = new SortColumn("Resource", "RESOURCE_ID", false);

            // A RESOURCE_ID sort already on the query, in either direction, is kept; the
            // descending one is appended only when neither is present.
            if (!sortCols.contains(ascCol) && !sortCols.contains(descCol)) selectQuery.addSortColumn(descCol);

            // The generated SQL is only logged, at WARNING level.
            String sQuery = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            out.log(Level.WARNING, "Query  testing  ----- " + sQuery);
        }
        catch (Exception ee) {
            // Any failure, including the number parsing above, is printed and rethrown as a
            // RuntimeException, which refuses the view.
            ee.printStackTrace();
            throw new RuntimeException(ee);
        }
        // Runs only when the criteria were built, so the base class never receives an unfiltered query.
        super.setCriteria(selectQuery, viewCtx);
        out.log(Level.FINE, "Finished AffectedSystemsTRAction.setCriteria()");
    }
}
