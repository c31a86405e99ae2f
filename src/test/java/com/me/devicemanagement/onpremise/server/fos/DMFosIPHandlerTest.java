package com.me.devicemanagement.onpremise.server.fos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The failover IP release, run as its own process from bin of the server home: with failover enabled it hands the
 * public IP of conf/fos_user.conf to the IP tool (tools/fos/bin/ipdel.exe, here a script that notes its argument);
 * with failover off it calls nothing.
 */
class DMFosIPHandlerTest {

    @Test
    void publicIpIsReleasedOnlyWhenFailoverIsEnabled(@TempDir Path home) throws Exception {
        Files.createDirectories(home.resolve("conf"));
        Files.createDirectories(home.resolve("bin"));
        Files.createDirectories(home.resolve("tools/fos/bin"));
        Path tool = home.resolve("tools/fos/bin/ipdel.exe");
        Path released = home.resolve("released.txt");
        Files.writeString(tool, "#!/bin/sh\necho \"$1\" > '" + released + "'\n");
        assertEquals(true, tool.toFile().setExecutable(true));
        Files.writeString(home.resolve("conf/fos_user.conf"), "PublicIP=127.0.0.9\n");

        Files.writeString(home.resolve("conf/fos.conf"), "enabled=false\n");
        run(home);
        assertFalse(Files.exists(released));

        Files.writeString(home.resolve("conf/fos.conf"), "enabled=true\n");
        run(home);
        assertEquals("127.0.0.9", Files.readString(released).trim());
    }

    private static void run(Path home) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Dserver.home=" + home, "-cp", System.getProperty("java.class.path"), DMFosIPHandler.class.getName())
                .directory(home.resolve("bin").toFile()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, p.waitFor());
    }
}
