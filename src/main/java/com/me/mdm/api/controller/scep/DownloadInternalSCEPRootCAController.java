/*
 * Serves a GET endpoint that returns the calling customer's internal SCEP root CA certificate as a
 * downloadable .crt attachment. The customer is resolved from the request context, the certificate
 * bytes come from MdmRootCACertService, and any failure is logged and reported as one API error.
 */
package com.me.mdm.api.controller.scep;

import com.me.dmj.core.BaseAPIModel;
import com.me.mdm.api.controller.MdmBaseController;
import com.me.mdm.api.error.APIHTTPException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("/scep/mdmrootca")
public class DownloadInternalSCEPRootCAController extends MdmBaseController {

	private final MdmRootCACertService rootCACertService = new MdmRootCACertService();
	private static final Logger logger = Logger.getLogger("MdmCertificateIntegLogger");

	@GET
	@Path("/download")
	public Response downloadInternalRootCA(@Context ContainerRequestContext requestContext) {
		try {
			BaseAPIModel baseAPIModel = new BaseAPIModel();
			// The customer id is read from the model, so the model must first be filled from the
			// request context.
			baseAPIModel.setCustomerUserDetails(requestContext);
			long customerId = baseAPIModel.getCustomerId();
			byte[] rootCACert = rootCACertService.downloadCertificate(customerId);
			// The CA certificate MIME type tells clients the body is a certificate authority
			// certificate rather than plain binary data.
			return Response.ok(rootCACert, "application/x-x509-ca-cert")
					.header("content-disposition", "attachment;filename =" + "MdmRootCA.crt")
					.build();
		} catch (Exception e) {
			logger.log(Level.INFO, "DownloadInternalSCEPRootCAController :: downloadInternalRootCA :: Exception occurred", e);
			// Every exception, whether from customer lookup, CA creation or encoding, reaches the
			// caller as this same error code.
			throw new APIHTTPException("COM0004");
		}
	}
}
