/*
 * Runs three enrollment request handlers against rows that setUp seeds once: the enrollment-status
 * handler, the reassign-user handler and the deprovisioned-device removal handler. Each test
 * builds an APIRequest around a proxy HttpServletRequest through request(). It then calls the
 * handler's doGet, doPost or doDelete and checks the JSON under RESPONSE or the rows left in the
 * database. The tests share the seeded rows and the static erid, and several of them change those
 * rows, so one test's state can reach another.
 */
package com.me.mdm.api.enrollment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.mdm.api.APIRequest;
import com.me.mdm.api.error.APIHTTPException;
import com.me.server.start.ServerStart;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The device enrollment jobs of the MDM REST API, through their request handlers: an invitation's status, reassigning
 * a device's user, and removing deprovisioned devices only.
 */
class EnrollmentFacadeApiTest {

    /**
     * Fixed ids for the customer, the user and the three devices. setUp deletes any rows carrying
     * them before inserting, so a rerun starts from the same data.
     */
    private static final Long CUSTOMER = 770001L;
    private static final Long USER = 770011L;
    private static final Long DEVICE = 770021L;
    /**
     * RETIRED and MANAGED are seeded alike except for MANAGED_STATUS (11 against 2), and that
     * value is what the removal test tells apart.
     */
    private static final Long RETIRED = 770022L;
    private static final Long MANAGED = 770023L;
    /**
     * Id of the seeded enrollment request. The database assigns it on insert and setUp reads it
     * back; every status request passes it as the erid parameter.
     */
    private static Long erid;

