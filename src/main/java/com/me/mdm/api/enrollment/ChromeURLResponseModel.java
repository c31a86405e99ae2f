/*
 * Response body for the Chrome redirect URL endpoint, carrying a single redirect_url string. When
 * that string is null, the field is left out of the JSON entirely.
 */
package com.me.mdm.api.enrollment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChromeURLResponseModel {
    @JsonProperty("redirect_url")
    private String redirect_url;

    public String getRedirect_url() {
        return redirect_url;
    }

    public void setRedirect_url(String redirect_url) {
        this.redirect_url = redirect_url;
    }
}
