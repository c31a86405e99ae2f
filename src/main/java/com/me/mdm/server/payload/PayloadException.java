package com.me.mdm.server.payload;

/**
 * Thrown when a profile payload can't be built from the configuration data.
 */
public class PayloadException extends Exception {
}
