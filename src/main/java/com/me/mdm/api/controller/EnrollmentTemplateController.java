/*
 * Exposes REST endpoints under enroll/templates to list, read, create, change, delete and
 * replicate enrollment templates. It also checks which templates are linked to a resource and
 * requests a Google web token for a template. Each handler puts the caller's customer and user
 * details and any path id onto a model, then delegates to the one EnrollmentTemplateService held
 * in a field. Most handlers return the service's Map as the response body.
 */
package com.me.mdm.api.controller;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.server.enrollment.api.model.enrollmenttemplate.EnrollmentTemplateModel;
import com.me.mdm.server.enrollment.api.model.enrollmenttemplate.GoogleWebtokenEnrollmentModel;
import com.me.mdm.server.enrollment.api.model.enrollmenttemplate.GoogleWebtokenEnrollmentResponseModel;
import com.me.mdm.server.enrollment.api.service.enrollmenttemplate.EnrollmentTemplateService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("enroll/templates")
public class EnrollmentTemplateController extends MdmBaseController
{
    EnrollmentTemplateService enrollTemplateService = new EnrollmentTemplateService();
    /**
     * A type segment that is not a number cannot be converted to int, so JAX-RS answers 404
     * without calling this method.
     */
    @GET
    @Path("template_type/{templateType}")
    public Map fetchAllTemplatesForType(@Context ContainerRequestContext requestContext, @PathParam("templateType") int templateType) throws Exception
    {
        EnrollmentTemplateModel enrollTemplateModel = new EnrollmentTemplateModel();
        enrollTemplateModel.setCustomerUserDetails(requestContext);
        enrollTemplateModel.setTemplateType(templateType);
        return enrollTemplateService.fetchAllTemplatesForType(enrollTemplateModel);
    }

    /**
     * Besides the template id, this read passes the caller's IP address and user-agent string,
     * both taken from the SecurityRequestWrapper for the servlet request, to
     * fetchEnrollmentTemplateService.
     */
    @GET
    @Path("{templateId}")
    public Map fetchUserRuleSettingsDetails(@Context ContainerRequestContext requestContext,@Context HttpServletRequest request, @PathParam("templateId") Long templateId) throws Exception
    {
        EnrollmentTemplateModel enrollTemplateModel = new EnrollmentTemplateModel();
        enrollTemplateModel.setCustomerUserDetails(requestContext);
        enrollTemplateModel.setTemplateId(templateId);
        SecurityRequestWrapper srw = MDMUtil.getInstance().getSecurityRequestWrapper(request);
        String ipAddress = srw.getRemoteUserIPAddr();
        // toString is called directly on the user agent object, so a null user agent raises
        // NullPointerException here.
        String userAgentStr = srw.getUserAgent().toString();
        return enrollTemplateService.fetchEnrollmentTemplateService(enrollTemplateModel, ipAddress, userAgentStr);
    }

    /**
     * Only the template id and the caller details are set on the model before the encoded file
     * content is fetched.
     */
    @GET
    @Path("{templateId}/download")
    public Map fetchAdminEnrollEncodedFileContent(@Context ContainerRequestContext requestContext, @PathParam("templateId") Long templateId) throws Exception
    {
        EnrollmentTemplateModel enrollTemplateModel = new EnrollmentTemplateModel();
        enrollTemplateModel.setTemplateId(templateId);
        enrollTemplateModel.setCustomerUserDetails(requestContext);
        return enrollTemplateService.fetchEncodeFileContentService(enrollTemplateModel);
    }

    @POST
    public Map createEnrollmentTemplate(@Context ContainerRequestContext requestContext, EnrollmentTemplateModel enrollTemplateModel) throws Exception
    {
        enrollTemplateModel.setCustomerUserDetails(requestContext);
        return enrollTemplateService.createEnrollmentTemplateService(enrollTemplateModel);
    }

    /**
     * The path template id is set on the body model after deserialization, so it replaces any id
     * sent in the body.
     */
    @PUT
    @Path("{templateId}")
    public Map updateEnrollmentTemplate(@Context ContainerRequestContext requestContext, @PathParam("templateId") Long templateId, EnrollmentTemplateModel enrollTemplateModel) throws Exception
    {
        enrollTemplateModel.setCustomerUserDetails(requestContext);
        enrollTemplateModel.setTemplateId(templateId);
        return enrollTemplateService.modifyEnrollmentTemplateService(enrollTemplateModel);
    }

    @DELETE
    @Path("{templateId}")
    public Map deleteEnrollmentTemplate(@Context ContainerRequestContext requestContext, @PathParam("templateId") Long templateId, EnrollmentTemplateModel enrollTemplateModel) throws Exception
    {
        // A DELETE may arrive without a body, which leaves the model null. A fresh model is
        // created so the caller details and path id can still be set.
        if(enrollTemplateModel == null)
        {
            enrollTemplateModel = new EnrollmentTemplateModel();
        }
        enrollTemplateModel.setCustomerUserDetails(requestContext);
        enrollTemplateModel.setTemplateId(templateId);
        // The service result is converted with toMap here, while the other handlers return the
        // service's Map directly.
        return enrollTemplateService.deleteEnrollmentTemplateService(enrollTemplateModel).toMap();
    }

    /**
     * As a literal route, a POST to isLinkedWithTemplates reaches this method instead of
     * createEnrollmentTemplate, and its body is read as the nested TemplateAssociateModel.
     */
    @POST
    @Path("isLinkedWithTemplates")
    public Map getTemplateDetailsAssociatedWithResourceId(@Context ContainerRequestContext requestContext, EnrollmentTemplateModel.TemplateAssociateModel templateAssocModel) throws Exception
    {
        templateAssocModel.setCustomerUserDetails(requestContext);
        return enrollTemplateService.getTemplateDetailsAssociatedWithResourceId(templateAssocModel);
    }

    /**
     * Replies 202 Accepted with no body once replicateEnrollmentTemplate returns without throwing.
     */
    @POST
    @Path("replicateTemplates")
    public Response replicateEnrollmentTemplates(@Context ContainerRequestContext requestContext, EnrollmentTemplateModel enrollTemplateModel) throws Exception
    {
        enrollTemplateModel.setCustomerUserDetails(requestContext);
        enrollTemplateService.replicateEnrollmentTemplate(enrollTemplateModel);
        return Response.status(Response.Status.ACCEPTED).build();
    }

    /**
     * Unlike the other handlers, this one declares no checked exception. The path template id is
     * set after the caller details.
     */
    @POST
    @Path("/{template_id}/webtoken")
    public GoogleWebtokenEnrollmentResponseModel getGoogleForWorkEnrollmentWebToken(@Context ContainerRequestContext containerRequestContext,@PathParam("template_id") Long templateID, GoogleWebtokenEnrollmentModel googleWebtokenEnrollmentModel){
        googleWebtokenEnrollmentModel.setCustomerUserDetails(containerRequestContext);
        googleWebtokenEnrollmentModel.setTemplateId(templateID);
        return enrollTemplateService.getGoogleForWorkEnrollmentWebToken(googleWebtokenEnrollmentModel);
    }

}
