/*
 * Serves the system-manager file-manager REST endpoints under tools/systemManager, each turning
 * the request into arguments for one FileManagerService instance held by the controller. Handlers
 * take the caller from the DCUser principal and, where needed, derive a customer ID from the
 * "X-Customer" context property. Delete and detail requests add the user name and resource ID to a
 * parameter map before delegating. Delete replies 204 or an unprocessable-entity status depending
 * on the service's boolean result, and the tracking update always replies 204 unless the service
 * throws.
 */
package com.me.dcop.tools.systemmanager.api.v1.controller;

import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.annotations.ManagedComputer;
import com.me.dc.common.api.annotations.ValidResource;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.tools.common.api.annotations.NotRAPProfessionalEdition;
import com.me.dc.tools.systemmanager.api.annotations.ValidFile;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dcop.tools.systemmanager.api.v1.service.FileManagerService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("tools/systemManager")
@NotRAPProfessionalEdition
public class FileManagerController {

  /**
   * Created directly when the controller is created and shared by all four handlers.
   */
  FileManagerService fileManagerService = new FileManagerService();

  @GET
  @Path("fileManager")
  @Produces("application/showFileManager.v1+json")
  @CustomerSegmented
  public Map showFileManager(@Context ContainerRequestContext requestContext,
      @Context HttpServletRequest servletRequest) throws DCAPIException {
    DCUser user = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
    String customerIDStr = (String) requestContext.getProperty("X-Customer");
    Long customerId = null;
    // A missing property or "all" (any case) leaves customerId null, and any other non-numeric
    // value makes parseLong throw NumberFormatException.
    if (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) {
      customerId = Long.parseLong(customerIDStr);
    }
    Long loginId = user.getLoginID();
    // isSecure reports whether the request came over a secure channel such as HTTPS, and is passed
    // to the service alongside the login and customer IDs.
    boolean isSecure = servletRequest.isSecure();
    return fileManagerService.showRemoteFileManager(loginId, customerId, isSecure);
  }

  /**
   * The fileID passed on is taken from the {fileID} path segment.
   */
  @DELETE
  @Path("{resourceID}/fileManager/{fileID}")
  @ValidResource
  @ManagedComputer
  @ValidFile
  @CustomerSegmented
  @Consumes("application/removeFileInfo.v1+json")
  public Response deleteFile(@PathParam("resourceID") String resourceID,
      @PathParam("fileID") String fileID,
      @QueryParam("sessionID") String sessionID, @Context ContainerRequestContext requestContext) throws DCAPIException {
    DCUser user = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
    String customerIDStr = (String) requestContext.getProperty("X-Customer");
    Long customerId = null;
    if (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) {
      customerId = Long.parseLong(customerIDStr);
    }
    String userName = user.getName();
    Map fmParams = new HashMap();
    // The map key is "sessionId" even though the query parameter is "sessionID", and the service
    // looks values up by these key names.
    fmParams.put("sessionId", sessionID);
    fmParams.put("userName", userName);
    fmParams.put("resourceID", resourceID);
    fmParams.put("fileID", fileID);
    boolean result = fileManagerService.deleteFile(fmParams, customerId);
    // A true result gives 204; false gives the ToolsCommonUtil.UNPROCESSABLE_ENTITY status, so
    // clients can tell a refused deletion from a successful one.
    if (result) {
      return Response.status(Response.Status.NO_CONTENT).build();
    } else {
      return Response.status(ToolsCommonUtil.UNPROCESSABLE_ENTITY).build();
    }

  }

  @PUT
  @Path("{resourceID}/fileManager/fileDetails")
  @Consumes("application/getFileDetailsInfo.v1+json")
  @Produces("application/getFileDetails.v1+json")
  @ValidResource
  @ManagedComputer
  @CustomerSegmented
  public List getFileDetails(@PathParam("resourceID") String resourceID, Map fmParams,
      @Context ContainerRequestContext requestContext) throws DCAPIException {
    DCUser user = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
    String userName = user.getName();
    // The client's body map is changed in place: userName and resourceID overwrite any keys of the
    // same name the client sent, so the principal's name and the path's resource ID always win.
    fmParams.put("userName", userName);
    fmParams.put("resourceID", resourceID);
    return fileManagerService.getFileDetails(fmParams);
  }

  @PUT
  @Path("{resourceID}/fileManager/meTrack")
  @Consumes("application/updateMETrack.v1+json")
  @ValidResource
  @ManagedComputer
  @CustomerSegmented
  public Response updateMETrack(@PathParam("resourceID") String resourceID, Map fmParams,
      @Context ContainerRequestContext requestContext) throws DCAPIException {
    DCUser user = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
    String userName = user.getName();
    fmParams.put("userName", userName);
    // Same overwrite rule as getFileDetails, after which the service result is ignored and 204 is
    // returned.
    fmParams.put("resourceID", resourceID);
    fileManagerService.updateMETrack(fmParams);
    return Response.status(Response.Status.NO_CONTENT).build();
  }
}
