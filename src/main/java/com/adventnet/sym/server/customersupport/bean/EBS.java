/*
 * Decides whether the installation qualifies for EBS support from its license. Only a registered
 * license whose managed-computer count is a number at or above the shared endpoint criteria
 * qualifies, and the license criterion is recorded as the reason.
 */
package com.adventnet.sym.server.customersupport.bean;

import com.me.devicemanagement.framework.server.customersupport.bean.AbstractSupportType;
import com.me.devicemanagement.framework.server.customersupport.bean.SupportType;
import com.me.devicemanagement.framework.server.customersupport.bean.SupportTypeReason;
import com.me.devicemanagement.framework.server.customersupport.util.SupportTypeDetectionHelper;
import com.me.devicemanagement.framework.server.license.LicenseProvider;

import java.util.logging.Level;

public class EBS extends AbstractSupportType 
{
	@Override
    public boolean isApplicable()
    {
		boolean isApplicable = false;
        supportDetailsLogger.log(Level.INFO, "Inside EBS:isApplicable");

		try {

            String licenseType = LicenseProvider.getInstance().getLicenseType();
            supportDetailsLogger.log(Level.INFO, "License type : {0}", licenseType);
            // A null license type throws here, so the catch returns false and no reason is
            // recorded.
            if (licenseType.equalsIgnoreCase("R")) //Only in case of Registered, we can add for EBS support
            {
                String noOfComputer = LicenseProvider.getInstance().getNoOfComutersManaged();
                supportDetailsLogger.log(Level.INFO, "License count : {0}", noOfComputer);

                // An unlimited or missing count leaves the result false. A non-numeric count makes
                // parseInt throw, and the catch also turns that into false.
                if (noOfComputer != null && !noOfComputer.equalsIgnoreCase("unlimited"))
                {
                    int licenseComputerCount = Integer.parseInt(LicenseProvider.getInstance().getNoOfComutersManaged());
                    int endpointCountCriteria = SupportTypeDetectionHelper.getEndpointCountCriteria();
                    // The comparison is inclusive, so a count of 500 against a criteria of 500
                    // qualifies.
                    isApplicable = licenseComputerCount >= endpointCountCriteria;
                }
            }
            SupportTypeDetectionHelper.updateReason(SupportType.EBS, SupportTypeReason.LICENSE_CRITERIA);
		}
		catch (Exception e) {
			supportDetailsLogger.log(Level.SEVERE,"Exception in EBS:isApplicable method..:",e);
		}
		supportDetailsLogger.log(Level.INFO,"EBS:isApplicable() : {0}",isApplicable);
		return isApplicable;
	}
}
