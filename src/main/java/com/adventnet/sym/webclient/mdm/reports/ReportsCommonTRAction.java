package com.adventnet.sym.webclient.mdm.reports;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.sym.webclient.mdm.MDMTableRetrieverAction;

import java.util.logging.Logger;

/**
 * Base of the MDM report table views: the module's table controller, with the report's filters
 * read from the view's state (else the request). Plainest working form: it adds no criteria of
 * its own beyond those of MDMTableRetrieverAction.
 */
public class ReportsCommonTRAction extends MDMTableRetrieverAction {

    protected Logger logger = Logger.getLogger("MDMLogger");

    /** The filter value of the given name, as text; null when neither the state nor the request has it. */
    protected String getStateValue(ViewContext viewCtx, String name) {
        Object value = viewCtx.getStateOrURLStateParameter(name);
        return value == null ? null : value.toString();
    }
}
