// Stand-in for the maker's real-time push platform client; the platform itself (a service that commands devices) is not reachable here: the data centres of the platform.
package com.zohocorp.onpremise.rtcplatform.api;

public enum Region {
    US("US"), EU("EU"), IN("IN"), AU("AU"), JP("JP"), CA("CA"), SA("SA"), UK("UK");

    private final String region;

    Region(String region) {
        this.region = region;
    }

    public String getRegion() {
        return region;
    }
}
