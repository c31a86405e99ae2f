package com.me.devicemanagement.onpremise.server.extensions.processbuilder;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the server's helper programs (the tray icon utility and the like) from the server's bin folder: a
 * java.lang.ProcessBuilder whose program, when named without a folder, is looked up in bin under server.home.
 */
public class DMProcessBuilder {

    private final ProcessBuilder processBuilder = new ProcessBuilder();

    /** Sets the command line: the program, then its arguments. */
    public DMProcessBuilder command(String... command) {
        processBuilder.command(Arrays.asList(command));
        return this;
    }

    /** The command line as set. */
    public List<String> command() {
        return processBuilder.command();
    }

    /** Starts the command in the server's bin folder; a program without a folder is taken from there when it is present. */
    public Process start() throws IOException {
        File bin = new File(System.getProperty("server.home", "."), "bin");
        List<String> command = processBuilder.command();
        if (!command.isEmpty() && new File(command.get(0)).getParent() == null && new File(bin, command.get(0)).isFile()) {
            command.set(0, new File(bin, command.get(0)).getAbsolutePath());
        }
        if (bin.isDirectory()) {
            processBuilder.directory(bin);
        }
        return processBuilder.start();
    }
}
