/*
 * Collects the security settings of one customer for one user while a service fills it, and is
 * then serialized as JSON through its getters. Settings, extra values and advice are added one
 * entry at a time into collections created once. The four scores change only through their
 * increment methods, so readers see running totals of what has been added. customerId and user
 * hold context for whoever fills the model and never reach the JSON.
 */
package com.me.ems.framework.securitysettings.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The security settings of a customer as the user sees them: the basic and advanced settings with
 * their state, the score of each group (secure settings against settings counted), further values,
 * the security advice to notify, and whether the console shows the security icon, message and
 * redirection.
 */
public class SecuritySettingsModel {

    /**
     * JsonIgnore keeps this field and user out of the serialized answer.
     */
    @JsonIgnore
    private Long customerId;
    @JsonIgnore
    private User user;
    /**
     * Insertion-ordered, so the JSON lists settings in the order they were set; the map is final
     * and its getter hands it out live.
     */
    private final Map<String, Object> basicSettings = new LinkedHashMap<>();
    private final Map<String, Object> advancedSettings = new LinkedHashMap<>();
    private final Map<String, Object> extraVal = new LinkedHashMap<>();
    /**
     * Holds advice maps in the order added; adding the same map twice lists it twice.
     */
    private final List<Map> securityAdviceNotifications = new ArrayList<>();
    /**
     * All four scores start at 0 and change only by increments. A group's share is secure over
     * total, so secure 2 of total 3 is about 67 percent; a total of 0 gives no share to compute.
     */
    private double basicSettingSecureScore;
    private double basicSettingTotalScore;
    private double advancedSettingSecureScore;
    private double advancedSettingTotalScore;
    /**
     * These console flags stay false until set.
     */
    private boolean redirectionNeed;
    private boolean securityIconNeed;
    private boolean securityMsgNeed;

    public Long getCustomerId() {
        return this.customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public User getUser() {
        return this.user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Map<String, Object> getBasicSettings() {
        return this.basicSettings;
    }

    /**
     * Puts one entry; setting the same key again replaces its value but keeps its first position,
     * as LinkedHashMap does.
     */
    public void setBasicSettings(String setting, Object value) {
        this.basicSettings.put(setting, value);
    }

    public Map<String, Object> getAdvancedSettings() {
        return this.advancedSettings;
    }

    public void setAdvancedSettings(String setting, Object value) {
        this.advancedSettings.put(setting, value);
    }

    public Map<String, Object> getExtraVal() {
        return this.extraVal;
    }

    public void setExtraVal(String key, Object value) {
        this.extraVal.put(key, value);
    }

    public List<Map> getSecurityAdviceNotifications() {
        return this.securityAdviceNotifications;
    }

    /** Adds the advice to the notifications shown to the user. */
    public void setSecurityAdviceToNotifications(Map advice) {
        this.securityAdviceNotifications.add(advice);
    }

    public double getBasicSettingSecureScore() {
        return this.basicSettingSecureScore;
    }

    /**
     * Adds score to the running total; negative values lower it.
     */
    public void incrementBasicSettingSecureScore(double score) {
        this.basicSettingSecureScore += score;
    }

    public double getBasicSettingTotalScore() {
        return this.basicSettingTotalScore;
    }

    public void incrementBasicSettingTotalScore(double score) {
        this.basicSettingTotalScore += score;
    }

    public double getAdvancedSettingSecureScore() {
        return this.advancedSettingSecureScore;
    }

    public void incrementAdvancedSettingSecureScore(double score) {
        this.advancedSettingSecureScore += score;
    }

    public double getAdvancedSettingTotalScore() {
        return this.advancedSettingTotalScore;
    }

    public void incrementAdvancedSettingTotalScore(double score) {
        this.advancedSettingTotalScore += score;
    }

    public boolean isRedirectionNeed() {
        return this.redirectionNeed;
    }

    public void setRedirectionNeed(boolean redirectionNeed) {
        this.redirectionNeed = redirectionNeed;
    }

    public boolean isSecurityIconNeed() {
        return this.securityIconNeed;
    }

    public void setSecurityIconNeed(boolean securityIconNeed) {
        this.securityIconNeed = securityIconNeed;
    }

    public boolean isSecurityMsgNeed() {
        return this.securityMsgNeed;
    }

    public void setSecurityMsgNeed(boolean securityMsgNeed) {
        this.securityMsgNeed = securityMsgNeed;
    }
}
