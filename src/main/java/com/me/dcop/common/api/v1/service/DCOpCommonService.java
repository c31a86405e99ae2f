/*
 * Fetches live chat customer details from CustomerInfoUtil. Any exception, and also an empty
 * result, is logged and turned into a DCAPIException with INTERNAL_ERROR, so callers see only one
 * exception type.
 */
package com.me.dcop.common.api.v1.service;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.galderel.server.admin.CustomerInfoUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCOpCommonService {

    private static Logger logger = Logger.getLogger(DCOpCommonService.class.getName());

    public DCOpCommonService() {}
    public Map<String, Object> getCustomerInfoForLiveChat() throws DCAPIException {
        try {
            Map<String, Object> customerInfo = CustomerInfoUtil.getInstance().customerInfoForLiveChat();
            // An empty map counts as a failure; because it is thrown inside the try, the first
            // catch logs it and rethrows it unchanged.
            if (customerInfo.isEmpty()) {
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "An error occurred while fetching customerInfo", new String[0]);
            }
            return customerInfo;
        } catch (DCAPIException apiEx) {
            logger.log(Level.SEVERE, "Exception while fetching customerInfo for salesIQ widget ", apiEx);
            throw apiEx;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching customerInfo for salesIQ widget ", ex);
            // Other exceptions are wrapped, and only their message is kept.
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, ex.getMessage(), new String[0]);
        }
    }
}
