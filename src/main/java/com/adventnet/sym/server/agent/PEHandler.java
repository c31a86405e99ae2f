package com.adventnet.sym.server.agent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Windows executables (PE files) that carry custom data for the program they start. In its plainest
 * form the data is appended to the end of the executable (after its last section, where the loader
 * ignores it); the file itself is left as it is. An executable signed before the data is added no
 * longer matches its signature.
 */
public class PEHandler {

    /**
     * The bytes of the executable at filePath followed by the argument (UTF-8). A file that is no PE
     * executable (no MZ header) is refused.
     */
    public byte[] writeCustomDataToExe(String argument, String filePath) throws Exception {
        byte[] exe = Files.readAllBytes(new File(filePath).toPath());
        if (exe.length < 2 || exe[0] != 'M' || exe[1] != 'Z') {
            throw new IOException(filePath + " is not a PE executable");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(exe.length + argument.length());
        out.write(exe);
        out.write(argument.getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }
}
