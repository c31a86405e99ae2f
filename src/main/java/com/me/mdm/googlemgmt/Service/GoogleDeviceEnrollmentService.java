package com.me.mdm.googlemgmt.Service;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.services.androidmanagement.v1.model.EnrollmentToken;
import com.google.api.services.androidmanagement.v1.model.ListEnrollmentTokensResponse;
import com.me.mdm.googlemgmt.BaseContext;
import com.me.mdm.googlemgmt.Model.PagingRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Enrollment at the Android Management API: the enterprise's enrollment tokens (creating them and
 * listing the active ones) and the provisioning information of a device that enrolls. The calls
 * the client library has no method for are sent as plain requests on the client's transport and
 * credential.
 */
public class GoogleDeviceEnrollmentService extends GoogleService {

    public GoogleDeviceEnrollmentService(BaseContext context) {
        super(context);
    }

    /** Creates the tokens in the enterprise; the response holds them as Google made them. */
    public ListEnrollmentTokensResponse createEnrollmentToken(List<EnrollmentToken> enrollmentTokens) throws Exception {
        List<EnrollmentToken> created = new ArrayList<>();
        for (EnrollmentToken token : enrollmentTokens) {
            created.add(client().enterprises().enrollmentTokens().create(context.uriBuilder.getEnterpriseName(), token).execute());
        }
        ListEnrollmentTokensResponse response = new ListEnrollmentTokensResponse();
        response.setEnrollmentTokens(created);
        return response;
    }

    /** One page of the enterprise's active enrollment tokens, as the paging request asks. */
    public ListEnrollmentTokensResponse getActiveEnrollmentTokens(PagingRequest pagingRequest) throws Exception {
        GenericUrl url = new GenericUrl(client().getBaseUrl() + "v1/" + context.uriBuilder.getEnterpriseName() + "/enrollmentTokens");
        if (pagingRequest != null) {
            setIfPresent(url, "pageSize", pagingRequest.getPageSize());
            setIfPresent(url, "pageToken", pagingRequest.getPageToken());
            setIfPresent(url, "fields", pagingRequest.getFields());
        }
        HttpRequest request = client().getRequestFactory().buildGetRequest(url);
        request.setParser(client().getObjectParser());
        return request.execute().parseAs(ListEnrollmentTokensResponse.class);
    }

    /** The provisioning information Google keeps for the id a device enrolls with. */
    public JSONObject getProvisioningInfo(String provisioningId) throws Exception {
        if (provisioningId == null || !provisioningId.matches("[A-Za-z0-9_\\-]+")) {
            throw new IOException("Invalid provisioning info id");
        }
        GenericUrl url = new GenericUrl(client().getBaseUrl() + "v1/provisioningInfo/" + provisioningId);
        return new JSONObject(client().getRequestFactory().buildGetRequest(url).execute().parseAsString());
    }

    private static void setIfPresent(GenericUrl url, String name, Object value) {
        if (value != null) {
            url.set(name, value);
        }
    }
}
