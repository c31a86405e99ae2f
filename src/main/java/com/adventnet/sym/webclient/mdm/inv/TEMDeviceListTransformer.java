/*
 * Hides the profile platform-type column in the TEM device list and otherwise keeps the device
 * list's rendering rules.
 */
package com.adventnet.sym.webclient.mdm.inv;

import com.adventnet.client.components.web.TransformerContext;

public class TEMDeviceListTransformer extends DeviceListTransformer {

    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        String columnAlias = (String) tableContext.getPropertyName();
        // The match ignores case, and a null alias falls through to the superclass.
        if(columnAlias != null && columnAlias.equalsIgnoreCase("Profile.PLATFORM_TYPE"))
        {
            return false;
        }
        return super.checkIfColumnRendererable(tableContext);
    }
}
