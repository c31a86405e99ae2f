package com.me.devicemanagement.onpremise.start;

import java.util.logging.Logger;

/**
 * What the server's stand-alone tools tell the person running them: shown on the console and logged.
 */
public class DCConsoleOut {
    private static final Logger LOGGER = Logger.getLogger(DCConsoleOut.class.getName());

    public static void println(String message) {
        System.out.println(message);
        LOGGER.info(message);
    }
}
