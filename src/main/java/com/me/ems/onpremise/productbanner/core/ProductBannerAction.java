/*
 * Base class for banner actions: it keeps the requesting user and notification flag and declares
 * getBannerData and updateActionData for subclasses to implement. A static map of banner metadata
 * lists, keyed by string, is loaded from product-banner.json when the class initializes and is
 * shared by every subclass. readProductBannerJsonFromCRS may be called again to reload it.
 */
package com.me.ems.onpremise.productbanner.core;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.onpremise.productbanner.api.v2.model.BannerData;
import com.me.ems.onpremise.productbanner.api.v2.model.BannerMeta;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ProductBannerAction
{

    protected static final Logger logger = Logger.getLogger(ProductBannerAction.class.getName());

    protected User user;
    
    protected boolean isRequestFromNotification;

    /**
     * Static, so one copy serves all instances; its contents change only on a successful read.
     */
    protected static final Map<String, List<BannerMeta>> productBannerFromCRS = new HashMap<>();

    static {
        if(productBannerFromCRS.isEmpty())
        {
            // Runs once, on first use of the class; if the file is missing or unreadable the map
            // stays empty until the read method is called again.
            readProductBannerJsonFromCRS(ProductBannerUtil.getProductReviewFilePath("product-banner.json"));
        }
    }

    public ProductBannerAction(User user, boolean isRequestFromNotification)
    {
        this.user = user;
        this.isRequestFromNotification = isRequestFromNotification;
    }

    public abstract Optional<BannerData> getBannerData() throws APIException;

    public abstract void updateActionData(String bannerID,String action) throws APIException;
    
    public static void readProductBannerJsonFromCRS(Path productBannerJsonFilePath)
    {
        try
        {
            // A missing file is logged and the current map contents are kept unchanged.
            if(!productBannerJsonFilePath.toFile().exists())
            {
                logger.log(Level.SEVERE, "File not found : product-banner.json");
                return;
            }
            // Unknown JSON fields are skipped rather than failing the whole read.
            final ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, Boolean.FALSE);
            Map<String, List<BannerMeta>> productBannerJson = objectMapper.reader().forType(new TypeReference<Map<String, List<BannerMeta>>>(){}).readValue(productBannerJsonFilePath.toFile());
            // Cleared only after parsing succeeds, so a failed read keeps the previous entries.
            productBannerFromCRS.clear();
            productBannerFromCRS.putAll(productBannerJson);
        }
        catch (IOException ex)
        {
            logger.log(Level.SEVERE, String.format("Exception while reading %s using ObjectMapper",  "product-banner.json"), ex);
            // Read failures are counted under code 104 with the exception message appended.
            ProductBannerUtil.incrementExceptionsCount("EXCEPTIONS".concat(".").concat("104").concat(".").concat(ex.getMessage()));
        }
    }
}
