/*
 * Describes one node of the admin home page as a Jackson-bound object: its name, display text,
 * icon, route and URL, and a set of string conditions covering roles, SAS/MSP, product, license,
 * server type, custom check class and method, and bundle. The JSON creator constructor rejects a
 * missing name or displayName and derives isRemoved from removedTag. The getters for the condition
 * fields are @JsonIgnore, so those fields stay out of the written JSON. Child nodes are attached
 * after construction through setPages. copyWithI18N builds a localized copy through the same
 * constructor.
 */
package com.me.ems.framework.common.api.v1.model;

import com.adventnet.i18n.I18N;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * When an instance is written, null or empty values are left out, such as a missing icon, an empty
 * pages list or an unset isRemoved.
 */
@JsonInclude(value = JsonInclude.Include.NON_EMPTY, content = JsonInclude.Include.NON_NULL)
public class AdminHomePageData {
    private final String name;
    private final String displayName;
    private final String icon;
    private final String route;
    private final String url;
    /**
     * Not a constructor argument. It is set through setPages and is not carried into copies made
     * by copyWithI18N.
     */
    private List<AdminHomePageData> pages;
    private final String isNew;
    /**
     * The constructor sets this to "true" when removedTag is non-null; otherwise it stays null and
     * is omitted from the output.
     */
    private String isRemoved;
    private final String movedToTab;
    private final String roles;
    private final String multiRoleCheck;
    private final String forSAS;
    private final String forMSP;
    private final String productCode;
    private final String isProductCodeNegation;
    private final String productType;
    private final String isProductTypeNegation;
    private final String licenseType;
    private final String isLicenseTypeNegation;
    private final String licenseVersion;
    private final String isLicenseVersionNegation;
    private final String emsServerType;
    private final String customCheckClass;
    private final String customCheckMethod;
    private final String removedTag;
    private final String forBundle;

