package com.adventnet.sym.webclient.mdm;

import com.adventnet.sym.webclient.common.DCTableRetrieverAction;

/**
 * Base of the MDM module's select-query table views: the desktop views' table controller, on which
 * the MDM views add their own criteria.
 */
public class MDMTableRetrieverAction extends DCTableRetrieverAction {
}
