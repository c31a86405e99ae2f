package com.adventnet.sym.webclient.common;

/**
 * The select-query table controller of the desktop views; the view framework's
 * DCTableRetrieverAction under this package.
 */
public class DCTableRetrieverAction extends com.adventnet.client.components.table.web.DCTableRetrieverAction {
}
