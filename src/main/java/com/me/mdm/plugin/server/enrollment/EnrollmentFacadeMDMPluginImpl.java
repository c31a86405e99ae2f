/*
 * Decides whether users can be assigned to laptops during enrollment. It returns true exactly when
 * the MDM util API reports a UEM-capable license, and customerId is not used.
 */
package com.me.mdm.plugin.server.enrollment;

import com.me.mdm.server.enrollment.EnrollmentFacade;
import com.me.mdm.server.factory.MDMApiFactoryProvider;

public class EnrollmentFacadeMDMPluginImpl extends EnrollmentFacade {

    @Override
    public boolean isAssignUserForLaptopEnabled(Long customerId) {
        boolean isUemLicenseSatisfied = MDMApiFactoryProvider.getMDMUtilAPI().isLicenseUEMCapable();

        if (isUemLicenseSatisfied) {
            return true;
        }
        return false;
    }
}
