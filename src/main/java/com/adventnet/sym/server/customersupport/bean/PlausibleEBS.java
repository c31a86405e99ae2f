/*
 * Checks plausible EBS support without applying any criterion: it only records OTHERS as the
 * reason and always returns false.
 */
package com.adventnet.sym.server.customersupport.bean;

import com.me.devicemanagement.framework.server.customersupport.bean.AbstractSupportType;
import com.me.devicemanagement.framework.server.customersupport.bean.SupportType;
import com.me.devicemanagement.framework.server.customersupport.bean.SupportTypeReason;
import com.me.devicemanagement.framework.server.customersupport.util.SupportTypeDetectionHelper;

import java.util.logging.Level;

public class PlausibleEBS extends AbstractSupportType
{
    @Override
    public boolean isApplicable()
    {
        boolean isApplicable = false;
        try {
            supportDetailsLogger.log(Level.INFO, "Inside PlausibleEBS:isApplicable");

            // The reason is recorded even though the result stays false. An exception from this
            // call is logged, and the method still returns false.
            SupportTypeDetectionHelper.updateReason(SupportType.PLAUSIBLE_EBS, SupportTypeReason.OTHERS);
        }
        catch (Exception e) {
            supportDetailsLogger.log(Level.SEVERE, "Exception in PlausibleEBS:isApplicable method..:", e);
        }
        supportDetailsLogger.log(Level.INFO, "PlausibleEBS:isApplicable() : {0}", isApplicable);
        return isApplicable;
    }
}
