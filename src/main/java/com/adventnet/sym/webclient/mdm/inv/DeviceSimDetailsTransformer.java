/*
 * Limits the SIM details list to four identifier columns when the request asks for the eSIM
 * report, and otherwise defers to DeviceListTransformer's column rules.
 */
package com.adventnet.sym.webclient.mdm.inv;

import com.adventnet.client.components.web.TransformerContext;

import java.util.ArrayList;
import java.util.List;

public class DeviceSimDetailsTransformer extends DeviceListTransformer {
    private static final String MDSIM2INFO="MdSIM2Info";

    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        final String isESIMReport = tableContext.getViewContext().getRequest().getParameter("isESIMReport");
        // Boolean.valueOf accepts only "true" in any letter case. So "TRUE" narrows the columns,
        // while "yes", "all", an empty value or no parameter fall back to the parent check.
        if(isESIMReport!=null && !isESIMReport.equalsIgnoreCase("") && !isESIMReport.equalsIgnoreCase("all") && Boolean.valueOf(isESIMReport)){
            String columnalias = tableContext.getPropertyName();
            List<String> eSIMExportColumns = new ArrayList<>();
            eSIMExportColumns.add("MdNetworkInfo.EID");
            eSIMExportColumns.add("MdDeviceInfo.SERIAL_NUMBER");
            eSIMExportColumns.add("MdSIMInfo.IMEI");
            eSIMExportColumns.add("MdSIM2Info.IMEI");
            if (eSIMExportColumns.contains(columnalias)) {
                return true;
            } else {
                return false;
            }
        } else {
            return super.checkIfColumnRendererable(tableContext);
        }
    }
}
