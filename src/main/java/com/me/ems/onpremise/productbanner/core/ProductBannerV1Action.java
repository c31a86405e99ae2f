/*
 * Picks the first applicable banner from the "banners" list, turns it into banner data for the
 * user, and records what the user does with it. getBannerData filters the list held in the
 * inherited productBannerFromCRS map, sets a fixed title and the show flag, then rebuilds the
 * action buttons. The set of buttons depends on whether the request came from a notification.
 * updateActionData maps a clicked action name to a stored per-user status through
 * ProductBannerUtil and bumps usage counters.
 */
package com.me.ems.onpremise.productbanner.core;

import com.me.devicemanagement.framework.server.notification.ActionData;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.onpremise.productbanner.api.v2.model.BannerData;
import com.me.ems.onpremise.productbanner.api.v2.model.BannerMeta;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class ProductBannerV1Action extends ProductBannerAction {


    public ProductBannerV1Action(final User user, final boolean fromNotification) {
        super(user, fromNotification);
    }

    @Override
    public Optional<BannerData> getBannerData() throws APIException {

        // A missing "banners" entry means no banner rather than an error.
        final List<BannerMeta> bannerMetaList = productBannerFromCRS.get("banners");
        if (bannerMetaList == null) {
            return Optional.empty();
        }
        final ProductBannerUtil productBannerUtil = new ProductBannerUtil(user);
        // The filters run in order and stop at the first one that rejects a banner. findFirst
        // returns the first banner in list order that passes scope, time window and conditions and
        // that this user has not closed, so list order sets priority.
        final Optional<BannerMeta> bannerMeta = bannerMetaList.stream().filter(productBannerUtil::scopeEvaluation).filter(productBannerUtil::timeEvaluation).filter(productBannerUtil::evaluateConditions).filter(meta -> !productBannerUtil.isBannerClosed(meta.getBannerBuilder().getBannerID(), Boolean.FALSE)).findFirst();
        return bannerMeta.map(this::getBannerData);
    }

    private BannerData getBannerData(final BannerMeta bannerMeta) {

        final BannerData.Builder builder = bannerMeta.getBannerBuilder();
        builder.title("Review");
        new ProductBannerUtil(user).setShowBannerBasedOnNotificationPresence(builder);
        buildActionData(builder);
        return builder.build();
    }

    private void buildActionData(final BannerData.Builder builder) {
        // Clearing first makes the list hold only the actions added below, whatever the builder
        // carried before.
        builder.getActionData().clear();

        builder.addActionData(new ActionData.Builder().name("reviewNow").displayName("Review Now")
                .url(builder.getUrl()).build());
        // Remind later is offered only on notification requests.
        if (isRequestFromNotification) {
            builder.addActionData(new ActionData.Builder().name("remindLater").displayName("Remind me Later").build());
        }
        try {
            final ProductBannerUtil util = new ProductBannerUtil(user);
            // Outside notifications, Already Reviewed is always shown; from a notification it also
            // needs showOptions to allow it for this banner.
            if (!isRequestFromNotification || util.showOptions(builder.getBannerID())) {
                builder.addActionData(new ActionData.Builder().name("reviewed").displayName("Already Reviewed?").build());
            }
            if (util.showOptions(builder.getBannerID())) {
                builder.addActionData(new ActionData.Builder().name("doNotShow").displayName("Don't Show this again").build());
            }
        } catch (Exception e) {
            // Any failure from the util calls leaves as an unchecked exception, since this method
            // declares none.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void updateActionData(final String bannerId, final String status) throws APIException {
        try {
            logger.log(Level.INFO, String.format("Updating status of v1 banner : %s to %s for loginID : %s", bannerId, status, user.getLoginID()));
            final ProductBannerUtil util = new ProductBannerUtil(user);
            // close, remindLater and reviewNow all push the banner 30 days ahead (30 × 86,400,000
            // = 2,592,000,000 ms from now), while doNotShow and reviewed store the current time
            // instead.
            switch (status) {
                case "doNotShow":
                    util.doNotShowAgainForUser(bannerId, System.currentTimeMillis());
                    METrackerUtil.incrementMETrackParams("DO_NOT_SHOW".concat(".").concat(bannerId));
                    break;
                case "remindLater":
                    util.remindMeLater(bannerId, System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30));
                    METrackerUtil.incrementMETrackParams("REMIND_LATER".concat(".").concat(bannerId));
                    break;
                case "close":
                    util.remindMeLater(bannerId, System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30));
                    METrackerUtil.incrementMETrackParams("FIRST_CLOSE".concat(".").concat(bannerId));
                    break;
                case "reviewed":
                    util.reviewed(bannerId, System.currentTimeMillis());
                    METrackerUtil.incrementMETrackParams("REVIEWED".concat(".").concat(bannerId));
                    break;
                case "reviewNow":
                    util.remindMeLater(bannerId, System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30));
                    break;
                default:
                    // An unknown status ends here, so the click counter below is bumped only for
                    // recognized statuses.
                    throw new APIException("IAM0003");
            }
            METrackerUtil.incrementMETrackParams("CLICK_COUNT".concat(".").concat(bannerId));
        }catch (final APIException apiEx){
            // Rethrown untouched so the unknown-status error is not rewrapped as the generic one
            // below.
            throw apiEx;
        }
        catch (final Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while updating banner status", ex);
            throw new APIException("GENERIC0002", ex.getMessage());
        }
    }
}
