/*
 * Decides whether one customer should get a device-limit alert email and sends it through
 * MSPAlertsHandler. It first builds the managed device count and email properties holding the
 * customer ID and name. It then picks one of two alert types, depending on whether
 * MDMLicenseImplMSP reports the customer's mobile device license as reached. Any exception is
 * logged and swallowed, so callers never see a failure.
 */
package com.me.galderel.integration.mdm;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.alerts.AlertConstants;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.adventnet.sym.server.msp.MSPAlertsHandler;
import com.me.devicemanagement.framework.server.license.LicensePercentHandler;
import com.me.devicemanagement.framework.server.util.EMSProductUtil;
import com.me.mdm.server.license.MDMLicenseImplMSP;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MDMLicenseAlertUtil {
    
    private Logger logger = Logger.getLogger("MDMModernMgmtLogger");
    
    public void sendDeviceAlert(Long customerID) {
        String sourceMethod = "sendDeviceAlert";
        try{
            int managedDeviceCount = ManagedDeviceHandler.getInstance().getManagedDeviceCountForCustomer(customerID);
            
            Properties emailProp = new Properties();
            // The same properties go to both the limit check and sendAlert.
            emailProp.put("$customer_id$", customerID);
            emailProp.put("$customerName$", CustomerInfoUtil.getInstance().getCustomerName(customerID));
            MDMLicenseImplMSP mdmLicenseImplMSP = new MDMLicenseImplMSP();
            MSPAlertsHandler mspAlertsHandler = new MSPAlertsHandler();
            // The handler's allocated-limit check runs only when the license is not reached,
            // because && stops evaluation early.
            if (!mdmLicenseImplMSP.isMobileDeviceLicenseReached(customerID) && mspAlertsHandler.isMobileDeviceLicenseReached(customerID, managedDeviceCount, emailProp, AlertConstants.ALLOCATED_LIMIT_REACHED)) {
                // Mail goes out only if the send status for this customer, alert type and product
                // bit allows it.
                if (LicensePercentHandler.getInstance().getDeviceEmailSendStatus(customerID, AlertConstants.ALLOCATED_LIMIT_REACHED, EMSProductUtil.getBitwiseValueForProductCode("MDMPMSP"))) {
                    mspAlertsHandler.sendAlert(emailProp, AlertConstants.ALLOCATED_LIMIT_REACHED, "MDMPMSP");
                }
            }
            else if (mdmLicenseImplMSP.isMobileDeviceLicenseReached(customerID) && mspAlertsHandler.isMobileDeviceLicenseReached(customerID, managedDeviceCount, emailProp, AlertConstants.COMPUTER_LIMIT_REACHED_MAIL_TO_ADMIN) && LicensePercentHandler.getInstance().getDeviceEmailSendStatus(customerID, AlertConstants.COMPUTER_LIMIT_REACHED_MAIL_TO_ADMIN, EMSProductUtil.getBitwiseValueForProductCode("MDMPMSP"))) {
                // Reached only when the license is reached, the admin-alert check passes and its
                // send status allows it; otherwise no mail is sent.
                mspAlertsHandler.sendAlert(emailProp, AlertConstants.COMPUTER_LIMIT_REACHED_MAIL_TO_ADMIN, "MDMPMSP");
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception in MDMLicenseAlertUtil," + sourceMethod, e);
        }
    }
}
