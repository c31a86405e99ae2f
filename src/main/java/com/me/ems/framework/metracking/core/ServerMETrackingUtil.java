package com.me.ems.framework.metracking.core;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.metracking.entity.ServerMETrackingInteractionData;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerMETrackingUtil {
    private static final Logger logger = Logger.getLogger(ServerMETrackingUtil.class.getName());

    // list of keys for which interacted technology count to be considered
    private static final List<String> prefixList = Collections.unmodifiableList(Arrays.asList("SUPPORT.", "USER_SLIDER.", "TOPNAVBAR_ACTIONS."));
    private final User user;

    /**
     * A fresh instance on every call; it holds only the user.
     */
    public static ServerMETrackingUtil getInstance(User user) {
        return new ServerMETrackingUtil(user);
    }

    private ServerMETrackingUtil(User user) {
        this.user = user;
    }

    /**
     * If paramName starts with any of the keys from prefixList then returns the generated interacted tech paramName
     *
     * @param paramName
     * @return e.g. SUPPORT_INTERACTED_TECHS.&lt;rest of paramName&gt;, or else empty
     */
    public static Optional<String> getReplacedParamNameIfEligibleForTechCount(String paramName) {
        try {
            // For example, "SUPPORT.CHAT" becomes "SUPPORT_INTERACTED_TECHS.CHAT". A null
            // paramName throws inside the try, so the result is empty.
            return prefixList.stream()
                    .filter(paramName::startsWith)
                    .findFirst()
                    .map(keyPrefix -> paramName.substring(0, paramName.indexOf(".")) + ServerMETrackingConstants.INTERACTED_TECHS_SUFFIX + paramName.substring(keyPrefix.length()));
        } catch (Exception e) {
            logger.log(Level.SEVERE, String.format("Exception while getting replaced param name for the paramName %s", paramName), e);
        }
        return Optional.empty();
    }

    /**
     * Used to update RAUB2312 value for an existing bundle
     */
    public static void updateRebrandMETrackingData() {
        try {
            // Runs only when ARBUB2312 reads "true", ignoring case. A missing parameter parses as
            // false and nothing is written.
            boolean isAlreadyRebrandedBefore2312Exists = Boolean.parseBoolean(SyMUtil.getSyMParameter("ARBUB2312"));
            if (isAlreadyRebrandedBefore2312Exists) {
                boolean isRebranded = Boolean.parseBoolean(SyMUtil.getSyMParameter(ServerMETrackingConstants.IS_REBRANDED_FROM_DB));
                String isDefaultLogo = SyMUtil.getSyMParameter(ServerMETrackingConstants.IS_DEFAULT_LOGO);
                String isRebrandedStatus = "false";
                // Counts as rebranded if the flag is set or a non-default logo is recorded. A
                // missing IS_DEFAULT_LOGO does not count.
                if (isRebranded || (isDefaultLogo != null && !Boolean.parseBoolean(isDefaultLogo))) {
                    isRebrandedStatus = "true";
                }
                SyMUtil.updateSyMParameter("RAUB2312", isRebrandedStatus);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while updating RAUB2312 value in DB", e);
        }
    }

    /**
     * For a trial license in its early evaluation days, returns new ServerMETrackingInteractionData keyed by the evaluation day,
     * otherwise returns Optional.empty()
     *
     * @param meTrackingDatum
     * @return
     */
    public Optional<ServerMETrackingInteractionData> getNewTopNavBarModuleClickDataToBeAdded(ServerMETrackingInteractionData meTrackingDatum) {

        // Only the builder is guarded here. A null license type throws to the caller.
        Optional<ServerMETrackingInteractionData> interactionData = Optional.empty();

        String paramName = meTrackingDatum.getParamName();
        int count = meTrackingDatum.getCount();

        String licenseType = LicenseProvider.getInstance().getLicenseType();
        long remainingEvaluationDays = LicenseProvider.getInstance().getEvaluationDays();

        // Only trial licenses with at least 27 days remaining qualify. The day index is 30 minus
        // remaining, so 28 remaining gives "D2".
        if (licenseType.equals("T") && remainingEvaluationDays > 26) {
            // substring(10) drops the 10-character "TOPNAVBAR." prefix, which callers must have
            // checked. "TOPNAVBAR.HOME" with 28 days left becomes "TOPNAVBAR.D2.HOME".
            String newKeyName = String.join(".", "TOPNAVBAR", "D" + (30 - remainingEvaluationDays), paramName.substring(10)); // trim out "TOPNAVBAR."

            try {
                interactionData = Optional.of(new ServerMETrackingInteractionData.Builder().paramName(newKeyName).count(count).build()); // constructing new object

            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Error while building ServerMETrackingInteractionData", ex);
            }
        }

        return interactionData;
    }


    /**
     * @param meTrackingDatum
     * @apiNote Updates the top nav bar module click data param name
     */
    public void updateTopNavBarModuleClickData(ServerMETrackingInteractionData meTrackingDatum) {

        String paramName = meTrackingDatum.getParamName();

        String licenseType = LicenseProvider.getInstance().getLicenseType();

        // "TOPNAVBAR.HOME" under license "T" becomes "TOPNAVBAR.T.HOME". Calling this again on the
        // same datum inserts the license type again.
        String modifiedKeyName = String.join(".", "TOPNAVBAR", licenseType, paramName.substring(10)); // trim out "TOPNAVBAR." and prepend "TOPNAVBAR.<licenseType>."

        meTrackingDatum.setParamName(modifiedKeyName);
    }

    /**
     *
     * @param meTrackingDatum
     * @return The first login click data to be added into the DB
     */
    public Optional<ServerMETrackingInteractionData> getFirstLoginTopNavBarModuleClickDataToBeAdded(ServerMETrackingInteractionData meTrackingDatum) {

        Optional<ServerMETrackingInteractionData> interactionData = Optional.empty();

        try {
            String paramName = meTrackingDatum.getParamName();
            int count = meTrackingDatum.getCount();

            String licenseType = LicenseProvider.getInstance().getLicenseType();
            Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();

            // A first-login record is made only under a trial license, for the stored first user
            // whose LOGIN_COUNT is exactly "1".
            if (licenseType.equals("T") && isFirstUserAtFirstLogin(userID)) {
                String newKeyName = String.join(".", "TOPNAVBAR", "FL", paramName.substring(10)); // trim out "TOPNAVBAR."

                interactionData = Optional.of(new ServerMETrackingInteractionData.Builder().paramName(newKeyName).count(count).build()); // constructing new object
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting First Login Top Nav Bar Module Click Data", e);
        }

        return interactionData;
    }

    /**
     * @param userID
     * @return If first user logs in for the first time then returns true. else false
     */
    private boolean isFirstUserAtFirstLogin(Long userID) {
        try {
            Long firstUserID = DBUtil.getUVHValue("AaaUser:user_id:0");
            // If either ID is null, the result is false.
            if (userID != null && firstUserID != null && userID.equals(firstUserID)) {
                String loginCount = SyMUtil.getUserParameter(userID, "LOGIN_COUNT");
                return loginCount != null && loginCount.equals("1");
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while checking user first login", e);
        }

        return false;
    }
}
