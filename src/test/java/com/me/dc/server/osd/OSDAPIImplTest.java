/*
 * Checks two OSDAPIImpl calls. writeCustomDataToExe must return the executable's bytes followed by
 * the UTF-8 custom data, leave the file on disk unchanged, and refuse a text file with an
 * IOException. sendNSRequest to an unknown client must fail with a SyMException carrying a set
 * error code.
 */
package com.me.dc.server.osd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.me.devicemanagement.framework.server.exception.SyMException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the OS deployment module takes from the server through OSDAPIImpl. */
class OSDAPIImplTest {

    @TempDir
    Path dir;

    @Test
    void customDataFollowsTheExecutableAndOtherFilesAreRefused() throws Exception {
        byte[] image = {'M', 'Z', (byte) 0x90, 0, 3, 0};
        Path exe = Files.write(dir.resolve("boot.exe"), image);
        byte[] data = "server=127.0.0.1".getBytes(StandardCharsets.UTF_8);
        // The expected result is the file's bytes with the data bytes appended directly after
        // them.
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(image);
        expected.write(data);

        assertArrayEquals(expected.toByteArray(), new OSDAPIImpl().writeCustomDataToExe("server=127.0.0.1", exe.toString()));
        // The appended data exists only in the returned array; the file keeps its original bytes.
        assertArrayEquals(image, Files.readAllBytes(exe));

        Path text = Files.writeString(dir.resolve("readme.txt"), "hello");
        assertThrows(IOException.class, () -> new OSDAPIImpl().writeCustomDataToExe("x", text.toString()));
    }

    @Test
    void aRequestToAClientThatIsNotConnectedFailsAsNotReachable() {
        // System.nanoTime() supplies a client ID that no connected client should have.
        SyMException ex = assertThrows(SyMException.class, () -> new OSDAPIImpl().sendNSRequest(System.nanoTime(), "{}", "AGENT"));
        assertEquals(70001, ex.getErrorCode());
    }
}
