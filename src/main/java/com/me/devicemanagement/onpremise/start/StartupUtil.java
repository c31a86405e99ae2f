package com.me.devicemanagement.onpremise.start;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * File and process helpers of the on-premise server's start: settings files, conf files rendered from
 * templates, and the processes the server starts beside it.
 */
public class StartupUtil {
    private static final Logger LOGGER = Logger.getLogger(StartupUtil.class.getName());

    /**
     * The properties in the file; empty when the file is not there or cannot be read.
     */
    public static Properties getProperties(String fileName) {
        Properties props = new Properties();
        File file = new File(fileName);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException ex) {
                LOGGER.log(Level.WARNING, "Unable to read " + fileName, ex);
            }
        }
        return props;
    }

    /**
     * Adds the properties to the file, keeping the values already there that they do not name.
     */
    public static void storeProperties(Properties props, String fileName) {
        try {
            storeProperties(props, fileName, null);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public static void storeProperties(Properties props, String fileName, String comments) throws IOException {
        File file = new File(fileName);
        Properties stored = getProperties(fileName);
        stored.putAll(props);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            stored.store(out, comments);
        }
    }

    /**
     * Writes the template to the target with each {delimiter}key{delimiter} replaced by the key's value.
     */
    public static void findAndReplaceStrings(String sourceFile, String destFile, Properties props, String delimiter) throws Exception {
        String content = new String(Files.readAllBytes(new File(sourceFile).toPath()), StandardCharsets.UTF_8);
        for (String key : props.stringPropertyNames()) {
            content = content.replace(delimiter + key + delimiter, props.getProperty(key));
        }
        File dest = new File(destFile);
        if (dest.getParentFile() != null) {
            dest.getParentFile().mkdirs();
        }
        Files.write(dest.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    public static boolean fileContentEquals(File first, File second) throws IOException {
        if (!first.isFile() || !second.isFile()) {
            return false;
        }
        return Arrays.equals(Files.readAllBytes(first.toPath()), Files.readAllBytes(second.toPath()));
    }

    private static Optional<ProcessHandle> process(String pid) {
        if (pid == null || pid.trim().isEmpty()) {
            return Optional.empty();
        }
        try {
            return ProcessHandle.of(Long.parseLong(pid.trim()));
        } catch (NumberFormatException ex) {
            LOGGER.log(Level.WARNING, "Not a process id: {0}", pid);
            return Optional.empty();
        }
    }

    public static boolean isPidRunning(String pid) {
        return process(pid).map(ProcessHandle::isAlive).orElse(false);
    }

    /**
     * Ends the process (and waits up to ten seconds for it, and as long again after a forced kill); true when it no longer runs.
     */
    public static boolean terminatePID(String pid) {
        Optional<ProcessHandle> handle = process(pid);
        if (!handle.isPresent()) {
            return true;
        }
        handle.get().destroy();
        try {
            handle.get().onExit().get(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception ex) {
            handle.get().destroyForcibly();
            try {
                handle.get().onExit().get(10, java.util.concurrent.TimeUnit.SECONDS);
            } catch (Exception ignored) {
            }
        }
        return !handle.get().isAlive();
    }

    /**
     * The architecture the server runs as: "64-bit" or "32-bit".
     */
    public static String dcProductArch() {
        String model = System.getProperty("sun.arch.data.model");
        if (model == null) {
            model = System.getProperty("os.arch", "").contains("64") ? "64" : "32";
        }
        return "64".equals(model) ? "64-bit" : "32-bit";
    }
}
