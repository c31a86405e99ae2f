/*
 * Reads the upgrade type from details stored in the database and falls back to UNKNOWN when none
 * exist. identifyUpgradeType picks REGULATED or RAPID from the requiresRegulatedUpgrade hook and
 * saves that choice through the helper.
 */
package com.me.devicemanagement.onpremise.server.customersupport.upgrade;

import com.me.devicemanagement.onpremise.server.customersupport.upgrade.bean.UpgradeType;
import com.me.devicemanagement.onpremise.server.customersupport.upgrade.bean.UpgradeTypeDetails;
import com.me.devicemanagement.onpremise.server.customersupport.upgrade.util.UpgradeTypeIdentifierHelper;

public abstract class UpgradeTypeIdentifierImpl implements UpgradeTypeIdentifier {

    @Override
    public UpgradeType getUpgradeType() {
        // Each call reads the details from the database again; nothing is cached here.
        UpgradeTypeDetails upgradeTypeDetails = getUpgradeTypeDetails();
        if (upgradeTypeDetails != null) {
            return upgradeTypeDetails.getUpgradeType();
        }
        return UpgradeType.UNKNOWN;
    }

    @Override
    public UpgradeTypeDetails getUpgradeTypeDetails() {
        UpgradeTypeDetails upgradeTypeDetails = UpgradeTypeIdentifierHelper.getUpgradeTypeDetailsFromDB();
        return upgradeTypeDetails;
    }

    @Override
    public UpgradeTypeDetails identifyUpgradeType() {
        // The base hook returns false, so RAPID is chosen unless a subclass overrides
        // requiresRegulatedUpgrade.
        boolean regulatedUpgrade = requiresRegulatedUpgrade();
        UpgradeType upgradeType;
        if (regulatedUpgrade) {
            upgradeType = UpgradeType.REGULATED;
        } else {
            upgradeType = UpgradeType.RAPID;
        }
        // The returned details are whatever the helper produces when it saves the chosen type.
        return UpgradeTypeIdentifierHelper.saveUpgradeTypeDetails(upgradeType);
    }

    public boolean requiresRegulatedUpgrade() {
        return false;
    }
}
