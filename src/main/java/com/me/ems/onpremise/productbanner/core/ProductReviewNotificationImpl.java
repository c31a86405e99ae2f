/*
 * Exposes the product review banner as an in-app notification for a user. getNotificationData
 * turns banner data from ProductBannerService into a custom notification, and getFrequency takes
 * its repeat interval from ProductBannerUtil for that user. handleNotificationAction sends the
 * user's response to the notification back to the service as a banner action.
 */
package com.me.ems.onpremise.productbanner.core;

import com.me.devicemanagement.framework.server.notification.NotificationData;
import com.me.devicemanagement.framework.server.notification.NotificationListener;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.server.notification.core.NotificationMeta;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.onpremise.productbanner.api.v2.model.BannerData;
import com.me.ems.onpremise.productbanner.api.v2.service.ProductBannerService;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProductReviewNotificationImpl extends NotificationListener {
    private static final Logger LOGGER = Logger.getLogger(ProductReviewNotificationImpl.class.getName());

    public ProductReviewNotificationImpl(String listenerName,NotificationMeta.PriorityType priority,Optional<Duration> frequency) {
		super(listenerName,priority,frequency);
    }
    @Override
    public Optional<NotificationData> getNotificationData(User dcUser)
    {
        try
        {
            BannerData bannerData = new ProductBannerService().getBannerData(dcUser, true);
            // A notification is built only when the banner has an ID and its show flag is false;
            // the user cannot close it, and the banner ID, images and colour go along as
            // additional data so that a later action can identify the banner.
            if (bannerData.getBannerID() != null && !bannerData.isShowBanner()) {
                return Optional.of(new NotificationData.Builder().name(getListenerName()).title(bannerData.getTitle()).type(NotificationData.NotificationType.CUSTOM).isClosable(Boolean.FALSE).message(bannerData.getMessage()).actionData(bannerData.getActionData()).addAdditionalData("bannerID", bannerData.getBannerID()).addAdditionalData("backgroundImage", bannerData.getBackgroundImage()).addAdditionalData("platformImage", bannerData.getPlatformImage()).addAdditionalData("backgroundColor", bannerData.getBackgroundColor()).build());

            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred in ProductReviewNotificationImpl.start()", e);
        }
        // Reached when no banner qualifies or loading failed, so callers get an empty result
        // instead of an exception.
        return Optional.empty();

    }

    @Override
    public Duration getFrequency(User user) {
        return new ProductBannerUtil(user).getDurationForNotificationListener();
    }

    @Override
    public void handleNotificationAction(User user, Map<String, Object> actionData) throws APIException {
        // The client sends the banner ID under the templateID key; a missing ID is rejected with
        // an APIException before any update, while a missing action is passed on as null.
        String bannerID = (String) actionData.get("templateID");
        String action = (String) actionData.get("action");
        if(bannerID==null)
        {
            LOGGER.log(Level.SEVERE,"bannerID is not sent in request for productReview Notification");
            throw new APIException("IAM0003");
        }
        new ProductBannerService().updateBannerAction(bannerID, action, user, Boolean.TRUE);
    }

}
