/*
 * Manages ACME configuration templates under scep/servers/acme through one AcmeConfigService held
 * per controller. Every endpoint first fills a model with the caller's customer and user details
 * via setCustomerUserDetails. Add and update return the template by reading it back from the
 * service. The list can be narrowed by a search query parameter. Delete returns 202 Accepted with
 * no body.
 */
package com.me.mdm.api.controller;

import com.adventnet.persistence.DataAccessException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.me.dmj.core.BaseAPIModel;
import com.me.mdm.server.certificate.AcmeConfigList;
import com.me.mdm.server.certificate.acme.AcmeConfig;
import com.me.mdm.server.certificate.acme.AcmeConfigService;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("scep/servers/acme")
public class AcmeConfigController extends MdmBaseController {

    private final AcmeConfigService acmeConfigService = new AcmeConfigService();

    @GET
    public AcmeConfigList getAcmeConfigs(@Context ContainerRequestContext requestContext, @Context UriInfo uriInfo) throws Exception {
        BaseAPIModel baseAPIModel = new BaseAPIModel();
        baseAPIModel.setCustomerUserDetails(requestContext);
        // The search term comes from the query string; null is passed on when it is absent.
        String searchText = AcmeConfigController.getSearchText(uriInfo);
        return acmeConfigService.getAcmeConfigs(baseAPIModel, searchText);
    }

    @GET
    @Path("/{acme_config_id}")
    public AcmeConfig getAcmeConfig(@Context ContainerRequestContext requestContext, @PathParam("acme_config_id") Long acmeConfigId) throws Exception {
        BaseAPIModel baseAPIModel = new BaseAPIModel();
        baseAPIModel.setCustomerUserDetails(requestContext);
        // The caller's customer ID is passed along with the config ID to the lookup.
        return acmeConfigService.getAcmeConfig(acmeConfigId, baseAPIModel.getCustomerId());
    }

    @POST
    @Path("/{server_id}/templates")
    public AcmeConfig addAcmeConfig(@Context ContainerRequestContext requestContext, @PathParam("server_id") Long acmeServerId, AcmeConfig acmeConfig) throws DataAccessException, JsonProcessingException {
        acmeConfig.setCustomerUserDetails(requestContext);
        // The ID returned by the insert is used to read the config back, so the response comes
        // from the service rather than echoing the request body.
        long acmeConfigId = acmeConfigService.addAcmeConfig(acmeServerId, acmeConfig);
        return acmeConfigService.getAcmeConfig(acmeConfigId, acmeConfig.getCustomerId());
    }

    @PUT
    @Path("/{server_id}/templates/{acme_config_id}")
    public AcmeConfig updateAcmeConfig(@Context ContainerRequestContext requestContext, @PathParam("server_id") Long acmeServerId, @PathParam("acme_config_id") Long acmeConfigId, AcmeConfig acmeConfig) throws Exception {
        acmeConfig.setCustomerUserDetails(requestContext);
        // Both the server ID and the config ID from the path go to the service, and the updated
        // config is then read back using the customer ID.
        acmeConfigService.modifyAcmeConfig(acmeConfigId, acmeServerId, acmeConfig);
        return acmeConfigService.getAcmeConfig(acmeConfigId, acmeConfig.getCustomerId());
    }

    @DELETE
    @Path("/{server_id}/templates")
    public Response deleteAcmeConfig(@Context ContainerRequestContext requestContext, @PathParam("server_id") Long acmeServerId, Map<Object, Object> acmeApiDetails) throws Exception {
        BaseAPIModel baseAPIModel = new BaseAPIModel();
        baseAPIModel.setCustomerUserDetails(requestContext);
        acmeConfigService.deleteAcmeConfig(baseAPIModel.getCustomerId(), baseAPIModel.getUserId(), baseAPIModel.getLogInId(), acmeServerId, acmeApiDetails);
        return Response.accepted().build();
    }

    /**
     * Scans the query parameters for a key equal to "search" ignoring case and returns the first
     * value of the first such key that has any values, else null. For ?search=abc&search=xyz it
     * returns "abc".
     */
    private static String getSearchText(UriInfo uriInfo) {
        MultivaluedMap<String, String> multiMap = uriInfo.getQueryParameters();
        if (multiMap != null) {
            Set<Entry<String, List<String>>> entries = multiMap.entrySet();
            for (Entry<String, List<String>> entry : entries) {
                String key = entry.getKey();
                if (key.equalsIgnoreCase("search")) {
                    List<String> values = entry.getValue();
                    if (values != null && !values.isEmpty()) {
                        return values.get(0);
                    }
                }
            }
        }
        return null;
    }
}
