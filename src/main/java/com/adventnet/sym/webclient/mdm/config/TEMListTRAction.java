/*
 * Action chosen for profile type 8, whose variable lookup returns exactly what ProfileListTRAction
 * gives.
 */
package com.adventnet.sym.webclient.mdm.config;

import com.adventnet.client.view.web.ViewContext;

public class TEMListTRAction extends ProfileListTRAction {

    @Override
    public String getVariableValue(ViewContext viewCtx, String varName) {
       return super.getVariableValue(viewCtx, varName);
    }
}
