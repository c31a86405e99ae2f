/*
 * Renders policy list table headers and cells by choosing a transformer from the profileType
 * request parameter on every call and forwarding the call to it. No transformer is cached, so the
 * header, each cell and the renderability check each build their own instance.
 */
package com.adventnet.sym.webclient.mdm.config;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;

public class ProfileListTransformerDelegator extends DefaultTransformer {

    /**
     * Returns TEMListTransformer for type 8 and ProfileListTransformer otherwise, including when
     * the parameter is empty or missing; a non-numeric value makes parseInt throw.
     */
    private ProfileListTransformer getInstance(TransformerContext tableContext){
        ViewContext viewContext = tableContext.getViewContext();
        String profileType = viewContext.getRequest().getParameter("profileType");
        if(!MDMStringUtils.isEmpty(profileType)){
            int pt = Integer.parseInt(profileType);
            switch (pt){
                case 8:
                    return new TEMListTransformer();

                default:
                    return new ProfileListTransformer();
            }
        }
        return new ProfileListTransformer();
    }


    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        return getInstance(tableContext).checkIfColumnRendererable(tableContext);
    }
    @Override
    public void renderHeader(TransformerContext tableContext) {
        getInstance(tableContext).renderHeader(tableContext);
    }
    @Override
    public void renderCell(TransformerContext tableContext) {
        getInstance(tableContext).renderCell(tableContext);
    }
}
