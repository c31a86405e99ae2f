/*
 * Starts one server on a free port and drives the enrollment endpoints in two ways: over HTTP, and
 * by calling servlets and the admin enrollment handler in-process with proxy request and response
 * objects. Test rows go straight into the database through TestUsers.id, which the code uses both
 * for inserts with RETURNING and for plain selects whose first column it reads. Templates made by
 * template() record their tokens in TOKENS, which stop() deletes once all tests are done. Tests
 * that make devices, requests or purpose tokens delete their own rows in finally blocks. The HTTP
 * helpers build each URL from server.getPort(), so they work only between start() and stop().
 */
package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.server.mdm.enroll.MDMEnrollmentUtil;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.mdm.agent.handlers.DeviceRequest;
import com.me.mdm.agent.servlets.dep.IOSDEPServlet;
import com.me.mdm.agent.servlets.ios.IOSADUEServlet;
import com.me.mdm.core.enrollment.AppleAccountDrivenUserEnrollmentHandler;
import com.me.mdm.server.dep.AdminEnrollmentHandler;
import com.me.mdm.server.enrollment.ios.IOSMobileConfigHandler;

import java.io.File;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The enrollment servlets devices reach before they are enrolled, and the admin enrollment messages they rest on. */
class EnrollmentServletsTest {

    private static ServerStart server;

