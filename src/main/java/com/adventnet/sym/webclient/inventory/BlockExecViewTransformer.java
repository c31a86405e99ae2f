/*
 * Controls rendering of the block-executable tables. It hides the Action and checkbox columns for
 * exports, demo mode and users without the required rights. It also turns stored codes into
 * localized labels for block method and apply status, and blanks any cell whose rendering fails.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class BlockExecViewTransformer extends DefaultTransformer{
     @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        ViewContext vc = tableContext.getViewContext();
        HttpServletRequest request = vc.getRequest();
        Long technicianID = SYMClientUtil.getLoginId(request);
        String columnalias = tableContext.getPropertyName();
        tableContext.getDisplayName();
        String isExport = request.getParameter("isExport");
        // Precedence makes this (manages all computers AND Inventory_Admin) OR CA_Write, so a
        // CA_Write user qualifies even without managing all computers.
        boolean isUserManagingAllComp = DMUserHandler.isUserManagingAllComputers(technicianID) && DMUserHandler.isUserInRole(technicianID, "Inventory_Admin") || DMUserHandler.isUserInRole(technicianID, "CA_Write");
        // Only the Action and checkbox columns can be suppressed here; every other column goes to
        // the parent's check.
        if((isExport != null && isExport.equalsIgnoreCase("true") || (!isUserManagingAllComp) || ApiFactoryProvider.getDemoUtilAPI().isDemoMode()) && (columnalias.equalsIgnoreCase("Action") 
                || columnalias.equalsIgnoreCase("checkbox"))){
            return false;
        }
        return super.checkIfColumnRendererable(tableContext);
    }

    @Override
    public void renderHeader(TransformerContext tableContext){
        super.renderHeader(tableContext);
    }

    @Override
    public void renderCell(TransformerContext tableContext) {
        try{
            // Parent rendering fills VALUE first; the code below overwrites it for specific
            // columns.
            super.renderCell(tableContext);
            ViewContext viewContext = tableContext.getViewContext();
            HttpServletRequest request = viewContext.getRequest();
            String isExport = request.getParameter("isExport");
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String displayName = tableContext.getDisplayName();
            String columnAlias = tableContext.getPropertyName();
            // Matches the Action column by its localized header and empties its value in exports.
            if (I18N.getMsg("dc.common.ACTION").equals(displayName) && "true".equals(isExport)) {
                columnProperties.put("VALUE", "");
            }
            if(columnAlias.equalsIgnoreCase("ApplicationDetails.BLOCK_METHOD")){
                // Block method 1 shows the path label, and any other number shows the hash label.
                int blockMethod = Integer.parseInt(columnProperties.get("VALUE").toString());
                if(blockMethod == 1){
                   columnProperties.put("VALUE", I18N.getMsg("dc.common.PATH"));
                }else{
                   columnProperties.put("VALUE", I18N.getMsg("dc.inv.HASH"));
                }
            }
            if(columnAlias.equalsIgnoreCase("AppliedConfigHistory.STATUS")){
                // 0 shows succeeded, -1 shows yet to apply, and any other value, such as 2, shows
                // failed.
                int status = Integer.parseInt(columnProperties.get("VALUE").toString());
                if (status == 0) {
                    columnProperties.put("VALUE", I18N.getMsg("dc.db.config.status.succeeded"));
                } else if (status == -1) {
                    columnProperties.put("VALUE", I18N.getMsg("dc.db.config.status.yet_to_apply"));
                } else {
                    columnProperties.put("VALUE", I18N.getMsg("dc.db.config.status.failed"));
                }
            }
        }catch (Exception ex) {
           // Any failure, such as a null or non-numeric VALUE, leaves the cell empty rather than
           // breaking the table.
           HashMap columnProperties = tableContext.getRenderedAttributes();
           columnProperties.put("VALUE","");
        }
    }
}
