/*
 * Product hook that supplies the last-resort banner and decides whether banners are shown at all.
 */
package com.me.ems.onpremise.server.HeaderBanner.factory;

import com.me.ems.framework.uac.api.v1.model.User;

import java.util.Map;

public interface HeaderBannerServiceAPI {

    Map<String, Object> getProductSpecificHeaderBannerDetail(User user) throws Exception;

    boolean isHeaderBannerApplicable();

}
