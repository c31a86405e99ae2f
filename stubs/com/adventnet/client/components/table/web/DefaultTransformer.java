// Stand-in for the maker's view framework: the column transformer that views use unless their
// definition names a subclass; shows the fetched value as it is.
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;

public class DefaultTransformer implements ColumnTransformer {

    /** The name of the view whose cells are being rendered. */
    protected String viewName;

    @Override
    public void renderHeader(TransformerContext context) {
        context.getRenderedAttributes().put("VALUE", context.getDisplayName());
    }

    @Override
    public void initCellRendering(TransformerContext context) throws Exception {
        viewName = context.getViewContext() == null ? null : context.getViewContext().getUniqueId();
    }

    @Override
    public void renderCell(TransformerContext context) throws Exception {
        context.getRenderedAttributes().put("VALUE", context.getPropertyValue());
    }

    @Override
    public boolean canRenderColumn(TransformerContext context) throws Exception {
        return checkIfColumnRendererable(context);
    }

    /** Whether the column is shown at all; every column is, unless a subclass says otherwise. */
    protected boolean checkIfColumnRendererable(TransformerContext context) throws Exception {
        return true;
    }
}
