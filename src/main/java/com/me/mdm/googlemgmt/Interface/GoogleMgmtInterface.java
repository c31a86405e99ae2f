/*
 * Declares the operations a Google device management backend must offer: listing, fetching,
 * updating and deleting devices, reading, creating and updating policies, creating and listing
 * enrollment tokens, issuing commands, and fetching provisioning and sign-in details. Most calls
 * take a GoogleMgmtRequestModel and return a result model. The device update and delete calls
 * return models that split successful devices from failed ones. Every method may throw Exception,
 * so callers must handle failures of any kind.
 */
package com.me.mdm.googlemgmt.Interface;

import com.google.api.services.androidmanagement.v1.model.EnrollmentToken;
import com.google.api.services.androidmanagement.v1.model.SigninDetail;
import com.me.mdm.googlemgmt.Model.AMAPIEnrollmentTokenRequest;
import com.me.mdm.googlemgmt.Model.Command.CommandResponseModel;
import com.me.mdm.googlemgmt.Model.DevicesAPIResponseStatusModel;
import com.me.mdm.googlemgmt.Model.DevicesDeletionStatusModel;
import com.me.mdm.googlemgmt.Model.DevicesResponseModel;
import com.me.mdm.googlemgmt.Model.GoogleMgmtDeviceUpdate;
import com.me.mdm.googlemgmt.Model.GoogleMgmtRequestModel;
import com.me.mdm.googlemgmt.Model.androidmgmt.PolicyCreationCallbackModel;
import com.me.mdm.googlemgmt.Model.androidmgmt.PolicyResponse;

import java.util.List;

import org.json.JSONObject;

public interface GoogleMgmtInterface {


    /**
     * Takes the enterprise ID separately from the request model, and the result wraps the raw list
     * response.
     */
    public DevicesResponseModel listDevices(GoogleMgmtRequestModel requestModel, Long enterpriseId) throws Exception;

    public DevicesAPIResponseStatusModel getDevices(GoogleMgmtRequestModel requestModel) throws Exception;

    /**
     * Each element carries its own update mask and fields. The returned model keys both failures
     * and updated devices by device ID.
     */
    public DevicesAPIResponseStatusModel updateDevices(GoogleMgmtDeviceUpdate[] deviceUpdates) throws Exception;

    public DevicesDeletionStatusModel deleteDevices(GoogleMgmtRequestModel requestModel) throws Exception;

    public PolicyResponse updatePolicies(GoogleMgmtRequestModel requestModel) throws Exception;

    public PolicyResponse getPolicies(GoogleMgmtRequestModel requestModel) throws Exception;

    public JSONObject getActiveEnrollmentTokens(GoogleMgmtRequestModel requestModel) throws Exception;

    public CommandResponseModel issueCommandToDevices(GoogleMgmtRequestModel requestModel) throws Exception;

    /**
     * Returns a list because the request model can hold several tokens.
     */
    public List<EnrollmentToken> createEnrollmentToken(AMAPIEnrollmentTokenRequest requestModel) throws Exception;

    public PolicyCreationCallbackModel createPolicy(GoogleMgmtRequestModel requestModel) throws Exception;
    public JSONObject getProvisioningInfo(String token) throws Exception;

    public SigninDetail getSignInDetail(Long customerID, Long enrollmentRequestID, int erid) throws Exception;
}
