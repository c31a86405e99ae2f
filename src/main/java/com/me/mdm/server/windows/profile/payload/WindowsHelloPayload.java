/*
 * Builds the PassportForWork settings of a Windows profile as key paths under
 * ./Vendor/MSFT/PassportForWork/. Each set method joins a fixed path, turns its argument into text
 * and adds one item, tagged bool, int or chr, to the replace command inherited from
 * WindowsPayload. Each remove method adds an item for the same path to the delete command.
 * Tenant-scoped policies hang off tenantBasePreFix, which createTenantBasedPayload must fill
 * first. Biometrics, security key, dynamic lock and device unlock paths hang directly off
 * basePreFix.
 */
package com.me.mdm.server.windows.profile.payload;

public class WindowsHelloPayload extends WindowsPayload {

    /**
     * Ends with a slash, so the segments joined straight onto it (bioMetrics, deviceUnLock,
     * "SecurityKey", "DynamicLock") carry no leading slash. pinComplexity and plugins follow
     * another segment, so they start with one.
     */
    String basePreFix = "./Vendor/MSFT/PassportForWork/";
    /**
     * Null until createTenantBasedPayload runs. Java string concatenation turns null into the text
     * "null", so tenant-scoped setters and removers called earlier build keys such as
     * "null/UsePassportForWork".
     */
    String tenantBasePreFix;
    String pinComplexity = "/PINComplexity";
    String bioMetrics = "Biometrics";
    String plugins = "/Plugins";
    String deviceUnLock = "DeviceUnlock";

    /**
     * For tenantID "abc" the prefix becomes ./Vendor/MSFT/PassportForWork/abc/Policies. A later
     * call replaces the prefix, but key strings already passed to earlier items are not rebuilt.
     */
    public void createTenantBasedPayload(String tenantID)
    {
        tenantBasePreFix = basePreFix + tenantID + "/Policies";
    }

    public void setPFW(Boolean enablePFW)
    {
        // A null enablePFW throws NullPointerException at toString before anything is added; the
        // same holds for every Boolean or Integer setter below.
        String keyName = tenantBasePreFix + "/UsePassportForWork";
        this.getReplacePayloadCommand().addRequestItem(createCommandItemTagElement(keyName, enablePFW.toString(), "bool"));
    }

    public void setAllowDigits(Integer allowDigits)
    {
        String keyName = tenantBasePreFix + pinComplexity + "/Digits";
        this.getReplacePayloadCommand().addRequestItem(createCommandItemTagElement(keyName, allowDigits.toString(), "int"));
    }

    public void setAllowUpperCase(Integer allowUpperCase)
    {
        String keyName = tenantBasePreFix + pinComplexity + "/UppercaseLetters";
        this.getReplacePayloadCommand().addRequestItem(createCommandItemTagElement(keyName, allowUpperCase.toString(), "int"));
    }

    public void setAllowLowerCase(Integer allowLowerCase)
    {
        String keyName = tenantBasePreFix + pinComplexity + "/LowercaseLetters";
        this.getReplacePayloadCommand().addRequestItem(createCommandItemTagElement(keyName, allowLowerCase.toString(), "int"));
    }

    public void setAllowSpecialChars(Integer allowSpecialChars)
    {
        String keyName = tenantBasePreFix + pinComplexity + "/SpecialCharacters";
        this.getReplacePayloadCommand().addRequestItem(createCommandItemTagElement(keyName, allowSpecialChars.toString(), "int"));
    }

    public void setMinPINLength(Integer minPINLength)
    {
        // With tenant "abc" and minPINLength 4, the item carries key
        // ./Vendor/MSFT/PassportForWork/abc/Policies/PINComplexity/MinimumPINLength, value "4" and
        // type int. No range check or comparison with the maximum length is made here.
        String keyName = tenantBasePreFix + pinComplexity + "/MinimumPINLength";
        this.getReplacePayloadCommand().addRequestItem(createCommandItemTagElement(keyName, minPINLength.toString(), "int"));
    }

    public void setMaxPINLength(Integer maxPINLength)
    {
        String keyName = tenantBasePreFix + pinComplexity + "/MaximumPINLength";
        this.getReplacePayloadCommand().addRequestItem(createCommandItemTagElement(keyName, maxPINLength.toString(), "int"));
    }

    public void setEnablePINRecovery(Boolean enablePINRecovery)
    {
        // Sits directly under Policies rather than under PINComplexity, unlike the other PIN
        // settings.
        String keyName = tenantBasePreFix + "/EnablePinRecovery";
        this.getReplacePayloadCommand().addRequestItem(createCommandItemTagElement(keyName, enablePINRecovery.toString(), "bool"));
    }

