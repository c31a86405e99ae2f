/*
 * Seeds a GoogleForWorkSettings row for a source customer, exports it with constructAfwConfig and
 * uploads the result to a target customer. The first upload must return 202 and copy the
 * enterprise fields. A second upload to the same target must return 412. After clean, a file
 * carrying only an email is refused with a RuntimeException caused by APIHTTPException. clean runs
 * as the AfterAll step and is also called from setUp and in the middle of the test.
 */
package server.com.me.mdm.server.enrollment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.mdmmigration.source.AFWAccountMigrationService;
import com.me.mdm.server.apps.android.afw.GoogleForWorkSettings;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;

import com.adventnet.db.api.RelationalAPI;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import server.com.me.mdm.server.enrollment.api.model.AFWMigrationModel;

/** A managed Google Play account goes out of one customer as a file and into another that has none. */
class AFWAccountMigrationTest {

    /**
     * Fixed customer ids; clean deletes the rows of both.
     */
    private static final long SOURCE = 987001L;
    private static final long TARGET = 987002L;

    @BeforeAll
    static void setUp() throws Exception {
        // server.home is set before applySchema and before any service is used.
        System.setProperty("server.home", new File("home").getAbsolutePath());
        ServerStart.applySchema(new File("home"));
        // Removes rows a failed run left behind, so the source has one row and the target none.
        clean();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement insert = connection.prepareStatement("INSERT INTO GoogleForWorkSettings (CUSTOMER_ID, SERVICE_TYPE, BUSINESSSTORE_ID,"
                     + " ESA_EMAIL_ID, DOMAIN_ADMIN_EMAIL_ID, ENTERPRISE_ID, ENTERPRISE_TYPE, OAUTH_TYPE) VALUES (?, 1, 55, ?, ?, ?, 2, 1)")) {
            // The SQL fixes SERVICE_TYPE 1, BUSINESSSTORE_ID 55, ENTERPRISE_TYPE 2 and OAUTH_TYPE
            // 1; only the email addresses and enterprise id are bound here.
            insert.setLong(1, SOURCE);
            insert.setString(2, "esa@example.test");
            insert.setString(3, "admin@example.test");
            insert.setString(4, "LC0123abcd");
            insert.executeUpdate();
        }
    }

    @AfterAll
    static void clean() throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement delete = connection.prepareStatement("DELETE FROM GoogleForWorkSettings WHERE CUSTOMER_ID IN (?, ?)")) {
            delete.setLong(1, SOURCE);
            delete.setLong(2, TARGET);
            delete.executeUpdate();
        }
    }

    @Test
    void accountMovesOnceAndABadFileIsRefused() throws Exception {
        AFWAccountMigrationService service = new AFWAccountMigrationService();
        AFWMigrationModel upload = new AFWMigrationModel();
        // setJsonData takes bytes, and the exported configuration is passed in as it is.
        upload.setJsonData(service.constructAfwConfig(SOURCE));

        assertEquals(202, service.validateAndUploadFile(upload, TARGET).getStatus());
        JSONObject moved = GoogleForWorkSettings.getGoogleForWorkSettings(TARGET, GoogleForWorkSettings.SERVICE_TYPE_AFW);
        assertEquals("LC0123abcd", moved.get("ENTERPRISE_ID"));
        // The value is read as a Number, so the check holds whether the JSON holds an Integer or a
        // Long.
        assertEquals(2, ((Number) moved.get("ENTERPRISE_TYPE")).intValue());
        // The source's BUSINESSSTORE_ID (55) is not carried over to the target.
        assertEquals(false, moved.has("BUSINESSSTORE_ID"));

        // The same upload to a target that now holds an account returns 412.
        assertEquals(412, service.validateAndUploadFile(upload, TARGET).getStatus());

        // Removes the target's row again, so the refusal below comes from the file's content and
        // not from an existing account.
        clean();
        AFWMigrationModel bad = new AFWMigrationModel();
        bad.setJsonData("{\"ESA_EMAIL_ID\":\"x\"}".getBytes());
        RuntimeException refused = assertThrows(RuntimeException.class, () -> service.validateAndUploadFile(bad, TARGET));
        // The service wraps the API error: the RuntimeException thrown carries the
        // APIHTTPException as its cause.
        assertInstanceOf(APIHTTPException.class, refused.getCause());
    }
}
