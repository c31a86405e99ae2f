package com.me.ems.framework.securitysettings.api.v1.service;

import com.me.devicemanagement.framework.server.authentication.AuthUtilAccessAPI;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.ProductClassLoader;
import com.me.ems.framework.securitysettings.api.core.SecuritySettingsAPI;
import com.me.ems.framework.securitysettings.api.core.SecuritySettingsService;
import com.me.ems.framework.securitysettings.api.v1.model.SecuritySettingsModel;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.HashMap;
import java.util.Map;

/**
 * The security settings of a customer as the product's SecuritySettingsAPI (the class the product
 * names for EMS_SECURITYSETTINGS_API_CLASS) reports them: the basic and advanced settings, the
 * extra values and advice, and the share of secure settings, overall and of each kind, as a Long
 * percentage of the settings' scores (0 where a kind has no score).
 */
public class SecuritySettingsServiceImpl implements SecuritySettingsService {

    public static SecuritySettingsAPI getSecuritySettingsAPI() throws Exception {
        return (SecuritySettingsAPI) Class.forName(ProductClassLoader.getSingleImplProductClass("EMS_SECURITYSETTINGS_API_CLASS"))
                .getDeclaredConstructor().newInstance();
    }

    @Override
    public Map getSecuritySettingsDetails(Long customerId) throws Exception {
        SecuritySettingsModel model = new SecuritySettingsModel();
        model.setCustomerId(customerId);
        model.setUser(getSignedInUser());
        SecuritySettingsAPI securitySettingsAPI = getSecuritySettingsAPI();
        securitySettingsAPI.setSecuritySettings(model);
        securitySettingsAPI.setSecurityAlertDetails(model);
        securitySettingsAPI.setSecurityRedirectionDetails(model);
        Map<String, Object> details = new HashMap<>();
        details.put("basicSecuritySettingsDetails", model.getBasicSettings());
        details.put("advancedSecuritySettingsDetails", model.getAdvancedSettings());
        details.put("extraValues", model.getExtraVal());
        details.put("securityAdviceNotifications", model.getSecurityAdviceNotifications());
        details.put("redirectionNeed", model.isRedirectionNeed());
        details.put("securityIconNeed", model.isSecurityIconNeed());
        details.put("securityMsgNeed", model.isSecurityMsgNeed());
        details.put("basicSettingsSecurePercentage", percentage(model.getBasicSettingSecureScore(), model.getBasicSettingTotalScore()));
        details.put("advancedSettingsSecurePercentage", percentage(model.getAdvancedSettingSecureScore(), model.getAdvancedSettingTotalScore()));
        details.put("securePercentage", percentage(model.getBasicSettingSecureScore() + model.getAdvancedSettingSecureScore(),
                model.getBasicSettingTotalScore() + model.getAdvancedSettingTotalScore()));
        return details;
    }

    /** The user signed in on this request (the settings a user may act on are worked out for that user); null when none is. */
    private static User getSignedInUser() {
        AuthUtilAccessAPI authUtil = ApiFactoryProvider.getAuthUtilAccessAPI();
        Long loginID = authUtil == null ? null : authUtil.getLoginID();
        if (loginID == null) {
            return null;
        }
        User user = new User();
        user.setLoginID(loginID);
        user.setUserID(authUtil.getUserID());
        user.setName(authUtil.getLoginName());
        return user;
    }

    static Long percentage(double secureScore, double totalScore) {
        return totalScore <= 0 ? 0L : Math.round(secureScore * 100 / totalScore);
    }
}
