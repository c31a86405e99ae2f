/*
 * A POST to this path hands the servlet request, together with the string "certificates", to
 * ApiRequestHandlerInvoker.post with a new DigicertDependencyAPI.
 */
package com.me.mdm.onpremise.api.certificates.integration.certificateauthority.digicert.v1;

import com.me.mdm.api.controller.ApiRequestHandlerInvoker;
import com.me.mdm.api.controller.MdmBaseController;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/** The on-premise server's download of the DigiCert certificate authority's client files (DigicertDependencyAPI). */
@Path("certificates/integration/certificateauthority/digicert/dependencies")
public class DigicertDependencyController extends MdmBaseController {

    @POST
    public Response downloadDependencies(@Context HttpServletRequest request) {
        // Each call builds a new DigicertDependencyAPI, so no API state is shared between
        // requests.
        return ApiRequestHandlerInvoker.post(new DigicertDependencyAPI(), request, "certificates");
    }
}
