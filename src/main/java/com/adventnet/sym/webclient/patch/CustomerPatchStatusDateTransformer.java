/*
 * Formats date columns like its parent but shows a column only when ViewsUtil approves this view's
 * unique id and the column's property name for the customer patch status columns.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.me.dc.patch.util.ViewsUtil;
import com.me.devicemanagement.framework.webclient.common.transformer.DateTransformer;

public class CustomerPatchStatusDateTransformer extends DateTransformer {

    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
	ViewContext viewCtx = tableContext.getViewContext();
	String viewName = viewCtx.getUniqueId();
	String columnalias = tableContext.getPropertyName();
	boolean isCustomerPatchStatusColumnRenderable = ViewsUtil.getInstance().isCustomerPatchStatusColummnsRenderable(viewName, columnalias);
	if(!isCustomerPatchStatusColumnRenderable)
	    return false;
	else
	    return true;
    }

}