    /** The tokens of the templates the tests added; their templates and requests are removed at the end. */
    private static final List<String> TOKENS = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        // The port property is set before ServerStart is constructed, so it is in place whichever
        // step of start-up reads it; the tests never assume a port and always ask
        // server.getPort().
        System.setProperty("http.port", "0");
        // The home directory is a relative path, so it resolves against the working directory the
        // tests run in.
        server = new ServerStart(new File("home"));
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        // This token subquery is pasted into each statement, so every statement takes the token as
        // its only parameter and setString(1, token) fits them all.
        String template = "SELECT TEMPLATE_ID FROM EnrollmentTemplate WHERE TEMPLATE_TOKEN = ?";
        // Order matters: requests are deleted first, while their ties still lead from the template
        // to them, then the ties, then the template; deleting the template first would leave the
        // subqueries nothing to match.
        String[] templateRows = {"DELETE FROM DeviceEnrollmentRequest WHERE ENROLLMENT_REQUEST_ID IN (SELECT ENROLLMENT_REQUEST_ID FROM EnrollmentTemplateToRequest WHERE TEMPLATE_ID IN (" + template + "))",
                "DELETE FROM EnrollmentTemplateToRequest WHERE TEMPLATE_ID IN (" + template + ")", "DELETE FROM EnrollmentTemplate WHERE TEMPLATE_TOKEN = ?"};
        // A delete that throws ends the cleanup of the remaining tokens, but the finally block
        // still stops the server.
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            for (String token : TOKENS) {
                for (String sql : templateRows) {
                    try (PreparedStatement ps = c.prepareStatement(sql)) {
                        ps.setString(1, token);
                        ps.executeUpdate();
                    }
                }
            }
        } finally {
            server.stop();
        }
    }

    /** An active template of the type for the default customer; its token. */
    private static String template(int templateType) throws Exception {
        // System.nanoTime gives each call its own token, which also serves as the template name,
        // so templates of different tests and runs don't share rows.
        String token = "enrolltest" + System.nanoTime();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The token is bound twice, as name and as token, and the default customer is fetched
            // from CustomerInfoUtil at each call.
            TestUsers.id(c, "INSERT INTO EnrollmentTemplate (TEMPLATE_NAME, TEMPLATE_TYPE, TEMPLATE_TOKEN, CUSTOMER_ID, STATUS) VALUES (?, ?, ?, ?, 1) RETURNING TEMPLATE_ID",
                    token, templateType, token, CustomerInfoUtil.getInstance().getDefaultCustomer());
        }
        // The token is recorded only after the insert returns, so a failed insert leaves nothing
        // for stop() to look for.
        TOKENS.add(token);
        return token;
    }

    /**
     * A type 26 template, for which the server has no Android Enterprise setup, sends the agent
     * solicitation to the enterprise enroll invalid page.
     */
    @Test
    void androidSignInWithoutAndroidEnterpriseGoesToTheInvalidPage() throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort()
                + "/mdm/client/v1/googleagentsignin?action=AdminEnrollAgentSolicitation&templateToken=" + template(26)))
                .POST(HttpRequest.BodyPublishers.noBody()).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        // HttpClient does not follow redirects by default, so the 302 and its Location header are
        // seen as the servlet wrote them.
        assertEquals(302, response.statusCode());
        assertEquals("https://enterprise.google.com/android/enroll/invalid", response.headers().firstValue("Location").orElse(null));
    }

    /** The enrollment servlet hands a device on only once the template's sign-in (token and its key) let it through; without the key the device is refused. */
    @Test
    void enrollmentWithoutTheDevicesSignInIsRefused() throws Exception {
        // The body is a bare empty plist and the URL has no encapiKey, unlike the Windows requests
        // below, so the template token alone is offered and a 403 is expected.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort()
                + "/mdm/client/v1/enroll?action=checkin&templateToken=" + template(13))).POST(HttpRequest.BodyPublishers.ofString("<plist/>")).build();
        assertEquals(403, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    /** Windows discovery of a Windows Azure template names the enrollment, which (with no sign-in service here) is refused; type 33 checkins go to the user-credentials enrollment. */
    @Test
    void windowsDiscoveryNamesTheEnrollmentWhichIsRefused() throws Exception {
        // The nanoTime value serves as the customer id, and the key and both tokens are built from
        // it, so the rows of one run belong together and the finally block finds the purpose token
        // by that id alone.
        long customerId = System.nanoTime();
        String key = "wpjoin" + customerId;
        String azure = "wpjoin-azure" + customerId, credentials = "wpjoin-credentials" + customerId;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Each pair is a token, also used as the name, and a template type; both tokens go
            // into TOKENS, so stop() removes these templates even though their customer is not the
            // default one.
            for (Object[] template : new Object[][]{{azure, 30}, {credentials, 33}}) {
                TestUsers.id(c, "INSERT INTO EnrollmentTemplate (TEMPLATE_NAME, TEMPLATE_TYPE, TEMPLATE_TOKEN, CUSTOMER_ID, STATUS) VALUES (?, ?, ?, ?, 1) RETURNING TEMPLATE_ID",
                        template[0], template[1], template[0], customerId);
                TOKENS.add((String) template[0]);
            }
            // The purpose token stores the key under purpose key 501 for this customer; the same
            // key is sent as encapiKey, and the discovery answer must echo it in the service URL.
            TestUsers.id(c, "INSERT INTO MDMPurposeToken (CUSTOMER_ID, PURPOSE_KEY, PURPOSE_TOKEN) VALUES (?, 501, ?) RETURNING MDM_PURPOSE_TOKEN_ID", customerId, key);
        }
        // A SOAP 1.2 Discover envelope with MessageID urn:uuid:d1 and RequestVersion 5.0; the
        // assertions look for both values echoed back.
        String discover = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\"><s:Header><a:MessageID>urn:uuid:d1</a:MessageID></s:Header>"
                + "<s:Body><Discover xmlns=\"http://schemas.microsoft.com/windows/management/2012/01/enrollment\"><request><RequestVersion>5.0</RequestVersion></request></Discover></s:Body></s:Envelope>";
        try {
            Object[] answer = windows("discover", azure, key, discover);
            String body = (String) answer[1];
            assertEquals(200, answer[0], body);
            // The ampersands of the expected URL appear as &amp; because the URL sits inside XML;
            // that URL names the checkin action with the same token and key, which is the request
            // sent next.
            assertTrue(body.contains("<AuthPolicy>Federated</AuthPolicy><EnrollmentVersion>5.0</EnrollmentVersion>") && body.contains("<a:RelatesTo>urn:uuid:d1</a:RelatesTo>")
                    && body.contains("/mdm/client/v1/enroll?templateToken=" + azure + "&amp;encapiKey=" + key + "&amp;action=checkin</EnrollmentServiceUrl>"), body);
            // Same URL and key, but a plist body instead of SOAP, gives 400.
            assertEquals(400, windows("discover", azure, key, "<plist/>")[0]);
            Object[] refused = windows("checkin", azure, key, discover);
            // Both checkins give 500, so the text of the body, naming the missing sign-in or
            // certificate service, is what tells the type 30 and type 33 paths apart.
            assertTrue(refused[0].equals(500) && ((String) refused[1]).contains("sign-in service"), (String) refused[1]);
            Object[] byCredentials = windows("checkin", credentials, key, discover);
            assertTrue(byCredentials[0].equals(500) && ((String) byCredentials[1]).contains("certificate service"), (String) byCredentials[1]);
        } finally {
            // The purpose token is not among TOKENS, so it is removed here, even when an assertion
            // fails.
            try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement("DELETE FROM MDMPurposeToken WHERE CUSTOMER_ID = ?")) {
                ps.setLong(1, customerId);
                ps.executeUpdate();
            }
        }
    }

    /** The status and body of a Windows enrollment request of the action, with the template's token and key, as a device POSTs it. */
    private static Object[] windows(String action, String templateToken, String key, String body) throws Exception {
        // Values go into the query string as given, so they must already be URL-safe; the tokens
        // and keys built here are letters, digits and hyphens only.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/mdm/client/v1/enroll?action=" + action
                + "&templateToken=" + templateToken + "&encapiKey=" + key)).header("Content-Type", "application/soap+xml").POST(HttpRequest.BodyPublishers.ofString(body)).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        // The status is boxed as an Integer in the array, which is why callers compare it with
        // assertEquals(200, ...) or equals(500).
        return new Object[]{response.statusCode(), response.body()};
    }

    /**
     * An account-driven user enrollment request that brings signed machine information but no
     * access token is answered with a sign-in challenge.
     */
    @Test
    void userEnrollmentWithoutTokenIsSentToSignIn() throws Exception {
        String token = template(13);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("templateToken", token);
        // The encapiKey is an arbitrary value; no purpose token is stored for it here.
        parameters.put("encapiKey", "key1");
        Map<String, Object> answer = new HashMap<>();
        DeviceRequest deviceRequest = new DeviceRequest();
        // The machine information is signed with a fresh self-signed certificate, so it lists a
        // signer, unlike the unsigned data of the next test; its UDID is unique to the run.
        deviceRequest.deviceRequestDatabytes = signed("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
                + "<key>PRODUCT</key><string>iPhone14,2</string><key>UDID</key><string>u" + System.nanoTime() + "</string></dict></plist>");
        // The servlet is called in-process, so the proxy response can record the WWW-Authenticate
        // header as well as the status.
        new IOSADUEServlet().doPost(request(parameters), response(answer), deviceRequest);
        // A 401 with a Bearer challenge of method apple-as-web means the device is sent to sign in
        // rather than being enrolled.
        assertEquals(401, answer.get("status"));
        assertTrue(String.valueOf(answer.get("WWW-Authenticate")).startsWith("Bearer method=\"apple-as-web\""), String.valueOf(answer.get("WWW-Authenticate")));
    }

    /** Machine information in signed data that lists no signer is refused before an enrollment request is made for the device. */
    @Test
    void automatedEnrollmentOfMachineInfoWithoutSignerIsRefused() throws Exception {
        String udid = "u" + System.nanoTime();
        DeviceRequest deviceRequest = new DeviceRequest();
        // No signer info generator is added, so the data holds the encapsulated content (the true
        // argument) but lists no signer.
        deviceRequest.deviceRequestDatabytes = new CMSSignedDataGenerator().generate(new CMSProcessableByteArray(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
                + "<key>UDID</key><string>" + udid + "</string></dict></plist>").getBytes(StandardCharsets.UTF_8)), true).getEncoded();
        Map<String, Object> answer = new HashMap<>();
        // A singleton map is enough because the proxy request only ever reads parameters from it.
        new IOSDEPServlet().doPost(request(Collections.singletonMap("templateToken", template(10))), response(answer), deviceRequest);
        assertEquals(403, answer.get("status"));
        // A count of zero for the unique UDID shows the refusal came before any request row was
        // written.
        assertEquals(0, number("SELECT COUNT(*) FROM DeviceEnrollmentRequest WHERE UDID = ?", udid));
    }

    /**
     * The web view solicitation returns an access token whose parameters verify only against the
     * template that issued it; an unknown template token gets an error status.
     */
    @Test
    void userEnrollmentWebViewTokenNamesARequestOfItsTemplateOnly() throws Exception {
        String token = template(13);
        JSONObject message = new JSONObject().put("MsgRequestType", "ADUEWebViewSolicitation")
                .put("Message", new JSONObject().put("TemplateToken", token).put("managedAppleId", "someone@example.com"));
        JSONObject answer = new AdminEnrollmentHandler().processMessage("127.0.0.1", "test", message);
        String url = answer.getJSONObject("MessageResponse").getString("AutherzationURL");
        // "access-token=" is 13 characters long, so the substring starts just after the equals
        // sign; MDMUtil turns the rest into the parameter map the verifier takes.
        Map<String, String> tokenParams = MDMUtil.extractQueryParamsFromHexString(url.substring(url.indexOf("access-token=") + 13));
        AppleAccountDrivenUserEnrollmentHandler handler = new AppleAccountDrivenUserEnrollmentHandler();
        // The same parameters pass for their own template and throw for a fresh template of the
        // same type, so the token is bound to one template.
        handler.verifyDeviceForAccountDrivenUserEnrollment(tokenParams, token);
        assertThrows(Exception.class, () -> handler.verifyDeviceForAccountDrivenUserEnrollment(tokenParams, template(13)));
        // An unknown template token gives Status Error in the answer rather than an exception.
        JSONObject unknown = new AdminEnrollmentHandler().processMessage("127.0.0.1", "test",
                new JSONObject().put("MsgRequestType", "ADUEWebViewSolicitation").put("Message", new JSONObject().put("TemplateToken", "no-such-token")));
        assertEquals("Error", unknown.getString("Status"));
    }

    /** A user enrollment token that names a request of the template without the key kept for it is refused. */
    @Test
    void userEnrollmentTokenWithoutTheRequestsKeyIsRefused() throws Exception {
        String token = template(13);
        JSONObject answer = new AdminEnrollmentHandler().processMessage("127.0.0.1", "test", new JSONObject().put("MsgRequestType", "ADUEWebViewSolicitation")
                .put("Message", new JSONObject().put("TemplateToken", token).put("managedAppleId", "someone@example.com")));
        // Only the request id is taken from the answer; the map passed on holds erid and nothing
        // else.
        String erid = String.valueOf(answer.getJSONObject("MessageResponse").getLong("EnrollmentReqID"));
        assertThrows(Exception.class, () -> new AppleAccountDrivenUserEnrollmentHandler().verifyDeviceForAccountDrivenUserEnrollment(Collections.singletonMap("erid", erid), token));
    }

    /** An enrollment request of a new account-driven user enrollment template, for a new managed user of the default customer. */
    private static long enrollmentRequest() throws Exception {
        String mail = "enrolltest" + System.nanoTime() + "@example.com";
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The resource is made first, and its id becomes the managed user's id, so user and
            // resource share one key and remove() deletes both through MANAGED_USER_ID.
            long userId = TestUsers.id(c, "INSERT INTO Resource (NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 'MDM', 2, ?) RETURNING RESOURCE_ID",
                    mail, CustomerInfoUtil.getInstance().getDefaultCustomer());
            TestUsers.id(c, "INSERT INTO ManagedUser (MANAGED_USER_ID, EMAIL_ADDRESS, DISPLAY_NAME, STATUS) VALUES (?, ?, ?, 1) RETURNING MANAGED_USER_ID", userId, mail, mail);
        }
        // The solicitation for that mail creates the request; its template is in TOKENS as well,
        // but remove() already deletes it through the request's tie.
        JSONObject answer = new AdminEnrollmentHandler().processMessage("127.0.0.1", "test", new JSONObject().put("MsgRequestType", "ADUEWebViewSolicitation")
                .put("Message", new JSONObject().put("TemplateToken", template(13)).put("managedAppleId", mail)));
        return answer.getJSONObject("MessageResponse").getLong("EnrollmentReqID");
    }

    /** A managed (status 2) Apple device of the default customer with the UDID; its resource id. */
    private static long managedDevice(String udid) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The ManagedDevice row reuses this resource's id, and the resource is named after the
            // UDID, so remove() finds both rows through that UDID.
            long resourceId = TestUsers.id(c, "INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 120, ?) RETURNING RESOURCE_ID", udid, CustomerInfoUtil.getInstance().getDefaultCustomer());
            return TestUsers.id(c, "INSERT INTO ManagedDevice (RESOURCE_ID, UDID, PLATFORM_TYPE, MANAGED_STATUS, OWNED_BY) VALUES (?, ?, 1, 2, 1) RETURNING RESOURCE_ID", resourceId, udid);
        }
    }

    /** Removes the enrollment request with its template, managed user and tie, and the devices of the UDID with the rows the check-ins gave them. */
    private static void remove(long erid, String udid) throws Exception {
        // Each device statement embeds this subquery once and each request statement uses the erid
        // once, so every statement takes a single parameter.
        String device = "SELECT RESOURCE_ID FROM ManagedDevice WHERE UDID = ?";
        // Rows that point at a device go first: bootstrap tokens, then notification details found
        // through their notification links, then those links and the device's Resource;
        // ManagedDevice goes last because every earlier subquery finds devices through it.
        String[] deviceRows = {"DELETE FROM MdDeviceBootstrapToken WHERE RESOURCE_ID IN (" + device + ")",
                "DELETE FROM NotificationDetails WHERE NOTIFICATION_DETAILS_ID IN (SELECT NOTIFICATION_DETAILS_ID FROM ManagedDeviceNotification WHERE MANAGED_DEVICE_ID IN (" + device + "))",
                "DELETE FROM ManagedDeviceNotification WHERE MANAGED_DEVICE_ID IN (" + device + ")",
                "DELETE FROM Resource WHERE RESOURCE_ID IN (" + device + ")", "DELETE FROM ManagedDevice WHERE UDID = ?"};
        // The tie is used to find and delete the template before the tie itself goes; the managed
        // user and its resource are found through the request row, which is deleted last.
        String[] requestRows = {"DELETE FROM EnrollmentRequestToDevice WHERE ENROLLMENT_REQUEST_ID = ?",
                "DELETE FROM EnrollmentTemplate WHERE TEMPLATE_ID IN (SELECT TEMPLATE_ID FROM EnrollmentTemplateToRequest WHERE ENROLLMENT_REQUEST_ID = ?)",
                "DELETE FROM EnrollmentTemplateToRequest WHERE ENROLLMENT_REQUEST_ID = ?",
                "DELETE FROM ManagedUser WHERE MANAGED_USER_ID IN (SELECT MANAGED_USER_ID FROM DeviceEnrollmentRequest WHERE ENROLLMENT_REQUEST_ID = ?)",
                "DELETE FROM Resource WHERE RESOURCE_ID IN (SELECT MANAGED_USER_ID FROM DeviceEnrollmentRequest WHERE ENROLLMENT_REQUEST_ID = ?)",
                "DELETE FROM DeviceEnrollmentRequest WHERE ENROLLMENT_REQUEST_ID = ?"};
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Every device row of the UDID is removed, including devices the check-ins made, not
            // only those made by managedDevice().
            for (String sql : deviceRows) {
                try (PreparedStatement ps = c.prepareStatement(sql)) {
                    ps.setString(1, udid);
                    ps.executeUpdate();
                }
            }
            for (String sql : requestRows) {
                try (PreparedStatement ps = c.prepareStatement(sql)) {
                    ps.setLong(1, erid);
                    ps.executeUpdate();
                }
            }
        }
    }

    /** The first column of the query's first row, as a number. */
    private static long number(String sql, Object... values) throws Exception {
        // Values bind in order to the query's placeholders; a COUNT(*) with no matching rows reads
        // as 0.
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            return TestUsers.id(c, sql, values);
        }
    }

    /** The status of a check-in message (a property list of the type, the UDID and the further keys and values) PUT to the path, as a device sends it. */
    private static int checkIn(String path, String messageType, String udid, String... keysAndValues) throws Exception {
        // MessageType, Topic and UDID always come first; the topic is fixed for every message.
        StringBuilder plist = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>MessageType</key><string>")
                .append(messageType).append("</string><key>Topic</key><string>com.example.mgmt</string><key>UDID</key><string>").append(udid).append("</string>");
        // The varargs alternate a key name and a ready plist value element, so "OSVersion",
        // "<string>17.0</string>" appends <key>OSVersion</key><string>17.0</string>; an odd count
        // throws ArrayIndexOutOfBoundsException at keysAndValues[i + 1].
        for (int i = 0; i < keysAndValues.length; i += 2) {
            plist.append("<key>").append(keysAndValues[i]).append("</key>").append(keysAndValues[i + 1]);
        }
        // The dict and plist are closed only here, after all pairs, as the body is built.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
                .header("Content-Type", "application/x-apple-aspen-mdm-checkin").PUT(HttpRequest.BodyPublishers.ofString(plist.append("</dict></plist>").toString())).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    /**
     * The Authenticate and TokenUpdate check-ins of an enrollment request make the managed device
     * of that request and tie the two together.
     */
    @Test
    void authenticateAndTokenUpdateMakeTheDeviceOfTheEnrollmentRequest() throws Exception {
        long erid = enrollmentRequest();
        String udid = "00008030-" + System.nanoTime();
        try {
            // Authenticate, with the erid in the URL, ties the UDID to that request; the next
            // query checks that the request now carries the UDID.
            assertEquals(200, checkIn("/mdm/client/v1/ios/checkin?erid=" + erid, "Authenticate", udid, "OSVersion", "<string>17.0</string>"));
            assertEquals(erid, number("SELECT ENROLLMENT_REQUEST_ID FROM DeviceEnrollmentRequest WHERE UDID = ?", udid));
            // TokenUpdate with a push token and magic then makes the device: the request reads
            // status 3 and gains a tie to the device of the UDID.
            assertEquals(200, checkIn("/mdm/client/v1/ios/checkin?erid=" + erid, "TokenUpdate", udid, "Token", "<data>q83vEjRWeJA=</data>", "PushMagic", "<string>magic</string>"));
            assertEquals(3, number("SELECT REQUEST_STATUS FROM DeviceEnrollmentRequest WHERE ENROLLMENT_REQUEST_ID = ?", erid));
            long device = number("SELECT MANAGED_DEVICE_ID FROM EnrollmentRequestToDevice WHERE ENROLLMENT_REQUEST_ID = ?", erid);
            assertEquals(device, number("SELECT RESOURCE_ID FROM ManagedDevice WHERE UDID = ?", udid));
            // The expected managed status depends on the licence: 2 (managed) unless the default
            // customer's limit is reached, in which case 6.
            assertEquals(MDMEnrollmentUtil.isLicenseLimitReached(CustomerInfoUtil.getInstance().getDefaultCustomer()) ? 6 : 2,
                    number("SELECT MANAGED_STATUS FROM ManagedDevice WHERE RESOURCE_ID = ?", device));
            // Only notifications of type 1 are counted, so other kinds written for the device
            // don't change the result.
            assertEquals(1, number("SELECT COUNT(*) FROM ManagedDeviceNotification WHERE MANAGED_DEVICE_ID = ? AND NOTIFICATION_TYPE = 1", device));
        } finally {
            remove(erid, udid);
        }
    }

    /**
     * A Mac's bootstrap token is stored for an existing managed device, and a CheckOut then
     * unmanages that device.
     */
    @Test
    void checkOutUnmanagesTheDeviceAndMacsKeepTheirBootstrapToken() throws Exception {
        long erid = enrollmentRequest();
        String udid = "00008030-" + System.nanoTime();
        try {
            // The device exists before the check-ins; SetBootstrapToken is sent on the mac path
            // and must leave one token row for it.
            long device = managedDevice(udid);
            assertEquals(200, checkIn("/mdm/client/v1/mac/checkin?erid=" + erid, "SetBootstrapToken", udid, "BootstrapToken", "<data>AAECAw==</data>"));
            assertEquals(1, number("SELECT COUNT(*) FROM MdDeviceBootstrapToken WHERE RESOURCE_ID = ?", device));
            // CheckOut is sent on the tvos path for the same UDID, after which the device's status
            // reads 4.
            assertEquals(200, checkIn("/mdm/client/v1/tvos/checkin?erid=" + erid, "CheckOut", udid));
            assertEquals(4, number("SELECT MANAGED_STATUS FROM ManagedDevice WHERE RESOURCE_ID = ?", device));
        } finally {
            remove(erid, udid);
        }
    }

    /**
     * Idle messages sent to the server path of the enrollment profile are answered for a managed
     * UDID and refused for an unknown one.
     */
    @Test
    void theServerServiceOfTheEnrollmentProfileAnswersItsManagedDevicesOnly() throws Exception {
        long erid = enrollmentRequest();
        String udid = "00008030-" + System.nanoTime();
        try {
            managedDevice(udid);
            // This path takes no erid; the managed UDID gets 200, while the UDID with -unknown
            // appended, for which no device exists, gets 401.
            assertEquals(200, checkIn(IOSMobileConfigHandler.SERVER_PATH, "Idle", udid, "Status", "<string>Idle</string>"));
            assertEquals(401, checkIn(IOSMobileConfigHandler.SERVER_PATH, "Idle", udid + "-unknown", "Status", "<string>Idle</string>"));
        } finally {
            remove(erid, udid);
        }
    }

    /**
     * Check-ins are refused when the URL lacks an erid, names no existing request, or carries a
     * message the path doesn't take.
     */
    @Test
    void checkInsWithoutAnEnrollmentRequestOrOfAnotherTypeAreRefused() throws Exception {
        long erid = enrollmentRequest();
        String udid = "00008030-" + System.nanoTime();
        try {
            // No erid gives 400, an erid of Long.MAX_VALUE, which names no request, gives 403, and
            // SetBootstrapToken on the ios path gives 400 even with a real erid.
            assertEquals(400, checkIn("/mdm/client/v1/ios/checkin", "Authenticate", udid));
            assertEquals(403, checkIn("/mdm/client/v1/ios/checkin?erid=" + Long.MAX_VALUE, "Authenticate", udid));
            assertEquals(400, checkIn("/mdm/client/v1/ios/checkin?erid=" + erid, "SetBootstrapToken", udid));
        } finally {
            // remove() runs even when the check-ins made no device; its device deletes then match
            // nothing.
            remove(erid, udid);
        }
    }

    /** The content as CMS signed data, signed with a new self-signed certificate, as a device signs its machine information. */
    private static byte[] signed(String content) throws Exception {
        // A new 2048-bit RSA key pair is made per call, so every signed message has its own
        // signer.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=device");
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate());
        // Subject and issuer are both CN=device, so the certificate is self-signed; it is valid
        // from 60000 ms (one minute) before now to 3600000 ms (one hour) after, so a clock skew of
        // under a minute does not make it not yet valid.
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000), name, keyPair.getPublic()).build(signer));
        CMSSignedDataGenerator cms = new CMSSignedDataGenerator();
        // A second ContentSigner is built from the same private key for the signer info, apart
        // from the one that signed the certificate.
        cms.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()), certificate));
        // The certificate is put into the data itself, so a reader can find the signer's
        // certificate without any outside store.
        cms.addCertificates(new JcaCertStore(Collections.singletonList(certificate)));
        // The true argument encapsulates the content, so the plist travels inside the signed data
        // rather than detached.
        return cms.generate(new CMSProcessableByteArray(content.getBytes(StandardCharsets.UTF_8)), true).getEncoded();
    }

    /** A request with the parameters and no headers. */
    private static HttpServletRequest request(Map<String, String> parameters) {
        Map<String, Object> attributes = new HashMap<>();
        // Only the four methods in the switch are answered; every other method, headers included,
        // returns null, and a method with a primitive result such as getContentLength would throw
        // NullPointerException when the null is unboxed.
        return (HttpServletRequest) Proxy.newProxyInstance(EnrollmentServletsTest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getParameter":
                    return parameters.get((String) args[0]);
                case "getAttribute":
                    return attributes.get((String) args[0]);
                // Attributes the servlet sets are kept in the map, so later getAttribute calls on
                // the same request see them.
                case "setAttribute":
                    attributes.put((String) args[0], args[1]);
                    return null;
                case "getRemoteAddr":
                    return "127.0.0.1";
                default:
                    return null;
            }
        });
    }

    /** A response that records its status (as "status") and headers. */
    private static HttpServletResponse response(Map<String, Object> answer) {
        // The status and the headers share one map, so a header named status would overwrite the
        // recorded status.
        return (HttpServletResponse) Proxy.newProxyInstance(EnrollmentServletsTest.class.getClassLoader(), new Class<?>[]{HttpServletResponse.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                // setStatus and sendError both store their first argument, so a later call
                // replaces the status an earlier one recorded.
                case "setStatus":
                case "sendError":
                    answer.put("status", args[0]);
                    return null;
                // setHeader and addHeader both put by name, so only the last value of a repeated
                // header is kept.
                case "setHeader":
                case "addHeader":
                    answer.put((String) args[0], args[1]);
                    return null;
                // getWriter and getOutputStream also return null here, so the tests can check only
                // status and headers.
                default:
                    return null;
            }
        });
    }
}
