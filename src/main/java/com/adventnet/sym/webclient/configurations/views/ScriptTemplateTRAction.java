/*
 * Builds the script template list query and narrows it by request parameters. getSelectQuery takes
 * the parent's query and, when it has no joins, left-joins a derived table over
 * ScriptTemplateCreationSummary on SCRIPT_TEMPLATE_ID and selects three of its columns.
 * setCriteria ANDs optional status, platform and category filters onto the query's existing
 * criteria, then hands off to the parent. The status filter uses the joined table's
 * CREATION_STATUS column.
 */
package com.adventnet.sym.webclient.configurations.views;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ScriptTemplateTRAction extends DCViewRetrieverAction {

    private Logger logger = Logger.getLogger(ScriptTemplateTRAction.class.getName());

    @Override
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception
    {

        SelectQuery query = super.getSelectQuery(customViewId, viewCtx);
        List joins = query.getJoins();
        // The summary join is added only when the parent query has no joins at all, so a query
        // that already has any join is returned as it is.
        if (joins.isEmpty()) {

            SelectQuery scriptTempSumm = new SelectQueryImpl(Table.getTable("ScriptTemplateCreationSummary"));
            scriptTempSumm.addSelectColumn(Column.getColumn("ScriptTemplateCreationSummary", "*"));
            DerivedTable dtab = new DerivedTable("ScriptTemplateCreationSummary", scriptTempSumm);
            // A left join keeps templates that have no summary row; their summary columns come
            // back null.
            Join join = new Join(Table.getTable("ScriptTemplate"), dtab, new String[]{"SCRIPT_TEMPLATE_ID"}, new String[]{"SCRIPT_TEMPLATE_ID"}, Join.LEFT_JOIN);
            query.addJoin(join);

            // Each alias is the table-qualified column name, for example
            // "ScriptTemplateCreationSummary.CREATION_STATUS".
            query.addSelectColumn(Column.getColumn("ScriptTemplateCreationSummary", "SCRIPT_TEMPLATE_ID", "ScriptTemplateCreationSummary.SCRIPT_TEMPLATE_ID"));
            query.addSelectColumn(Column.getColumn("ScriptTemplateCreationSummary", "CREATION_STATUS", "ScriptTemplateCreationSummary.CREATION_STATUS"));
            query.addSelectColumn(Column.getColumn("ScriptTemplateCreationSummary", "REMARKS", "ScriptTemplateCreationSummary.REMARKS"));
            
        }
        return query;
    }
    
    
    
	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
       logger.log(Level.FINEST, "Comes inside setCriteria method");
       HttpServletRequest request = viewCtx.getRequest();
       Criteria criteria = selectQuery.getCriteria();
       
       String platformID=request.getParameter("platformID");
       String category=request.getParameter("category");
       String statusStr=request.getParameter("status");
       Integer status = null;
       // A missing status leaves status null, and a status of 0 also adds no filter; a non-numeric
       // value makes Integer.parseInt throw NumberFormatException.
       if(statusStr!=null)
    	   status= Integer.parseInt(statusStr);
       if(status !=null && status != 0){
    	   Criteria statusCriteria = null;
    	   // Status 1 also matches a null CREATION_STATUS, which covers templates with no summary
    	   // row from the left join; any other status, such as 2, matches only rows whose value
    	   // equals it.
    	   if(status==1)
    	   {
    		   statusCriteria =new Criteria(new Column("ScriptTemplateCreationSummary", "CREATION_STATUS"), status, QueryConstants.EQUAL);
    		   statusCriteria = statusCriteria.or(new Criteria(new Column("ScriptTemplateCreationSummary", "CREATION_STATUS"), null, QueryConstants.EQUAL,true));
    		   
    	   }
    	   else
    	   {
    		   statusCriteria =new Criteria(new Column("ScriptTemplateCreationSummary", "CREATION_STATUS"), status, QueryConstants.EQUAL);
    	   }
    	   // Each filter is ANDed onto the criteria built so far, starting from what the query
    	   // already had, so status=2 with platformID=3 gives existing AND status AND platform.
    	   if ( criteria != null){
              criteria = criteria.and(statusCriteria);
           }
           else {
        	   criteria = statusCriteria;
           }
       }
       // An empty or "0" platformID adds no filter; any other value is parsed as an integer and
       // compared to OS_PLATFORM.
       if(platformID==null || platformID.equalsIgnoreCase("") || platformID.equalsIgnoreCase("0")){
       //both ways no criteria needs to be applied
       }
       else{
       Criteria platformCriteria = new Criteria(new Column("ScriptTemplate", "OS_PLATFORM"),Integer.parseInt(platformID), QueryConstants.EQUAL);
       if ( criteria != null){
          criteria = criteria.and(platformCriteria);
       }
       else {
           criteria = platformCriteria;
       }
       }
       
       // "All" is compared ignoring case, so "all" also skips the filter; other values are
       // compared as given against CATEGORY.
       if(category==null || category.equalsIgnoreCase("") || category.equalsIgnoreCase("All")){
           //both ways no criteria needs to be applied
           }
       else{
           Criteria categoryCriteria = new Criteria(new Column("ScriptTemplate", "CATEGORY"),category, QueryConstants.EQUAL);
           if ( criteria != null){
              criteria = criteria.and(categoryCriteria);
           }
           else {
               criteria = categoryCriteria;
           }
           }
       
       
       
       // The combined criteria is set before the parent runs; when no filter applies it is the
       // query's original criteria, which may be null.
       selectQuery.setCriteria(criteria);
       super.setCriteria(selectQuery, viewCtx);
   
	}
}
