/*
 * Assembles a Chrome Policy API request that changes one app policy for an org unit. The setters
 * fill a target key and a policy value held in fields, and build() attaches both, along with the
 * current update mask, to the request that getPolicyRequest() returns. The target names the org
 * unit and, optionally, an app id prefixed by platform. Each schema setter chooses one app policy
 * and its single field. Call platform() before setAppIdAsAdditionalTarget() so the right prefix is
 * used.
 */
package com.me.mdm.chrome.agent.Appmgmt;

import com.google.chromepolicy.v1.model.GoogleChromePolicyVersionsV1ModifyOrgUnitPolicyRequest;
import com.google.chromepolicy.v1.model.GoogleChromePolicyVersionsV1PolicyTargetKey;
import com.google.chromepolicy.v1.model.GoogleChromePolicyVersionsV1PolicyValue;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ChromeAppRequestBuilder 
{
    private GoogleChromePolicyVersionsV1ModifyOrgUnitPolicyRequest policyRequest = null;
    private GoogleChromePolicyVersionsV1PolicyTargetKey policyTarget = null;
    private GoogleChromePolicyVersionsV1PolicyValue policyValue = null;
    private String updateMask = null;
    private int platform = 4; // Chrome platform
    /**
     * This prefix is read when the app id is set, and only platform(2) replaces it.
     */
    private String packageName = "chrome:"; // App ID prefix, Chrome web store by default

    public ChromeAppRequestBuilder() {
        this.policyRequest = new GoogleChromePolicyVersionsV1ModifyOrgUnitPolicyRequest();
        this.policyTarget = new GoogleChromePolicyVersionsV1PolicyTargetKey();
        this.policyValue = new GoogleChromePolicyVersionsV1PolicyValue();
    }

    /**
     * A null argument throws NullPointerException. Any value other than 2 leaves the prefix
     * unchanged, so platform(2) followed by platform(4) still gives "android:".
     */
    public ChromeAppRequestBuilder platform(Integer platform) {
        Objects.requireNonNull(platform);
        this.platform = platform;
        if(platform == 2) { // Android platform
            this.packageName = "android:";
        }
        return this;
    }

    /**
     * Returns the builder itself, so fetch the request with getPolicyRequest(). The attached
     * target and value are the same objects the setters change.
     */
    public ChromeAppRequestBuilder build() {
        this.policyRequest.setPolicyTargetKey(this.policyTarget);
        this.policyRequest.setPolicyValue(this.policyValue);
        this.policyRequest.setUpdateMask(this.updateMask);
        return this;

    }

    public GoogleChromePolicyVersionsV1ModifyOrgUnitPolicyRequest getPolicyRequest() {
        return policyRequest;
    }

    public ChromeAppRequestBuilder setTarget(String guid) {
        Objects.requireNonNull(guid, "gsuite org id is null");
        // For example, guid "abc" gives the target resource "orgunits/abc".
        String value = "orgunits/" + guid;
        GoogleChromePolicyVersionsV1PolicyTargetKey targetKey = this.policyRequest.getPolicyTargetKey();
        this.policyTarget.setTargetResource(value);
        return this;
    }

    public ChromeAppRequestBuilder setAppIdAsAdditionalTarget(String packageName) {
        Objects.requireNonNull(packageName, "packageName is null");
        // After platform(2), "com.example.app" becomes "android:com.example.app"; otherwise it
        // becomes "chrome:com.example.app". Each call replaces the whole additional-key map.
        packageName = this.packageName + packageName;  //App ID or Chrome web store ID.
        Map<String, String> additionalTarget = new HashMap<>();
        additionalTarget.put("app_id", packageName);
        this.policyTarget.setAdditionalTargetKeys(additionalTarget);
        return this;
    }

    /**
     * All three schema setters share one policy value and one update mask, so the last one called
     * decides what is sent.
     */
    public ChromeAppRequestBuilder setInstallTypePolicySchema(String appInstallationType) {
        Objects.requireNonNull(appInstallationType, "appInstallationType is null");
        this.policyValue.setPolicySchema("chrome.users.apps.InstallType");
        Map<String, Object> installType = new HashMap<>();
        installType.put("appInstallType", appInstallationType);
        this.policyValue.setValue(installType);
        this.updateMask = "appInstallType";
        // The mask is set on the request here as well as in build(), so it matches the new value
        // even without another build() call.
        this.policyRequest.setUpdateMask(this.updateMask);
        return this;
    }

    public ChromeAppRequestBuilder setManagedAppConfigPolicySchema(String managedConfig) {
        Objects.requireNonNull(managedConfig, "managedConfig is null");
        this.policyValue.setPolicySchema("chrome.users.apps.ManagedConfiguration");
        Map<String, Object> managedConfiguration = new HashMap<>();
        managedConfiguration.put("managedConfiguration", managedConfig);
        this.policyValue.setValue(managedConfiguration);
        this.updateMask = "managedConfiguration";
        this.policyRequest.setUpdateMask(this.updateMask);
        return this;
    }

    public ChromeAppRequestBuilder setInstallationUrlPolicySchema(String appUrl) {
        Objects.requireNonNull(appUrl, "appUrl is null");
        this.policyValue.setPolicySchema("chrome.users.apps.AppInstallationUrl");
        Map<String, Object> installationUrl = new HashMap<>();
        installationUrl.put("installationUrl", appUrl);
        this.policyValue.setValue(installationUrl);
        this.updateMask = "installationUrl";
        this.policyRequest.setUpdateMask(this.updateMask);
        return this;
    }
}
