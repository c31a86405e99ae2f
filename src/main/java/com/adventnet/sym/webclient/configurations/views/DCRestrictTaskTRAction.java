package com.adventnet.sym.webclient.configurations.views;

import com.adventnet.sym.webclient.common.DCTableRetrieverAction;

/**
 * The table controller of the configuration views whose rows are restricted to what the signed-in
 * technician may see; the views built on it add that restriction in their criteria
 * (ViewConfigTableRetrieverAction.setCriteria) over the view query this controller builds.
 */
public class DCRestrictTaskTRAction extends DCTableRetrieverAction {
}
