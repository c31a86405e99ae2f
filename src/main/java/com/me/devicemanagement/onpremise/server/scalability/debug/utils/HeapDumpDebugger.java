/*
 * Writes a heap dump of the running JVM to a timestamped file, then prunes the dump folder to a
 * configured number of entries. The limit is read once in a static block. execute ignores its
 * parameters, calls the dump routine, and turns an IOException into a 500 APIException after
 * logging it. Cleanup runs after each new dump, so the new file counts toward the limit.
 */
package com.me.devicemanagement.onpremise.server.scalability.debug.utils;

import com.me.devicemanagement.framework.server.scalability.ScalabilityUtil;
import com.me.devicemanagement.framework.utils.FrameworkConfigurations;
import com.me.devicemanagement.onpremise.server.scalability.debug.Debugger;
import com.me.devicemanagement.onpremise.server.scalability.debug.DebuggerTask;
import com.me.devicemanagement.onpremise.server.scalability.debug.api.v1.pojo.HeapDumpResult;
import com.me.ems.framework.common.api.utils.APIException;
import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.ws.rs.core.Response;

public class HeapDumpDebugger implements Debugger {
    /**
     * Built from the server.home system property when the class loads; if that property is unset,
     * string concatenation yields a path starting with "null".
     */
    public static final String HEAP_DUMP_FOLDER_PATH = System.getProperty("server.home") + File.separator + "debug_logs";

    public static final String APPLICATION_DUMP_FOLDER_PATH = HEAP_DUMP_FOLDER_PATH + File.separator + "ApplicationDumps";
    // Maximum number of heap dump files to keep
    private static final int MAX_HEAP_DUMP_FILES_TO_KEEP;
    private static final Logger SCALABILITY_LOGGER = ScalabilityUtil.getScalabilityLogger();

    static {
        // Read the value from FrameworkConfigurations
        int heap;
        try {
            // Any failure reading debug.maxHeapDumpFiles, such as a missing key, falls back to 5;
            // a value that is read is used as given.
            heap = FrameworkConfigurations.getFrameworkConfigurations().getJSONObject("debug").getInt("maxHeapDumpFiles");
        } catch (Exception e) {
            // Default to 5 if not found
            heap = 5;
            SCALABILITY_LOGGER.log(Level.WARNING, "Unable to read maxHeapDumpFiles from framework configurations. Using default value of 5.", e);
        }
        MAX_HEAP_DUMP_FILES_TO_KEEP = heap;
    }

    private static HeapDumpResult generateHeapDumpForCurrentJVM() throws IOException {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        HotSpotDiagnosticMXBean mxBean = ManagementFactory.newPlatformMXBeanProxy(
                server, "com.sun.management:type=HotSpotDiagnostic", HotSpotDiagnosticMXBean.class);

        // Generate a filename with a timestamp
        File heapDumpFile = new File(APPLICATION_DUMP_FOLDER_PATH + File.separator + "HeapDump_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")) + ".hprof");

        // Ensure the directory exists
        if (!heapDumpFile.getParentFile().exists()) {
            heapDumpFile.getParentFile().mkdirs();
        }

        // The true argument limits the dump to live, reachable objects.
        mxBean.dumpHeap(heapDumpFile.getAbsolutePath(), true);


        final HeapDumpResult dumpResult = new HeapDumpResult();
        dumpResult.message = "Heap dump generated successfully.";
        dumpResult.filePath = heapDumpFile.getAbsolutePath();

        // Cleanup old heap dump files to keep only the latest MAX_HEAP_DUMP_FILES_TO_KEEP
        File[] heapDumpFiles = new File(APPLICATION_DUMP_FOLDER_PATH).listFiles();
        if (Objects.nonNull(heapDumpFiles) && heapDumpFiles.length > MAX_HEAP_DUMP_FILES_TO_KEEP) {
            List<File> files = Arrays.asList(heapDumpFiles);
            files.sort(Comparator.comparingLong(File::lastModified));
            files.subList(0, files.size() - MAX_HEAP_DUMP_FILES_TO_KEEP).forEach(File::delete);
        }

        return dumpResult;
    }

    @Override
    public HeapDumpResult execute(Map<String, Object> parameters) throws APIException {
        try {
            return generateHeapDumpForCurrentJVM();
        } catch(IOException e) {
            SCALABILITY_LOGGER.log(Level.SEVERE, "Failed to generate heap dump: ", e);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", e.getMessage());
        }
    }

    @Override
    public String getDebuggerName() {
        return DebuggerTask.HEAP_DUMP.getTaskName();
    }
}
