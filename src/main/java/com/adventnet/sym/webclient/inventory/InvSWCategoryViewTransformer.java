/*
 * Adjusts the header and cell values of the software-by-category inventory table after the parent
 * transformer has rendered them. Each method first calls its parent counterpart and then finds the
 * column by comparing its display name with a localized label, so column matching depends on the
 * current locale's message text. The isExport request parameter decides whether the action column
 * is blanked for exports. Checkbox and action columns are hidden from users without the inventory
 * admin role. A failing cell is logged and shows "--".
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.util.I18NUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class InvSWCategoryViewTransformer extends InventoryTransformer {

    /**
     * Fully qualified class name, used here only as the logger name.
     */
    static String className = InvSWCategoryViewTransformer.class.getName();
    static Logger out = Logger.getLogger(className);


    public void renderHeader(com.adventnet.client.components.web.TransformerContext tableContext) {
        super.renderHeader(tableContext);
        ViewContext viewCtx = tableContext.getViewContext();
        HttpServletRequest request = viewCtx.getRequest();
        String isExport = request.getParameter("isExport");
        // The rendered-attributes map is edited in place, so writing its VALUE key replaces what
        // the parent rendered for this header.
        HashMap headerProperties = (HashMap) tableContext.getRenderedAttributes();
        String displayName = tableContext.getDisplayName();
        if (displayName.equals(I18N.getMsg("dc.common.ACTION"))) {

            // Any isExport value, even "false", blanks the header; only an absent parameter keeps
            // the localized action label.
            if (isExport == null) {
                String checkAll = I18N.getMsg("dc.common.ACTION");
                headerProperties.put("VALUE", checkAll);
            } else {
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
        if ((columnalias.equalsIgnoreCase("checkbox")) || (columnalias.equalsIgnoreCase("action_column"))) {
            if (!request.isUserInRole("Inventory_Admin")) {
                return false;
            }
        }

        // Columns that pass the role check still go through the parent's rules, so this override
        // can hide a column but never show one the parent hides.
        return super.checkIfColumnRendererable(tableContext);

    }

    public void renderCell(TransformerContext tableContext) {
        try {
            super.renderCell(tableContext);

            ViewContext viewContext = tableContext.getViewContext();
            HttpServletRequest request = viewContext.getRequest();
            String isExport = request.getParameter("isExport");
            HashMap columnProperties = (HashMap) tableContext.getRenderedAttributes();
            String displyColumn = tableContext.getDisplayName();

            if ((I18N.getMsg("dc.common.ACTION")).equals(displyColumn)) {
                // The cell is blanked only when isExport is exactly "true"; a null or any other
                // value leaves the parent's rendering.
                if ("true".equals(isExport)) {
                    columnProperties.put("VALUE", "");
                }
            }

            if ((I18N.getMsg("dc.inv.views.common.Software_Category")).equals(displyColumn)) {
                // The raw category text from the parent rendering is passed through
                // I18NUtil.transformRemarks, and the result replaces it.
                String category = (String) columnProperties.get("VALUE");
                String rename = I18NUtil.transformRemarks(category, null);
                columnProperties.put("VALUE", rename);
            }

            if ((I18N.getMsg("dc.inv.views.common.Number_of_Software")).equals(displyColumn)) {
                Object obj = tableContext.getAssociatedPropertyValue("SOFTWARE_COUNT");
                // A missing count renders as 0, so a null SOFTWARE_COUNT shows 0; a non-Integer
                // value throws ClassCastException and ends in the catch block.
                int count = 0;
                if (obj != null) {
                    count = (Integer) obj;
                }
                columnProperties.put("VALUE", count);
            }

        } catch(Exception ex){
            out.log(Level.WARNING, "Inventory Management : Exception occurred while rendering cell value for inventory software by category view ", ex);
            // Overwrites whatever the parent or earlier steps set, so a failing cell shows "--"
            // rather than a partial value.
            HashMap columnProperties = (HashMap) tableContext.getRenderedAttributes();
            columnProperties.put("VALUE", "--");
        }
    }

}
