/*
 * Answers the enrollment REST calls by building SelectQuery objects over DeviceEnrollmentRequest,
 * ManagedDevice, Resource, ManagedUser and their link tables, then reading or writing through
 * MDMUtil.getPersistence() or DataAccess. Each tab check ends in hasRequests or hasDevices, which
 * add the customer filter only when a customer id is given. Invite calls pass through getRequest,
 * which both validates the id and scopes it to the customer, and statusOf and stepsOf turn the
 * joined rows into JSON. createInviteEnrollmentRequest and fetchOrCreateEnrollmentRequestByMyself
 * resolve or add the user through getOrAddManagedUser before addRequest. Device calls use
 * getDevice for the same scoping before reassigning a user or deleting retired devices with their
 * links.
 */
package com.me.mdm.server.enrollment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.enroll.MDMEnrollmentUtil;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.mailmanager.MailDetails;
import com.me.mdm.api.APIUtil;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.enrollment.api.model.invite.EnrollmentRequestModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The enrollment jobs of the MDM REST API: whether an enrollment tab has anything to show, the invite
 * enrollment requests (create, resend, remove, status, the steps), reassigning a device's user and removing
 * deprovisioned devices. An edition may extend it (MDMRestAPIFactoryProvider, MDM_ENROLLMENT_FACADE_CLASS).
 *
 * The values it works with, as the rest of the tree stores them: DeviceEnrollmentRequest.REQUEST_STATUS 1 a
 * request still waiting for its device, 3 enrolled; ManagedDevice.MANAGED_STATUS 2 managed, 6 awaiting a licence,
 * 4 removed from the device (unmanaged) and 10/11 deprovisioned (wiped or retired) from the server
 * (CheckOutProcessor), the three together the retired devices. A staged device is a managed device that has no
 * user yet (no ManagedUserToDevice row; StagedDeviceAssignUserAPIRequestHandler gives it one). A request belongs to
 * the customer of its managed user (Resource of MANAGED_USER_ID), a device to the customer of its Resource. A null
 * customer means every customer. The invitation mail is plain text with the request id and the server's address
 * (no mail template of the product is in the tree).
 */
public class EnrollmentFacade {

    /**
     * Named MDMEnrollment, not after the class; any code asking for that name gets this same
     * logger.
     */
    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    public static final int REQUEST_YET_TO_ENROLL = 1;
    public static final int REQUEST_ENROLLED = 3;
    public static final int DEVICE_MANAGED = 2;
    public static final int DEVICE_AWAITING_LICENSE = 6;
    /**
     * Arrays.asList gives a fixed-size list; its toArray feeds the IN criteria of
     * hasDeviceInRetired and removeMultipleDevice, so changing its members changes both the
     * retired tab and which devices may be deleted.
     */
    public static final List<Integer> DEVICE_RETIRED = Arrays.asList(4, 10, 11);
    /** DeviceEnrollmentRequest.ENROLLMENT_TYPE of a request an admin sends as an invitation. */
    public static final int INVITE_ENROLLMENT = 1;
    /** Resource.RESOURCE_TYPE of a user. */
    private static final int USER_RESOURCE_TYPE = 2;
    /** ManagedUser.STATUS of a deleted user. */
    private static final int USER_DELETED = 11;

    /** Whether a laptop enrollment may be assigned a user; only an edition whose licence allows it says yes. */
    public boolean isAssignUserForLaptopEnabled(Long customerId) {
        // This class never allows it; callers that reach the facade through the factory may get an
        // extending class that answers differently.
        return false;
    }

    // ---- whether an enrollment tab has anything ----

    public boolean hasAnyMobileEnrollRequestOrDevice(Long customerId) throws Exception {
        // Both checks pass null criteria, so they match any request or device of the customer, or
        // of every customer when customerId is null; the device query runs only when no request is
        // found.
        return hasRequests(customerId, null) || hasDevices(customerId, null, null);
    }

    /**
     * The platform number is matched twice because each helper queries a different base table:
     * DeviceEnrollmentRequest for requests, ManagedDevice for devices.
     */
    public boolean hasAnyPlatformSpecificEnrollRequestOrDevice(int platformType, Long customerId) throws Exception {
        Criteria platform = new Criteria(Column.getColumn("DeviceEnrollmentRequest", "PLATFORM_TYPE"), platformType, QueryConstants.EQUAL);
        Criteria devicePlatform = new Criteria(Column.getColumn("ManagedDevice", "PLATFORM_TYPE"), platformType, QueryConstants.EQUAL);
        return hasRequests(customerId, platform) || hasDevices(customerId, devicePlatform, null);
    }

    /** Any enrollment request of the customer (the "all" tab). */
    public boolean hasRequest(Long customerId, Long userId, Long loginId) throws Exception {
        // userId and loginId are not used; only the customer narrows the result.
        return hasRequests(customerId, null);
    }

    /** Any request of the customer still waiting for its device. */
    public boolean hasPendingRequest(Long customerId, Long userId, Long loginId) throws Exception {
        // An enrolled request (status 3) does not count; userId and loginId are unused here as
        // well.
        return hasRequests(customerId, new Criteria(Column.getColumn("DeviceEnrollmentRequest", "REQUEST_STATUS"), REQUEST_YET_TO_ENROLL, QueryConstants.EQUAL));
    }

    public boolean hasDeviceInManaged(Long customerId) throws Exception {
        // Counts managed devices whether or not they have a user, so a staged device also makes
        // this true.
        return hasDevices(customerId, statusCriteria(DEVICE_MANAGED), null);
    }

