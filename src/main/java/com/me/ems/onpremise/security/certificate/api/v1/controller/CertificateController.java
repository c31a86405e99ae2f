package com.me.ems.onpremise.security.certificate.api.v1.controller;

import com.me.ems.onpremise.security.certificate.api.Exception.CertificateAPIException;
import com.me.ems.onpremise.security.certificate.api.model.CertificateFormBean;
import com.me.ems.onpremise.security.certificate.api.model.ImportCertificateResponse;
import com.me.ems.onpremise.security.certificate.factory.CertificateService;
import com.me.ems.onpremise.security.certificate.factory.CertificateServiceFactoryProvider;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

/**
 * The server's SSL certificate: its details, the import of a third-party certificate (a multipart form that
 * ImportCertificateEntityReader reads), and the certificate queued for distribution. Each request goes to the
 * server type's CertificateService. The paths are chosen here, apart from the framework's "certificate" path.
 */
@Path("server-certificate")
@Produces(MediaType.APPLICATION_JSON)
public class CertificateController {

    @Context
    SecurityContext securityContext;

    private CertificateService service() {
        return CertificateServiceFactoryProvider.getSSLCertificationService();
    }

    @GET
    public Map getCertificateDetails() {
        return service().getCertificateDetails();
    }

    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public ImportCertificateResponse importCertificate(CertificateFormBean certificateFormBean) throws CertificateAPIException {
        return service().importCertificate(certificateFormBean, securityContext);
    }

    @GET
    @Path("scheduled")
    public Map getScheduledCertDetails() {
        return service().getScheduledCertDetails();
    }

    /** action: "import" puts the queued certificate in place now, "cancel" forgets it. */
    @PUT
    @Path("scheduled/{action}")
    public ImportCertificateResponse updateScheduledCertDetails(@PathParam("action") String action) throws Exception {
        return service().updateScheduledCertDetails(action, securityContext);
    }
}
