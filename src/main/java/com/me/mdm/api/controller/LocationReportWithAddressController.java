/*
 * Exposes the location-with-address export over REST. The prerequisites check and the POST that
 * starts an export are delegated to LocationReportWithAddressService, while the status endpoint
 * reads the stored export record directly. A client starts an export, keeps the returned request
 * id, and polls the status path, which reads the STATUS column of ExportRequestDetails for that
 * id.
 */
package com.me.mdm.api.controller;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.dmj.core.BaseAPIModel;
import com.me.mdm.server.location.LocationReportWithAddressModel;

import java.util.HashMap;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("location_with_address_report")
public class LocationReportWithAddressController extends MdmBaseController {

	@GET
	@Path("prerequisites")
	public Response getLocationReportPreRequisites(@Context ContainerRequestContext containerRequestContext) {
		BaseAPIModel baseAPIModel = new BaseAPIModel();
		baseAPIModel.setCustomerUserDetails(containerRequestContext);
		return new LocationReportWithAddressService().checkPreRequisites(baseAPIModel.getCustomerId(),  baseAPIModel.getUserId());
	}
	
	@POST
	public Response generateLocationReportWithAddress(@Context ContainerRequestContext containerRequestContext, LocationReportWithAddressModel requestModel) {
		requestModel.setCustomerUserDetails(containerRequestContext);
		return new LocationReportWithAddressService().fetchDetailsandInitiateTask(requestModel);
	}
	
	@GET
	@Path("{export_request_id}/status")
	public Response getLocationExportStatus(@Context ContainerRequestContext containerRequestContext, @PathParam("export_request_id") Long export_request_id) {
		HashMap<String, String> responseMap = new HashMap<>();
		try {
			// A null result means there is no row for this id, and the request is answered with
			// 400.
			Object obj = DBUtil.getValueFromDB("ExportRequestDetails", "EXPORT_REQ_ID", export_request_id, "STATUS");
			if (obj == null) {
				responseMap.put("status", "Invalid Export Request ID");
				return Response.status(400).entity(responseMap).build();
			}
			int status = (Integer) obj;
			String statusString = String.valueOf(status);
			// Codes 103, 104 and 115 are replaced by localized messages, and any other code is
			// returned as its own digits (101 gives status "101"). The numeric code is always
			// echoed in export_status_code.
			if(status == 103) {
				statusString = I18N.getMsg("mdm.inv.geoLocation.with.address.export_inprogress");
			}
			else if(status == 104) {
				statusString = I18N.getMsg("mdm.inv.geoLocation.with.address.export_success");
			}
			else if(status == 115) {
				statusString = I18N.getMsg("mdm.inv.geoLocation.with.address.export_failed");
			}
			responseMap.put("status", statusString);
			responseMap.put("export_status_code", String.valueOf(status));
		}
		catch (Exception e) {
			return Response.status(500).build();
		}
		return Response.status(200).entity(responseMap).build();
	}
}
