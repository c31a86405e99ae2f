/*
 * Chooses the banner to show a user and records what the user did with banners. getBannerData
 * checks the global and per-user disable flags and demo mode, then picks the V2 or V1 action by
 * setup type, delegates to it and stores a per-user marker for the returned banner. Failures are
 * logged and counted under a numbered exception key rather than thrown, and a dummy BannerData is
 * returned instead of nothing. updateBannerAction filters which actions to persist, and
 * assistCustomer records "needAssist" only after posting succeeds.
 */
package com.me.ems.onpremise.productbanner.api.v2.service;

import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.onpremise.productbanner.api.v2.model.BannerData;
import com.me.ems.onpremise.productbanner.core.ProductBannerAction;
import com.me.ems.onpremise.productbanner.core.ProductBannerUtil;
import com.me.ems.onpremise.productbanner.core.ProductBannerV1Action;
import com.me.ems.onpremise.productbanner.core.ProductBannerV2Action;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProductBannerService
{
    private static final Logger logger = Logger.getLogger(ProductBannerService.class.getName());

    public BannerData getBannerData(final User user, boolean isRequestFromNotification)
    {
        Optional<BannerData> bannerData = Optional.empty();

        try
        {
            // Either the global or the user-level flag disables the banner; Boolean.parseBoolean
            // returns false for null, so an unset parameter leaves the banner enabled.
            boolean isBannerDisabled = Boolean.parseBoolean(SyMUtil.getSyMParameter("DISABLE_PRODUCT_BANNER"));
            isBannerDisabled = isBannerDisabled || Boolean.parseBoolean(SyMUtil.getUserParameter(user.getUserID(), "DISABLE_PRODUCT_BANNER"));
            boolean isV2Banner = false;

            if (isBannerDisabled || ApiFactoryProvider.getDemoUtilAPI().isDemoMode())
            {
                logger.log(Level.INFO, "Banner Disabled.");
            }
            else
            {
                ProductBannerAction productBannerAction = null;
                // A setup that qualifies for V2 never falls back to V1: if V2 is switched off it
                // returns the dummy at once, skipping the shown marker below.
                if (ProductBannerUtil.isSetupApplicableForV2Banner())
                {
                    if (!ProductBannerUtil.isV2BannerEnabled())
                    {
                        return BannerData.getDummyInstance();
                    }
                    isV2Banner = Boolean.TRUE;
                    productBannerAction = new ProductBannerV2Action(user, isRequestFromNotification);
                }
                else if (ProductBannerUtil.evaluateDefaultCriteria())
                {
                    productBannerAction = new ProductBannerV1Action(user, isRequestFromNotification);
                }
                // When neither V2 nor the default criteria apply, no action is built, bannerData
                // stays empty and the dummy is returned.
                if (productBannerAction != null)
                {
                    bannerData = productBannerAction.getBannerData();
                }
            }
            // Marker key example: V2 banner "b1" stores "V2_REVIEW_BANNER_SHOWN.b1" = "true"; a V1
            // banner stores "REVIEW_BANNER_SHOWN.b1".
            if (bannerData.isPresent())
            {
                String bannerID = bannerData.get().getBannerID();
                SyMUtil.updateUserParameter(
                        user.getUserID(),
                        (isV2Banner ? "V2_" : "").concat("REVIEW_BANNER_SHOWN").concat(".").concat(bannerID),
                        Boolean.TRUE.toString()
                );
            }
        }
        catch (APIException ex)
        {
            handleException("Exception while retrieving bannerData from server", ex);
        }
        catch (final SyMException e)
        {
            handleException("Exception while retrieving data from user params table", e);
        }
        catch (final Exception e)
        {
            handleException("Exception while retrieving banner data", e);
        }
        // If storing the marker throws after a banner was found, that banner is still returned,
        // since bannerData was already set.
        return bannerData.orElseGet(BannerData::getDummyInstance);
    }

    private void handleException(String errorMsg, final Exception ex)
    {
        logger.log(Level.SEVERE, errorMsg, ex);
        // The counter key is "EXCEPTIONS.101." plus the exception message, or "NULL_MSG" when the
        // message is null.
        errorMsg = ex.getMessage() == null ? "NULL_MSG" : ex.getMessage();
        String exceptionStr = "EXCEPTIONS".concat(".").concat("101").concat(".");
        ProductBannerUtil.incrementExceptionsCount(exceptionStr.concat(errorMsg));
    }

    public void updateBannerAction(String bannerID, String action, final User user, boolean fromNotification)
    {
        try
        {
            logger.log(Level.INFO, String.format("Updating status of v2 banner : %s to %s for loginID : %d from notification : %s", bannerID, action, user.getLoginID(), fromNotification));
            // Outside notifications only these three actions, compared case-insensitively, are
            // saved; any other action is dropped with no error. From a notification every action
            // passes.
            if (fromNotification || action.equalsIgnoreCase("doNotShow") || action.equalsIgnoreCase("needAssist") || action.equalsIgnoreCase("reviewed"))
            {
                // Unlike getBannerData, this picks V1 or V2 by setup alone and does not check
                // whether V2 banners are enabled.
                ProductBannerAction productBannerAction = ProductBannerUtil.isSetupApplicableForV2Banner()
                        ? new ProductBannerV2Action(user, fromNotification) : new ProductBannerV1Action(user, fromNotification);
                productBannerAction.updateActionData(bannerID, action);
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception occurred while updating banner status", ex);
            String errorMsg = ex.getMessage() == null ? "NULL_MSG" : ex.getMessage();
            // Counted under code 102, so update failures stay apart from retrieval failures (101).
            ProductBannerUtil.incrementExceptionsCount("EXCEPTIONS".concat(".").concat("102").concat(".").concat(errorMsg));
        }
    }

    public void assistCustomer(User user, String bannerID, String mailID) throws APIException
    {
        // An APIException from posting reaches the caller, while errors inside updateBannerAction
        // are logged and counted, not thrown.
        if (new ProductBannerUtil(user).postDataToCreator(bannerID, mailID))
        {
            updateBannerAction(bannerID, "needAssist", user, Boolean.FALSE);
        }
    }
}
