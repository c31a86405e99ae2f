/*
 * Exposes REST endpoints under certificate/proxy. POST imports a proxy certificate and GET reports
 * whether one is imported. Both create a fresh CertificateService and return its map unchanged.
 */
package com.me.ems.framework.security.certificate.api.v1.controller;

import com.me.ems.framework.common.api.annotations.AllowEntityFilter;
import com.me.ems.framework.security.certificate.api.v1.service.CertificateService;

import java.io.IOException;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;

@Path("certificate")
public class CertificateController {

    /**
     * Only accepts the vendor JSON media type named here. The injected SecurityContext is passed
     * through so that the service can record who made the import.
     */
    @POST
    @Path(value = "proxy")
    @Consumes(value = {"application/importCertificateData.v1+json"})
    @Produces(value = {"application/importCertificateResponse.v1+json"})
    @AllowEntityFilter
    public Map importProxyCertificate(Map certificateFormBean, @Context SecurityContext securityContext) throws WebApplicationException, IOException {
        return new CertificateService().importProxyCertificate(certificateFormBean, securityContext);
    }
    
    /**
     * Takes no parameters; the service resolves the customer itself.
     */
    @GET
    @Path(value = "proxy")
    @Produces(value = {"application/certificateDetails.v1+json"})
    @AllowEntityFilter
    public Map getCertificateDetails() throws Exception {
        return new CertificateService().getProxyCertificateDetails();
    }
}
