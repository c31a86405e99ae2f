/*
 * Builds a push client from a package id and secret and sends raw wake-up notifications to one or
 * more channel URIs, resending after each 401 reply up to a fixed number of times.
 */
package com.me.mdm.core.windows.notificationservice;

import com.me.mdm.core.windows.notificationservice.client.WnsClient;
import com.me.mdm.core.windows.notificationservice.model.WnsNotificationResponse;

import java.util.ArrayList;
import java.util.List;

public class WnsService {

    /**
     * Passed as the retry count to each push, so a URI that keeps getting 401 is sent four times
     * in all.
     */
    private int retryPolicy = 3;

    private WnsClient client;

    public WnsService(String sid, String clientSecret){
        client = new WnsClient(sid, clientSecret);
    }

    public WnsNotificationResponse pushRaw(String channelUri) throws Exception {

        List<String> channelURIList = new ArrayList<>();
        channelURIList.add(channelUri);
        // The list holds one entry per input URI, and that entry is null when the URI was rejected
        // or the send failed.
        return pushRaw(channelURIList).get(0);

    }

    public List<WnsNotificationResponse> pushRaw(List<String> channelUris) throws Exception {
        return client.push(channelUris, retryPolicy);
    }


}