    @BeforeAll
    static void setUp() throws Exception {
        // The schema under the home directory must be applied before any persistence call in this
        // class.
        ServerStart.applySchema(new File("home"));
        Persistence persistence = SyMUtil.getPersistence();
        Long[] resources = {USER, DEVICE, RETIRED, MANAGED};
        // Deletes run from the request and link tables down to ManagedDevice, ManagedUser and
        // finally Resource. Rows that point at a resource are removed before the resource itself.
        persistence.delete(new Criteria(Column.getColumn("DeviceEnrollmentRequest", "MANAGED_USER_ID"), USER, QueryConstants.EQUAL));
        // One IN criterion with the resources array covers the user and all three devices at once.
        persistence.delete(new Criteria(Column.getColumn("EnrollmentRequestToDevice", "MANAGED_DEVICE_ID"), resources, QueryConstants.IN));
        persistence.delete(new Criteria(Column.getColumn("ManagedUserToDevice", "MANAGED_DEVICE_ID"), resources, QueryConstants.IN));
        persistence.delete(new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), resources, QueryConstants.IN));
        persistence.delete(new Criteria(Column.getColumn("ManagedUser", "MANAGED_USER_ID"), USER, QueryConstants.EQUAL));
        persistence.delete(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resources, QueryConstants.IN));
        // Every seeded row goes into one DataObject, so a single add call writes them all.
        DataObject data = persistence.constructDataObject();
        data.addRow(row("Resource", "RESOURCE_ID", USER, "NAME", "ann", "DOMAIN_NETBIOS_NAME", "MDM", "RESOURCE_TYPE", 2, "CUSTOMER_ID", CUSTOMER));
        data.addRow(row("ManagedUser", "MANAGED_USER_ID", USER, "EMAIL_ADDRESS", "ann@example.com"));
        data.addRow(row("Resource", "RESOURCE_ID", DEVICE, "NAME", "phone", "RESOURCE_TYPE", 120, "CUSTOMER_ID", CUSTOMER));
        data.addRow(row("ManagedDevice", "RESOURCE_ID", DEVICE, "UDID", "udid-770021", "PLATFORM_TYPE", 1, "MANAGED_STATUS", 2));
        data.addRow(row("Resource", "RESOURCE_ID", RETIRED, "NAME", "old", "RESOURCE_TYPE", 120, "CUSTOMER_ID", CUSTOMER));
        data.addRow(row("ManagedDevice", "RESOURCE_ID", RETIRED, "UDID", "udid-770022", "PLATFORM_TYPE", 1, "MANAGED_STATUS", 11));
        data.addRow(row("Resource", "RESOURCE_ID", MANAGED, "NAME", "tablet", "RESOURCE_TYPE", 120, "CUSTOMER_ID", CUSTOMER));
        data.addRow(row("ManagedDevice", "RESOURCE_ID", MANAGED, "UDID", "udid-770023", "PLATFORM_TYPE", 1, "MANAGED_STATUS", 2));
        // The request row is given no ENROLLMENT_REQUEST_ID; its value is taken from what add
        // returns.
        data.addRow(row("DeviceEnrollmentRequest", "MANAGED_USER_ID", USER, "PLATFORM_TYPE", 1, "REQUEST_STATUS", 1));
        // The DataObject that add returns holds the generated keys, which is why data is
        // reassigned before erid is read from it.
        data = persistence.add(data);
        erid = (Long) data.getFirstValue("DeviceEnrollmentRequest", "ENROLLMENT_REQUEST_ID");
    }

    private static Row row(String table, Object... values) {
        Row row = new Row(table);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        return row;
    }

    /** A request of the given method on the path, with the query parameters and JSON body, for the customer. */
    private static APIRequest request(String method, String path, Map<String, String> params, String body, Long customer) {
        // The proxy answers a fixed set of servlet methods from the arguments; every other method
        // returns null.
        HttpServletRequest servletRequest = (HttpServletRequest) Proxy.newProxyInstance(EnrollmentFacadeApiTest.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "getMethod": return method;
                        case "getPathInfo": return path;
                        case "getRequestURI": return "/api/v1/mdm" + path;
                        case "getContentType": return "application/json";
                        // Only the X-Customer header has a value, the customer id as a decimal
                        // string; every other header is null.
                        case "getHeader": return "X-Customer".equals(args[0]) ? String.valueOf(customer) : null;
                        case "getParameterNames": return Collections.enumeration(params.keySet());
                        case "getParameter": return params.get(args[0]);
                        // A null body reads as empty text. Each getReader call builds a new
                        // reader, so every read starts from the beginning of the body.
                        case "getReader": return new BufferedReader(new StringReader(body == null ? "" : body));
                        default: return null;
                    }
                });
        APIRequest apiRequest = new APIRequest(servletRequest);
        // Every request gets urlStartKey "devices", which matches the first path segment of all
        // the paths used here.
        apiRequest.urlStartKey = "devices";
        return apiRequest;
    }

    @Test
    void anInvitationIsPendingUntilItsDeviceEnrolls() throws Exception {
        // The first call runs before any device is linked, so request_status is the seeded value 1
        // and is_enrolled is false.
        EnrollmentStatusAPIRequestHandler handler = new EnrollmentStatusAPIRequestHandler();
        JSONObject status = ((JSONObject) handler.doGet(request("GET", "/devices/enrollment_status", Map.of("erid", String.valueOf(erid)), null, CUSTOMER))).getJSONObject("RESPONSE");
        assertEquals(1, status.getInt("request_status"));
        assertFalse(status.getBoolean("is_enrolled"));

        // Adding an EnrollmentRequestToDevice row for erid and DEVICE is the only change between
        // the two calls. The second call must therefore report is_enrolled true with DEVICE's id.
        DataObject link = SyMUtil.getPersistence().constructDataObject();
        link.addRow(row("EnrollmentRequestToDevice", "ENROLLMENT_REQUEST_ID", erid, "MANAGED_DEVICE_ID", DEVICE));
        SyMUtil.getPersistence().add(link);
        status = ((JSONObject) handler.doGet(request("GET", "/devices/enrollment_status", Map.of("erid", String.valueOf(erid)), null, CUSTOMER))).getJSONObject("RESPONSE");
        assertTrue(status.getBoolean("is_enrolled"));
        assertEquals(DEVICE.longValue(), status.getLong("device_id"));

        // another customer's request is not found
        assertThrows(APIHTTPException.class, () -> handler.doGet(request("GET", "/devices/enrollment_status", Map.of("erid", String.valueOf(erid)), null, CUSTOMER + 1)));
    }

    @Test
    void reassigningGivesTheDeviceTheUserNamed() throws Exception {
        // The POST names the user only by email address. The GET that follows reads the device's
        // user back, so the assertion checks what was stored rather than the POST's reply.
        ReAssignUserAPIRequestHandler handler = new ReAssignUserAPIRequestHandler();
        handler.doPost(request("POST", "/devices/" + MANAGED + "/reassign_user", Map.of(), "{\"email_address\":\"ann@example.com\"}", CUSTOMER));
        JSONObject details = ((JSONObject) handler.doGet(request("GET", "/devices/" + MANAGED + "/reassign_user", Map.of(), null, CUSTOMER))).getJSONObject("RESPONSE");
        assertEquals(USER.longValue(), details.getJSONObject("user").getLong("managed_user_id"));

        // a user the customer does not have is refused
        assertThrows(APIHTTPException.class, () -> handler.doPost(request("POST", "/devices/" + MANAGED + "/reassign_user", Map.of(), "{\"email_address\":\"nobody@example.com\"}", CUSTOMER)));
    }

    @Test
    void aDeletedUserIsNotGivenADevice() throws Exception {
        // 770012 is not among setUp's ids, so this test clears and seeds its own user rows for it.
        Long gone = 770012L;
        Persistence persistence = SyMUtil.getPersistence();
        persistence.delete(new Criteria(Column.getColumn("ManagedUser", "MANAGED_USER_ID"), gone, QueryConstants.EQUAL));
        persistence.delete(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), gone, QueryConstants.EQUAL));
        DataObject data = persistence.constructDataObject();
        data.addRow(row("Resource", "RESOURCE_ID", gone, "NAME", "bob", "DOMAIN_NETBIOS_NAME", "MDM", "RESOURCE_TYPE", 2, "CUSTOMER_ID", CUSTOMER));
        // This user has STATUS 11, which the seeded user lacks, and a POST naming its address must
        // end in APIHTTPException.
        data.addRow(row("ManagedUser", "MANAGED_USER_ID", gone, "EMAIL_ADDRESS", "bob@example.com", "STATUS", 11));
        persistence.add(data);
        assertThrows(APIHTTPException.class, () -> new ReAssignUserAPIRequestHandler().doPost(
                request("POST", "/devices/" + MANAGED + "/reassign_user", Map.of(), "{\"email_address\":\"bob@example.com\"}", CUSTOMER)));
    }

    @Test
    void onlyDeprovisionedDevicesAreRemoved() throws Exception {
        // One DELETE names both RETIRED and MANAGED. The remarks must mention MANAGED, and
        // afterwards only RETIRED's ManagedDevice row is gone.
        JSONObject response = ((JSONObject) new RemoveDeprovisoninedDeviceAPIRequestHandler().doDelete(
                request("DELETE", "/devices/deprovisioned", Map.of(), "{\"devices\":[" + RETIRED + "," + MANAGED + "]}", CUSTOMER))).getJSONObject("RESPONSE");
        assertTrue(response.getString("remarks").contains(String.valueOf(MANAGED)));
        // The outcome is checked in the database rather than the response: an empty result for
        // RETIRED means its row was deleted.
        assertTrue(SyMUtil.getPersistence().get("ManagedDevice", new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), RETIRED, QueryConstants.EQUAL)).isEmpty());
        assertFalse(SyMUtil.getPersistence().get("ManagedDevice", new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), MANAGED, QueryConstants.EQUAL)).isEmpty());
    }
}