    /**
     * Two input keys differ from the field names: "sectionIcon" fills icon and "pageURL" fills
     * url. Both name and displayName must be non-empty, or construction fails.
     */
    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public AdminHomePageData(@JsonProperty("name") String name, @JsonProperty("displayName") String displayName,
                             @JsonProperty("sectionIcon") String icon, @JsonProperty("route") String route,
                             @JsonProperty("pageURL") String url, @JsonProperty("isNew") String isNew,
                             @JsonProperty("movedToTab") String movedToTab, @JsonProperty("roles") String roles,
                             @JsonProperty("multiRoleCheck") String multiRoleCheck, @JsonProperty("forSAS") String forSAS,
                             @JsonProperty("forMSP") String forMSP, @JsonProperty("productCode") String productCode,
                             @JsonProperty("isProductCodeNegation") String isProductCodeNegation, @JsonProperty("productType") String productType,
                             @JsonProperty("isProductTypeNegation") String isProductTypeNegation, @JsonProperty("licenseType") String licenseType,
                             @JsonProperty("isLicenseTypeNegation") String isLicenseTypeNegation, @JsonProperty("licenseVersion") String licenseVersion,
                             @JsonProperty("isLicenseVersionNegation") String isLicenseVersionNegation, @JsonProperty("emsServerType") String emsServerType,
                             @JsonProperty("customCheckClass") String customCheckClass, @JsonProperty("customCheckMethod") String customCheckMethod,
                             @JsonProperty("removedTag") String removedTag,@JsonProperty("forBundle") String forBundle ) {

        // Both checks run before any throw, so one exception reports every problem. For example,
        // input with only a route gives a message with both the name line and the displayName
        // line.
        StringBuilder errorString = new StringBuilder();

        if (name == null || name.isEmpty()) {
            errorString.append("name should not be empty or null in json\n");
        }
        if (displayName == null || displayName.isEmpty()) {
            errorString.append("displayName should not be empty or null in json\n");
        }
        if (errorString.length() > 0) {
            throw new IllegalStateException(errorString.toString());
        }

        this.name = name;
        this.displayName = displayName;
        this.icon = icon;
        this.route = route;
        this.url = url;
        this.isNew = isNew;
        this.movedToTab = movedToTab;
        this.roles = roles;
        this.multiRoleCheck = multiRoleCheck;
        this.forSAS = forSAS;
        this.forMSP = forMSP;
        this.productCode = productCode;
        this.isProductCodeNegation = isProductCodeNegation;
        this.productType = productType;
        this.isProductTypeNegation = isProductTypeNegation;
        this.licenseType = licenseType;
        this.isLicenseTypeNegation = isLicenseTypeNegation;
        this.licenseVersion = licenseVersion;
        this.isLicenseVersionNegation = isLicenseVersionNegation;
        this.emsServerType = emsServerType;
        this.customCheckClass = customCheckClass;
        this.customCheckMethod = customCheckMethod;
        this.removedTag = removedTag;
        this.forBundle = forBundle;
        // Any non-null removedTag marks the node as removed, even an empty string. The tag text
        // itself is not written out, because its getter is @JsonIgnore.
        if(removedTag != null)
        {
            this.isRemoved = "true";
        }
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIcon() { return icon; }

    public String getRoute() { return route; }

    public String getUrl() {
        return url;
    }

    public List<AdminHomePageData> getPages() {
        return pages;
    }

    public String getIsNew() { return isNew; }

    public String getIsRemoved() { return isRemoved; }

    public String getMovedToTab() { return movedToTab; }

    @JsonIgnore
    public String getRoles() {
        return roles;
    }

    @JsonIgnore
    public String getMultiRoleCheck() { return multiRoleCheck; }

    @JsonIgnore
    public String getForSAS() { return forSAS; }

    @JsonIgnore
    public String getForMSP() { return forMSP; }

    @JsonIgnore
    public String getProductCode() { return productCode; }

    @JsonIgnore
    public String getIsProductCodeNegation() { return isProductCodeNegation; }

    @JsonIgnore
    public String getProductType() { return productType; }

    @JsonIgnore
    public String getIsProductTypeNegation() { return isProductTypeNegation; }

    @JsonIgnore
    public String getLicenseType() { return licenseType; }

    @JsonIgnore
    public String getIsLicenseTypeNegation() { return isLicenseTypeNegation; }

    @JsonIgnore
    public String getLicenseVersion() { return licenseVersion; }

    @JsonIgnore
    public String getIsLicenseVersionNegation() { return isLicenseVersionNegation; }

    @JsonIgnore
    public String getEmsServerType() { return emsServerType; }

    @JsonIgnore
    public String getCustomCheckClass() { return customCheckClass; }

    @JsonIgnore
    public String getCustomCheckMethod() { return customCheckMethod; }

    @JsonIgnore
    public String getRemovedTag() { return removedTag; }

    @JsonIgnore
    public String getForBundle() { return forBundle; }

    /**
     * Stores the given list by reference, replacing any earlier children.
     */
    public void setPages(List<AdminHomePageData> pages) {
        this.pages = pages;
    }


    /**
     * Builds a new instance through the constructor, so the validation runs again on the
     * translated text. If I18N returns an empty displayName, an IllegalStateException is thrown.
     * displayName and movedToTab pass through I18N.getMsg with no arguments, and all other fields
     * are copied as they are. pages is not copied, and isRemoved is computed again from
     * removedTag. Exceptions from I18N reach the caller unchanged.
     */
    public AdminHomePageData copyWithI18N() throws Exception {
        return  new AdminHomePageData(this.name,
                I18N.getMsg(this.displayName, new Object[0]), this.icon,
                this.route, this.url, this.isNew, I18N.getMsg(this.movedToTab, new Object[0]),
                this.roles, this.multiRoleCheck, this.forSAS, this.forMSP, this.productCode,
                this.isProductCodeNegation, this.productType, this.isProductTypeNegation, this.licenseType,
                this.isLicenseTypeNegation, this.licenseVersion, this.isLicenseVersionNegation, this.emsServerType, this.customCheckClass,
                this.customCheckMethod, this.removedTag,this.forBundle);
    }
}
