// Stand-in for the maker's real-time push platform client; the platform itself (a service that commands devices) is not reachable here: a call the platform could not answer.
package com.zohocorp.onpremise.rtcplatform.api;

public class RTCPException extends Exception {

    public RTCPException(String message) {
        super(message);
    }
}
