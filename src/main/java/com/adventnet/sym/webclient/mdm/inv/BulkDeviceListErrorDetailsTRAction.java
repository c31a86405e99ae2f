/*
 * Builds the bulk device error-details list with the parent's criteria unchanged. It only catches
 * and logs any exception from super.setCriteria, so a failure there does not propagate to the
 * caller.
 */
package com.adventnet.sym.webclient.mdm.inv;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.webclient.mdm.MDMTableRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BulkDeviceListErrorDetailsTRAction extends MDMTableRetrieverAction {
	
	private static Logger logger = Logger.getLogger("MDMLogger");
	
	@Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        try{
            super.setCriteria(query, viewCtx);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while setting criteria: {0}", ex);
        }
    }

}
