// Stand-in for the maker's security-alert subscription client (the maker's service is not reachable here): the contact data of a subscription.
package com.zoho.me.security.alert.common.ec;

import com.zoho.me.security.alert.common.ProductSpecificFormData;

public class AlertCommonECData {

    private final String product;
    private String orgName;
    private String telephone;
    private String country;
    private String state;
    private String contacts;
    private boolean autoDoubleOptIn;
    private ProductSpecificFormData productSpecificFormData;

    public AlertCommonECData(String product) {
        this.product = product;
    }

    public String getProduct() {
        return product;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setContacts(String contacts) {
        this.contacts = contacts;
    }

    public String getContacts() {
        return contacts;
    }

    public void doAutoDoubleOptIn(boolean autoDoubleOptIn) {
        this.autoDoubleOptIn = autoDoubleOptIn;
    }

    public void setProductSpecificFormData(ProductSpecificFormData productSpecificFormData) {
        this.productSpecificFormData = productSpecificFormData;
    }
}
