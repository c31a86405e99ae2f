package com.me.dc.configuration.api.v1.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A collection of configurations as the configuration API builds it from a request, before it is
 * stored: its base properties, its configurations, its targets and its deployment settings.
 */
public class ConfigCollection {

    //Collection Base Properties
    public String label = "";
    public String description = "";
    public String configType = "";
    public int platform = 1;
    public int collectionType;
    public Long customerId;
    public Boolean isConfigCollection = false;
    public Boolean isSingleConfig = true;
    public Boolean isUserDefTemplate = false;
    public Boolean clonedConfig = false;
    public Boolean isTemplateClone = false;

    //Individual Configuration Details
    public SingleConfiguration[] configurationArray;

    //Target Details: 1 the computers and users of targetData's rows (as ConfigDeployServiceCore reads a request without targetType), 2 custom groups
    public int targetType = 1;
    public String targetData;

    //Deployment Details
    public Boolean isRepwindowEnabled;
    public Long deploymentPolicyId = -1L;
    public int deploymentType;
    public int continueDeployment = 1;
    public HashMap deadlineSettings;
    public Boolean forceDownload = false;
    public OldDeploymentSettings oldDeploymentSettingsObj;
    public ConfigSchedulerSettings schedulerSettings;

    //Apply Type
    public int applyAlways;
    public Boolean applyAtStartupLogon = false;
    public Boolean applyAtRefresh = false;

    //Retry Details
    public Boolean enableRetry = false;
    public Boolean enableRefreshMinRetry = false;
    public Boolean enableLogonStartupMinRetry = false;
    public int noOfRetries;
    public int refreshMinRetry;
    public int logonStartupMinRetry;

    //Notification Details
    public Boolean enableEmailNotify = false;
    public String email = "";
    public int emailDuration;
    public int emailEnabledDays;
    public ArrayList<Long> enableMobNotifyForUserIds = new ArrayList<>();
}
