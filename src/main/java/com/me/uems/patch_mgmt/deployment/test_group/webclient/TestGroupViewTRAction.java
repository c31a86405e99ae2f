/*
 * Narrows a table view's query to the rows of one collection, taken from the collId request
 * parameter, and filters them by a download status. With direct download enabled, the status is
 * read from BOFileDownloadStatus rather than FileStoreLocation. The rows are also limited to
 * branch offices found by a side query: offices linked to the collection's resources and, for a
 * user who does not manage all computers, mapped to that login. The combined criteria go on the
 * view's query before the superclass adds its own. A missing or empty collId leaves the query
 * untouched.
 */
package com.me.uems.patch_mgmt.deployment.test_group.webclient;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class TestGroupViewTRAction extends DMViewRetrieverAction {

        private static final Logger logger = Logger.getLogger(TestGroupViewTRAction.class.getName());
        
        /**
         * The criteria here are set before super.setCriteria runs, and any failure is rethrown
         * before that call is reached.
         */
        @Override
        public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
            logger.log(Level.FINE, "Entered into TestGroupViewTRAction.setCriteria()");
            HttpServletRequest request = viewCtx.getRequest();
           
            String collectionId = request.getParameter("collId");
            try{
                if(collectionId != null)
                {
                	if(!collectionId.equals(""))
                	{
                	 // This compares COLLECTION_ID against the raw parameter string, so this path
                	 // never parses it.
                	 Criteria collCrit = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collectionId , QueryConstants.EQUAL);
                	 // The status filter below reads STATUS_ID from whichever table is chosen
                	 // here.
                	 String tableName = "FileStoreLocation";
                	 if(PatchUtil.getInstance().isDSDirectDownloadEnabled()){
                		 	tableName = "BOFileDownloadStatus";
     				 		List branchIDList = new ArrayList();
     				 		Long loginID = SYMClientUtil.getLoginId(request);
     				 		Boolean isAllManagedUser = DCCoreUserHandler.isUserManagingAllComputers(loginID);
     				 		// The side query walks CollnToResources to BranchMemberResourceRel to
     				 		// BranchOfficeDetails with inner joins, so a resource with no branch
     				 		// office adds no office ID.
     				 		SelectQuery sq = new SelectQueryImpl(Table.getTable("CollnToResources"));
     				 		sq.addJoin(new Join("CollnToResources", "BranchMemberResourceRel", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
     				 		sq.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[] {"BRANCH_OFFICE_ID"}, new String[] {"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));

     				 		sq.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
         					sq.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
         					
         					// Only this path parses collId as a long; a non-numeric value throws
         					// here and is rethrown below, so the view fails.
         					Criteria crit = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), Long.parseLong(collectionId), QueryConstants.EQUAL);
         					// Users who do not manage all computers also need a
         					// UserRemoteOfficeMapping row for their login, so only offices mapped
         					// to them are kept.
         					if (!isAllManagedUser)
         					{
         						sq.addJoin(new Join("BranchOfficeDetails", "UserRemoteOfficeMapping", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));
         						crit = crit.and(new Criteria(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
         					}
         					sq.setCriteria(crit);
         					DataObject dobj = SyMUtil.getPersistence().get(sq);
         					if (!dobj.isEmpty()) {
         						// Each BranchOfficeDetails row in the result adds its office ID to
         						// the list used by the IN criterion below.
         						Iterator iterator = dobj.getRows("BranchOfficeDetails");
      						 	while (iterator.hasNext()) {
      						 		Row row = ((Row) iterator.next());
      						 		branchIDList.add(row.get("BRANCH_OFFICE_ID"));
      						 	}
         					}
         					// The IN criterion keeps only download status rows whose office ID was
         					// collected above.
         					Criteria remoteOfficeCrit = new Criteria(Column.getColumn("BOFileDownloadStatus", "BRANCH_OFFICE_ID"), branchIDList.toArray(), QueryConstants.IN);
                    		collCrit = collCrit.and(remoteOfficeCrit);
                	 	}
                	 	
                	 	// The default filter accepts either of the two listed status IDs. A
                	 	// downloadStatus parameter replaces it below.
                	 	Criteria statusCrit = new Criteria(Column.getColumn(tableName, "STATUS_ID"), new Integer[]{223,246} , QueryConstants.IN);
                    
                	 String downloadStatus = request.getParameter("downloadStatus");
                	 
                    // "-1" keeps the default filter. A non-numeric value throws and is rethrown
                    // below before any criteria are set.
                    if((downloadStatus != null) && !("-1".equals(downloadStatus))){
                    	int downloadStatusId = Integer.parseInt(downloadStatus);
                        
                        // A specific status swaps the pair for one equality, for example
                        // downloadStatus=246 gives STATUS_ID = 246.
                        statusCrit = new Criteria(Column.getColumn(tableName, "STATUS_ID"), downloadStatusId, QueryConstants.EQUAL);
                    }
           
                    selectQuery.setCriteria(collCrit.and(statusCrit));
                    
                    // Distinct collapses identical result rows into one.
                    selectQuery.setDistinct(true);
                    
                    // The SQL is rendered only so it can be logged.
                    String sQuery = RelationalAPI.getInstance().getSelectSQL(selectQuery);
                    logger.log(Level.WARNING, "Query TestGroupViewTRAction  ----- "+ sQuery);
                	}
                }
            }
            catch(Exception ex){
            	// Failures are logged and rethrown, so the view fails rather than render without
            	// the criteria from this method.
            	logger.log(Level.WARNING, "Exception Occured while setting criteria ", ex);
            	throw new RuntimeException(ex);
            }
            super.setCriteria(selectQuery, viewCtx);
            logger.log(Level.INFO, "Finished TestGroupViewTRAction.setCriteria()");
        }  
}
