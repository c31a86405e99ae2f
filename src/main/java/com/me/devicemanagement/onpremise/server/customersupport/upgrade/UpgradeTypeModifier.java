/*
 * Handles the upgrade type option of the console tool. It prints the current type from the
 * factory's identifier, reads a numeric code, and rejects unknown codes or codes equal to the
 * current type. Otherwise it saves new details marked MANUAL with the technician ID and the
 * current time. After a successful save it resets flash message updates. Every exception is logged
 * to the scalability logger, and the console shows nothing more.
 */
package com.me.devicemanagement.onpremise.server.customersupport.upgrade;

import com.adventnet.mfw.ConsoleOut;
import com.me.devicemanagement.onpremise.server.common.FlashMessage;
import com.me.devicemanagement.onpremise.server.customersupport.upgrade.bean.UpgradeModePreference;
import com.me.devicemanagement.onpremise.server.customersupport.upgrade.bean.UpgradeType;
import com.me.devicemanagement.onpremise.server.customersupport.upgrade.bean.UpgradeTypeDetails;
import com.me.devicemanagement.onpremise.server.customersupport.upgrade.util.UpgradeTypeIdentifierHelper;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.scalability.ScalabilityOnPremiseUtil;

import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeTypeModifier {

    private static final Logger SCALABILITY_LOGGER = ScalabilityOnPremiseUtil.getScalabilityLogger();
    private static final String OUT_CURRENT_UPGRADE_TYPE = "Current Upgrade Type defined in the setup : ";
    private static final String OUT_INPUT_UPGRADE_TYPE = "Enter Upgrade Type to update : ";
    private static final String OUT_SUCCESS_MSG = "Successfully updated UpgradeType!";
    private static final String OUT_ALREADY_UPDATED_MSG = "Current Upgrade type is same as the given, no update required!";
    private static final String OUT_ERROR_MSG = "UpgradeType cannot be updated, please check logs for further details";
    private static final String OUT_INVALID_UPGRADE_TYPE_MSG = "Invalid Upgrade Type, please try again";

    public static void modifyUpgradeType(String supportTechnicianId) {
        try {
            ConsoleOut.println(OUT_CURRENT_UPGRADE_TYPE);
            // The current type comes from whichever identifier the factory returns.
            UpgradeType currUpgradeType = ApiFactoryProvider.getUpgradeTypeIdentifier().getUpgradeType();
            ConsoleOut.println(String.valueOf(currUpgradeType.getCode()));
            ConsoleOut.println(OUT_INPUT_UPGRADE_TYPE);
            Scanner inScanner = new Scanner(System.in);
            String upgradeTypeStr = inScanner.next();
            // Non-numeric input throws here and is only logged by the catch below, so the console
            // shows no error message.
            int upgradeTypeInt = Integer.parseInt(upgradeTypeStr);

            UpgradeType upgradeType = UpgradeType.getUpgradeTypeByCode(upgradeTypeInt);
            // An unknown code prints the invalid message and returns without writing anything.
            if (upgradeType == null) {
                ConsoleOut.println(OUT_INVALID_UPGRADE_TYPE_MSG);
                return;
            }
            // The two values are compared with ==, so nothing is saved only when the returned
            // object is the same one as the current type.
            if (upgradeType == currUpgradeType) {
                ConsoleOut.println(OUT_ALREADY_UPDATED_MSG);
                return;
            }
            SCALABILITY_LOGGER.log(Level.INFO, "Modifying Upgrade Type to : {0}", upgradeType);
            UpgradeTypeDetails upgradeTypeDetails = new UpgradeTypeDetails();
            upgradeTypeDetails.setUpgradeType(upgradeType);
            upgradeTypeDetails.setUpgradeModePreference(UpgradeModePreference.MANUAL);
            upgradeTypeDetails.setUpdatedTech(supportTechnicianId);
            // A single timestamp is used for both the updated time and the last run time, so the
            // two values are equal for a change made here.
            long currentTime = System.currentTimeMillis();
            upgradeTypeDetails.setUpdatedTime(currentTime);
            upgradeTypeDetails.setLastRunTime(currentTime);

            // The helper reports success as a boolean, and that result decides which message is
            // printed.
            boolean result = UpgradeTypeIdentifierHelper.saveUpgradeTypeDetails(upgradeTypeDetails);
            if (result) {
                ConsoleOut.println(OUT_SUCCESS_MSG);
                // Flash message updates are reset only after a successful save; a failed save
                // leaves them as they were.
                FlashMessage.resetUpdates();
            } else {
                ConsoleOut.println(OUT_ERROR_MSG);
            }
        } catch (Exception e) {
            SCALABILITY_LOGGER.log(Level.SEVERE, "Exception in modifyUpgradeType", e);
        }
    }
}
