/*
 * Exposes one GET endpoint that returns an AppConfigResponseModel built by FileParseService from
 * the file whose id is in the path, along with the customer id and the raw format query value.
 */
package com.me.mdm.api.controller;

import com.me.mdm.server.apps.config.model.AppConfigResponseModel;
import com.me.mdm.server.apps.ios.service.FileParseService;

import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("/files/{file_id}/parse")
public class FileParseController extends MdmBaseController {

    private Logger logger = Logger.getLogger("MDMAppMgmtLogger");

    private FileParseService fileParseService = new FileParseService();

    @GET
    public AppConfigResponseModel doGetFile(@Context ContainerRequestContext containerRequestContext, @PathParam("file_id") Long fileID, @QueryParam("format")String format){
        // X-Customer must hold a numeric id, because Long.parseLong throws NumberFormatException
        // for null, "All" or any other non-numeric value, and nothing here catches it.
        Long customerId = Long.parseLong((String) containerRequestContext.getProperty("X-Customer"));
        AppConfigResponseModel appConfigResponseModel = fileParseService.getParsedFile(fileID,customerId,format);
        return appConfigResponseModel;

    }
}
