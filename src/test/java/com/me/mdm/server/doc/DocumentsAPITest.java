/*
 * Drives the documents API handlers end to end for one customer whose id is fresh on each run.
 * Each request goes through a proxy servlet request that answers the customer header and carries a
 * JSON body. The first test uploads a file through FileFacade, turns it into a tagged document,
 * removes the tag, lists and counts the customer's documents, and deletes the document. The second
 * test has two POSTs refused. After all tests, the stored copies and the customer's documents
 * profile directories are removed from disk.
 */
package com.me.mdm.server.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.db.api.RelationalAPI;
import com.me.mdm.api.APIRequest;
import com.me.mdm.api.content.DocumentsAPIRequestHandler;
import com.me.mdm.api.content.DocumentsCountAPIRequestHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.files.FileFacade;
import com.me.server.start.ServerStart;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A customer's documents through the documents API handlers. */
class DocumentsAPITest {

    /**
     * Gives each run its own customer, so a listing only sees documents made in this run. A
     * nanoTime of 1,234,567,890 leaves a remainder of 34,567,890, giving 334,567,890. A negative
     * nanoTime gives a negative remainder, so the value can fall as low as 200,000,001.
     */
    private static final long CUSTOMER = 300_000_000L + System.nanoTime() % 100_000_000L;

    @BeforeAll
    static void schema() throws Exception {
        // The property is set before applySchema runs, so it is already in place for the schema
        // setup and the file work that follows.
        System.setProperty("server.home", "home");
        ServerStart.applySchema(new File("home"));
    }

    /** The test's files: the documents' copies and the uploads. */
    @AfterAll
    static void removeFiles() throws Exception {
        // Each DCFiles row of this customer points at a stored file. The whole directory holding
        // that file is deleted, not only the file.
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT FILE_SYSTEM_LOCATION FROM DCFiles WHERE CUSTOMER_ID = " + CUSTOMER)) {
            while (rs.next()) {
                delete(new File(rs.getString(1)).getParentFile());
            }
        }
        // Goes two levels above the customer's documents profile directory, to take the uploads
        // away with the directory tree that holds them.
        delete(new File(com.me.mdm.server.deploy.MDMMetaDataUtil.checkAndCreateMdmProfileDir(CUSTOMER, "documents", 0L)).getParentFile().getParentFile());
    }

    /**
     * Depth first: File.delete does not remove a directory that still has entries, so children go
     * first. For a plain file or a missing path, listFiles returns null, and the path falls
     * straight to delete. A failed delete is ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * The proxy implements only the servlet methods that APIRequest reads here; any other call
     * returns null. getHeader yields the customer id only for X-Customer. getReader builds a new
     * reader on each call, so the body can be read more than once.
     */
    private static APIRequest request(String method, String path, String body) {
        HttpServletRequest servletRequest = (HttpServletRequest) Proxy.newProxyInstance(DocumentsAPITest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "getMethod":
                            return method;
                        case "getPathInfo":
                            return path;
                        case "getRequestURI":
                            return "/api/v1/mdm" + path;
                        case "getHeader":
                            return "X-Customer".equals(args[0]) ? String.valueOf(CUSTOMER) : null;
                        case "getParameterNames":
                            return Collections.emptyEnumeration();
                        case "getContentType":
                            return "application/json";
                        case "getReader":
                            return new BufferedReader(new StringReader(body));
                        default:
                            return null;
                    }
                });
        APIRequest apiRequest = new APIRequest(servletRequest);
        apiRequest.urlStartKey = "docs";
        return apiRequest;
    }

    /**
     * The customer filter in msg_header ties the upload to this test's customer. The returned
     * file_id is what a document POST refers to.
     */
    private static long uploadedFile(String name, String content) throws Exception {
        JSONObject upload = new JSONObject().put("file_name", name)
                .put("msg_header", new JSONObject().put("filters", new JSONObject().put("customer_id", CUSTOMER)));
        return FileFacade.getInstance().addFile(upload, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))).getLong("file_id");
    }

    /**
     * Returns null when the document has no ServerDocDetails row.
     */
    private static String checksum(long docId) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT CHECKSUM FROM ServerDocDetails WHERE DOC_ID = " + docId)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * Handler results are JSONObjects wrapping the payload under RESPONSE. Any other shape fails
     * here with a ClassCastException.
     */
    private static JSONObject response(Object answer) {
        return (JSONObject) ((JSONObject) answer).get("RESPONSE");
    }

    @Test
    void anUploadedDocumentIsKeptWithItsTagsAndCounted() throws Exception {
        DocumentsAPIRequestHandler handler = new DocumentsAPIRequestHandler();
        long fileId = uploadedFile("handbook.pdf", "pages");
        JSONObject doc = response(handler.doPost(request("POST", "/docs", new JSONObject().put("file_id", fileId).put("tags", new JSONArray().put("hr")).toString())));
        long docId = doc.getLong("doc_id");
        // The name comes from the file name without its extension: "handbook.pdf" gives
        // "handbook". The size is the 5 UTF-8 bytes of "pages".
        assertEquals("handbook", doc.getString("doc_name"));
        assertEquals(5, doc.getLong("size"));
        assertEquals("hr", doc.getJSONArray("tags").getJSONObject(0).getString("tag_name"));
        // Only the stored checksum's length, 64 characters, is checked, not its value.
        assertEquals(64, checksum(docId).length());

        long tagId = doc.getJSONArray("tags").getJSONObject(0).getLong("tag_id");
        // The disassociation task takes lists of document ids and tag ids and unlinks each listed
        // tag from each listed document.
        handler.doPut(request("PUT", "/docs", new JSONObject().put("task", "disassociation")
                .put("docs", new JSONArray().put(docId)).put("tags", new JSONArray().put(tagId)).toString()));
        JSONArray docs = response(handler.doGet(request("GET", "/docs", ""))).getJSONArray("docs");
        // Exactly one document is expected because the customer id is new to this run, and the
        // other test adds none.
        assertEquals(1, docs.length());
        assertEquals(0, docs.getJSONObject(0).getJSONArray("tags").length());
        assertEquals(1, response(new DocumentsCountAPIRequestHandler().doGet(request("GET", "/docs", ""))).getInt("doc_count"));

        handler.doDelete(request("DELETE", "/docs/" + docId, ""));
        // After the delete, fetching the document by id must fail rather than return an empty
        // result.
        assertThrows(APIHTTPException.class, () -> handler.doGet(request("GET", "/docs/" + docId, "")));
    }

    @Test
    void aDocumentNeedsAnUploadedFileOfTheCustomer() {
        DocumentsAPIRequestHandler handler = new DocumentsAPIRequestHandler();
        // Covers two cases: a body without file_id, and a file_id of -5 that names no upload of
        // the customer.
        assertThrows(APIHTTPException.class, () -> handler.doPost(request("POST", "/docs", "{\"doc_name\":\"x\"}")));
        assertThrows(APIHTTPException.class, () -> handler.doPost(request("POST", "/docs", "{\"file_id\":-5}")));
    }
}
