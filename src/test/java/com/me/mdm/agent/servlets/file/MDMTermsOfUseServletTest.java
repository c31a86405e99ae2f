/*
 * For each test, creates a fresh document folder, database rows and an embedded Tomcat on a free
 * loopback port, with MDMTermsOfUseServlet mapped to /terms; tearDown stops the server and removes
 * them. The database lists en and fr documents for one terms record, but only the fr file is
 * written. The test asks for the terms by terms_id, language and erid. It checks that the French
 * file comes back inline and that a language with no document gets 412.
 */
package com.me.mdm.agent.servlets.file;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.server.start.ServerStart;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A device being enrolled reads its customer's terms of use in the language it asks for. */
class MDMTermsOfUseServletTest {

    /**
     * JUnit creates a new instance for each test, so each test gets its own nanoTime customer id
     * and folder name.
     */
    private final long customerId = System.nanoTime();
    private final String folder = "mdm-terms-test-" + customerId;
    private Long userResourceId;
    private Long erid;
    private Long termsId;
    private Tomcat tomcat;
    private int port;

    @BeforeEach
    void setUp() throws Exception {
        ServerStart.applySchema(new File("home"));
        // The folder is created under the server.home property, and the DOC_PATH values below use
        // the same folder name.
        File docs = new File(System.getProperty("server.home"), folder);
        docs.mkdirs();
        Files.write(new File(docs, "terms_fr.html").toPath(), "<p>conditions</p>".getBytes(StandardCharsets.UTF_8));
        DataObject dataObject = DataAccess.constructDataObject();
        Row user = new Row("Resource");
        user.set("NAME", "terms-user-" + customerId);
        user.set("RESOURCE_TYPE", 2);
        user.set("CUSTOMER_ID", customerId);
        Row request = new Row("DeviceEnrollmentRequest");
        request.set("MANAGED_USER_ID", user.get("RESOURCE_ID"));
        // The enrollment request points at the user by the unsaved row's RESOURCE_ID; its
        // generated ENROLLMENT_REQUEST_ID is later sent as erid.
        request.set("REQUEST_STATUS", 1);
        Row terms = new Row("MdTermsOfUse");
        terms.set("CUSTOMER_ID", customerId);
        dataObject.addRow(user);
        dataObject.addRow(request);
        dataObject.addRow(terms);
        // Two document rows name terms_en.html and terms_fr.html, but only the French file exists
        // on disk; the test asks only for fr and de.
        for (String language : new String[]{"en", "fr"}) {
            Row doc = new Row("MdTermsOfUseDocs");
            doc.set("TERMS_ID", terms.get("TERMS_ID"));
            doc.set("LANGUAGE", language);
            doc.set("DOC_PATH", folder + "/terms_" + language + ".html");
            dataObject.addRow(doc);
        }
        // The generated ids are read from the row objects after add, for the URL and for tearDown.
        DataAccess.add(dataObject);
        userResourceId = (Long) user.get("RESOURCE_ID");
        erid = (Long) request.get("ENROLLMENT_REQUEST_ID");
        termsId = (Long) terms.get("TERMS_ID");

        tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("terms").toString());
        // Port 0 lets the system choose a free port, which is read back through getLocalPort after
        // start.
        tomcat.setPort(0);
        // The connector listens only on 127.0.0.1.
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        // A root context with no document base, so only the mapped servlet answers.
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "terms", new MDMTermsOfUseServlet());
        context.addServletMappingDecoded("/terms", "terms");
        tomcat.start();
        port = tomcat.getConnector().getLocalPort();
    }

    @AfterEach
    void tearDown() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        // Rows are deleted by their ids after Tomcat has stopped: the terms record, then the
        // request, then the user resource.
        DataAccess.delete(new Criteria(Column.getColumn("MdTermsOfUse", "TERMS_ID"), termsId, QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(Column.getColumn("DeviceEnrollmentRequest", "ENROLLMENT_REQUEST_ID"), erid, QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), userResourceId, QueryConstants.EQUAL));
        File docs = new File(System.getProperty("server.home"), folder);
        // File.delete removes a folder only when it is empty, so the file goes first.
        new File(docs, "terms_fr.html").delete();
        docs.delete();
    }

    /**
     * Builds the request URL for this test's terms id, language and erid; openConnection sends
     * nothing until a response method such as getResponseCode is called.
     */
    private HttpURLConnection get(String language) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/terms?terms_id=" + termsId + "&language=" + language + "&erid=" + erid).openConnection();
    }

    @Test
    void theTermsComeInTheAskedLanguage() throws Exception {
        HttpURLConnection connection = get("fr");
        assertEquals(200, connection.getResponseCode());
        // Content-Disposition must be inline and name the file TermsOfUse_ followed by the asked
        // language.
        assertEquals("inline; filename=TermsOfUse_fr.html", connection.getHeaderField("Content-Disposition"));
        try (InputStream in = connection.getInputStream()) {
            assertEquals("<p>conditions</p>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // de has no document row and must be answered with 412.
        assertEquals(412, get("de").getResponseCode());
    }
}
