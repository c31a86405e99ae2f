package com.adventnet.sym.webclient.common;

import com.adventnet.client.components.table.web.DCTableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.SelectQuery;
import com.me.devicemanagement.framework.webclient.factory.WebclientAPIFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the product's table views: the view framework's select-query controller, with every view
 * narrowed to the computers the signed-in user may see (role-based computer access, RBCA) before the
 * framework adds the request's search.
 */
public class DCViewRetrieverAction extends DCTableRetrieverAction {

    private static Logger logger = Logger.getLogger(DCViewRetrieverAction.class.getName());

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        super.setCriteria(getRBCAQuery(selectQuery, viewCtx), viewCtx);
    }

    /** The query narrowed to the user's computers; an exception is thrown when that cannot be done. */
    public SelectQuery getRBCAQuery(SelectQuery selectQuery, ViewContext viewCtx) {
        if (selectQuery == null) {
            return null;
        }
        try {
            SelectQuery rbcaQuery = WebclientAPIFactoryProvider.getRBCAQuery().getQuery(selectQuery, viewCtx.getRequest());
            if (rbcaQuery != null) {
                return rbcaQuery;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while applying the user's computer scope to the view", e);
        }
        throw new IllegalStateException("The user's computer scope could not be applied to the view");
    }
}
