/*
 * Decides SMB support from the license's managed-computer count. A numeric count below the shared
 * endpoint criteria qualifies, and so does a missing or unlimited count; the license criterion is
 * recorded as the reason.
 */
package com.adventnet.sym.server.customersupport.bean;

import com.me.devicemanagement.framework.server.customersupport.bean.AbstractSupportType;
import com.me.devicemanagement.framework.server.customersupport.bean.SupportType;
import com.me.devicemanagement.framework.server.customersupport.bean.SupportTypeReason;
import com.me.devicemanagement.framework.server.customersupport.util.SupportTypeDetectionHelper;
import com.me.devicemanagement.framework.server.license.LicenseProvider;

import java.util.logging.Level;

public class SMB extends AbstractSupportType {


	@Override
	public boolean isApplicable() 
	{
        boolean isApplicable = false;
        supportDetailsLogger.log(Level.INFO, "Inside SMB:isApplicable");

		try 
        {
            String noOfComputer = LicenseProvider.getInstance().getNoOfComutersManaged();
            supportDetailsLogger.log(Level.INFO, "License count : {0}", noOfComputer);
			// A null or unlimited count is treated as SMB without consulting the criteria, which
			// the log below describes as the trial or other case.
			if (noOfComputer != null && !noOfComputer.equalsIgnoreCase("unlimited")) 
            { //No I18N
                int licenseComputerCount = Integer.parseInt(noOfComputer);
                int endpointCountCriteria = SupportTypeDetectionHelper.getEndpointCountCriteria();
                // The comparison is strict, so 499 against a criteria of 500 qualifies and 500
                // does not. A non-numeric count throws in parseInt, so the catch returns false and
                // no reason is recorded.
                isApplicable = licenseComputerCount < endpointCountCriteria;
            }
            else
            {
                isApplicable =true;
                supportDetailsLogger.log(Level.INFO,"SMB:isApplicable() : true for Trial / other category");
            }
            SupportTypeDetectionHelper.updateReason(SupportType.SMB, SupportTypeReason.LICENSE_CRITERIA);
		} 
		catch (Exception e) {
			supportDetailsLogger.log(Level.SEVERE,"Exception in SMB:isApplicable method..:",e);
		}

        supportDetailsLogger.log(Level.INFO,"SMB:isApplicable() : {0}",isApplicable);
		return isApplicable;
	}

	
}
