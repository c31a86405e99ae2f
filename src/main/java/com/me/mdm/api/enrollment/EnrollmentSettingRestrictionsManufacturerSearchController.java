/*
 * Serves a manufacturer picklist: the optional manufacturer query text goes to the service search,
 * and the matches (at most seven) are wrapped in a response model. Unlike the restrictions
 * resource, this handler does no customer or user check.
 */
package com.me.mdm.api.enrollment;

import com.me.dmj.core.BaseController;
import com.me.mdm.server.device.api.model.EnrollmentSettingRestrictionsManufacturerSearchModel;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("/picklist/manufacturer_search")
public class EnrollmentSettingRestrictionsManufacturerSearchController extends BaseController {

    @GET
    public EnrollmentSettingRestrictionsManufacturerSearchModel getEnrollmentSettingRestrictions(@Context ContainerRequestContext containerRequestContext, @QueryParam("manufacturer") String manufacturer) throws Exception {
        EnrollmentSettingRestrictionsService enrollmentSettingRestrictionsService = new EnrollmentSettingRestrictionsService();
        // When the query parameter is absent or empty, the search returns the first seven entries
        // of the known manufacturer list rather than matches.
        List<String> manufacturers = enrollmentSettingRestrictionsService.searchManufacturers(manufacturer);
        EnrollmentSettingRestrictionsManufacturerSearchModel enrollmentSettingRestrictionsManufacturerSearchModel = new EnrollmentSettingRestrictionsManufacturerSearchModel();
        enrollmentSettingRestrictionsManufacturerSearchModel.setManufacturers(manufacturers);
        return enrollmentSettingRestrictionsManufacturerSearchModel;
    }
}
