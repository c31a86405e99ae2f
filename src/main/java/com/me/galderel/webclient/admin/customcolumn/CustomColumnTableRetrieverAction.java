/*
 * Limits the view's query to dynamic custom columns, narrowed to one extended data type when the
 * request carries a non-blank format parameter.
 */
package com.me.galderel.webclient.admin.customcolumn;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CustomColumnTableRetrieverAction extends DCViewRetrieverAction {

    private Logger logger = Logger.getLogger(CustomColumnTableRetrieverAction.class.getName());

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        // comparator 0 = equal
        Criteria criteria = new Criteria(Column.getColumn("ColumnDetails", "IS_DYNAMIC"), true, QueryConstants.EQUAL);
        HttpServletRequest request = viewCtx.getRequest();
        String format = request.getParameter("format");
        if (format != null && !(format.trim()).equals("")) {
            criteria = criteria.and(new Criteria(Column.getColumn("ColumnDetailsExtn", "EXTENDED_DATA_TYPE_NAME"), format, QueryConstants.EQUAL, Boolean.FALSE));
        }
        // The criteria is set before calling the parent, so the parent's setCriteria gets a query
        // that already carries the dynamic-column and format filter.
        selectQuery.setCriteria(criteria);
        super.setCriteria(selectQuery, viewCtx);
    }

}
