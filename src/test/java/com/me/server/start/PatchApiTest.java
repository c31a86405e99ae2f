/*
 * Integration tests that start the whole server from the "home" directory on a free port, add one
 * administrator login, and drive the patch, compliance, software deployment and Red Hat
 * certificate endpoints over HTTP with basic authentication. Most tests first write the rows they
 * need straight into the database through execute, with ids derived from System.nanoTime so
 * repeated runs against the same database do not collide. They then call an endpoint and check its
 * JSON answer, or the rows and store files the server writes in the background, which awaited
 * waits for. Download tests start a loopback vendor site, plain HTTP or HTTPS with a self-signed
 * certificate, and put its URLs into catalogue rows so the server fetches from it. The shared
 * server and admin fields are set in start, which must run before any helper that calls the
 * server.
 */
package com.me.server.start;

import static com.me.server.start.AgentQueueAgent.awaited;
import static com.me.server.start.AgentQueueAgent.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.sql.Connection;
import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.util.PatchHandler;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.galderel.server.service.PMServiceHandler;
import com.me.uems.patch_mgmt.redhat_settings.constants.RhCertStatusCode;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/** The patch and compliance controllers (/dcapi) over the patch catalogue and compliance benchmark tables. */
class PatchApiTest {

    /**
     * The one running server shared by every test; requests read its port through getPort because
     * it binds whatever port is free.
     */
    private static ServerStart server;
    /**
     * Login added once in start and used by the call overload without a user; it holds the patch,
     * vulnerability and ServerApps_Epr roles that several endpoints check.
     */
    private static TestUsers.User admin;

