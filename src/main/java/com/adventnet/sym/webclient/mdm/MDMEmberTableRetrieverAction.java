package com.adventnet.sym.webclient.mdm;

import com.adventnet.client.components.table.web.DCEmberTableController;

/**
 * Base of the MDM module's table views in the web console: the view framework's select-query
 * controller, on which the MDM views add their own criteria.
 */
public class MDMEmberTableRetrieverAction extends DCEmberTableController {
}
