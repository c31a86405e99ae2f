/*
 * Turns the evaluation-details map into a closable INFO notification during the trial, and scales
 * its priority and repeat interval by the evaluation days left. getNotificationData calls
 * LicenseServiceImpl and acts only on a non-empty map whose isDemoMode is false. Non-admin users
 * on an MSP server get a message-only notification, and everyone else gets buy-now and get-quote
 * actions. getPriority and getFrequency each read the day count fresh from LicenseProvider on
 * every call.
 */
package com.me.dc.license.core;

import com.adventnet.i18n.I18N;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.license.api.v1.service.LicenseServiceImpl;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.notification.ActionData;
import com.me.devicemanagement.framework.server.notification.NotificationData;
import com.me.devicemanagement.framework.server.notification.NotificationListener;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.server.notification.core.NotificationMeta;
import com.me.ems.framework.server.quicklaunch.core.QuickLaunchUtil;
import com.me.ems.framework.uac.api.v1.model.User;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class TrialExpiryNotificationImpl extends NotificationListener {

    private static final Logger LOGGER = Logger.getLogger(TrialExpiryNotificationImpl.class.getName());

    /**
     * Passes the listener name, base priority and optional frequency directly to
     * NotificationListener.
     */
    public TrialExpiryNotificationImpl(String listenerName, NotificationMeta.PriorityType priority, Optional<Duration> frequency) {
        super(listenerName, priority, frequency);
    }

    @Override
    public Optional<NotificationData> getNotificationData(User user) {
        try {
            LicenseServiceImpl licenseService = new LicenseServiceImpl();
            Map<String, Object> detailsMap = licenseService.getEvaluationDetails();
            // Empty maps (OEM-migrated builds, or neither type "T" nor demo mode) and demo-mode
            // maps produce no notification. A map without isDemoMode also fails this check,
            // because only a stored false matches.
            if (!detailsMap.isEmpty() && Boolean.FALSE.equals(detailsMap.get("isDemoMode"))) {
                String priceQuoteMsg = (String) detailsMap.get(LicenseUtil.PRICE_QUOTE_MSG);
                String priceQuoteUrl = (String) detailsMap.get(LicenseUtil.PRICE_QUOTE_URL);
                String buyNowMsg = I18N.getMsg("desktopcentral.common.buy_now");
                boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
                Map<String, String> quickLinkKeywordMap = SyMUtil.getProductLoaderProperties();
                // The buy-now link is the {store_url} token resolved against the product loader
                // properties, and OEM-migrated builds blank it out.
                String buyNowUrl = QuickLaunchUtil.replacePlaceHolders("{store_url}", quickLinkKeywordMap,
                        Pattern.compile("\\{(.*?)}"));
                if (SyMUtil.isOEMMigratedBuild()) {
                    buyNowUrl = "";
                }
                // Non-admin users on an MSP server see only the evaluation message, with no
                // purchase actions.
                if (!user.isAdminUser() && isMSP) {
                    return Optional.of(new NotificationData.Builder()
                        .name(this.getListenerName())
                        .type(NotificationData.NotificationType.INFO)
                        .isClosable(Boolean.TRUE)
                        .message(String.valueOf(detailsMap.get(LicenseUtil.EVAL_MSG)))
                        .build());
                }
                ActionData buyNow = new ActionData.Builder()
                    .name("buyNow")
                    .displayName(buyNowMsg)
                    .url(buyNowUrl)
                    .build();
                // The label and URL are read from the map as LicenseUtil stored them; the
                // enterprise builder always stores both.
                ActionData getQuote = new ActionData.Builder()
                    .name("getQuote")
                    .displayName(priceQuoteMsg)
                    .url(priceQuoteUrl)
                    .build();
                return Optional.of(new NotificationData.Builder()
                    .name(this.getListenerName())
                    .type(NotificationData.NotificationType.INFO)
                    .isClosable(Boolean.TRUE)
                    .message(String.valueOf(detailsMap.get(LicenseUtil.EVAL_MSG)))
                    .addActionData(buyNow)
                    .addActionData(getQuote)
                    .build());
            }
        } catch (DCAPIException e) {
            // Only DCAPIException is caught. Because getEvaluationDetails wraps all its failures
            // in one, a failed lookup is logged here and falls through to the empty Optional.
            LOGGER.log(Level.SEVERE, "Exception occurred in TrialExpiryNotificationImpl.start()", e);
        }
        return Optional.empty();
    }

    @Override
    public NotificationMeta.PriorityType getPriority() {
        LicenseProvider licenseProvider = LicenseProvider.getInstance();
        long evalDays = licenseProvider.getEvaluationDays();
        // Example: 9 days left is HIGH, 10 through 19 is MEDIUM, and 20 or more is LOW.
        if (evalDays < 10) {
            return NotificationMeta.PriorityType.HIGH;
        } else if (evalDays < 20) {
            return NotificationMeta.PriorityType.MEDIUM;
        } else {
            return NotificationMeta.PriorityType.LOW;
        }
    }

    @Override
    public Duration getFrequency(User user) {
        LicenseProvider licenseProvider = LicenseProvider.getInstance();
        long evalDays = licenseProvider.getEvaluationDays();
        // Example: 5 days left repeats daily, 6 through 10 every five days, and 11 or more every
        // ten days. The user argument is not consulted.
        if (evalDays < 6) {
            return Duration.ofDays(1);
        } else if (evalDays < 11) {
            return Duration.ofDays(5);
        } else {
            return Duration.ofDays(10);
        }
    }
}
