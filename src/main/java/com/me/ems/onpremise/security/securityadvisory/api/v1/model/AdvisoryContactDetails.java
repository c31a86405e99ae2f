/*
 * Carries advisory contact details bound from a request body and turns them into a Properties
 * object. Email addresses are kept both as the given array and as a deduplicated comma-joined
 * string, and the state is kept only if it is listed for the current country, so setCountry has to
 * run before setState.
 */
package com.me.ems.onpremise.security.securityadvisory.api.v1.model;

import com.me.ems.framework.common.api.utils.APIException;
import com.zoho.me.security.alert.common.CountryInfo;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;

public class AdvisoryContactDetails {

    private String organization;
    private String[] emailAddresses;
    private String emailIDs;
    private String phone;
    private String country;
    private String state;

    public String getOrganization() {
        return this.organization;
    }

    public AdvisoryContactDetails setOrganization(String organization) {
        this.organization = organization;
        return this;
    }

    public String[] getEmailAddresses() {
        return this.emailAddresses;
    }

    public AdvisoryContactDetails setEmailAddresses(String[] emailAddresses) {
        this.emailAddresses = emailAddresses;

        // With several addresses, duplicates are dropped keeping first-seen order, e.g. a, b, a
        // becomes a,b; an empty array leaves emailIDs as it was.
        if (emailAddresses.length > 1) {
            Set<String> emailSet = new LinkedHashSet<>(Arrays.asList(this.emailAddresses));
            this.emailIDs = String.join(",", emailSet);
        } else if (emailAddresses.length > 0) {
            this.emailIDs = emailAddresses[0];
        }
        return this;
    }

    public String getEmailIDs() {
        return this.emailIDs;
    }

    public String getPhone() {
        return this.phone;
    }

    public AdvisoryContactDetails setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public String getCountry() {
        return this.country;
    }

    public AdvisoryContactDetails setCountry(String country) {
        this.country = country;
        return this;
    }

    public String getState() {
        return this.state;
    }

    public AdvisoryContactDetails setState(String state) throws APIException {
        // Looks up the state list keyed by the current country; for a country with no list, or a
        // state not in it, the state is stored as an empty string.
        JSONArray data = CountryInfo.getAllData().getJSONObject("states").optJSONArray(getCountry());
        this.state = ((data != null) && (data.toList().contains(state))) ? state : "";
        return this;
    }

    public Properties getAdvisoryContactProperties() {
        Properties advisoryDetails = new Properties();
        advisoryDetails.setProperty("organization", this.organization);
        advisoryDetails.setProperty("emailAddresses", this.emailIDs);
        advisoryDetails.setProperty("country", this.country);
        // Properties cannot hold null values, which is why phone falls back to an empty string and
        // state is added only when set; organization, emailIDs and country must already be set
        // before this call.
        advisoryDetails.setProperty("phone", this.phone != null ? this.phone : "");
        if (this.state != null) {
            advisoryDetails.setProperty("state", this.state);
        }
        return advisoryDetails;
    }
}
