/*
 * Routes every rendering call to a device-list transformer chosen from the request's profileType
 * parameter. A value of 8 selects TEMDeviceListTransformer; any other number, or a missing or
 * empty value, selects DeviceListTransformer. A new instance is created for each header, cell and
 * column check, so no state carries over between calls.
 */
package com.adventnet.sym.webclient.mdm.inv;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;

public class DeviceListTransformerDelegator extends DefaultTransformer {

    private DeviceListTransformer getInstance(TransformerContext tableContext) {
        ViewContext viewContext = tableContext.getViewContext();
        String profileType = viewContext.getRequest().getParameter("profileType");
        if (!MDMStringUtils.isEmpty(profileType)) {
            // A non-numeric profileType makes Integer.parseInt throw NumberFormatException, which
            // is not caught here.
            switch (Integer.parseInt(profileType)) {
                // TEM profile type
                case 8:
                    return new TEMDeviceListTransformer();
                default:
                    return new DeviceListTransformer();
            }
        } else {
            return new DeviceListTransformer();
        }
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
	    public void renderCell(TransformerContext tableContext) throws Exception {
        getInstance(tableContext).renderCell(tableContext);
    }

}
