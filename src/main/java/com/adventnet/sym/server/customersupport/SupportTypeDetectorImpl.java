/*
 * Registers this product's eligibility check for each customer support type by attaching one
 * implementation object to each of the four SupportType constants.
 */
package com.adventnet.sym.server.customersupport;

import com.adventnet.sym.server.customersupport.bean.EBS;
import com.adventnet.sym.server.customersupport.bean.PlausibleEBS;
import com.adventnet.sym.server.customersupport.bean.PotentialEBS;
import com.adventnet.sym.server.customersupport.bean.SMB;
import com.me.devicemanagement.framework.server.customersupport.bean.SupportType;

public class SupportTypeDetectorImpl extends com.me.devicemanagement.framework.server.customersupport.SupportTypeDetectorImpl
{
    /**
     * Runs once, when this class is initialized, so the four bindings exist only after the class
     * has been loaded.
     */
    static 
    {
        SupportType.EBS.setSupportTypeAPI(new EBS());
        SupportType.POTENTIAL_EBS.setSupportTypeAPI(new PotentialEBS());
        SupportType.PLAUSIBLE_EBS.setSupportTypeAPI(new PlausibleEBS());
        SupportType.SMB.setSupportTypeAPI(new SMB());
    }
}
