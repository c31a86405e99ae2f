/*
 * Controls how the move-devices-to-group error table is shown. Five identifier and group-name
 * columns are shown or hidden according to per-customer flags, which are named for whether each
 * field was present in the CSV. The error remark column has its stored value replaced with a
 * localized message. Any other column falls back to the default transformer. In both methods,
 * exceptions are logged at warning level and then rethrown to the caller.
 */
package com.adventnet.sym.webclient.mdm.group;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MoveDevicesToGroupErrorDetailsTransformer extends DefaultTransformer {

    private static Logger logger = Logger.getLogger("MDMLogger");

    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext)
            throws Exception {
        boolean status;
        try {
            // The customer ID is fetched before the property name is checked, so this lookup
            // happens for every column, including ones that go straight to the parent.
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            if (tableContext.getPropertyName()
                    .equals("MoveDevicesToGroupInfo.IMEI")) {
                // Boolean.parseBoolean returns true only for the text "true" in any letter case. A
                // missing flag (null) or any other value hides the column. For example, "TRUE"
                // shows the IMEI column and "yes" hides it.
                status = Boolean.parseBoolean(CustomerParamsHandler.getInstance()
                        .getParameterValue(
                                "MoveDeviceToGroup_IsIMEIInCSV",
                                customerID));
                return status;
            }
            else if (tableContext.getPropertyName()
                    .equals("MoveDevicesToGroupInfo.SERIAL_NUMBER")) {
                status = Boolean.parseBoolean(CustomerParamsHandler.getInstance()
                        .getParameterValue(
                                "MoveDeviceToGroup_IsSerialNoInCSV",
                                customerID));
                return status;
            }
            else if (tableContext.getPropertyName()
                    .equals("MoveDevicesToGroupInfo.UDID")) {
                status = Boolean.parseBoolean(CustomerParamsHandler.getInstance()
                        .getParameterValue(
                                "MoveDeviceToGroup_IsUdidInCSV",
                                customerID));
                return status;
            }
            else if (tableContext.getPropertyName()
                    .equals("MoveDevicesToGroupInfo.SOURCE_GROUP_NAME")) {
                status = Boolean.parseBoolean(CustomerParamsHandler.getInstance()
                        .getParameterValue(
                                "MoveDeviceToGroup_IsSrcGroupNameInCSV",
                                customerID));
                return status;
            }
            else if (tableContext.getPropertyName()
                    .equals("MoveDevicesToGroupInfo.TARGET_GROUP_NAME")) {
                status = Boolean.parseBoolean(CustomerParamsHandler.getInstance()
                        .getParameterValue(
                                "MoveDeviceToGroup_IsTargetGroupNameInCSV",
                                customerID));
                return status;
            }
            // Columns that are not tied to a CSV flag keep the parent's default visibility rule.
            return super.checkIfColumnRendererable(tableContext);

        }
        catch (Exception ex) {
            logger.log(Level.WARNING, "Error while checking column is renderable ", ex);
            throw ex;
        }
    }

    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        try {
            // The parent renders the cell first, and only after that is the VALUE attribute
            // replaced. This means the localized text is what ends up displayed for remark cells.
            super.renderCell(tableContext);
            if (tableContext.getPropertyName()
                    .equals("MoveDevicesToGroupInfo.ERROR_REMARKS")) {
                HashMap columnProperties = tableContext.getRenderedAttributes();
                // The remark is used as a message key for I18N.getMsg. A property value of any
                // other type would fail this cast, and the error would be logged and rethrown.
                String remark = (String) tableContext.getPropertyValue();
                columnProperties.put("VALUE", I18N.getMsg(remark));
            }
            
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, "Error while rendering cell ", ex);
            throw ex;
        }
    }
}
