package com.me.ems.framework.common.api.v1.service;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * The promotion of advanced search shown to each user until the user dismisses it (user parameter
 * ADV_SEARCH_PROMOTION_REMOVED).
 */
public class AdvancedSearchService {

    static final String PROMOTION_REMOVED = "ADV_SEARCH_PROMOTION_REMOVED";

    private Long getCurrentUserId() {
        Long loginId = DMUserHandler.getLoginId();
        return loginId == null ? null : DMUserHandler.getUserID(loginId);
    }

    /** "isSearchPromotionRequired": true until the signed-in user has dismissed the promotion. */
    public Map<String, Boolean> isSearchPromotionRequired() throws APIException {
        Long userId = getCurrentUserId();
        if (userId == null) {
            throw new APIException(Response.Status.UNAUTHORIZED, "USER0005", "ems.rest.authentication.unauthorized");
        }
        Map<String, Boolean> promotion = new HashMap<>();
        promotion.put("isSearchPromotionRequired", !Boolean.parseBoolean(SyMUtil.getUserParameter(userId, PROMOTION_REMOVED)));
        return promotion;
    }

    /** Dismisses the promotion for the signed-in user; false when it was already dismissed or no one is signed in. */
    public boolean removeSearchPromotion() {
        Long userId = getCurrentUserId();
        if (userId == null || Boolean.parseBoolean(SyMUtil.getUserParameter(userId, PROMOTION_REMOVED))) {
            return false;
        }
        try {
            SyMUtil.updateUserParameter(userId, PROMOTION_REMOVED, "true");
        } catch (com.me.devicemanagement.framework.server.exception.SyMException ex) {
            return false;
        }
        return true;
    }
}
