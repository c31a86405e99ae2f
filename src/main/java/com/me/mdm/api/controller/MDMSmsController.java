/*
 * Answers a GET on enrollment/sms with the SMS settings model the service builds from the request
 * context; one service instance per controller instance is shared by its calls.
 */
package com.me.mdm.api.controller;

import com.me.mdm.server.enrollment.api.model.MDMSmsModel;
import com.me.mdm.server.enrollment.api.service.MDMSmsService;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("enrollment/sms")
public class MDMSmsController extends MdmBaseController {

    MDMSmsService mdmSmsService = new MDMSmsService();

    @GET
    public MDMSmsModel smsProps(@Context ContainerRequestContext requestContext) throws Exception {
        return mdmSmsService.getSmsProps(requestContext);
    }

}
