/*
 * Chooses a concrete transformer from the "profileType" request parameter and forwards
 * column-visibility checks, header rendering and cell rendering to it. Each forwarded call builds
 * a new transformer, so no state carries between calls through this delegator.
 */
package com.adventnet.sym.webclient.mdm.group;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;

public class GroupProfileExecutionTransformerDelegator extends DefaultTransformer {
    public GroupProfileExecutionTransformerDelegator(){
    }
    protected MDMGroupProfileExecutionStatusTransformer getInstance(TransformerContext transformerContext ){
        ViewContext viewContext = transformerContext.getViewContext();
        String profileType = viewContext.getRequest().getParameter("profileType");
        if (!MDMStringUtils.isEmpty(profileType)){
            // A non-numeric value makes parseInt throw NumberFormatException, which propagates to
            // the caller.
            Integer profileTypeInt = Integer.parseInt(profileType);
            // Value 8 selects the TEM transformer; any other number, like an empty or missing
            // parameter, falls back to the default status transformer.
            switch (profileTypeInt){
                // TEM profile type
                case 8 :
                    return new TEMGroupProfileExecutionTransformer();
                default:
                    return new MDMGroupProfileExecutionStatusTransformer();
            }
        }
        return new MDMGroupProfileExecutionStatusTransformer();
    }
    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        return getInstance(tableContext).checkIfColumnRendererable(tableContext);
    }

    @Override
    public void renderHeader(TransformerContext transformercontext) {
        getInstance(transformercontext).renderHeader(transformercontext);
    }

    @Override
    public void renderCell(TransformerContext tablecontext) throws Exception {
        getInstance(tablecontext).renderCell(tablecontext);
    }
}
