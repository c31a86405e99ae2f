package com.me.mdm.webclient.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.ems.framework.common.factory.UnifiedAuthenticationService;
import com.me.mdm.agent.handlers.DeviceRequest;
import com.me.mdm.core.auth.MDMDeviceAPIKeyGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Authenticates a request an enrolled device sends on its own key. Each subclass reads the device's UDID
 * from the body in its format (JSON, plist, SyncML); the UDID of the body and of the udid parameter must not
 * differ. The request is the device's when the encapiKey parameter is the token (DeviceToken) of the
 * enrollment request the device of that UDID is enrolled under (ManagedDevice, EnrollmentRequestToDevice).
 * Authorization always passes.
 */
public abstract class MDMDeviceUnifiedAuthenticationHandler implements UnifiedAuthenticationService {

    protected Logger enrollmentLog = Logger.getLogger("MDMEnrollment");

    protected Logger logger = Logger.getLogger("MDMDeviceDataLogger");

    /**
     * The device registration service's requests, whose JSON body carries the UDID inside MsgRequest. The
     * tree holds no such servlet, so the plainest form is taken: any path with a "drs" segment.
     */
    protected static final Pattern DRS_SERVLET_PATTERN = Pattern.compile(".*/drs(/.*)?", Pattern.CASE_INSENSITIVE);

    /** The device's UDID the request carries; null when it carries none or a conflicting one. */
    public abstract String extractUDID(HttpServletRequest request, DeviceRequest devicerequest) throws Exception;

    @Override
    public void init() {
    }

    @Override
    public boolean authentication(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String udid = null;
        try {
            DeviceRequest deviceRequest = AuthenticationHandlerUtil.prepareDeviceRequest(request, enrollmentLog);
            udid = extractUDID(request, deviceRequest);
            if (udid != null) {
                String encapiKey = request.getParameter("encapiKey");
                for (Long enrollmentRequestId : getEnrollmentRequestIds(udid)) {
                    if (MDMDeviceAPIKeyGenerator.getInstance().isValidApiKeyForEnrollmentRequestId(enrollmentRequestId, encapiKey)) {
                        deviceRequest.initDeviceRequest(udid);
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in device authentication: ", ex);
        }
        logger.log(Level.INFO, "UnAuthenticated device request: {0}, {1}", new Object[]{udid, request.getRequestURI()});
        throw new IAMSecurityException("AGENT_UNAUTHORIZED");
    }

    @Override
    public boolean authorization(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        return true;
    }

    /**
     * The UDID the body gives, else the one of the udid parameter; null when both are given and differ.
     */
    protected String validateUDID(String paramUDID, String bodyUDID) {
        if (paramUDID != null && bodyUDID != null && !paramUDID.equals(bodyUDID)) {
            logger.log(Level.WARNING, "The UDID of the request parameter {0} is not the UDID of its body {1}", new Object[]{paramUDID, bodyUDID});
            return null;
        }
        return bodyUDID != null ? bodyUDID : paramUDID;
    }

    private List<Long> getEnrollmentRequestIds(String udid) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDevice"));
        query.addJoin(new Join("ManagedDevice", "EnrollmentRequestToDevice", new String[]{"RESOURCE_ID"}, new String[]{"MANAGED_DEVICE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("EnrollmentRequestToDevice", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ManagedDevice", "UDID"), udid, QueryConstants.EQUAL));
        DataObject dataObject = MDMUtil.getPersistence().get(query);
        List<Long> ids = new ArrayList<>();
        Iterator rows = dataObject.getRows("EnrollmentRequestToDevice");
        while (rows.hasNext()) {
            ids.add((Long) ((Row) rows.next()).get("ENROLLMENT_REQUEST_ID"));
        }
        return ids;
    }
}
