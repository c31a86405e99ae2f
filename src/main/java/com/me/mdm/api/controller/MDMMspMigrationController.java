/*
 * Handles an internal POST that migrates devices. It tags the request model with the caller's
 * details, runs the migration service on that model, then reads the customer, user and group names
 * and the migrated-device count back off the same model into a JSON reply.
 */
package com.me.mdm.api.controller;

import com.me.mdm.server.device.api.model.MspDeviceMigrationModel;
import com.me.mdm.server.device.api.service.MspDeviceMigrationService;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

@Path("internal/customer_migration")
public class MDMMspMigrationController extends MdmBaseController {

    /**
     * These are the JSON keys of the reply, and each holds one model field read after the
     * migration.
     */
    private static String OLD_CUSTOMER_NAME = "old_customer_name";
    private static String NEW_CUSTOMER_NAME = "new_customer_name";
    private static String NEW_USER_NAME = "new_user_name";
    private static String NEW_GROUP_NAME = "new_group_name";
    private static String NO_OF_DEVICES_MIGRATED = "no_of_devices_migrated";

    @POST
    @Path("/device")
    public Response migrateDevice(@Context ContainerRequestContext requestContext, MspDeviceMigrationModel mspDeviceMigrationModel) throws Exception {
        mspDeviceMigrationModel.setCustomerUserDetails(requestContext);

        // A new service instance is built for each request, so nothing is kept between calls.
        MspDeviceMigrationService mspDeviceMigrationService = new MspDeviceMigrationService();
        mspDeviceMigrationService.migrateDevice(mspDeviceMigrationModel);

        // The reply is built only after migrateDevice returns, so any values it sets on the model
        // appear here; if it throws, no body is built.
        JSONObject json = new JSONObject();
        json.put(OLD_CUSTOMER_NAME, mspDeviceMigrationModel.oldCustomerName);
        json.put(NEW_CUSTOMER_NAME, mspDeviceMigrationModel.newCustomerName);
        json.put(NEW_USER_NAME, mspDeviceMigrationModel.newUserName);
        json.put(NEW_GROUP_NAME, mspDeviceMigrationModel.newGroupname);
        json.put(NO_OF_DEVICES_MIGRATED, mspDeviceMigrationModel.noOfDeviceMigrated);

        return Response.ok().entity(json.toString()).build();
    }



}
