/*
 * Narrows the patch search view to affected patches and attaches each patch's status for the
 * current customer. setCriteria builds a location-type and affected-status criterion, passes it
 * through EPMCriteriaProvider and stores it on the query before the superclass runs.
 * getSelectQuery takes the query the superclass builds and hands it to getSelectSubQuery. That
 * method left-joins PMPatchLocation to a derived table of CustomerPatchStatus rows joined with
 * ConfigStatusDefn, then adds that table's six columns.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.epm.EPMCriteriaProvider;
import com.me.devicemanagement.framework.webclient.search.AdvSearchViewRetriever;

import java.util.logging.Logger;

public class AppPatchViewSearchController extends AdvSearchViewRetriever
{
    public static final Logger logger = Logger.getLogger(AppPatchViewSearchController.class.getName());
    
    @Override
    public void setCriteria(final SelectQuery selectQuery, final ViewContext viewCtx) {
        // Matches rows whose PMPatchLocation.TYPE equals 0 and whose
        // PatchApplicableDetails.AFFECTEDSTATUS equals 1.
        Criteria pmPatchTypeCrit = new Criteria(Column.getColumn("PMPatchLocation","TYPE"),0, QueryConstants.EQUAL,false);
        Criteria affCrit = new Criteria(Column.getColumn("PatchApplicableDetails", "AFFECTEDSTATUS"), 1, QueryConstants.EQUAL);
        Criteria criteria = pmPatchTypeCrit.and(affCrit);
        // The provider's returned criterion is the one stored, so whatever it adds is part of the
        // query the superclass then sees.
        criteria = EPMCriteriaProvider.getInstance().setPatchDBCriteriaForPatch(criteria);
        selectQuery.setCriteria(criteria);
        super.setCriteria(selectQuery, viewCtx);
    }
    
    @Override
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
        SelectQuery query = super.getSelectQuery(customViewId, viewCtx);
        query = getSelectSubQuery(query);
        return query;
    }
    
    public static SelectQuery getSelectSubQuery(SelectQuery query) {
    	// The inner query left-joins ConfigStatusDefn on STATUS_ID, so a status row with no
    	// matching definition is kept with LABEL and IMAGE_NAME null.
    	SelectQuery selectCustPath = new SelectQueryImpl(Table.getTable("CustomerPatchStatus"));
        Join subQJoin = new Join("CustomerPatchStatus", "ConfigStatusDefn",
                new String[]{"STATUS_ID"}, new String[]{"STATUS_ID"}, Join.LEFT_JOIN);
        selectCustPath.addJoin(subQJoin);
        selectCustPath.addSelectColumn(Column.getColumn("CustomerPatchStatus","CUSTOMER_ID"));
        selectCustPath.addSelectColumn(Column.getColumn("CustomerPatchStatus","PATCH_ID"));
        selectCustPath.addSelectColumn(Column.getColumn("CustomerPatchStatus","STATUS_ID"));
        selectCustPath.addSelectColumn(Column.getColumn("CustomerPatchStatus","UPDATED_TIME"));
        selectCustPath.addSelectColumn(Column.getColumn("ConfigStatusDefn","LABEL"));
        selectCustPath.addSelectColumn(Column.getColumn("ConfigStatusDefn","IMAGE_NAME"));
        
        // Naming the derived table CustomerPatchStatus lets the customer criterion and the outer
        // select columns refer to it by that same table name.
        DerivedTable dtab = new DerivedTable("CustomerPatchStatus", selectCustPath);
        // The customer id is read each time the query is built, so it reflects the customer
        // current at that moment.
        Long custId = CustomerInfoUtil.getInstance().getCustomerId();
        Criteria custCriteria = new Criteria(Column.getColumn("CustomerPatchStatus","CUSTOMER_ID"), custId, QueryConstants.EQUAL);
        
        Join join = new Join(Table.getTable("PMPatchLocation"), dtab,
                new String[]{"PATCHID"}, new String[]{"PATCH_ID"}, Join.LEFT_JOIN);
        
        query.setCriteria(custCriteria);
		query.addJoin(join);
		
		// Each alias is the table-qualified name from the inner query, so LABEL from the derived
		// table is read back as ConfigStatusDefn.LABEL.
		query.addSelectColumn(Column.getColumn(dtab.getTableName(),"CUSTOMER_ID","CustomerPatchStatus.CUSTOMER_ID"),22);
		query.addSelectColumn(Column.getColumn(dtab.getTableName(),"PATCH_ID","CustomerPatchStatus.PATCH_ID"),23);
		query.addSelectColumn(Column.getColumn(dtab.getTableName(),"STATUS_ID","CustomerPatchStatus.STATUS_ID"),24);
		query.addSelectColumn(Column.getColumn(dtab.getTableName(),"UPDATED_TIME","CustomerPatchStatus.UPDATED_TIME"),25);
		query.addSelectColumn(Column.getColumn(dtab.getTableName(),"LABEL","ConfigStatusDefn.LABEL"),26);
		query.addSelectColumn(Column.getColumn(dtab.getTableName(),"IMAGE_NAME","ConfigStatusDefn.IMAGE_NAME"),27);
		return query;
	}
}
