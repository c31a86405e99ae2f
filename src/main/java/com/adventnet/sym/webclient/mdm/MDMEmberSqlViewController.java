package com.adventnet.sym.webclient.mdm;

import com.adventnet.sym.webclient.common.DCEmberSqlViewController;

/**
 * Base of the MDM module's SQL-defined views: the desktop views' SQL view controller, whose
 * variables the MDM views fill in.
 */
public class MDMEmberSqlViewController extends DCEmberSqlViewController {
}
