// Stand-in for the maker's real-time push platform client; the platform itself (a service that commands devices) is not reachable here: the platform's modules.
package com.zohocorp.onpremise.rtcplatform.api.common;

public class RTCPModule {

    public enum Module { PUSHNOTIFICATION }
}
