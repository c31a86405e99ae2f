package com.me.idps.core;

import java.util.logging.Logger;

/**
 * The loggers of the directory (identity provider) sync.
 */
public class IDPSlogger {

    /** Errors of the directory operations. */
    public static final Logger ERR = Logger.getLogger("IDPSErrorLogger");
}
