// Stand-in for the maker's view framework: renders the header and the cells of a view's column.
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;

public interface ColumnTransformer {

    void renderHeader(TransformerContext context);

    void initCellRendering(TransformerContext context) throws Exception;

    void renderCell(TransformerContext context) throws Exception;

    /** False leaves the column out of what the view answers. */
    boolean canRenderColumn(TransformerContext context) throws Exception;
}
