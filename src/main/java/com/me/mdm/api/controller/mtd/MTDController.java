/*
 * Exposes mtd endpoints that list groups, tags, devices and a device's apps, and that add or
 * remove tags on devices, all through one MTDService. JerseyUtil.extractQueryParams binds the
 * query parameters into search models. Each model then receives the customer and user IDs that the
 * injected HttpServletRequest holds as attributes. The class is marked with @MTDIntegSync for one
 * integration type and names MtdRestResponseHandlerImpl as its response handler, which records the
 * sync time for that type and creates its default tag groups.
 */
package com.me.mdm.api.controller.mtd;

import com.adventnet.sym.server.mdm.group.MDMGroupHandler;
import com.me.dmj.core.BaseAPIModel;
import com.me.dmj.core.annotations.RestResponseHandler;
import com.me.dmj.core.util.JerseyUtil;
import com.me.mdm.api.controller.MdmBaseController;
import com.me.mdm.server.mtd.api.annotations.MTDIntegSync;
import com.me.mdm.server.mtd.api.model.AppDetailList;
import com.me.mdm.server.mtd.api.model.DeviceAppSearchParam;
import com.me.mdm.server.mtd.api.model.DeviceList;
import com.me.mdm.server.mtd.api.model.DeviceSearchParam;
import com.me.mdm.server.mtd.api.model.GroupList;
import com.me.mdm.server.mtd.api.model.GroupSearchParam;
import com.me.mdm.server.mtd.api.model.SystemInfo;
import com.me.mdm.server.mtd.api.model.TagDeviceRequest;
import com.me.mdm.server.mtd.api.model.TagDeviceResponse;
import com.me.mdm.server.mtd.api.service.MTDService;
import com.me.mdm.server.mtd.datahandler.model.MTDIntegrationModel;

import java.util.Arrays;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

@Path("mtd")
@RestResponseHandler(restResponseImpl=MtdRestResponseHandlerImpl.class)
@MTDIntegSync(type= MTDIntegrationModel.TYPE.CHECKPOINT)
public class MTDController extends MdmBaseController {

    public Logger logger = Logger.getLogger("MTDLogger");

    private MTDService mtdService = new MTDService();

    /**
     * Injected by JAX-RS. setCustomerUserDetails reads the caller IDs from this request's
     * attributes, not from the ContainerRequestContext parameters.
     */
    @Context
    private HttpServletRequest httpRequest;

    @GET
    @Path("system/info")
    public SystemInfo getSystemInfo() {
        // Takes no caller details; the result depends only on what the service returns.
        return mtdService.getSystemDetails();
    }

    @GET
    @Path("groups")
    public GroupList getGroupList(@Context ContainerRequestContext requestContext, @Context UriInfo uriInfo) throws Exception {
        GroupSearchParam groupSearchParam = (GroupSearchParam)JerseyUtil.extractQueryParams(uriInfo, GroupSearchParam.class);
        setCustomerUserDetails(groupSearchParam);
        // Limits the search to the MDM group types from MDMGroupHandler. getTagList sends the same
        // model type to the same service method with type 11 only, so one service method serves
        // both lists.
        groupSearchParam.setGroupTypes(MDMGroupHandler.getMDMGroupType());
        return mtdService.getGroupList(groupSearchParam);
    }

    @GET
    @Path("devices")
    public DeviceList getDeviceList(@Context ContainerRequestContext requestContext, @Context UriInfo uriInfo) throws Exception {
        DeviceSearchParam deviceSearchParam = (DeviceSearchParam)JerseyUtil.extractQueryParams(uriInfo, DeviceSearchParam.class);
        setCustomerUserDetails(deviceSearchParam);
        return mtdService.getDeviceList(deviceSearchParam);
    }

    @GET
    @Path("device/{device_id}/apps")
    public AppDetailList getDeviceList(@Context ContainerRequestContext requestContext, @PathParam("device_id") Long deviceId, @Context UriInfo uriInfo) throws Exception {
        // This overload of getDeviceList returns a device's apps. The query parameters fill the
        // search model first, and the path ID is set afterwards, so the path value is the device
        // ID that is used.
        DeviceAppSearchParam deviceAppSearchParam = (DeviceAppSearchParam)JerseyUtil.extractQueryParams(uriInfo, DeviceAppSearchParam.class);
        setCustomerUserDetails(deviceAppSearchParam);
        deviceAppSearchParam.setDeviceId(deviceId);
        return mtdService.getDeviceAppDetails(deviceAppSearchParam);
    }

    @GET
    @Path("tags")
    public GroupList getTagList(@Context ContainerRequestContext requestContext, @Context UriInfo uriInfo) throws Exception {
        GroupSearchParam groupSearchParam = (GroupSearchParam)JerseyUtil.extractQueryParams(uriInfo, GroupSearchParam.class);
        setCustomerUserDetails(groupSearchParam);
        // 11 is the MTD tag group type
        groupSearchParam.setGroupTypes(Arrays.asList(new Integer[]{11}));
        return mtdService.getGroupList(groupSearchParam);
    }

    @POST
    @Path("device/tag/add")
    public TagDeviceResponse addDeviceTag(@Context ContainerRequestContext requestContext, @Context UriInfo uriInfo, TagDeviceRequest tagDeviceRequest) throws Exception {
        setCustomerUserDetails(tagDeviceRequest);
        // Adding and removing tags share one service call and differ only in this insertion flag:
        // true here, false in removeDeviceTag.
        tagDeviceRequest.setInsertion(true);
        return mtdService.tagOperationToDevices(tagDeviceRequest);
    }

    @POST
    @Path("device/tag/remove")
    public TagDeviceResponse removeDeviceTag(@Context ContainerRequestContext requestContext, @Context UriInfo uriInfo, TagDeviceRequest tagDeviceRequest) throws Exception {
        setCustomerUserDetails(tagDeviceRequest);
        tagDeviceRequest.setInsertion(false);
        return mtdService.tagOperationToDevices(tagDeviceRequest);
    }

    /**
     * Both IDs are cast from request attributes, so a missing attribute leaves the corresponding
     * field of the model null.
     */
    private void setCustomerUserDetails(BaseAPIModel baseAPIModel) {
        Long customerId = (Long) httpRequest.getAttribute("CUSTOMER_ID");
        Long userId = (Long) httpRequest.getAttribute("USER_ID");
        baseAPIModel.setCustomerId(customerId);
        baseAPIModel.setUserId(userId);
    }
}
