/*
 * Narrows the query behind a configuration dependency download status view before the parent
 * retriever applies its own criteria. When a collection id is given, it tightens the join to
 * CfgDataToCollection instead of the WHERE clause. It always filters on one download status and
 * asks for distinct rows.
 */
package com.adventnet.sym.webclient.swpackage;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

public class SWConfigDepDownloadStatusTRAction extends DCViewRetrieverAction {
	
	public void setCriteria(
			SelectQuery selectQuery,
			ViewContext viewCtx) {
		
		HttpServletRequest request = viewCtx.getRequest();
		Criteria criteria = null;
				
		String collectionIdStr = request.getParameter("collectionID");
		// A missing collectionID or "-1" leaves the joins untouched, and a value that is not a
		// number throws NumberFormatException.
		if (collectionIdStr != null && !collectionIdStr.equals("-1")) {
			Long collectionId = Long.parseLong(collectionIdStr);
			Iterator it = selectQuery.getJoins().iterator();
			while(it.hasNext()){
				Join join = (Join) it.next();
				String table = join.getReferencedTableAlias();
				if(table.equalsIgnoreCase("CfgDataToCollection")){
					Criteria joinCrit = new Criteria(Column.getColumn("Collection","COLLECTION_ID"), Column.getColumn("CfgDataToCollection","COLLECTION_ID"),QueryConstants.EQUAL);
					Criteria collCrit = new Criteria(Column.getColumn("Collection","COLLECTION_ID"), collectionId,QueryConstants.EQUAL);
					// The join condition is replaced, not extended: it keeps the column match and
					// adds Collection.COLLECTION_ID equal to the requested id.
					join.setCriteria(joinCrit.and(collCrit));
				}
			}
		}
		
		
		Criteria statusCrit = new Criteria(Column
				 .getColumn("PackageDownloadStatus", "STATUS_ID"),
				 223, QueryConstants.EQUAL);
		if(criteria != null){
			criteria = criteria.and(statusCrit);
		}else{
			criteria = statusCrit;
		}
		
		if (criteria != null) {
			// setCriteria replaces any criteria already on the query with this status filter.
			selectQuery.setCriteria(criteria);
		}
		selectQuery.setDistinct(true);
		super.setCriteria(selectQuery, viewCtx);
	}
}
