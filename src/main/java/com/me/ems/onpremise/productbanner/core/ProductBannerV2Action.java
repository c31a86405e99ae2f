/*
 * Selects a review banner from the "LargeNetworkBanners" list for the user and records the user's
 * response to it. getBannerData filters the candidates, sets a fixed title and the show flag, and
 * calls buildActionData. buildActionData reads per-banner applicable actions from
 * ProductBannerUtil to choose between an assistance variant and a review variant, each with its
 * own link and message. getUrlWithReqParams appends review, product and banner parameters to the
 * intermediate page link. updateActionData stores each response as a banner status with a
 * timestamp or a next-show time and updates usage counters.
 */
package com.me.ems.onpremise.productbanner.core;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.notification.ActionData;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.onpremise.productbanner.api.v2.model.BannerData;
import com.me.ems.onpremise.productbanner.api.v2.model.BannerMeta;

import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class ProductBannerV2Action extends ProductBannerAction {



    public ProductBannerV2Action(final User user, final boolean fromNotification) {
        super(user, fromNotification);
    }

    @Override
    public Optional<BannerData> getBannerData() throws APIException {

        // An absent key yields an empty result rather than an error.
        final Optional<List<BannerMeta>> bannerMetaList = Optional.ofNullable(productBannerFromCRS.get("LargeNetworkBanners"));
        final ProductBannerUtil productBannerUtil = new ProductBannerUtil(user);
        if (bannerMetaList.isPresent()) {
            // Unlike the v1 list, candidates are also filtered by evaluateUser and there is no
            // closed-banner filter. The first banner in list order that passes all four checks
            // wins.
            Optional<BannerMeta> bannerMeta = bannerMetaList.get().stream().filter(productBannerUtil::scopeEvaluation).filter(productBannerUtil::timeEvaluation)
                    .filter(productBannerUtil::evaluateUser)
                    .filter(productBannerUtil::evaluateConditions).findFirst();
            return bannerMeta.map(this::getBannerData);

        }
        return Optional.empty();
    }

    private BannerData getBannerData(final BannerMeta bannerMeta) {

        final BannerData.Builder builder = bannerMeta.getBannerBuilder();
        builder.title("Review & Claim");
        new ProductBannerUtil(user).setShowBannerBasedOnNotificationPresence(builder);
        // buildActionData sets the link, message and actions on the builder it obtains from the
        // same meta.
        buildActionData(bannerMeta);
        return builder.build();
    }

    private String getUrlWithReqParams(final String bannerName, String url) {
        try {
            new ProductBannerUtil(user);
            final String reviewID = ProductBannerUtil.getOrGenerateReviewID(user.getUserID());
            String productName = LicenseProvider.getInstance().getProductName();
            // For one specific product name, a different product name is reported when
            // vulnerability support is enabled.
            if (productName.equalsIgnoreCase("ManageEngine Patch Manager Plus") && CustomerInfoUtil.isVulnerabilityEnabled()) {
                productName = "ManageEngine Vulnerability Manager Plus";
            }
            // Parameters are joined with "&", so the incoming URL is expected to already carry a
            // query string; each value is URL-encoded.
            url = url + "&review_id=" + DMIAMEncoder.encodeURL(reviewID) + "&product_name=" + DMIAMEncoder.encodeURL(productName) + "&banner_name=" + DMIAMEncoder.encodeURL(bannerName);
        } catch (Exception ex) {
            // On any failure the link is returned unchanged, because url is only reassigned after
            // every value has been built and encoded.
            logger.log(Level.INFO, "Exception while getting intermediate page url ... ", ex);
        }
        return url;
    }


    public void buildActionData(final BannerMeta bannerMeta) {
        final BannerData.Builder builder = bannerMeta.getBannerBuilder();
        final Properties properties = new ProductBannerUtil(user).applicableActions(builder.getBannerID());
        builder.getActionData().clear();

        builder.addActionData(new ActionData.Builder().name("doNotShow").displayName("Do not Show again").build());
        // A missing key gives null, which parseBoolean treats as false, so an action stays off
        // unless the properties hold "true".
        final boolean addRemindLater = Boolean.parseBoolean((String) properties.get("remindLater"));
        if (isRequestFromNotification && addRemindLater) {
            builder.addActionData(new ActionData.Builder().name("remindLater").displayName("Maybe Later")
                    .build());
        }
        final boolean addNeedAssistance = Boolean.parseBoolean((String) properties.get("needAssist"));
        String displayName;
        String url;
        // The assistance variant links straight to the review platform with the assistance
        // message. Otherwise the link is the intermediate page carrying the review parameters,
        // shown with the notification message.
        if (addNeedAssistance) {
            displayName = "Claim your gift card";
            url = bannerMeta.getReviewPlatformUrl();
            builder.url(url).message(bannerMeta.getReviewAssistanceMsg()).addActionData(new ActionData.Builder().name("needAssist").displayName("Need Assistance?").build());
        } else {
            url = getUrlWithReqParams(builder.getBannerID(), bannerMeta.getIntermediatePageUrl());
            builder.url(url).message(bannerMeta.getReviewNotificationMsg());
            displayName = "Review Now!";
        }
        // The main button is always added last and reuses the link just set on the banner.
        builder.addActionData(new ActionData.Builder().name("reviewNow")
                .displayName(displayName)
                .url(url).build());
    }

    @Override
    public void updateActionData(final String bannerId, final String status) throws APIException {
        try {
            logger.log(Level.INFO, String.format("Updating status of v2 banner : %s to %s for loginID : %s", bannerId, status, user.getLoginID()));
            final ProductBannerUtil util = new ProductBannerUtil(user);
            switch (status) {
                case "doNotShow":
                    // doNotShow and needAssist record the current time in the fourth argument,
                    // while remindLater and reviewNow set the fifth argument to a future time
                    // instead.
                    util.addOrUpdateBannerStatus(bannerId, status, 0, System.currentTimeMillis(), 0);
                    METrackerUtil.incrementMETrackParams("V2_".concat("DO_NOT_SHOW".concat(".").concat(bannerId)));
                    break;
                case "remindLater":
                    util.addOrUpdateBannerStatus(bannerId, status, 0, 0,
                            System.currentTimeMillis() + TimeUnit.DAYS.toMillis(ProductBannerUtil.reviewStatusTimeInterval.get("REMIND_LATER").intValue()));
                    METrackerUtil.incrementMETrackParams("V2_".concat("REMIND_LATER".concat(".").concat(bannerId)));
                    break;
                case "reviewNow":
                    util.addOrUpdateBannerStatus(bannerId, status, 0, 0,
                            System.currentTimeMillis() + TimeUnit.DAYS.toMillis(ProductBannerUtil.reviewStatusTimeInterval.get("REVIEW_STARTED").intValue()));
                    // reviewNow is counted under OPEN rather than under its own name.
                    METrackerUtil.incrementMETrackParams("V2_".concat("OPEN".concat(".").concat(bannerId)));
                    break;
                case "needAssist":
                    util.addOrUpdateBannerStatus(bannerId, status, 0, System.currentTimeMillis(), 0);
                    METrackerUtil.incrementMETrackParams("V2_".concat("BANNER_ASSIST".concat(".").concat(bannerId)));
                    break;
                default:
                    throw new APIException("IAM0003");
            }
            // Reached only for recognized statuses, since unknown ones throw first.
            METrackerUtil.incrementMETrackParams("V2_".concat("CLICK_COUNT".concat(".").concat(bannerId)));
            // The per-banner click count stored through ProductBannerUtil grows only for
            // notification requests, while the counter above grows for every recognized click.
            if (isRequestFromNotification) {
                new ProductBannerUtil(user).increaseClickCount(bannerId);
            }
        } catch (final APIException ex) {
            throw ex;
        } catch (final Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while updating v2 banner status", ex);
            throw new APIException("GENERIC0002", ex.getMessage());
        }
    }
}
