package com.me.devicemanagement.onpremise.server.util;

import com.adventnet.mfw.ConsoleOut;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * Helpers of the tools run from the server's bin folder while the server is stopped. A tool is run by
 * a support technician when it is given the argument "-tech" (any case); the technician then gives
 * their id on the console, so the change the tool makes is recorded against it.
 */
public class StandAloneToolUtil {

    public static final String TECHNICIAN_ARG = "-tech";

    /** Whether the tool's arguments say a support technician runs it. */
    public static boolean runAsTechnician(String[] args) {
        if (args != null) {
            for (String arg : args) {
                if (arg != null && TECHNICIAN_ARG.equalsIgnoreCase(arg.trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Asks on the console for the technician's id until one is given; null when the console has no more input. */
    public static String getSupportTechnicianId() throws IOException {
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, Charset.defaultCharset()));
        while (true) {
            ConsoleOut.out.print("Enter the support technician ID: ");
            ConsoleOut.out.flush();
            String id = console.readLine();
            if (id == null) {
                return null;
            }
            if (!id.trim().isEmpty()) {
                return id.trim();
            }
        }
    }
}
