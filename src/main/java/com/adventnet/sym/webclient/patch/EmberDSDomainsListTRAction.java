/*
 * Narrows a domain exception list view in three steps. The patch DB API sets the view's criteria
 * first and the parent class adds its own. Only then is DSDomainExceptionList.STATUS = 2 ANDed on.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EmberDSDomainsListTRAction extends DMViewRetrieverAction {

    private static String className = EmberDSDomainsListTRAction.class.getName();
    private static Logger out = Logger.getLogger(className);

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        
        Criteria failedCri = new Criteria(Column.getColumn("DSDomainExceptionList", "STATUS"), 2, QueryConstants.EQUAL);
        out.log(Level.FINE, "Entered into AffectedSystemsTRAction.setCriteria()");
        ApiFactoryProvider.getPatchDBAPI().setDomainExceptionListViewCriteria(selectQuery, viewCtx);
        super.setCriteria(selectQuery, viewCtx);
        // This comes after super so the STATUS = 2 condition is combined with, not replaced by,
        // the criteria set in the two calls above.
        selectQuery.setCriteria(selectQuery.getCriteria().and(failedCri));
        out.log(Level.FINE, "Finished DomainsListTRAction.setCriteria()");
    }

}