    /**
     * Runs once before all tests. Setting http.port to 0 before the server is constructed lets it
     * bind any free port. The patch service is awaited before the user is added, so no test
     * reaches the patch endpoints while that service is still starting. The login name gets
     * System.nanoTime so a rerun against the same database adds a new user instead of clashing
     * with an old one.
     */
    @BeforeAll
    static void start() throws Exception {
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        TestUsers.awaitPatchServiceStart();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            admin = TestUsers.add(c, "patch-" + System.nanoTime(), "s3cret", "Administrator",
                    "Common_Write", "All_Managed_Computer", "PatchMgmt_Admin", "PatchMgmt_Read", "PatchMgmt_Write",
                    "VulnerabilityMgmt_Admin", "VulnerabilityMgmt_Read", "ServerApps_Epr");
        }
    }

    /**
     * Stops the server once every test has run; the started vendor sites are each stopped by their
     * own test.
     */
    @AfterAll
    static void stop() {
        server.stop();
    }

    /** Runs the statement with the values in order. */
    private static void execute(String sql, Object... values) throws Exception {
        // Each call opens its own connection and statement, and try-with-resources closes both,
        // even when the statement fails.
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters count from 1, so values[0] binds the first question mark;
                // execute("... VALUES (?, ?)", 5, "x") sets parameter 1 to 5 and parameter 2 to
                // "x".
                ps.setObject(i + 1, values[i]);
            }
            // Any result the statement produces is ignored; statements that return an id go
            // through id instead.
            ps.execute();
        }
    }

    /** The answer to a request by the administrator, asking for and sending the endpoint's media type. */
    private static HttpResponse<String> call(String method, String path, String mediaType, String body) throws Exception {
        // Sends as the administrator created in start.
        return call(admin, method, path, mediaType, body);
    }

    /** The answer to a request by the user (password s3cret), asking for and sending the endpoint's media type. */
    private static HttpResponse<String> call(TestUsers.User user, String method, String path, String mediaType, String body) throws Exception {
        // The same versioned media type goes in Accept and Content-Type, since each endpoint is
        // chosen by it. Every login added in this class shares the password s3cret. A null body
        // sends no body at all, while an empty string sends an empty one, as the compliance PUT
        // does.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
                .header("Authorization", user.basic("s3cret")).header("Accept", mediaType).header("Content-Type", mediaType)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build();
        // A new client is built for every request, and the whole answer body is read as a string
        // before returning.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** The body of a GET; fails unless it answers 200. */
    private static JSONObject read(String path, String mediaType) throws Exception {
        HttpResponse<String> response = call("GET", path, mediaType, null);
        // The failure message carries the path and the server's body, so an error answer shows up
        // in the report.
        assertEquals(200, response.statusCode(), path + ": " + response.body());
        return new JSONObject(response.body());
    }

    /** An id no other run uses; it fits the INTEGER ids of the catalogue (products, families, service packs). */
    private static int uniqueId() {
        // Assuming a non-negative nanoTime, the remainder lies in 0 to 999_999_999, so ids run
        // from 1_000_000_000 to 1_999_999_999 and stay below Integer.MAX_VALUE (2_147_483_647).
        // For example nanoTime 12_345_678_901_234 leaves 678_901_234, giving 1_678_901_234.
        return 1_000_000_000 + (int) (System.nanoTime() % 1_000_000_000L);
    }

    @Test
    void bulletinDetailsListTheBulletinsPatchesWithTheirProductsAndServicePacks() throws Exception {
        // One id serves as the key in every table below, which is what joins the patch, product,
        // service pack and bulletin rows.
        int id = uniqueId();
        // The bulletin id is a string key; the same id number also fills the bulletin's numeric
        // BID.
        String bulletin = "PB-" + id;
        execute("INSERT INTO Product (PRODUCTID, NAME, VERSION) VALUES (?, ?, '1')", id, "Product " + id);
        execute("INSERT INTO MSServicePack (SERVICEPACKID, NAME, SHORTNAME) VALUES (?, 'Service Pack 1', 'SP1')", id);
        // The patch names its bulletin here; this link is how the bulletin's patches are found.
        execute("INSERT INTO Patch (PATCHID, PATCHNAME, BULLETINID, SEVERITYID) VALUES (?, ?, ?, 1)", id, "patch-" + id + ".msu", bulletin);
        execute("INSERT INTO PatchDetails (PATCHID, DESCRIPTION, RELEASEDTIME) VALUES (?, 'Security update', 0)", id);
        // The KB number stored here is what the answer reports as kbId.
        execute("INSERT INTO MSPatch (PATCHID, SQNUMBER) VALUES (?, ?)", id, "KB" + id);
        execute("INSERT INTO PMPatchType (PATCHID, TYPE, PLATFORM_ID) VALUES (?, 1, 1)", id);
        execute("INSERT INTO PMBulletin (BULLETINID, BID, DATEPOSTED, DATEREVISED, TITLE, SUMMARY) VALUES (?, ?, DATE '2026-01-13', DATE '2026-01-14', 'Title', 'Summary')", bulletin, id);
        execute("INSERT INTO MSBulletin (BULLETINID, FAQPAGENAME) VALUES (?, 'faq')", bulletin);
        // This row ties the patch to the product and the service pack; the productList and spName
        // of the answer come from it.
        execute("INSERT INTO PatchApplicableDetails (PATCHID, PRODUCTID, SERVICEPACKID, AFFECTEDSTATUS) VALUES (?, ?, ?, 1)", id, id, id);

        // The endpoint needs both the patch id and the bulletin id in the query.
        JSONObject details = read("/dcapi/patch/bulletinDetails?patchID=" + id + "&bulletinID=" + bulletin, "application/bulletinDetails.v1+json");
        assertEquals(bulletin, details.getString("bulletinID"), details.toString());
        assertEquals("KB" + id, details.getString("kbId"));
        JSONArray patches = details.getJSONArray("bulletinPatches");
        assertEquals(1, patches.length(), details.toString());
        assertEquals("patch-" + id + ".msu", patches.getJSONObject(0).getString("patchName"));
        JSONObject product = patches.getJSONObject(0).getJSONArray("productList").getJSONObject(0);
        assertEquals("Product " + id, product.getString("productName"));
        // The service pack shows as its SHORTNAME wrapped in brackets: SP1 becomes "[SP1]".
        assertEquals("[SP1]", product.getString("spName"));
    }

    @Test
    void applicationsListTheSupportedProductsOfThePlatformWithServerApplicationsWhileALoginHoldsServerAppsEpr() throws Exception {
        int id = uniqueId();
        // For a non-negative nanoTime this gives 800_000 to 899_999, far below the ids from
        // uniqueId. The conflict clause keeps a platform row an earlier run already made with the
        // same id.
        int platformId = 800_000 + (int) (System.nanoTime() % 100_000);
        execute("INSERT INTO Platform (PLATFORM_ID, PLATFORM_NAME) VALUES (?, ?) ON CONFLICT DO NOTHING", platformId, "os-" + platformId);
        // Both products below share this family.
        execute("INSERT INTO Family (FAMILYID, NAME) VALUES (?, 'family')", id);
        execute("INSERT INTO Product (PRODUCTID, NAME, VERSION) VALUES (?, ?, '1')", id, "App " + id);
        execute("INSERT INTO ProductDetails (PRODUCTID, PLATFORMID, TYPE, FAMILYID) VALUES (?, ?, 1, ?)", id, platformId, id);
        execute("INSERT INTO DCSupportedApplications (PRODUCTID, SUPPORTEDTIME, PRODUCTAPPLICABILITY, ProductFor) VALUES (?, 0, 1, 1)", id);
        execute("INSERT INTO Product (PRODUCTID, NAME, VERSION) VALUES (?, ?, '1')", id + 1, "Server app " + id);
        execute("INSERT INTO ProductDetails (PRODUCTID, PLATFORMID, TYPE, FAMILYID) VALUES (?, ?, 1, ?)", id + 1, platformId, id);
        execute("INSERT INTO DCSupportedApplications (PRODUCTID, SUPPORTEDTIME, PRODUCTAPPLICABILITY, ProductFor) VALUES (?, 0, 1, 1)", id + 1);
        execute("INSERT INTO DCServerApplications (PRODUCT_ID) VALUES (?)", id + 1);
        // the server keeps the list in its cache; a row written past it is read once the entry goes
        com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getCacheAccessAPI().removeCache("SERVER_APPLICATIONS", 2);

        // Only the new platform is asked for, so the list holds just the two products written
        // above.
        JSONArray applications = read("/dcapi/patch/applications?platformID=" + platformId, "application/applications.v1+json")
                .getJSONArray("applications");
        // Two entries are expected, and only because the admin holds ServerApps_Epr; the second
        // one is the server application.
        assertEquals(2, applications.length(), "server applications are listed while a login holds ServerApps_Epr: " + applications);
        // The plain application is expected first and the server application second, so the order
        // of the answer matters.
        assertEquals(id, applications.getJSONObject(0).getInt("id"));
        assertEquals("App " + id, applications.getJSONObject(0).getString("name"));
        assertEquals("Server app " + id, applications.getJSONObject(1).getString("name"));
    }

    @Test
    void ruleFixDetailsShowTheBenchmarkRulesText() throws Exception {
        int id = uniqueId();
        // The rule's group is id + 1, away from the rule id, and its description holds a
        // code_block tag for the endpoint to rewrite.
        execute("INSERT INTO XCCDFRules (RULE_ID, POLICYID, GROUP_ID, DESCRIPTION, FIX_TEXT) VALUES (?, ?, ?, 'Use <code_block>x</code_block>', 'Set it')", id, id, id + 1);
        // The rationale row is keyed by the rule id as ITEM_ID, under the same policy.
        execute("INSERT INTO XCCDFGroupRuleExtendedInfo (ITEM_ID, POLICYID, RATIONALE) VALUES (?, ?, 'Because')", id, id);

        JSONObject rule = read("/dcapi/scap/compliance/benchmark/rules/" + id, "application/ruleDetails.v1+json");
        // Both the opening and the closing code_block tag get " text--red" added, while the text
        // between them stays as it was.
        assertEquals("Use <code_block text--red>x</code_block text--red>", rule.getString("summary"), rule.toString());
        assertEquals("Because", rule.getString("rationale"));
        assertEquals("Set it", rule.getString("fix"));
    }

    @Test
    void patchComplianceThresholdIsSavedPerUser() throws Exception {
        // The admin login is new on every run, so its first read sees the default of 85 and not a
        // value saved by an earlier run.
        assertEquals("85", read("/dcapi/patch/compliance?complianceFor=patch", "application/compliance.v1+json").getString("compliancePercentage"));
        // The new percentage travels in the query string; the body is an empty string.
        HttpResponse<String> saved = call("PUT", "/dcapi/patch/compliance?compliancePercentage=90&complianceFor=patch", "application/compliance.v1+json", "");
        assertEquals(200, saved.statusCode(), saved.body());
        assertEquals("90", read("/dcapi/patch/compliance?complianceFor=patch", "application/compliance.v1+json").getString("compliancePercentage"));
    }
    /** The custom compliance policy group of that name in the list, or null. */
    private static JSONObject policyGroup(String name) throws Exception {
        // This endpoint answers a bare JSON array, not an object.
        HttpResponse<String> response = call("GET", "/dcapi/scap/compliance/policygroups", "application/getPolicyGrpList.v1+json", null);
        assertEquals(200, response.statusCode(), response.body());
        JSONArray groups = new JSONArray(response.body());
        for (int i = 0; i < groups.length(); i++) {
            // optString gives an empty string for a group with no name, so such entries are
            // skipped instead of throwing.
            if (name.equals(groups.getJSONObject(i).optString("policyGrpName"))) {
                return groups.getJSONObject(i);
            }
        }
        // Null tells the caller the name is not listed, which the deletion check relies on.
        return null;
    }

    @Test
    void compliancePolicyGroupIsCreatedRenamedAndDeleted() throws Exception {
        String name = "PG-" + System.nanoTime();
        // The JSON is built by concatenation; the name holds only letters, digits and hyphens, so
        // nothing needs escaping. The profile id is made unique per run.
        HttpResponse<String> created = call("POST", "/dcapi/scap/compliance/policygroups", "application/createPolicyGrp.v1+json",
                "{\"groupName\":\"" + name + "\",\"platform\":1,\"profiles\":[{\"id\":" + uniqueId() + ",\"type\":1}]}");
        // The whole body must equal {"status":true}; creation does not answer the new group's id.
        assertEquals("{\"status\":true}", created.body());
        // The id is looked up from the list by the unique name; a missing group gives null here
        // and the next line then fails with a NullPointerException.
        JSONObject group = policyGroup(name);
        assertEquals(1, group.getInt("platform"), String.valueOf(group));
        long id = group.getLong("policyGrpId");

        // Editing is a POST to the group's own path, with the new name and an empty profile list.
        HttpResponse<String> renamed = call("POST", "/dcapi/scap/compliance/policygroups/" + id, "application/editPolicyGrp.v1+json",
                "{\"groupName\":\"" + name + "-2\",\"profiles\":[]}");
        assertEquals("{\"status\":true}", renamed.body());
        // The renamed group must keep the same id, proving it was edited and not created again.
        assertEquals(id, policyGroup(name + "-2").getLong("policyGrpId"));

        HttpResponse<String> deleted = call("DELETE", "/dcapi/scap/compliance/policygroups/" + id, "application/deletePolicyGrp.v1+json", null);
        assertEquals("success", new JSONObject(deleted.body()).getString("status"), deleted.body());
        // After deletion the renamed group must no longer be listed.
        assertEquals(null, policyGroup(name + "-2"));
    }
    @Test
    void downloadedPatchesTabShowsStoredFilesAndLinuxDependenciesOff() throws Exception {
        // The id runs from 9_000_000_000 upward, past the int range, so FILE_ID is written as a
        // long. Status 221 is the one the download tests below expect on a finished file.
        long fileId = 9_000_000_000L + System.nanoTime() % 1_000_000_000L;
        execute("INSERT INTO FileStoreLocation (FILE_ID, STOREPATH, FILE_SIZE, STATUS_ID, DOWNLOAD_TIME) VALUES (?, 'store/file.msu', 1, 221, 0)", fileId);
        JSONObject tab = read("/dcapi/patch/downloadedPatches/tabDetails", "application/tabDetails.v1+json");
        // With a stored file row present, the tab is expected to enable dependency files while
        // dependency packages stay off.
        assertTrue(tab.getBoolean("enableDependencyFiles"), tab.toString());
        assertEquals(false, tab.getBoolean("enableDependencyPackages"));
    }

    /** A vendor's download site on a loopback port, answering each file's bytes at /NAME. */
    private static HttpServer vendorSite(Map<String, byte[]> files) throws Exception {
        // Port 0 lets the system choose a free loopback port, and a backlog of 0 keeps the system
        // default.
        return serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), files);
    }

    /** The same over https with a certificate of its own, which no trusted root vouches for. */
    private static HttpServer untrustedSite(Map<String, byte[]> files) throws Exception {
        // A fresh 2048-bit RSA key pair signs its own certificate, so issuer and subject are the
        // same name and no root vouches for it.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=127.0.0.1");
        // Serial number 1; valid from a minute ago to an hour ahead, so a small clock difference
        // cannot make it not yet valid.
        Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000), name, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        // An empty PKCS12 store in memory; load(null, null) must come first so it can take
        // entries.
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        // The entry password "site" must match the one given to the key manager factory below, or
        // init cannot read the key.
        store.setKeyEntry("site", pair.getPrivate(), "site".toCharArray(), new Certificate[]{certificate});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "site".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and random source take the platform defaults; only the key managers
        // matter for a server.
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer site = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The configurator gives the HTTPS server the context holding the self-signed key.
        site.setHttpsConfigurator(new HttpsConfigurator(context));
        return serve(site, files);
    }

    private static HttpServer serve(HttpServer site, Map<String, byte[]> files) {
        // Each file gets its own context at /NAME that answers 200 with the exact length and then
        // the bytes. The stream is closed by try-with-resources, which ends the exchange.
        files.forEach((name, body) -> site.createContext("/" + name, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }));
        // The site is started before it is returned, so its URLs work at once; the tests stop it
        // in their finally blocks.
        site.start();
        return site;
    }

    private static String url(HttpServer site, String name) {
        // The scheme follows the server type, and the port is the one actually bound, so the URL
        // reaches the site whether it was started plain or over TLS.
        return (site instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + site.getAddress().getPort() + "/" + name;
    }

    /** A Windows binary of the patch database: more than 10 KB (a smaller patch counts as failed), and its MD5. */
    private static byte[] binary(long seed) {
        // 12_000 bytes is above 10 KB (10_240 bytes). A seeded Random gives the same bytes for a
        // seed on every run, and each test uses its own seed so the files and their checksums
        // differ.
        byte[] bytes = new byte[12_000];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    private static String md5(byte[] bytes) throws Exception {
        // Signum 1 reads the digest as a positive number, and %032x pads it back to 32 hex digits,
        // since BigInteger drops leading zero bytes; a digest starting 0x0a still prints as
        // "0a...".
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    /** A patch of the patch database (Windows, language 1) whose binary the vendor's site serves; answers its id. */
    private static long catalogPatch(HttpServer site, String file, byte[] body) throws Exception {
        // The int from uniqueId is widened to long; the same number is also used as the location
        // id below.
        long patch = uniqueId();
        execute("INSERT INTO Patch (PATCHID, PATCHNAME, ISSUPERCEDED) VALUES (?, ?, 0)", patch, file);
        execute("INSERT INTO PMPatchType (PATCHID, TYPE, STATUS, PLATFORM_ID) VALUES (?, 1, 0, 1)", patch);
        // The location is language 1, and its PATH is the site's URL, so the server downloads the
        // binary from the loopback site.
        execute("INSERT INTO PMPatchLocation (PMLOCATIONID, PATCHID, LANGUAGEID, TYPE, SIZE, PATCHNAME, PATH) VALUES (?, ?, 1, 1, ?, ?, ?)",
                patch, patch, body.length, file, url(site, file));
        // Validation is required with the MD5 of the served bytes, so the stored file must match
        // exactly what the site sends.
        execute("INSERT INTO PMPatchLocationExtn (PMLOCATIONID, CHECKSUM, CHECKSUM_TYPE, ISVALREQUIRED, SIZE) VALUES (?, ?, 'MD5', 1, ?)", patch, md5(body), body.length);
        return patch;
    }

    /** An Ubuntu package of the site, which the server downloads into the store (status 222) when asked; answers its id. */
    private static long downloadedDependency(HttpServer site, String name, byte[] body) throws Exception {
        // Flavor 4 is the ubuntu flavor; the conflict clause keeps an existing row.
        execute("INSERT INTO OSFlavor (OSFLAVOR_ID, NAME) VALUES (4, 'ubuntu') ON CONFLICT DO NOTHING");
        // The metadata row points at the test site's host, and the whitelist sync on the next line
        // runs after it so the rebuild sees that row.
        execute("INSERT INTO OfflineMetaDataDetails (NAME, FLAVORID, PRODUCTID, FILEPATH) VALUES (?, 4, 1, ?)", name, url(site, "dists/Release"));
        EPMPatchUtil.syncWhiteListedDomainForLinuxDependency();
        // RETURNING hands back the generated package id, which id reads as the result.
        long pkg = id("INSERT INTO PackageInfo (PRODUCT_ID, FLAVOR_ID, PACKAGE_NAME, URL, CHECKSUM, CHECKSUM_TYPE, SIZE) VALUES (1, 4, ?, ?, ?, 'MD5', ?) RETURNING PACKAGE_ID",
                name, url(site, name), md5(body), body.length);
        // forceDownload true requests the package's download; the body lists the package id.
        HttpResponse<String> started = call("POST", "/dcapi/patch/downloads/downloadDependencies", "application/downloadDependencies.v1+json",
                "{\"depFileList\":[" + pkg + "],\"forceDownload\":true}");
        assertEquals("success", new JSONObject(started.body()).getString("status"), started.body());
        // Waits for the package's status row to reach 222, the stored state named above, before
        // the caller checks files.
        assertEquals(1, awaited(1, "SELECT COUNT(*) FROM PackageDownloadStatus WHERE PACKAGE_ID = ? AND STATUS_ID = 222", pkg));
        return pkg;
    }

    /** Saves one download window, on these days (1 Sunday to 7 Saturday) from 00:00 to 23:59, through the settings endpoint. */
    private static void downloadWindow(String days) throws Exception {
        // Both automatic download switches are off, so only the window changes; a successful save
        // answers 204 with no body.
        HttpResponse<String> saved = call("PUT", "/dcapi/patch/downloadWindow", "application/downloadSettings.v1+json", "{\"downloadApprovedMissingPatches\":false,"
                + "\"downloadAllMissingPatches\":false,\"downloadWindows\":[{\"daysOfWeek\":\"" + days + "\",\"windowStartTime\":\"00:00\",\"windowEndTime\":\"23:59\"}]}");
        assertEquals(204, saved.statusCode(), saved.body());
    }

    @Test
    void templatePackageIsBuiltFromTheTemplatesDownloadedInstallerOnce() throws Exception {
        // A unique installer name per run, so the store and the site contexts never meet an
        // earlier file.
        String file = "notes-" + System.nanoTime() + ".msi";
        byte[] installer = binary(1);
        HttpServer site = vendorSite(Map.of(file, installer));
        try {
            long patch = catalogPatch(site, file, installer);
            // The vendor id reuses the patch id cast to int, which fits since uniqueId never
            // passes the int range.
            execute("INSERT INTO Vendor (VENDORID, NAME) VALUES (?, 'Notes team')", (int) patch);
            execute("UPDATE Patch SET VENDORID = ? WHERE PATCHID = ?", (int) patch, patch);
            execute("INSERT INTO PatchDetails (PATCHID, DESCRIPTION) VALUES (?, 'Notes')", patch);
            // Package details for the template: the installer file, version 2.1, plus extension,
            // architecture and software type codes.
            execute("INSERT INTO PackageExtn (PATCHID, PACKAGE_NAME, VERSION, EXTENSION, ARCHITECTURE, SOFTWARE_TYPE) VALUES (?, ?, '2.1', 1, 1, 2)", patch, file);
            // The conflict clause keeps an existing flavor 1 row.
            execute("INSERT INTO Flavor (FLAVORID, NAME) VALUES (1, 'msi') ON CONFLICT DO NOTHING");
            execute("INSERT INTO PatchToFlavor (PATCHID, FLAVORID) VALUES (?, 1)", patch);
            // The executable file row uses language 0, not the location's language 1.
            execute("INSERT INTO PatchExecutableFile (PATCHID, LANGUAGEID, EXECUTABLEFILENAME) VALUES (?, 0, ?)", patch, file);
            // The template endpoint takes the patch id and both flags as strings.
            String body = "{\"patchIds\":[\"" + patch + "\"],\"isFromAutoUpdate\":\"false\",\"isFromTemplates\":\"true\"}";
            HttpResponse<String> created = call("POST", "/dcapi/swDeployment/template/create", "application/templatePackageCreate.v1+json", body);
            // A status of 0 in the answer means the creation was accepted.
            assertEquals(0, new JSONObject(created.body()).getInt("status"), created.body());
            // Waits until exactly one package made from a template is linked to the patch, with
            // its creation summary at status 0.
            assertEquals(1, awaited(1, "SELECT COUNT(*) FROM SWPackageToPatchRel r JOIN SWPackage p ON p.PACKAGE_ID = r.PACKAGE_ID JOIN SWPatchPkgCreationSummary s "
                    + "ON s.PATCHID = r.PATCHID WHERE r.PATCHID = ? AND p.IS_CREATED_FROM_TEMPLATE AND s.CREATION_STATUS = 0", patch));
            // The package's source URL is the vendor site's file, with checksum validation
            // required, so the package is fetched from where the catalogue says.
            assertEquals(1, id("SELECT COUNT(*) FROM SWPackageSourceURL u JOIN SWPackageToPatchRel r ON r.PACKAGE_ID = u.PACKAGE_ID WHERE r.PATCHID = ? "
                    + "AND u.EXTERNAL_DOWNLOAD_URL = ? AND u.ISCHECKSUMVALREQUIRED = 1", patch, url(site, file)));
            // The same request again; its answer is not checked, only what it leaves behind.
            call("POST", "/dcapi/swDeployment/template/create", "application/templatePackageCreate.v1+json", body);
            // Waits until no download status row for the patch's location is left.
            assertEquals(0, awaited(0, "SELECT COUNT(*) FROM PkgAppDownloadStatus WHERE APP_LOCATION_ID = ?", patch), "the second run starts");
            // The second request must not add a second package for the same patch.
            assertEquals(1, id("SELECT COUNT(*) FROM SWPackageToPatchRel WHERE PATCHID = ?", patch), "the same template again builds no second package");
            // the package, made for all customers, has its self-service summary for the default customer: its PDF answers before any install
            long built = id("SELECT PACKAGE_ID FROM SWPackageToPatchRel WHERE PATCHID = ?", patch);
            // Only the status is checked: the PDF must answer 200 for this package and report id.
            assertEquals(200, call("GET", "/dcapi/sspdashboard/pdf/download?reportID=9200&packageID=" + built, "application/octet-stream", null).statusCode());
        } finally {
            // stop(0) closes the site at once, in finally so a failed assertion still frees its
            // port.
            site.stop(0);
        }
    }

    /** A downloaded patch stores its version for each product it affects, which the products' meta data generation reads. */
    @Test
    void patchDownloadStoresThePatchVersionOfItsProduct() throws Exception {
        String file = "kb" + System.nanoTime() + ".msu";
        byte[] binary = binary(7);
        HttpServer site = vendorSite(Map.of(file, binary));
        try {
            // The patch binary is served by the site and required to match its MD5.
            long patch = catalogPatch(site, file, binary);
            // The affected product's id reuses the patch id cast to int.
            execute("INSERT INTO AffectedProduct (PATCHID, PRODUCTID) VALUES (?, ?)", patch, (int) patch);
            // Each list entry is the patch id and language joined by an underscore, matching
            // language 1 of catalogPatch: patch 1_678_901_234 gives "1678901234_1".
            HttpResponse<String> started = call("POST", "/dcapi/patch/downloads", "application/downloads.v1+json",
                    "{\"patchList\":[\"" + patch + "_1\"],\"isReDownload\":\"false\",\"isUpdateDownloadedPatches\":\"false\"}");
            assertEquals(200, started.statusCode(), started.body());
            // Waits for the version row the download stores for that patch and product.
            assertEquals(1, awaited(1, "SELECT COUNT(*) FROM PMPatchVersion WHERE PATCH_ID = ? AND PRODUCT_ID = ?", patch, (int) patch));
        } finally {
            site.stop(0);
        }
    }

    /** A patch deleted from the store keeps the last product generation's time, so a product stamped since is still above it. */
    @Test
    void patchDeletedFromTheStoreKeepsAProductStampedSinceTheLastGenerationToBeGenerated() throws Exception {
        long patch = uniqueId();
        int stamped = uniqueId();
        // The last generation time is put 100 seconds in the past, in seconds as getTimeInSeconds
        // gives it.
        long generated = PatchUtil.getInstance().getTimeInSeconds() - 100;
        PatchUtil.getInstance().setPatchDBParam("PATCH_PRODUCTS_ZIP_GENERATED_TIME", String.valueOf(generated));
        // The product's version is 50 seconds after that generation: with now at 1_000_000,
        // generated is 999_900 and the version is 999_950. The cast holds for any seconds count
        // within the int range.
        execute("INSERT INTO PMProductVersion (PRODUCT_ID, VERSION) VALUES (?, ?)", stamped, (int) generated + 50);
        // A patch affecting a different product id, whose version is then deleted.
        execute("INSERT INTO Patch (PATCHID, PATCHNAME, ISSUPERCEDED) VALUES (?, 'kb', 0)", patch);
        execute("INSERT INTO AffectedProduct (PATCHID, PRODUCTID) VALUES (?, ?)", patch, (int) patch);
        // Deleting the version may move the stored generation time, so it is read again below.
        PatchHandler.getInstance().deletePatchVersion(new Long[]{patch});
        long threshold = Long.parseLong(PatchUtil.getInstance().getPatchDBParameter("PATCH_PRODUCTS_ZIP_GENERATED_TIME"));
        // The product stamped after the last generation must not fall below the threshold that
        // deletion leaves.
        assertTrue(id("SELECT VERSION FROM PMProductVersion WHERE PRODUCT_ID = ?", stamped) >= threshold, "generated from " + threshold);
    }

    @Test
    void patchDownloadStoresThePatchAndItsDependencyFileAndARedownloadFetchesTheFileAgain() throws Exception {
        String file = "kb" + System.nanoTime() + ".msu";
        byte[] binary = binary(2);
        byte[] dependency = binary(3);
        // One site serves both the patch binary and its dependency file under a "dep-" name.
        HttpServer site = vendorSite(Map.of(file, binary, "dep-" + file, dependency));
        try {
            long patch = catalogPatch(site, file, binary);
            // The dependency's file id reuses the patch id; its URL and MD5 point at the
            // dependency bytes.
            execute("INSERT INTO DeploymentFileDetails (FILE_ID, FILE_NAME, FILE_SIZE, DOWNLOAD_URL, CHECKSUM, CHECKSUM_TYPE) VALUES (?, ?, ?, ?, ?, 'MD5')",
                    patch, "dep-" + file, dependency.length, url(site, "dep-" + file), md5(dependency));
            // Links the patch, for language 1, to that dependency file.
            execute("INSERT INTO PatchToDepFiles (PATCHID, LANGUAGEID, FILE_ID) VALUES (?, 1, ?)", patch, patch);
            // Starts the download of the patch for language 1.
            HttpResponse<String> started = call("POST", "/dcapi/patch/downloads", "application/downloads.v1+json",
                    "{\"patchList\":[\"" + patch + "_1\"],\"isReDownload\":\"false\",\"isUpdateDownloadedPatches\":\"false\"}");
            assertEquals(200, started.statusCode(), started.body());
            // The patch must reach status 221 in the store, marked AVAILABLE.
            assertEquals(1, awaited(1, "SELECT COUNT(*) FROM PatchStoreLocation WHERE PATCHID = ? AND STATUS = 'AVAILABLE' AND STATUS_ID = 221", patch));
            // The dependency must also reach 221, and a retry count of 0 shows it arrived on the
            // first try.
            assertEquals(1, awaited(1, "SELECT COUNT(*) FROM FileStoreLocation WHERE FILE_ID = ? AND STATUS_ID = 221 AND RETRY_COUNT = 0", patch));
            File store = new File("home/webapps/DesktopCentral/store");
            // The patch binary is stored under its id and file name joined by a hyphen, while the
            // dependency below keeps its own name.
            assertTrue(new File(store, patch + "-" + file).isFile());
            // Its download time is kept so the refetch can be proved by a later time.
            long downloaded = id("SELECT DOWNLOAD_TIME FROM FileStoreLocation WHERE FILE_ID = ?", patch);

            // delete returns true only if the file existed, so this also proves it was stored.
            assertTrue(new File(store, "dep-" + file).delete(), "the dependency file goes missing from the store");
            // The body is a JSON array of patch ids, and the query forces the download.
            HttpResponse<String> again = call("POST", "/dcapi/patch/downloadedPatches/reDownloadDepFiles?forceDownload=true", "application/reDownloadDepFiles.v1+json", "[" + patch + "]");
            assertEquals("download task scheduled successfully", new JSONObject(again.body()).getString("status"), again.body());
            // A DOWNLOAD_TIME later than the first one shows the file was fetched again and not
            // just found in place.
            assertEquals(1, awaited(1, "SELECT COUNT(*) FROM FileStoreLocation WHERE FILE_ID = ? AND STATUS_ID = 221 AND DOWNLOAD_TIME > ?", patch, downloaded));
            assertTrue(new File(store, "dep-" + file).isFile());
            // An empty file list answers "failed", since there is nothing to download again.
            assertEquals("failed", new JSONObject(call("POST", "/dcapi/patch/downloads/fileRedownload", "application/fileRedownload.v1+json",
                    "{\"depFileList\":[],\"forceDownload\":true}").body()).getString("status"), "no file to download again");
        } finally {
            site.stop(0);
        }
    }

    @Test
    void linuxDependencyIsDownloadedForItsFlavourAndItsDeletionFromTheStoreRecorded() throws Exception {
        // A unique package name per run, so an earlier run's stored file or deletion record cannot
        // satisfy the checks.
        String name = "libw45-" + System.nanoTime() + "_amd64.deb";
        byte[] body = binary(4);
        HttpServer site = vendorSite(Map.of(name, body));
        try {
            // a meta data file of the patch database sync, which the agents' global meta data lists once rebuilt
            int data = uniqueId();
            // The key is made unique with the id, so the global metadata file can be searched for
            // it below.
            execute("INSERT INTO GlobalMetaData (DATA_ID, DATA_KEY, DATA_FILE_NAME, DATA_FILE_PATH, DATA_VERSION, ORDER_OF_REPLICATION, DATA_STATUS, PLATFORM_ID)"
                    + " VALUES (?, ?, 'meta.xml', 'client-data/patch-resources', 1, 10, 0, 3)", data, "key-" + data);
            // the shipped window (every day, all day), listed with the settings, before one set for tomorrow only: the forced download is fetched at once all the same
            JSONArray windows = read("/dcapi/patch/downloadWindow", "application/downloadSettings.v1+json").getJSONArray("downloadWindows");
            // similar compares the JSON content, not the text, so key order in the answer does not
            // matter.
            assertTrue(new JSONArray("[{\"daysOfWeek\":\"1,2,3,4,5,6,7\",\"windowStartTime\":\"00:00\",\"windowEndTime\":\"23:59\"}]").similar(windows), windows.toString());
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), and % 7 + 1 gives tomorrow:
            // Tuesday 3 gives 4, and Saturday 7 gives 1.
            downloadWindow(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7 + 1));
            // With today outside the only window, the server reports that downloads are not to
            // start now.
            assertEquals("false", new JSONObject(call("GET", "/dcapi/patch/downloadWindow", "application/initiateDownload.v1+json", null).body())
                    .getString("initiateDownload"));
            // The forced download still completes despite the window.
            long pkg = downloadedDependency(site, name, body);
            // Ubuntu packages are stored under linux/ubuntu-dependencies in the store.
            assertTrue(new File("home/webapps/DesktopCentral/store/linux/ubuntu-dependencies", name).isFile());
            File globalMeta = new File("home/webapps/DesktopCentral/client-data/global-meta-data.xml");
            // Polls up to 100 times at 100 ms, about ten seconds, ending early once the file
            // exists and holds the key.
            for (int i = 0; i < 100 && !(globalMeta.isFile() && Files.readString(globalMeta.toPath()).contains("key-" + data)); i++) {
                Thread.sleep(100);
            }
            // The exact data_key attribute is checked after the loop, which also fails here if the
            // wait ran out.
            assertTrue(Files.readString(globalMeta.toPath()).contains("data_key=\"key-" + data + "\""), Files.readString(globalMeta.toPath()));

            // The body is a JSON array of package ids.
            HttpResponse<String> deleted = call("DELETE", "/dcapi/patch/downloadedPatches/deletePkgsFromStore", "application/deletePkgsFromStore.v1+json", "[" + pkg + "]");
            assertEquals(200, deleted.statusCode(), deleted.body());
            // Deletion removes the package's download status rows entirely.
            assertEquals(0, id("SELECT COUNT(*) FROM PackageDownloadStatus WHERE PACKAGE_ID = ?", pkg));
            // The deletion is recorded by package name and flavor 4.
            assertEquals(1, id("SELECT COUNT(*) FROM DeletedDependenciesFromStore WHERE PACKAGE_NAME = ? AND FLAVOR_ID = 4", name));
        } finally {
            // Stopped first, so the deletion and the window save below run without the site.
            site.stop(0);
            // the full window again, as shipped; saving it queues the packages' download, so it comes after the deletion
            downloadWindow("1,2,3,4,5,6,7");
        }
    }

    @Test
    void dependencyOfASiteWhoseCertificateFailsIsDownloadedWithoutTheCheckAndTheSiteKeepsTheFailure() throws Exception {
        String name = "libssl50-" + System.nanoTime() + "_amd64.deb";
        byte[] body = binary(5);
        HttpServer site = untrustedSite(Map.of(name, body));
        try {
            // The count before this test's download; COALESCE gives 0 when the domain has no row
            // yet, since MAX over no rows is null.
            long failures = id("SELECT COALESCE(MAX(FAILURE_COUNT), 0) FROM DownloadStatusWithSslValidation WHERE DOMAIN_NAME = '127.0.0.1'");
            // The helper already asserts the download completes at status 222 although the
            // certificate check fails.
            downloadedDependency(site, name, body);
            // Exactly one row for the loopback domain must hold the count raised by one, with an
            // error naming the certification path, as Java's PKIX validation reports an unknown
            // issuer.
            assertEquals(1, id("SELECT COUNT(*) FROM DownloadStatusWithSslValidation WHERE DOMAIN_NAME = '127.0.0.1' AND FAILURE_COUNT = ?"
                    + " AND FAILURE_ERROR LIKE '%certification path%'", failures + 1));
        } finally {
            site.stop(0);
        }
    }

    @Test
    void patchDatabaseDeletionEmptiesItsTablesAndTheJunkCleanupReadsTheStore() throws Exception {
        // One row in each of three patch database tables, so emptying them can be seen.
        long patch = uniqueId();
        execute("INSERT INTO Patch (PATCHID, PATCHNAME) VALUES (?, 'kb.msu')", patch);
        execute("INSERT INTO PMWinOS (PRODUCTID) VALUES (?)", (int) patch);
        execute("INSERT INTO MSAvailableSP (PRODUCTID, SERVICEPACKID) VALUES (?, 0)", (int) patch);
        // This deletion empties the patch database tables as a whole, not only the rows written
        // here.
        HttpResponse<String> deleted = call("POST", "/dcapi/patch/internal/deletePatchDB", "application/json", null);
        assertEquals("success", new JSONObject(deleted.body()).getString("status"), deleted.body());
        // One query adds the three counts, so any row left in any of the tables fails it.
        assertEquals(0, id("SELECT (SELECT COUNT(*) FROM Patch) + (SELECT COUNT(*) FROM PMWinOS) + (SELECT COUNT(*) FROM MSAvailableSP)"));
        // The junk cleanup only has to answer success.
        HttpResponse<String> junk = call("POST", "/dcapi/patch/internal/deleteJunkFiles", "application/json", null);
        assertEquals("success", new JSONObject(junk.body()).getString("status"), junk.body());
    }

    @Test
    void patchScanStartsForAComputerOfTheLocalOfficeAndNotForOneOfARemoteOffice() throws Exception {
        long local = AgentQueueAgent.computer("scan-lo-" + System.nanoTime());
        // The computer is given OS platform 1.
        execute("INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (?, 1)", local);
        // INSERT ... SELECT takes the id of the office named Local Office; without such an office
        // no membership row is written.
        execute("INSERT INTO BranchMemberResourceRel (RESOURCE_ID, BRANCH_OFFICE_ID) SELECT ?, BRANCH_OFFICE_ID FROM BranchOfficeDetails WHERE BRANCH_OFFICE_NAME = 'Local Office'", local);
        HttpResponse<String> started = call("POST", "/dcapi/patch/systems/scanSystems", "application/scanSystems.v1+json", "{\"systems\":[\"" + local + "\"]}");
        // A computer of the local office answers inProgress, meaning the scan started.
        assertEquals("inProgress", new JSONObject(started.body()).getString("status"), started.body());

        long remote = AgentQueueAgent.computer("scan-ro-" + System.nanoTime());
        // A new office for customer 1 with a name unique per run; RETURNING gives its generated
        // id.
        long office = id("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (?, 1) RETURNING BRANCH_OFFICE_ID", "ro-" + remote);
        execute("INSERT INTO BranchMemberResourceRel (RESOURCE_ID, BRANCH_OFFICE_ID) VALUES (?, ?)", remote, office);
        // The single-system scan takes the resource in the query string and sends no body.
        HttpResponse<String> refused = call("POST", "/dcapi/patch/systems/scanSystem?resourceID=" + remote, "application/json", null);
        // For a remote office computer the answer flags isRemoteMachines as the string "true"
        // instead of scanning.
        assertEquals("true", new JSONObject(refused.body()).getString("isRemoteMachines"), refused.body());
    }

    /** The one-time remote office summary of the patch service's start runs through and clears its flag. */
    @Test
    void oneTimeRemoteOfficeSummaryRunsAndClearsItsFlag() throws Exception {
        // The upsert sets the flag to true whether or not a row already exists.
        execute("INSERT INTO PatchDBDetails (PARAM_NAME, PARAM_VALUE) VALUES ('EnableOneTimeROSummary', 'true') ON CONFLICT (PARAM_NAME) DO UPDATE SET PARAM_VALUE = 'true'");
        // Calls the service handler directly, not through an endpoint.
        new PMServiceHandler().createROSummaryAndXml();
        // The flag row must be gone entirely, not merely set to false.
        assertEquals(0, id("SELECT COUNT(*) FROM PatchDBDetails WHERE PARAM_NAME = 'EnableOneTimeROSummary'"));
    }

    /** A certificate whose agent was uninstalled, stored as the uninstall check stores it, is not polled as a success. */
    @Test
    void certificateOfAnUninstalledAgentIsNotPolledAsUploaded() throws Exception {
        long computer = AgentQueueAgent.computer("rh-un-" + System.nanoTime());
        RhCertStatusCode uninstalled = RhCertStatusCode.AGENT_UNINSTALLED_STATUS_CODE;
        // The row takes the status code and remark the enum holds for an uninstalled agent, with
        // an expiry at the epoch.
        execute("INSERT INTO RedhatCertDetails (RESOURCE_ID, EDITION, EXPIRY_DATE, STATUS_CODE, REMARKS) VALUES (?, 'server', to_timestamp(0), ?, ?)",
                computer, uninstalled.getStatusCode(), uninstalled.getRemark());
        // The poll names the computer by resource id as a string.
        HttpResponse<String> polled = call("POST", "/dcapi/patch/settings/redhat/pollCertStatus", "application/certificateStatus.v1+json",
                "{\"resourceId\":\"" + computer + "\"}");
        assertEquals(200, polled.statusCode(), polled.body());
        // The request itself succeeds with 200, but the status in the body must not be 0.
        assertNotEquals(0, new JSONObject(polled.body()).getInt("status"), polled.body());
    }

    /** Unmanaging an edition stores its certificate row as unmanaged, so a second call is refused. */
    @Test
    void unmanagingAnEditionStoresTheCertificateAsUnmanaged() throws Exception {
        long computer = AgentQueueAgent.computer("rh-del-" + System.nanoTime());
        String edition = "edition" + System.nanoTime();
        // Makes sure the OS family row exists; the conflict clause keeps an existing one.
        execute("INSERT INTO OSFamily (OSFAMILY_ID, OSFLAVOR_ID, NAME) VALUES (3232, 32, 'Red Hat') ON CONFLICT DO NOTHING");
        // The computer row joins that OS family, so the edition can be unmanaged for it.
        execute("INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM, PROCESSOR_ARCHITECTURE, OSFAMILY_ID) VALUES (?, 3, 1, 3232)", computer);
        // The edition starts as a valid certificate with a reachable domain, taken from the enum.
        execute("INSERT INTO RedhatCertDetails (RESOURCE_ID, EDITION, EXPIRY_DATE, STATUS_CODE, REMARKS) VALUES (?, ?, now(), ?, ?)",
                computer, edition, RhCertStatusCode.CERT_VALID_DOMAIN_REACHABLE_STATUS_CODE.getStatusCode(), RhCertStatusCode.CERT_VALID_DOMAIN_REACHABLE_STATUS_CODE.getRemark());
        // Both calls send the same edition and resource.
        String body = "{\"edition\":\"" + edition + "\",\"resourceId\":\"" + computer + "\"}";
        HttpResponse<String> unmanaged = call("DELETE", "/dcapi/patch/settings/redhat/cert", "application/unManageEdition.v1+json", body);
        // The first call succeeds with 204 and no body.
        assertEquals(204, unmanaged.statusCode(), unmanaged.body());
        // The second call finds the row already unmanaged and is refused with 400.
        assertEquals(400, call("DELETE", "/dcapi/patch/settings/redhat/cert", "application/unManageEdition.v1+json", body).statusCode());
    }

    /** A technician who reads patches but is no patch administrator. */
    private static TestUsers.User patchReader() throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Only read roles, no patch administrator role; the login name is unique per run.
            return TestUsers.add(c, "patch-read-" + System.nanoTime(), "s3cret", "Technician", "Common_Read", "All_Managed_Computer", "PatchMgmt_Read");
        }
    }

    @Test
    void deploymentLogsAreDeletedOnlyForAPatchAdministrator() throws Exception {
        // The delete time is the current time in milliseconds, sent as a string.
        HttpResponse<String> deleted = call(patchReader(), "POST", "/dcapi/patch/internal/deleteDeploymentLog", "application/json",
                "{\"deleteDateTime\":\"" + System.currentTimeMillis() + "\"}");
        // Lacking the patch administrator role, the reader is refused with 401.
        assertEquals(401, deleted.statusCode(), deleted.body());
    }

    @Test
    void migratedPatchesAreApprovedOnlyForAPatchAdministrator() throws Exception {
        // The body maps a timestamp key to an array holding one patch id.
        HttpResponse<String> migrated = call(patchReader(), "POST", "/dcapi/patch/settings/migrateApprovedPatches", "application/migrateApprovedPatches.v1+json",
                "{\"" + System.currentTimeMillis() + "\":[" + uniqueId() + "]}");
        // Also refused with 401 for the reader.
        assertEquals(401, migrated.statusCode(), migrated.body());
    }

    /** Removing a patch from a configuration leaves the other patches in their order of execution. */
    @Test
    void removedPatchLeavesTheOtherPatchesOfTheConfigurationInTheirOrder() throws Exception {
        // first runs from 700_000_000_000 upward, outside the other id ranges, and the collection
        // takes first - 1.
        long first = 700_000_000_000L + System.nanoTime() % 100_000_000_000L, collection = first - 1;
        execute("INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME) VALUES (?, ?)", collection, "manual-" + collection);
        // stored in another order than their order of execution 0, 1, 2
        for (long config : new long[]{first + 2, first, first + 1}) {
            // Each configuration is one config data row, and the loop links it to the shared
            // collection.
            execute("INSERT INTO ConfigData (CONFIG_DATA_ID, CONFIG_ID) VALUES (?, 151)", config);
            // The order is config - first: first is 0, first + 1 is 1, first + 2 is 2, whatever
            // the insertion order.
            execute("INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID, ORDER_OF_EXECUTION) VALUES (?, ?, ?)", config, collection, (int) (config - first));
            // The patch id equals the config id, so removing patch first removes the configuration
            // at order 0.
            execute("INSERT INTO InstallPatchConfig (CONFIG_DATA_ID, PATCH_ID) VALUES (?, ?)", config, config);
        }
        // Built by hand, not through call, because it asks for text/plain while sending the JSON
        // removal type.
        HttpResponse<String> removed = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort()
                + "/dcapi/patch/manualdeployment/" + collection + "/removePatches")).header("Authorization", admin.basic("s3cret"))
                .header("Accept", "text/plain").header("Content-Type", "application/removePatches.v1+json")
                .method("DELETE", HttpRequest.BodyPublishers.ofString("[" + first + "]")).build(), HttpResponse.BodyHandlers.ofString());
        // The body is the array of patch ids to remove.
        assertEquals(200, removed.statusCode(), removed.body());
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // With order 0 removed, first + 1 must move to order 0 and first + 2 to order 1,
            // closing the gap without changing their order.
            assertEquals(first + 1, TestUsers.id(c, "SELECT CONFIG_DATA_ID FROM CfgDataToCollection WHERE COLLECTION_ID = ? AND ORDER_OF_EXECUTION = 0", collection));
            assertEquals(first + 2, TestUsers.id(c, "SELECT CONFIG_DATA_ID FROM CfgDataToCollection WHERE COLLECTION_ID = ? AND ORDER_OF_EXECUTION = 1", collection));
        }
    }
}
