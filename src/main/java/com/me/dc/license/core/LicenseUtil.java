/*
 * Builds the localized evaluation-period maps that LicenseServiceImpl returns, and also provides
 * store-URL and tab helpers. Both builders set isDemoMode to false and pick a message by days
 * left: above 20, from 2 to 20, or 1 and below. The MSP builder adds a quote button only for
 * admin-role logins. The enterprise builder always adds a button, whose URL switches from the
 * quote template to the edition comparison template at 20 days or fewer. SAS deployments use the
 * relative subscription path instead of a resolved template.
 */
package com.me.dc.license.core;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.common.ProductUrlLoader;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.server.quicklaunch.core.QuickLaunchUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class LicenseUtil {

    private static Logger logger = Logger.getLogger("LicenseLogger");
    /**
     * Map keys that TrialExpiryNotificationImpl reads back when it builds its notification.
     */
    public static final String IS_DEMO_MODE = "isDemoMode";
    public static final String PRICE_QUOTE_MSG = "priceQuoteMsg";
    public static final String PRICE_QUOTE_URL = "priceQuoteURL";
    public static final String EVAL_MSG = "evalMsg";

    public static Map<String, Object> mspEvaluationDetails(long evalDays) throws Exception {
        Map<String, Object> detailsMap = new HashMap<>(6);
        String url;
        detailsMap.put(IS_DEMO_MODE, false);
        Map<String, String> productProperties = SyMUtil.getProductLoaderProperties();
        // The quote URL is resolved even for non-admin logins; it is simply not stored for them.
        // Its template tokens are passed to replacePlaceHolders together with the product loader
        // properties and a reluctant pattern that matches each {name} token.
        url = CustomerInfoUtil.isSAS() ? "/webclient#/uems/admin/subscription" : QuickLaunchUtil.replacePlaceHolders("{get_quote}?p={trackingcode}&did={did}&bn={buildnumber}&id={it}&lt1={licenseType}&pt={productType}&som={som}&lang={lang}&mdm={mdm}&supportType={supportType}", productProperties, Pattern.compile("\\{(.*?)}"));
        Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        if (DMUserHandler.isUserInAdminRole(loginId)) {
            detailsMap.put(PRICE_QUOTE_MSG, I18N.getMsg("desktopcentral.common.get_qoute"));
            detailsMap.put(PRICE_QUOTE_URL, url);
        }
        // Example: 21 days gives the enjoy-your-trial message, 20 or 2 gives the trial-edition
        // message with the count, and 1, 0 or a negative count give the one-more-day message.
        if (evalDays > 20) {
            detailsMap.put(EVAL_MSG, I18N.getMsg("dc.license.subscription.enjoy_your_trial", evalDays));
        } else if (evalDays > 1) {
            detailsMap.put(EVAL_MSG, I18N.getMsg("dm.mdmod.subscription.trial_edition", evalDays));
        } else {
            detailsMap.put(EVAL_MSG, I18N.getMsg("dm.mdmod.subscription.trial_edition_one_more_day"));
        }
        return detailsMap;
    }

    public static Map<String, Object> enterpriseEvaluationDetails(long evalDays) throws Exception {
        Map<String, Object> detailsMap = new HashMap<>(6);
        String buttonMsg;
        String url;
        detailsMap.put(IS_DEMO_MODE, false);
        Map<String, String> productProperties = SyMUtil.getProductLoaderProperties();
        // Uses the same day bands as the MSP builder but has no admin check, so every caller gets
        // a price-quote message and URL.
        if (evalDays > 20) {
            detailsMap.put(EVAL_MSG, CustomerInfoUtil.isOSDProduct() ? I18N.getMsg("dc.license.subscription.explore_osd", evalDays) : I18N.getMsg("dc.license.subscription.explore_desktop_central", evalDays));
            detailsMap.put(PRICE_QUOTE_MSG,  I18N.getMsg("desktopcentral.common.get_qoute"));
            url = CustomerInfoUtil.isSAS() ? "/webclient#/uems/admin/subscription" : QuickLaunchUtil.replacePlaceHolders("{get_quote}?p={trackingcode}&did={did}&bn={buildnumber}&id={it}&lt1={licenseType}&pt={productType}&som={som}&lang={lang}&mdm={mdm}&supportType={supportType}", productProperties, Pattern.compile("\\{(.*?)}"));
            detailsMap.put(PRICE_QUOTE_URL, url);
        } else if (evalDays > 1) {
            detailsMap.put(EVAL_MSG, I18N.getMsg("dm.mdmod.subscription.trial_edition", evalDays));
            // For 20 days or fewer, SAS shows the get-quote label and other deployments show
            // explore-editions. The URL template then carries only the tracking code and did
            // tokens.
            buttonMsg = CustomerInfoUtil.isSAS() ? I18N.getMsg("desktopcentral.common.get_qoute") : I18N.getMsg("dc.license.subscription.explore_editions");
            detailsMap.put(PRICE_QUOTE_MSG, buttonMsg);
            url = CustomerInfoUtil.isSAS() ? "/webclient#/uems/admin/subscription" : QuickLaunchUtil.replacePlaceHolders("{edition_comparison_matrix}?p={trackingcode}&did={did}", productProperties, Pattern.compile("\\{(.*?)}"));
            detailsMap.put(PRICE_QUOTE_URL, url);
        } else {
            // Identical to the 2–20 band except that it uses the one-more-day message.
            detailsMap.put(EVAL_MSG, I18N.getMsg("dm.mdmod.subscription.trial_edition_one_more_day"));
            buttonMsg = CustomerInfoUtil.isSAS() ? I18N.getMsg("desktopcentral.common.get_qoute") : I18N.getMsg("dc.license.subscription.explore_editions");
            detailsMap.put(PRICE_QUOTE_MSG, buttonMsg);
            url = CustomerInfoUtil.isSAS() ? "/webclient#/uems/admin/subscription" : QuickLaunchUtil.replacePlaceHolders("{edition_comparison_matrix}?p={trackingcode}&did={did}", productProperties, Pattern.compile("\\{(.*?)}"));
            detailsMap.put(PRICE_QUOTE_URL, url);
        }
        return detailsMap;
    }

    /**
     * For non-SAS, returns the localized store_url value with ?did= and the getDIDValue result
     * appended. If the first lookup throws, the empty default is returned; if only getDIDValue
     * throws, the URL comes back without the did parameter. For SAS, returns the server URL joined
     * to the subscription path.
     */
    public String getStoreUrl() {
        String storeUrl = "";
        if (!CustomerInfoUtil.isSAS()) {
            try {
                storeUrl = I18N.getMsg(ProductUrlLoader.getInstance().getValue("store_url"));
                storeUrl = storeUrl + "?did=" + com.adventnet.sym.server.util.SyMUtil.getDIDValue();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in getStoreUrl() ", e);
            }
        } else {
            storeUrl = ApiFactoryProvider.getUtilAccessAPI().getServerURL() + "/webclient#/uems/admin/subscription";
        }
        return storeUrl;
    }

    /**
     * Both tab checks pass straight through to the DC util access API; isOfferTabApplicable reads
     * isTabApplicableToDisplay.
     */
    public boolean isLicenseTabsApplicable() {
        return DCApiFactoryProvider.getDCUtilAccessAPI().isLicenseTabsApplicable();
    }
    public boolean isOfferTabApplicable() {
        return DCApiFactoryProvider.getDCUtilAccessAPI().isTabApplicableToDisplay();
    }
}
