/*
 * Each getResult call reads the host's specifications afresh through the platform's
 * operating-system bean and the server home's file, so nothing is cached; all callers share one
 * lazily made instance.
 */
package com.me.devicemanagement.onpremise.server.syscheck;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The specifications of the machine the server runs on, as read now: operating system, processors,
 * memory and the disk that holds the server home. Each entry is {"name": ..., "value": ...}.
 */
public class MachineSpecsMonitor {

    private static MachineSpecsMonitor instance = null;

    public static synchronized MachineSpecsMonitor instance() {
        if (instance == null) {
            instance = new MachineSpecsMonitor();
        }
        return instance;
    }

    public JSONArray getResult() {
        JSONArray result = new JSONArray();
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        add(result, "os_name", os.getName());
        add(result, "os_version", os.getVersion());
        add(result, "os_arch", os.getArch());
        add(result, "logical_processors", os.getAvailableProcessors());
        // RAM sizes come only from the JDK-specific bean, so where the JVM gives a plain bean both
        // RAM entries are left out.
        if (os instanceof com.sun.management.OperatingSystemMXBean) {
            add(result, "total_ram_bytes", ((com.sun.management.OperatingSystemMXBean) os).getTotalMemorySize());
            add(result, "free_ram_bytes", ((com.sun.management.OperatingSystemMXBean) os).getFreeMemorySize());
        }
        // The server.home system property picks the disk, falling back to the working directory; a
        // path naming no partition reports 0 for both sizes.
        File home = new File(System.getProperty("server.home", "."));
        add(result, "disk_total_bytes", home.getTotalSpace());
        // Usable space counts only what this JVM may write, which can be less than the partition's
        // free space.
        add(result, "disk_free_bytes", home.getUsableSpace());
        return result;
    }

    private static void add(JSONArray result, String name, Object value) {
        result.put(new JSONObject().put("name", name).put("value", value));
    }
}
