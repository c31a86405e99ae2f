// Stand-in for the maker's view framework: the column transformer that views use unless their
// definition names a subclass; shows the fetched value as its text, which the project's transformers read and parse.
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.Row;

public class DefaultTransformer implements ColumnTransformer {

    /** The name of the view whose cells are being rendered. */
    protected String viewName;

    /** The alias of the column being rendered (its ACColumnConfiguration COLUMNALIAS). */
    protected String columnAlias;

    /** The text the column's configuration shows for an empty cell (DEFAULT_TEXT), or null. */
    protected String defaultText;

    /**
     * How the column's action is invoked; set only when the column's configuration names an action
     * (ACTIONNAME), null otherwise. The stand-in has one style, "INVOKE".
     */
    protected String actionInvokingStyle;

    @Override
    public void renderHeader(TransformerContext context) {
        context.getRenderedAttributes().put("VALUE", context.getDisplayName());
    }

    @Override
    public void initCellRendering(TransformerContext context) throws Exception {
        viewName = context.getViewContext() == null ? null : context.getViewContext().getUniqueId();
        columnAlias = context.getPropertyName();
        Row config = context.getColumnConfigRow();
        defaultText = config == null ? null : (String) config.get("DEFAULT_TEXT");
        actionInvokingStyle = config == null || config.get("ACTIONNAME") == null ? null : "INVOKE";
    }

    @Override
    public void renderCell(TransformerContext context) throws Exception {
        Object value = context.getPropertyValue();
        context.getRenderedAttributes().put("VALUE", value == null ? null : String.valueOf(value));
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
