/*
 * Models the "abm_profile" section of an enrollment template: a token id, nested profile settings,
 * a list of account entries, target group ids, a multi-user flag, shared device settings and
 * per-model-type group lists. Jackson fills each field from the snake_case key in its annotation,
 * and nested JSON objects map onto the nested model classes. The only logic is in
 * ModelTypeDependantGroupModel. Its presence checks report which device-model-specific group lists
 * hold at least one id.
 */
package com.me.mdm.server.enrollment.api.model.enrollmenttemplate;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class DEPProfileModel extends BaseAPIModel
{
    /**
     * Read from "token_id"; null when the key is absent.
     */
    @JsonProperty("token_id")
    private Long tokenId;

    @JsonProperty("profile")
    private ProfileModel profile;

    @JsonProperty("account_config")
    private List<AccountConfigModel> accountConfig;

    /**
     * Group resource ids from the "group" key. A null or empty array means none were sent. The
     * setter stores and the getter returns the same array reference, so changes made by a caller
     * show through.
     */
    @JsonProperty("group")
    private Long[] groupResourceId;

    /**
     * A boxed Boolean, so it has three states: true, false, or null when "is_multiuser" is
     * missing. Callers that unbox it must check for null first.
     */
    @JsonProperty("is_multiuser")
    private Boolean  isMultiUser;

    @JsonProperty("shared_device_config")
    private SharedDeviceConfigModel sharedDeviceConfig;

    /**
     * Per-device-model group lists read from "model_group"; null when the key is absent.
     */
    @JsonProperty("model_group")
    private ModelTypeDependantGroupModel modelTypeDependantGroupModel;

    /**
     * Profile options nested under "profile": an activation setting, self-enroll and auto-advance
     * flags, and a list of setup keys to skip. As a non-static inner class, each instance is tied
     * to an enclosing DEPProfileModel instance.
     */
    @JsonIgnoreProperties(ignoreUnknown=true)
    public class ProfileModel extends BaseAPIModel
    {
        @JsonProperty("activation_by")
        private String activationBy;

        @JsonProperty("enable_self_enroll")
        private Boolean enableSelfEnroll;

        @JsonProperty("auto_advance_tv")
        private Boolean autoAdvanceTv;

        /**
         * Setup keys from "skip", kept exactly as given with no check on their values; null when
         * the key is absent.
         */
        @JsonProperty("skip")
        private List<String> skip;

        public void setActivationBy(String activationBy)
        {
            this.activationBy = activationBy;
        }

        public void setEnableSelfEnroll(Boolean enableSelfEnroll)
        {
            this.enableSelfEnroll = enableSelfEnroll;
        }

        public void setAutoAdvanceTv(Boolean autoAdvanceTv)
        {
            this.autoAdvanceTv = autoAdvanceTv;
        }

        public void setSkipSettingKey(List<String> skip)
        {
            this.skip = skip;
        }

        public String getActivationBy()
        {
            return this.activationBy;
        }

        public Boolean getEnableSelfEnroll()
        {
            return this.enableSelfEnroll;
        }

        public Boolean getAutoAdvanceTv()
        {
            return this.autoAdvanceTv;
        }

        public List<String> getSkipSettingKey()
        {
            return this.skip;
        }
    }

    /**
     * Shared device settings: a quota size as a Long and a resident user count as an Integer, both
     * null when their keys are missing.
     */
    @JsonIgnoreProperties(ignoreUnknown=true)
    public class SharedDeviceConfigModel extends BaseAPIModel {

        /**
         * Read from "quota_size". No unit or range is enforced here, so any Long value is
         * accepted, including zero and negatives.
         */
        @JsonProperty("quota_size")
        private Long quoteSize;

        @JsonProperty("resident_users")
        private Integer residentUsers;

        public void setQuotaSize(Long quoteSize) {
            this.quoteSize = quoteSize;
        }

        public void setResidentUser(Integer residentUsers) {
            this.residentUsers = residentUsers;
        }

        public Long getQuotaSize() {
            return this.quoteSize;
        }

        public Integer getResidentUser() {
            return this.residentUsers;
        }
    }

    /**
     * Static nested class, so it can be created without an enclosing DEPProfileModel. Each of its
     * six arrays holds group ids for one device model family, under the JSON keys ios,
     * macos_laptop, tvos, macos_desktop, ipad_os and other_models.
     */
    public static class ModelTypeDependantGroupModel extends BaseAPIModel {

        @JsonProperty("ios")
        private Long[] iosGroup;

        @JsonProperty("macos_laptop")
        private Long[] macOsLaptopGroup;

        @JsonProperty("tvos")
        private Long[] tvOsGroup;

        @JsonProperty("macos_desktop")
        private Long[] macOsDesktopGroup;

        @JsonProperty("ipad_os")
        private Long[] ipadOsGroup;

        @JsonProperty("other_models")
        private Long[] otherModelsGroup;

        public void setIosGroup(Long[] iosGroup) {
            this.iosGroup = iosGroup;
        }

        public void setMacOsLaptopGroup(Long[] macOsLaptopGroup) {
            this.macOsLaptopGroup = macOsLaptopGroup;
        }

        public void setTvOsGroup(Long[] tvOsGroup) {
            this.tvOsGroup = tvOsGroup;
        }

        public void setIpadOsGroup(Long[] ipadOsGroup) {
            this.ipadOsGroup = ipadOsGroup;
        }

        public void setMacOsDesktopGroup(Long[] macOsDesktopGroup) {
            this.macOsDesktopGroup = macOsDesktopGroup;
        }

        public void setOtherModelsGroup(Long[] otherModelsGroup) {
            this.otherModelsGroup = otherModelsGroup;
        }

        public Long[] getIosGroup() {
            return iosGroup;
        }

        public Long[] getMacOsLaptopGroup() {
            return macOsLaptopGroup;
        }

        public Long[] getTvOsGroup() {
            return tvOsGroup;
        }

        public Long[] getMacOsDesktopGroup() {
            return macOsDesktopGroup;
        }

        public Long[] getIpadOsGroup() {
            return ipadOsGroup;
        }

        public Long[] getOtherModelsGroup() {
            return otherModelsGroup;
        }

        /**
         * Checks the lists with a short-circuit OR in the order iOS, macOS desktop, iPadOS, tvOS,
         * macOS laptop, other. It returns true at the first non-empty list: with ios=[] and
         * tvos=[12], the first three checks are false and tvOS gives true. It returns false only
         * when all six are null or empty.
         */
        public boolean checkModelSpecificGroupStatus(){
         return isIosSpecificModelGroupPresent() || isMacOsDesktopSpecificModelGroupPresent() || isIpadOsSpecificModelGroupPresent()
                 || isTvOsSpecificModelGroupPresent() || isMacOsLaptopSpecificModelGroupPresent() || isOtherModelsPresent();
        }

        /**
         * An array counts as present when it is non-null and has at least one element. The
         * elements themselves are not inspected, so an array holding only a null still counts.
         */
        private boolean validateGroup(Long[] groupArr){
            return groupArr != null && groupArr.length > 0;
        }

        /**
         * Each is...Present method passes one getter's array through validateGroup, so a list
         * counts as supplied only when it is non-null and non-empty.
         */
        public boolean isIosSpecificModelGroupPresent(){
            return validateGroup(getIosGroup());
        }

        public boolean isMacOsDesktopSpecificModelGroupPresent(){
            return validateGroup(getMacOsDesktopGroup());
        }

        public boolean isMacOsLaptopSpecificModelGroupPresent(){
            return validateGroup(getMacOsLaptopGroup());
        }

        public boolean isIpadOsSpecificModelGroupPresent(){
            return validateGroup(getIpadOsGroup());
        }

        public boolean isTvOsSpecificModelGroupPresent(){
            return validateGroup(getTvOsGroup());
        }

        public boolean isOtherModelsPresent(){
            return validateGroup(getOtherModelsGroup());
        }
    }

    /**
     * One account entry from "account_config", which the profile holds as a list so that several
     * entries can be sent. Being static, it has no tie to an enclosing instance.
     */
    @JsonIgnoreProperties(ignoreUnknown=true)
    public static class AccountConfigModel extends BaseAPIModel
    {
        @JsonProperty("full_name")
        private String fullName;

        @JsonProperty("short_name")
        private String shortName;

        /**
         * The password string is stored and returned by getPassword exactly as the JSON gave it.
         */
        @JsonProperty("password")
        private String password;

        /**
         * These three flags are boxed Booleans, so each is null, not false, when its key is
         * missing.
         */
        @JsonProperty("is_hidden")
        private Boolean isHidden;

        @JsonProperty("skip_account_creation")
        private Boolean skipAccountCreation;

        @JsonProperty("is_regular_account")
        private Boolean isRegularAccount;

        public void setFullName(String fullName)
        {
            this.fullName = fullName;
        }

        public void setShortName(String shortName)
        {
            this.shortName = shortName;
        }

        public void setPassword(String password)
        {
            this.password = password;
        }

        public void setIsHidden(Boolean isHidden)
        {
            this.isHidden = isHidden;
        }

        public void setSkipAccountCreation(Boolean skipAccountCreation)
        {
            this.skipAccountCreation = skipAccountCreation;
        }

        public void setIsRegularAccount(Boolean isRegularAccount)
        {
            this.isRegularAccount = isRegularAccount;
        }

        public String getfullName()
        {
            return this.fullName;
        }

        public String getShortName()
        {
            return this.shortName;
        }

        public String getPassword()
        {
            return this.password;
        }

        public Boolean getIsHidden()
        {
            return this.isHidden;
        }

        public Boolean getSkipAccountCreation()
        {
            return this.skipAccountCreation;
        }

        public Boolean getIsRegularAccount()
        {
            return this.isRegularAccount;
        }
    }

    public void setTokenId(Long tokenId)
    {
        this.tokenId = tokenId;
    }

    public void setProfile(ProfileModel profile)
    {
        this.profile = profile;
    }

    public void setAccountConfig(List<AccountConfigModel> accountConfig)
    {
        this.accountConfig = accountConfig;
    }

    public void setGroupResourceId(Long[] groupResourceId)
    {
        this.groupResourceId = groupResourceId;
    }

    public void setIsMultiUser(Boolean isMultiUser)
    {
        this.isMultiUser = isMultiUser;
    }

    public void setSharedDeviceConfig(SharedDeviceConfigModel sharedDeviceConfig) {
        this.sharedDeviceConfig = sharedDeviceConfig;
    }

    public void setModelTypeDependantGroupModel(ModelTypeDependantGroupModel modelTypeDependantGroupModel) {
        this.modelTypeDependantGroupModel = modelTypeDependantGroupModel;
    }

    public Long getTokenId()
    {
        return this.tokenId;
    }

    public ProfileModel getProfile()
    {
        return this.profile;
    }

    public List<AccountConfigModel> getAccountConfig()
    {
        return this.accountConfig;
    }

    public Long[] getGroupResourceId()
    {
        return this.groupResourceId;
    }

    public Boolean getIsMultiUser()
    {
        return this.isMultiUser;
    }

    public SharedDeviceConfigModel getSharedDeviceConfig() {
        return sharedDeviceConfig;
    }

    /**
     * Returns null when "model_group" was not sent, so callers must check for null before using
     * the presence methods.
     */
    public ModelTypeDependantGroupModel getModelTypeDependantGroupModel() {
        return modelTypeDependantGroupModel;
    }
}
