/*
 * Adjusts the group profile execution transformer. It hides the Action and checkbox columns, but
 * only in the view whose unique ID is mdmDevicesAssociatedwithProfile. Write permission depends on
 * the MDM_DataUsage_Write role, and the modern management write check is fixed to false.
 */
package com.adventnet.sym.webclient.mdm.group;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

public class TEMGroupProfileExecutionTransformer extends MDMGroupProfileExecutionStatusTransformer {


    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext)
            throws Exception {
        String columnalais = tableContext.getPropertyName();
        ViewContext viewContext = tableContext.getViewContext();
        // The column names are matched exactly, while the view ID is compared ignoring case. In
        // any other view, these columns follow the parent's rule.
        if ((columnalais.equals("Action") || columnalais.equals("checkbox") ) && viewContext.getUniqueId().equalsIgnoreCase("mdmDevicesAssociatedwithProfile")) {
            return false;
        }
        return super.checkIfColumnRendererable(tableContext);
        }

    
    protected boolean checkIfUserHasWriteRole() throws Exception {
        return ApiFactoryProvider.getAuthUtilAccessAPI().getRoles().contains("MDM_DataUsage_Write");
    }
    
    protected boolean checkIfUserHasModerMgmtWriteRole() throws Exception {
        // This method always returns false, whatever roles the user holds.
        return false;
    }
}
