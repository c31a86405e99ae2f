/*
 * Each request resolves its customer from the X-Customer property, falling back to the default
 * customer. Every FileAccess call is scoped by that customer and the module query parameter. An
 * upload is written to a fresh folder under the API temp folder, then registered, and its new id
 * is returned. Downloads and deletes look the file up by id in the register before touching disk.
 * Storage errors are logged and answered as 500, while not-found cases answer 404.
 */
package com.me.ems.framework.common.api.v1.controller;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.api.utils.FileAccess;
import com.me.ems.framework.common.api.utils.FileStreamingOutput;
import com.me.ems.framework.common.api.v1.service.FileService;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The files of the register (DCFiles, through FileAccess) under /emsapi/files, the path the tree
 * names (InvAPIPaths.FILES): POST files?fileName=&amp;module= takes the request body as the file,
 * keeps it in the API upload folder (FileService.apiTempFolder) and answers its file_id; GET
 * files/{fileID}?module= streams a registered file of the caller's customer; DELETE removes it
 * from the register and from disk, with the upload's folder. The media types are chosen here.
 */
@Path("files")
public class FilesController {

    private static final Logger LOGGER = Logger.getLogger(FilesController.class.getName());

    /**
     * Shared by all three endpoints of this instance.
     */
    private FileAccess fileAccess = new FileAccess();

    @Context
    ContainerRequestContext requestContext;

    /**
     * A missing or "all" header does not fail here; the default customer is used instead.
     */
    private Long getCustomerID() {
        String customer = (String) requestContext.getProperty("X-Customer");
        if (customer != null && !"all".equalsIgnoreCase(customer)) {
            return Long.valueOf(customer);
        }
        return CustomerInfoUtil.getInstance().getDefaultCustomer();
    }

    @POST
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    @Produces("application/files.v1+json")
    public Map<String, Object> uploadFile(@QueryParam("fileName") String fileName, @QueryParam("module") String module, InputStream content) throws APIException {
        if (fileName == null || fileName.trim().isEmpty() || module == null || module.trim().isEmpty()) {
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0003", "dc.rest.api_param_missing", "fileName,module");
        }
        // Only the last path element of the given name is kept, e.g. "dir/report.csv" becomes
        // "report.csv", so the stored file lands in the folder built below.
        String baseName = new File(fileName).getName();
        // Each upload gets its own random-UUID folder and a file name prefixed with the current
        // time, e.g. apiTempFolder/uuid/time_report.csv, which lets deleteFile remove the folder
        // together with the file.
        File target = new File(FileService.apiTempFolder + File.separator + UUID.randomUUID() + File.separator + SyMUtil.getCurrentTime() + "_" + baseName);
        try {
            // The per-upload folder does not exist yet and must be created before the copy.
            target.getParentFile().mkdirs();
            Files.copy(content, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The row records the base name, the canonical path, the octet-stream type, the size
            // written, the customer and the module; its id is what GET and DELETE take.
            Long fileID = fileAccess.addOrUpdateDMFiles(fileAccess.constructFileDetailsRow(baseName, target.getCanonicalPath(),
                    MediaType.APPLICATION_OCTET_STREAM, target.length(), "--", getCustomerID(), null, module), null);
            Map<String, Object> result = new HashMap<>();
            result.put("file_id", fileID);
            result.put("file_name", baseName);
            result.put("content_length", target.length());
            return result;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while keeping the uploaded file " + baseName, ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
    }

    @GET
    @Path("{fileID}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response downloadFile(@PathParam("fileID") Long fileID, @QueryParam("module") String module) throws APIException {
        File file;
        String fileName;
        try {
            // Both lookups use the same id, customer and module, so a file of another customer or
            // module is not found.
            file = fileAccess.getUploadedFile(fileID, getCustomerID(), module);
            fileName = fileAccess.getFileName(fileID, getCustomerID(), module);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while reading the file " + fileID, ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        // A null result, or a path that is no longer a regular file on disk, is answered with 404.
        if (file == null || !file.isFile()) {
            throw new APIException(Response.Status.NOT_FOUND, "RESOURCE0001", "ems.rest.api.resource_not_found", String.valueOf(fileID));
        }
        // The body is streamed from disk and offered as a download under the registered name.
        return Response.ok(new FileStreamingOutput(file))
                .header("Content-Disposition", "attachment; filename=\"" + fileName + "\"").build();
    }

    @DELETE
    @Path("{fileID}")
    public Response deleteFile(@PathParam("fileID") Long fileID, @QueryParam("module") String module) throws APIException {
        try {
            // The path is read before the register row is removed, since it is needed afterwards
            // to find the folder.
            String filePath = fileAccess.getFilePath(fileID, getCustomerID(), module);
            if (filePath == null) {
                // Thrown inside the try and passed on by the APIException catch, so it stays 404.
                throw new APIException(Response.Status.NOT_FOUND, "RESOURCE0001", "ems.rest.api.resource_not_found", String.valueOf(fileID));
            }
            fileAccess.deleteFileFromTableAndLocation(fileID, getCustomerID(), module);
            // The folder an upload was kept in goes with it once empty.
            File folder = new File(filePath).getParentFile();
            String[] left = folder == null ? null : folder.list();
            // The folder goes only when list() succeeds, the folder is empty, and its canonical
            // path lies strictly below the API temp folder. With apiTempFolder /data/api, the
            // folder /data/api/abc matches the prefix "/data/api/", but /data/api itself or a
            // sibling such as /data/apiX does not.
            if (left != null && left.length == 0 && folder.getCanonicalPath().startsWith(new File(FileService.apiTempFolder).getCanonicalPath() + File.separator)) {
                folder.delete();
            }
        } catch (APIException ex) {
            throw ex;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while deleting the file " + fileID, ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        // Success answers 204 with no body.
        return Response.noContent().build();
    }
}