    public boolean hasDeviceInStaged(Long customerId) throws Exception {
        // The left join keeps devices that have no ManagedUserToDevice row, whose joined
        // MANAGED_DEVICE_ID is then null; the null-equal criterion keeps only those, that is
        // managed devices without a user.
        return hasDevices(customerId, statusCriteria(DEVICE_MANAGED).and(new Criteria(Column.getColumn("ManagedUserToDevice", "MANAGED_DEVICE_ID"), null, QueryConstants.EQUAL)), "ManagedUserToDevice");
    }

    public boolean hasDeviceInRetired(Long customerId) throws Exception {
        // One IN over 4, 10 and 11 covers unmanaged and deprovisioned devices in a single query.
        return hasDevices(customerId, new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), DEVICE_RETIRED.toArray(), QueryConstants.IN), null);
    }

    public boolean hasWaitingForLicense(Long customerId) throws Exception {
        // Status 6 only; such a device does not count in hasDeviceInManaged.
        return hasDevices(customerId, statusCriteria(DEVICE_AWAITING_LICENSE), null);
    }

    public boolean hasAnyRapPendingRequestOrManagedDevice(Long customerId) throws Exception {
        // userId and loginId are passed as null, which hasPendingRequest ignores anyway.
        return hasPendingRequest(customerId, null, null) || hasDeviceInManaged(customerId);
    }

    private Criteria statusCriteria(int status) {
        return new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), status, QueryConstants.EQUAL);
    }

    /**
     * requestQuery inner-joins Resource on MANAGED_USER_ID, so the customer filter applies to the
     * request's user, and a request whose user has no Resource row is never counted.
     */
    private boolean hasRequests(Long customerId, Criteria criteria) throws Exception {
        SelectQuery query = requestQuery();
        query.setCriteria(and(criteria, customerId == null ? null : new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
        // Existence is decided by loading the matching rows and testing for emptiness; no count or
        // row limit is set.
        return !MDMUtil.getPersistence().get(query).isEmpty();
    }

    /**
     * leftJoinedUserTable names a table joined on ManagedDevice.RESOURCE_ID = its
     * MANAGED_DEVICE_ID; only hasDeviceInStaged passes one, and null adds no join.
     */
    private boolean hasDevices(Long customerId, Criteria criteria, String leftJoinedUserTable) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDevice"));
        query.addJoin(new Join("ManagedDevice", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        if (leftJoinedUserTable != null) {
            // Left rather than inner, so devices lacking a row in that table stay in the result
            // for the caller's null test.
            query.addJoin(new Join("ManagedDevice", leftJoinedUserTable, new String[]{"RESOURCE_ID"}, new String[]{"MANAGED_DEVICE_ID"}, Join.LEFT_JOIN));
        }
        // Only key columns are selected because the rows are only tested for presence.
        query.addSelectColumn(Column.getColumn("ManagedDevice", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        query.setCriteria(and(criteria, customerId == null ? null : new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
        return !MDMUtil.getPersistence().get(query).isEmpty();
    }

    /**
     * AND that tolerates null: with either side null the other is returned unchanged, and both
     * null gives null, which leaves the query without criteria. For example and(null,
     * customerCriteria) yields just the customer filter.
     */
    private static Criteria and(Criteria first, Criteria second) {
        if (first == null) {
            return second;
        }
        return second == null ? first : first.and(second);
    }

    /** DeviceEnrollmentRequest with the Resource and ManagedUser of its user. */
    private SelectQuery requestQuery() {
        // Resource is inner-joined, so every returned request has its user's Resource row;
        // ManagedUser and EnrollmentRequestToDevice are left-joined, so a request without them
        // still appears and their rows are simply absent from the DataObject.
        SelectQuery query = new SelectQueryImpl(Table.getTable("DeviceEnrollmentRequest"));
        query.addJoin(new Join("DeviceEnrollmentRequest", "Resource", new String[]{"MANAGED_USER_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("DeviceEnrollmentRequest", "ManagedUser", new String[]{"MANAGED_USER_ID"}, new String[]{"MANAGED_USER_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("DeviceEnrollmentRequest", "EnrollmentRequestToDevice", new String[]{"ENROLLMENT_REQUEST_ID"}, new String[]{"ENROLLMENT_REQUEST_ID"}, Join.LEFT_JOIN));
        // All columns are loaded because statusOf and stepsOf read request, user, email and device
        // link fields from this one result.
        query.addSelectColumn(Column.getColumn("DeviceEnrollmentRequest", "*"));
        query.addSelectColumn(Column.getColumn("Resource", "*"));
        query.addSelectColumn(Column.getColumn("ManagedUser", "*"));
        query.addSelectColumn(Column.getColumn("EnrollmentRequestToDevice", "*"));
        return query;
    }

    // ---- invite enrollment requests ----

    /** The request of the customer, with its user and device; COM0008 when the customer has no such request. */
    private DataObject getRequest(Long erid, Long customerId) throws Exception {
        // A null or negative id is a missing parameter (COM0005) rather than not found; 0 goes on
        // to the query.
        if (erid == null || erid < 0) {
            throw new APIHTTPException("COM0005", new Object[]{"enrollment_request_id"});
        }
        SelectQuery query = requestQuery();
        Criteria criteria = new Criteria(Column.getColumn("DeviceEnrollmentRequest", "ENROLLMENT_REQUEST_ID"), erid, QueryConstants.EQUAL);
        // With a null customer the id alone is matched, so a request of any customer is returned.
        query.setCriteria(and(criteria, customerId == null ? null : new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
        DataObject dataObject = MDMUtil.getPersistence().get(query);
        // Another customer's request gives the same COM0008 as a request that does not exist.
        if (dataObject.isEmpty()) {
            throw new APIHTTPException("COM0008", new Object[]{erid});
        }
        return dataObject;
    }

    /** The request's status: yet to enroll or enrolled, and the device it enrolled with its status. */
    public JSONObject getEnrollmentStatusForInvite(EnrollmentRequestModel.GetEnrollmentRequestModel model) throws Exception {
        return statusOf(getRequest(model.getErid(), model.getCustomerId()));
    }

    /** The same for a request of the API (the filter erid or enrollment_request_id, the customer of the call). */
    public JSONObject getEnrollmentStatusForInvite(JSONObject request) throws Exception {
        // An enrollment_request_id in the path comes first; -1 is treated as its absence, and then
        // the filter erid, or failing that the filter enrollment_request_id, must be digits only.
        Long erid = APIUtil.getResourceID(request, "enrollment_request_id");
        if (erid == -1L) {
            String filter = APIUtil.getStringFilter(request, "erid");
            filter = filter == null ? APIUtil.getStringFilter(request, "enrollment_request_id") : filter;
            // For example a filter of " 42 " trims to 42, while "-3" or "4a" gives COM0005; a
            // digit string longer than a long can hold throws NumberFormatException from
            // Long.valueOf.
            if (filter == null || !filter.trim().matches("\\d+")) {
                throw new APIHTTPException("COM0005", new Object[]{"erid"});
            }
            erid = Long.valueOf(filter.trim());
        }
        return statusOf(getRequest(erid, APIUtil.getCustomerID(request)));
    }

    private JSONObject statusOf(DataObject requestDO) throws Exception {
        Row request = requestDO.getFirstRow("DeviceEnrollmentRequest");
        JSONObject status = new JSONObject();
        status.put("enrollment_request_id", request.get("ENROLLMENT_REQUEST_ID"));
        Object requestStatus = request.get("REQUEST_STATUS");
        // JSONObject.put with a null value removes the key, so JSONObject.NULL keeps
        // request_status present in the answer.
        status.put("request_status", requestStatus == null ? JSONObject.NULL : requestStatus);
        Row toDevice = requestDO.getFirstRow("EnrollmentRequestToDevice");
        // The null check on toDevice covers a request that has no link row from the left join; a
        // link without a device id also counts as not enrolled.
        boolean enrolled = toDevice != null && toDevice.get("MANAGED_DEVICE_ID") != null;
        status.put("is_enrolled", enrolled);
        if (enrolled) {
            Long deviceId = (Long) toDevice.get("MANAGED_DEVICE_ID");
            status.put("device_id", deviceId);
            // The device is read in a second query by id alone; if its row is gone, device_id is
            // still given but managed_status and udid are left out.
            DataObject device = MDMUtil.getPersistence().get("ManagedDevice", new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), deviceId, QueryConstants.EQUAL));
            if (!device.isEmpty()) {
                Row deviceRow = device.getFirstRow("ManagedDevice");
                status.put("managed_status", deviceRow.get("MANAGED_STATUS") == null ? JSONObject.NULL : deviceRow.get("MANAGED_STATUS"));
                status.put("udid", deviceRow.get("UDID") == null ? JSONObject.NULL : deviceRow.get("UDID"));
            }
        }
        return status;
    }

    /** What the user needs to enroll with the request: the request, its user, the server to enroll with and what must be set up first. */
    public JSONObject getEnrollmentSteps(EnrollmentRequestModel.GetEnrollmentRequestModel model) throws Exception {
        return stepsOf(getRequest(model.getErid(), model.getCustomerId()));
    }

    private JSONObject stepsOf(DataObject requestDO) throws Exception {
        Row request = requestDO.getFirstRow("DeviceEnrollmentRequest");
        Row user = requestDO.getFirstRow("Resource");
        // The user's Resource row comes from the inner join and is always present; the ManagedUser
        // row comes from a left join and may be null, hence its extra check below.
        Row managedUser = requestDO.getFirstRow("ManagedUser");
        // Starts from statusOf, so the steps carry its lower-case keys alongside the upper-case
        // keys added here.
        JSONObject steps = statusOf(requestDO);
        steps.put("MANAGED_USER_ID", request.get("MANAGED_USER_ID"));
        steps.put("USER_NAME", user.get("NAME"));
        steps.put("DOMAIN_NAME", user.get("DOMAIN_NETBIOS_NAME") == null ? JSONObject.NULL : user.get("DOMAIN_NETBIOS_NAME"));
        steps.put("EMAIL_ADDRESS", managedUser == null || managedUser.get("EMAIL_ADDRESS") == null ? JSONObject.NULL : managedUser.get("EMAIL_ADDRESS"));
        steps.put("PLATFORM_TYPE", request.get("PLATFORM_TYPE") == null ? JSONObject.NULL : request.get("PLATFORM_TYPE"));
        steps.put("OWNED_BY", request.get("OWNED_BY") == null ? JSONObject.NULL : request.get("OWNED_BY"));
        // serverUrl gives an empty string when the address cannot be read, so the steps are still
        // returned.
        steps.put("SERVER_URL", serverUrl());
        // Both flags are reported whatever the request's platform.
        steps.put("IS_APNS_CONFIGURED", MDMEnrollmentUtil.isAPNsConfigured());
        steps.put("IS_NAT_CONFIGURED", MDMEnrollmentUtil.isNATConfigured());
        return steps;
    }

    private String serverUrl() {
        // The failure is logged and not rethrown so that status, steps and mail do not fail over
        // the address; a mail then names an empty server.
        try {
            return MDMEnrollmentUtil.getServerBaseURL();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "The server address cannot be read", e);
            return "";
        }
    }

    /** Adds an invitation for the user (found by name and domain or email in the customer, or added) and sends it when asked. */
    public JSONObject createInviteEnrollmentRequest(EnrollmentRequestModel.CreateEnrollmentRequestModel model) throws Exception {
        Long customerId = model.getCustomerId();
        // Unlike getRequest, a null customer is rejected here, because the new user and request
        // are stored under one customer.
        if (customerId == null) {
            throw new APIHTTPException("COM0005", new Object[]{"customer_id"});
        }
        if (model.getPlatformType() == null) {
            throw new APIHTTPException("COM0005", new Object[]{"platform_type"});
        }
        // The user is resolved or added before the email check, so a user added here stays even
        // when the call then fails for lack of an email.
        Long managedUserId = getOrAddManagedUser(model);
        if (Boolean.TRUE.equals(model.getSendEmail())) {
            // The email is read back from ManagedUser because a found user's stored address can
            // differ from, or be missing compared with, the model's.
            Object email = MDMUtil.getPersistence().get("ManagedUser", new Criteria(Column.getColumn("ManagedUser", "MANAGED_USER_ID"), managedUserId, QueryConstants.EQUAL)).getFirstValue("ManagedUser", "EMAIL_ADDRESS");
            // Checked before addRequest so that no request is stored when the invitation cannot be
            // mailed.
            if (email == null || email.toString().trim().isEmpty()) {
                throw new APIHTTPException("COM0005", new Object[]{"email_id"});
            }
        }
        Long erid = addRequest(model, managedUserId);
        if (Boolean.TRUE.equals(model.getSendEmail())) {
            // The request is read again through getRequest to get the joined rows that stepsOf
            // needs for the mail.
            sendInvitation(getRequest(erid, customerId));
        }
        JSONObject response = new JSONObject();
        response.put("enrollment_request_id", erid);
        response.put("managed_user_id", managedUserId);
        // The status is the constant given to addRequest, not read back from the stored row.
        response.put("request_status", REQUEST_YET_TO_ENROLL);
        return response;
    }

    private Long addRequest(EnrollmentRequestModel.CreateEnrollmentRequestModel model, Long managedUserId) throws Exception {
        Properties properties = new Properties();
        properties.put("MANAGED_USER_ID", managedUserId);
        // USER_ID is left out rather than stored as null; Properties, being a Hashtable, throws
        // NullPointerException on a null value.
        if (model.getUserId() != null) {
            properties.put("USER_ID", model.getUserId());
        }
        properties.put("OWNED_BY", model.getOwnedBy());
        properties.put("PLATFORM_TYPE", model.getPlatformType());
        properties.put("ENROLLMENT_TYPE", INVITE_ENROLLMENT);
        properties.put("REQUEST_STATUS", REQUEST_YET_TO_ENROLL);
        // isSelfEnroll becomes the string "true" when getByAdmin is false; a null getByAdmin
        // throws on unboxing.
        properties.put("isSelfEnroll", String.valueOf(!model.getByAdmin()));
        return (Long) MDMEnrollmentRequestHandler.addEnrollmentRequest(properties).get("ENROLLMENT_REQUEST_ID");
    }

    /** The customer's managed user given by id, else by email, else by name and domain; added when none. */
    private Long getOrAddManagedUser(EnrollmentRequestModel.CreateEnrollmentRequestModel model) throws Exception {
        Long customerId = model.getCustomerId();
        // Only user resources (RESOURCE_TYPE 2) of the customer are matched.
        Criteria customer = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), USER_RESOURCE_TYPE, QueryConstants.EQUAL));
        // A user with a null STATUS counts as not deleted; the null branch is needed because in
        // SQL a not-equal test alone never matches a null column.
        Criteria notDeleted = new Criteria(Column.getColumn("ManagedUser", "STATUS"), null, QueryConstants.EQUAL)
                .or(new Criteria(Column.getColumn("ManagedUser", "STATUS"), USER_DELETED, QueryConstants.NOT_EQUAL));
        Criteria which;
        // Order of precedence: managed user id, then email, then name with domain; the first one
        // given decides and the rest are ignored for the lookup.
        if (model.getManagedUserId() != null) {
            which = new Criteria(Column.getColumn("ManagedUser", "MANAGED_USER_ID"), model.getManagedUserId(), QueryConstants.EQUAL);
        } else if (!MDMStringUtils.isEmpty(model.getEmailAddress())) {
            which = new Criteria(Column.getColumn("ManagedUser", "EMAIL_ADDRESS"), model.getEmailAddress(), QueryConstants.EQUAL, false);
        } else if (!MDMStringUtils.isEmpty(model.getUserName())) {
            // Name and domain must both match; the model's domain is used as it stands, even when
            // absent.
            which = new Criteria(Column.getColumn("Resource", "NAME"), model.getUserName(), QueryConstants.EQUAL, false)
                    .and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), model.getDomainName(), QueryConstants.EQUAL, false));
        } else {
            throw new APIHTTPException("COM0005", new Object[]{"user_name"});
        }
        // findManagedUser returns the lowest matching RESOURCE_ID, so when two live users share an
        // email the one with the lower id is chosen.
        Long found = findManagedUser(customer.and(notDeleted).and(which));
        if (found != null) {
            return found;
        }
        // A given id that matches no live user of the customer is an error, never a reason to add
        // a user.
        if (model.getManagedUserId() != null) {
            throw new APIHTTPException("COM0008", new Object[]{model.getManagedUserId()});
        }
        // This point is reached without a user name only through the email branch, so the email is
        // non-empty; its text before the first "@" becomes the name, e.g. "ann@host" gives "ann",
        // and an email without "@" is used whole.
        String userName = MDMStringUtils.isEmpty(model.getUserName()) ? model.getEmailAddress().split("@")[0] : model.getUserName();
        return addManagedUser(customerId, userName, model.getDomainName(), model.getEmailAddress(), model.getPhoneNumber());
    }

    /** Adds a managed user of the customer (its Resource and ManagedUser rows) and answers its id. */
    public static Long addManagedUser(Long customerId, String userName, String domainName, String email, String phone) throws Exception {
        // One timestamp for both the added and updated times.
        long now = System.currentTimeMillis();
        Row resource = new Row("Resource");
        resource.set("NAME", userName);
        resource.set("DOMAIN_NETBIOS_NAME", domainName);
        resource.set("RESOURCE_TYPE", USER_RESOURCE_TYPE);
        resource.set("CUSTOMER_ID", customerId);
        resource.set("DB_ADDED_TIME", now);
        resource.set("DB_UPDATED_TIME", now);
        DataObject resourceDO = MDMUtil.getPersistence().constructDataObject();
        resourceDO.addRow(resource);
        // Resource is added first so the persistence layer assigns RESOURCE_ID; that id, read from
        // the returned DataObject, becomes MANAGED_USER_ID.
        resourceDO = MDMUtil.getPersistence().add(resourceDO);
        Long managedUserId = (Long) resourceDO.getFirstValue("Resource", "RESOURCE_ID");
        Row managedUser = new Row("ManagedUser");
        managedUser.set("MANAGED_USER_ID", managedUserId);
        managedUser.set("DISPLAY_NAME", userName);
        managedUser.set("EMAIL_ADDRESS", email);
        // The phone is set only when non-empty; otherwise the column is left unset.
        if (!MDMStringUtils.isEmpty(phone)) {
            managedUser.set("PHONE_NUMBER", phone);
        }
        DataObject userDO = MDMUtil.getPersistence().constructDataObject();
        userDO.addRow(managedUser);
        // The two adds are separate calls, so a failure here leaves the Resource row from the
        // first add in place.
        MDMUtil.getPersistence().add(userDO);
        LOGGER.log(Level.INFO, "Managed user {0} added for customer {1}", new Object[]{managedUserId, customerId});
        return managedUserId;
    }

    /** Gives the devices to the managed user (ManagedUserToDevice: a device's one user, replaced where it has one). */
    public static void setDevicesUser(List<Long> deviceIds, Long managedUserId) throws Exception {
        // Existing links for all the devices are loaded in one query, edited in memory, and
        // written back with one update.
        DataObject dataObject = DataAccess.get("ManagedUserToDevice", new Criteria(Column.getColumn("ManagedUserToDevice", "MANAGED_DEVICE_ID"), deviceIds.toArray(), QueryConstants.IN));
        for (Long deviceId : deviceIds) {
            // getRow with a criterion picks the device's link from the loaded rows without another
            // query.
            Row row = dataObject.getRow("ManagedUserToDevice", new Criteria(Column.getColumn("ManagedUserToDevice", "MANAGED_DEVICE_ID"), deviceId, QueryConstants.EQUAL));
            if (row == null) {
                // A device with no link yet gets a new row, so a staged device gains its user.
                row = new Row("ManagedUserToDevice");
                row.set("MANAGED_DEVICE_ID", deviceId);
                row.set("MANAGED_USER_ID", managedUserId);
                dataObject.addRow(row);
            } else {
                row.set("MANAGED_USER_ID", managedUserId);
                dataObject.updateRow(row);
            }
        }
        // The one update writes both the added rows and the changed ones.
        DataAccess.update(dataObject);
    }

    /**
     * Inner join to ManagedUser so only resources that are managed users match, and the criteria
     * may refer to either table. The ascending sort makes getFirstValue the lowest matching id
     * when several match; null when none match.
     */
    public static Long findManagedUser(Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        query.addJoin(new Join("Resource", "ManagedUser", new String[]{"RESOURCE_ID"}, new String[]{"MANAGED_USER_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("ManagedUser", "MANAGED_USER_ID"));
        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(Column.getColumn("Resource", "RESOURCE_ID"), true));
        DataObject dataObject = MDMUtil.getPersistence().get(query);
        return dataObject.isEmpty() ? null : (Long) dataObject.getFirstValue("Resource", "RESOURCE_ID");
    }

    /** Mails the invitation to the request's user; COM0005 when the user has no email address. */
    private void sendInvitation(DataObject requestDO) throws Exception {
        // The steps are built again to gather user name, email, server address and request id in
        // one place.
        JSONObject steps = stepsOf(requestDO);
        Object email = steps.opt("EMAIL_ADDRESS");
        // stepsOf stores a missing email as JSONObject.NULL, and opt gives null for an absent key;
        // both are refused, as is a blank address.
        if (email == null || email == JSONObject.NULL || email.toString().trim().isEmpty()) {
            throw new APIHTTPException("COM0005", new Object[]{"email_id"});
        }
        // Sender address and name come from the mail server settings; without those settings both
        // are null and MailDetails gets a null sender.
        Properties mailServer = ApiFactoryProvider.getMailSettingAPI().getMailServerDetailsProps();
        String from = mailServer == null ? null : mailServer.getProperty("mail.fromAddress");
        MailDetails mail = new MailDetails(from, email.toString());
        mail.senderDisplayName = mailServer == null ? null : mailServer.getProperty("mail.fromName");
        mail.subject = "Enroll your device";
        mail.bodyContent = "Hello " + steps.get("USER_NAME") + ",<br>enroll your device with the server " + steps.get("SERVER_URL")
                + " (enrollment request " + steps.get("enrollment_request_id") + ").";
        ApiFactoryProvider.getMailSettingAPI().addToMailQueue(mail, 0);
        LOGGER.log(Level.INFO, "Enrollment invitation {0} queued for mailing", steps.get("enrollment_request_id"));
    }

    /** Sends each request of the customer again (its request time is renewed); only requests still waiting for their device. */
    public void resendMultipleEnrollmentRequest(EnrollmentRequestModel.ResendEnrollmentRequestBulkModel model) throws Exception {
        Long[] erids = model.getEridArray();
        if (erids == null || erids.length == 0) {
            // Missing or empty ids are a single missing-parameter error.
            throw new APIHTTPException("COM0005", new Object[]{"enrollment_request_ids"});
        }
        for (Long erid : erids) {
            // Each id is looked up under the customer; an unknown or foreign id throws COM0008 and
            // stops the loop, with the requests before it already renewed and mailed.
            DataObject requestDO = getRequest(erid, model.getCustomerId());
            Row request = requestDO.getFirstRow("DeviceEnrollmentRequest");
            // An enrolled request, or any status other than 1, is skipped with a log line rather
            // than an error.
            if (!Integer.valueOf(REQUEST_YET_TO_ENROLL).equals(request.get("REQUEST_STATUS"))) {
                LOGGER.log(Level.INFO, "Enrollment request {0} is not waiting for its device; not resent", erid);
                continue;
            }
            JSONObject renewed = new JSONObject();
            // Only REQUESTED_TIME changes; status and user stay as they were.
            renewed.put("REQUESTED_TIME", System.currentTimeMillis());
            MDMEnrollmentRequestHandler.updateEnrollmentRequestProperties(erid, renewed);
            // Without sendEmail only the time is renewed; a user without an email makes
            // sendInvitation throw only when mailing is asked for.
            if (Boolean.TRUE.equals(model.getSendEmail())) {
                sendInvitation(requestDO);
            }
        }
    }

    /** Removes the customer's requests that have not enrolled a device; a request with a device stays (COM0015). */
    public void removeMultipleRequest(EnrollmentRequestModel.DeleteEnrollmentRequestBulkModel model) throws Exception {
        Long[] erids = model.getEridArray();
        if (erids == null || erids.length == 0) {
            throw new APIHTTPException("COM0005", new Object[]{"enrollment_request_ids"});
        }
        // All ids are checked before anything is deleted, so one unknown or enrolled request
        // leaves every request in place.
        List<Long> removable = new ArrayList<Long>();
        for (Long erid : erids) {
            Row toDevice = getRequest(erid, model.getCustomerId()).getFirstRow("EnrollmentRequestToDevice");
            if (toDevice != null && toDevice.get("MANAGED_DEVICE_ID") != null) {
                throw new APIHTTPException("COM0015", new Object[]{erid});
            }
            removable.add(erid);
        }
        // Device-name rows keyed by the request id are deleted before the requests themselves.
        DataAccess.delete("EnrollmentRequestDeviceName", new Criteria(Column.getColumn("EnrollmentRequestDeviceName", "ENROLLMENT_REQUEST_ID"), removable.toArray(), QueryConstants.IN));
        DataAccess.delete("DeviceEnrollmentRequest", new Criteria(Column.getColumn("DeviceEnrollmentRequest", "ENROLLMENT_REQUEST_ID"), removable.toArray(), QueryConstants.IN));
        LOGGER.log(Level.INFO, "Enrollment requests {0} removed", removable);
    }

    /** The signed-in user's own request for the platform still waiting for its device, else a new one; with its steps. */
    public JSONObject fetchOrCreateEnrollmentRequestByMyself(EnrollmentRequestModel.CreateEnrollmentRequestModel model) throws Exception {
        if (model.getCustomerId() == null) {
            throw new APIHTTPException("COM0005", new Object[]{"customer_id"});
        }
        if (model.getPlatformType() == null) {
            throw new APIHTTPException("COM0005", new Object[]{"platform_type"});
        }
        // Only when no user is named at all and a login user id is given, the signed-in login name
        // and that user's email are written into the model, which getOrAddManagedUser then reads.
        if (MDMStringUtils.isEmpty(model.getUserName()) && MDMStringUtils.isEmpty(model.getEmailAddress()) && model.getManagedUserId() == null && model.getUserId() != null) {
            model.setUserName(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName());
            model.setEmailAddress(com.me.devicemanagement.framework.server.authentication.DMUserHandler.getUserEmailID(model.getUserId()));
        }
        // Still nothing to find a user by, and no login user id to fill it from, is an error.
        if (MDMStringUtils.isEmpty(model.getUserName()) && MDMStringUtils.isEmpty(model.getEmailAddress()) && model.getManagedUserId() == null) {
            throw new APIHTTPException("COM0005", new Object[]{"user_name"});
        }
        // May add a managed user as a side effect, as in createInviteEnrollmentRequest.
        Long managedUserId = getOrAddManagedUser(model);
        SelectQuery query = requestQuery();
        // Only waiting requests without a device match; the left-joined MANAGED_DEVICE_ID is null
        // both when no link row exists and when the link has no device.
        query.setCriteria(new Criteria(Column.getColumn("DeviceEnrollmentRequest", "MANAGED_USER_ID"), managedUserId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("DeviceEnrollmentRequest", "PLATFORM_TYPE"), model.getPlatformType(), QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("DeviceEnrollmentRequest", "REQUEST_STATUS"), REQUEST_YET_TO_ENROLL, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("EnrollmentRequestToDevice", "MANAGED_DEVICE_ID"), null, QueryConstants.EQUAL)));
        // Descending sort makes getFirstValue the highest id when several requests are waiting,
        // e.g. ids 7 and 12 give 12.
        query.addSortColumn(new SortColumn(Column.getColumn("DeviceEnrollmentRequest", "ENROLLMENT_REQUEST_ID"), false));
        DataObject existing = MDMUtil.getPersistence().get(query);
        // With no waiting request a new one is added from the model's fields, including
        // getByAdmin.
        Long erid = existing.isEmpty() ? addRequest(model, managedUserId) : (Long) existing.getFirstValue("DeviceEnrollmentRequest", "ENROLLMENT_REQUEST_ID");
        // Read back through getRequest so new and existing requests give the same steps answer.
        return stepsOf(getRequest(erid, model.getCustomerId()));
    }

    // ---- devices ----

    /** The customer's device of the path (device_id); COM0008 when the customer has none such. */
    private Row getDevice(JSONObject request) throws Exception {
        Long deviceId = APIUtil.getResourceID(request, "device_id");
        // getResourceID gives -1 when the path has no device_id.
        if (deviceId == -1L) {
            throw new APIHTTPException("COM0005", new Object[]{"device_id"});
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDevice"));
        query.addJoin(new Join("ManagedDevice", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ManagedDevice", "*"));
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        // The customer filter is always added here, with no all-customers case as in getRequest.
        query.setCriteria(new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), deviceId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), APIUtil.getCustomerID(request), QueryConstants.EQUAL)));
        DataObject dataObject = MDMUtil.getPersistence().get(query);
        // A device of another customer is answered as not found.
        if (dataObject.isEmpty()) {
            throw new APIHTTPException("COM0008", new Object[]{deviceId});
        }
        return dataObject.getFirstRow("ManagedDevice");
    }

    /** The device's user now (managed_user_id, user_name, domain_name, email_address), empty when it has none. */
    public JSONObject getReAssignUserDetails(JSONObject request) throws Exception {
        Row device = getDevice(request);
        JSONObject details = new JSONObject();
        details.put("device_id", device.get("RESOURCE_ID"));
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedUserToDevice"));
        // The inner join to Resource drops a link whose user has no Resource row; ManagedUser is
        // left-joined, so a missing row gives a null email.
        query.addJoin(new Join("ManagedUserToDevice", "Resource", new String[]{"MANAGED_USER_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ManagedUserToDevice", "ManagedUser", new String[]{"MANAGED_USER_ID"}, new String[]{"MANAGED_USER_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("ManagedUserToDevice", "*"));
        query.addSelectColumn(Column.getColumn("Resource", "*"));
        query.addSelectColumn(Column.getColumn("ManagedUser", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ManagedUserToDevice", "MANAGED_DEVICE_ID"), device.get("RESOURCE_ID"), QueryConstants.EQUAL));
        DataObject userDO = MDMUtil.getPersistence().get(query);
        // With no link row the user key is left out, so a staged device answers only device_id.
        if (!userDO.isEmpty()) {
            Row user = userDO.getFirstRow("Resource");
            Row managedUser = userDO.getFirstRow("ManagedUser");
            JSONObject current = new JSONObject();
            current.put("managed_user_id", user.get("RESOURCE_ID"));
            current.put("user_name", user.get("NAME"));
            current.put("domain_name", user.get("DOMAIN_NETBIOS_NAME") == null ? JSONObject.NULL : user.get("DOMAIN_NETBIOS_NAME"));
            current.put("email_address", managedUser == null || managedUser.get("EMAIL_ADDRESS") == null ? JSONObject.NULL : managedUser.get("EMAIL_ADDRESS"));
            details.put("user", current);
        }
        return details;
    }

    /**
     * Gives the managed device another user of its customer (body: user_id, or email_address, or user_name with
     * domain_name); the device's enrollment request follows. Only a managed device can be reassigned.
     */
    public void reAssignUser(JSONObject request) throws Exception {
        Row device = getDevice(request);
        Long deviceId = (Long) device.get("RESOURCE_ID");
        // MANAGED_STATUS must be exactly 2; awaiting licence, retired or any other status gives
        // COM0015.
        if (!Integer.valueOf(DEVICE_MANAGED).equals(device.get("MANAGED_STATUS"))) {
            throw new APIHTTPException("COM0015", new Object[]{deviceId});
        }
        JSONObject body = request.optJSONObject("msg_body");
        if (body == null) {
            throw new APIHTTPException("COM0005", new Object[]{"user"});
        }
        Long customerId = APIUtil.getCustomerID(request);
        Criteria which;
        // Order of precedence user_id, email_address, user_name; the first key present decides,
        // and user_id is matched against Resource.RESOURCE_ID, which is the managed user's id.
        if (body.has("user_id")) {
            which = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), body.getLong("user_id"), QueryConstants.EQUAL);
        } else if (body.has("email_address")) {
            which = new Criteria(Column.getColumn("ManagedUser", "EMAIL_ADDRESS"), body.getString("email_address"), QueryConstants.EQUAL, false);
        } else if (body.has("user_name")) {
            which = new Criteria(Column.getColumn("Resource", "NAME"), body.getString("user_name"), QueryConstants.EQUAL, false);
            // Without domain_name any domain matches the name, and findManagedUser then takes the
            // lowest id among them.
            if (body.has("domain_name")) {
                which = which.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), body.getString("domain_name"), QueryConstants.EQUAL, false));
            }
        } else {
            throw new APIHTTPException("COM0005", new Object[]{"user"});
        }
        // Same customer and not-deleted rule as getOrAddManagedUser, but no user is added when
        // none matches.
        Long managedUserId = findManagedUser(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL).and(which)
                .and(new Criteria(Column.getColumn("ManagedUser", "STATUS"), null, QueryConstants.EQUAL)
                        .or(new Criteria(Column.getColumn("ManagedUser", "STATUS"), USER_DELETED, QueryConstants.NOT_EQUAL))));
        if (managedUserId == null) {
            // The nested optString defaults name whichever key was sent: the email if present,
            // else the user name, else the user id.
            throw new APIHTTPException("COM0008", new Object[]{body.optString("email_address", body.optString("user_name", body.optString("user_id")))});
        }
        // setDevicesUser replaces the device's link, or adds one when the device had none.
        setDevicesUser(Collections.singletonList(deviceId), managedUserId);
        // The device's request, when it has one, is moved to the new user so it stays with the
        // device; otherwise only the link changes.
        Long erid = MDMEnrollmentRequestHandler.getEnrollmentRequestIdFromManagedDeviceID(deviceId);
        if (erid != null) {
            JSONObject userOfRequest = new JSONObject();
            userOfRequest.put("MANAGED_USER_ID", managedUserId);
            MDMEnrollmentRequestHandler.updateEnrollmentRequestProperties(erid, userOfRequest);
        }
        LOGGER.log(Level.INFO, "Device {0} reassigned to managed user {1}", new Object[]{deviceId, managedUserId});
    }

    /**
     * Removes the customer's retired devices given in the body (devices, or the filter device_ids parted by commas)
     * with their user and request links, and their enrollment requests. Gives "" when all were removed, else the
     * ids that were not removed (not the customer's, or not retired).
     */
    public String removeMultipleDevice(JSONObject request) throws Exception {
        Long customerId = APIUtil.getCustomerID(request);
        List<Long> deviceIds = new ArrayList<Long>();
        JSONObject body = request.optJSONObject("msg_body");
        // A devices array in the body wins; the device_ids filter is read only when the body has
        // none.
        JSONArray devices = body == null ? null : body.optJSONArray("devices");
        if (devices != null) {
            for (int i = 0; i < devices.length(); i++) {
                deviceIds.add(devices.getLong(i));
            }
        } else {
            String filter = APIUtil.getStringFilter(request, "device_ids");
            if (filter != null) {
                for (String id : filter.split(",")) {
                    // Parts that are not plain digits are dropped silently, e.g. "5, x,7" gives 5
                    // and 7.
                    if (id.trim().matches("\\d+")) {
                        deviceIds.add(Long.valueOf(id.trim()));
                    }
                }
            }
        }
        // An empty devices array, or a filter with no valid part, also ends here.
        if (deviceIds.isEmpty()) {
            throw new APIHTTPException("COM0005", new Object[]{"devices"});
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDevice"));
        query.addJoin(new Join("ManagedDevice", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ManagedDevice", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        // Only ids of the customer whose status is 4, 10 or 11 are kept; every other id is
        // reported as skipped.
        query.setCriteria(new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), deviceIds.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), DEVICE_RETIRED.toArray(), QueryConstants.IN)));
        List<Long> removable = new ArrayList<Long>();
        Iterator<Row> rows = MDMUtil.getPersistence().get(query).getRows("ManagedDevice");
        while (rows.hasNext()) {
            removable.add((Long) rows.next().get("RESOURCE_ID"));
        }
        if (!removable.isEmpty()) {
            Object[] ids = removable.toArray();
            List<Object> erids = new ArrayList<Object>();
            // Request ids are collected before the links are deleted, because afterwards the link
            // table could no longer tell which requests belonged to these devices.
            Iterator<Row> links = MDMUtil.getPersistence().get("EnrollmentRequestToDevice", new Criteria(Column.getColumn("EnrollmentRequestToDevice", "MANAGED_DEVICE_ID"), ids, QueryConstants.IN)).getRows("EnrollmentRequestToDevice");
            while (links.hasNext()) {
                erids.add(links.next().get("ENROLLMENT_REQUEST_ID"));
            }
            // Deletion runs from the links to the rows they point at: request links, device names
            // and requests, user links, then ManagedDevice and last the device's Resource row.
            DataAccess.delete("EnrollmentRequestToDevice", new Criteria(Column.getColumn("EnrollmentRequestToDevice", "MANAGED_DEVICE_ID"), ids, QueryConstants.IN));
            if (!erids.isEmpty()) {
                DataAccess.delete("EnrollmentRequestDeviceName", new Criteria(Column.getColumn("EnrollmentRequestDeviceName", "ENROLLMENT_REQUEST_ID"), erids.toArray(), QueryConstants.IN));
                DataAccess.delete("DeviceEnrollmentRequest", new Criteria(Column.getColumn("DeviceEnrollmentRequest", "ENROLLMENT_REQUEST_ID"), erids.toArray(), QueryConstants.IN));
            }
            DataAccess.delete("ManagedUserToDevice", new Criteria(Column.getColumn("ManagedUserToDevice", "MANAGED_DEVICE_ID"), ids, QueryConstants.IN));
            DataAccess.delete("ManagedDevice", new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), ids, QueryConstants.IN));
            // The device's Resource row shares its id with the ManagedDevice row, so the same ids
            // delete it.
            DataAccess.delete("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), ids, QueryConstants.IN));
            LOGGER.log(Level.INFO, "Deprovisioned devices {0} removed", removable);
        }
        // removeAll drops every occurrence, so an id given twice and removed is not reported,
        // while one given twice and skipped appears twice.
        List<Long> skipped = new ArrayList<Long>(deviceIds);
        skipped.removeAll(removable);
        // For example input 5, 6, 7 with only 5 and 7 retired devices of this customer returns the
        // message listing 6.
        return skipped.isEmpty() ? "" : "Devices not removed (not found or not deprovisioned): " + MDMEnrollmentUtil.getSemiColanSeperatedString(skipped);
    }
}
