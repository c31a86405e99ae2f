package com.adventnet.sym.webclient.mdm.group;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.Arrays;
import java.util.List;

/**
 * Transformer of the views of a group's profiles and their execution status on the group's
 * devices. Plainest working form: the action and selection columns show only to a user who may
 * change the distribution (the write role of the MDM or modern management configurations) and
 * never in an export; the other columns render as the view gives them.
 */
public class MDMGroupProfileExecutionStatusTransformer extends DefaultTransformer {

    protected static final List<String> ACTION_COLUMNS = Arrays.asList("checkbox", "checkbox_column", "Action", "action_column");

    protected boolean checkIfUserHasWriteRole() throws Exception {
        return ApiFactoryProvider.getAuthUtilAccessAPI().getRoles().contains("MDM_Configurations_Write");
    }

    protected boolean checkIfUserHasModerMgmtWriteRole() throws Exception {
        return ApiFactoryProvider.getAuthUtilAccessAPI().getRoles().contains("ModernMgmt_Configurations_Write");
    }

    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        String columnAlias = tableContext.getPropertyName();
        if (columnAlias != null && ACTION_COLUMNS.stream().anyMatch(columnAlias::equalsIgnoreCase)) {
            if ("true".equalsIgnoreCase(tableContext.getViewContext().getRequest().getParameter("isExport"))) {
                return false;
            }
            return checkIfUserHasWriteRole() || checkIfUserHasModerMgmtWriteRole();
        }
        return super.checkIfColumnRendererable(tableContext);
    }
}
