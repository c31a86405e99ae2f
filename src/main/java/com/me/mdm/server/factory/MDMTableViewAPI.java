/*
 * Contract for table views: reads an export flag from a transformer context and encoded parameter
 * values from a view context.
 */
package com.me.mdm.server.factory;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;

public interface MDMTableViewAPI
{
    String getIsExport(TransformerContext paramTransformerContext);
    
    String[] getViewCtxEncodedParamValues(ViewContext paramViewContext, String dependentEncodedParam);
    
}
