/*
 * Routes each CSV import kind's sub-path under csvimport to its own API request handler through
 * ApiRequestHandlerInvoker. The invoker wraps the servlet request in an APIRequest and turns the
 * handler's answer into the JAX-RS response. Every method builds a new handler for the call, so
 * this controller holds no state between requests. All methods pass "csvimport" as urlStartKey,
 * the segment from which the handler's request reads its path. A null answer becomes 204 No
 * Content, a JSONObject with status sets that HTTP status, and any other answer is sent as a 200
 * JSON body.
 */
package com.me.mdm.api.controller;

import com.me.mdm.api.core.csv.BulkAssignCSVAPIRequestHandler;
import com.me.mdm.api.core.csv.BulkUpdateCSVAPIRequestHandler;
import com.me.mdm.api.core.csv.DeprovisionCSVAPIRequestHandler;
import com.me.mdm.api.core.csv.EASPolicyCSVAPIRequestHandler;
import com.me.mdm.api.core.csv.EnrollmentCSVAPIRequestHandler;
import com.me.mdm.api.core.csv.FileVaultRecoveryKeyImportCSVAPIRequestHandler;
import com.me.mdm.api.core.csv.ImportDevicesToGroupCSVAPIRequestHandler;
import com.me.mdm.api.core.csv.MoveDevicesToGroupCSVAPIRequestHandler;
import com.me.mdm.api.core.csv.UserImportCSVAPIRequestHandler;
import com.me.mdm.api.core.csv.WebContentFilterCSVAPIRequestHandler;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * The CSV imports, one address each (csvimport/NAME): POST starts the import of an uploaded CSV file (body
 * csv_file: its file id, with the import's own keys), GET answers its status (status_id 0 none, 1 running with
 * completed and total, 2 done with success, failure and the error report's link), DELETE clears that status
 * where the import's handler does. The bulk assignment takes the enrollment template's type as template_type.
 */
@Path("csvimport")
public class CSVImportController extends MdmBaseController {

    /**
     * GET, POST and DELETE on one sub-path reach the same handler class, told apart only by
     * whether the invoker calls doGet, doPost or doDelete.
     */
    @GET
    @Path("bulk_assign")
    public Response statusBulkAssign(@Context HttpServletRequest request) {
        // The status answer passes through toResponse: a JSONObject with status 202 gives a 202
        // with its RESPONSE as body, while a JSONObject without a status key is sent whole as the
        // body of a 200.
        return ApiRequestHandlerInvoker.get(new BulkAssignCSVAPIRequestHandler(), request, "csvimport");
    }

    /**
     * The request body is not read here; it reaches the handler only inside the APIRequest built
     * from the servlet request.
     */
    @POST
    @Path("bulk_assign")
    public Response importBulkAssign(@Context HttpServletRequest request) {
        // A null answer from doPost yields 204 No Content rather than a 200 with an empty body.
        return ApiRequestHandlerInvoker.post(new BulkAssignCSVAPIRequestHandler(), request, "csvimport");
    }

    /**
     * DELETE is mapped for seven of the ten imports; eas_policy, filevault_keys and
     * web_content_filter have only GET and POST in this controller.
     */
    @DELETE
    @Path("bulk_assign")
    public Response clearBulkAssign(@Context HttpServletRequest request) {
        // Whatever is cleared depends on the handler's doDelete; the invoker only relays its
        // answer.
        return ApiRequestHandlerInvoker.delete(new BulkAssignCSVAPIRequestHandler(), request, "csvimport");
    }

    /**
     * bulk_update repeats the three-method pattern of bulk_assign with its own handler class.
     */
    @GET
    @Path("bulk_update")
    public Response statusBulkUpdate(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.get(new BulkUpdateCSVAPIRequestHandler(), request, "csvimport");
    }

    @POST
    @Path("bulk_update")
    public Response importBulkUpdate(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.post(new BulkUpdateCSVAPIRequestHandler(), request, "csvimport");
    }

    @DELETE
    @Path("bulk_update")
    public Response clearBulkUpdate(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.delete(new BulkUpdateCSVAPIRequestHandler(), request, "csvimport");
    }

    /**
     * deprovision follows the same GET, POST and DELETE pattern, with the same csvimport key.
     */
    @GET
    @Path("deprovision")
    public Response statusDeprovision(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.get(new DeprovisionCSVAPIRequestHandler(), request, "csvimport");
    }

    @POST
    @Path("deprovision")
    public Response importDeprovision(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.post(new DeprovisionCSVAPIRequestHandler(), request, "csvimport");
    }

    @DELETE
    @Path("deprovision")
    public Response clearDeprovision(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.delete(new DeprovisionCSVAPIRequestHandler(), request, "csvimport");
    }

    /**
     * eas_policy has no DELETE mapping, so here its status can be read and an import started but
     * not cleared.
     */
    @GET
    @Path("eas_policy")
    public Response statusEasPolicy(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.get(new EASPolicyCSVAPIRequestHandler(), request, "csvimport");
    }

    @POST
    @Path("eas_policy")
    public Response importEasPolicy(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.post(new EASPolicyCSVAPIRequestHandler(), request, "csvimport");
    }

    /**
     * enrollment again maps all three methods to one handler class.
     */
    @GET
    @Path("enrollment")
    public Response statusEnrollment(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.get(new EnrollmentCSVAPIRequestHandler(), request, "csvimport");
    }

    @POST
    @Path("enrollment")
    public Response importEnrollment(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.post(new EnrollmentCSVAPIRequestHandler(), request, "csvimport");
    }

    @DELETE
    @Path("enrollment")
    public Response clearEnrollment(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.delete(new EnrollmentCSVAPIRequestHandler(), request, "csvimport");
    }

    /**
     * filevault_keys, like eas_policy, has no DELETE mapping.
     */
    @GET
    @Path("filevault_keys")
    public Response statusFilevaultKeys(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.get(new FileVaultRecoveryKeyImportCSVAPIRequestHandler(), request, "csvimport");
    }

    @POST
    @Path("filevault_keys")
    public Response importFilevaultKeys(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.post(new FileVaultRecoveryKeyImportCSVAPIRequestHandler(), request, "csvimport");
    }

    /**
     * group_devices and move_devices use separate handler classes, so a request to one path never
     * reaches the other's handler.
     */
    @GET
    @Path("group_devices")
    public Response statusGroupDevices(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.get(new ImportDevicesToGroupCSVAPIRequestHandler(), request, "csvimport");
    }

    @POST
    @Path("group_devices")
    public Response importGroupDevices(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.post(new ImportDevicesToGroupCSVAPIRequestHandler(), request, "csvimport");
    }

    @DELETE
    @Path("group_devices")
    public Response clearGroupDevices(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.delete(new ImportDevicesToGroupCSVAPIRequestHandler(), request, "csvimport");
    }

    /**
     * move_devices maps all three methods, with status, start and clear on the same path.
     */
    @GET
    @Path("move_devices")
    public Response statusMoveDevices(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.get(new MoveDevicesToGroupCSVAPIRequestHandler(), request, "csvimport");
    }

    @POST
    @Path("move_devices")
    public Response importMoveDevices(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.post(new MoveDevicesToGroupCSVAPIRequestHandler(), request, "csvimport");
    }

    @DELETE
    @Path("move_devices")
    public Response clearMoveDevices(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.delete(new MoveDevicesToGroupCSVAPIRequestHandler(), request, "csvimport");
    }

    /**
     * users follows the same three-method pattern with its own handler.
     */
    @GET
    @Path("users")
    public Response statusUsers(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.get(new UserImportCSVAPIRequestHandler(), request, "csvimport");
    }

    @POST
    @Path("users")
    public Response importUsers(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.post(new UserImportCSVAPIRequestHandler(), request, "csvimport");
    }

    @DELETE
    @Path("users")
    public Response clearUsers(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.delete(new UserImportCSVAPIRequestHandler(), request, "csvimport");
    }

    /**
     * web_content_filter is the third import without DELETE, so a DELETE on this path matches no
     * resource method here.
     */
    @GET
    @Path("web_content_filter")
    public Response statusWebContentFilter(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.get(new WebContentFilterCSVAPIRequestHandler(), request, "csvimport");
    }

    @POST
    @Path("web_content_filter")
    public Response importWebContentFilter(@Context HttpServletRequest request) {
        // As in every method above, any exception the new handler throws passes out through the
        // invoker, which catches nothing.
        return ApiRequestHandlerInvoker.post(new WebContentFilterCSVAPIRequestHandler(), request, "csvimport");
    }
}
