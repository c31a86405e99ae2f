/*
 * Makes a temporary server home: it copies ./home/conf into it, adds bin, conf/AuthUpgrade,
 * nginx/conf and nginxCustom/conf, and seeds both template names with an open copy in AuthUpgrade
 * and an authenticated copy in nginx/conf. It then runs CommandLineAuthUpgradeDisabler as a
 * separate JVM with bin as its working directory, first with "disable" and then with "enable".
 * After each run it checks where each template content now sits and the auth.upgrade value in
 * websettings.conf.
 */
package com.me.galderel.server.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The agent-upgrade authentication switch, run as its own process from bin of a copy of the server home: "disable"
 * puts the web server templates that leave the agent upgrader unauthenticated (conf/AuthUpgrade) in place, also in
 * nginxCustom, and records auth.upgrade=disable; "enable" swaps them back.
 */
class CommandLineAuthUpgradeDisablerTest {

    /**
     * Two different one-line contents, so after each run the location of each file's content shows
     * whether a swap happened.
     */
    private static final String OPEN = "location /AgentUpgrader.exe { auth_request off; }\n";
    private static final String AUTHENTICATED = "location / { auth_request /auth; }\n";

    @Test
    void disableSwapsInTheOpenTemplatesAndEnableSwapsThemBack(@TempDir Path home) throws Exception {
        Path conf = Paths.get("home", "conf");
        // Files.walk yields a directory before its contents, so each target folder is created
        // before files are copied into it. The root conf itself maps to home/conf, because
        // relativizing it gives an empty path.
        try (Stream<Path> files = Files.walk(conf)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path to = home.resolve("conf").resolve(conf.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(to);
                } else {
                    // Copy without options throws if the target exists, which cannot happen in the
                    // fresh temp directory.
                    Files.copy(f, to);
                }
            }
        }
        // createDirectories does nothing for a folder that already exists, such as
        // conf/AuthUpgrade if it came in with the copied conf tree.
        for (String dir : new String[] {"bin", "conf/AuthUpgrade", "nginx/conf", "nginxCustom/conf"}) {
            Files.createDirectories(home.resolve(dir));
        }
        for (String template : new String[] {"nginx.conf.template", "nginx-ssl.conf.template"}) {
            // writeString truncates, so these contents replace any templates copied from
            // ./home/conf.
            Files.writeString(home.resolve("conf/AuthUpgrade/" + template), OPEN);
            Files.writeString(home.resolve("nginx/conf/" + template), AUTHENTICATED);
        }

        run(home, "disable");
        for (String template : new String[] {"nginx.conf.template", "nginx-ssl.conf.template"}) {
            // After disable, both web server folders must hold the open template, and AuthUpgrade
            // must now hold the authenticated one it was swapped for.
            assertEquals(OPEN, Files.readString(home.resolve("nginx/conf/" + template)));
            assertEquals(OPEN, Files.readString(home.resolve("nginxCustom/conf/" + template)));
            assertEquals(AUTHENTICATED, Files.readString(home.resolve("conf/AuthUpgrade/" + template)));
        }
        assertEquals("disable", webSettings(home).getProperty("auth.upgrade"));

        run(home, "enable");
        // After enable, the contents are back where they started. Only nginx.conf.template is
        // checked.
        assertEquals(AUTHENTICATED, Files.readString(home.resolve("nginx/conf/nginx.conf.template")));
        assertEquals(OPEN, Files.readString(home.resolve("conf/AuthUpgrade/nginx.conf.template")));
        assertEquals("enable", webSettings(home).getProperty("auth.upgrade"));
    }

    /**
     * websettings.conf must exist under the temp home's conf after each run, or newInputStream
     * throws.
     */
    private static Properties webSettings(Path home) throws Exception {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(home.resolve("conf/websettings.conf"))) {
            p.load(in);
        }
        return p;
    }

    /**
     * Starts the JVM at java.home with this test's classpath and server.home set to the temp
     * folder. Output is merged and discarded. waitFor blocks until the process ends, so the files
     * are complete before they are read. The checks rely on the files, not on the returned exit
     * code.
     */
    private static int run(Path home, String argument) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Dserver.home=" + home, "-cp", System.getProperty("java.class.path"), CommandLineAuthUpgradeDisabler.class.getName(), argument)
                .directory(home.resolve("bin").toFile()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        return p.waitFor();
    }
}
