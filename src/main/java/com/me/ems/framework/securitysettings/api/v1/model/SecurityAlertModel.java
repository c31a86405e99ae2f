/*
 * Holds a customer's security alert state for a user: weeks since install, a trial flag, three
 * display flags and a JSON list of notification maps. isSecurityMsgNeed checks a stored security
 * parameter on each call and may clear the message flag. setSecurityAdviceToNotifications inserts
 * each advice map by the rank that SecurityNotificationOrder gives its "notifyName". Ranked
 * entries stay in ascending rank order, followed by unranked ones in arrival order.
 */
package com.me.ems.framework.securitysettings.api.v1.model;

import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.ems.framework.securitysettings.api.core.SecurityNotificationOrder;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;

public class SecurityAlertModel {

    private Long customerId;
    private User user;
    private long noOfWeeksFromInstalledDate;
    private boolean isTrialUser;
    private boolean isRedirectionNeed = false;
    private boolean isSecurityIconNeed = false;
    private boolean isSecurityMsgNeed = false;
    /**
     * Starts empty. Entries added through setSecurityAdviceToNotifications must be Maps with a
     * "notifyName" key, since later inserts cast them and read that key.
     */
    private JSONArray securityNotifications = new JSONArray();

    public User getUser()
    {
        return this.user;
    }

    public void setUser(User user)
    {
        this.user = user;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public long getNoOfWeeksFromInstalledDate() {
        return noOfWeeksFromInstalledDate;
    }

    public void setNoOfWeeksFromInstalledDate(long noOfWeeksFromInstalledDate) {
        this.noOfWeeksFromInstalledDate = noOfWeeksFromInstalledDate;
    }

    public boolean isTrialUser() {
        return isTrialUser;
    }

    public void setTrialUser(boolean trialUser) {
        isTrialUser = trialUser;
    }

    public boolean isRedirectionNeed() {
        return isRedirectionNeed;
    }

    public void setRedirectionNeed(boolean redirectionNeed) {
        isRedirectionNeed = redirectionNeed;
    }

    public boolean isSecurityIconNeed() {
        return isSecurityIconNeed;
    }

    public void setSecurityIconNeed(boolean securityIconNeed) {
        isSecurityIconNeed = securityIconNeed;
    }

    public void setSecurityMsgNeed(boolean securityMsgNeeded) {
        isSecurityMsgNeed = securityMsgNeeded;
    }
    
    /**
     * A parameter value of "true", in any case, clears the field itself, so later calls keep
     * returning false even if the parameter changes. If the lookup fails, the error is logged and
     * the stored flag is returned as it was.
     */
    public boolean isSecurityMsgNeed() {
        Logger securityLogger = Logger.getLogger("SecurityLogger");
        try {
            String isSecurityMsgDisabled = SecurityUtil.getSecurityParameter("DISABLE_SECURE_PERCENTAGE_POP_UP");
            securityLogger.log(Level.INFO, "DISABLE_SECURE_PERCENTAGE_POP_UP : {0}", isSecurityMsgDisabled);
            if (isSecurityMsgDisabled != null && isSecurityMsgDisabled.equalsIgnoreCase("true")){
                setSecurityMsgNeed(false);
            }
        }catch (Exception exception){
            securityLogger.log(Level.WARNING,"Exception while retrieving data from securityparams table ",exception);
        }
        return isSecurityMsgNeed;
    }

    /**
     * The insert position is the first existing entry that has no rank or a higher rank than the
     * new one. Example: with ranks [1, 3, unranked], a rank-2 advice lands at index 1, giving [1,
     * 2, 3, unranked].
     */
    public void setSecurityAdviceToNotifications(final Map adviceMsg) {
        String newNotifyName = (String) adviceMsg.get("notifyName");
        Integer newNotifyOrder = SecurityNotificationOrder.getNotifyOrder(newNotifyName);
        Integer addingIndex = 0;

        if (newNotifyOrder != null) {
            int i = 0;
            for (; i < securityNotifications.size(); i++) {
                Map notificationMap = (Map) securityNotifications.get(i);
                String oldNotifyName = (String) notificationMap.get("notifyName");
                Integer oldNotifyOrder = SecurityNotificationOrder.getNotifyOrder(oldNotifyName);
                // The strict comparison puts a new entry after existing entries of equal rank, so
                // equal ranks keep their arrival order.
                if (oldNotifyOrder == null || oldNotifyOrder > newNotifyOrder) {
                    addingIndex = i;
                    break;
                }
            }
            // When the loop ends without a break, every existing entry outranks or ties the new
            // one, so it is appended. This also covers an empty list, where the index is 0.
            if (i == securityNotifications.size() && addingIndex == 0) {
                addingIndex = securityNotifications.size();
            }
        } else {
            // An advice whose name has no rank always goes to the end.
            addingIndex = securityNotifications.size();
        }
        securityNotifications.add(addingIndex, adviceMsg);
    }

    /**
     * Returns the live list, not a copy, so a caller's changes alter this model's notifications
     * directly.
     */
    public JSONArray getSecurityNotifications() {
        return securityNotifications;
    }

    @Override
    public String toString() {
        return "SecurityAlertModel{" +
                "customerId=" + customerId +
                ", user=" + user +
                ", noOfWeeksFromInstalledDate=" + noOfWeeksFromInstalledDate +
                ", isTrialUser=" + isTrialUser +
                ", securityAdvice=" + isRedirectionNeed +
                ", isSecurityIconNeed=" + isSecurityIconNeed +
                ", isSecurityMsgNeed=" + isSecurityMsgNeed +
                ", securityNotifications=" + securityNotifications +
                '}';
    }
}
