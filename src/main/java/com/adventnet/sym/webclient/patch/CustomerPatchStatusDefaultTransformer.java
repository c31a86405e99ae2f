/*
 * Renders columns with default formatting, hiding any column that ViewsUtil does not approve as a
 * customer patch status column for the current view id and column property name.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.me.dc.patch.util.ViewsUtil;

public class CustomerPatchStatusDefaultTransformer extends DefaultTransformer {
    
    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        ViewContext viewCtx = tableContext.getViewContext();
        String viewName = viewCtx.getUniqueId();
        String columnalias = tableContext.getPropertyName();
        boolean isCustomerPatchStatusColumnRenderable = ViewsUtil.getInstance().isCustomerPatchStatusColummnsRenderable(viewName, columnalias);
        if (!isCustomerPatchStatusColumnRenderable) {
            return false;
        } else {
            return true;
        }
    }

}
