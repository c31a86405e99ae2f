/*
 * Serves a GET request for a profile under the data-usage path: it packs the caller's request
 * context and the path's profile id into a model and returns whatever ProfileService yields for
 * it.
 */
package com.me.mdm.api.controller.datatracking;

import com.me.mdm.api.controller.MdmBaseController;
import com.me.mdm.api.model.ProfileDetailsModel;
import com.me.mdm.server.profiles.api.service.ProfileService;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("datausage")
public class IndividualDataTrackingController extends MdmBaseController
{
    private ProfileService profileService = new ProfileService();

    @GET
    @Path("/profiles/{profile_id}")
    public ProfileDetailsModel getDataTracking(@Context ContainerRequestContext containerRequestContext, @PathParam("profile_id") Long profile_id)
    {
        ProfileDetailsModel profileDetailsModel = new ProfileDetailsModel();
        // Customer and user details come from the request context, so the lookup is scoped to the
        // caller rather than to the id alone.
        profileDetailsModel.setCustomerUserDetails(containerRequestContext);
        profileDetailsModel.setProfileId(profile_id);

        return profileService.getProfile(profileDetailsModel);
    }
}
