/*
 * Adds optional remote-office and download-status filters to the dependency file download views,
 * then hands the query to the parent. setCriteria starts from the query's existing criteria. It
 * ANDs in each filter whose request parameter is present, non-empty and not "-1", writes the
 * combined criteria back and marks the query distinct. The view decides which table the status
 * filter targets. Any exception is logged, and the parent's setCriteria still runs.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DownloadedDependencyFileTRAction extends DCViewRetrieverAction {
    
	private static final Logger out=Logger.getLogger(DownloadedDependencyFileTRAction.class.getName());
	
	@Override
    public void setCriteria(SelectQuery selectQuery , ViewContext viewCtx)
    {
		out.log(Level.FINE,"Entered into DownloadedDependencyFileTRAction.setCriteria()");
        HttpServletRequest request = viewCtx.getRequest();
        String dLoadStatus= request.getParameter("downloadStatus");
        String remoteOfficeID=request.getParameter("remoteOffice");
        // Starting from the existing criteria keeps any filter the view already has; each new
        // filter is ANDed onto it, or becomes the criteria when there was none.
        Criteria queryCrit =selectQuery.getCriteria();
        Criteria remoteOfficeCrit;
        String viewName = viewCtx.getUniqueId();
        try{     	
        	 if (remoteOfficeID!=null && !remoteOfficeID.equals("") &&  !remoteOfficeID.equals("-1") ) {    //--- For remote office filter
        		 // The branch office ID is compared as the raw request string, e.g. remoteOffice=5
        		 // adds BRANCH_OFFICE_ID equal to "5".
        		 remoteOfficeCrit=new Criteria(Column.getColumn("BOFileDownloadStatus","BRANCH_OFFICE_ID"),remoteOfficeID,QueryConstants.EQUAL);
        		 if(queryCrit!= null){
        			 queryCrit = queryCrit.and(remoteOfficeCrit);
        		 }else{
        			 queryCrit = remoteOfficeCrit;
        		 }
		     }
        		 
        	if( dLoadStatus!=null &&  !dLoadStatus.equals("") &&  !dLoadStatus.equals("-1")){      			                    //----Download status
        		Column dloadStatusColumn = null;
        		String tableName = "FileStoreLocation";
        		// The fileDSDownloadViewTable view, matched case-insensitively, reads status from
        		// BOFileDownloadStatus; every other view uses FileStoreLocation.
        		if (viewName.equalsIgnoreCase("fileDSDownloadViewTable")) {
        			tableName = "BOFileDownloadStatus";
        		}
        		dloadStatusColumn = Column.getColumn(tableName,"STATUS_ID");
                Criteria dloadCrit = new Criteria(dloadStatusColumn,dLoadStatus,QueryConstants.EQUAL);
                if(queryCrit!= null){
                	 queryCrit = queryCrit.and(dloadCrit);
                }else{
       			 	queryCrit = dloadCrit;
       		 	}
               
            }
        	 
        	 // With no filter parameters and no prior criteria, the query stays without criteria.
        	 if(queryCrit != null){
        		 selectQuery.setCriteria(queryCrit);
        	 }
        	 // Distinct is applied whether or not any filter was added.
        	 selectQuery.setDistinct(true);
        	 // The SQL is rendered only for logging; any failure here or above lands in the catch.
        	 String sQuery=RelationalAPI.getInstance().getSelectSQL(selectQuery); 
        	 out.log(Level.WARNING,"Query  testing  ----- "+sQuery);
         }catch(Exception ex){
	        	out.log(Level.WARNING,"Exception Occured while setting criteria ",ex);	
         }
        // Runs after the filters above, including when an exception interrupted them.
        super.setCriteria(selectQuery, viewCtx);
        out.log(Level.FINE,"Finished DownloadedDependencyFileTRAction.setCriteria()");
    }
}
