/*
 * Adjusts the software groups inventory table after the parent transformer renders each header and
 * cell. Columns are recognized by comparing display names with the localized action label. The
 * action header and cells are blanked only when the isExport parameter equals "true". Checkbox and
 * Action columns, matched by property name ignoring case, are hidden from users without the
 * inventory admin role before the parent's own visibility check runs.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class InvSWGroupsViewTransformer extends InventoryTransformer {

    static String className = InvSWGroupsViewTransformer.class.getName();
    /**
     * Shared by all instances and named after the fully qualified class name.
     */
    static Logger logger = Logger.getLogger(className);

    public InvSWGroupsViewTransformer() {
    }

    public void renderHeader(TransformerContext tableContext) {
        super.renderHeader(tableContext);

        ViewContext viewContext = tableContext.getViewContext();
        HttpServletRequest request = viewContext.getRequest();
        String isExport = request.getParameter("isExport");
        HashMap headerProperties = (HashMap) tableContext.getRenderedAttributes();
        String headerName = tableContext.getDisplayName();

        // Calling equals on the message rather than on headerName keeps a null display name from
        // throwing here.
        if ((I18N.getMsg("dc.common.ACTION")).equals(headerName)) {
            if ("true".equals(isExport)) {
                headerProperties.put("VALUE", "");
            }
        }
    }

    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        ViewContext vc = tableContext.getViewContext();
        HttpServletRequest request = vc.getRequest();
        String columnalias = tableContext.getPropertyName();
        request.getParameter("isExport");
        // Checkbox and action columns are shown only to inventory administrators
        if ((columnalias.equalsIgnoreCase("checkbox")) || (columnalias.equalsIgnoreCase("Action"))) {
            if (!request.isUserInRole("Inventory_Admin")) {
                return false;
            }
        }

        // Reached for every other column and for admins, so the parent still makes the final
        // visibility decision for them.
        return super.checkIfColumnRendererable(tableContext);
    }

    public void renderCell(TransformerContext tableContext) {
        try {
            super.renderCell(tableContext);

            HashMap columnProperties = (HashMap) tableContext.getRenderedAttributes();
            String displyColumn = tableContext.getDisplayName();


            ViewContext viewContext = tableContext.getViewContext();
            HttpServletRequest request = viewContext.getRequest();
            String isExport = request.getParameter("isExport");

            if ((I18N.getMsg("dc.common.ACTION")).equals(displyColumn)) {
                if ("true".equals(isExport)) {
                    columnProperties.put("VALUE", "");
                }
            }

        } catch(Exception ex){
           logger.log(Level.WARNING, "Inventory Management : Exception occurred while rendering cell value for inventory software groups view ", ex);
            // Any exception, including one thrown by the parent rendering, replaces the cell value
            // with "--" after the warning is logged.
            HashMap columnProperties = (HashMap) tableContext.getRenderedAttributes();
            columnProperties.put("VALUE", "--");
        }
        // Runs after every cell, whether it failed or not, because it sits outside the try block.
        logger.log(Level.FINE, "Inventory Management : Finished Render Cell for license report views");
    }
}
