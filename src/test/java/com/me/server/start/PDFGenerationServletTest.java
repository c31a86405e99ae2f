/*
 * Drives the report PDF export servlet and checks the text of the PDF it writes. Most tests call
 * the servlet directly in the test process. export sets the user in the framework's credential
 * holder, builds the request, hands in a proxy response that records status, content type and
 * body, and invokes doGet by reflection. text then pulls the page text out with the PDF library.
 * One test goes through the started server over HTTP to check sign-in, and signOut flushes the
 * stored credentials after each test so one test's user does not carry into the next.
 */
package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.db.api.RelationalAPI;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

/** The report PDF export (PDFGenerationServlet): a report view's rows, and the hardware and missing patches of one computer, as the signed-in user asks for them. */
class PDFGenerationServletTest {

    private static ServerStart server;
    private static TestUsers.User admin;
    /**
     * Lacks All_Managed_Computer, unlike admin, which the hardware test relies on for its 403.
     */
    private static TestUsers.User technician;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 gives the server a free port, which the HTTP test reads through getPort.
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        // Blocks until the shared helper reports the patch service started, before any user is
        // added or export run.
        TestUsers.awaitPatchServiceStart();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            admin = TestUsers.add(c, "pdfadm-" + System.nanoTime(), "s3cret", "Administrator", "Common_Write", "All_Managed_Computer");
            technician = TestUsers.add(c, "pdftech-" + System.nanoTime(), "s3cret", "Technician", "Common_Write");
        }
    }

    @AfterEach
    void signOut() {
        // export leaves the user set in the credential holder after it returns, so it is cleared
        // after every test.
        ApiFactoryProvider.getAuthUtilAccessAPI().flushCredentials();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Runs one statement on its own connection and returns the single number it yields; the tests
     * use it with RETURNING to get generated ids.
     */
    private static long number(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            return TestUsers.id(c, sql, values);
        }
    }

    /**
     * Binds the values to the placeholders in order, since JDBC counts from 1, and runs the
     * statement on a connection that is closed afterwards; any result is ignored.
     */
    private static void execute(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.execute();
        }
    }

    /** The servlet's answer to a GET with the parameters by the user: status, content type and body. */
    private static Object[] export(TestUsers.User user, Map<String, String> parameters) throws Exception {
        // The request carries no sign-in, so the user is placed in the credential holder before
        // doGet runs.
        ApiFactoryProvider.getAuthUtilAccessAPI().setUserCredential(user.name(), "system", "-", user.userId());
        HttpReqWrapper request = new HttpReqWrapper("/");
        parameters.forEach(request::setParameter);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Status starts at 200 and changes only if the servlet calls setStatus; the content type
        // stays null unless setContentType is called; the third slot is the captured body.
        Object[] answer = {200, null, body};
        // Copies every byte into body and reports itself always ready, so the servlet can write
        // its whole output synchronously.
        ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) {
                body.write(b);
            }

            public boolean isReady() {
                return true;
            }

            public void setWriteListener(WriteListener listener) {
            }
        };
        // Only setStatus, setContentType and getOutputStream are handled. Any other method returns
        // false when its return type is boolean and null otherwise.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass0().getClassLoader(), new Class<?>[]{HttpServletResponse.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "setStatus": answer[0] = args[0]; return null;
                        case "setContentType": answer[1] = args[0]; return null;
                        case "getOutputStream": return out;
                        default: return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        HttpServlet servlet = (HttpServlet) Class.forName("com.adventnet.sym.webclient.reports.PDFGenerationServlet").getDeclaredConstructor().newInstance();
        // getMethod finds only public methods, and doGet is invoked directly rather than through
        // service.
        Method doGet = servlet.getClass().getMethod("doGet", HttpServletRequest.class, HttpServletResponse.class);
        doGet.invoke(servlet, request, response);
        return answer;
    }

    /**
     * Supplies the class whose loader defines the proxy, from the static context of export.
     */
    private static Class<?> getClass0() {
        return PDFGenerationServletTest.class;
    }

    /** The text of the PDF's pages. */
    private static String text(ByteArrayOutputStream pdf) throws Exception {
        // PdfReader numbers pages from 1, so the loop runs 1 through getNumberOfPages and joins
        // every page's text with no separator.
        PdfReader reader = new PdfReader(pdf.toByteArray());
        StringBuilder text = new StringBuilder();
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text.append(new PdfTextExtractor(reader).getTextFromPage(page));
        }
        return text.toString();
    }

    @Test
    void aReportViewIsExportedWithItsRows() throws Exception {
        // A view id in 995,000..995,999; for example, a remainder of 321 gives 995,321. The upsert
        // reuses the row if an earlier run left the same id.
        int viewID = 995_000 + (int) (System.nanoTime() % 1000);
        execute("INSERT INTO ViewParams (VIEW_ID, VIEW_NAME) VALUES (?, 'customerList') ON CONFLICT (VIEW_ID) DO UPDATE SET VIEW_NAME = EXCLUDED.VIEW_NAME", viewID);
        try {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("toolID", String.valueOf(viewID));
            Object[] answer = export(admin, parameters);
            assertEquals("application/pdf", answer[1]);
            // The name is looked up from the default customer's id, so the assertion does not
            // depend on what the customer is called.
            String customer = CustomerInfoUtil.getInstance().getCustomerNameFromID(CustomerInfoUtil.getInstance().getDefaultCustomer());
            assertTrue(text((ByteArrayOutputStream) answer[2]).contains(customer), "the default customer's row");
        } finally {
            execute("DELETE FROM ViewParams WHERE VIEW_ID = ?", viewID);
        }
    }

    @Test
    void aComputersHardwareIsExportedOnlyToAUserWhoManagesIt() throws Exception {
        String cpu = "cpu-" + System.nanoTime();
        // Builds a default-customer computer with one processor: a resource, a component, a
        // hardware entry named by the unique cpu text, and the link row joining them.
        long computer = number("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 1, ?) RETURNING RESOURCE_ID", "pdfpc-" + System.nanoTime(),
                CustomerInfoUtil.getInstance().getDefaultCustomer());
        long component = number("INSERT INTO InvComponent (COMPUTER_ID) VALUES (?) RETURNING COMPONENT_ID", computer);
        long hw = number("INSERT INTO InvHW (HW_NAME, COMPONENT_TYPE) VALUES (?, 3) RETURNING HW_ID", cpu);
        execute("INSERT INTO InvHWComponent (COMPONENT_ID, COMPUTER_ID, HW_ID) VALUES (?, ?, ?)", component, computer, hw);
        try {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("toolID", "1140");
            parameters.put("RESOURCE_ID", String.valueOf(computer));
            // The same tool id and RESOURCE_ID with selectedTab hardware choose this computer's
            // hardware; the missing patches test uses another tab.
            parameters.put("selectedTab", "hardware");
            Object[] answer = export(admin, parameters);
            assertEquals("application/pdf", answer[1]);
            assertTrue(text((ByteArrayOutputStream) answer[2]).contains(cpu), "the computer's processor");

            // The same parameters from the technician, who lacks All_Managed_Computer, must set
            // status 403 through the proxy.
            assertEquals(HttpServletResponse.SC_FORBIDDEN, export(technician, parameters)[0]);
        } finally {
            execute("DELETE FROM InvComponent WHERE COMPONENT_ID = ?", component);
            execute("DELETE FROM InvHW WHERE HW_ID = ?", hw);
            execute("DELETE FROM Resource WHERE RESOURCE_ID = ?", computer);
        }
    }

    @Test
    void theExportAnswersOnlyASignedInUser() throws Exception {
        // Goes through the started server rather than calling the servlet directly: the same URI
        // gives 401 without credentials and 200 with basic credentials.
        URI uri = URI.create("http://127.0.0.1:" + server.getPort() + "/PDFGenerationServlet?toolID=40033");
        HttpClient client = HttpClient.newHttpClient();
        assertEquals(401, client.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
        HttpResponse<String> signedIn = client.send(HttpRequest.newBuilder(uri).header("Authorization", admin.basic("s3cret")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, signedIn.statusCode());
        // The header must be exactly application/pdf; orElse turns a missing header into a failed
        // comparison instead of an exception.
        assertEquals("application/pdf", signedIn.headers().firstValue("Content-Type").orElse(""));
    }

    @Test
    void aComputersMissingPatchesAreExportedThroughTheLegacyApisPatchView() throws Exception {
        // n drives every id and name; for example, n = 123 gives patch 700,000,123, product
        // 7,000,123, bulletin MS-123 and location name update-123.
        long n = System.nanoTime() % 1_000_000_000L;
        long computer = number("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 1, ?) RETURNING RESOURCE_ID", "pdfmp-" + n,
                CustomerInfoUtil.getInstance().getDefaultCustomer());
        long patch = 700_000_000L + n, product = (int) (n % 1_000_000) + 7_000_000;
        // Together these rows make up the missing patch: the patch, its details and release time,
        // its type and location, its applicability to a product the computer has, and the
        // computer's status for it.
        execute("INSERT INTO Patch (PATCHID, PATCHNAME, BULLETINID, SEVERITYID, ISSUPERCEDED) VALUES (?, 'fix.msu', ?, 4, 0)", patch, "MS-" + n);
        execute("INSERT INTO PatchDetails (PATCHID, DESCRIPTION, RELEASEDTIME) VALUES (?, 'missing fix', 1700000000000)", patch);
        execute("INSERT INTO PMPatchType (PATCHID, TYPE, STATUS, PLATFORM_ID) VALUES (?, 1, 0, 1)", patch);
        execute("INSERT INTO PMPatchLocation (PMLOCATIONID, PATCHID, LANGUAGEID, TYPE, PATCHNAME) VALUES (?, ?, 0, 0, ?)", patch, patch, "update-" + n);
        execute("INSERT INTO PatchApplicableDetails (PATCHID, PRODUCTID, SERVICEPACKID) VALUES (?, ?, 0)", patch, product);
        execute("INSERT INTO ResourceToMSSoftware (RESOURCE_ID, PRODUCTID) VALUES (?, ?)", computer, product);
        execute("INSERT INTO AffectedPatchStatus (RESOURCE_ID, PATCH_ID, STATUS_ID) VALUES (?, ?, 202)", computer, patch);
        // the store's copy of the patch, whose download failed
        execute("INSERT INTO PatchStoreLocation (PATCHID, LANGUAGEID, STATUS_ID, STOREPATH) VALUES (?, 0, 223, 'kb.msu')", patch);
        try {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("toolID", "1140");
            parameters.put("RESOURCE_ID", String.valueOf(computer));
            parameters.put("selectedTab", "missingpatches");
            // Newlines are dropped so that a value broken across lines still matches as one
            // string.
            String text = text((ByteArrayOutputStream) export(admin, parameters)[2]).replace("\n", "");
            assertTrue(text.contains("MS-" + n) && text.contains("update-" + n) && text.contains("Nov 14, 2023"), text);
            assertTrue(text.contains("Not_yetdownloaded"), text);
            // Changing the store status from 223 to 221 must turn Not_yetdownloaded into
            // Downloaded in the same export.
            execute("UPDATE PatchStoreLocation SET STATUS_ID = 221 WHERE PATCHID = ?", patch);
            text = text((ByteArrayOutputStream) export(admin, parameters)[2]).replace("\n", "");
            assertTrue(text.contains("Downloaded") && !text.contains("Not_yetdownloaded"), text);
        } finally {
            // Tables whose names start with Patch or PM are keyed by PATCHID, and
            // AffectedPatchStatus by PATCH_ID; dependent rows go first and Patch last.
            for (String table : new String[]{"PatchStoreLocation", "AffectedPatchStatus", "PMPatchLocation", "PMPatchType", "PatchDetails", "PatchApplicableDetails", "Patch"}) {
                execute("DELETE FROM " + table + (table.startsWith("Patch") || table.startsWith("PM") ? " WHERE PATCHID = ?" : " WHERE PATCH_ID = ?"), patch);
            }
            execute("DELETE FROM ResourceToMSSoftware WHERE RESOURCE_ID = ?", computer);
            execute("DELETE FROM Resource WHERE RESOURCE_ID = ?", computer);
        }
    }
}
