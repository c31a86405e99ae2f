package com.adventnet.sym.webclient.mdm.inv;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.Arrays;
import java.util.List;

/**
 * Transformer of the MDM device list views. Plainest working form: the action and selection
 * columns show only to a user who may act on devices (the admin or write role of the MDM or modern
 * management inventory) and never in an export; the platform column shows the platform's name;
 * the other columns render as the view gives them.
 */
public class DeviceListTransformer extends DefaultTransformer {

    protected static final List<String> ACTION_COLUMNS = Arrays.asList("checkbox", "checkbox_column", "Action", "action_column");

    private static final List<String> DEVICE_ACTION_ROLES = Arrays.asList("MDM_Inventory_Admin", "MDM_Inventory_Write", "ModernMgmt_Inventory_Admin", "ModernMgmt_Inventory_Write");

    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        String columnAlias = tableContext.getPropertyName();
        if (columnAlias != null && ACTION_COLUMNS.stream().anyMatch(columnAlias::equalsIgnoreCase)) {
            if ("true".equalsIgnoreCase(tableContext.getViewContext().getRequest().getParameter("isExport"))) {
                return false;
            }
            List roles = ApiFactoryProvider.getAuthUtilAccessAPI().getRoles();
            return DEVICE_ACTION_ROLES.stream().anyMatch(roles::contains);
        }
        return super.checkIfColumnRendererable(tableContext);
    }

    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        super.renderCell(tableContext);
        Object data = tableContext.getPropertyValue();
        if ("ManagedDevice.PLATFORM_TYPE".equalsIgnoreCase(tableContext.getPropertyName()) && data instanceof Integer) {
            tableContext.getRenderedAttributes().put("VALUE", MDMUtil.getInstance().getPlatformColumnValue((Integer) data, "true"));
        }
    }
}
