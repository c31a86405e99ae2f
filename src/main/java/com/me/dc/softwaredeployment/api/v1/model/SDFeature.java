/*
 * Describes one feature notice: a name, an upgrade parameter, a title, a message, a route and the
 * roles required to see it. getSDFeatureAsMap turns it into a map for one user. Whether that user
 * is shown the notice is worked out per call, from their roles and then a lookup in
 * SDFeatureNotificationUtil.
 */
package com.me.dc.softwaredeployment.api.v1.model;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.softwaredeployment.api.v1.util.SDFeatureNotificationUtil;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.HashMap;
import java.util.Map;

public class SDFeature {
    private final String featureName;
    private final String featureUpgradeParam;
    private final String title;
    private final String message;
    private final String route;
    /**
     * The constructor keeps the caller's array reference, so later changes to that array change
     * the roles checked.
     */
    private final String[] roles;

    public SDFeature(String featureName, String featureUpgradeParam, String title, String message, String route, String[] roles) {
        this.featureName = featureName;
        this.featureUpgradeParam = featureUpgradeParam;
        this.title = title;
        this.message = message;
        this.route = route;
        this.roles = roles;
    }

    /**
     * The user must hold every listed role; one missing role gives false without the lookup. An
     * empty roles array goes straight to the lookup.
     */
    private boolean isShowNotification(DCUser dcUser) throws DCAPIException {
        for (String role : this.roles) {
            if(!dcUser.isUserInRole(role)){
                return false;
            }
        }
        return SDFeatureNotificationUtil.getNotificationStatusForParam(dcUser.getUserID(), this.featureName,this.featureUpgradeParam);
    }

    /**
     * The upgrade parameter and roles are not put in the map; any DCAPIException from the
     * notification lookup propagates.
     */
    public Map getSDFeatureAsMap(DCUser dcUser) throws DCAPIException {
        Map returnMap = new HashMap();
        returnMap.put("featureName", this.featureName);
        returnMap.put("showNotification", isShowNotification(dcUser));
        returnMap.put("title", this.title);
        returnMap.put("message", this.message);
        returnMap.put("route", this.route);
        return returnMap;
    }

    public String getFeatureName() {
        return featureName;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getRoute() {
        return route;
    }

    public String getFeatureUpgradeParam() {
        return featureUpgradeParam;
    }
}
