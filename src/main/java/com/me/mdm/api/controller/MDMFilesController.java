package com.me.mdm.api.controller;

import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.core.security.MDMSecurityException;
import com.me.mdm.files.FileFacade;

import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * The files of the MDM API: POST files?file_name=NAME keeps the request body as a file of the request's
 * customer (FileFacade.addFile: under the API download folder, registered for the MDM module) and answers
 * its file_id, the id the requests that take a file name (csvimport's csv_file, docs' file_id,
 * files/{file_id}/parse).
 */
@Path("files")
public class MDMFilesController extends MdmBaseController {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    @POST
    @Consumes(MediaType.WILDCARD)
    public Response addFile(@Context HttpServletRequest request, @QueryParam("file_name") String fileName, InputStream content) {
        JSONObject filters = new JSONObject().put("customer_id", request.getAttribute("CUSTOMER_ID"));
        JSONObject fileRequest = new JSONObject().put("file_name", fileName).put("content_type", request.getContentType())
                .put("msg_header", new JSONObject().put("filters", filters));
        try {
            return ApiRequestHandlerInvoker.toResponse(FileFacade.getInstance().addFile(fileRequest, content));
        } catch (MDMSecurityException ex) {
            throw new APIHTTPException("COM0014");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot keep the uploaded file " + fileName, ex);
            throw new APIHTTPException("COM0004");
        }
    }
}
