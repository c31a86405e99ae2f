package com.adventnet.sym.webclient.mdm.config;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Transformer of the MDM profile (policy) list views. Plainest working form: the action and
 * selection columns show only to a user who may change the profiles (the admin or write role of
 * the MDM or modern management configurations) and never in an export; the platform column shows
 * the platform's name; the other columns render as the view gives them.
 */
public class ProfileListTransformer extends DefaultTransformer {

    private static final Logger LOGGER = Logger.getLogger("MDMConfigLogger");

    protected static final List<String> ACTION_COLUMNS = Arrays.asList("checkbox", "checkbox_column", "Action", "action_column");

    protected Boolean checkIfUserHasAdminRole() throws Exception {
        return ApiFactoryProvider.getAuthUtilAccessAPI().getRoles().contains("MDM_Configurations_Admin");
    }

    protected Boolean checkIfUsersHasModerMgmtAdminRole() throws Exception {
        return ApiFactoryProvider.getAuthUtilAccessAPI().getRoles().contains("ModernMgmt_Configurations_Admin");
    }

    protected Boolean checkIfUserHasWriteRole() throws Exception {
        return ApiFactoryProvider.getAuthUtilAccessAPI().getRoles().contains("MDM_Configurations_Write");
    }

    protected Boolean checkIfUserHasModerMgmtWriteRole() throws Exception {
        return ApiFactoryProvider.getAuthUtilAccessAPI().getRoles().contains("ModernMgmt_Configurations_Write");
    }

    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        String columnAlias = tableContext.getPropertyName();
        if (columnAlias != null && ACTION_COLUMNS.stream().anyMatch(columnAlias::equalsIgnoreCase)) {
            if ("true".equalsIgnoreCase(tableContext.getViewContext().getRequest().getParameter("isExport"))) {
                return false;
            }
            return checkIfUserHasAdminRole() || checkIfUserHasWriteRole() || checkIfUsersHasModerMgmtAdminRole() || checkIfUserHasModerMgmtWriteRole();
        }
        return super.checkIfColumnRendererable(tableContext);
    }

    @Override
    public void renderCell(TransformerContext tableContext) {
        try {
            super.renderCell(tableContext);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot render the column " + tableContext.getPropertyName(), ex);
        }
        Object data = tableContext.getPropertyValue();
        if ("Profile.PLATFORM_TYPE".equalsIgnoreCase(tableContext.getPropertyName()) && data instanceof Integer) {
            tableContext.getRenderedAttributes().put("VALUE", MDMUtil.getInstance().getPlatformColumnValue((Integer) data, "true"));
        }
    }
}
