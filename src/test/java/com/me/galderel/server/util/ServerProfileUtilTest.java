/*
 * Copies the conf tree of the project's home folder into a temporary home, so the tool can rewrite
 * websettings.conf and wrapper.conf without touching the shared copy. It first runs the tool with
 * a non-numeric argument and compares the whole websettings.conf before and after. It then runs
 * profile 2 and checks each web and memory setting against the matching profile.2 key of
 * server_profiles.conf.
 */
package com.me.galderel.server.util;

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
 * The server profile tool, run as its own process from bin of a copy of the server home: a profile number applies
 * that profile of conf/server_profiles.conf to the web server's threads and connections and the JVM's memory; an
 * argument that is no profile ends with status 1 and changes nothing.
 */
class ServerProfileUtilTest {

    @Test
    void profileIsAppliedToTheWebServerAndTheJvm(@TempDir Path home) throws Exception {
        // Files.walk yields the conf folder itself before its contents, so each directory is
        // created before any file inside it is copied.
        Path conf = Paths.get("home", "conf");
        try (Stream<Path> files = Files.walk(conf)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                // The path relative to the source conf folder is resolved as a string under the
                // temporary conf, which rebuilds the same tree there.
                Path to = home.resolve("conf").resolve(conf.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(f, to);
                }
            }
        }
        // bin is created empty because run uses it as the child's working directory.
        Files.createDirectories(home.resolve("bin"));

        Properties before = props(home, "conf/websettings.conf");
        // Comparing whole Properties objects catches a change to any key, not only the three
        // checked later.
        assertEquals(1, run(home, "none"));
        assertEquals(before, props(home, "conf/websettings.conf"));

        Properties profiles = props(home, "conf/server_profiles.conf");
        // Profile 2's values are read from the same copy the tool reads, so the test holds for
        // whatever numbers server_profiles.conf contains.
        assertEquals(0, run(home, "2"));
        Properties web = props(home, "conf/websettings.conf");
        assertEquals(profiles.getProperty("profile.2.maxThread"), web.getProperty("tomcat.maxThread"));
        assertEquals(profiles.getProperty("profile.2.maxConnections"), web.getProperty("tomcat.maxConnections"));
        assertEquals(profiles.getProperty("profile.2.acceptCount"), web.getProperty("tomcat.acceptCount"));
        // profile.N.jreMax must land in wrapper.java.maxmemory of wrapper.conf, while the thread,
        // connection and accept keys land under tomcat.* in websettings.conf.
        assertEquals(profiles.getProperty("profile.2.jreMax"), props(home, "conf/wrapper.conf").getProperty("wrapper.java.maxmemory"));
    }

    private static Properties props(Path home, String file) throws Exception {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(home.resolve(file))) {
            p.load(in);
        }
        return p;
    }

    /**
     * The child gets server.home pointing at the temporary copy and runs from its bin folder;
     * output is discarded and only the exit status is returned.
     */
    private static int run(Path home, String argument) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Dserver.home=" + home, "-cp", System.getProperty("java.class.path"), ServerProfileUtil.class.getName(), argument)
                .directory(home.resolve("bin").toFile()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        return p.waitFor();
    }
}
