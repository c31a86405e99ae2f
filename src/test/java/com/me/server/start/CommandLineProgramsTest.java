/*
 * Runs each command-line program as a separate java process against a fresh copy of the server
 * home, then checks its exit code, its output and the files or rows it changed. home() makes the
 * copy under target. run() starts the JVM in the copy's bin folder with this test's classpath and
 * answers prompts by watching the output. props(), value(), sql() and hex() then read back what
 * the program left. No server is started: the schema is applied once, and the database rows the
 * programs change are the ones the test reads, so tests that clear shared rows save and restore
 * them.
 */
package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;

/**
 * The command-line programs, each run by its main as the README gives its command: from bin of a copy of the server
 * home (under target/), with the arguments its main reads and, where it asks, the answers typed at its prompts.
 */
class CommandLineProgramsTest {

    @BeforeAll
    static void schema() throws Exception {
        // Applies the schema to the database that the tests read; no server is started for this
        // class.
        ServerStart.applySchema(new File("home"));
    }

    /** What a program wrote (output and errors) and how it ended. */
    private record Run(int exit, String output) {
    }

    /** A copy of the server home under target/, with the bin and logs folders the tools run from. */
    private static Path home() throws Exception {
        // The relative folder home is the source. Each copy is named by nanoTime and made
        // absolute, since the programs run with bin as their working directory.
        Path source = Paths.get("home");
        Path copy = Paths.get("target", "cl-home-" + System.nanoTime()).toAbsolutePath();
        // Files.walk lists a folder before what it holds, so each directory exists before files
        // are copied into it; try-with-resources closes the stream.
        try (Stream<Path> files = Files.walk(source)) {
            // The iterator is cast to Iterable so a for-each loop can drive the stream, letting
            // Files.copy throw its IOException here, which a forEach lambda could not do.
            for (Path f : (Iterable<Path>) files::iterator) {
                // The relative path is turned into a string and resolved inside the copy.
                Path to = copy.resolve(source.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(f, to);
                }
            }
        }
        // bin and logs are made even when the source lacks them, since run() starts programs in
        // bin and several tests read logs; createDirectories does nothing when they already exist.
        Files.createDirectories(copy.resolve("bin"));
        Files.createDirectories(copy.resolve("logs"));
        return copy;
    }