    public void setPINHistoryDays(Integer pinHistoryDays)
    {
        String keyName = tenantBasePreFix + pinComplexity + "/History";
        this.getReplacePayloadCommand().addRequestItem(createCommandItemTagElement(keyName, pinHistoryDays.toString(), "int"));
    }

    public void setPINExpiryDays(Integer pinExpiryDays)
    {
        String keyName = tenantBasePreFix + pinComplexity + "/Expiration";
        this.getReplacePayloadCommand().addRequestItem(createCommandItemTagElement(keyName, pinExpiryDays.toString(), "int"));
    }

    public void setEnableBiometrics(Boolean enableBiometrics)
    {
        // Not tenant-scoped: the key is always
        // ./Vendor/MSFT/PassportForWork/Biometrics/UseBiometrics, so this may be called before
        // createTenantBasedPayload.
        String keyName = basePreFix + bioMetrics + "/UseBiometrics";
        this.getReplacePayloadCommand().addRequestItem(createCommandItemTagElement(keyName, enableBiometrics.toString(), "bool"));
    }

    public void  setSecurityKey(Integer securityKey)
    {
        String keyName = basePreFix + "SecurityKey/UseSecurityKeyForSignin";
        // Typed int rather than bool, so the caller's Integer goes through as its decimal text
        // with no check that it is 0 or 1.
        this.getReplacePayloadCommand().addRequestItem(createCommandItemTagElement(keyName, securityKey.toString(), "int"));
    }

    public void setEnableDeviceLock(Boolean enableDeviceLock)
    {
        String keyName = basePreFix + "DynamicLock/DynamicLock";
        this.getReplacePayloadCommand().addRequestItem(createCommandItemTagElement(keyName, enableDeviceLock.toString(), "bool"));
    }

    public void setRulePayloadForDyanmicLock(String rulePayloadForDyanmicLock)
    {
        // Key is ./Vendor/MSFT/PassportForWork/DynamicLock/Plugins. The rule text is passed on
        // unaltered as chr, and a null string is not rejected here.
        String keyName = basePreFix + "DynamicLock" + plugins;
        this.getReplacePayloadCommand().addRequestItem(createCommandItemTagElement(keyName, rulePayloadForDyanmicLock, "chr"));
    }

    public void setAllowCompanionDevice(Boolean allowCompanionDevice)
    {
        // Tenant-scoped under Policies/Remote, so it needs createTenantBasedPayload first.
        String keyName = tenantBasePreFix + "/Remote/UseRemotePassport";
        this.getReplacePayloadCommand().addRequestItem(createCommandItemTagElement(keyName, allowCompanionDevice.toString(), "bool"));
    }

    public void setAllowTPM(Boolean allowTPM)
    {
        String keyName = tenantBasePreFix + "/RequireSecurityDevice";
        this.getReplacePayloadCommand().addRequestItem(createCommandItemTagElement(keyName, allowTPM.toString(), "bool"));
    }

    public void setEnableFacialAntiSpoofing(Boolean enableFacialAntiSpoofing)
    {
        // Shares the Biometrics segment with setEnableBiometrics and, like it, ignores the tenant
        // prefix.
        String keyName = basePreFix + bioMetrics + "/FacialFeaturesUseEnhancedAntiSpoofing";
        this.getReplacePayloadCommand().addRequestItem(createCommandItemTagElement(keyName, enableFacialAntiSpoofing.toString(), "bool"));
    }

    public void setGroupAForDeviceLock(String groupAForDeviceLock)
    {
        // GroupA, GroupB and Plugins share the DeviceUnlock segment. Their string values are
        // passed as given with type chr.
        String keyName = basePreFix + deviceUnLock + "/GroupA";
        this.getReplacePayloadCommand().addRequestItem(createCommandItemTagElement(keyName, groupAForDeviceLock, "chr"));
    }

    public void setGroupBForDeviceLock(String groupBForDeviceLock)
    {
        String keyName = basePreFix + deviceUnLock + "/GroupB";
        this.getReplacePayloadCommand().addRequestItem(createCommandItemTagElement(keyName, groupBForDeviceLock, "chr"));
    }

    public void setPluginsForTrustedSignal(String pluginsForTrustedSignal)
    {
        String keyName = basePreFix + deviceUnLock + plugins;
        this.getReplacePayloadCommand().addRequestItem(createCommandItemTagElement(keyName, pluginsForTrustedSignal, "chr"));
    }

    public void removePFW()
    {
        // Uses the exact path of setPFW. Each remove method must keep its key identical to its
        // setter's so the delete targets the same node. Only the key, with no value or type, goes
        // into the delete command.
        String keyName = tenantBasePreFix + "/UsePassportForWork";
        this.getDeletePayloadCommand().addRequestItem(createTargetItemTagElement(keyName));
    }

