/*
 * Runs as the response handler for controllers that name it, such as MTDController. It finds the
 * customer's MTDIntegration row for one fixed integration type, sets LAST_SYNC_TIME to the current
 * time and saves the row. It then adds each missing default tag group for that customer. Nothing
 * happens when no such row exists, and errors are only logged.
 */
package com.me.mdm.api.controller.mtd;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.group.MDMGroupHandler;
import com.adventnet.sym.server.mdm.util.MDMDBUtil;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.dmj.core.RestResponseApi;
import com.me.mdm.server.customgroup.MDMCustomGroupDetails;
import com.me.mdm.server.customgroup.MDMCustomGroupUtil;
import com.me.mdm.server.mtd.datahandler.CheckPointMTDIntegDataHandler;
import com.me.mdm.server.mtd.datahandler.model.MTDIntegrationModel;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ResourceInfo;

public class MtdRestResponseHandlerImpl implements RestResponseApi {

    @Override
    public void handleResponse(ContainerRequestContext containerRequestContext, ContainerResponseContext containerResponseContext, ResourceInfo resourceInfo, HttpServletRequest httpRequest) {
        CustomerInfoUtil customerInfoUtil = CustomerInfoUtil.getInstance();
        // Without MSP the default customer is always used. With MSP this stays null and the
        // customer comes from the request's CUSTOMER_ID attribute below.
        String customerIDStr = customerInfoUtil.isMSP() ? null : String.valueOf(customerInfoUtil.getDefaultCustomer());
        try {
            if(customerIDStr == null){
                Long customerId = (Long) httpRequest.getAttribute("CUSTOMER_ID");
                customerIDStr = customerId.toString();
            }

            // The customer ID is matched as a string together with the TYPE code, so only this one
            // kind of integration is touched.
            DataObject mtdObject = MDMDBUtil.getDataObject("MTDIntegration", new Object[][]{{"TYPE", MTDIntegrationModel.TYPE.CHECKPOINT.getCode()},{"CUSTOMER_ID", customerIDStr}});
            if(!mtdObject.isEmpty()){
                Row mtdIntegRow = mtdObject.getRow("MTDIntegration");
                mtdIntegRow.set("LAST_SYNC_TIME", System.currentTimeMillis());
                mtdObject.updateRow(mtdIntegRow);
                // The row change is made on the in-memory DataObject first and is then written by
                // this update call.
                MDMUtil.getPersistenceLite().update(mtdObject);

                MTDIntegrationModel mtdIntegrationModel = new MTDIntegrationModel();
                mtdIntegrationModel.setCustomerId(mtdIntegRow.getLong("CUSTOMER_ID"));
                // The groups are created on behalf of the integration's CREATED_BY user, not the
                // user of the current request.
                mtdIntegrationModel.setUserId(mtdIntegRow.getLong("CREATED_BY"));

                addOrUpdateGroups(mtdIntegrationModel);
            }
        } catch (Exception ex) {
            // The exception is caught here, so handleResponse returns normally and the failure is
            // only logged to MDMApiLogger.
            Logger.getLogger("MDMApiLogger").log(Level.SEVERE, "Exception In rest RESPONSE filter", ex);
        }
    }

    private void addOrUpdateGroups(MTDIntegrationModel mtdIntegration) {
        for (String groupName : CheckPointMTDIntegDataHandler.defaultGroups) {
            // Groups that already exist under that name in the MDM domain are left unchanged, so
            // each default group is added only while it is missing.
            if(!MDMCustomGroupUtil.checkIfExist(groupName, "MDM", mtdIntegration.getCustomerId())){
                MDMCustomGroupDetails cgDetails = new MDMCustomGroupDetails();
                // 11 is the MTD tag group type
                cgDetails.groupType = 11;
                cgDetails.groupName = groupName;
                cgDetails.groupCategory = 1;
                cgDetails.customerId = mtdIntegration.getCustomerId();
                cgDetails.domainName = "MDM";
                cgDetails.userId = mtdIntegration.getUserId();
                // One timestamp is used for both fields, so a new group's created time and
                // last-updated time match.
                Long currentTime = System.currentTimeMillis();
                cgDetails.createdTime = currentTime;
                cgDetails.lastUpdatedTime = currentTime;
                MDMGroupHandler.getInstance().addOrUpdateMDMGroup(cgDetails);
            }
        }
    }
}
