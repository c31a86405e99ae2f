/*
 * Adapts the inherited profile list table to one built on data usage roles. Admin and write checks
 * look up fixed role names, and both modern management checks answer false. When rendering, two
 * columns are hidden, the profile name header is relabelled, and every scope cell shows fixed
 * platform text.
 */
package com.adventnet.sym.webclient.mdm.config;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.HashMap;

public class TEMListTransformer extends ProfileListTransformer {

    /**
     * Admin rights come only from the data usage admin role, and the role list is fetched again on
     * each call.
     */
    @Override
    protected Boolean checkIfUserHasAdminRole() throws Exception{
        return ApiFactoryProvider.getAuthUtilAccessAPI().getRoles().contains("MDM_DataUsage_Admin");
    }

    /**
     * Always false, whatever roles the user holds.
     */
    @Override
    protected Boolean checkIfUsersHasModerMgmtAdminRole() throws Exception{
        return false;
    }

    @Override
    protected Boolean checkIfUserHasWriteRole() throws Exception{
        return ApiFactoryProvider.getAuthUtilAccessAPI().getRoles().contains("MDM_DataUsage_Write");
    }

    @Override
    protected Boolean checkIfUserHasModerMgmtWriteRole() throws Exception{
        return false;
    }

    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext)
            throws Exception {
        String columnAlias = tableContext.getPropertyName();
        // Names are matched ignoring case, and these two columns are never rendered; every other
        // column follows the inherited rule.
        if (columnAlias.equalsIgnoreCase("Profile.PLATFORM_TYPE") ||columnAlias.equalsIgnoreCase("CollectionStatus.PROFILE_COLLECTION_STATUS")) {
            return false;
        } else {
            return super.checkIfColumnRendererable(tableContext);
        }
    }

    @Override
    public void renderHeader(TransformerContext tableContext) {
        String columnAlias = tableContext.getPropertyName();
        // Only this header gets the policy name message; all other headers keep the inherited
        // rendering.
        if(columnAlias.equalsIgnoreCase("Profile.PROFILE_NAME")){
            HashMap<String, Object> headerProperties = tableContext.getRenderedAttributes();
            headerProperties.put("VALUE", I18N.getMsg("mdm.osupdate.policyname"));
        }
        else {
            super.renderHeader(tableContext);
        }
    }

    @Override
    public void renderCell(TransformerContext tableContext) {
        HashMap columnProperties = tableContext.getRenderedAttributes();
        String columnalais = tableContext.getPropertyName();
        if (columnalais.equalsIgnoreCase("Profile.SCOPE")) {
            // The row's own scope value is ignored: each cell shows the Apple label, a comma with
            // no space, then the Android label.
            columnProperties.put("VALUE", I18N.getMsg("mdm.os.Apple")+","+I18N.getMsg("dc.mdm.android"));
        }else {
            super.renderCell(tableContext);
        }
    }
}