    public void removeAllowDigits()
    {
        String keyName = tenantBasePreFix + pinComplexity + "/Digits";
        this.getDeletePayloadCommand().addRequestItem(createTargetItemTagElement(keyName));
    }

    public void removeAllowUpperCase()
    {
        String keyName = tenantBasePreFix + pinComplexity + "/UppercaseLetters";
        this.getDeletePayloadCommand().addRequestItem(createTargetItemTagElement(keyName));
    }

    public void removeAllowLowerCase()
    {
        String keyName = tenantBasePreFix + pinComplexity + "/LowercaseLetters";
        this.getDeletePayloadCommand().addRequestItem(createTargetItemTagElement(keyName));
    }

    public void removeAllowSpecialChars()
    {
        String keyName = tenantBasePreFix + pinComplexity + "/SpecialCharacters";
        this.getDeletePayloadCommand().addRequestItem(createTargetItemTagElement(keyName));
    }

    public void removeMinPINLength()
    {
        String keyName = tenantBasePreFix + pinComplexity + "/MinimumPINLength";
        this.getDeletePayloadCommand().addRequestItem(createTargetItemTagElement(keyName));
    }

    public void removeMaxPINLength()
    {
        String keyName = tenantBasePreFix + pinComplexity + "/MaximumPINLength";
        this.getDeletePayloadCommand().addRequestItem(createTargetItemTagElement(keyName));
    }

    public void removeEnablePINRecovery()
    {
        String keyName = tenantBasePreFix + "/EnablePinRecovery";
        this.getDeletePayloadCommand().addRequestItem(createTargetItemTagElement(keyName));
    }

    public void removePINHistoryDays()
    {
        String keyName = tenantBasePreFix + pinComplexity + "/History";
        this.getDeletePayloadCommand().addRequestItem(createTargetItemTagElement(keyName));
    }

    public void removePINExpiryDays()
    {
        String keyName = tenantBasePreFix + pinComplexity + "/Expiration";
        this.getDeletePayloadCommand().addRequestItem(createTargetItemTagElement(keyName));
    }

    public void removeEnableBiometrics()
    {
        // Like its setter, this path ignores tenantBasePreFix and works without a tenant.
        String keyName = basePreFix + bioMetrics + "/UseBiometrics";
        this.getDeletePayloadCommand().addRequestItem(createTargetItemTagElement(keyName));
    }

    public void  removeSecurityKey()
    {
        String keyName = basePreFix + "SecurityKey/UseSecurityKeyForSignin";
        this.getDeletePayloadCommand().addRequestItem(createTargetItemTagElement(keyName));
    }

    public void removeEnableDeviceLock()
    {
        String keyName = basePreFix + "DynamicLock/DynamicLock";
        this.getDeletePayloadCommand().addRequestItem(createTargetItemTagElement(keyName));
    }

    public void removeRulePayloadForDyanmicLock()
    {
        String keyName = basePreFix + "DynamicLock" + plugins;
        this.getDeletePayloadCommand().addRequestItem(createTargetItemTagElement(keyName));
    }

    public void removeAllowCompanionDevice()
    {
        String keyName = tenantBasePreFix + "/Remote/UseRemotePassport";
        this.getDeletePayloadCommand().addRequestItem(createTargetItemTagElement(keyName));
    }

    public void removeAllowTPM()
    {
        // Must mirror setAllowTPM's tenant-scoped path, so it also depends on
        // createTenantBasedPayload having run.
        String keyName = tenantBasePreFix + "/RequireSecurityDevice";
        this.getDeletePayloadCommand().addRequestItem(createTargetItemTagElement(keyName));
    }

    public void removeEnableFacialAntiSpoofing()
    {
        String keyName = basePreFix + bioMetrics + "/FacialFeaturesUseEnhancedAntiSpoofing";
        this.getDeletePayloadCommand().addRequestItem(createTargetItemTagElement(keyName));
    }

    public void removeGroupAForDeviceLock()
    {
        String keyName = basePreFix + deviceUnLock + "/GroupA";
        this.getDeletePayloadCommand().addRequestItem(createTargetItemTagElement(keyName));
    }

    public void removeGroupBForDeviceLock()
    {
        String keyName = basePreFix + deviceUnLock + "/GroupB";
        this.getDeletePayloadCommand().addRequestItem(createTargetItemTagElement(keyName));
    }

    public void removePluginsForTrustedSignal()
    {
        String keyName = basePreFix + deviceUnLock + plugins;
        // This key must stay in step with setPluginsForTrustedSignal if either is changed.
        this.getDeletePayloadCommand().addRequestItem(createTargetItemTagElement(keyName));
    }
}
