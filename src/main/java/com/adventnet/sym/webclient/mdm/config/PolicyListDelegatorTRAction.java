/*
 * Resolves SQL view variables for the policy list by reading the profileType request parameter and
 * delegating each lookup to a fresh action: TEMListTRAction for type 8, ProfileListTRAction
 * otherwise.
 */
package com.adventnet.sym.webclient.mdm.config;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.adventnet.sym.webclient.mdm.MDMEmberSqlViewController;

public class PolicyListDelegatorTRAction extends MDMEmberSqlViewController {


    @Override
    public String getVariableValue(ViewContext viewCtx, String variableName) {
        String profile_type=viewCtx.getRequest().getParameter("profileType");
        if(!MDMStringUtils.isEmpty(profile_type)){
            // A non-numeric parameter makes parseInt throw NumberFormatException, while an empty
            // or missing one skips to the fallback below.
            int profileType=Integer.parseInt(profile_type);
            switch (profileType){
                case 8:
                    return new TEMListTRAction().getVariableValue(viewCtx, variableName);
                default:
                   return  new ProfileListTRAction().getVariableValue(viewCtx, variableName);
            }
        }
        return  new ProfileListTRAction().getVariableValue(viewCtx, variableName);
    }
}
