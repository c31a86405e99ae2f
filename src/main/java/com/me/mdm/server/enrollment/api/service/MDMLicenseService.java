/*
 * Answers license questions for the enrollment API. resolveMDMLicenseCount passes the request
 * model to MDMLicenseUtil, which moves the remaining devices to waiting-for-license status.
 * isSecurityEdition combines the license type with the product edition. getLicenseDetails collects
 * the limit status, license type, managed and enrolled counts and the edition into one model, and
 * adds the customer's allocated device total only on MSP setups.
 */
package com.me.mdm.server.enrollment.api.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.adventnet.sym.server.mdm.enroll.MDMEnrollmentUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.mdm.server.enrollment.api.model.LicenseDetailsModel;
import com.me.mdm.server.enrollment.api.model.LicenseResolveModel;
import com.me.mdm.server.license.MDMLicenseImpl;
import com.me.mdm.server.license.MDMLicenseImplMSP;
import com.me.mdm.server.util.MDMLicenseUtil;

import javax.ws.rs.container.ContainerRequestContext;

public class MDMLicenseService {

    public void resolveMDMLicenseCount(LicenseResolveModel licenseResolveModel) throws Exception {
        MDMLicenseUtil mdmLicenseUtil = new MDMLicenseUtil();
        mdmLicenseUtil.moveRemainingDevicesToWaitingForLicenseStatus(licenseResolveModel);
    }

    /**
     * With considerTrialAndFree true, a license type of T or F in any case counts as security
     * edition. Either way, an edition named Security counts. So with considerTrialAndFree false
     * and a T license, the result is true only when the edition is Security.
     */
    public static Boolean isSecurityEdition(Boolean considerTrialAndFree) {
        Boolean isSecurityEdition = false;
        if (considerTrialAndFree) {
            String licenseType = LicenseProvider.getInstance().getLicenseType();
            isSecurityEdition = licenseType.equalsIgnoreCase("T") || licenseType.equalsIgnoreCase("F") ;
        }
        isSecurityEdition = isSecurityEdition || new MDMLicenseImpl().getCurrentProductEdition().equalsIgnoreCase("Security");
        return isSecurityEdition;
    }

    public LicenseDetailsModel getLicenseDetails(ContainerRequestContext requestContext) throws Exception {
        LicenseDetailsModel licenseDetailsModel = new LicenseDetailsModel();
        // Same X-Customer rule as in the enrollment service: All or absent leaves customerId null,
        // and that null reaches the limit check and the MSP criteria.
        String customerIdStr = (String) requestContext.getProperty("X-Customer");
        Long customerId = null;
        if(customerIdStr != null && !customerIdStr.equalsIgnoreCase("All")){
            customerId = Long.parseLong(customerIdStr);
        }
        MDMLicenseImpl mdmLicenseImpl = new MDMLicenseImpl();
        licenseDetailsModel.setIsLicenseLimitReached(MDMEnrollmentUtil.isLicenseLimitReached(customerId));
        licenseDetailsModel.setLicenseType(LicenseProvider.getInstance().getLicenseType());
        licenseDetailsModel.setLicenseCount(LicenseProvider.getInstance().getMDMLicenseAPI().getNoOfMobileDevicesManaged());
        licenseDetailsModel.setEdition(mdmLicenseImpl.getCurrentProductEdition());
        licenseDetailsModel.setEnrolledCount(ManagedDeviceHandler.getInstance().getTotalManagedDeviceCount());
        if(CustomerInfoUtil.getInstance().isMSP()) {
            // Sums the allocation for the DeviceLimitToCustomerMapping rows selected by this
            // customer's CUSTOMER_ID; on non-MSP setups the customer count stays unset.
            licenseDetailsModel.setCustomerLicenseCount(new MDMLicenseImplMSP().getTotalDeviceAllocated(new Criteria(Column.getColumn("DeviceLimitToCustomerMapping", "CUSTOMER_ID"), customerId, 0)));
        }
        return licenseDetailsModel;
    }
}
