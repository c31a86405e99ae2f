/*
 * Declares upgrade type access with defaults for every method: UNKNOWN for the type and null for
 * both the stored and the newly identified details, so implementers override only what they
 * support.
 */
package com.me.devicemanagement.onpremise.server.customersupport.upgrade;

import com.me.devicemanagement.onpremise.server.customersupport.upgrade.bean.UpgradeType;
import com.me.devicemanagement.onpremise.server.customersupport.upgrade.bean.UpgradeTypeDetails;

public interface UpgradeTypeIdentifier {

    default public UpgradeType getUpgradeType() {
        return UpgradeType.UNKNOWN;
    }

    default public UpgradeTypeDetails getUpgradeTypeDetails() {
        return null;
    }

    public default UpgradeTypeDetails identifyUpgradeType() {
        return null;
    }

}
