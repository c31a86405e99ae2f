/*
 * Serves the service provider side of the SAML setup under saml/serviceProvider: its certificate,
 * its metadata, its details as a SamlSPModel, a duplicate-email check and dismissal of an FQDN
 * message. Each endpoint hands its work to a single SamlSPService created with the controller. The
 * certificate and metadata endpoints return the Response that the service builds, unchanged.
 */
package com.me.dc.saml.api.v1.controller;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.saml.api.v1.model.SamlSPModel;
import com.me.dc.saml.api.v1.service.SamlSPService;

import java.util.Hashtable;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.Response;

@Path(value = "saml/serviceProvider")
public class SamlSPController {

    SamlSPService samlSPService = new SamlSPService();

    @GET
    @Path(value = "certificate")
    public Response getSPCertificate() throws DCAPIException{        
        return samlSPService.getCertificate();
    }

    @GET
    @Path(value = "metadata")
    public Response getMetadata() throws DCAPIException{
        return samlSPService.getMetadata();
    }

    @GET
    @Produces("application/serviceProviderDetails.v1+json")
    public Response getServiceProviderInfo() throws DCAPIException {
        GenericEntity<SamlSPModel> entity = new GenericEntity<SamlSPModel>(samlSPService.getServiceProviderInfo()) {
        };
        return Response.ok(entity).build();
    }

    @GET
    @Path(value = "emailValidation")
    @Produces("application/emailValidation.v1+json")
    public Hashtable isDuplicateEmailPresent() throws DCAPIException{
        return samlSPService.isDuplicateEmailPresent();
    }
    
    @POST
    @Path(value = "closeFQDNMsg")
    public Response fqdnChangeClose() throws DCAPIException{
    	samlSPService.closeFqdnMessage();
    	return Response.ok().build();
    }
}
