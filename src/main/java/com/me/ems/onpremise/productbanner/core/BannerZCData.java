/*
 * Holds the banner name, product name, review ID and login ID for one banner record, with the
 * login ID kept out of JSON output.
 */
package com.me.ems.onpremise.productbanner.core;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class BannerZCData
{
    private String bannerName;
    private String productName;
    private String reviewID;

    /**
     * Jackson leaves this whole property out, so the login ID stays readable in code but is never
     * written to or read from JSON.
     */
    @JsonIgnore
    private Long loginID;

    public BannerZCData(String bannerName, String productName, String reviewID, Long loginID)
    {
        this.bannerName = bannerName;
        this.productName = productName;
        this.reviewID = reviewID;
        this.loginID = loginID;
    }

    public String getBannerName()
    {
        return bannerName;
    }

    public String getProductName()
    {
        return productName;
    }

    public String getReviewID()
    {
        return reviewID;
    }

    public Long getLoginID()
    {
        return loginID;
    }
}
