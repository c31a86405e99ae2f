package com.me.dc.customgroup.core;

import com.me.devicemanagement.framework.server.customgroup.CGBasedOnADConstants;

/**
 * Custom groups made automatically from the objects of an Active Directory domain or a workgroup.
 */
public class CGBasedOnADUtil {

    /**
     * True when the membership type (CustomGroup.MEMBERSHIP_TYPE, as text) is that of a group made
     * from a domain or workgroup, an OU or an AD group.
     */
    public static boolean isAutomatedADObjOrWorkgroupCG(String memberShipType) {
        return String.valueOf(CGBasedOnADConstants.CG_BASED_ON_DOMAIN).equals(memberShipType)
                || String.valueOf(CGBasedOnADConstants.CG_BASED_ON_OU).equals(memberShipType)
                || String.valueOf(CGBasedOnADConstants.CG_BASED_ON_AD_GROUPS).equals(memberShipType);
    }
}
