/*
 * Implements the Google management request interface by sending each call to one of four Android
 * Management service objects, which all share one BaseContext built for a single customer. Most
 * methods take the payload out of the GoogleMgmtRequestModel, cast it to the type the service
 * expects, and return the service's result either as it is or lightly wrapped. Token creation is
 * the only method that chains two service calls: it pushes the customer's default policy first and
 * then requests the tokens.
 */
package com.me.mdm.googlemgmt;

import com.google.api.services.androidmanagement.v1.model.EnrollmentToken;
import com.google.api.services.androidmanagement.v1.model.ListEnrollmentTokensResponse;
import com.google.api.services.androidmanagement.v1.model.Policy;
import com.google.api.services.androidmanagement.v1.model.SigninDetail;
import com.me.mdm.googlemgmt.Model.AMAPIEnrollmentTokenRequest;
import com.me.mdm.googlemgmt.Model.Command.CommandResponseModel;
import com.me.mdm.googlemgmt.Model.DevicesAPIResponseStatusModel;
import com.me.mdm.googlemgmt.Model.DevicesDeletionStatusModel;
import com.me.mdm.googlemgmt.Model.DevicesResponseModel;
import com.me.mdm.googlemgmt.Model.GoogleMgmtDeviceUpdate;
import com.me.mdm.googlemgmt.Model.GoogleMgmtRequestModel;
import com.me.mdm.googlemgmt.Model.androidmgmt.PolicyCreationCallbackModel;
import com.me.mdm.googlemgmt.Model.androidmgmt.PolicyRequest;
import com.me.mdm.googlemgmt.Model.androidmgmt.PolicyResponse;
import com.me.mdm.googlemgmt.Service.GoogleDeviceEnrollmentService;
import com.me.mdm.googlemgmt.Service.GoogleDevicesService;
import com.me.mdm.googlemgmt.Service.GoogleEnterpriseService;
import com.me.mdm.googlemgmt.Service.GooglePolicyService;
import com.me.mdm.googlemgmt.queue.model.InventoryQueueData;
import com.me.mdm.server.enrollment.googlemgmt.GoogleMgmtEnrollmentManager;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class AndroidMgmtRequestProcessor extends BaseMgmtRequestProcessor {

    GoogleDeviceEnrollmentService enrollmentService;
    GoogleDevicesService devicesService;
    GooglePolicyService policyService;
    GoogleEnterpriseService enterpriseService;
    /**
     * Shared by all four services, so they all read the same customer's ESA settings and use the
     * same API client; it is built once for each processor.
     */
    BaseContext context;

    /**
     * The context is built first because every service's constructor takes it, so each new
     * processor loads the customer's settings and obtains a new API client.
     */
    public AndroidMgmtRequestProcessor(Long customerID) {
        context = new BaseContext(customerID);
        enrollmentService = new GoogleDeviceEnrollmentService(context);
        devicesService = new GoogleDevicesService(context);
        policyService = new GooglePolicyService(context);
        enterpriseService = new GoogleEnterpriseService(context);
    }

    /**
     * If getDefaultAMPolicy or createPolicy throws, the exception leaves this method before any
     * enrollment token is requested.
     */
    @Override
    public List<EnrollmentToken> createEnrollmentToken(AMAPIEnrollmentTokenRequest eTokenRequest) throws Exception {
        //creating the default policy before the enrollment tokens are created
        Policy afwPolicy = new GoogleMgmtEnrollmentManager().getDefaultAMPolicy(eTokenRequest.getCustomerID());
        policyService.createPolicy(Collections.singletonList(afwPolicy));
        ListEnrollmentTokensResponse response = enrollmentService.createEnrollmentToken(eTokenRequest.getEnrollmentTokens());
        // Only the token list is handed back, and every other field of the API response is
        // dropped.
        return response.getEnrollmentTokens();
    }

    @Override
    public JSONObject getActiveEnrollmentTokens(GoogleMgmtRequestModel googleMgmtRequestModel) throws Exception {
        ListEnrollmentTokensResponse response = enrollmentService.getActiveEnrollmentTokens(googleMgmtRequestModel.getPagingRequest());
        // The JSONObject bean constructor turns the response's public getters into JSON keys.
        return new JSONObject(response);
    }

    @Override
    public DevicesAPIResponseStatusModel getDevices(GoogleMgmtRequestModel requestModel) throws Exception {
        // The request model's payload must be an InventoryQueueData, and any other payload type
        // fails here with a ClassCastException.
        return devicesService.getDevices(requestModel.getPagingRequest(), ((InventoryQueueData) requestModel.getRequestModel()).getUdids());
    }

    @Override
    public DevicesResponseModel listDevices(GoogleMgmtRequestModel requestModel, Long businessStoreID) throws Exception {
        // The device list is wrapped in a DevicesResponseModel, and enrollmentSync reads it back
        // through getAndroidMgmtDevices.
        return new DevicesResponseModel(devicesService.listDevices(requestModel.getPagingRequest(), businessStoreID));
    }

    @Override
    public DevicesAPIResponseStatusModel updateDevices(final GoogleMgmtDeviceUpdate[] deviceUpdateData) throws Exception {
        return devicesService.updateDevices(deviceUpdateData);
    }

    @Override
    public DevicesDeletionStatusModel deleteDevices(GoogleMgmtRequestModel requestModel) throws Exception {
        // The payload has the same InventoryQueueData precondition as getDevices.
        return devicesService.deleteDevices((InventoryQueueData) requestModel.getRequestModel());
    }

    @Override
    public PolicyCreationCallbackModel createPolicy(GoogleMgmtRequestModel googleMgmtRequestModel) throws Exception {
        // The payload must be a PolicyCreationCallbackModel, and only its policy list reaches the
        // service.
        PolicyCreationCallbackModel callbackModel = (PolicyCreationCallbackModel) googleMgmtRequestModel.getRequestModel();
        return policyService.createPolicy(callbackModel.getPolicies());
    }

    @Override
    public PolicyResponse getPolicies(GoogleMgmtRequestModel googleMgmtRequestModel) throws Exception {
        // Unlike createPolicy, this casts the request model itself, not its payload, so callers
        // must pass a PolicyRequest instance.
        return policyService.getPolicies((PolicyRequest) googleMgmtRequestModel);
    }

    @Override
    public PolicyResponse updatePolicies(GoogleMgmtRequestModel googleMgmtRequestModel) throws Exception {
        return policyService.updatePolicies((PolicyRequest) googleMgmtRequestModel);
    }

    @Override
    public CommandResponseModel issueCommandToDevices(GoogleMgmtRequestModel googleMgmtRequestmodel) throws Exception {
        // The payload must be an InventoryQueueData naming the target devices.
        return devicesService.issueCommandToDevices((InventoryQueueData) googleMgmtRequestmodel.getRequestModel());
    }

    @Override
    public JSONObject getProvisioningInfo(String provisioningId) throws Exception {
        return enrollmentService.getProvisioningInfo(provisioningId);
    }

    @Override
    public SigninDetail getSignInDetail(Long customerID, Long templateId, int callType) throws Exception {
        return enterpriseService.getSignInUrlQR(customerID,templateId,callType);
    }

    /**
     * This method is not part of the overridden interface and takes a raw List that is handed to
     * the enterprise service as it is.
     */
    public void removeSignInDetailFromGoogle(List signInDetails) {
        enterpriseService.removeSignInDetailFromGoogle(signInDetails);
    }


}
