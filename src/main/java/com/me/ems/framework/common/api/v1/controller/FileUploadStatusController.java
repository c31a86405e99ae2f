/*
 * Looks up one DCFiles row, scoped by file id, customer and module, through FileAccess and maps it
 * to a small JSON answer. A missing or "all" customer header falls back to the default customer
 * instead of failing. Lookup errors become 500. An absent row becomes 404 after the try, so it is
 * not logged as a failure.
 */
package com.me.ems.framework.common.api.v1.controller;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.api.utils.FileAccess;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * Whether an upload registered in DCFiles is complete: GET fileUploadStatus/{fileID}?module=
 * answers the file's id, name, size and status ("in_progress" while FILE_STATUS is
 * FileAccess.FILE_STATUS_NOT_READY, "completed" otherwise), as the upload server registers it
 * (UploadServerAPI). The path and the media type are chosen here.
 */
@Path("fileUploadStatus")
public class FileUploadStatusController {

    private static final Logger LOGGER = Logger.getLogger(FileUploadStatusController.class.getName());

    @Context
    ContainerRequestContext requestContext;

    @GET
    @Path("{fileID}")
    @Produces("application/fileUploadStatus.v1+json")
    public Map<String, Object> getFileUploadStatus(@PathParam("fileID") Long fileID, @QueryParam("module") String module) throws APIException {
        String customer = (String) requestContext.getProperty("X-Customer");
        // E.g. header "5" scopes the lookup to customer 5; no header or "all" uses
        // CustomerInfoUtil's default customer.
        Long customerID = (customer != null && !"all".equalsIgnoreCase(customer)) ? Long.valueOf(customer) : CustomerInfoUtil.getInstance().getDefaultCustomer();
        Row fileRow;
        try {
            DataObject fileDO = new FileAccess().getFileDetailsDO(fileID, customerID, module);
            // An empty DataObject means no file matches the id, customer and module together.
            fileRow = fileDO.isEmpty() ? null : fileDO.getRow("DCFiles");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while reading the upload status of the file " + fileID, ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        if (fileRow == null) {
            throw new APIException(Response.Status.NOT_FOUND, "RESOURCE0001", "ems.rest.api.resource_not_found", String.valueOf(fileID));
        }
        Object status = fileRow.get("FILE_STATUS");
        Map<String, Object> result = new HashMap<>();
        result.put("file_id", fileID);
        result.put("file_name", fileRow.get("FILE_NAME"));
        result.put("content_length", fileRow.get("CONTENT_LENGTH"));
        // FILE_STATUS is read as a Number and compared by intValue. Only a value equal to
        // FILE_STATUS_NOT_READY reads as in_progress; a null status or any other number reads as
        // completed.
        result.put("status", status != null && ((Number) status).intValue() == FileAccess.FILE_STATUS_NOT_READY ? "in_progress" : "completed");
        return result;
    }
}