    /** Runs java with the arguments from the home's bin, answering each prompt (dialogue: {prompt, answer}). */
    private static Run run(Path home, String[][] dialogue, String... arguments) throws Exception {
        // Uses the same java that runs the tests, with server.home set to the copy and this JVM's
        // classpath. The arguments follow, so JVM options such as -D must come before the main
        // class name in them.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Dserver.home=" + home, "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(arguments));
        // With bin as the working directory, relative paths like ../conf/logging.properties point
        // into the copy; errors are merged into the output.
        Process p = new ProcessBuilder(command).directory(home.resolve("bin").toFile()).redirectErrorStream(true).start();
        // A StringBuffer is used because the reader thread appends to it while this thread
        // searches it for prompts.
        StringBuffer out = new StringBuffer();
        // Output is read on its own thread so that a program writing a lot cannot stall the prompt
        // loop.
        Thread reader = new Thread(() -> {
            try (InputStream in = p.getInputStream()) {
                byte[] buf = new byte[4096];
                // Stops when read returns -1 at the end of the process's output.
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.append(new String(buf, 0, n, StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                // the process ended
            }
        });
        reader.start();
        // Closing the stream after the last answer ends the program's input.
        try (OutputStream in = p.getOutputStream()) {
            for (String[] step : dialogue) {
                // Waits for the prompt up to 1200 × 50 ms = 60 s, or until the program ends.
                // indexOf searches all output so far, so prompt text seen earlier matches at once.
                for (int i = 0; i < 1200 && out.indexOf(step[0]) < 0 && p.isAlive(); i++) {
                    Thread.sleep(50);
                }
                // The answer is written even when the wait timed out, as long as the program still
                // runs; each answer ends with a newline.
                if (p.isAlive()) {
                    in.write((step[1] + "\n").getBytes(StandardCharsets.UTF_8));
                    in.flush();
                }
            }
        } catch (Exception e) {
            // the program ended before all answers were taken
        }
        // A program still running after 180 s fails the test, with its output in the message.
        assertTrue(p.waitFor(180, TimeUnit.SECONDS), "did not end: " + out);
        // Joined after the exit so that the output is complete before it is returned.
        reader.join();
        return new Run(p.exitValue(), out.toString());
    }

    private static Run run(Path home, String... arguments) throws Exception {
        // No prompts to answer, so the input is closed at once.
        return run(home, new String[0][], arguments);
    }

    private static Properties props(Path file) throws Exception {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            p.load(in);
        }
        return p;
    }

    private static void setWebPort(Path home, int port) throws Exception {
        Path settings = home.resolve("conf/websettings.conf");
        // (?m) makes ^ and $ match at each line, so a line reading http.port=<anything> becomes
        // http.port=<port> and other lines stay; a file with no such line is left as it was.
        Files.writeString(settings, Files.readString(settings).replaceAll("(?m)^http\\.port=.*$", "http.port=" + port));
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system choose, and the socket is closed on return, so the number is one
        // that no listener held at that moment.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String hex(String algorithm, byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // %02x gives two lowercase digits per byte, and a negative byte prints as its unsigned
        // value, so -1 becomes ff and a SHA-256 digest gives 64 characters.
        for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String value(String sql, Object... values) throws Exception {
        // Returns the first column of the first row as a string, or null when there are no rows;
        // it serves both SELECTs and INSERT … RETURNING.
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private static void sql(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            // execute() runs any statement; results and update counts are not read.
            ps.execute();
        }
    }

    @Test
    void checkSumFilesHashesTheListedFilesThenStopsAtTheSigningKeyTheSourcesLack() throws Exception {
        Path home = home();
        // Exit 1 is expected, and the checks below show that the sums file is written before that.
        assertEquals(1, run(home, "com.lorrabex.CheckSumFiles", home.toString()).exit());
        Properties sums = props(home.resolve("conf/checkSumAddedFiles.props"));
        // A file's sum is the lowercase hex SHA-256 of its bytes, keyed by its path relative to
        // the home.
        assertEquals(hex("SHA-256", Files.readAllBytes(home.resolve("conf/startup.conf"))), sums.getProperty("conf/startup.conf"));
        // Every file listed in checkSumBaseFiles.props, and only those, gets a sum.
        assertEquals(props(home.resolve("conf/checkSumBaseFiles.props")).keySet(), sums.keySet());
    }

    @Test
    void cspPolicyGeneratorWritesThePolicyIntoTheSecurityFiles() throws Exception {
        Path home = home();
        Path security = Files.createDirectories(home.resolve("security"));
        // A template holding the two placeholders that the generator is expected to fill.
        Files.writeString(security.resolve("security-web.xml"), "<header name=\"@CSP_HEADER@\" value=\"@CSP_HEADER_VALUE@\"/>\n");
        // Arguments: the policy folder under conf, then the folder of the files to fill.
        assertEquals(0, run(home, "com.lorrabex.csp.CspPolicyGenerator", home.resolve("conf/csp").toString(), security.toString()).exit());
        String filled = Files.readString(security.resolve("security-web.xml"));
        assertTrue(filled.startsWith("<header name=\"Content-Security-Policy\""), filled);
        // Each directive ends with a space and a semicolon, as these two show.
        assertTrue(filled.contains("default-src 'self' ;") && filled.contains("img-src 'self' data: ;"), filled);
    }

    @Test
    void maintenanceWindowRunsItsTasksToTheEndAndStopFindsNoneRunning() throws Exception {
        Path home = home();
        // The copy's web port is set to one that no socket held a moment ago.
        setWebPort(home, freePort());
        // Read before the run so the check below can see it change; the value is null if the
        // parameter is not set yet.
        String before = value("SELECT PARAM_VALUE FROM ServerParams WHERE PARAM_NAME = 'LastMaintenanceTime'");
        Run start = run(home, "com.me.dcop.maintenance.standalone.MaintenanceWindow", "start");
        assertEquals(0, start.exit(), start.output());
        assertTrue(start.output().contains("Starting product server"), start.output());
        assertTrue(Files.exists(home.resolve("logs/sensitive-log.txt")), "the sensitive data clean-up starts the sensitive log");
        // No lock is left in bin once the window has ended.
        assertFalse(Files.exists(home.resolve("bin/.maintenanceLock")));
        assertNotEquals(before, value("SELECT PARAM_VALUE FROM ServerParams WHERE PARAM_NAME = 'LastMaintenanceTime'"));
        // Only the stop run's message is checked, not its exit code.
        Run stop = run(home, "com.me.dcop.maintenance.standalone.MaintenanceWindow", "stop");
        assertTrue(stop.output().contains("maintenance is not running"), stop.output());
    }

    @Test
    void changeSupportTypeStoresTheTypeEnteredWhenNoneWasDetected() throws Exception {
        Map<String, String> saved = new HashMap<>();
        // LIKE 'st\_%' (the backslash doubled in Java) matches a literal underscore after st, not
        // any character.
        try (Connection c = RelationalAPI.getInstance().getConnection();
             ResultSet rs = c.createStatement().executeQuery("SELECT PARAM_NAME, PARAM_VALUE FROM SyMParameter WHERE PARAM_NAME LIKE 'st\\_%'")) {
            while (rs.next()) {
                saved.put(rs.getString(1), rs.getString(2));
            }
        }
        // the detection schedule, as the server's start makes it (startup.conf's call step)
        com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getSupportTypeDetectorAPI().createSupportTypeDetectionScheduler();
        // The support type parameters are cleared inside the try, so finally puts them back even
        // when an assertion fails.
        try {
            sql("DELETE FROM SyMParameter WHERE PARAM_NAME LIKE 'st\\_%'");
            Path home = home();
            // Answers in order: 1 once 2.UpgradeType shows, 4 as the support type, and 1 at the
            // prompt containing 201. The logging option comes before the main class.
            Run run = run(home, new String[][] {{"2.UpgradeType", "1"}, {"Enter support type to update", "4"}, {"201.", "1"}},
                    "-Djava.util.logging.config.file=../conf/logging.properties", "com.me.devicemanagement.onpremise.server.customersupport.ChangeSupportType");
            // The run's output is the failure message, since the answers are not otherwise
            // visible.
            assertEquals("4", value("SELECT PARAM_VALUE FROM SyMParameter WHERE PARAM_NAME = 'st_supportType'"), run.output());
            assertEquals("2", value("SELECT PARAM_VALUE FROM SyMParameter WHERE PARAM_NAME = 'st_updateMode'"));
            assertTrue(Files.readString(home.resolve("logs/supportdetails_0.txt")).contains("End of SupportTypeUpdater tool"));
            assertTrue(value("SELECT SCHEDULE_PROPS FROM SchedulerClasses WHERE SCHEDULER_NAME = 'SupportTypeDetectionScheduler'").contains("\"timePeriod\":\"1440\""),
                    "a type set by hand moves the stored detection schedule to its backup period");
        } finally {
            // Removes the scheduler made above, then clears what the run wrote and inserts each
            // saved parameter again.
            com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getSchedulerAPI().removeScheduler("SupportTypeDetectionScheduler");
            sql("DELETE FROM SyMParameter WHERE PARAM_NAME LIKE 'st\\_%'");
            for (Map.Entry<String, String> param : saved.entrySet()) {
                sql("INSERT INTO SyMParameter (PARAM_NAME, PARAM_VALUE) VALUES (?, ?)", param.getKey(), param.getValue());
            }
        }
    }

    @Test
    void changeSupportTypeKeepsTheOtherReasonEntered() throws Exception {
        Map<String, String> saved = new HashMap<>();
        try (Connection c = RelationalAPI.getInstance().getConnection();
             ResultSet rs = c.createStatement().executeQuery("SELECT PARAM_NAME, PARAM_VALUE FROM SyMParameter WHERE PARAM_NAME LIKE 'st\\_%'")) {
            while (rs.next()) {
                saved.put(rs.getString(1), rs.getString(2));
            }
        }
        // The scheduler is made here too, as in the previous test.
        com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getSupportTypeDetectorAPI().createSupportTypeDetectionScheduler();
        try {
            sql("DELETE FROM SyMParameter WHERE PARAM_NAME LIKE 'st\\_%'");
            // Answering 201 at the 201. prompt is followed by the other-reason prompt, whose text
            // should be stored as st_otherReason.
            Run run = run(home(), new String[][] {{"2.UpgradeType", "1"}, {"Enter support type to update", "4"}, {"201.", "201"}, {"Enter other reason", "moved to a new contract"}},
                    "-Djava.util.logging.config.file=../conf/logging.properties", "com.me.devicemanagement.onpremise.server.customersupport.ChangeSupportType");
            assertEquals("moved to a new contract", value("SELECT PARAM_VALUE FROM SyMParameter WHERE PARAM_NAME = 'st_otherReason'"), run.output());
        } finally {
            com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getSchedulerAPI().removeScheduler("SupportTypeDetectionScheduler");
            sql("DELETE FROM SyMParameter WHERE PARAM_NAME LIKE 'st\\_%'");
            for (Map.Entry<String, String> param : saved.entrySet()) {
                sql("INSERT INTO SyMParameter (PARAM_NAME, PARAM_VALUE) VALUES (?, ?)", param.getKey(), param.getValue());
            }
        }
    }

    @Test
    void dmFosIpHandlerEndsWithoutAFailoverAddressToUnbind() throws Exception {
        Path home = home();
        // No arguments are passed, and exit 0 is expected.
        assertEquals(0, run(home, "com.me.devicemanagement.onpremise.server.fos.DMFosIPHandler").exit());
        // The log file in the copy's logs folder shows the program ran against this home.
        assertTrue(Files.exists(home.resolve("logs/dcstandalone_0.txt")));
    }

    @Test
    void fosOperationDisableFosLeavesFailoverSwitchedOff() throws Exception {
        Path home = home();
        Run run = run(home, "com.me.devicemanagement.onpremise.server.fos.FOSOperation", "disableFOS");
        assertEquals(0, run.exit());
        assertTrue(run.output().contains("FOS CleanUp Completed"), run.output());
        // EnableFos in the copy's fos_user.conf is read back as the string false.
        assertEquals("false", props(home.resolve("conf/fos_user.conf")).getProperty("EnableFos"));
    }

    @Test
    void disableSilentUpdateWritesTheSecretFileForAnAdministrator() throws Exception {
        // A unique administrator name; the password must match the answer given at the Password
        // prompt below.
        String admin = "cl-admin-" + System.nanoTime();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            TestUsers.add(c, admin, "Admin@123", "Administrator", "Common_Write");
        }
        Path home = home();
        // The exit code is not checked. The empty answer sends only a newline, and option 1 is
        // then entered.
        run(home, new String[][] {{"Username : ", admin}, {"Password : ", "Admin@123"}, {"Press enter if local user : ", ""}, {"Enter option", "1"}},
                "com.me.devicemanagement.onpremise.server.util.DisableSilentUpdate");
        // The file is expected to have two lines: a non-empty UniqueId, then the build number from
        // product.conf.
        List<String> secret = Files.readAllLines(home.resolve("conf/user-conf/uniqueId.txt"));
        assertTrue(secret.get(0).matches("UniqueId=.+"), secret.toString());
        assertEquals("BuildNumber=" + props(home.resolve("conf/product.conf")).getProperty("buildnumber"), secret.get(1));
    }

    @Test
    void checkServerRunningAnswersWhetherTheWebPortIsTaken() throws Exception {
        Path home = home();
        // While this socket holds the port the program exits 1; after it closes and another free
        // port is set, the program exits 0.
        try (ServerSocket listening = new ServerSocket(0)) {
            setWebPort(home, listening.getLocalPort());
            assertEquals(1, run(home, "com.me.devicemanagement.onpremise.webclient.admin.certificate.manual.CheckServerRunning").exit());
        }
        // A new free port is taken rather than the one just closed.
        setWebPort(home, freePort());
        assertEquals(0, run(home, "com.me.devicemanagement.onpremise.webclient.admin.certificate.manual.CheckServerRunning").exit());
    }

    @Test
    void commandLineAuthUpgradeDisablerSwapsTheWebServerTemplates() throws Exception {
        Path home = home();
        String main = "com.me.galderel.server.authentication.CommandLineAuthUpgradeDisabler";
        // disable and enable run in turn on one copy; exit codes are not checked, only the files.
        run(home, main, "disable");
        assertTrue(Files.readString(home.resolve("nginx/conf/nginx.conf.template")).contains("AgentUpgrader.exe"));
        assertTrue(Files.readString(home.resolve("nginxCustom/conf/nginx-ssl.conf.template")).contains("AgentUpgrader.exe"));
        assertEquals("disable", props(home.resolve("conf/websettings.conf")).getProperty("auth.upgrade"));
        // The distribution server template is checked for the location line as a line of its own,
        // indented by eight spaces.
        Path distributionServerSsl = home.resolve("webapps/DesktopCentral/client-data/ds-data/dsnginx/template-ssl.conf");
        assertTrue(Files.readString(distributionServerSsl).contains("\n        location = /client-data/agent/AgentUpgrader.exe"), "the distribution servers' conf serves the upgrader");
        run(home, main, "enable");
        assertFalse(Files.readString(home.resolve("nginx/conf/nginx.conf.template")).contains("AgentUpgrader.exe"));
        // After enable, the same line is back behind #.
        assertTrue(Files.readString(distributionServerSsl).contains("#location = /client-data/agent/AgentUpgrader.exe"));
        assertEquals("enable", props(home.resolve("conf/websettings.conf")).getProperty("auth.upgrade"));
    }

    @Test
    void uniqueInstallerKeyRecordsTheInstallersHash() throws Exception {
        Path home = home();
        Path installer = home.resolve("conf/product.conf");
        // Arguments: the home, then the file to hash, here product.conf.
        run(home, "com.me.galderel.server.install.UniqueInstallerKey", home.toString(), installer.toString());
        // installerKey.conf holds UniqueKey= followed by the 128-character lowercase hex SHA-512
        // of the file; trim drops a trailing line break.
        assertEquals("UniqueKey=" + hex("SHA-512", Files.readAllBytes(installer)), Files.readString(home.resolve("logs/installerKey.conf")).trim());
    }

    @Test
    void oemMigrationHandlerRebrandsTheHomeOnce() throws Exception {
        Path home = home();
        String copyright = Files.readString(home.resolve("conf/copyright.conf"));
        String main = "com.me.galderel.server.util.OEMMigrationHandler";
        assertEquals(0, run(home, main, home.toString()).exit());
        assertEquals(Files.readString(home.resolve("conf/OEMMigration/copyright.conf")), Files.readString(home.resolve("conf/copyright.conf")));
        assertEquals(copyright, Files.readString(home.resolve("conf/copyright_default.conf")));
        assertEquals(props(home.resolve("conf/OEMMigration/rebrandProps.conf")).getProperty("displayname"),
                props(home.resolve("conf/dcee_general_properties.conf")).getProperty("displayname"));
        assertEquals("true", props(home.resolve("conf/productSettings.conf")).getProperty("isOEMMigrationEnabled"));
        // A second run on the same home ends with exit 1.
        assertEquals(1, run(home, main, home.toString()).exit());
    }

    @Test
    void secureBranchOfficeUtilSwitchesTheNamedOfficeToHttps() throws Exception {
        String name = "cl-ro-" + System.nanoTime();
        // value() runs the INSERT … RETURNING for the database's default customer and gives the
        // new id as a string.
        String office = value("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (?, ?) RETURNING BRANCH_OFFICE_ID", name,
                com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getDefaultCustomer());
        try {
            // The id is bound as a Long, since value() returns a string.
            sql("INSERT INTO AgentServerCommunicationDtl (BRANCH_OFFICE_ID, IS_HTTPS) VALUES (?, FALSE)", Long.valueOf(office));
            // The argument names the office and the scheme as name=https.
            assertEquals(0, run(home(), "com.me.galderel.server.util.SecureBranchOfficeUtil", name + "=https").exit());
            // The test expects IS_HTTPS read as the string t for true.
            assertEquals("t", value("SELECT IS_HTTPS FROM AgentServerCommunicationDtl WHERE BRANCH_OFFICE_ID = ?", Long.valueOf(office)));
        } finally {
            // The office's rows are removed in finally whether or not the run succeeded.
            sql("DELETE FROM AgentServerCommunicationDtl WHERE BRANCH_OFFICE_ID = ?", Long.valueOf(office));
            sql("DELETE FROM BranchOfficeDetails WHERE BRANCH_OFFICE_ID = ?", Long.valueOf(office));
        }
    }

    @Test
    void serverProfileUtilCalcAppliesTheProfileTheHardwareFits() throws Exception {
        Path home = home();
        // calc takes no further argument, and exit 0 is expected.
        assertEquals(0, run(home, "com.me.galderel.server.util.ServerProfileUtil", "calc").exit());
        Properties web = props(home.resolve("conf/websettings.conf"));
        Properties profiles = props(home.resolve("conf/server_profiles.conf"));
        // The maxConnections written must be one of the values in server_profiles.conf; the
        // failure message shows all web settings.
        assertTrue(profiles.containsValue(web.getProperty("tomcat.maxConnections")), web.toString());
        // The dedicated UI connection limit is set to the same value.
        assertEquals(web.getProperty("tomcat.maxConnections"), web.getProperty("tomcat.dedicatedui.maxthreadconn"));
        assertTrue(Files.exists(home.resolve("conf/server_hardware.conf")));
    }

    @Test
    void medcUninstallationTrackerEndsWithNoTrackingServiceSet() throws Exception {
        // Runs on a fresh copy, checking only exit 0 and the presence of upload.url in the output.
        Run run = run(home(), "com.adventnet.sym.server.medc.MEDCUninstallationTracker");
        assertEquals(0, run.exit());
        assertTrue(run.output().contains("upload.url"), run.output());
    }
}
