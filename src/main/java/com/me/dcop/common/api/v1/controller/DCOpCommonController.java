/*
 * Exposes one GET endpoint at liveChat/customerInfo that returns customer details as a JSON map,
 * passing the call straight to a single shared DCOpCommonService.
 */
package com.me.dcop.common.api.v1.controller;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dcop.common.api.v1.service.DCOpCommonService;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Path("")
public class DCOpCommonController {
    /**
     * One static instance serves every request, which works because the service keeps no
     * per-request state.
     */
    private static final DCOpCommonService SERVICE = new DCOpCommonService();

    @GET
    @Path("liveChat/customerInfo")
    @Produces("application/customerInfoForLiveChat.v1+json")
    public Map<String, Object> getCustomerInfoForLiveChat() throws DCAPIException {
        return SERVICE.getCustomerInfoForLiveChat();
    }
}
