/*
 * Serves GET server/liveChat and returns the customer and license summary map from
 * LiveChatService. The controller builds that service in its constructor and reuses it for every
 * call on the instance.
 */
package com.me.dc.server.api.v1.controller;

import com.me.dc.server.api.v1.service.LiveChatService;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Path("server")
public class LiveChatController {

    private LiveChatService liveChatDetails;

    public LiveChatController() {
        this.liveChatDetails = new LiveChatService();
    }

    @GET
    @Path("liveChat")
    @Produces("application/liveChatDetails.v1+json")
    public Map liveChatDetails() {
        return this.liveChatDetails.liveChatDetails();
    }
}
